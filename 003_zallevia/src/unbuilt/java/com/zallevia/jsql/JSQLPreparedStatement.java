/*
 * Implements a JDBC prepared statement on top of the driver's base statement. Each setter records
 * a typed value in one slot of the inOutParam array through setParam. Each execute call then takes
 * one of two routes. The first asks the connection for a prepared handle and sends an sp_execute
 * RPC that carries that handle and the parameter values. The second writes the SQL text with every
 * marker replaced by its literal value. A failed RPC build forces a single re-prepare. addBatch
 * snapshots the parameter slots into batchParameters, and executeBatch later sends them either in
 * one request or one call at a time.
 */
package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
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
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JSQLPreparedStatement extends JSQLStatement
		implements PreparedStatement {
	/**
	 * Byte that processBatch writes between two consecutive sp_execute calls, so that several
	 * parameter rows travel in one request; no delimiter follows the last row.
	 */
	protected final static int BATCH_STATEMENT_DELIMITER = 0x80;
	/**
	 * SQL after boolean-literal translation but before LOB and escape rewriting;
	 * preExecuteMetaData starts from this text rather than from userSQL.
	 */
	private String sqlCommand;
        /**
         * Passed on every getPreparedStatementHandle call; both constructors start it at true.
         */
        private boolean poolable;
	
     /**
      * Only sizes the parameter slots from the markers counted in sql and sets poolable; it stores
      * neither the SQL text nor any connection settings.
      */
     public
     JSQLPreparedStatement(String sql)
         throws JSQLException
     {
         int numberOfParams = ParameterUtils.countParameters (connection,sql);
         initParams(numberOfParams);
         poolable = true;
     }

	
	public 
	JSQLPreparedStatement(JSQLConnection conn, DBComms dbCom,
						  String sql, int nRSType, int nRSConcur,
						  String sCodepage, boolean lastUpdateCount,
						  boolean booleanLiterals, boolean preExecuteMetaData,
						  boolean iterativeBatching, int tdsVersion,
						  boolean asciiPreparedParameters, boolean bCallable)
		throws JSQLException
	{
		// The base constructor must run first, because booleanLiterals and connection, read below,
		// are fields it fills in.
		super(conn, dbCom, nRSType, nRSConcur, sCodepage, lastUpdateCount,
		        booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion);
		
		this.asciiPreparedParameters = asciiPreparedParameters;
		
                poolable = true;

		// Boolean literals are translated before the text is saved in sqlCommand, so the metadata
		// query sees the same translated text.
		if (this.booleanLiterals)
			sql = translateBooleanLiteral(sql);
		sqlCommand = sql;

		initializeQuery();
		
		 sql = processLOBSyntax(sql);
		 
		boolean cursorFetch = false;
		boolean cursorOpen = false;
		// The two cursor-procedure calls are detected only to keep them out of the log, since the
		// driver issues them itself.
		if (sql.startsWith("{call sp_cursorfetch")){
			cursorFetch = true;
		}
		if (sql.startsWith("{call sp_cursoropen")){
			cursorOpen = true;
		}
		boolean forUpdate = false;
		
		// A statement on a server-side cursor is logged with its own prefix, so the two messages
		// below never both fire for one statement.
		if (connection.isLogging && !cursorFetch && !cursorOpen && !isServerSideCursor) {			
			connection.log("PreparedStatement::prepare stmt:" + sql);
		}
		
		if (connection.isLogging && !cursorOpen && !cursorFetch && isServerSideCursor) {			
			connection.log("PreparedStatement::prepare stmt:serverCursor:" + sql);
		}

		// Execute paths request a prepared handle only while nStatementType is not 2, so setting 1
		// here lets preparation happen.
		nStatementType = 1;
      	// Escape clauses are rewritten here only for plain prepared statements; for a
      	// JSQLCallableStatement the braces are still in the text at this point.
      	if (sql.indexOf('{') >= 0 && !(this instanceof JSQLCallableStatement))
				sql = processEscapeSyntax(sql);
				
		// userSQL is the final text that both expansion and handle preparation work from.
		userSQL = sql;

		if (bCallable && tdsVersion >= 112)	/* defer parameter initialization */
			return;
			
		int numberOfParams = 0;
		//count the number of parameters
             	numberOfParams = ParameterUtils.countParameters(connection, userSQL);                   
             	initParams(numberOfParams);
		
	}
	/**
	 * Assigns the array reference, so afterwards both statements read and write the very same
	 * Parameter objects.
	 */
	final public void cloneParameters(JSQLPreparedStatement fromStmt) {
		inOutParam = fromStmt.inOutParam;
	}

    /**
     * Creates n fresh, empty slots. With n of 0 the array is empty, and expansion then copies the
     * SQL unchanged.
     */
    final protected void initParams(int n) {
        inOutParam = new Parameter[n];
        for (int i = 0; i < n; i++) {
            inOutParam[i] = new Parameter();
        }
    }

	private void appendParamName(int nParam) {
		cbufferAppendChar('@');
		cbufferAppendChar('P');
		if (nParam >= 10) {
			int nBase = 2;
			for (;;) {
				if (nParam < nBase * 10)
					break;
				nBase++;
			}
			cbufferAppendChar((char) (0x30 + (nBase-1)));
			cbufferAppendChar((char) (0x30 + (nParam - (nBase - 1) * 10)));
		}
		else {
			cbufferAppendChar((char) (0x30 + nParam));
		}
	}

	final public void expandParamPlaceHolders()
			throws JSQLException
	{
		// The first pass checks that every slot is set and numbers the output parameters. The
		// second pass writes the SQL text into the character buffer, with each marker replaced by
		// its value.
		int nParams = inOutParam.length;
		int nOutParams = 0;
		boolean bRetValueSyntax = false;
		
		/* determine how many output parameters */
		for (int i = 0; i < nParams; i++) {
			Parameter p = inOutParam[i];
			// A type of 999 leads to the error whose message says the parameter is not set or
			// registered for output. For a callable statement that uses return-value syntax, that
			// slot is allowed to stay that way.
			if (p.nType == 999) {
				if (this instanceof JSQLCallableStatement) {
					JSQLCallableStatement s = (JSQLCallableStatement) this;
					if (s.bReturnValueSyntax)
						bRetValueSyntax = true;
				}
				if (!bRetValueSyntax)
					JSQLException.makeFromDriverError(connection,
										this,
										"Parameter "+(i+1)+
										" not set or registered for output",
											"07009",
										false);
			}
			// Output parameters get consecutive nOutIndex values in slot order. For example,
			// outputs in slots 1 and 3 receive 0 and 1.
			if (p.bOut) {
				p.nOutIndex = nOutParams;
				nOutParams++;
			}
		}
		
		// With no output parameters and no quote character in the SQL, a ? can never sit inside a
		// string literal, so a plain character scan is enough.
		if (nOutParams == 0 && userSQL.indexOf('\'') < 0) {
			/* fast processing if no output parameters and no quotes in
			 * the SQL statement. This saves running the tokenizer
			 */
			expandParamsOptimized();
			return;
		}
		
		if (userSQL == null)
			JSQLException.makeFromDriverError(connection, this,
						"PreparedStatement.expandParamPlaceHolders",
						null, true);

		// Passing true returns the quote and ? delimiters as tokens of their own, so each token is
		// either a single delimiter or a run of other text.
		StringTokenizer st = new StringTokenizer(userSQL, "'?", true);

		final int normal = 1;
		final int inString = 2;
		final int inEscape = 3;
		int state = normal;

		/* replace the ? place-holders outside string literals
		 * with the parameter values
		 */
		String current;
		int nParam = 0;

		// With return-value syntax, the first marker is the return value rather than an input, so
		// substitution starts with slot 1.
		if (bRetValueSyntax)
			/* 
			 * place-holder for output return value
			 * so skip the first place-holder in the SQL command
			 * because this is an internal output value rather
			 * than an input value
			 */
			nParam++;

		while (st.hasMoreTokens()) {           
			current = st.nextToken();
			// Outside a literal, a ? token is replaced by its parameter value and a quote switches
			// to string state. Inside a literal, every token is copied unchanged. For example,
			// select '?', ? keeps the quoted ? and replaces only the last one with slot 0.
			switch (state) {
				case normal:
					if (current.charAt(0)=='?') {
						paramTextVal(inOutParam[nParam],
							 		nParam);
						nParam++;
					}                                        
					else if (current.charAt(0)=='\'') {
						state = inString;
						cbufferAppendString(current);
					}                            
					else {
						cbufferAppendString(current);
					}
					break;
				// A quote ends the literal. Doubled quotes such as 'it''s' therefore leave string
				// state and enter it again, and the text is still copied unchanged.
				case inString:
					if (current.charAt(0)=='\'') {
						state = normal;
						cbufferAppendString(current);
					}
					else if (current.charAt(0)=='\'') {
						state = inEscape;
					}
					else {
						cbufferAppendString(current);
					}
					break;
				case inEscape:
					state = inString;
					break;
				default:
					JSQLException.makeFromDriverError(connection, this,
							"PreparedStatement.ExpandSQL error "+
							state+" "+userSQL, null, true);
					break;
			}
		}   
	}
        
        /**
         * Copies userSQL character by character and replaces the k-th ? with slot k. The number of
         * ? characters must not exceed inOutParam.length, or the array access throws.
         */
        final public void expandParamsOptimized()
            throws JSQLException
        {
            int l = userSQL.length();
            char c;
            int nParam=0;
            
            for(int i=0;i<l;i++) {
                c = userSQL.charAt(i);
                if (c != '?') {
                    cbufferAppendChar(c);
                }
                else {
                    paramTextVal(inOutParam[nParam],
                                 nParam);
                    nParam++;
                }
            }
                
        }

	/**
	 * Empties each slot's value but keeps the array and its length. If no slots were ever created,
	 * it does nothing.
	 */
	final public void clearParameters() 
		throws JSQLException
	{
		if (inOutParam == null)
			return;
		for (int i = 0; i < inOutParam.length; i++) {
			inOutParam[i].clear();
		}
	}

	/**
	 * executeQuery 
	 *
	 * @return 	ResultSet resulting from SQL command
	 * @throws 	JSQLException
	 */
	public ResultSet executeQuery()
			throws JSQLException
	{ 
		// Fails at once on a closed statement, before any SQL inspection or network work.
		CheckClosed();
		boolean forceRePrepare=false;
                                
                String cursorCommand = null;
                // Only text that begins with select, after trimming and ignoring case, keeps a
                // server-side cursor. For anything else the flag is cleared for good on this
                // statement.
                if (this.userSQL != null) {
                    cursorCommand = userSQL.toLowerCase().trim();
                }
                if (cursorCommand != null && cursorCommand.startsWith("select") == false) {
                    this.isServerSideCursor = false;
                }
                
                // The cursor path always sends expanded literal text and opens the cursor with it,
                // bypassing prepared handles.
                if(this.isServerSideCursor) {
                    this.expandParamPlaceHolders();
                    this.cursorOpen(this.cbufferToString());
                    updateLOBMetaData();
                    ((JSQLResultSet)resultSet).stmt = this;
                    return resultSet;                    
                }

		// Counts attempts; the loop tries the prepared path at most twice before reporting
		// failure.
		int nTries=0;

		for (;;) {
			// A handle is only requested when no maxRows limit is set. With maxRows above 0, the
			// check below always takes the literal-text path.
			if (prepHandle == null && maxRows==0 && nStatementType != 2)
				prepHandle = connection.getPreparedStatementHandle
									(userSQL, inOutParam, poolable, forceRePrepare);

			if (prepHandle == null || maxRows > 0) {
				expandParamPlaceHolders();
				// The text route and the handle route pass different mode bytes to doExecuteQuery;
				// both then attach this statement to the result set.
				ResultSet retRS = super.doExecuteQuery((byte)1);
				updateLOBMetaData();
				((JSQLResultSet)retRS).stmt = this;
                return retRS;
			}
	
			// A false result means the RPC parameters could not be built from the current handle,
			// so the loop drops it and forces a fresh prepare.
			if (buildPreparedHandleParams()) {
				ResultSet retRS = super.doExecuteQuery((byte)3);
				updateLOBMetaData();
				((JSQLResultSet)retRS).stmt = this;
                return retRS;
            }

			/* something went wrong, try again
				 * forcing re-prepare of statement
				 */
			if (nTries >= 1)
				JSQLException.makeFromDriverError(connection, this,
									"Failed to re-prepare statement:"+ userSQL,
									null, true);
			nTries++;
			forceRePrepare = true;
			prepHandle = null;
			// Throws away the half-written RPC from the failed attempt, so the retry starts with
			// an empty send buffer.
			resetSendBuffer();
		}
	}

	/**
	 * execute a prepared statement
	 *
	 * public boolean execute() throws SQLException
	 * 
	 */
	public boolean execute()
			throws JSQLException
	{
		CheckClosed();
		boolean forceRePrepare=false;
                
                // On a server-side cursor, a select is routed to executeQuery and reported as a
                // result set (true). Other text goes to executeUpdate and returns false.
                if (this.isServerSideCursor) {
                    String cursorCommand = null;
                    if (this.userSQL != null) {
                        cursorCommand = userSQL.toLowerCase().trim();
                    }
                    if (cursorCommand != null && cursorCommand.startsWith("select") == false) {
                        executeUpdate();
                        return false;
                    }
                    else {
                        executeQuery();
                        return true;
                    }
                }

		int nTries=0;

		for (;;) {
			if (prepHandle == null && maxRows==0 && nStatementType != 2) {
				// A JSQLNonFatalException while preparing is not passed to the caller. The
				// statement simply runs as expanded text through the branch below.
				try {
                prepHandle = connection.getPreparedStatementHandle
                                                                    (userSQL, inOutParam, poolable, forceRePrepare);
				}
				catch (JSQLNonFatalException ex) {
					/*
					 * the statement could not be prepared,
					 * use an unprepared execute instead
					 */
					prepHandle = null;
				}
			}

			if (prepHandle == null || maxRows > 0) {
				expandParamPlaceHolders();
				return super.doExecute((byte)1);
			}
	
			if (buildPreparedHandleParams()) {
				return super.doExecute((byte)3);
			}

			/* something went wrong, try again
			 * forcing re-prepare of statement
			 */
			if (nTries >= 1)
				JSQLException.makeFromDriverError(connection, this,
									"Failed to re-prepare statement:"+ userSQL,
									null, true);
			// Second and last attempt: the handle is requested again with forceRePrepare set,
			// starting from a cleared buffer.
			nTries++;
			forceRePrepare = true;
			prepHandle = null;
			resetSendBuffer();
		}
	}

	protected int[] processBatch_unused()
		throws SQLException {
		boolean forceRePrepare=false;

		// Every entry starts as EXECUTE_FAILED, so an error part-way through leaves failed markers
		// for the rows that got no count.
		int[] res = new int[batchParameters.size()];
		for (int i=0;i<res.length;i++)
			res[i] = Statement.EXECUTE_FAILED;
		if (isSelect(userSQL)) {
			clearBatch();
			throw new BatchUpdateException("SELECT not permitted in batch", res);
		}
		// Prepares a handle from the first row's parameters only when none exists; the other rows
		// are then sent against that same handle.
		if (prepHandle == null) {
			inOutParam = (Parameter[])batchParameters.get(0);
			prepHandle = connection.getPreparedStatementHandle
                (userSQL, inOutParam, poolable, forceRePrepare);		
		}

		boolean bueCaught = false;
		BatchUpdateException batchException = null;
		int count = 1;
		if (prepHandle != null) {
			// Row indexes run from 1 to size here, so a delimiter is written after every row
			// except the last.
			for (; count <= (batchParameters.size()); count++) {
				inOutParam = (Parameter[])batchParameters.get(count-1);
				buildPreparedHandleParams();
				if (count != batchParameters.size()) {
					bufferAppendByte((byte)BATCH_STATEMENT_DELIMITER);
				}
				final int maxbytes = maxPacketPayloadBytes();

				if (nOutIndex > maxbytes) {
					interimStreamSend();
				}
			}
			super.doExecute((byte)3);

			res[0] = updateCount;
			if (res[0] == -1) {
				res[0] = Statement.EXECUTE_FAILED;
			}

			for (int i = 1; i < batchParameters.size(); i++) {
				try {
					getNextResult();
					res[i] = updateCount;
					if (res[i] == -1)
						res[i] = Statement.EXECUTE_FAILED;
				}
				catch (SQLException exc){
					if (!bueCaught) {
						bueCaught = true;
						batchException =
							new BatchUpdateException(exc.toString(),
												 exc.getSQLState(),
												 exc.getErrorCode(),
												 res);
					}
					getNextResult();
				}
			}
		}
		if (bueCaught){
			batchException = new BatchUpdateException(batchException.toString(),
					batchException.getSQLState(),
					batchException.getErrorCode(),
					res);
			clearBatch();
			throw batchException;
		}
		clearBatch();

		return res;
	}
	
	/**
	 * Returns the index of the row that holds the parameter with the longest toString text. Ties
	 * keep the earliest row, and an empty batch gives 0.
	 */
	private final int getMaxBatchIndex() {
		int iBatch = 0;
		int maxLengthParam = 0;		
		int length;
		Parameter[] params;
		
		for (int i = 0; i < batchParameters.size(); i++) {
			params = (Parameter[]) batchParameters.get(i);
			for (int j = 0; j < params.length; j++) {
				length = params[j].toString().length(); 
				if (length > maxLengthParam) { 
					maxLengthParam = length; 
					iBatch = i; 
				}
			}
		}
		
		return iBatch;
	}
	
	/**
	 * Builds one Parameter that can describe column parIndex for every queued row, so a single
	 * prepared handle fits them all. Rows too short to have that column are skipped, and if no row
	 * has it the result is null. For a string-like column, the value whose Parameter.length() is
	 * largest is chosen.
	 */
	private final Parameter getMaxParameter(int parIndex) {
		int iBatch = 0;
		int maxLengthParam = 0;
		int maxDecPrecision = 0;
		int maxDecScale = 0; 		
		int length;
		BigDecimal floatPart=BigDecimal.ZERO;

		Parameter[] params;
		Parameter res = null, p;
		
		for (int i = 0; i < batchParameters.size(); i++) {
			params = (Parameter[]) batchParameters.get(i);
			
			if (parIndex<0 || parIndex>=(params.length)){
				continue;
			}
			p = params[parIndex];
			
			if (res == null){
				res = p.copy();
			}
			// case of BigDecimal, we need to get the  highest precision-scale 
			if (p.nType == Types.DECIMAL && p.bigDecimalValue!=null){
				if (res.bigDecimalValue == null){
					res = p.copy();
				}

				// Integer digits are precision minus scale. Tracing 12.5 and then 3.25: 12.5 gives
				// 2 integer digits and a fraction of 0.5, and is kept as 12.5. 3.25 has fewer
				// integer digits but a larger scale (2 against 1), so its fraction 0.25 is added,
				// giving 12.75. That value has enough integer and fraction digits for both rows.
				int precision = p.bigDecimalValue.precision()-p.bigDecimalValue.scale();

				if (precision>maxDecPrecision){
					maxDecPrecision=precision;
					iBatch=i;
					res = p.copy();
					// set the [newPrecision-whole part] of the BigDecimal
					// we later add the floatPart
					res.bigDecimalValue=p.bigDecimalValue.abs().add(floatPart);
				}
				
				// this is the decimal part
				if (p.bigDecimalValue.scale()>maxDecScale){
					maxDecScale=p.bigDecimalValue.scale();
					BigDecimal absValue=p.bigDecimalValue.abs();
					floatPart=new BigDecimal(absValue.doubleValue()-absValue.longValue());
					
					// only adjust the result if we already didn't change
					// the bigDecimalValue
					if (iBatch!=i){
						res.bigDecimalValue=res.bigDecimalValue.add(floatPart);
					}
				}
			// case of String, we just return the longest one
			} else {					
				// For non-decimal types, and for a decimal that was set to null, the longest value
				// wins.
				length = params[parIndex].length();
				if (length > maxLengthParam) { 
					maxLengthParam = length; 
					iBatch = i; 
					res = p.copy();
				}
			}				
		}

		return res;

	}
	
	protected int[] processBatch()
			throws SQLException {
			boolean forceRePrepare=false;

			int[] res = new int[batchParameters.size()];
			// An empty batch returns a zero-length array without preparing or sending anything.
			if (batchParameters.size()==0){
				return res;
			}
			
			for (int i=0;i<res.length;i++)
				res[i] = Statement.EXECUTE_FAILED;
			// A select cannot give an update count per row, so it is rejected before anything is
			// sent, and the batch is discarded.
			if (isSelect(userSQL)) {
				clearBatch();
				throw new BatchUpdateException("SELECT not permitted in batch", res);
			}
			// first we set inOutParam with the longer set of parameters in the batch
			Parameter[] params;
					
			params = (Parameter[]) batchParameters.get(0);
			int paramsLength = params.length;
						
			// The prepare uses the widest value per column, with the column count taken from the
			// first row. The handle therefore declares types and sizes large enough for every row,
			// and forceRePrepare is true so that no narrower cached handle is reused.
			inOutParam = new Parameter[paramsLength];
			for (int c=0;c<paramsLength;c++){
					inOutParam[c]=getMaxParameter(c).copy();
			}				
						
			prepHandle = connection.getPreparedStatementHandle
					(userSQL, inOutParam, poolable, true);		
			
			if (prepHandle == null){
				JSQLException.makeFromDriverError(connection, this,
						"No prepared handle for batched statement",
						null, true);			
			}
			

			boolean bueCaught = false;
			BatchUpdateException batchException = null;
			int count = 0;
			if (prepHandle != null) {
				for (; count < (batchParameters.size()); count++) {
					inOutParam = (Parameter[])batchParameters.get(count);
					// Each row appends its own sp_execute call to the same send buffer, using the
					// handle obtained above.
					buildPreparedHandleParams();
					if (count != batchParameters.size() - 1) {
						bufferAppendByte((byte)BATCH_STATEMENT_DELIMITER);
					}
					final int maxbytes = maxPacketPayloadBytes();

					// Once the buffer position passes the packet payload limit, the bytes written
					// so far are sent early, so a large batch is split over several packets.
					if (nOutIndex > maxbytes) {
						interimStreamSend();
					}
				}

				super.doExecute((byte)3);

				// The first count comes from doExecute itself and each later one from
				// getNextResult. A count of -1 becomes EXECUTE_FAILED.
				res[0] = updateCount;
				if (res[0] == -1) {
					res[0] = Statement.EXECUTE_FAILED;
				}

				for (int i = 1; i < batchParameters.size(); i++) {
					try {
						getNextResult();
						res[i] = updateCount;
						if (res[i] == -1)
							res[i] = Statement.EXECUTE_FAILED;
					}
					catch (SQLException exc){
						// Only the first error is kept, and reading continues with getNextResult,
						// so the remaining rows still get their counts.
						if (!bueCaught) {
							bueCaught = true;
							batchException =
								new BatchUpdateException(exc.toString(),
													 exc.getSQLState(),
													 exc.getErrorCode(),
													 res);
						}
						getNextResult();
					}
				}
			}
			if (bueCaught){
				// Rebuilt after the loop so that the exception carries the final counts array, and
				// not the array as it was when the first error happened.
				batchException = new BatchUpdateException(batchException.toString(),
						batchException.getSQLState(),
						batchException.getErrorCode(),
						res);
				clearBatch();
				throw batchException;
			}
			clearBatch();

			return res;
		}


	private final boolean buildPreparedHandleParams()
		throws JSQLException
	{
		// Writes the RPC procedure name as a 16-bit length of 10 followed by the ten characters of
		// sp_execute. Two zero bytes follow, then the handle as an int parameter. The parameter
		// values are written after that, and their success or failure is what the method returns.
		bufferAppendShort((short) 10);
		bufferAppendString("sp_execute");
		bufferAppendByte((byte)0);	/* fOption */
		bufferAppendByte((byte)0);	/* empty status */
		bufferAppendRPCInt(null, prepHandle.databaseIssuedHandle, false, false);

		return sendParamsByRPC(inOutParam, null, false);
	}

	/**
	 * executeUpdate a prepared statement
	 *
	 * public int executeUpdate() throws SQLException
	 * 
	 */
	public int executeUpdate()
			throws JSQLException
	{
		CheckClosed();

		int nTries=0;
		boolean forceRePrepare=false;

		for (;;) {
			// A handle prepared for other parameter types is dropped. For example, setInt on a
			// slot prepared as a string makes compareParams false, and a new handle is requested.
			if (prepHandle != null && !compareParams(prepHandle, inOutParam))
					prepHandle = null;
			// Unlike executeQuery and execute, this path does not consider maxRows when deciding
			// whether to prepare.
			if (prepHandle == null && nStatementType != 2)
				prepHandle = connection.getPreparedStatementHandle
				 (userSQL, inOutParam, poolable, forceRePrepare);

			if (prepHandle == null) {
				expandParamPlaceHolders();
				return super.doExecuteUpdate((byte)1);
			}
	
			if (buildPreparedHandleParams()) {
				return super.doExecuteUpdate((byte)3);
			}

			/* something went wrong, try again
			 * forcing re-prepare of statement
			 */
			if (nTries >= 1)
				JSQLException.makeFromDriverError(connection, this,
									"Failed to re-prepare statement:" + userSQL,
									null, true);
			nTries++;
			forceRePrepare = true;
			prepHandle = null;
			resetSendBuffer();
		}
	}

	/**
	 * Compares only nType, slot by slot over params. The handle's stmtParams must be at least as
	 * long as params, or the index throws.
	 */
	private boolean compareParams(PreparedStatementHandle preparedStmt,
		Parameter[] params) {

		for (int i=0;i<params.length;i++) {
			if (params[i].nType != preparedStmt.stmtParams[i].nType)
				return false;

		}
		return true;
	}

	final public ResultSetMetaData getMetaData() 
		throws JSQLException
	{
		// Before any execution there is no result set, so the columns are obtained by running the
		// statement for its metadata only.
		if(resultSet==null){
			try {
				ResultSetMetaData rsmd =
					preExecuteMetaData().getMetaData();
				return rsmd;
			}
			catch (Exception exc) {
				JSQLException.makeFromDriverError(connection, this, exc.getMessage(), null, false);
			}
		}
		return ((JSQLResultSet)resultSet).getMetaData();
	}

	private ResultSet preExecuteMetaData()
		throws JSQLException
	{
		// Starts from sqlCommand rather than userSQL and translates it again, so the escape
		// clauses are handled by translateSQLSyntax.
		String fmtSQL = translateSQLSyntax(this.sqlCommand);
		ResultSet emptyResultSet = null;
		JSQLStatement stmt = null;

		/* replace the parameter markers with null so the
		 * statement can be run for its metadata only
		*/
		try {
			fmtSQL = replaceMarkerWithNull(fmtSQL);
			// use internal statement to avoid interfering with
			// messages/ResultSets/Iterators etc.
			stmt = (JSQLStatement)connection.createInternalStatement();
			// first execute the SQL using set fmtonly on, to pick up and cache the columns
			// then execute the ResultSet using the cached columns in the statement
			emptyResultSet = stmt.executeQuery("set fmtonly on " + fmtSQL + " set fmtonly off");
			// The columns read by the internal statement are copied here before it is closed, and
			// the empty result set is then attached to this statement.
			this.columns = stmt.columns;
			((JSQLResultSet)emptyResultSet).stmt = this;
			stmt.close();
		}
		catch (SQLException sqle) {
			// Close errors are ignored, so the reported error is always the original metadata
			// failure.
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException closeExc) {
				}
			}
			JSQLException.makeFromDriverError(connection,
					this,
					"PreExecuteMetaData processing error." + sqle.getMessage(),
					null, true);
		}
		return emptyResultSet;
	}

	/**
	 * The int-length stream setters widen the length and delegate to the long forms, which hold
	 * the actual logic.
	 */
	final public void setAsciiStream(int n, InputStream x, int length)
			throws JSQLException
	{
		setAsciiStream(n, x, (long)length);
	}

	final public void setBigDecimal(int n, BigDecimal x)
			throws JSQLException
	{
		setParam(n, Types.DECIMAL).bigDecimalValue = x;
	}

	final public void setBinaryStream(int n, InputStream x, int length)
			throws JSQLException
	{
		setBinaryStream(n, x, (long)length);
	}

	final public void setBoolean(int n, boolean x)
			throws JSQLException
	{
		setParam(n, Types.BIT).booleanValue = x;
	}

	final public void setByte(int n, byte x)
			throws JSQLException
	{
		// Stores the byte as its unsigned value in 0..255: -1 becomes 255 and -128 becomes 128.
		if (x < 0) {
			setParam(n, Types.TINYINT).intValue = 256 + x;
		}
		else {
			setParam(n, Types.TINYINT).intValue = x;
		}
	}

	final public void setBytes(int n, byte[] x)
			throws JSQLException
	{
		setParam(n, Types.BINARY).byteArrayValue = x;
	}

	final public void setDouble(int n, double x)
			throws JSQLException
	{
		setParam(n, Types.DOUBLE).doubleValue = x;
	}

	final public void setFloat(int n, float x)
			throws JSQLException
	{
		setParam(n, Types.FLOAT).floatValue = x;
	}

	final public void setInt(int index, int value)
		throws JSQLException {
			setParam(index, Types.INTEGER).intValue = value;
	}

	final public void setLong(int n, long x)
			throws JSQLException
	{
		setParam(n, Types.BIGINT).longValue = x;
	}

	/**
	 * The JDBC type is first mapped through Util.nullType; a result of 0 falls back to CHAR.
	 * LONGVARCHAR is turned into VARCHAR before that lookup.
	 */
	final public void setNull(int index, int jdbcType)
		throws JSQLException {
			/* a null LONGVARCHAR is sent as VARCHAR
			 */
			if (jdbcType == Types.LONGVARCHAR) {
				jdbcType = Types.VARCHAR;
			}

			int nType = Util.nullType(jdbcType);
			if (nType == 0)
				nType = Types.CHAR;

			Parameter p = setParam(index, nType);
			p.setNull();

	}

	final public void setObject(int index, Object obj)
		throws JSQLException {
			// The order of the tests matters. Timestamp, Date and Time are tested before
			// java.util.Date, which all three extend. A plain java.util.Date becomes a
			// java.sql.Date built from its milliseconds.
			if (obj == null) {
				setNull(index, java.sql.Types.CHAR);
				return;
			}
			else if (obj instanceof String) {
				setString(index, (String)obj);
				return;
			}
			else if (obj instanceof Integer) {
				setInt(index, ((Integer)obj).intValue());
				return;
			}
			else if (obj instanceof Timestamp) {
				setTimestamp(index, (Timestamp)obj);
				return;
			}
			else if (obj instanceof Date) {
				setDate(index, (Date)obj);
				return;
			}
			else if (obj instanceof Time) {
				setTime(index,(Time)obj);
				return;
			}
			else if (obj instanceof java.util.Date) {
				long ms = ((java.util.Date)obj).getTime();
				setDate(index, new Date(ms));
				return;
			}
			else if (obj instanceof Float) {
				setFloat(index, ((Float)obj).floatValue());
				return;
			}
			else if (obj instanceof BigDecimal) {
				setBigDecimal(index, (BigDecimal)obj);
				return;
			}
			else if (obj instanceof byte[]) {
				setBytes(index, (byte[])obj);
				return;
			}
			else if (obj instanceof Byte) {
				setByte(index, ((Byte)obj).byteValue());
				return;
			}
			else if (obj instanceof Long) {
				setLong(index, ((Long)obj).longValue());
				return;
			}
			else if (obj instanceof Double) {
				setDouble(index, ((Double)obj).doubleValue());
				return;
			}
			else if (obj instanceof Short) {
				setShort(index, ((Short)obj).shortValue());
				return;
			}
			else if (obj instanceof Time) {
				setTime(index, (Time)obj);
				return;
			}
			else if (obj instanceof Boolean) {
				setBoolean(index, ((Boolean)obj).booleanValue());
				return;
			}
			else if (obj instanceof InputStream) {
				InputStream is = (InputStream)obj;
				try {
					setBinaryStream(index, is, is.available());
					return;
				}
				catch (IOException e) {
					JSQLException.makeFromDriverError(connection, this,
				e.toString(), null, false);
				}
			}
			/* anything else is sent as its serialized form */
 			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			try {
				ObjectOutput outStream = new ObjectOutputStream(byteOutStream);
				outStream.writeObject(obj);
				setBytes(index, byteOutStream.toByteArray());
			}
			catch (IOException e) {
				setString(index, obj.toString());
			}
		}

	final public void setObject(int n, Object obj, int targetSqlType)
		throws JSQLException
	{
		if (obj == null) {
			setNull(n, targetSqlType);
			return;
		}
		// Only a few class and target-type pairs are converted here. For example, BigDecimal 1E+3
		// aimed at FLOAT, REAL or DOUBLE is sent as the string "1000" from toPlainString. Every
		// other pair falls through to the two-argument form.
		if (obj instanceof BigDecimal) {
			if (targetSqlType == java.sql.Types.FLOAT
			        || targetSqlType == java.sql.Types.REAL
			            || targetSqlType == java.sql.Types.DOUBLE) {
				BigDecimal bd = (BigDecimal) obj;
				setString(n, bd.toPlainString());
				return;
			}
		}
		if (obj instanceof Float) {
			if (targetSqlType == java.sql.Types.CHAR
				|| targetSqlType == java.sql.Types.VARCHAR
					|| targetSqlType == java.sql.Types.LONGVARCHAR) {
						Float fl = (Float)obj;
						String str = fl.toString();
						setString(n, str);
						return;
			}
		}
		if (obj instanceof Double) {
			if (targetSqlType == java.sql.Types.CHAR
				|| targetSqlType == java.sql.Types.VARCHAR
					|| targetSqlType == java.sql.Types.LONGVARCHAR) {
						Double dbl = (Double)obj;
						String str = dbl.toString();
						setString(n, str);
						return;
			}
		}
		if (obj instanceof java.sql.Time) {
			java.sql.Time tm = (java.sql.Time)obj;
			if (targetSqlType == java.sql.Types.CHAR
				|| targetSqlType == java.sql.Types.VARCHAR
					|| targetSqlType == java.sql.Types.LONGVARCHAR) {
						String str = tm.toString();
						setString(n, str);
						return;
			}
		}
		if (obj instanceof java.sql.Timestamp) {
			java.sql.Timestamp ts = (java.sql.Timestamp)obj;
			if (targetSqlType == java.sql.Types.CHAR
				|| targetSqlType == java.sql.Types.VARCHAR
					|| targetSqlType == java.sql.Types.LONGVARCHAR) {
						String str = ts.toString();
						setString(n, str);

						return;
			}
			else if (targetSqlType == java.sql.Types.DATE) {
				java.sql.Date dt = Util.convertTimestampToDate(ts);
				setDate(n, dt);
				return;
			}
		}
		if (obj instanceof java.sql.Date) {
			java.sql.Date dt = (java.sql.Date)obj;
			if (targetSqlType == java.sql.Types.CHAR
				|| targetSqlType == java.sql.Types.VARCHAR
					|| targetSqlType == java.sql.Types.LONGVARCHAR) {
						String str = dt.toString();
						setString(n, str);
						return;
			}
		}

		/* default - call 2 argument version */
		setObject(n, obj);
	}

	final public void setObject(int n, Object obj, int targetSqlType, int scale)
			throws JSQLException
	{
            // Delegates to the two-argument form, so the value's Java class alone picks the
            // parameter type.
            setObject(n, obj);
	}

	final public void setShort(int index, short x)
		throws JSQLException {
			setParam(index, Types.SMALLINT).intValue = x;
		}

	final public void setString(int index, String str)
		throws JSQLException {
			setParam(index, Types.CHAR).strValue = str;
		}

	final public void setTimeParam(int n, Time x, java.util.Calendar cal)
			throws JSQLException
	{
		// A null Time becomes a typed TIME null. Otherwise the milliseconds and the optional
		// calendar are stored for later encoding.
		if (x == null) {
			setNull(n, Types.TIME);
		}
		else {
			Parameter p = setParam(n, Types.TIME);
			p.timestampValue = x.getTime();
			p.timestampCalendar = cal;
		}
	}
	
	final public void setTime(int n, Time x)
			throws JSQLException
	{
		setTimeParam(n, x, null);
	}

	final public void setTimestampParam(int n, Timestamp x, java.util.Calendar cal)
			throws JSQLException
	{
		if (x == null) {
			setNull(n, Types.TIMESTAMP);
		}
		else {
			long timestampValue = x.getTime();
			// Nanoseconds are added as whole milliseconds only when the runtime version string
			// starts with "1." and its third character is at most '3'. For example, getNanos of
			// 123456789 adds 123 ms.
			if (Util.getJDKVersion().startsWith("1.") && Util.getJDKVersion().charAt(2) <= '3') {
				timestampValue += (long) (x.getNanos() / 1000000);
			}
			Parameter p = setParam(n, Types.TIMESTAMP);
			p.timestampValue = timestampValue;
			p.timestampCalendar = cal;
		}
	}


	final public void setTimestamp(int n, Timestamp x)
			throws JSQLException
	{
		setTimestampParam(n, x, null);
	}
	
	final public void setDateParam(int n, Date x, java.util.Calendar cal)
		throws JSQLException
	{
		if (x == null) {
			setNull(n, Types.DATE);
		}
		else {
			// Rebuilding the Date from year, month and day gives midnight of that local day, so
			// any time-of-day in x is dropped.
			Date x1 = new Date(x.getYear(),x.getMonth(),x.getDate());
			Parameter p = setParam(n, Types.DATE);
			p.timestampValue = x1.getTime();
		}
	}


	final public void setDate(int n, Date x)
		throws JSQLException
	{
		setDateParam(n, x, null);
	}
		
	final public void setUnicodeStream(int n, InputStream x, int length)
			throws JSQLException
	{
		// Reads up to length bytes, since readNBytes returns fewer at end of stream. They are
		// decoded as UTF-8 and passed on as characters. For example, 6 bytes encoding "héllo"
		// become 5 characters.
		if (x == null) {
			setNull(n, Types.CHAR);
		}
		else {
			// length bytes of UTF-8 text
			try {
				String text = new String(x.readNBytes(length), "UTF-8");
				setCharacterStream(n, new java.io.StringReader(text), text.length());
			}
			catch (IOException e) {
				JSQLException.makeFromDriverError(connection, this, e.toString(), null, false);
			}
		}
	}

	final public void addBatch()
			throws JSQLException
	{
		// The list is created on first use, and each call appends a deep copy of every slot.
		// Setters called later therefore never change rows that are already queued.
		if (batchParameters == null) {
			batchParameters = new ArrayList();
		}
		int l = inOutParam.length;
		Parameter[] pa = new Parameter[l];
		for (int i = 0; i<l; i++) {
			pa[i] = inOutParam[i].copy();
		}
		batchParameters.add(pa);
	}

	final public void clearBatch()
		throws JSQLException {
			// Dropping the handle makes the next execution ask for a new one, because processBatch
			// prepares with widened parameter sizes.
			batchParameters = null;
			prepHandle = null;
	}

	public
	int[] executeBatch()
			throws JSQLException, BatchUpdateException
	{

		// When iterativeBatching is set, all batching goes to executeBatchIterative and the code
		// below is skipped.
		if (iterativeBatching)
			return executeBatchIterative();

		// Without any queued rows the result is a zero-length array.
		if (batchParameters == null) {
			clearBatch();
			return new int[0];
		}
		int[] nNewRes;
		int l = batchParameters.size();
		int[] nRes = new int[l];

		for (int i = 0; i<l; i++) {
			nRes[i] = Statement.EXECUTE_FAILED;
		}

		JSQLPreparedStatement ps = null;
		JSQLCallableStatement cs = null;
		/* prepared statements are sent as one batch,
		 * callable statements are executed one by one
		 */
		if (this instanceof JSQLPreparedStatement) {
			// A plain prepared statement sends all rows in one request through processBatch. The
			// callable subclass runs each row as a separate execute.
			if (this instanceof JSQLCallableStatement)
				cs = (JSQLCallableStatement)this;
			else
				ps = this;
		}
			

		if (ps != null) {
			try {
				nRes = ps.processBatch();
			}
			catch (SQLException exc) {
				// A BatchUpdateException from processBatch passes through unchanged; any other
				// SQLException is reported through makeFromDriverError.
				if (exc instanceof BatchUpdateException)
					throw (BatchUpdateException) exc;
				JSQLException.makeFromDriverError(connection, this,
					exc.getMessage(),"",false);
			}
			return nRes;
		}

		for (int i = 0; i < l; i++) {
			try {
				boolean bResult=false;
				if (cs != null) {
					// Loads row i into the live slots before executing, so cs.execute sends that
					// row's values.
					inOutParam = (Parameter[])batchParameters.get(i);
					bResult = cs.execute();
				}

				// A row that produced a result set stops the batch. The exception carries only the
				// counts of rows 0..i-1.
				if (bResult) {
					nNewRes = new int[i];
					for (int j = 0; j < i; j++) {
						nNewRes[j] = nRes[j];
					}
					clearBatch();
					throw new BatchUpdateException("SELECT not permitted in batch", nNewRes);
				}

				nRes[i] = getUpdateCount();
				if (nRes[i]==-1)
					nRes[i] = Statement.EXECUTE_FAILED;
			}
			catch (JSQLException e) {
				nNewRes = new int[i];
				for (int j = 0; j < i; j++) {
					nNewRes[j] = nRes[j];
				}
				clearBatch();
				throw new BatchUpdateException(e.toString(),
												e.getSQLState(),
												e.getErrorCode(),
												nNewRes);
			}
		}
		clearBatch();
		return nRes;
	}

	final public void setCharacterStream(int n, Reader reader,
		int length) throws JSQLException    {
			setCharacterStream(n, reader,(long)length);
	}

	final public void setRef(int i, Ref x)
		throws JSQLException    {
		NotImplemented();
		}

	final public void setBlob(int i, Blob x)
		throws JSQLException    {
			if (x == null) {
				setNull(i, java.sql.Types.LONGVARBINARY);
			}
			else {
				// A DataBlob is passed on as a stream with its length. Any other Blob is read
				// fully into a byte array from position 1, with the length cast to int.
				try {
					if (x instanceof DataBlob)
						setBinaryStream(i, x.getBinaryStream(), x.length());
					else
						setBytes(i, x.getBytes(1, (int)x.length()));
				}
				catch (SQLException e) {
					JSQLException.makeFromDriverError(connection, this,
					e.toString(), null, false);
				}
			}
		}

	final public void setClob(int i, Clob x)
			throws JSQLException    {
			if (x == null) {
				setNull(i, java.sql.Types.LONGVARCHAR);
			}
			else {
				// A DataClob is passed on as a character stream. Any other Clob is read fully into
				// a String from position 1.
				try {
					if (x instanceof DataClob)
						setCharacterStream(i, x.getCharacterStream(), x.length());
					else
						setString(i, x.getSubString(1, (int)x.length()));
				}
				catch (SQLException e) {
					JSQLException.makeFromDriverError(connection, this,
					e.toString(), null, false);
				}
			}
	}

	final public void setArray(int i, Array x)
		throws JSQLException    {
		NotImplemented();
		}

	final public void setDate(int n, Date x, java.util.Calendar cal)
		throws JSQLException
	{
		setDateParam(n, x, cal);
	}

	final public void setTime(int n, Time x, java.util.Calendar cal)
		throws JSQLException
	{
		setTimeParam(n, x, cal);
	}

	final public void setTimestamp(int n, Timestamp x, java.util.Calendar cal)
		throws JSQLException
	{
		setTimestampParam(n, x, cal);
	}        

	@Override
	final public void setNull(int paramIndex, int sqlType, String typeName)
		throws JSQLException
	{
		setNull(paramIndex, sqlType);
	}

	@Override
	final public ParameterMetaData getParameterMetaData()
		throws JSQLException
	{
		// Parameter metadata is derived from userSQL, which is the text after escape processing.
		return new JSQLParameterMetaData(this,userSQL);
	}

	@Override
	final public void setURL(int parameterIndex, java.net.URL x)
		throws JSQLException
	{
		throw Util.notSupportedBySQLServer("setURL");
	}
        
         /**
          * A null reader becomes a LONGVARCHAR null; any other reader is stored as a character
          * stream.
          */
         @Override
        public void setNClob(int i, Reader reader, long length) throws JSQLException {
                 if (reader == null) {
                     setNull(i, Types.LONGVARCHAR);
                }
                 else {
                     try {
                         setCharacterStream(i,reader,length);
                     }
                     catch (SQLException e) {
                         JSQLException.makeFromDriverError(connection,this,e.toString(), null, false);
                     }
                 }    
        }

        @Override
        public void setBlob(int i, InputStream inputStream, long length) throws JSQLException {
                    if (inputStream == null) {
                             setNull(i, Types.LONGVARBINARY);
                    }
                    else
                    {
                        try {
                            setBinaryStream(i,inputStream,length);
                        }
			catch (SQLException e) {
				JSQLException.makeFromDriverError(connection, this,
						                e.toString(), null, false);
                        }
                    }
        }

        @Override
        public void setClob(int i, Reader reader, long length) throws JSQLException {
           if (reader == null) {
                setNull(i,Types.LONGVARCHAR);
           }
           else
           {
               try {
                   setCharacterStream(i,reader,length);
               }
               catch (SQLException e) {
                   JSQLException.makeFromDriverError(connection,this, e.toString(),null, false);

               }
           }
        }
    
    @Override
    public void setNString(int index, String value) throws JSQLException {
            // Stored exactly as setString stores it, in a CHAR slot.
            setParam(index, Types.CHAR).strValue = value;
    }

    @Override
    public void setNCharacterStream(int n, Reader reader,long length) throws JSQLException {
        if (reader == null) {
            setNull(n, java.sql.Types.LONGVARCHAR);
        } 
        else {
            // A national character stream is kept in a LONGVARCHAR slot as a reader with its
            // length.
            Parameter p = setParam(n, Types.LONGVARCHAR);
            p.inputReaderReference=reader;
            p.inputStreamLength=length;
        }
    }

    /**
     * Takes the driver's own JSQLXML type and sends its text as a plain string parameter.
     */
    public void setSQLXML(int index, JSQLXML sqlxml) throws SQLException {
        String str = sqlxml.getString();
        setString(index,str);
    }
    
    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        // Applies to handle requests made from now on; a handle that already exists is kept.
        this.poolable = poolable;
	}
    
    @Override
    public boolean isPoolable() throws SQLException
    {
    	return poolable;
    }
	
	@Override
	public void setAsciiStream(int n, InputStream x, long length) throws JSQLException {
		// inputStreamIsAscii marks the stream as ASCII text, as opposed to the binary streams
		// below.
		Parameter p = setParam(n, Types.LONGVARCHAR);
		p.inputStreamReference = x;
		p.inputStreamLength = length;
		p.inputStreamIsAscii = true;
	}
	
	@Override
	public void setAsciiStream(int n, InputStream x) throws JSQLException {
		// A length of -1 stands for an unknown length; all no-length stream overloads pass it.
		setAsciiStream(n, x, -1);
	}
	
	@Override
	public void setBinaryStream(int n, InputStream x, long length) throws JSQLException {
		if (x == null) {
			setParam(n, Types.LONGVARBINARY);
		}
		else {
			// The stream and its length are stored for reading at send time; nothing is read here.
			Parameter p = setParam(n, Types.LONGVARBINARY);
			p.inputStreamReference = x;
			p.inputStreamLength = length;
		}
	}
	
	@Override
	public void setBinaryStream(int n, InputStream x) throws JSQLException {
		setBinaryStream(n, x,-1);
	}
	
	@Override
	public void setBlob(int i, InputStream inputStream) throws JSQLException {
		if (inputStream == null) {
			setNull(i, Types.LONGVARBINARY);
		}
		else {
			try {
				// The one-argument setBinaryStream passes -1 as the length.
				setBinaryStream(i,inputStream);
			}
			catch (SQLException e) {
				JSQLException.makeFromDriverError(connection, this,
				  e.toString(), null, false);
			}
		}
	}
	
	@Override
	public void setCharacterStream(int n, Reader reader, long length) throws JSQLException {
		if (reader == null) {
			setNull(n, java.sql.Types.LONGVARCHAR);
		}
		else {
                    Parameter p = setParam(n, Types.LONGVARCHAR);
                    p.inputReaderReference = reader;
                    p.inputStreamLength = length;
		}
	}
	
	@Override
	public void setCharacterStream(int n, Reader reader) throws JSQLException {
		// Delegates with a length of -1, which stands for a reader of unknown length.
		setCharacterStream(n, reader, -1);
	}
	
	@Override
	public void setClob(int i, Reader reader) throws JSQLException {
		if (reader == null) {
			setNull(i,Types.LONGVARCHAR);
		}
		else
		{
			try {
				setCharacterStream(i,reader);
			}
			catch (SQLException e) {
				JSQLException.makeFromDriverError(connection,this, e.toString(),null, false);
			}
		}
	}
	
	@Override
	public void setNCharacterStream(int n, Reader reader) throws JSQLException {
		setNCharacterStream(n, reader, -1L);
	}
	
	@Override
	public void setNClob(int i, NClob x) throws JSQLException {
		if (x == null) {
			setNull(i, Types.LONGVARCHAR);
		}
		else {
			try {
				// Same rule as setClob: a DataClob is streamed and any other NClob is read into a
				// String.
				if (x instanceof DataClob)
					setCharacterStream(i, x.getCharacterStream(), x.length());
				else
					setString(i, x.getSubString(1, (int)x.length()));
			}
			catch (SQLException e) {
				JSQLException.makeFromDriverError(connection, this,
					  e.toString(), null, false);
			}
		}
	}
	
	@Override
	public void setNClob(int i, Reader reader) throws JSQLException {
		if (reader == null) {
			setNull(i,Types.LONGVARCHAR);
		}
		else
		{
			try {
				setCharacterStream(i,reader);
			}
			catch (SQLException e) {
				JSQLException.makeFromDriverError(connection,this, e.toString(),null, false);
			}
		}
	}
	
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	public void NotifyPreparedHandleClosed() {
		// Clearing the handle makes the next execute request a new prepared handle from the
		// connection.
		prepHandle = null;
	}
	
	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		// Always false, so unwrap below always throws.
		return false;
	}
	
	@Override
	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface))
			return this;
		throw new SQLException("com.zallevia.jsql.JSQLPreparedStatement is not a Wrapper for " + iface.toString());
	}	
}
