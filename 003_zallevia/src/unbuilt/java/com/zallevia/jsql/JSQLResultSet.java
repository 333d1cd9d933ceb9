/*
 * Adapts a JSQLStatement to the JDBC ResultSet interface: the statement owns the cursor, the
 * current row and the column list, and this class forwards to it. Getters call stmt.getRowsetField
 * with a java.sql.Types code and cast the result, and name-based overloads first resolve a 1-based
 * index through findColumn. Update methods stage values into Parameter objects from
 * stmt.getColumn. insertRow, updateRow and deleteRow then send those values through a secondary
 * statement's putRowRPC, and only server-side cursors accept them. Calendar overloads set stmt.cal
 * for the length of one read and then reset it to null.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Final JDBC result set whose state lives almost entirely on the owning statement, so two result
 * sets built on the same statement would see the same cursor position and the same staged update
 * values.
 */
public final class JSQLResultSet implements ResultSet {

    /**
     * Owning statement, used for cursor movement, field reads, column metadata and staged update
     * parameters; close only calls closeServerCursor when this is non-null.
     */
    public JSQLStatement stmt;
    /**
     * Metadata cached on first request by getMetaData and dropped on close.
     */
    protected ResultSetMetaData metaData;
    /**
     * Set by close, read by checkClosed and isClosed; false from construction onward until close.
     */
    private boolean isClosed;
    
    /**
     * Secondary statement used to send row changes, created lazily on the first insertRow,
     * updateRow or deleteRow and then reused for later ones.
     */
    private JSQLStatement updateStatement;

    /**
     * Binds the result set to its statement and starts it open; metadata and the update statement
     * are left for later, lazy creation.
     */
    public JSQLResultSet(JSQLStatement stmt) {
        this.stmt = stmt;
        isClosed = false;
    }

    /**
     * Reports a driver error when the set has been closed; getMetaData is the method in this class
     * that calls it before doing any work.
     */
    public void checkClosed() throws JSQLException {
       if (isClosed)
              JSQLException.makeFromDriverError(stmt.connection, stmt, "ResultSet is closed", null, false);
    }

    /**
     * Releases the statement's server cursor before marking the set closed, so the cursor is freed
     * even though the statement itself stays referenced.
     */
    public void close() throws JSQLException {
        if(stmt != null)
            stmt.closeServerCursor();
	isClosed = true;
	// Clearing the cache makes any later getMetaData build a fresh JSQLResultSetMetaData if the
	// closed check lets it through.
	metaData = null;
    }

    /**
     * Scans the statement's column array in order and compares names ignoring case, returning a
     * 1-based index; with columns [id, Name], findColumn("NAME") matches at i = 1 and returns 2,
     * and with duplicate names the first match wins.
     */
    public int findColumn(String columnName) throws JSQLException {
        Columns cols = stmt.columns;
        for (int i = 0; i < cols.column.length; i++)
            if (cols.column[i].name.equalsIgnoreCase(columnName))
                return i+1;
        // No column matched, so the error carries SQLState 07009; 0 is the fallback result after
        // the error is raised.
        JSQLException.makeFromDriverError(stmt.connection, stmt, "Invalid column name:"+columnName, "07009", false);
        return 0;
    }


    /**
     * Shared helper for the JDBC methods this driver does not implement; it reports "Not
     * Supported" through makeFromDriverError against this statement.
     */
    protected void NotImplemented() throws JSQLException {
        JSQLException.makeFromDriverError(stmt.connection, stmt, "Not Supported", null, false);
    }

    /**
     * No-op, which matches getWarnings always returning null: this set never keeps warnings to
     * clear.
     */
    public void clearWarnings() throws JSQLException {
    }

    public boolean relative(int nRows) throws JSQLException {
        return stmt.relative(nRows);
    }

    /**
     * Forward movement is a one-row relative move on the statement, and previous below is the same
     * call with -1, so both share the statement's boundary handling.
     */
    public boolean next() throws JSQLException {
        return stmt.relative(1);
    }

    /**
     * Reads the flag held on the shared statement rather than on this object, so it reflects
     * whatever the statement recorded for the most recent field read.
     */
    public boolean wasNull() throws JSQLException {
        return stmt.bWasNull;
    }

    /**
     * The dangling else binds to the outer if: a server-side cursor with rowCount() of 0 returns
     * false, a client-side set with bHasRows false returns false, and any other set returns true
     * only when absRowsetPosition holds -99.
     */
    public boolean isBeforeFirst() throws JSQLException {
        if (stmt.isServerSideCursor)
            if (stmt.rowCount() == 0)
                return false;
            else
                ;
        else if (!stmt.bHasRows)
            return false;
        return stmt.absRowsetPosition == -99;
    }

    /**
     * Same empty-set checks as isBeforeFirst, then true only when absRowsetPosition holds -98; an
     * empty set never counts as being before first or after last.
     */
    public boolean isAfterLast() throws JSQLException {
        if (stmt.isServerSideCursor)
            if (stmt.rowCount() == 0)
                return false;
            else
                ;
        else if (!stmt.bHasRows)
            return false;
        return stmt.absRowsetPosition == -98;
    }

    /**
     * Relies on getRow numbering rows from 1, so a set positioned on its first row yields 1 here.
     */
    public boolean isFirst() throws JSQLException {
        return getRow() == 1;
    }

    /**
     * getRow of 0 means no current row, which returns false before the comparison; otherwise a row
     * number equal to rowCount(), e.g. 5 of 5, counts as last.
     */
    public boolean isLast() throws JSQLException {
        int nRow = getRow();
        if (nRow == 0)
            return false;

        return nRow == stmt.rowCount();
    }

    public void beforeFirst() throws JSQLException {
        stmt.beforeFirst();
    }

    public void afterLast() throws JSQLException {
        stmt.afterLast();
    }

    public boolean first() throws JSQLException {
        return absolute(1);
    }

    /**
     * Server-side cursors use the statement's own last(); other sets use absolute(-1), which
     * relies on the statement reading negative positions from the end.
     */
    public boolean last() throws JSQLException {
        if (stmt.isServerSideCursor)
            return stmt.last();
        else
            return absolute(-1);
    }

    public int getRow() throws JSQLException {
        return stmt.getRow();
    }

    public boolean absolute(int row) throws JSQLException {
        return stmt.absolute(row);
    }

    public boolean previous() throws JSQLException {
        return relative(-1);
    }

    public SQLWarning getWarnings() throws JSQLException {
        return null;
    }

    /**
     * The direction is stored on the statement as given, with no range check, and
     * getFetchDirection returns it unchanged.
     */
    public void setFetchDirection(int direction) throws JSQLException {
        stmt.nFetchDirection = direction;
    }

    public int getFetchDirection() throws JSQLException {
        return stmt.nFetchDirection;
    }

    /**
     * Negative sizes raise a driver error, zero leaves the current fetchSize untouched, and any
     * positive value replaces it; so setFetchSize(0) after setFetchSize(50) still reports 50.
     */
    public void setFetchSize(int rows) throws JSQLException {

        if (rows < 0)
            JSQLException.makeFromDriverError(stmt.connection, stmt, "Fetch size cannot be negative", null, false);

        if (rows > 0)
            stmt.fetchSize = rows;
    }

    public int getFetchSize()throws JSQLException {
        return stmt.fetchSize;
    }

    public int getType() throws JSQLException {
        return stmt.getResultSetType();
    }

    public int getConcurrency() throws JSQLException {
        return stmt.getResultSetConcurrency();
    }

    /**
     * Wraps the raw BINARY bytes of the column in a stream without any character conversion; a SQL
     * NULL gives null instead of an empty stream.
     */
    public InputStream getAsciiStream(int columnIndex) throws JSQLException {
        byte[] bytes = getBytes(columnIndex);
        if (bytes == null)
            return null;
        return new ByteArrayInputStream(bytes);
    }

    public InputStream getAsciiStream(String columnName) throws JSQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws JSQLException {
        return (BigDecimal)stmt.getRowsetField(columnIndex, Types.DECIMAL);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws JSQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * Streamed LONGVARBINARY values come back as TdsBinaryInputStream and are returned as they
     * are; anything else is cast to ByteArrayInputStream, and a null field passes through that
     * cast as null.
     */
    public InputStream getBinaryStream(int columnIndex) throws JSQLException {
        Object retObject = stmt.getRowsetField(columnIndex, Types.LONGVARBINARY);
        if (retObject instanceof TdsBinaryInputStream) {
            return ((TdsBinaryInputStream)retObject);
        } else {
            return (ByteArrayInputStream) retObject;
        }
    }

    public InputStream getBinaryStream(String columnName) throws JSQLException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * SQL NULL maps to false here, 0.0 in getDouble and getFloat and 0 in getLong; call wasNull to
     * tell those defaults apart from stored values.
     */
    public boolean getBoolean(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.BIT);
        if (value == null)
            return false;

        return ((Boolean)value).booleanValue();
    }

    public boolean getBoolean(String columnName) throws JSQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * Narrows the int value with a cast, so an int of 300 becomes (byte) 44 because only the low 8
     * bits are kept.
     */
    public byte getByte(int columnIndex) throws JSQLException {
        return (byte) getInt(columnIndex);
    }

    public byte getByte(String columnName) throws JSQLException {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws JSQLException {
        return(byte[])(byte[])stmt.getRowsetField(columnIndex, Types.BINARY);
    }

    public byte[] getBytes(String columnName) throws JSQLException {
        return getBytes(findColumn(columnName));
    }

    public Date getDate(int columnIndex) throws JSQLException {
        Timestamp timestamp = getTimestamp(columnIndex);
        if(timestamp == null)
            return null;
        Date date = new Date(timestamp.getTime());
        return date;
    }

    public Date getDate(String columnName) throws JSQLException {
        return getDate(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.DOUBLE);
        if (value == null)
            return 0.0D;

        return ((Double)value).doubleValue();
    }

    public double getDouble(String columnName) throws JSQLException {
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.FLOAT);
        if (value == null)
            return 0.0F;
        return ((Float)value).floatValue();
    }

    public float getFloat(String columnName) throws JSQLException {
        return getFloat(findColumn(columnName));
    }

    /**
     * The code 4 is the value of java.sql.Types.INTEGER. A null field does not give 0: it returns
     * the statement's nRowSetIntValue.
     */
    public int getInt(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, 4);
        if (value == null)
            return stmt.nRowSetIntValue;
        return ((Integer)value).intValue();
    }

    public int getInt(String columnName) throws JSQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.BIGINT);

        if (value == null)
            return 0L;

        return ((Long)value).longValue();
    }

    public long getLong(String columnName) throws JSQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * The closed check runs before the cache check, so a closed set reports an error even on a
     * path that would otherwise reach the cached object.
     */
    public ResultSetMetaData getMetaData() throws JSQLException {
          checkClosed();
        if (metaData == null) 
            metaData = new JSQLResultSetMetaData(stmt.connection, this);
        return metaData;
    }

    /**
     * Types.NULL asks the statement for the column in its natural type; every branch of the switch
     * hands that value back unchanged.
     */
    public Object getObject(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.NULL);
        if (value == null)
            return null;

        // columnIndex is 1-based, so the column array is read at columnIndex - 1.
        int nType = stmt.columns.column[columnIndex-1].dataType;
        switch(nType) {
        case 35: // text,
        case 99: // ntext
        case 231: // nvarchar
        case 167: // varchar
        case 175: // char
        case 239: // nchar
             return value;

        default:
             return value;
        }
    }

    public Object getObject(String columnName) throws JSQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * Narrowing cast of the int value: 70000 keeps its low 16 bits and becomes (short) 4464.
     */
    public short getShort(int columnIndex) throws JSQLException {
        return (short) getInt(columnIndex);
    }

    public short getShort(String columnName) throws JSQLException {
        return getShort(findColumn(columnName));
    }

    public String getString(int columnIndex) throws JSQLException {
        Object value = stmt.getRowsetField(columnIndex, Types.CHAR);
        if (value == null)
            return null;
        return (String)value;
    }

    public String getString(String columnName) throws JSQLException {
        return getString(findColumn(columnName));
    }

    /**
     * Reads the column as a Timestamp, including any Calendar set by getTime(int, Calendar), and
     * keeps only its time of day.
     */
    public Time getTime(int columnIndex) throws JSQLException {
        Timestamp time = getTimestamp(columnIndex);
        if(time == null)
              return null;
        // The deprecated setters count years from 1900 and months from 0, so these three calls
        // move the value onto the first day of 1970 in the local zone while keeping hours, minutes
        // and seconds; that object is then copied into a Time.
        time.setYear(70);
        time.setMonth(0);
        time.setDate(1);
        return new Time(time.getTime());
    }

    public Time getTime(String columnName) throws JSQLException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(int columnIndex) throws JSQLException {
        return (Timestamp)stmt.getRowsetField(columnIndex, Types.TIMESTAMP);
    }

    public Timestamp getTimestamp(String columnName) throws JSQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * Converts the string with the platform's default charset via String.getBytes(), so the bytes
     * in the stream depend on the JVM's default encoding; NULL gives null.
     */
    public InputStream getUnicodeStream(int columnIndex) throws JSQLException {

        String text = getString(columnIndex);
        if (text == null)
            return null;

        return new ByteArrayInputStream(text.getBytes());
    }

    public InputStream getUnicodeStream(String columnName) throws JSQLException {
        return getUnicodeStream(findColumn(columnName));
    }


    // Add new in JDBC 2.0
    //
    public Object getObject(int columnIndex, Map map) throws JSQLException {
        // The type map is not consulted; the call goes straight to the not-supported error.
        NotImplemented();
        return null;
    }

    public Ref getRef(int columnIndex) throws JSQLException {
        NotImplemented();
        return null;
    }

    /**
     * When the statement uses pre-execute metadata or its own LOB handling, the field itself is a
     * JSQLBlob; otherwise the column's bytes are read eagerly and wrapped in a DataBlob.
     */
    public Blob getBlob(int columnIndex) throws JSQLException {
        if (stmt.preExecuteMetaData || stmt.isJSQLLOBUsed)
            return(JSQLBlob)stmt.getRowsetField(columnIndex, Types.BLOB);
        else
            return new DataBlob(stmt.connection, getBytes(columnIndex));
    }
    /**
     * Same split as getBlob: JSQLClob from the field under LOB mode, otherwise the full string
     * wrapped in a DataClob.
     */
    public Clob getClob(int columnIndex) throws JSQLException {
        if (stmt.preExecuteMetaData || stmt.isJSQLLOBUsed)
            return (JSQLClob)  stmt.getRowsetField(columnIndex, Types.CLOB);
        else
            return new DataClob(stmt.connection, getString(columnIndex));
    }

    public Array getArray(int columnIndex) throws JSQLException {
        NotImplemented();
        return null;
    }

    // 2.0
    public Object getObject(String colName, Map map) throws JSQLException {
        NotImplemented();
        return null;
    }

    // 2.0
    public Ref getRef(String colName) throws JSQLException {
        NotImplemented();
        return null;
    }

    // 2.0
    public Blob getBlob(String colName) throws JSQLException {
        return getBlob(findColumn(colName));
    }

    public Clob getClob(String colName) throws JSQLException {
        return getClob(findColumn(colName));
    }

    // 2.0
    public Array getArray(String colName) throws JSQLException {
        NotImplemented();
        return null;
    }

    /**
     * The calendar is parked on the shared statement for this one read, and the finally block
     * restores null even if the read throws, so later calls without a Calendar are not affected.
     */
    public Timestamp getTimestamp(int colIndex, Calendar cal) throws JSQLException {
        stmt.cal = cal;
        try {
            return getTimestamp(colIndex);
        } finally {
            stmt.cal = null;
        }
    }

    public Timestamp getTimestamp(String colName, Calendar cal) throws JSQLException {
        return getTimestamp(findColumn(colName), cal);
    }

    /**
     * getDate reads through getTimestamp, so the calendar placed on the statement applies to that
     * inner read too before it is cleared.
     */
    public Date getDate(int colIndex, Calendar cal) throws JSQLException {
        stmt.cal = cal;
        try {
            return getDate(colIndex);
        } finally {
            stmt.cal = null;
        }
    }

    public Date getDate(String colName, Calendar cal) throws JSQLException {
        return getDate(findColumn(colName), cal);
    }

    public Time getTime(int colIndex, Calendar cal) throws JSQLException {
        stmt.cal = cal;
        try {
            return getTime(colIndex);
        } finally {
            stmt.cal = null;
        }
    }

    public Time getTime(String colName, Calendar cal) throws JSQLException {
         return getTime(findColumn(colName), cal);
    }

    public String getCursorName() throws JSQLException {
        JSQLException.makeFromDriverError(stmt.connection, stmt, "Not supported", null, false);
        return null;
    }

    /**
     * Streamed long text comes back as TdsCharacterInputStream and is returned directly; a plain
     * String value is wrapped in a StringReader, and NULL gives null.
     */
    public Reader getCharacterStream(int columnIndex) throws JSQLException {
        Object obj = stmt.getRowsetField(columnIndex, Types.LONGVARCHAR);
         if(obj == null)
               return null;
        if(obj instanceof TdsCharacterInputStream)
               return (TdsCharacterInputStream)obj;
           return new StringReader((String)obj);
    }

    public Reader getCharacterStream(String columnName) throws JSQLException {
        int columnIndex = findColumn(columnName);
        return getCharacterStream(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws JSQLException {
     return (BigDecimal)stmt.getRowsetField(columnIndex, Types.DECIMAL);
    }

    public BigDecimal getBigDecimal(String columnName) throws JSQLException {
        int columnIndex = findColumn(columnName);
        return getBigDecimal(columnIndex);
    }

    // Begin Update Methods
    //
    public boolean rowUpdated() throws JSQLException {
        // rowUpdated, rowInserted and rowDeleted always return false, so callers never see a row
        // flagged as changed.
        return false;
    }

    public boolean rowInserted() throws JSQLException {
        return false;
    }

    public boolean rowDeleted() throws JSQLException {
        return false;
    }

    /**
     * Marks the staged parameter for the column as NULL; the value field set by an earlier update
     * stays in place, but bNull decides what is sent.
     */
    public void updateNull(int index) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.NULL);
        parameter.bNull = true;
    }

    /**
     * Every typed update follows the same pattern: getColumn returns the staged Parameter for the
     * index with the target SQL type, one value field is set, and bNull is cleared so the value
     * counts on the next insertRow or updateRow.
     */
    public void updateBoolean(int index, boolean x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.BIT);
        parameter.booleanValue = x;
        parameter.bNull = false;
    }

    /**
     * Stores the byte as unsigned for a TINYINT target: -1 becomes 255 and -128 becomes 128, while
     * 0 through 127 stay as they are.
     */
    public void updateByte(int index, byte x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.TINYINT);
        if (x < 0)
           parameter.intValue = 256 + x;
        else
           parameter.intValue = x;
        parameter.bNull = false;        
    }

    /**
     * Shorts are staged as an INTEGER parameter through intValue, the same slot that updateInt
     * uses.
     */
    public void updateShort(int index, short x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.INTEGER);
        parameter.intValue = x;
        parameter.bNull = false;
    }

    public void updateInt(int index, int x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.INTEGER);
        parameter.intValue = x;
        parameter.bNull = false;
    }

    public void updateLong(int index, long x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.BIGINT);
        parameter.longValue = x;
        parameter.bNull = false;
    }

    public void updateFloat(int index, float x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.FLOAT);
        parameter.floatValue = x;
        parameter.bNull = false;
    }

    public void updateDouble(int index, double x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.DOUBLE);
        parameter.doubleValue = x;
        parameter.bNull = false;
    }

    public void updateBigDecimal(int index, BigDecimal x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.DECIMAL);
        parameter.bigDecimalValue = x;
        parameter.bNull = false;
    }

    public void updateString(int index, String value) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.CHAR);
        parameter.strValue = value;
        parameter.bNull = false;
    }

    public void updateBytes(int index, byte[] x) throws JSQLException {
        Parameter parameter = stmt.getColumn(index, Types.BINARY);
        parameter.byteArrayValue = x;
        parameter.bNull = false;
    }

    /**
     * A null Date goes through updateNull instead of being stored as a value.
     */
    public void updateDate(int index, Date x) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
           // Rebuilding from year, month and day with the deprecated constructor drops the time of
           // day, so a Date carrying 15:30 becomes local midnight of the same day before its
           // milliseconds are staged.
           Date dateOnly = new Date(x.getYear(), x.getMonth(), x.getDate());
           Parameter parameter = stmt.getColumn(index, Types.DATE);
           parameter.timestampValue = dateOnly.getTime();
           parameter.bNull = false;
        }
    }

    /**
     * Time values are staged as plain epoch milliseconds in the same timestampValue slot that
     * dates and timestamps use.
     */
    public void updateTime(int index, Time x) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
           Parameter parameter = stmt.getColumn(index, Types.TIME);
           parameter.timestampValue = x.getTime();
           parameter.bNull = false;
        }
    }

    public void updateTimestamp(int index, Timestamp x) throws JSQLException {
	if (x == null)
           updateNull(index);
        else {
            // getTime() gives whole milliseconds; when the version string starts with "1." and its
            // third character is '3' or lower, nanos / 1000000 is added, e.g. nanos of 123456789
            // adds 123 ms. A version string not starting with "1." skips this step.
            long timestampValue =  x.getTime();
            // JDK 1.3 or lower add in nanos here
            if (Util.getJDKVersion().startsWith("1.") && Util.getJDKVersion().charAt(2) <= '3')
               timestampValue += (x.getNanos() / 1000000);
           Parameter parameter = stmt.getColumn(index, Types.TIMESTAMP);
           parameter.timestampValue = timestampValue;
           parameter.bNull = false;
        }
    }

    /**
     * The int-length stream overloads widen the length to long and go through the long versions,
     * so all stream updates share one path.
     */
    public void updateAsciiStream(int index, InputStream x, int length) throws JSQLException {
        updateAsciiStream(index, x, (long)length);
    }

    public void updateBinaryStream(int index, InputStream x, int length) throws JSQLException {
        updateBinaryStream(index, x, (long)length);
    }

    public void updateCharacterStream(int index, Reader x, int length) throws JSQLException {
        updateCharacterStream(index, x, (long)length);
    }

    /**
     * Dispatches on the runtime type to the matching typed update; java.sql.Date, Timestamp and
     * Time are separate subclasses of java.util.Date, so none of the three tests catches another.
     * Any type not listed, such as a Character 'x', falls through to updateString with its
     * toString() value "x", and null becomes updateNull.
     */
    public void updateObject(int index, Object obj) throws JSQLException {
        if (obj == null)
           updateNull(index);
        else if (obj instanceof String)
            updateString(index, (String) obj);
        else if (obj instanceof Integer)
            updateInt(index, ((Integer) obj).intValue());
        else if (obj instanceof Date)
            updateDate(index, (Date) obj);
        else if (obj instanceof Timestamp)
            updateTimestamp(index, (Timestamp) obj);
        else if (obj instanceof Float)
            updateFloat(index, ((Float) obj).floatValue());
        else if (obj instanceof BigDecimal)
            updateBigDecimal(index, (BigDecimal) obj);
        else if (obj instanceof byte[])
            updateBytes(index, (byte[])obj);
        else if (obj instanceof Byte)
            updateByte(index, ((Byte) obj).byteValue());
        else if (obj instanceof Long)
            updateLong(index, ((Long) obj).longValue());
        else if (obj instanceof Double)
            updateDouble(index, ((Double) obj).doubleValue());
        else if (obj instanceof Short)
            updateShort(index, ((Short) obj).shortValue());
        else if (obj instanceof Time)
            updateTime(index, (Time) obj);
        else if (obj instanceof Boolean)
            updateBoolean(index, ((Boolean) obj).booleanValue());
        else
            updateString(index, obj.toString());
    }

    public void updateObject(int index, Object x, int scale) throws JSQLException {
        updateObject(index, x);
    }

    public void updateNull(String columnName) throws JSQLException {
        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x) throws JSQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x) throws JSQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x) throws JSQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x) throws JSQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x) throws JSQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x) throws JSQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x) throws JSQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws JSQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x) throws JSQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x) throws JSQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, Date x) throws JSQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, Time x) throws JSQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, Timestamp x) throws JSQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws JSQLException {
        updateAsciiStream(findColumn(columnName), x, (long)length);
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws JSQLException {
        updateBinaryStream(findColumn(columnName), x, (long)length);
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws JSQLException {
        updateCharacterStream(findColumn(columnName), reader, (long)length);
    }

    public void updateObject(String columnName, Object x, int scale) throws JSQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateObject(String columnName, Object x) throws JSQLException {
        updateObject(findColumn(columnName), x);
    }

    // done with the updatable methods
    public void makeUpdateStmt() throws JSQLException {
        // The update statement reuses the connection, dbCom and tdsVersion of the owning
        // statement, as a forward-only read-only statement with all its boolean options off.
        updateStatement = new JSQLStatement(stmt.connection, stmt.dbCom, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null, false, false, false, false, stmt.tdsVersion);
        // Sharing the same Columns object, not a copy, lets putRowRPC see the column layout of the
        // set being changed.
        updateStatement.columns = stmt.columns;
        updateStatement.isServerSideCursor = stmt.isServerSideCursor;
    }

    /**
     * Row changes are accepted only on server-side cursors; a client-side set gets "Result set is
     * not updateable".
     */
    private void checkUpdateable() throws JSQLException {
        if (stmt.isServerSideCursor == false)
            JSQLException.makeFromDriverError(stmt.connection, stmt, "Result set is not updateable", null, false);
    }

    /**
     * The flag pair passed to putRowRPC selects the operation: (true, false) inserts, (false,
     * false) updates and (false, true) deletes; the owning statement is passed in so the staged
     * Parameter values can be read from it.
     */
    public void insertRow() throws JSQLException {
        checkUpdateable();
        if (updateStatement == null)
            makeUpdateStmt();

        updateStatement.putRowRPC(stmt, true, false);
        // Staged values are cleared after the row is sent so they do not carry over into the next
        // insert or update.
        stmt.clearColumnsValues();
    }
    
    /**
     * Updates the row.
     */

    public void updateRow() throws JSQLException {
        checkUpdateable();
        if (updateStatement == null)
            makeUpdateStmt();

        // Same lazy setup as insertRow, then sends the staged values as an update of the current
        // row and clears them afterwards.
        updateStatement.putRowRPC(stmt, false, false);
        stmt.clearColumnsValues();
    }

    /**
     * Deletes the current row with the (false, true) flags; unlike insert and update, this path
     * does not call clearColumnsValues.
     */
    public void deleteRow() throws JSQLException {
        checkUpdateable();
        if (updateStatement == null)
            makeUpdateStmt();
                
        updateStatement.putRowRPC(stmt, false, true);
    }

    /**
     * A row number of 0 means no current row, which is reported as an error; otherwise the cursor
     * moves with absolute() to the row number it already holds.
     */
    public void refreshRow() throws JSQLException {
        int nRow = stmt.getRow();
        if (nRow == 0)
            JSQLException.makeFromDriverError(stmt.connection, stmt, "No current row", null, false);
        absolute(stmt.getRow());
    }

    /**
     * cancelRowUpdates, moveToInsertRow and moveToCurrentRow do nothing; inserts use the staged
     * column values directly, with no separate insert-row buffer.
     */
    public void cancelRowUpdates() throws JSQLException {
    }

    public void moveToInsertRow() throws JSQLException {
    }

    public void moveToCurrentRow() throws JSQLException {
    }

    public Statement getStatement() throws JSQLException {
        return stmt;
    }

    // JDBC 3.0
    public void updateClob(int index, Clob x) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
           // Streams the Clob's characters with its reported length through updateCharacterStream;
           // an SQLException from the Clob, for example from length(), is re-reported as a driver
           // error carrying its toString() text.
           try {
              updateCharacterStream(index, x.getCharacterStream(), x.length());
           } catch (SQLException e) {
               JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
           }
        }
    }

    public void updateClob(String columnName, Clob x) throws JSQLException {
        updateClob(findColumn(columnName), x);
    }

    public void updateBlob(int index, Blob x) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
           // Same conversion for Blobs: the binary stream and long length go to
           // updateBinaryStream, and SQLException failures are re-reported through
           // makeFromDriverError.
           try {
              updateBinaryStream(index, x.getBinaryStream(), x.length());
           } catch (SQLException e) {
               JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
           }

        }
    }
    public void updateBlob(String columnName, Blob x) throws JSQLException {
        updateBlob(findColumn(columnName), x);
    }

    public void updateArray(int columnIndex, Array x) throws JSQLException {
        // Array and Ref updates throw at once with the exception built by
        // Util.notSupportedBySQLServer, with no lookup of the column.
        throw Util.notSupportedBySQLServer("updateArray");
    }

    public void updateArray(String columnName, Array x) throws JSQLException {
        throw Util.notSupportedBySQLServer("updateArray");
    }

    public void updateRef(int columnIndex, Ref x) throws JSQLException {
        throw Util.notSupportedBySQLServer("updateRef");
    }

    public void updateRef(String columnName, Ref x) throws JSQLException {
        throw Util.notSupportedBySQLServer("updateRef");
    }

    // JDBC 3.0

    public URL getURL(int columnIndex) throws JSQLException {
        // URL reads by index or by name both throw the exception from
        // Util.notSupportedBySQLServer.
        throw Util.notSupportedBySQLServer("get URL");
    }

    public URL getURL(String sColumn) throws JSQLException {
        throw Util.notSupportedBySQLServer("get URL");
    }
    
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        // Builds the SQLXML object over the column's binary stream; XMLStreamException from
        // JSQLXML is turned into a plain SQLException with the same message.
        try {
            InputStream is = getBinaryStream(columnIndex);
            JSQLXML xmlOut =  new JSQLXML(is);
            return xmlOut;

        } catch (XMLStreamException e) {
            throw new SQLException(e.getMessage());
        }
    }
    
    // JDBC 4
    @Override
    public boolean isWrapperFor(Class iface) throws JSQLException {
        // Always false, so unwrap below always throws for every interface.
        return false;
    }

    @Override
    public Object unwrap(Class iface) throws SQLException {
        // Since isWrapperFor is constant false, the branch that returns this is never taken and
        // the method always throws with the interface's name.
        if (this.isWrapperFor(iface)) { 
            return this; 
        } else { 
            throw new SQLException("com.zallevia.jsql.JSQLResultSet is not a Wrapper for "+iface.toString()); 
        }
    }

    @Override
    public int getHoldability() throws JSQLException {
        // These unsupported JDBC 4 methods throw the unchecked UnsupportedOperationException
        // rather than an SQLException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws JSQLException {
        // National-character reads share the plain character path; the same holds for getNString
        // via getString.
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws JSQLException {
        return getCharacterStream(findColumn(columnLabel));
    }
    
    @Override
    public NClob getNClob(int columnIndex) throws JSQLException {
            // The LOB-mode test here is the reverse of getBlob and getClob: outside LOB mode the
            // DataClob from getClob is cast to NClob, and in LOB mode the field is read with
            // Types.NCLOB as a JSQLNClob.
            if (!stmt.preExecuteMetaData && !stmt.isJSQLLOBUsed) {
                return (NClob) getClob(columnIndex);
            }
            else {
                Object obj = stmt.getRowsetField(columnIndex, Types.NCLOB);
                return (JSQLNClob)obj;
            }
    }

    @Override
    public NClob getNClob(String columnLabel) throws JSQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public String getNString(int columnIndex) throws JSQLException {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnName) throws JSQLException {
        return getString(findColumn(columnName));    
    }

    @Override
    public RowId getRowId(int columnIndex) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RowId getRowId(String columnLabel) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        // Rethrows as a new SQLException carrying only the message of the caught one, so its
        // SQLState and cause are not kept.
        try {
            return getSQLXML(findColumn(columnLabel));
        } catch (SQLException e) {
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    public boolean isClosed() throws JSQLException {
        return isClosed;
    }
    
    @Override
    public void updateAsciiStream(int index, InputStream x, long length) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
            // Stream updates keep a reference to the caller's stream and its length on the
            // Parameter; the stream is not read here, so the caller must keep it open until the
            // row is sent.
            Parameter parameter = stmt.getColumn(index, Types.LONGVARCHAR);
            parameter.inputStreamReference = x;
            parameter.inputStreamLength    = length;
            // The ascii flag sets this staged LONGVARCHAR stream apart from one that
            // updateBinaryStream stages.
            parameter.inputStreamIsAscii   = true;
        }
    }
    
    @Override
    public void updateAsciiStream(String columnName, InputStream x, long length) throws JSQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }
    
    @Override
    public void updateAsciiStream(int index, InputStream x) throws JSQLException {
        // Overloads without a length pass -1 to the long version, so the staged parameter holds -1
        // as its length.
        updateAsciiStream(index, x, -1);
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x) throws JSQLException {
        updateAsciiStream(findColumn(columnName), x, -1);
    }
    
    @Override
    public void updateBinaryStream(int index, InputStream x, long length) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
            // Binary streams go into the same inputStreamReference slot, staged as a LONGVARBINARY
            // parameter with the ascii flag untouched.
            Parameter parameter = stmt.getColumn(index, Types.LONGVARBINARY);
            parameter.inputStreamReference = x;
            parameter.inputStreamLength    = length;
        }
    }
    
    @Override
    public void updateBinaryStream(String columnName, InputStream x, long length) throws JSQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    @Override
    public void updateBinaryStream(int index, InputStream x) throws JSQLException {
        updateBinaryStream(index, x, -1);
    }
    
    @Override
    public void updateBinaryStream(String columnName, InputStream x) throws JSQLException {
        updateBinaryStream(findColumn(columnName), x, -1);
    }

    @Override
    public void updateBlob(int index, InputStream inputStream, long length) throws JSQLException {
        // A null stream stages NULL; otherwise the Blob update is a binary stream update, and any
        // SQLException is re-reported as a driver error.
        if (inputStream == null)
           updateNull(index);
        else {
           try {
              updateBinaryStream(index, inputStream, length);
           } catch (SQLException e) {
               JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
           }
       }
    }

    @Override
    public void updateBlob(String columnName, InputStream inputStream, long length) throws JSQLException {
        updateBlob(findColumn(columnName), inputStream, length);
    }

    @Override
    public void updateBlob(int index, InputStream inputStream) throws JSQLException {
        // The no-length variant goes through updateBinaryStream without a length, which stages -1
        // as the length.
        if (inputStream == null)
           updateNull(index);
        else {
            try {
                updateBinaryStream(index, inputStream);
            } catch (SQLException e) {
               JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
            }
        }
    }
    
    @Override
    public void updateBlob(String columnName, InputStream inputStream) throws JSQLException {
        updateBlob(findColumn(columnName), inputStream);
    }

    @Override
    public void updateCharacterStream(int index, Reader x, long length) throws JSQLException {
        if (x == null)
           updateNull(index);
        else {
            // Readers are kept in inputReaderReference, apart from the byte stream slot, with the
            // given length or -1.
            Parameter parameter = stmt.getColumn(index, Types.LONGVARCHAR);
            parameter.inputReaderReference = x;
            parameter.inputStreamLength = length;
        }    
    }
    
    @Override
    public void updateCharacterStream(String columnName, Reader reader, long length) throws JSQLException {
        updateCharacterStream(findColumn(columnName), reader, length);    
    }

    @Override
    public void updateCharacterStream(int index, Reader x) throws JSQLException {
        updateCharacterStream(index, x, -1);
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader) throws JSQLException {
        updateCharacterStream(findColumn(columnName), reader, -1);
    }
    
    @Override
    public void updateClob(int index, Reader reader, long length) throws JSQLException {
        // Reader-based Clob updates reduce to updateCharacterStream, and an SQLException is
        // converted through makeFromDriverError with its toString() text.
        if(reader == null) {
           updateNull(index);
        }
        else {
           try {
              updateCharacterStream(index, reader, length);
           }
           catch(SQLException sqlexception) {
              JSQLException.makeFromDriverError(stmt.connection, stmt, sqlexception.toString(), null, false);
           }
        }
    }

    @Override
    public void updateClob(String columnName, Reader reader, long length) throws JSQLException {
        updateClob(findColumn(columnName), reader, length);
    }

    @Override
    public void updateClob(int index, Reader reader) throws JSQLException {
        // The no-length variant follows the same path through the one-argument
        // updateCharacterStream, which stages a length of -1.
        if(reader == null) {
           updateNull(index);
        }
        else {
           try {
              updateCharacterStream(index, reader);
           }
           catch(SQLException sqlexception) {
              JSQLException.makeFromDriverError(stmt.connection, stmt, sqlexception.toString(), null, false);
           }
        }
    }

    @Override
    public void updateClob(String columnName, Reader reader) throws JSQLException {
        updateClob(findColumn(columnName), reader);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws JSQLException { 
        // National-character streams are staged exactly like plain character streams, as a
        // LONGVARCHAR reader.
        updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws JSQLException {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws JSQLException {
        updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws JSQLException {
        updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNClob(int index, NClob x) throws JSQLException {
        // Reads the NClob's reader and length and stages them as a character stream; a null NClob
        // stages NULL.
        if(x == null) {
            updateNull(index);
        } else {
            try {
                updateCharacterStream(index, x.getCharacterStream(), x.length());
            } catch(SQLException sqlexception) {
                JSQLException.makeFromDriverError(stmt.connection, stmt, sqlexception.toString(), null, false);
            }
        }
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws JSQLException {
        updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws JSQLException {
        // Reader-based NClob updates reuse the Clob reader path, including its null and error
        // handling.
        updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws JSQLException {
        updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws JSQLException {
        updateClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws JSQLException {
        updateNClob(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNString(int index, String nString) throws JSQLException {
        // Unlike updateString, the parameter is requested as Types.NCHAR, although the string goes
        // into the same strValue slot.
        Parameter parameter = stmt.getColumn(index, Types.NCHAR);
        parameter.strValue = nString;
        parameter.bNull = false;
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws JSQLException {
        updateNString(findColumn(columnLabel), nString);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws JSQLException {
        // RowId and SQLXML updates throw UnsupportedOperationException without touching any staged
        // parameter.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
