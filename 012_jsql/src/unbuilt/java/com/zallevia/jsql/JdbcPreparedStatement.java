/*
 * Implements a JDBC prepared statement on top of the inherited statement machinery. The
 * constructor normalizes the SQL into sqlText and allocates one ParamDescriptor per parameter
 * marker, and every setter fills one of those descriptors through bindParameter. Execution does
 * one of three things: it sends the descriptors to a server statement handle with an sp_execute
 * RPC, it folds their values into the SQL text through expandParameters and runs that text, or it
 * opens a server cursor. addBatch snapshots the descriptor array into batchList, and runBatch or
 * executeBatch replays the snapshots by swapping each one into parameters. Result meta data comes
 * from rerunning the saved SQL text under fmtonly.
 */
package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/** Title: JdbcPreparedStatement
*
* <p> Description: PreparedStatement impl class. ParamDescriptor objects are allocated
* and associated with the statement. Parameter type information is available for
* use in the application by the delegating method getParameterMetaData().
*
*/
public class JdbcPreparedStatement
extends JSQLStatement
implements PreparedStatement {

	protected static final int BUFFER_SIZE = 128;

	/**
	 * SQL after boolean-literal translation but before preprocessing and call-escape translation;
	 * fetchMetaDataResult builds its fmtonly query from it, while execution uses sqlText.
	 */
	private String sql2;


	public JdbcPreparedStatement(String sql)
		throws JSQLException
	{
		allocateParams( SqlEscaper.countParameters(connection,sql) );
	}

	/**
	 * The steps run in a fixed order: boolean translation, saving sql2, resetState, preprocessSql,
	 * call-escape translation, then counting markers in the final sqlText, so the descriptor count
	 * matches the text that is actually sent.
	 */
	public JdbcPreparedStatement(JSQLConnection connection,
								 CommandChannel in,
								 String sql,
								 int resultType,
				                 int concurrency,
								 String cursorName,
				                 boolean scroll,
		                         boolean updateable,
				                 boolean forwardOnly,
									                boolean holdCursor,
									                int serverVersion,
									                boolean unicodeMode,
				                 boolean deferPrepare
	)
	throws JSQLException
	{
		super(	connection,
			in,
			resultType,
			concurrency,
			cursorName,
			scroll,
			updateable,
			forwardOnly,
			holdCursor,
			serverVersion );

		this.unicodeMode = unicodeMode;

		if( translateBooleans )
			sql = translateBooleanLiterals(sql);

		sql2=sql;	//in context copy for meta data
		resetState();
		String prepareSql = preprocessSql(sql);
		if( this.connection.isLogging )
			this.connection.log("PreparedStatement::prepare stmt:" + prepareSql );

		serverMode = 1;

		// Brace escapes are translated here only for plain statements; stored-procedure statements
		// keep the escape text.
		if( prepareSql.indexOf('{') >= 0 && !( this instanceof StoredProcedureStatement ) )
			prepareSql = translateCallEscape(prepareSql);

		sqlText = prepareSql;
		if( deferPrepare && serverVersion >= 112 )
		{
			// Parameters are not allocated here when the prepare is deferred
		}
		else
		{
			allocateParams( SqlEscaper.countParameters(this.connection,sqlText) );
		}
	}

	//
	// Method used to share the parameters from another PreparedStatement in cases
	// where several instances will share the same parameter set.
	final public void copyParams(JdbcPreparedStatement pstmt) {
		// Assigns the same array reference, so a setter called on either statement changes the
		// descriptors seen by both, and clearParameters on one resets both.
		this.parameters = pstmt.parameters;
	}

	/**
	 * Fills every slot with a fresh descriptor so setters and expandParameters never meet a null
	 * entry; a size of zero gives an empty array.
	 */
	final protected void allocateParams(int size){

		parameters = new ParamDescriptor[size];
		for( int i=0;i <size;i++ )
			parameters[i]=new ParamDescriptor();
	}

	// Writes a parameter name of the form @Pn
	private void writeParamMarker(int i) {

		appendChar('@');
		appendChar('P');
		// For two-digit indexes k is raised until i < k*10, so k-1 is the tens digit: for i = 23
		// the loop stops at k = 3 and writes '2' then '3', giving @P23, and for i = 10 it writes
		// '1' then '0'.
		if( i >= 10 ) {

			int k=2;
			for( ;i >=k*10;k++ ) {}

			appendChar( (char)('0' + (k-1)) );
			appendChar( (char)('0' + (i-(k-1)*10)) );
		}
		else
			appendChar( (char)('0'+i) );
	}


	/**
	* Public method to fold together the array Parameters and formatString into the SQL text
	*/
	final public void expandParameters()
		throws JSQLException
	{
		//
		//Check for any OUTPUT parameters
		//
		int nOutParams = 0;
		boolean hasReturnParm = false;

		// The first pass checks every descriptor and numbers the output parameters before any text
		// is written.
		for(int i=0,len = parameters.length;i < len;i++)
		{
			ParamDescriptor o = parameters[i];

			// A descriptor in state 999 triggers the not-set error below, except on a
			// stored-procedure statement that has a return parameter.
			if( o.state == 999 ) {

				if ( ( this instanceof StoredProcedureStatement ) &&
				        ((StoredProcedureStatement)this).hasReturnParam )
					hasReturnParm = true;

				if( hasReturnParm == false )
					JSQLException.raise(connection,this, "Parameter " + (i+1) + " not set or registered for output","07009",false);
			}


			if( o.isOutput )
			{
				// Output parameters are numbered from zero in marker order; if only parameters 1
				// and 3 are output, they get outputIndex 0 and 1.
				o.outputIndex = nOutParams;
				nOutParams++;
			}
		}
		//
		// If there are no output parameters and no quotes, then expand directly
		//
		if(	nOutParams == 0 && sqlText.indexOf('\'') < 0  ) {
			expandSimpleParameters();
			return;
		}

		if( sqlText == null )
			JSQLException.raise(connection, (ConnectionBase) this,
			                    "PreparedStatement.expandParamPlaceHolders", (String) null, true);

		//
		// Tokenize on quotes and parameter markers
		//
		StringTokenizer tknizer = new StringTokenizer(sqlText,"\'?", true );

		final int BETWEEN_TOKENS =1,
		          STRING        =2,
		          QUOTE         =3;
		int state = BETWEEN_TOKENS;

		int	nArrayParameter=0; // index into 'parameters'
		// hasReturnParm is set only when an unset descriptor was met on such a statement; the
		// first marker then binds to the second descriptor.
		if ( hasReturnParm ) nArrayParameter++; // skip the stored procedure's return parameter
		while( tknizer.hasMoreTokens() )
		{
			String token = tknizer.nextToken();

			switch( state )
			{
				case BETWEEN_TOKENS :

					if( token.charAt(0) == '?' )
					{
						// Each marker outside a literal takes the next descriptor in order and
						// passes its index for the generated text.
						appendParameterText(parameters[nArrayParameter], nArrayParameter);
						nArrayParameter++;
					}
					else if( token.charAt(0) == '\'' )
					{
						state = STRING;
						appendText(token);
					}
					else
						appendText(token);
					break;

				case STRING:
					if( token.charAt(0) == '\'' )
					{
						state = BETWEEN_TOKENS;
						appendText(token);
					}
					else if( token.charAt(0) == '\'' )
					{
						state = QUOTE;
					}
					else
						appendText(token);
					break;

				case QUOTE:

					state = STRING;
					break;
				default:
					JSQLException.raise(connection, (ConnectionBase) this,
					                    "PreparedStatement.ExpandSQL error " + state + " " + sqlText, (String) null, true );

			}
		}
	}

	/**
	 * Replaces each ? with the text of the next descriptor in order; the post-increment passes the
	 * index of the descriptor just used, so the third marker gets parameters[2] and 2.
	 */
	final public void expandSimpleParameters()
		throws JSQLException
	{
		int nArrayParameter = 0;
		for(int i=0,len = sqlText.length();i < len;i++)
		{
			char c = sqlText.charAt(i);
			if( c != '?' )
				appendChar(c);
			else
				appendParameterText(parameters[nArrayParameter++],nArrayParameter-1);
		}
	}
	/**
	* From the javadoc: In general, parameter values remain in force for repeated
	* use of a Statement. Setting a parameter value automatically clears
	* its previous value.  However, in some cases it is useful to
	* immediately release the resources used by the current parameter
	* values; this can be done by calling clearParameters
	*/
	final public void clearParameters()
		throws JSQLException
	{
		// A statement whose parameters were never allocated has nothing to reset.
		if( parameters == null ) return;

		for(int i=0;i < parameters.length;i++)
			parameters[i].reset();
	}

	public ResultSet executeQuery() throws JSQLException
	{
		// With a server-side cursor the values are always expanded into the text, which
		// buildCursorQuery wraps for openServerCursor; the result set is pointed back at this
		// statement.
		if( serverSideCursor )
		{
			expandParameters();
			openServerCursor(buildCursorQuery());
			flushLobMetaData();
			((JSQLResultSet)resultSet).statement = this;
			return resultSet;
		}
		else
		{
			//
			// Use a server prepared statement handle when possible
			//
			if( prepStmt == null && maxRows == 0 && serverMode != 2 )
				prepStmt = connection.getPreparedStatementHandle(sqlText, parameters);

			ResultSet r;
			// A row limit forces the text path, even when a handle exists from an earlier
			// execution without a limit.
			if( prepStmt != null && maxRows <= 0 )
			{
				executeSpExecute();
				r = super.executeAndGetResultSet((byte) 3);
			}
			else
			{
				expandParameters();
				r = super.executeAndGetResultSet((byte) 1);
			}
			flushLobMetaData();
			((JSQLResultSet)r).statement = this;
			return r;
		}
	}
	/**
	* From javadoc : Any kind of SQL statement may be executed with the
	* method, although it is intended that it be used only when it is not known
	* whether the statement is a query or an update. The methods
	* getResultSet, getUpdateCount, and getMoreResults are used
	* to retrieve the results.
	*/
	public boolean execute()
		throws JSQLException
	{
		if( serverSideCursor )
		{
			// A lower-cased, trimmed copy of the text routes insert, update and delete through
			// executeUpdate, which reports no result set; anything else runs as a query.
			String sqlSeg=null;
			if( sqlText != null )
				sqlSeg=sqlText.toLowerCase().trim();
			if ( sqlSeg != null && sqlSeg.startsWith("insert") || sqlSeg.startsWith("update") || sqlSeg.startsWith("delete"))
			{
				executeUpdate();
				return false;
			}
			else
				executeQuery();
			return true;
		}
		else
		{
			// One retry is allowed: if sending the parameters to the handle fails, the handle is
			// discarded and a new one is requested; a second failure raises an error.
			for(int nRetry=0;;nRetry++)
			{
				if( prepStmt == null && maxRows == 0 && serverMode != 2 )
					prepStmt = connection.getPreparedStatementHandle(sqlText, parameters);

				if( prepStmt == null      // Not a prepared statement, or
				||  maxRows > 0 )      // Must set maxRows value
				{
					expandParameters();
					return super.executeStatement((byte) 1);
				}
				// executeSpExecute returns the outcome of sendParams, and the RPC result is read
				// only on success.
				if( this.executeSpExecute() )
					return super.executeStatement((byte) 3);

				// 1 retry of prepared statement failure OK
				if( nRetry >= 1 )
					JSQLException.raise(connection, (ConnectionBase) this,
					                    "Failed to re-prepare statement:" + sqlText, (String) null, true );

				prepStmt = null;    // Retry with a new handle
				// prepStmt is cleared so that the next pass through the loop asks the connection
				// for a new handle.
				discardHandle();
			}
		}
	}

	protected int[] runBatch()
		throws SQLException
	{
		// Every count starts as EXECUTE_FAILED, so entries that never get a count report failure.
		int[] updateCounts = new int[batchList.size()];
		for(int i=0;i < updateCounts.length;i++)
			updateCounts[i] = Statement.EXECUTE_FAILED;
		// Queries are rejected before anything is sent, and the batch is cleared.
		if( this.isSelectSql(sqlText))
		{
			clearBatch();
			throw new BatchUpdateException("SELECT not permitted in batch",updateCounts);
		}

		//
		// Obtain a prepared statement handle using the first batch's parameters
		//
		if( prepStmt == null ){
			// The handle is prepared with the first entry's descriptors, so their types describe
			// the parameters for all entries.
			parameters = (ParamDescriptor[])batchList.get(0);
			prepStmt = connection.getPreparedStatementHandle(this.sqlText, parameters);
		}
		boolean success = true; // Assume for now
		BatchUpdateException bue=null;
		if( prepStmt == null )
		{
			clearBatch();
			throw new BatchUpdateException("Failed to prepare batch statement:" + sqlText, updateCounts);
		}
		if( prepStmt != null )
		{
			// Each entry swaps its snapshot into parameters and appends its own sp_execute RPC to
			// one outgoing request.
			for(int nBatch=1;nBatch <= batchList.size();nBatch++)
			{
				parameters = (ParamDescriptor[])batchList.get(nBatch-1);

				executeSpExecute();
				// The marker byte goes between RPCs and not after the last one, so three entries
				// give two markers.
				if (nBatch != batchList.size())
					appendByte((byte) -128);
				int bufferLimit = ConnectionBase.getBufferLimit();
				// When the packet size exceeds the connection buffer limit, pending data is
				// flushed before more RPCs are appended.
				if (maxPacketSize > bufferLimit)
				{
					flushPending();
				}
			}
			// Process results
			super.executeStatement((byte) 3);
			updateCounts[0] = updateCount;
			if( updateCounts[0] == -1 )
				updateCounts[0] = Statement.EXECUTE_FAILED;
			// Results for the remaining entries are read one by one in entry order.
			for(int i=1;i < batchList.size();i++){
				try{
					readNextResultSet();
					updateCounts[i] = updateCount;
					if( updateCounts[i] == -1 )
						updateCounts[i] = Statement.EXECUTE_FAILED;
				}catch(SQLException e){
					// Only the first failure is kept as the exception to throw; later failures
					// still leave their counts as EXECUTE_FAILED.
					if (success) {
						success=false;
						bue = new BatchUpdateException(e.toString(),e.getSQLState(),e.getErrorCode(),updateCounts);
					}
					readNextResultSet();
				}
			}//end batchsize loop
		}//end prepstatement check
		if (!success){
			// The thrown exception is built with the final counts array, and the batch is cleared
			// before throwing.
			BatchUpdateException tmp = new BatchUpdateException(bue.toString(),bue.getSQLState(),bue.getErrorCode(),updateCounts);
			clearBatch();
			throw tmp;
		}
		clearBatch();
		return updateCounts;
	}

	/**
	 * Writes an RPC naming sp_execute with the held handle, then the parameter values; false from
	 * sendParams makes callers re-prepare.
	 */
	private final boolean executeSpExecute()
		throws JSQLException
	{
		// 10 is the character count of sp_execute, written before the name.
		appendShort((short)10);
		appendString("sp_execute");
		appendByte((byte)0);
		appendByte((byte)0);
		startRpc(null,prepStmt.handle,false,false );
		return sendParams(parameters,null);
	}

	public int executeUpdate() throws JSQLException
	{
		// Uses the same one-retry scheme as execute but has no row-limit check, so an update uses
		// a handle whenever one can be had outside serverMode 2.
		for(int nRetry=0;;nRetry++)
		{
			if( prepStmt == null && serverMode != 2 )
				prepStmt = connection.getPreparedStatementHandle(sqlText, parameters);

			if( prepStmt == null )      // Not a prepared statement
			{
				expandParameters();
				return super.executeUpdateInternal((byte) 1);
			}
			if( this.executeSpExecute() )
				return super.executeUpdateInternal((byte) 3);

			// 1 retry of prepared statement failure OK
			if( nRetry >= 1 )
				JSQLException.raise(connection, (ConnectionBase) this,
				                    "Failed to re-prepare statement:" + sqlText, (String) null, true );

			prepStmt = null;    // Retry with a new handle
			discardHandle();
		}
	}

	/**
	* Obtains the meta data for this preparedStatement
	* @throws JSQLException if an error occurs while obtaining the meta data
	*/
	final public ResultSetMetaData getMetaData()
		throws JSQLException
	{

		//
		// If a result set exists, use that to provide meta data
		//
		if( resultSet==null )
		{
			//
			// Otherwise run the statement with fmtonly to obtain the column meta data
			//
			try
			{
				// Reached only when no result set exists yet; any failure is raised again with its
				// message.
				return fetchMetaDataResult().getMetaData();

			}
			catch(Exception e )
			{
				JSQLException.raise(connection,(ConnectionBase) this,e.getMessage(),(String) null,false);
			}
		}
		return ((JSQLResultSet)resultSet).getMetaData();
	}

	/**
	 * Runs the saved SQL through a separate unpooled statement so this statement's own results are
	 * not replaced, then takes over that statement's column information.
	 */
	private ResultSet fetchMetaDataResult() throws JSQLException{

		ResultSet rs = null;
        rewriteLobColumns( sql2);
		JSQLStatement stmt = null;
		try{

			// Parameter markers are replaced so the text can run without bound values.
			String sqlsrv = replaceParamMarkers( sql2);
			stmt = (JSQLStatement)connection.createUnpooledStatement();
			// fmtonly on makes the server return column descriptions without rows, and the
			// trailing off restores normal execution on the same connection.
			String sqlfmt = "set fmtonly on "+sqlsrv+" set fmtonly off";
			rs = stmt.executeQuery(sqlfmt);
			// Column info is copied before the helper closes, and the returned set is pointed back
			// at this statement.
			columnInfo = stmt.columnInfo;
			((JSQLResultSet)rs).statement = this;
			stmt.close();
		}
		catch(SQLException e){
			// The helper is closed on failure too, with close errors ignored, before the error is
			// raised.
			if( stmt != null )
				try{ stmt.close(); }catch(Exception e2){}
			JSQLException.raise(connection, (ConnectionBase) this,"PreExecuteMetaData processing error." + e.getMessage(), (String) null, true);
		}
		return rs;
	}


	public final void setAsciiStream (int parameterIndex,InputStream x, int length) throws JSQLException
	{
		// Only the stream reference and length are stored; nothing is read here.
		ParamDescriptor p = bindParameter(parameterIndex,Types.LONGVARCHAR);
		p.inputStream = x;
		p.streamLength = length;
		p.ascii=true;
	}
	public final void setBigDecimal (int parameterIndex,BigDecimal x) throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.DECIMAL);
		p.decimal = x;
	}

	public final void setBinaryStream( int parameterIndex, InputStream x, int length )
		throws JSQLException
	{
		// A null stream still binds the parameter type but attaches no stream.
		if( x == null )
			bindParameter(parameterIndex,Types.LONGVARBINARY);
		else
		{
			ParamDescriptor p = bindParameter(parameterIndex,Types.LONGVARBINARY);
			p.inputStream = x;
			p.streamLength = length;
		}
	}

	public final void setBoolean (int parameterIndex,boolean x)
		throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.BIT);
		p.boolValue = x;
	}

	public final void setByte (int parameterIndex,byte x)
		throws JSQLException
	{
		// Negative bytes are stored as their unsigned value in 0..255: -1 becomes 255 and -128
		// becomes 128.
		if( x<0)
			bindParameter(parameterIndex,Types.TINYINT).intValue = 256 + (int) x;
		else
			bindParameter(parameterIndex,Types.TINYINT).intValue = (int) x;
	}

	public final void setBytes (int parameterIndex,byte[] x) throws JSQLException
	{
		bindParameter(parameterIndex,Types.BINARY).bytes = x;
	}

	public final void setDouble (int parameterIndex,double x) throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.DOUBLE);
		p.doubleValue = x;
	}

	public final void setFloat (int parameterIndex,float x) throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.FLOAT);
		p.floatValue = x;
	}

	public final void setInt (int parameterIndex,int x) throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.INTEGER);
		p.intValue = x;
	}

	public final void setLong (int parameterIndex,long x) throws JSQLException
	{
		ParamDescriptor p = bindParameter(parameterIndex,Types.BIGINT);
		p.longValue = x;
	}

	public final void setNull (int parameterIndex,int sqlType) throws JSQLException
	{
		//
		// LONGVARCHAR nulls are bound as VARCHAR; unmapped types fall back to CHAR
		//
		if( sqlType == Types.LONGVARCHAR )
			sqlType = Types.VARCHAR;

		int sqlType2 = JSQLUtil.mapSqlType(sqlType);
		if( sqlType2 == 0 )
			sqlType2 = Types.CHAR;
		bindParameter(parameterIndex,sqlType2).setNullValue();
	}

	public final void setObject(int parameterIndex, Object x) throws JSQLException
	{

		// Order matters: Timestamp, java.sql.Date and Time all extend java.util.Date, so they are
		// tested before the java.util.Date branch, which keeps only the day through setDate. A
		// null value binds a CHAR null.
		if( x == null )
			setNull(parameterIndex,Types.CHAR);
		else if( x instanceof java.lang.String )
			setString(parameterIndex,(String) x);
		else if( x instanceof java.lang.Integer )
			setInt(parameterIndex,((Integer) x).intValue());

		else if( x instanceof java.sql.Timestamp )
			setTimestamp(parameterIndex,(java.sql.Timestamp) x);
		else if( x instanceof java.sql.Date )
			setDate(parameterIndex,(java.sql.Date) x);
		else if( x instanceof java.sql.Time )
			setTime(parameterIndex,(java.sql.Time) x);
		else if( x instanceof java.util.Date )
			setDate(parameterIndex,new java.sql.Date(((java.util.Date) x).getTime()));
		else if( x instanceof java.lang.Float )
			setFloat(parameterIndex,((java.lang.Float) x).floatValue());
		else if( x instanceof java.math.BigDecimal )
			setBigDecimal(parameterIndex,(java.math.BigDecimal) x);
		else if( x instanceof byte[] )
			setBytes(parameterIndex,(byte[]) x);
		else if( x instanceof java.lang.Byte )
			setByte(parameterIndex,((java.lang.Byte) x).byteValue());
		else if( x instanceof java.lang.Long )
			setLong(parameterIndex,((java.lang.Long) x).longValue());
		else if( x instanceof java.lang.Double )
			setDouble(parameterIndex,((java.lang.Double) x).doubleValue());
		else if( x instanceof java.lang.Short )
			setShort(parameterIndex,((java.lang.Short) x).shortValue());
		else if( x instanceof java.sql.Time )
			setTime(parameterIndex,(java.sql.Time)x);
		else if( x instanceof java.lang.Boolean )
			setBoolean(parameterIndex,((java.lang.Boolean) x).booleanValue());
		else
		{
			if( x instanceof InputStream)
			{
				// The stream's available() count is used as the length, and it may be smaller than
				// the full content.
				InputStream is= (java.io.InputStream) x;
				try{
					setBinaryStream(parameterIndex, is, is.available());
					return;
				}catch(IOException e1){
					JSQLException.raise(connection,(ConnectionBase) this,e1.toString(),(String) null,false);
				}
			}
			// Other objects are bound as their Java-serialized bytes; if serialization throws an
			// IOException, as it does for a class that is not Serializable, the toString text is
			// bound instead.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try
			{
				ObjectOutputStream o = new ObjectOutputStream(bos);
				o.writeObject(x);
				setBytes(parameterIndex,bos.toByteArray());
			}
			catch(IOException e)
			{
				setString(parameterIndex, x.toString());
			}
		}
	}

	public final void setObject (int parameterIndex, Object x, int targetSqlType) throws JSQLException
	{
		// For these target types, BigDecimal to a floating type and Float, Double, Time, Timestamp
		// or Date to a character type are bound as their toString text, and Timestamp to DATE is
		// cut to a date. Every other combination falls through to the untyped setObject.
		if( x instanceof BigDecimal && x instanceof java.math.BigDecimal && (
			    targetSqlType == Types.FLOAT || targetSqlType == Types.REAL || targetSqlType == Types.DOUBLE
			) )
		{
			setString(parameterIndex, x.toString() );
			return;
		}
		if( x instanceof java.lang.Float && ( targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR ) )
		{
			setString(parameterIndex, x.toString() );
			return;
		}
		if( x instanceof java.lang.Double && ( targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR ) )
		{
			setString(parameterIndex, x.toString() );
			return;
		}
		if	( x instanceof java.sql.Time ){
			java.sql.Time ts = (java.sql.Time)x;
			if( targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR )
			{
				setString(parameterIndex, ts.toString() );
				return;
			}
		}
		if( x instanceof java.sql.Timestamp ){
			java.sql.Timestamp ts = (java.sql.Timestamp)x;
			if( targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR )
			{
				setString(parameterIndex, ts.toString() );
				return;
			}
			else if( targetSqlType == Types.DATE )
			{
				setDate(parameterIndex, JSQLUtil.toSqlDate(ts));
				return;
			}
		}
		if	( x instanceof java.sql.Date ){
			java.sql.Date ts = (java.sql.Date)x;
			if( targetSqlType == Types.CHAR || targetSqlType == Types.VARCHAR || targetSqlType == Types.LONGVARCHAR )
			{
				setString(parameterIndex, ts.toString() );
				return;
			}
		}
		setObject(parameterIndex, x);
	}

	public final void setObject (int parameterIndex,Object x,int targetSqlType,int scaleOrLength) throws JSQLException
	{
		// Delegates to the untyped form, so targetSqlType and scaleOrLength do not affect the
		// binding.
		setObject(parameterIndex, x);
	}

	public final void setShort (int parameterIndex,short x) throws JSQLException
	{
		// Shorts are bound as INTEGER and use the int field.
		bindParameter(parameterIndex,Types.INTEGER).intValue = (int) x;
	}

	public final void setString (int parameterIndex,String x) throws JSQLException
	{
		// Strings bind as CHAR, and a null string is stored as it is without going through
		// setNull.
		bindParameter(parameterIndex,Types.CHAR).stringValue = x;
	}

	public final void setTimeInternal( int parameterIndex, Time x, Calendar cal )
		throws JSQLException
	{
		if( x == null )
		{
			setNull(parameterIndex, Types.TIME);
		}
		else
		{
			ParamDescriptor p = bindParameter(parameterIndex,Types.TIME);
			// The calendar is stored alongside the milliseconds rather than applied here.
			p.millis = x.getTime();
			p.calendar= cal;
		}
	}

	public final void setTime( int parameterIndex, Time x )
		throws JSQLException
	{
		setTimeInternal(parameterIndex, x, null);
	}

	public final void setTimestampInternal(int parameterIndex,Timestamp x, Calendar cal) throws JSQLException
	{

		if( x == null )
		{
			setNull(parameterIndex, Types.TIMESTAMP);
		}
		else
		{
			// Under the version check, the whole milliseconds in the nanos are added by integer
			// division: 123456789 nanos adds 123.
			long millis = x.getTime();
			// Depending on the version text, add the nanos as milliseconds
			if( JSQLUtil.versionText.charAt(2) <='3')
				millis += (x.getNanos()/(1000*1000));

			ParamDescriptor p = bindParameter(parameterIndex,Types.TIMESTAMP);
			p.millis = millis;
			p.calendar= cal;
		}
	}
	public final void setTimestamp(int parameterIndex,Timestamp x) throws JSQLException
	{

		setTimestampInternal(parameterIndex, x, null);
	}

	public final void setDateInternal (int parameterIndex, Date x, Calendar cal ) throws JSQLException
	{
		if( x == null )
		{
			setNull( parameterIndex, Types.DATE );
		}
		else
		{
			// Rebuilds the date from year, month and day in the calendar's time zone, or the
			// default time zone when no calendar is given, dropping the time of day.
			Date d;
			if( cal == null )
				d = new Date(x.getYear(),x.getMonth(),x.getDate());
			else
			{
				// The calendar is cloned so that setTime does not change the caller's calendar.
				Calendar c = (Calendar)cal.clone();
				c.setTime(x);
				// Date takes years since 1900 and a zero-based month, which Calendar.MONTH already
				// is, so only the year is shifted.
				d = new Date(c.get(Calendar.YEAR)-1900,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
			}
			bindParameter(parameterIndex,Types.DATE).millis = d.getTime();
		}
	}

	public final void setDate(int parameterIndex,Date x)
		throws JSQLException
	{
		setDateInternal(parameterIndex, x, null);
	}

	public final void setUnicodeStream (int parameterIndex,InputStream x,int length) throws JSQLException
	{
		if( x == null )
			setNull(parameterIndex,Types.CHAR);
		else
		{
			// length bytes of UTF-8 text
			try{
				// readNBytes stops at length bytes or at end of stream, and the length passed on
				// is the decoded character count: six bytes encoding héllo give a length of 5.
				String text = new String(x.readNBytes(length), "UTF-8");
				setCharacterStream(parameterIndex,new java.io.StringReader(text),text.length());
			}catch(IOException e){
				JSQLException.raise(connection,(ConnectionBase) this,e.toString(),(String) null,false);
			}
		}
	}

	public final void addBatch() throws JSQLException
	{
		// The list is created on first use and dropped by clearBatch, so null means an empty
		// batch.
		if( batchList == null )
			batchList = new ArrayList();

		//
		// Copy each parameter so that later changes to 'parameters' do not
		// alter entries already in the batch.
		//
		ParamDescriptor[] params = new ParamDescriptor[parameters.length];
		for(int i=0;i < params.length;i++)
			params[i] = parameters[i].copy();
		batchList.add(params);
	}

	public final void clearBatch() throws JSQLException
	{
		batchList = null;
	}

	public int [] executeBatch() throws JSQLException , BatchUpdateException
	{

		// When useBatchList is set, executeBatchList handles the batch and nothing below runs.
		if( useBatchList )
			return executeBatchList();

		if (batchList==null)// no statements in the batch: return a zero length array
		{
			this.clearBatch();
			return new int[0];
		}
		int nStatements = batchList.size();
		int[] updateCounts = new int[nStatements];
		for(int i=0;i < nStatements;i++)
			updateCounts[i] = Statement.EXECUTE_FAILED;

		JdbcPreparedStatement pstmt=null; StoredProcedureStatement sstmt=null;

		// The instanceof test always holds here, so plain prepared statements go to runBatch and
		// stored-procedure statements run one entry at a time below.
		if( this instanceof JdbcPreparedStatement )
		{
			if( this instanceof StoredProcedureStatement )
				sstmt = (StoredProcedureStatement) this;
			else
				pstmt = this;
		}

		//
		// If plain pstmt treat as special case - submit a combined batch
		//
		if( pstmt!=null )
		{
			try
			{
				updateCounts = pstmt.runBatch();
			}
			catch( SQLException e )
			{
				// A BatchUpdateException from runBatch keeps its partial counts and is rethrown
				// unchanged; other errors are raised without counts.
				if( e instanceof BatchUpdateException )
					throw (BatchUpdateException)e;
				else
				JSQLException.raise(connection,this,e.getMessage(),
				                    "", false);
			}
			return updateCounts;
		}


		//
		// Otherwise run each batch entry separately
		//
		for(int i=0;i < nStatements;i++)
		{
			try
			{
				boolean isResultSet = false;

				if( sstmt != null )
				{
					// Each entry's snapshot replaces parameters before execution, so after the
					// loop parameters holds the last entry's values.
					parameters = (ParamDescriptor[])batchList.get(i);
					isResultSet = sstmt.execute();
				}

				if( isResultSet )
				{
					//
					// Copy all history info to return
					//
					int[] shorterUpdateCounts = new int[i];
					for(int j=0;j < i;j++)
						shorterUpdateCounts[j] = updateCounts[j];
					clearBatch();
					throw new BatchUpdateException("SELECT not permitted in batch", shorterUpdateCounts );
				}
				else
				{
					// A count of -1 from getUpdateCount is reported as EXECUTE_FAILED.
					updateCounts[i] = getUpdateCount();
					if( updateCounts[i] == -1 )
						updateCounts[i] = Statement.EXECUTE_FAILED;
				}
			}
			catch(JSQLException e)
			{
				// Copy all history info to return
				int[] shorterUpdateCounts = new int[i];
				for(int j=0;j < i;j++)
					shorterUpdateCounts[j] = updateCounts[j];
				clearBatch();
				throw new BatchUpdateException(e.toString(),e.getSQLState(),e.getErrorCode(),shorterUpdateCounts);
			}
		}
		clearBatch();
		return updateCounts;
	}

	public final void setCharacterStream (int parameterIndex,Reader reader,int length) throws JSQLException
	{
		if( reader == null )
		{
			setNull(parameterIndex,Types.LONGVARCHAR);
		}
		else
		{
			// The reader is stored with the caller's length; nothing is read here.
			ParamDescriptor p = bindParameter(parameterIndex,Types.LONGVARCHAR);
			p.reader = reader;
			p.streamLength=length;
		}
	}

	public final void setRef (int i,Ref x) throws JSQLException
	{
		unsupported();
	}
	public final void setBlob (int i,Blob x) throws JSQLException
	{
		if( x == null )
			setNull(i,Types.LONGVARBINARY);
		else
		{
			try{
				// The driver's own Blob is passed on as a stream, and any other Blob is read whole
				// into bytes from position 1, the first position in JDBC; the int cast cuts
				// lengths beyond the int range.
				if( x instanceof BlobImpl ) setBinaryStream(i,x.getBinaryStream(), (int)x.length());
				else setBytes( i, x.getBytes(1,(int)x.length()));
			}catch(SQLException e){
				JSQLException.raise(connection,(ConnectionBase) this,e.toString(),(String) null,false);
			}
		}
	}

	public final void setClob (int i,Clob x) throws JSQLException
	{
		if( x == null )
			setNull(i,Types.LONGVARCHAR);
		else
		{
			try{
				// Uses the same split as setBlob: the driver's Clob streams its characters, and
				// any other Clob is read whole as a string.
				if( x instanceof ClobImpl ) setCharacterStream(i,x.getCharacterStream(), (int)x.length());
			else setString( i, x.getSubString(1,(int)x.length()));
			}catch(SQLException e)
			{
				JSQLException.raise(connection,(ConnectionBase) this,e.toString(),(String) null,false);
			}
		}
	}

	public final void setArray (int i, Array x) throws JSQLException
	{
		unsupported();
	}

	public final void setDate(int parameterIndex,Date x,Calendar cal) throws JSQLException
	{
		setDateInternal(parameterIndex, x, cal);
	}

	public final void setTime(int parameterIndex,Time x,Calendar cal) throws JSQLException
	{
		setTimeInternal(parameterIndex, x, cal);
	}

	public final void setTimestamp(int parameterIndex,Timestamp x,Calendar cal) throws JSQLException
	{
		setTimestampInternal(parameterIndex, x, cal);
	}

	public final void setNull (int paramIndex, int sqlType, String typeName)
		throws JSQLException
	{
		// typeName is not used, so this binds exactly like the two-argument form.
		setNull(paramIndex,sqlType);
	}

	public final ParameterMetaData getParameterMetaData()
		throws JSQLException
	{
		// Built anew on each call from the current sqlText.
		return new ParameterMetaDataImpl(this,sqlText);
	}

	public final void setURL(int i, URL x) throws JSQLException
	{
		throw JSQLUtil.unsupportedOperation("setURL");
	}
};
