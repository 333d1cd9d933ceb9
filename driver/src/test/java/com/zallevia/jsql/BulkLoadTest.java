/*
 * Before each test, recreates BLK_T. Each test sends a batch through a connection whose URL adds
 * useBulkLoad=true and bulkMinSize=4, then reads the tables back over an ordinary connection as
 * one text string and compares it. The cases cover many column types and nulls, a time zone
 * timestamp, a batch whose first statements can't use the bulk path, quoted and NULL literals in
 * statement and prepared batches, a duplicate key failing a batch, and JSQLBulkLoad loading a
 * semicolon-delimited file.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bulk load (useBulkLoad batches through INSERT BULK, and JSQLBulkLoad) on the TDS stand-in. */
class BulkLoadTest {

    private static Connection bulkConnection() throws SQLException {
        TestSupport.licensed(true);
        // Every call opens a new connection, so each test closes its own in try-with-resources.
        return DriverManager.getConnection(TestSupport.url("/useBulkLoad=true/bulkMinSize=4"));
    }

    @BeforeEach
    void table() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            // Dropping first means every test starts with an empty BLK_T whose ID is a primary
            // key, which the duplicate-key test relies on.
            s.executeUpdate("DROP TABLE IF EXISTS BLK_T");
            s.executeUpdate("CREATE TABLE BLK_T (ID INT PRIMARY KEY, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), RATE DOUBLE,"
                    + " D DATE, TS TIMESTAMP, FLAG BIT, DATA VARBINARY(8), BIG BIGINT)");
        }
    }

    /**
     * Rows come in ID order with columns separated by commas and each row ending in ";". Column 8
     * is read with getBytes and printed by Arrays.toString, so 0x0A03 gives [10, 3]. The other
     * tables have fewer than eight columns, so there every column is read with getString.
     */
    private static String readBack(String table) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY ID")) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    Object o = i == 8 ? rs.getBytes(i) : rs.getString(i);
                    sb.append(o instanceof byte[] ? Arrays.toString((byte[]) o) : o).append(i < n ? "," : ";");
                }
            }
        }
        return sb.toString();
    }

    @Test
    void bulkBatchOfSeveralTypesReadsBackEqual() throws SQLException {
        try (Connection con = bulkConnection(); Statement s = con.createStatement()) {
            // Row i carries values derived from i; for i=3 that is NAME n3, AMOUNT 3.25, FLAG 3 %
            // 2 = 1, DATA 0x0A03 and BIG 9000000000003.
            for (int i = 1; i <= 5; i++)
                s.addBatch("INSERT INTO BLK_T (ID, NAME, AMOUNT, RATE, D, TS, FLAG, DATA, BIG) VALUES (" + i + ", 'n" + i
                        + "', " + i + ".25, 0.5, '2024-01-0" + i + "', '2024-01-02 03:04:05', " + (i % 2) + ", 0x0A0" + i + ", 900000000000" + i + ")");
            // The sixth row sets every column but ID to null, to check nulls of each type on the
            // bulk path.
            s.addBatch("INSERT INTO BLK_T (ID, NAME, AMOUNT, RATE, D, TS, FLAG, DATA, BIG) VALUES (6, null, null, null, null, null, null, null, null)");
            // Each of the six statements must report exactly one inserted row.
            assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, s.executeBatch());
        }
        StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 5; i++)
            expected.append(i).append(",n").append(i).append(',').append(i).append(".25,0.5,2024-01-0").append(i)
                    .append(",2024-01-02 03:04:05.0,").append(i % 2).append(",[10, ").append(i).append("],900000000000").append(i).append(';');
        assertEquals(expected + "6,null,null,null,null,null,null,null,null;", readBack("BLK_T"));
    }

    @Test
    void bulkDatetimeoffsetKeepsItsValue() throws SQLException {
        try (Connection con = bulkConnection(); Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS BLK_O");
            // TZ is NOT NULL, and the literals carry no offset; the same local time, with ".0", is
            // expected back.
            s.executeUpdate("CREATE TABLE BLK_O (ID INT, TZ TIMESTAMP WITH TIME ZONE NOT NULL)");
            for (int i = 1; i <= 4; i++)
                s.addBatch("INSERT INTO BLK_O (ID, TZ) VALUES (" + i + ", '2024-01-02 03:04:0" + i + "')");
            s.executeBatch();
        }
        assertEquals("1,2024-01-02 03:04:01.0;2,2024-01-02 03:04:02.0;3,2024-01-02 03:04:03.0;4,2024-01-02 03:04:04.0;",
                readBack("BLK_O"));
    }

    @Test
    void shortPortionBeforeTheLastTakesTheOrdinaryPath() throws SQLException {
        try (Connection con = bulkConnection(); Statement s = con.createStatement()) {
            // an expression is evaluated by the server; the bulk path sends literal values only
            s.addBatch("INSERT INTO BLK_T (ID, BIG) VALUES (1, 2*3)");
            s.addBatch("INSERT INTO BLK_T (ID, BIG) VALUES (2, 7)");
            // another column list closes the short portion; this final one keeps its bulk flag
            s.addBatch("INSERT INTO BLK_T (ID, NAME) VALUES (3, 'z')");
            // All three statements report one row, whichever path each took.
            assertArrayEquals(new int[] {1, 1, 1}, s.executeBatch());
        }
        // Row 1's BIG is 6, the value of 2*3, and row 3 keeps only ID and NAME.
        assertEquals("1,null,null,null,null,null,null,null,6;2,null,null,null,null,null,null,null,7;"
                + "3,z,null,null,null,null,null,null,null;", readBack("BLK_T"));
    }

    @Test
    void doubledQuoteAndBareNullInBulkRows() throws SQLException {
        try (Connection con = bulkConnection(); Statement s = con.createStatement();
             PreparedStatement ps = con.prepareStatement("INSERT INTO BLK_T (ID, NAME) VALUES (?, NULL)")) {
            for (int i = 1; i <= 4; i++)
                s.addBatch("INSERT INTO BLK_T (ID, NAME) VALUES (" + i + ", 'O''B')");
            s.executeBatch();
            for (int i = 5; i <= 8; i++) {
                ps.setInt(1, i);
                ps.addBatch();
            }
            ps.executeBatch();
            // All 8 rows are counted: four named O'B and four with an ID above 4 and a null NAME.
            ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM BLK_T WHERE NAME = 'O''B' OR (ID > 4 AND NAME IS NULL)");
            assertTrue(rs.next());
            assertEquals(8, rs.getInt(1));
        }
    }

    @Test
    void bulkRowViolatingAConstraintFailsTheBatch() throws SQLException {
        try (Connection con = bulkConnection(); Statement s = con.createStatement()) {
            // The fourth ID repeats 2 and violates the primary key.
            for (int id : new int[] {1, 2, 3, 2})
                s.addBatch("INSERT INTO BLK_T (ID, NAME) VALUES (" + id + ", 'x')");
            // The whole batch fails, and the error message must name the table.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertTrue(e.getMessage().contains("BLK_T"), e.getMessage());
            s.addBatch("INSERT INTO BLK_T (ID, NAME) VALUES (4, 'y')");
            s.executeBatch();
        }
        // Only row 4 is left, so no row of the failed batch was kept and the statement accepts a
        // new batch afterwards.
        assertEquals("4,y,null,null,null,null,null,null,null;", readBack("BLK_T"));
    }

    @Test
    void jsqlBulkLoadLoadsADelimitedFile(@TempDir File dir) throws Exception {
        File f = new File(dir, "rows.csv");
        // The first line gives the column names; the quotes keep the semicolon inside "a;b" as
        // part of NAME, and 2 is stored as 2.00 in DECIMAL(10,2).
        Files.write(f.toPath(), List.of("ID;NAME;AMOUNT", "1;\"a;b\";1.50", "2;c;2"));
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS BLK_F");
            s.executeUpdate("CREATE TABLE BLK_F (ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2))");
            new JSQLBulkLoad(con, "BLK_F").load(f);
        }
        assertEquals("1,a;b,1.50;2,c,2.00;", readBack("BLK_F"));
    }
}
