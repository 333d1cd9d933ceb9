package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * This is a <code>CallableStatement class</code>. The driver differentiates between CallableStatements that are plain
 * procedure calls, which are sent to the server as RPC requests, and other CallableStatements, which are executed as
 * SQL text. A CallableStatement may also return result sets:
 * 
 * 
 *  
 * CallableStatement stmt = conn.prepareCall("{call SomeProc}"); 
 *  ResultSet rs = stmt.executeQuery(); while(rs.next())
 * { System.out.println(rs.getString(1)+" "+rs.getDate(2)); }
 * 
 */
public final class JSQLCallableStatement extends JSQLPreparedStatement implements CallableStatement {
	/**
	 * The procedure name in the {call xxx} statement
	 */
	public String procedureName;

	/**
	 * True for the {? = call ...} form. Parameter slot 0 then carries the return value and is
	 * exempt from checkOutParams.
	 */
	public boolean bReturnValueSyntax;

	/**
	 * 
	 * Constructor for <code>JSQLCallableStatement</code> objects.
	 * 
	 * @param connection
	 *            The JSQLConnection associated with the <code>JSQLCallableStatement</code>
	 * @param dbComms
	 *            The dbComms associated with the <code>JSQLCallableStatement</code>
	 * @param sql
	 *            The SQL text corresponding to the<code>JSQLCallableStatement</code>
	 * @param nRSType
	 *            The type of the result set corresponding to the<code>JSQLCallableStatement</code> object. See the
	 *            <code>java.sql.ResultSet</code> documentation for valid values
	 * @param nRSConcur
	 *            The concurrency setting of the result set corresponding to the <code>JSQLCallableStatement</code>
	 *            object.
	 * @param charset
	 *            The character set corresponding to <code>JSQLCallableStatement</code>
	 * @param tdsVersion
	 *            The TDS version negotiated for the connection
	 * @param asciiStringParameters
	 *            If true then treat 'string' literals as 8-bit instead of 16 bit unicode.
	 * @exception JSQLException
	 */
	public JSQLCallableStatement(JSQLConnection connection, DBComms dbComms, String sql, int nRSType, int nRSConcur,
			Charset charset, int tdsVersion, boolean asciiStringParameters) throws JSQLException {
		super(connection, dbComms, sql, nRSType, nRSConcur, charset, false, false, false, false, tdsVersion,
				asciiStringParameters, true);

		// Markers are counted from userSQL, while the reworked sql is what getProcedureName and
		// the text rewrite below work on.
		sql = ParameterUtils.replaceQuestionCharInComments(sql);

		int numberOfParams = ParameterUtils.countParameters(connection, userSQL);

		initParams(numberOfParams);

		nStatementType = STMT_TYPE_CALLEDPROC;
		/*
		 * Detect the {? = call ...} return value syntax: the first character after any leading braces and blanks is
		 * a '?'.
		 */
		int sqlLen = userSQL.length();
		int i = 0;
		char c;

		bReturnValueSyntax = false;
		// Only '{' and ' ' are skipped. "{? = call p}" and "{ ? = call p}" set the flag, while a
		// tab or newline before the '?' leaves it false.
		while (i < sqlLen) {
			c = userSQL.charAt(i);
			if (c == '{' || c == ' ')
				i++;
			else {
				if (c == '?')
					bReturnValueSyntax = true;
				break;
			}
		}

		procedureName = getProcedureName(sql);
		if (procedureName != null) {
			// A plain procedure call is sent by RPC from procedureName and the bound parameters,
			// so no SQL text is kept.
			userSQL = null;
			return;
		} else {
			// A call with literal arguments runs as SQL text instead. The part after "call" is
			// kept, the first '(' becomes a blank and "execute " is put in front. Example: "{call
			// p(1, ?)}" gives "execute  p 1, ?)}", and the trimming below turns that into "execute
			// p 1, ?".
			int pCallAt = getCallOffset(sql);
			if (pCallAt >= 0)
				userSQL = sql.substring(pCallAt + 4);
			else
				userSQL = sql;
			int pParenAt = userSQL.indexOf('(');
			if (pParenAt >= 0)
				userSQL = userSQL.substring(0, pParenAt) + " " + userSQL.substring(pParenAt + 1);
			if (pCallAt >= 0)
				userSQL = "execute " + userSQL;
		}
		userSQL = userSQL.trim();

		int trimmedLen = userSQL.length();
		// At least one character must remain here, since charAt on an empty string throws
		// StringIndexOutOfBoundsException. One trailing '}' is removed, then one trailing ')'.
		if (userSQL.charAt(trimmedLen - 1) == '}')
			userSQL = userSQL.substring(0, trimmedLen - 1).trim();
		trimmedLen = userSQL.length();
		if (userSQL.charAt(trimmedLen - 1) == ')')
			userSQL = userSQL.substring(0, trimmedLen - 1).trim();
	}

	/**
	 * If this statement is a plain procedure call, the procedure is invoked by RPC with the bound parameters.
	 * Otherwise <code>super.executeUpdate</code> is called.
	 * 
	 * @return The number of rows affected
	 * @exception JSQLException
	 */
	public final int executeUpdate() throws JSQLException {
		CheckClosed();

		if (procedureName == null) {
			checkOutParams();
			return super.executeUpdate();
		} else {
			// Output types must be in place before the parameters are written. The request is the
			// name length as a short counting chars, the name, two zero option bytes, then the
			// parameters.
			finalizeDataTypeBindings();

			// send execute cmd ...
			bufferAppendShort((short) procedureName.length());
			bufferAppendString(procedureName);

			// send 'nTDS_NO_ORDER' for fOptions...
			bufferAppendByte((byte) 0);
			bufferAppendByte((byte) 0);
			// send parameters...
			sendParamsByRPC(inOutParam, parameterNames, false);
			return doExecuteUpdate(DBComms.PKT_RPC);
		}
	}

	/**
	 * If this statement is a plain procedure call, the procedure is invoked by RPC with the bound parameters.
	 * Otherwise <code>super.executeQuery</code> is called.
	 * 
	 * @return A ResultSet object corresponding to the results returned by the sql query represented by the<code>
	 *         JSQLCallableStatement</code>
	 * @exception JSQLException
	 */
	public final ResultSet executeQuery() throws JSQLException {
		CheckClosed();

		if (maxRows > 0)
			setRowCount(maxRows);
		if (maxFieldSize > 0)
			setTextSize(maxFieldSize);

		ResultSet rs;
		if (procedureName == null) {
			checkOutParams();
			rs = super.executeQuery();
		} else {
			finalizeDataTypeBindings();

			// send execute cmd ...
			bufferAppendShort((short) procedureName.length());
			bufferAppendString(procedureName);

			// send 'nTDS_NO_ORDER' for fOptions...
			bufferAppendByte((byte) 0);
			bufferAppendByte((byte) 0);
			// send parameters...
			sendParamsByRPC(inOutParam, parameterNames, false);
			rs = doExecuteQuery(DBComms.PKT_RPC);
		}

		// Limits set before the call are reset once it has run, through a separate internal
		// statement, to row count 0 and text size Integer.MAX_VALUE.
		if (maxFieldSize > 0 || maxRows > 0) {
			JSQLStatement cs = (JSQLStatement) connection.createInternalStatement();
			if (maxFieldSize > 0)
				cs.setTextSize(Integer.MAX_VALUE);
			if (maxRows > 0)
				cs.setRowCount(0);
			cs.close();
		}

		return rs;
	}

	/**
	 * Sends one procedure call per batched parameter set and collects the update count of each call.
	 * 
	 * @return int[] An array of integers corresponding to the number of rows affected by each part of the batch
	 * @exception SQLException
	 *                 If any part of the batch fails, then a java.sql.BatchUpdateException is raised
	 */
	public final synchronized int[] executeBatch() throws SQLException {
		CheckClosed();
		if (procedureName == null) {
			checkOutParams();
			return super.executeBatch();
		}

		// With no batch added, nothing is sent and an empty array is returned.
		if (batchParameters == null) {
			clearBatch();
			return new int[0];
		}

		int nLen = batchParameters.size();
		int nBatched[] = new int[nLen];
		for (int p = 0; p < nLen; p++) {

			// inOutParam is replaced by each batched set in turn and is left holding the last one.
			inOutParam = (Parameter[]) batchParameters.get(p);

			sendProcedureNameAndParams();

			// The delimiter goes only between calls, so N calls get N-1 delimiters.
			if (p < nLen - 1)
				appendBatchDelimeter(); // all but the last call are followed by a delimiter

			/*
			 * Send data to sqlserver when the outgoing buffer is full
			 */
			int maxbytes = maxPacketPayloadBytes(DBComms.PKT_RPC);
			// Once the buffer holds more than one packet's payload it is sent now and filling
			// continues, so a large batch need not fit in one packet.
			if (nOutIndex > maxbytes)
				interimStreamSend(DBComms.PKT_RPC);

			// Provisional value; calls whose update count comes back as -1 keep it.
			nBatched[p] = SUCCESS_NO_INFO;
		}

		String failureMessage = null;
		// All results are read even after a failure, so every entry of nBatched is filled. Only
		// the first failure's message is kept.
		for (int p = 0; p < nLen; p++) {
			try {
				boolean bResultSet = false;
				// The first pass sends the whole batch and reads the first result. Each later pass
				// moves to the next result.
				if (p == 0) {
					connection.log("CallableStatement.executeBatch. ParamSets:" + nLen);
					bResultSet = super.doExecute(DBComms.PKT_RPC);

				} else
					bResultSet = getMoreResults();
				if (bResultSet) {
					nBatched[p] = EXECUTE_FAILED;
					if (failureMessage == null)
						failureMessage = "Batched procedures can only return an update count but a result set was returned by batch "
								+ (p + 1);
				} else {
					int updateCount = getUpdateCount();
					if (updateCount == -1) {
						if (failureMessage == null)
							failureMessage = "The returned update count was -1. Either a procedure returned a result set or not every procedure returned an update count. The driver expects "
									+ nLen + " update counts to be returned " + "from this batch.";
					} else {
						nBatched[p] = updateCount;
					}
				}
			} catch (SQLException ex) {
				if (failureMessage == null)
					failureMessage = "An error occured in procedure call " + (p + 1) + " [" + ex.getMessage() + "]";
				nBatched[p] = EXECUTE_FAILED;
			}
		}

		// The batch is cleared before any exception, so a failed batch is not sent again by the
		// next executeBatch.
		clearBatch();
		if (failureMessage != null)
			throw new BatchUpdateException(failureMessage, "", 0, nBatched);
		else
			return nBatched;
	}

	/**
	 * If this statement is a plain procedure call, the procedure is invoked by RPC with the bound parameters.
	 * Otherwise <code>super.execute</code> is called.
	 * 
	 * @return boolean Indicates if the call to execute returns a result set
	 * @exception JSQLException
	 */
	public final boolean execute() throws JSQLException {
		CheckClosed();

		boolean bResult;

		if (maxRows > 0)
			setRowCount(maxRows);
		if (maxFieldSize > 0)
			setTextSize(maxFieldSize);

		if (procedureName == null) {
			checkOutParams();

			bResult = super.execute();
		} else {
			sendProcedureNameAndParams();
			bResult = doExecute(DBComms.PKT_RPC);
		}

		if (maxFieldSize > 0 || maxRows > 0) {
			JSQLStatement cs = (JSQLStatement) connection.createInternalStatement();
			if (maxFieldSize > 0)
				cs.setTextSize(Integer.MAX_VALUE);
			if (maxRows > 0)
				cs.setRowCount(0);
			cs.close();
		}
		return bResult;
	}

	/**
	 * Registers a type for the parameter whose index is <code>n</code>
	 * 
	 */
	public void registerOutParameter(int n, int nType) throws JSQLException {
		// n becomes a 0-based index here. The message adds 1 back, so it shows the caller's
		// number.
		if (--n < 0 || n >= inOutParam.length) {
			JSQLException.makeFromDriverError(connection, this, "Invalid parameter index:" + (n + 1)
					+ " Valid range is 1 to " + (inOutParam.length), "07009", false);
		}

		// A parameter registered before it is set gets a fresh Parameter, so the type can be
		// recorded.
		if (inOutParam[n] == null) {
			inOutParam[n] = new Parameter();
		}

		inOutParam[n].registeredOutputType = nType;
		inOutParam[n].bOut = true;
	}

	public void registerOutParameter(int n, int nType, String typeName) throws SQLException {
		registerOutParameter(n, nType);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		registerOutParameter(parameterIndex, sqlType);
		// parameterIndex is still 1-based here, since the call above decremented only its own
		// copy.
		inOutParam[parameterIndex - 1].nScale = scale;
	}

	/**
	 * Retrieves the value of the n<sup>th</sup> parameter as an int.
	 * 
	 * @return int
	 */

	public int getInt(int n) throws JSQLException {
		Integer oColValue = (Integer) getRowsetField(getOutIndex(n), Types.INTEGER);
		return ((oColValue == null) ? 0 : oColValue.intValue());
	}

	public int getInt(String sCol) throws SQLException {
		return (getInt(assignParameterIndex(sCol) + 1));
	}

	/**
	 * Retrieves the value of the n<sup>th</sup> parameter as a String. The value is extracted using the registered
	 * output type for output parameters, otherwise the parameter's own type.
	 * 
	 * @return String
	 */
	public String getString(int n) throws SQLException {
		Parameter param = inOutParam[n - 1];
		// Output parameters are read with their registered type, others with the type they were
		// set with.
		int nDataTypeToExtract = param.bOut ? param.registeredOutputType : param.nType;
		Object oColValue = getRowsetField(getOutIndex(n), nDataTypeToExtract);
		return ((oColValue != null) ? oColValue.toString() : null);
	}

	public String getString(String sCol) throws SQLException {
		return (getString(assignParameterIndex(sCol) + 1));
	}

	/**
	 * Retrieves the value of the n<sup>th</sup> parameter as a BigDecimal.
	 * 
	 * @return java.math.BigDecimal
	 */
	public BigDecimal getBigDecimal(int n, int nScale) throws SQLException {
		return ((BigDecimal) getRowsetField(getOutIndex(n), Types.DECIMAL));
	}

	public boolean getBoolean(int n) throws SQLException {
		Boolean oColValue = (Boolean) getRowsetField(getOutIndex(n), Types.BIT);
		return ((oColValue == null) ? false : (oColValue.booleanValue()));
	}

	public boolean getBoolean(String sCol) throws SQLException {
		return (getBoolean(assignParameterIndex(sCol) + 1));
	}

	public byte getByte(int n) throws SQLException {
		// The narrowing cast keeps the low 8 bits: 300 becomes 44, 200 becomes -56.
		return ((byte) getInt(n));
	}

	public byte getByte(String sCol) throws SQLException {
		return (getByte(assignParameterIndex(sCol) + 1));
	}

	public byte[] getBytes(int n) throws SQLException {
		return ((byte[]) getRowsetField(getOutIndex(n), Types.BINARY));
	}

	public byte[] getBytes(String sCol) throws SQLException {
		return (getBytes(assignParameterIndex(sCol) + 1));
	}

	public Date getDate(int n) throws SQLException {
		return (getDate(n, null));
	}

	public Date getDate(String sCol) throws SQLException {
		return (getDate(sCol, null));
	}

	public double getDouble(int n) throws SQLException {
		Double oColValue = (Double) getRowsetField(getOutIndex(n), Types.DOUBLE);
		return ((oColValue == null) ? 0 : (oColValue.doubleValue()));
	}

	public double getDouble(String sCol) throws SQLException {
		return (getDouble(assignParameterIndex(sCol) + 1));
	}

	public float getFloat(int n) throws SQLException {
		Float oColValue = (Float) getRowsetField(getOutIndex(n), Types.REAL);
		return ((oColValue == null) ? 0 : (oColValue.floatValue()));
	}

	public float getFloat(String sCol) throws SQLException {
		return (getFloat(assignParameterIndex(sCol) + 1));
	}

	public long getLong(int n) throws SQLException {
		Long oColValue = (Long) getRowsetField(getOutIndex(n), Types.BIGINT);
		return ((oColValue == null) ? 0 : (oColValue.longValue()));
	}

	public long getLong(String sCol) throws SQLException {
		return (getLong(assignParameterIndex(sCol) + 1));
	}

	public Object getObject(int n) throws SQLException {
		// 2000 is Types.JAVA_OBJECT. Since it is not Types.NULL, the value from getRowsetField is
		// returned as is.
		return (getObject(n, Types.JAVA_OBJECT));
	}

	public Object getObject(String sCol) throws SQLException {
		return (getObject(assignParameterIndex(sCol) + 1));
	}

	public short getShort(int n) throws SQLException {
		// The narrowing cast keeps the low 16 bits: 70000 becomes 4464.
		return ((short) getInt(n));
	}

	public short getShort(String sCol) throws SQLException {
		return (getShort(assignParameterIndex(sCol) + 1));
	}

	public Time getTime(int n) throws SQLException {
		return (getTime(n, null));
	}

	public Time getTime(String sCol) throws SQLException {
		return (getTime(sCol, null));
	}

	public Timestamp getTimestamp(int n) throws SQLException {
		return (getTimestamp(n, null));
	}

	public Timestamp getTimestamp(String sCol) throws SQLException {
		return (getTimestamp(sCol, null));
	}

	public boolean wasNull() throws SQLException {
		return bWasNull;
	}

	public BigDecimal getBigDecimal(int n) throws SQLException {
		return ((BigDecimal) getRowsetField(getOutIndex(n), Types.DECIMAL));
	}

	public BigDecimal getBigDecimal(String sCol) throws SQLException {
		return (getBigDecimal(assignParameterIndex(sCol) + 1));
	}

	public Date getDate(int n, Calendar cal) throws SQLException {
		// The Calendar is seen by getRowsetField only for this one read and is cleared afterwards,
		// so later reads without a Calendar do not use it.
		this.cal = cal;
		Date date = (Date) getRowsetField(getOutIndex(n), Types.DATE);
		this.cal = null;
		return date;
	}

	public Date getDate(String sCol, Calendar cal) throws SQLException {
		return (getDate(assignParameterIndex(sCol) + 1, cal));
	}

	public Time getTime(int n, Calendar cal) throws SQLException {
		this.cal = cal;
		Time time = (Time) getRowsetField(getOutIndex(n), Types.TIME);
		this.cal = null;
		return time;
	}

	public Time getTime(String sCol, Calendar cal) throws SQLException {
		return (getTime(assignParameterIndex(sCol) + 1, cal));
	}

	public Timestamp getTimestamp(int n, Calendar cal) throws SQLException {
		this.cal = cal;
		Timestamp timestamp = (Timestamp) getRowsetField(getOutIndex(n), Types.TIMESTAMP);
		this.cal = null;
		return timestamp;
	}

	public Timestamp getTimestamp(String sCol, Calendar cal) throws SQLException {
		return (getTimestamp(assignParameterIndex(sCol) + 1, cal));
	}

	public Blob getBlob(int n) throws SQLException {
		return new DataBlob(connection, getBytes(n));
	}

	public Blob getBlob(String sCol) throws SQLException {
		return (getBlob(assignParameterIndex(sCol) + 1));
	}

	public Clob getClob(int n) throws SQLException {
		return new DataClob(connection, getString(n));
	}

	public Clob getClob(String sCol) throws SQLException {
		return (getClob(assignParameterIndex(sCol) + 1));
	}

	public Object getObject(int n, Map map) throws SQLException {
		NotImplemented();
		return null;
	}

	public Object getObject(String sCol, Map map) throws SQLException {
		return (getObject(assignParameterIndex(sCol) + 1, map));
	}

	public Ref getRef(int n) throws SQLException {
		NotImplemented();
		return null;
	}

	public Ref getRef(String sCol) throws SQLException {
		return (getRef(assignParameterIndex(sCol) + 1));
	}

	public Array getArray(int n) throws SQLException {
		NotImplemented();
		return null;
	}

	public Array getArray(String sCol) throws SQLException {
		return (getArray(assignParameterIndex(sCol) + 1));
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(assignParameterIndex(parameterName) + 1, x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		setTime(assignParameterIndex(parameterName) + 1, x, cal);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		setDate(assignParameterIndex(parameterName) + 1, x, cal);
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		setCharacterStream(assignParameterIndex(parameterName) + 1, reader, (long) length);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(assignParameterIndex(parameterName) + 1, x);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		setObject(assignParameterIndex(parameterName) + 1, x, targetSqlType);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(assignParameterIndex(parameterName) + 1, x, targetSqlType, scale);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		setBinaryStream(assignParameterIndex(parameterName) + 1, x, (long) length);
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		setAsciiStream(assignParameterIndex(parameterName) + 1, x, (long) length);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		setTimestamp(assignParameterIndex(parameterName) + 1, x);
	}

	public void setDate(String parameterName, Date d) throws SQLException {
		setDate(assignParameterIndex(parameterName) + 1, d);
	}

	public void setTime(String parameterName, Time t) throws SQLException {
		setTime(assignParameterIndex(parameterName) + 1, t);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(assignParameterIndex(parameterName) + 1, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(assignParameterIndex(parameterName) + 1, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		setString(assignParameterIndex(parameterName) + 1, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		setBigDecimal(assignParameterIndex(parameterName) + 1, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(assignParameterIndex(parameterName) + 1, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(assignParameterIndex(parameterName) + 1, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		setInt(assignParameterIndex(parameterName) + 1, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		setLong(assignParameterIndex(parameterName) + 1, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		setShort(assignParameterIndex(parameterName) + 1, x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(assignParameterIndex(parameterName) + 1, x);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNull(assignParameterIndex(parameterName) + 1, sqlType);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		setNull(assignParameterIndex(parameterName) + 1, sqlType);
	}

	public void setURL(String parameterName, URL val) throws SQLException {
		setURL(assignParameterIndex(parameterName) + 1, val);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		registerOutParameter(assignParameterIndex(parameterName) + 1, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		registerOutParameter(assignParameterIndex(parameterName) + 1, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		registerOutParameter(assignParameterIndex(parameterName) + 1, sqlType);
	}

	/**
	 * A non-JDBC utility function.
	 * <p>
	 * Statements that are not plain procedure calls cannot return output parameters. This raises a driver error if
	 * any parameter other than the return value was registered for output.
	 * 
	 * @exception JSQLException
	 */
	public final void checkOutParams() throws JSQLException {
		int paramCount = inOutParam.length;
		for (int i = 0; i < paramCount; i++) {
			// With return-value syntax, slot 0 may be an output because it carries the return
			// value. An output registration on any other slot is rejected on the SQL text path.
			// For "{? = call p(5, ?)}", registering slot 1 is accepted and slot 2 is not.
			if (inOutParam[i] != null && (!bReturnValueSyntax || i != 0)) {
				if (inOutParam[i].bOut)
					JSQLException
							.makeFromDriverError(
									connection,
									this,
									"Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters",
									null, false);
			}
		}
	}

	protected void sendProcedureNameAndParams() throws JSQLException {
		finalizeDataTypeBindings();

		// send execute cmd ...
		bufferAppendShort((short) procedureName.length());
		bufferAppendString(procedureName);

		// send 'nTDS_NO_ORDER' for fOptions...
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		// send parameters...
		sendParamsByRPC(inOutParam, parameterNames, false);
	}

	/**
	 * A non-JDBC utility function. Retrieves the value of the n<sup>th</sup> parameter as an Object.
	 * 
	 * @param n
	 *            parameter index into the parameter list
	 * @param userType
	 *            JDBC type (java.sql.Types) of the output parameter
	 * @return Object java Object
	 * @exception JSQLException
	 */
	protected Object getObject(int n, int userType) throws JSQLException {
		int outIndex = getOutIndex(n);
		Object oColValue = getRowsetField(outIndex, userType);

		if (oColValue == null)
			return null;

		// The conversions below, by parameter type and then by server type, apply only when
		// userType is Types.NULL.
		if (userType != Types.NULL)
			return oColValue;

		/**
		 * Get the parameter type in order to know the underlying data type of the output variable
		 */
		Parameter p = inOutParam[n - 1];
		if (p.nType == Types.BIGINT) // BIGINT
		{
			// BIGINT values drop any fractional part through their text form, so "123.0" becomes
			// 123L.
			String s = oColValue.toString();
			int pos = s.indexOf('.');
			if (pos >= 0)
				s = s.substring(0, pos);
			oColValue = new Long(s);
		}
		if (p.nType == Types.BIT) // BIT
			oColValue = new Boolean(((Integer) oColValue).intValue() != 0);

		// server side data type of the returned column
		int nDataType = columns[outIndex - 1].getTypeInfo().getType();
		switch (nDataType) {
			case 35:
			case 99:
			case 167:
			case 175:
			case 231:
			case 239:
				return (oColValue);

			case 109:
				// For this server type a parameter registered as REAL is narrowed from Double to
				// Float. Otherwise control falls through to default and the value is returned
				// unchanged.
				if (p.registeredOutputType == Types.REAL) {
					Double dbl = (Double) oColValue;
					return (Float.valueOf(dbl.floatValue()));
				}

			default:
				return (oColValue);
		}

	}

	/**
	 * Sets the data type sent to the server for every output parameter to its registered output type. The return
	 * value of the {? = call} syntax is given type 999.
	 */
	private void finalizeDataTypeBindings() throws JSQLException {
		for (int i = 0; i < inOutParam.length; i++) {
			Parameter p = inOutParam[i];
			// Output parameters are sent with their registered output type. A slot already set to
			// 999 is handled again as well. With return-value syntax, slot 0 always gets 999.
			// Every slot must hold a Parameter, or p.bOut throws NullPointerException.
			if (p.bOut || p.nType == Parameter.PARAM_NOT_SET) {
				inOutParam[i].nType = bReturnValueSyntax && i == 0 ? Parameter.PARAM_NOT_SET : p.registeredOutputType;
			}
		}
	}

	private void getOutParameters() throws JSQLException {
		// With no index recorded yet, the remaining results are consumed to the end before the
		// index is checked again. The end is reached when getMoreResults is false and the update
		// count is -1, the JDBC end-of-results condition.
		if (lastRetStatIndex < 0) {
			// Special Case: If lastRetStatIndex<0 and this is the first rowset
			// being accessed it is possible that we haven't finished
			// collecting results.
			movePastResultSet();
			while (true) {
				if (!getMoreResults()) {
					if (getUpdateCount() == -1) {
						break;
					}
				}
			}
		}
		if (lastRetStatIndex < 0)
			JSQLException
					.makeFromDriverError(connection, this, "No TDS_RET_STATUS found for stored procedure output params",
							null, true);

		// Parsing of the output values starts from the recorded position.
		inBufferIndex = lastRetStatIndex;
		byte bPacketType = binDataBuffer[inBufferIndex];

		// Output slots are numbered in parameter order, counting only parameters marked bOut.
		// Example: parameters (in, out, in, out) get nOutIndex 0 and 1, so parameter 4 reads
		// output column 2. Every slot of inOutParam must hold a Parameter here.
		int expectedReturnValues = 0;
		for (Parameter aInOutParam : inOutParam) {
			if (aInOutParam.bOut) {
				aInOutParam.nOutIndex = expectedReturnValues;
				expectedReturnValues++;
			}
		}

		columns = new ColumnData[expectedReturnValues];

		initIndexArrays(expectedReturnValues);

		indexOutParams(expectedReturnValues);

		nRowsetRow = 0;
		// Set once, so later getters reuse the indexed values instead of parsing again.
		bOutParamsGot = true;
	}

	private int getOutIndex(int n) throws JSQLException {
		if (inOutParam == null || n < 1 || n > inOutParam.length) {
			JSQLException.makeFromDriverError(connection, this, "Index " + n + " invalid for output parameter",
					"07009", false);
		}
		if (!inOutParam[n - 1].bOut) {
			JSQLException.makeFromDriverError(connection, this, "Output parameter " + n
					+ " was not registered for output", "07009", true);
		}

		if (!bOutParamsGot)
			getOutParameters();

		// The returned index is 1-based, matching how getRowsetField is called with it.
		return inOutParam[n - 1].nOutIndex + 1;
	}

	/**
	 * Reads one packet per output parameter from the server response and records the column data, length, null flag
	 * and buffer offset of each value.
	 */
	private void indexOutParams(int nCols) throws JSQLException {
		PacketRequestor[] requestors = {
				new PacketRequestor(DBComms.TDS_RETURN_VALUE),
				new PacketRequestor(DBComms.TDS_RET_STAT) };

		for (int c = 0; c < nCols; c++) {
			StreamPacket packet = processPackets(connection, requestors, requestors.length, "IndexOutParams", true);

			// A packet of this type fills a slot only with return-value syntax. There it fills
			// slot 0 with a 4-byte value ending at the current read position. Otherwise c is
			// stepped back, so each such packet adds one read to the loop and the slot is filled
			// by the next packet.
			if (packet.getPacketType() == DBComms.TDS_RET_STAT) {
				if (!bReturnValueSyntax) {
					// the return status is not an output parameter here, so it does not use up a slot
					c--;
				} else {
					nFieldLen[c] = 4;
					nFieldNull[c] = false;
					nFieldOffset[c] = inBufferIndex - 4;

					columns[c] = new ColumnData("FromOutParam", 38);
				}
			} else if (packet.getPacketType() == DBComms.TDS_RETURN_VALUE) {
				StreamReturnValue returnValue = (StreamReturnValue) packet;

				/**
				 * Fill the column info object
				 */
				columns[c] = new ColumnData(returnValue);
				nFieldLen[c] = (returnValue.getValue() == null) ? 0 : returnValue.getValue().length;
				nFieldNull[c] = returnValue.getValue() == null;
				nFieldOffset[c] = returnValue.getFieldOffset();
			}
		}
	}

	/******************************************************************************
	 * A helper function that finds the call keyword in the statement
	 * 
	 * @param sIn
	 *            The string to be searched for the call keyword
	 * @return integer as the position of the call statement, or -1 if the call statement was not found
	 ******************************************************************************/
	private int getCallOffset(String sIn) {
		// Only these three spellings are recognised, each with a trailing blank. The first
		// spelling found wins, at its first occurrence.
		int callAt = sIn.indexOf("call ");
		if (callAt < 0)
			callAt = sIn.indexOf("CALL ");
		if (callAt < 0)
			callAt = sIn.indexOf("Call ");

		return (callAt);
	}

	/**
	 * A helper function that returns the procedure name of a call statement whose arguments are only parameter
	 * markers, or null otherwise
	 * 
	 * @param sIn
	 *            the string to be searched for the procedure name
	 * @exception JSQLException
	 */

	private String getProcedureName(String sIn) throws JSQLException {
		int procStart = getCallOffset(sIn);
		if (procStart < 0) {
			return (null);
		}
		// Skip the four letters of "call", then any blanks before the name.
		procStart += 4;
		for (int p = procStart; p < sIn.length(); p++) {
			char c = sIn.charAt(p);
			if (c != ' ') {
				procStart = p;
				break;
			}
		}

		// The name ends at the first '(' after it, else at the first blank, else at the first '}'.
		// With none of these the call is not treated as a plain procedure call.
		int procEnd = sIn.indexOf('(', procStart);
		if (procEnd <= 0) {
			procEnd = sIn.indexOf(' ', procStart);
			if (procEnd <= 0)
				procEnd = sIn.indexOf('}', procStart);
		}
		if (procEnd < 0) {
			return (null);
		}
		int len = sIn.length();
		for (int i = procEnd; i < len; i++) {
			char c = sIn.charAt(i);
			// Everything from the end of the name onward may hold only blanks, markers,
			// parentheses, commas and braces. "{call p(?, ?)}" yields "p". "{call p(?, 5)}" yields
			// null because of the '5', so that call takes the SQL text path.
			if (c != ' ' && c != '?' && c != '(' && c != ')' && c != ',' && c != '{' && c != '}') {
				return (null);
			}
		}
		return (sIn.substring(procStart, procEnd).trim());
	}

	private ColumnData[] parameterNames;

	/**
	 * JDBC Named parameters are supported
	 * 
	 * @param parameterName
	 *            The parameter name - @something
	 * @return The associated parameter index
	 */
	private int assignParameterIndex(String parameterName) throws JSQLException {
		int jdbcParameterLength = inOutParam.length;

		/*
		 * Initialize the variables being populated
		 */
		if (parameterNames == null)
			parameterNames = new ColumnData[jdbcParameterLength];

		/*
		 * the name is stored without a leading @
		 */
		String unprefixedName = parameterName;
		// One leading '@' is dropped, so "@a" and "a" share a slot. An empty name makes
		// substring(0, 1) throw StringIndexOutOfBoundsException.
		if (parameterName.substring(0, 1).equals("@")) {
			unprefixedName = parameterName.substring(1, parameterName.length());
		}

		/*
		 * If a parameter name with the same key already exists then this is
		 * treated as an overwrite
		 */
		for (int i = 0; i < jdbcParameterLength; i++) {
			// Names are compared case-sensitively. A name seen before returns its existing slot.
			if (parameterNames[i] != null && unprefixedName.equals(parameterNames[i].getColName())) {
				return i;
			}
		}

		int slot;
		/*
		 * Allocate the first free slot for the parameter
		 */
		for (slot = 0; slot < jdbcParameterLength; slot++)
			if (parameterNames[slot] == null) {
				parameterNames[slot] = new ColumnData(unprefixedName);
				break;
			}

		// Once every slot has a name, a new name is rejected.
		if (slot == jdbcParameterLength) {
			JSQLException
					.makeFromDriverError(connection, this,
							"parameter name:" + parameterName + " exceeds the number of parameters allowed for this statement",
							null, false);
		}

		return slot;
	}

	/**
	 * Wrapper methods
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		// Always false, so unwrap always throws.
		return false;
	}

	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface)) {
			return this;
		} else {
			throw new SQLException("com.zallevia.jsql.JSQLCallableStatement is not a Wrapper for "
					+ iface.toString());
		}
	}

	public URL getURL(int parameterIndex) throws SQLException {
		// SQL server does not support DataLink datatype
		throw Util.notSupportedBySQLServer("getURL");
	}

	public URL getURL(String parameterName) throws SQLException {
		throw Util.notSupportedBySQLServer("getURL");
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		Object obj = getRowsetField(getOutIndex(parameterIndex), Types.LONGVARCHAR);
		if (obj == null)
			return null;
		// The value may already be a stream. A String is wrapped in a StringReader.
		if (obj instanceof TdsCharacterInputStream)
			return (TdsCharacterInputStream) obj;
		return new StringReader((String) obj);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(assignParameterIndex(parameterName) + 1);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		Object obj = getRowsetField(getOutIndex(parameterIndex), Types.LONGNVARCHAR);
		if (obj == null)
			return null;
		if (obj instanceof TdsCharacterInputStream)
			return (TdsCharacterInputStream) obj;
		return new StringReader((String) obj);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getNCharacterStream(assignParameterIndex(parameterName) + 1);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return (NClob) getClob(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return getNClob(assignParameterIndex(parameterName) + 1);
	}

	public String getNString(int parameterIndex) throws SQLException {
		Object o = getRowsetField(getOutIndex(parameterIndex), Types.CHAR);
		if (o == null) return null;
		return (String) o;
	}

	public String getNString(String parameterName) throws SQLException {
		return getNString(assignParameterIndex(parameterName)+1);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setAsciiStream(String sCol, InputStream x, long length) throws SQLException {
		setAsciiStream(assignParameterIndex(sCol) + 1, x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		setAsciiStream(assignParameterIndex(parameterName) + 1, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		setBinaryStream(assignParameterIndex(parameterName) + 1, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		setBinaryStream(assignParameterIndex(parameterName) + 1, x);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		setBlob(assignParameterIndex(parameterName) + 1, inputStream, length);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(assignParameterIndex(parameterName) + 1, x);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		setBlob(assignParameterIndex(parameterName) + 1, inputStream);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		setCharacterStream(assignParameterIndex(parameterName) + 1, reader, length);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		setCharacterStream(assignParameterIndex(parameterName) + 1, reader);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		setClob(assignParameterIndex(parameterName) + 1, reader, length);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(assignParameterIndex(parameterName) + 1, x);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		setClob(assignParameterIndex(parameterName) + 1, reader);
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		setNCharacterStream(assignParameterIndex(parameterName) + 1, value, length);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		setNCharacterStream(assignParameterIndex(parameterName) + 1, value);
	}

	public void setNString(String parameterName, String s) throws SQLException {
		setNString(assignParameterIndex(parameterName) + 1, s);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		setRowId(assignParameterIndex(parameterName) + 1, x);
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		setSQLXML(assignParameterIndex(parameterName) + 1, xmlObject);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		setNClob(assignParameterIndex(parameterName) + 1, reader);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		setNClob(assignParameterIndex(parameterName) + 1, value);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		setNClob(assignParameterIndex(parameterName) + 1, reader, length);
	}

	// JDBC 4.1

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value;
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
			value = getObject(columnIndex);
			if (value != null && !type.isInstance(value))
				JSQLException.makeFromDriverError(null, null, "Can not convert " + value.getClass().getName() + " to " + type.getName(), "22005", false);
		}
		return wasNull() ? null : type.cast(value);
	}

	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		return getObject(assignParameterIndex(columnName) + 1, type);
	}
}
