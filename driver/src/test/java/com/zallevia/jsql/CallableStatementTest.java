/*
 * Drives stored procedures through CallableStatement against the server TestSupport connects to.
 * Before each test the example procedure script is split into batches on lines holding only GO,
 * and each non-blank batch runs on a fresh connection. Each test then uses that connection, and
 * the after-each hook closes it. The rows helper flattens a whole result set into one string, so
 * each assertion checks a complete result at once. The tests cover escape calls with a return
 * value and output parameters, named parameters, max rows, a callable batch with one failing call,
 * and an unknown procedure.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Stored procedures through CallableStatement: the shipped example procedures, named parameters, batches, errors. */
class CallableStatementTest {

    /**
     * Opened anew in procedures before each test and closed in close after it.
     */
    private Connection con;

    /** Runs the example procedure script as any client would: one batch per GO. */
    @BeforeEach
    void procedures() throws Exception {
        con = TestSupport.connect();
        // The path is relative to the working directory, so the test must run from the module
        // directory that holds src.
        String script = Files.readString(Path.of("src/main/sql/example-procedures.sql"));
        try (Statement st = con.createStatement()) {
            // (?m) lets ^ and $ match at every line, so only a line holding GO alone, with
            // optional trailing whitespace, splits the script. GO itself is never sent to the
            // server. Whitespace-only pieces, such as one after a final GO, are skipped.
            for (String batch : script.split("(?m)^GO\\s*$"))
                if (!batch.isBlank()) st.execute(batch);
        }
    }

    @AfterEach
    void close() throws SQLException {
        con.close();
    }

    /**
     * Each row becomes its column values joined by spaces and ended by ';'. For example, a row
     * holding 2 and 4 gives "2 4;", and an empty result gives "". A SQL NULL is appended as
     * "null".
     */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(rs.getString(i)).append(" ");
            // Turns the space after the row's last column into the row's ';'.
            sb.setCharAt(sb.length() - 1, ';');
        }
        return sb.toString();
    }

    @Test
    void theExampleCalls() throws SQLException {
        // The expected rows pair each i from 1 to the argument 4 with i*i.
        CallableStatement simple = con.prepareCall("{call SIMPLE_PROCEDURE ?");
        simple.setInt(1, 4);
        assertEquals("1 1;2 4;3 9;4 16;", rows(simple.executeQuery()));

        // Parameter 1 is the return value and parameter 3 the output, so parameter 2 is the only
        // input.
        CallableStatement complex = con.prepareCall("{? = call COMPLEX_PROCEDURE ?, ?");
        complex.registerOutParameter(1, Types.INTEGER);
        complex.setInt(2, 6);
        complex.registerOutParameter(3, Types.INTEGER);
        // execute returns true because the first result is a result set. The results then come in
        // order: rows 1 to 6, a single row, an update count of 6, and then the end, where
        // getMoreResults is false and getUpdateCount is -1.
        assertTrue(complex.execute());
        assertEquals("1;2;3;4;5;6;", rows(complex.getResultSet()));
        assertTrue(complex.getMoreResults());
        assertEquals("6 6;", rows(complex.getResultSet()));
        assertFalse(complex.getMoreResults());
        assertEquals(6, complex.getUpdateCount());
        assertFalse(complex.getMoreResults());
        assertEquals(-1, complex.getUpdateCount());
        assertEquals(12, complex.getInt(1));   // RETURN @n * 2
        assertEquals(21, complex.getInt(3));   // @total = 1 + ... + 6
        // The integer output can also be read as an NClob, whose first two characters are the
        // decimal text 21.
        assertEquals("21", complex.getNClob(3).getSubString(1, 2));
        assertEquals("S1093", assertThrows(SQLException.class, () -> complex.getInt(0)).getSQLState()); // 07009 without X/Open states
    }

    @Test
    void namedParametersAndMaxRows() throws SQLException {
        CallableStatement cs = con.prepareCall("{call COMPLEX_PROCEDURE(?, ?)}");
        // Parameters are named without a leading @, for both setting the input and registering the
        // output.
        cs.setInt("n", 3);
        cs.registerOutParameter("total", Types.INTEGER);
        cs.execute();
        // 6 is 1 + 2 + 3 for n = 3.
        assertEquals(6, cs.getInt("total"));

        CallableStatement simple = con.prepareCall("{call SIMPLE_PROCEDURE(?)}");
        // A limit of 2 cuts the five rows that argument 5 yields down to the first two.
        simple.setMaxRows(2);
        simple.setInt(1, 5);
        assertEquals("1 1;2 4;", rows(simple.executeQuery()));
    }

    @Test
    void callableBatchReportsEachCall() throws SQLException {
        // Dropping before creating gives an empty table and fresh procedures even if an earlier
        // run left them behind.
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS CST_T");
            st.execute("CREATE TABLE CST_T (ID INT PRIMARY KEY)");
            st.execute("DROP PROCEDURE IF EXISTS CST_ADD");
            st.execute("CREATE PROCEDURE CST_ADD @id INT AS INSERT INTO CST_T VALUES (@id);");
            st.execute("DROP PROCEDURE IF EXISTS CST_ADD2");
            st.execute("CREATE PROCEDURE CST_ADD2 @id INT, @step INT AS INSERT INTO CST_T VALUES (@id + @step);");
        }
        CallableStatement cs = con.prepareCall("{call CST_ADD(?)}");
        // The second 1 repeats a primary key, so the third of the four calls fails.
        for (int id : new int[] {1, 2, 1, 3}) {
            cs.setInt(1, id);
            cs.addBatch();
        }
        // One failed call makes executeBatch throw, but the calls after it still run. The counts
        // hold 1 for each insert and EXECUTE_FAILED for the duplicate, and the table ends with 1,
        // 2 and 3.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, cs::executeBatch);
        assertArrayEquals(new int[] {1, 1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals("1;2;3;", rows(con.createStatement().executeQuery("SELECT ID FROM CST_T ORDER BY ID")));

        // Only the first argument is a placeholder. The one-call batch inserts 4 + 10 = 14 and
        // reports one row.
        CallableStatement literal = con.prepareCall("{call CST_ADD2(?, 10)}");   // a literal argument: sent as SQL
        literal.setInt(1, 4);
        literal.addBatch();
        assertArrayEquals(new int[] {1}, literal.executeBatch());
    }

    @Test
    void unknownProcedureIsAnError() throws SQLException {
        CallableStatement cs = con.prepareCall("{call CST_NO_SUCH_PROCEDURE(?)}");
        cs.setInt(1, 1);
        // 2812 is the SQL Server error number for a stored procedure that cannot be found.
        SQLException e = assertThrows(SQLException.class, cs::execute);
        assertEquals(2812, e.getErrorCode());
        // The same connection still works after the error, and a call whose only argument is the
        // literal 1 runs without setting any parameter.
        assertEquals("1 1;", rows(con.prepareCall("{call SIMPLE_PROCEDURE(1)}").executeQuery()));
    }
}
