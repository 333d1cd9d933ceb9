package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;
import javax.sql.rowset.JdbcRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.spi.SyncProviderException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CachedRowSet and JSQLJDBCRowset as ExampleCachedRowset and ExampleJDBCRowset use them, on the TDS stand-in. */
class RowSetTest {

    private static final String QUERY = "SELECT ID, NAME FROM RS_T ORDER BY ID";

    private static RowSetFactory factory() throws SQLException {
        return RowSetProvider.newFactory("com.zallevia.jsql.JSQLRowsetFactory", null);
    }

    @BeforeEach
    void table() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS RS_T");
            s.executeUpdate("CREATE TABLE RS_T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO RS_T VALUES (0, 'n0'), (1, 'n1'), (2, 'n2')");
        }
    }

    private static String rows(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        rs.beforeFirst();
        while (rs.next())
            sb.append(rs.getInt(1)).append(' ').append(rs.getString("NAME")).append(';');
        return sb.toString();
    }

    private static String readBack() throws SQLException {
        CachedRowSet cs = new CachedRowSet();
        cs.setCommand(QUERY);
        try (Connection con = TestSupport.connect()) {
            cs.execute(con);
        }
        return rows(cs);
    }

    private static List<String> listen(javax.sql.RowSet rs) {
        List<String> events = new ArrayList<>();
        rs.addRowSetListener(new RowSetListener() {
            public void cursorMoved(RowSetEvent e) { events.add("moved"); }
            public void rowChanged(RowSetEvent e) { events.add("row"); }
            public void rowSetChanged(RowSetEvent e) { events.add("set"); }
        });
        return events;
    }

    @Test
    void cachedChangesAreWrittenBack() throws SQLException {
        TestSupport.licensed(true);
        CachedRowSet cs = (CachedRowSet) factory().createCachedRowSet();
        List<String> events = listen(cs);
        cs.setUrl(TestSupport.url(""));
        cs.setCommand(QUERY);
        cs.execute();
        assertEquals("0 n0;1 n1;2 n2;", rows(cs));
        cs.absolute(1);
        cs.deleteRow();
        cs.next();
        cs.updateString("NAME", "upd");
        cs.updateRow();
        cs.moveToInsertRow();
        cs.updateInt(1, 7);
        cs.updateString(2, "ins");
        cs.insertRow();
        cs.moveToCurrentRow();
        assertEquals("1 upd;2 n2;7 ins;", rows(cs));
        try (Connection con = TestSupport.connect()) {
            cs.acceptChanges(con);
        }
        assertEquals("1 upd;2 n2;7 ins;", readBack());
        assertEquals(List.of("set", "moved", "moved", "moved", "moved", "row", "moved", "row", "row"), events.subList(0, 9));
    }

    /** Rows are found by their original values: a row changed in the database meanwhile fails the whole write. */
    @Test
    void acceptChangesRefusesARowChangedMeanwhile() throws SQLException {
        CachedRowSet cs = new CachedRowSet();
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            cs.populate(s.executeQuery(QUERY)); // the table comes from the statement's query
            s.executeUpdate("UPDATE RS_T SET NAME = 'other' WHERE ID = 2");
        }
        cs.first();
        cs.deleteRow();
        cs.last();
        cs.updateString(2, "mine");
        cs.updateRow();
        try (Connection con = TestSupport.connect()) {
            assertThrows(SyncProviderException.class, () -> cs.acceptChanges(con));
            assertTrue(con.getAutoCommit());
        }
        assertEquals("0 n0;1 n1;2 other;", readBack()); // the delete was rolled back too
        assertTrue(cs.rowUpdated());
    }

    @Test
    void jdbcRowSetQueryWithAParameter() throws SQLException {
        TestSupport.licensed(true);
        JdbcRowSet jrs = factory().createJdbcRowSet();
        assertInstanceOf(JSQLJDBCRowset.class, jrs);
        List<String> events = listen(jrs);
        jrs.setUrl(TestSupport.url(""));
        jrs.setUsername("sa"); // the row set always sends its own user and password
        jrs.setPassword("secret");
        jrs.setCommand("SELECT NAME FROM RS_T WHERE ID > ? ORDER BY ID");
        jrs.setInt(1, 0);
        jrs.execute();
        assertTrue(jrs.next());
        assertEquals("n1", jrs.getString(1));
        assertTrue(jrs.next());
        assertEquals("n2", jrs.getString("NAME"));
        assertFalse(jrs.next());
        jrs.close();
        assertEquals(List.of("moved", "moved"), events);

        JdbcRowSet one = factory().createJdbcRowSet();
        one.setUrl(TestSupport.url(""));
        one.setUsername("sa");
        one.setPassword("secret");
        one.setCommand(QUERY);
        assertThrows(SQLException.class, () -> one.setCommand(null));   // reported, and QUERY stays
        one.setMaxRows(1);   // reaches the statement that runs
        one.execute();
        assertTrue(one.next());
        assertFalse(one.next());
        one.close();
    }
}
