// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server's ODBC catalog procedures, which the driver's DatabaseMetaData calls: sp_tables,
 * sp_columns, sp_pkeys, sp_fkeys, sp_statistics, sp_special_columns, sp_sproc_columns,
 * sp_stored_procedures, sp_table_privileges, sp_column_privileges, sp_datatype_info and sp_help,
 * answered from H2's INFORMATION_SCHEMA of the current database in SQL Server's column order.
 * Names match case-insensitively (H2 keeps unquoted names upper-case); the H2 schemas DBO and SYS
 * show as dbo and sys. Two fixed batches of the driver are answered here too: the getColumns batch
 * (DECLARE @Columns ... INSERT INTO @Columns EXEC sp_columns ... SELECT ... FROM @Columns), with its
 * final 20-column result, and the getTableTypes union of aliased literals, which H2 reads as one
 * concatenated string.
 */
final class Catalog {
    private Catalog() {
    }

    /** H2 type, SQL Server type, JDBC type, precision (the largest where -1 takes the column's), byte length (-1: from the column), scale (-1: the column's), radix, literal prefix, create params. */
    private static final Object[][] TYPES = {
        {"BOOLEAN", "bit", -7, 1, 1, null, null, null, null},
        {"TINYINT", "tinyint", -6, 3, 1, 0, 10, null, null},
        {"BIGINT", "bigint", -5, 19, 8, 0, 10, null, null},
        {"BINARY VARYING", "varbinary", -3, 8000, -1, null, null, "0x", "max length"},
        {"BINARY LARGE OBJECT", "varbinary", -3, 8000, -1, null, null, "0x", "max length"},
        {"BINARY", "binary", -2, 8000, -1, null, null, "0x", "length"},
        {"CHARACTER VARYING", "nvarchar", -9, 4000, -1, null, null, "N'", "max length"},
        {"CHARACTER", "nchar", -8, 4000, -1, null, null, "N'", "length"},
        {"UUID", "uniqueidentifier", 1, 36, 16, null, null, "'", null},
        {"NUMERIC", "decimal", 3, 38, -1, -1, 10, null, "precision,scale"},
        {"DECIMAL", "decimal", 3, 38, -1, -1, 10, null, "precision,scale"},
        {"INTEGER", "int", 4, 10, 4, 0, 10, null, null},
        {"SMALLINT", "smallint", 5, 5, 2, 0, 10, null, null},
        {"REAL", "real", 7, 7, 4, null, 10, null, null},
        {"DOUBLE PRECISION", "float", 8, 15, 8, null, 10, null, null},
        {"DATE", "date", 91, 10, 6, null, null, "'", null},
        {"TIME", "time", 92, 16, 12, 7, null, "'", "scale"},
        {"TIMESTAMP", "datetime2", 93, 27, 16, 7, null, "'", "scale"},
        {"TIMESTAMP WITH TIME ZONE", "datetimeoffset", 93, 34, 20, 7, null, "'", "scale"},
    };
    /** Anything else H2 holds (CLOB, JSON, ...) is sent as nvarchar(max). */
    private static final Object[] OTHER = TYPES[6];
    private static final Pattern QUOTED = Pattern.compile("'((?:[^']|'')*)'");
    private static final String PK = "SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION, k.CONSTRAINT_NAME"
            + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
            + " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'";
    private static final String COLUMNS = "SELECT c.TABLE_SCHEMA, c.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, c.CHARACTER_MAXIMUM_LENGTH,"
            + " c.NUMERIC_PRECISION, c.NUMERIC_SCALE, c.IS_NULLABLE, c.REMARKS, c.COLUMN_DEFAULT, c.ORDINAL_POSITION, c.IS_IDENTITY,"
            + " c.IS_GENERATED FROM INFORMATION_SCHEMA.COLUMNS c WHERE 1=1";
    private static final String ODBC_COLUMNS = "DATA_TYPE:2 TYPE_NAME PRECISION:4 LENGTH:4 SCALE:2 RADIX:2 NULLABLE:2 REMARKS COLUMN_DEF"
            + " SQL_DATA_TYPE:2 SQL_DATETIME_SUB:2 CHAR_OCTET_LENGTH:4 ORDINAL_POSITION:4 IS_NULLABLE";

    static void install(TdsServer server) {
        server.registerProcedure("sp_tables", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier", "table_type");
            Set<String> types = new HashSet<>();
            for (Matcher m = QUOTED.matcher(a[3] == null ? "" : a[3]); m.find(); ) types.add(m.group(1).toUpperCase());
            Query q = new Query("SELECT TABLE_SCHEMA, TABLE_NAME, CASE WHEN TABLE_SCHEMA IN ('INFORMATION_SCHEMA', 'SYS') OR TABLE_SCHEMA = 'DBO'"
                    + " AND TABLE_NAME IN ('SYSPROCESSES', 'SYSDATABASES', 'SYSFILES') THEN 'SYSTEM TABLE' WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW'"
                    + " ELSE 'TABLE' END T, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE 1=1")
                    .match("TABLE_NAME", a[0], true).match("TABLE_SCHEMA", a[1], true).match("TABLE_CATALOG", a[2], true);
            answer(s, out, "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME TABLE_TYPE REMARKS", q.order("T, TABLE_SCHEMA, TABLE_NAME"),
                    rs -> types.isEmpty() || types.contains(rs.getString(3)) ? new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getString(4)} : null);
        });
        server.registerProcedure("sp_columns", 0, (s, c, out) -> columns(s, c, out, null, TdsWriter.DONEINPROC));
        // the getColumns batch: its final SELECT over the sp_columns rows, with the caller's name of a #table
        server.registerIdiom("DECLARE\\s+@Columns\\s+TABLE\\s*\\(.*?\\)\\s*;\\s*INSERT\\s+INTO\\s+@Columns\\s+EXEC\\s+[\\w.]*?sp_columns\\b(.*?),\\s*@ODBCVer\\s*=\\s*3\\s*;"
                + "\\s*SELECT\\b(.*?)\\bFROM\\s+@Columns\\b[^;]*;?", (s, sql, m, out) -> {
            Rpc.Call c = new Rpc.Call("sp_columns", 0);
            for (String arg : SqlBatch.splitArgs(m.group(1))) c.params.add(SqlBatch.literal(arg));
            Matcher temp = Pattern.compile("'((?:[^']|'')*)'\\s+AS\\s+\\[TABLE_NAME\\]", Pattern.CASE_INSENSITIVE).matcher(m.group(2));
            columns(s, c, out, temp.find() ? temp.group(1).replace("''", "'") : "", TdsWriter.DONE);
            return m.end();
        });
        server.registerIdiom("SELECT\\s+'([^']*)'\\s+'(\\w+)'((?:\\s+UNION\\s+SELECT\\s+'[^']*')*)\\s*(?=;|\\z)", (s, sql, m, out) -> {
            TreeSet<String> values = new TreeSet<>(List.of(m.group(1)));
            for (Matcher v = QUOTED.matcher(m.group(3)); v.find(); ) values.add(v.group(1));
            List<Object[]> rows = new ArrayList<>();
            for (String v : values) rows.add(new Object[] {v});
            out.result(cols(m.group(2)), rows, TdsWriter.DONE);
            return m.end();
        });
        server.registerProcedure("sp_pkeys", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier");
            Query q = new Query(PK).match("k.TABLE_NAME", a[0], false).match("k.TABLE_SCHEMA", a[1], false).match("k.TABLE_CATALOG", a[2], false);
            answer(s, out, "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME COLUMN_NAME KEY_SEQ:2 PK_NAME", q.order("1, 2, 4"),
                    rs -> new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5)});
        });
        server.registerProcedure("sp_fkeys", 0, (s, c, out) -> {
            String[] a = args(c, "pktable_name", "pktable_owner", "pktable_qualifier", "fktable_name", "fktable_owner", "fktable_qualifier");
            Query q = new Query("SELECT p.TABLE_SCHEMA, p.TABLE_NAME, p.COLUMN_NAME, f.TABLE_SCHEMA, f.TABLE_NAME, f.COLUMN_NAME, f.ORDINAL_POSITION,"
                    + " r.UPDATE_RULE, r.DELETE_RULE, r.CONSTRAINT_NAME, r.UNIQUE_CONSTRAINT_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE f ON f.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND f.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
                    + " AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = f.POSITION_IN_UNIQUE_CONSTRAINT WHERE 1=1")
                    .match("p.TABLE_NAME", a[0], false).match("p.TABLE_SCHEMA", a[1], false).match("p.TABLE_CATALOG", a[2], false)
                    .match("f.TABLE_NAME", a[3], false).match("f.TABLE_SCHEMA", a[4], false).match("f.TABLE_CATALOG", a[5], false);
            answer(s, out, "PKTABLE_QUALIFIER PKTABLE_OWNER PKTABLE_NAME PKCOLUMN_NAME FKTABLE_QUALIFIER FKTABLE_OWNER FKTABLE_NAME FKCOLUMN_NAME"
                    + " KEY_SEQ:2 UPDATE_RULE:2 DELETE_RULE:2 FK_NAME PK_NAME DEFERRABILITY:2", q.order(a[0] != null ? "4, 5, 7" : "1, 2, 7"),
                    rs -> new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), rs.getString(3), s.database, owner(rs.getString(4)),
                        rs.getString(5), rs.getString(6), rs.getInt(7), rule(rs.getString(8)), rule(rs.getString(9)), rs.getString(10), rs.getString(11), 7});
        });
        // CARDINALITY, PAGES and FILTER_CONDITION are always null here, and no TYPE 0
        // table-statistics row is sent, unlike SQL Server, which reports the table's statistics in
        // such a row.
        server.registerProcedure("sp_statistics", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier", "index_name", "is_unique");
            Query q = new Query("SELECT i.TABLE_SCHEMA, i.TABLE_NAME, c.IS_UNIQUE, i.INDEX_NAME, i.INDEX_TYPE_NAME = 'PRIMARY KEY' PK, c.ORDINAL_POSITION,"
                    + " c.COLUMN_NAME, c.ORDERING_SPECIFICATION FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c"
                    + " ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME AND c.TABLE_NAME = i.TABLE_NAME WHERE 1=1")
                    .match("i.TABLE_NAME", a[0], false).match("i.TABLE_SCHEMA", a[1], false).match("i.TABLE_CATALOG", a[2], false).match("i.INDEX_NAME", a[3], true);
            if ("Y".equalsIgnoreCase(a[4])) q.sql.append(" AND c.IS_UNIQUE");
            answer(s, out, "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME NON_UNIQUE:2 INDEX_QUALIFIER INDEX_NAME TYPE:2 SEQ_IN_INDEX:2 COLUMN_NAME COLLATION"
                    + " CARDINALITY:4 PAGES:4 FILTER_CONDITION", q.order("3 DESC, 5 DESC, 4, 6"),
                    rs -> new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), rs.getBoolean(3) ? 0 : 1, rs.getString(2), rs.getString(4),
                        rs.getBoolean(5) ? 1 : 3, rs.getInt(6), rs.getString(7), rs.getString(8).substring(0, 1), null, null, null});
        });
        server.registerProcedure("sp_special_columns", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier", "col_type");
            // 'R': the primary key; 'V' (columns changed on every update, rowversion): H2 has none
            Query q = new Query(COLUMNS + " AND (c.TABLE_SCHEMA, c.TABLE_NAME, c.COLUMN_NAME) IN (SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME"
                    + PK.substring(PK.indexOf(" FROM")) + ")" + ("V".equalsIgnoreCase(a[3]) ? " AND 1=0" : ""))
                    .match("c.TABLE_NAME", a[0], false).match("c.TABLE_SCHEMA", a[1], false).match("c.TABLE_CATALOG", a[2], false);
            answer(s, out, "SCOPE:2 COLUMN_NAME DATA_TYPE:2 TYPE_NAME PRECISION:4 LENGTH:4 SCALE:2 PSEUDO_COLUMN:2", q.order("c.ORDINAL_POSITION"), rs -> {
                Object[] t = describe(rs.getString(4), rs.getLong(5), rs.getInt(6), rs.getInt(7));
                return new Object[] {0, rs.getString(3), t[0], t[1], t[2], t[3], t[4], 1};
            });
        });
        // Every table outside INFORMATION_SCHEMA gets all five privileges, granted by dbo to dbo
        // and grantable, whatever the grants are; SQL Server reports the grants that actually
        // exist.
        server.registerProcedure("sp_table_privileges", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier");
            Query q = new Query("SELECT TABLE_SCHEMA, TABLE_NAME, P FROM INFORMATION_SCHEMA.TABLES,"
                    + " (VALUES ('DELETE'), ('INSERT'), ('REFERENCES'), ('SELECT'), ('UPDATE')) v(P) WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'")
                    .match("TABLE_NAME", a[0], true).match("TABLE_SCHEMA", a[1], true).match("TABLE_CATALOG", a[2], true);
            answer(s, out, "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE", q.order("1, 2, 3"),
                    rs -> new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), "dbo", "dbo", rs.getString(3), "YES"});
        });
        // Every column gets the same four privileges from dbo to dbo regardless of grants, unlike
        // SQL Server, which lists the real column permissions.
        server.registerProcedure("sp_column_privileges", 0, (s, c, out) -> {
            String[] a = args(c, "table_name", "table_owner", "table_qualifier", "column_name");
            Query q = new Query("SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, P FROM INFORMATION_SCHEMA.COLUMNS,"
                    + " (VALUES ('INSERT'), ('REFERENCES'), ('SELECT'), ('UPDATE')) v(P) WHERE 1=1")
                    .match("TABLE_NAME", a[0], false).match("TABLE_SCHEMA", a[1], false).match("TABLE_CATALOG", a[2], false).match("COLUMN_NAME", a[3], true);
            answer(s, out, "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE", q.order("3, 4"),
                    rs -> new Object[] {s.database, owner(rs.getString(1)), rs.getString(2), rs.getString(3), "dbo", "dbo", rs.getString(4), "YES"});
        });
        // Only the types in TYPES are listed, one row per SQL Server name, so char, varchar,
        // datetime, money, text and the other SQL Server types never appear, unlike the real
        // procedure, which lists all of them.
        server.registerProcedure("sp_datatype_info", 0, (s, c, out) -> {
            String[] a = args(c, "data_type");
            List<Object[]> rows = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object[] t : TYPES) {
                if (!seen.add((String) t[1]) || a[0] != null && !a[0].equals("0") && !a[0].equals(t[2].toString())) continue;
                String prefix = (String) t[7];
                Object numeric = t[6] == null ? null : 0;
                rows.add(new Object[] {t[1], t[2], t[3], prefix, prefix == null || prefix.equals("0x") ? null : "'", t[8], 1, 0, 3,
                    t[2].equals(-6) ? 1 : numeric, numeric, numeric, t[1], t[5] == null ? null : 0, t[5] == null ? null : t[5].equals(-1) ? 38 : t[5],
                    t[2], null, t[6], null, 0});
            }
            rows.sort((x, y) -> (Integer) x[1] - (Integer) y[1]);
            out.result(cols("TYPE_NAME DATA_TYPE:2 PRECISION:4 LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE:2 CASE_SENSITIVE:2 SEARCHABLE:2"
                    + " UNSIGNED_ATTRIBUTE:2 MONEY:2 AUTO_INCREMENT:2 LOCAL_TYPE_NAME MINIMUM_SCALE:2 MAXIMUM_SCALE:2 SQL_DATA_TYPE:2 SQL_DATETIME_SUB:2"
                    + " NUM_PREC_RADIX:4 INTERVAL_PRECISION:2 USERTYPE:2"), rows, TdsWriter.DONEINPROC);
        });
        // A found object yields only one row (name, owner and table or view) with Created_datetime
        // null. With no name, only tables and views are listed. SQL Server instead returns several
        // result sets describing the object, or lists every object in the database.
        server.registerProcedure("sp_help", 0, (s, c, out) -> {
            String name = args(c, "objname")[0];
            Query q = new Query("SELECT TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE 1=1")
                    .match("TABLE_NAME", name == null ? null : name.substring(name.lastIndexOf('.') + 1), false);
            if (answer(s, out, "Name Owner Type Created_datetime", q, TdsWriter.DONEINPROC, rs -> new Object[] {rs.getString(1),
                    owner(rs.getString(2)), rs.getString(3).equals("VIEW") ? "view" : "user table", null}) == 0 && name != null)
                throw new TdsError(15009, 16, "The object '" + name + "' does not exist in database '" + s.database + "' or is invalid for this operation.");
        });
        server.registerProcedure("sp_stored_procedures", 0, (s, c, out) -> {
            String[] a = args(c, "sp_name", "sp_owner", "sp_qualifier");
            List<Object[]> rows = new ArrayList<>();
            for (Procedures.Proc p : procedures(s, a)) rows.add(new Object[] {s.database, "dbo", name(p) + ";1", -1, -1, -1, null, 2});
            out.result(cols("PROCEDURE_QUALIFIER PROCEDURE_OWNER PROCEDURE_NAME NUM_INPUT_PARAMS:4 NUM_OUTPUT_PARAMS:4 NUM_RESULT_SETS:4 REMARKS"
                    + " PROCEDURE_TYPE:2"), rows, TdsWriter.DONEINPROC);
        });
        // the return value (COLUMN_TYPE 5), then each parameter: 1 input, 2 OUTPUT (which is input/output in T-SQL)
        server.registerProcedure("sp_sproc_columns", 0, (s, c, out) -> {
            String[] a = args(c, "procedure_name", "procedure_owner", "procedure_qualifier", "column_name");
            List<Object[]> rows = new ArrayList<>();
            for (Procedures.Proc p : procedures(s, a)) {
                StringBuilder types = new StringBuilder("SELECT CAST(NULL AS INT)");
                for (Procedures.Param q : p.params()) types.append(", CAST(NULL AS ").append(q.type()).append(')');
                try (PreparedStatement ps = s.conn().prepareStatement(types.toString())) {
                    ResultSetMetaData md = ps.getMetaData();
                    for (int i = 0; i <= p.params().size(); i++) {
                        Procedures.Param q = i == 0 ? null : p.params().get(i - 1);
                        if (!like(q == null ? "@RETURN_VALUE" : q.name(), a[3])) continue;
                        Object[] t = describe(md.getColumnTypeName(i + 1), md.getPrecision(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
                        rows.add(new Object[] {s.database, "dbo", name(p) + ";1", q == null ? "@RETURN_VALUE" : q.name(), q == null ? 5 : q.output() ? 2 : 1,
                            t[0], t[1], t[2], t[3], t[4], t[5], q == null ? 0 : 1, null, null, t[0], null, t[6], i, q == null ? "NO" : "YES", null});
                    }
                }
            }
            out.result(cols("PROCEDURE_QUALIFIER PROCEDURE_OWNER PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE:2 " + ODBC_COLUMNS + " SS_DATA_TYPE:1"),
                    rows, TdsWriter.DONEINPROC);
        });
    }

    /** The stand-in's procedures (all owned by dbo) of the current database matching name, owner and qualifier. */
    private static List<Procedures.Proc> procedures(Session s, String[] nameOwnerQualifier) {
        List<Procedures.Proc> l = new ArrayList<>();
        for (Procedures.Proc p : s.server.procedures.list(s.database))
            if (like(name(p), nameOwnerQualifier[0]) && like("dbo", nameOwnerQualifier[1]) && like(s.database, nameOwnerQualifier[2])) l.add(p);
        return l;
    }

    private static String name(Procedures.Proc p) { return p.name().substring(p.name().lastIndexOf('.') + 1); }

    /** value LIKE pattern (% and _), ignoring case; true for a null pattern. */
    private static boolean like(String value, String pattern) {
        if (pattern == null) return true;
        StringBuilder r = new StringBuilder();
        // Only % and _ are wildcards; a bracketed class such as [_] is matched literally here,
        // whereas SQL Server's LIKE treats it as a character class.
        for (char ch : pattern.toCharArray()) r.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        return Pattern.compile(r.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** sp_columns rows (the 19 ODBC columns), or with jdbcTable non-null the getColumns batch's 20 (a non-empty jdbcTable names every row). */
    private static void columns(Session s, Rpc.Call c, TdsWriter out, String jdbcTable, int done) throws SQLException, TdsError {
        String[] a = args(c, "table_name", "table_owner", "table_qualifier", "column_name");
        Query q = new Query(COLUMNS).match("c.TABLE_NAME", a[0], true).match("c.TABLE_SCHEMA", a[1], true)
                .match("c.TABLE_CATALOG", a[2], true).match("c.COLUMN_NAME", a[3], true);
        boolean jdbc = jdbcTable != null;
        String spec = jdbc ? "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME " + ODBC_COLUMNS.replace("PRECISION:", "COLUMN_SIZE:").replace(" LENGTH:", " BUFFER_LENGTH:")
                .replace(" SCALE:", " DECIMAL_DIGITS:").replace("RADIX:", "NUM_PREC_RADIX:") + " IS_AUTOINCREMENT IS_GENERATEDCOLUMN"
                : "TABLE_QUALIFIER TABLE_OWNER TABLE_NAME COLUMN_NAME " + ODBC_COLUMNS + " SS_DATA_TYPE:1";
        answer(s, out, spec, q.order("1, 2, c.ORDINAL_POSITION"), done, rs -> {
            Object[] t = describe(rs.getString(4), rs.getLong(5), rs.getInt(6), rs.getInt(7));
            List<Object> row = new ArrayList<>(Arrays.asList(s.database, owner(rs.getString(1)), jdbc && !jdbcTable.isEmpty() ? jdbcTable : rs.getString(2),
                    rs.getString(3), t[0], t[1], t[2], t[3], t[4], t[5], rs.getString(8).equals("YES") ? 1 : 0, rs.getString(9), rs.getString(10),
                    t[0], null, t[6], rs.getInt(11), rs.getString(8)));
            if (jdbc) row.addAll(List.of(rs.getString(12), rs.getString(13).equals("ALWAYS") ? "YES" : "NO"));
            else row.add(null);
            return row.toArray();
        });
    }

    /** DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE, RADIX, CHAR_OCTET_LENGTH of an H2 type with its length, precision and scale. */
    private static Object[] describe(String h2Type, long chars, int precision, int scale) {
        Object[] t = OTHER;
        for (Object[] x : TYPES) if (x[0].equals(h2Type)) t = x;
        boolean wide = ((String) t[1]).startsWith("n"), sized = t[4].equals(-1);
        int prec = !sized ? (Integer) t[3] : t[5] != null ? precision : chars > (Integer) t[3] || chars <= 0 ? (wide ? 1073741823 : Integer.MAX_VALUE) : (int) chars;
        int len = !sized ? (Integer) t[4] : t[5] != null ? prec + 2 : wide ? (int) Math.min(2L * prec, Integer.MAX_VALUE) : prec;
        return new Object[] {t[2], t[1], prec, len, t[5] == null ? null : t[5].equals(-1) ? scale : t[5], t[6], sized && t[5] == null ? len : null};
    }

    private static String owner(String h2Schema) { return h2Schema.equals("DBO") || h2Schema.equals("SYS") ? h2Schema.toLowerCase() : h2Schema; }

    private static int rule(String h2Rule) { return h2Rule.equals("CASCADE") ? 0 : h2Rule.equals("SET NULL") ? 2 : h2Rule.equals("SET DEFAULT") ? 4 : 1; }

    /** The values of the named parameters (without '@', lower case), taken by name, or by position where the caller gave no names. */
    private static String[] args(Rpc.Call c, String... names) {
        String[] v = new String[names.length];
        for (int i = 0; i < c.params.size(); i++) {
            Rpc.Param p = c.params.get(i);
            int k = p.name.isEmpty() ? i : Arrays.asList(names).indexOf(p.name.substring(1).toLowerCase());
            if (k >= 0 && k < v.length && p.value != null) v[k] = TdsType.str(p.value);
        }
        return v;
    }

    /** Result columns from "NAME NAME:2 ...": nvarchar(4000), or with :n an n-byte integer. */
    private static List<TdsType> cols(String spec) {
        List<TdsType> l = new ArrayList<>();
        for (String c : spec.split(" ")) {
            int k = c.indexOf(':');
            l.add(k < 0 ? TdsType.nvarchar(4000).named(c) : TdsType.intN(c.charAt(k + 1) - '0').named(c.substring(0, k)));
        }
        return l;
    }

    @FunctionalInterface
    private interface Row {
        /** The result row made of the current row of rs, or null to leave it out. */
        Object[] of(ResultSet rs) throws SQLException;
    }

    private static void answer(Session s, TdsWriter out, String spec, Query q, Row row) throws SQLException, TdsError {
        answer(s, out, spec, q, TdsWriter.DONEINPROC, row);
    }

    /** Runs q on the current database and writes the rows made by row as the result described by spec; returns their number. */
    private static int answer(Session s, TdsWriter out, String spec, Query q, int done, Row row) throws SQLException, TdsError {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = s.conn().prepareStatement(q.sql.toString())) {
            for (int i = 0; i < q.args.size(); i++) ps.setString(i + 1, q.args.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] r = row.of(rs);
                    if (r != null) rows.add(r);
                }
            }
        }
        out.result(cols(spec), rows, done);
        return rows.size();
    }

    /** An INFORMATION_SCHEMA query and its parameters, built clause by clause. */
    private static final class Query {
        final StringBuilder sql;
        final List<String> args = new ArrayList<>();

        Query(String select) { sql = new StringBuilder(select); }

        /** AND the column equals value, or matches it as a LIKE pattern, ignoring case; nothing when value is null. */
        Query match(String column, String value, boolean pattern) {
            if (value == null) return this;
            // ESCAPE '' turns off any escape character, and H2 has no bracket classes, so a
            // pattern written with SQL Server's [_] or [%] escapes does not match as it would on
            // SQL Server.
            sql.append(" AND UPPER(").append(column).append(pattern ? ") LIKE UPPER(?) ESCAPE ''" : ") = UPPER(?)");
            args.add(value);
            return this;
        }

        Query order(String by) { sql.append(" ORDER BY ").append(by); return this; }
    }
}
