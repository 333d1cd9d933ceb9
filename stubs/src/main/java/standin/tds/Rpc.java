// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RPC requests (packet type 3): one or more calls separated by 0xFF, each by name or ProcID, with
 * typed parameters. Calls go to the procedure registry of {@link TdsServer}; the reply of each
 * call is the procedure's own tokens (results and counts on DONEINPROC), then RETURNSTATUS, one
 * RETURNVALUE per OUT parameter in order, and DONEPROC. Built in here: sp_prepare (11),
 * sp_execute (12), sp_prepexec (13), sp_unprepare (15).
 */
public final class Rpc {
    /** A procedure: writes its results into out; sets OUT values into the params and the return status. */
    @FunctionalInterface
    public interface Procedure {
        void call(Session s, Call c, TdsWriter out) throws Exception;
    }

    public static final class Param {
        public String name = "";
        public int status, type, maxLen, prec, scale;
        public Object value;

        public boolean output() { return (status & 0x01) != 0; }
    }

    public static final class Call {
        public final String name;
        public final int procId;
        public int flags, returnStatus;
        /** True for EXEC in a batch: no RETURNVALUEs are sent. */
        public boolean text;
        public final List<Param> params = new ArrayList<>();

        public Call(String name, int procId) { this.name = name; this.procId = procId; }

        public Object arg(int i) { return i < params.size() ? params.get(i).value : null; }
        public String str(int i) { Object v = arg(i); return v == null ? null : TdsType.str(v); }

        /** The parameter named name (with or without '@'), or null. */
        public Param param(String name) {
            String n = name.startsWith("@") ? name : "@" + name;
            for (Param p : params) if (p.name.equalsIgnoreCase(n)) return p;
            return null;
        }
    }

    /** A statement prepared by sp_prepare/sp_prepexec. */
    public static final class Prepared {
        PreparedStatement ps;       // prepared again from sql when the session's H2 connection changed
        final String sql;
        final List<String> decls;   // declared type of each parameter, in definition order
        final int[] order;          // definition index of each '?' in the H2 statement
        final String verb;

        Prepared(PreparedStatement ps, String sql, List<String> decls, int[] order, String verb) {
            this.ps = ps; this.sql = sql; this.decls = decls; this.order = order; this.verb = verb;
        }
    }

    static void handle(Session s, byte[] payload, TdsWriter out) throws TdsError {
        TdsReader r = new TdsReader(payload, TdsReader.skipAllHeaders(payload));
        while (r.more()) {
            invoke(s, read(r), out);
            if (r.more() && r.peek() == 0xFF) r.u8();   // batch separator
        }
    }

    private static Call read(TdsReader r) throws TdsError {
        try {
            int n = r.u16();
            Call c = n == 0xFFFF ? new Call(null, r.u16()) : new Call(r.ucs2(n), 0);
            c.flags = r.u16();
            while (r.more() && r.peek() != 0xFF) {
                Param p = new Param();
                p.name = r.bVarchar();
                p.status = r.u8();
                TdsType.read(r, p);
                c.params.add(p);
            }
            return c;
        } catch (RuntimeException e) {
            throw new TdsError(8009, 16, "The incoming RPC protocol stream is incorrect: " + e);
        }
    }

    /** Runs one call through the registry and writes its reply (RPC and EXEC both come here). */
    public static void invoke(Session s, Call c, TdsWriter out) {
        long mark = out.mark();
        try {
            Procedure p = c.name != null ? s.server.procedure(c.name) : s.server.procedure(c.procId);
            if (p == null) throw new TdsError(2812, 62, 16, "Could not find stored procedure '" + (c.name != null ? c.name : "#" + c.procId) + "'.");
            p.call(s, c, out);
            out.returnStatus(c.returnStatus);
            if (!c.text) {
                for (int i = 0; i < c.params.size(); i++) {
                    Param q = c.params.get(i);
                    if (q.output()) out.returnValue(i, q.name, TdsType.forParam(q), q.value);
                }
            }
            out.done(TdsWriter.DONEPROC, 0, 0, 0);
        } catch (TdsError e) {
            s.fail(e, out, mark, TdsWriter.DONEPROC);
        } catch (SQLException e) {
            s.fail(TdsError.of(e), out, mark, TdsWriter.DONEPROC);
        } catch (Exception e) {
            s.fail(new TdsError(50000, 16, e.toString()), out, mark, TdsWriter.DONEPROC);
        }
    }

    // ---- sp_prepare / sp_execute / sp_prepexec ----

    static void installDefaults(TdsServer server) {
        server.registerProcedure("sp_prepare", 11, (s, c, out) -> c.params.get(0).value = prepare(s, c.str(1), c.str(2)));
        server.registerProcedure("sp_execute", 12, (s, c, out) -> execute(s, prepared(s, c.arg(0)), c.params.subList(1, c.params.size()), out));
        server.registerProcedure("sp_prepexec", 13, (s, c, out) -> {
            int h = prepare(s, c.str(1), c.str(2));
            c.params.get(0).value = h;
            execute(s, s.prepared.get(h), c.params.subList(3, c.params.size()), out);
        });
        server.registerProcedure("sp_unprepare", 15, (s, c, out) -> {
            Prepared p = s.prepared.remove(handleOf(c.arg(0)));
            if (p != null) p.ps.close();
        });
    }

    private static int handleOf(Object v) { return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(TdsType.str(v).trim()); }

    private static Prepared prepared(Session s, Object handle) throws TdsError {
        Prepared p = handle == null ? null : s.prepared.get(handleOf(handle));
        if (p == null) throw new TdsError(8179, 16, "Could not find prepared statement with handle " + handle + ".");
        return p;
    }

    private static final Pattern DEF = Pattern.compile("\\s*(@\\w+)\\s+(\\w+(?:\\s*\\([^)]*\\))?)(?:\\s+(?:OUTPUT|OUT))?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MARKER = Pattern.compile("'(?:[^']|'')*'|\\[[^\\]]*\\]|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/|(@\\w+)", Pattern.DOTALL);

    /**
     * Prepares sql ("... @P0 ... @P1") with its definitions ("@P0 nvarchar(4000),@P1 int"): each
     * defined @name outside quotes becomes '?'. Returns the new handle.
     */
    static int prepare(Session s, String defs, String sql) throws SQLException, TdsError {
        if (sql == null) throw new TdsError(8144, 16, "sp_prepare: no statement");
        List<String> decls = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        if (defs != null && !defs.isBlank()) {
            for (String d : defs.split(",(?![^(]*\\))")) {
                Matcher m = DEF.matcher(d);
                if (!m.matches()) throw new TdsError(102, 16, "Incorrect syntax near '" + d.trim() + "'.");
                index.put(m.group(1).toUpperCase(), decls.size());
                decls.add(m.group(2));
            }
        }
        StringBuilder b = new StringBuilder();
        List<Integer> order = new ArrayList<>();
        Matcher m = MARKER.matcher(sql);
        int last = 0;
        while (m.find()) {
            Integer k = m.group(1) == null ? null : index.get(m.group(1).toUpperCase());
            if (k == null) continue;
            b.append(sql, last, m.start()).append('?');
            order.add(k);
            last = m.end();
        }
        String h2sql = b.append(sql.substring(last)).toString().trim();
        PreparedStatement ps = s.conn().prepareStatement(h2sql);
        int handle = s.nextHandle++;
        s.prepared.put(handle, new Prepared(ps, h2sql, decls, order.stream().mapToInt(Integer::intValue).toArray(), Session.verb(h2sql)));
        return handle;
    }

    /** Runs a prepared statement with values coerced to the declared types; results on DONEINPROC. */
    static void execute(Session s, Prepared p, List<Param> values, TdsWriter out) throws SQLException, TdsError {
        if (values.size() < p.decls.size())
            throw new TdsError(201, 16, "The prepared statement expects " + p.decls.size() + " parameters, " + values.size() + " were supplied.");
        if (p.ps.getConnection() != s.conn()) {   // USE, or an XA branch (XaBranches) swapped the H2 connections
            p.ps.close();
            p.ps = s.conn().prepareStatement(p.sql);
        }
        for (int k = 0; k < p.order.length; k++) {
            int d = p.order[k];
            p.ps.setObject(k + 1, TdsType.coerce(values.get(d).value, p.decls.get(d)));
        }
        s.startImplicit();
        p.ps.setMaxRows(s.rowcount);
        s.running = p.ps;
        try {
            s.emitResults(p.ps, p.ps.execute(), p.verb, out, TdsWriter.DONEINPROC);
        } finally {
            s.running = null;
        }
    }
}
