package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * An Object factory for creating JDBC Pooled connections,
 * each pooled connection which is created is not a single connection but
 * a pool of connections. Please be warned that Any changes to Connection
 * configuration will cause all connections within the pool to close and
 * become reopened.
 * <p>
 * Example Usage from a J2EE Container.
 * <pre>
 *   Context ctx = new InitialContext();
 * 
 *   javax.sql.ConnectionPoolDataSource dsource;
 *   dsource = ctx.lookup("java:comp/env/jdbc.Super");
 * 
 *   PooledConnection pcon = dsource.getPooledConnection();
 *   java.sql.Connection con = pcon.getConnection();
 *   
 * 
 * </pre>
 * <p>
 * Example Usage Outside of A Container Ie standalone
 * <pre>
 *   JSQLConnectionPoolDataSource ds = new JSQLConnectionPoolDataSource();
 *   ds.setServerName("mssql.example");
 *   ds.setPortNumber(1433);
 *   ds.setDatabaseName(null);
 *   ds.setDescription("Good description");
 *   ds.setInitialPoolSize(1);
 *   ds.setMinPoolSize(1);
 *   ds.setMaxIdleTime( idle_ms );
 *   ds.setMaxPoolSize(15);
 *   ds.setUser("sa");
 *   ds.setPassword("sa");
 *   JSQLConnectionPool pool = new JSQLConnectionPool(ds);
 *   java.sql.Connection con = pool.getConnection();
 *   
 * </pre><p>
 * <P>You can get a pooled connection using:
 * <pre>
 * PooledConnection pCon = pcds.getPooledConnection();
 * java.sql.Connection con = pCon.getConnection();
 * </pre><p>
 * <p>Alternativate username/password can be supplied for a pooled connection.
 * This function can be useful for applications which supply thier own authentication.
 * <pre>
 * PooledConnection pCon = pcds.getPooledConnection(user,pwd);
 * java.sql.Connection con = pCon.getConnection();
 * </pre>
 */
public class JSQLConnectionPoolDataSource extends JSQLDataSource
    implements ConnectionPoolDataSource {
    
    /**
     *  Creates a new instance of <code>JSQLConnectionPoolDataSource</code>.
     *
     */
    public JSQLConnectionPoolDataSource() {
        // The class name is passed as the logging name, so entries from this class are logged
        // under its own name.
        super(JSQLConnectionPoolDataSource.class.getName());
    }
    public JSQLConnectionPoolDataSource(String loggingName) {
        super(loggingName);
    }
    
    /**
     * Gets a pooled connection for the current datasource username and password.
     */

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        logger.entering(loggingClassName, "getPooledConnection");
        // The data source's own configured user and password are used.
        PooledConnection retval = getPooledConnection(getUser(), getPassword());
        logger.exiting(loggingClassName, "getPooledConnection", retval);
        return retval;
    }

    /**
     * Gets a pooled connection, the username password supplied may be different than used during datasource creation.
     * @param user The username to create the pooled connection with.
     * @param password The password to create the pooled connection with.
     * @return A pooled connection.
     */

    @Override
    public PooledConnection getPooledConnection(String user, String password)
        throws SQLException {
            // The entry is logged only at FINER, and the password is replaced by asterisks.
            if (logger.isLoggable(Level.FINER))
                logger.entering(loggingClassName, "getPooledConnection", new Object[]{user,"******"});

        // Every call creates a new BasePooledConnection. Nothing is cached or reused here.
        PooledConnection retval = new BasePooledConnection(this, user, password);
        logger.exiting(loggingClassName, "getPooledConnection", retval);
        return retval;
    }
    
}
