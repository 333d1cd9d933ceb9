// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.UUID;

/**
 * A TDS type as the stand-in sends it (COLMETADATA, RETURNVALUE) and reads it (RPC parameters).
 * Only the types the driver decodes safely are ever sent: INTN, BITN, DECIMALN, FLTN,
 * NVARCHAR/NCHAR, BIGVARBIN/BIGBINARY, DATE/TIME/DATETIME2/DATETIMEOFFSET, GUID; max types as PLP.
 */
public final class TdsType {
    public static final int INTN = 0x26, BITN = 0x68, DECIMALN = 0x6A, NUMERICN = 0x6C, FLTN = 0x6D, MONEYN = 0x6E,
            DATETIMN = 0x6F, GUID = 0x24, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A, DATETIMEOFFSETN = 0x2B,
            BIGVARBIN = 0xA5, BIGVARCHAR = 0xA7, BIGBINARY = 0xAD, BIGCHAR = 0xAF, NVARCHAR = 0xE7, NCHAR = 0xEF,
            TEXT = 0x23, NTEXT = 0x63, IMAGE = 0x22, PLP_MAX = 0xFFFF;
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final long DAY0 = LocalDate.of(1, 1, 1).toEpochDay();

    public final int type;
    public final int maxLen;  // byte length (INTN 1/2/4/8, FLTN 4/8, strings in bytes, 0xFFFF = PLP)
    public final int prec, scale;
    public String name = "";
    /** 0x0001 nullable, 0x0004 updatable READ_WRITE (bulk load and isWritable read it), 0x0010 identity. */
    public int flags = 0x0001;

    public TdsType(int type, int maxLen, int prec, int scale) {
        this.type = type; this.maxLen = maxLen; this.prec = prec; this.scale = scale;
    }

    public static TdsType intN(int len) { return new TdsType(INTN, len, 0, 0); }
    public static TdsType nvarchar(int chars) { return chars > 0 && chars <= 4000 ? new TdsType(NVARCHAR, 2 * chars, 0, 0) : new TdsType(NVARCHAR, PLP_MAX, 0, 0); }
    public static TdsType decimal(int p, int s) { return new TdsType(DECIMALN, 17, p, s); }

    public TdsType named(String n) { name = n == null ? "" : n; return this; }
    public boolean plp() { return maxLen == PLP_MAX && (type == NVARCHAR || type == BIGVARBIN); }

    /** The TDS type for column i of an H2 result. */
    public static TdsType of(ResultSetMetaData md, int i) throws SQLException {
        int jt = md.getColumnType(i), p = md.getPrecision(i), s = Math.max(0, md.getScale(i));
        TdsType t;
        switch (jt) {
            case Types.TINYINT: t = intN(1); break;
            case Types.SMALLINT: t = intN(2); break;
            case Types.INTEGER: case Types.NULL: t = intN(4); break;
            case Types.BIGINT: t = intN(8); break;
            case Types.BIT: case Types.BOOLEAN: t = new TdsType(BITN, 1, 0, 0); break;
            case Types.DECIMAL: case Types.NUMERIC: {
                int pp = p <= 0 || p > 38 ? 38 : p;
                t = decimal(pp, Math.min(s, pp)); break;
            }
            case Types.DOUBLE: case Types.FLOAT: t = new TdsType(FLTN, 8, 0, 0); break;
            case Types.REAL: t = new TdsType(FLTN, 4, 0, 0); break;
            case Types.CHAR: case Types.NCHAR:
                t = p > 0 && p <= 4000 ? new TdsType(NCHAR, 2 * p, 0, 0) : nvarchar(0); break;
            case Types.VARCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
                t = nvarchar(p); break;
            case Types.BINARY:
                if ("UUID".equalsIgnoreCase(md.getColumnTypeName(i))) { t = new TdsType(GUID, 16, 0, 0); break; }
                t = p > 0 && p <= 8000 ? new TdsType(BIGBINARY, p, 0, 0) : new TdsType(BIGVARBIN, PLP_MAX, 0, 0); break;
            case Types.VARBINARY: case Types.LONGVARBINARY:
                t = new TdsType(BIGVARBIN, p > 0 && p <= 8000 ? p : PLP_MAX, 0, 0); break;
            case Types.BLOB: case Types.JAVA_OBJECT: t = new TdsType(BIGVARBIN, PLP_MAX, 0, 0); break;
            case Types.DATE: t = new TdsType(DATEN, 3, 0, 0); break;
            // The scale is fixed at 7 here, whatever the H2 column declares. SQL Server sends the
            // column's declared fractional-seconds scale in TYPE_INFO and sizes the value to
            // match.
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: t = new TdsType(TIMEN, 5, 0, 7); break;
            case Types.TIMESTAMP: t = new TdsType(DATETIME2N, 8, 0, 7); break;
            case Types.TIMESTAMP_WITH_TIMEZONE: t = new TdsType(DATETIMEOFFSETN, 10, 0, 7); break;
            // Any H2 type not mapped above, xml included, goes out here as nvarchar(max). SQL
            // Server instead describes an xml column with its own XML type in COLMETADATA.
            default: t = nvarchar(0); // CLOB, XML, ARRAY, JSON, ...: text as nvarchar(max)
        }
        t.name = md.getColumnLabel(i);
        if (md.isNullable(i) == ResultSetMetaData.columnNoNulls) t.flags &= ~0x0001;
        if (md.isAutoIncrement(i)) t.flags |= 0x0010;
        String table = md.getTableName(i);
        if (table != null && !table.isEmpty()) t.flags |= 0x0004;  // a table column: read/write (0x000C would read as 3)
        return t;
    }

    /** Reads column i of the current row as the object writeValue expects. */
    public Object fetch(ResultSet rs, int i) throws SQLException {
        Object v;
        switch (type) {
            case INTN: v = rs.getLong(i); break;
            case BITN: v = rs.getBoolean(i); break;
            case DECIMALN: v = rs.getBigDecimal(i); break;
            case FLTN: v = rs.getDouble(i); break;
            case BIGVARBIN: case BIGBINARY: v = rs.getBytes(i); break;
            case DATEN: v = rs.getObject(i, LocalDate.class); break;
            case TIMEN: {
                Object o = rs.getObject(i);
                v = o instanceof OffsetTime ? ((OffsetTime) o).toLocalTime() : rs.getObject(i, LocalTime.class); break;
            }
            case DATETIME2N: v = rs.getObject(i, LocalDateTime.class); break;
            case DATETIMEOFFSETN: v = rs.getObject(i, OffsetDateTime.class); break;
            case GUID: v = rs.getObject(i); break;
            default: v = rs.getString(i);
        }
        return rs.wasNull() ? null : v;
    }

    /** TYPE_INFO as in COLMETADATA and RETURNVALUE. */
    public void writeInfo(TdsWriter w) {
        w.u8(type);
        switch (type) {
            case INTN: case BITN: case FLTN: case GUID: w.u8(maxLen); break;
            case DECIMALN: w.u8(17); w.u8(prec); w.u8(scale); break;
            case NVARCHAR: case NCHAR: w.u16(maxLen); w.bytes(COLLATION); break;
            case BIGVARBIN: case BIGBINARY: w.u16(maxLen); break;
            case TIMEN: case DATETIME2N: case DATETIMEOFFSETN: w.u8(scale); break;
            default: break; // DATEN has no TYPE_INFO
        }
    }

    /** One value as in ROW and RETURNVALUE; lenient about the Java class of v. */
    public void writeValue(TdsWriter w, Object v) throws TdsError {
        try {
            switch (type) {
                case INTN: case BITN: {
                    if (v == null) { w.u8(0); return; }
                    long n = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                    w.u8(maxLen);
                    for (int k = 0; k < maxLen; k++) w.u8((int) (n >> (8 * k)));
                    return;
                }
                case FLTN: {
                    if (v == null) { w.u8(0); return; }
                    double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
                    w.u8(maxLen);
                    if (maxLen == 4) w.i32(Float.floatToIntBits((float) d)); else w.i64(Double.doubleToLongBits(d));
                    return;
                }
                case DECIMALN: {
                    if (v == null) { w.u8(0); return; }
                    BigDecimal bd = (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim())).setScale(scale, RoundingMode.HALF_UP);
                    byte[] be = bd.unscaledValue().abs().toByteArray();
                    int n = be.length - (be[0] == 0 && be.length > 1 ? 1 : 0);
                    // Here 8115 is raised only when the unscaled magnitude needs more than 16
                    // bytes. SQL Server raises it as soon as the value has more digits than the
                    // declared precision allows.
                    if (n > 16) throw new TdsError(8115, 16, "Arithmetic overflow error converting numeric to data type numeric.");
                    w.u8(17); w.u8(bd.signum() < 0 ? 0 : 1);
                    for (int k = 0; k < 16; k++) w.u8(k < n ? be[be.length - 1 - k] : 0);
                    return;
                }
                case NVARCHAR: case NCHAR: case BIGVARBIN: case BIGBINARY: {
                    byte[] b = v == null ? null : type == NVARCHAR || type == NCHAR ? str(v).getBytes(StandardCharsets.UTF_16LE) : bin(v);
                    if (plp()) { w.plp(b); return; }
                    if (b == null) { w.u16(0xFFFF); return; }
                    if (b.length > maxLen) throw new TdsError(8152, 16, "String or binary data would be truncated.");
                    w.u16(b.length); w.bytes(b);
                    return;
                }
                case GUID: {
                    if (v == null) { w.u8(0); return; }
                    UUID u = v instanceof UUID ? (UUID) v : UUID.fromString(v.toString().trim());
                    byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
                    w.u8(16);
                    w.bytes(new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6]});
                    w.bytes(java.util.Arrays.copyOfRange(b, 8, 16));
                    return;
                }
                case DATEN: {
                    if (v == null) { w.u8(0); return; }
                    w.u8(3); date(w, toDateTime(v).toLocalDate());
                    return;
                }
                case TIMEN: {
                    if (v == null) { w.u8(0); return; }
                    w.u8(5); time(w, v instanceof LocalTime ? (LocalTime) v : toDateTime(v).toLocalTime());
                    return;
                }
                case DATETIME2N: {
                    if (v == null) { w.u8(0); return; }
                    LocalDateTime t = toDateTime(v);
                    w.u8(8); time(w, t.toLocalTime()); date(w, t.toLocalDate());
                    return;
                }
                case DATETIMEOFFSETN: {
                    if (v == null) { w.u8(0); return; }
                    OffsetDateTime o = v instanceof OffsetDateTime ? (OffsetDateTime) v : toDateTime(v).atOffset(ZoneOffset.UTC);
                    LocalDateTime utc = o.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                    w.u8(10); time(w, utc.toLocalTime()); date(w, utc.toLocalDate()); w.u16(o.getOffset().getTotalSeconds() / 60);
                    return;
                }
                default: throw new TdsError(50000, 16, "stand-in cannot send TDS type " + type);
            }
        } catch (RuntimeException e) {
            throw new TdsError(245, 16, "Conversion failed for value of type " + v.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void date(TdsWriter w, LocalDate d) {
        long days = d.toEpochDay() - DAY0;
        w.u8((int) days); w.u8((int) (days >> 8)); w.u8((int) (days >> 16));
    }

    private static void time(TdsWriter w, LocalTime t) {
        long ticks = t.toNanoOfDay() / 100;
        for (int k = 0; k < 5; k++) w.u8((int) (ticks >> (8 * k)));
    }

    static String str(Object v) {
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.ISO_8859_1) : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static byte[] bin(Object v) { return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8); }

    static LocalDateTime toDateTime(Object v) {
        if (v instanceof LocalDateTime) return (LocalDateTime) v;
        if (v instanceof LocalDate) return ((LocalDate) v).atStartOfDay();
        if (v instanceof LocalTime) return ((LocalTime) v).atDate(LocalDate.of(1900, 1, 1));
        if (v instanceof OffsetDateTime) return ((OffsetDateTime) v).toLocalDateTime();
        if (v instanceof java.sql.Timestamp) return ((java.sql.Timestamp) v).toLocalDateTime();
        if (v instanceof java.sql.Date) return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        if (v instanceof java.sql.Time) return ((java.sql.Time) v).toLocalTime().atDate(LocalDate.of(1900, 1, 1));
        String s = v.toString().trim().replace(' ', 'T');
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
    }

    // ---- reading RPC parameters ----

    /** Reads TYPE_INFO and value of one RPC parameter into p. */
    static void read(TdsReader r, Rpc.Param p) throws TdsError {
        int t = p.type = r.u8();
        switch (t) {
            case INTN: case BITN: case FLTN: case MONEYN: case DATETIMN: case GUID: {
                p.maxLen = r.u8();
                int n = r.u8();
                p.value = n == 0 ? null : fixed(t, r, n);
                return;
            }
            case DECIMALN: case NUMERICN: {
                p.maxLen = r.u8(); p.prec = r.u8(); p.scale = r.u8();
                int n = r.u8();
                if (n == 0) return;
                int sign = r.u8();
                byte[] le = r.bytes(n - 1), be = new byte[n];
                for (int k = 0; k < n - 1; k++) be[n - 1 - k] = le[k];
                BigDecimal bd = new BigDecimal(new BigInteger(be), p.scale);
                p.value = sign == 0 ? bd.negate() : bd;
                return;
            }
            case NVARCHAR: case NCHAR: case BIGVARCHAR: case BIGCHAR: case BIGVARBIN: case BIGBINARY: {
                p.maxLen = r.u16();
                if (t != BIGVARBIN && t != BIGBINARY) r.bytes(5);
                byte[] b;
                if (p.maxLen == PLP_MAX) b = r.plp();
                else { int n = r.u16(); b = n == 0xFFFF ? null : r.bytes(n); }
                p.value = b == null ? null : decodeBytes(t, b);
                return;
            }
            case NTEXT: case TEXT: case IMAGE: {
                p.maxLen = r.i32();
                if (t != IMAGE) r.bytes(5);
                int n = r.i32();
                p.value = n == -1 ? null : decodeBytes(t, r.bytes(n));
                return;
            }
            case DATEN: {
                int n = r.u8();
                p.value = n == 0 ? null : LocalDate.ofEpochDay(DAY0 + u24(r));
                return;
            }
            case TIMEN: case DATETIME2N: case DATETIMEOFFSETN: {
                p.scale = r.u8();
                int n = r.u8();
                if (n == 0) return;
                int tl = n - (t == TIMEN ? 0 : t == DATETIME2N ? 3 : 5);
                long ticks = 0;
                for (int k = 0; k < tl; k++) ticks |= (long) r.u8() << (8 * k);
                LocalTime time = LocalTime.ofNanoOfDay(ticks * (long) Math.pow(10, 9 - p.scale));
                if (t == TIMEN) { p.value = time; return; }
                LocalDateTime dt = LocalDate.ofEpochDay(DAY0 + u24(r)).atTime(time);
                if (t == DATETIME2N) { p.value = dt; return; }
                ZoneOffset off = ZoneOffset.ofTotalSeconds((short) r.u16() * 60);
                p.value = dt.atOffset(ZoneOffset.UTC).withOffsetSameInstant(off);
                return;
            }
            case 0x30: case 0x32: p.value = fixed(INTN, r, 1); return;
            case 0x34: p.value = fixed(INTN, r, 2); return;
            case 0x38: p.value = fixed(INTN, r, 4); return;
            case 0x7F: p.value = fixed(INTN, r, 8); return;
            case 0x3B: p.value = fixed(FLTN, r, 4); return;
            case 0x3E: p.value = fixed(FLTN, r, 8); return;
            default: throw new TdsError(8009, 16, "The incoming RPC protocol stream is incorrect: unsupported parameter type 0x" + Integer.toHexString(t));
        }
    }

    private static int u24(TdsReader r) { return r.u8() | r.u8() << 8 | r.u8() << 16; }

    private static Object fixed(int t, TdsReader r, int n) {
        switch (t) {
            case INTN: { long v = 0; for (int k = 0; k < n; k++) v |= (long) r.u8() << (8 * k); return n == 1 ? v & 0xFF : n == 2 ? (long) (short) v : n == 4 ? (long) (int) v : v; }
            case BITN: return r.u8() != 0;
            case FLTN: return n == 4 ? (double) Float.intBitsToFloat(r.i32()) : Double.longBitsToDouble(r.i64());
            case MONEYN: { long v = n == 4 ? r.i32() : ((long) r.i32() << 32) | (r.i32() & 0xFFFFFFFFL); return BigDecimal.valueOf(v, 4); }
            case DATETIMN: {
                if (n == 4) { int d = r.u16(), m = r.u16(); return LocalDate.of(1900, 1, 1).plusDays(d).atStartOfDay().plusMinutes(m); }
                int d = r.i32(); long ticks = r.i32() & 0xFFFFFFFFL;
                return LocalDate.of(1900, 1, 1).plusDays(d).atStartOfDay().plusNanos(ticks * 10_000_000L / 3);
            }
            default: { // GUID, mixed-endian on the wire
                byte[] b = r.bytes(16);
                ByteBuffer bb = ByteBuffer.wrap(new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]});
                return new UUID(bb.getLong(), bb.getLong());
            }
        }
    }

    private static Object decodeBytes(int t, byte[] b) {
        switch (t) {
            case NVARCHAR: case NCHAR: case NTEXT: return new String(b, StandardCharsets.UTF_16LE);
            // Varchar, char and text bytes are always decoded as ISO-8859-1 here, and the
            // collation that read skipped is ignored. SQL Server decodes them by the code page
            // that collation names.
            case BIGVARCHAR: case BIGCHAR: case TEXT: return new String(b, StandardCharsets.ISO_8859_1);
            default: return b;
        }
    }

    /** The type a RETURNVALUE for parameter p is sent with (only safe types). */
    static TdsType forParam(Rpc.Param p) {
        // Output parameters come back here in a narrowed set of types: money as decimal(19,4),
        // datetime as datetime2(7), and varchar, char and text as nvarchar. SQL Server returns
        // each RETURNVALUE with the parameter's own declared type.
        switch (p.type) {
            case INTN: case BITN: case FLTN: case GUID: return new TdsType(p.type, p.maxLen, 0, 0);
            case 0x30: case 0x32: return intN(1);
            case 0x34: return intN(2);
            case 0x38: return intN(4);
            case 0x7F: return intN(8);
            case 0x3B: case 0x3E: return new TdsType(FLTN, 8, 0, 0);
            case DECIMALN: case NUMERICN: return decimal(Math.max(1, Math.min(38, p.prec)), p.scale);
            case MONEYN: return decimal(19, 4);
            case BIGVARBIN: case BIGBINARY: return new TdsType(BIGVARBIN, p.maxLen, 0, 0);
            case IMAGE: return new TdsType(BIGVARBIN, PLP_MAX, 0, 0);
            case DATEN: return new TdsType(DATEN, 3, 0, 0);
            case TIMEN: return new TdsType(TIMEN, 5, 0, 7);
            case DATETIMEOFFSETN: return new TdsType(DATETIMEOFFSETN, 10, 0, 7);
            case DATETIMN: case DATETIME2N: return new TdsType(DATETIME2N, 8, 0, 7);
            case NVARCHAR: case NCHAR: case BIGVARCHAR: case BIGCHAR:
                return p.maxLen == PLP_MAX ? nvarchar(0) : nvarchar(Math.max(1, Math.min(4000, p.maxLen)));
            default: return nvarchar(0); // NTEXT, TEXT
        }
    }

    /**
     * Coerces an RPC value to a type declared in sp_prepare ("@P0 bigint"): BIGINT arrives as
     * text, BIT/TINYINT as int, REAL as float, long strings as NTEXT.
     */
    static Object coerce(Object v, String decl) throws TdsError {
        if (v == null) return null;
        String t = decl.toLowerCase().replaceAll("\\(.*", "").trim();
        try {
            switch (t) {
                case "bit": return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).longValue() != 0 : Boolean.valueOf(!v.toString().trim().equals("0") && !v.toString().trim().equalsIgnoreCase("false"));
                case "tinyint": case "smallint": case "int": return (int) longOf(v);
                case "bigint": return longOf(v);
                case "decimal": case "numeric": case "money": case "smallmoney":
                    return v instanceof BigDecimal ? v : new BigDecimal(str(v).trim());
                case "float": return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(str(v).trim());
                case "real": return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(str(v).trim());
                case "date": return toDateTime(v).toLocalDate();
                case "time": return v instanceof LocalTime ? v : toDateTime(v).toLocalTime();
                case "datetime": case "datetime2": case "smalldatetime": return v instanceof OffsetDateTime ? v : toDateTime(v);
                case "datetimeoffset": return v instanceof OffsetDateTime ? v : toDateTime(v).atOffset(ZoneOffset.UTC);
                case "binary": case "varbinary": case "image": return bin(v);
                case "uniqueidentifier": return v instanceof UUID ? v : UUID.fromString(str(v).trim());
                default: return v instanceof String ? v : str(v);
            }
        } catch (RuntimeException e) {
            throw new TdsError(8114, 16, "Error converting data type " + v.getClass().getSimpleName() + " to " + t + ".");
        }
    }

    private static long longOf(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof Number) return ((Number) v).longValue();
        return new BigDecimal(str(v).trim()).longValueExact();
    }
}
