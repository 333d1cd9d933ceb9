// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bulk load (the driver's useBulkLoad batches and JSQLBulkLoad). The batch text
 * "INSERT BULK table (columns) WITH (...)" is answered with DONE and its table is remembered for
 * the session. The bulk-load message that follows (packet type 7) holds COLMETADATA, ROWs and a
 * DONE; its values are read with the metadata the client sent back and inserted into H2 with one
 * batched, parameterised INSERT, all rows or none. The reply is DONE with the row count, or ERROR
 * and DONE with the error bit. The SELECT ... WHERE 1=0 the driver sends first for the metadata
 * needs nothing here: table columns already carry the updatable flag (TdsType.of).
 */
final class BulkLoad {
    private static final String NAME = "(?:\\[[^\\]]+\\]|\"[^\"]+\"|[\\w#$]+)";

    static void install(TdsServer server) {
        server.registerIdiom("INSERT\\s+BULK\\s+(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)", (s, sql, m, out) -> {
            s.ext.put("bulk", m.group(1));
            return SqlBatch.statementEnd(sql, m.end());
        });
        server.registerPacketHandler(7, BulkLoad::load);
    }

    private static void load(Session s, byte[] p, TdsWriter out) throws TdsError, SQLException {
        String table = (String) s.ext.remove("bulk");
        TdsReader r = new TdsReader(p, 0);
        if (table == null || !r.more() || r.u8() != 0x81)
            throw new TdsError(4804, 16, "A bulk-load data stream arrived without INSERT BULK and column metadata.");
        int n = r.u16();
        byte[][] info = new byte[n][];
        boolean[] var = new boolean[n];
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            r.i32(); r.u16();   // user type, flags
            int at = r.pos, t = r.u8(), len;
            switch (t) {
                case TdsType.DATEN: len = 0; break;
                case TdsType.INTN: case TdsType.BITN: case TdsType.FLTN: case TdsType.MONEYN: case TdsType.DATETIMN:
                case TdsType.GUID: case TdsType.TIMEN: case TdsType.DATETIME2N: case TdsType.DATETIMEOFFSETN: len = 1; break;
                case TdsType.DECIMALN: case TdsType.NUMERICN: len = 3; break;
                case TdsType.BIGVARBIN: case TdsType.BIGBINARY: len = 2; break;
                case TdsType.BIGVARCHAR: case TdsType.BIGCHAR: case TdsType.NVARCHAR: case TdsType.NCHAR: len = 7; break;
                default: throw new TdsError(4816, 16, "Invalid column type from bcp client for colid " + (i + 1) + ".");
            }
            r.pos += len;
            info[i] = Arrays.copyOfRange(p, at, r.pos);
            var[i] = len == 2 || len == 7;
            names.add('"' + r.bVarchar() + '"');
        }
        List<Object[]> rows = new ArrayList<>();
        while (r.more() && r.peek() == 0xD1) {
            r.u8();
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = value(r, info[i], var[i]);
            rows.add(row);
        }
        s.startImplicit();
        Connection c = s.conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        Savepoint sp = c.setSavepoint();
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(n - 1) + "?)")) {
            for (Object[] row : rows) {
                for (int i = 0; i < n; i++) ps.setObject(i + 1, row[i]);
                ps.addBatch();
            }
            ps.executeBatch();
            if (auto) c.commit();
        } catch (SQLException e) {
            c.rollback(sp);
            throw e;
        } finally {
            if (auto) c.setAutoCommit(true);
        }
        out.done(TdsWriter.DONE, TdsWriter.COUNT, 0, rows.size());
    }

    /** One ROW value: its bytes behind the column's TYPE_INFO, read as an RPC parameter is. */
    private static Object value(TdsReader r, byte[] info, boolean var) throws TdsError {
        int start = r.pos;
        if (var && TdsReader.u16At(info, 1) == TdsType.PLP_MAX) r.plp();
        else { int len = var ? r.u16() : r.u8(); if (len != 0xFFFF) r.pos += len; }
        byte[] one = Arrays.copyOf(info, info.length + r.pos - start);
        System.arraycopy(r.buf, start, one, info.length, r.pos - start);
        Rpc.Param q = new Rpc.Param();
        TdsType.read(new TdsReader(one, 0), q);
        return q.value;
    }
}
