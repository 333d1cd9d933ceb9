package com.zallevia.jsql;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.util.Date;
import java.util.logging.Level;

/**
 * Hands out connections from an internal PoolingEngine instead of opening a new physical
 * connection each time. Every public method goes through initEngine(), so whichever method is
 * called first builds the pool.
 */
public class JSQLPoolingDataSource extends JSQLConnectionPoolDataSource {
    //
    // But we also want an internal connection pool;
    //
    private PoolingEngine poolingEngine;

    public JSQLPoolingDataSource() {
        super(JSQLPoolingDataSource.class.getName());
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        logger.entering(loggingClassName, "getConnection");
        java.sql.Connection result = initEngine().getConnection();
        logger.exiting(loggingClassName, "getConnection", result);
        return result;
    }

    @Override
    public java.sql.Connection getConnection(String user, String password) throws java.sql.SQLException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(loggingClassName, "getConnection", new Object[]{user, "****"});
        java.sql.Connection result = initEngine().getConnection(user, password);
        logger.exiting(loggingClassName, "getConnection", result);
        return result;
    }

    /**
     * This method will produce a report on the status of the current connection pool.
     * @return A text report of the status of a pool.
     */
    public String getStatus() {
        return initEngine().getStatus();
    }

    /**
     * This close all connections in a pool.
     * @throws java.sql.SQLException generates any error during the close.
     */
    public void closeAllConnections() throws java.sql.SQLException {
        // initEngine() assigns the poolingEngine field, so the field is non-null on the next line.
        initEngine();
        poolingEngine.closeAllConnections();
    }

    /**
     * This returns the total number of connections in a pool.
     * @return The total number of physical connections managed by the pool.
     */
    public int getConnectionCount() {
        return initEngine().getConnectionCount();
    }

    /**
     * This returns the total number of connections that are logically assigned in a pool.
     * @return the total number of logically openned connections for this pool
     */
    public int getUsedConnectionCount() {
        return initEngine().getUsedConnectionCount();
    }

    /**
     * This returns the available connections that are definitively available for logically connections.
     * @return the available connections in this pool.
     */
    public int getAvailableConnectionCount() {
        return initEngine().getAvailableConnectionCount();
    }

    /**
     * This returns the number of connections that may exist in this pool, but are considered by the pool to be
     * unusable.
     * @return the total number of errored connections in this pool.
     */
    public int getErroredConnectionCount() {
        return initEngine().getErroredConnectionCount();
    }

    /**
     * This returns the number of connections that have timed out.
     */
    public int getTimeOutConnectionCount() {
        return initEngine().getTimeOutConnectionCount();
    }

    /**
     * This is the total number of connections that has been opened logically. This is to help distinguish when
     * connections are not being closed properly.
     * @return total number of logical connections currently open.
     */
    public int getLogicalOpennedCount() {
        return initEngine().getLogicalOpennedCount();
    }

    /**
     * This will return the last exception that occurred while physically connecting to a server.
     * @return last connection error.
     */
    public Exception getLastPhysicalException() {
        return initEngine().getLastPhysicalException();
    }

    /**
     * This will return the date of the last exception that occurred while physically connecting to a server.
     * @return the date of the last physical connection error.
     */
    public Date getLastPhysicalExceptionDate() {
        return initEngine().getLastPhysicalExceptionDate();
    }

    /**
     * Builds the engine only once, on the first call, from the property values current at that
     * moment. Later setter calls do not reach an engine that already exists.
     */
    private PoolingEngine initEngine() {
      synchronized (JSQLPoolingDataSource.class) {  // not "this": the engine's thread locks the data source
        if (poolingEngine == null) {
            PoolingEngineParams peParams = new PoolingEngineParams();
            peParams.nInitialPoolSize = getInitialPoolSize();
            peParams.nMaxIdleTime = getMaxIdleTime();
            peParams.nMaxPoolSize = getMaxPoolSize();
            peParams.nMinPoolSize = getMinPoolSize();
            peParams.nPropertyCycle = getPropertyCycle();
            peParams.user = getUser();
            peParams.password = getPassword();
            String cvt = getConnectionVerifyTable();
            // Only the exact string "false" turns verification off (null). Any other value becomes
            // "true", including null and "FALSE".
            peParams.connectionVerifyTable = "false".equals(cvt)? null:"true";
            peParams.autoCommit = getAutoCommit();

            // The engine receives this data source and uses it as its source of physical
            // connections.
            poolingEngine = new PoolingEngine(this, peParams);

        }
        return poolingEngine;
      }
    }
}
