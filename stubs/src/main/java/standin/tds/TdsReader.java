// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.nio.charset.StandardCharsets;

/** Little-endian reader over one reassembled TDS message payload. */
public final class TdsReader {
    final byte[] buf;
    int pos;

    public TdsReader(byte[] buf, int pos) {
        this.buf = buf;
        this.pos = pos;
    }

    public boolean more() { return pos < buf.length; }
    public int peek() { return buf[pos] & 0xFF; }
    public int u8() { return buf[pos++] & 0xFF; }
    public int u16() { int v = (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8; pos += 2; return v; }
    public int i32() { int v = u16(); return v | u16() << 16; }
    public long i64() { long lo = i32() & 0xFFFFFFFFL; return lo | ((long) i32()) << 32; }

    public byte[] bytes(int n) {
        if (n < 0 || pos + n > buf.length) throw new IllegalArgumentException("truncated TDS message");
        byte[] b = new byte[n];
        System.arraycopy(buf, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** n UTF-16LE characters. */
    public String ucs2(int n) { return new String(bytes(2 * n), StandardCharsets.UTF_16LE); }
    public String bVarchar() { return ucs2(u8()); }

    /** PLP body: 8-byte total (-1 = NULL), chunks of 4-byte length + data, 0 terminator. */
    public byte[] plp() {
        long total = i64();
        if (total == -1) return null;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int n = i32(); n != 0; n = i32()) b.writeBytes(bytes(n));
        return b.toByteArray();
    }

    static int u16At(byte[] b, int p) { return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8; }
    static int i32At(byte[] b, int p) { return u16At(b, p) | u16At(b, p + 2) << 16; }

    /** Offset of the data after ALL_HEADERS (SQL batch and RPC), or 0 when the message has none. */
    static int skipAllHeaders(byte[] p) {
        if (p.length < 4) return 0;
        int total = i32At(p, 0), at = 4;
        if (total < 4 || total > p.length) return 0;
        while (at < total) {
            int len = i32At(p, at);
            if (len < 6) return 0;
            at += len;
        }
        return at == total ? total : 0;
    }
}
