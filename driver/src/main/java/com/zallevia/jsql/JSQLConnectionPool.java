package com.zallevia.jsql;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL Connection Pool is a type of driver in which the connections are retrieved
 * via a pool which has a provision to maintain a static number of connections
 * open all the time so that the overhead of opening a new connection every
 * time can be reduced.
 */

public class JSQLConnectionPool {
	
	JSQLConnectionPoolDataSource ds;
	PoolingEngine poolingEngine;
     
    /**
     * The engine is built on first use from the data source settings at that moment. Settings
     * changed on the data source later do not reach an engine that already exists.
     */
    private synchronized PoolingEngine initEngine(){
    	if( poolingEngine == null ){
    		
    		PoolingEngineParams params = new PoolingEngineParams();
    		
    		params.nInitialPoolSize = ds.getInitialPoolSize();
    		params.nMaxIdleTime = ds.getMaxIdleTime();
    		params.nMaxPoolSize = ds.getMaxPoolSize();
    		params.nMinPoolSize = ds.getMinPoolSize();
    		params.nPropertyCycle =ds.getPropertyCycle() ;
    		params.user = ds.getUser();
    		params.password = ds.getPassword();
    		// These two values are fixed here and never taken from the data source.
    		params.connectionVerifyTable = "true";
            params.autoCommit = 1 ;
            
    		poolingEngine = new PoolingEngine(ds,params);
    	}
    	return poolingEngine;
    }
    
    /********* Public functions ******************************************************/
    
    /**
     * The Default Constructor a Connection Pool
     */
    public JSQLConnectionPool (JSQLConnectionPoolDataSource ds) {
    	// Only the data source is stored. No engine exists and nothing connects until a method
    	// below is called.
    	this.ds = ds;
    }

    /**
     * Returns a Pooled Connection to MS Sql Server
     * 
     * @return A connection to MS Sql Server and it is ready to be used 
     */
    public  Connection  getConnection () throws SQLException {
    	// Every public method goes through initEngine(), so whichever is called first builds the
    	// engine.
    	return initEngine().getConnection();
    }
    
    /**
     * Returns a Pooled Connection to MS Sql Server for the specified credentials
     * 
     * @param userName The user name to be used for the creation of a Connection
     * @param password THe password for the corresponding User Name
     * @return A connection to MS Sql Server is returned ready to be used 
     */
    public  Connection  getConnection (String userName, String password) throws SQLException {
    	return initEngine().getConnection(userName, password);
    }
    
    /**
     * This returns information about the status of the connections in the pool
     * at a particular instant of time.
     * 
     * @return Sting containing the Information about the Current status of pooled connections
     */
    public String getStatus() {
    	// Even status and count queries build the engine when none exists yet.
    	return initEngine().getStatus();
    }
    
    /**
     * Closes all the connections remaining in the pool
     * 
     *  @throws SQLException This method throws SQLException if it fails to close
     *  					a connection in the pool
     */
    public  void  closeAllConnections () throws SQLException {
    	// If no engine exists yet, closing first creates one from the current data source
    	// settings.
    	initEngine().closeAllConnections();
    }
    
    /**
     * Gets the Number of total Connections in the pool
     * 
     * @return An integer value representing the number of connections in the pool
     */
    public  int  getConnectionCount () {
    	return initEngine().getConnectionCount();
    }
    
    /**
     * Gets the Number of used Connections in the pool at any instant of time
     * 
     * @return An integer value representing the number of used connections in the pool
     */
    public  int  getUsedConnectionCount () {
    	return initEngine().getUsedConnectionCount();
    }
    
    /**
     * Gets the Number of available Connections in the pool at any instant of time
     * 
     * @return An integer value representing the number of available connections in the pool     
     */
    public  int  getAvailableConnectionCount () {
    	return initEngine().getAvailableConnectionCount();
    }
    
    /**
     * Gets the Number of Errored Connections in the pool at any instant of time
     * 
     * @return An integer value representing the number of errored connections in the pool
     */
    public  int  getErroredConnectionCount () {
    	return initEngine().getErroredConnectionCount();
    }
    
    /**
     * Gets the Number of timed out Connections in the pool at any instant of time
     * 
     * @return An integer value representing the number of timed out connections 
     */
    public  int  getTimeOutConnectionCount () {
    	return initEngine().getTimeOutConnectionCount();
    }
    
    /**
     * Gets the count of the logical open and closed connections
     * 
     * @return An integer value representing the number of connections opened and closed logically
     */
    public int getLogicalOpennedCount(){
    	return initEngine().getLogicalOpennedCount();
    }
}
