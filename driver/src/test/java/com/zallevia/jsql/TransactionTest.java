package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Auto-commit, commit, rollback, savepoints, isolation levels and holdability on the stand-in. */
class TransactionTest {

    private Connection con;
    private Statement st;

    @BeforeEach
    void table() throws SQLException {
        con = TestSupport.connect();
        st = con.createStatement();
        st.executeUpdate("DROP TABLE IF EXISTS TXT_T");
        st.executeUpdate("CREATE TABLE TXT_T (ID INT PRIMARY KEY)");
    }

    @AfterEach
    void close() throws SQLException {
        con.close();
    }

    private static String ids(Connection c) throws SQLException {
        StringBuilder sb = new StringBuilder();
        ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM TXT_T ORDER BY ID");
        while (rs.next()) sb.append(rs.getInt(1)).append(' ');
        return sb.toString().trim();
    }

    @Test
    void commitKeepsAndRollbackUndoes() throws SQLException {
        con.setAutoCommit(false);
        st.executeUpdate("INSERT INTO TXT_T VALUES (1)");
        try (Connection other = TestSupport.connect()) {
            assertEquals("", ids(other));
            con.commit();
            assertEquals("1", ids(other));
        }
        st.executeUpdate("INSERT INTO TXT_T VALUES (2)");
        con.rollback();
        con.setAutoCommit(true);
        assertEquals("1", ids(con));
    }

    @Test
    void rollbackToSavepointUndoesOnlyLaterWork() throws SQLException {
        con.setAutoCommit(false);
        st.executeUpdate("INSERT INTO TXT_T VALUES (1)");
        Savepoint first = con.setSavepoint("first");
        st.executeUpdate("INSERT INTO TXT_T VALUES (2)");
        Savepoint second = con.setSavepoint();
        st.executeUpdate("INSERT INTO TXT_T VALUES (3)");
        con.rollback(second);
        assertEquals("1 2", ids(con));
        con.rollback(first);
        assertEquals("1", ids(con));
        st.executeUpdate("INSERT INTO TXT_T VALUES (4)");
        con.commit();
        con.setAutoCommit(true);
        assertEquals("1 4", ids(con));
    }

    @Test
    void isolationLevelDecidesWhetherUncommittedRowsAreSeen() throws SQLException {
        con.setAutoCommit(false);
        st.executeUpdate("INSERT INTO TXT_T VALUES (1)");
        for (int level : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE}) {
            try (Connection reader = TestSupport.connect()) {   // one each: H2 keeps a session's first level
                reader.setTransactionIsolation(level);
                assertEquals(level, reader.getTransactionIsolation());
                assertEquals(level == Connection.TRANSACTION_READ_UNCOMMITTED ? "1" : "", ids(reader));
            }
        }
        con.rollback();
        con.setHoldability(java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);   // SET CURSOR_CLOSE_ON_COMMIT ON
        assertEquals(java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT, con.getHoldability());
    }
}
