/*
 * Runs stored procedure calls on top of the inherited prepared-statement machinery, choosing one
 * of two paths in the constructor. A plain "call name(?,...)" keeps only the procedure name and is
 * sent as an RPC request: the name, two flag bytes and the bound parameters. Any other text is
 * rewritten into "execute name args" SQL and run by the parent, after a check that no output
 * parameters are registered. Output values are read lazily: the first getter drains the remaining
 * results, numbers the registered outputs and indexes their bytes in the input buffer for the
 * inherited rowset reader. Named setters and getters map names to positional slots in first-use
 * order, and registerOutParameter must run before execution so finalizeDataTypeBindings can type
 * unbound outputs.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * <p>Implementation methods as required by the JDBC API for {@link java.sql.CallableStatement}</p>
 */
public final class JSQLCallableStatement extends JSQLPreparedStatement implements CallableStatement {

	/**
	 * Procedure name to execute by RPC. This is null when the statement text is not a plain
	 * procedure call; the rewritten SQL in userSQL is then executed instead.
	 */
	public String procedureName;

	/**
	 * True for {?=call myproc.. }
	 */
	public boolean bReturnValueSyntax;

	private char[] buildExecuteCallCharArr;
	
	/**
	 * Filled at most once by findColumn from the fourth column of an sp_sproc_columns query, each
	 * name trimmed; stays null until that first lookup.
	 */
	private ArrayList procedureParamNames; //Cache of named procedure parameters

	/**
	 * Slot i holds the name, without its first character, that the caller bound to inOutParam[i]
	 * through a named setter, getter or registerOutParameter; created lazily with one slot per
	 * statement parameter and passed along with the RPC parameters in executeUpdate.
	 */
	private Columns parameterNames;	

	public JSQLCallableStatement(
		JSQLConnection connection,
		DBComms dbComms,
		String sql,
		int nRSType,
		int nRSConcur,
		String sCodepage,
		int tdsVersion,
		boolean asciiStringParameters)
		throws JSQLException {
		super(
			connection,
			dbComms,
			sql,
			nRSType,
			nRSConcur,
			sCodepage,
			false,
			false,
			false,
			false,
			tdsVersion,
			asciiStringParameters,
			true);
		
		// Parameters are counted on the text as given, before userSQL is cleared or rewritten
		// below, so the "?" of "{?=call ...}" also gets a slot.
		int numberOfParams = ParameterUtils.countParameters(connection, userSQL);		
		this.initParams(numberOfParams);
		nStatementType = 2;

		// "?=call[ ] xxx("
		int len = userSQL.length();
		// Leading '{' and space characters are skipped and only the first other character is
		// tested: "{?=call p(?)}" stops at '?' and sets the flag, while "{call p(?)}" stops at 'c'
		// and leaves it false. Any other leading character, a tab for example, ends the scan.
		bReturnValueSyntax = false;
		int pos = 0;
		while (pos < len) {
			char c = userSQL.charAt(pos);
			if (c == '{' || c == ' ')
				pos++;
			else {
				if (c == '?')
					bReturnValueSyntax = true;
				break;
			}
		}

		//A plain procedure call is executed by RPC using the procedure name
		this.procedureName = getProcedureName(sql);
		// With a procedure name the RPC path is used, so userSQL is cleared and the SQL rewrite
		// below is skipped.
		if (procedureName != null) {
			userSQL = null;
			return;
		}
		
		/*Otherwise the statement text is sent as SQL. A call is rewritten into "execute " form*/
		
		int pCallAt = getCallOffset(sql);
		// Example "{?=call p(?, 5)}", which getProcedureName rejects because of the literal 5: the
		// call offset is 3, and cutting at offset+4 gives " p(?, 5)}", dropping "{?=call". The
		// first '(' becomes a space, "execute " is prepended, trimming gives "execute  p ?, 5)}",
		// and the steps below strip '}' and then ')' to leave "execute  p ?, 5". Text with no
		// "call" keeps its own wording and only loses its first '('.
		if (pCallAt >= 0)
			userSQL = sql.substring(pCallAt + 4);
		else
			userSQL = sql;

		// remove any direct sql call brackets.
		int pParenAt = userSQL.indexOf('(');
		// Only the first '(' is replaced; any later parentheses, such as those of a function call
		// inside an argument, are kept.
		if (pParenAt >= 0)
			userSQL = userSQL.substring(0, pParenAt) + " " + userSQL.substring(pParenAt + 1);
		
		if (pCallAt >= 0) {
			userSQL = "execute " + userSQL;
		}
		
		userSQL = userSQL.trim();		
	
		// strip } if direct sql call syntax used.
		int len1 = userSQL.length();
		// Only one trailing '}' and then one trailing ')' are removed, in that order, because the
		// brace closes outside the parameter list.
		if (userSQL.charAt(len1 - 1) == '}')
			userSQL = userSQL.substring(0, len1 - 1).trim();
	
		// strip ) if direct sql call syntax used.
		len1 = userSQL.length();
		if (userSQL.charAt(len1 - 1) == ')')
			userSQL = userSQL.substring(0, len1 - 1).trim();
	}

	/// <summary>
	/// Call when calling an sp directly in execute method. If output params are
	/// discovered we throw an exception indicating that parameters must be qualified
	/// The calling routines are executeUpdate, executeQuery and execute
	/// </summary>
	public final void checkOutParams() throws JSQLException {
		// Slot 0 is skipped under "{?=call ...}" because that marker is filled from the return
		// status and not from an output parameter; any other registered output makes this report a
		// driver error, because a statement run as SQL text returns no output values.
		int count = inOutParam.length;
		for (int i = 0; i < count; i++) {
			//The return value of {?=call xxx} is exempt
			if (inOutParam[i] != null && !(bReturnValueSyntax && i == 0) && inOutParam[i].bOut)
				JSQLException.makeFromDriverError(
					connection,
					this,
					"Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters",
					null,
					false);
		}
	}

	/**
	 * See {@link java.sql.PreparedStatement#executeUpdate()}
	 */
	public final int executeUpdate() throws JSQLException {
		// Text that was not a plain call goes through the parent as SQL, after the
		// output-parameter check.
		CheckClosed();

		//Non RPC calls are executed as SQL
		if (procedureName == null) {
			checkOutParams();
			return super.executeUpdate();
		}
		// Types must be settled before sendParamsByRPC writes the parameters; otherwise outputs
		// registered without a value would still carry type 999.
		finalizeDataTypeBindings();
		
		//RPC call: the procedure name length, the name, flags and the parameters.
		//Earlier versions of TDS use a single byte for the length of the proc name.
		            		
		JSQLStatement s = this;
		// tdsVersion 112 (7*16) and above writes the name length as two bytes; earlier versions
		// write it as one byte.
		if (tdsVersion >= 7 * 16)
			s.bufferAppendShort((short) procedureName.length());
		else
			s.bufferAppendByte((byte) (procedureName.length())); 
		
		s.bufferAppendString(procedureName);
		// Two zero flag bytes follow the name, as the comment above describes.
		s.bufferAppendByte((byte) 0);
		s.bufferAppendByte((byte) 0);

		// The names collected by the named setters are passed here, so the request can refer to
		// parameters by name as well as by position.
		sendParamsByRPC(inOutParam, parameterNames, false);
		// Execution and reading of the update count are left to the inherited doExecuteUpdate,
		// which receives the same code 3 as the other RPC paths.
		return(int) s.doExecuteUpdate((byte) 3);		
	}

	/**
	 * See {@link java.sql.PreparedStatement#executeQuery()}
	 */
	public final ResultSet executeQuery() throws JSQLException {
		CheckClosed();
		// A positive maxRows is applied as a row count before the request is sent; it is undone
		// after the results are obtained below.
		if(maxRows>0){
			setRowCount(maxRows);
		}
		ResultSet rs = null;
		if (procedureName == null) {
			checkOutParams();
			rs =super.executeQuery();
		}
		else {
			// The same request layout as in executeUpdate and sendProcedureNameAndParams is built
			// inline here, but without the parameter names.
			finalizeDataTypeBindings();
			
			JSQLStatement s = this; // Cast to allow inherited methods
									
			// RPC call: the procedure name length, the name, flags and the parameters.
			// Earlier versions of TDS use a single byte for the length of the proc name.
	
			if (tdsVersion >= 7 * 16)
				s.bufferAppendShort((short) procedureName.length());
			else
				s.bufferAppendByte((byte) (procedureName.length()));
	
			s.bufferAppendString(procedureName);
			s.bufferAppendByte((byte) 0);
			s.bufferAppendByte((byte) 0);
	
			sendParamsByRPC(inOutParam, null, false);
	
			rs= (ResultSet) s.doExecuteQuery((byte) 3);
		}
		// setRowCount(0) is called on an internal statement of the same connection, so the row
		// limit set above does not stay in force for later statements.
		if(maxRows>0){
			JSQLStatement cs =(JSQLStatement)connection.createInternalStatement();
			cs.setRowCount(0);
		}
		return rs;
	}

	// Send the procedure name and the params
	protected void sendProcedureNameAndParams() throws JSQLException
	{
		// Appends one complete RPC request to the outgoing buffer without sending it; execute
		// sends it right away, while executeBatch appends several before anything is read.
		finalizeDataTypeBindings();
		if (tdsVersion >= 7 * 16)
			bufferAppendShort((short) procedureName.length());
		else
			bufferAppendByte((byte) (procedureName.length()));

		bufferAppendString(procedureName);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		sendParamsByRPC(inOutParam, null, false);
	}


	/**
	 * See {@link java.sql.PreparedStatement#executeBatch()}
	 */
	public final int[] executeBatch() throws JSQLException, BatchUpdateException {
		// Batches of SQL text are handed to the parent after the output-parameter check.
		CheckClosed();
		if (procedureName == null) {
			checkOutParams();
			return super.executeBatch();
		}
		// With no parameter sets added, nothing is sent and an empty count array is returned.
		if(batchParameters == null){
			clearBatch();
			return new int[0];
		}
		
		int paramsInBatch = batchParameters.size();
		
		int result[] = new int[paramsInBatch];
		
		// Fixed before the loop so that every parameter set is compared against the same
		// threshold.
		final int maxbytes = maxPacketPayloadBytes();
		
		for (int paramSet = 0; paramSet < paramsInBatch; paramSet++) {
			// Each saved parameter set takes the place of inOutParam in turn, so after the loop
			// inOutParam holds the last set.
			inOutParam = (Parameter[]) batchParameters.get(paramSet);
			sendProcedureNameAndParams();
			
			// The separator goes only between requests: three sets give two separators and none
			// after the last.
			if (paramSet < paramsInBatch - 1)
				bufferAppendByte((byte) -128); // batch separator

			// Once the buffered position passes one packet's payload, interimStreamSend is called
			// before the next set is appended.
			if (nOutIndex > maxbytes) {
				interimStreamSend();
			}
			// A provisional entry that the reading loop below overwrites with an update count or
			// EXECUTE_FAILED.
			result[paramSet] = Statement.SUCCESS_NO_INFO;
		}
		
		//Only the first problem found in the batch is reported. It is thrown as a
		//BatchUpdateException once all results have been read; the entry in result[]
		//is set to Statement.EXECUTE_FAILED for a result set or an error
		String batchExceptionMsg = null;
		// Results are read in the order the requests were sent. The first doExecute sends the
		// buffer and reads the first result, and each later set is reached with getMoreResults.
		for (int paramSet = 0; paramSet < paramsInBatch; paramSet++) {
			try {
				boolean resultSet=false;
				if (paramSet == 0) {
					connection.log("CallableStatement.executeBatch. ParamSets:"+paramsInBatch);					
					resultSet = super.doExecute((byte) 3);
				}
				else {
					resultSet = getMoreResults();
				}
				
				// A result set means the batched procedure returned rows, which this method treats
				// as a failure of that set.
				if(resultSet){
					result[paramSet]=Statement.EXECUTE_FAILED;					
					if(batchExceptionMsg == null){
						batchExceptionMsg = "Batched procedures can only return an update count but a result set was returned by batch "+(paramSet+1);
					}
					
				}else{
				
					int updateCount = getUpdateCount();
					
					// A count of -1 leaves the entry at SUCCESS_NO_INFO but still records a
					// message, so the whole batch ends in a BatchUpdateException.
					if(updateCount == -1){
						if(batchExceptionMsg == null){
							batchExceptionMsg =
							"The returned update count was -1. Either a procedure returned a result set or not every procedure returned an update count. The driver expects "
							+ paramsInBatch + " update counts to be returned "
									+ "from this batch.";
						}
					}else{
						result[paramSet]=updateCount;							
					}
				}
			}catch(SQLException e){
				   // An error stops neither the loop nor the reading of later results; only the
				   // first message is kept.
				   if(batchExceptionMsg == null){
					   batchExceptionMsg = "An error occured in procedure call "+(paramSet+1)+" ["+e.getMessage()+"]";
				   }
				   result[paramSet]=Statement.EXECUTE_FAILED;
			}				
		}//end for loop		
		// The batch is cleared before any exception is thrown, so a retry must add its parameter
		// sets again.
		clearBatch();
		if(batchExceptionMsg != null){			
			// Example with three sets where the second returns a result set: the counts are [n,
			// EXECUTE_FAILED, m], and the message names batch 2; the SQLState is "" and the vendor
			// code 0.
			throw new BatchUpdateException(batchExceptionMsg,"",0,result);
		}
		return result;
	}

	/**
	 * See {@link java.sql.PreparedStatement#execute()}
	 */
	public final boolean execute() throws JSQLException {
		CheckClosed();
		// The same row-limit setup and reset as in executeQuery surround both paths.
		if(maxRows>0){
			setRowCount(maxRows);
		}
		boolean bResult;
		if (procedureName == null) {
			checkOutParams();
			bResult =super.execute();
		}
		else {
			JSQLStatement s = this; // Cast to allow inherited methods
			// The request is built here, including finalizeDataTypeBindings, and doExecute sends
			// it.
			sendProcedureNameAndParams();
			bResult= s.doExecute((byte) 3);
		}
		if(maxRows>0){
			JSQLStatement cs =(JSQLStatement)connection.createInternalStatement();
			cs.setRowCount(0);
		}
		return bResult;
	}

	/**
	 * Output parameters that have no bound type (999) get a type derived from
	 * the registered output type. The return value of {?=call ...} keeps 999.
	 */	
	public void finalizeDataTypeBindings()throws JSQLException{
		// Only outputs whose nType is still 999 are changed; slots that already hold a bound type
		// keep it.
		for (int i = 0; i < inOutParam.length; i++) /* parsing parameters */
		{
			Parameter p = inOutParam[i];
			if (p.bOut && p.nType == 999) {				
				int bindingType=p.registeredOutputType;
				
				// The CHAR-to-VARCHAR step runs before Util.nullType, and the large-object
				// mappings run after it, so both the registered type and what nullType returns are
				// mapped. Examples: CHAR becomes VARCHAR, BLOB becomes VARBINARY, CLOB becomes
				// VARCHAR, and STRUCT becomes VARCHAR.
				if(bindingType==Types.CHAR)
					bindingType=Types.VARCHAR;
				
				bindingType=Util.nullType(bindingType);
				
				if(bindingType==Types.LONGVARBINARY  || bindingType==Types.BLOB)
					bindingType=Types.VARBINARY;

				if(bindingType==Types.LONGVARCHAR  || bindingType==Types.CLOB)
					bindingType=Types.VARCHAR;
				
				if(bindingType == Types.JAVA_OBJECT ||
				   bindingType == Types.OTHER ||
				   bindingType == Types.REF ||
				   bindingType == Types.STRUCT){           
					bindingType=Types.VARCHAR;
				}

				// The mapped type is discarded for the return value of "{?=call ...}", which stays
				// at 999.
				if(bReturnValueSyntax && i==0)
					inOutParam[i].nType=999; //Leave as retval syntax
				else
					inOutParam[i].nType=bindingType;
			}
		}
	}

	/**
	 * Registers an OUT parameter
	 */
	public void registerOutParameter(int index, int sqlType) throws JSQLException {
		// The pre-decrement turns the 1-based JDBC index into an array index, and the message adds
		// 1 back. With 3 parameters, index 0 reports "Invalid parameter index:0 Valid range is 1
		// to 3", and index 4 is also rejected.
		if ((--index) < 0 || index >= inOutParam.length)
			JSQLException.makeFromDriverError(connection, this, "Invalid parameter index:" + (index + 1) + " Valid range is 1 to " + inOutParam.length, "07009", false);
		// Registering a slot that holds no value yet creates its Parameter, so an output-only
		// parameter needs no setter call.
		if (inOutParam[index] == null)
			inOutParam[index] = new Parameter();
		inOutParam[index].registeredOutputType = sqlType;
		inOutParam[index].bOut = true;

	}

	/*
	 * Called by getXXX to get the out parameters. Since getXXX may be called in any order,
	 * all remaining results are read first and the out parameters are indexed here.
	 */
	private final void getOutParameters() throws JSQLException {
		// A negative lastRetStatIndex means the return status position has not been recorded yet,
		// so the current result set and all later results are read through until it is.
		if (lastRetStatIndex < 0) {
			movePastResultSet();

			/* Read past the remaining results and update counts to reach the return status */
			for (;;) {
				// The loop ends on the usual JDBC test for no more results: getMoreResults false
				// and an update count of -1.
				boolean hasMore = getMoreResults();
				if (hasMore == false) {
					if (getUpdateCount() == -1)
						break; // No more updatecounts
				}
			}
		}

		if (lastRetStatIndex < 0)
			JSQLException.makeFromDriverError(connection, this, "No TDS_RET_STATUS found for stored procedure output params", null, true);

		// Reading restarts at the recorded return status position, where the output values begin.
		inBufferIndex = lastRetStatIndex;

		byte bPacketType = binDataBuffer[inBufferIndex];

		/* Number the output parameters in order */

		int nExpectedRetnValues = 0;
		// Registered outputs are numbered in parameter order. Example: with three slots where the
		// first and third are outputs, they get nOutIndex 0 and 1, and two values are expected.
		for (int j = 0; j < inOutParam.length; j++) // parsing parameters
		{
			if (inOutParam[j].bOut) {
				inOutParam[j].nOutIndex = nExpectedRetnValues;
				nExpectedRetnValues++;
			}
		}

		// New column metadata and index arrays replace those of any earlier result, sized to the
		// number of outputs, so the rowset accessors read the output values as one row.
		columns = new Columns(nExpectedRetnValues); /* Create columns metadata for holding columns data */
		initIndexArrays(nExpectedRetnValues);
		
		indexOutParams(nExpectedRetnValues);
		// The row pointer is reset to 0 and the flag is set, so later getters reuse this indexing
		// without draining results again.
		nRowsetRow = 0;
		bOutParamsGot = true;
	}

	/**
	 * Gets index of output parameter
	 * @param i	Input integer as passed to <code>getXXX (int)</code>
	 * @return Output parameter index
	 */
	protected final int getOutIndex(int i) throws JSQLException {
		// Checks are run before any results are drained: an index out of range or a parameter
		// never registered as an output is reported first.
		if (inOutParam == null ||i<1||i > inOutParam.length)
			JSQLException.makeFromDriverError(connection, this, "Index " + i + " invalid for output parameter", "07009", false);
		if (inOutParam[i - 1].bOut == false)
			JSQLException.makeFromDriverError(connection, this, "Output parameter " + i + " was not registered for output", "07009", true);
		if (!bOutParamsGot)
			getOutParameters();
		// nOutIndex is 0-based and getRowsetField takes a 1-based column: an output numbered 1 is
		// read from column 2.
		return inOutParam[i - 1].nOutIndex + 1;
	}

	/// <summary>
	/// Indexes the returned output parameter values in the input buffer, starting at
	/// inBufferIndex.
	/// </summary>
	public final void indexOutParams(int nCols) throws JSQLException {
		// Only records the offset, length and null flag of each value in the nField arrays;
		// conversion to Java values is left to getRowsetField.
		int nOffset = inBufferIndex;
		byte bTemp = (byte) 0;
		for (int c = 0; c < nCols; c++) {
			byte bPacketType = binDataBuffer[nOffset++];
			// This token is skipped using its little-endian two-byte length plus the two length
			// bytes themselves. Example: length bytes 0x10 0x01 give 16+256=272, so 274 bytes are
			// skipped before the next token byte is read.
			if (bPacketType == -85) { // skip this token by its two byte length
				int nPacketLength = ((0xff & binDataBuffer[nOffset]) + ((0xff &binDataBuffer[nOffset + 1]) << 8));
				nOffset += (nPacketLength + 2);
				bPacketType = binDataBuffer[nOffset++];
			}
			// Only tokens -84 and 121 are accepted here; anything else is reported as too few
			// output values, with c as the count read so far.
			if (bPacketType != -84 && bPacketType != 121)
				JSQLException.makeFromDriverError(
					connection,
					this,
					"Insufficient output values returned from stored procedure:" + procedureName + " , expected:" + nCols + " received:" + c,
					null,
					false);

			// Without return-value syntax the return status takes no column: c-- makes the loop
			// fill the same column with the next token. With return-value syntax it becomes column
			// c as a 4-byte value of type 38. Both cases step over its 4 bytes.
			if (bPacketType == 121) /* return status */
			{                                                                       
				if(!this.bReturnValueSyntax)
					c--;
				else{
					nFieldLen[c] = 4;
					nFieldNull[c] = false;
					nFieldOffset[c] = nOffset;
					columns.column[c] = new Column("FromOutParam", 38, 0, 0, "", 0, bTemp, bTemp, bTemp, bTemp);
				}
					
				nOffset += 4;
			}
			else {
				nOffset += 2;
							
				// The name length counts characters, and each character takes two bytes, so a
				// 5-character name occupies 10 bytes.
				int nNameLen = (0xff & binDataBuffer[nOffset++]);
				nOffset += (2 * nNameLen);

				int nStatus = (0xff & binDataBuffer[nOffset++]); //Status.
							
				// Four bytes are skipped, plus two more from tdsVersion 114 on, to reach the type
				// byte.
				nOffset += 4;
				if (tdsVersion >= 114)
					nOffset += 2;
				int nStreamType = (0xff &binDataBuffer[nOffset++]);
				
				// Type codes from servers before version 112 are translated with fromV6StreamType
				// so that the checks below use the same codes.
				if(tdsVersion < 112)
					nStreamType = DataTypes.fromV6StreamType(nStreamType);

				columns.column[c] = new Column("FromOutParam", nStreamType, 0, 0, "", 0, bTemp,  (byte)0, bTemp,  bTemp);

				// For these three types a first byte of 0 marks a null value with no data;
				// otherwise the 24 bytes described in the comment are skipped before the length.
				if (nStreamType == 35 || nStreamType == 34 || nStreamType == 99) { // text,image,ntext
					byte bNull=binDataBuffer[nOffset++];
					if(bNull==0){
						nFieldLen[c] = 0;
						nFieldNull[c] = true;
						nFieldOffset[c] = nOffset;
						continue;
					}
					nOffset += 24; // Text pointer and timestamp
				}
				int dataLen = 0;
				// Fixed-length types take their size from the type itself, so no length is read
				// from the buffer.
				if(DataTypes.isFixedLength(connection, nStreamType, tdsVersion))
					dataLen = DataTypes.getStreamByteLength(nStreamType);
				else
					dataLen = 0;
					
				boolean  bNullChar = true; //Used for detection of CHAR/VARBINARY MAX
				int lenSize=0;
				if (dataLen == 0) // Read length of variable length data
				{
					lenSize = DataTypes.getStreamLengthSize(nStreamType,tdsVersion);					
					// For one-byte lengths, the first byte is skipped. Types 106 and 108, and
					// types that Util.isBigInt accepts, then carry precision and scale bytes
					// before the one-byte actual length.
					if (lenSize == 1){
						nOffset++;
						if(nStreamType==106 || nStreamType==108 || 
							Util.isBigInt(nStreamType, lenSize)){
							columns.column[c].precision = (0xff & binDataBuffer[nOffset++]);
							columns.column[c].scale = (0xff & binDataBuffer[nOffset++]);
						}
						dataLen = (0xff & binDataBuffer[nOffset++]);
					}else{
						int nShift = 0;
						// The first lenSize bytes are skipped, and the actual length is read from
						// the next lenSize bytes.
						nOffset += lenSize;												
							
						// Collation bytes come between the two lengths only for these four types
						// and only from tdsVersion 113 on.
						if (tdsVersion >= 113 && (nStreamType == 175 || nStreamType == 167 || nStreamType == 239 || nStreamType == 231))
							nOffset += 5; /* Skip Collation */
						
						// The length is read little-endian: with lenSize 2, bytes 0x2C 0x01 give
						// 44+256=300. If every byte is 0xFF, bNullChar stays true; 0xFF 0xFF gives
						// 65535 here, and that value is handled below as null.
						for(int i=0;i<lenSize;i++){
							byte b = binDataBuffer[nOffset++];
							if(b!=(byte)-1)
								bNullChar=false;
							dataLen +=  ((0xff &b) << nShift);
							nShift += 8;
						}
					}
				}
				
			
				nFieldLen[c] = dataLen;
				nFieldOffset[c] = nOffset;
				nFieldNull[c] = false;
				
				// Before version 112 every zero length counts as null. From 112 on, a two-byte
				// length of all 0xFF is null and its data length is reset to 0, so the offset does
				// not jump 65535 bytes. A zero four-byte length is an empty value, not null, and
				// any other zero length is null.
				if(tdsVersion<112){
					//If length is 0, we often treat as null, same as in rowset
					nFieldNull[c] = dataLen==0;
				}else{
					if(lenSize==2){
						//This clause supports CHAR/VAR/BINARY MAX with null/empty/data support
						if(bNullChar){
							nFieldNull[c] = true;
							dataLen=0;
						}
					}else if(lenSize==4){
						//If length is 0, this clause supports text/image/ntext
					}else{
						//If length is 0, we often treat as null, same as in rowset
						nFieldNull[c] = dataLen==0;						
					}
				}
				// The offset moves past the data to the next token; fixed-length types, which have
				// lenSize 0, always advance by their type size.
				nOffset += dataLen;
			}
		}
	}

	public void registerOutParameter(int index, int sqlType, String typeName) throws JSQLException
	{
		// The type name is not used; only the index and SQL type are registered.
		registerOutParameter(index, sqlType);
	}
	
	public void registerOutParameter(int index, int sqlType, int scale) throws JSQLException
	{
		// The index is checked by the call above before index-1 stores the scale.
		registerOutParameter(index, sqlType);		
		inOutParam[index-1].nScale = scale;
	}	

	/**
	 * Find out the offset of the call statement in the sql. 
	 * 
	 * @param sIn The sql sent from code such as prepareStatement("call ABC (?)")
	 * @return The offset. -1 means not found
	 */
	private final int getCallOffset(String sIn) {
		// Only three spellings are looked for, each one only if the earlier one is absent: "call
		// ", "CALL " and "Call ". "cAll " is not found, and the result is the offset of the 'c',
		// which callers step past with +4.
		int p1 = sIn.indexOf("call ");
		if (p1 < 0)
			p1 = sIn.indexOf("CALL ");
		if (p1 < 0)
			p1 = sIn.indexOf("Call ");
		return p1;
	}

	/**
	 * Extract the procedure name if the statement is a plain procedure call. For instance, for 
	 * prepareStatement("call ABC (?)") you would get back the string 'ABC'.
	 * 
	 * @return The procedure name, or null if there is no call or the text after the
	 * procedure name contains anything other than parameter markers and call syntax
	 * 
	 * @throws JSQLException sth unforeseen happened.
	 */
	private final String getProcedureName(String sIn) throws JSQLException {
		int procStart = getCallOffset(sIn);
		if (procStart < 0)
			return null;
		// After +4 the position is on the space that follows "call", and the loop below moves it
		// to the first non-space character.
		procStart += 4;

		// Bypass subsequent spaces
		for (int p = procStart; p < sIn.length(); p++) {
			char c = sIn.charAt(p);
			if (c != ' ') {
				procStart = p;
				break;
			}
		}

		// Find end of proc name
		int procEnd = sIn.indexOf('(', procStart);
		if (procEnd <= 0) {
			procEnd = sIn.indexOf(' ', procStart);
			if (procEnd <= 0) // Should be no-args procedure such as {call
								// ruleGetAll}
				procEnd = sIn.indexOf('}', procStart);
		}

		if (procEnd < 0) // Missing '}' at end. Fallback to normal mode
			return null;

		int len = sIn.length();
		// Everything from the end of the name must be spaces, '?', parentheses, commas or braces.
		// "{call p(?, ?)}" passes, while "{call p(?, 5)}" returns null because of the '5' and so
		// takes the SQL path.
		for (int i = procEnd; i < len; i++) {
			char c = sIn.charAt(i);
			if (c != ' ' && c != '?' && c != '(' && c != ')' && c != ',' && c != '{' && c != '}')
				return null;
		}

		String procedureName = sIn.substring(procStart, procEnd).trim();
		
		return procedureName;
	}

	/// <summary>
	/// Call getXXX methods in order to get unbuffered output parameter values
	/// </summary>
	public int getInt(int i) throws JSQLException {
		// When getRowsetField returns null, the inherited nRowSetIntValue is returned in place of
		// a boxed value.
		Object o = getRowsetField(getOutIndex(i), Types.INTEGER);
		if (o == null)
			return nRowSetIntValue;
		return(int) ((Integer) o).intValue();
	}

	public int getInt(String sCol) throws JSQLException
	{
		// Named getters resolve names through assignParameterIndex, so a name that no setter has
		// used yet takes the next free slot and is read from that position.
		return getInt(assignParameterIndex(sCol) + 1);
	}	
	
	public String getString(int i) throws JSQLException {
		// Values are requested as CHAR, and null is passed through unchanged.
		Object o = getRowsetField(getOutIndex(i), Types.CHAR);
		if (o == null)
			return null;
		return(String) o;
	}

	public String getString(String sCol) throws JSQLException {
		return getString(assignParameterIndex(sCol) + 1);

	}

	public BigDecimal getBigDecimal(int i, int scale) throws JSQLException {
		// Read as DECIMAL and cast, so null comes back as null.
		return(BigDecimal) getRowsetField(getOutIndex(i), Types.DECIMAL);
	}

	public BigDecimal getBigDecimal(String sCol, int scale)
		throws JSQLException {
		// The scale argument is not passed on; the value is read the same way as
		// getBigDecimal(int).
		return getBigDecimal(assignParameterIndex(sCol) + 1);
	}

	public boolean getBoolean(int i) throws JSQLException {
		// A null BIT value is returned as false.
		Object o = getRowsetField(getOutIndex(i), Types.BIT);
		if (o == null)
			return false;
		return(boolean) ((Boolean) o).booleanValue();
	}

	public boolean getBoolean(String sCol) throws JSQLException {
		return getBoolean(assignParameterIndex(sCol) + 1);
	}

	public byte getByte(int i) throws JSQLException {
		// Narrows the result of getInt, so 300 becomes 44, and a null value becomes whatever
		// getInt returns for null.
		return(byte) getInt(i);
	}

	public byte getByte(String sCol) throws JSQLException {
		return getByte(assignParameterIndex(sCol) + 1);

	}

	public byte[] getBytes(int i) throws JSQLException {
		return(byte[]) getRowsetField(getOutIndex(i), Types.BINARY);
	}

	public byte[] getBytes(String sCol) throws JSQLException {
		return getBytes(assignParameterIndex(sCol) + 1);
	}

	public Date getDate(int i) throws JSQLException {
		// Reads the value as a timestamp and keeps its millisecond time in a java.sql.Date.
		Timestamp tmp = getTimestamp(i);
		if (tmp == null)
			return null;
		return new Date(tmp.getTime());
	}

	public Date getDate(String sCol) throws JSQLException {
		return getDate(assignParameterIndex(sCol) + 1);
	}

	public double getDouble(int i) throws JSQLException {
		// A null value is returned as 0.0, and the same applies to getFloat and, as 0, to getLong.
		Object o = getRowsetField(getOutIndex(i), Types.DOUBLE);
		if (o == null)
			return 0.0;
		return(double) ((Double) o).doubleValue();
	}

	public double getDouble(String sCol) throws JSQLException {
		return getDouble(assignParameterIndex(sCol) + 1);
	}

	public float getFloat(int i) throws JSQLException {
		Object o = getRowsetField(getOutIndex(i), Types.FLOAT);
		if (o == null)
			return(float) 0.0;
		return(float) ((Float) o).floatValue();
	}

	public float getFloat(String sCol) throws JSQLException {
		return getFloat(assignParameterIndex(sCol) + 1);
	}

	public long getLong(int i) throws JSQLException {
		Object o = getRowsetField(getOutIndex(i), Types.BIGINT);
		if (o == null)
			return 0;
		return(long) ((Long) o).longValue();
	}

	public long getLong(String sCol) throws JSQLException {
		return getLong(assignParameterIndex(sCol) + 1);
	}

	public Object getObject(int i) throws JSQLException {
		int outIndex = getOutIndex(i);
		// Types.NULL asks getRowsetField for the value in the column's own type, and the value is
		// then adjusted for the registered type below.
		Object o = getRowsetField(outIndex, Types.NULL);
		if (o == null)
			return null;

		Parameter p = inOutParam[i - 1];
		// A BIGINT parameter arrives here as a String and is cut at the decimal point, so
		// "12345.0" becomes the Long 12345.
		if (p.nType == Types.BIGINT && o != null) {
			String s = (String) o;
			int pos = s.indexOf('.');
			if (pos >= 0)
				s = s.substring(0, pos);

			o = (Object) new Long(s);
		}

		// The column type comes from the token type recorded by indexOutParams.
		int nType = columns.column[outIndex - 1].dataType;
		switch (nType) {
			case 35: // text and character types are returned as they are
			case 99:
			case 167:
			case 175:
			case 231:
			case 239:
				return o;
			case 109:
				// Registered REAL values are returned as Float; otherwise execution falls through
				// into case 111.
				if (inOutParam[i - 1].registeredOutputType == Types.REAL) {
					Double dbl = (Double) o;
					return new Float(dbl.floatValue());
				}
			case 111:
				// For case 111, a registered DATE goes through Util.convertTimestampToDate, and a
				// registered TIME keeps only the time of day; other registrations return the
				// Timestamp.
				if (inOutParam[i - 1].registeredOutputType == Types.DATE) {
					Timestamp ts = (Timestamp) o;
					return(Object) Util.convertTimestampToDate(ts);
				} else
					if (inOutParam[i - 1].registeredOutputType == Types.TIME) {
						Timestamp ts = (Timestamp) o;
						return(Object) new Time(Util.stripTimestampDate(ts).getTime());
					}
				break;
			default:
				break;
		}
		return o;
	}

	public Object getObject(String sCol) throws JSQLException {
		return getObject(assignParameterIndex(sCol) + 1);
	}

	public short getShort(int i) throws JSQLException {
		// Narrows getInt the same way getByte does.
		return(short) getInt(i);
	}

	public short getShort(String sCol) throws JSQLException {
		return getShort(assignParameterIndex(sCol) + 1);

	}

	public Time getTime(int i) throws JSQLException
	{
		// The date part is removed with Util.stripTimestampDate, and the rest is kept as a
		// java.sql.Time.
		Timestamp ts = getTimestamp(i);
		if (ts == null)
			return null;
		Timestamp ts1 = Util.stripTimestampDate(ts);
		return new Time(ts1.getTime());
	}

	public Time getTime(String sCol) throws JSQLException {
		return getTime(assignParameterIndex(sCol) + 1);

	}

	public Timestamp getTimestamp(int i) throws JSQLException{
		return(Timestamp) getRowsetField(getOutIndex(i), Types.TIMESTAMP);
	}

	public Timestamp getTimestamp(String sCol) throws JSQLException {
		return getTimestamp(assignParameterIndex(sCol) + 1);

	}

	public boolean wasNull() throws JSQLException {
		// Reports the inherited bWasNull flag and does not read any value.
		return bWasNull;
	}

	public BigDecimal getBigDecimal(int i) throws JSQLException {
		return(BigDecimal) getRowsetField(getOutIndex(i), Types.DECIMAL);
	}

	public BigDecimal getBigDecimal(String sCol) throws JSQLException {
		return getBigDecimal(assignParameterIndex(sCol) + 1);
	}

	public Date getDate(int n, Calendar cal) throws JSQLException {
		// The calendar is held in the shared cal field only for this one read and cleared
		// afterwards, so other getters do not use it.
		this.cal = cal;
		Date dt = getDate(n);
		this.cal = null;
		return dt;
	}

	public Date getDate(String sCol, Calendar cal) throws JSQLException {
		return getDate(assignParameterIndex(sCol) + 1, cal);
	}

	public Time getTime(int n, Calendar cal) throws JSQLException {
		this.cal = cal;
		Time tm = getTime(n);
		this.cal = null;
		return tm;
	}

	public Time getTime(String sCol, Calendar cal) throws JSQLException {
		return getTime(assignParameterIndex(sCol) + 1, cal);
	}

	public Timestamp getTimestamp(int n, Calendar cal) throws JSQLException {
		this.cal = cal;
		Timestamp ts = getTimestamp(n);
		this.cal = null;
		return ts;
	}

	public Timestamp getTimestamp(String name, Calendar cal) throws JSQLException {
		return getTimestamp(assignParameterIndex(name) + 1, cal);
	}

	public Blob getBlob(int i) throws JSQLException {
		// Wraps the bytes from getBytes in a DataBlob.
		return new DataBlob(connection, getBytes(i));
	}

	public Blob getBlob(String sCol) throws JSQLException {
		return getBlob(assignParameterIndex(sCol) + 1);
	}

	public Clob getClob(int i) throws JSQLException {
		// Wraps the string from getString in a DataClob.
		return new DataClob(connection, getString(i));
	}

	public Clob getClob(String sCol) throws JSQLException {
		return getClob(assignParameterIndex(sCol) + 1);
	}

	public Object getObject(int i, Map map) throws JSQLException {
		// NotImplemented is called, and null is returned after it.
		NotImplemented();
		return null;
	}

	public Object getObject(String sCol, Map m) throws JSQLException {
		return getObject(assignParameterIndex(sCol) + 1, m);
	}

	public Ref getRef(int i) throws JSQLException {
		NotImplemented();
		return null;
	}

	public Ref getRef(String sCol) throws JSQLException {
		return getRef(assignParameterIndex(sCol) + 1);
	}

	public Array getArray(int i) throws JSQLException {
		NotImplemented();
		return null;
	}

	public Array getArray(String sCol) throws JSQLException {
		return getArray(assignParameterIndex(sCol) + 1);
	}

	/**
	 * The names are fetched only once; later calls search the cached list, comparing without
	 * regard to case.
	 */
	private int findColumn(String columnName) throws JSQLException{				
		//Set up array to reuse
		if(procedureParamNames==null){			
			try {
				Statement s = connection.createInternalStatement();
				ResultSet rs = s.executeQuery("exec sp_sproc_columns " + procedureName + ", @ODBCVer=3");
				procedureParamNames = new ArrayList();
				while (rs.next()){
					String sCol = rs.getString(4); //column_name
					procedureParamNames.add(sCol.trim());
				}
			} catch (SQLException e) {
				JSQLException.makeFromDriverError(connection,this,e.toString(),null,false);
			}
		}
				
		int l = 0;
		if(procedureParamNames!=null)
			l = procedureParamNames.size();
		
		int i = 0;
		for (i=0;i<l;i++) {
			String sParam = (String)procedureParamNames.get(i);
			if (sParam.equalsIgnoreCase(columnName))
				break;
		}
		if(i>=l){		
			JSQLException.makeFromDriverError(connection,this,"Parameter "+ columnName +" not defined for procedure " + procedureName,"07009",false);		
		}
		// Under return-value syntax, slot 0 belongs to the "?", so a name at list position i maps
		// to parameter slot i+1.
		if (bReturnValueSyntax)
			return i+1;
		return i;
	}

	
	/**
	 * Remember the parameter names as supplied. The same name should resolve to the same
	 * inOutParam. 
	 * 
	 * @param parameterName	the parameter name including its one character prefix
	 * @return	the zero based parameter index
	 * @throws JSQLException if more names are used than the statement has parameters
	 */
	private int assignParameterIndex(String parameterName) throws JSQLException{		
	
		// Slots are filled in first-use order, not in the procedure's declared order. Example with
		// three parameters: "@a", "@b" and then "@a" again get 0, 1 and 0; a fourth new name when
		// all three slots are taken reports an error.
		int jdbcParameterLength = inOutParam.length;
		
		if(parameterNames==null) {				
			parameterNames = new Columns(jdbcParameterLength);
		}
	
		//Strip user prefixed param name
		String unprefixedName = parameterName.substring(1,parameterName.length());
		int i=0;
		for (i=0;i<jdbcParameterLength;i++) {
			if (parameterNames.column[i] != null && unprefixedName.equals(parameterNames.column[i].name))
				break;			
		}

		if(i<jdbcParameterLength) //Match :- return existing index
			return i;
		
		//Accomodate new index
		for (i=0;i<jdbcParameterLength;i++) {
			if (parameterNames.column[i] == null){
				parameterNames.column[i] = new Column(unprefixedName);
				break;
			}			
		}

		if(i==jdbcParameterLength)
			JSQLException.makeFromDriverError(connection,this,"parameter name:"+ parameterName +" exceeds the number of parameters allowed for this statement",null,false);
		
		return i;
	}

	/**
	 * java.sql.CallableStatement API support for named parameters
	 * @param sCol the name of the parameter
	 */
	public void setTimestamp(String sCol, Timestamp x, Calendar c) throws JSQLException{
		// The 0-based slot from assignParameterIndex becomes the 1-based index that the positional
		// setter expects; the same holds for every named setter below.
		setTimestamp(assignParameterIndex(sCol) + 1,x,c);		
	}

	public void setTime(String sCol, Time x, Calendar c) throws JSQLException {
		setTime(assignParameterIndex(sCol) + 1,x,c);
	}

	public void setDate(String sCol, Date x, Calendar c) throws JSQLException {
		setDate(assignParameterIndex(sCol) + 1,x,c);		
	}

	public void setCharacterStream(String sCol, Reader reader, int length) throws JSQLException {
		// The int length is widened to long to use the positional long-length form.
		setCharacterStream(assignParameterIndex(sCol) + 1,reader,(long) length);				
	}

	public void setObject(String sCol, Object x) throws JSQLException {
		setObject(assignParameterIndex(sCol) + 1,x);		
	}

	public void setObject(String sCol, Object x, int targetSqlType) throws JSQLException {
		setObject(assignParameterIndex(sCol) + 1,x,targetSqlType);				
	}

	public void setObject(String sCol, Object x, int targetSqlType, int scale)
	throws JSQLException  {
		setObject(assignParameterIndex(sCol) + 1,x,targetSqlType,scale);
	}

	public void setBinaryStream(String sCol, InputStream inputStream, int length) throws JSQLException  {
		setBinaryStream(assignParameterIndex(sCol) + 1,inputStream,(long) length);				
	}

	public void setAsciiStream(String sCol, InputStream inputStream, int length) throws JSQLException  {
		setAsciiStream(assignParameterIndex(sCol) + 1,inputStream,(long) length);				
	}

	public void setTimestamp(String sCol, Timestamp t) throws JSQLException  {
		setTimestamp(assignParameterIndex(sCol) + 1,t);						
	}

	public void setDate(String sCol, Date d) throws JSQLException  {
		setDate(assignParameterIndex(sCol) + 1,d);						
	}

	public void setTime(String sCol, Time t) throws JSQLException  {
		setTime(assignParameterIndex(sCol) + 1,t);						
	}

	public void setBytes(String sCol, byte[] b) throws JSQLException  {
		setBytes(assignParameterIndex(sCol) + 1,b);						
	}

	public void setByte(String sCol, byte b) throws JSQLException  {
		setByte(assignParameterIndex(sCol) + 1,b);								
	}

	public void setString(String sCol, String s) throws JSQLException  {
		setString(assignParameterIndex(sCol) + 1,s);								
	}

	public void setBigDecimal(String sCol, BigDecimal bd) throws JSQLException  {
		setBigDecimal(assignParameterIndex(sCol) + 1,bd);										
	}

	public void setDouble(String sCol, double d) throws JSQLException  {
		setDouble(assignParameterIndex(sCol) + 1,d);										
	}

	public void setFloat(String sCol, float f) throws JSQLException  {
		setFloat(assignParameterIndex(sCol) + 1,f);										
	}

	public void setInt(String sCol, int i) throws JSQLException  {
		setInt(assignParameterIndex(sCol) + 1,i);												
	}

	public void setLong(String sCol, long l) throws JSQLException  {
		setLong(assignParameterIndex(sCol) + 1,l);
	}

	public void setShort(String sCol, short s) throws JSQLException  {
		setShort(assignParameterIndex(sCol) + 1,s);
	}

	public void setBoolean(String sCol, boolean b) throws JSQLException  {
		setBoolean(assignParameterIndex(sCol) + 1,b);														
	}

	public void setNull(String sCol, int nType) throws JSQLException  {
		setNull(assignParameterIndex(sCol) + 1,nType);
	}

	public void setNull(String sCol, int nType, String sTypeName) throws JSQLException  {
		// The type name is dropped; only the SQL type is passed on.
		setNull(assignParameterIndex(sCol) + 1,nType);		
	}

	public void setURL(String sCol, URL url) throws JSQLException {
		setURL (assignParameterIndex(sCol) + 1, url);
	}

	public URL getURL(int index) throws JSQLException	{
		// Both getURL forms throw the error from Util.notSupportedBySQLServer.
		throw Util.notSupportedBySQLServer("getURL");
	}

	public URL getURL(String name) throws JSQLException {
		throw Util.notSupportedBySQLServer("getURL");
	}
	
	public void registerOutParameter (String columnName, int sqlType, String typeName) throws JSQLException {
		registerOutParameter(assignParameterIndex(columnName) + 1, sqlType, typeName);
	}

	public void registerOutParameter (String columnName, int sqlType, int scale) throws JSQLException {
		registerOutParameter(assignParameterIndex(columnName) + 1, sqlType, scale);
	}

	public void registerOutParameter(String columnName, int sqlType) throws JSQLException {
		registerOutParameter(assignParameterIndex(columnName) + 1, sqlType);
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		// Always false, so unwrap always throws.
		return false;
	}

	public Object unwrap(Class iface) throws SQLException {
		if(isWrapperFor(iface))
			return this;
		throw new SQLException("com.zallevia.jsql.JSQLCallableStatement is not a Wrapper for "+iface.toString());
	}

	public java.io.Reader getCharacterStream(int index) throws JSQLException {
		// Read as LONGVARCHAR: a TdsCharacterInputStream is returned as the Reader directly, and
		// any other value is treated as a String and wrapped in a StringReader.
		Object obj = getRowsetField(getOutIndex(index), Types.LONGVARCHAR);
		if (obj == null)
			return null;
		if (obj instanceof TdsCharacterInputStream) {
			return(Reader) (TdsCharacterInputStream) obj;
		}
		return new StringReader((String) obj);
	}

	public java.io.Reader getCharacterStream(String sCol) throws JSQLException {
		return getCharacterStream(assignParameterIndex(sCol) + 1);
	}

	public java.io.Reader getNCharacterStream(int index) throws JSQLException {
		Object obj = getRowsetField(getOutIndex(index), Types.LONGVARCHAR);
		if (obj == null)
			return null;
		if (obj instanceof TdsCharacterInputStream) {
			return(Reader) (TdsCharacterInputStream) obj;
		}
		return new StringReader((String) obj);
	}

	public java.io.Reader getNCharacterStream(String sCol) throws JSQLException {
		return getNCharacterStream(assignParameterIndex(sCol) + 1);
	}

	public NClob getNClob(int index) throws JSQLException {
		// Casts the DataClob built by getClob to NClob.
		return (NClob) getClob(index);
	}

	public NClob getNClob(String sCol) throws JSQLException {
		return getNClob (assignParameterIndex(sCol) + 1);
	}

	public String getNString (int index) throws JSQLException {
		// Read the same way as getString(int), as CHAR.
		Object o = getRowsetField(getOutIndex(index), Types.CHAR);
		if (o == null)
			return null;
		return (String) o;
	}

	public String getNString (String sCol) throws JSQLException {
		return getNString (assignParameterIndex(sCol) + 1);
	}

    public RowId getRowId(int parameterIndex) throws SQLException {
        // The RowId and SQLXML methods throw UnsupportedOperationException, not an SQLException.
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

    public void setAsciiStream(String sCol, InputStream x, long length) throws JSQLException {
        // Stream, blob, clob and NClob setters below resolve the name and forward to the
        // positional form with the same arguments.
        setAsciiStream (assignParameterIndex(sCol) + 1, x, length);
    }

    public void setAsciiStream(String sCol, InputStream x) throws JSQLException {
        setAsciiStream (assignParameterIndex(sCol) + 1, x);
    }

    public void setBinaryStream(String sCol, InputStream x, long length) throws JSQLException {
        setBinaryStream (assignParameterIndex(sCol) + 1, x, length);
    }

    public void setBinaryStream(String sCol, InputStream x) throws JSQLException {
        setBinaryStream (assignParameterIndex(sCol) + 1, x);
    }

    public void setBlob(String sCol, InputStream inputStream, long length) throws JSQLException {
        setBlob (assignParameterIndex(sCol) + 1, inputStream, length);
    }

    public void setBlob(String sCol, Blob x) throws JSQLException {
        setBlob (assignParameterIndex(sCol) + 1, x);
    }

    public void setBlob(String sCol, InputStream inputStream) throws JSQLException {
        setBlob (assignParameterIndex(sCol) + 1, inputStream);
    }

    public void setCharacterStream(String sCol, Reader reader, long length) throws JSQLException {
        setCharacterStream (assignParameterIndex(sCol) + 1, reader, length);
    }

    public void setCharacterStream(String sCol, Reader reader) throws JSQLException {
        setCharacterStream (assignParameterIndex(sCol) + 1, reader);
    }

    public void setClob(String sCol, Reader reader, long length) throws JSQLException {
        setClob (assignParameterIndex(sCol) + 1, reader, length);
    }

    public void setClob(String sCol, Clob x) throws JSQLException {
        setClob (assignParameterIndex(sCol) + 1, x);
    }

    public void setClob(String sCol, Reader reader) throws JSQLException {
        setClob (assignParameterIndex(sCol) + 1, reader);
    }

    public void setNCharacterStream(String sCol, Reader value, long length) throws JSQLException {
        setNCharacterStream (assignParameterIndex(sCol) + 1, value, length);
    }

    public void setNCharacterStream(String sCol, Reader value) throws JSQLException {
        setNCharacterStream (assignParameterIndex(sCol) + 1, value);
    }

    public void setNString(String sCol, String s) throws JSQLException {
        setNString (assignParameterIndex(sCol) + 1, s);
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNClob(String sCol, Reader reader) throws JSQLException {
        setNClob (assignParameterIndex(sCol) + 1, reader);
    }

    public void setNClob(String sCol, NClob value) throws JSQLException {
        setNClob (assignParameterIndex(sCol) + 1, value);
    }

    public void setNClob(String sCol, Reader reader, long length) throws JSQLException {
        setNClob (assignParameterIndex(sCol) + 1, reader, length);
    }
}
