/*
 * Implements the JDBC ResultSet interface as a thin layer over a JSQLStatement, which holds the
 * cursor position, row buffer, column descriptors and fetch settings, so almost every call here
 * forwards to that statement. Reads go through getRowsetField, which asks the statement for one
 * column converted to a java.sql.Types code; typed getters unbox that object, and name-based
 * overloads first resolve the index through findColumn. Writes stage values in per-column
 * Parameter objects taken from the statement, and insertRow, updateRow and deleteRow then send
 * them through a second, lazily built statement that shares the same column array; only
 * server-side cursors accept those three calls. Flags record the last row change, relative clears
 * them on a successful move, and for scroll-sensitive sets a pending update makes the next column
 * read re-fetch the current row first.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamDone;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import java.util.Calendar;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

// JSQL ResultSet object
public final class JSQLResultSet implements ResultSet {
  /**
   * Statement that owns this result set's cursor and row data; navigation, column reads, staged
   * updates and the calendar used for date conversion all pass through it, so its state is shared
   * with every method below.
   */
  public JSQLStatement  stmt;

  /**
   * Lazily built metadata cache, filled by getMetaData and dropped by close.
   */
  private ResultSetMetaData metaData;
  private boolean isClosed;
  /**
   * Separate statement used only to send insert, update and delete requests; null until the first
   * such call, after which makeUpdateStmt's result is reused.
   */
  private JSQLStatement updateStatement;

  /**
   * rowUpdated, rowInserted and rowDeleted describe the last change made through this result set
   * and are what the matching JDBC query methods return; at most one of them is set by each change
   * method.
   */
  private boolean rowUpdated;
  private boolean rowInserted;
  private boolean rowDeleted;
  /**
   * Set by updateRow when the row change succeeded; while true on a scroll-sensitive set,
   * getRowsetField re-reads the row before returning any column, and absolute clears it.
   */
  private boolean currentRowUpdated;

  // ResultSet constructor
  // \param stmt JSQLStatement object associated with this
  JSQLResultSet(JSQLStatement stmt) {
    // The statement reference is kept rather than copied, so cursor moves made directly on the
    // statement are seen here too.
    this.stmt = stmt;
    isClosed = false;
    rowUpdated = false;
    rowInserted = false;
    rowDeleted = false;
    currentRowUpdated = false;
  }



  /**
   * Closes the <code>ResultSet</code>
   */
  public void close() throws JSQLException {
    // The flag and cache are reset before the statement calls, so isClosed reports true even if
    // closing the server cursor fails.
    isClosed = true;
    metaData = null;
          if (stmt != null) {
          // The server cursor is closed before the statement is told the result set is gone, so
          // the callback runs with no cursor left open.
          stmt.closeServerCursor();
          try {
              // An SQLException from the callback is swallowed so that close still completes once
              // the cursor is closed.
              stmt.resultSetClosedCallBack();
          }
          catch (SQLException sqlEx) {
              // ignored
          }
      }
    }


    public int findColumn(String columnName) throws JSQLException {
        // Linear, case-insensitive scan of the statement's column descriptors returning a 1-based
        // index; with duplicate names the first match wins, e.g. columns id and Name give
        // findColumn("NAME") == 2.
        for (int i = 0; i < stmt.columns.length; i++) {
            if (stmt.columns[i].getColName().equalsIgnoreCase(columnName)) {
                return i+1;
            }
        }
        // SQLState 07009 is reported for an unknown name; the 0 below is only returned if that
        // report does not throw.
        JSQLException.makeFromDriverError(stmt.connection, stmt, "Invalid column name:" + columnName, "07009", false);
        return 0;
    }

    public void clearWarnings() throws JSQLException {
  }

  /**
   * The change flags are reset only when the statement actually moved, so a failed move keeps the
   * state of the row that is still current.
   */
  public boolean relative(int nRows) throws JSQLException {
    if (stmt.relative(nRows)) {
      rowUpdated = false;
      rowInserted = false;
      rowDeleted = false;
      currentRowUpdated = false;

      return true;
    }
    return false;
  }

  public boolean next() throws JSQLException {
    // Forward step of one row, so next shares relative's flag reset.
    return relative(1);
  }



    public boolean wasNull() throws JSQLException {
        // The statement records whether the last column read was SQL NULL, which is why primitive
        // getters returning 0 or false can be told apart from real zeros.
        return stmt.bWasNull;
    }


    public boolean isBeforeFirst() throws JSQLException {
        // An empty result is never before the first row: server-side cursors test the row count,
        // client-side ones test the statement's has-rows flag.
        if (stmt.isServerSideCursor) {
            if (stmt.rowCount() == 0) {
                return false;
            }
        } else if (!stmt.bHasRows) {
            return false;
        }
        // -99 marks the position before the first row
        return stmt.absRowsetPosition == -99;
    }

    public boolean isAfterLast() throws JSQLException {
        // Same emptiness guard as isBeforeFirst, so an empty result is never after the last row
        // either.
        if (stmt.isServerSideCursor) {
            if (stmt.rowCount() == 0) {
                return false;
            }
        } else if (!stmt.bHasRows) {
            return false;
        }
        // -98 marks the position after the last row
        return stmt.absRowsetPosition == -98;
    }

    public boolean isFirst() throws JSQLException {
        // Relies on getRow returning the 1-based position, with 0 meaning no current row.
        return getRow() == 1;
    }

    public boolean isLast() throws JSQLException {
    int nRow = getRow();
        // The nRow != 0 check keeps an empty result from reporting true: with rowCount 0 and
        // getRow 0 the equality alone would hold.
        return nRow != 0 && nRow == stmt.rowCount();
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

    public boolean last() throws JSQLException {
        // Server-side cursors have their own last-row move; otherwise absolute(-1) is used, which
        // under JDBC's negative-index convention selects the last row.
        if (stmt.isServerSideCursor) {
            return stmt.last();
        }

    return absolute(-1);
    }

  public int getRow() throws JSQLException {
    return stmt.getRow();
  }

  public boolean absolute(int row) throws JSQLException {
        // Unlike relative, only currentRowUpdated is reset here, so rowUpdated, rowInserted and
        // rowDeleted still describe the change made before this move.
        boolean result = stmt.absolute(row);

        currentRowUpdated = false;

        return result;

  }

  public boolean previous() throws JSQLException {
    // Backward step of one row, so previous shares relative's flag reset.
    return relative(-1);
  }

  public SQLWarning getWarnings() throws JSQLException {
      // Always returns null; no warning chain is held by this class, and clearWarnings
      // correspondingly does nothing.
      return null;
  }


    public int getFetchDirection() throws JSQLException {
        // Fetch direction and fetch size live on the statement, so changing them here also changes
        // them for the statement.
        return stmt.nFetchDirection;
    }


    public void setFetchDirection(int direction) throws JSQLException {
    stmt.nFetchDirection = direction;
    }


    public int getFetchSize() throws JSQLException {
    return stmt.fetchSize;
    }


    public void setFetchSize(int rows) throws JSQLException {
    // A negative size is reported as a driver error and is never stored.
    if (rows < 0) {
      JSQLException.makeFromDriverError(stmt.connection, stmt,
        "Fetch size cannot be negative", null, false);
    }
    // Zero leaves the previous fetch size in place, e.g. a size of 50 followed by setFetchSize(0)
    // stays 50.
    if (rows > 0) {
    stmt.fetchSize = rows;
    }
    }


    public int getType() throws JSQLException {
        return stmt.getResultSetType();
    }


    public int getConcurrency() throws JSQLException {
        return stmt.getResultSetConcurrency();
    }


    public InputStream getAsciiStream(int columnIndex) throws JSQLException {
    // The ASCII stream is the column's raw bytes as read for BINARY; a NULL column gives a null
    // stream rather than an empty one.
    byte [] bytes = getBytes(columnIndex);
    if (bytes == null) {
      return null;
    }
    return new ByteArrayInputStream(bytes);
    }


    public InputStream getAsciiStream(String columnName) throws JSQLException {
    return getAsciiStream(findColumn(columnName));
    }


    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale)
      throws JSQLException {
    // The value comes from the DECIMAL read exactly as in getBigDecimal(int); the scale argument
    // takes no part in it.
    return (BigDecimal)getRowsetField(columnIndex, java.sql.Types.DECIMAL);
    }


    @Deprecated
    public BigDecimal getBigDecimal(String columnName, int scale)
      throws JSQLException {
    return getBigDecimal(findColumn(columnName), scale);
    }


    public InputStream getBinaryStream(int columnIndex) throws JSQLException {
        Object retObject;

    // The statement hands back either a TdsBinaryInputStream or a ByteArrayInputStream for
    // LONGVARBINARY; a NULL column gives null, which passes through the cast.
    retObject = getRowsetField(columnIndex, java.sql.Types.LONGVARBINARY);
    if (retObject instanceof TdsBinaryInputStream) {
      return (TdsBinaryInputStream)retObject;
    }

    return (ByteArrayInputStream)retObject;


    }


    public InputStream getBinaryStream(String columnName) throws JSQLException {
    return getBinaryStream(findColumn(columnName));
    }


    public boolean getBoolean(int columnIndex) throws JSQLException {
    Object o = getRowsetField(columnIndex, java.sql.Types.BIT);
    // SQL NULL maps to false; callers use wasNull to distinguish it.
    return o == null? false : ((Boolean)o).booleanValue();
    }


    public boolean getBoolean(String columnName) throws JSQLException {
    return getBoolean(findColumn(columnName));
    }


    public byte getByte(int columnIndex) throws JSQLException {
    // Narrowing from the INTEGER read keeps only the low 8 bits, e.g. a stored 300 becomes 44.
    return(byte)getInt(columnIndex);
    }


    public byte getByte(String columnName) throws JSQLException {
    return getByte(findColumn(columnName));
    }


    public byte[] getBytes(int columnIndex) throws JSQLException {
    // The BINARY read yields the byte array itself, or null for SQL NULL.
    return(byte[])getRowsetField(columnIndex, java.sql.Types.BINARY);
    }


    public byte[] getBytes(String columnName) throws JSQLException {
    return getBytes(findColumn(columnName));
    }


    public Date getDate(int columnIndex) throws  SQLException  {
    // A null calendar is passed on through the statement's calendar field, leaving the conversion
    // to the statement's default handling.
    return getDate(columnIndex, null);
    }


    public Date getDate(String columnName) throws  SQLException {
    return getDate(columnName, null);
    }


    public double getDouble(int columnIndex) throws JSQLException {
    // JDBC FLOAT is double precision, which is why this read is unboxed as a Double; SQL NULL
    // gives 0.
    Object o = getRowsetField(columnIndex, java.sql.Types.FLOAT);
    return o == null? 0 : ((Double)o).doubleValue();
    }


    public double getDouble(String columnName) throws JSQLException {
    return getDouble(findColumn(columnName));
    }


    public float getFloat(int columnIndex) throws JSQLException {
    // REAL is single precision and unboxes as a Float; SQL NULL gives 0.
    Object o = getRowsetField(columnIndex, java.sql.Types.REAL);
    return o == null? 0 : ((Float)o).floatValue();
    }


    public float getFloat(String columnName) throws JSQLException {
    return getFloat(findColumn(columnName));
    }


    public int getInt(int columnIndex) throws JSQLException {
    // SQL NULL gives 0; getShort and getByte narrow this same value.
    Object o = getRowsetField(columnIndex, java.sql.Types.INTEGER);
    return o == null? 0 : ((Integer)o).intValue();
    }


    public int getInt(String columnName) throws JSQLException {
    return getInt(findColumn(columnName));
    }


    public long getLong(int columnIndex) throws JSQLException {
    Object o = getRowsetField(columnIndex, java.sql.Types.BIGINT);
    // BIGINT unboxes as a Long; SQL NULL gives 0.
    return o == null? 0 : ((Long)o).longValue();
    }


    public long getLong(String columnName) throws JSQLException {
    return getLong(findColumn(columnName));
    }


    public ResultSetMetaData getMetaData() throws JSQLException {
    // Closed result sets are rejected first; after that the metadata object is built once and
    // reused until close clears it.
    checkClosed();
    if (metaData == null) {
      metaData = new JSQLResultSetMetaData(stmt.connection, this);
    }
    return metaData;
    }


    public Object getObject(int columnIndex) throws JSQLException {
    // JAVA_OBJECT asks the statement for the column in its natural Java type, which getObject(int,
    // Class) then checks against the requested class.
    return getRowsetField(columnIndex, java.sql.Types.JAVA_OBJECT);
    }


    public Object getObject (String columnName) throws JSQLException {
    return getObject(findColumn(columnName));
    }


    public short getShort(int columnIndex) throws JSQLException {
    // Narrowing from the INTEGER read keeps the low 16 bits, e.g. 70000 becomes 4464.
    return (short)getInt(columnIndex);
    }


    public short getShort(String columnName) throws JSQLException {
    return getShort(findColumn(columnName));
    }


    public String getString(int columnIndex) throws JSQLException {
    // The CHAR read returns the column converted to a String, or null for SQL NULL.
    Object o = getRowsetField(columnIndex, java.sql.Types.CHAR);
    return (o == null) ? null : (String)o;
    }


    public String getString(String columnName) throws JSQLException {
    return getString(findColumn(columnName));
    }


    public Time getTime(int columnIndex) throws SQLException {
    return getTime(columnIndex, null);
    }


    public Time getTime(String columnName) throws SQLException {
    return getTime(columnName, null);
    }


    public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, null);
    }


    public Timestamp getTimestamp(String columnName) throws SQLException {
    return getTimestamp(columnName, null);
    }


    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws JSQLException {
    // Going through getString means any column convertible to text can be streamed, and NULL
    // yields a null stream.
    String text = getString (columnIndex);
    if (text == null) {
      return null;
    }
    ByteArrayInputStream stream = null;
    try {
      // The text is encoded as big-endian UTF-16 with no byte-order mark, two bytes per BMP
      // character, e.g. "A" becomes 0x00 0x41.
      stream = new ByteArrayInputStream(text.getBytes("UTF-16BE"));
    } catch (UnsupportedEncodingException e) {
      JSQLException.makeFromDriverError(stmt.connection, stmt, "Encoding convert error: " + e.getMessage(), null, false);
    }
    return stream;
    }


    @Deprecated
    public InputStream getUnicodeStream(String columnName) throws JSQLException {
    return getUnicodeStream(findColumn(columnName));
    }


    public Object getObject(int columnIndex, Map map) throws JSQLException {
    // Reports "Not Supported" through NotImplemented; the null return is reached only if that
    // report returns.
    NotImplemented();
    return null;
    }


    public Ref getRef(int columnIndex) throws JSQLException {
    NotImplemented();
    return null;
    }


    public Blob getBlob(int columnIndex) throws JSQLException {
        // Without pre-executed metadata or driver LOB objects the whole value is read as bytes and
        // wrapped in a DataBlob; otherwise the statement produces a JSQLBlob for the column.
        if (!stmt.preExecuteMetaData && !stmt.isJSQLLOBUsed) {
            byte[] bytes = getBytes(columnIndex);
            return bytes == null ? null : new DataBlob(stmt.connection, bytes);
        }
        return (JSQLBlob)getRowsetField(columnIndex, java.sql.Types.BLOB);
  }


    public Clob getClob(int columnIndex) throws JSQLException {
        // Same two paths as getBlob, with the text read through getString and wrapped in a
        // DataClob.
        if (!stmt.preExecuteMetaData && !stmt.isJSQLLOBUsed) {
            String s = getString(columnIndex);
            return s == null ? null : new DataClob(stmt.connection, s);
        }
        return (JSQLClob)getRowsetField(columnIndex, java.sql.Types.CLOB);
    }


    public Array getArray(int columnIndex) throws JSQLException {
    NotImplemented();
    return null;
    }


    public Object getObject(String colName, Map map) throws JSQLException {
    NotImplemented();
    return null;
    }


    public Ref getRef(String colName) throws JSQLException {
    NotImplemented();
    return null;
    }


    public Blob getBlob(String colName) throws JSQLException {
    return getBlob(findColumn(colName));
    }


    public Clob getClob(String colName) throws JSQLException {
    return getClob(findColumn(colName));
    }


    public Array getArray(String colName) throws JSQLException {
    NotImplemented();
    return null;
    }


    public Timestamp getTimestamp (int columnIndex, Calendar cal)
        throws SQLException {
    // The calendar reaches the conversion through the shared statement field, so it applies only
    // to this one read and is cleared right after.
    stmt.cal = cal;
    Timestamp timestamp
      = (Timestamp)getRowsetField(columnIndex, java.sql.Types.TIMESTAMP);
    // Clearing the field keeps the calendar from leaking into later reads that pass none.
    stmt.cal = null;
    return timestamp;
    }


    public Timestamp getTimestamp(String columnLabel, Calendar cal)
        throws SQLException {
    return getTimestamp(findColumn(columnLabel), cal);
    }


    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    stmt.cal = cal;
    Date date = (Date)getRowsetField(columnIndex, java.sql.Types.DATE);
    stmt.cal = null;
    return date;
    }


    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    return getDate(findColumn(columnLabel), cal);
    }


    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    stmt.cal = cal;
    Time time = (Time)getRowsetField(columnIndex, java.sql.Types.TIME);
    stmt.cal = null;
    return time;
    }


    public Time getTime(String colName, Calendar cal) throws SQLException {
    return getTime(findColumn(colName), cal);
    }


    public String getCursorName() throws JSQLException {
    // Named cursors are reported as unsupported.
    JSQLException.makeFromDriverError(stmt.connection, stmt,
          "Not supported", null, false);
    return null;
  }


    public Reader getCharacterStream (int columnIndex)
        throws JSQLException {
    // Large text may come back as a TdsCharacterInputStream, returned directly; any other value is
    // a String and is wrapped in a StringReader.
    Object obj = getRowsetField (columnIndex, java.sql.Types.LONGVARCHAR);
        if (obj == null) {
      return null;
        }
    if (obj instanceof TdsCharacterInputStream) {
      return (TdsCharacterInputStream)obj;
    } else {
      return new StringReader ((String)obj);
    }
    }


    public Reader getCharacterStream (String columnName)
        throws JSQLException {
    return getCharacterStream (findColumn(columnName));
    }


    public BigDecimal getBigDecimal (int columnIndex)
        throws JSQLException {
    // The DECIMAL read yields a BigDecimal, or null for SQL NULL.
    return (BigDecimal)getRowsetField (columnIndex, java.sql.Types.DECIMAL);
    }


    public BigDecimal getBigDecimal (String columnName)
        throws JSQLException {
    return getBigDecimal(findColumn(columnName));
    }


    public boolean rowUpdated () throws JSQLException {
        // Reflects only changes made through this result set's updateRow since the last successful
        // relative move.
        return rowUpdated;
    }


    public boolean rowInserted () throws JSQLException {
        return rowInserted;
    }


    public boolean rowDeleted () throws JSQLException {
        return rowDeleted;
    }


    public void updateNull(int index) throws JSQLException {
        // NULL is only marked on the staged Parameter; it reaches the server when insertRow or
        // updateRow sends the staged values.
        Parameter p = stmt.getColumn(index, java.sql.Types.NULL);
    p.bNull = true;
    }


    public void updateBoolean(int index, boolean x) throws JSQLException {
    // Each update method stores the value in the column's staged Parameter and clears its NULL
    // mark; nothing is sent until insertRow or updateRow.
    Parameter p = stmt.getColumn(index, java.sql.Types.BIT);
    p.booleanValue = x;
    p.bNull = false;
    }

    public void updateByte(int index, byte x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.TINYINT);
    // Negative bytes are stored as their unsigned value, e.g. -1 becomes 256 - 1 = 255 and -128
    // becomes 128, so the stored value is always in 0..255.
    if (x < 0) {
      p.intValue = 256 - (-x);
    } else {
      p.intValue = x;
    }
    p.bNull = false;
    }


    public void updateShort(int index, short x) throws JSQLException {
    // Shorts are staged as INTEGER with the value widened into intValue.
    Parameter p = stmt.getColumn(index, java.sql.Types.INTEGER);
    p.intValue = x;
    p.bNull = false;
    }


    public void updateInt(int index, int x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.INTEGER);
    p.intValue = x;
    p.bNull = false;
    }


    public void updateLong(int index, long x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.BIGINT);
    p.longValue = x;
    p.bNull = false;
    }


    public void updateFloat(int index, float x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.REAL);
    p.floatValue = x;
    p.bNull = false;
    }


    public void updateDouble(int index, double x) throws JSQLException {
    // Doubles are staged under JDBC FLOAT, matching the type getDouble reads.
    Parameter p = stmt.getColumn(index, java.sql.Types.FLOAT);
    p.doubleValue = x;
    p.bNull = false;
    }


    public void updateBigDecimal(int index, BigDecimal x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.DECIMAL);
    p.bigDecimalValue = x;
    p.bNull = false;
    }


    public void updateString(int index, String value) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.CHAR);
    p.strValue = value;
    p.bNull = false;
    }


    public void updateBytes(int index, byte[] x) throws JSQLException {
    Parameter p = stmt.getColumn(index, java.sql.Types.BINARY);
    p.byteArrayValue = x;
    p.bNull = false;
    }


    public void updateDate(int columnIndex, Date x) throws JSQLException {
        // A null date is staged as SQL NULL rather than as a DateAndTime holding null.
        if (x == null) {
      updateNull(columnIndex);
    } else {
      Parameter p = stmt.getColumn(columnIndex, java.sql.Types.DATE);
            p.dateAndTimeValue = new DateAndTime(x, null);
      p.bNull = false;
    }
    }


    public void updateTime(int columnIndex, Time x) throws JSQLException {
        if (x == null) {
      updateNull(columnIndex);
    } else {
      Parameter p = stmt.getColumn(columnIndex, java.sql.Types.TIME);
            // Unlike dates and timestamps, times take a connection-level setting that controls how
            // the value is represented.
            p.dateAndTimeValue = new DateAndTime( x,null, stmt.connection.useTimeAsSQLDateTime());
            p.bNull = false;
        }
    }


    public void updateTimestamp(int columnIndex, Timestamp x) throws JSQLException {
        if (x == null) {
      updateNull(columnIndex);
        } else {
      Parameter p = stmt.getColumn(columnIndex, java.sql.Types.TIMESTAMP);
            p.dateAndTimeValue = new DateAndTime(x, null);
      p.bNull = false;
    }
    }


    public void updateAsciiStream(int index, InputStream x, int length) throws JSQLException {
    // The int-length overloads widen to long and share the long-length implementation.
    updateAsciiStream(index, x, (long)length);
    }


    public void updateBinaryStream(int index, InputStream x, int length) throws JSQLException {
    updateBinaryStream(index, x, (long)length);
    }


    public void updateCharacterStream(int index, Reader x, int length) throws JSQLException {
    updateCharacterStream(index, x, (long)length);
    }


    public void updateObject(int index, Object obj) throws JSQLException {
    // Dispatch is by the runtime class, each matched type going to its typed update method;
    // Timestamp does not extend java.sql.Date, so it reaches its own branch.
    if (obj == null) {
      updateNull(index);
    } else if (obj instanceof String) {
      updateString(index, (String)obj);
    } else if (obj instanceof Integer) {
      updateInt(index, ((Integer)obj).intValue());
    } else if (obj instanceof Date) {
      updateDate(index, (Date)obj);
    } else if (obj instanceof Timestamp) {
      updateTimestamp(index, (Timestamp)obj);
    } else if (obj instanceof Float) {
      updateFloat(index, ((Float)obj).floatValue());
    } else if (obj instanceof BigDecimal) {
      updateBigDecimal(index, (BigDecimal)obj);
    } else if (obj instanceof byte[]) {
      updateBytes(index, (byte[])obj);
    } else if (obj instanceof Byte) {
      updateByte(index, ((Byte)obj).byteValue());
    } else if (obj instanceof Long) {
      updateLong(index, ((Long)obj).longValue());
    } else if (obj instanceof Double) {
      updateDouble(index, ((Double)obj).doubleValue());
    } else if (obj instanceof Short) {
      updateShort(index, ((Short)obj).shortValue());
    } else if (obj instanceof Time) {
      updateTime(index, (Time)obj);
    } else if (obj instanceof Boolean) {
      updateBoolean(index, ((Boolean)obj).booleanValue());
    } else {
      // Any other type is staged as its toString text, e.g. a Character 'A' becomes the string
      // "A".
      updateString(index, obj.toString());
    }
    }


    public void updateObject(int index, Object x, int scale) throws JSQLException {
    // Delegates without the scale, so the staged value is the same as with updateObject(int,
    // Object).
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


    public void insertRow() throws JSQLException {
        // Inserts require a server-side cursor; the staged column values are sent as a new row and
        // then cleared so they do not carry into the next change.
        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
        // The two booleans after the statement select the insert case; updateRow and deleteRow
        // pass the other combinations.
        updateStatement.putRowRPC( stmt, true, false);
        stmt.clearColumnsValues();
        rowUpdated = false;
        rowInserted = true;
        rowDeleted = false;
        currentRowUpdated = false;
    }


    public void updateRow() throws JSQLException {
        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
        // The same request with both flags false updates the current row; the staged values are
        // cleared whatever the outcome.
        StreamDone result = updateStatement.putRowRPC( stmt, false, false);
        stmt.clearColumnsValues();
        // A null completion leaves all change flags as they were.
        if (result == null) {
          return;
        }
        rowUpdated = true;
        rowInserted = false;
        rowDeleted = false;
        currentRowUpdated = true;
        // For scroll-sensitive sets the row is re-read at once only when it is the last row;
        // refreshRow goes through absolute, which also clears currentRowUpdated.
        if (stmt.getResultSetType() == ResultSet.TYPE_SCROLL_SENSITIVE)
            if (stmt.getRow() == stmt.rowCount())
          refreshRow();
    }


    public void deleteRow() throws JSQLException {
        // Deletes also need a server-side cursor and reuse the same lazily created update
        // statement.
        checkUpdateable();
        if (updateStatement == null) {
            makeUpdateStmt();
        }
    // Staged column values are not cleared by a delete.
    updateStatement.putRowRPC(stmt, false, true);
        rowUpdated = false;
        rowInserted = false;
        rowDeleted = true;
        currentRowUpdated = false;
    }


    public void refreshRow() throws JSQLException {
    // With no current row (getRow returns 0) there is nothing to re-read, and a driver error is
    // reported.
    int nRow = stmt.getRow();
    if (nRow == 0) {
      JSQLException.makeFromDriverError(stmt.connection, stmt, "No current row", null, false);
    }
    // Moving to the same absolute position makes the statement fetch the row again and clears
    // currentRowUpdated through absolute.
    absolute(stmt.getRow());
    }


    public void cancelRowUpdates() throws JSQLException {
    }


    public void moveToInsertRow() throws JSQLException {
    }


    public void moveToCurrentRow() throws JSQLException {
    }


    public Statement getStatement() throws JSQLException {
    // Returns the owning statement itself.
    return stmt;
    }
    

    public void updateClob(int index, Clob x) throws JSQLException {
    if (x == null) {
      updateNull(index);
    } else {
      try {
        // The Clob's reader and length are staged as a character stream; an SQLException from the
        // Clob is reported again with its text.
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
    if (x == null) {
      updateNull(index);
    } else {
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
    // Arrays and refs are rejected by throwing the exception Util builds, not by a driver error
    // report.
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


    public URL getURL(int columnIndex) throws JSQLException {
    throw Util.notSupportedBySQLServer("get URL");
    }


    public URL getURL(String sColumn) throws JSQLException {
    throw Util.notSupportedBySQLServer("get URL");
    }


//------------------------- JDBC 4.0 methods -------------------------------


    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        try {
            // A NULL column produces a JSQLXML built from a null stream rather than a null result.
            String xml = getString(columnIndex);
            // The column's text is handed on in the platform default charset, which JSQLXML decodes with.
            return new JSQLXML(xml == null ? null : new ByteArrayInputStream(xml.getBytes()));
        } catch (XMLStreamException e) {
            // Parse failures are rethrown as SQLException carrying only the message.
            throw new SQLException(e.getMessage());
        }
    }

  // JDBC 4.0 , Wrapper
  
  public boolean isWrapperFor(Class iface)
            throws JSQLException {
        // Always false, so unwrap below always throws.
        return false;
  }    

    public Object unwrap(Class iface)
            throws SQLException {
        if (this.isWrapperFor(iface)) {
            return this;
        }
        throw new SQLException("com.zallevia.jsql.JSQLResultSet is not a Wrapper for " + iface.toString());
    }


    public int getHoldability() throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Reader getNCharacterStream(int columnIndex) throws JSQLException {
        // National character variants share the ordinary character paths.
        return getCharacterStream(columnIndex);
    }


    public Reader getNCharacterStream(String columnLabel) throws JSQLException {
        return getCharacterStream(findColumn(columnLabel));
    }


    public NClob getNClob(int columnIndex) throws JSQLException {
        // In the non-LOB mode the DataClob path of getClob is used and cast to NClob; otherwise
        // the statement produces a JSQLNClob for the column.
        if (!stmt.preExecuteMetaData && !stmt.isJSQLLOBUsed) {
            return (NClob)getClob(columnIndex);
        }
        return (JSQLNClob)getRowsetField(columnIndex, java.sql.Types.NCLOB);
    }


    public NClob getNClob(String columnLabel) throws JSQLException {
        return getNClob(findColumn(columnLabel));
    }


    public String getNString(int columnIndex) throws JSQLException {
        return getString(columnIndex);
    }


    public String getNString(String columnName) throws JSQLException {
        return getString(findColumn(columnName));
    }


    public RowId getRowId(int columnIndex) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


    public RowId getRowId(String columnLabel) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        try {
            // The exception is rebuilt carrying only the message.
            return getSQLXML(findColumn(columnLabel));
        } catch (SQLException e) {
            throw new SQLException(e.getMessage());
        }    
    }

    public boolean isClosed() throws JSQLException {
        return this.isClosed;
    }

        public void updateAsciiStream(int index, InputStream x, long length) throws JSQLException {
    if (x == null) {
      updateNull(index);
    } else {
      // The stream is staged by reference and read only when the row is sent, so the caller must
      // keep it open until insertRow or updateRow.
      Parameter p = stmt.getColumn(index, java.sql.Types.LONGVARCHAR);
      p.inputStreamReference = x;
      p.setInputStreamLength(length, false);
      p.inputStreamIsAscii = true;
    }
    }


    public void updateAsciiStream(String columnName, InputStream x, long length) throws JSQLException {
    updateAsciiStream(findColumn(columnName), x, length);
    }


    public void updateAsciiStream(int index, InputStream x) throws  JSQLException {
        // -1 is passed as the length when the caller gives none.
        updateAsciiStream(index, x, -1);
    }


    public void updateAsciiStream(String columnName, InputStream x) throws JSQLException {
        updateAsciiStream(findColumn(columnName), x, -1);
    }


    public void updateBinaryStream(int index, InputStream x, long length) throws JSQLException {
    if (x == null) {
      updateNull(index);
    } else {
      // Same staging as the ASCII stream but under LONGVARBINARY and without the ASCII mark.
      Parameter p = stmt.getColumn(index, java.sql.Types.LONGVARBINARY);
      p.inputStreamReference = x;
      p.setInputStreamLength(length, false);
    }
    }


    public void updateBinaryStream(String columnName, InputStream x, long length) throws JSQLException {
    updateBinaryStream(findColumn(columnName), x, length);
    }


    public void updateBinaryStream(int index, InputStream x) throws JSQLException {
        updateBinaryStream(index, x, -1);
    }


    public void updateBinaryStream(String columnName, InputStream x) throws JSQLException {
        updateBinaryStream(findColumn(columnName), x, -1);
    }


    public void updateBlob(int index, InputStream inputStream, long length) throws JSQLException {
    // Blob streams are staged exactly like binary streams, with null mapped to SQL NULL.
    if (inputStream == null) {
      updateNull(index);
    } else {
      try {
        updateBinaryStream(index, inputStream, length);
      } catch (SQLException e) {
        JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
      }
    }
    }


    public void updateBlob(String columnName, InputStream inputStream, long length) throws JSQLException {
    updateBlob(findColumn(columnName), inputStream, length);
    }


    public void updateBlob(int index, InputStream inputStream) throws JSQLException {
    if (inputStream == null) {
            updateNull(index);
          } else {
      try {
        updateBinaryStream(index, inputStream);
      } catch (SQLException e) {
        JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
      }
    }
  }


    public void updateBlob(String columnName, InputStream inputStream) throws JSQLException {
        updateBlob(findColumn(columnName), inputStream);
    }


    public void updateCharacterStream(int index, Reader x, long length) throws JSQLException {
    if (x == null) {
      updateNull(index);
    } else {
      Parameter p = stmt.getColumn(index, java.sql.Types.LONGVARCHAR);
      // Readers are staged in a separate field from byte streams, under LONGVARCHAR.
      p.inputReaderReference = x;
      p.setInputStreamLength(length, false);
    }
    }


    public void updateCharacterStream(String columnName, Reader reader, long length) throws JSQLException {
    updateCharacterStream(findColumn(columnName), reader, length);
    }


    public void updateCharacterStream(int index, Reader x) throws JSQLException {
        updateCharacterStream(index, x, -1);
    }


    public void updateCharacterStream(String columnName, Reader reader) throws JSQLException {
        updateCharacterStream(findColumn(columnName), reader, -1);
    }


    public void updateClob(int index, Reader reader, long length) throws JSQLException {
    if (reader == null) {
      updateNull(index);
    } else {
      try {
        updateCharacterStream(index, reader, length);
      } catch (SQLException e) {
        JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
      }
    }
    }


    public void updateClob(String columnName, Reader reader, long length) throws JSQLException {
    updateClob(findColumn(columnName), reader, length);
    }


    public void updateClob(int index, Reader reader) throws JSQLException {
    if (reader == null) {
      updateNull(index);
    } else {
      try {
        updateCharacterStream(index, reader);
      } catch (SQLException e) {
        JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
      }
    }
    }


    public void updateClob(String columnName, Reader reader) throws JSQLException {
        updateClob(findColumn(columnName), reader);
    }


    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws JSQLException {
    // National character streams go through the ordinary character stream path.
    updateCharacterStream(columnIndex, x, length);
    }


    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws JSQLException {
    updateCharacterStream(findColumn(columnLabel), reader, length);

    }


    public void updateNCharacterStream(int columnIndex, Reader x) throws JSQLException {
    updateCharacterStream(columnIndex, x);
    }


    public void updateNCharacterStream(String columnLabel, Reader reader) throws JSQLException {
    updateCharacterStream(findColumn(columnLabel), reader);

    }


    public void updateNClob(int index, NClob x) throws JSQLException {
    if (x == null) {
      updateNull(index);
    } else {
      try {
        updateCharacterStream(index, x.getCharacterStream(), x.length());
      } catch (SQLException e) {
        JSQLException.makeFromDriverError(stmt.connection, stmt, e.toString(), null, false);
      }
    }
    }


    public void updateNClob(String columnLabel, NClob nClob) throws JSQLException {
        updateNClob(findColumn(columnLabel), nClob);
    }


    public void updateNClob(int columnIndex, Reader reader, long length) throws JSQLException {
    updateClob(columnIndex, reader, length);
    }


    public void updateNClob(String columnLabel, Reader reader, long length) throws JSQLException {
        updateClob(findColumn(columnLabel), reader, length);

    }


    public void updateNClob(int columnIndex, Reader reader) throws JSQLException {
    updateClob(columnIndex, reader);
    }


    public void updateNClob(String columnLabel, Reader reader) throws JSQLException {
        updateNClob(findColumn(columnLabel), reader);
    }


    public void updateNString(int index, String nString) throws JSQLException {
        // The value is staged under NCHAR in the same strValue field that updateString uses.
        Parameter p = stmt.getColumn(index, java.sql.Types.NCHAR);
        p.strValue = nString;
    }


    public void updateNString(String columnLabel, String nString) throws JSQLException {
        updateNString(findColumn(columnLabel), nString);
    }


    public void updateRowId(int columnIndex, RowId x) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


    public void updateRowId(String columnLabel, RowId x) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws JSQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    //----------------------------------------------------------------------

  void checkClosed() throws JSQLException {
    // Only getMetaData calls this check among the methods shown.
    if (isClosed) {
      JSQLException.makeFromDriverError(stmt.connection, stmt, "ResultSet is closed", null, false);
    }
  }

  private final Object getRowsetField(int index, int userType)
    throws JSQLException
  {
    // For a scroll-sensitive set updated through updateRow, the row is re-read once before the
    // value is returned; refreshRow clears currentRowUpdated via absolute, so later reads skip it.
    if (stmt.getResultSetType() == ResultSet.TYPE_SCROLL_SENSITIVE)
      if (currentRowUpdated)
        refreshRow();
    // The statement converts the column of the current row to the requested java.sql.Types code.
    return stmt.getRowsetField(index, userType);
  }

  private void NotImplemented() throws JSQLException {
    // Shared by the unsupported map, Ref and Array getters.
    JSQLException.makeFromDriverError(stmt.connection, stmt, "Not Supported", null, false);
  }

    private void makeUpdateStmt() throws JSQLException {
        // The update statement is forward-only and read-only on the same connection and transport,
        // as it only sends row changes and never exposes rows of its own.
        updateStatement = new JSQLStatement(
                stmt.connection,
                stmt.dbCom,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY,
                null,
        false,
        false,
                false,
        false,
                stmt.tdsVersion
                );
        // Sharing the column array means the values staged by the update methods are exactly what
        // putRowRPC reads.
        updateStatement.columns = stmt.columns;
        updateStatement.isServerSideCursor = stmt.isServerSideCursor;
    }

    private void checkUpdateable() throws JSQLException {
        // Client-side result sets are rejected for insert, update and delete.
        if (!stmt.isServerSideCursor) {
            JSQLException.makeFromDriverError(stmt.connection, stmt, "Result set is not updateable", null, false);
        }
    }

    // JDBC 4.1

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    	Object value;
    	// Each supported class goes to its typed getter, with the java.time types converted from
    	// the matching java.sql values and null kept as null; anything else falls through to
    	// getObject and an instance check.
    	if (type == String.class) value = getString(columnIndex);
    	else if (type == Integer.class) value = getInt(columnIndex);
    	else if (type == Long.class) value = getLong(columnIndex);
    	else if (type == Short.class) value = getShort(columnIndex);
    	else if (type == Byte.class) value = getByte(columnIndex);
    	else if (type == Boolean.class) value = getBoolean(columnIndex);
    	else if (type == Double.class) value = getDouble(columnIndex);
    	else if (type == Float.class) value = getFloat(columnIndex);
    	else if (type == BigDecimal.class) value = getBigDecimal(columnIndex);
    	else if (type == byte[].class) value = getBytes(columnIndex);
    	else if (type == java.sql.Date.class) value = getDate(columnIndex);
    	else if (type == Time.class) value = getTime(columnIndex);
    	else if (type == Timestamp.class) value = getTimestamp(columnIndex);
    	else if (type == LocalDate.class) { java.sql.Date v = getDate(columnIndex); value = v == null ? null : v.toLocalDate(); }
    	else if (type == LocalTime.class) { Time v = getTime(columnIndex); value = v == null ? null : v.toLocalTime(); }
    	else if (type == LocalDateTime.class) { Timestamp v = getTimestamp(columnIndex); value = v == null ? null : v.toLocalDateTime(); }
    	else if (type == Blob.class) value = getBlob(columnIndex);
    	else if (type == Clob.class) value = getClob(columnIndex);
    	else if (type == NClob.class) value = getNClob(columnIndex);
    	else if (type == SQLXML.class) value = getSQLXML(columnIndex);
    	else {
    		// No conversion is attempted here; the natural Java value is only checked against the
    		// requested class.
    		value = getObject(columnIndex);
    		// A mismatch is reported with SQLState 22005, e.g. an Integer column requested as
    		// UUID.
    		if (value != null && !type.isInstance(value))
    			JSQLException.makeFromDriverError(null, null, "Can not convert " + value.getClass().getName() + " to " + type.getName(), "22005", false);
    	}
    	// wasNull turns the 0 or false that primitive getters return for SQL NULL back into null,
    	// e.g. a NULL INTEGER asked for as Integer gives null rather than 0.
    	return wasNull() ? null : type.cast(value);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
    	// Name lookup goes through findColumn, so matching is case-insensitive and takes the first
    	// column with that name.
    	return getObject(findColumn(columnName), type);
    }
}
