// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * API server cursors (the driver's selectMethod=cursor, scrollable and updatable result sets):
 * sp_cursoropen, sp_cursorfetch (FIRST 1, NEXT 2, PREV 4, LAST 8, ABSOLUTE 16, RELATIVE 32 and
 * FETCH_INFO 256), sp_cursor (ProcID 1: positioned UPDATE 0x01, DELETE 0x02, INSERT 0x04) and
 * sp_cursorclose, by RPC or as the batch text "sp_cursorclose id" (the EXEC idiom of SqlBatch).
 *
 * <p>Every cursor is STATIC, whatever scroll option is asked for: the SELECT is materialised when
 * the cursor opens, and KEYSET or DYNAMIC sensitivity to other changes is not emulated. Each row
 * keeps its H2 _ROWID_ (the primary key itself for a single-column numeric key); the base table is
 * the first name after FROM. Positioned changes run on that table with parameterised SQL, and an
 * update is also applied to the materialised row, so the cursor shows its own updates. The
 * cursor's columns end with the hidden ROWSTAT column (1 fetched, 2 deleted through the cursor),
 * which the driver leaves out of its column count. A cursor opened READ_ONLY (ccopt 1), or over a
 * SELECT that cannot carry _ROWID_ (a join, DISTINCT, ...), refuses changes (16929).
 */
final class Cursors {
    private static final Pattern SELECT = Pattern.compile("\\s*SELECT\\s+(?:TOP\\s+\\d+\\s+)?", Pattern.CASE_INSENSITIVE);
    private static final String NAME = "(?:\\[[^\\]]+\\]|\"[^\"]+\"|[\\w#$]+)";
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)", Pattern.CASE_INSENSITIVE);
    private static final AtomicInteger IDS = new AtomicInteger(180150000);

    private static final class Cursor {
        final List<TdsType> cols = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();
        final List<Object> keys = new ArrayList<>();
        String table;
        boolean updatable;
        int pos, n;   // first row (1-based) of the last fetch block: 0 before the first row, size + 1 after the last; rows in it
    }

    static void install(TdsServer server) {
        server.registerProcedure("sp_cursoropen", 2, Cursors::open);
        server.registerProcedure("sp_cursorfetch", 7, Cursors::fetch);
        server.registerProcedure("sp_cursor", 1, Cursors::change);
        server.registerProcedure("sp_cursorclose", 9, (s, c, out) -> cursors(s).values().remove(cursor(s, c)));
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Cursor> cursors(Session s) {
        return (Map<Integer, Cursor>) s.ext.computeIfAbsent("cursors", k -> new HashMap<Integer, Cursor>());
    }

    private static int num(Rpc.Call c, int i) { return c.arg(i) instanceof Number ? ((Number) c.arg(i)).intValue() : 0; }

    private static Cursor cursor(Session s, Rpc.Call c) throws TdsError {
        Cursor k = cursors(s).get(num(c, 0));
        if (k == null) throw new TdsError(16916, 16, "A cursor with the name '" + c.arg(0) + "' does not exist.");
        return k;
    }

    /** sp_cursoropen(OUT cursor, stmt, scrollopt, ccopt, OUT rowcount): COLMETADATA without rows. */
    private static void open(Session s, Rpc.Call c, TdsWriter out) throws SQLException, TdsError {
        String sql = c.str(1);
        Cursor k = new Cursor();
        Matcher from = FROM.matcher(sql), select = SELECT.matcher(sql);
        k.table = from.find() ? from.group(1) : null;
        s.startImplicit();
        try (Statement st = s.conn().createStatement()) {
            st.setMaxRows(s.rowcount);
            ResultSet rs = null;
            if (k.table != null && select.lookingAt()) {
                try {
                    rs = st.executeQuery(sql.substring(0, select.end()) + "_ROWID_, " + sql.substring(select.end()));
                    k.updatable = true;
                } catch (SQLException e) {
                    // no row keys: the cursor is read-only
                }
            }
            if (rs == null) rs = st.executeQuery(sql);
            int skip = k.updatable ? 1 : 0;
            k.updatable &= num(c, 3) != 1;   // ccopt READ_ONLY
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1 + skip; i <= md.getColumnCount(); i++) k.cols.add(TdsType.of(md, i));
            TdsType rowstat = TdsType.intN(4).named("ROWSTAT");
            rowstat.flags = 0x2000;   // hidden
            k.cols.add(rowstat);
            while (rs.next()) {
                Object[] r = new Object[k.cols.size()];
                r[r.length - 1] = 1;   // ROWSTAT: fetched
                for (int i = 0; i < r.length - 1; i++) r[i] = k.cols.get(i).fetch(rs, i + 1 + skip);
                k.rows.add(r);
                k.keys.add(skip == 1 ? rs.getObject(1) : null);
            }
            rs.close();
        }
        int id = IDS.incrementAndGet();
        cursors(s).put(id, k);
        out.colMetadata(k.cols);
        out.done(TdsWriter.DONEINPROC, 0, 0, 0);
        c.params.get(0).value = id;
        if (c.params.size() > 4) c.params.get(4).value = k.rows.size();
    }

    /** sp_cursorfetch(cursor, fetchtype, rownum, nrows): the block as a result; 256 sets OUT position and row count. */
    private static void fetch(Session s, Rpc.Call c, TdsWriter out) throws TdsError {
        Cursor k = cursor(s, c);
        int type = num(c, 1), row = num(c, 2), nrows = num(c, 3), total = k.rows.size(), start;
        if (type == 256) {
            c.params.get(2).value = k.pos > total ? -1 : k.pos;
            c.params.get(3).value = total;
            return;
        }
        switch (type) {
            case 1: start = 1; break;
            case 2: start = k.pos == 0 ? 1 : k.pos + k.n; break;
            case 4: start = k.pos <= 1 ? 0 : Math.max(1, k.pos - nrows); break;
            case 8: start = Math.max(1, total - nrows + 1); break;
            case 16: start = row >= 0 ? row : total + row + 1; break;
            case 32: start = k.pos == 0 && row > 0 ? row : k.pos + row; break;
            default: throw new TdsError(16902, 16, "sp_cursorfetch: The value of the parameter 'fetchtype' is invalid.");
        }
        k.pos = Math.max(0, Math.min(start, total + 1));
        List<Object[]> block = k.pos == 0 ? List.of() : k.rows.subList(k.pos - 1, Math.min(total, k.pos - 1 + Math.max(0, nrows)));
        k.n = block.size();
        out.result(k.cols, block, TdsWriter.DONEINPROC);
    }

    /** sp_cursor(cursor, optype, rownum, table, @column values...): the change on the base table. */
    private static void change(Session s, Rpc.Call c, TdsWriter out) throws SQLException, TdsError {
        Cursor k = cursor(s, c);
        if (!k.updatable) throw new TdsError(16929, 16, "The cursor is READ ONLY.");
        int op = num(c, 1), at = num(c, 2) - 1;
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Rpc.Param p : c.params.subList(Math.min(4, c.params.size()), c.params.size())) {
            if (p.name.isEmpty()) continue;
            names.add('"' + p.name.substring(1) + '"');
            values.add(p.value);
        }
        String sql;
        if ((op & 4) != 0) {
            sql = names.isEmpty() ? "INSERT INTO " + k.table + " DEFAULT VALUES"
                    : "INSERT INTO " + k.table + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)";
        } else {
            if (at < 0 || at >= k.n) throw new TdsError(16931, 16, "There is no row " + (at + 1) + " in the current fetch buffer of the cursor.");
            if ((op & 1) != 0 && names.isEmpty()) throw new TdsError(16933, 16, "The cursor update has no column values.");
            values.add(k.keys.get(k.pos - 1 + at));
            sql = (op & 1) != 0 ? "UPDATE " + k.table + " SET " + String.join(" = ?, ", names) + " = ? WHERE _ROWID_ = ?"
                    : "DELETE FROM " + k.table + " WHERE _ROWID_ = ?";
        }
        s.startImplicit();
        try (PreparedStatement ps = s.conn().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            out.done(TdsWriter.DONEINPROC, TdsWriter.COUNT, Session.curCmd(Session.verb(sql)), ps.executeUpdate());
        }
        if ((op & 3) != 0) {
            Object[] r = k.rows.get(k.pos - 1 + at);
            if ((op & 2) != 0) r[r.length - 1] = 2;   // ROWSTAT: deleted
            for (int i = 0; i < names.size(); i++)
                for (int j = 0; j < r.length; j++)
                    if (('"' + k.cols.get(j).name + '"').equalsIgnoreCase(names.get(i))) r[j] = values.get(i);
        }
    }
}
