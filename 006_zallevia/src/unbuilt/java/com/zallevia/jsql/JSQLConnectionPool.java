package com.zallevia.jsql;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A Connection pool. Maintains many connections and enalbe<br> 
 * connection reuse's, not fake jsql connections.
 * <p>
 * - Each connection contained within the pool is sharable<br>
 * After a connection is returned to it's pool, the connection<br>
 * has been "closed", but can still be used as an interface function.<br>
 * <p>
 * - When a connections physically closes, other connections logically close.
 * <p>
 * - Pools are reusable, any number of connections may get in and out<br>
 * of the pool, there is no restriction.
 * <p>
 * Example Code Fragment :-
 * <pre>
 *  JSQLConnectionPoolDataSource ds = new JSQLConnectionPoolDataSource();
 *  ds.setServerName("mssql.example");
 *  ds.setPortNumber(1433);
 *  ds.setDatabaseName(null);
 *  ds.setDescription("Good description");
 *  ds.setInitialPoolSize(1);
 *  ds.setMinPoolSize(1);
 *  ds.setMaxIdleTime( idle_ms );
 *  ds.setMaxPoolSize(15);
 *  ds.setUser("sa");
 *  ds.setPassword("sa");
 *  JSQLConnectionPool pool = new JSQLConnectionPool(ds);
 * </pre><p>
 * which you then can establish a connection at.
 * <pre>
 *  Connection con = pool.getConnection();
 *  ...
 * 
 * </pre>
 */
public class JSQLConnectionPool {
    JSQLConnectionPoolDataSource ds;
    PoolingEngine poolingEngine;

    /**
     * Creates an Connection pool, a Datasource needs to be passed in
     * to allow creation of new connections
     * 
     * @param _ConnectionPoolDataSource The connection source
     */
    public JSQLConnectionPool(
           JSQLConnectionPoolDataSource _ConnectionPoolDataSource
           ) {
        // The data source is not read here. Its settings are read on the first call to any other
        // method.
        this.ds = _ConnectionPoolDataSource;
    }
    
    /**
     * Get a connection with password and username supplied from the connection pool
     * <p><pre>
     *    JSQLConnectionPool conPool=new JSQLConnectionPool(ds);
     *    Connection conn=conPool.getConnection();
     * </pre>
     * @return A JSQLConnection connection Object
     * @throws SQLException
     */
    public Connection getConnection () throws SQLException {
        initEngine();
        return poolingEngine.getConnection();
    }
    /**
     * Gets a connection with the specified user and password which may
     * be different from the original.
     * @param _user The username for the connection
     * @param _password The password for the connection
     * @return A JSQLConnection connection Object
     * @throws SQLException
     */
    public Connection getConnection (String _user, String _password)
        throws SQLException
      {
        initEngine();
        return poolingEngine.getConnection( _user, _password );
    }

    /**
     * Obtain a health report of the connection pool
     * @return Text representation of the connection pools health
     */
    public String getStatus () {
        initEngine();
        return poolingEngine.getStatus();
    }

    /**
     * The connection pool has the ability to force close all connections.
     * Connection status may be polled using <a href="#getStatus()">getStatus()</a><br>
     * Extreme care should be taken not to call close on a connection after closeAll has been called.
     * If this conditions occurrs a error will be raised.
     * @throws SQLException
     */
    public void closeAllConnections() throws SQLException {
        initEngine();
        poolingEngine.closeAllConnections();
    }
    
     /**
     * Get the number of connections still held within this connection pool.
     * Could be used for testing so as to not exceed connection limits within
     * the database.
     * @return Total number of physical SQL Server connections.
     */
    public int getConnectionCount () {
        return initEngine().getConnectionCount();
    }

     /**
     * Get the number of connections which are in use within the connection pool,
     * compliment of AvailableConnectionCount.
     * @return Number of physical connections inuse.
     */
    public int getUsedConnectionCount () {
        return initEngine().getUsedConnectionCount();
    }

     /**
     * Get the number of connections which are available in the connection pool,
     * compliment of UsedConnectionCount.
     * @return Number of physical connections available.
     */
    public int getAvailableConnectionCount () {
        return initEngine().getAvailableConnectionCount();
    }
    
    /**
     * Number of connections which in error state within the connection pool,
     * Each error relates to a connection exception 
     * which was thrown within that connection object.
     * @return The number of connection errors.
     */
    public int getErroredConnectionCount () {
        return initEngine().getErroredConnectionCount();
    }
    
    /**
     * Number of connections which have timed out.
     * @return The number of connection timed out.
     */
    public int getTimeOutConnectionCount () {
        return initEngine().getTimeOutConnectionCount();
    }
    
    /**
     * Obtain the count of logical connections which have been given out
     * from the pool. Could be used for testing Connection reuse between requests.
     * @return Total number of connections given out from the pool.
     */
    public int getLogicalOpennedCount () {
        return initEngine().getLogicalOpennedCount();
    }
    
    /**
     * Every public method, including getStatus and the counters, goes through this, so the first
     * call of any of them creates the engine.
     */
    private synchronized PoolingEngine initEngine() {
        if (poolingEngine == null) {
            // Pool settings are copied from the data source once. Later changes to the data source
            // do not reach an engine that already exists.
            PoolingEngineParams params=new PoolingEngineParams();
            params.nInitialPoolSize=ds.getInitialPoolSize();
            params.nMaxIdleTime=ds.getMaxIdleTime();
            params.nMaxPoolSize=ds.getMaxPoolSize();
            params.nMinPoolSize=ds.getMinPoolSize();
            params.nPropertyCycle=ds.getPropertyCycle();
            params.user=ds.getUser();
            params.password=ds.getPassword();
            // These two values are fixed here and not taken from the data source.
            params.connectionVerifyTable="true";
            params.autoCommit=1;
            poolingEngine=new PoolingEngine(ds, params);
        }
        return poolingEngine;
    }
}
