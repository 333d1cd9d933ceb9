package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import com.zallevia.datasource.BaseDataSourceObjectFactory;
import com.zallevia.logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.tds.TdsServer;

/** Data sources, pooled connections, the pool, JNDI references and the driver's log, on the TDS stand-in. */
class DataSourceTest {

    @BeforeAll
    static void licence() {
        // Set once before all tests in the class and not reset here.
        TestSupport.licensed(true);
    }

    /**
     * Generic, so each subclass comes back as its own type and can be chained, as in configure(new
     * JSQLConnectionPoolDataSource(), port).getPooledConnection().
     */
    private static <T extends JSQLDataSource> T configure(T ds, int port) {
        ds.setServerName("localhost");
        ds.setPortNumber(port);
        ds.setDatabaseName("master");
        ds.setUser("sa");
        ds.setPassword("secret");
        return ds;
    }

    private static int spid(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT @@SPID");
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void dataSourceConnectsFromPropertiesOrUrl() throws Exception {
        JSQLDataSource ds = configure(new JSQLDataSource(), TestSupport.server().getPort());
        try (Connection c = ds.getConnection()) {
            assertTrue(spid(c) > 0);
        }
        // Writing into a discarded byte stream only checks that serialization does not throw.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(ds);   // still serializable
        JSQLDataSource byUrl = new JSQLDataSource();
        // setURL is the second way in: the connection details come from the URL instead of the
        // setters.
        byUrl.setURL(TestSupport.url(""));
        try (Connection c = byUrl.getConnection()) {
            assertTrue(spid(c) > 0);
        }
    }

    @Test
    void pooledConnectionIsReusedAndTellsItsListenersOfCloseAndError() throws Exception {
        // Port 0 lets the system pick a free port. The server is private to this test, so closing
        // it does not disturb the shared one.
        TdsServer own = TdsServer.start(0, "sa", "secret");
        PooledConnection pc = configure(new JSQLConnectionPoolDataSource(), own.getPort()).getPooledConnection();
        List<String> events = new ArrayList<>();
        pc.addStatementEventListener(new StatementEventListener() { // kept apart from the connection listeners
            public void statementClosed(StatementEvent e) { }
            public void statementErrorOccurred(StatementEvent e) { }
        });
        pc.addConnectionEventListener(new ConnectionEventListener() {
            // Records "closed" only when the event's source is the PooledConnection itself, and
            // "error" only when the event carries its SQLException, so a malformed event shows up
            // as "?".
            public void connectionClosed(ConnectionEvent e) { events.add(e.getSource() == pc ? "closed" : "?"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add(e.getSQLException() != null ? "error" : "?"); }
        });
        Connection first = pc.getConnection();
        int session = spid(first);
        first.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        // Closing the logical handle keeps the physical session open and fires connectionClosed.
        first.close();
        Connection second = pc.getConnection();
        // The second handle gets the same session, so the serializable level set through the first
        // handle is still in force.
        assertEquals(session, spid(second));
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, second.getTransactionIsolation());   // the session's level
        assertEquals(List.of("closed"), events);

        // Stopping the server breaks the session under second. The failed query must fire
        // connectionErrorOccurred as the next event after "closed".
        own.close();
        assertThrows(SQLException.class, () -> spid(second));
        assertEquals("error", events.get(1));
    }

    @Test
    void poolReusesAClosedConnectionAndRefusesBeyondItsMaximum() throws SQLException {
        JSQLPoolingDataSource pool = configure(new JSQLPoolingDataSource(), TestSupport.server().getPort());
        // With a maximum of 1, a second getConnection while c is open throws, with the limit named
        // in the message.
        pool.setMaxPoolSize(1);
        Connection c = pool.getConnection();
        int session = spid(c);
        SQLException e = assertThrows(SQLException.class, pool::getConnection);
        assertTrue(e.getMessage().contains("maximum pool size of 1"), e.getMessage());
        // Closing hands the physical connection back, so the next request gets its session and the
        // count stays at 1.
        c.close();
        try (Connection again = pool.getConnection()) {
            assertEquals(session, spid(again));
        }
        assertEquals(1, pool.getConnectionCount());
        // Releases the pooled session so it does not outlive the test on the shared server.
        pool.closeAllConnections();
    }

    @Test
    void poolClosesEveryConnectionIdleTooLongInOneCycle() throws Exception {
        JSQLPoolingDataSource pool = configure(new JSQLPoolingDataSource(), TestSupport.server().getPort());
        // Three connections are opened at start. Any connection idle longer than 1 s is closed by
        // the check that runs every 3 s.
        pool.setInitialPoolSize(3);
        pool.setMaxIdleTime(1);
        pool.setPropertyCycle(3);
        // Polls every 50 ms, for at most 200 rounds (10 s), until a cycle has begun closing and
        // the count drops below 3.
        for (int i = 0; i < 200 && pool.getConnectionCount() == 3; i++)
            Thread.sleep(50);
        Thread.sleep(1000); // the cycle that began closing has ended; the next one is 2 s away
        assertEquals(0, pool.getConnectionCount());
        // All three connections are counted as closed for idle time.
        assertEquals(3, pool.getTimeOutConnectionCount());
    }

    @Test
    void poolDiscardsConnectionsOfARestartedServer() throws Exception {
        TdsServer own = TdsServer.start(0, "sa", "secret");
        int port = own.getPort();
        JSQLPoolingDataSource pool = configure(new JSQLPoolingDataSource(), port);
        // One connection stays checked out and another goes back to the pool free, so the server
        // stop hits one of each kind.
        Connection held = pool.getConnection();
        pool.getConnection().close();
        own.close();
        // the error event of the held one discards it; the verify ping finds the free one dead
        assertThrows(SQLException.class, () -> spid(held));
        // Only the free connection is still counted; it is not checked until the next request.
        assertEquals(1, pool.getConnectionCount());
        // Restarting on the same port lets the pool's stored settings reach the new server.
        own = TdsServer.start(port, "sa", "secret");
        try (Connection fresh = pool.getConnection()) {
            assertTrue(spid(fresh) > 0);
            // The dead free connection was replaced rather than added to, so the count is still 1.
            assertEquals(1, pool.getConnectionCount());
        } finally {
            own.close();
        }
    }

    @Test
    void referenceTurnsBackIntoAnEqualDataSource() throws Exception {
        int port = TestSupport.server().getPort();
        JSQLPoolingDataSource ds = configure(new JSQLPoolingDataSource(), port);
        ds.setMaxPoolSize(3);
        // getReference stores the settings in a Reference, and the factory rebuilds from it an
        // object of the same class.
        JSQLDataSource back = (JSQLDataSource) new BaseDataSourceObjectFactory().getObjectInstance(ds.getReference(), null, null, null);
        assertSame(JSQLPoolingDataSource.class, back.getClass());
        // Every property of the original must come back with an equal value; the key is the
        // failure message.
        ds.getProperties().forEach((k, v) -> assertEquals(v, back.getProperties().get(k), (String) k));

        // the reference as the data sources made for JSQLDataSourceObjectFactory
        Reference ref = new Reference(JSQLXADataSource.class.getName(), JSQLDataSourceObjectFactory.class.getName(), null);
        // Each value is text, as StringRefAddr carries it, so the port is turned into a string.
        String[][] addrs = {{"user", "sa"}, {"password", "secret"}, {"portNumber", "" + port}, {"databaseName", "master"}, {"serverName", "localhost"}};
        for (String[] a : addrs)
            ref.add(new StringRefAddr(a[0], a[1]));
        ref.add(new StringRefAddr("codepage", "")); // no codepage set: the default stays
        JSQLDataSource xa = (JSQLDataSource) new JSQLDataSourceObjectFactory().getObjectInstance(ref, null, null, null);
        assertSame(JSQLXADataSource.class, xa.getClass());
        // Each given address comes back as the property of the same name, and the rebuilt XA data
        // source still connects.
        for (String[] a : addrs)
            assertEquals(a[1], xa.getProperties().get(a[0]));
        try (Connection c = xa.getConnection()) {
            assertTrue(spid(c) > 0);
        }
    }

    @Test
    void logfileAndLogWriterReceiveTheDriversLog(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("driver.log");
        StringWriter writer = new StringWriter();
        Logger.fileWriter = null; // the log file is opened once per JVM
        try {
            Properties props = new Properties();
            props.setProperty("logfile", file.toString());
            // The logfile property of a DriverManager connection opens the file, and closing the
            // connection writes its closing line there.
            DriverManager.getConnection(TestSupport.url(""), props).close();
            assertTrue(Files.readString(file).contains("Closing connection ID:"));

            JSQLDataSource ds = configure(new JSQLDataSource(), TestSupport.server().getPort());
            // setLogWriter sends the log of connections made by this data source to the
            // StringWriter.
            ds.setLogWriter(new PrintWriter(writer));
            ds.getConnection().close();
            assertTrue(writer.toString().contains("Creating java.sql.Connection"), writer.toString());
        } finally {
            // Resets the shared static Logger fields so later tests write neither to this
            // temporary file nor to this writer.
            Logger.fileWriter.close();
            Logger.fileWriter = null;
            Logger.logWriter = null;
        }
    }
}
