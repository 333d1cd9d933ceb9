package com.zallevia.datasource;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import com.zallevia.logging.Log;

/**
 *	Physical JDBC connection pooling algorithms
*/
public class ConnectionPool implements Runnable, ConnectionEventListener 
{

	Date createdAt = new Date();
	Date lastLogicalConnectionAt;
	Date lastPhysicalConnectionAt;
	
	PoolConfig config;
	private Method verifyMethod;
	/**
	 * The verify method is looked up once per pool, from the class of the first physical
	 * connection created.
	 */
	private boolean verifyMethodLookedUp;
	/**
	 * PoolEntry objects; state 1 means available, 0 means in use. The Vector also serves as the
	 * lock for pool changes.
	 */
	private Vector connections;
	private Thread maintenanceThread;
	private ConnectionPoolDataSource pooledDataSource;
	private int poolHits;
	private boolean logging;
	static final int managementCycleTime = 0;
	static final int initialPoolSize = 1;

	private int poolSize;
	private int inUseCount;
	private int availableCount;
	private int fatalErrorCount;
	private int unusedCount;
	private int logicalOpenedCount;
	private int logicalClosedCount;
	private int idleClosedCount;

	static Class stringClass;

	/**
	 * Create a new connection pool using the passed-in datasource, with the pooling properties specified in config
	 * @param ds The datasource which has all the database parameter values
	 * @param config Configuration parameter values at object construction (as opposed to late-bound parameters like username, password)
	 * @exception SQLException Error opening a connection in the pool
	 */

    	public ConnectionPool( ConnectionPoolDataSource ds, PoolConfig config ) throws SQLException 
	{
		this.config = config;
      		connections = new Vector();
		pooledDataSource = ds;

		// Runs before the logging flag is read, so initial connections are never logged. If any
		// initial connection fails, the constructor throws before the maintenance thread starts.
		initializePool();

		logging = Log.isEnabled();

    	}

    	public Connection getConnection( String user, String password ) throws SQLException 
	{
		return obtainConnection( user, password );
    	}

	/**
	 * Get a connection from the pool, using the user and password specified in the configuration
	 * @return a logical connection which can act as a standard JDBC connection
	 * @exception SQLException The maximum pool size has been reached, or a new physical connection could not be created
	 */
	
    	public Connection getConnection() throws SQLException 
	{
		return obtainConnection( config.user, config.password );
    	}

	private Connection obtainConnection( String user, String password ) throws SQLException 
	{
	   	synchronized( connections ) 
		{
			PoolEntry result = null;
			
			// Null credentials are normalized to "" so they match entries created with null, which
			// initializePool also stores as "".
			if ( password == null )
				password = "";
			if ( user == null )
				user = "";

			int size = connections.size();

			for( int i = 0; i < size; i ++ ) 
			{
				PoolEntry con = (PoolEntry)connections.elementAt( i );
				
				if ( con.state != 1 || !user.equals( con.user ))
					continue;

				// The two branches together amount to exact password equality, with "" matching
				// only "".
				if ( con.password.length() == 0 ? ( password.length() > 0 ) : !password.equals( con.password ))
					continue;

				// Verification runs only when a table is configured and the physical connection
				// class has connectionVerifyMethod(String).
				if ( config.connectionVerifyTable != null && config.connectionVerifyTable.length() > 0 && verifyMethod != null )
				{
					Object params[] = new Object[1];

					params[0] = config.connectionVerifyTable;
			    		// If the verify call throws, the entry is treated as verified and reused.
			    		try 
					{
						if ( !((Boolean)verifyMethod.invoke( con.pooledConnection.getPhysicalConnection(), params )).booleanValue())
						{
							// connection failed verification, remove it from the pool
							closeConnection( i );
							// Removal shifts the next entry into index i, so i and size step back
							// to revisit that slot.
							i --;
							size--;
							continue;
						}
					} 
					catch( java.lang.reflect.InvocationTargetException ex ) 
					{
					} 
					catch( java.lang.IllegalAccessException ex ) 
					{
					}
				}

				result = con;
				break;
	    		}

	    		if ( result == null ) 
			{
				// A maxPoolSize of 0 or less means no limit. size counts every entry, in use or
				// not. E.g. with max 5 and 5 busy entries the request is refused.
				if ( config.maxPoolSize > 0 && size >= config.maxPoolSize )
					throw( new SQLException( "Connection refused - the maximum pool size of " + config.maxPoolSize + " has been reached" ));
				
				// A newly created connection is not counted as a pool hit.
				result = createPhysicalConnection( user, password );
			}
			else
				poolHits ++;

			if ( logging )
				Log.log( getClass(), "Issuing logical connection" );

			lastLogicalConnectionAt = new Date();

	    		result.state = 0;
	    		Connection logicalCon = result.pooledConnection.getConnection();

	    		logicalOpenedCount++;

	    		return logicalCon;
		} // sync
    	}

    	private void initializePool() throws SQLException 
	{
		// Normalized in config so maintenance refills use the same credentials that
		// obtainConnection matches against.
		if ( config.user == null ) config.user = "";
		if ( config.password == null ) config.password = "";

		// e.g. min 10 with max 5 resets min to 0, so the refill step never fights the cap.
		if ( config.minPoolSize > config.maxPoolSize && config.maxPoolSize > 0 )
			config.minPoolSize = 0;

		for( int i = 0; i < config.initialPoolSize; i ++ ) 
		{
	    		try
	    		{
	    			createPhysicalConnection( config.user, config.password );
	    		}
	    		catch( SQLException ex )
	    		{
	    			// close the connections already opened before rethrowing
	    			closeAllConnections();
	    			throw ex;
	    		}
		}

		// Daemon so the pool thread never keeps the JVM alive.
		maintenanceThread = new Thread( this );
		maintenanceThread.setDaemon( true );
		maintenanceThread.start();
    	}

	/**
	 * Get the current status of the connection pool
	 */
    	public String getStatus() 
	{
		// Recomputes poolSize, availableCount and inUseCount; the count getters call this only to
		// refresh those fields.
		synchronized( connections )
		{
		poolSize = connections.size();
		availableCount = 0;
		inUseCount = 0;
	
	   	for( int i = 0; i < poolSize; i ++ ) 
		{
			PoolEntry con = (PoolEntry)connections.elementAt( i );
				
			if ( con.state == 1 )
				availableCount ++;
			if ( con.state == 0 )
				inUseCount ++;
	    	}
	

		}

		String s = "Connection pool status:\n";
		s += "Total connections in pool:" + poolSize + "\n";
		s += "Total logical connections openned:" + logicalOpenedCount + "\n";
		s += "Total logical connections closed:" + logicalClosedCount + "\n";
		int hitPc = 0;
		
		if ( logicalOpenedCount > 0 )
			hitPc = ( poolHits*100/logicalOpenedCount );
			
		s += "Pool hit percentage:" + hitPc+ "%\n";
		s += "Connections currently in use:" + inUseCount + "\n";
		s += "Connections currently available:" + availableCount + "\n";
		s += "Connections with fatal errors:" + fatalErrorCount + "\n";
		s += "Idle connections closed:" + idleClosedCount + "\n";
		s += "Initial Pool Size:" + config.initialPoolSize + "\n";
		s += "Max Pool Size:" + config.maxPoolSize + "\n";
		s += "Min Pool Size:" + config.minPoolSize + "\n";
		s += "Max Idle Time:" + config.maxIdleTime + "\n";
		s += "Management Cycle Time:" + config.managementCycleTime + " seconds\n";
		s += "Pool created at:" + createdAt.toString() + "\n";

		if ( lastPhysicalConnectionAt != null )
			s += "Last physical connection created at:" + lastPhysicalConnectionAt.toString() + "\n";
		if ( lastLogicalConnectionAt != null )
			s += "Last logical connection created at:" + lastLogicalConnectionAt.toString() + "\n";

		return s;
    	}

	/**
	 * Create a new physical connection to the database - note this is NOT a logical connection. Physical connections are
	 * maintained in the pool. Errors from the underlying creation of the pooled connection are percolated up to the caller
	 * @param user user name to use for connection to database
	 * @param password connection's password
	 * @return An internal reference to the connection created. The reference contains context information associated with this connection
	 * @exception SQLException Typically an error creating the underlying pooled connection (e.g. bad user/password, no server running)
	 */

    	private PoolEntry createPhysicalConnection(String user, String password) throws SQLException 
	{
		if ( logging )
			Log.log( getClass(), "Creating new physical connection" );

		BasePooledConnection pcon = null;

		// The data source must produce BasePooledConnection. A connect failure propagates before
		// anything is added to the pool.
		pcon = (BasePooledConnection)pooledDataSource.getPooledConnection( user, password );
		lastPhysicalConnectionAt = new Date();
	
		PoolEntry con = new PoolEntry( pcon );
		
		con.user = user;
		con.password = password;
		// Starts the idle clock at creation time.
		con.lastUsed = System.currentTimeMillis();

 	   	connections.add( con );
		
    		pcon.addConnectionEventListener(this);

		con.state = 1;

		// look up the optional verify method of the physical connection class once
		if ( !verifyMethodLookedUp )
		{
			verifyMethodLookedUp = true;

			// Only the first created connection is inspected. NoSuchMethodException leaves
			// verifyMethod null, which disables verification.
			final Class currentConnectionClass = pcon.getPhysicalConnection().getClass();
			final Class params[] = { stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass };
			try
			{
				verifyMethod = currentConnectionClass.getMethod( "connectionVerifyMethod", params );
			}
			catch( java.lang.NoSuchMethodException e )
			{
			}
		}	    		
	    	return con;
    	}

	/**
	 * Indicate a logical connection has been closed and, if it was in use, returned to the pool
	 * @param event The event whose source is the closed pooled connection
	 */
	
    	public void connectionClosed( ConnectionEvent event )
	{
		if ( logging )
			Log.log( getClass(), "Notified of logical connection close" );

	   	synchronized( connections ) 
		{

			PooledConnection pcon = (PooledConnection)event.getSource();

			int size = connections.size();

			for( int i = 0; i < size; i ++ ) 
			{
				PoolEntry con = (PoolEntry)connections.elementAt( i );
			
	    			// Matches by identity with the event source.
	    			if ( con.pooledConnection != pcon )
					continue;

			    	// Only an in-use entry is released, so repeated close events change nothing.
			    	// Resetting lastUsed restarts the idle clock.
			    	if ( con.state == 0 ) 
				{
					con.state = 1;
					con.lastUsed = System.currentTimeMillis();
					logicalClosedCount++;
				}
				break;
	    	    	} 
		} 
    	}

	/**
	 * Indicate an error condition to the connection, ie the database server has become unavailable. The
	 * connection is removed from the pool.
	 * @param event The event which explains the cause of the error
	 */
	
	public void connectionErrorOccurred( ConnectionEvent event ) 
	{
		if ( logging )
			Log.log( getClass(), "Notified of error event" );

	    	fatalErrorCount++;

	   	synchronized( connections ) 
		{
			PooledConnection pcon = (PooledConnection)event.getSource();

			int size = connections.size();

			for( int i = 0; i < size; i ++ ) 
			{
				PoolEntry con = (PoolEntry)connections.elementAt( i );
			
	    			if ( con.pooledConnection == pcon )
				{
					// The entry is dropped from the pool here and its pooled connection is closed.
					pcon.removeConnectionEventListener( this );
					closeConnection( i );
					break;
				}
	    		}
		}
    	}

    	/**
    	 * Three passes in order: close idle entries, trim above maxPoolSize, refill to
    	 * minPoolSize. Each pass counts what the previous one left.
    	 */
    	private void maintainPool() 
	{
	   	synchronized( connections ) 
		{
			if ( Thread.currentThread().isInterrupted() )
				return;	// stopped by closeAllConnections
			PoolEntry con = null;
			int size = connections.size();
			long currentTime = System.currentTimeMillis();

			/*
				Close any connection which has been idle for too long
			*/
			if ( config.maxIdleTime > 0 )
			{
				for( int i = 0; i < size; i ++ ) 
				{
					con = (PoolEntry)connections.elementAt( i );

					if ( con.state == 1 && con.lastUsed != 0 )
					{
						// Idle time in whole seconds, e.g. 125000 ms gives 125, which exceeds a
						// maxIdleTime of 120.
						long idleTime = (currentTime - con.lastUsed )/1000;

						if ( idleTime > config.maxIdleTime )
						{
							if ( closeConnection( i ))
							{
								i--;
								size--;
								idleClosedCount++;
							}
						}
					}

				}
			}
			int currentSize = connections.size();

			if ( config.maxPoolSize > 0 )
			{
				int overPoolCount = currentSize - config.maxPoolSize;

				if ( overPoolCount > 0 )
				{
					// Only available entries are closed, so the pool can stay above the maximum
					// until in-use connections are returned.
					for( int i = 0; i < currentSize && overPoolCount > 0; i ++ ) 
					{
						con = (PoolEntry)connections.elementAt( i );

						if ( con.state == 1 )
						{
							closeConnection(i);
							i--;
							currentSize--;
							overPoolCount--;
						
						}
					}
				
				}
			}
			
			int poolCount = connections.size();

			if ( config.minPoolSize > 0 )
			{

				if ( poolCount < config.minPoolSize )
				{
					int createCount = config.minPoolSize - poolCount;
					
					for( int i = 0; i < createCount; i ++ ) 
					{
						try
						{
	    						// Refills always use the configured credentials.
	    						createPhysicalConnection( config.user, config.password );
						}
						catch( SQLException ignore )
						{
							// ignored; retried on the next cycle
						}
					}
				}
			}
		} 
    	}

	public void closeAllConnections()
	{
		synchronized( connections )
		{
			if ( maintenanceThread != null )
				maintenanceThread.interrupt();
			while( connections.size() != 0 )
			{
				closeConnection(0);
			}
		}
	}

	/**
	 * Always returns true. A failed close counts as a fatal error, but the entry is removed
	 * regardless.
	 */
	protected boolean closeConnection( int index )
	{
		PoolEntry con = (PoolEntry)connections.elementAt( index );

		BasePooledConnection pcon = con.pooledConnection;

		try 
		{
			pcon.close();
		} 
		catch( SQLException ex ) 
		{
	    		fatalErrorCount++;
		}
		connections.remove( index );
		return true;
	}

    	public void run() 
	{
		long msec = 10000;

		// The cycle is in seconds, e.g. 30 gives 30000 ms; values below 1 keep the 10 second
		// default. An interrupt ends the thread.
		if ( config.managementCycleTime >= 1 )
		{
			msec = config.managementCycleTime * 1000;
		}		
	
	   	try 
		{
			while( true ) 
			{
				Thread.sleep( msec );
				maintainPool();
			}
		}
	   	catch( InterruptedException ex ) 
		{
	    	}
    	}

	/**
	 *	Get the current total number of database connections in the pool
	 */
	public int getPoolSize()
	{
		getStatus();
		return poolSize;
	}

	/**
	 *	Get the current total number of database connections in the pool which are in use
	 */
	public int getInUseCount()
	{
		getStatus();
		return inUseCount;
	}

	/**
	 *	Get the current total number of database connections in the pool which are available (idle)
	 */
	public int getAvailableCount()
	{
		getStatus();
		return availableCount;
	}
	/**
	 *	Get the count of connection error events and failed physical connection closes
	 */
	public int getFatalErrorCount()
	{
		getStatus();
		return fatalErrorCount;
	}
	public int getUnusedCount()
	{
		getStatus();
		return unusedCount;

	}
	/**
	 *	Get the count of logical (client-issued) database connections opened
	 */
	public int getLogicalOpenedCount()
	{
		getStatus();
		return logicalOpenedCount;
	}
	/**
	 *	Get the count of logical (client-issued) database connections closed
	 */
	public int getLogicalClosedCount()
	{
		getStatus();
		return logicalClosedCount;
	}

	static Class loadClass( String classname )
	{
		try
		{
			return Class.forName( classname );
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage());
		}
	}

}
