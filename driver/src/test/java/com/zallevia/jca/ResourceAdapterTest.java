/*
 * Runs every test once for each managed connection factory: the XA one, which finds an XA data
 * source by the JNDI name XADS, and the local-transaction one, which uses a connection URL. deploy
 * binds that data source in a file-system JNDI directory under a temporary folder and creates
 * table JCA_T. The tests then check a plain connection, a rolled-back local transaction and its
 * event order, matching of pooled managed connections by user, and refusal of a wrong password.
 * Both factories are static, so @BeforeAll configures them before factories() hands them to the
 * parameterized tests.
 */
package com.zallevia.jca;

import static org.junit.jupiter.api.Assertions.*;

import com.zallevia.jsql.JSQLXADataSource;
import com.zallevia.jsql.TestSupport;
import com.zallevia.jsqlconnector.JdbcConnectionRequestInfo;
import com.zallevia.jsqlconnector.LocalTxManagedConnectionFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The resource adapter without an application server: both managed connection factories, the
 * adapter's own ConnectionManagerImpl, on the TDS stand-in. The XA data source sits in a file
 * system JNDI store, as a deployment would bind it.
 */
class ResourceAdapterTest {

    @TempDir
    static Path jndi;
    static ManagedConnectionFactoryImpl xaFactory = new ManagedConnectionFactoryImpl();
    static LocalTxManagedConnectionFactory localFactory = new LocalTxManagedConnectionFactory();

    @BeforeAll
    static void deploy() throws Exception {
        // These system properties select the file-system JNDI provider rooted at the temporary
        // directory, so any new InitialContext in this JVM resolves names there.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        System.setProperty(Context.PROVIDER_URL, "file:" + jndi + "/");
        JSQLXADataSource xa = new JSQLXADataSource();
        xa.setServerName("localhost");
        // The port comes from TestSupport's server, so both factories reach the same database.
        xa.setPortNumber(TestSupport.server().getPort());
        xa.setDatabaseName("master");
        xa.setUser("sa");
        xa.setPassword("secret");
        // rebind replaces any earlier binding named XADS instead of failing.
        new InitialContext().rebind("XADS", xa);
        xaFactory.setDataSourceName("XADS");
        localFactory.setConnectionURL(TestSupport.url(""));
        try (Connection c = TestSupport.connect()) {
            // JCA_T is created once for the class, so each test must leave it empty; the first
            // test expects a count of 0.
            c.createStatement().executeUpdate("CREATE TABLE JCA_T (ID INT)");
        }
    }

    @AfterAll
    static void undeploy() {
        // Clearing the properties keeps later test classes in this JVM from using this JNDI
        // directory.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.clearProperty(Context.PROVIDER_URL);
    }

    static Stream<ManagedConnectionFactory> factories() {
        return Stream.of(xaFactory, localFactory);
    }

    /**
     * Counts through the given connection, so the count includes that connection's own uncommitted
     * insert.
     */
    private static int rows(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM JCA_T");
        rs.next();
        return rs.getInt(1);
    }

    @ParameterizedTest
    @MethodSource("factories")
    void connectionRunsSqlAndLocalTransactionRollsBack(ManagedConnectionFactory factory) throws Exception {
        try (Connection c = ((DataSource) factory.createConnectionFactory()).getConnection()) {
            assertEquals(0, rows(c));
        }

        // The listener records event IDs in the order they arrive, for the sequence check at the
        // end.
        ManagedConnection mc = factory.createManagedConnection(null, null);
        List<Integer> events = new ArrayList<>();
        mc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { events.add(e.getId()); }
            public void localTransactionStarted(ConnectionEvent e) { events.add(e.getId()); }
            public void localTransactionCommitted(ConnectionEvent e) { events.add(e.getId()); }
            public void localTransactionRolledback(ConnectionEvent e) { events.add(e.getId()); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add(e.getId()); }
        });
        Connection c = (Connection) mc.getConnection(null, null);
        LocalTransaction tx = mc.getLocalTransaction();
        tx.begin();
        PreparedStatement ps = c.prepareStatement("INSERT INTO JCA_T VALUES (?)");
        ps.setInt(1, 1);
        ps.executeUpdate();
        // One row is visible inside the open local transaction on the same connection.
        assertEquals(1, rows(c));
        tx.rollback();
        // The rollback removes the insert, which also leaves JCA_T empty for the other tests.
        assertEquals(0, rows(c));
        c.close();
        assertTrue(c.isClosed());
        // The expected order is started, rolled back, closed; a commit or error event would break
        // the comparison.
        assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,
                ConnectionEvent.CONNECTION_CLOSED), events);
        // Closing the handle only raised CONNECTION_CLOSED; destroy ends the managed connection
        // itself.
        mc.destroy();
    }

    @ParameterizedTest
    @MethodSource("factories")
    void matchingReusesOnlyAManagedConnectionOfTheSameUser(ManagedConnectionFactory factory) throws Exception {
        ManagedConnection mc = factory.createManagedConnection(null, new JdbcConnectionRequestInfo("sa", "secret"));
        Set<ManagedConnection> pool = Set.of(mc);
        // An equal JdbcConnectionRequestInfo (same user and password) matches the pooled
        // connection.
        assertSame(mc, factory.matchManagedConnections(pool, null, new JdbcConnectionRequestInfo("sa", "secret")));
        // A Subject holding a PasswordCredential bound to this factory is the other way to give
        // credentials, and it matches the same connection.
        Subject subject = new Subject();
        PasswordCredential credential = new PasswordCredential("sa", "secret".toCharArray());
        credential.setManagedConnectionFactory(factory);
        subject.getPrivateCredentials().add(credential);
        assertSame(mc, factory.matchManagedConnections(pool, subject, null));

        // Another user gives null, and so do a null Subject and null request info, which means no
        // pooled connection may be reused.
        assertNull(factory.matchManagedConnections(pool, null, new JdbcConnectionRequestInfo("guest", "secret")));
        assertNull(factory.matchManagedConnections(pool, null, null));
        mc.destroy();
    }

    @ParameterizedTest
    @MethodSource("factories")
    void wrongPasswordIsRefused(ManagedConnectionFactory factory) throws Exception {
        // A login failure reaches the adapter caller as EISSystemException, with the driver's
        // SQLException as the linked exception and "Login failed" in the message.
        EISSystemException e = assertThrows(EISSystemException.class,
                () -> factory.createManagedConnection(null, new JdbcConnectionRequestInfo("sa", "wrong")));
        assertTrue(e.getLinkedException() instanceof SQLException);
        assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
        DataSource ds = (DataSource) factory.createConnectionFactory();
        // Through the connection factory, the same failure reaches the caller as a plain
        // SQLException.
        assertThrows(SQLException.class, () -> ds.getConnection("sa", "wrong"));
    }
}
