/*
 * Implements a JDBC prepared statement on top of JSQLStatement. Setter calls record typed values
 * in the inOutParam array, one Parameter per ? marker, and each execute call either binds them to
 * a server-prepared handle or writes them as literals into the SQL text before sending. addBatch
 * queues copies of that array in batchParameters. executeBatch then sends the rows by bulk load,
 * iteratively, as one combined request against a handle prepared from the widest row values, or as
 * one callable execution per row. Parameter indexes are 1-based for callers and 0-based in
 * inOutParam, so the array must be sized by a constructor or initParams before any setter runs.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.bulk.InsertExpressionList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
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
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;

public class JSQLPreparedStatement extends JSQLStatement implements PreparedStatement {
   /**
    * 255 is the unsigned reading of the byte -1 that appendBatchDelimeter writes between rows of a
    * combined batch request.
    */
   private static final int BATCH_STATEMENT_DELIMITER = 255;

   /**
    * Holds the SQL after comment and boolean-literal rewriting but before LOB and escape
    * processing. executeBatch tests this text for INSERT and DEFAULT, and preExecuteMetaData runs
    * it, while execution itself uses userSQL.
    */
   private String sqlCommand;
   /**
    * Passed to getPreparedStatementHandle on every handle request. Both constructors start it as
    * true.
    */
   private boolean poolable;

   /**
    * Sizes the parameter array from the SQL without any connection settings, escape processing or
    * logging that the full constructor applies.
    */
   JSQLPreparedStatement(String sql) throws JSQLException {
      sql = ParameterUtils.replaceQuestionCharInComments(sql);
      int numberOfParams = ParameterUtils.countParameters(this.connection, sql);
      this.initParams(numberOfParams);
      this.poolable = true;
      this.sqlCommand = sql;
   }

   /**
    * Prepares the SQL in a fixed order: comment rewriting, optional boolean-literal translation,
    * LOB syntax, then JDBC escape syntax. The final text becomes userSQL, and its ? markers set
    * the parameter count.
    */
   JSQLPreparedStatement(JSQLConnection conn, DBComms dbCom, String sql, int nRSType, int nRSConcur,
          Charset charset, boolean lastUpdateCount, boolean booleanLiterals, boolean preExecuteMetaData,
          boolean iterativeBatching, int tdsVersion, boolean asciiPreparedParameters, boolean bCallable)
                  throws JSQLException {
      super(conn, dbCom, nRSType, nRSConcur, charset, lastUpdateCount, booleanLiterals, preExecuteMetaData,
              iterativeBatching, tdsVersion);
      this.asciiPreparedParameters = asciiPreparedParameters;
      this.poolable = true;
      // Runs before countParameters, so the count is taken on the rewritten text.
      sql = ParameterUtils.replaceQuestionCharInComments(sql);
      if (this.booleanLiterals)
         sql = translateBooleanLiteral(sql);
      // Captured before processLOBSyntax and processEscapeSyntax change the text, so sqlCommand
      // and userSQL can differ.
      this.sqlCommand = sql;
      this.initializeQuery();
      sql = processLOBSyntax(sql);
      boolean cursorFetch = false;
      boolean cursorOpen = false;
      // These two flags only decide whether a statement is logged; cursor fetch and open calls are
      // never logged here.
      if (sql.startsWith("{call sp_cursorfetch"))
         cursorFetch = true;

      if (sql.startsWith("{call sp_cursoropen"))
         cursorOpen = true;

      if (this.connection.isLogging() && !cursorFetch && !cursorOpen && !this.isServerSideCursor)
         this.connection.log("PreparedStatement::prepare stmt:" + sql);

      if (this.connection.isLogging() && !cursorOpen && !cursorFetch && this.isServerSideCursor)
         this.connection.log("PreparedStatement::prepare stmt:serverCursor:" + sql);

      // Every method that asks the connection for a prepared handle skips the request when
      // nStatementType is 2. Setting 1 here lets that request happen.
      this.nStatementType = 1;
      // Callable statements keep their brace syntax here; only plain prepared statements with a
      // '{' go through escape processing.
      if (sql.indexOf('{') >= 0 && !(this instanceof JSQLCallableStatement))
         sql = this.processEscapeSyntax(sql);

      this.userSQL = sql;
      // A callable statement returns before initParams, so inOutParam is left for the caller to
      // set up.
      if (bCallable) {
         return;
      }
      int numberOfParams = ParameterUtils.countParameters(this.connection, this.userSQL);
      this.initParams(numberOfParams);
   }

   /**
    * Dropping prepHandle as well makes the next execute or batch request a fresh handle rather
    * than reuse the one bound to the last batch.
    */
   public void clearBatch() throws JSQLException {
      this.batchParameters = null;
      this.prepHandle = null;
   }

   public synchronized int[] executeBatch() throws SQLException {
      // Bulk load applies only to INSERT text without DEFAULT, tested on sqlCommand. Each row is
      // reported as one updated row whatever the server did.
      if (this.useBulkLoad && isInsert(this.sqlCommand) && !isContainsDefault(this.sqlCommand)) {
         // A null batch yields an empty count array.
         int[] res = new int[this.batchParameters != null ? this.batchParameters.size() : 0];
         Arrays.fill(res, 1);

         try {
            InsertExpressionList expressionList = new InsertExpressionList(this.sqlCommand, this.batchParameters,
                    this, this.bulkMaxSize);
            this.produceBulk(expressionList);
            // The batch is cleared only on success; when the catch throws, the queued rows stay in
            // batchParameters.
            this.clearBatch();
            return res;
         } catch (Exception e) {
            if (ControlSwitches.bulkLoadDebug) {
               Util.log(e.getMessage());
            }
            throw new BatchUpdateException(e);
         }
      }

      // Iterative batching replaces everything below, including the null-batch check.
      if (this.iterativeBatching) {
         return executeBatchIterative();
      }
      if (this.batchParameters == null) {
         this.clearBatch();
         return new int[0];
      }
      int[] nRes = new int[this.batchParameters.size()];
      // Rows start with -3 so any row whose count is never read keeps that value.
      Arrays.fill(nRes, -3);
      JSQLPreparedStatement ps = null;
      JSQLCallableStatement cs = null;
      // Exactly one of ps and cs is set: callable statements take the row-by-row loop, all others
      // take the combined processBatch request.
      if (this instanceof JSQLCallableStatement) {
         cs = (JSQLCallableStatement)this;
      } else {
         ps = this;
      }

      if (ps != null) {
         try {
            nRes = ps.processBatch();
         } catch (SQLException exc) {
            // BatchUpdateException from processBatch already carries per-row counts, so it is
            // rethrown unchanged; other errors are reported through makeFromDriverError.
            if (exc instanceof BatchUpdateException)
               throw (BatchUpdateException)exc;

            JSQLException.makeFromDriverError(this.connection, this, exc.getMessage(), "", false);
         }
         return nRes;
      } else {
         // Each row's Parameter array becomes inOutParam and the callable statement runs once per
         // row.
         for (int i = 0; i < this.batchParameters.size(); ++i) {
            try {
               boolean bResult = false;
               if (cs != null) {
                  Parameter[] pa = (Parameter[])this.batchParameters.get(i);
                  this.inOutParam = pa;
                  bResult = cs.execute();
               }

               // A row that returns a result set ends the batch. For example, if row 2 returns
               // rows, the exception holds the counts of rows 0 and 1 only.
               if (bResult) {
                  int[] nNewRes = new int[i];
                  System.arraycopy(nRes, 0, nNewRes, 0, i);
                  this.clearBatch();
                  throw new BatchUpdateException("SELECT not permitted in batch", nNewRes);
               }

               nRes[i] = this.getUpdateCount();
               // An update count of -1 means no count was reported, and it is stored as -3 like an
               // unread row.
               if (nRes[i] == -1)
                  nRes[i] = -3;
            } catch (JSQLException e) {
               // On failure at row i, only the counts of rows before i are kept, and the batch is
               // cleared before throwing.
               int[] nNewRes = new int[i];
               System.arraycopy(nRes, 0, nNewRes, 0, i);
               this.clearBatch();
               throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), nNewRes);
            }
         }

         this.clearBatch();
         return nRes;
      }
   }
  
   public ResultSet executeQuery() throws JSQLException {
      this.CheckClosed();
      // Non-SELECT text turns off the server-side cursor on this statement for good. For example,
      // " update t set a=1" trims and lowercases to "update...", which does not start with
      // "select".
      String cursorCommand = this.userSQL != null ? this.userSQL.toLowerCase().trim() : null;
      if (cursorCommand != null && !cursorCommand.toLowerCase().startsWith("select"))
         this.isServerSideCursor = false;

      if (this.isServerSideCursor) {
         // The cursor path always sends parameters as literal text built in the character buffer,
         // never by handle.
         this.expandParamPlaceHolders();
         this.cursorOpen(this.cbufferToString());
         this.updateLOBMetaData();
         ((JSQLResultSet)this.resultSet).stmt = this;
         return this.resultSet;
      } else {
         this.prepHandle = null;
         // A handle is requested only when maxRows is 0. Any row limit forces the text path below,
         // where parameters are written as literals.
         if (this.maxRows == 0 && this.nStatementType != 2) {
            synchronized (this.connection) {
               this.prepHandle = this.connection.getPreparedStatementHandle(this.userSQL, this.inOutParam, this.poolable, false);
            }
         }

         // The handle path sends the handle plus typed parameters and passes 3 to doExecuteQuery;
         // the text path passes 1.
         if (this.prepHandle != null && this.maxRows <= 0) {
            this.buildPreparedHandleParams();
            ResultSet retRS = super.doExecuteQuery((byte)3);
            this.updateLOBMetaData();
            ((JSQLResultSet)retRS).stmt = this;
            return retRS;
         } else {
            this.expandParamPlaceHolders();
            ResultSet retRS = super.doExecuteQuery((byte)1);
            this.updateLOBMetaData();
            ((JSQLResultSet)retRS).stmt = this;
            return retRS;
         }
      }
   }

   /**
    * Unlike executeQuery, maxRows plays no part here: a handle is used whenever the connection
    * supplies one.
    */
   public int executeUpdate() throws JSQLException {
      this.CheckClosed();
      this.prepHandle = null;
      if (this.nStatementType != 2)
         synchronized (this.connection) {
            this.prepHandle = this.connection.getPreparedStatementHandle(this.userSQL, this.inOutParam, this.poolable, false);
         }
      if (this.prepHandle == null) {
         this.expandParamPlaceHolders();
         return super.doExecuteUpdate((byte) 1);
      } else {
         this.buildPreparedHandleParams();
         return super.doExecuteUpdate((byte) 3);
      }
   }

   public final void setNull(int parameterIndex, int sqlType) throws JSQLException {
      // setParam records the type and clears bNull first, and then the Parameter marks itself
      // null.
      this.setParam(parameterIndex, sqlType).setNull();
   }

   public void setBoolean(int parameterIndex, boolean x) throws SQLException {
      // Stored under java.sql.Types BIT (-7); paramTextVal writes it as 1 or 0.
      this.setParam(parameterIndex, -7).booleanValue = x;
   }

   public void setByte(int parameterIndex, byte x) throws SQLException {
      // Negative bytes are stored as their unsigned value: -1 becomes 255 and -128 becomes 128, so
      // intValue ranges from 0 to 255.
      this.setParam(parameterIndex, -6).intValue = x < 0 ? 256 + x : x;

   }

   public void setShort(int index, short x) throws SQLException {
      this.setParam(index, 5).intValue = x;
   }

   public void setInt(int parameterIndex, int x) throws JSQLException {
      this.setParam(parameterIndex, 4).intValue = x;
   }

   public void setLong(int parameterIndex, long x) throws SQLException {
      this.setParam(parameterIndex, -5).longValue = x;

   }

   public void setFloat(int parameterIndex, float x) throws SQLException {
      this.setParam(parameterIndex, 7).floatValue = x;
   }

   public boolean isPoolable() throws SQLException {
      return this.poolable;
   }

   public void setPoolable(boolean poolable) throws SQLException {
      this.poolable = poolable;
   }

   public void setDouble(int parameterIndex, double x) throws SQLException {
      this.setParam(parameterIndex, 6).doubleValue = x;
   }

   public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
      this.setParam(parameterIndex, 3).bigDecimalValue = x;
   }

   public boolean isWrapperFor(Class iface) throws SQLException {
      return false;
   }

   public void setString(int parameterIndex, String x) throws JSQLException {
      // A null string becomes a CHAR (1) null, not a VARCHAR null.
      if (x == null) {
         this.setNull(parameterIndex, 1);
      } else {
         Parameter p = this.setParam(parameterIndex, 1);
         p.strValue = x;
      }
   }

   public void setBytes(int parameterIndex, byte[] x) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, -2);
      } else {
         Parameter p = this.setParam(parameterIndex, -2);
         p.byteArrayValue = x;
      }
   }

   public void setDate(int parameterIndex, Date x) throws SQLException {
      this.setDate(parameterIndex, x, null);
   }

   public void setTime(int parameterIndex, Time x) throws SQLException {
      this.setTime(parameterIndex, x, null);
   }

   public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
      this.setTimestamp(parameterIndex, x, null);
   }

   public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
      this.setAsciiStream(parameterIndex, x, (long)length);
   }

   /**
    * The stream holds length bytes of UTF-8 text.
    */
   @Deprecated
   public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, -15);
      } else {
         try {
            // The length counts bytes, but the reader length passed on counts decoded characters.
            // For example, 6 bytes holding "héllo" decode to 5 characters, so 5 is passed.
            String text = new String(x.readNBytes(length), java.nio.charset.StandardCharsets.UTF_8);
            this.setNCharacterStream(parameterIndex, new java.io.StringReader(text), (long)text.length());
         } catch (IOException e) {
            JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
         }
      }
   }

   public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
      this.setBinaryStream(parameterIndex, x, (long)length);
   }

   /**
    * Each slot is reset in place through Parameter.clear. The array and its length stay, so
    * parameter indexes remain valid afterwards.
    */
   public final void clearParameters() throws SQLException {
      if (this.inOutParam == null) {
         return;
      } else {
         for (int i = 0; i < this.inOutParam.length; i++) {
            this.inOutParam[i].clear();
         }
      }
   }

   public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
      // Character target types (CHAR, VARCHAR, NCHAR, NVARCHAR, LONGVARCHAR, LONGNVARCHAR) skip
      // every check below and send x.toString() as a string.
      if (x == null) {
         this.setNull(parameterIndex, targetSqlType);
      } else if (targetSqlType != 1 && targetSqlType != 12 && targetSqlType != -15 && targetSqlType != -9
         && targetSqlType != -1 && targetSqlType != -16) {
         // A BigDecimal aimed at FLOAT, REAL or DOUBLE is sent as plain digits, so 1E+3 becomes
         // the string "1000" rather than a binary float.
         if (x instanceof BigDecimal && (targetSqlType == 6 || targetSqlType == 7 || targetSqlType == 8)) {
            this.setString(parameterIndex, ((BigDecimal) x).toPlainString());
         } else {
            // A Date cannot target TIME, and a Time cannot target DATE; both cases are reported
            // through makeFromDriverError.
            if (x instanceof Date && targetSqlType == 92) {
               JSQLException.makeFromDriverError(this.connection, this,
                       "Operand type clash: date is incompatible with time.", null, false);
            }

            if (x instanceof Time && targetSqlType == 91) {
               JSQLException.makeFromDriverError(this.connection, this,
                       "Operand type clash: time is incompatible with date.", null, false);
            }

            // A Timestamp aimed at DATE or TIME is narrowed by rebuilding a Date or Time from its
            // millisecond value.
            if (x instanceof Timestamp) {
               if (targetSqlType == 91) {
                  this.setDate(parameterIndex, new Date(((Timestamp) x).getTime()));
                  return;
               }

               if (targetSqlType == 92) {
                  this.setTime(parameterIndex, new Time(((Timestamp) x).getTime()));
                  return;
               }
            }

            // Any other case ignores targetSqlType and picks the type from the runtime class of x.
            this.setObject(parameterIndex, x);
         }
      } else {
         this.setString(parameterIndex, x.toString());
      }
   }

   public void setObject(int parameterIndex, Object x) throws SQLException {
      // The java.sql Timestamp, Date and Time checks must come before java.util.Date because all
      // three extend it. A null becomes a CHAR null, and unknown classes fall back to toString.
      if (x == null) {
         this.setNull(parameterIndex, 1);
      } else if (x instanceof String) {
         this.setString(parameterIndex, (String) x);
      } else if (x instanceof Integer) {
         this.setInt(parameterIndex, (Integer) x);
      } else if (x instanceof Timestamp) {
         this.setTimestamp(parameterIndex, (Timestamp) x);
      } else if (x instanceof Date) {
         this.setDate(parameterIndex, (Date) x);
      } else if (x instanceof Time) {
         this.setTime(parameterIndex, (Time) x);
      } else if (x instanceof java.util.Date) {
         this.setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
      } else if (x instanceof Float) {
         this.setFloat(parameterIndex, (Float) x);
      } else if (x instanceof BigDecimal) {
         this.setBigDecimal(parameterIndex, (BigDecimal) x);
      } else if (x instanceof byte[]) {
         this.setBytes(parameterIndex, (byte[]) x);
      } else if (x instanceof Byte) {
         this.setByte(parameterIndex, (Byte) x);
      } else if (x instanceof Long) {
         this.setLong(parameterIndex, (Long) x);
      } else if (x instanceof Double) {
         this.setDouble(parameterIndex, (Double) x);
      } else if (x instanceof Short) {
         this.setShort(parameterIndex, (Short) x);
      } else if (x instanceof Boolean) {
         this.setBoolean(parameterIndex, (Boolean) x);
      } else if (x instanceof InputStream) {
         this.setBinaryStream(parameterIndex, (InputStream) x);
      } else if (x instanceof Reader) {
         this.setCharacterStream(parameterIndex, (Reader) x);
      } else {
         this.setString(parameterIndex, x.toString());
      }
   }

   public boolean execute() throws JSQLException {
      this.CheckClosed();
      String cursorCommand = this.userSQL != null ? this.userSQL.toLowerCase().trim() : null;
      // With a server-side cursor, SELECT text goes through executeQuery and reports true; other
      // text is sent by handle or as text with no maxRows check.
      if (this.isServerSideCursor) {
         if (cursorCommand != null && !cursorCommand.startsWith("select")) {
            this.prepHandle = null;
            if (this.nStatementType != 2) {
               synchronized (this.connection) {
                  this.prepHandle = this.connection.getPreparedStatementHandle(this.userSQL, this.inOutParam, this.poolable, false);
               }
            }

            if (this.prepHandle == null) {
               this.expandParamPlaceHolders();
               return super.doExecute((byte) 1);
            } else {
               this.buildPreparedHandleParams();
               return super.doExecute((byte) 3);
            }
         } else {
            this.executeQuery();
            return true;
         }
      } else if (this.bRequestedGeneratedKeys && cursorCommand != null && !cursorCommand.startsWith("select")) {
         this.executeUpdate();
         return false;
      } else {
         this.prepHandle = null;
         // Unlike executeQuery, a JSQLNonFatalException from the handle request is swallowed here
         // and the text path is used instead.
         if (this.maxRows == 0 && this.nStatementType != 2) {
            try {
               synchronized (this.connection) {
                  this.prepHandle = this.connection.getPreparedStatementHandle(this.userSQL, this.inOutParam, this.poolable, false);
               }
            } catch (JSQLNonFatalException e) {
               this.prepHandle = null;
            }
         }

         if (this.prepHandle != null && this.maxRows <= 0) {
            this.buildPreparedHandleParams();
            return super.doExecute((byte) 3);
         } else {
            this.expandParamPlaceHolders();
            return super.doExecute((byte) 1);
         }
      }
   }

   /**
    * Requires inOutParam to be set. Each queued row holds Parameter.copy() results rather than the
    * live slots, which later setter calls keep writing into.
    */
   public final synchronized void addBatch() throws JSQLException {
      if (this.batchParameters == null) {
         this.batchParameters = new ArrayList();
      }

      Parameter[] pa = new Parameter[this.inOutParam.length];

      for (int i = 0; i < pa.length; ++i) {
         pa[i] = this.inOutParam[i].copy();
      }

      this.batchParameters.add(pa);
   }

   public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
      this.setCharacterStream(parameterIndex, reader, (long)length);
   }

   public void setRef(int parameterIndex, Ref x) throws SQLException {
      NotImplemented();
   }

   public void setBlob(int parameterIndex, Blob x) throws SQLException {
      // A non-null Blob is passed on as its binary stream with its reported length.
      if (x == null) {
         this.setNull(parameterIndex, 2004);
      } else {
         this.setBlob(parameterIndex, x.getBinaryStream(), x.length());
      }
   }

   public void setClob(int parameterIndex, Clob x) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, 2005);
      } else {
         this.setClob(parameterIndex, x.getCharacterStream(), x.length());
      }
   }

   public void setArray(int parameterIndex, Array x) throws SQLException {
      NotImplemented();
   }

   public final ResultSetMetaData getMetaData() throws SQLException {
      // Before any execution there is no result set, so the column layout comes from a format-only
      // run of sqlCommand.
      if (this.resultSet == null) {
         try {
            return this.preExecuteMetaData().getMetaData();
         } catch (Exception exc) {
            JSQLException.makeFromDriverError(this.connection, this, exc.getMessage(), null, false);
         }
      }

      return ((JSQLResultSet)this.resultSet).getMetaData();
   }

   public final void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, 91);
      } else {
         // Stored under java.sql.Types DATE (91). The Calendar is kept with the value inside
         // DateAndTime and may be null.
         this.setParam(parameterIndex, 91).dateAndTimeValue = new DateAndTime(x, cal);
      }
   }

   public final void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, 92);
      } else {
         // The connection's useTimeAsSQLDateTime setting is passed to DateAndTime alongside the
         // time and Calendar.
         this.setParam(parameterIndex, 92).dateAndTimeValue = new DateAndTime(x, cal, this.connection.useTimeAsSQLDateTime());
      }
   }

   public final void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, 93);
      } else {
         this.setParam(parameterIndex, 93).dateAndTimeValue = new DateAndTime(x, cal);
      }
   }

   /**
    * The type name is ignored; only sqlType is recorded.
    */
   public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
      this.setNull(paramIndex, sqlType);
   }

   public void setURL(int parameterIndex, URL x) throws SQLException {
      throw Util.notSupportedBySQLServer("setURL");
   }

   public ParameterMetaData getParameterMetaData() throws SQLException {
      // Built from userSQL, the text after LOB and escape processing.
      return new JSQLParameterMetaData(this, this.userSQL);
   }

   public void setRowId(int parameterIndex, RowId x) throws SQLException {
      throw Util.notSupportedBySQLServer("setRowId");
   }

   public void setNString(int parameterIndex, String value) throws SQLException {
      if (value == null) {
         this.setNull(parameterIndex, -15);
      } else {
         Parameter p = this.setParam(parameterIndex, -15);
         p.strValue = value;
      }

   }

   public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
      this.setNCharacterStream(parameterIndex, reader, length, false);
   }

   public void setNClob(int parameterIndex, NClob x) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, 2011);
      } else {
         this.setNClob(parameterIndex, x.getCharacterStream(), x.length());
      }
   }

   public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
      this.setClob(parameterIndex, reader, length, false);
   }

   public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
      this.setBlob(parameterIndex, inputStream, length, false);
   }

   public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
      this.setNClob(parameterIndex, reader, length, false);
   }

   public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
      // The XML text is sent as an NCHAR string parameter.
      String str = xmlObject.getString();
      this.setNString(parameterIndex, str);
   }

   public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
      // The scale or length argument is ignored.
      this.setObject(parameterIndex, x, targetSqlType);
   }

   public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
      this.setAsciiStream(parameterIndex, x, length, false);
   }

   public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
      this.setBinaryStream(parameterIndex, x, length, false);
   }

   public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
      this.setCharacterStream(parameterIndex, reader, length, false);
   }

   public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
      // Setters without a length pass -2 together with unknownLength true, so paramTextVal reads
      // these streams to their end.
      this.setAsciiStream(parameterIndex, x, -2L, true);
   }

   public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
      this.setBinaryStream(parameterIndex, x, -2L, true);
   }

   public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
      this.setCharacterStream(parameterIndex, reader, -2L, true);
   }

   public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
      this.setNCharacterStream(parameterIndex, reader, -2L, true);
   }

   public void setClob(int parameterIndex, Reader reader) throws SQLException {
      this.setClob(parameterIndex, reader, -2L, true);
   }

   public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
      this.setBlob(parameterIndex, inputStream, -2L, true);
   }

   public void setNClob(int parameterIndex, Reader reader) throws SQLException {
      this.setNClob(parameterIndex, reader, -2L, true);
   }

   public Object unwrap(Class iface) throws SQLException {
      // isWrapperFor as written here returns false, so unwrap throws for any interface.
      if (this.isWrapperFor(iface)) {
         return this;
      } else {
         throw new SQLException("com.zallevia.jsql.JSQLPreparedStatement is not a Wrapper for " + iface.toString());
      }
   }

   final void cloneParameters(JSQLPreparedStatement fromStmt) {
      // Both statements then share the same Parameter objects, so a setter on either one changes
      // the other.
      this.inOutParam = fromStmt.inOutParam;
   }

   final void initParams(int n) {
      // Every slot gets a fresh Parameter, so setParam never finds a null entry in an initialized
      // array.
      this.inOutParam = new Parameter[n];

      for (int i = 0; i < n; ++i) {
         this.inOutParam[i] = new Parameter();
      }

   }

   final void appendBatchDelimeter() {
      // The byte -1 separates consecutive rows of a combined batch request built by processBatch.
      this.bufferAppendByte((byte) -1);
   }

   private void setAsciiStream(int parameterIndex, InputStream x, long length, boolean unknownLength) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, -1);
      } else {
         // The ASCII stream is decoded with the statement's charset and stored as a LONGVARCHAR
         // character stream.
         this.setCharacterStream(parameterIndex, new InputStreamReader(x, charset), length, unknownLength);
      }
   }

   private void setBinaryStream(int parameterIndex, InputStream x, long length, boolean unknownLength) throws SQLException {
      if (x == null) {
         this.setNull(parameterIndex, -4);
      } else {
         // Stored under LONGVARBINARY (-4). The stream is read only when the parameter is expanded
         // to text in paramTextVal.
         Parameter p = this.setParam(parameterIndex, -4);
         p.inputStreamReference = x;
         p.setInputStreamLength(length, unknownLength);
      }
   }

   private void setBlob(int parameterIndex, InputStream inputStream, long length, boolean unknownLength) throws SQLException {
      if (inputStream == null) {
         this.setNull(parameterIndex, 2004);
      } else {
         try {
            // Errors from setParam, such as a bad index, are caught and reported again through
            // makeFromDriverError.
            Parameter p = this.setParam(parameterIndex, 2004);
            p.inputStreamReference = inputStream;
            p.setInputStreamLength(length, unknownLength);
         } catch (SQLException e) {
            JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
         }
      }
   }

   private void setCharacterStream(int parameterIndex, Reader reader, long length, boolean unknownLength) throws SQLException {
      if (reader == null) {
         this.setNull(parameterIndex, -1);
      } else {
         Parameter p = this.setParam(parameterIndex, -1);
         p.inputReaderReference = reader;
         p.setInputStreamLength(length, unknownLength);
      }
   }

   private void setClob(int parameterIndex, Reader reader, long length, boolean unknownLength) throws SQLException {
      if (reader == null) {
         this.setNull(parameterIndex, 2005);
      } else {
         Parameter p = this.setParam(parameterIndex, 2005);
         p.inputReaderReference = reader;
         p.setInputStreamLength(length, unknownLength);
      }
   }

   private void setNCharacterStream(int parameterIndex, Reader reader, long length, boolean unknownLength) throws SQLException {
      if (reader == null) {
         this.setNull(parameterIndex, -16);
      } else {
         Parameter p = this.setParam(parameterIndex, -16);
         p.inputReaderReference = reader;
         p.setInputStreamLength(length, unknownLength);
      }
   }

   private void setNClob(int parameterIndex, Reader reader, long length, boolean unknownLength) throws SQLException {
      if (reader == null) {
         this.setNull(parameterIndex, 2011);
      } else {
         try {
            Parameter p = this.setParam(parameterIndex, 2011);
            p.inputReaderReference = reader;
            p.setInputStreamLength(length, unknownLength);
         } catch (SQLException e) {
            JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
         }
      }
   }

   private void expandParamPlaceHolders() throws JSQLException {
      // The first loop checks that every parameter is set and numbers the output parameters; the
      // second part writes the SQL text with values in place of each ? into the character buffer.
      int nParams = this.inOutParam.length;
      int nOutParams = 0;
      boolean bRetValueSyntax = false;

      int i;
      Parameter p;
      for (i = 0; i < nParams; ++i) {
         p = this.inOutParam[i];
         // Type 999 marks a slot that was never set. It is accepted only for a callable statement
         // using return-value syntax; otherwise error 07009 is reported.
         if (p.nType == 999) {
            if (this instanceof JSQLCallableStatement) {
               JSQLCallableStatement s = (JSQLCallableStatement)this;
               if (s.bReturnValueSyntax) {
                  bRetValueSyntax = true;
               }
            }

            if (!bRetValueSyntax) {
               JSQLException.makeFromDriverError(this.connection, this, "Parameter " + (i + 1) + " not set or registered for output", "07009", false);
            }
         }

         if (p.bOut) {
            // Output parameters get consecutive nOutIndex values in order. For example, if slots 0
            // and 2 are output, they get 0 and 1.
            p.nOutIndex = nOutParams;
            ++nOutParams;
         }
      }

      // Without output parameters or any quote in the text, every ? can be replaced directly by a
      // single character scan.
      if (nOutParams == 0 && this.userSQL.indexOf('\'') < 0) {
         this.expandParamsOptimized();
      } else {
         if (this.userSQL == null) {
            JSQLException.makeFromDriverError(this.connection, this, "PreparedStatement.expandParamPlaceHolders", null, true);
         }

         // Quote and ? come back as their own tokens, so each token is a single delimiter or a run
         // of other text.
         StringTokenizer st = new StringTokenizer(this.userSQL, "'?", true);
         int normal = 1;
         int inString = 2;
         int inEscape = 3;
         int state = normal;
         int nParam = 0;
         // With return-value syntax the first slot is skipped, so the first ? takes the second
         // parameter.
         if (bRetValueSyntax) {
            ++nParam;
         }

         while (st.hasMoreTokens()) {
            String current = st.nextToken();
            switch (state) {
               case 1:
                  // Outside a quoted literal, a ? is replaced by the next parameter's text and a
                  // quote opens a literal.
                  if (current.charAt(0) == '?') {
                     this.paramTextVal(this.inOutParam[nParam], nParam);
                     ++nParam;
                     break;
                  } else if (current.charAt(0) == '\'') {
                     state = inString;
                     this.cbufferAppendString(current);
                     break;
                  } else {
                     this.cbufferAppendString(current);
                     break;
                  }
               case 2:
                  // Inside a literal, a ? is copied unchanged. For example, "select 'a?b', ? from
                  // t" keeps 'a?b' and replaces only the second ?.
                  if (current.charAt(0) == '\'') {
                     state = normal;
                     this.cbufferAppendString(current);
                  } else if (current.charAt(0) == '\'') {
                     state = inEscape;
                  } else {
                     this.cbufferAppendString(current);
                  }
                  break;
               case 3:
                  state = inString;
                  break;
               default:
                  JSQLException.makeFromDriverError(this.connection, this, "PreparedStatement.ExpandSQL error " + state + " " + this.userSQL, null, true);
            }
         }

      }
   }

   private byte[] readStreamToEnd(InputStream in) throws JSQLException {
      try {
         // On failure the error is reported and null is returned.
         return in.readAllBytes();
      } catch (IOException e) {
         JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
         return null;
      }
   }

   private char[] readCharsToEnd(Parameter p) throws JSQLException {
      // Used for a text parameter without a declared length; a Reader is drained fully into a
      // StringWriter.
      if (p.inputReaderReference == null) {
         // one char per byte, as the sized read below takes them
         return new String(this.readStreamToEnd(p.inputStreamReference), java.nio.charset.StandardCharsets.ISO_8859_1).toCharArray();
      }
      StringWriter w = new StringWriter();
      try {
         p.inputReaderReference.transferTo(w);
      } catch (IOException e) {
         JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
      }
      return w.toString().toCharArray();
   }

   private void expandParamsOptimized() throws JSQLException {
      // Every ? is taken as a marker here. Callers reach this only when the text holds no quote,
      // so no ? can sit inside a literal.
      int l = this.userSQL.length();
      int nParam = 0;

      for(int i = 0; i < l; ++i) {
         char c = this.userSQL.charAt(i);
         if (c != '?') {
            this.cbufferAppendChar(c);
         } else {
            this.paramTextVal(this.inOutParam[nParam], nParam);
            ++nParam;
         }
      }

   }

   /**
    * Picks, for one parameter column, a value at least as large as the value in any batch row, so
    * the handle prepared from it can take every row. Rows too short for parIndex are skipped; the
    * result is null if no row has the column.
    */
   private Parameter getMaxParameter(int parIndex) {
      int iBatch = 0;
      int maxLengthParam = 0;
      int maxDecPrecision = 0;
      int maxDecScale = 0;
      BigDecimal floatPart = BigDecimal.ZERO;
      Parameter res = null;

      for(int i = 0; i < this.batchParameters.size(); ++i) {
         Parameter[] params = (Parameter[])this.batchParameters.get(i);
         if (parIndex >= 0 && parIndex < params.length) {
            Parameter p = params[parIndex];
            if (res == null) {
               res = p.copy();
            }
            // A decimal value replaces an earlier non-decimal or null-decimal choice, so decimals
            // win within the column.
            if (p.nType == 3 && p.bigDecimalValue != null) {
               if (res.bigDecimalValue == null) {
                  res = p.copy();
               }
               // Counts integer digits. For example, 123.45 has precision 5 and scale 2, giving 3.
               int precision = p.bigDecimalValue.precision() - p.bigDecimalValue.scale();
               if (precision > maxDecPrecision) {
                  maxDecPrecision = precision;
                  iBatch = i;
                  res = p.copy();
                  // The absolute value of the widest row gets the largest fractional part seen so
                  // far added, so both the integer and fractional widths are covered.
                  res.bigDecimalValue = p.bigDecimalValue.abs().add(floatPart);
               }

               // For example, with rows 123.4 then 5.678, the first sets the integer width and
               // fraction, and the second adds its fraction (about 0.678) to give about 124.078.
               if (p.bigDecimalValue.scale() > maxDecScale) {
                  maxDecScale = p.bigDecimalValue.scale();
                  BigDecimal absValue = p.bigDecimalValue.abs();
                  // The fraction is taken through double arithmetic as the absolute value minus
                  // its whole part.
                  floatPart = new BigDecimal(absValue.doubleValue() - absValue.longValue());
                  if (iBatch != i) {
                     res.bigDecimalValue = res.bigDecimalValue.add(floatPart);
                  }
               }
            } else {
               // For other types the longest value by Parameter.length() is chosen, with ties
               // keeping the earlier row.
               int length = params[parIndex].length();
               if (length > maxLengthParam) {
                  maxLengthParam = length;
                  iBatch = i;
                  res = p.copy();
               }
            }
         }
      }

      return res;
   }

   private int[] processBatch() throws SQLException {
      // An empty batch returns an empty array without contacting the server.
      int[] res = new int[this.batchParameters.size()];
      if (this.batchParameters.size() == 0) {
         return res;
      } else if (isSelect(this.userSQL)) {
         this.clearBatch();
         throw new BatchUpdateException("SELECT not permitted in batch", res);
      } else {
         Arrays.fill(res, -3);
         Parameter[] params = (Parameter[])this.batchParameters.get(0);
         this.inOutParam = new Parameter[params.length];

         // The handle is prepared with the widest value of each column, taken from all rows, so
         // every row's values fit the declared parameter types.
         for(int c = 0; c < params.length; ++c) {
            this.inOutParam[c] = this.getMaxParameter(c).copy();
         }

         boolean bueCaught = false;
         synchronized (this.connection) {
            // The final true marks this handle request as one for a batch.
            this.prepHandle = this.connection.getPreparedStatementHandle(this.userSQL, this.inOutParam, this.poolable, true);
         }

         if (this.prepHandle == null) {
            JSQLException.makeFromDriverError(this.connection, this, "No prepared handle for batched statement", null, true);
         }

         BatchUpdateException batchException = null;
         if (this.prepHandle != null) {
            // All rows go into one request: each writes the handle header and its parameters,
            // followed by the delimiter byte.
            for(int i = 0; i < this.batchParameters.size(); ++i) {
               Parameter[] batchParams = (Parameter[])this.batchParameters.get(i);
               this.inOutParam = batchParams;
               this.buildPreparedHandleParams();
               this.appendBatchDelimeter();
            }

            try {
               // The first row's result comes back from doExecute; the rows after it are read one
               // by one with getNextResult.
               super.doExecute((byte)3);
               res[0] = this.updateCount;
               if (res[0] == -1) {
                  res[0] = -3;
               }
            } catch (SQLException exc) {
               bueCaught = true;
               batchException = new BatchUpdateException(exc.toString(), exc.getSQLState(), exc.getErrorCode(), res);
            }

            // Counts are stored in row order, with -1 stored as -3.
            for(int i = 1; i < this.batchParameters.size(); ++i) {
               try {
                  this.getNextResult();
                  res[i] = this.updateCount;
                  if (res[i] == -1) {
                     res[i] = -3;
                  }
               } catch (SQLException exc) {
                  // Only the first failure is kept. The loop goes on so the remaining results are
                  // still read from the connection; the failed row's own result ended with its error.
                  if (!bueCaught) {
                     bueCaught = true;
                     batchException = new BatchUpdateException(exc.toString(), exc.getSQLState(), exc.getErrorCode(), res);
                  }
               }
            }
         }

         if (bueCaught) {
            // BatchUpdateException copies the counts array when built, so it is rebuilt here to
            // carry the counts read after the first failure.
            batchException = new BatchUpdateException(batchException.toString(), batchException.getSQLState(), batchException.getErrorCode(), res);
            this.clearBatch();
            throw batchException;
         } else {
            this.clearBatch();
            return res;
         }
      }
   }

   private boolean buildPreparedHandleParams() throws JSQLException {
      // Writes a fixed header of two shorts and two zero bytes, then the server-issued handle as
      // an RPC integer, then the current inOutParam values through sendParamsByRPC.
      this.bufferAppendShort((short)-1);
      this.bufferAppendShort((short)12);
      this.bufferAppendByte((byte)0);
      this.bufferAppendByte((byte)0);
      this.bufferAppendRPCInt(null, this.prepHandle.databaseIssuedHandle, false, false);
      return this.sendParamsByRPC(this.inOutParam, null, false);
   }

   private ResultSet preExecuteMetaData() throws JSQLException {
      // Runs sqlCommand after syntax translation and replaceMarkerWithNull, so the text can run
      // without bound values.
      String fmtSQL = this.translateSQLSyntax(sqlCommand);
      ResultSet emptyResultSet = null;
      JSQLStatement stmt = null;
      try {
         fmtSQL = replaceMarkerWithNull(fmtSQL);
         stmt = (JSQLStatement) this.connection.createInternalStatement();
         // SET FMTONLY ON makes the server return column descriptions without running the
         // statement's data changes or returning rows.
         emptyResultSet = stmt.executeQuery("set fmtonly on " + fmtSQL + " set fmtonly off");
         // The column descriptions are copied from the internal statement before it is closed, and
         // the empty result set is pointed at this statement.
         this.columns = stmt.columns;
         ((JSQLResultSet) emptyResultSet).stmt = this;
         stmt.close();
      } catch (SQLException sqle) {
         if (stmt != null) {
            try {
               stmt.close();
            } catch (SQLException e) {
            }
         }
         JSQLException.makeFromDriverError(this.connection, this, "PreExecuteMetaData processing error." + sqle.getMessage(), null, true);
      }
      return emptyResultSet;
   }

   /**
    * Callers pass 1-based indexes. For example, index 1 maps to slot 0, and index 0 or anything
    * above the slot count is reported with SQLState 07009.
    */
   private Parameter setParam(int index, int jdbcType) throws JSQLException {
      if (this.inOutParam == null) {
         JSQLException.makeFromDriverError(this.connection, this, "The statement is closed", null, false);
      }

      if (--index < 0 || index >= this.inOutParam.length) {
         JSQLException.makeFromDriverError(this.connection, this, "Invalid parameter index:" + (index + 1) + " Valid range is 1 to " + this.inOutParam.length, "07009", false);
      }
      Parameter p = this.inOutParam[index];
      // The type is overwritten on every call and bNull is cleared, so a setter after setNull
      // makes the slot non-null again.
      p.nType = jdbcType;
      p.bNull = false;
      return p;
   }

   private void paramTextVal(Parameter p, int paramNo) throws JSQLException {
      // Writes one parameter as SQL literal text into the character buffer. Types that hold no
      // value write the word null.
      switch(p.nType) {
      case -7:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else if (p.booleanValue) {
            this.cbufferAppendChar('1');
         } else {
            this.cbufferAppendChar('0');
         }
         break;
      // TINYINT, INTEGER and SMALLINT share intValue and are written as decimal integers.
      case -6:
      case 4:
      case 5:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            this.cbufferAppendString(Integer.valueOf(p.intValue).toString());
         }
         break;
      case -5:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            this.cbufferAppendString(Long.valueOf(p.longValue).toString());
         }
         break;
      // BLOB and LONGVARBINARY streams are read into byteArrayValue and then fall through to the
      // BINARY case, which writes the hex literal.
      case 2004:
      case -4: {
         if (p.inputStreamReference == null) {
            this.cbufferAppendString("null");
            return;
         }

         // A positive declared length sizes the buffer. The loop keeps reading until that many
         // bytes are filled. Without one, the stream is read to its end.
         p.byteArrayValue = p.getInputStreamLength() > 0L ? new byte[(int)p.getInputStreamLength()] : this.readStreamToEnd(p.inputStreamReference);
         int nRead = 0;

         while(p.getInputStreamLength() > 0L && nRead < p.byteArrayValue.length) {
            try {
               nRead += p.inputStreamReference.read(p.byteArrayValue, nRead, p.byteArrayValue.length - nRead);
               if (nRead < 0) {
                  JSQLException.makeFromDriverError(this.connection, this, "Premature end of binary stream, specified length was:" + p.byteArrayValue.length,
                          null, false);
               }
            } catch (IOException e) {
               JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
            }
         }
      }
      // the bytes read from the stream are written as a binary literal below
      case -2:
         // A null array, including one left by a failed read to end, is written as null.
         if (p.byteArrayValue == null) {
            this.cbufferAppendString("null");
         } else {
            byte[] b = p.byteArrayValue;
            int l = b.length;
            // Two characters per byte plus room for the 0x prefix. For example, 3 bytes need 6
            // characters, so 22 are ensured.
            int nCapacity = 2 * l + 16;
            this.cbufferEnsureCapacity(nCapacity);
            this.cbufferAppendString("0x");
            int i = 0;
            char[] hh = ParameterUtils.hex;

            for(i = 0; i < l; ++i) {
               byte bb = b[i];
               // Each byte becomes two characters taken from ParameterUtils.hex, indexed first by
               // its high four bits and then by its low four bits, written straight into
               // charDataBuffer.
               this.charDataBuffer[this.nCharIndex++] = hh[(bb & 240) >> 4];
               this.charDataBuffer[this.nCharIndex++] = hh[bb & 15];
            }
         }
         break;
      case -16:
      case 2005:
      case 2011:
      // LONGNVARCHAR, CLOB, NCLOB and LONGVARCHAR values are read into strValue and then fall
      // through to the string literal case.
      case -1: {
         if (p.inputReaderReference == null && p.inputStreamReference == null) {
            this.cbufferAppendString("null");
            return;
         }

         // A positive declared length allocates that many characters. Otherwise everything is read
         // at once through readCharsToEnd, leaving the two loops below skipped.
         char[] c = p.getInputStreamLength() > 0L ? new char[(int)p.getInputStreamLength()] : this.readCharsToEnd(p);
         if (p.inputReaderReference != null && p.getInputStreamLength() > 0L) {
            int nRead = 0;

            while(nRead < c.length) {
               try {
                  nRead += p.inputReaderReference.read(c, nRead, c.length - nRead);
                  if (nRead < 0) {
                     JSQLException.makeFromDriverError(this.connection, this, "Premature end of character stream, specified length was:" + c.length, null, false);
                  }
               } catch (IOException e) {
                  JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
               }
            }
         } else if (p.getInputStreamLength() > 0L) {
            // With a byte stream and a declared length, each byte read becomes one character.
            for (int i = 0; i < c.length; ++i) {
               try {
                  c[i] = (char) p.inputStreamReference.read();
               } catch (IOException e) {
                  JSQLException.makeFromDriverError(this.connection, this, e.toString(), null, false);
               }
            }
         }

         p.strValue = new String(c);
      }
      // the characters read from the stream are written as a string literal below
      case -15:
      case 1:
      case 12:
         if (p.strValue == null) {
            this.cbufferAppendString("null");
         } else {
            // Literals get the N prefix unless asciiPreparedParameters is set.
            if (!asciiPreparedParameters) {
               cbufferAppendChar('N');
            }
            String sVal = p.strValue;
            this.cbufferAppendChar('\'');
            // Text without a quote is written as is; otherwise it goes through
            // ParameterUtils.insertQuotes first.
            int pos = sVal.indexOf('\'');
            if (pos < 0) {
               this.cbufferAppendString(sVal);
            } else {
               this.cbufferAppendString(ParameterUtils.insertQuotes(sVal));
            }
            this.cbufferAppendChar('\'');
         }
         break;
      case 3:
         if (p.bigDecimalValue == null) {
            this.cbufferAppendString("null");
         } else {
            try {
               // The value is wrapped in JSQLBigDecimal with the limit 38, and that object's text
               // is written.
               JSQLBigDecimal constrainedBD = new JSQLBigDecimal(p.bigDecimalValue, 38);
               this.cbufferAppendString(constrainedBD.toString());
            } catch (SQLException e) {
               JSQLException.makeFromDriverError(this.connection, this, e.getMessage(), null, false);
            }
         }
         break;
      // FLOAT and DOUBLE share doubleValue; REAL below uses floatValue.
      case 6:
      case 8:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            this.cbufferAppendString(Double.toString(p.doubleValue));
         }
         break;
      case 7:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            this.cbufferAppendString(Float.toString(p.floatValue));
         }
         break;
      case 91:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            // Characters 0 to 3, 5 to 6 and 8 to 9 of the DateAndTime text are joined, dropping
            // positions 4 and 7, so text laid out as yyyy-mm-dd... is written as 'yyyymmdd'.
            this.cbufferAppendChar('\'');
            String s = p.dateAndTimeValue.toString();
            this.cbufferAppendString(s.substring(0, 4));
            this.cbufferAppendString(s.substring(5, 7));
            this.cbufferAppendString(s.substring(8, 10));
            this.cbufferAppendChar('\'');
         }
         break;
      case 92:
         if (p.bNull) {
            this.cbufferAppendString("null");
         } else {
            // Everything from position 11 of the DateAndTime text is written after a leading space
            // inside the quotes.
            String s = p.dateAndTimeValue.toString();
            this.cbufferAppendChar('\'');
            this.cbufferAppendChar(' ');
            this.cbufferAppendString(s.substring(11, s.length()));
            this.cbufferAppendChar('\'');
         }
         break;
      case 93: {
         if (p.bNull) {
            this.cbufferAppendString("null");
            return;
         }

         // Combines the date digits from the DATE case and the text from position 11 on, separated
         // by a space.
         String s = p.dateAndTimeValue.toString();
         this.cbufferAppendChar('\'');
         this.cbufferAppendString(s.substring(0, 4));
         this.cbufferAppendString(s.substring(5, 7));
         this.cbufferAppendString(s.substring(8, 10));
         this.cbufferAppendChar(' ');
         this.cbufferAppendString(s.substring(11, s.length()));
         this.cbufferAppendChar('\'');
         break;
      }
      default: {
         // Any other type code, including an unset slot's 999, is reported with the 0-based
         // parameter number.
         String s = "Cannot expand parameter to text, parameter type:" + p.nType + ", 0 based param num:" + paramNo;
         JSQLException.makeFromDriverError(this.connection, this, s, null, true);
         break;
      }
      }

   }
}
