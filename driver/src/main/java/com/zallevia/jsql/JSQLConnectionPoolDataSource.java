package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Level;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.PooledConnectionBuilder;

/**
 * A class to create JDBC connection pooling data sources.
 */
public class JSQLConnectionPoolDataSource extends JSQLDataSource implements ConnectionPoolDataSource {

    /**
     * Passes this class's name to JSQLDataSource; the other constructor lets the caller supply the
     * name.
     */
    public JSQLConnectionPoolDataSource() {
        super(JSQLConnectionPoolDataSource.class.getName());
    }

    public JSQLConnectionPoolDataSource(String className) {
        super(className);
    }

    /**
     * Gets a Connection that uses the underlying data source properties.
     */
    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        logger.entering(loggingClassName, "getPooledConnection");
        // Uses the user and password stored on this data source.
        PooledConnection connection = getPooledConnection(getUser(), getPassword());
        logger.exiting(loggingClassName, "getPooledConnection", connection);
        return connection;
    }

    /**
     * Gets a connection using the specified parameters.
     *
     * @param user is the name of the user to be used with the Connection.
     * @param password is the password of the user to be used with the Connection.
     */
    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        // The password only ever reaches the log as asterisks. The guard skips building the
        // argument array unless FINER is enabled.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getPooledConnection", new Object[] { user, "********" });
        }
        // Each call creates a new pooled connection; nothing is cached here.
        PooledConnection connection = new BasePooledConnection(this, user, password);
        logger.exiting(loggingClassName, "getPooledConnection", connection);
        return connection;
    }

    /**
     * Not supported; always throws SQLFeatureNotSupportedException.
     */
    @Override
    public PooledConnectionBuilder createPooledConnectionBuilder() throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().getName() + ".createPooledConnectionBuilder");
    }

}
