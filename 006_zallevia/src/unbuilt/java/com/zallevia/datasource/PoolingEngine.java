/*
 * Keeps a Vector of pooled physical connections, each marked in use or available and tagged with
 * the credentials it was opened with, and serves logical connections from it. LookupPool looks for
 * an available entry with matching user and password, optionally checks it through a driver verify
 * method, and otherwise opens a new one through the ConnectionPoolDataSource. The engine registers
 * as listener on each pooled connection, so connectionClosed makes the entry available again and
 * connectionErrorOccurred discards it. A daemon thread started by the constructor runs
 * manageTimouts each cycle to drop idle entries, trim to the maximum size and refill to the
 * minimum, while lookups, events and maintenance synchronize on the connections vector.
 */
package com.zallevia.datasource;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
  * PoolingEngine implements the logical connection reuse logic
  * for pooled connections. It uses BasePooledConnection.java
  * which is the implementation of the pooled connection (physical).
  */
public class PoolingEngine implements Runnable, ConnectionEventListener{

	/**
	 * Finds the entry by reference against the event source, marks it available and restamps its
	 * time so the idle timeout counts from now; an entry that is already available is left as is,
	 * so a repeated close event does not reset its idle clock.
	 */
	@Override
	public void connectionClosed(ConnectionEvent event) {

		logger.entering(loggingClassName, "connectionClosed", event);
		nLogicalClosedCount++;
		synchronized (connections) {
			PooledConnection pc = (PooledConnection) event.getSource();
			for (int i = 0; i < connections.size(); i++) {
				PhysicalConnection cs = connections.elementAt(i);
				if (cs.con != pc) {
					continue;
				}
				if (cs.nStatus == STATUS_INUSE) {
					cs.nStatus = STATUS_CLOSED;
					cs.lCreatedAtOrLastUsedAt = System.currentTimeMillis();
					lastIndex = i;
				}
				break;
			}
		}
		logger.exiting(loggingClassName, "connectionClosed");
	}

	/**
	 * The engine unregisters before closing, so events raised by the close do not reach it; the
	 * break is needed because removing while in the for-each loop would make the iterator throw
	 * ConcurrentModificationException. If no entry matches, only the error record changes.
	 */
	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		logger.entering(loggingClassName, "connectionErrorOccurred", event);
		// The error is counted as a physical error and the entry is closed and removed from the
		// list.
		reportPhysicalError(event, null);
		synchronized (connections) {
			PooledConnection pc = (PooledConnection) event.getSource();
			for (PhysicalConnection cs : connections) {
				if (cs.con == pc) {
					pc.removeConnectionEventListener(this);
					try {
						// A close failure is ignored; the entry is removed anyway and
						// nPhysicalClosedCount counts only successful closes.
						pc.close();
						nPhysicalClosedCount++;
					} catch (SQLException e) {
					}
					connections.remove(cs);
					break;
				}
			}
		}
		logger.exiting(loggingClassName, "connectionClosed");
	}


    /**
     * One pool slot: the pooled connection, its state, the credentials LookupPool matches against,
     * and the millisecond time it was created or last released, which drives the idle timeout.
     */
    private class PhysicalConnection
    {
        BasePooledConnection con;
        /**
         * Defaults to 0, which is STATUS_INUSE, until makePhysicalConnection marks the new entry
         * available.
         */
        int nStatus;
		String sUser;
		String sPwd;
		long lCreatedAtOrLastUsedAt;

        PhysicalConnection(BasePooledConnection c) {
            con = c;
        }
    }
    private final static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zallevia.jsql." + ConnectionEventListener.class.getSimpleName());
    private final static int STATUS_INUSE = 0;
    /**
     * STATUS_CLOSED means the logical handle was closed and the physical connection is free for
     * reuse, not that the physical connection is closed.
     */
    private final static int STATUS_CLOSED = 1;
	private final String loggingClassName = getClass().getName() + "@" + Integer.toHexString(hashCode());
    // encapsulates all of the internal connections
    private final java.util.Vector<PhysicalConnection> connections;
    private java.util.Date dateStart = new java.util.Date();	// date object, created at start of pool
    private java.util.Date dateLastLogical;	// info date, last *logical* connection
    private java.util.Date dateLastPhysical;	// last physical, for logging info.
    /**
     * Found once from the first physical connection's class; stays null when that class has no
     * public connectionVerifyMethod(String), and LookupPool then skips verification.
     */
    private Method connectionVerifyMethod;
	private boolean verifyMethodDiscovered;
    private Thread managementThread;

    private javax.sql.ConnectionPoolDataSource poolDataSource;
    private int poolHits;	// how many logical connections were served from an existing physical connection

	private PoolingEngineParams params;

    private SQLException lastPhysicalException;
	private java.util.Date lastPhysicalExceptionDate;
	/**
	 * These three are recomputed only by getStatus, which is why the count getters call getStatus
	 * before returning.
	 */
	private int nConnectionCount;// cache
    private int nUsedConnectionCount;// cache
    private int nAvailableConnectionCount;// cache

	private int nTimedOutConnectionCount;

    private int nLogicalOpennedCount;
    private int nLogicalClosedCount;
    private int nPhysicalErroredCount;
    private int nPhysicalOpennedCount;
    private int nPhysicalClosedCount;

	private int nIdledOutConnectionCount;		// lets record how many connections were idled out

    /**
     * Slot of the most recently released entry, set by connectionClosed.
     */
    private int lastIndex=0;


    // Create a pooling engine from a given (pooling implemented) data source
    public PoolingEngine(ConnectionPoolDataSource poolDataSource, PoolingEngineParams params) {
        //initialize internal connection storage
        this.params = params;
        connections = new java.util.Vector<>();

        //get the data source listener implementation to work with
        this.poolDataSource = poolDataSource;

        // init starts the management thread and opens the initial connections, so params, the
        // vector and the data source must be assigned before this call.
        init();
    }

    public void run()
    {
        // Sleep defaults to 10 seconds; nPropertyCycle is in seconds and values below 1 keep the
        // default, e.g. 30 gives a 30000 ms sleep.
        long nSleep = 10000;
        if (params.nPropertyCycle >= 1)
            nSleep = params.nPropertyCycle * 1000L;

        for (;;) {
            try {
                // An interrupt during the sleep ends the loop; one that arrives while
                // manageTimouts runs leaves the flag set, so the next sleep throws at once.
                Thread.sleep(nSleep);
                manageTimouts();
            } catch (java.lang.InterruptedException e) {
                break;
            }
        }
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return LookupPool(user, password);
    }


    public Connection getConnection() throws SQLException
    {
        // init has already replaced null default credentials with empty strings.
        return LookupPool(params.user, params.password);
    }


	public String getStatus()
	{
		// Counts under the lock so the three cache fields come from one pass; the report is built
		// after the lock is released, so lifetime counters it reads may change meanwhile.
		synchronized (connections) {
		nConnectionCount = connections.size();
		nAvailableConnectionCount = 0;
		nUsedConnectionCount = 0;

        for (int i = 0; i < nConnectionCount; i++)
        {
            PhysicalConnection cs = (PhysicalConnection) connections.elementAt(i);
            if (cs.nStatus == STATUS_CLOSED)
                nAvailableConnectionCount++;
            if (cs.nStatus == STATUS_INUSE)
                nUsedConnectionCount++;
        }
		}

        StringBuilder s = new StringBuilder("Connection pool status:\n");
        s.append("Current physical connections in pool:").append(nConnectionCount).append("\n");
        s.append("Current connections in use:").append(nUsedConnectionCount).append("\n");
        s.append("Current connections available:").append(nAvailableConnectionCount).append("\n");
		s.append("Total physical connections openned:").append(nPhysicalOpennedCount).append("\n");
        s.append("Total physical connections closed:").append(nPhysicalClosedCount).append("\n");
        s.append("Total physical connections with fatal errors that were discarded:").append(nPhysicalErroredCount).append("\n");
        if (dateLastPhysical != null)
            s.append("Last physical connection created at:").append(dateLastPhysical.toString()).append("\n");
        if (dateLastLogical != null)
            s.append("Last logical connection created at:").append(dateLastLogical.toString()).append("\n");

        if (lastPhysicalExceptionDate != null) {
            s.append("Last physical connection exception at:").append(lastPhysicalExceptionDate.toString()).append("\n");
            s.append("Exception was:").append(lastPhysicalException.toString()).append("\n");
        }

        s.append("Total logical connections openned:").append(nLogicalOpennedCount).append("\n");
        s.append("Total logical connections closed:").append(nLogicalClosedCount).append("\n");

        int perc = 0;
        // Integer percent of logical opens served by reuse, e.g. 3 hits out of 4 opens gives 75;
        // the guard makes an unused pool report 0.
        if (nLogicalOpennedCount > 0)
            perc = (poolHits * 100) / nLogicalOpennedCount;
        s.append("Pool hit percentage:").append(perc).append("%\n");
        s.append("Idle connections closed:").append(nIdledOutConnectionCount).append("\n");
        s.append("Initial Pool Size:").append(params.nInitialPoolSize).append("\n");
        s.append("Max Pool Size:").append(params.nMaxPoolSize).append("\n");
        s.append("Min Pool Size:").append(params.nMinPoolSize).append("\n");
        s.append("Max Idle Time:").append(params.nMaxIdleTime).append("\n");
        // Reported as true only for 1, while LookupPool turns auto-commit off only for 0.
        s.append("AutoCommit Mode:").append(params.autoCommit == 1).append("\n");
        s.append("Management Cycle Time:").append(params.nPropertyCycle).append(" seconds\n");

        s.append("Pool created at:").append(dateStart.toString()).append("\n");
        if (dateLastLogical != null)
            s.append("Last logical connection created at:").append(dateLastLogical.toString()).append("\n");

        return s.toString();
	}


    /*
     * Close all the connections managed by this engine
     */
    public void closeAllConnections()
    {
        // Interrupting while holding the lock means the management thread is either sleeping,
        // where the interrupt ends its loop, or waiting for the lock, after which manageTimouts
        // sees the flag and returns.
        synchronized (connections) {	// a running cycle finishes first
        managementThread.interrupt();
        // Removes slot 0 until the pool is empty, closing every entry whether or not it is in use.
        while (connections.size() != 0)
            removeConnection(0);
        }
    }


    /**
     * The lifetime counters returned by some of these getters do not depend on the getStatus call.
     */
    public int getConnectionCount()
    {
        getStatus();
        return nConnectionCount;
    }

    public int getUsedConnectionCount()
    {
        getStatus();
        return nUsedConnectionCount;
    }

    public int getAvailableConnectionCount()
    {
        getStatus();
        return nAvailableConnectionCount;
    }

    public int getErroredConnectionCount()
    {
        getStatus();
        return nPhysicalErroredCount;
    }

    public int getTimeOutConnectionCount()
    {
        getStatus();
        return nTimedOutConnectionCount;
    }

    public int getLogicalOpennedCount()
    {
        getStatus();
        return nLogicalOpennedCount;
    }

    public int getLogicalClosedCount()
    {
        getStatus();
        return nLogicalClosedCount;
    }


    public java.util.Date getLastPhysicalExceptionDate()
    {
        return lastPhysicalExceptionDate;
    }

    public Exception getLastPhysicalException()
    {
        return lastPhysicalException;
    }
    ////
    //// private methods

	//=======================================
	// Remove a physical connection from the pool.
	//
    private boolean removeConnection(int c)
    {
        // The caller must hold the connections lock and pass a valid index; the entry is closed
        // even when it is in use.
        BasePooledConnection con = ((PhysicalConnection) connections.elementAt(c)).con;
            try
            {
                con.close();
                nPhysicalClosedCount++;
            } catch (java.sql.SQLException e) {
                // A close failure is recorded as a physical error, yet the entry is still removed
                // below.
                reportPhysicalError(null, e);
            }
        connections.remove(c);
		// Returns true in every case, so the callers' index adjustments after a removal run each
		// time.
		return true;
    }


	//=======================================
	// Lookup internal pool, if no connection can be found, a new one
	// will be created by opening a new physical connection.
	//
    private Connection LookupPool(String sUser, String sPwd) throws SQLException
	{
        synchronized (connections)
		{
			PhysicalConnection cFoundConnection = null;

			// Replacing nulls keeps the equals calls below and the credentials stored on new
			// entries non-null.
			if (sPwd == null)
                sPwd = "";
			if (sUser == null)
                sUser = "";

			// Snapshot of the size, reduced whenever an entry is removed during the scan.
			int poolSize = connections.size();
			for (int i = 0; i < poolSize; i++)
			{
				int idx = (i + lastIndex + 1) % poolSize;
				PhysicalConnection cConnection = connections.elementAt(i);
				// check those that are closed
				if (cConnection.nStatus != STATUS_CLOSED)
                    continue;

                if (!sUser.equals(cConnection.sUser))
                    continue;

				// An entry with no password matches only a request with no password; otherwise the
				// two passwords must be equal.
				boolean bsPwdsEqual = false;
				if (cConnection.sPwd.length() == 0) {
					if (sPwd.length() <= 0)
						bsPwdsEqual = true;
				} else if (sPwd.equals(cConnection.sPwd))
					bsPwdsEqual = true;
				if (!bsPwdsEqual)
                    continue;

				// Optionally verify the physical connection through the driver's verify method.
				if (params.connectionVerifyTable != null && params.connectionVerifyTable.length() > 0 && connectionVerifyMethod != null)
				{
					// The verify method gets the configured table name as its only argument, must
					// return a Boolean, and runs on the underlying connection rather than on a
					// logical handle.
					Object[] p = new Object[1];
					p[0] = params.connectionVerifyTable;
					try {
						Boolean b = (Boolean)connectionVerifyMethod.invoke(cConnection.con.getPhysicalConnection(), p);
						if (!b.booleanValue()) {
							// re-check the same slot while shrinking the scan range
							if (connections.indexOf(cConnection) == i)	// the error event may have removed it already
								removeConnection(i);
							i--;
							poolSize--;
							continue;
						}
					} catch (java.lang.reflect.InvocationTargetException e) {
						// A verify call that throws is handled like a failed check.
						if (connections.indexOf(cConnection) == i)
							removeConnection(i);
						i--;
						poolSize--;
						continue;
					} catch (IllegalAccessException e) {
					}
				}
				// Use this connection
				cFoundConnection = cConnection;
                break;
            }	// for

            // A new physical connection is opened only when no entry can be reused; the limit
            // counts every entry, in use or available, e.g. max 5 with five entries all in use
            // throws.
            if (cFoundConnection == null) {
                if (params.nMaxPoolSize > 0 && poolSize >= params.nMaxPoolSize) {
                    throw new SQLException("Connection refused - the maximum pool size of " + params.nMaxPoolSize + " has been reached");
                }
                cFoundConnection = makePhysicalConnection(sUser, sPwd);
			} else {
				// Counts only reuse, which is the numerator of the hit percentage in getStatus.
				poolHits++;
			}

			dateLastLogical = new java.util.Date();
            // Marked in use while the lock is still held, so no concurrent lookup can hand out the
            // same physical connection.
            cFoundConnection.nStatus = STATUS_INUSE;
			Connection c = cFoundConnection.con.getConnection();
            // autoCommit 0 turns auto-commit off on each handed-out handle; other values leave the
            // driver's setting.
            if (params.autoCommit == 0)
                c.setAutoCommit(false);
            nLogicalOpennedCount++;
			return c;
		}
    } // end LookUpPool method


	//=======================================
	// Initialize the pool, with the initial size.
	//
    private void init()
    {
        // Normalized here so getConnection() and the refill in manageTimouts pass non-null
        // credentials.
        if (params.user == null)
            params.user = "";
        if (params.password == null)
            params.password = "";

        // A minimum above a positive maximum disables the minimum; e.g. min 10 and max 5 sets min
        // to 0, while a max of 0 or less means no upper limit.
        if (params.nMinPoolSize > params.nMaxPoolSize && params.nMaxPoolSize > 0)
            params.nMinPoolSize = 0;

        managementThread = new Thread(this);
        // Daemon, so the management thread does not keep the JVM running.
        managementThread.setDaemon(true);
        managementThread.start();

		try {
            // The first failure stops opening further initial connections; the engine is still
            // constructed with those already opened.
            for (int i = 0; i < params.nInitialPoolSize; i++)
                makePhysicalConnection(params.user, params.password);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
    }


	//=======================================
	// Make a physical connection.
	//
    private PhysicalConnection makePhysicalConnection(String sUser, String sPwd) throws java.sql.SQLException
    {
        BasePooledConnection pc;
        try
        {
            // The cast requires the data source to return BasePooledConnection objects, since the
            // engine calls getPhysicalConnection on them.
            pc = (BasePooledConnection)poolDataSource.getPooledConnection(sUser, sPwd);
        } catch (java.sql.SQLException e) {
            // Recorded for getStatus and then rethrown so LookupPool's caller sees the failure.
            reportPhysicalError(null, e);
			throw e;
		}
		dateLastPhysical = new java.util.Date();
		PhysicalConnection cConnection = new PhysicalConnection(pc);
		// remember the user and password the connection was made with, we use it in LookupPool method.
		cConnection.sUser = sUser;
		cConnection.sPwd = sPwd;
		// Starts the idle clock used by manageTimouts.
		cConnection.lCreatedAtOrLastUsedAt = System.currentTimeMillis();

        connections.add(cConnection);
		// we want to be alerted when the pooled connection has been closed and the physical connection will be reused.
		pc.addConnectionEventListener(this);
        // New entries start available; LookupPool sets the one it just made to STATUS_INUSE right
        // away.
        cConnection.nStatus = STATUS_CLOSED;
		nPhysicalOpennedCount++;

		// The flag is set before the lookup, so a missing method is not searched for again; the
		// Method found on the first connection is reused for every later one.
		if (!verifyMethodDiscovered) {
			verifyMethodDiscovered = true;

			Connection con = pc.getPhysicalConnection();
			// get the verification method now, we only do once
			Class[] params=new Class[1];
			params[0] = String.class;
			try
			{
				connectionVerifyMethod = con.getClass().getMethod("connectionVerifyMethod", params);
			} catch (NoSuchMethodException e) {
			}
		}
		return cConnection;
	}


    // Record a physical connection error for status reporting.
    private void reportPhysicalError(ConnectionEvent event, SQLException e)
    {
        // Every call counts; the stored exception comes from the event when one is given,
        // otherwise from e, and the date is updated even when both are null.
        nPhysicalErroredCount++;
        if (event != null)
            lastPhysicalException = event.getSQLException();
        else if (e != null)
            lastPhysicalException = e;
        lastPhysicalExceptionDate = new java.util.Date(System.currentTimeMillis());
    }

    // check for timout conditions for idle connections
    // check for pool size changes as needed.
    private void manageTimouts()
    {
        synchronized (connections)
        {
            if (Thread.currentThread().isInterrupted())
                return;	// stopped by closeAllConnections
            int nSize = connections.size();
            long nCurrTime = System.currentTimeMillis();

            // handle variable idle time...
            if (params.nMaxIdleTime > 0)
            {
                for (int i = 0; i < nSize; i++)
                {
                    PhysicalConnection cStatus = (PhysicalConnection) connections.elementAt(i);
                    if (cStatus.nStatus == STATUS_CLOSED
                        && cStatus.lCreatedAtOrLastUsedAt != 0)
                    {
                        // Idle time in whole seconds, truncated: e.g. released 125400 ms ago gives
                        // 125, which is removed when nMaxIdleTime is 120; in-use entries are never
                        // timed out.
                        long nIdle = nCurrTime - cStatus.lCreatedAtOrLastUsedAt;
                        nIdle /= 1000L;
                        if (nIdle > params.nMaxIdleTime)
                        {
                            // Removal shifts later entries down, so i and nSize step back to
                            // examine the entry that moved into this slot.
                            if (removeConnection(i))
                            {
                                i--;
                                nSize--;
								nIdledOutConnectionCount++;
								nTimedOutConnectionCount++;
                            }
                        }
                    }
                }
            }

            // handle maximum size
            nSize = connections.size();
            if (params.nMaxPoolSize > 0)
            {
                // Only available entries are closed, from the front; e.g. 7 entries with max 5
                // removes the first two available ones, and if too few are available the excess
                // stays until a later cycle.
                int nToClose = nSize - params.nMaxPoolSize;
                if (nToClose > 0)
                {
                    for (int i = 0; i < nSize && nToClose > 0; i++)
                    {
                        PhysicalConnection cStatus = (PhysicalConnection) connections.elementAt(i);
                        if (cStatus.nStatus == STATUS_CLOSED)
                            if (removeConnection(i))
                            {
                                i--;
                                nSize--;
                                nToClose--;
                            }
                    }
                }
            }

            //handle minimum size
            if (params.nMinPoolSize > 0)
            {
                // Refills with the default credentials; a failed open is ignored and the shortfall
                // is retried next cycle.
                nSize = connections.size();
                if (nSize < params.nMinPoolSize)
                {
                    int nToMake = params.nMinPoolSize - nSize;
                    for (int i = 0; i < nToMake; i++)
                    {
                        try {
                            makePhysicalConnection(params.user, params.password);
                        } catch (java.sql.SQLException e) {
                        }
                    }
                }
            }
        } // end sync
    }

}
