package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scrollable and updatable result sets through server cursors (selectMethod=cursor) on the TDS stand-in. */
class ScrollableResultSetTest {

    private static final String QUERY = "SELECT ID, NAME FROM SCR_T ORDER BY ID";

    private static Connection cursorConnection() throws SQLException {
        TestSupport.licensed(true);
        return DriverManager.getConnection(TestSupport.url("/selectMethod=cursor"));
    }

    @BeforeEach
    void table() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS SCR_T");
            s.executeUpdate("CREATE TABLE SCR_T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO SCR_T VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
        }
    }

    private static String readBack() throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement(); ResultSet rs = s.executeQuery(QUERY)) {
            while (rs.next()) sb.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void scrollsBothWays() throws SQLException {
        try (Connection con = cursorConnection(); Statement s = con.createStatement(); ResultSet rs = s.executeQuery(QUERY)) {
            rs.setFetchSize(2);
            StringBuilder fwd = new StringBuilder();
            while (rs.next()) fwd.append(rs.getString(2));
            assertEquals("abcde", fwd.toString());
            assertTrue(rs.isAfterLast());
            StringBuilder back = new StringBuilder();
            while (rs.previous()) back.append(rs.getString(2)).append(rs.getRow());
            assertEquals("e5d4c3b2a1", back.toString());
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.last());
            assertEquals(5, rs.getRow());
            assertTrue(rs.absolute(2));
            assertEquals("b", rs.getString(2));
            assertEquals("S1093", assertThrows(SQLException.class, () -> rs.getString(3)).getSQLState()); // not the hidden row status
            assertTrue(rs.relative(2));
            assertEquals(4, rs.getInt(1));
            assertTrue(rs.absolute(-2));
            assertEquals("d", rs.getString("NAME"));
            assertTrue(rs.first());
            assertEquals(1, rs.getRow());
            assertFalse(rs.absolute(9));
            assertTrue(rs.isAfterLast());
            rs.beforeFirst();
            assertTrue(rs.next());
            assertEquals("a", rs.getString(2));
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals("e", rs.getString(2));
        }
    }

    @Test
    void updateInsertAndDeleteReachTheTable() throws SQLException {
        try (Connection con = cursorConnection();
             Statement s = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
             ResultSet rs = s.executeQuery(QUERY)) {
            assertTrue(rs.absolute(2));
            rs.updateString("NAME", "B2");
            rs.updateRow();
            assertTrue(rs.rowUpdated());
            assertEquals("B2", rs.getString(2));
            assertEquals("1a 2B2 3c 4d 5e", readBack());
            rs.moveToInsertRow();
            rs.updateInt(1, 6);
            rs.updateString(2, "f");
            rs.insertRow();
            rs.moveToCurrentRow();
            assertEquals("1a 2B2 3c 4d 5e 6f", readBack());
            assertTrue(rs.absolute(4));
            rs.deleteRow();
            assertTrue(rs.rowDeleted());
            assertEquals("1a 2B2 3c 5e 6f", readBack());
        }
    }

    @Test
    void failedCursorOpenLeavesNoRowLimit() throws SQLException {
        try (Connection con = cursorConnection(); Statement s = con.createStatement(); Statement other = con.createStatement()) {
            s.setMaxRows(2);
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT ID FROM NO_SUCH_T"));
            int n = 0;
            for (ResultSet rs = other.executeQuery(QUERY); rs.next(); ) n++;
            assertEquals(5, n);
        }
    }

    @Test
    void readOnlyResultSetRefusesUpdates() throws SQLException {
        try (Connection con = cursorConnection(); Statement s = con.createStatement(); ResultSet rs = s.executeQuery(QUERY)) {
            assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
            assertTrue(rs.next());
            rs.updateString(2, "x");
            SQLException e = assertThrows(SQLException.class, rs::updateRow);
            assertTrue(e.getMessage().contains("READ ONLY"), e.getMessage());
        }
        assertEquals("1a 2b 3c 4d 5e", readBack());
    }
}
