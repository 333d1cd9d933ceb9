package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.zallevia.jsql.TestSupport;

/** Connect and run statements through DriverManager against the TDS stand-in. */
class ConnectTest {

    @Test
    void connectCreateInsertSelect() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            // CREATE TABLE carries no row count, and the driver is expected to report that as -1.
            assertEquals(-1, s.executeUpdate("CREATE TABLE CONNECT_T (COL1 INTEGER, COL2 VARCHAR(10))"));
            for (int i = 1; i <= 3; i++) {
                // Each INSERT adds one row, so the table ends with COL1 1..3 and COL2
                // 'VALUE1'..'VALUE3', which the reads below depend on.
                assertEquals(1, s.executeUpdate("INSERT INTO CONNECT_T (COL1, COL2) VALUES (" + i + ", 'VALUE" + i + "')"));
            }
            ResultSet rs = s.executeQuery("SELECT * FROM CONNECT_T ORDER BY COL1");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(2, md.getColumnCount());
            assertEquals("COL1", md.getColumnName(1));
            assertEquals("COL2", md.getColumnName(2));
            for (int i = 1; i <= 3; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
                // Reading by label checks that the column name maps to the same position the
                // metadata reported.
                assertEquals("VALUE" + i, rs.getString("COL2"));
            }
            assertFalse(rs.next());
            // The subquery counts all 3 rows, but {limit 1} must cut the outer result to one row.
            rs = s.executeQuery("SELECT COL1, (SELECT COUNT(*) FROM CONNECT_T) FROM CONNECT_T {limit 1}");
            assertTrue(rs.next());
            assertFalse(rs.next());   // the limit is on the outer query, not the subquery
            rs = s.executeQuery("SELECT '2020-01-02 03:04:05.5'");
            assertTrue(rs.next());
            assertEquals(500_000_000, rs.getTimestamp(1).getNanos());   // one digit of fraction is tenths
        }
    }

    @Test
    void sqlErrorsCarryMappedState() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            SQLException missing = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NO_SUCH_TABLE"));
            // Error 208 is an unknown object, and the driver is expected to map it to SQLState
            // S0002.
            assertEquals("S0002", missing.getSQLState());
            assertEquals(208, missing.getErrorCode());
            s.executeUpdate("CREATE TABLE CONNECT_K (ID INT PRIMARY KEY)");
            s.executeUpdate("INSERT INTO CONNECT_K VALUES (1)");
            SQLException dup = assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO CONNECT_K VALUES (1)"));
            // A primary-key violation maps to the integrity-constraint class 23000.
            assertEquals("23000", dup.getSQLState());
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CONNECT_K"); // the session goes on
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        TestSupport.licensed(true);
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(TestSupport.url("").replace("password=secret", "password=wrong")));
        assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
    }

    @Test
    void refusedWithoutLicence() {
        TestSupport.licensed(false);
        try {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(TestSupport.url("")));
            assertTrue(e.getMessage().toLowerCase().contains("license"), e.getMessage());
        } finally {
            // Restoring the setting even when the assertion fails keeps later tests from running
            // with licensed(false).
            TestSupport.licensed(true);
        }
    }
}
