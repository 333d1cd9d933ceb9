package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Prepared statements (sp_prepare/sp_execute), batches, generated keys, maxRows, timeout and cancel on the stand-in. */
class PreparedStatementTest {

    private Connection con;
    private Statement st;

    @BeforeEach
    void table() throws SQLException {
        con = TestSupport.connect();
        st = con.createStatement();
        st.executeUpdate("DROP TABLE IF EXISTS PST_T");
        st.executeUpdate("CREATE TABLE PST_T (ID INT PRIMARY KEY, S NVARCHAR(20))");
    }

    @AfterEach
    void close() throws SQLException {
        con.close();
    }

    private int count(String where) throws SQLException {
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PST_T WHERE " + where);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void preparedOnceThenExecutedByHandle() throws SQLException {
        PreparedStatement ins = con.prepareStatement("INSERT INTO PST_T (ID, S) VALUES (?, ?)");
        for (int i = 1; i <= 3; i++) {
            ins.setInt(1, i);
            ins.setString(2, "s" + i);
            assertEquals(1, ins.executeUpdate());
        }
        JSQLPreparedStatement q = (JSQLPreparedStatement) con.prepareStatement("SELECT S FROM PST_T WHERE ID = ?");
        assertEquals("S", q.getMetaData().getColumnName(1));   // fmtonly: described, not run
        int handle = -1;
        for (int i = 1; i <= 3; i++) {
            q.setInt(1, i);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals("s" + i, rs.getString(1));
            if (handle < 0) handle = q.prepHandle.databaseIssuedHandle;
            assertEquals(handle, q.prepHandle.databaseIssuedHandle);
        }
        // same SQL and types on the connection: the handle is taken from its cache
        JSQLPreparedStatement again = (JSQLPreparedStatement) con.prepareStatement("SELECT S FROM PST_T WHERE ID = ?");
        again.setInt(1, 1);
        again.executeQuery();
        assertEquals(handle, again.prepHandle.databaseIssuedHandle);
    }

    @Test
    void eachSetterReadsBackWithItsGetter() throws Exception {
        st.executeUpdate("CREATE TABLE PST_TYPES (ID INT, S NVARCHAR(10), B BIGINT, D DECIMAL(10,2), F FLOAT, R REAL, BO BIT,"
                + " TI TINYINT, SM SMALLINT, DA DATE, TM TIME, TS DATETIME2, BY VARBINARY(10), BS VARBINARY(MAX), CS NVARCHAR(MAX), LS NVARCHAR(4000))");
        PreparedStatement ps = con.prepareStatement("INSERT INTO PST_TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, 1); ps.setString(2, "h\u00e9"); ps.setLong(3, 9007199254740993L); ps.setBigDecimal(4, new BigDecimal("-12.34"));
        ps.setDouble(5, 1.5); ps.setFloat(6, 2.25f); ps.setBoolean(7, true); ps.setByte(8, (byte) 7); ps.setShort(9, (short) 300);
        ps.setDate(10, Date.valueOf("2020-02-29")); ps.setTime(11, Time.valueOf("13:14:15"));
        ps.setTimestamp(12, Timestamp.valueOf("2021-03-04 05:06:07.123")); ps.setBytes(13, new byte[] {1, 2, 3});
        ps.setBinaryStream(14, new ByteArrayInputStream(new byte[9000]), 9000);
        ps.setCharacterStream(15, new StringReader("x".repeat(5000)), 5000);
        ps.setString(16, "y".repeat(3000));   // 6000 bytes: sent as NVARCHAR(4000)
        ps.executeUpdate();
        ps.setInt(1, 2);
        for (int i = 2; i <= 16; i++) ps.setNull(i, i == 3 ? Types.BIGINT : i == 7 ? Types.BIT : Types.VARCHAR);
        ps.executeUpdate();

        ResultSet rs = st.executeQuery("SELECT * FROM PST_TYPES ORDER BY ID");
        assertTrue(rs.next());
        assertEquals("h\u00e9", rs.getString(2));
        assertEquals(9007199254740993L, rs.getLong(3));
        assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(4));
        assertEquals(1.5, rs.getDouble(5));
        assertEquals(2.25f, rs.getFloat(6));
        assertTrue(rs.getBoolean(7));
        assertEquals(7, rs.getByte(8));
        assertEquals(300, rs.getShort(9));
        assertEquals(Date.valueOf("2020-02-29"), rs.getDate(10));
        assertEquals("13:14:15", rs.getTime(11).toString());
        assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.123"), rs.getTimestamp(12));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(13));
        assertEquals(9000, rs.getBytes(14).length);
        assertEquals(5000, rs.getString(15).length());
        assertEquals(3000, rs.getString(16).length());
        assertTrue(rs.next());
        for (int i = 2; i <= 16; i++) {
            rs.getObject(i);
            assertTrue(rs.wasNull(), "column " + i);
        }
    }

    @Test
    void statementAndPreparedBatches() throws SQLException {
        Statement b = con.createStatement();
        b.addBatch("INSERT INTO PST_T (ID) VALUES (1)");
        b.addBatch("INSERT INTO PST_T (ID) VALUES (2)");
        b.addBatch("UPDATE PST_T SET S = 'u'");
        assertArrayEquals(new int[] {1, 1, 2}, b.executeBatch());

        PreparedStatement ps = con.prepareStatement("INSERT INTO PST_T VALUES (?, ?)");
        for (int i = 10; i < 13; i++) {
            ps.setInt(1, i);
            ps.setString(2, "p" + i);
            ps.addBatch();
        }
        assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());

        try (Connection it = java.sql.DriverManager.getConnection(TestSupport.url("/iterativeBatching=true")); Statement s = it.createStatement()) {
            s.addBatch("DELETE FROM PST_T WHERE ID >= 10");
            s.addBatch("DELETE FROM PST_T WHERE ID = 1");
            assertArrayEquals(new int[] {3, 1}, s.executeBatch());
        }
        assertEquals(1, count("1 = 1"));
    }

    @Test
    void constraintViolationFailsOnlyItsStatementOfTheBatch() throws SQLException {
        st.executeUpdate("INSERT INTO PST_T (ID) VALUES (1)");
        Statement b = con.createStatement();
        b.addBatch("INSERT INTO PST_T (ID) VALUES (2)");
        b.addBatch("INSERT INTO PST_T (ID) VALUES (1)");
        b.addBatch("INSERT INTO PST_T (ID) VALUES (3)");
        BatchUpdateException e = assertThrows(BatchUpdateException.class, b::executeBatch);
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals(2627, e.getErrorCode());

        PreparedStatement ps = con.prepareStatement("INSERT INTO PST_T (ID) VALUES (?)");
        for (int id : new int[] {4, 1, 5}) {
            ps.setInt(1, id);
            ps.addBatch();
        }
        e = assertThrows(BatchUpdateException.class, ps::executeBatch);
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals(5, count("ID IN (1, 2, 3, 4, 5)"));
        for (int id : new int[] {1, 6}) {   // now the first row fails
            ps.setInt(1, id);
            ps.addBatch();
        }
        e = assertThrows(BatchUpdateException.class, ps::executeBatch);
        assertArrayEquals(new int[] {Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals(0, ps.executeBatch().length);   // the batch was cleared
    }

    @Test
    void generatedKeysAndMaxRows() throws SQLException {
        st.executeUpdate("CREATE TABLE PST_ID (ID INT IDENTITY PRIMARY KEY, V INT)");
        st.executeUpdate("INSERT INTO PST_ID (V) VALUES (1)");
        PreparedStatement ps = con.prepareStatement("INSERT INTO PST_ID (V) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, 2);
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals(2, keys.getInt(1));

        PreparedStatement q = con.prepareStatement("SELECT V FROM PST_ID WHERE V > ?");
        q.setMaxRows(1);
        q.setInt(1, 0);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertFalse(rs.next());
        rs = st.executeQuery("SELECT V FROM PST_ID");   // SET ROWCOUNT was reset after the query
        assertTrue(rs.next() && rs.next());

        PreparedStatement t = con.prepareStatement("INSERT INTO PST_T (ID, S) VALUES (?, ?)");
        t.setMaxRows(1);   // with maxRows the parameters are written into the SQL text
        t.setInt(1, 9);
        t.setCharacterStream(2, new StringReader("abc"));   // no length given
        t.execute();
        assertEquals(1, count("S = 'abc'"));
    }

    @Test
    void timeoutAndCancelStopTheQueryAndKeepTheConnection() throws Exception {
        String slow = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000000) A, SYSTEM_RANGE(1, 100000) B";
        Statement s = con.createStatement();
        s.setQueryTimeout(1);
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery(slow));
        assertTrue(e.getMessage().contains("cancelled or timed out"), e.getMessage());

        Statement c = con.createStatement();
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
                c.cancel();
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        canceller.start();
        e = assertThrows(SQLException.class, () -> c.executeQuery(slow));
        assertTrue(e.getMessage().contains("cancelled or timed out"), e.getMessage());
        canceller.join();
        assertEquals(0, count("1 = 1"));
    }
}
