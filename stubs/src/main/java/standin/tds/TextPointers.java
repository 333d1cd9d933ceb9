// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text pointers over H2, for the driver's LOB locator mode (JSQLLOB(col,T) syntax and
 * preExecuteMetaData). T-SQL text and ntext columns are stored as H2 CLOB, xml as H2 VARCHAR (a
 * domain of each name in every database), image as H2 BLOB (H2's own mapping). Rows carry them as
 * nvarchar(max) / varbinary(max) (TdsType), but under SET FMTONLY a CLOB column is described as
 * ntext and a BLOB as image, with its table name: that is what the driver's locator mode looks for.
 *
 * <p>A text pointer is 16 bytes: the table's number in this class's registry, then the row's
 * _ROWID_. Served, as batch text and through sp_prepare / sp_execute / sp_prepexec: the handle
 * expression the driver puts into a SELECT ({@code (CAST(datalength(T.c) as CHAR(16))+
 * ':'+CAST(textptr(T.c) AS CHAR(16)))}, sent as varchar(33)), {@code READTEXT T.c 0xptr off n},
 * {@code UPDATETEXT T.c 0xptr off del [data]}, {@code select datalength(c) from T WHERE textptr(c) = 0xptr}
 * and {@code SELECT PATINDEX('%' + x + '%',T.c) FROM T WHERE textptr(c) = 0xptr}. Offsets and
 * lengths count characters for ntext and bytes for image; datalength counts bytes (2 per character).
 */
final class TextPointers {
    private static final String NAME = "(?:\\[[^\\]]+\\]|[\\w#$]+)", QNAME = "(" + NAME + "(?:\\." + NAME + ")*)",
            ARG = "(@\\w+|N?'(?:[^']|'')*'|0x[0-9A-Fa-f]*|-?\\d+|NULL)", PTR = "0x([0-9A-Fa-f]{32})";
    private static final Pattern HANDLE = Pattern.compile("\\(CAST\\(datalength\\(([^()]+?)\\) as CHAR\\(16\\)\\)\\+ ':'\\+CAST\\(textptr\\(\\1\\) AS CHAR\\(16\\)\\)\\)(\\s+as\\s+" + NAME + ")?", Pattern.CASE_INSENSITIVE);
    private static final Pattern MARKER = Pattern.compile("'(?:[^']|'')*'|(@\\w+)");
    private static final List<String> TABLES = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    private interface Form {
        void run(Session s, Matcher m, Function<String, Object> arg, TdsWriter out, int done) throws Exception;
    }

    private static final Map<Pattern, Form> FORMS = new HashMap<>();

    private static void form(String regex, Form f) { FORMS.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), f); }

    static {
        form("READTEXT\\s+" + QNAME + "\\s+" + PTR + "\\s+" + ARG + "\\s+" + ARG, (s, m, arg, out, done) -> {
            Object[] lob = lob(s, m.group(1), m.group(2));
            int len = size(lob[1]), off = num(arg.apply(m.group(3)), 0), n = num(arg.apply(m.group(4)), 0);
            if (off < 0 || n < 0 || off + n > len)
                throw new TdsError(7124, 16, "The offset and length specified in the READTEXT statement is greater than the actual data length of " + len + ".");
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] {lob[1] instanceof String ? ((String) lob[1]).substring(off, off + n) : java.util.Arrays.copyOfRange((byte[]) lob[1], off, off + n)});
            out.result(List.of(type(lob[1])), rows, done);
        });
        form("UPDATETEXT\\s+" + QNAME + "\\s+" + PTR + "\\s+" + ARG + "\\s+" + ARG + "(?:\\s+" + ARG + ")?", (s, m, arg, out, done) -> {
            Object[] lob = lob(s, m.group(1), m.group(2));
            int len = size(lob[1]), off = num(arg.apply(m.group(3)), len), del = num(arg.apply(m.group(4)), len - off);
            if (off < 0 || del < 0 || off + del > len)
                throw new TdsError(7135, 16, "Deletion length " + del + " at offset " + off + " is not in the range of available text, ntext, or image data (" + len + ").");
            Object data = m.group(5) == null ? null : arg.apply(m.group(5)), v;
            if (lob[1] instanceof String) {
                String t = (String) lob[1];
                v = t.substring(0, off) + (data == null ? "" : TdsType.str(data)) + t.substring(off + del);
            } else {
                byte[] b = (byte[]) lob[1], d = data == null ? new byte[0] : TdsType.bin(data), r = new byte[len - del + d.length];
                System.arraycopy(b, 0, r, 0, off);
                System.arraycopy(d, 0, r, off, d.length);
                System.arraycopy(b, off + del, r, off + d.length, len - off - del);
                v = r;
            }
            s.startImplicit();
            try (PreparedStatement ps = s.conn().prepareStatement("UPDATE " + lob[0] + " SET " + column(m.group(1)) + " = ? WHERE _ROWID_ = ?")) {
                ps.setObject(1, v);
                ps.setLong(2, (Long) lob[2]);
                ps.executeUpdate();
            }
            out.done(done, 0, 0, 0);
        });
        form("select\\s+datalength\\(\\s*" + QNAME + "\\s*\\)\\s+from\\s+" + QNAME + "\\s+WHERE\\s+textptr\\(\\s*" + QNAME + "\\s*\\)\\s*=\\s*" + PTR, (s, m, arg, out, done) -> {
            Object v = lob(s, m.group(1), m.group(4))[1];
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] {(long) size(v) * (v instanceof String ? 2 : 1)});
            out.result(List.of(TdsType.intN(8)), rows, done);
        });
        form("SELECT\\s+PATINDEX\\(\\s*'%'\\s*\\+\\s*" + ARG + "\\s*\\+\\s*'%'\\s*,\\s*" + QNAME + "\\s*\\)\\s+FROM\\s+" + QNAME + "\\s+WHERE\\s+textptr\\(\\s*" + QNAME + "\\s*\\)\\s*=\\s*" + PTR, (s, m, arg, out, done) -> {
            String text = TdsType.str(lob(s, m.group(2), m.group(5))[1]);
            Matcher f = Pattern.compile(Pattern.quote(TdsType.str(arg.apply(m.group(1)))).replace("%", "\\E.*?\\Q").replace("_", "\\E.\\Q"),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(text);
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] {f.find() ? f.start() + 1 : 0});
            out.result(List.of(TdsType.intN(8)), rows, done);
        });
    }

    /** The text, ntext and xml domains: H2 refuses a domain with a built-in type's name once a table exists, so this runs first. */
    static void domains(TdsServer server) throws SQLException {
        for (String db : TdsServer.DATABASES) {
            try (Connection c = server.openH2(db); Statement st = c.createStatement()) {
                for (String d : new String[] {"TEXT AS CLOB", "NTEXT AS CLOB", "XML AS CHARACTER VARYING"}) st.execute("CREATE DOMAIN IF NOT EXISTS DBO." + d);
            }
        }
    }

    static void install(TdsServer server) {
        for (Map.Entry<Pattern, Form> f : FORMS.entrySet())
            server.registerIdiom(f.getKey().pattern(), (s, sql, m, out) -> {
                f.getValue().run(s, m, tok -> SqlBatch.literal(tok).value, out, TdsWriter.DONE);
                return m.end();
            });
        server.registerIdiom("SELECT\\b", (s, sql, m, out) -> {
            int end = SqlBatch.statementEnd(sql, m.start());
            String stmt = sql.substring(m.start(), end);
            boolean handles = HANDLE.matcher(stmt).find();
            if (!s.fmtonly && !handles) return -1;
            try {
                select(s, stmt, List.of(), out, TdsWriter.DONE);
            } catch (SQLException e) {
                if (handles) throw e;
                return -1;   // not for H2 (SELECT @@IDENTITY, ...): another idiom or the plain describe answers
            }
            return end;
        });
        Rpc.Procedure prepare = server.procedure(11), execute = server.procedure(12), prepexec = server.procedure(13);
        server.registerProcedure("sp_prepare", 11, (s, c, out) -> {
            if (!own(s, c)) prepare.call(s, c, out);
        });
        server.registerProcedure("sp_execute", 12, (s, c, out) -> {
            String[] p = mine(s).get(c.arg(0) instanceof Number ? ((Number) c.arg(0)).intValue() : 0);
            if (p == null) execute.call(s, c, out);
            else run(s, p, c.params.subList(1, c.params.size()), out);
        });
        server.registerProcedure("sp_prepexec", 13, (s, c, out) -> {
            if (own(s, c)) run(s, mine(s).get((Integer) c.params.get(0).value), c.params.subList(3, c.params.size()), out);
            else prepexec.call(s, c, out);
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, String[]> mine(Session s) {
        return (Map<Integer, String[]>) s.ext.computeIfAbsent("textptr", k -> new HashMap<Integer, String[]>());
    }

    /** sp_prepare(exec) of a statement this class serves: keeps {statement, definitions} under a new handle. */
    private static boolean own(Session s, Rpc.Call c) {
        String sql = c.str(2);
        if (sql == null || !(Session.verb(sql).equals("SELECT") && HANDLE.matcher(sql).find()) && match(sql) == null) return false;
        int h = s.nextHandle++;
        mine(s).put(h, new String[] {sql.trim(), c.str(1)});
        c.params.get(0).value = h;
        return true;
    }

    private static Map.Entry<Matcher, Form> match(String sql) {
        for (Map.Entry<Pattern, Form> f : FORMS.entrySet()) {
            Matcher m = f.getKey().matcher(sql.trim());
            if (m.matches()) return Map.entry(m, f.getValue());
        }
        return null;
    }

    /** sp_execute of an owned statement: @names are the values in definition order, coerced to their declared types. */
    private static void run(Session s, String[] p, List<Rpc.Param> values, TdsWriter out) throws Exception {
        Map<String, Object> named = new HashMap<>();
        String[] defs = p[1] == null || p[1].isBlank() ? new String[0] : p[1].split(",(?![^(]*\\))");
        for (int i = 0; i < defs.length && i < values.size(); i++) {
            String[] d = defs[i].trim().split("\\s+", 2);
            named.put(d[0].toUpperCase(), TdsType.coerce(values.get(i).value, d.length > 1 ? d[1] : ""));
        }
        Function<String, Object> arg = tok -> tok.startsWith("@") ? named.get(tok.toUpperCase()) : SqlBatch.literal(tok).value;
        Map.Entry<Matcher, Form> f = match(p[0]);
        if (f != null) { f.getValue().run(s, f.getKey(), arg, out, TdsWriter.DONEINPROC); return; }
        StringBuilder sb = new StringBuilder();
        List<Object> binds = new ArrayList<>();
        Matcher m = MARKER.matcher(p[0]);
        while (m.find()) {
            if (m.group(1) == null) continue;
            m.appendReplacement(sb, "?");
            binds.add(named.get(m.group(1).toUpperCase()));
        }
        select(s, m.appendTail(sb).toString(), binds, out, TdsWriter.DONEINPROC);
    }

    /**
     * A SELECT with handle expressions, or any SELECT under FMTONLY. The handle becomes
     * "length:rowid" in H2 and the 33 characters "length(16):pointer(16)" on the wire; the column's
     * type and table come from the same SELECT with the plain column in place of the handle.
     */
    private static void select(Session s, String stmt, List<Object> binds, TdsWriter out, int done) throws SQLException, TdsError {
        StringBuilder plain = new StringBuilder(), h2 = new StringBuilder();
        Matcher m = HANDLE.matcher(stmt);
        int at = 0;
        for (; m.find(); at = m.end()) {
            String x = m.group(1).trim();
            plain.append(stmt, at, m.start()).append(x);
            h2.append(stmt, at, m.start()).append("CONCAT(LENGTH(").append(x).append("), ':', ").append(x, 0, x.lastIndexOf('.') + 1).append("_ROWID_)")
                    .append(m.group(2) == null ? "" : m.group(2));   // without the alias H2 names the column's table
        }
        plain.append(stmt.substring(at));
        h2.append(stmt.substring(at));
        try (PreparedStatement pa = s.conn().prepareStatement(plain.toString()); PreparedStatement ps = s.conn().prepareStatement(h2.toString())) {
            ResultSetMetaData lobs = pa.getMetaData(), md = ps.getMetaData();
            int n = md == null ? 0 : md.getColumnCount();
            if (n == 0) { out.done(TdsWriter.DONE, 0, 0, 0); return; }
            List<TdsType> cols = new ArrayList<>();
            String[] tables = new String[n];
            int[] pointers = new int[n];
            for (int i = 1; i <= n; i++) {
                TdsType base = TdsType.of(md, i), t = base;
                int lob = lobs.getColumnType(i) == Types.CLOB ? TdsType.NTEXT : lobs.getColumnType(i) == Types.BLOB ? TdsType.IMAGE : 0;
                if (lob != 0 && md.getColumnType(i) == Types.VARCHAR) {
                    pointers[i - 1] = table("\"" + lobs.getSchemaName(i) + "\".\"" + lobs.getTableName(i) + "\"") * 2 + (lob == TdsType.NTEXT ? 1 : 0);
                    t = new TdsType(TdsType.BIGVARCHAR, 33, 0, 0);
                } else if (lob != 0 && s.fmtonly) {
                    tables[i - 1] = md.getTableName(i);
                    t = new TdsType(lob, 0, 0, 0);
                } else {
                    pointers[i - 1] = -1;
                }
                t.flags = base.flags;
                cols.add(t.named(base.name));
            }
            colMetadata(out, cols, tables);
            if (s.fmtonly) { out.done(TdsWriter.DONE, 0, TdsWriter.CMD_SELECT, 0); return; }
            for (int i = 0; i < binds.size(); i++) ps.setObject(i + 1, binds.get(i));
            s.startImplicit();
            ps.setMaxRows(s.rowcount);
            long rows = 0;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.u8(0xD1);
                    for (int i = 0; i < n; i++) {
                        if (pointers[i] < 0) { cols.get(i).writeValue(out, cols.get(i).fetch(rs, i + 1)); continue; }
                        byte[] h = handle(rs.getString(i + 1), pointers[i]);
                        if (h == null) out.u16(0xFFFF); else { out.u16(33); out.bytes(h); }
                    }
                    rows++;
                }
            }
            out.done(done, TdsWriter.COUNT, TdsWriter.CMD_SELECT, rows);
        }
    }

    /** COLMETADATA with what TdsType does not write: ntext / image with their table name, and varchar (the handle). */
    private static void colMetadata(TdsWriter w, List<TdsType> cols, String[] tables) {
        w.u8(0x81);
        w.u16(cols.size());
        for (int i = 0; i < cols.size(); i++) {
            TdsType c = cols.get(i);
            w.i32(0);
            w.u16(c.flags);
            if (c.type == TdsType.BIGVARCHAR) { w.u8(c.type); w.u16(c.maxLen); w.bytes(TdsType.COLLATION); }
            else if (tables[i] == null) c.writeInfo(w);
            else {
                w.u8(c.type); w.i32(0x7FFFFFFF);
                if (c.type == TdsType.NTEXT) w.bytes(TdsType.COLLATION);
                w.u8(1); w.usVarchar(tables[i]);
            }
            w.bVarchar(c.name);
        }
    }

    /** "length:rowid" from H2 (":rowid" for a NULL value, which has no pointer) as the 33-byte handle. */
    private static byte[] handle(String v, int pointer) {
        int c = v == null ? -1 : v.indexOf(':');
        if (c <= 0) return null;
        byte[] h = String.format("%-16d:", Long.parseLong(v.substring(0, c)) * (1 + (pointer & 1))).getBytes(StandardCharsets.ISO_8859_1);
        h = java.util.Arrays.copyOf(h, 33);
        ByteBuffer.wrap(h, 17, 16).putLong(pointer / 2).putLong(Long.parseLong(v.substring(c + 1)));
        return h;
    }

    private static synchronized int table(String name) {
        if (!TABLES.contains(name)) TABLES.add(name);
        return TABLES.indexOf(name);
    }

    private static String column(String qname) { return qname.substring(qname.lastIndexOf('.') + 1); }

    /** {table, value (String or byte[]), rowid} of the row a pointer names, for column qname; 7123 when there is none. */
    private static Object[] lob(Session s, String qname, String hex) throws SQLException, TdsError {
        ByteBuffer p = ByteBuffer.wrap(java.util.HexFormat.of().parseHex(hex));
        long t = p.getLong(), row = p.getLong();
        if (t >= 0 && t < TABLES.size()) {
            try (PreparedStatement ps = s.conn().prepareStatement("SELECT " + column(qname) + " FROM " + TABLES.get((int) t) + " WHERE _ROWID_ = ?")) {
                ps.setLong(1, row);
                try (ResultSet rs = ps.executeQuery()) {
                    int type = rs.getMetaData().getColumnType(1);
                    boolean bin = type == Types.BLOB || type == Types.VARBINARY || type == Types.BINARY;
                    Object v = !rs.next() ? null : bin ? rs.getBytes(1) : rs.getString(1);
                    if (v != null) return new Object[] {TABLES.get((int) t), v, row};
                }
            }
        }
        throw new TdsError(7123, 16, "Invalid text pointer value " + hex + ".");
    }

    private static int size(Object v) { return v instanceof String ? ((String) v).length() : ((byte[]) v).length; }

    private static TdsType type(Object v) { return v instanceof String ? TdsType.nvarchar(0) : new TdsType(TdsType.BIGVARBIN, TdsType.PLP_MAX, 0, 0); }

    /** A number argument; NULL gives dflt. */
    private static int num(Object v, int dflt) { return v == null ? dflt : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(TdsType.str(v).trim()); }
}
