// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL batch (packet type 1). The text is read statement by statement: at each position the idiom
 * table is tried first (the driver's own fixed T-SQL: SET options, IF @@TRANCOUNT ... TRAN, SAVE /
 * ROLLBACK TRAN x, use db, SELECT @@IDENTITY / system_user, EXEC of a registered procedure);
 * anything else runs on H2 up to the next top-level ';' or the next driver-appended
 * SET ROWCOUNT / SET TEXTSIZE / SET FMTONLY / IF @@TRANCOUNT.
 */
public final class SqlBatch {
    /** Handles the text matched at a statement start; returns where to go on, or -1 to decline. */
    @FunctionalInterface
    public interface Idiom {
        int apply(Session s, String sql, Matcher m, TdsWriter out) throws Exception;
    }

    record Entry(Pattern pattern, Idiom idiom) {}

    static Entry entry(String regex, Idiom idiom) {
        return new Entry(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL), idiom);
    }

    private static final Pattern STOP = Pattern.compile("(SET\\s+(ROWCOUNT|TEXTSIZE|FMTONLY)|IF\\s+@@TRANCOUNT)\\b", Pattern.CASE_INSENSITIVE);
    private static final String NOT_A_NAME = "(?!(?:IF|SET|BEGIN|COMMIT|ROLLBACK|SAVE|SELECT|INSERT|UPDATE|DELETE|EXEC|EXECUTE|USE|WITH|DECLARE|CREATE|DROP|ALTER)\\b)";

    static void handle(Session s, byte[] payload, TdsWriter out) {
        int at = TdsReader.skipAllHeaders(payload);
        run(s, new String(payload, at, payload.length - at, StandardCharsets.UTF_16LE), out);
    }

    /** Runs a whole batch text. */
    public static void run(Session s, String sql, TdsWriter out) {
        int n = sql.length(), pos = 0;
        while ((pos = skipBlank(sql, pos)) < n) {
            int next = -1;
            for (Entry e : s.server.idioms()) {
                Matcher m = e.pattern.matcher(sql).region(pos, n).useTransparentBounds(true).useAnchoringBounds(false);
                if (!m.lookingAt()) continue;
                long mark = out.mark();
                try {
                    next = e.idiom.apply(s, sql, m, out);
                } catch (TdsError x) {
                    s.fail(x, out, mark, TdsWriter.DONE);
                    // Here any statement that fails is replaced by its error and the batch goes on
                    // at the next statement, whereas in SQL Server some errors abort the rest of
                    // the batch.
                    next = statementEnd(sql, m.end());
                } catch (SQLException x) {
                    s.fail(TdsError.of(x), out, mark, TdsWriter.DONE);
                    next = statementEnd(sql, m.end());
                } catch (Exception x) {
                    s.fail(new TdsError(50000, 16, x.toString()), out, mark, TdsWriter.DONE);
                    next = statementEnd(sql, m.end());
                }
                if (next >= 0) break;
            }
            if (next < 0) {
                next = statementEnd(sql, pos);
                s.executeSql(sql.substring(pos, next).trim(), out);
            }
            pos = Math.max(next, pos + 1);
        }
    }

    private static int skipBlank(String sql, int i) {
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c) || c == ';') i++;
            else if (sql.startsWith("--", i)) { int e = sql.indexOf('\n', i); i = e < 0 ? sql.length() : e + 1; }
            else if (sql.startsWith("/*", i)) { int e = sql.indexOf("*/", i + 2); i = e < 0 ? sql.length() : e + 2; }
            else break;
        }
        return i;
    }

    /** End of the statement starting at from: a top-level ';' or a driver-appended SET/IF, outside quotes and comments. */
    public static int statementEnd(String sql, int from) {
        int n = sql.length();
        for (int i = from; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                for (i++; i < n; i++) {
                    if (sql.charAt(i) != close) continue;
                    if (i + 1 < n && sql.charAt(i + 1) == close) i++;
                    else break;
                }
            } else if (sql.startsWith("--", i)) {
                int e = sql.indexOf('\n', i);
                i = e < 0 ? n : e;
            } else if (sql.startsWith("/*", i)) {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 1;
            } else if (c == ';') {
                return i;
            } else if (Character.isWhitespace(c) && STOP.matcher(sql).region(i + 1, n).lookingAt()) {
                return i;
            }
        }
        return n;
    }

    private static String unquote(String name) {
        String t = name.trim();
        if (t.length() > 1 && (t.charAt(0) == '[' || t.charAt(0) == '"')) t = t.substring(1, t.length() - 1);
        return t;
    }

    // ---- the driver's fixed batches ----

    static void installDefaults(TdsServer server) {
        // registerIdiom puts each new idiom first, so the most general ones are registered first
        server.registerIdiom("(?:(EXEC|EXECUTE)\\s+)?(?:@\\w+\\s*=\\s*)?([\\w#]+(?:\\s*\\.\\s*[\\w#]*)*|\\[[^\\]]+\\](?:\\.\\[?[\\w#]*\\]?)*)", SqlBatch::exec);
        server.registerIdiom("SELECT\\s+(@@IDENTITY|@@TRANCOUNT|@@SPID|@@VERSION|@@SERVERNAME|SYSTEM_USER|SUSER_SNAME\\s*\\(\\s*\\)|DB_NAME\\s*\\(\\s*\\))\\s*(?=;|\\z|SET\\s|IF\\s)", SqlBatch::systemValue);
        server.registerIdiom("USE\\s+(\\[[^\\]]+\\]|\"[^\"]+\"|\\w+)", (s, sql, m, out) -> {
            String name = s.server.databaseName(unquote(m.group(1)));
            if (name == null) throw new TdsError(911, 16, "Database '" + unquote(m.group(1)) + "' does not exist. Make sure that the name is entered correctly.");
            String old = s.database;
            s.useDatabase(name);
            out.envChange(1, name, old);
            return m.end();
        });
        server.registerIdiom("(BEGIN|COMMIT|ROLLBACK|SAVE)\\b(\\s+(?:TRAN|TRANSACTION|WORK)\\b)?(?:\\s+" + NOT_A_NAME + "(\\[[^\\]]+\\]|[\\w@#$]+))?", (s, sql, m, out) -> {
            String verb = m.group(1).toUpperCase(), name = m.group(3) == null ? null : unquote(m.group(3));
            if (m.group(2) == null && (verb.equals("BEGIN") || verb.equals("SAVE"))) return -1;  // BEGIN ... END block
            switch (verb) {
                case "BEGIN": s.begin(); break;
                case "COMMIT": s.commit(); break;
                case "ROLLBACK": s.rollback(name); break;
                default:
                    if (name == null) throw new TdsError(102, 16, "Incorrect syntax near 'TRAN'.");
                    s.save(name);
            }
            return m.end();
        });
        server.registerIdiom("IF\\s+@@TRANCOUNT\\s*(>=|<>|!=|>|=)\\s*0\\s+(BEGIN|COMMIT|ROLLBACK)\\s+TRAN(?:SACTION)?\\b", (s, sql, m, out) -> {
            String op = m.group(1);
            boolean yes = op.equals("=") ? s.trancount == 0 : op.equals(">=") || s.trancount > 0;
            if (yes) {
                switch (m.group(2).toUpperCase()) {
                    case "BEGIN": s.begin(); break;
                    case "COMMIT": s.commit(); break;
                    default: s.rollback(null);
                }
            }
            return m.end();
        });
        server.registerIdiom("SET\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s+(ON|OFF)\\b", (s, sql, m, out) -> {
            boolean on = m.group(2).equalsIgnoreCase("ON");
            for (String opt : m.group(1).split("\\s*,\\s*")) {
                switch (opt.toUpperCase()) {
                    case "IMPLICIT_TRANSACTIONS": s.setImplicitTransactions(on); break;
                    case "FMTONLY": s.fmtonly = on; break;
                    case "NOCOUNT": s.nocount = on; break;
                    // Every other option is accepted and ignored in this stub, unlike SQL Server,
                    // where settings such as XACT_ABORT or ANSI_NULLS change how later statements
                    // run.
                    default: break; // ANSI_*, QUOTED_IDENTIFIER, CURSOR_CLOSE_ON_COMMIT, XACT_ABORT, ...: accepted
                }
            }
            return m.end();
        });
        // LANGUAGE and DATEFORMAT are accepted and ignored here, whereas SQL Server changes the
        // session language and how date strings are read.
        server.registerIdiom("SET\\s+(LANGUAGE|DATEFORMAT)\\s+[\\w\\[\\]']+", (s, sql, m, out) -> m.end());
        server.registerIdiom("SET\\s+(TEXTSIZE|ROWCOUNT|LOCK_TIMEOUT|DATEFIRST|DEADLOCK_PRIORITY)\\s+(-?\\d+)\\b", (s, sql, m, out) -> {
            long v = Long.parseLong(m.group(2));
            switch (m.group(1).toUpperCase()) {
                case "TEXTSIZE": s.textsize = v; break;
                case "ROWCOUNT": s.rowcount = (int) Math.max(0, Math.min(v, Integer.MAX_VALUE)); break;
                case "LOCK_TIMEOUT": s.setLockTimeout((int) Math.max(-1, Math.min(v, Integer.MAX_VALUE))); break;
                // DATEFIRST and DEADLOCK_PRIORITY are parsed but ignored in this stub, while SQL
                // Server applies them to the session.
                default: break;
            }
            return m.end();
        });
        server.registerIdiom("SET\\s+TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE|SNAPSHOT)\\b", (s, sql, m, out) -> {
            String level = m.group(1).toUpperCase().replaceAll("\\s+", " ");
            s.setIsolation(level.equals("READ UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
                    : level.equals("READ COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
                    : level.equals("REPEATABLE READ") ? Connection.TRANSACTION_REPEATABLE_READ
                    : level.equals("SERIALIZABLE") ? Connection.TRANSACTION_SERIALIZABLE
                    : 6 /* H2's SNAPSHOT */);
            return m.end();
        });
    }

    /** SELECT @@IDENTITY, system_user and kin: a one-row result the stand-in makes from its own state. */
    private static int systemValue(Session s, String sql, Matcher m, TdsWriter out) throws SQLException, TdsError {
        String what = m.group(1).toUpperCase().replaceAll("\\s+", "");
        TdsType t;
        Object v;
        switch (what) {
            case "@@IDENTITY": {
                t = TdsType.decimal(38, 0);
                // @@IDENTITY is answered here with H2's SCOPE_IDENTITY(), while in SQL Server
                // @@IDENTITY also reports identity values made in other scopes of the session,
                // such as triggers.
                try (Statement st = s.conn().createStatement(); ResultSet rs = st.executeQuery("SELECT SCOPE_IDENTITY()")) {
                    v = rs.next() ? rs.getBigDecimal(1) : null;
                }
                break;
            }
            case "@@TRANCOUNT": t = TdsType.intN(4); v = s.trancount; break;
            case "@@SPID": t = TdsType.intN(2); v = s.spid; break;
            // The version text is fixed here, unlike SQL Server, which reports its own build and
            // platform.
            case "@@VERSION": t = TdsType.nvarchar(300); v = "Microsoft SQL Server 2022 (16.0.1000) - stand-in for the JSQLConnect driver tests (H2 " + org.h2.engine.Constants.VERSION + ")"; break;
            case "@@SERVERNAME": t = TdsType.nvarchar(128); v = TdsWriter.SERVER_NAME; break;
            case "DB_NAME()": t = TdsType.nvarchar(128); v = s.database; break;
            default: t = TdsType.nvarchar(128); v = s.user; break;
        }
        List<TdsType> cols = List.of(t);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {v});
        out.result(cols, rows, TdsWriter.DONE);
        return m.end();
    }

    /** EXEC name args (or a bare registered procedure name): literal arguments, then the registry. */
    private static int exec(Session s, String sql, Matcher m, TdsWriter out) throws TdsError {
        String name = m.group(2).replaceAll("\\s+", "");
        boolean registered = s.server.procedure(name) != null;
        if (!registered && m.group(1) == null) return -1;  // not an EXEC: plain SQL for H2
        int end = statementEnd(sql, m.end());
        if (!registered) throw new TdsError(2812, 62, 16, "Could not find stored procedure '" + name + "'.");
        Rpc.Call call = new Rpc.Call(name, 0);
        call.text = true;
        for (String arg : splitArgs(sql.substring(m.end(), end))) call.params.add(literal(arg));
        Rpc.invoke(s, call, out);
        return end;
    }

    static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') { args.add(text.substring(start, i)); start = i + 1; }
        }
        if (!text.substring(start).isBlank() || !args.isEmpty()) args.add(text.substring(start));
        return args;
    }

    private static final Pattern ARG = Pattern.compile("\\s*(?:(@\\w+)\\s*=\\s*)?(.*?)(?:\\s+(OUTPUT|OUT))?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** One literal EXEC argument: NULL, N'..', '..', 0x.., a number, or a bare word (as text). */
    static Rpc.Param literal(String arg) {
        Matcher m = ARG.matcher(arg);
        m.matches();
        Rpc.Param p = new Rpc.Param();
        p.name = m.group(1) == null ? "" : m.group(1);
        p.status = m.group(3) == null ? 0 : 1;
        String v = m.group(2);
        p.type = TdsType.NVARCHAR;
        p.maxLen = 8000;
        if (v.equalsIgnoreCase("NULL") || v.equalsIgnoreCase("DEFAULT") || v.isEmpty()) {
            p.value = null;
        } else if (v.matches("(?s)[Nn]?'.*'")) {
            p.value = v.substring(v.indexOf('\'') + 1, v.length() - 1).replace("''", "'");
        } else if (v.matches("0[xX][0-9a-fA-F]*")) {
            String h = v.substring(2);
            byte[] b = new byte[h.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            p.type = TdsType.BIGVARBIN;
            p.value = b;
        } else if (v.matches("[-+]?\\d+")) {
            p.type = TdsType.INTN;
            p.maxLen = 8;
            p.value = Long.parseLong(v);
        } else if (v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            BigDecimal bd = new BigDecimal(v);
            p.type = TdsType.DECIMALN;
            p.prec = 38;
            p.scale = Math.max(0, bd.scale());
            p.value = bd;
        } else {
            // An @variable argument also lands here and is passed as its own text, whereas SQL
            // Server passes the variable's value.
            p.value = v;
        }
        return p;
    }
}
