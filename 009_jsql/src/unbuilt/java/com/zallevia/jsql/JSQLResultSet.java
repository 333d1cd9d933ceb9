/*
 * Adapts a JSQLStatement to the JDBC ResultSet interface, forwarding cursor moves, typed reads and
 * row edits to the statement kept in resultData. Getters ask the statement for a value coerced to
 * a java.sql.Types code and then cast or unwrap it. Name-based overloads first turn the name into
 * a 1-based index through findColumn. Update methods fill a per-column value slot from
 * getUpdateValue, and insertRow, updateRow or deleteRow then pass the whole statement to a second,
 * lazily built statement that sends the change. close drops the resultData and metaData
 * references, which the other methods read.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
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
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public final class JSQLResultSet implements ResultSet {
	/**
	 * Statement that owns the rows, cursor position and column list; almost every method here
	 * delegates to it, and close sets it to null.
	 */
	public JSQLStatement resultData;
	/**
	 * Built on the first getMetaData call and reused until close clears it.
	 */
	private ResultSetMetaData metaData;
	private boolean closed;
	/**
	 * Second statement used only to send insert, update and delete requests; created by whichever
	 * of those runs first and kept for later calls.
	 */
	private JSQLStatement updateBuffer;
	
	public JSQLResultSet(JSQLStatement data) {
		resultData=data;
	}
	public void clearWarnings() throws JSQLException {
	}
	/**
	 * The statement's cursor is closed only while resultData is still set, so a second close just
	 * resets the fields.
	 */
	public void close() throws JSQLException {
		if (resultData!=null)
			resultData.closeCursor();
		closed=true;
		metaData=null;
		resultData=null;
	}
	/**
	 * Linear, case-insensitive scan of the statement's columns returning a 1-based index, with the
	 * first match winning when names repeat. For columns id and Name, findColumn("NAME") returns
	 * 2; an unknown name throws JSQLException.
	 */
	public int findColumn(String columnName) throws JSQLException {
		ColumnArray ca=resultData.columns;
		for (int i=0; i<ca.columns.length; i++)
			if (ca.columns[i].name.equalsIgnoreCase(columnName)) return i+1;
		throw new JSQLException(resultData.connection,
			"Invalid column name:"+columnName,false);
	}
	/**
	 * Shared by the unsupported methods, which follow the call with a return null that is never
	 * reached but keeps the compiler satisfied.
	 */
	protected void notSupported() throws JSQLException {
		throw new JSQLException(resultData.connection,
			"Not Supported",false);
	}
	public SQLWarning getWarnings() throws JSQLException {
		return null;
	}
	public boolean relative(int amount) throws JSQLException {
		return resultData.relative(amount);
	}
	/**
	 * Moves forward one row through the same relative call that previous makes with -1.
	 */
	public boolean next() throws JSQLException {
		return resultData.relative(1);
	}
	public boolean wasNull() throws JSQLException {
		return resultData.lastWasNull;
	}
	/**
	 * With a server cursor an empty result answers false; otherwise false comes back until the
	 * statement has reached the end of its results. Only past those gates does the answer rest on
	 * fetchState being -99.
	 */
	public boolean isBeforeFirst() throws JSQLException {
		if (resultData.serverCursor) {
			if (resultData.getRowCount()==0) return false;
		}
		else if (!resultData.endOfResults) return false;
		return resultData.fetchState==-99;
	}
	/**
	 * Passes the same gates as isBeforeFirst, but the final test is fetchState equal to -98.
	 */
	public boolean isAfterLast() throws JSQLException {
		if (resultData.serverCursor) {
			if (resultData.getRowCount()==0) return false;
		}
		else if (!resultData.endOfResults) return false;
		return resultData.fetchState==-98;
	}
	public boolean isFirst() throws JSQLException {
		return getRow()==1;
	}
	/**
	 * Row 0 means there is no current row and gives false; otherwise the row is last when its
	 * number equals the statement's row count, so row 5 of 5 is last and row 4 is not.
	 */
	public boolean isLast() throws JSQLException {
		int rc=getRow();
		if (rc==0) return false;
		if (rc==resultData.getRowCount()) return true;
		return false;
	}
	public void beforeFirst() throws JSQLException {
		resultData.beforeFirst();
	}
	public void afterLast() throws JSQLException {
		resultData.afterLast();
	}
	public boolean first() throws JSQLException {
		return absolute(1);
	}
	/**
	 * absolute with -1 asks for the final row, since JDBC counts negative positions back from the
	 * end.
	 */
	public boolean last() throws JSQLException {
		return absolute(-1);
	}
	public int getRow() throws JSQLException {
		return resultData.getRow();
	}
	public boolean absolute(int row) throws JSQLException {
		return resultData.absolute(row);
	}
	public boolean previous() throws JSQLException {
		return relative(-1);
	}
	public void setFetchDirection(int direction) throws JSQLException {
		resultData.defaultFetchSize=direction;
	}
	public int getFetchDirection() throws JSQLException {
		return resultData.defaultFetchSize;
	}
	/**
	 * Negative sizes throw, and zero is accepted but leaves the current fetch size as it was, so
	 * only positive values change it.
	 */
	public void setFetchSize(int rows) throws JSQLException {
		if (rows<0) throw new JSQLException(resultData.connection,
			"Fetch size cannot be negative", false);
		if (rows>0) resultData.fetchSize=rows;
	}
	public int getFetchSize() throws JSQLException {
		return resultData.fetchSize;
	}
	public int getType() throws JSQLException {
		return resultData.getResultSetType();
	}
	public int getConcurrency() throws JSQLException {
		return resultData.getResultSetConcurrency();
	}
	/**
	 * Wraps the column's raw bytes from getBytes; a SQL NULL gives a null stream rather than an
	 * empty one.
	 */
	public InputStream getAsciiStream(int i) throws JSQLException {
		byte[] b=getBytes(i);
		if (b==null) return null;
		return new ByteArrayInputStream(b);
	}
	public InputStream getAsciiStream(String name) throws JSQLException {
		return getAsciiStream(findColumn(name));
	}
	/**
	 * The scale argument n is not used; the result is whatever the statement returns for
	 * Types.DECIMAL.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int i,int n) throws JSQLException {
		return (BigDecimal)resultData.getObject(i,Types.DECIMAL);
	}
	public BigDecimal getBigDecimal(String name,int n) throws JSQLException {
		return getBigDecimal(findColumn(name),n);
	}
	public InputStream getBinaryStream(int i) throws JSQLException {
		byte[] b=getBytes(i);
		if (b==null) return null;
		return new ByteArrayInputStream(b);
	}
	public InputStream getBinaryStream(String name) throws JSQLException {
		return getBinaryStream(findColumn(name));
	}
	/**
	 * SQL NULL maps to false; any other value is expected from the statement as a Boolean for
	 * Types.BIT.
	 */
	public boolean getBoolean(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.BIT);
		if (o==null) return false;
		return ((Boolean)o).booleanValue();
	}
	public boolean getBoolean(String column) throws JSQLException {
		return getBoolean(findColumn(column));
	}
	/**
	 * Narrows the int and keeps its low 8 bits, so 300 becomes 44 and 255 becomes -1.
	 */
	public byte getByte(int i) throws JSQLException {
		return (byte)getInt(i);
	}
	public byte getByte(String column) throws JSQLException {
		return getByte(findColumn(column));
	}
	public byte[] getBytes(int i) throws JSQLException {
		return (byte[])resultData.getObject(i,Types.BINARY);
	}
	public byte[] getBytes(String column) throws JSQLException {
		return getBytes(findColumn(column));
	}
	/**
	 * Built from the timestamp's milliseconds, so any time-of-day part stays inside the returned
	 * Date.
	 */
	public Date getDate(int i) throws JSQLException {
		java.util.Date d=getTimestamp(i);
		if (d==null) return null;
		return new Date(d.getTime());
	}
	public Date getDate(String column) throws JSQLException {
		return getDate(findColumn(column));
	}
	/**
	 * NULL gives 0; any other value is expected as a Double.
	 */
	public double getDouble(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.DOUBLE);
		if (o==null) return 0;
		return ((Double)o).doubleValue();
	}
	public double getDouble(String column) throws JSQLException {
		return getDouble(findColumn(column));
	}
	public float getFloat(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.FLOAT);
		if (o==null) return (float)0.0;
		return ((Float)o).floatValue();
	}
	public float getFloat(String column) throws JSQLException {
		return getFloat(findColumn(column));
	}
	/**
	 * When the statement returns null, the result is the statement's lastIntValue field rather
	 * than a fixed 0.
	 */
	public int getInt(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.INTEGER);
		if (o==null) return resultData.lastIntValue;
		return ((Integer)o).intValue();
	}
	public int getInt(String column) throws JSQLException {
		return getInt(findColumn(column));
	}
	/**
	 * The value is cast to BigInteger, and longValue keeps only the low 64 bits of anything
	 * larger.
	 */
	public long getLong(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.BIGINT);
		if (o==null) return (long)0;
		return((BigInteger)o).longValue();
	}
	public long getLong(String column) throws JSQLException {
		return getLong(findColumn(column));
	}
	public ResultSetMetaData getMetaData() throws JSQLException {
		if (metaData==null)
			metaData=new JSQLResultSetMetaData(resultData.connection,this);
		return metaData;
	}
	/**
	 * Asks with Types.NULL, and the column lookup below uses i-1 because JDBC column indexes start
	 * at 1.
	 */
	public Object getObject(int i) throws JSQLException {
		Object rv=resultData.getObject(i,Types.NULL);
		if (rv==null) return null;
		// character and text column types need no conversion
		switch (resultData.columns.columns[i-1].type) {
			case 35:
			case 99:
			case 167:
			case 175:
			case 231:
			case 239:
				break;
		}
		return rv;
	}
	public Object getObject(String column) throws JSQLException {
		return getObject(findColumn(column));
	}
	/**
	 * Keeps the low 16 bits of the int, so 70000 becomes 4464.
	 */
	public short getShort(int i) throws JSQLException {
		return (short)getInt(i);
	}
	public short getShort(String column) throws JSQLException {
		return getShort(findColumn(column));
	}
	public String getString(int i) throws JSQLException {
		Object o=resultData.getObject(i,Types.CHAR);
		if (o==null) return null;
		return (String)o;
	}
	public String getString(String column) throws JSQLException {
		return getString(findColumn(column));
	}
	/**
	 * The deprecated setters count years from 1900, so setYear(70) with month 0 and day 1 moves
	 * the value to 1 January 1970 in the default time zone while keeping its time of day, leaving
	 * only the time part.
	 */
	@SuppressWarnings("deprecation")
	public Time getTime(int i) throws JSQLException {
		java.util.Date d=getTimestamp(i);
		if (d==null) return null;
		d.setYear(70);
		d.setMonth(0);
		d.setDate(1);
		return new Time(d.getTime());
	}
	public Time getTime(String column) throws JSQLException {
		return getTime(findColumn(column));
	}
	public Timestamp getTimestamp(int i) throws JSQLException {
		return (Timestamp)resultData.getObject(i,Types.TIMESTAMP);
	}
	public Timestamp getTimestamp(String column) throws JSQLException {
		return getTimestamp(findColumn(column));
	}
	/**
	 * Encodes with the platform default charset through String.getBytes, not with a fixed Unicode
	 * encoding.
	 */
	public InputStream getUnicodeStream(int i) throws JSQLException {
		String s=getString(i);
		if (s==null) return null;
		return new ByteArrayInputStream(s.getBytes());
	}
	public InputStream getUnicodeStream(String column) throws JSQLException {
		return getUnicodeStream(findColumn(column));
	}
	public Object getObject(int i, Map arg1) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Ref getRef(int i) throws JSQLException {
		notSupported();
		return null;
	}
	/**
	 * Reads the whole column through getBytes and wraps the array in a JSQLBlob tied to the
	 * statement's connection.
	 */
	public Blob getBlob(int i) throws JSQLException {
		return new JSQLBlob(resultData.connection,getBytes(i));
	}
	/**
	 * Reads the whole column through getString and wraps the text in a JSQLClob on the same
	 * connection.
	 */
	public Clob getClob(int i) throws JSQLException {
		return new JSQLClob(resultData.connection,getString(i));
	}
	@Override
	public Array getArray(int i) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Object getObject(String arg0, Map arg1) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Ref getRef(String arg0) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Blob getBlob(String columnName) throws JSQLException {
		return getBlob(findColumn(columnName));
	}
	@Override
	public Clob getClob(String columnName) throws JSQLException {
		return getClob(findColumn(columnName));
	}
	@Override
	public Array getArray(String arg0) throws JSQLException {
		notSupported();
		return null;
	}
	/**
	 * Every Calendar-taking getter here refuses through notSupported; the plain getTimestamp,
	 * getDate and getTime overloads are the working paths.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Timestamp getTimestamp(String columnName, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	public java.sql.Date getDate(int columnIndex, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Date getDate(String columnName, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Time getTime(int columnIndex, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public Time getTime(String columnName, Calendar cal) throws JSQLException {
		notSupported();
		return null;
	}
	@Override
	public String getCursorName() throws JSQLException {
		throw new JSQLException(resultData.connection,
			"Not supported", false);
	}
	/**
	 * Reads the full string first and wraps it; NULL gives a null reader.
	 */
	@Override
	public Reader getCharacterStream(int columnIndex) throws JSQLException {
		String s=getString(columnIndex);
		if (s==null) return null;
		return new StringReader(s);
	}
	@Override
	public Reader getCharacterStream(String columnName)	throws JSQLException {
		return getCharacterStream(findColumn(columnName));
	}
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws JSQLException {
		return (BigDecimal)resultData.getObject(columnIndex,Types.DECIMAL);
	}
	@Override
	public BigDecimal getBigDecimal(String columnName) throws JSQLException {
		return getBigDecimal(findColumn(columnName));
	}
	/**
	 * Row changes are not tracked, so rowUpdated, rowInserted and rowDeleted each return false.
	 */
	@Override
	public boolean rowUpdated() throws JSQLException {
		return false;
	}
	@Override
	public boolean rowInserted() throws JSQLException {
		return false;
	}
	@Override
	public boolean rowDeleted() throws JSQLException {
		return false;
	}
	/**
	 * Fetching the slot with Types.NULL is the whole action and no value field is set; every
	 * nullable update below sends a null argument here.
	 */
	@Override
	public void updateNull(int columnIndex) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.NULL);
	}
	@Override
	public void updateBoolean(int columnIndex, boolean x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.BIT).booleanValue=x;
	}
	/**
	 * Stores the byte as an unsigned value from 0 to 255, so -1 becomes 255, -128 becomes 128, and
	 * non-negative bytes stay as they are.
	 */
	@Override
	public void updateByte(int columnIndex, byte x) throws JSQLException {
		if (x<0)
			resultData.getUpdateValue(columnIndex,Types.TINYINT).sizeValue=256+x;
		else
			resultData.getUpdateValue(columnIndex,Types.TINYINT).sizeValue=x;
	}
	/**
	 * Shorts share the INTEGER slot and its sizeValue field with updateInt.
	 */
	@Override
	public void updateShort(int columnIndex, short x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.INTEGER).sizeValue=x;
	}
	@Override
	public void updateInt(int columnIndex, int x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.INTEGER).sizeValue=x;
	}
	@Override
	public void updateLong(int columnIndex, long x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.BIGINT).longValue=x;
	}
	/**
	 * The float is widened into doubleValue, and only the Types.FLOAT code marks it as a float.
	 */
	@Override
	public void updateFloat(int columnIndex, float x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.FLOAT).doubleValue=x;
	}
	@Override
	public void updateDouble(int columnIndex, double x) throws JSQLException {
		resultData.getUpdateValue(columnIndex,Types.DOUBLE).doubleValue=x;
	}
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.DECIMAL).decimalValue=x;
	}
	@Override
	public void updateString(int columnIndex, String x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.CHAR).stringValue=x;
	}
	@Override
	public void updateBytes(int columnIndex, byte[] x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.BINARY).bytesValue=x;
	}
	/**
	 * Dates, times and timestamps all store epoch milliseconds in timeValue; only the Types code
	 * passed with the slot tells them apart.
	 */
	@Override
	public void updateDate(int columnIndex, Date x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.DATE).timeValue=x.getTime();
	}
	@Override
	public void updateTime(int columnIndex, Time x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.TIME).timeValue=x.getTime();
	}
	/**
	 * Timestamp.getTime yields whole milliseconds, so any nanoseconds below a millisecond are not
	 * carried into timeValue.
	 */
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws JSQLException {
		if (x==null)
			updateNull(columnIndex);
		else
			resultData.getUpdateValue(columnIndex,Types.TIMESTAMP).timeValue=x.getTime();
	}
	/**
	 * The stream goes into the slot unread, alongside the caller's length, under
	 * Types.LONGVARCHAR.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws JSQLException {
		if (x==null) {
			updateNull(columnIndex);
			return;
		}
		DataValue vp=resultData.getUpdateValue(columnIndex, Types.LONGVARCHAR);
		vp.streamValue=x;
		vp.countValue=length;
	}
	/**
	 * Same pattern as updateAsciiStream, but the slot is typed Types.LONGVARBINARY.
	 */
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws JSQLException {
		if (x==null) {
			updateNull(columnIndex);
			return;
		}
		DataValue vp=resultData.getUpdateValue(columnIndex, Types.LONGVARBINARY);
		vp.streamValue=x;
		vp.countValue=length;
	}
	/**
	 * Shares Types.LONGVARCHAR with updateAsciiStream but fills readerValue instead of
	 * streamValue.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws JSQLException {
		if (x==null) {
			updateNull(columnIndex);
			return;
		}
		DataValue vp=resultData.getUpdateValue(columnIndex, Types.LONGVARCHAR);
		vp.readerValue=x;
		vp.countValue=length;
	}
	/**
	 * Picks the typed update by the runtime class, testing in the order below; any class not
	 * listed, such as Character or BigInteger, is stored as its toString text, so
	 * BigInteger.valueOf(7) goes in as the string "7".
	 */
	@Override
	public void updateObject(int columnIndex, Object x) throws JSQLException {
		if (x==null) {
			updateNull(columnIndex);
			return;
		}
		if (x instanceof String) { updateString(columnIndex,(String)x); return; }
		if (x instanceof Integer) { updateInt(columnIndex,((Integer)x).intValue()); return; }
		// Timestamp and Time extend java.util.Date, not java.sql.Date, so this test does not catch
		// them and they reach their own branches further down.
		if (x instanceof Date) { updateDate(columnIndex,(Date)x); return; }
		if (x instanceof Timestamp) { updateTimestamp(columnIndex,(Timestamp)x); return; }
		if (x instanceof Float) { updateFloat(columnIndex,((Float)x).floatValue()); return; }
		if (x instanceof BigDecimal) { updateBigDecimal(columnIndex,(BigDecimal)x); return; }
		if (x instanceof byte[]) { updateBytes(columnIndex,(byte[])x); return; }
		if (x instanceof Byte) { updateByte(columnIndex,((Byte)x).byteValue()); return; }
		if (x instanceof Long) { updateLong(columnIndex,((Long)x).longValue()); return; }
		if (x instanceof Double) { updateDouble(columnIndex,((Double)x).doubleValue()); return; }
		if (x instanceof Short) { updateShort(columnIndex,((Short)x).shortValue()); return; }
		if (x instanceof Time) { updateTime(columnIndex,(Time)x); return; }
		if (x instanceof Boolean) { updateBoolean(columnIndex,((Boolean)x).booleanValue()); return; }
		
		updateString(columnIndex,x.toString());
	}
	/**
	 * scaleOrLength is not used; the call is the same as the two-argument form.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws JSQLException {
		updateObject(columnIndex,x);
	}
	@Override
	public void updateNull(String columnName) throws JSQLException {
		updateNull(findColumn(columnName));
	}
	@Override
	public void updateBoolean(String columnName, boolean x) throws JSQLException {
		updateBoolean(findColumn(columnName),x);
	}
	@Override
	public void updateByte(String columnName, byte x) throws JSQLException {
		updateByte(findColumn(columnName),x);
	}
	@Override
	public void updateShort(String columnName, short x) throws JSQLException {
		updateShort(findColumn(columnName),x);
	}
	@Override
	public void updateInt(String columnName, int x) throws JSQLException {
		updateInt(findColumn(columnName),x);
	}
	@Override
	public void updateLong(String columnName, long x) throws JSQLException {
		updateLong(findColumn(columnName),x);
	}
	@Override
	public void updateFloat(String columnName, float x) throws JSQLException {
		updateFloat(findColumn(columnName),x);
	}
	@Override
	public void updateDouble(String columnName, double x) throws JSQLException {
		updateDouble(findColumn(columnName),x);
	}
	@Override
	public void updateBigDecimal(String columnName, BigDecimal x) throws JSQLException {
		updateBigDecimal(findColumn(columnName),x);
	}
	@Override
	public void updateString(String columnName, String x) throws JSQLException {
		updateString(findColumn(columnName),x);
	}
	@Override
	public void updateBytes(String columnName, byte[] x) throws JSQLException {
		updateBytes(findColumn(columnName),x);
	}
	@Override
	public void updateDate(String columnName, Date x) throws JSQLException {
		updateDate(findColumn(columnName),x);
	}
	@Override
	public void updateTime(String columnName, Time x) throws JSQLException {
		updateTime(findColumn(columnName),x);
	}
	@Override
	public void updateTimestamp(String columnName, Timestamp x) throws JSQLException {
		updateTimestamp(findColumn(columnName),x);
	}
	@Override
	public void updateAsciiStream(
		String columnName, InputStream x, int length)
	throws JSQLException {
		updateAsciiStream(findColumn(columnName),x,length);
	}
	@Override
	public void updateBinaryStream(String columnName, InputStream x, int length) throws JSQLException {
		updateBinaryStream(findColumn(columnName),x,length);
	}
	@Override
	public void updateCharacterStream(
		String columnName, Reader reader, int length)
	throws JSQLException {
		updateCharacterStream(findColumn(columnName),reader,length);
	}
	@Override
	public void updateObject(String columnName, Object x, int scaleOrLength) throws JSQLException {
		updateObject(findColumn(columnName),x,scaleOrLength);
	}
	@Override
	public void updateObject(String columnName, Object x) throws JSQLException {
		updateObject(findColumn(columnName),x);
	}
	/**
	 * The helper statement reuses this statement's connection, SQL text and settings but is
	 * forward-only and read-only. The two flags passed to buildRpcCursorUpdate pick the action:
	 * true,false inserts, false,false updates and false,true deletes.
	 */
	@Override
	public void insertRow() throws JSQLException {
		if (updateBuffer==null)
			updateBuffer=new JSQLStatement(
				resultData.connection,resultData.sqlText,
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY,
				null,
				resultData.settings);
		updateBuffer.buildRpcCursorUpdate(resultData,true,false);
	}
	@Override
	public void updateRow() throws JSQLException {
		// Uses the same lazily built buffer as insertRow; both flags false request an update of
		// the current row.
		if (updateBuffer==null)
			updateBuffer=new JSQLStatement(
				resultData.connection,resultData.sqlText,
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY,
				null,
				resultData.settings);
		updateBuffer.buildRpcCursorUpdate(resultData,false,false);
		
	}
	@Override
	public void deleteRow() throws JSQLException {
		// Second flag true requests a delete of the current row through the shared buffer.
		if (updateBuffer==null)
			updateBuffer=new JSQLStatement(
				resultData.connection,resultData.sqlText,
				ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY,
				null,
				resultData.settings);
		updateBuffer.buildRpcCursorUpdate(resultData,false,true);
		
	}
	/**
	 * Row 0 means no current row and throws; otherwise the cursor is moved with absolute to the
	 * row it is already on.
	 */
	@Override
	public void refreshRow() throws JSQLException {
		if (resultData.getRow()==0)
			throw new JSQLException(resultData.connection,
				"No current row", false);
		absolute(resultData.getRow());
	}
	@Override
	public void cancelRowUpdates() throws JSQLException {
		
	}
	@Override
	public void moveToInsertRow() throws JSQLException {
		
	}
	@Override
	public void moveToCurrentRow() throws JSQLException {
		
	}
	/**
	 * Returns the backing JSQLStatement itself, which is null once close has run.
	 */
	public Statement getStatement() throws JSQLException {
		return resultData;
		}
}
