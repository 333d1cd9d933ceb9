package com.zallevia.datasource;

import com.zallevia.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * <p>The PoolingEngine is a basic class that manages connections. It is used internally
 * to provide pooling in the application servers however you will have to manage this class
 * if you want to use it in a standalone program. Even then you should not need to use this
 * directly.
 * </p>
 *
 * @see EmbeddedPool
 */

public class PoolingEngine implements Runnable, ConnectionEventListener {
	/**
	 * An entry is in use while a logical connection handed out from it is open; STATUS_CLOSED
	 * means that logical connection was closed and the physical one is free for reuse.
	 */
	static final int STATUS_INUSE=0;
	static final int STATUS_CLOSED=1;
	private Date dateStart=new Date();
	private Date dateLastLogical;
	private Date dateLastPhysical;
	private java.lang.reflect.Method	connectionVerifyMethod;
	private boolean	verifyMethodDiscovered;	
	private Vector vConnections;
	private Thread managementThread;
	private ConnectionPoolDataSource poolDataSource;
	private int 	poolHits;	
	private PoolingEngineParams params;
	private boolean isLogging;
	private SQLException lastPhysicalException;
	private Date lastPhysicalExceptionDate;
	
 //performance statistics, these should not cause any threading or syncronization issues
	private int nConnectionCount;
	private int nUsedConnectionCount;
	private int nAvailableConnectionCount;
	private int nTimedOutConnectionCount;
	private int nLogicalOpennedCount;
	private int nLogicalClosedCount;
	private int nPhysicalErroredCount;
	private int nPhysicalOpennedCount;
	private int nPhysicalClosedCount;
	private int nIdledOutConnectionCount;
	private int lastIndex=0;

	/**
	 * <p>Creates a new instance of PoolingEngine. The PoolingEngine provides the core logic
	 * of connection pooling management. It manages each pooled connection's properties
	 * and keeps the pool's performance statistics.</p>
	 * @param poolDataSource DataSource provider used for original creation of physical connections
	 * @param params Configuration parameters for the pool.
	 */
	public PoolingEngine(javax.sql.ConnectionPoolDataSource poolDataSource, PoolingEngineParams params) {
		this.params=params;
		vConnections=new Vector();
		this.poolDataSource=poolDataSource;
		isLogging=Logger.isLogging();
		init();
	}	
	/** 
	 * <p>Used internally by the pool management routines to acknowledge that a logical connection
	 * has been closed by the user.</p>
	 * 
	 * @param event The ConnectionEvent defining the connection closed event
	 */

	public void connectionClosed(ConnectionEvent event) {
		// Counted before the search, so a close event for a connection no longer in the pool is
		// still counted.
		nLogicalClosedCount++;
		if(isLogging) Logger.log(this.getClass(),"Notified of logical connection close");
		synchronized (vConnections) {
			PooledConnection pc=(PooledConnection)event.getSource();
			PhysicalConnection cs;
			for(int i = 0, s = vConnections.size(); i < s; i++) {
				cs = (PhysicalConnection) vConnections.elementAt(i);
				// Matched by identity against the event source. Only an in-use entry is changed,
				// so a repeated close event does not refresh the idle timestamp.
				if(cs.con == pc) {
                    if( cs.nStatus == STATUS_INUSE)
					{
						cs.nStatus=STATUS_CLOSED;
						cs.lCreatedAtOrLastUsedAt=System.currentTimeMillis();
						lastIndex = i;
					}
					break;
				}
			}
		}
	}
	/** 
	 * <p>Used internally by the pool management routines to acknowledge that a physical connection
	 * has reported a fatal error and therefore needs to be removed from the pool.</p>
	 * 
	 * @param event The ConnectionEvent defining the connection error event
	 */
	
	
	public void connectionErrorOccurred(ConnectionEvent event) {
		if(isLogging) Logger.log(this.getClass(),"Notified of error event");
		// The broken connection is counted, dropped from the pool and closed here.
		reportPhysicalError(event,null);
		synchronized (vConnections) {
			PhysicalConnection cs;
			PooledConnection pc=(PooledConnection)event.getSource();
			for(int i = 0, s = vConnections.size(); i < s; i++) {
				cs = (PhysicalConnection)vConnections.elementAt(i);
				if(cs.con == pc) {
					// Breaking right after the remove means the index shift from removal never
					// affects the loop.
					removeConnection(i);
					break;
				}
			}
		}
	}
	
// Main management thread logic

/**
 * <p>
 * 	The management thread cycles based on the PropertyCycle of the pool parameters. Each management thread loop sleeps
 * for the Property Cycle (10 seconds if it is not set) and then calls for idle time checks using the manageTimouts() function.
 * This timeout management code is done in a synchronized block to prevent contention
 * issues over vConnections (which is also accessed by main threads.)
 * </p>
 */

	public void run() {
		// The cycle is configured in seconds, for example 30 gives 30000 ms; values below 1 fall
		// back to 10 seconds.
		long nSleep=10000L;
		if(params.nPropertyCycle>=1) {
			nSleep=params.nPropertyCycle*1000L;
		}
		try	{
			while(true) {
				// Thread.sleep is static and pauses the current thread, which is the management
				// thread because run() is its body. An interrupt ends the loop and the thread.
				managementThread.sleep(nSleep);
				manageTimouts();
			}	
		} catch(InterruptedException e)	{}
	}
	
/** 
 * <p>Returns a pooled connection based on the user and password passed to the function) </p>
 * 
 * @return Connection based on passed username/password combintaion
 * @exception java.sql.SQLException Some expected or unexpected connection problem has occurred that prevented a connection
 * from being established
 */

	public Connection getConnection( String user, String password) throws SQLException {
		return LookupPool(user,password);
	}
	
/** 
 * <p>Returns a pooled connection based on default DB user/password combination.
 * The default user/password combination is the username and password provided for
 * creating the DataSource.
 * @return Connection based on default user/password defined in the DataSource creation
 * @exception java.sql.SQLException Some expected or unexpected connection problem has occurred that prevented a connection
 * from being established
 */

	public Connection getConnection() throws SQLException {
		return LookupPool(params.user,params.password);
	}

/** 
 * <p>Returns a status report string for the current connection pool that includes performance
 * statistics as well as basic information about the pool.</P>
 * 
 * @return Performance and statistics report for the pool
 */
	
 public String getStatus()
	{
		// Counts are recomputed on every call, which is why the count getters call getStatus()
		// first.
		synchronized (vConnections) {
		nConnectionCount=vConnections.size();
		PhysicalConnection cs;
		nAvailableConnectionCount=0;
		nUsedConnectionCount=0;
		for(int i = 0; i < nConnectionCount; i++)
		{
			cs=(PhysicalConnection)vConnections.elementAt(i);
			if(cs.nStatus == STATUS_CLOSED)
				nAvailableConnectionCount++;
			if(cs.nStatus == STATUS_INUSE)
				nUsedConnectionCount++;
		}
		}
        String s="Connection pool status:\n";
		s+="Current physical connections in pool:" + nConnectionCount + "\n";
		s+="Current connections in use:" +nUsedConnectionCount + "\n";
		s+="Current connections available:" + nAvailableConnectionCount + "\n";
		s+="Total physical connections openned:" + nPhysicalOpennedCount + "\n";
		s+="Total physical connections closed:" + nPhysicalClosedCount + "\n";
		s+="Total physical connections with fatal errors that were discarded:" + nPhysicalErroredCount +"\n";
		if(dateLastPhysical != null)
		 s+="Last physical connection created at:" + dateLastPhysical.toString() + "\n";
		if(dateLastLogical != null)
		 s+="Last logical connection created at:" + dateLastLogical.toString() + "\n";
		if(lastPhysicalExceptionDate != null)
		{
		    s+="Last physical connection exception at:"  + lastPhysicalExceptionDate.toString() + "\n";
			s+="Exception was:" + lastPhysicalException.toString() + "\n";
		}
		s+="Total logical connections openned:" + nLogicalOpennedCount + "\n";
		s+="Total logical connections closed:" + nLogicalClosedCount + "\n";
		
		int perc = 0;
		if(nLogicalOpennedCount > 0)
			perc = (poolHits*100) / nLogicalOpennedCount;
		s+="Pool hit percentage:" + perc + "%\n";
		s+="Idle connections closed:" + nIdledOutConnectionCount + "\n";
		s+="Initial Pool Size:" + params.nInitialPoolSize + "\n";
		s+="Max Pool Size:" + params.nMaxPoolSize + "\n";
		s+="Min Pool Size:" + params.nMinPoolSize + "\n";
		s+="Max Idle Time:" + params.nMaxIdleTime + "\n";
		s+="AutoCommit Mode:" + (params.autoCommit == 1) + "\n";
		s+="Management Cycle Time:" + params.nPropertyCycle + " seconds\n";
		s+="Pool created at:" + dateStart.toString() +"\n";
		if(dateLastLogical != null) 
		 s+="Last logical connection created at:" + dateLastLogical.toString() + "\n";
		return s;
	}
/** 
 * <p>This function is used to close all connections in the pool.</p>
 */

	public void closeAllConnections()
	{
		// Always takes index 0 because each removal shifts the rest down. removeConnection drops
		// the entry even when close fails, so this loop ends.
		synchronized (vConnections) {
			while(vConnections.size() != 0)
				removeConnection(0);
		}
		
	}

/** 
 * <p>This is a convenience method to get the current physical connection count for the pool. It simply calls getStatus internally
 * and returns the count from that. (It is also possible to get this value by using getStatus()).</p>
 */

   public int getConnectionCount()
	{
		getStatus();
		return nConnectionCount;
	}

/** 
 * <p>This is a convenience method to get the current used connection count for the pool. It simply calls getStatus internally
 * and returns the used count from that.(It is also possible to get this value by using getStatus().) </p>
 */

   public int getUsedConnectionCount()
	{
		getStatus();
		return nUsedConnectionCount;
	}	

/** 
 * <p>This is a convenience method to get the current available connection count for the pool. It simply calls getStatus internally
 * and returns the available count from that.(This value is also available via the getStatus() function.) </p>
 * 
 */

   public int getAvailableConnectionCount()
	{
		getStatus();
		return nAvailableConnectionCount;
	}

/** 
 * <p>This function returns the current number of physical connections that have been discarded as a 
 * result of fatal driver errors.</p>
 */

   public int getErroredConnectionCount()
	{
		getStatus();
		return nPhysicalErroredCount;
	}

/** 
 * <p>This function returns the timed out connection count of the pool.</p>
 */

   public int getTimeOutConnectionCount()
	{
		getStatus();
		return nTimedOutConnectionCount;
	}	

/** 
 * <p>This function returns the number of logical connections that have been opened since the pool was created.</p>
 */

   public int getLogicalOpennedCount()
	{
		getStatus();
		return nLogicalOpennedCount;
	}
/** 
 * <p>This function returns the number of logical connections that have been closed since the pool was created.</p>
 */

   public int getLogicalClosedCount()
	{
		getStatus();
		return nLogicalClosedCount;
	}	

/** 
 * <p>This function returns the last physical exception date if one occurred on the pool.</p>
 *
 * @return Last physical exception date
 */

   public Date getLastPhysicalExceptionDate()
	{
		return lastPhysicalExceptionDate;
	}
/** 
 * <p>This function returns the last physical exception if one occurred on the pool.</p>
 *
 * @return The last physical exception
 */
  
   public java.lang.Exception getLastPhysicalException()
	{
		return lastPhysicalException;
	}
	
   protected boolean removeConnection(int c)
	{
		// The entry is removed whether or not close succeeds; a close failure is recorded as a
		// physical error. Always returns true.
		PhysicalConnection cStatus = (PhysicalConnection)  vConnections.elementAt(c);
		BasePooledConnection con;
		con = cStatus.con;
		try 
		{
			con.close();
			nPhysicalClosedCount++;
		} catch(java.sql.SQLException se)
			{
				reportPhysicalError(null,se);
			}
		vConnections.remove(c);
		return true;
	}

/**
 *	<p>LookupPool is the main connection management function that provides pooled connections (or makes new physical connections).</p>
 * 
 *	<p>It synchronizes on vConnections to prevent collisions between the getConnection() callers and the pool management thread.
 * Each connection in the pool is searched sequentially and a connection is reused if: it is available (status=1), the client
 * user matches user/pwd exactly, and the connection verify method (if any) succeeds. If no available physical connection is found 
 * then a new physical connection is created and returned to the caller.</p>
 * 
 * <p>A count on the number of logical connections is maintained for statistics.</p>
 */

	private Connection LookupPool(String sUser, String sPwd) throws SQLException {
		Connection c;
		synchronized (vConnections) {

			PhysicalConnection cConnection;
			PhysicalConnection cFoundConnection=null;
			// Nulls become empty strings so the equals calls below cannot throw and null and ""
			// are treated as the same credentials.
			if(sPwd==null) sPwd="";
			if(sUser==null) sUser="";
			int poolSize=vConnections.size();
			for (int i = 0; i < poolSize; i++) {
				int idx=(i + lastIndex + 1) % poolSize;//round robin
				cConnection=(PhysicalConnection)vConnections.elementAt(i);
				if (cConnection.nStatus == STATUS_CLOSED) { //available for use
					// If the pooled connection has an empty password, only an empty requested
					// password matches; otherwise the user and password must match exactly.
					if (sUser.equals(cConnection.sUser) && (cConnection.sPwd.length()==0?sPwd.length() <= 0:sPwd.equals(cConnection.sPwd))) {
						if(params.connectionVerifyTable!=null && params.connectionVerifyTable.length()>0)
						{
							if(connectionVerifyMethod!=null)
							{
								Boolean bOk;
								java.lang.Object p[]=new java.lang.Object[0];
								try	{
									// If the call itself fails with a reflection exception, the
									// connection is treated as valid and used.
									bOk=(Boolean)connectionVerifyMethod.invoke(cConnection.con.getPhysicalConnection(),p);
									if(bOk.booleanValue()==false) {	//this connection is no longer valid, so remove from pool
										// Removal shifts later entries down, so i and poolSize are
										// decremented to examine the entry that moved into slot i.
										// The failed ping's error event may have removed it already.
										if(vConnections.indexOf(cConnection)==i) removeConnection(i);
										i--;
										poolSize--;
										continue;
									}
								} catch(java.lang.reflect.InvocationTargetException invE)	{
								} catch(java.lang.IllegalAccessException illE)	{
								}
							}
						}
						cFoundConnection=cConnection;
						break;
					}
				}
			}
			
			if (cFoundConnection == null)	{//need new connection since none were available
				// A max pool size of 0 or less means no limit. Otherwise the request fails when
				// the pool is full and nothing matching is free.
				if(params.nMaxPoolSize>0 && poolSize>=params.nMaxPoolSize)
				{
					throw new SQLException("Connection refused - the maximum pool size of " + params.nMaxPoolSize +" has been reached");
				}
				cFoundConnection=makePhysicalConnection(sUser,sPwd);				
			} else	{ //update performance statistics
				poolHits=poolHits+1;
			}
			if(isLogging)Logger.log(this.getClass(),"Issuing logical connection");
			dateLastLogical=new Date();
			// Marked in use while still holding the lock, so no other caller can pick the same
			// connection.
			cFoundConnection.nStatus=STATUS_INUSE;

			c=null;
			try {
				c=cFoundConnection.con.getConnection();
				// Only 0 turns auto-commit off; any other value leaves the driver's default.
				if(params.autoCommit==0) c.setAutoCommit(false);
			} catch(SQLException e) {
				if(c!=null) {
					try { c.close(); } catch(SQLException ce) {}
				}
				cFoundConnection.nStatus=STATUS_CLOSED;
				throw e;
			}
			nLogicalOpennedCount++;
		}
		return c;
	}

/**
 *	<p>In addition to perfoming basic initialization of the pool, this function obtains the initial physical connections 
 * in accordance with the defined initial pool size. It also creates and starts the management thread.</p>
 */

   private void init()	{
		if(params.user==null) params.user="";
		if(params.password==null) params.password="";
		// A minimum above a positive maximum is reset to 0, so the management cycle does not
		// create connections beyond the maximum and then close them again.
		if(params.nMinPoolSize>params.nMaxPoolSize && params.nMaxPoolSize >0) params.nMinPoolSize=0;
		managementThread=new Thread(this);
		// Daemon, so the management thread does not keep the JVM running.
		managementThread.setDaemon(true);
		managementThread.start();

		int i=0;
		try	{
			// The first failed connection stops the initial fill. It is printed rather than
			// thrown, so the constructor still succeeds with a smaller pool.
			for(i=0;i<params.nInitialPoolSize;i++) {
				makePhysicalConnection(params.user,params.password);
			}
		} catch(java.sql.SQLException e)	{
			e.printStackTrace();
		}
	}
/**
 *	<p>This function creates a new physical connection while maintaining the minimum performance and logging statistics.
 * This function is not synchronized since this should be handled by the caller. vConnections is simply 
 * added to so even if two threads access this function at the same time the connections will be properly added.</p>
 */

	private PhysicalConnection makePhysicalConnection(String sUser, String sPwd) throws SQLException
	{
		if(isLogging) Logger.log(this.getClass(),"Creating new physical connection");
		BasePooledConnection pc=null;
		try	{
			// The data source must return a BasePooledConnection, or this cast throws.
			pc=(BasePooledConnection)poolDataSource.getPooledConnection(sUser,sPwd);
		}catch(SQLException e) {
			reportPhysicalError(null,e);
			throw e;
		}
		dateLastPhysical=new Date();
		PhysicalConnection cConnection=new PhysicalConnection(pc);
		cConnection.sUser=sUser;
		cConnection.sPwd=sPwd;
		cConnection.lCreatedAtOrLastUsedAt=System.currentTimeMillis();
		vConnections.add(cConnection);
		// Registering this engine as listener is what lets close and error events mark the entry
		// free or remove it.
		pc.addConnectionEventListener(this);
		cConnection.nStatus=STATUS_CLOSED;//make available
		nPhysicalOpennedCount++;
		
		// The verify method is looked up once, on the class of the first physical connection, and
		// reused for every later connection. If that class has no such method, verification is
		// skipped from then on.
		if(verifyMethodDiscovered == false)	{
			verifyMethodDiscovered=true;
			Connection con=pc.getPhysicalConnection();
			Class c=con.getClass();
			java.lang.Class	params[]={};
			try	{
				connectionVerifyMethod=c.getMethod("connectionVerifyMethod",params);
			} catch(java.lang.NoSuchMethodException nsE)	{
			}
		}
		
		return cConnection;
	}
/**
 *	<p> This function reports physical errors based on a passed ConnectionEvent or specified SQLException</p>
 */

	private void reportPhysicalError(ConnectionEvent event, SQLException e)
	{
		// Counted even when no exception is supplied, in which case the last recorded exception is
		// kept.
		nPhysicalErroredCount++;
		if(event!=null)	{
			lastPhysicalException=event.getSQLException();
		} else if(e!=null)	{
			lastPhysicalException=e;
		}
		lastPhysicalExceptionDate=new java.util.Date(System.currentTimeMillis());	
	}

/**
 *	<p> This function closes idle connections, closes available connections above the maximum pool size and
 * creates connections up to the minimum pool size.</p>
 */

	private void manageTimouts()
	{
		synchronized (vConnections) {
			PhysicalConnection cStatus=null;
			int nSize=vConnections.size();
			long idle, nCurrTime = System.currentTimeMillis();
			if (params.nMaxIdleTime > 0)
			{
				for(int i=0;i<nSize;i++)
				{
					cStatus=(PhysicalConnection)vConnections.elementAt(i);
					if(cStatus.nStatus==STATUS_CLOSED)
					{
						// A zero timestamp is never aged out.
						if(cStatus.lCreatedAtOrLastUsedAt != 0)
						{
							// Idle time is measured in whole seconds, for example 90500 ms gives
							// 90. It must be strictly greater than the limit, so 90 with a limit
							// of 90 is kept.
							idle = nCurrTime - cStatus.lCreatedAtOrLastUsedAt;
							idle = idle / 1000;
							if(idle > params.nMaxIdleTime)
							{
								removeConnection(i);
								nSize--;
								i--;
								nIdledOutConnectionCount++;
								nTimedOutConnectionCount++;
							}
						}
					}
				}
			}
			nSize=vConnections.size();
			if(params.nMaxPoolSize > 0)//see if we are above pool
			{
				// Only free connections are closed. For example, with 12 connections, a max of 10
				// and only one free, one is closed and the pool stays at 11.
				int nToClose = nSize - params.nMaxPoolSize;
				if(nToClose > 0)
				{
					for(int i=0;i<nSize && nToClose > 0;i++)
					{
						cStatus=(PhysicalConnection)vConnections.elementAt(i);
						if(cStatus.nStatus==STATUS_CLOSED)
						{
							removeConnection(i);
							nSize--;
							i--;
							nToClose--;
						}
					}
				}
			}
			if(params.nMinPoolSize > 0)
			{
				nSize=vConnections.size();
				if(nSize < params.nMinPoolSize)
				{
					// Creation failures are ignored; the shortfall is tried again on the next
					// cycle.
					int x,nToMake = params.nMinPoolSize - nSize;
					for(x=0;x<nToMake;x++)
					{
						try {
							makePhysicalConnection(params.user,params.password);
						} catch (SQLException e) {}
					}
				}
			}
		}
	}

}
