// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User stored procedures, kept per database: {@code CREATE PROCEDURE name @p type [OUTPUT], ... AS
 * body} and {@code DROP PROCEDURE [IF EXISTS] name}. The body (optionally inside BEGIN ... END) is
 * a list of statements ended by ';': {@code SET @p = expr}, {@code RETURN [expr]}, and any other
 * statement, which runs on H2 with the parameters bound as JDBC parameters. Called by RPC by name
 * and by EXEC in a batch; results and counts go out on DONEINPROC, the framework ({@link Rpc#invoke})
 * then writes RETURNSTATUS, the RETURNVALUEs and DONEPROC. Statements after an error do not run.
 */
public final class Procedures {
    /** A declared parameter: name with '@', declared type, OUTPUT flag. */
    public record Param(String name, String type, boolean output) {}

    /** A procedure: name as created, parameters in order, body statements. */
    public record Proc(String name, List<Param> params, List<String> body) {}

    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "(?:[\\w#]+|\\[[^\\]]+\\])(?:\\s*\\.\\s*(?:[\\w#]*|\\[[^\\]]+\\]))*";
    private static final Pattern CREATE = Pattern.compile("\\s*CREATE\\s+PROC(?:EDURE)?\\s+(" + NAME + ")\\s*(.*?)\\s+AS\\b(.*)", F);
    private static final Pattern DROP = Pattern.compile("DROP\\s+PROC(?:EDURE)?\\s+(IF\\s+EXISTS\\s+)?(" + NAME + "(?:\\s*,\\s*" + NAME + ")*)", F);
    private static final Pattern PARAM = Pattern.compile("\\s*(@\\w+)\\s+(\\w+(?:\\s*\\([^)]*\\))?)(\\s+(?:OUT|OUTPUT))?\\s*", F);
    private static final Pattern BLOCK = Pattern.compile("\\s*BEGIN\\b(.*)\\bEND\\s*;?\\s*", F);
    private static final Pattern SET = Pattern.compile("SET\\s+(@\\w+)\\s*=(.*)", F);
    private static final Pattern RETURN = Pattern.compile("RETURN\\b(.*)", F);
    private static final Pattern VAR = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\[[^\\]]*\\]|--[^\\n]*|/\\*.*?\\*/|(@\\w+)", Pattern.DOTALL);

    private final TdsServer server;
    private final Map<String, Map<String, Proc>> byDatabase = new ConcurrentHashMap<>();

    private Procedures(TdsServer server) { this.server = server; }

    static Procedures install(TdsServer server) {
        Procedures p = new Procedures(server);
        server.registerIdiom("CREATE\\s+PROC(?:EDURE)?\\b", (s, sql, m, out) -> {
            p.create(s.database, sql.substring(m.start()));
            out.done(TdsWriter.DONE, 0, 0, 0);
            return sql.length();   // the body runs to the end of the batch
        });
        server.registerIdiom(DROP.pattern(), (s, sql, m, out) -> {
            p.drop(s.database, m.group(2), m.group(1) != null);
            out.done(TdsWriter.DONE, 0, 0, 0);
            return m.end();
        });
        return p;
    }

    /** The procedures of database db in name order (read by the catalog procedures). */
    public List<Proc> list(String db) {
        return new ArrayList<>(new TreeMap<>(byDatabase.getOrDefault(db, Map.of())).values());
    }

    void create(String db, String sql) throws TdsError {
        Matcher m = CREATE.matcher(sql);
        if (!m.matches()) throw new TdsError(102, 16, "Incorrect syntax near 'PROCEDURE'.");
        String name = TdsServer.procKey(m.group(1));
        List<Param> params = new ArrayList<>();
        String decls = m.group(2).replaceAll("(?s)^\\((.*)\\)$", "$1");
        for (String d : decls.isBlank() ? new String[0] : decls.split(",(?![^(]*\\))")) {
            Matcher p = PARAM.matcher(d);
            if (!p.matches()) throw new TdsError(102, 16, "Incorrect syntax near '" + d.trim() + "'.");
            params.add(new Param(p.group(1), p.group(2), p.group(3) != null));
        }
        String body = m.group(3);
        Matcher b = BLOCK.matcher(body);
        if (b.matches()) body = b.group(1);
        List<String> statements = new ArrayList<>();
        for (int pos = 0; pos < body.length(); ) {
            int end = SqlBatch.statementEnd(body, pos);
            if (!body.substring(pos, end).isBlank()) statements.add(body.substring(pos, end).trim());
            pos = end + 1;
        }
        Map<String, Proc> procs = byDatabase.computeIfAbsent(db, k -> new ConcurrentHashMap<>());
        if (procs.putIfAbsent(name, new Proc(m.group(1).replaceAll("[\\[\\]\\s]", ""), params, statements)) != null)
            throw new TdsError(2714, 16, "There is already an object named '" + m.group(1) + "' in the database.");
        server.registerProcedure(name, 0, this::call);
    }

    void drop(String db, String names, boolean ifExists) throws TdsError {
        for (String n : names.split(",(?![^\\[]*\\])")) {
            Map<String, Proc> procs = byDatabase.get(db);
            if ((procs == null || procs.remove(TdsServer.procKey(n)) == null) && !ifExists)
                throw new TdsError(3701, 11, "Cannot drop the procedure '" + n.trim() + "', because it does not exist or you do not have permission.");
        }
    }

    /** Runs a T-SQL script in master (batches separated by GO lines), as {@code TdsServer -init} does. */
    public void runScript(Path file) throws IOException, SQLException, TdsError {
        try (Connection c = server.openH2("master"); Statement st = c.createStatement()) {
            for (String batch : Files.readString(file).replaceAll("(?m)^\\s*--.*$", "").split("(?im)^\\s*GO\\s*$")) {
                Matcher d = DROP.matcher(batch.trim());
                if (CREATE.matcher(batch).lookingAt()) create("master", batch);
                else if (d.matches()) drop("master", d.group(2), d.group(1) != null);
                else for (int pos = 0; pos < batch.length(); pos = SqlBatch.statementEnd(batch, pos) + 1) {
                    String sql = batch.substring(pos, SqlBatch.statementEnd(batch, pos));
                    if (!sql.isBlank()) st.execute(sql);
                }
            }
        }
    }

    /** The registry entry point: finds the procedure in the named or current database and runs it. */
    private void call(Session s, Rpc.Call c, TdsWriter out) throws Exception {
        String[] parts = c.name.replaceAll("[\\[\\]\\s]", "").split("\\.");
        String db = parts.length == 3 && !parts[0].isEmpty() ? s.server.databaseName(parts[0]) : s.database;
        Proc p = byDatabase.getOrDefault(db == null ? "" : db, Map.of()).get(TdsServer.procKey(c.name));
        if (p == null) throw new TdsError(2812, 62, 16, "Could not find stored procedure '" + c.name + "'.");
        Map<String, Object> vars = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        Map<Param, Rpc.Param> bound = new HashMap<>();
        int next = 0;
        for (Rpc.Param q : c.params) {
            Param d = null;
            if (q.name.isEmpty()) d = next < p.params.size() ? p.params.get(next++) : null;
            else for (Param x : p.params) if (x.name.equalsIgnoreCase(q.name)) d = x;
            if (d == null) throw new TdsError(8144, 16, "Procedure or function " + p.name + " has too many arguments specified, or " + q.name + " is not a parameter.");
            bound.put(d, q);
        }
        for (Param d : p.params) {
            if (!bound.containsKey(d)) throw new TdsError(201, 4, 16, "Procedure or function '" + p.name + "' expects parameter '" + d.name + "', which was not supplied.");
            vars.put(d.name.toUpperCase(), TdsType.coerce(bound.get(d).value, d.type));
            types.put(d.name.toUpperCase(), d.type);
        }
        for (String st : p.body) {
            if (s.cancelled()) throw new TdsError(3617, 16, "Query cancelled");
            Matcher m;
            if ((m = SET.matcher(st)).matches()) {
                String v = m.group(1).toUpperCase();
                if (!types.containsKey(v)) throw new TdsError(137, 15, "Must declare the scalar variable \"" + m.group(1) + "\".");
                vars.put(v, TdsType.coerce(scalar(s, m.group(2), vars, types), types.get(v)));
            } else if ((m = RETURN.matcher(st)).matches()) {
                if (!m.group(1).isBlank()) c.returnStatus = (Integer) TdsType.coerce(scalar(s, m.group(1), vars, types), "int");
                break;
            } else {
                try (PreparedStatement ps = bind(s, st, vars, types)) {
                    s.startImplicit();
                    ps.setMaxRows(s.rowcount);
                    s.running = ps;
                    s.emitResults(ps, ps.execute(), Session.verb(st), out, TdsWriter.DONEINPROC);
                } finally {
                    s.running = null;
                }
            }
        }
        for (Map.Entry<Param, Rpc.Param> e : bound.entrySet()) {
            if (!e.getValue().output() || !e.getKey().output) continue;
            e.getValue().value = vars.get(e.getKey().name.toUpperCase());
            if (e.getValue().name.isEmpty()) e.getValue().name = e.getKey().name;
        }
    }

    private static Object scalar(Session s, String expr, Map<String, Object> vars, Map<String, String> types) throws SQLException, TdsError {
        try (PreparedStatement ps = bind(s, "SELECT " + expr.trim(), vars, types); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Prepares sql on H2 with each @parameter outside quotes as a typed JDBC parameter. */
    private static PreparedStatement bind(Session s, String sql, Map<String, Object> vars, Map<String, String> types) throws SQLException, TdsError {
        StringBuilder b = new StringBuilder();
        List<Object> values = new ArrayList<>();
        Matcher m = VAR.matcher(sql);
        int last = 0;
        while (m.find()) {
            if (m.group(1) == null) continue;
            String v = m.group(1).toUpperCase();
            if (!types.containsKey(v)) throw new TdsError(137, 15, "Must declare the scalar variable \"" + m.group(1) + "\".");
            b.append(sql, last, m.start()).append("CAST(? AS ").append(types.get(v)).append(')');
            values.add(vars.get(v));
            last = m.end();
        }
        PreparedStatement ps = s.conn().prepareStatement(b.append(sql.substring(last)).toString());
        for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
        return ps;
    }
}
