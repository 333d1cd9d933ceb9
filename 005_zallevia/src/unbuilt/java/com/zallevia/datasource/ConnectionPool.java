/*
 * Keeps a Vector of PooledEntry records, each wrapping a PooledConnection from the data source,
 * the user and password it was opened with, and an in-use or available status. acquireConnection
 * reuses an available entry with matching credentials, after an optional reflective check on the
 * physical connection. If none matches, it opens a new physical connection, up to maxPoolSize.
 * Entries return to the pool through the connectionClosed callback and leave it through
 * connectionErrorOccurred. A daemon thread started by the constructor runs maintainPool each cycle
 * to close idle entries, shrink the pool and top it up. Scans and changes of the vector happen
 * under its own monitor, and getStatus refreshes the counters that the monitoring getters return.
 */
package com.zallevia.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A self maintaining connection pool.
 * A background thread closes idle connections, shrinks the pool to its
 * maximum size and tops it up to its minimum size. Pooled connections can
 * be verified before they are handed out.
 */
public class ConnectionPool implements Runnable, ConnectionEventListener {

    /**
     * Values of PooledEntry.status; acquireConnection hands out only AVAILABLE entries, and
     * connectionClosed moves IN_USE entries back to AVAILABLE.
     */
    final static int STATUS_IN_USE = 0;
    final static int STATUS_AVAILABLE = 1;

    /**
     * getStatus reports these; lastLogicalCreatedAt is set on each handout and
     * lastPhysicalCreatedAt on each new physical connection.
     */
    java.util.Date createdAt = new java.util.Date();
    java.util.Date lastLogicalCreatedAt;
    java.util.Date lastPhysicalCreatedAt;

    /**
     * Found on the first physical connection created and reused for all entries; it stays null
     * when that class has no matching method, and verification is then skipped.
     */
    private java.lang.reflect.Method verifyMethod;
    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private boolean verifyMethodLookedUp;

    /**
     * Holds PooledEntry objects and also serves as the lock for acquire, release, error handling,
     * maintenance and status.
     */
    private java.util.Vector connections;

    private Thread maintenanceThread;

    private ConnectionPoolDataSource dataSource;

    /**
     * Counts handouts that reused an entry; getStatus divides it by logicalOpenedCount to give the
     * hit percentage.
     */
    private int hitCount;

    PoolConfig config;

    private boolean debugEnabled;

    private SQLException lastException;
    private java.util.Date lastErrorAt;

    /**
     * connectionCount, usedCount and availableCount are recomputed on each getStatus call; the
     * other counters only grow.
     */
    private int connectionCount,
            usedCount,
            availableCount,
            erroredCount,
            timeOutCount,
            logicalOpenedCount,
            logicalClosedCount,
            idleClosedCount;

    /**
     * config and the vector must be set before initialize, which opens connections and starts the
     * maintenance thread; debugEnabled is read afterwards, so connections opened during initialize
     * are not logged.
     */
    public ConnectionPool(ConnectionPoolDataSource dataSource,
            PoolConfig config) throws SQLException {
        this.config = config;
        connections = new java.util.Vector();
        this.dataSource = dataSource;
        initialize();
        debugEnabled = com.zallevia.log.Log.isEnabled();
    }

    public Connection getConnection(String user, String pw) throws SQLException {
        return acquireConnection(user, pw);
    }

    public Connection getConnection() throws SQLException {
        return acquireConnection(config.user, config.password);
    }

    /**
     * Scans in vector order and takes the first available entry whose user and password equal the
     * requested ones (null becomes ""), so connections are never shared across credentials.
     */
    private Connection acquireConnection(String user, String password) throws SQLException {
        synchronized (connections) {
            PooledEntry pooledEntry = null;
            if (password == null)
                password = "";
            if (user == null)
                user = "";
            int size = connections.size();
            for (int i = 0; i < size; i++) {
                pooledEntry = (PooledEntry) connections.elementAt(i);
                if (pooledEntry.status != STATUS_AVAILABLE) {
                    pooledEntry = null;
                    continue;
                }

                //if the connection has different user -  continue;
                if (!user.equals(pooledEntry.user)) {
                    pooledEntry = null;
                    continue;
                }
                if (pooledEntry.password.length() == 0) {
                    if (password.length() > 0) {
                        pooledEntry = null;
                        continue;
                    }
                } else if (!password.equals(pooledEntry.password)) {
                    pooledEntry = null;
                    continue;
                }

                // Verification runs only when a verify table is configured and the method was
                // found; it is called with the table name, and false closes the entry. The
                // decrements of i and size make the scan recheck the slot into which the next
                // entry shifted: with 3 entries and entry 1 failing, the old entry 2 is examined
                // next at index 1.
                if ((config.connectionVerifyTable != null)
                        && (config.connectionVerifyTable.length() > 0)
                        && (verifyMethod != null)) {
                    Object args[] = new Object[1];
                    args[0] = config.connectionVerifyTable;
                    try {
                        Boolean isconnected = (Boolean) verifyMethod.invoke(pooledEntry.pooledConnection.getPhysicalConnection(), args);
                        if (!isconnected.booleanValue()) {
                            closeConnectionAt(i);
                            i--;
                            size--;
                            pooledEntry = null;
                            continue;
                        }
                    } catch (java.lang.reflect.InvocationTargetException ite) {
                        // a failed verification call leaves the connection in use
                    } catch (java.lang.IllegalAccessException iae) {
                    }
                }
                // Leaving the loop here keeps pooledEntry as the chosen entry; any other path
                // through the loop leaves it null.
                break;
            }

            if (pooledEntry == null) {
                // size counts only entries left after the verification removals, and a maxPoolSize
                // of 0 or less means no limit; with a maximum of 5 and 5 entries all in use, the
                // request is refused.
                if ((config.maxPoolSize > 0) && (size >= config.maxPoolSize)) {
                    throw new SQLException("Connection refused - the maximum pool size of "
                            + config.maxPoolSize + " has been reached");
                }
                // The new entry is added as available, then marked in use below under the same
                // lock, so no other caller can take it first.
                pooledEntry = createPhysicalConnection(user, password);
            } else
                hitCount++;
            if (debugEnabled)
                com.zallevia.log.Log.logFor(this.getClass(), "Issuing logical connection");
            lastLogicalCreatedAt = new java.util.Date();
            pooledEntry.status = STATUS_IN_USE;
            Connection connection = pooledEntry.pooledConnection.getConnection();
            // Counts every handout, new or reused, so a pool of fresh connections shows a low hit
            // percentage.
            logicalOpenedCount++;
            return connection;
        }
    }

    private void initialize() throws SQLException {
        // Null credentials become "" so that every entry and every comparison in acquireConnection
        // works on non-null strings.
        if (config.user == null)
            config.user = "";
        if (config.password == null)
            config.password = "";
        // A minimum above a positive maximum is dropped to 0, so top-up cannot fight shrinking;
        // for example, min 10 and max 5 gives min 0.
        if ((config.minPoolSize > config.maxPoolSize) && (config.maxPoolSize > 0))
            config.minPoolSize = 0;

        // If any initial connection fails, those already opened are closed and the exception
        // leaves the constructor; the maintenance thread has not been started yet.
        try {
            for (int i = 0; i < config.initialPoolSize; i++) {
                createPhysicalConnection(config.user, config.password);
            }
        } catch (SQLException sqle) {
            closeAllConnections();
            throw sqle;
        }

        // The thread is a daemon, so it does not keep the JVM alive, and it is started only after
        // the initial connections exist.
        maintenanceThread = new Thread(this);
        maintenanceThread.setDaemon(true);
        maintenanceThread.start();
    }

    public String getStatus() {
        PooledEntry pooledEntry;
        synchronized (connections) {
        // Only these three counts are computed under the lock; the rest of the report reads fields
        // without it.
        connectionCount = connections.size();
        availableCount = usedCount = 0;
        for (int i = 0; i < connectionCount; i++) {
            pooledEntry = (PooledEntry) connections.elementAt(i);
            if (pooledEntry.status == STATUS_AVAILABLE)
                availableCount++;
            if (pooledEntry.status == STATUS_IN_USE)
                usedCount++;
        }
        }
        String status = "Connection pool status:\n";
        status += "Total connections in pool:" + connectionCount + "\n";
        status += "Total logical connections openned:" + logicalOpenedCount + "\n";
        status += "Total logical connections closed:" + logicalClosedCount + "\n";
        int hitPercentage = 100;
        if (logicalOpenedCount > 0) {
            // Integer division: 7 hits out of 10 handouts gives 70, and with no handouts the
            // percentage is 0.
            hitPercentage = hitCount * 100 / logicalOpenedCount;
        } else
            hitPercentage = 0;
        status += "Pool hit percentage:" + hitPercentage + "%\n";
        status += "Connections currently in use:" + usedCount + "\n";
        status += "Connections currently available:" + availableCount + "\n";
        status += "Connections with fatal errors:" + erroredCount + "\n";
        status += "Idle connections closed:" + idleClosedCount + "\n";
        status += "Initial Pool Size:" + config.initialPoolSize + "\n";
        status += "Max Pool Size:" + config.maxPoolSize + "\n";
        status += "Min Pool Size:" + config.minPoolSize + "\n";
        status += "Max Idle Time:" + config.maxIdleTime+"\n";
        status += "Management Cycle Time:" + config.managementCycleTime + " seconds\n";
        status += "Pool created at:" + createdAt.toString() + "\n";
        if (lastPhysicalCreatedAt != null)
            status += "Last physical connection created at:" + lastPhysicalCreatedAt.toString() + "\n";
        if (lastLogicalCreatedAt != null)
            status += "Last logical connection created at:" + lastLogicalCreatedAt.toString() + "\n";
        if (lastErrorAt != null) {
            status += "Last physical connection exception at:" + lastErrorAt.toString() + "\n";
            status += "Exception was:" + lastException + "\n";
        }
        return status;
    }

    private PooledEntry createPhysicalConnection(String user,
            String password) throws SQLException {
        if (debugEnabled)
            com.zallevia.log.Log.logFor(this.getClass(),
                    "Creating new physical connection");
        PooledEntry pooledEntry = null;
        // The cast requires the data source to return BasePooledConnection, whose
        // getPhysicalConnection is used for the verify lookup and for verification itself.
        BasePooledConnection conn = (BasePooledConnection) dataSource.getPooledConnection(
                user, password);
        lastPhysicalCreatedAt = new java.util.Date();
        pooledEntry = new PooledEntry(conn);
        pooledEntry.user = user;
        pooledEntry.password = password;
        // The idle timer starts at creation, so an entry that is never used is closed once
        // maxIdleTime passes.
        pooledEntry.lastReleasedAt = System.currentTimeMillis();
        connections.add(pooledEntry);
        // Registering this pool as listener is what routes logical closes and fatal errors back
        // into connectionClosed and connectionErrorOccurred.
        conn.addConnectionEventListener(this);
        pooledEntry.status = STATUS_AVAILABLE;
        if (!verifyMethodLookedUp) {
            verifyMethodLookedUp = true;
            Class ctype = conn.getPhysicalConnection().getClass();
            Class cpm[] = new Class[1];
            cpm[0] = (stringClass != null) ? stringClass
                    : (stringClass = classForName("java.lang.String"));
            try {
                // Looks for a public method connectionVerifyMethod(String) on the physical
                // connection's class.
                verifyMethod = ctype.getMethod("connectionVerifyMethod", cpm);
            } catch (java.lang.NoSuchMethodException nsme) {
            }
        }
        return pooledEntry;
    }

    /** ConnectionEventListener implementation **/
    public void connectionClosed(ConnectionEvent event) {
        if (debugEnabled)
            com.zallevia.log.Log.logFor(this.getClass(),
                                          "Notified of logical connection close");
        synchronized (connections) {
        PooledEntry pooledEntry;
        PooledConnection connection = (PooledConnection) event.getSource();
        for (int i = 0, size = connections.size(); i < size; i++) {
            pooledEntry = (PooledEntry) connections.elementAt(i);
            // Entries are matched by identity with the event source.
            if (pooledEntry.pooledConnection != connection)
                continue;

            // Only an in-use entry is released, so a second close event for the same connection
            // changes nothing and is not counted again.
            if (pooledEntry.status == STATUS_IN_USE) {
                pooledEntry.status = STATUS_AVAILABLE;
                pooledEntry.lastReleasedAt = System.currentTimeMillis();
                logicalClosedCount++;
            }
            return;
        }
        }
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        if (debugEnabled)
            com.zallevia.log.Log.logFor(this.getClass(),
                                          "Notified of error event");
        synchronized (connections) {
            // Counted under the lock.
            erroredCount++;
            if (event != null)
                lastException = event.getSQLException();
            lastErrorAt = new java.util.Date(System.currentTimeMillis());
            PooledEntry pooledEntry;
            PooledConnection connection = (PooledConnection) event.getSource();

            for (int i = 0, size = connections.size(); i < size; i++) {
                pooledEntry = (PooledEntry) connections.elementAt(i);
                // The entry is closed and dropped from the pool.
                if (pooledEntry.pooledConnection == connection) {
                    // The listener is removed before closing, so the closed connection sends no
                    // more events to this pool.
                    connection.removeConnectionEventListener(this);
                    closeConnectionAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Runs three steps in order: close idle entries, shrink to maxPoolSize, then top up to
     * minPoolSize. It returns at once if closeAllConnections has interrupted the thread.
     */
    private void maintainPool() {
        synchronized (connections) {
        if (Thread.currentThread().isInterrupted())
            return;
        PooledEntry pooledEntry = null;
        int size = connections.size();
        long now = System.currentTimeMillis();

        if (config.maxIdleTime > 0) {
            for (int i = 0; i < size; i++) {
                pooledEntry = (PooledEntry) connections.elementAt(i);
                if (pooledEntry.status == STATUS_AVAILABLE) {
                    if (pooledEntry.lastReleasedAt != 0) {
                        // Idle time is in whole seconds: an entry released 95,000 ms ago is 95
                        // seconds idle and is closed when maxIdleTime is 90.
                        long idleTime = ((now - pooledEntry.lastReleasedAt) / 1000);
                        if (idleTime > config.maxIdleTime) {
                            if (closeConnectionAt(i)) {
                                i--;
                                size--;
                                idleClosedCount++;
                            }
                        }
                    }
                }
            }
        }
        size = connections.size();

        //we now check max pool size and shrink the pool if necessary
        //only available connections will be removed.
        if (config.maxPoolSize > 0) {
            // Only available entries are closed, starting from the front, so a pool whose extra
            // entries are all in use stays above the maximum; for example, 8 entries with a
            // maximum of 5 closes up to 3.
            int sizeDiff = size - config.maxPoolSize;
            if (sizeDiff > 0) {
                for (int i = 0; (i < size && sizeDiff > 0); i++) {
                    pooledEntry = (PooledEntry) connections.elementAt(i);
                    if (pooledEntry.status == STATUS_AVAILABLE) {
                        if (closeConnectionAt(i)) {
                            i--;
                            size--;
                            sizeDiff--;
                        }
                    }
                }
            }
        }

        //if we have less conections than the min -  we will add the shortfall
        if (config.minPoolSize > 0) {
            size = connections.size();
            if (size < config.minPoolSize) {
                // New entries use the configured default credentials, and a failed creation is
                // ignored until the next cycle; with min 4 and 1 entry, 3 are attempted.
                int delta = config.minPoolSize - size;
                for (int i = 0; i < delta; i++) {
                    try {
                        createPhysicalConnection(config.user,
                                config.password);
                    } catch (java.sql.SQLException sqle) {
                    }
                }
            }
        }
        }
    }

    public void closeAllConnections() {
        synchronized (connections) {
        // Interrupting ends the sleep in run, and maintainPool returns early if the thread is
        // already waiting on the lock.
        if (maintenanceThread != null)
            maintenanceThread.interrupt();
        while (connections.size() != 0)
            closeConnectionAt(0); // not very efficient but will have to
                                  // do
        }
    }

    /**
     * Callers must hold the vector's lock, as each shown caller does. A failed close is counted in
     * erroredCount, but the entry is removed anyway, and true is returned once it is gone.
     */
    protected boolean closeConnectionAt(int idx) {
        PooledEntry pooledEntry = (PooledEntry) connections.elementAt(idx);
        PooledConnection connection = pooledEntry.pooledConnection;
        try {
            connection.close();
        } catch (java.sql.SQLException sqx) {
            erroredCount++;
        }
        connections.remove(idx);
        return true;
    }

    public void run() {
        long sleepTime = 10000;
        // Cycle time is in seconds, so 30 gives 30,000 ms; values below 1 keep the 10-second
        // default. The first maintenance pass runs after one full sleep.
        if (config.managementCycleTime >= 1)
            sleepTime = (config.managementCycleTime) * 1000;
        try {
            while (true) {
                Thread.sleep(sleepTime);
                maintainPool();
            }
        } catch (InterruptedException ie) {
        }
    }

    /** These methods are used for monitoring * */
    public int getConnectionCount() {
        // getStatus is called only to refresh the counters, and its text is discarded.
        getStatus();
        return connectionCount;
    }

    public int getUsedConnectionCount() {
        getStatus();
        return usedCount;
    }

    public int getAvailableConnectionCount() {
        getStatus();
        return availableCount;
    }

    public int getErroredConnectionCount() {
        getStatus();
        return erroredCount;
    }

    public int getTimeOutConnectionCount() {
        getStatus();
        return timeOutCount;
    }

    public int getLogicalOpenedCount() {
        getStatus();
        return logicalOpenedCount;
    }

    public int getLogicalClosedCount() {
        getStatus();
        return logicalClosedCount;
    }

    public java.util.Date getLastErrorAt() {
        return lastErrorAt;
    }

    public Exception getLastException() {
        return lastException;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so callers see no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
    /**
     * Caches the String class for the verify-method lookup, filled on first use.
     */
    static Class stringClass;
}
