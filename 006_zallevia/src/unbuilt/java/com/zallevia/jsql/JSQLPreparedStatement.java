package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;
import com.zallevia.jsql.tokenstream.encryption.CekTableEntry;
import com.zallevia.jsql.tokenstream.encryption.CryptoMetadata;
import com.zallevia.jsql.tokenstream.encryption.EncryptionKey;
import com.zallevia.jsql.tokenstream.encryption.EncryptionType;
import com.zallevia.jsql.tokenstream.encryption.security.SecurityUtility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A prepared statement whose '?' markers are parsed once into SQLExpression, with one Parameter
 * per marker. It runs as text with values substituted, through sp_executesql, or through a server
 * handle. Handles are shared among the connection's statements and reference-counted per SQL text
 * and parameter types.
 */
class JSQLPreparedStatement extends JSQLStatement implements PreparedStatement {

    private static final MessageFormat cannotBeCalledMessageFormat
            = new MessageFormat("The method {0}() cannot be called on a PreparedStatement or CallableStatement.");
    final SQLExpression sqlExpression;
    /**
     * There is one slot per marker. JDBC indexes are 1-based and the array is 0-based, and the
     * array is null after close. Batch execution replaces it with each queued set.
     */
    Parameter[] inOutParam;
    /**
     * Null means nothing has been added. Otherwise it holds independent copies of the parameter
     * sets.
     */
    List<Parameter[]> batchParameters;
    /**
     * Zero means no server handle is held.
     */
    private int prepHandle;
    /**
     * This is the type hash the current handle was looked up with. close() uses it to find the
     * handle's pool entry.
     */
    private int typeDefinitionsHash;
    /**
     * Encryption metadata keyed by the 0-based parameter index. It is null until first needed.
     */
    private Map<Integer, CryptoMetadata> preparedCryptoMetadata;
    /**
     * This statement is created by getMetaData before execution and closed in close().
     */
    private JSQLStatement internalStmt = null;
    private boolean isExecutedAtLeastOnce = false;

    /**
     * Constructor without a connection.
     *
     * @param sql a {@code String} that represent a prepare statement using
     * '?'-format.
     * @throws JSQLException when there is a production error in SQLExpression
     * or initializing parameter.
     */
    JSQLPreparedStatement(String sql) throws JSQLException {
        // PreparedStatement objects are poolable by default under JDBC.
        poolable = true;
        sqlExpression = new SQLExpression(sql, booleanLiterals);
        // Every slot gets an empty Parameter, so setters and the definition builder never meet a
        // null slot.
        initParams(sqlExpression.getCountParameters());
    }

    /**
     * Default constructor.
     *
     * @param conn a connection provided by {@code JSQLConnection}.
     * @param dbCom a communication protocol provided by {@code DBComms}.
     * @param sql a {@code String} that represent a prepare statement using
     * '?'-format.
     * @param resultSetType sets the cursor type required by the user.
     * @param resultSetConcurrency sets the cursor mode required by the
     * user.
     * @param tdsVersion version of TDS to run.
     * @throws JSQLException when there is a production error in SQLExpression
     * or initializing parameter.
     */
    JSQLPreparedStatement(JSQLConnection conn, DBComms dbCom, String sql, int resultSetType, int resultSetConcurrency, int tdsVersion) throws JSQLException {
        super(conn, dbCom, resultSetType, resultSetConcurrency, tdsVersion);
        poolable = true;
        sqlExpression = new SQLExpression(sql, booleanLiterals);
        initParams(sqlExpression.getCountParameters());
    }

    /**
     * Releases this Statement's database and JDBC resources immediately,
     * instead of waiting for them to be automatically released.
     *
     * @throws SQLException if a database error occurs.
     */
    @Override
    public void close() throws SQLException {
        logger.entering(loggingClassName, "close");
        // The handle reference is released after super.close and before the parameters are
        // cleared. It still needs sqlExpression and typeDefinitionsHash to find the pool entry.
        super.close();
        unpreparedOrphanedPreparedStatement();
        // With the array gone, every later setter fails in checkIndex with "The statement is
        // closed".
        inOutParam = null;
        batchParameters = null;
        // A zero handle means no sp_execute can be sent with a handle that may already be
        // unprepared.
        prepHandle = 0;
        if (internalStmt != null) {
            try {
                internalStmt.close();
            } catch (SQLException ex) {
                // A failure closing the internal metadata statement is not propagated. Only the
                // reference is dropped.
                internalStmt = null;
            }
        }
        logger.exiting(loggingClassName, "close");
    }

    /**
     * Decrements the reference counter of the prepared handle of this
     * statement and unprepares it when no other statement uses it any more.
     *
     * @throws JSQLException if the unprepare request fails.
     */
    private void unpreparedOrphanedPreparedStatement() throws JSQLException {
        // The key must be built exactly as in preparePreparedStatementHandle, otherwise the entry
        // holding this handle's reference count is not found.
        int statementHash = sqlExpression.toString().hashCode() + typeDefinitionsHash;
        JSQLPair<Integer, Integer> pooledPrepHandle = connection.getPrepStmtPool().get(statementHash);
        if (pooledPrepHandle != null) { // pooled prep stmt
            int counter = pooledPrepHandle.getRight();
            // The handle is unprepared on the server only when this was the last reference.
            // Otherwise the shared count is lowered and the handle stays valid for the other
            // statements.
            if (counter == 1) { // nobody else references it, we can unprepare the statement
                unprePrepare(pooledPrepHandle.getLeft());
                connection.getPrepStmtPool().remove(statementHash);
            } else {
                pooledPrepHandle.setRight(counter - 1);
            }
        } else { // maybe not pooled prep stmt
            JSQLPair<Integer, Integer> notPooledPrepHandle = connection.getPrepStmtNotPooled().get(statementHash);
            if (notPooledPrepHandle != null) {
                int counter = notPooledPrepHandle.getRight();
                if (counter == 1) { // nobody else references it, we can drop the statement
                    unprePrepare(notPooledPrepHandle.getLeft());
                    connection.getPrepStmtNotPooled().remove(statementHash);
                } else {
                    notPooledPrepHandle.setRight(counter - 1);
                }
            } else if (prepHandle != 0 && connection.isDisableStatementPooling()) {
                unprePrepare(prepHandle);
            }
        }
    }

    /**
     * Clear all added prepared statements in the batchParameters list.
     *
     * @throws SQLException if the batchParameters list fails to clear.
     */
    @Override
    public void clearBatch() throws SQLException {
        logger.entering(loggingClassName, "clearBatch");
        // Resetting the handle makes the next execution repeat the pool lookup.
        batchParameters = null;
        prepHandle = 0;
        logger.exiting(loggingClassName, "clearBatch");
    }

    /**
     * Executes the batched parameter sets of this prepared statement.
     *
     * @return a list of affected rows in an array.
     * @throws SQLException if the batch fails to execute.
     */
    @Override
    public synchronized int[] executeBatch() throws SQLException {
        logger.entering(loggingClassName, "executeBatch");
        int[] result;
        // The bulk path is used only when bulk load is on and the statement is an INSERT without
        // DEFAULT. Every row is reported as 1 rather than a server count.
        if ((useBulkLoad) && (sqlExpression.isInsert()) && (!sqlExpression.isContainsDefault())) {
            // A null batch gives an empty count array, and the bulk call still runs with a null
            // list.
            result = new int[batchParameters != null ? batchParameters.size() : 0];
            Arrays.fill(result, 1);
            try {
                produceBulk(new InsertExpressionList(sqlExpression.toString(), batchParameters, this, bulkMaxSize));
                // The batch is cleared only on success. Any failure is wrapped as a
                // BatchUpdateException and the batch is kept.
                clearBatch();
            } catch (Exception e) {
                throw new BatchUpdateException(e);
            }
        } else if (iterativeBatching) {
            result = executeBatchIterative();
        } else if (batchParameters == null) {
            // nothing was added to the batch
            clearBatch();
            result = new int[0];
        } else {
            result = new int[batchParameters.size()];
            // The pre-filled failures are replaced by processBatch's result on success and
            // discarded if it throws.
            Arrays.fill(result, EXECUTE_FAILED);
            try {
                result = processBatch();
            } catch (BatchUpdateException e) {
                throw e;
            } catch (SQLException e) {
                throw new JSQLException(e, this);
            }
        }
        logger.exiting(loggingClassName, "executeBatch", result);
        return result;
    }

    /**
     * Executes the SQL query in this PreparedStatement object and returns the
     * ResultSet object generated by the query.
     *
     * @return a JSQLResultSet generated by the query.
     * @throws SQLException if a database access error occurs.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        logger.entering(loggingClassName, "executeQuery");
        checkClosed();
        final JSQLResultSet resultSet;
        // Server cursors are only used for SELECT. The flag is turned off on the statement itself,
        // so it stays off for later calls.
        if (!sqlExpression.isSelect()) {
            isServerSideCursor = false;
        }
        // server side cursors get the parameter values substituted into the statement text
        if (isServerSideCursor) {
            // The cursor path needs the parameter values written into the SQL text.
            expandParamPlaceHolders();
            cursorOpen(cbufferToString());
            this.resultSet.stmt = this;
            resultSet = this.resultSet;
        } else {
            // With a row limit no handle is prepared, and the text path below is always taken.
            if (maxRows == 0) {
                preparePreparedStatementHandle(false);
            }
            // The text path runs when no handle exists or a row limit is set, even if an earlier
            // call left a handle.
            if (prepHandle == 0 || maxRows > 0) {
                expandParamPlaceHolders();
                resultSet = doExecuteQuery((byte) 1);
                resultSet.stmt = this;
            } else {
                buildPreparedHandleParams();
                resultSet = doExecuteQuery((byte) 3);
                resultSet.stmt = this;
            }
        }
        logger.exiting(loggingClassName, "executeQuery", resultSet);
        return resultSet;
    }

    /**
     * executes insert, update, delete operations on a database.
     *
     * @return an int number of rows affected.
     * @throws SQLException if a database error occurs.
     */
    @Override
    public int executeUpdate() throws SQLException {
        logger.entering(loggingClassName, "executeUpdate");
        checkClosed();
        int result;
        // When prepare-on-first-call is off, the first update is sent through sp_executesql with
        // inline declarations, so no server handle is created. Only later calls prepare one.
        if (!connection.isEnablePrepareOnFirstPreparedStatementCall() && !isExecutedAtLeastOnce) {
            result = executeSqlUpdate(sqlExpression, inOutParam, buildParamTypeDefinitions());
            // The flag is set only after the first execution returned without an exception. A
            // failed first call is retried the same way.
            isExecutedAtLeastOnce = true;
        } else {
            preparePreparedStatementHandle(false);
            buildPreparedHandleParams();
            result = doExecuteUpdate((byte) 3);
        }
        logger.exiting(loggingClassName, "executeUpdate", result);
        return result;
    }

    /**
     * Sets parameterIndex to SQL NULL and sends a Transact-SQL null value of
     * the designated SQL type.
     *
     * @param parameterIndex is an ordinal parameter in the parameter marker
     * list. index 1 base.
     * @param sqlType is the targeted SQL type; types not handled by the
     * protocol are sent as BINARY.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setNull(final int parameterIndex, int sqlType) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNull", new Object[]{
                parameterIndex, sqlType
            });
        }
        // verify that these types are acceptable in the protocol
        if (sqlType == Types.BIT
                || sqlType == Types.TINYINT
                || sqlType == Types.SMALLINT
                || sqlType == Types.INTEGER
                || sqlType == Types.BIGINT
                || sqlType == Types.NULL
                || sqlType == Types.FLOAT
                || sqlType == Types.REAL
                || sqlType == Types.DOUBLE
                || sqlType == Types.NUMERIC
                || sqlType == Types.DECIMAL
                || sqlType == Types.CHAR
                || sqlType == Types.VARCHAR
                || sqlType == Types.LONGVARCHAR
                || sqlType == Types.DATE
                || sqlType == Types.TIME
                || sqlType == Types.TIMESTAMP
                || sqlType == Types.BINARY
                || sqlType == Types.VARBINARY
                || sqlType == Types.LONGVARBINARY
                || sqlType == Types.BLOB
                || sqlType == Types.CLOB
                || sqlType == Types.BOOLEAN
                || sqlType == Types.NCHAR
                || sqlType == Types.NVARCHAR
                || sqlType == Types.LONGNVARCHAR
                || sqlType == Types.NCLOB
                || sqlType == Types.SQLXML
                || sqlType == Types.TIME_WITH_TIMEZONE
                || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
            // fine
        } else {
            sqlType = Types.BINARY;
        }

        checkIndex(parameterIndex);
        // A null of the given SQL type, so the declaration sent to the server still follows
        // sqlType.
        inOutParam[parameterIndex - 1].setValue(sqlType);
        logger.exiting(loggingClassName, "setNull");
    }

    /**
     * Sets first parameterIndex to the given Java boolean value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents boolean value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBoolean", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.BIT);
        logger.exiting(loggingClassName, "setBoolean");
    }

    /**
     * Sets first parameterIndex to the given Java byte value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Byte value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setByte", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.TINYINT);
        logger.exiting(loggingClassName, "setByte");
    }

    /**
     * Sets first parameterIndex to the given Java short value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents short value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setShort", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.SMALLINT);
        logger.exiting(loggingClassName, "setShort");
    }

    /**
     * Sets first parameterIndex to the given Java int value.
     * <p>
     * </p>
     * The value is mapped to RPC parameter with an INT type.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents int value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setInt", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.INTEGER);
        logger.exiting(loggingClassName, "setInt");
    }

    /**
     * Set first parameterIndex to the given Java long value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents long value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setLong", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.BIGINT);
        logger.exiting(loggingClassName, "setLong");
    }

    /**
     * Set first parameterIndex to the given Java float value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents float value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setFloat", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        // A Java float is bound as REAL, which is declared "real". A Java double uses FLOAT, which
        // is declared "float".
        inOutParam[parameterIndex - 1].setValue(x, Types.REAL);
        logger.exiting(loggingClassName, "setFloat");
    }

    /**
     * Set first parameterIndex to the given Java double value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents double value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setDouble", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        // FLOAT and DOUBLE are both declared "float" and hash alike in getTypeDefHash.
        inOutParam[parameterIndex - 1].setValue(x, Types.FLOAT);
        logger.exiting(loggingClassName, "setDouble");
    }

    /**
     * Set first parameterIndex to the given java.math.BigDecimal value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents BigDecimal value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBigDecimal", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x, Types.DECIMAL);
        logger.exiting(loggingClassName, "setBigDecimal");
    }

    /**
     * Sets first parameterIndex to the given Java String value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents String value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setString", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        // CHAR is declared varchar(8000) when the connection sends ASCII string parameters and
        // nvarchar(4000) otherwise. Longer values switch to max.
        inOutParam[parameterIndex - 1].setValue(x, Types.CHAR);
        logger.exiting(loggingClassName, "setString");
    }

    /**
     * Sets first parameterIndex to the given Java byte[] value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents byte[] value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setBytes(int parameterIndex, byte x[]) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBytes", new Object[]{
                parameterIndex, x
            });
        }
        checkIndex(parameterIndex);
        // Up to 8000 bytes declares varbinary(8000), more declares varbinary(max).
        inOutParam[parameterIndex - 1].setValue(x, Types.BINARY);
        logger.exiting(loggingClassName, "setBytes");
    }

    /**
     * Sets first parameterIndex to the given java.sql.Date value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Date value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setDate", new Object[]{
                parameterIndex, x
            });
        }
        // A null calendar is passed on. The three-argument form wraps a non-null value in
        // DateAndTime.
        setDate(parameterIndex, x, null);
        logger.exiting(loggingClassName, "setDate");
    }

    /**
     * Sets first parameterIndex to the given java.sql.Time value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Time value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setTime", new Object[]{
                parameterIndex, x
            });
        }
        setTime(parameterIndex, x, null);
        logger.exiting(loggingClassName, "setTime");
    }

    /**
     * Set first parameterIndex to the given java.sql.Timestamp value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Timestamp value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setTimestamp", new Object[]{
                parameterIndex, x
            });
        }
        setTimestamp(parameterIndex, x, null);
        logger.exiting(loggingClassName, "setTimestamp");
    }

    /**
     * Sets the designated parameter to the given input stream, this stream will
     * takes the length of the stream.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents InputStream value that will be store in database.
     * @param length is the number of bytes in the stream.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setAsciiStream", new Object[]{
                parameterIndex, x, length
            });
        }
        setAsciiStream(parameterIndex, x, (long) length);
        logger.exiting(loggingClassName, "setAsciiStream");
    }

    /**
     * Sets the designated parameter to the given input stream, which will have
     * the specified number of bytes.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents InputStream value that will be store in database.
     * @param length is the number of bytes in the stream.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setUnicodeStream", new Object[]{
                parameterIndex, x, length
            });
        }
        // The stream holds length bytes of UTF-8 text.
        Reader reader = null;
        if (x != null) {
            try {
                String text = new String(x.readNBytes(length), "UTF-8");
                reader = new java.io.StringReader(text);
                length = text.length();
            } catch (java.io.IOException e) {
                throw new SQLException(e.toString());
            }
        }
        setNCharacterStream(parameterIndex, reader, length);
        logger.exiting(loggingClassName, "setUnicodeStream");
    }

    /**
     * Sets the designated parameter to the given input stream, which will have
     * the specified number of bytes.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents InputStream value that will be store in database.
     * @param length is the number of bytes in the stream.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBinaryStream", new Object[]{
                parameterIndex, x, length
            });
        }
        setBinaryStream(parameterIndex, x, (long) length);
        logger.exiting(loggingClassName, "setBinaryStream");
    }

    //---------------------------------------------------------------------
    // Advanced features:
    //---------------------------------------------------------------------
    /**
     * Clears the current parameter values immediately. In general, parameter
     * values remain in force for repeated use of a Statement. Setting a
     * parameter value automatically clears its previous value. However, in some
     * cases it is useful to immediately release the resources used by the
     * current parameter values; this can be done by calling clearParameters.
     *
     * @throws SQLException if a database access error occurs.
     */
    @Override
    public void clearParameters() throws SQLException {
        logger.entering(loggingClassName, "clearParameters");
        // After close the array is null, so this does nothing. Otherwise each slot is cleared in
        // place and the parameter count stays the same.
        if (inOutParam != null) {
            for (Parameter p : inOutParam) {
                p.clear();
            }
        }
        logger.exiting(loggingClassName, "clearParameters");
    }

    /**
     * Attempts to convert the given Java object to the target SQL data type
     * before sending it to the data source.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Object value that will be store in database.
     * @param targetSqlType is the targeted SQL type.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setObject", new Object[]{
                parameterIndex, x, targetSqlType
            });
        }
        if (x == null) {
            setNull(parameterIndex, targetSqlType);
        } else if (targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR) {
            setString(parameterIndex, x.toString());
        } else if (targetSqlType == Types.NCHAR || targetSqlType == Types.NVARCHAR || targetSqlType == Types.LONGNVARCHAR) {
            setNString(parameterIndex, x.toString());
        } else if (x instanceof BigDecimal && (targetSqlType == Types.FLOAT || targetSqlType == Types.REAL || targetSqlType == Types.DOUBLE)) {
            // A BigDecimal aimed at a floating type is sent as plain text without exponent, for
            // example 1E+3 becomes "1000".
            setString(parameterIndex, ((BigDecimal) x).toPlainString());
        } else if (x instanceof JSQLXML && targetSqlType == Types.SQLXML) {
            setSQLXML(parameterIndex, (JSQLXML) x);
        } else if ((x instanceof java.sql.Date) && targetSqlType == java.sql.Types.TIME) {
            // These two combinations are rejected here rather than converted.
            throw new JSQLException("Operand type clash: date is incompatible with time.", this);
        } else if ((x instanceof java.sql.Time) && targetSqlType == java.sql.Types.DATE) {
            throw new JSQLException("Operand type clash: time is incompatible with date.", this);
        } else if (x instanceof java.sql.Timestamp) {
            if (targetSqlType == java.sql.Types.DATE) {
                // The Timestamp's milliseconds are kept and it is bound as DATE or TIME.
                setDate(parameterIndex, new Date(((java.sql.Timestamp) x).getTime()));
            } else if (targetSqlType == java.sql.Types.TIME) {
                setTime(parameterIndex, new Time(((java.sql.Timestamp) x).getTime()));
            } else {
                // Other targets ignore targetSqlType, and the value is bound by its Java class.
                setObject(parameterIndex, x);
            }
        } else {
            setObject(parameterIndex, x);
        }
        logger.exiting(loggingClassName, "setObject");
    }

    /**
     * Sets the value of the designated parameter using the given object.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Object value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setObject", new Object[]{
                parameterIndex, x
            });
        }
        // The order of the checks matters. Timestamp, java.sql.Date and java.sql.Time must come
        // before java.util.Date, their superclass, and NClob before Clob, which it extends.
        if (x == null) {
            setNull(parameterIndex, Types.NULL);
        } else if (x instanceof String) {
            setString(parameterIndex, (String) x);
        } else if (x instanceof Integer) {
            setInt(parameterIndex, (Integer) x);
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else if (x instanceof java.sql.Date) {
            setDate(parameterIndex, (java.sql.Date) x);
        } else if (x instanceof java.sql.Time) {
            setTime(parameterIndex, (java.sql.Time) x);
        } else if (x instanceof java.util.Date) {
            // A plain java.util.Date is sent as a timestamp built from its millisecond value.
            setTimestamp(parameterIndex, new java.sql.Timestamp(((java.util.Date) x).getTime()));
        } else if (x instanceof Float) {
            setFloat(parameterIndex, ((Float) x));
        } else if (x instanceof java.math.BigDecimal) {
            setBigDecimal(parameterIndex, (java.math.BigDecimal) x);
        } else if (x instanceof byte[]) {
            setBytes(parameterIndex, ((byte[]) x));
        } else if (x instanceof Byte) {
            setByte(parameterIndex, ((Byte) x));
        } else if (x instanceof Long) {
            setLong(parameterIndex, (Long) x);
        } else if (x instanceof Double) {
            setDouble(parameterIndex, (Double) x);
        } else if (x instanceof Short) {
            setShort(parameterIndex, (Short) x);
        } else if (x instanceof Boolean) {
            setBoolean(parameterIndex, (Boolean) x);
        } else if (x instanceof java.io.InputStream) {
            setBinaryStream(parameterIndex, (java.io.InputStream) x);
        } else if (x instanceof java.io.Reader) {
            setCharacterStream(parameterIndex, (java.io.Reader) x);
        } else if (x instanceof NClob) {
            setNClob(parameterIndex, (NClob) x);
        } else if (x instanceof java.sql.Clob) {
            setClob(parameterIndex, (java.sql.Clob) x);
        } else if (x instanceof java.sql.Blob) {
            setBlob(parameterIndex, (java.sql.Blob) x);
        } else if (x instanceof DateTimeOffset) {
            setDateTimeOffset(parameterIndex, (DateTimeOffset) x);
        } else if (x instanceof URL) {
            setURL(parameterIndex, (URL) x);
        } else if (x instanceof java.sql.SQLXML) {
            setSQLXML(parameterIndex, (java.sql.SQLXML) x);
        } else {
            // Unrecognized classes are sent as their toString() text with CHAR type.
            setString(parameterIndex, x.toString());
        }
        logger.exiting(loggingClassName, "setObject");
    }

    /**
     * Executes any kind of SQL statement.
     *
     * @return a boolean value.
     * @throws SQLException if there is connection timeout.
     */
    @Override
    public boolean execute() throws SQLException {
        logger.entering(loggingClassName, "execute");
        checkClosed();
        boolean result;

        // With a server cursor, a SELECT goes through executeQuery and reports a result set. Any
        // other statement runs on the prepared handle.
        if (isServerSideCursor) {
            if (!sqlExpression.isSelect()) {
                preparePreparedStatementHandle(false);
                buildPreparedHandleParams();
                result = doExecute((byte) 3);
            } else {
                executeQuery();
                result = true;
            }
        } else if (bRequestedGeneratedKeys && !sqlExpression.isSelect()) {
            executeUpdate();
            result = false;
        } else {
            if (this.maxRows == 0) {
                try {
                    preparePreparedStatementHandle(false);
                } catch (JSQLException e) {
                    // Only errors flagged fatal are swallowed here. The statement then runs as
                    // expanded text because prepHandle is 0.
                    if (!e.isFatalError()) {
                        throw e;
                    }
                    prepHandle = 0;
                }
            }
            // With a row limit, or without a handle, the values are written into the SQL text and
            // sent with code 1. Otherwise the sp_execute request built above is sent with code 3.
            if (prepHandle == 0 || this.maxRows > 0) {
                expandParamPlaceHolders();
                result = doExecute((byte) 1);
            } else {
                buildPreparedHandleParams();
                result = doExecute((byte) 3);
            }
        }
        logger.exiting(loggingClassName, "execute", result);
        return result;
    }

    /**
     * Add paramaerers into a list of parameters.
     *
     * When end-user makes several calls to add an update or insert action on a
     * database the operations can be buffer to improve performance of
     * operations. addBatch() will firstly add those operation into a list and
     * executeBatch will execute all the operations in a single call.
     *
     * @throws SQLException if a database access error occurs.
     */
    @Override
    public synchronized void addBatch() throws SQLException {
        logger.entering(loggingClassName, "addBatch");
        if (this.batchParameters == null) {
            this.batchParameters = new ArrayList<Parameter[]>();
        }
        // Each slot is copied so that later setter calls do not change sets already queued. A
        // statement with no markers queues zero-length arrays.
        Parameter[] pa = new Parameter[inOutParam.length];
        for (int i = 0; i < pa.length; i++) {
            pa[i] = inOutParam[i].copy();
        }
        this.batchParameters.add(pa);
        logger.exiting(loggingClassName, "addBatch");
    }

    /**
     * Sets the designated parameter to the given Reader object, which is the
     * given number of characters long.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param reader represents character data that will be store in database.
     * @param length is the number of characters in the stream.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setCharacterStream", new Object[]{
                parameterIndex, reader, length
            });
        }
        setCharacterStream(parameterIndex, reader, (long) length);
        logger.exiting(loggingClassName, "setCharacterStream");
    }

    /**
     * Does not support!
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Ref value that will be store in database.
     * @throws SQLException if this method is executed.
     */
    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().getName() + ".setRef");
    }

    /**
     * Sets the designated parameter to the given Blob object.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Blob value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBlob", new Object[]{
                parameterIndex, x
            });
        }
        // A null Blob becomes a null stream with length -1, which the length check accepts.
        setBlob(parameterIndex, x == null ? null : x.getBinaryStream(), x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "setBlob");
    }

    /**
     * Sets the designated parameter to the given Clob object.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Clob value that will be store in database.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setClob", new Object[]{
                parameterIndex, x
            });
        }
        setClob(parameterIndex, x == null ? null : x.getCharacterStream(), x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "setClob");
    }

    /**
     * Sets the designated parameter to the given Array object.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Array value that will be store in database.
     * @throws SQLException if this method is executed.
     */
    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().getName() + ".setArray");
    }

    /**
     * Retrieves a ResultSetMetaData object, giving you a number of facts about
     * the columns in this object such as how many columns there are and what
     * their names are.
     *
     * @return a JSQLResultSetMetaData object for a specified database.
     * @throws SQLException if the metadata cannot be retrieved.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        logger.entering(loggingClassName, "getMetaData");
        // Before any execution, column metadata comes from a query run with FMTONLY. Afterwards it
        // comes from the current result set.
        ResultSetMetaData resultSetMetaData = resultSet == null ? preExecuteMetaData().getMetaData() : resultSet.getMetaData();
        logger.exiting(loggingClassName, "getMetaData", resultSetMetaData);
        return resultSetMetaData;
    }

    /**
     * Sets first parameterIndex to the specific calendar date.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Date value that will be store in database.
     * @param cal represents the specific calendar data.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     *
     */
    @Override
    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setDate", new Object[]{
                parameterIndex, x, cal
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x == null ? null : new DateAndTime(x, cal), Types.DATE);
        logger.exiting(loggingClassName, "setDate");
    }

    /**
     * Sets first parameterIndex to the specific calendar time
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Time value that will be store in database.
     * @param cal represents the specific calendar data.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     *
     */
    @Override
    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setTime", new Object[]{
                parameterIndex, x, cal
            });
        }
        checkIndex(parameterIndex);
        // The connection decides whether a Time is carried as a datetime value.
        inOutParam[parameterIndex - 1].setValue(x == null ? null : new DateAndTime(x, cal, connection.useTimeAsSQLDateTime()), Types.TIME);
        logger.exiting(loggingClassName, "setTime");
    }

    /**
     * Sets first parameterIndex to the specific calendar timestamp.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param x represents Timestamp value that will be store in database.
     * @param cal represents the specific calendar data.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     *
     */
    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setTimestamp", new Object[]{
                parameterIndex, x, cal
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(x == null ? null : new DateAndTime(x, cal), Types.TIMESTAMP);
        logger.exiting(loggingClassName, "setTimestamp");
    }

    /**
     * Sets the designated parameter to SQL NULL. This version of the method
     * setNull should be used for user-defined types and REF type parameters.
     * Examples of user-defined types include: STRUCT, DISTINCT, JAVA_OBJECT,
     * and named array types.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param sqlType is the targeted SQL type.
     * @param typeName the fully-qualified name of an SQL user-defined type;
     * ignored.
     * @throws SQLException if the designated parameter does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNull", new Object[]{
                parameterIndex, sqlType, typeName
            });
        }
        // typeName is not used, so this behaves exactly like the two-argument form.
        this.setNull(parameterIndex, sqlType);
        logger.exiting(loggingClassName, "setNull");
    }

    /**
     * Sets first parameterIndex to the given java.net.URL value.
     *
     * @param parameterIndex is the first index that alert program how what a
     * correct columnLabel refers to.
     * @param url is java.net.URL value.
     * @throws SQLException if parameterIndex does not correspond to a
     * parameter marker in the SQL statement.
     */
    @Override
    public void setURL(int parameterIndex, URL url) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setURL", new Object[]{
                parameterIndex, url
            });
        }
        setString(parameterIndex, url == null ? null : url.toString());
        logger.exiting(loggingClassName, "setURL");
    }

    /**
     * Get the number, types and properties of a ParameterMetaData.
     *
     * @return parameterMetaData.
     * @throws SQLException for any error during operation.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        logger.entering(loggingClassName, "getParameterMetaData");
        ParameterMetaData parameterMetaData = new JSQLParameterMetaData(this, sqlExpression);
        logger.exiting(loggingClassName, "getParameterMetaData", parameterMetaData);
        return parameterMetaData;
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Unsupported method: " + getClass().getName() + ".setRowId");
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNString", new Object[]{
                parameterIndex, value
            });
        }
        checkIndex(parameterIndex);
        // Declared nvarchar(4000), or nvarchar(max) above 4000 characters, regardless of the ASCII
        // string setting.
        inOutParam[parameterIndex - 1].setValue(value, Types.NCHAR);
        logger.exiting(loggingClassName, "setNString");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNCharacterStream", new Object[]{
                parameterIndex, value, length
            });
        }
        checkIndex(parameterIndex);
        // A negative length is rejected only with a non-null stream. setNClob(NClob) passes -1 for
        // null and relies on this.
        if (value != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(value, Types.LONGNVARCHAR, length);
        logger.exiting(loggingClassName, "setNCharacterStream");
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNClob", new Object[]{
                parameterIndex, x
            });
        }
        setNClob(parameterIndex, x == null ? null : x.getCharacterStream(), x == null ? -1 : x.length());
        logger.exiting(loggingClassName, "setNClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setClob", new Object[]{
                parameterIndex, reader, length
            });
        }
        checkIndex(parameterIndex);
        if (reader != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(reader, Types.CLOB, length);
        logger.exiting(loggingClassName, "setClob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBlob", new Object[]{
                parameterIndex, inputStream, length
            });
        }
        checkIndex(parameterIndex);
        if (inputStream != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(inputStream, Types.BLOB, length);
        logger.exiting(loggingClassName, "setBlob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNClob", new Object[]{
                parameterIndex, reader, length
            });
        }
        checkIndex(parameterIndex);
        if (reader != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(reader, Types.NCLOB, length);
        logger.exiting(loggingClassName, "setNClob");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setSQLXML", new Object[]{
                parameterIndex, xmlObject
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(xmlObject, Types.SQLXML);
        logger.exiting(loggingClassName, "setSQLXML");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setObject", new Object[]{
                parameterIndex, x, targetSqlType, scaleOrLength
            });
        }
        // scaleOrLength is the scale of a BigDecimal and the length of a stream
        if (x == null) {
            setNull(parameterIndex, targetSqlType);
        } else if (x instanceof BigDecimal) {
            // RoundingMode.DOWN truncates toward zero, so 1.239 with scaleOrLength 2 becomes 1.23,
            // and -1.239 becomes -1.23.
            setBigDecimal(parameterIndex, ((BigDecimal) x).setScale(scaleOrLength, RoundingMode.DOWN));
        } else if (x instanceof java.io.InputStream) {
            // For streams and readers scaleOrLength is taken as the length.
            setBinaryStream(parameterIndex, (java.io.InputStream) x, scaleOrLength);
        } else if (x instanceof java.io.Reader) {
            setCharacterStream(parameterIndex, (java.io.Reader) x, scaleOrLength);
        } else {
            setObject(parameterIndex, x, targetSqlType);
        }
        logger.exiting(loggingClassName, "setObject");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setAsciiStream", new Object[]{
                parameterIndex, x, length
            });
        }
        // The bytes are decoded as US-ASCII, one character per byte, so the byte length is also
        // the character length.
        setCharacterStream(parameterIndex, x == null ? null : new InputStreamReader(x, Charset.forName("US-ASCII")), length);
        logger.exiting(loggingClassName, "setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBinaryStream", new Object[]{
                parameterIndex, x, length
            });
        }
        checkIndex(parameterIndex);
        if (x != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(x, Types.LONGVARBINARY, length);
        logger.exiting(loggingClassName, "setBinaryStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setCharacterStream", new Object[]{
                parameterIndex, reader, length
            });
        }
        checkIndex(parameterIndex);
        if (reader != null && length < 0) {
            throw new JSQLException("Invalid length " + length);
        }
        inOutParam[parameterIndex - 1].setValue(reader, Types.LONGVARCHAR, length);
        logger.exiting(loggingClassName, "setCharacterStream");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setAsciiStream", new Object[]{
                parameterIndex, inputStream
            });
        }
        this.setCharacterStream(parameterIndex, inputStream == null ? null : new InputStreamReader(inputStream, Charset.forName("US-ASCII")));
        logger.exiting(loggingClassName, "setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBinaryStream", new Object[]{
                parameterIndex, inputStream
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(inputStream, Types.LONGVARBINARY);
        logger.exiting(loggingClassName, "setBinaryStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setCharacterStream", new Object[]{
                parameterIndex, reader
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(reader, Types.LONGVARCHAR);
        logger.exiting(loggingClassName, "setCharacterStream");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNCharacterStream", new Object[]{
                parameterIndex, value
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(value, Types.LONGNVARCHAR);
        logger.exiting(loggingClassName, "setNCharacterStream");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setClob", new Object[]{
                parameterIndex, reader
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(reader, Types.CLOB);
        logger.exiting(loggingClassName, "setClob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setBlob", new Object[]{
                parameterIndex, inputStream
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(inputStream, Types.BLOB);
        logger.exiting(loggingClassName, "setBlob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "setNClob", new Object[]{
                parameterIndex, reader
            });
        }
        checkIndex(parameterIndex);
        inOutParam[parameterIndex - 1].setValue(reader, Types.NCLOB);
        logger.exiting(loggingClassName, "setNClob");
    }

    // The Statement methods taking SQL text cannot be called on a prepared statement
    /**
     * Not supported on a prepared statement.
     *
     * @param sql is a java.lang.String that contains the SQL statement to be
     * sent to the database.
     * @return never returns.
     * @throws SQLException always.
     */
    @Override
    public final ResultSet executeQuery(String sql) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "executeQuery", sql);
        }
        // Statement methods taking SQL text always fail on a prepared statement, which has its SQL
        // fixed at construction.
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"executeQuery"}));
    }

    /**
     * Not supported on a prepared statement.
     *
     * @param sql is a java.lang.String that contains the SQL statement to be
     * sent to the database.
     * @return never returns.
     * @throws SQLException always.
     */
    @Override
    public final int executeUpdate(String sql) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "executeUpdate", sql);
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"executeUpdate"}));
    }

    /**
     * Not supported on a prepared statement.
     *
     * @param sql is a java.lang.String that contains the SQL statement to be
     * sent to the database.
     * @return never returns.
     * @throws SQLException always.
     */
    @Override
    public final boolean execute(String sql) throws SQLException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "execute", sql);
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"execute"}));
    }

    /**
     * Not supported on a prepared statement.
     *
     * @param sql is a java.lang.String that contains the SQL statement to be
     * sent to the database.
     * @throws SQLException always.
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "addBatch", sql);
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"addBatch"}));
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "executeUpdate", new Object[]{
                sql, autoGeneratedKeys
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"executeUpdate"}));
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "executeUpdate", new Object[]{
                sql, columnIndexes
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"executeUpdate"}));
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "executeUpdate", new Object[]{
                sql, columnNames
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"executeUpdate"}));
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "execute", new Object[]{
                sql, autoGeneratedKeys
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"execute"}));
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "execute", new Object[]{
                sql, columnIndexes
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"execute"}));
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(loggingClassName, "execute", new Object[]{
                sql, columnNames
            });
        }
        throw new JSQLException(cannotBeCalledMessageFormat.format(new Object[]{"execute"}));
    }

    @Override
    int[] executeBatchIterative() throws SQLException {
        checkClosed();
        if (this.batchParameters == null) {
            clearBatch();
            return new int[0];
        }
        int i;
        int[] nNewRes, nRes = new int[this.batchParameters.size()];
        // Entries not yet overwritten would read SUCCESS_NO_INFO.
        Arrays.fill(nRes, SUCCESS_NO_INFO);
        for (i = 0; i < this.batchParameters.size(); i++) {
            try {
                // Each batched array replaces inOutParam in turn, so after the loop the statement
                // holds the last batched set.
                this.inOutParam = this.batchParameters.get(i);
                // A statement producing a result set ends the batch. The exception reports only
                // the entries before it.
                if (execute()) {
                    // make res = all of the completed updates
                    nNewRes = new int[i];
                    // Counts are copied for entries 0 to i-1 only. A failure at i = 2 reports an
                    // array of length 2.
                    System.arraycopy(nRes, 0, nNewRes, 0, i);
                    clearBatch();
                    // a statement returning a result set fails the batch
                    throw new BatchUpdateException("SELECT not permitted in batch", nNewRes);
                }
                nRes[i] = getUpdateCount();
                // No update count is reported as EXECUTE_FAILED rather than -1.
                if (nRes[i] == -1) {     // no update cnt
                    nRes[i] = EXECUTE_FAILED;
                }
            } catch (JSQLException e) {
                // make res = all of the completed updates
                nNewRes = new int[i];
                System.arraycopy(nRes, 0, nNewRes, 0, i);
                clearBatch();
                throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), nNewRes);
            }
        }
        clearBatch();
        return nRes;
    }

    @Override
    int setPacketRequestors() {
        int index = 0;
        // Update-count packets are requested only when the statement is not limited to result
        // sets. The return value is the number of requestors filled in.
        if (!bOnlyResultSets) {
            packetRequestor[index++].setType((byte) -1);
            packetRequestor[index++].setType((byte) -3);
        }
        packetRequestor[index++].setType((byte) -127, false);
        return index; // return count of packet requestors

    }

    void setDateTimeOffset(int parameterIndex, DateTimeOffset x) throws JSQLException {
        checkIndex(parameterIndex);
        // Declared datetimeoffset above TDS 7.2 and datetime otherwise.
        inOutParam[parameterIndex - 1].setValue(x == null ? null : x, Types.TIMESTAMP_WITH_TIMEZONE);
    }

    void cloneParameters(JSQLPreparedStatement fromStmt) {
        // Both statements then share the same array and Parameter objects, so setters on either
        // affect both.
        inOutParam = fromStmt.inOutParam;
    }

    void expandParamPlaceHolders() throws JSQLException {
        int nOutParams = 0;
        // Every slot must be set before text expansion. The error reports the 1-based index.
        for (int i = 0; i < inOutParam.length; i++) {
            Parameter p = inOutParam[i];
            if (p.getType() == 999) { // parameter not assigned
                throw new JSQLException("Parameter " + (i + 1) + " not set or registered for output", SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
            }
            // Output parameters are numbered in order of appearance. If markers 1 and 3 are
            // outputs, they get out indexes 0 and 1.
            if (p.isOut()) {
                p.setOutIndex(nOutParams);
                nOutParams++;
            }
        }
        // The expanded text is appended to the command buffer that the caller then sends.
        cbufferAppendString(sqlExpression.replaceMarkersWithParameters(inOutParam, 0, getAsciiPreparedParameters()));
    }

    private void preparePreparedStatementHandle(boolean isBatch) throws SQLException {
        // The prepared-handle pools belong to the connection and are shared by all its statements,
        // so lookup, count changes and preparing happen under the connection lock.
        synchronized (connection) {
            boolean disablePreparedSatementPooling = connection.isDisableStatementPooling();
            // With pooling disabled, each non-batch execution releases the previous handle,
            // prepares a new one and records nothing in the pools. Batches still go through the
            // pools.
            if (disablePreparedSatementPooling && !isBatch) { //do not optimize if disable setting is set.
                if (this.prepHandle != 0) {
                    unprePrepare(this.prepHandle);	// never pooled, so released directly
                    this.prepHandle = 0;
                }
                this.prepHandle = prePrepare();
            } else {
                int typeDefinitionsHash = getTypeDefHash();
                // An existing handle is reused only while the parameter types are unchanged. A
                // batch always repeats the lookup, so each batched set adds one to the reference
                // count.
                if (isBatch || this.prepHandle == 0 || this.typeDefinitionsHash != typeDefinitionsHash) {
                    this.typeDefinitionsHash = typeDefinitionsHash;
                    // The pool key is the SQL text hash plus the type hash. The same text bound
                    // with different types gets its own handle and reference count.
                    int statementHash = sqlExpression.toString().hashCode() + typeDefinitionsHash;
                    JSQLPair<Integer, Integer> pooledPrepHandle = connection.getPrepStmtPool().get(statementHash);
                    if (pooledPrepHandle == null) { // let's append our search with the unpooled statements
                        JSQLPair<Integer, Integer> notPooledPrepHandle = connection.getPrepStmtNotPooled().get(statementHash);
                        if (notPooledPrepHandle == null) {
                            this.prepHandle = prePrepare();
                            // A freshly prepared handle starts with a reference count of 1.
                            poolPreparedStatement(statementHash, new JSQLPair<Integer, Integer>(prepHandle, 1));
                        } else {
                            // A handle found among the not-pooled entries is taken over with its
                            // count raised, moved into the pool, and dropped from the not-pooled
                            // map.
                            this.prepHandle = notPooledPrepHandle.getLeft();
                            notPooledPrepHandle.setRight(notPooledPrepHandle.getRight() + 1);
                            poolPreparedStatement(statementHash, notPooledPrepHandle);
                            connection.getPrepStmtNotPooled().remove(statementHash);
                        }
                    } else { // we've found the prepared handle
                        this.prepHandle = pooledPrepHandle.getLeft();
                        // Another statement already prepared this text and these types. This
                        // statement shares the handle and adds one reference.
                        pooledPrepHandle.setRight(pooledPrepHandle.getRight() + 1);
                    }
                }
            }
            // This is marked executed as soon as a handle is obtained, so a later executeUpdate
            // goes straight to the prepared path.
            isExecutedAtLeastOnce = true;
            if (this.prepHandle == 0) {
                throw new JSQLException((isBatch ? "No prepared handle for batched statement" : "No prepared handle for statement:" + sqlExpression), this);
            }
        }
    }

    private void poolPreparedStatement(int statementHash, JSQLPair<Integer, Integer> prepHandleCounter) {
        connection.getPrepStmtPool().put(statementHash, prepHandleCounter);
        // Whatever entry getEldest reports is also copied into the not-pooled map, so close and
        // later lookups can still find its handle and count.
        Map.Entry<Integer, JSQLPair<Integer, Integer>> eldest = connection.getPrepStmtPool().getEldest();
        if (eldest != null) { // keep the eldest pooled entry among the not pooled ones
            connection.getPrepStmtNotPooled().put(eldest.getKey(), eldest.getValue());
        }
    }

    /**
     * @return An integer hash that represents the combination of parameter
     * definitions. It can be used as key for storing and acquiring prepared
     * statements.
     */
    private int getTypeDefHash() {
        int hash = 0;
        for (Parameter parameter : inOutParam) {
            switch (parameter.getType()) {
                case Types.BINARY:
                case Types.VARBINARY:
                    hash = 31 * hash + (parameter.isNull() || parameter.getValue().getLength() <= 8000 ? -3 : -4);
                    break;
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    hash = 31 * hash - 4;
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                    hash = 31 * hash + (parameter.isNull() || parameter.getValue().getLength() <= 8000 ? -9 : -16);
                    if (!parameter.isNull()) {
                        int maxLength = connection.isAsciiStringParameters() ? 8000 : 4000;
                        // This adds the declared size (8000 or 4000) or the hash of "max", so
                        // varchar(8000), nvarchar(4000) and the max forms hash differently. A null
                        // value adds nothing here.
                        hash = hash + (parameter.getValue().getLength() > maxLength ? "max".hashCode() : maxLength);
                    }
                    break;
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    hash = 31 * hash - 16;
                    break;
                case Types.NCHAR:
                case Types.NVARCHAR:
                    hash = 31 * hash + (parameter.isNull() || parameter.getValue().getLength() <= 8000 ? -9 : -16);
                    if (!parameter.isNull()) {
                        int maxLength = 4000;
                        // Unicode strings switch to max above 4000 characters, matching the
                        // nvarchar declaration rather than the 8000 used in the first term.
                        hash = hash + (parameter.getValue().getLength() > maxLength ? "max".hashCode() : maxLength);
                    }
                    break;
                case Types.LONGNVARCHAR:
                case Types.NCLOB:
                    hash = 31 * hash - 16;
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    hash = 31 * hash - 7;
                    break;
                case Types.INTEGER:
                    hash = 31 * hash + Types.INTEGER;
                    break;
                case Types.SMALLINT:
                    hash = 31 * hash + Types.SMALLINT;
                    break;
                case Types.BIGINT:
                    hash = 31 * hash + Types.BIGINT;
                    break;
                case Types.TINYINT:
                    hash = 31 * hash + Types.TINYINT;
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    hash = 31 * hash + Types.FLOAT;
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    hash = 31 * hash + Types.DECIMAL;
                    // Precision and scale feed the hash exactly as in the decimal(p,s)
                    // declaration. 12.345 gives (5,3), 0.001 gives (3,3) because scale exceeds
                    // precision, and null gives (38,4).
                    BigDecimal value = parameter.isNull() ? null : parameter.getValue().toBigDecimal();
                    // precision and scale are part of the declared decimal type
                    hash = 31 * hash + (value != null ? (value.scale() > value.precision() && value.scale() <= 38 ? value.scale() : value.precision()) : 38);
                    hash = 31 * hash + (value != null ? value.scale() : 4);
                    break;
                case Types.REAL:
                    hash = 31 * hash + Types.REAL;
                    break;
                case Types.DATE:
                    hash = 31 * hash + Types.DATE;
                    break;
                case Types.TIME:
                    hash = 31 * hash + Types.TIME;
                    break;
                case Types.TIMESTAMP:
                    hash = 31 * hash + Types.TIMESTAMP;
                    break;
                default:
                    hash = 31 * hash + parameter.getType();
                    break;
            }
        }
        return hash;
    }

    private int prePrepare() throws SQLException {
        String paramDefinitions = buildParamTypeDefinitions();
        // Statements marked for full-text preparing go through a helper statement that receives
        // this statement's charset, boolean literals, batching and update-count settings.
        if (sqlExpression.isFullTextPrePrepare()) {
            JSQLFullTextPrepareStatementHelper helper = new JSQLFullTextPrepareStatementHelper(connection, dbCom, -1, -1, tdsVersion);
            helper.setCharset(connection.getCharset());
            helper.setBooleanLiterals(booleanLiterals);
            helper.setIterativeBatching(iterativeBatching);
            helper.setLastUpdateCount(connection.isLastUpdateCount());
            return helper.prePrepare(sqlExpression, inOutParam, paramDefinitions);
        }
        bufferAppendShort((short) 0xffff);
        bufferAppendShort((short) 11);    // sp_prepare
        bufferAppendByte((byte) 0x00);    // statement flags
        bufferAppendByte((byte) 0x00);    // status flags
        // The handle is returned in this output parameter and read back below.
        bufferAppendRPCInt(0, true);      // prep handle, return
        bufferAppendRPCString(paramDefinitions);
        bufferAppendRPCString(sqlExpression.replaceParameterMarkers());
        bufferAppendRPCInt(1, false);
        sendCommand((byte) 3, 0);
        packetRequestor[0].setType((byte) -84); // Prepared Statement Handle
        StreamPacket p = processPackets(connection, packetRequestor, 1, "retrieve prepared statement handle", false);
        // A reply without a return value means no handle could be read, and the statement fails.
        if (!(p instanceof StreamReturnValue)) {
            throw new JSQLException("Cannot retrieve handle for prepared statement", this);
        }
        // The handle is the int at offset 0 of the returned value.
        return Util.readInt(((StreamReturnValue) p).getValue(), 0);
    }

    private void unprePrepare(int prepHandle) throws JSQLException {
        bufferAppendShort((short) 0xffff);
        bufferAppendShort((short) 15);    // sp_unprepare
        bufferAppendByte((byte) 0x00);    // statement flags
        bufferAppendByte((byte) 0x00);    // status flags
        bufferAppendRPCInt(prepHandle, false);     // prep handle, input
        sendCommand((byte) 3, 0);
    }

    protected boolean executeSql(SQLExpression sql, Parameter[] params, String paramDefs) throws SQLException {
        prepareExecuteSql(sql, params, paramDefs);
        return doExecute((byte) 3);
    }

    private int executeSqlUpdate(SQLExpression sql, Parameter[] params, String paramDefs) throws SQLException {
        prepareExecuteSql(sql, params, paramDefs);
        return doExecuteUpdate((byte) 3);
    }

    private void prepareExecuteSql(SQLExpression sql, Parameter[] params, String paramDefs) throws SQLException {
        // sp_executesql is named by a length-prefixed string, whereas sp_prepare and sp_execute
        // are named by number.
        bufferAppendShort((short) "sp_executesql".length());
        bufferAppendString("sp_executesql");
        bufferAppendByte((byte) 0x00);    // statement flags
        bufferAppendByte((byte) 0x00);    // status flags
        // Without parameters only the SQL text is sent, and no definitions string.
        if (params.length > 0) {
            bufferAppendRPCString(sql.replaceParameterMarkers());
            bufferAppendRPCString(paramDefs);
            sendParamsByRPC(params, null);
        } else {
            bufferAppendRPCString(sql.toString());
        }
    }

    protected String buildParamTypeDefinitions() throws SQLException {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inOutParam.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("@P").append(i).append(' '); // Parameter variables are always prefixed by @P followed by their index
            switch (inOutParam[i].getType()) {
                case Types.BINARY:
                case Types.VARBINARY:
                    // Null values and values up to 8000 bytes declare varbinary(8000). Longer
                    // values declare varbinary(max).
                    sb.append("varbinary(").append(((inOutParam[i].isNull() || inOutParam[i].getValue().getLength() <= 8000) ? 8000 : "max")).append(")");
                    break;
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    sb.append("varbinary(max)");
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                    if (connection.isAsciiStringParameters()) {
                        sb.append("varchar(").append(((inOutParam[i].isNull() || inOutParam[i].getValue().getLength() <= 8000) ? 8000 : "max")).append(")");
                    } else {
                        // Unicode strings fit 4000 characters in the non-max form, half of the
                        // 8000 used for varchar.
                        sb.append("nvarchar(").append(((inOutParam[i].isNull() || inOutParam[i].getValue().getLength() <= 4000) ? 4000 : "max")).append(")");
                    }
                    break;
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    sb.append(connection.isAsciiStringParameters() ? "varchar(max)" : "nvarchar(max)");
                    break;
                case Types.NCHAR:
                case Types.NVARCHAR:
                    sb.append("nvarchar(").append(((inOutParam[i].isNull() || inOutParam[i].getValue().getLength() <= 4000) ? 4000 : "max")).append(")");
                    break;
                case Types.LONGNVARCHAR:
                case Types.NCLOB:
                    sb.append("nvarchar(max)");
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    sb.append("bit");
                    break;
                case Types.TINYINT:
                    sb.append("tinyint");
                    break;
                case Types.SMALLINT:
                    sb.append("smallint");
                    break;
                case Types.INTEGER:
                    sb.append("int");
                    break;
                case Types.BIGINT:
                    sb.append("bigint");
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    sb.append("float");
                    break;
                case Types.REAL:
                    sb.append("real");
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // The value's own precision and scale become the declaration. 12.345 declares
                    // decimal(5,3). 0.001 has precision 1 and scale 3, so it declares
                    // decimal(3,3). A null value declares decimal(38,4).
                    BigDecimal value = inOutParam[i].isNull() ? null : inOutParam[i].getValue().toBigDecimal();
                    // precision and scale of the value, defaults when the value is null
                    sb.append("decimal(").append(value != null ? (value.scale() > value.precision() && value.scale() <= 38 ? value.scale() : value.precision()) : 38).
                            append(",").append(value != null ? value.scale() : 4).append(")");
                    break;
                case Types.DATE:
                    // The date, time and datetimeoffset types are declared only above TDS 7.2.
                    // Older versions fall back to datetime.
                    sb.append(tdsVersion > TdsVersion.TDS_72 ? "date" : "datetime");
                    break;
                case Types.TIME:
                    sb.append(tdsVersion > TdsVersion.TDS_72 ? "time" : "datetime");
                    break;
                case Types.TIMESTAMP:
                    // datetime2 additionally requires the connection option.
                    sb.append(connection.useDateTime2() && tdsVersion > TdsVersion.TDS_72 ? "datetime2" : "datetime");
                    break;
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    sb.append(tdsVersion > TdsVersion.TDS_72 ? "datetimeoffset" : "datetime");
                    break;
                case Types.SQLXML:
                    sb.append("xml");
                    break;
                default:
                    // An unset parameter is an error. Any other type not listed is declared
                    // nvarchar(4000). Two parameters might give "@P0 int,@P1 nvarchar(4000)".
                    if (inOutParam[i].getType() == 999) { // parameter not assigned
                        throw new JSQLException("Value not set for parameter number " + (i + 1));
                    }
                    sb.append("nvarchar(4000)");
                    break;
            }
        }
        return sb.toString();
    }

    private void initParams(int n) {
        inOutParam = new Parameter[n];
        for (int i = 0; i < n; i++) {
            inOutParam[i] = new Parameter();
        }
    }

    private int[] processBatch() throws SQLException {
        int[] res = new int[this.batchParameters.size()];
        // An empty list yields an empty array without contacting the server.
        if (this.batchParameters.size() == 0) {
            return res;
        }
        // A SELECT cannot be batched. The batch is cleared and the counts in the exception are all
        // zero.
        if (sqlExpression.isSelect()) {
            clearBatch();
            throw new BatchUpdateException("SELECT not permitted in batch", res);
        }
        Arrays.fill(res, EXECUTE_FAILED);
        boolean bueCaught = false;
        BatchUpdateException batchException = null;
        // All parameter sets are written into one request, each as an sp_execute call followed by
        // a separator byte. The whole batch then needs a single round trip.
        for (Parameter[] batchParameter : this.batchParameters) {
            this.inOutParam = batchParameter;
            preparePreparedStatementHandle(true);
            buildPreparedHandleParams();
            bufferAppendByte((byte) -1); // batch separator
        }
        // The first result belongs to entry 0. The loop below reads one further result per
        // remaining entry, in the order the calls were written.
        doExecute((byte) 3);
        res[0] = this.updateCount == -1 ? EXECUTE_FAILED : this.updateCount;
        for (int i = 1; i < this.batchParameters.size(); i++) {
            try {
                getNextResult(true);
                res[i] = this.updateCount == -1 ? EXECUTE_FAILED : this.updateCount;
            } catch (SQLException e) {
                // Only the first failure is kept as the exception. The remaining results are still
                // consumed, and failed entries keep EXECUTE_FAILED.
                if (!bueCaught) {
                    bueCaught = true;
                    batchException = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), res);
                }
                getNextResult(true);
            }
        }
        if (bueCaught) {
            // BatchUpdateException keeps its own copy of the counts array, so it is rebuilt once
            // every entry has been read. The first copy was taken at the first failure, before
            // later counts were filled in.
            batchException = new BatchUpdateException(batchException.toString(), batchException.getSQLState(), batchException.getErrorCode(), res);
            clearBatch();
            throw batchException;
        }
        clearBatch();
        return res;

    }

    private void buildPreparedHandleParams() throws SQLException {
        // Encryption metadata must be attached to the parameters before they are serialized by
        // sendParamsByRPC.
        if (connection.isAlwaysEncryptedEnabled()) {
            buildParameterEncryptionMetadata();
        }
        bufferAppendShort((short) 0xffff);
        bufferAppendShort((short) 12);    // sp_execute
        bufferAppendByte((byte) 0x00);    // statement flags
        bufferAppendByte((byte) 0x00);    // status flags
        // The handle is sent as input. It must be non-zero, which preparePreparedStatementHandle
        // guarantees by throwing otherwise.
        bufferAppendRPCInt(this.prepHandle, false);       // prep handle, input
        sendParamsByRPC(this.inOutParam, null);
    }

    private void prepareCryptoMetadata() throws SQLException {
        // The map is created before the server call. If the call fails or returns nothing, it
        // stays non-null and empty, and buildParameterEncryptionMetadata will not query again.
        preparedCryptoMetadata = new HashMap<Integer, CryptoMetadata>();
        CallableStatement statement = null;
        ResultSet rs = null;
        try {
            // The server is asked which parameters are encrypted, using the same marker-replaced
            // text and the same declarations that preparing would send.
            statement = connection.prepareCall("{call sp_describe_parameter_encryption(?, ?)}");
            statement.setNString(1, sqlExpression.replaceParameterMarkers());
            statement.setNString(2, buildParamTypeDefinitions());
            rs = statement.executeQuery();

            if (null == rs) {
                return;
            }

            Map<Integer, CekTableEntry> cekList = new HashMap<Integer, CekTableEntry>();

            // The first result set describes encryption keys. Rows sharing an ordinal add further
            // encrypted values to the same key entry.
            while (rs.next()) {
                int currentOrdinal = rs.getInt("column_encryption_key_ordinal");
                CekTableEntry cekEntry;
                if (!cekList.containsKey(currentOrdinal)) {
                    cekEntry = new CekTableEntry();
                    cekList.put(currentOrdinal, cekEntry);
                } else {
                    cekEntry = cekList.get(currentOrdinal);
                }
                cekEntry.setDatabaseId(rs.getInt("database_id"));
                cekEntry.setCekId(rs.getInt("column_encryption_key_id"));
                cekEntry.setCekVersion(rs.getInt("column_encryption_key_version"));
                cekEntry.setCekMdVersion(rs.getBytes("column_encryption_key_metadata_version"));
                cekEntry.addKey(new EncryptionKey(rs.getBytes("column_encryption_key_encrypted_value"),
                        rs.getString("column_master_key_store_provider_name"),
                        rs.getString("column_master_key_path"),
                        rs.getString("column_encryption_key_encryption_algorithm_name")));
            }

            // The second result set, mapping parameters to keys, is required.
            if (!statement.getMoreResults()) {
                throw new JSQLException("The format of the resultset returned by sp_describe_parameter_encryption is invalid. One of the resultsets is missing."); // no more result
            }

            rs.close();
            rs = statement.getResultSet();

            while (rs.next()) {
                int cekOrdinal = rs.getInt("column_encryption_key_ordinal");
                String paramName = rs.getString(2);
                // Definitions name parameters @P0, @P1 and so on, so "@P2" parses to 2, which is
                // already the 0-based index into inOutParam.
                int parameterIndex = Integer.parseInt(paramName.replaceAll("@P", ""));
                CekTableEntry cekEntry = cekList.get(cekOrdinal);
                if (null != cekEntry && cekList.size() < cekOrdinal) {
                    throw new JSQLException("The referenced column encryption key ordinal is missing in the encryption metadata returned by sp_describe_parameter_encryption.");
                }
                EncryptionType encType = EncryptionType.of(rs.getByte("column_encryption_type"));
                // Plaintext parameters get no metadata, so they are sent unencrypted.
                if (encType != EncryptionType.PLAIN) {
                    CryptoMetadata cryptoMetadata = new CryptoMetadata(cekEntry,
                            rs.getByte("column_encryption_algorithm"),
                            encType,
                            rs.getByte("column_encryption_normalization_rule_version"));
                    // The column encryption key is decrypted before the metadata is cached for
                    // reuse by later executions.
                    SecurityUtility.decryptKey(cryptoMetadata, connection);
                    preparedCryptoMetadata.put(parameterIndex, cryptoMetadata);
                }
            }
        } finally {
            if (null != rs) {
                rs.close();
            }

            if (null != statement) {
                statement.close();
            }
        }
    }

    private void buildParameterEncryptionMetadata() throws SQLException {
        // Metadata is fetched once per statement and then reused, even if parameter types change
        // later.
        if (preparedCryptoMetadata == null) {
            prepareCryptoMetadata();
        }
        for (int i = 0; i < inOutParam.length; i++) {
            // The lookup uses the 0-based slot index, matching the @Pn numbering of the
            // definitions.
            CryptoMetadata cryptoMetadata = preparedCryptoMetadata.get(i);
            if (cryptoMetadata != null) {
                inOutParam[i].setCryptoMetadata(cryptoMetadata);
            }
        }
    }

    private ResultSet preExecuteMetaData() throws JSQLException {
        try {
            // Each call replaces internalStmt. Only the latest one is closed by close().
            internalStmt = connection.createInternalStatement();
            // FMTONLY returns column descriptions without rows. Markers become NULL, so no
            // parameter values are needed. The columns are then taken over by this statement.
            final ResultSet emptyResultSet = internalStmt.executeQuery("SET FMTONLY ON\n" + sqlExpression.replaceMarkersWithNull() + "\nSET FMTONLY OFF");
            //pass off columns
            this.columns = internalStmt.columns;
            ((JSQLResultSet) emptyResultSet).stmt = this;
            return emptyResultSet;
        } //wrap the SQLException in a JSQLException
        catch (final SQLException e) {
            throw new JSQLException("PreExecuteMetaData processing error.", e, this);
        }
    }

    private void checkIndex(int index) throws JSQLException {
        // A null array means close() has run.
        if (inOutParam == null) {
            throw new JSQLException("The statement is closed", this);
        }
        // Valid indexes are 1 to the marker count. A statement without markers rejects every
        // index.
        if (index < 1 || index > inOutParam.length) {
            throw new JSQLException("Invalid parameter index:" + index + " Valid range is 1 to " + inOutParam.length, SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
        }
    }
}
