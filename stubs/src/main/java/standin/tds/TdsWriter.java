// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds one reply message (a token stream). Every DONE-type token is written with the MORE bit;
 * {@link #finish()} clears it on the last one, so the reply ends with exactly one final DONE.
 */
public final class TdsWriter {
    public static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    public static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    public static final int CMD_SELECT = 0xC1, CMD_INSERT = 0xC3, CMD_DELETE = 0xC4, CMD_UPDATE = 0xC5;
    static final String SERVER_NAME = "STANDIN";

    private byte[] buf = new byte[1024];
    private int len, lastDone = -1;
    /** Set by handlers whose reply is not a token stream (PRELOGIN): sent as written. */
    public boolean raw;

    public void u8(int v) { room(1); buf[len++] = (byte) v; }
    public void u16(int v) { u8(v); u8(v >> 8); }
    public void i32(int v) { u16(v); u16(v >>> 16); }
    public void i64(long v) { i32((int) v); i32((int) (v >>> 32)); }
    public void bytes(byte[] b) { room(b.length); System.arraycopy(b, 0, buf, len, b.length); len += b.length; }
    public void ucs2(String s) { bytes(s.getBytes(StandardCharsets.UTF_16LE)); }
    public void bVarchar(String s) { s = cut(s, 255); u8(s.length()); ucs2(s); }
    public void usVarchar(String s) { s = cut(s, 65535); u16(s.length()); ucs2(s); }
    public int size() { return len; }
    /** A position to go back to when a statement fails half-way through its tokens. */
    public long mark() { return ((long) lastDone << 32) | len; }
    public void reset(long mark) { len = (int) mark; lastDone = (int) (mark >> 32); }

    private static String cut(String s, int n) { return s == null ? "" : s.length() > n ? s.substring(0, n) : s; }

    private void room(int n) {
        if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
    }

    /** Writes a placeholder USHORT length and returns its position for {@link #endLength}. */
    private int beginLength() { u16(0); return len; }
    private void endLength(int start) { int n = len - start; buf[start - 2] = (byte) n; buf[start - 1] = (byte) (n >> 8); }

    /** PLP value: total length, one chunk, terminator; NULL is the all-ones total. */
    public void plp(byte[] b) {
        if (b == null) { i64(-1); return; }
        i64(b.length);
        if (b.length > 0) { i32(b.length); bytes(b); }
        i32(0);
    }

    // ---- tokens ----

    public void done(int token, int status, int curCmd, long count) {
        lastDone = len;
        u8(token); u16(status | MORE); u16(curCmd); i64(count);
    }

    public void error(TdsError e) { message(0xAA, e.number, e.state, e.severity, e.getMessage()); }
    public void info(int number, String text) { message(0xAB, number, 1, 0, text); }

    private void message(int token, int number, int state, int severity, String text) {
        u8(token);
        int at = beginLength();
        i32(number); u8(state); u8(severity);
        usVarchar(text); bVarchar(SERVER_NAME); bVarchar(""); i32(1);
        endLength(at);
    }

    public void envChange(int type, String newValue, String oldValue) {
        u8(0xE3);
        int at = beginLength();
        u8(type); bVarchar(newValue); bVarchar(oldValue);
        endLength(at);
    }

    public void loginAck(String progName, int major, int minor, int build) {
        u8(0xAD);
        int at = beginLength();
        u8(1);                                         // interface: T-SQL
        bytes(new byte[] {0x74, 0x00, 0x00, 0x04});    // TDS 7.4, read big-endian by the driver
        bVarchar(progName); u8(major); u8(minor); u8(build >> 8); u8(build);
        endLength(at);
    }

    public void returnStatus(int status) { u8(0x79); i32(status); }

    public void returnValue(int ordinal, String name, TdsType t, Object value) throws TdsError {
        u8(0xAC); u16(ordinal); bVarchar(name); u8(0x01); i32(0); u16(t.flags & 0x0001);
        t.writeInfo(this);
        t.writeValue(this, value);
    }

    public void colMetadata(List<TdsType> cols) {
        u8(0x81); u16(cols.size());
        for (TdsType c : cols) {
            i32(0); u16(c.flags);
            c.writeInfo(this);
            bVarchar(c.name);
        }
    }

    public void row(List<TdsType> cols, Object[] values) throws TdsError {
        u8(0xD1);
        for (int i = 0; i < cols.size(); i++) cols.get(i).writeValue(this, values[i]);
    }

    /** A result the stand-in makes itself: COLMETADATA, ROWs, DONE-type token with CurCmd SELECT. */
    public void result(List<TdsType> cols, List<Object[]> rows, int doneToken) throws TdsError {
        colMetadata(cols);
        for (Object[] r : rows) row(cols, r);
        done(doneToken, COUNT, CMD_SELECT, rows.size());
    }

    /** An H2 result: COLMETADATA, ROWs, DONE-type token with the row count and CurCmd SELECT. */
    public void resultSet(ResultSet rs, int doneToken, Session session) throws SQLException, TdsError {
        ResultSetMetaData md = rs.getMetaData();
        List<TdsType> cols = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) cols.add(TdsType.of(md, i));
        colMetadata(cols);
        long n = 0;
        Object[] values = new Object[cols.size()];
        while (rs.next()) {
            if (session != null && session.cancelled()) throw new TdsError(3617, 16, "Query cancelled");
            for (int i = 0; i < values.length; i++) values[i] = cols.get(i).fetch(rs, i + 1);
            row(cols, values);
            n++;
        }
        done(doneToken, COUNT, CMD_SELECT, n);
    }

    /** The message bytes, with MORE cleared on the last DONE-type token (one is added if none). */
    public byte[] finish() {
        if (raw) return Arrays.copyOf(buf, len);
        if (lastDone < 0) done(DONE, 0, 0, 0);
        buf[lastDone + 1] &= ~MORE;
        return Arrays.copyOf(buf, len);
    }
}
