package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XA through JSQLXADataSource: local transactions (default) and the DTC procedures with TM requests. */
class XaTest {

    @BeforeAll
    static void table() throws SQLException {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE XA_TEST_ROWS (ID INT PRIMARY KEY)");
        }
    }

    private static XAConnection xaConnection(boolean dtc) throws SQLException {
        JSQLXADataSource ds = new JSQLXADataSource();
        ds.setURL(TestSupport.url(""));
        if (dtc)
            ds.setDtcEnabled("true");
        return ds.getXAConnection();
    }

    private static Xid xid(int n) {
        return new XidImpl(0, new byte[] {'g', 'l', 'o', 'b', 'a', 'l', (byte) n}, new byte[] {'b', (byte) n});
    }

    /** start, one INSERT on the XA connection, end. */
    private static void branch(XAConnection xc, Xid x, int id) throws Exception {
        XAResource r = xc.getXAResource();
        r.start(x, XAResource.TMNOFLAGS);
        try (PreparedStatement ps = xc.getConnection().prepareStatement("INSERT INTO XA_TEST_ROWS VALUES (?)")) {
            ps.setInt(1, id);
            assertEquals(1, ps.executeUpdate());
        }
        r.end(x, XAResource.TMSUCCESS);
    }

    /** Read from another connection. */
    private static boolean present(int id) throws SQLException {
        try (Connection c = TestSupport.connect(); PreparedStatement ps = c.prepareStatement("SELECT ID FROM XA_TEST_ROWS WHERE ID = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void localTransactionBranchesCommitAndRollBack() throws Exception {
        XAConnection xc = xaConnection(false);
        XAResource r = xc.getXAResource();
        branch(xc, xid(1), 1);
        assertEquals(XAResource.XA_OK, r.prepare(xid(1)));
        r.commit(xid(1), false);
        branch(xc, xid(2), 2);
        r.rollback(xid(2));
        assertTrue(present(1));
        assertFalse(present(2));
        assertEquals(0, r.recover(XAResource.TMSTARTRSCAN).length);
        xc.close();
    }

    /** Logged-in sessions other than the one asking. */
    private static int sessions() throws SQLException {
        try (Connection c = TestSupport.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM master.dbo.sysprocesses")) {
            rs.next();
            return rs.getInt(1) - 1;
        }
    }

    @Test
    void dtcBranchesCommitAndRollBack() throws Exception {
        int before = sessions();
        XAConnection xc = xaConnection(true);
        XAResource r = xc.getXAResource();
        branch(xc, xid(11), 11);
        assertFalse(present(11));    // the ended branch keeps its work until it is decided
        assertEquals(XAResource.XA_OK, r.prepare(xid(11)));
        r.commit(xid(11), false);
        branch(xc, xid(12), 12);
        r.rollback(xid(12));
        assertTrue(present(11));
        assertFalse(present(12));
        xc.close();
        for (int i = 0; i < 50 && sessions() > before; i++) Thread.sleep(100);
        assertTrue(sessions() <= before);   // the control connection closed with the XA connection
    }

    @Test
    void dtcRecoverListsPreparedBranchForAnotherResourceToCommit() throws Exception {
        XAConnection xc = xaConnection(true);
        branch(xc, xid(21), 21);
        xc.getXAResource().prepare(xid(21));
        XAResource other = xaConnection(true).getXAResource();
        Xid found = Arrays.stream(other.recover(XAResource.TMSTARTRSCAN))
                .filter(x -> Arrays.equals(x.getGlobalTransactionId(), xid(21).getGlobalTransactionId())
                        && Arrays.equals(x.getBranchQualifier(), xid(21).getBranchQualifier()))
                .findFirst().orElseThrow();
        other.commit(found, false);
        assertTrue(present(21));
        assertEquals(0, other.recover(XAResource.TMSTARTRSCAN).length);
        xc.close();
    }

    @Test
    void dtcCommitOfUnknownXidFails() throws Exception {
        XAResource r = xaConnection(true).getXAResource();
        XAException e = assertThrows(XAException.class, () -> r.commit(xid(99), false));
        assertTrue(e.getMessage().contains("Status:-4"), e.getMessage());
    }
}
