/*
 * Checks DatabaseMetaData and ParameterMetaData results against a small schema created once on a
 * shared connection. The schema has a department table with an identity key, an employee table
 * with a decimal column and a foreign key to it, a view over employees, and a procedure with an
 * output parameter. The rows helper reads chosen columns by label from every row into "a|b|c"
 * strings and closes the result set, so each assertion compares a whole listing in the order the
 * driver returns it. Every expected row names master, the catalog the connection stays in.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData and ParameterMetaData as tools call them, over a schema this class creates. */
class DatabaseMetaDataTest {
    /**
     * Shared by all tests and closed after the last one.
     */
    private static Connection con;

    @BeforeAll
    static void schema() throws SQLException {
        con = TestSupport.connect();
        try (Statement st = con.createStatement()) {
            // IDENTITY makes ID autoincrement, and NOT NULL makes NAME non-nullable; both are read
            // back by the column and parameter metadata tests.
            st.execute("CREATE TABLE DMD_DEPT (ID INT IDENTITY PRIMARY KEY, NAME NVARCHAR(40) NOT NULL)");
            st.execute("CREATE TABLE DMD_EMP (ID INT PRIMARY KEY, DEPT INT, SALARY DECIMAL(10,2),"
                    + " CONSTRAINT DMD_FK FOREIGN KEY (DEPT) REFERENCES DMD_DEPT (ID))");
            st.execute("CREATE VIEW DMD_V AS SELECT ID FROM DMD_EMP");
            // @pct and @total are decimal and @total is OUTPUT, so the metadata shows two inputs
            // and one output after the return value.
            st.execute("CREATE PROCEDURE DMD_RAISE @emp INT, @pct DECIMAL(5,2), @total DECIMAL(10,2) OUTPUT AS SET @total = @emp * @pct");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        con.close();
    }

    /** The named columns of every row, each row as "a|b|c". */
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder b = new StringBuilder();
            // A separator goes before every value but the first, and a NULL value appears as
            // "null". A first value that is an empty string leaves the builder empty, so the next
            // value gets no separator.
            for (String c : columns) b.append(b.length() == 0 ? "" : "|").append(rs.getString(c));
            rows.add(b.toString());
        }
        // Closed here so each metadata query frees its result before the next one.
        rs.close();
        return rows;
    }

    @Test
    void tablesByPatternTypeAndCatalog() throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // DMD% matches both tables and the view, but the TABLE filter drops the view. The rows
        // come in name order.
        assertEquals(List.of("master|dbo|DMD_DEPT|TABLE", "master|dbo|DMD_EMP|TABLE"),
                rows(md.getTables(null, "dbo", "DMD%", new String[] {"TABLE"}), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
        // names match without regard to case; a catalog argument switches to it and back
        assertEquals(List.of("DMD_V|VIEW"), rows(md.getTables("master", null, "dmd_v", null), "TABLE_NAME", "TABLE_TYPE"));
    }

    @Test
    void columnsWithTypeSizeNullabilityAndIdentity() throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // 4 is Types.INTEGER and -9 is Types.NVARCHAR. Size 10 is the precision of int and 40 the
        // declared length. NULLABLE 0 is columnNoNulls.
        assertEquals(List.of("DMD_DEPT|ID|4|int|10|0|NO|YES|1", "DMD_DEPT|NAME|-9|nvarchar|40|0|NO|NO|2"),
                rows(md.getColumns(null, "dbo", "DMD_DEPT", null), "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                        "NULLABLE", "IS_NULLABLE", "IS_AUTOINCREMENT", "ORDINAL_POSITION"));
        // With no schema given, the column pattern SAL% still finds SALARY. 3 is Types.DECIMAL,
        // with precision 10 and scale 2 as declared.
        assertEquals(List.of("SALARY|3|decimal|10|2|YES"),
                rows(md.getColumns(null, null, "DMD_EMP", "SAL%"), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "IS_NULLABLE"));
    }

    @Test
    void primaryAndImportedKeys() throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // KEY_SEQ 1 is the column's place in the single-column key.
        assertEquals(List.of("master|dbo|DMD_EMP|ID|1"),
                rows(md.getPrimaryKeys(null, "dbo", "DMD_EMP"), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
        // The primary key side names DMD_DEPT.ID and the foreign key side DMD_EMP.DEPT, under the
        // constraint's own name.
        assertEquals(List.of("master|DMD_DEPT|ID|dbo|DMD_EMP|DEPT|1|DMD_FK"),
                rows(md.getImportedKeys(null, "dbo", "DMD_EMP"), "PKTABLE_CAT", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_SCHEM",
                        "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "FK_NAME"));
    }

    @Test
    void procedureColumnsAndCallableParameterMetaData() throws SQLException {
        // COLUMN_TYPE 5 is procedureColumnReturn, 1 is procedureColumnIn and 2 is
        // procedureColumnInOut, so the OUTPUT parameter is listed as in-out. The return row has
        // ordinal 0 and type 4, INTEGER.
        assertEquals(List.of("@RETURN_VALUE|5|4|0", "@emp|1|4|1", "@pct|1|3|2", "@total|2|3|3"),
                rows(con.getMetaData().getProcedureColumns(null, null, "DMD_RAISE", null), "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "ORDINAL_POSITION"));
        // a callable's parameter metadata comes from the same procedure, without its return value row
        try (CallableStatement cs = con.prepareCall("{call DMD_RAISE(?, ?, ?)}")) {
            ParameterMetaData p = cs.getParameterMetaData();
            // With the return row left out, index 2 is @pct and 3 is @total. Here @total is
            // reported as an out parameter, though the procedure columns list it as in-out.
            assertEquals(3, p.getParameterCount());
            assertEquals(Types.DECIMAL, p.getParameterType(2));
            assertEquals(ParameterMetaData.parameterModeIn, p.getParameterMode(1));
            assertEquals(ParameterMetaData.parameterModeOut, p.getParameterMode(3));
        }
    }

    @Test
    void parameterMetaDataOfPreparedInsert() throws SQLException {
        // The parameter takes the target column's metadata: NVARCHAR, precision 40, and no nulls
        // because NAME is NOT NULL.
        ParameterMetaData p = con.prepareStatement("INSERT INTO DMD_DEPT (NAME) VALUES (?)").getParameterMetaData();
        assertEquals(1, p.getParameterCount());
        assertEquals(Types.NVARCHAR, p.getParameterType(1));
        assertEquals(40, p.getPrecision(1));
        assertEquals(ParameterMetaData.parameterNoNulls, p.isNullable(1));
        // SALARY gives DECIMAL with scale 2, and since it has no NOT NULL the parameter is
        // nullable.
        p = con.prepareStatement("INSERT INTO DMD_EMP (ID, SALARY) VALUES (?, ?)").getParameterMetaData();
        assertEquals(Types.DECIMAL, p.getParameterType(2));
        assertEquals(2, p.getScale(2));
        assertEquals(ParameterMetaData.parameterNullable, p.isNullable(2));
        // The second placeholder belongs to DEPT, an INT, not to SALARY.
        p = con.prepareStatement("UPDATE DMD_EMP SET SALARY = ?, DEPT = ? WHERE ID = ?").getParameterMetaData();
        assertEquals(Types.INTEGER, p.getParameterType(2));   // each parameter has its own column
    }

    @Test
    void unknownCatalogGivesNoRowsAndKeepsTheCurrentOne() throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // An unknown catalog yields an empty result rather than an error, and the connection stays
        // in master.
        assertFalse(md.getTables("dmd_no_such_db", null, "%", null).next());
        assertEquals("master", con.getCatalog());
        // the server's refusal itself reaches a caller of setCatalog
        assertThrows(SQLException.class, () -> con.setCatalog("dmd_no_such_db"));
    }
}
