package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;

/**
 * An object that can be used to callStmt any of database stored procedures. A
 * <code>CallableStatement</code> object provides methods for setting up its
 * IN and OUT parameters, and methods for executing the
 * callStmt to a stored procedure;
 * 
 * @see java.sql.Connection#prepareCall
 * @see ResultSet
 */
class JSQLCallableStatement extends JSQLPreparedStatement implements
	CallableStatement {
    /**
     * Names parallel to inOutParam and stored without "@". This stays null until the first
     * name-based call.
     */
    private ColumnData[] parameterNames;
    /**
     * Built once, together with parameterNames, by the first name-based call.
     */
    private NamedParameters namedParameters;

    /**
     * Constructs a JSQL callable statement object
     * 
     * @param conn
     *            parent connection
     * @param tds
     *            connection communication object
     * @param strSql
     *            the callStmt expression to prepare
     * @param resultSetType
     *            the one of the ResultSet type constants
     * @param resultSetConcurrency
     *            one of the ResultSet updatability constants
     * @param tdsVersion
     *            the TDS protocol version
     * @throws com.zallevia.jsql.JSQLException
     *             if the statement cannot be created
     */
    JSQLCallableStatement(JSQLConnection conn, DBComms tds, String strSql,
	    int resultSetType, int resultSetConcurrency, int tdsVersion)
	    throws JSQLException {
	super(conn, tds, strSql, resultSetType, resultSetConcurrency,
		tdsVersion);
	// Set after the superclass constructor, so callable statements never use a server-side cursor,
	// whatever resultSetType was requested.
	isServerSideCursor = false;
    }

    /**
     * Submits a batch of commands to the database for execution
     * 
     * @return an array of update counts containing one element for each
     *         command in batch. the array is ordered according to which
     *         commands were executed. lements can be: >0 update count or
     *         SUCCESS_NO_INFO (-2) which indicates command succeeded but
     *         update count is unknown or EXECUTE_FAILED (-3) which indicates
     *         command failed.
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     * @see DatabaseMetaData#supportsBatchUpdates
     */
    public synchronized int[] executeBatch() throws SQLException {
	logger.entering(loggingClassName, "executeBatch");
	checkClosed();
	int[] updateCounts;
	// With no batch added, the result is an empty array. clearBatch still runs so the statement
	// state is reset the same way as after a real batch.
	if (batchParameters == null) {
	    clearBatch();
	    updateCounts = new int[] {};
	} else {
	    int nParamSets = batchParameters.size();

	    /* encode batch correctly */
	    updateCounts = new int[nParamSets];

	    // The first pass only encodes every parameter set into the request buffer. Nothing reaches
	    // the server until the first execute call in the second pass.
	    for (int i = 0; i < nParamSets; i++) {
		// get param set for current item in batch
		inOutParam = batchParameters.get(i);
		// Runs once per set because inOutParam now refers to this set's parameters, and each set
		// needs its own return-value slot marked before encoding.
		finalizeDataTypeBindings();
		sendProcedureNameAndParams(true); // send sproc spec & send
						  // params
		if (i < nParamSets - 1) {
		    // The separator goes only between calls. Extending the condition to the last set would
		    // leave a trailing separator with no call after it.
		    bufferAppendByte((byte) -1); /*
						  * mark params as end of
						  * batch param except for
						  * last param which is
						  * final end of batch
						  */
		}
		// The size check runs only after a whole set is encoded, so the buffer can exceed the
		// payload limit by up to one set before it is flushed.
		if (getBinDataOutputIndex() > maxPacketPayloadBytes((byte) 3)){
		    interimStreamSend((byte) 3); // protect from
						 // exceeding max size
		}
		// Every entry starts as SUCCESS_NO_INFO. The second pass overwrites it with a count or
		// EXECUTE_FAILED, and an entry whose update count comes back as -1 keeps this value.
		updateCounts[i] = SUCCESS_NO_INFO;
	    }
	    // Only the first problem's message is kept. The loop still visits every set, so each entry
	    // of updateCounts gets a final value and all results are read.
	    String exceptionMsg = null; // create BEUEX after server processes
					// batch
	    for (int i = 0; i < nParamSets; i++) {
		try {
		    // The order matters: the first iteration sends the buffered batch and reads the first
		    // result, and each later iteration advances with getMoreResults. A true result means a
		    // result set, which counts as a failure because batched calls may only return counts.
		    if (i == 0 ? super.doExecute((byte) 3)
			    : getMoreResults()) {
			updateCounts[i] = EXECUTE_FAILED;
			if (exceptionMsg == null) {
			    exceptionMsg = "Batched procedures can only return an update count but a result set was returned by batch "
				    + (i + 1);
			}
		    } else {
			int updateCount = getUpdateCount();
			// A missing count leaves the entry at SUCCESS_NO_INFO, but the batch is still reported
			// as failed through the exception built below.
			if (updateCount == -1) {
			    // no update count was returned for stmt #i
			    if (exceptionMsg == null) {
				exceptionMsg = "The returned update count was -1. Either a procedure returned a result set or not every procedure returned an update count. The driver expects "
						+ nParamSets
						+ " update counts to be returned from this batch.";
			    }
			} else {
			    updateCounts[i] = updateCount;
			}
		    }
		} catch (SQLException e) {
		    // An error in one call does not stop the loop. The remaining results are still read so
		    // that later entries get their own status.
		    if (exceptionMsg == null) {
			exceptionMsg = "An error occured in procedure call "
				+ (i + 1) + " [" + e.getMessage() + "]";
		    }
		    updateCounts[i] = EXECUTE_FAILED;
		}

	    }
	    // The batch is cleared before the exception is thrown, so the statement can take a new
	    // batch even after a failed one.
	    clearBatch();
	    if (exceptionMsg != null) {
		// The exception carries an empty SQLState and vendor code 0. Its count array always has
		// one entry per parameter set.
		throw new BatchUpdateException(exceptionMsg, "", 0,
			updateCounts);
	    }
	}
	logger.exiting(loggingClassName, "executeBatch", updateCounts);
	return updateCounts;
    }

    /**
     * Execute a SQL stored procedure and return the ResultSet
     * 
     * @return ResultSet
     * @throws java.sql.SQLException
     *             if a database access occurs, callStmt is on a closed Statement
     *             or the callStmt produces no ResultSet object
     */
    public ResultSet executeQuery() throws SQLException {
	logger.entering(loggingClassName, "executeQuery");
	checkClosed();
	// Applied to the session before sending. preserveResults undoes it after the call.
	if (maxRows > 0) {
	    setRowCount(maxRows);
	}
	if (maxFieldSize > 0) {
	    setTextSize(maxFieldSize);
	}

	finalizeDataTypeBindings();
	JSQLResultSet resultSet;
	// The parameters-only form goes as an RPC with parameter names and supports output values. Any
	// other form sends SQL text with the values written inline.
	if (sqlExpression.isParametersOnly()) {
	    sendProcedureNameAndParams(true);
	    resultSet = doExecuteQuery((byte) 3); // RPC request
	} else {
	    // Checked before expanding, so a registered out parameter fails before any text is built.
	    checkOutParams();
	    expandParamPlaceHolders();
	    resultSet = doExecuteQuery((byte) 1); // SQL batch request
	    // Only the SQL batch path links the result set back to this statement.
	    resultSet.stmt = this;
	}
	// Runs after the result set is obtained, resetting the session limits applied above.
	preserveResults();
	logger.exiting(loggingClassName, "executeQuery", resultSet);
	return resultSet;
    }

    /**
     * Execute an update/callStmt and return number of rows modified. This
     * method should be used for DDL/DML expressions (CREATE/DROP/ALTER, or
     * INSERT/UPDATE/DELETE).
     * 
     * @return the number of rows updated by DML command or 0 for a DDL command
     *         or an expression that does not return any rows
     * @throws java.sql.SQLException
     *             if a database access error occurs
     */
    public int executeUpdate() throws SQLException {
	logger.entering(loggingClassName, "executeUpdate");
	checkClosed();
	int updateCount;
	// No row count or text size is applied here, so there is nothing to restore afterwards.
	finalizeDataTypeBindings();

	// Same split as executeQuery: the RPC form for parameters-only calls, inline SQL text
	// otherwise.
	if (sqlExpression.isParametersOnly()) {
	    sendProcedureNameAndParams(true);
	    updateCount = doExecuteUpdate((byte) 3);
	} else {
	    checkOutParams();
	    expandParamPlaceHolders();
	    updateCount = doExecuteUpdate((byte) 1);
	}
	logger.exiting(loggingClassName, "executeUpdate", updateCount);
	return updateCount;
    }

    /**
     * Execute a stored procedure. This method should be used when a stored
     * procedure order to return multiple results.
     * 
     * @return true if the first result is a ResultSet object; false if the
     *         first result is an update count or there is no result.
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     * @see #getResultSet
     */
    public boolean execute() throws SQLException {
	logger.entering(loggingClassName, "execute");
	checkClosed();
	boolean normal;
	if (maxRows > 0) {
	    setRowCount(maxRows);
	}
	if (maxFieldSize > 0) {
	    setTextSize(maxFieldSize);
	}
	finalizeDataTypeBindings();
	if (sqlExpression.isParametersOnly()) {
	    sendProcedureNameAndParams(true);
	    normal = doExecute((byte) 3);
	} else {
	    checkOutParams();
	    // With generated keys requested on a non-select, the call runs as an update and always
	    // reports false, even if the procedure produced rows.
	    if (bRequestedGeneratedKeys && !sqlExpression.isSelect()) {
		expandParamPlaceHolders();
		doExecuteUpdate((byte) 1);
		normal = false;
	    } else if (sqlExpression.isReturnValueSyntax()) {
		expandParamPlaceHolders();
		normal = doExecute((byte) 1);
	    } else {
		// Otherwise the values are sent separately with their type definitions instead of being
		// written into the text.
		normal = executeSql(sqlExpression, inOutParam,
			buildParamTypeDefinitions());
	    }
	}
	// Restores the session limits that were applied before sending.
	preserveResults();
	logger.exiting(loggingClassName, "execute", normal);
	return normal;
    }

    /**
     * Get the parameter information for this PreparedStatement
     * 
     * @return a ParameterMetaData object instance
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
	logger.entering(loggingClassName, "execute");
	// A new metadata object is built from the parsed expression on every call.
	ParameterMetaData stmtParam = new JSQLParameterMetaData(this,
		sqlExpression);
	logger.exiting(loggingClassName, "execute", stmtParam);
	return stmtParam;
    }

    /*--------------------- OutParameters Section ---------------------*/
    /**
     * Register a parameter as output in the stored procedure parameter
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param sqlType
     *            SQL type code defined by java.sql.Types.
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     * @see java.sql.Types
     */
    public void registerOutParameter(int parameterIndex, int sqlType)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterIndex, sqlType });
	}
	// use a default scale of 4
	registerOutParameter(parameterIndex, sqlType, 4 /* Scale or Length */);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /**
     * Register a parameter as output in the stored procedure parameter,
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param sqlType
     *            SQL type code defined by java.sql.Types.
     * @param scale
     *            the desired number of decimal places
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     * @see java.sql.Types
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterIndex, sqlType, scale });
	}
	// The pre-decrement turns the 1-based index into a 0-based one, and the message adds 1 back.
	// With 3 parameters, 0 and 4 are rejected and 1 to 3 are accepted.
	if (--parameterIndex < 0 || parameterIndex >= inOutParam.length) {
	    throw new JSQLException("Invalid parameter index:"
		    + (parameterIndex + 1) + " Valid range is 1 to "
		    + inOutParam.length,
		    SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
	}
	// A slot with no value yet gets a new Parameter, so a pure output parameter needs no setter
	// call. A slot that already holds a value is registered on the same object.
	if (inOutParam[parameterIndex] == null) {
	    inOutParam[parameterIndex] = new Parameter();
	}
	inOutParam[parameterIndex].registerOutType(sqlType, scale);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /**
     * Get if the last get() resulted in a NULL value.
     * 
     * @return true if last get returned a null value.
     * @throws java.sql.SQLException
     *             if a database access error occurs.
     */
    public boolean wasNull() throws SQLException {
	logger.entering(loggingClassName, "wasNull");
	logger.exiting(loggingClassName, "wasNull", wasNull);
	return wasNull;
    }

    /**
     * Get the value of a CHAR, VARCHAR, or LONGVARCHAR parameter in the current
     * row as a Java string.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs.
     */
    public String getString(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getString", parameterIndex);
	// Every getter resolves its index through getOutIndex, so the first getter called after
	// execution parses all output values.
	String result = (String) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.CHAR);
	logger.exiting(loggingClassName, "getString", result);
	return result;
    }

    /**
     * Get the value of a BIT parameter in the current row as a Java boolean
     * value.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return The value of the output parameter. If the value is SQL NULL, the
     *         result is false
     * @throws SQLException
     *             if a database access error occurs.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getBoolean", parameterIndex);
	Boolean result = (Boolean) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.BIT);
	logger.exiting(loggingClassName, "getBoolean", result);
	// SQL NULL becomes false. The log shows the value before this substitution.
	return (result == null) ? false : result;
    }

    /**
     * Get the value of a TINYINT parameter in the current row as a Java byte.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public byte getByte(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getByte", parameterIndex);
	Byte result = (Byte) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.TINYINT);
	logger.exiting(loggingClassName, "getByte", result);
	// SQL NULL becomes 0 here and in the other numeric getters, so wasNull is how to tell NULL
	// from a real zero.
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a SMALLINT parameter in the current row as a Java short.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public short getShort(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getShort", parameterIndex);
	Short result = (Short) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.SMALLINT);
	logger.exiting(loggingClassName, "getShort", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of an INTEGER parameter in the current row as a Java int.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public int getInt(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getInt", parameterIndex);
	Integer result = (Integer) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.INTEGER);
	logger.exiting(loggingClassName, "getInt", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a BIGINT parameter in the current row as a Java long.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public long getLong(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getLong", parameterIndex);
	Long result = (Long) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.BIGINT);
	logger.exiting(loggingClassName, "getLong", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a REAL parameter in the current row as a Java float.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public float getFloat(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getFloat", parameterIndex);
	// Requests REAL for float, while getDouble requests FLOAT.
	Float result = (Float) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.REAL);
	logger.exiting(loggingClassName, "getFloat", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a FLOAT parameter in the current row as a Java double.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs.
     */
    public double getDouble(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getDouble", parameterIndex);
	Double result = (Double) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.FLOAT);
	logger.exiting(loggingClassName, "getDouble", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a DECIMAL parameter in the current row as a
     * java.math.BigDecimal
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @deprecated
     * @param scale
     *            is the number of digits to the right of the decimal
     * @return the parameter value rounded down to the given scale. If the
     *         value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs.
     */
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getBigDecimal", new Object[] {
		    parameterIndex, scale });
	}
	BigDecimal result = (BigDecimal) getRowsetField(
		getOutIndex(parameterIndex), java.sql.Types.DECIMAL);
	if (result != null) {
	    // DOWN truncates toward zero: 12.3456 with scale 2 gives 12.34, and -12.3456 gives -12.34.
	    // A larger scale pads with zeros, so 1.5 with scale 3 gives 1.500.
	    result = result.setScale(scale, RoundingMode.DOWN);
	}
	logger.exiting(loggingClassName, "getBigDecimal", result);
	return result;
    }

    /**
     * Get the value of a BINARY or VARBINARY or LONGVARBINARY parameter as a
     * Java byte[]
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getBytes", parameterIndex);
	byte[] result = (byte[]) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.BINARY);
	logger.exiting(loggingClassName, "getBytes", result);
	return result;
    }

    /**
     * Get the value of a DATE parameter as a java.sql.Date object
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value;if the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public java.sql.Date getDate(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getDate", parameterIndex);
	Date result = (Date) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.DATE);
	logger.exiting(loggingClassName, "getDate", result);
	return result;
    }

    /**
     * Get the value of a TIME parameter as a java.sql.Time object.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value.If the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public java.sql.Time getTime(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getTime", parameterIndex);
	Time result = (Time) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.TIME);
	logger.exiting(loggingClassName, "getTime", result);
	return result;
    }

    /**
     * Get the value of a TIMESTAMP parameter as a java.sql.Timestamp object.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value;if the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public java.sql.Timestamp getTimestamp(int parameterIndex)
	    throws SQLException {
	logger.entering(loggingClassName, "getTimestamp", parameterIndex);
	java.sql.Timestamp result = (java.sql.Timestamp) getRowsetField(
		getOutIndex(parameterIndex), java.sql.Types.TIMESTAMP);
	logger.exiting(loggingClassName, "getTimestamp", result);
	return result;
    }

    /**
     * Get the value of a parameter as a Java object
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return the parameter value; if the value is SQL NULL, the result is null
     * 
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Object getObject(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getObject", parameterIndex);
	// Asks for JAVA_OBJECT, so no target type is forced on the value.
	Object result = getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.JAVA_OBJECT);
	logger.exiting(loggingClassName, "getObject", result);
	return result;
    }

    /**
     * Get the value of a DECIMAL parameter as a java.math.BigDecimal object
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return a java.sql.BigDecimal object
     * @throws SQLException
     *             if a database access error occurs.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getBigDecimal", parameterIndex);
	BigDecimal result = (BigDecimal) getRowsetField(
		getOutIndex(parameterIndex), java.sql.Types.DECIMAL);
	logger.exiting(loggingClassName, "getBigDecimal", result);
	return result;
    }

    /**
     * Get the value of a object, using the given typeMap
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param map
     *            java.util.Map
     * @return never returns
     * @throws SQLException
     *             NOT SUPPORTED.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map)
	    throws SQLException {
	// Always throws; the map is never consulted.
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getObject");
    }

    /**
     * Get a REF(&lt;structured-type&gt;) parameter.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return a Ref object representing an SQL REF value
     * @throws SQLException
     *             NOT SUPPORTED.
     */
    public Ref getRef(int parameterIndex) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getRef");
    }

    /**
     * Get a BLOB parameter.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return a Blob object representing a BLOB value
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Blob getBlob(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getBlob", parameterIndex);
	Blob result = (Blob) getRowsetField(getOutIndex(parameterIndex), java.sql.Types.BLOB);
	logger.exiting(loggingClassName, "getBlob", result);
	return result;
    }

    /**
     * Get a CLOB parameter.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return a Clob object that represents the SQL CLOB value
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Clob getClob(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getClob", parameterIndex);
	Clob result = (Clob) getRowsetField(getOutIndex(parameterIndex), java.sql.Types.CLOB);
	logger.exiting(loggingClassName, "getClob", result);
	return result;
    }

    /**
     * Get an ARRAY parameter
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @return an Array object that represents the SQL ARRAY value
     * @throws SQLException
     *             NOT SUPPORTED.
     */
    public Array getArray(int parameterIndex) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getArray");
    }

    /**
     * Get the value of a DATE parameter as a java.sql.Date object, using the
     * given Calendar object to construct the date. With a Calendar object the
     * driver can calculate the date taking into account timezones and locales.
     * If no Calendar is given then the driver uses the default timezone and
     * locale
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param cal
     *            the Calendar object the driver will use to construct the date
     * @return the parameter value.If the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getDate", new Object[] {
		    parameterIndex, cal });
	}
	// The calendar goes to the three-argument getRowsetField. The overload without a calendar uses
	// the two-argument form.
	Date result = (Date) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.DATE, cal);
	logger.exiting(loggingClassName, "getDate", result);
	return result;
    }

    /**
     * Get the value of a TIME parameter as a java.sql.Time object, using the
     * given Calendar object to construct the time. With a Calendar object the
     * driver can calculate the time taking into account timezones and locales.
     * If no Calendar is given then the driver uses the default timezone and
     * locale.
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param cal
     *            the Calendar object the driver will use to construct the time
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getTime", new Object[] {
		    parameterIndex, cal });
	}
	Time result = (Time) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.TIME, cal);
	logger.exiting(loggingClassName, "getTime", result);
	return result;
    }

    /**
     * Get the value of a TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the given Calendar object to construct the Timestamp. With a
     * Calendar object the driver can calculate the Timestamp taking into
     * account timezones and locales. If no Calendar is specified then the
     * driver uses the default timezone and locale
     * 
     * @param parameterIndex
     *            is the first parameter is 1, etc
     * @param cal
     *            the Calendar object the driver will use to construct the
     *            Timestamp
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs.
     */
    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getTimestamp", new Object[] {
		    parameterIndex, cal });
	}
	Timestamp result = (Timestamp) getRowsetField(
		getOutIndex(parameterIndex), java.sql.Types.TIMESTAMP, cal);
	logger.exiting(loggingClassName, "getTimestamp", result);
	return result;
    }

    /**
     * Registers the designated output parameter. The type name is ignored and
     * the parameter is registered with a default scale.
     * 
     * @param parameterIndex -
     *            The first parameter is 1, the second is 2, ...
     * @param sqlType
     *            A value from java.sql.Types
     * @param typeName -
     *            The fully-qualified name of an SQL structured type
     * @throws SQLException
     *             if a database access error occurs.
     */
    public void registerOutParameter(int parameterIndex, int sqlType,
	    String typeName) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterIndex, sqlType, typeName });
	}
	// The type name is only logged and never passed on, so registration matches the two-argument
	// form.
	registerOutParameter(parameterIndex, sqlType, 4);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /*--------------------------- Extended Features -----------------------*/
    /**
     * Registers the output parameter named <code>parameterName</code> to the
     * JDBC type <code>sqlType</code>.
     * 
     * @param parameterName
     *            the name of the parameter
     * @param sqlType
     *            SQL type code defined by <code>java.sql.Types</code>.
     * @throws SQLException
     *             if a database access error occurs
     */
    public void registerOutParameter(String parameterName, int sqlType)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterName, sqlType });
	}
	// An unknown name claims the first free slot rather than failing, so a misspelled name
	// registers a different position.
	registerOutParameter(assignParameterIndex(parameterName), sqlType, 4);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /**
     * Registers the parameter named <code>parameterName</code> to be a
     * <code>NUMERIC</code> parameter. The scale is the number of digits to
     * the right of the decimal point. It must be zero or greater.
     * 
     * @param parameterName
     *            the name of the parameter
     * @param sqlType
     *            Use either <code>java.sql.Type.DECIMAL</code> or
     *            <code>java.sql.Type.NUMERIC</code>
     * @param scale
     *            a value greater than or equal to zero
     * @throws SQLException
     *             if a database access error occurs
     */
    public void registerOutParameter(String parameterName, int sqlType,
	    int scale) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterName, sqlType });
	}
	registerOutParameter(assignParameterIndex(parameterName), sqlType,
		scale);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /**
     * Registers the designated output parameter with
     * <code>parameterName</code>. The type name is ignored and the parameter
     * is registered with a default scale.
     * 
     * @param parameterName
     *            The name of the parameter
     * @param sqlType
     *            A value from java.sql.Types
     * @param typeName
     *            The fully-qualified name of an SQL structured type
     * @throws SQLException
     *             if a database access error occurs
     */
    public void registerOutParameter(String parameterName, int sqlType,
	    String typeName) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "registerOutParameter",
		    new Object[] { parameterName, sqlType, typeName });
	}
	registerOutParameter(assignParameterIndex(parameterName), sqlType, 4);
	logger.exiting(loggingClassName, "registerOutParameter");
    }

    /**
     * Get the value of a java.net.URL parameter in the current row as a Java
     * java.net.URL.
     * 
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, and so on.
     * @return the parameter value
     * @throws SQLException
     *             if the value does not represent a valid URL
     */
    public URL getURL(int parameterIndex) throws SQLException {
	String Url = getString(parameterIndex);
	if (Url == null) {
	    return null;
	}
	try {
	    return new java.net.URL(Url);
	} catch (MalformedURLException e) {
	    throw new JSQLException(String.format("Bad url: %s", Url), this);
	}
    }

    /**
     * Set a URL parameter. <code>String</code> parameterName, java.net.URL x
     * 
     * @param parameterName
     *            the sql name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setURL(String parameterName, java.net.URL x)
	    throws SQLException {
	// A null URL is stored as a null string; otherwise the URL's toString() text is stored.
	setString(parameterName, x == null ? null : x.toString());
    }

    /**
     * Set a parameter to SQL NULL
     * 
     * <p>
     * Note: You must specify the parameters sql type. <code>String</code>
     * parameterName, int sqlType
     * 
     * @param parameterName
     *            the name of the parameter
     * @param type
     *            SQL type code defined by java.sql.Types.
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setNull(String parameterName, int type) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNull", new Object[] {
		    parameterName, type });
	}
	// Like every name-based setter, this resolves through assignParameterIndex, so the first named
	// call on a statement queries the procedure's parameter list.
	setNull(assignParameterIndex(parameterName), type);
	logger.exiting(loggingClassName, "setNull");
    }

    /**
     * Set a parameter to a Java boolean value. The driver converts this to a
     * SQL BIT value when it sends it to the database. String parameterName,
     * boolean x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setBoolean(String parameterName, boolean x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBoolean", new Object[] {
		    parameterName, x });
	}
	setBoolean(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setBoolean");
    }

    /**
     * Set a parameter to a Java byte value. The driver converts this to a SQL
     * TINYINT value when it sends it to the database. String parameterName,
     * byte x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setByte(String parameterName, byte x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setByte", new Object[] {
		    parameterName, x });
	}
	setByte(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setByte");
    }

    /**
     * Set a parameter to a Java short value. The driver converts this to a SQL
     * SMALLINT value when it sends it to the database. String parameterName,
     * short x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setShort(String parameterName, short x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setShort", new Object[] {
		    parameterName, x });
	}
	setShort(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setShort");
    }

    /**
     * Set a parameter to a Java int value. The driver converts this to a SQL
     * INTEGER value when it sends it to the database. String parameterName, int
     * x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setInt(String parameterName, int x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setInt", new Object[] {
		    parameterName, x });
	}
	setInt(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setInt");
    }

    /**
     * Set a parameter to a Java long value. The driver converts this to a SQL
     * BIGINT value when it sends it to the database. <code>String</code>
     * parameterName, long x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setLong(String parameterName, long x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setLong", new Object[] {
		    parameterName, x });
	}
	setLong(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setLong");
    }

    /**
     * Set a parameter to a Java float value. The driver converts this to a SQL
     * FLOAT value when it sends it to the database. <code>String</code>
     * parameterName, float x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setFloat(String parameterName, float x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setFloat", new Object[] {
		    parameterName, x });
	}
	setFloat(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setFloat");
    }

    /**
     * Set a parameter to a Java double value. The driver converts this to a SQL
     * DOUBLE value when it sends it to the database. <code>String</code>
     * parameterName, double x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setDouble(String parameterName, double x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setDouble", new Object[] {
		    parameterName, x });
	}
	setDouble(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setDouble");
    }

    /**
     * Set a parameter to a java.lang.BigDecimal value. The driver converts this
     * to a SQL NUMERIC value when it sends it to the database.
     * <code>String</code> parameterName, java.math.BigDecimal x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setBigDecimal(String parameterName, BigDecimal x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBigDecimal", new Object[] {
		    parameterName, x });
	}
	setBigDecimal(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setBigDecimal");
    }

    /**
     * Set a parameter to a Java String value. The driver converts this to a SQL
     * VARCHAR or LONGVARCHAR value (depending on the arguments size relative to
     * the driver's limits on VARCHAR values) when it sends it to the database.
     * <code>String</code> parameterName, String x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setString(String parameterName, String x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setString", new Object[] {
		    parameterName, x });
	}
	setString(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setString");
    }

    /**
     * Set a parameter to a Java array of bytes. The driver converts this to a
     * SQL VARBINARY or LONGVARBINARY (depending on the argument's size relative
     * to the driver's limits on VARBINARY values) when it sends it to the
     * database. <code>String</code> parameterName, byte x[]
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setBytes(String parameterName, byte x[]) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBytes", new Object[] {
		    parameterName, x });
	}
	setBytes(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setBytes");
    }

    /**
     * Set a parameter to a java.sql.Date value. The driver converts this to a
     * SQL DATE value when it sends it to the database. <code>String</code>
     * parameterName, java.sql.Date x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setDate(String parameterName, java.sql.Date x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setDate", new Object[] {
		    parameterName, x });
	}
	setDate(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setDate");
    }

    /**
     * Set a parameter to a java.sql.Time value. The driver converts this to a
     * SQL TIME value when it sends it to the database. <code>String</code>
     * parameterName, java.sql.Time x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setTime(String parameterName, java.sql.Time x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setTime", new Object[] {
		    parameterName, x });
	}
	setTime(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setTime");
    }

    /**
     * Set a parameter to a java.sql.Timestamp value. The driver converts this
     * to a SQL TIMESTAMP value when it sends it to the database.
     * <code>String</code> parameterName, java.sql.Timestamp x
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setTimestamp(String parameterName, java.sql.Timestamp x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setTimestamp", new Object[] {
		    parameterName, x });
	}
	setTimestamp(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setTimestamp");
    }

    /**
     * Set a parameter to a Java InputStream value. The driver converts this to
     * a SQL VARBINARY or LONGVARBINARY (depending on the argument's size
     * relative to the driver's limits on VARBINARY values) when it sends it to
     * the database.
     * <p>
     * This stream object can either be a standard Java stream object or your
     * own subclass that implements the standard interface.
     * <code>String</code> parameterName, java.io.InputStream x, int length
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @param length
     *            the number of bytes in the stream
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setAsciiStream(String parameterName, InputStream x, int length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setAsciiStream", new Object[] {
		    parameterName, x, length });
	}
	// The int length is widened to long to reuse the long-length overload; the value is unchanged.
	setAsciiStream(assignParameterIndex(parameterName), x, (long) length);
	logger.exiting(loggingClassName, "setAsciiStream");
    }

    /**
     * Set a parameter to a Java InputStream value. The driver converts this to
     * a SQL VARBINARY or LONGVARBINARY (depending on the argument's size
     * relative to the driver's limits on VARBINARY values) when it sends it to
     * the database.
     * <p>
     * This stream object can either be a standard Java stream object or your
     * own subclass that implements the standard interface.
     * <code>String</code> parameterName, java.io.InputStream x, int length
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @param length
     *            the number of bytes in the stream
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setBinaryStream(String parameterName, InputStream x, int length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBinaryStream", new Object[] {
		    parameterName, x, length });
	}
	setBinaryStream(assignParameterIndex(parameterName), x, (long) length);
	logger.exiting(loggingClassName, "setBinaryStream");
    }

    /**
     * Set the value of a parameter using an object; use the java.lang
     * equivalent objects for integral values.
     * <p>
     * The JDBC specification specifies a standard mapping from Java Object types
     * to SQL types. The given argument java object will be converted to the
     * corresponding SQL type before being sent to the database.
     * <p>
     * Note that this method may be used to pass database specific abstract data
     * types. <code>String</code> parameterName, Object x, int targetSqlType,
     * int precision
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the object containing the input parameter value
     * @param targetSqlType
     *            The SQL type (as defined in java.sql.Types) to be sent to the
     *            database. The scale argument may further qualify this type.
     * @param scale
     *            For java.sql.Types.DECIMALor java.sql.Types.NUMERIC types this
     *            is the number of digits after the decimal point. For all other
     *            types this value will be ignored.
     * @throws SQLException
     *             if a database access error occurs
     * @see Types
     */
    public void setObject(String parameterName, Object x, int targetSqlType,
	    int scale) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setObject", new Object[] {
		    parameterName, x, targetSqlType, scale });
	}
	setObject(assignParameterIndex(parameterName), x, targetSqlType, scale);
	logger.exiting(loggingClassName, "setObject");
    }

    /**
     * This method is like setObject above, but assumes a scale of zero.
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the object containing the input parameter value
     * @param targetSqlType
     *            The SQL type to be sent to the database
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setObject(String parameterName, Object x, int targetSqlType)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setObject", new Object[] {
		    parameterName, x, targetSqlType });
	}
	setObject(assignParameterIndex(parameterName), x, targetSqlType);
	logger.exiting(loggingClassName, "setObject");
    }

    /**
     * Set the value of a parameter using an object; use the official Java
     * object equivalent objects for integral values.
     * <p>
     * The JDBC specification specifies a standard mapping from Java Object types
     * to SQL types. The given argument java object will be converted to the
     * corresponding SQL type before being sent to the database.
     * <p>
     * Note that this method may be used to pass database specific abstract data
     * types by using a Driver specific Java type <code>String</code>
     * parameterName, Object x
     * 
     * @param parameterName
     *            The name of the parameter
     * @param x
     *            the object containing the input parameter value
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setObject(String parameterName, Object x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setObject", new Object[] {
		    parameterName, x });
	}
	setObject(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setObject");
    }

    /**
     * Set a parameter to a Java Reader value. The driver converts this to a SQL
     * LONGVARCHAR value (or CLOB if longvarchar is not supported) when it sends
     * it to the database.
     * <p>
     * This stream object can either be a standard Java stream object or your
     * own subclass that implements the standard interface. <code>String</code>
     * parameterName, java.io.Reader reader, int length
     * 
     * @param parameterName
     *            the name of the parameter
     * @param reader
     *            the java reader which contains the UNICODE data
     * @param length
     *            the number of characters in the stream
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setCharacterStream(String parameterName, java.io.Reader reader,
	    int length) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setCharacterStream",
		    new Object[] { parameterName, reader, length });
	}
	setCharacterStream(assignParameterIndex(parameterName), reader,
		(long) length);
	logger.exiting(loggingClassName, "setCharacterStream");
    }

    /**
     * Sets the designated parameter to the given java.sql.Date value, using the
     * given Calendar object. The driver uses the Calendar object to construct
     * an SQL DATE value, which the driver then sends to the database. With a a
     * Calendar object, the driver can calculate the date taking into account a
     * custom timezone and locale. If no Calendar object is specified, the
     * driver uses the default timezone, which is that of the virtual machine
     * running the application. <code>String parameterName, Date x,
     * Calendar cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @param cal
     *            the Calendar object the driver will use to construct the date
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setDate(String parameterName, Date x, Calendar cal)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setDate", new Object[] {
		    parameterName, x, cal });
	}
	setDate(assignParameterIndex(parameterName), x, cal);
	logger.exiting(loggingClassName, "setDate");
    }

    /**
     * Sets the designated parameter to the given java.sql.Time value, using the
     * given Calendar object. The driver uses the Calendar object to construct
     * an SQL TIME value, which the driver then sends to the database. With a a
     * Calendar object, the driver can calculate the time taking into account a
     * custom timezone and locale. If no Calendar object is specified, the
     * driver uses the default timezone, which is that of the virtual machine
     * running the application.
     * <code>String parameterName, Time x, Calendar cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @param cal
     *            the Calendar object the driver will use to construct the time
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setTime(String parameterName, Time x, Calendar cal)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setTime", new Object[] {
		    parameterName, x, cal });
	}
	setTime(assignParameterIndex(parameterName), x, cal);
	logger.exiting(loggingClassName, "setTime");
    }

    /**
     * Sets the designated parameter to the given java.sql.Timestamp value,
     * using the given Calendar object. The driver uses the Calendar object to
     * construct an SQL TIMESTAMP value, which the driver then sends to the
     * database. With a a Calendar object, the driver can calculate the
     * timestamp taking into account a custom timezone and locale. If no
     * Calendar object is specified, the driver uses the default timezone, which
     * is that of the virtual machine running the application.
     * <code>String parameterName, Timestamp x, Calendar cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param x
     *            the parameter value
     * @param cal
     *            the Calendar object the driver will use to construct the
     *            timestamp
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setTimestamp", new Object[] {
		    parameterName, x, cal });
	}
	setTimestamp(assignParameterIndex(parameterName), x, cal);
	logger.exiting(loggingClassName, "setTimestamp");
    }

    /**
     * Sets the designated parameter to SQL NULL.
     * <P>
     * Note: You must specify the parameter's SQL type.
     * <code>String parameterName, int sqlType,String typeName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param sqlType
     *            the SQL type code defined in java.sql.Types
     * @param typeName
     *            the fully-qualified name of an SQL user-named type; ignored
     * @throws SQLException
     *             if a database access error occurs
     */
    public void setNull(String parameterName, int sqlType, String typeName)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNull", new Object[] {
		    parameterName, sqlType, typeName });
	}
	// The type name is dropped and only the SQL type is used.
	setNull(assignParameterIndex(parameterName), sqlType);
	logger.exiting(loggingClassName, "setNull");
    }

    /**
     * Get the value of a CHAR, VARCHAR, or LONGVARCHAR parameter as a Java
     * String.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs
     */
    public String getString(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getString", parameterName);
	String result = (String) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.CHAR);
	logger.exiting(loggingClassName, "getString", result);
	return result;
    }

    /**
     * Get the value of a BIT parameter as a Java boolean.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is
     *         false
     * @throws SQLException
     *             if a database access error occurs
     */
    public boolean getBoolean(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getBoolean", parameterName);
	Boolean result = (Boolean) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.BIT);
	logger.exiting(loggingClassName, "getBoolean", result);
	return (result == null) ? false : result;
    }

    /**
     * Get the value of a TINYINT parameter as a Java byte.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public byte getByte(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getByte", parameterName);
	Byte result = (Byte) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.TINYINT);
	logger.exiting(loggingClassName, "getByte", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of an SMALLINT parameter as a Java short.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public short getShort(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getShort", parameterName);
	Short result = (Short) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.SMALLINT);
	logger.exiting(loggingClassName, "getShort", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of an INTEGER parameter as a Java int.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public int getInt(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getInt", parameterName);
	Integer result = (Integer) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.INTEGER);
	logger.exiting(loggingClassName, "getInt", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a BIGINT parameter as a Java long.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public long getLong(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getLong", parameterName);
	Long result = (Long) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.BIGINT);
	logger.exiting(loggingClassName, "getLong", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a REAL parameter as a Java float.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public float getFloat(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getFloat", parameterName);
	Float result = (Float) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.REAL);
	logger.exiting(loggingClassName, "getFloat", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a FLOAT parameter as a Java double.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     *             if a database access error occurs
     */
    public double getDouble(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getDouble", parameterName);
	Double result = (Double) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.FLOAT);
	logger.exiting(loggingClassName, "getDouble", result);
	return (result == null) ? 0 : result;
    }

    /**
     * Get the value of a BINARY or VARBINARY parameter as a Java byte[].
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs
     */
    public byte[] getBytes(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getBytes", parameterName);
	byte[] result = (byte[]) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.BINARY);
	logger.exiting(loggingClassName, "getBytes", result);
	return result;
    }

    /**
     * Get the value of a DATE parameter as a java.sql.Date object.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value;if the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs
     */
    public java.sql.Date getDate(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getDate", parameterName);
	Object result = getRowsetField(
		getOutIndex(parameterName), java.sql.Types.DATE);
	logger.exiting(loggingClassName, "getDate", result);
	return (java.sql.Date) result;
    }

    /**
     * Get the value of a TIME parameter as a java.sql.Time object.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL,. the result is
     *         null.
     * @throws SQLException
     *             if a database access error occurs
     */
    public java.sql.Time getTime(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getTime", parameterName);
	Time result = (Time) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.TIME);
	logger.exiting(loggingClassName, "getTime", result);
	return result;
    }

    /**
     * Get the value of a TIMESTAMP parameter as a java.sql.Timestamp object.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value;if the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs
     */
    public java.sql.Timestamp getTimestamp(String parameterName)
	    throws SQLException {
	logger.entering(loggingClassName, "getTimestamp", parameterName);
	java.sql.Timestamp result = (java.sql.Timestamp) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.TIMESTAMP);
	logger.exiting(loggingClassName, "getTimestamp", result);
	return result;
    }

    /**
     * Get the value of a parameter as a Java object.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value; if the value is SQL NULL, the result is null
     * 
     * @throws SQLException
     *             if a database access error occurs
     */
    public Object getObject(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getObject", parameterName);
	Object result = getRowsetField(
		getOutIndex(parameterName), java.sql.Types.JAVA_OBJECT);
	logger.exiting(loggingClassName, "getObject", result);
	return result;
    }

    /**
     * Get the value of a DECIMAL parameter as a java.math.BigDecimal object.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter value in full precision. If the value is SQL NULL,
     *         the result is null
     * @throws SQLException
     *             if a database access error occurs
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getBigDecimal", parameterName);
	BigDecimal result = (BigDecimal) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.DECIMAL);
	logger.exiting(loggingClassName, "getBigDecimal", result);
	return result;
    }

    /**
     * Get the value of a parameter as a Java object, using
     * connection's typeMap.
     * <code>String parameterName, Map<String, Class<?>> map</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param map
     *            the Map object
     * @return never returns
     * @throws SQLException
     *             NOT SUPPORTED This method throws an exception.
     */
    public Object getObject(String parameterName, Map<String, Class<?>> map)
	    throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getObject");
    }

    /**
     * Get a REF(<em>structured-type</em>) parameter as a
     * Ref
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter as a Ref
     * @throws SQLException
     *             NOT SUPPORTED This method throws an exception.
     */
    public Ref getRef(String parameterName) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getRef");
    }

    /**
     * Get a BLOB parameter as a Blob.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter as a Blob
     * @throws SQLException
     *             if a database access error occurs
     */
    public Blob getBlob(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getBlob", parameterName);
	Blob result = (Blob) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.BLOB);
	logger.exiting(loggingClassName, "getBlob", result);
	return result;
    }

    /**
     * Get a CLOB parameter as a Clob.
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the paramter
     * @return the parameter as a Clob
     * @throws SQLException
     *             if a database access error occurs
     */
    public Clob getClob(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getClob", parameterName);
	Clob result = (Clob) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.CLOB);
	logger.exiting(loggingClassName, "getClob", result);
	return result;
    }

    /**
     * Get an ARRAY parameter as an Array
     * <code>String parameterName</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @return the parameter as an Array
     * @throws SQLException
     *             NOT SUPPORTED. This method throws an exception.
     */
    public Array getArray(String parameterName) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getArray");
    }

    /**
     * Get the value of a DATE parameter as a java.sql.Date object, using the
     * given Calendar object to construct the date. With a Calendar object the
     * driver can calculate the date taking into account timezones and locales.
     * If no Calendar is given then the driver uses the default timezone and
     * locale
     * <code>String parameterName, Calender cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param cal
     *            the Calendar object the driver will use to construct the date
     * @return the parameter value.If the value is SQL NULL, the result is null.
     * @throws SQLException
     *             if a database access error occurs
     */
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getDate", new Object[] {
		    parameterName, cal });
	}
	Date result = (Date) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.DATE, cal);
	logger.exiting(loggingClassName, "getDate", result);
	return result;
    }

    /**
     * Get the value of a TIME parameter as a java.sql.Time object, using the
     * given Calendar object to construct the time. With a Calendar object the
     * driver can calculate the time taking into account timezones and locales.
     * If no Calendar is given then the driver uses the default timezone and
     * locale.
     * <code>String parameterName, Calendar cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param cal
     *            the Calendar object the driver will use to construct the time
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs
     */
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getTime", new Object[] {
		    parameterName, cal });
	}
	Time result = (Time) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.TIME, cal);
	logger.exiting(loggingClassName, "getTime", result);
	return result;
    }

    /**
     * Get the value of a TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the given Calendar object to construct the Timestamp. With a
     * Calendar object the driver can calculate the Timestamp taking into
     * account timezones and locales. If no Calendar is specified then the
     * driver uses the default timezone and locale
     * <code>String parameterName, Calendar cal</code>
     * 
     * @param parameterName
     *            the name of the parameter
     * @param cal
     *            the Calendar object the driver will use to construct the
     *            Timestamp
     * @return the parameter value; if the value is SQL NULL, the result is null
     * @throws SQLException
     *             if a database access error occurs
     */
    public Timestamp getTimestamp(String parameterName, Calendar cal)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getTimestamp", new Object[] {
		    parameterName, cal });
	}
	Timestamp result = (Timestamp) getRowsetField(
		getOutIndex(parameterName), java.sql.Types.TIMESTAMP, cal);
	logger.exiting(loggingClassName, "getTimestamp", result);
	return result;
    }

    /**
     * Get the value of a java.net.URL parameter in the current row as a Java
     * java.net.URL.
     * 
     * @param parameterName
     *            the Name of the parameter
     * @return the parameter value
     * @throws SQLException
     *             if the value does not represent a valid URL
     */
    public URL getURL(String parameterName) throws SQLException {
	// The name is resolved to a position, then the positional getter does the output lookup and
	// URL parsing.
	return getURL(assignParameterIndex(parameterName));
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getRowId");
    }

    public RowId getRowId(String parameterName) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".getRowId");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
	throw new SQLFeatureNotSupportedException("Unsupported method: "
		+ getClass().getName() + ".setRowId");
    }

    public void setNString(String parameterName, String value)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNString", new Object[] {
		    parameterName, value });
	}
	setNString(assignParameterIndex(parameterName), value);
	logger.exiting(loggingClassName, "setNString");
    }

    public void setNCharacterStream(String parameterName, Reader value,
	    long length) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNCharacterStream",
		    new Object[] { parameterName, value, length });
	}
	setNCharacterStream(assignParameterIndex(parameterName), value, length);
	logger.exiting(loggingClassName, "setNCharacterStream");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNClob", new Object[] {
		    parameterName, value });
	}
	setNClob(assignParameterIndex(parameterName), value);
	logger.exiting(loggingClassName, "setNClob");
    }

    public void setClob(String parameterName, Reader reader, long length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setClob", new Object[] {
		    parameterName, reader, length });
	}
	setClob(assignParameterIndex(parameterName), reader, length);
	logger.exiting(loggingClassName, "setClob");
    }

    public void setBlob(String parameterName, InputStream inputStream,
	    long length) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBlob", new Object[] {
		    parameterName, inputStream, length });
	}
	setBlob(assignParameterIndex(parameterName), inputStream, length);
	logger.exiting(loggingClassName, "setBlob");
    }

    public void setNClob(String parameterName, Reader reader, long length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNClob", new Object[] {
		    parameterName, reader, length });
	}
	setNClob(assignParameterIndex(parameterName), reader, length);
	logger.exiting(loggingClassName, "setNClob");
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getNClob", parameterIndex);
	NClob result = (NClob) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.NCLOB);
	logger.exiting(loggingClassName, "getNClob", result);
	return result;
    }

    public NClob getNClob(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getNClob", parameterName);
	NClob result = (NClob) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.NCLOB);
	logger.exiting(loggingClassName, "getNClob", result);
	return result;
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setSQLXML", new Object[] {
		    parameterName, xmlObject });
	}
	setSQLXML(assignParameterIndex(parameterName), xmlObject);
	logger.exiting(loggingClassName, "setSQLXML");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getSQLXML", parameterIndex);
	SQLXML result = (SQLXML) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.SQLXML);
	logger.exiting(loggingClassName, "getSQLXML", result);
	return result;
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
	// Resolves the name to a position and reuses the positional getter, including its output-index
	// check.
	return getSQLXML(assignParameterIndex(parameterName));
    }

    public String getNString(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getNString", parameterIndex);
	String result = (String) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.NCHAR);
	logger.exiting(loggingClassName, "getNString", result);
	return result;
    }

    public String getNString(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getNString", parameterName);
	String result = (String) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.NCHAR);
	logger.exiting(loggingClassName, "getNString", result);
	return result;
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getNCharacterStream", parameterIndex);
	Reader result = (Reader) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.LONGNVARCHAR);
	logger.exiting(loggingClassName, "getNCharacterStream", result);
	return result;
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getNCharacterStream", parameterName);
	Reader result = (Reader) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.LONGNVARCHAR);
	logger.exiting(loggingClassName, "getNCharacterStream", result);
	return result;
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
	logger.entering(loggingClassName, "getCharacterStream", parameterIndex);
	Reader result = (Reader) getRowsetField(getOutIndex(parameterIndex),
		java.sql.Types.LONGVARCHAR);
	logger.exiting(loggingClassName, "getCharacterStream", result);
	return result;
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
	logger.entering(loggingClassName, "getCharacterStream", parameterName);
	Reader result = (Reader) getRowsetField(getOutIndex(parameterName),
		java.sql.Types.LONGVARCHAR);
	logger.exiting(loggingClassName, "getCharacterStream", result);
	return result;
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBlob", new Object[] {
		    parameterName, x });
	}
	setBlob(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setBlob");
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setClob", new Object[] {
		    parameterName, x });
	}
	setClob(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setClob");
    }

    public void setAsciiStream(String parameterName, InputStream x, long length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setAsciiStream", new Object[] {
		    parameterName, x, length });
	}
	setAsciiStream(assignParameterIndex(parameterName), x, length);
	logger.exiting(loggingClassName, "setAsciiStream");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBinaryStream", new Object[] {
		    parameterName, x, length });
	}
	setBinaryStream(assignParameterIndex(parameterName), x, length);
	logger.exiting(loggingClassName, "setBinaryStream");
    }

    public void setCharacterStream(String parameterName, Reader reader,
	    long length) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setCharacterStream",
		    new Object[] { parameterName, reader, length });
	}
	setCharacterStream(assignParameterIndex(parameterName), reader, length);
	logger.exiting(loggingClassName, "setCharacterStream");
    }

    public void setAsciiStream(String parameterName, InputStream x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setAsciiStream", new Object[] {
		    parameterName, x });
	}
	setAsciiStream(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setAsciiStream");
    }

    public void setBinaryStream(String parameterName, InputStream x)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBinaryStream", new Object[] {
		    parameterName, x });
	}
	setBinaryStream(assignParameterIndex(parameterName), x);
	logger.exiting(loggingClassName, "setBinaryStream");
    }

    public void setCharacterStream(String parameterName, Reader reader)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setCharacterStream",
		    new Object[] { parameterName, reader });
	}
	setCharacterStream(assignParameterIndex(parameterName), reader);
	logger.exiting(loggingClassName, "setCharacterStream");
    }

    public void setNCharacterStream(String parameterName, Reader value)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNCharacterStream",
		    new Object[] { parameterName, value });
	}
	setNCharacterStream(assignParameterIndex(parameterName), value);
	logger.exiting(loggingClassName, "setNCharacterStream");
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setClob", new Object[] {
		    parameterName, reader });
	}
	setClob(assignParameterIndex(parameterName), reader);
	logger.exiting(loggingClassName, "setClob");
    }

    public void setBlob(String parameterName, InputStream inputStream)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setBlob", new Object[] {
		    parameterName, inputStream });
	}
	setBlob(assignParameterIndex(parameterName), inputStream);
	logger.exiting(loggingClassName, "setBlob");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "setNClob", new Object[] {
		    parameterName, reader });
	}
	setNClob(assignParameterIndex(parameterName), reader);
	logger.exiting(loggingClassName, "setNClob");
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getObject", new Object[] {
		    columnIndex, type });
	}

	T result;
	// Every test compares Class objects exactly, so a subtype of a listed class falls through to
	// the final getObject branch.
	if (type == Boolean.class || type == boolean.class) {
	    result = boxedAs(getBoolean(columnIndex));
	} else {
	    if (type == Byte.class || type == byte.class) {
		result = boxedAs(getByte(columnIndex));
	    } else {
		if (type == Short.class || type == short.class) {
		    result = boxedAs(getShort(columnIndex));
		} else {
		    if (type == Integer.class || type == int.class) {
			// Wrapper requests go through the primitive getters, so SQL NULL comes back as 0 or
			// false, not null.
			result = boxedAs(getInt(columnIndex));
		    } else {
			if (type == Long.class || type == long.class) {
			    result = boxedAs(getLong(columnIndex));
			} else {
			    if (type == Float.class || type == float.class) {
				result = boxedAs(getFloat(columnIndex));
			    } else {
				if (type == Double.class
					|| type == double.class) {
				    result = boxedAs(getDouble(columnIndex));
				} else {
				    if (type == byte[].class) {
					result = type.cast(getBytes(columnIndex));
				    } else {
					// Byte[] is filled by boxing the result of getBytes through Util.toObject.
					if (type == Byte[].class) {
					    result = type
						    .cast(Util
							    .toObject(getBytes(columnIndex)));
					} else {
					    if (type == BigDecimal.class) {
						result = type
							.cast(getBigDecimal(columnIndex));
					    } else {
						if (type == java.sql.Date.class) {
						    result = type
							    .cast(getDate(columnIndex));
						} else {
						    if (type == Time.class) {
							result = type
								.cast(getTime(columnIndex));
						    } else {
							if (type == Timestamp.class) {
							    result = type
								    .cast(getTimestamp(columnIndex));
							} else {
							    if (type == String.class) {
								result = type
									.cast(getString(columnIndex));
							    } else {
								if (type == NClob.class) {
								    result = type
									    .cast(getNClob(columnIndex));
								} else {
								    if (type == Clob.class) {
									result = type
										.cast(getClob(columnIndex));
								    } else {
									if (type == Blob.class) {
									    result = type
										    .cast(getBlob(columnIndex));
									} else {
									    if (type == Reader.class) {
										result = type
											.cast(getCharacterStream(columnIndex));
									    } else {
										// Unlisted types take the plain object value. If its
										// runtime class does not match, Class.cast throws
										// ClassCastException.
										result = type
											.cast(getObject(columnIndex));
									    }
									}
								    }
								}
							    }
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}

	logger.exiting(loggingClassName, "getObject", result);
	return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T boxedAs(Object value) {
	// Primitive class requests receive the boxed value, which Class.cast would reject.
	return (T) value;
    }

    public <T> T getObject(String parameterName, Class<T> type)
	    throws SQLException {
	final Level logLevel = Level.FINER;
	if (logger.isLoggable(logLevel)) {
	    logger.entering(loggingClassName, "getObject", new Object[] {
		    parameterName, type });
	}

	// Resolution goes through assignParameterIndex, so an unknown name claims a free slot, as in
	// the setters.
	T result = getObject(assignParameterIndex(parameterName), type);

	logger.exiting(loggingClassName, "getObject", result);
	return result;
    }

    @Override
    int setPacketRequestors() {
	int nRequestor = 0;

	// These two types are watched only when results other than result sets are wanted, and they
	// come before the two always present.
	if (!bOnlyResultSets) {
	    packetRequestor[nRequestor++].setType((byte) -1); // 0xFF
	    packetRequestor[nRequestor++].setType((byte) -3); // 0xFD
	}
	// Reset on every execution, so getOutIndex drains results again for the new call instead of
	// using a position from the previous one.
	lastRetStatIndex = -1;
	packetRequestor[nRequestor++].setType((byte) -2, false); // 0xFE
	packetRequestor[nRequestor++].setType((byte) -127, false); // 0x81

	return nRequestor;
    }

    /* do nothing */
    void moveToLastUpdateCount() throws SQLException
    {
        // Nothing is skipped here. executeBatch and getOutIndex step through the remaining results
        // themselves and need them in the order received.
        return;
    }

    /**
     * Builds the SQL text with values written inline, used when the call is sent as a SQL batch
     * instead of an RPC.
     */
    void expandParamPlaceHolders() throws JSQLException {
	int nOutParams = 0;
	// Out positions are numbered in declaration order. For [in, out, in, out] they become 0 and 1.
	for (int i = 0; i < inOutParam.length; i++) {
	    Parameter p = inOutParam[i];
	    // The 999 placeholder is rejected only without return-value syntax. With that syntax the
	    // check is skipped for every slot, not just slot 0.
	    if (p.getType() == 999
		    && !sqlExpression.isReturnValueSyntax()) {
		throw new JSQLException("Parameter " + (i + 1)
			+ " not set or registered for output",
			SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
	    }
	    if (p.isOut()) {
		p.setOutIndex(nOutParams);
		nOutParams++;
	    }
	}
	// With return-value syntax the markers start at parameter 1, so slot 0, the return value, is
	// not written into the text.
	cbufferAppendString(sqlExpression.replaceMarkersWithParameters(inOutParam,
		sqlExpression.isReturnValueSyntax() ? 1 : 0,
		getAsciiPreparedParameters()));
    }

    /**
     * Puts the session's row count and text size back after a call that limited them, so the
     * limits do not carry over to later statements on the connection.
     */
    private void preserveResults() throws JSQLException {
	// reset rowcount and textsize on the session after the call
	if (maxFieldSize > 0 || maxRows > 0) {
	    // A separate internal statement is used, so this statement's own results are left in
	    // place.
	    JSQLStatement cs = connection.createInternalStatement();
	    try {
		if (maxFieldSize > 0) {
		    // Fixed values are written rather than the session's earlier ones: Integer.MAX_VALUE for
		    // text size and 0 for row count.
		    cs.setTextSize(Integer.MAX_VALUE);
		}
		if (maxRows > 0) {
		    cs.setRowCount(0);
		}
	    } finally {
		try {
		    cs.close();
		} catch (SQLException e) {
		    logger.log(Level.FINER, "Internal statement close failed", e);
		}
	    }
	}

    }

    /**
     * Inline SQL text has no way to hand output values back. Any registered out parameter is
     * therefore rejected before the text is built, except slot 0 under return-value syntax.
     */
    private void checkOutParams() throws JSQLException {
	for (int i = 0; i < inOutParam.length; i++) {
	    // Unset slots are skipped here. Missing values are reported later by
	    // expandParamPlaceHolders.
	    if (inOutParam[i] != null
		    && (!sqlExpression.isReturnValueSyntax() || i != 0) // return value is not an out param
		    && inOutParam[i].isOut()) {
		throw new JSQLException(
			"Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters",
			this);
	    }
	}
    } // checkOutParams

	/**
	 * Send procedure name and add all parameters to the packet
	 * 
	 * @throws JSQLException
	 */
	private void sendProcedureNameAndParams(boolean withNames)
			throws JSQLException {
		// The name length is written as a 16-bit count ahead of the name, so the procedure name
		// must fit in a short.
		String procedureName = sqlExpression.getProcedureName();
		bufferAppendShort((short) procedureName.length());
		bufferAppendString(procedureName);
		// Both option bytes are written as zero, so no option bits are set for the call.
		bufferAppendByte((byte) 0); // option flags
		bufferAppendByte((byte) 0); // option flags
		// Without names, or before any named call has loaded parameterNames, null is passed and
		// parameters go by position only.
		sendParamsByRPC(inOutParam, withNames ? parameterNames : null);
	}
	
    /**
     * Mark the return value parameter as a placeholder
     */
    private void finalizeDataTypeBindings() {
	// Only a return value registered for output is marked. Marking it with 999 lets the send and
	// expand steps treat slot 0 as a placeholder rather than as a value to transmit.
	if (inOutParam.length > 0 && sqlExpression.isReturnValueSyntax()
		&& inOutParam[0].isOut()) {
	    inOutParam[0].setType(999);
	}
    }

    private int getOutIndex(int idx) throws SQLException {
	// Valid indexes are 1 to inOutParam.length. A statement without a parameter array rejects
	// every index.
	if (inOutParam == null || idx < 1 || idx > inOutParam.length) {
	    throw new JSQLException("Index " + idx
		    + " invalid for output parameter",
		    SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
	}
	// Reading a parameter that was only set as input fails here, before any results are consumed.
	if (!inOutParam[idx - 1].isOut()) {
	    throw new JSQLException("Output parameter " + idx
		    + " was not registered for output",
		    SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
	}
	// Output values are parsed out of the response only once. After bOutParamsGot is set, every
	// getter reads the cached columns and skips straight to the index conversion at the end.
	if (!bOutParamsGot) {
	    // A negative lastRetStatIndex means the return status has not been reached yet. Calling
	    // any getter before reading the remaining result sets therefore consumes and discards
	    // those results.
	    if (lastRetStatIndex < 0)
	    {
		// read through all remaining results to reach the return
		// status and the output parameters
		movePastResultSet();
		// The empty body is intended: both calls in the condition read the next result. The loop
		// stops only when there is neither another result set nor an update count.
		while (getMoreResults() || getUpdateCount() != -1) {
		}
	    }
	    // Still negative after draining means the response held no return status, so there is no
	    // position to parse output values from.
	    if (lastRetStatIndex < 0) {
		throw new JSQLException(
			"No TDS_RET_STATUS found for stored procedure output params",
			this);
	    }
	    // Rewinds the input buffer to the saved return-status position, so output values are
	    // parsed from there whatever was read since.
	    setInputBufferIndex(lastRetStatIndex);
	    int expectedReturnValues = 0;
	    // Out positions are renumbered in declaration order, counting only registered out
	    // parameters. This is the same numbering expandParamPlaceHolders uses, so both paths agree
	    // on which column holds which parameter.
	    for (Parameter anInOutParam : inOutParam) {
		if (anInOutParam.isOut()) {
		    anInOutParam.setOutIndex(expectedReturnValues);
		    expectedReturnValues++;
		}
	    }
	    // Replaces the statement's column set, so the row-based getRowsetField reads the output
	    // values as one row with one column per out parameter.
	    columns = new ColumnData[expectedReturnValues];
	    initIndexArrays(expectedReturnValues);
	    indexOutParams(expectedReturnValues);
	    nRowsetRow = 0;
	    bOutParamsGot = true;
	}
	// Converts the 0-based out position to a 1-based column. For parameters [in, out, in, out],
	// index 4 has out position 1 and maps to column 2.
	return inOutParam[idx - 1].getOutIndex() + 1;
    }

    private int getOutIndex(String name) throws SQLException {
	return getOutIndex(assignParameterIndex(name));
    }

    /**
     * Index the return status and output parameter values in the input
     * buffer
     * 
     * @param nCols
     *            number of expected returnstatus and or values
     */
    private void indexOutParams(int nCols) throws JSQLException {
	// The parse stops only at the two listed stream types, so other data between them is passed
	// over.
	PacketRequestor[] req = new PacketRequestor[] {
		new PacketRequestor((byte) -84), // 0xAC return value
		new PacketRequestor((byte) 121) }; // 0x79 return status
	// One pass per expected column. A return status that is not a parameter is not counted, so the
	// column count alone decides when parsing stops.
	for (int c = 0; c < nCols; c++) { // parse streams in order of
					  // occurrence
	    StreamPacket packet = processPackets(connection, req, req.length,
		    "IndexOutParams", true);
	    if (packet.getPacketType() == 121) {
		if (sqlExpression.isReturnValueSyntax()) {
		    // the 4-byte return status is the function return value
		    nFieldLen[c] = 4;
		    nFieldNull[c] = false;
		    // The 4-byte status has just been read, so its data starts 4 bytes back. An input
		    // index of 120 gives an offset of 116.
		    nFieldOffset[c] = getInputBufferIndex() - 4L;
		    columns[c] = new ColumnData("FromOutParam", 38);
		} else {
		    // Undoes the loop increment, so the next stream fills the same column slot.
		    c--; // the return status is not a parameter
		}
	    } else if (packet.getPacketType() == -84) {
		StreamReturnValue returnValue = (StreamReturnValue) packet;
		columns[c] = new ColumnData(returnValue);
		// A null value is recorded with length 0 and the null flag set, so readers can tell SQL
		// NULL from an empty value.
		nFieldLen[c] = returnValue.getValue() != null ? returnValue
			.getValue().length : 0;
		nFieldNull[c] = returnValue.getValue() == null;
		nFieldOffset[c] = returnValue.getFieldOffset();
	    }
	}
    }

    // Loads the parameter names of the called procedure
    class NamedParameters {
	String catalog, schema, procedure;
	JSQLStatement listStmt;

	/**
	 * Fills the outer parameterNames array as a side effect. The array must already exist, and the
	 * constructor runs a catalog query on the connection.
	 */
	NamedParameters() throws SQLException, JSQLException {
	    parseProcName();
	    boolean loaded = false;
	    try {
		ResultSet inRet = listParameters();
		// Without return-value syntax the first row of the listing is skipped, because slot 0 then
		// holds an ordinary parameter. Reading stops at the last row or once every slot has a
		// name.
		for (int index = sqlExpression.isReturnValueSyntax() ? 0 : -1; inRet
			.next() && index < inOutParam.length; index++) {
		    if (index >= 0) {
			// Names are trimmed and stored without the "@" prefix, matching how
			// assignParameterIndex strips the names callers pass.
			String name = inRet.getString(4).trim(); // column 4 results
								 // contains name
			if (index >= inOutParam.length) {
			    break;
			}
			String unprefixedName = name.startsWith("@") ? name
				.substring(1, name.length()) : name;
			parameterNames[index] = new ColumnData(unprefixedName);
			loaded = true;
		    }
		}
	    } finally {
		if (listStmt != null) {
		    listStmt.close();
		}
	    }
	    // If no row was loaded, slot 0 still gets a name, so the return value can be found by
	    // name.
	    if (!loaded && sqlExpression.isReturnValueSyntax()) {
		parameterNames[0] = new ColumnData("RETURN_VALUE"); // set the
								    // default
								    // name
	    }
	}

	private void parseProcName() throws SQLException {
	    // Defaults to the connection's catalog and no schema, and these are kept when the call
	    // names only the procedure.
	    catalog = connection.getCatalog();
	    schema = null;

	    // Quote and bracket characters are removed before splitting on dots, reading parts from
	    // the right. "[db].[dbo].[p]" gives catalog db, schema dbo and procedure p. With four
	    // parts the leftmost is ignored.
	    String[] parts = sqlExpression.getProcedureName().replaceAll(
		    "[\"\\[\\]]", "").split("\\.");
	    int index = parts.length - 1;

	    if (index >= 0) {
		procedure = parts[index];
	    }
	    if (index >= 1) {
		schema = parts[index - 1];
	    }
	    if (index >= 2) {
		catalog = parts[index - 2];
	    }
	}

	private ResultSet listParameters() throws SQLException {
	    // Each value goes inside single quotes with embedded quotes doubled, so a name such as
	    // O'Hara is sent as O''Hara.
	    String s = "@procedure_qualifier = '" + escapeQuotes(catalog) + "'";
	    // The owner argument is left out entirely when no schema was given in the call text.
	    if (schema != null) {
		s += ", @procedure_owner = '" + escapeQuotes(schema) + "'";
	    }
	    s += ", @procedure_name = '" + escapeQuotes(procedure) + "'";

	    listStmt = connection.createInternalStatement();
	    return listStmt.executeQuery("exec sp_sproc_columns " + s
		    + ", @ODBCVer=3");
	}

	// doubles single quotes for use inside a SQL string literal
	private String escapeQuotes(String value) {
	    // Doubles every single quote, so the value cannot end the literal it is placed in.
	    return value == null ? null : value.replace("'", "''");
	}
    }// end NamedParameters


    
	/**
	 * Find the index of a named parameter, assigning the first free slot if
	 * the name is not yet known
	 * 
	 * @throws SQLException
	 * @throws JSQLException
	 */
	private int assignParameterIndex(String name) throws JSQLException,
			SQLException {
		// Names map onto positions of inOutParam. The returned value is always 1-based, ready for
		// the positional setters and getters.
		int jdbcParameterLength = inOutParam.length;
		// parameterNames must be allocated before NamedParameters is built, because its
		// constructor writes the loaded names into this array. The procedure's parameter list is
		// queried only on the first named call.
		if (parameterNames == null) {
			parameterNames = new ColumnData[jdbcParameterLength];
			namedParameters = new NamedParameters();
		}
		// A leading "@" is dropped, so "@id" and "id" resolve to the same parameter.
		String unprefixedName = name.startsWith("@") ? name.substring(1,
				name.length()) : name;

		// try to match name that perfectly matches a parameter that has
		// already been read
		for (int i = 0; i < jdbcParameterLength; i++) {
			// An exact match is tried first, so when names differ only by case the exactly
			// matching one wins.
			if (parameterNames[i] != null
					&& unprefixedName.equals(parameterNames[i].getColName())) {
				return i + 1;
			}
		}
		// try to match name case insensitively to a parameter that has already
		// been read
		for (int i = 0; i < jdbcParameterLength; i++) {
			// Falls back to a case-insensitive match, for example "ID" finds a loaded "id".
			if (parameterNames[i] != null
					&& unprefixedName.equalsIgnoreCase(parameterNames[i].getColName())) {
				return i + 1;
			}
		}
		// see if an empty place in array exists
		for (int slot = 0; slot < jdbcParameterLength; slot++) {
			// An unknown name claims the first slot that is unset or still marked 999, and
			// replaces any name loaded for that slot. For example, on a fresh three-slot statement
			// the first unknown name gets index 1.
			if (inOutParam[slot] == null
					|| inOutParam[slot].getType() == 999) { // 999 marks an unset placeholder
				parameterNames[slot] = new ColumnData(unprefixedName);
				return slot + 1;
			}
		}
		// Reached only when no name matches and every slot already holds a value.
		throw new JSQLException("parameter name:" + name
				+ " exceeds the number of parameters allowed for this statement",
				this);
	}



}
