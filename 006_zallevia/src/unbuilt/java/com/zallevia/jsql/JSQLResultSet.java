/*
 * Adapts a statement's current row to the JDBC ResultSet interface. The typed getters resolve a
 * column, either by 1-based index or by a case-insensitive label search over the statement's
 * column array, and ask the statement for the value under a java.sql.Types code; they then cast
 * the returned Object and map SQL NULL to zero or false for primitives. Cursor moves also delegate
 * to the statement, with next and previous routed through relative and first through absolute. The
 * update methods only buffer values in the statement's column objects; insertRow, updateRow and
 * deleteRow, which are allowed only on server-side cursors, send the row through a lazily built
 * helper statement and record the change in row-state flags. On keyset cursors an updated row is
 * re-read before the next value is returned, driven by the currentRowUpdated flag.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamDone;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSQLResultSet represents the result set from a JSQLStatement.
 * Contained in the result set are JDBC methods for accessing the set.
 * <p>Rowset fields are accessed individually using a get method that 
 * specifies the field by number or by name.  The values can be returned
 * as type Object or from some common datatype conversion methods.
 */
class JSQLResultSet implements ResultSet {

	/**
	 * A negative sentinel, so it cannot collide with any of the type and concurrency constants
	 * declared below, which are all positive.
	 */
	final static int STMT_RSTYPE_NULL			= -1;
	
	/**
	 * a type indicating a simple forward only recordset.
	 */
    static final int TYPE_SS_DIRECT_FORWARD_ONLY = 2003;
    /**
	 * a type indicating server cur forward only.
	 */
	static final int TYPE_SS_SERVER_CURSOR_FORWARD_ONLY = 2004;
    /**
	 * a type indicating static scrollable recordset on server.
	 */
	static final int TYPE_SS_SCROLL_STATIC = 1004;
    /**
	 * a type indicating keyset driven scrollable recordset on server.
	 */
	static final int TYPE_SS_SCROLL_KEYSET = 1005;
    /**
	 * a type indicating dynamically scrollable recordset on server.
	 */
	static final int TYPE_SS_SCROLL_DYNAMIC	= 1006;
	
	/* concurrency modes */
	/**
	 * a concurrency indicating optimistic concurrency on server.
	 */
	static final int CONCUR_SS_OPTIMISTIC_CC = 1008;
	/**
	 * a concurrency indicating scroll locks on server.
	 */
    static final int CONCUR_SS_SCROLL_LOCKS = 1009;
    /**
	 * a concurrency indicating optimistic concurrency with values on server.
	 */
	static final int CONCUR_SS_OPTIMISTIC_CCVAL = 1010;

    /**
     * All instances share one logger named after the package and the ResultSet interface, for
     * example com.zallevia.jsql.ResultSet. Its level is therefore set under that name, not the
     * class name.
     */
    private static final Logger logger =
            Logger.getLogger(JSQLResultSet.class.getPackage().getName() + "."
                    + ResultSet.class.getSimpleName());
    /**
     * The statement that produced this set. Navigation, value reads, column buffers, warnings,
     * fetch size, type and concurrency all delegate to it. The field is package-visible, so other
     * classes in the package may read or replace it.
     */
    JSQLStatement stmt;

    /**
     * Each instance logs under its class name plus its hash code in hex, for example
     * com.zallevia.jsql.JSQLResultSet@1b6d3586, so entries from different result sets can be
     * told apart.
     */
    private final String loggingClassName = getClass().getName() + "@" + Integer.
            toHexString(hashCode()); // for logging

    /**
     * Set by close and never reset. Only getMetaData and getHoldability check it, through
     * checkClosed; the other methods keep delegating to the statement after close.
     */
    private boolean isClosed = false;

    /**
     * These three flags report what the last insertRow, updateRow or deleteRow did on the current
     * row. Each of those methods sets its own flag and clears the other two, except that updateRow
     * changes nothing when the server returns no result. A successful relative move clears all of
     * them, but absolute leaves these three untouched.
     */
    private boolean rowUpdated = false;
    private boolean rowInserted = false;
    private boolean rowDeleted = false;
    /**
     * Set only by updateRow. getRowsetField tests it on keyset cursors; absolute, a successful
     * relative, insertRow and deleteRow clear it.
     */
    private boolean currentRowUpdated = false; // forces a refresh before reading on keyset cursors

    /**
     * Held only in this object and never forwarded to the statement, unlike the fetch size.
     * setFetchDirection stores any int without checking it.
     */
    private int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Copied from the statement once in the constructor, so later changes to the statement's
     * cursor name are not seen here.
     */
    private String cursorName;
    /**
     * Stays null until the first insertRow, updateRow or deleteRow calls makeUpdateStmt; the same
     * helper is then reused for every later row change on this set.
     */
    private JSQLStatement updateStatement; // for update calls

    /**
     * A lazily built cache for getMetaData; close clears it.
     */
    private ResultSetMetaData metaData;

    /**
     * queryStmt must be non-null, because its cursor name is read right away; a null would throw
     * NullPointerException before the object is usable.
     */
    JSQLResultSet(final JSQLStatement queryStmt) {
        stmt = queryStmt;
        cursorName = queryStmt.getCursorName();
    }

    /**
     * Same as relative(1), so a successful step also clears the insert, update, delete and refresh
     * flags. It returns false whenever the statement refuses the one-row move, and the flags then
     * stay as they were.
     */
    public boolean next() throws SQLException {
        logger.entering(loggingClassName, "next");
        final boolean result = relative(1);
        logger.exiting(loggingClassName, "next", result);
        return result;
    }

    /**
     * The closed flag and the metadata cache are reset before any server work, so getMetaData
     * refuses even if the cleanup below throws.
     */
    public void close() throws SQLException {
        logger.entering(loggingClassName, "close");
        isClosed = true;
        metaData = null;
        if (stmt != null) {
            // closeServerCursor runs outside the try, so an SQLException from it propagates out of
            // close and the callback below is not reached.
            stmt.closeServerCursor(); // try to close on server
            
            // An SQLException from the callback is absorbed, so close still completes once the
            // server cursor step has succeeded.
            try {
            stmt.resultSetClosedCallBack();
            } catch (SQLException e) {
                // ignored
            }
        }
        logger.exiting(loggingClassName, "close");
    }

    /**
     * Returns the statement's wasNull field as it stands. None of the getters here set it
     * themselves, so it reflects whatever the statement recorded during its last read.
     */
    public boolean wasNull() throws SQLException {
        logger.entering(loggingClassName, "wasNull");
        logger.exiting(loggingClassName, "wasNull", stmt.wasNull);
        return stmt.wasNull;
    }

    /**
     * Types.CHAR selects the string conversion in the statement. If the statement returns anything
     * other than a String for this code, the cast throws ClassCastException.
     */
    public String getString(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getString", columnIndex);
        final String o = (String) getRowsetField(columnIndex, Types.CHAR);
        logger.exiting(loggingClassName, "getString", o);
        return o;
    }

    /**
     * A SQL NULL arrives as a null Boolean and comes back as false; call wasNull to tell it apart
     * from a stored false.
     */
    public boolean getBoolean(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getBoolean", columnIndex);
        final Boolean o = (Boolean) getRowsetField(columnIndex, Types.BIT);
        logger.exiting(loggingClassName, "getBoolean", o);
        return o == null ? false : o.booleanValue();
    }

    /**
     * Types.TINYINT must yield a Byte from the statement for the cast to hold; NULL maps to 0.
     */
    public byte getByte(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getByte", columnIndex);
        final Byte o = (Byte) getRowsetField(columnIndex, Types.TINYINT);
        logger.exiting(loggingClassName, "getByte", o);
        return o == null ? (byte) 0 : o.byteValue();
    }

    /**
     * Types.SMALLINT must yield a Short from the statement; NULL maps to 0.
     */
    public short getShort(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getShort", columnIndex);
        final Short o = (Short) getRowsetField(columnIndex, Types.SMALLINT);
        logger.exiting(loggingClassName, "getShort", o);
        return o == null ? (short) 0 : o.shortValue();
    }

    /**
     * Types.INTEGER must yield an Integer from the statement; NULL maps to 0, so a NULL and a
     * stored 0 differ only through wasNull.
     */
    public int getInt(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getInt", columnIndex);
        final Integer o = (Integer) getRowsetField(columnIndex, Types.INTEGER);
        logger.exiting(loggingClassName, "getInt", o);
        return o == null ? 0 : o.intValue();
    }

    /**
     * Types.BIGINT must yield a Long from the statement; NULL maps to 0.
     */
    public long getLong(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getLong", columnIndex);
        final Long o = (Long) getRowsetField(columnIndex, Types.BIGINT);
        logger.exiting(loggingClassName, "getLong", o);
        return o == null ? (long) 0 : o.longValue();
    }

    /**
     * Types.REAL is the single-precision code, so the statement must return a Float; NULL maps to
     * 0.0f.
     */
    public float getFloat(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getFloat", columnIndex);
        final Float o = (Float) getRowsetField(columnIndex, Types.REAL);
        logger.exiting(loggingClassName, "getFloat", o);
        return o == null ? 0 : o.floatValue();
    }

    /**
     * Types.FLOAT is requested, but the cast is to Double, so the statement must produce a
     * double-precision value for this code. NULL maps to 0.0.
     */
    public double getDouble(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getDouble", columnIndex);
        final Double o = (Double) getRowsetField(columnIndex, Types.FLOAT);
        logger.exiting(loggingClassName, "getDouble", o);
        return o == null ? 0 : o.doubleValue();
    }

    /** @deprecated */
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        // The varargs array is built only when FINER is enabled, which avoids boxing the arguments
        // for each call when tracing is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getBigDecimal", new Object[]{
                        columnIndex, scale});
        }
        BigDecimal o = (BigDecimal) getRowsetField(columnIndex, Types.DECIMAL);
        if (o != null) {
            // RoundingMode.DOWN truncates toward zero. For example, 12.3456 at scale 2 gives
            // 12.34, -7.89 at scale 1 gives -7.8, and 1.5 at scale 3 is padded to 1.500. A NULL
            // column stays null and is not rescaled.
            o = o.setScale(scale, RoundingMode.DOWN);
        }
        logger.exiting(loggingClassName, "getBigDecimal", o);
        return o;
    }

    /**
     * Returns the array exactly as the statement hands it over; this method makes no copy of its
     * own.
     */
    public byte[] getBytes(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getBytes", columnIndex);
        final byte[] o = (byte[]) getRowsetField(columnIndex, Types.BINARY);
        logger.exiting(loggingClassName, "getBytes", o);
        return o;
    }

    /**
     * Without a Calendar, getRowsetField passes null to the statement, which then applies its own
     * default for the conversion.
     */
    public Date getDate(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getDate", columnIndex);
        final Date o = (Date) getRowsetField(columnIndex, Types.DATE);
        logger.exiting(loggingClassName, "getDate", o);
        return o;
    }

    public Time getTime(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getTime", columnIndex);
        final Time o = (Time) getRowsetField(columnIndex, Types.TIME);
        logger.exiting(loggingClassName, "getTime", o);
        return o;
    }

    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getTimestamp", columnIndex);
        final Timestamp o = (Timestamp) getRowsetField(columnIndex,
                Types.TIMESTAMP);
        logger.exiting(loggingClassName, "getTimestamp", o);
        return o;
    }

    /**
     * Reads the column as Types.BINARY and wraps the raw bytes without decoding them, so the
     * stream yields the stored bytes unchanged. A NULL column gives a null stream rather than an
     * empty one.
     */
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getAsciiStream", columnIndex);
        final byte[] o = (byte[]) getRowsetField(columnIndex, Types.BINARY);
        final InputStream inputStream = o == null ? null
                : new ByteArrayInputStream(o);
        logger.exiting(loggingClassName, "getAsciiStream", inputStream);
        return inputStream;
    }

    /** @deprecated */
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        // Reads the value as an NCHAR string and hands it, through a StringReader, to
        // ReaderInputStream with the UTF-16BE charset and the string's char count. A NULL column
        // gives null. For the string "AB", the count passed is 2.
        logger.entering(loggingClassName, "getUnicodeStream", columnIndex);
        final String o = (String) getRowsetField(columnIndex, Types.NCHAR);
        final InputStream inputStream = o == null ? null
                : new BufferedInputStream(new ReaderInputStream(new StringReader(
                o),
                Charset.forName("UTF-16BE"), o.length()));
        logger.exiting(loggingClassName, "getUnicodeStream", inputStream);
        return inputStream;
    }

    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getBinaryStream", columnIndex);
        // Types.LONGVARBINARY must produce an InputStream from the statement; no wrapping or
        // buffering is added here.
        final InputStream o = (InputStream) getRowsetField(columnIndex, Types.LONGVARBINARY);
        logger.exiting(loggingClassName, "getBinaryStream", o);
        return o;
    }

    /**
     * The by-label variants call findColumn first, so an unknown label throws before any read and
     * before any keyset refresh is triggered. The label lookup is repeated on every call and scans
     * the column array linearly.
     */
    public String getString(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getString", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final String o = (String) getRowsetField(columnIndex, Types.CHAR);
        logger.exiting(loggingClassName, "getString", o);
        return o;
    }

    public boolean getBoolean(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getBoolean", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Boolean o = (Boolean) getRowsetField(columnIndex, Types.BIT);
        logger.exiting(loggingClassName, "getBoolean", o);
        // Same NULL-to-false rule as the index form.
        return o == null ? false : o.booleanValue();
    }

    public byte getByte(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getByte", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Byte o = (Byte) getRowsetField(columnIndex, Types.TINYINT);
        logger.exiting(loggingClassName, "getByte", o);
        // NULL maps to 0, as in the index form.
        return o == null ? (byte) 0 : o.byteValue();
    }

    public short getShort(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getShort", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Short o = (Short) getRowsetField(columnIndex, Types.SMALLINT);
        logger.exiting(loggingClassName, "getShort", o);
        return o == null ? (short) 0 : o.shortValue();
    }

    public int getInt(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getInt", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Integer o = (Integer) getRowsetField(columnIndex, Types.INTEGER);
        logger.exiting(loggingClassName, "getInt", o);
        // NULL maps to 0, as in the index form.
        return o == null ? 0 : o.intValue();
    }

    public long getLong(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getLong", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Long o = (Long) getRowsetField(columnIndex, Types.BIGINT);
        logger.exiting(loggingClassName, "getLong", o);
        // NULL maps to 0L, as in the index form.
        return o == null ? 0L : o.longValue();
    }

    public float getFloat(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getFloat", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Float o = (Float) getRowsetField(columnIndex, Types.REAL);
        logger.exiting(loggingClassName, "getFloat", o);
        return o == null ? 0 : o.floatValue();
    }

    public double getDouble(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getDouble", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Double o = (Double) getRowsetField(columnIndex, Types.FLOAT);
        logger.exiting(loggingClassName, "getDouble", o);
        // The statement must return a Double for Types.FLOAT, and NULL maps to 0.0.
        return o == null ? 0 : o.doubleValue();
    }

    /** @deprecated */
    public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getBigDecimal", new Object[]{
                        columnLabel, scale});
        }
        // The label is resolved before the value is read, and the DOWN rescale then applies as in
        // the index form; for example, 9.999 at scale 0 gives 9.
        final int columnIndex = findColumn(columnLabel);
        BigDecimal o = (BigDecimal) getRowsetField(columnIndex, Types.DECIMAL);
        if (o != null) {
            o = o.setScale(scale, RoundingMode.DOWN);
        }
        logger.exiting(loggingClassName, "getBigDecimal", o);
        return o;
    }

    public byte[] getBytes(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getBytes", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final byte[] o = (byte[]) getRowsetField(columnIndex, Types.BINARY);
        logger.exiting(loggingClassName, "getBytes", o);
        return o;
    }

    public Date getDate(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getDate", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Date o = (Date) getRowsetField(columnIndex, Types.DATE);
        logger.exiting(loggingClassName, "getDate", o);
        return o;
    }

    public Time getTime(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getTime", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Time o = (Time) getRowsetField(columnIndex, Types.TIME);
        logger.exiting(loggingClassName, "getTime", o);
        return o;
    }

    public Timestamp getTimestamp(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getTimestamp", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Timestamp o = (Timestamp) getRowsetField(columnIndex,
                Types.TIMESTAMP);
        logger.exiting(loggingClassName, "getTimestamp", o);
        return o;
    }

    public InputStream getAsciiStream(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getAsciiStream", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        // The label form also reads raw BINARY bytes and does not decode them.
        final byte[] o = (byte[]) getRowsetField(columnIndex, Types.BINARY);
        final InputStream inputStream = o == null ? null
                : new ByteArrayInputStream(o);
        logger.exiting(loggingClassName, "getAsciiStream", inputStream);
        return inputStream;
    }

    /** @deprecated */
    public InputStream getUnicodeStream(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getUnicodeStream", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        // The label form passes the same UTF-16BE charset and char count to ReaderInputStream as
        // the index form.
        final String o = (String) getRowsetField(columnIndex, Types.NCHAR);
        final InputStream inputStream = o == null ? null
                : new BufferedInputStream(new ReaderInputStream(new StringReader(
                o),
                Charset.forName("UTF-16BE"), o.length()));
        logger.exiting(loggingClassName, "getUnicodeStream", inputStream);
        return inputStream;
    }

    public InputStream getBinaryStream(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getBinaryStream", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        // The stream returned is the statement's own object for LONGVARBINARY.
        final InputStream o = (InputStream) getRowsetField(columnIndex,
                Types.LONGVARBINARY);
        logger.exiting(loggingClassName, "getBinaryStream", o);
        return o;
    }

    /**
     * Warnings live on the statement, so the set and its statement share one chain. The exit trace
     * logs null instead of the returned value.
     */
    public SQLWarning getWarnings() throws SQLException {
        logger.entering(loggingClassName, "getWarnings");
        logger.exiting(loggingClassName, "getWarnings", (Object) null);
        return stmt.getWarnings();
    }

    /**
     * Clears through the statement, so the chain that getWarnings reads is the one being cleared.
     */
    public void clearWarnings() throws SQLException {
        logger.entering(loggingClassName, "clearWarnings");
        stmt.clearWarnings();
        logger.exiting(loggingClassName, "clearWarnings");
    }

    /**
     * Returns the name captured at construction.
     */
    public String getCursorName() throws SQLException {
        logger.entering(loggingClassName, "getCursorName");
        logger.exiting(loggingClassName, "getCursorName");
        return cursorName;
    }

    /**
     * Throws once the set is closed. Otherwise it builds the metadata object on first use and
     * returns the same instance until close clears the cache.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        logger.entering(loggingClassName, "getMetaData");
        checkClosed();
        if (metaData == null) {
            metaData = new JSQLResultSetMetaData(this);
        }
        logger.exiting(loggingClassName, "getMetaData", metaData);
        return metaData;
    }

    public Object getObject(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getObject", columnIndex);
        // Types.JAVA_OBJECT leaves the choice of Java type to the statement; the value is returned
        // without any cast.
        final Object o = getRowsetField(columnIndex, Types.JAVA_OBJECT);
        logger.exiting(loggingClassName, "getObject", o);
        return o;
    }

    public Object getObject(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getObject", columnLabel);
        // The label is resolved first, so an unknown label throws before any read.
        final int columnIndex = findColumn(columnLabel);
        final Object o = getRowsetField(columnIndex, Types.JAVA_OBJECT);
        logger.exiting(loggingClassName, "getObject", o);
        return o;
    }

    /**
     * Returns the 1-based position of the first column whose name matches, ignoring case, so when
     * two names collide only the earlier one can be reached by label. For example, with columns ID
     * and Name, the label "name" matches at i = 1 and the method returns 2.
     */
    public int findColumn(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "findColumn", columnLabel);
        for (int i = 0; i < stmt.columns.length; i++) {
            if (stmt.columns[i].getColName().equalsIgnoreCase(columnLabel)) {
                logger.exiting(loggingClassName, "findColumn", Integer.valueOf(
                        i + 1));
                return i + 1;
            }
        }
        // No match raises a JSQLException carrying the invalid-descriptor-index SQLState, the same
        // one used for a bad column reference.
        throw new JSQLException("Invalid column name:" + columnLabel,
                SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), stmt);
    }

    /**
     * Types.LONGVARCHAR must yield a Reader from the statement.
     */
    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getCharacterStream", columnIndex);
        final Reader o = (Reader) getRowsetField(columnIndex, Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "getCharacterStream", o);
        return o;
    }

    public Reader getCharacterStream(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getCharacterStream", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Reader o = (Reader) getRowsetField(columnIndex, Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "getCharacterStream", o);
        return o;
    }

    /**
     * Unlike the deprecated overload, the value keeps whatever scale the statement produced.
     */
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getBigDecimal", columnIndex);

        final BigDecimal o = (BigDecimal) getRowsetField(columnIndex,
                Types.DECIMAL);
        logger.exiting(loggingClassName, "getBigDecimal", o);
        return o;
    }

    public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getBigDecimal", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final BigDecimal o = (BigDecimal) getRowsetField(columnIndex,
                Types.DECIMAL);
        logger.exiting(loggingClassName, "getBigDecimal", o);
        return o;
    }

    /**
     * True only at the before-first marker and only when rows exist. Server-side cursors check the
     * statement's row count, and other cursors check bHasRows, so an empty result never reports
     * before-first.
     */
    public boolean isBeforeFirst() throws SQLException {
        logger.entering(loggingClassName, "isBeforeFirst");
        // -99 marks the position before the first row
        final boolean value =
                stmt.isServerSideCursor ? (
                stmt.rowCount() != 0 && stmt.absRowsetPosition
                == -99)
                : (stmt.bHasRows
                && (stmt.absRowsetPosition == -99));

        logger.exiting(loggingClassName, "isBeforeFirst", value);
        return value;
    }

    /**
     * Mirrors isBeforeFirst with the after-last marker: an empty result is never after-last,
     * whatever the position holds.
     */
    public boolean isAfterLast() throws SQLException {
        logger.entering(loggingClassName, "isAfterLast");
        // -98 marks the position after the last row
        final boolean value = stmt.isServerSideCursor ? (
                stmt.rowCount() != 0 && stmt.absRowsetPosition
                == -98)
                : (stmt.bHasRows && (stmt.absRowsetPosition
                == -98));
        logger.exiting(loggingClassName, "isAfterLast", value);
        return value;
    }

    /**
     * Positions are 1-based, so only getRow() == 1 counts as first. A statement reporting 0 for no
     * current row therefore gives false.
     */
    public boolean isFirst() throws SQLException {
        logger.entering(loggingClassName, "isFirst");
        final boolean result = stmt.getRow() == 1;
        logger.exiting(loggingClassName, "isFirst", result);
        return result;
    }

    /**
     * The row != 0 test keeps an empty set from reporting last through 0 == 0. For example, with 5
     * rows, row 5 gives true, row 4 gives false, and row 0 gives false.
     */
    public boolean isLast() throws SQLException {
        logger.entering(loggingClassName, "isLast");
        final int row = stmt.getRow();
        final boolean result = (row != 0) && (row == stmt.rowCount());
        logger.exiting(loggingClassName, "isLast", result);
        return result;
    }

    /**
     * The move is delegated and none of the row-state flags are reset here.
     */
    public void beforeFirst() throws SQLException {
        logger.entering(loggingClassName, "beforeFirst");
        stmt.beforeFirst();
        logger.exiting(loggingClassName, "beforeFirst");
    }

    /**
     * As with beforeFirst, the flags are left untouched.
     */
    public void afterLast() throws SQLException {
        logger.entering(loggingClassName, "afterLast");
        stmt.afterLast();
        logger.exiting(loggingClassName, "afterLast");
    }

    /**
     * Goes through absolute, so only currentRowUpdated is cleared; the insert, update and delete
     * flags stay as they were.
     */
    public boolean first() throws SQLException {
        logger.entering(loggingClassName, "first");
        final boolean result = absolute(1);
        logger.exiting(loggingClassName, "first", result);
        return result;
    }

    /**
     * Server-side cursors use the statement's own last, which bypasses absolute, so
     * currentRowUpdated is not cleared on that path. Other cursors use absolute(-1), which
     * addresses the final row from the end.
     */
    public boolean last() throws SQLException {
        logger.entering(loggingClassName, "last");
        final boolean result = stmt.isServerSideCursor ? stmt.last() : absolute(-1);
        logger.exiting(loggingClassName, "last", result);
        return result;
    }

    /**
     * isLast and refreshRow rely on 0 meaning there is no current row.
     */
    public int getRow() throws SQLException {
        logger.entering(loggingClassName, "getRow");
        final int result = stmt.getRow();
        logger.exiting(loggingClassName, "getRow", result);
        return result;
    }

    /**
     * Clears only currentRowUpdated, whether or not the move succeeded; the three change flags
     * survive an absolute move.
     */
    public boolean absolute(final int row) throws SQLException {
        logger.entering(loggingClassName, "absolute", row);
        final boolean result = stmt.absolute(row);
        currentRowUpdated = false;
        logger.exiting(loggingClassName, "absolute", result);
        return result;
    }

    /**
     * The flags are reset only on success, so a refused move, such as stepping past either end,
     * keeps the current row's change state.
     */
    public boolean relative(final int rows) throws SQLException {
        logger.entering(loggingClassName, "relative", rows);
        final boolean result;
        if (stmt.relative(rows)) {
            rowInserted = rowUpdated = rowDeleted = currentRowUpdated = false;
            result = true;
        } else {
            result = false;
        }
        logger.exiting(loggingClassName, "relative", result);
        return result;
    }

    /**
     * A one-row backward move; success clears the flags, as with next.
     */
    public boolean previous() throws SQLException {
        logger.entering(loggingClassName, "previous");
        final boolean result = relative(-1);
        logger.exiting(loggingClassName, "previous", result);
        return result;
    }

    /**
     * Stored without validation and never passed to the statement.
     */
    public void setFetchDirection(final int direction) throws SQLException {
        logger.entering(loggingClassName, "setFetchDirection", direction);
        fetchDirection = direction;
        logger.exiting(loggingClassName, "setFetchDirection");
    }

    public int getFetchDirection() throws SQLException {
        logger.entering(loggingClassName, "getFetchDirection");
        final int result = fetchDirection;
        logger.exiting(loggingClassName, "getFetchDirection", result);
        return result;
    }

    /**
     * Delegates, so the size set here is also the statement's fetch size.
     */
    public void setFetchSize(final int rows) throws SQLException {
        logger.entering(loggingClassName, "setFetchSize");
        stmt.setFetchSize(rows);
        logger.exiting(loggingClassName, "setFetchSize");
    }

    public int getFetchSize() throws SQLException {
        logger.entering(loggingClassName, "getFetchSize");
        final int result = stmt.getFetchSize();
        logger.exiting(loggingClassName, "getFetchSize", result);
        return result;
    }

    /**
     * The statement may report one of the TYPE_SS_* values declared above; getRowsetField and
     * updateRow compare it with TYPE_SS_SCROLL_KEYSET.
     */
    public int getType() throws SQLException {
        logger.entering(loggingClassName, "getType");
        final int result = stmt.getResultSetType();
        logger.exiting(loggingClassName, "getType", result);
        return result;
    }

    public int getConcurrency() throws SQLException {
        logger.entering(loggingClassName, "getConcurrency");
        final int result = stmt.getResultSetConcurrency();
        logger.exiting(loggingClassName, "getConcurrency", result);
        return result;
    }

    /**
     * Reflects the last updateRow on the current row until relative moves away or another row
     * operation replaces it.
     */
    public boolean rowUpdated() throws SQLException {
        logger.entering(loggingClassName, "rowUpdated");
        logger.exiting(loggingClassName, "rowUpdated", rowUpdated);
        return rowUpdated;
    }

    public boolean rowInserted() throws SQLException {
        logger.entering(loggingClassName, "rowInserted");
        logger.exiting(loggingClassName, "rowInserted", rowInserted);
        return rowInserted;
    }

    public boolean rowDeleted() throws SQLException {
        logger.entering(loggingClassName, "rowDeleted");
        logger.exiting(loggingClassName, "rowDeleted", rowDeleted);
        return rowDeleted;
    }

    /**
     * Calling setValue with no arguments marks the buffered column as NULL. The update methods
     * change only the statement's column buffers; nothing is sent until insertRow or updateRow.
     */
    public void updateNull(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "updateNull", columnIndex);
        stmt.getColumn(columnIndex).setValue();
        logger.exiting(loggingClassName, "updateNull");
    }

    /**
     * Each typed update passes the Types code that the statement's column will use to encode the
     * value; here BIT is used for booleans.
     */
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBoolean", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.BIT);
        logger.exiting(loggingClassName, "updateBoolean");
    }

    /**
     * TINYINT carries the byte.
     */
    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateByte", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.TINYINT);
        logger.exiting(loggingClassName, "updateByte");
    }

    /**
     * SMALLINT carries the short.
     */
    public void updateShort(final int columnIndex, final short x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateShort", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.SMALLINT);
        logger.exiting(loggingClassName, "updateShort");
    }

    /**
     * INTEGER carries the int.
     */
    public void updateInt(final int columnIndex, final int x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateInt", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.INTEGER);
        logger.exiting(loggingClassName, "updateInt");
    }

    /**
     * BIGINT carries the long.
     */
    public void updateLong(final int columnIndex, final long x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateLong", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.BIGINT);
        logger.exiting(loggingClassName, "updateLong");
    }

    /**
     * REAL carries the float, matching the code getFloat reads.
     */
    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateFloat", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.REAL);
        logger.exiting(loggingClassName, "updateFloat");
    }

    /**
     * FLOAT carries the double, matching the code getDouble reads.
     */
    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateDouble", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.FLOAT);
        logger.exiting(loggingClassName, "updateDouble");
    }

    /**
     * The value is buffered at its own scale; only the updateObject overload with a scale argument
     * truncates it.
     */
    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBigDecimal", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.DECIMAL);
        logger.exiting(loggingClassName, "updateBigDecimal");
    }

    /**
     * CHAR carries the string; getString reads with the same code.
     */
    public void updateString(final int columnIndex, final String x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateString", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.CHAR);
        logger.exiting(loggingClassName, "updateString");
    }

    /**
     * The array reference is buffered as given, so changing the array before the row is sent may
     * change what gets sent.
     */
    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBytes", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.BINARY);
        logger.exiting(loggingClassName, "updateBytes");
    }

    /**
     * Non-null dates are wrapped in a DateAndTime with a null second argument, while a null date
     * is buffered as a plain null.
     */
    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateDate", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x == null ? null : new DateAndTime(
                x, null),
                Types.DATE);
        logger.exiting(loggingClassName, "updateDate");
    }

    /**
     * Unlike date and timestamp, the time wrapper also takes the connection's useTimeAsSQLDateTime
     * setting, so how a Time is buffered depends on that connection option.
     */
    public void updateTime(final int columnIndex, final Time x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateTime", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x == null?null:
                new DateAndTime(x, null, stmt.connection.useTimeAsSQLDateTime()),
                Types.TIME);
        logger.exiting(loggingClassName, "updateTime");
    }

    /**
     * Wrapped the same way as a date, under the TIMESTAMP code.
     */
    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateTimestamp", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x == null ? null : new DateAndTime(
                x, null),
                Types.TIMESTAMP);
        logger.exiting(loggingClassName, "updateTimestamp");
    }

    /**
     * The int length is widened to long, and the stream is read as US-ASCII characters by the
     * three-argument setStream.
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, length);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    /**
     * A negative length with a non-null stream is rejected by setStream.
     */
    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, Types.LONGVARBINARY, length);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    /**
     * Stored as LONGVARCHAR; a negative length with a non-null reader throws.
     */
    public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, Types.LONGVARCHAR, length);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    /**
     * scaleOrLength serves as a scale for BigDecimal and as a length for streams and readers. It
     * is ignored for every other type, which falls through to the two-argument updateObject.
     */
    public void updateObject(final int columnIndex, final Object x, final int scaleOrLength) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateObject", new Object[]{
                        columnIndex, x, scaleOrLength});
        }
        if (x == null) {
            updateNull(columnIndex);
        } else if (x instanceof BigDecimal) {
            // DOWN truncates toward zero. For example, 3.14159 with scaleOrLength 2 is buffered as
            // 3.14, and -2.718 with 1 as -2.7.
            updateBigDecimal(columnIndex, ((BigDecimal) x).setScale(
                    scaleOrLength,
                    RoundingMode.DOWN));
        } else if (x instanceof InputStream) {
            updateBinaryStream(columnIndex, (InputStream) x, scaleOrLength);
        } else if (x instanceof java.io.Reader) {
            updateCharacterStream(columnIndex, (Reader) x, scaleOrLength);
        } else {
            updateObject(columnIndex, x);
        }
        logger.exiting(loggingClassName, "updateObject");
    }

    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateObject", new Object[]{
                        columnIndex, x});
        }

        // The order of the checks matters. Timestamp and the java.sql Date and Time types must be
        // tested before plain java.util.Date, since all three extend it, and NClob must come
        // before Clob, since NClob extends Clob. Streams and readers arrive without a length.
        if (x == null) {
            updateNull(columnIndex);
        } else if (x instanceof String) {
            updateString(columnIndex, (String) x);
        } else if (x instanceof Integer) {
            updateInt(columnIndex, (Integer) x);
        } else if (x instanceof Timestamp) {
            updateTimestamp(columnIndex, (Timestamp) x);
        } else if (x instanceof Date) {
            updateDate(columnIndex, (Date) x);
        } else if (x instanceof Time) {
            updateTime(columnIndex, (Time) x);
        } else if (x instanceof java.util.Date) {
            // Any other java.util.Date is converted to a Timestamp through its epoch milliseconds,
            // so it keeps its millisecond value.
            updateTimestamp(columnIndex, new Timestamp(((java.util.Date) x).
                    getTime()));
        } else if (x instanceof Float) {
            updateFloat(columnIndex, (Float) x);
        } else if (x instanceof BigDecimal) {
            updateBigDecimal(columnIndex, (BigDecimal) x);
        } else if (x instanceof byte[]) {
            updateBytes(columnIndex, (byte[]) x);
        } else if (x instanceof Byte) {
            updateByte(columnIndex, ((Byte) x).byteValue());
        } else if (x instanceof Long) {
            updateLong(columnIndex, ((Long) x).longValue());
        } else if (x instanceof Double) {
            updateDouble(columnIndex, (Double) x);
        } else if (x instanceof Short) {
            updateShort(columnIndex, ((Short) x).shortValue());
        } else if (x instanceof Boolean) {
            updateBoolean(columnIndex, ((Boolean) x).booleanValue());
        } else if (x instanceof InputStream) {
            updateBinaryStream(columnIndex, (InputStream) x);
        } else if (x instanceof Reader) {
            updateCharacterStream(columnIndex, (Reader) x);
        } else if (x instanceof NClob) {
            updateNClob(columnIndex, (NClob) x);
        } else if (x instanceof Clob) {
            updateClob(columnIndex, (Clob) x);
        } else if (x instanceof Blob) {
            updateBlob(columnIndex, (Blob) x);
        } else if (x instanceof DateTimeOffset) {
            updateDateTimeOffset(columnIndex, (DateTimeOffset) x);
        } else if (x instanceof SQLXML){
            updateSQLXML(columnIndex, (SQLXML) x);
        } else {
            // Any other type is stored as its toString text under CHAR. For example, a
            // StringBuilder holding abc is buffered as the string "abc".
            updateString(columnIndex, x.toString());
        }
        logger.exiting(loggingClassName, "updateObject");
    }

    /**
     * The label forms resolve the column first, so an unknown label throws before anything is
     * buffered.
     */
    public void updateNull(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "updateNull", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue();
        logger.exiting(loggingClassName, "updateNull");
    }

    public void updateBoolean(final String columnLabel, final boolean x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBoolean", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.BIT);
        logger.exiting(loggingClassName, "updateBoolean");
    }

    public void updateByte(final String columnLabel, final byte x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateByte", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.TINYINT);
        logger.exiting(loggingClassName, "updateByte");
    }

    public void updateShort(final String columnLabel, final short x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateShort", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.SMALLINT);
        logger.exiting(loggingClassName, "updateShort");
    }

    public void updateInt(final String columnLabel, final int x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateInt", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.INTEGER);
        logger.exiting(loggingClassName, "updateInt");
    }

    public void updateLong(final String columnLabel, final long x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateLong", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.BIGINT);
        logger.exiting(loggingClassName, "updateLong");
    }

    public void updateFloat(final String columnLabel, final float x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateFloat", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.REAL);
        logger.exiting(loggingClassName, "updateFloat");
    }

    public void updateDouble(final String columnLabel, final double x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateDouble", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.FLOAT);
        logger.exiting(loggingClassName, "updateDouble");
    }

    public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBigDecimal", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.DECIMAL);
        logger.exiting(loggingClassName, "updateBigDecimal");
    }

    public void updateString(final String columnLabel, final String x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateString", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.CHAR);
        logger.exiting(loggingClassName, "updateString");
    }

    public void updateBytes(final String columnLabel, final byte[] x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBytes", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.BINARY);
        logger.exiting(loggingClassName, "updateBytes");
    }

    public void updateDate(final String columnLabel, final Date x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateDate", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x == null ? null : new DateAndTime(
                x, null), Types.DATE);
        logger.exiting(loggingClassName, "updateDate");
    }

    public void updateTime(final String columnLabel, final Time x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateTime", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x == null?null:
                new DateAndTime(x, null, stmt.connection.useTimeAsSQLDateTime()),
                Types.TIME);
        logger.exiting(loggingClassName, "updateTime");
    }

    public void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateTimestamp", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x == null ? null : new DateAndTime(
                x, null),
                Types.TIMESTAMP);
        logger.exiting(loggingClassName, "updateTimestamp");
    }

    /**
     * The ASCII wrapping is the same as in the index form.
     */
    public void updateAsciiStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnLabel, x, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, x, length);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    public void updateBinaryStream(final String columnLabel, final InputStream x, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnLabel, x, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, x, Types.LONGVARBINARY, length);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    public void updateCharacterStream(final String columnLabel, final Reader reader, final int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnLabel, reader, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, reader, Types.LONGVARCHAR, length);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    /**
     * Delegates after resolving the label, so the same scale and length rules apply.
     */
    public void updateObject(final String columnLabel, final Object x, final int scaleOrLength) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateObject", new Object[]{
                        columnLabel, x, scaleOrLength});
        }
        final int columnIndex = findColumn(columnLabel);
        updateObject(columnIndex, x, scaleOrLength);
        logger.exiting(loggingClassName, "updateObject");
    }

    public void updateObject(final String columnLabel, final Object x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateObject", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        updateObject(columnIndex, x);
        logger.exiting(loggingClassName, "updateObject");
    }

    /**
     * Rejects client-side cursors, builds the helper statement on first use, and sends the
     * buffered columns; putRowRPC is called with true, false for an insert. The result is not
     * checked, so the inserted flag is set whenever the call returns normally.
     */
    public void insertRow() throws SQLException {
        logger.entering(loggingClassName, "insertRow");
        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
        updateStatement.putRowRPC(stmt, true, false);
        // Clears the buffered values after sending, so the next row starts from empty buffers
        // rather than repeating this row's values.
        stmt.clearColumnsValues();
        rowInserted = true;
        rowUpdated = rowDeleted = currentRowUpdated = false;
        logger.exiting(loggingClassName, "insertRow");
    }

    /**
     * Sends the buffered columns with false, false for an update, then clears the buffers whatever
     * the outcome.
     */
    public void updateRow() throws SQLException {
        logger.entering(loggingClassName, "updateRow");
        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
        final StreamDone result = updateStatement.putRowRPC(stmt, false, false);
        stmt.clearColumnsValues();
        // A null result leaves every flag as it was, so rowUpdated stays false when the server
        // returns nothing.
        if (result != null) {
            rowUpdated = true;
            rowInserted = rowDeleted = false;
            currentRowUpdated = true;
            // On a keyset cursor positioned at its final row, the row is re-read at once, which
            // also clears currentRowUpdated through absolute. On other rows the re-read is
            // deferred to the next getRowsetField.
            if (stmt.getResultSetType() == JSQLResultSet.TYPE_SS_SCROLL_KEYSET
                    && stmt.getRow() == stmt.rowCount()) {
                refreshRow();
            }
        }
        logger.exiting(loggingClassName, "updateRow");
    }

    /**
     * Sends false, true for a delete. The column buffers are not cleared here, and the result is
     * not checked before rowDeleted is set.
     */
    public void deleteRow() throws SQLException {
        logger.entering(loggingClassName, "deleteRow");

        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
        updateStatement.putRowRPC(stmt, false, true);
        rowDeleted = true;
        rowUpdated = rowInserted = currentRowUpdated = false;
        logger.exiting(loggingClassName, "deleteRow");
    }

    /**
     * Re-reads the current row by repositioning onto it with absolute, which also clears
     * currentRowUpdated. With no current row, for example row 0, it throws instead of moving.
     */
    public void refreshRow() throws SQLException {
        logger.entering(loggingClassName, "refreshRow");
        final int row = stmt.getRow();
        if (row == 0) {
            throw new JSQLException("No current row", stmt);
        }
        absolute(row);
        logger.exiting(loggingClassName, "refreshRow");
    }

    public void cancelRowUpdates() throws SQLException {
        logger.entering(loggingClassName, "cancelRowUpdates");
        logger.exiting(loggingClassName, "cancelRowUpdates");
    }

    public void moveToInsertRow() throws SQLException {
        logger.entering(loggingClassName, "moveToInsertRow");
        logger.exiting(loggingClassName, "moveToInsertRow");
    }

    public void moveToCurrentRow() throws SQLException {
        logger.entering(loggingClassName, "moveToCurrentRow");
        logger.exiting(loggingClassName, "moveToCurrentRow");
    }

    /**
     * Returns the statement that produced the set, not the internal helper built for row changes.
     */
    public Statement getStatement() throws SQLException {
        logger.entering(loggingClassName, "getStatement");
        logger.exiting(loggingClassName, "getStatement", stmt);
        return stmt;
    }

    /**
     * Custom type maps are not supported; both map overloads always throw
     * SQLFeatureNotSupportedException.
     */
    public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getObject");
    }

    /**
     * Not supported.
     */
    public Ref getRef(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getRef");
    }

    /**
     * BLOB must yield a Blob from the statement.
     */
    public Blob getBlob(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getBlob", columnIndex);
        final Blob o = (Blob) getRowsetField(columnIndex, Types.BLOB);
        logger.exiting(loggingClassName, "getBlob", o);
        return o;
    }

    /**
     * CLOB must yield a Clob from the statement.
     */
    public Clob getClob(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getClob", columnIndex);
        final Clob o = (Clob) getRowsetField(columnIndex, Types.CLOB);
        logger.exiting(loggingClassName, "getClob", o);
        return o;
    }

    /**
     * Not supported.
     */
    public Array getArray(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getArray");
    }

    public Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getObject");
    }

    /**
     * Not supported.
     */
    public Ref getRef(final String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getRef");
    }

    public Blob getBlob(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getBlob", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Blob o = (Blob) getRowsetField(columnIndex, Types.BLOB);
        logger.exiting(loggingClassName, "getBlob", o);
        return o;
    }

    public Clob getClob(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getClob", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Clob o = (Clob) getRowsetField(columnIndex, Types.CLOB);
        logger.exiting(loggingClassName, "getClob", o);
        return o;
    }

    /**
     * Not supported.
     */
    public Array getArray(final String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getArray");
    }

    /**
     * The Calendar is passed unchanged to the statement, which applies it to the conversion; the
     * forms without a Calendar pass null.
     */
    public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getDate", new Object[]{
                        columnIndex, cal});
        }
        final Date o = (Date) getRowsetField(columnIndex, Types.DATE, cal);
        logger.exiting(loggingClassName, "getDate", o);
        return o;
    }

    public Date getDate(final String columnLabel, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getDate", new Object[]{columnLabel,
                        cal});
        }
        // findColumn runs inline as the first argument, so an unknown label throws before the
        // read.
        final Date o = (Date) getRowsetField(findColumn(columnLabel), Types.DATE, cal);
        logger.exiting(loggingClassName, "getDate", o);
        return o;
    }

    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getTime", new Object[]{
                        columnIndex, cal});
        }
        // Same Calendar pass-through as getDate, under the TIME code.
        final Time o = (Time) getRowsetField(columnIndex, Types.TIME, cal);
        logger.exiting(loggingClassName, "getTime", o);
        return o;
    }

    public Time getTime(final String columnLabel, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getTime", new Object[]{columnLabel,
                        cal});
        }
        final Time o = (Time) getRowsetField(findColumn(columnLabel), Types.TIME, cal);
        logger.exiting(loggingClassName, "getTime", o);
        return o;
    }

    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getTimestamp", new Object[]{
                        columnIndex, cal});
        }
        // Same Calendar pass-through, under the TIMESTAMP code.
        final Timestamp o = (Timestamp) getRowsetField(columnIndex, Types.TIMESTAMP,
                cal);
        logger.exiting(loggingClassName, "getTimestamp", o);
        return o;
    }

    public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getTimestamp", new Object[]{
                        columnLabel, cal});
        }
        final Timestamp o = (Timestamp) getRowsetField(findColumn(columnLabel),
                Types.TIMESTAMP, cal);
        logger.exiting(loggingClassName, "getTimestamp", o);
        return o;
    }

    public URL getURL(final int columnIndex) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getURL", new Object[]{
                        columnIndex, columnIndex});
        }
        // The text comes through getString, so CHAR conversion and the keyset refresh both apply.
        // A NULL column returns null without attempting a parse.
        final String sUrl = getString(columnIndex);
        URL url;
        try {
            url = sUrl == null ? null : new URL(sUrl);
        } catch (MalformedURLException e) {
            // A MalformedURLException is turned into a JSQLException whose message includes the
            // offending text.
            throw new JSQLException(String.format("Bad url: %s", sUrl));
        }
        logger.exiting(loggingClassName, "getURL", url);
        return url;
    }

    /**
     * Skips entry logging and relies on the index form for tracing.
     */
    public URL getURL(final String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    /** Not supported. */
    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateRef");
    }

    /** Not supported. */
    public void updateRef(final String columnLabel, final Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateRef");
    }

    /**
     * The Blob's binary stream and length are read eagerly. A null Blob passes a null stream with
     * length -1, which setStream accepts because its length check applies only to non-null
     * streams.
     */
    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnIndex, x});
        }
        setStream(columnIndex, x == null ? null : x.getBinaryStream(),
                Types.BLOB, x == null ? -1 : x.length());

        logger.exiting(loggingClassName, "updateBlob");
    }

    public void updateBlob(final String columnLabel, final Blob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnLabel, x});
        }
        setStream(findColumn(columnLabel), x == null ? null : x.getBinaryStream(),
                Types.BLOB, x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "updateBlob");
    }

    /**
     * Uses the Clob's character stream and length under CLOB; a null Clob takes the same null and
     * -1 path as updateBlob.
     */
    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnIndex, x});
        }
        setStream(columnIndex, x == null ? null : x.getCharacterStream(),
                Types.CLOB, x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "updateClob");
    }

    public void updateClob(final String columnLabel, final Clob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnLabel, x});
        }
        setStream(findColumn(columnLabel), x == null ? null : x.getCharacterStream(),
                Types.CLOB, x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "updateClob");
    }

    /** Not supported. */
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateArray");
    }

    /** Not supported. */
    public void updateArray(final String columnLabel, final Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateArray");

    }

    /** Not supported. */
    public RowId getRowId(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getRowId");
    }

    /** Not supported. */
    public RowId getRowId(final String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".getRowId");
    }

    /** Not supported. */
    public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateRowId");
    }

    /** Not supported. */
    public void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().
                getName()
                + ".updateRowId");
    }

    /**
     * The holdability comes from the connection, not from this set or its statement, and the
     * method throws once the set is closed.
     */
    public int getHoldability() throws SQLException {
        logger.entering(loggingClassName, "getHoldability");
        checkClosed();
        final int result = stmt.connection.getHoldability();
        logger.exiting(loggingClassName, "getHoldability", result);
        return result;
    }

    /**
     * Reports the local flag only; it does not ask the statement or the server.
     */
    public boolean isClosed() throws SQLException {
        logger.entering(loggingClassName, "isClosed");
        logger.exiting(loggingClassName, "isClosed", isClosed);
        return isClosed;
    }

    /**
     * NCHAR is the code getNString reads.
     */
    public void updateNString(final int columnIndex, final String nString) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNString", new Object[]{
                        columnIndex, nString});
        }
        stmt.getColumn(columnIndex).setValue(nString, Types.NCHAR);
        logger.exiting(loggingClassName, "updateNString");
    }

    public void updateNString(final String columnLabel, final String nString) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNString", new Object[]{
                        columnLabel, nString});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(nString, Types.NCHAR);
        logger.exiting(loggingClassName, "updateNString");
    }

    /**
     * Buffered without a length, so setStream's length check does not apply to this overload.
     */
    public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnIndex, reader});
        }
        stmt.getColumn(columnIndex).setValue(reader, Types.NCLOB);
        logger.exiting(loggingClassName, "updateNClob");
    }

    public void updateNClob(final String columnLabel, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnLabel, reader});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(reader, Types.NCLOB);
        logger.exiting(loggingClassName, "updateNClob");
    }

    /**
     * NCLOB must yield an NClob from the statement.
     */
    public NClob getNClob(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getNClob", columnIndex);
        final NClob o = (NClob) getRowsetField(columnIndex, Types.NCLOB);
        logger.exiting(loggingClassName, "getNClob", o);
        return o;
    }

    public NClob getNClob(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getNClob", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final NClob o = (NClob) getRowsetField(columnIndex, Types.NCLOB);
        logger.exiting(loggingClassName, "getNClob", o);
        return o;
    }

    /**
     * Types.SQLXML must yield a SQLXML object from the statement.
     */
    public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getSQLXML", columnIndex);
        final SQLXML o = (SQLXML) getRowsetField(columnIndex, Types.SQLXML);
        logger.exiting(loggingClassName, "getSQLXML", o);
        return o;
    }

    public SQLXML getSQLXML(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getSQLXML", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final SQLXML o = (SQLXML) getRowsetField(columnIndex, Types.SQLXML);
        logger.exiting(loggingClassName, "getSQLXML", o);
        return o;
    }

    /**
     * The SQLXML object is buffered as given under the SQLXML code.
     */
    public void updateSQLXML(final int columnIndex, final SQLXML xmlObject) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateSQLXML", new Object[]{
                        columnIndex, xmlObject});
        }
        stmt.getColumn(columnIndex).setValue(xmlObject, Types.SQLXML);
        logger.exiting(loggingClassName, "updateSQLXML");
    }

    public void updateSQLXML(final String columnLabel, final SQLXML xmlObject) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateSQLXML", new Object[]{
                        columnLabel, xmlObject});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(xmlObject, Types.SQLXML);
        logger.exiting(loggingClassName, "updateSQLXML");
    }

    /**
     * Reads under NCHAR, the same code updateNString writes.
     */
    public String getNString(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getNString", columnIndex);
        final String o = (String) getRowsetField(columnIndex, Types.NCHAR);
        logger.exiting(loggingClassName, "getNString", o);
        return o;
    }

    public String getNString(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getNString", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final String o = (String) getRowsetField(columnIndex, Types.NCHAR);
        logger.exiting(loggingClassName, "getNString", o);
        return o;
    }

    /**
     * Types.LONGNVARCHAR must yield a Reader; this is the national-character counterpart of
     * getCharacterStream.
     */
    public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        logger.entering(loggingClassName, "getNCharacterStream", columnIndex);
        final Reader o = (Reader) getRowsetField(columnIndex, Types.LONGNVARCHAR);
        logger.exiting(loggingClassName, "getNCharacterStream", o);
        return o;
    }

    public Reader getNCharacterStream(final String columnLabel) throws SQLException {
        logger.entering(loggingClassName, "getNCharacterStream", columnLabel);
        final int columnIndex = findColumn(columnLabel);
        final Reader o = (Reader) getRowsetField(columnIndex, Types.LONGNVARCHAR);
        logger.exiting(loggingClassName, "getNCharacterStream", o);
        return o;
    }

    /**
     * The long length reaches setStream unchanged, and a negative length with a non-null reader
     * throws.
     */
    public void updateNCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNCharacterStream",
                    new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, Types.LONGNVARCHAR, length);
        logger.exiting(loggingClassName, "updateNCharacterStream");
    }

    public void updateNCharacterStream(final String columnLabel, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNCharacterStream",
                    new Object[]{
                        columnLabel, reader, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, reader, Types.LONGNVARCHAR, length);
        logger.exiting(loggingClassName, "updateNCharacterStream");
    }

    /**
     * The long-length ASCII form wraps the stream as US-ASCII, as the int form does.
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, length);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    /**
     * LONGVARBINARY with a long length; for example, length 0 with a non-null stream is accepted
     * and -1 is rejected.
     */
    public void updateBinaryStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, Types.LONGVARBINARY, length);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    public void updateCharacterStream(final int columnIndex, final Reader x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnIndex, x, length});
        }
        setStream(columnIndex, x, Types.LONGVARCHAR, length);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    public void updateAsciiStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnLabel, x, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, x, length);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    public void updateBinaryStream(final String columnLabel, final InputStream x, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnLabel, x, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, x, Types.LONGVARBINARY, length);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    public void updateCharacterStream(final String columnLabel, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnLabel, reader, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, reader, Types.LONGVARCHAR, length);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    /**
     * The stream is buffered under BLOB with the caller's length, after the same negative-length
     * check.
     */
    public void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnIndex, inputStream, length});
        }
        setStream(columnIndex, inputStream, Types.BLOB, length);
        logger.exiting(loggingClassName, "updateBlob");
    }

    public void updateBlob(final String columnLabel, final InputStream inputStream, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnLabel, inputStream, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, inputStream, Types.BLOB, length);
        logger.exiting(loggingClassName, "updateBlob");
    }

    /**
     * The reader is buffered under CLOB, length-checked by setStream.
     */
    public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnIndex, reader, length});
        }
        setStream(columnIndex, reader, Types.CLOB, length);
        logger.exiting(loggingClassName, "updateClob");
    }

    public void updateClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnLabel, reader, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, reader, Types.CLOB, length);
        logger.exiting(loggingClassName, "updateClob");
    }

    /**
     * The reader is buffered under NCLOB, length-checked by setStream.
     */
    public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnIndex, reader, length});
        }
        setStream(columnIndex, reader, Types.NCLOB, length);
        logger.exiting(loggingClassName, "updateNClob");
    }

    public void updateNClob(final String columnLabel, final Reader reader, final long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnLabel, reader, length});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, reader, Types.NCLOB, length);
        logger.exiting(loggingClassName, "updateNClob");
    }

    /**
     * The overloads without a length skip setStream and go straight to the column, so no length
     * validation runs.
     */
    public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNCharacterStream",
                    new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.LONGNVARCHAR);
        logger.exiting(loggingClassName, "updateNCharacterStream");
    }

    public void updateNCharacterStream(final String columnLabel, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNCharacterStream",
                    new Object[]{
                        columnLabel, reader});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(reader, Types.LONGNVARCHAR);
        logger.exiting(loggingClassName, "updateNCharacterStream");
    }

    /**
     * Wraps the stream as US-ASCII, as the setStream helper does, but stores it without a length
     * under LONGVARCHAR.
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x == null ? null :
                new InputStreamReader(x, Charset.forName("US-ASCII")),
                Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    /**
     * Buffered under LONGVARBINARY with no length.
     */
    public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.LONGVARBINARY);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    /**
     * Buffered under LONGVARCHAR with no length.
     */
    public void updateCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnIndex, x});
        }
        stmt.getColumn(columnIndex).setValue(x, Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    public void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateAsciiStream", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x == null ? null :
                new InputStreamReader(x, Charset.forName("US-ASCII")),
                Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "updateAsciiStream");
    }

    public void updateBinaryStream(final String columnLabel, final InputStream x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBinaryStream", new Object[]{
                        columnLabel, x});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(x, Types.LONGVARBINARY);
        logger.exiting(loggingClassName, "updateBinaryStream");
    }

    public void updateCharacterStream(final String columnLabel, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateCharacterStream",
                    new Object[]{
                        columnLabel, reader});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(reader, Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "updateCharacterStream");
    }

    /**
     * Buffered under BLOB with no length.
     */
    public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnIndex, inputStream});
        }
        stmt.getColumn(columnIndex).setValue(inputStream, Types.BLOB);
        logger.exiting(loggingClassName, "updateBlob");
    }

    public void updateBlob(final String columnLabel, final InputStream inputStream) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateBlob", new Object[]{
                        columnLabel, inputStream});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(inputStream, Types.BLOB);
        logger.exiting(loggingClassName, "updateBlob");
    }

    /**
     * Buffered under CLOB with no length.
     */
    public void updateClob(final int columnIndex, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnIndex, reader});
        }
        stmt.getColumn(columnIndex).setValue(reader, Types.CLOB);
        logger.exiting(loggingClassName, "updateClob");
    }

    public void updateClob(final String columnLabel, final Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateClob", new Object[]{
                        columnLabel, reader});
        }
        final int columnIndex = findColumn(columnLabel);
        stmt.getColumn(columnIndex).setValue(reader, Types.CLOB);
        logger.exiting(loggingClassName, "updateClob");
    }

    /**
     * The character stream and length come from the NClob itself; a null NClob passes null and -1,
     * which setStream accepts.
     */
    public void updateNClob(final int columnIndex, final NClob nClob) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnIndex, nClob});
        }
        setStream(columnIndex, nClob == null ? null : nClob.getCharacterStream(),
                Types.NCLOB,
                nClob == null ? -1 : nClob.length());
        logger.exiting(loggingClassName, "updateNClob");
    }

    public void updateNClob(final String columnLabel, final NClob nClob) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "updateNClob", new Object[]{
                        columnLabel, nClob});
        }
        final int columnIndex = findColumn(columnLabel);
        setStream(columnIndex, nClob == null ? null : nClob.getCharacterStream(),
                Types.NCLOB,
                nClob == null ? -1 : nClob.length());
        logger.exiting(loggingClassName, "updateNClob");
    }

    /**
     * Dispatches on the requested class by identity, so only the exact classes listed are matched,
     * and any other class falls back to getObject plus a cast. For primitive and wrapper requests,
     * NULL becomes the primitive default: getObject(1, Integer.class) on a NULL column returns 0,
     * not null.
     */
    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getObject", new Object[]{
                        columnIndex, type});
        }
        final T o;

        if (type == Boolean.TYPE || type == Boolean.class) {
            o = boxedAs(getBoolean(columnIndex));
        } else if (type == Byte.TYPE || type == Byte.class) {
            o = boxedAs(getByte(columnIndex));
        } else if (type == Short.TYPE || type == Short.class) {
            o = boxedAs(getShort(columnIndex));
        } else if (type == Integer.TYPE || type == Integer.class) {
            o = boxedAs(getInt(columnIndex));
        } else if (type == Long.TYPE || type == Long.class) {
            o = boxedAs(getLong(columnIndex));
        } else if (type == Float.TYPE || type == Float.class) {
            o = boxedAs(getFloat(columnIndex));
        } else if (type == Double.TYPE || type == Double.class) {
            o = boxedAs(getDouble(columnIndex));
        } else if (type == byte[].class) {
            // byte[] is returned directly, while Byte[] goes through Util.toObject to produce the
            // boxed array.
            o = type.cast(getBytes(columnIndex));
        } else if (type == Byte[].class) {
            o = type.cast(Util.toObject(getBytes(columnIndex)));
        } else if (type == BigDecimal.class) {
            o = type.cast(getBigDecimal(columnIndex));
        } else if (type == Date.class) {
            o = type.cast(getDate(columnIndex));
        } else if (type == Time.class) {
            o = type.cast(getTime(columnIndex));
        } else if (type == Timestamp.class) {
            o = type.cast(getTimestamp(columnIndex));
        } else if (type == String.class) {
            o = type.cast(getString(columnIndex));
        } else if (type == NClob.class) {
            o = type.cast(getNClob(columnIndex));
        } else if (type == Clob.class) {
            o = type.cast(getClob(columnIndex));
        } else if (type == Blob.class) {
            o = type.cast(getBlob(columnIndex));
        } else if (type == Reader.class) {
            o = type.cast(getCharacterStream(columnIndex));
        } else if (type == InputStream.class) {
            o = type.cast(getBinaryStream(columnIndex));
        } else if (type == DateTimeOffset.class) {
            o = type.cast(getDateTimeOffset(columnIndex));
        } else {
            // For an unlisted class, Class.cast throws ClassCastException if the statement's
            // natural value has a different type.
            o = type.cast(getObject(columnIndex));
        }
        logger.exiting(loggingClassName, "getObject", o);
        return o;
    }

    /**
     * The unchecked cast is erased, so no runtime check happens here; the value always matches
     * because each call site pairs the requested class with its getter.
     */
    @SuppressWarnings("unchecked")
    private static <T> T boxedAs(Object value) {
        // Primitive class requests receive the boxed value, which Class.cast would reject.
        return (T) value;
    }

    /**
     * The label is resolved once and the index overload does the dispatch.
     */
    public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "getObject", new Object[]{
                        columnLabel, type});
        }
        final int columnIndex = findColumn(columnLabel);

        final T o = getObject(columnIndex, type);
        logger.exiting(loggingClassName, "getObject", o);
        return o;
    }

    /**
     * Succeeds only when this object is an instance of iface, for example ResultSet.class; any
     * other interface turns the ClassCastException into a JSQLException.
     */
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        logger.entering(loggingClassName, "unwrap", iface);
        final T t;
        try {
            t = (T) iface.cast(this);
        } catch (final ClassCastException e) {
            throw new JSQLException(e);
        }
        logger.exiting(loggingClassName, "unwrap", t);
        return t;
    }

    /**
     * Uses the same instance test that unwrap relies on, so isWrapperFor(x) is true exactly when
     * unwrap(x) succeeds.
     */
    public boolean isWrapperFor(final Class iface) throws SQLException {
        logger.entering(loggingClassName, "isWrapperFor", iface);

        final boolean result = iface.isInstance(this);
        logger.exiting(loggingClassName, "isWrapperFor", result);
        return result;
    }

    /**
     * Reads with the literal type code 2014; updateDateTimeOffset writes with the same code, so
     * the two must stay in step. getObject(index, DateTimeOffset.class) reaches this path too.
     */
    DateTimeOffset getDateTimeOffset(final int columnIndex) throws SQLException {
        return (DateTimeOffset) getRowsetField(columnIndex,
                2014);
    }

    /**
     * The buffered value uses type code 2014, matching getDateTimeOffset.
     */
    void updateDateTimeOffset(final int columnIndex, final DateTimeOffset x) throws SQLException {
        stmt.getColumn(columnIndex).setValue(x == null ? null : x,
                2014);
    }

    /**
     * Package-visible, so other classes in the package can reuse the closed check.
     */
    void checkClosed() throws SQLException {
        if (isClosed) {
            throw new JSQLException("ResultSet is closed", stmt);
        }
    }

    /** Reads the stream as US-ASCII characters.
     */
    private void setStream(final int columnIndex, final InputStream inputStream, final long length) throws SQLException {
        // Wraps a byte stream as US-ASCII characters and stores it as LONGVARCHAR, so ASCII
        // updates travel as character data with the caller's length.
        setStream(columnIndex,
                inputStream == null ? null : new InputStreamReader(inputStream,
                Charset.forName("US-ASCII")),
                Types.LONGVARCHAR, length);
    }

    /**
     * A null stream is allowed with any length, because the updateBlob overloads pass -1 for null.
     * A non-null stream with a negative length is rejected before anything is buffered.
     */
    private void setStream(final int columnIndex, final InputStream inputStream, final int sqlType, final long length) throws SQLException {
        if (inputStream != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        stmt.getColumn(columnIndex).setValue(inputStream,
                sqlType, length);
    }

    /**
     * Applies the same rule as the InputStream form: the length matters only when a reader is
     * present.
     */
    private void setStream(final int columnIndex, final Reader reader, final int sqlType, final long length) throws SQLException {
        if (reader != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        stmt.getColumn(columnIndex).setValue(reader, sqlType, length);
    }

    /**
     * The forms without a Calendar pass null through to the statement.
     */
    private Object getRowsetField(final int index, final int userType) throws SQLException {
        return getRowsetField(index, userType, null);
    }

    /**
     * On a keyset cursor after updateRow, the row is re-read once before the value is returned.
     * refreshRow calls absolute, which clears currentRowUpdated, so later reads of the same row go
     * straight to the statement.
     */
    private Object getRowsetField(final int index, final int userType, final Calendar cal) throws SQLException {
        if (stmt.getResultSetType() == TYPE_SS_SCROLL_KEYSET
                && currentRowUpdated) {
            refreshRow();
        }
        return stmt.getRowsetField(index, userType, cal);
    }

    /**
     * Builds a forward-only, read-only statement on the same connection, dbCom and tdsVersion. It
     * then shares this statement's column array and copies its server-cursor flag.
     */
    private void makeUpdateStmt() throws JSQLException {
        updateStatement = new JSQLStatement(stmt.connection, stmt.dbCom,
                ResultSet.TYPE_FORWARD_ONLY, 
                ResultSet.CONCUR_READ_ONLY, stmt.tdsVersion);
        // Assigns the same array reference, so both statements see the same column objects and
        // their buffered values.
        updateStatement.columns = stmt.columns;
        updateStatement.isServerSideCursor =
                stmt.isServerSideCursor;
    }

    /**
     * Only the server-cursor flag is tested here; concurrency is not checked before a row change
     * is sent.
     */
    private void checkUpdateable() throws SQLException {
        if (!stmt.isServerSideCursor) {
            throw new JSQLException("Result set is not updateable", stmt);
        }
    }
}
