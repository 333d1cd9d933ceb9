/*
 * Keeps a list of pooled physical connections from a JSQLConnectionPoolDataSource and hands out
 * logical connections from them. It reuses an idle entry whose credentials match before asking the
 * data source for a new one. An entry moves from available to in use when takeConnection issues a
 * handle. It moves back to available, or on to fatal error, when the pool receives
 * connectionClosed or connectionErrorOccurred, since the pool registers itself as listener on
 * every pooled connection it creates. takeConnection and both event handlers lock the connections
 * vector so each scan and its state change happen together.
 */
package com.zallevia.jsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

// Helper class to implement connection pooling
public class JSQLConnectionPool implements ConnectionEventListener, Runnable {
        /**
         * Values of ConnectionStatus.state; getStatus counts entries by comparing against these
         * three.
         */
        final int inUseState = 0;
        final int availableState = 1;
        final int fatalErrorState = 2;
        private Vector connections; // will be ConnectionStatus objects
        Date createdAt = new Date(); // used for reporting/debugging

        private JSQLConnectionPoolDataSource dataSource;

        /**
         * These counts are recomputed by getStatus on each call and are not kept current between
         * calls.
         */
        int totalCount;
        int inUseCount;
        int availableCount;
        int fatalErrorCount;
        int unusedCounter;
        /**
         * Grows by one for each logical handle that takeConnection returns successfully; it is
         * never decremented, so it counts every handle issued over the pool's life.
         */
        int issuedCount;
        int unusedTotal;

        private int spareCount;

        private int unusedFlag;

        private int unusedMode;

        private int unusedLabel;

        // sleep interval of the run loop in ms
        private int pollInterval;

        private Thread reaperThread;

        /**
         * Only sleeps in a loop until the thread is interrupted, then returns. A pollInterval
         * under 1000 ms, including the default 0, falls back to 10000 ms, so 500 gives 10000 and
         * 2000 gives 2000.
         */
        public void run() {
                // default wait 10 seconds
                long pollLen = 10000;
                if (pollInterval >= 1000) {
                        pollLen = pollInterval;
                }
                while (true) {
                        try {
                                Thread.sleep(pollLen);
                        } catch (InterruptedException e) {
                                return;
                        }
                }
        }

        /**
         * A null data source is rejected before the vector is created, since createConnection
         * needs it for every new entry.
         */
        public JSQLConnectionPool(JSQLConnectionPoolDataSource myDataSource) throws SQLException {
                if (myDataSource == null) {
                        throw new SQLException("No pooling data source was specified");
                }
                connections = new Vector();
                dataSource = myDataSource;
                this.init();
        }

        public void init() throws SQLException {
        }

        public String getStatus() {
                // Counts are rebuilt from the vector here; an entry in none of the three states
                // adds only to the total.
                totalCount = connections.size();

                availableCount = 0;
                inUseCount = 0;
                fatalErrorCount = 0;

                for (int i = 0; i < totalCount; i++) {
                        ConnectionStatus cstat = (ConnectionStatus) connections.elementAt(i);
                        if (cstat.state == availableState) {
                                availableCount++;
                        }
                        if (cstat.state == inUseState) {
                                inUseCount++;
                        }
                        if (cstat.state == fatalErrorState) {
                                fatalErrorCount++;
                        }
                }

                String result = "Connection pool status:\n";
                result = result + "Total connections in pool:" + totalCount + "\n";
                result = result + "Connections currently in use:" + inUseCount + "\n";
                result = result + "Connections currently available:" + availableCount + "\n";
                result = result + "Total logical connections issued:" + issuedCount + "\n";
                result = result + "Connections with fatal errors:" + fatalErrorCount + "\n";
                result = result + "Pool created at:" + createdAt.toString() + "\n";
                return result;

        }

        public Connection getConnection() throws SQLException {
                return (Connection) takeConnection(null, null);
        }

        public Connection getConnection(String user, String password) throws SQLException {
                return (Connection) takeConnection(user, password);
        }

        /**
         * Called by takeConnection while it holds the connections lock. The new entry is appended
         * to the vector and the pool subscribes to its events before it is returned. The caller
         * overwrites its available state with in use straight away.
         */
        private ConnectionStatus createConnection(String user, String password)
                throws SQLException {
                ConnectionStatus cstat = null;
                JSQLPooledConnection con;
                if (user == null) {
                        con = (JSQLPooledConnection) dataSource.getPooledConnection();
                } else {
                        con = (JSQLPooledConnection) dataSource.getPooledConnection(user, password);
                }
                cstat = new ConnectionStatus(con);
                cstat.user = user;
                cstat.password = password;
                cstat.lastUsedTime = System.currentTimeMillis();
                connections.add(cstat);
                con.addConnectionEventListener(this);
                cstat.state = availableState;
                return cstat;
        }

        /**
         * Reuse rule: a null user matches only an available entry with a null user, whatever its
         * password. A non-null user needs an entry with the same user and the same password, where
         * a null password on either side counts as an empty string. For example, a request for
         * user a with a null password matches an entry stored as a with a null or empty password.
         */
        private Connection takeConnection(String user, String password) throws SQLException {
                
                synchronized (connections) {
                        ConnectionStatus cstat = null;
                        int total = connections.size();
                        for (int i = 0; i < total; i++) {
                                ConnectionStatus cstatTmp = null;
                                cstatTmp = (ConnectionStatus) connections.elementAt(i);
                                if (cstatTmp.state == availableState) {
                                        // try to match
                                        if (user == null) {
                                                if (cstatTmp.user == null) {
                                                        cstat = cstatTmp;
                                                        break;
                                                }
                                        } else {
                                                if (password == null) {
                                                        // This changed value is also what createConnection
                                                        // stores, so a new entry for a user with a null
                                                        // password records an empty string.
                                                        password = "";
                                                }
                                                if (cstatTmp.user != null) {
                                                        if (user.equals(cstatTmp.user) &&
                                                                password.equals(cstatTmp.password == null ? "" : cstatTmp.password)) {
                                                                        cstat = cstatTmp;
                                                                        break;
                                                        }
                                                }
                                        }
                                }
                        }
                        if (cstat == null) {
                                // With no match a new physical connection is made, even when other
                                // available entries exist for different credentials.
                                cstat = createConnection(user, password);
                        }
                        // Once a handle is issued, the entry leaves the in-use state again only
                        // through connectionClosed or connectionErrorOccurred.
                        cstat.state = inUseState;

                        Connection con = null;
                        try {
                                con = (JSQLFromPooledConnection) cstat.pooledConnection.getConnection();
                        } catch (SQLException ex) {
                                // as an error event does: the entry is not handed out again
                                cstat.state = fatalErrorState;
                                // The failed entry stays in the vector, counted as a fatal error
                                // by getStatus and skipped by every later scan.
                                throw ex;
                        }
                        issuedCount++;
                        return con;
                }
        }

        public void connectionClosed(ConnectionEvent e) {
                synchronized (connections) {
                        PooledConnection source = (PooledConnection) e.getSource();
                        int total = connections.size();

                        for (int i = 0; i < total; i++) {
                                ConnectionStatus cstatTmp = null;
                                cstatTmp = (ConnectionStatus) connections.elementAt(i);
                                // Matching is by identity with the event source; an event from a
                                // connection not in the vector changes nothing.
                                if (cstatTmp.pooledConnection == source) {
                                        cstatTmp.state = availableState;
                                        cstatTmp.lastUsedTime = System.currentTimeMillis();
                                        return;
                                }
                        }
                }
        }

        public void connectionErrorOccurred(ConnectionEvent e) {
                synchronized (connections) {
                        PooledConnection source = (PooledConnection) e.getSource();
                        int total = connections.size();

                        for (int i = 0; i < total; i++) {
                                ConnectionStatus cstatTmp = null;
                                cstatTmp = (ConnectionStatus) connections.elementAt(i);
                                if (cstatTmp.pooledConnection == source) {
                                        // The entry stays in the vector but is never matched
                                        // again, since takeConnection reuses only available
                                        // entries; no replacement is created here.
                                        cstatTmp.state = fatalErrorState;
                                        return;
                                }
                        }
                }
        }

}
