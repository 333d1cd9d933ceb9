package com.zallevia.jsql;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 *
 * @see javax.sql.DataSource
 * @see javax.sql.ConnectionPoolDataSource
 * @see com.zallevia.jsql.JSQLConnectionPoolDataSource
 * @see com.zallevia.datasource.PoolingEngine
 * @see com.zallevia.jsql.JSQLPoolingDataSourceCMT
 */
public class JSQLPoolingDataSource extends JSQLConnectionPoolDataSource
    {
    /**
     * This data source builds one PoolingEngine from its own properties and routes connections,
     * status and counters through it.
     */
    private		PoolingEngine	poolingEngine;
   
  //-------------------------------------------------------------------------
    public JSQLPoolingDataSource()
        {
        super(JSQLPoolingDataSource.class.getName());
        }
    
  //-------------------------------------------------------------------------
    /**
     * Attempt to establish a connection with the data source that this
     * DataSource object represents.
     *
     * @return a connection to the data source
     * @exception java.sql.SQLException if a database access error occurred
     */

    @Override
	public Connection getConnection() throws SQLException
        {
        // The first call builds the pool.
        return initEngine().getConnection();
        }
    
  //-------------------------------------------------------------------------
    /**
     * Attempt to establish a connection with the data source that this
     * DataSource object represents.
     *
     * @param user the database user on whose behalf the connection is
     *  being made
     * @param password  the user's password
     * @return a connection to the data source
     * @exception java.sql.SQLException if a database access error occurred
     */        
    @Override
	public Connection getConnection(String user, String password) throws SQLException
        {
        return initEngine().getConnection(user, password);
        }
    
    @Override
	public boolean isWrapperFor(Class iface) throws SQLException
        {
        return false;
        }

    @Override
	public Object unwrap(Class iface) throws SQLException
        {
        // isWrapperFor is always false, so this always throws.
        if(isWrapperFor(iface)) return this;
        throw new SQLException("com.zallevia.jsql.JSQLPoolingDataSource is not a Wrapper for " + iface.toString());
        }


  //-------------------------------------------------------------------------
    public String getStatus()
        {
        // Status and counter getters also build the pool if none exists yet, so calling them is
        // not free of side effects.
        return initEngine().getStatus();
        }
    
  //-------------------------------------------------------------------------
    /**
     * close all connections managed by this connection pool.
     */
    public void closeAllConnections() throws SQLException
        {
        // initEngine guarantees poolingEngine is non-null before the field is used directly.
        initEngine();
        poolingEngine.closeAllConnections();
        }

  //-------------------------------------------------------------------------
    public int	getConnectionCount()
        {
        return initEngine().getConnectionCount();
        }
    
  //-------------------------------------------------------------------------
    public int	getUsedConnectionCount()
        {
        return initEngine().getUsedConnectionCount();
        }
    
  //-------------------------------------------------------------------------
    public int	getAvailableConnectionCount()
        {
        return initEngine().getAvailableConnectionCount();
        }
    
  //-------------------------------------------------------------------------
    public int	getErroredConnectionCount()
        {
        return initEngine().getErroredConnectionCount();
        }
    
  //-------------------------------------------------------------------------
    public int	getTimeOutConnectionCount()
        {
        return initEngine().getTimeOutConnectionCount();
        }
    
  //-------------------------------------------------------------------------
    public int getLogicalOpennedCount()
        {
        return initEngine().getLogicalOpennedCount();
        }

  //-------------------------------------------------------------------------
    public Exception getLastPhysicalException()
        {
        return initEngine().getLastPhysicalException();
        }

  //-------------------------------------------------------------------------
     public Date getLastPhysicalExceptionDate()
        {
        return initEngine().getLastPhysicalExceptionDate();
        }
    
  //-------------------------------------------------------------------------
    private PoolingEngine	initEngine()
        {
        // params is filled only on this first call, and later calls reuse the same engine. The lock
        // is not "this": the engine's own thread locks the data source while it connects.
        synchronized (JSQLPoolingDataSource.class) {
        if(poolingEngine == null)
            {
            PoolingEngineParams	params = new PoolingEngineParams();
            
            params.nInitialPoolSize	    = getInitialPoolSize();
            params.nMaxIdleTime	        = getMaxIdleTime();
            params.nMaxPoolSize	        = getMaxPoolSize();
            params.nMinPoolSize	        = getMinPoolSize();
            params.nPropertyCycle	    = getPropertyCycle();
            params.user		            = getUser();
            params.password		        = getPassword();

            String	verifyTable = getConnectionVerifyTable();
            // Only the exact string "false" turns verification off. Any other value, including
            // null or a table name, is passed on as "true".
            if("false".equals(verifyTable))
                params.connectionVerifyTable = null;
            else    
                params.connectionVerifyTable = "true";
                
            params.autoCommit	        = getAutoCommit();
            
            poolingEngine = new PoolingEngine(this, params);
            }
            
        return poolingEngine;
        }
        }
    
  //-------------------------------------------------------------------------
    }
