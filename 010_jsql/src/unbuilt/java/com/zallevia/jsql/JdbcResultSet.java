/*
 * Presents a CursorStatement through the JDBC ResultSet interface and holds no row data of its
 * own. Cursor moves, column reads and row writes all go to the shared statement. Getters ask
 * getColumnObject for a java.sql.Types code and then cast or unwrap the result. Updaters hand each
 * value to setUpdateValue, and insertRow, updateRow and deleteRow then call buildUpdateRow. Most
 * by-name overloads resolve the name with findColumn and call the index form. After close the
 * statement reference is null, so only a further close can follow.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/*
 *	ResultSet view over a CursorStatement; row movement, reads and updates
 *	are delegated to the statement.
 */
public class JdbcResultSet implements ResultSet
{
	/**
	 * Every move, read and write goes through this reference; close sets it to null.
	 */
	public CursorStatement statement;
	private boolean closed;
	/**
	 * Built on the first getMetaData call and reused until close clears it.
	 */
	private ResultSetMetaData metaData;

	public JdbcResultSet(CursorStatement connection) {
		statement = connection;
	}

	/**
	 * Always throws. The Calendar, type-map, Ref and Array variants call it, so the return null
	 * lines after their calls are never reached.
	 */
	protected void throwUnsupported() throws JSQLException
	{
		throw new JSQLException(statement.connection, "Not Supported", false);
	}

	/**
	 * Positioning and the boolean result come entirely from moveAbsolute; first and last route
	 * through here with 1 and -1.
	 */
	@Override	public boolean absolute(int row) throws JSQLException
	{
		return statement.moveAbsolute(row);
	}

	@Override	public void afterLast() throws JSQLException
	{
		statement.moveAfterLast();
	}

	@Override	public void beforeFirst() throws JSQLException
	{
		statement.moveBeforeFirst();
	}

	@Override	public void cancelRowUpdates() throws JSQLException
	{
	}

	@Override	public void clearWarnings() throws JSQLException
	{
	}

	@Override	public void close() throws JSQLException
	{
		// The null check lets close run twice: the first call closes the cursor and drops the
		// statement, and a later call finds it null and only resets the fields.
		if(statement != null)
			statement.closeCursor();
		closed = true;
		metaData = null;
		statement = null;
	}

	@Override	public void deleteRow() throws JSQLException
	{
		// insertRow, updateRow and deleteRow share buildUpdateRow and differ only in its two
		// flags: insert passes (true, false), delete passes (false, true) and update passes
		// (false, false).
		statement.buildUpdateRow(false, true);
	}

	@Override	public int findColumn(String columnName) throws JSQLException
	{
		// The scan is linear and case-insensitive, and the first match wins when names repeat.
		// With columns ID and Name, findColumn("name") matches at i = 1 and returns 2, because
		// JDBC indexes start at 1. A name with no match throws.
		ColumnSet cs = statement.columns;
		for(int i = 0; i < cs.columns.length; ++i)
			if(cs.columns[i].columnName.equalsIgnoreCase(columnName))
				return i + 1;
		throw new JSQLException(statement.connection,
			"Invalid column name:" + columnName, false);
	}

	@Override	public boolean first() throws JSQLException
	{
		return absolute(1);
	}

	@Override	public Array getArray(int i) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Array getArray(String colName) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public InputStream getAsciiStream(int columnIndex) throws JSQLException
	{
		// getBytes returns null for SQL NULL; that null is passed on as is instead of being
		// wrapped as an empty stream.
		byte[] bytes = getBytes(columnIndex);
		if(bytes == null)
			return null;
		return new ByteArrayInputStream(bytes);
	}

	@Override	public InputStream getAsciiStream(String columnName) throws JSQLException
	{
		return getAsciiStream(findColumn(columnName));
	}

	@Override	public BigDecimal getBigDecimal(int columnIndex) throws JSQLException
	{
		return (BigDecimal)statement.getColumnObject(columnIndex, java.sql.Types.DECIMAL);
	}

	@Override	public BigDecimal getBigDecimal(int columnIndex, int scale) throws JSQLException
	{
		// The scale argument is not used, so the result matches getBigDecimal(columnIndex).
		return (BigDecimal)statement.getColumnObject(columnIndex, java.sql.Types.DECIMAL);
	}

	@Override	public BigDecimal getBigDecimal(String columnName) throws JSQLException
	{
		return getBigDecimal(findColumn(columnName));
	}

	@Override	public BigDecimal getBigDecimal(String colname, int scale) throws JSQLException
	{
		return getBigDecimal(findColumn(colname), scale);
	}

	@Override	public InputStream getBinaryStream(int columnIndex) throws JSQLException
	{
		// Same path as getAsciiStream: the stream is built over the whole byte array read through
		// getBytes.
		byte[] col = getBytes(columnIndex);
		if(col == null)
			return null;
		return new ByteArrayInputStream(col);
	}

	@Override	public InputStream getBinaryStream(String columnName) throws JSQLException
	{
		return getBinaryStream(findColumn(columnName));
	}

	@Override	public Blob getBlob(int index) throws JSQLException
	{
		// A null from getBytes on SQL NULL goes into the JSQLBlob as is, so this method does not
		// return null for that case.
		return new JSQLBlob(statement.connection, getBytes(index));
	}

	@Override	public Blob getBlob(String colname) throws JSQLException
	{
		return getBlob(findColumn(colname));
	}

	@Override	public boolean getBoolean(int columnIndex) throws JSQLException
	{
		Boolean x = (Boolean)statement.getColumnObject(columnIndex, java.sql.Types.BIT);
		// SQL NULL reads as false, so only wasNull can tell it apart from a stored false.
		if(x == null)
			return false;
		return x.booleanValue();
	}


	@Override	public boolean getBoolean(String columnName) throws JSQLException
	{
		return getBoolean(findColumn(columnName));
	}

	@Override	public byte getByte(int columnIndex) throws JSQLException
	{
		// The int is narrowed with a plain cast, so out-of-range values wrap: 300 gives 44. On SQL
		// NULL the result is the low byte of statement.rawInt.
		return (byte)getInt(columnIndex);
	}

	@Override	public byte getByte(String columnName) throws JSQLException
	{
		return getByte(findColumn(columnName));
	}

	@Override	public byte[] getBytes(int columnIndex) throws JSQLException
	{
		// Asking for BINARY yields the raw bytes; the stream and Blob getters build on this
		// method.
		return (byte[])statement.getColumnObject(columnIndex, java.sql.Types.BINARY);
	}

	@Override	public byte[] getBytes(String columnName) throws JSQLException
	{
		return getBytes(findColumn(columnName));
	}

	@Override	public java.io.Reader getCharacterStream(int columnIndex) throws JSQLException
	{
		String col = getString(columnIndex);
		// A NULL column gives a null Reader rather than an empty one.
		if(col == null)
			return null;
		return new StringReader(col);
	}

	@Override	public java.io.Reader getCharacterStream(String columnName) throws JSQLException
	{
		return getCharacterStream(findColumn(columnName));
	}

	@Override	public Clob getClob(int i) throws JSQLException
	{
		// getString's result, null included, goes straight into the ClobImpl.
		return new ClobImpl(statement.connection, getString(i));
	}

	@Override	public Clob getClob(String colName) throws JSQLException
	{
		return getClob(findColumn(colName));
	}

	@Override	public int getConcurrency() throws JSQLException
	{
		return statement.getResultSetConcurrency();
	}

	@Override	public String getCursorName() throws JSQLException
	{
		throw new JSQLException(statement.connection, "Not supported", false);
	}

	@Override	public java.sql.Date getDate(int columnIndex) throws JSQLException
	{
		// The Date is built from the timestamp's milliseconds, so the time of day stays inside the
		// value; a NULL column stays null.
		java.util.Date tmp = getTimestamp(columnIndex);
		if(tmp == null) return null;
		return new java.sql.Date(tmp.getTime());
	}

	@Override	public Date getDate(int columnIndex, java.util.Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public java.sql.Date getDate(String columnName) throws JSQLException
	{
		return getDate(findColumn(columnName));
	}

	@Override	public java.sql.Date getDate(String columnName, Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public double getDouble(int columnIndex) throws JSQLException
	{
		Double x = (Double)statement.getColumnObject(columnIndex, java.sql.Types.DOUBLE);
		// SQL NULL reads as 0, so callers must check wasNull to tell it apart from a stored zero.
		if(x == null)
			return 0;
		return x.doubleValue();
	}

	@Override	public double getDouble(String columnName) throws JSQLException
	{
		return getDouble(findColumn(columnName));
	}

	@Override	public int getFetchDirection() throws JSQLException
	{
		// This reads the statement's field directly; setFetchDirection writes the same field
		// without checking the value.
		return statement.fetchDirection;
	}

	@Override		public int getFetchSize() throws JSQLException
	{
		return statement.fetchSize;
	}

	@Override	public float getFloat(int columnIndex) throws JSQLException
	{
		Float x = (Float)statement.getColumnObject(columnIndex, java.sql.Types.FLOAT);
		// As in getDouble, SQL NULL reads as 0.
		if(x == null)
			return 0;
		return x.floatValue();
	}

	@Override	public float getFloat(String columnName) throws JSQLException
	{
		return getFloat(findColumn(columnName));
	}

	@Override	public int getInt(int columnIndex) throws JSQLException
	{
		Object v = statement.getColumnObject(columnIndex, java.sql.Types.INTEGER);
		// On SQL NULL getColumnObject returns null, and the method then returns whatever
		// statement.rawInt holds rather than a constant, so test wasNull instead of the value.
		if(v == null)
			return statement.rawInt; // int was NULL
		return ((Integer) v).intValue();
	}

	@Override	public int getInt(String columnName) throws JSQLException
	{
		return getInt(findColumn(columnName));
	}

	@Override	public long getLong(int columnIndex) throws JSQLException
	{
		// A BIGINT value comes back as a BigInteger, and longValue keeps only its low 64 bits. SQL
		// NULL reads as 0.
		Object v = statement.getColumnObject(columnIndex, java.sql.Types.BIGINT);
		if(v == null)
			return (long)0;
		return ((BigInteger) v).longValue();
	}

	@Override	public long getLong(String columnName) throws JSQLException
	{
		return getLong(findColumn(columnName));
	}

	@Override	public ResultSetMetaData getMetaData() throws JSQLException
	{

		// The metadata is created lazily and keeps a reference to this result set.
		if(metaData == null)
			metaData = new JSQLResultSetMetaData(statement.connection, this);
		return metaData;
	}

	@Override	public Object getObject(int columnIndex) throws JSQLException
	{
		// Types.NULL is passed as the requested type, unlike the typed getters, each of which
		// passes the type it casts to.
		Object x = statement.getColumnObject(columnIndex, java.sql.Types.NULL);
		if(x == null)
			return null;
		switch(statement.columns.columns[columnIndex - 1].tdsType)
		{
		case 35:
		case 99:
		case 167:
		case 175:
		case 231:
		case 239:
			return x;
		default:
			return x;
		}
	}


	@Override	public Object getObject(int index, Map map) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Object getObject(String columnName) throws JSQLException
	{
		return getObject(findColumn(columnName));
	}

	@Override	public Object getObject(String columnName, Map map) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Ref getRef(int i) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Ref getRef(String columnName) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public int getRow() throws JSQLException
	{
		// isFirst and isLast build on this value; 0 means there is no current row.
		return statement.getCurrentRow();
	}

	@Override	public short getShort(int columnIndex) throws JSQLException
	{
		// As in getByte, the cast wraps out-of-range values: 70000 gives 4464.
		return (short)getInt(columnIndex);
	}

	@Override	public short getShort(String columnName) throws JSQLException
	{
		return getShort(findColumn(columnName));
	}

	@Override	public Statement getStatement() throws JSQLException
	{
		// The cast needs the CursorStatement to be a java.sql.Statement, or it throws
		// ClassCastException.
		return (Statement)statement;
	}

	@Override	public String getString(int columnIndex) throws JSQLException
	{
		// Asking for CHAR yields the value as a String; the Reader, Clob and Unicode-stream
		// getters build on this method.
		Object col = statement.getColumnObject(columnIndex, java.sql.Types.CHAR);
		if(col == null)
			return null;
		return (String)col;
	}

	@Override	public String getString(String columnName) throws JSQLException
	{
		return getString(findColumn(columnName));
	}


	@Override	public java.sql.Time getTime(int columnIndex) throws JSQLException
	{
		java.util.Date tmp = getTimestamp(columnIndex);
		if(tmp == null) return null;
		// These three setters reset the date part to year 70, month 0 and day 1 in local time.
		// Only the hours, minutes, seconds and milliseconds then carry into the Time.
		tmp.setYear(70);
		tmp.setMonth(0);
		tmp.setDate(1);
		return new java.sql.Time(tmp.getTime());
	}

	@Override	public java.sql.Time getTime(int columnIndex, Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public java.sql.Time getTime(String s) throws JSQLException
	{
		return getTime(findColumn(s));
	}

	@Override	public Time getTime(String columnName, Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Timestamp getTimestamp(int columnIndex) throws JSQLException
	{
		// getDate and getTime derive their values from this Timestamp.
		return (Timestamp)statement.getColumnObject(columnIndex, java.sql.Types.TIMESTAMP);
	}

	@Override	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public Timestamp getTimestamp(String colName) throws JSQLException
	{
		return getTimestamp(findColumn(colName));
	}

	@Override	public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws JSQLException
	{
		throwUnsupported();
		return null;
	}

	@Override	public int getType() throws JSQLException
	{
		return statement.getResultSetType();
	}

	@Override	public InputStream getUnicodeStream(int columnIndex) throws JSQLException
	{
		String col = getString(columnIndex);
		if(col == null)
			return null;
		// String.getBytes() with no argument encodes with the platform default charset, so the
		// bytes depend on the JVM's settings.
		return new ByteArrayInputStream(col.getBytes());
	}

	@Override	public InputStream getUnicodeStream(String columnName) throws JSQLException
	{
		return getUnicodeStream(findColumn(columnName));
	}

	@Override	public SQLWarning getWarnings() throws JSQLException
	{
		return null;
	}

	@Override	public void insertRow() throws JSQLException
	{
		statement.buildUpdateRow(true, false);
	}

	@Override	public boolean isAfterLast() throws JSQLException
	{
		// A server cursor with no rows, or a client rowset not yet complete, answers false.
		// Otherwise the answer comes from statement.fetchState.
		if(statement.isServerCursor())
		{
			if(statement.countRows() == 0)
				return false;
		} else
		{
			if(!statement.rowsetComplete)
				return false;
		}
		return statement.fetchState == -98;
	}

	@Override	public boolean isBeforeFirst() throws JSQLException
	{
		if(statement.isServerCursor())
		{
			if(statement.countRows() == 0)
				return false;
		} else
		{
			if(!statement.rowsetComplete)
				return false;
		}
		// Same guards as isAfterLast, but compared against a different fetchState value.
		return statement.fetchState == -99;
	}

	@Override	public boolean isFirst() throws JSQLException
	{
		// A getRow of 0, meaning no current row, gives false here.
		return getRow() == 1;
	}

	@Override	public boolean isLast() throws JSQLException
	{
		int row = getRow();
		// Row 0 means no current row, and it must not match an empty result's count of 0. With 5
		// rows and the cursor on row 5, the method returns true.
		if(row == 0)
			return false;
		return row == statement.countRows();
	}

	@Override	public boolean last() throws JSQLException
	{
		// Uses the JDBC convention that absolute(-1) means the last row.
		return absolute(-1);
	}

	@Override	public void moveToCurrentRow() throws JSQLException
	{
	}

	@Override	public void moveToInsertRow() throws JSQLException
	{
	}

	@Override	public boolean next() throws JSQLException
	{
		// next and previous both go through relative with a step of 1 or -1.
		return relative(1);
	}

	@Override	public boolean previous() throws JSQLException
	{
		return relative(-1);
	}

	@Override	public void refreshRow() throws JSQLException
	{
		// Re-positioning on the current row via absolute reloads it. With no current row there is
		// nothing to reload, so the method throws.
		if(statement.getCurrentRow() == 0)
			throw new JSQLException(statement.connection, "No current row", false);
		absolute(statement.getCurrentRow());
	}

	@Override	public boolean relative(int rows) throws JSQLException
	{
		return statement.moveRelative(rows);
	}

	@Override	public boolean rowDeleted() throws JSQLException
	{
		return false;
	}

	@Override	public boolean rowInserted() throws JSQLException
	{
		return false;
	}

	@Override	public boolean rowUpdated() throws JSQLException
	{
		return false;
	}

	@Override	public void setFetchDirection(int direction) throws JSQLException
	{
		statement.fetchDirection = direction;
	}

	@Override	public void setFetchSize(int rows) throws JSQLException
	{
		// A negative size is rejected. Zero leaves the statement's current fetchSize unchanged,
		// and any positive size replaces it.
		if(rows < 0)
			throw new JSQLException(statement.connection, "Fetch size cannot be negative", false);
		if(rows > 0) // 0 means "no opinion"
		{
			statement.fetchSize = rows;
		}
	}

	@Override	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws JSQLException
	{
		// new byte[length] throws NegativeArraySizeException for a negative length; a length of 0
		// reads nothing and stores an empty string.
		byte buf[] = new byte[length];
		try
		{
			// read may return fewer bytes than asked, so the loop continues until length bytes are
			// in. For length 10, reads of 6 and then 4 fill the buffer; a -1 before then throws.
			for(int n = 0, count; n < length; n += count)
				if((count = x.read(buf, n, length - n)) < 0)
					throw new JSQLException(statement.connection, "End of stream before " + length + " bytes read", true);
		} catch(IOException e)
		{
			throw new JSQLException(statement.connection, e.toString(), true);
		}
		// new String(buf) decodes with the platform default charset before the value is stored as
		// CHAR.
		statement.setUpdateValue(columnIndex, new String(buf), 0, java.sql.Types.CHAR);
	}

	@Override	public void updateAsciiStream(String colname, InputStream x, int length) throws JSQLException
	{
		updateAsciiStream(findColumn(colname), x, length);
	}

	@Override	public void updateBigDecimal(int columnIndex, BigDecimal x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.DECIMAL);
	}

	@Override	public void updateBigDecimal(String columnName, BigDecimal x) throws JSQLException
	{
		updateBigDecimal(findColumn(columnName), x);
	}

	@Override	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws JSQLException
	{
		byte buf[] = new byte[length];
		try
		{
			// Same exact-length read loop as updateAsciiStream, but the bytes are stored unchanged
			// as BINARY.
			for(int n = 0, count; n < length; n += count)
				if((count = x.read(buf, n, length - n)) < 0)
					throw new JSQLException(statement.connection, "End of stream before " + length + " bytes read", true);
		} catch(IOException e)
		{
			throw new JSQLException(statement.connection, e.toString(), true);
		}
		statement.setUpdateValue(columnIndex, buf, 0, java.sql.Types.BINARY);
	}

	@Override	public void updateBinaryStream(String colname, InputStream x, int length) throws JSQLException
	{
		updateBinaryStream(findColumn(colname), x, length);
	}

	@Override	public void updateBoolean(int columnIndex, boolean x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Boolean(x), 0, java.sql.Types.BIT);
	}

/*"updateBoolean(String columnName, boolean x)"*/
	@Override	public void updateBoolean(String columnName, boolean x) throws JSQLException
	{
		updateBoolean(findColumn(columnName), x);
	}

/*"updateByte(int columnIndex, byte x)"*/
	@Override	public void updateByte(int columnIndex, byte x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Byte(x), 0, java.sql.Types.TINYINT);
	}

/*"updateByte(String columnName, byte x)"*/
	@Override	public void updateByte(String columnName, byte x) throws JSQLException
	{
		updateByte(findColumn(columnName), x);
	}

/*"updateBytes(int columnIndex, byte x[])"*/
	@Override	public void updateBytes(int columnIndex, byte x[]) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.BINARY);
	}

/*"updateBytes(String columnName, byte x[])"*/
	@Override	public void updateBytes(String columnName, byte x[]) throws JSQLException
	{
		updateBytes(findColumn(columnName), x);
	}

/*"updateCharacterStream(int columnIndex, Reader x, int length)"*/
	@Override	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws JSQLException
	{
		try
		{
			char buf[] = new char[length];
			int charsRead = 0;
			do
			{
				// The length check runs before each read, so length 0 stores an empty string
				// without reading. For length 5, reads of 3 and then 2 reach 5 and store the
				// value.
				if(charsRead >= length)
				{
					String str = new String(buf);
					statement.setUpdateValue(columnIndex, str, str.length(), java.sql.Types.CHAR);
					return;
				}
				int count = x.read(buf, charsRead, length - charsRead);
				// End of stream makes charsRead negative, which ends the do-while and falls
				// through to the throw below.
				charsRead = count < 0 ? count : charsRead + count;
			} while(charsRead >= 0);
			throw new JSQLException(statement.connection, "End of stream before " + length + " characters read", true);
		} catch(IOException e)
		{
			throw new JSQLException(statement.connection, e.toString(), true);
		}
	}

/*"updateCharacterStream(String columnName, Reader x, int length)"*/
	@Override	public void updateCharacterStream(String columnName, java.io.Reader x, int length) throws JSQLException
	{
		updateCharacterStream(findColumn(columnName), x, length);
	}

/*"updateDate(int columnIndex, Date x)"*/
	@Override	public void updateDate(int columnIndex, Date x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.DATE);
	}

/*"updateDate(String columnName, Date x)"*/
	@Override	public void updateDate(String columnName, Date x) throws JSQLException
	{
		updateDate(findColumn(columnName), x);
	}

/*"updateDouble(int columnIndex, double x)"*/
	@Override	public void updateDouble(int columnIndex, double x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Double(x), 0, java.sql.Types.DOUBLE);
	}

/*"updateDouble(String columnName, double x)"*/
	@Override	public void updateDouble(String columnName, double x) throws JSQLException
	{
		updateDouble(findColumn(columnName), x);
	}

/*"updateFloat(int columnIndex, float x)"*/
	@Override	public void updateFloat(int columnIndex, float x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Float(x), 0, java.sql.Types.FLOAT);
	}

/*"updateFloat(String columnName, float x)"*/
	@Override	public void updateFloat(String columnName, float x) throws JSQLException
	{
		updateFloat(findColumn(columnName), x);
	}

/*"updateInt(int columnIndex, int x)"*/
	@Override	public void updateInt(int columnIndex, int x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Integer(x), 0, java.sql.Types.INTEGER);
	}

/*"updateInt(String columnName, int x)"*/
	@Override	public void updateInt(String columnName, int x) throws JSQLException
	{
		updateInt(findColumn(columnName), x);
	}

/*"updateLong(int columnIndex, long x)"*/
	@Override	public void updateLong(int columnIndex, long x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, new Long(x), 0, java.sql.Types.BIGINT);
	}

/*"updateLong(String columnName, long x)"*/
	@Override	public void updateLong(String columnName, long x) throws JSQLException
	{
		updateLong(findColumn(columnName), x);
	}

/*"updateNull(int columnIndex)"*/
	@Override	public void updateNull(int columnNumber) throws JSQLException
	{
		// A null value with Types.NULL marks the column as SQL NULL; updateString also uses it for
		// a null string.
		statement.setUpdateValue(columnNumber, null, 0, java.sql.Types.NULL);
	}

/*"updateNull(String columnName)"*/
	@Override	public void updateNull(String columnName) throws JSQLException
	{
		updateNull(findColumn(columnName));
	}

/*"updateObject(int columnIndex, Object x)"*/
	@Override	public void updateObject(int columnIndex, Object x) throws JSQLException
	{
		// JAVA_OBJECT leaves any conversion of x to setUpdateValue.
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.JAVA_OBJECT);
	}

/*"updateObject(int columnIndex, Object x, int scale)"*/
	@Override	public void updateObject(int columnIndex, Object x, int scale) throws JSQLException
	{
		// The scale is dropped; the call is the same as updateObject(columnIndex, x).
		updateObject(columnIndex, x);
	}

/*"updateObject(String columnName, Object x)"*/
	@Override	public void updateObject(String columnName, Object x) throws JSQLException
	{
		updateObject(findColumn(columnName), x);
	}

/*"updateObject(String columnName, Object x, int scale)"*/
	@Override	public void updateObject(String columnName, Object x, int scale) throws JSQLException
	{
		updateObject(findColumn(columnName), x, scale);
	}

/*"updateRow()"*/
	@Override	public void updateRow() throws JSQLException
	{
		statement.buildUpdateRow(false, false);
	}

/*"updateShort(int columnIndex, short x)"*/
	@Override	public void updateShort(int columnIndex, short x) throws JSQLException
	{
		// The short is widened and stored as an INTEGER, the same as updateInt, whereas updateByte
		// keeps TINYINT.
		statement.setUpdateValue(columnIndex, new Integer(x), 0, java.sql.Types.INTEGER);
	}

/*"updateShort(String columnName, short x)"*/
	@Override	public void updateShort(String columnName, short x) throws JSQLException
	{
		updateShort(findColumn(columnName), x);
	}

/*"updateString(int columnIndex, String x)"*/
	@Override	public void updateString(int columnIndex, String x) throws JSQLException
	{
		// A null string goes through updateNull, because x.length() below would fail on null.
		if(x == null)
			updateNull(columnIndex);
		else
			statement.setUpdateValue(columnIndex, x, x.length(), java.sql.Types.CHAR);
	}

/*"updateString(String columnName, String x)"*/
	@Override	public void updateString(String columnName, String x) throws JSQLException
	{
		updateString(findColumn(columnName), x);
	}

/*"updateTime(int columnIndex, Time x)"*/
	@Override	public void updateTime(int columnIndex, Time x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.TIME);
	}

/*"updateTime(String columnName, Time x)"*/
	@Override	public void updateTime(String columnName, Time x) throws JSQLException
	{
		updateTime(findColumn(columnName), x);
	}

/*"updateTimestamp(int columnIndex, Timestamp x)"*/
	@Override	public void updateTimestamp(int columnIndex, Timestamp x) throws JSQLException
	{
		statement.setUpdateValue(columnIndex, x, 0, java.sql.Types.TIMESTAMP);
	}

/*"updateTimestamp(String columnName, Timestamp x)"*/
	@Override	public void updateTimestamp(String columnName, Timestamp x) throws JSQLException
	{
		updateTimestamp(findColumn(columnName), x);
	}

/*"wasNull()"*/
	@Override	public boolean wasNull() throws JSQLException
	{
		// Returns statement.wasNull as the statement last left it.
		return statement.wasNull;
	}

}
