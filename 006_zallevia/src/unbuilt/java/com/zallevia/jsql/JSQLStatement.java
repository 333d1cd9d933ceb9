package com.zallevia.jsql;

import com.zallevia.jsql.buffer.DataBytesReader;
import com.zallevia.jsql.buffer.IDataReader;
import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.SqlVariantTypeInfo;
import com.zallevia.jsql.tokenstream.StreamColMetadata;
import com.zallevia.jsql.tokenstream.StreamDone;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.TdsByteBuffer;
import com.zallevia.jsql.tokenstream.TypeInfo;
import com.zallevia.jsql.tokenstream.encryption.security.SecurityUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

class JSQLStatement extends IOBuffer implements Statement
{
	/**
	 * The logger name is the package name plus the simple name of java.sql.Statement, so every
	 * instance logs to one logger; loggingClassName adds the identity hash in hex so entries from
	 * different statements can be told apart.
	 */
	final static Logger logger = Logger.getLogger(JSQLStatement.class.getPackage().getName()+"."+Statement.class.getSimpleName());
	final String loggingClassName= getClass().getName()+"@"+Integer.toHexString(hashCode());
	
	/**
	 * Alias of the column produced by the query that the generated-keys overloads append to the
	 * SQL. getNextResult(true) hides any one-column result set with this name, and
	 * findGeneratedKeys searches for it.
	 */
	final static String GENERATED_KEY_COLUMN = "_JSQL_GENE_RATED_KEYS_";
	final static String GENERATED_KEY_SQL = " SELECT SCOPE_IDENTITY() AS " + GENERATED_KEY_COLUMN;

	/**
	 * Text size that sendExecute restores after each client-side command that set a smaller limit.
	 */
	final static long	MAX_TEXT_SIZE	= Integer.MAX_VALUE;
	/**
	 * Sentinels stored in absRowsetPosition and nRowsetRow for positions before the first row and
	 * after the last one. ROW_NOT_DEFINED has the same value as ABS_BEFORE_FIRST, so
	 * validateColumnIndex rejects reads at either sentinel position.
	 */
	final static int ABS_BEFORE_FIRST = -99;
	final static int ABS_AFTER_LAST = -98;
	private final static int ROW_NOT_DEFINED = -99;

	/**
	 * Fetch type values that doPositionedFetch passes as the second argument of sp_cursorfetch;
	 * that method also uses the separate value 256 to ask for the position and the row count.
	 */
	private final static int FETCH_FIRST = 1;
	private final static int FETCH_NEXT = 2;
	private final static int FETCH_PREVIOUS = 4;
	private final static int FETCH_LAST = 8;
	private final static int FETCH_ABSOLUTE = 16;

	/**
	 * Scroll option bits for sp_cursoropen, combined by getResultSetScrollOpt; cursorOpen clears
	 * the parameterized bit again before the call.
	 */
	private final static int SCROLLOPT_KEYSET = 1;
	private final static int SCROLLOPT_DYNAMIC = 2;
	private final static int SCROLLOPT_FORWARD_ONLY = 4;
	private final static int SCROLLOPT_STATIC = 8;
	private final static int SCROLLOPT_FAST_FORWARD = 16;
	private final static int SCROLLOPT_PARAMETERIZED_STMT = 4096;

	/**
	 * Concurrency option bits for sp_cursoropen, combined by getResultSetCCOpt. Each accepted
	 * concurrency pairs one locking choice with the allow-direct bit, and the updatable modes add
	 * the update-in-place bit.
	 */
	private final static int CCOPT_READ_ONLY = 1;
	private final static int CCOPT_SCROLL_LOCKS = 2;
	private final static int CCOPT_OPTIMISTIC_CC = 4;
	private final static int CCOPT_OPTIMISTIC_CCVAL = 8;
	private final static int CCOPT_ALLOW_DIRECT = 8192;
	private final static int CCOPT_UPDT_IN_PLACE = 16384;

	final JSQLConnection		connection;
	/**
	 * Metadata of the current result's columns. It is set by getColumns or taken from the
	 * sp_cursoropen call, cleared by sendExecute and close, and shared by reference with copies.
	 */
	ColumnData[]				columns;
	JSQLResultSet				resultSet;
	/**
	 * Requestor slots reused for each processPackets call: setType fills the leading slots and the
	 * count passed with the array says how many are live. Copies share this array with their
	 * parent.
	 */
	PacketRequestor[]			packetRequestor;
	int							updateCount;
	int							maxFieldSize;
	int							maxRows;
	/**
	 * Zero-based absolute row number of the first row of the current rowset, or one of the ABS_
	 * sentinels. A client-side result is one rowset, so a positioned client-side statement holds
	 * 0.
	 */
	int							absRowsetPosition;
	/**
	 * Zero-based index of the current row within the rowset, or ABS_BEFORE_FIRST when there is no
	 * current row.
	 */
	int							nRowsetRow;
	boolean						bOutParamsGot;
	boolean						booleanLiterals	= false;
	boolean						iterativeBatching	= false;
	boolean						useBulkLoad = false;
	int 						bulkMaxSize;
	SQLExpression				lastSqlExpression;
	boolean						isServerSideCursor;
	boolean						bHasRows;
	boolean						wasNull	= false;
	boolean						bRequestedGeneratedKeys;
	/**
	 * Per-column length, buffer offset and null flag of the row that indexRow indexed last.
	 * getRowsetField reads them, and initRowset reallocates them only when a result has more
	 * columns than there are slots.
	 */
	int[]						nFieldLen;
	long[]						nFieldOffset;
	boolean[]					nFieldNull;
	boolean						poolable	= false;
	boolean						bOnlyResultSets;

	private int					fetchSize = 100;
	private Charset				charset;
	private boolean				asciiPreparedParameters	= false;
	private Parameter[]			colParam;
	private int					queryTimeout;
	private int					nCursorId;
	/**
	 * Row count of the current result. It is -1 until rowCount has scanned a client-side result;
	 * for a cursor it is the count the server reported.
	 */
	private int					nTotalResultSetRows;
	private boolean				bIsClosed;
	private boolean				bIsClosedOnCompletion;
	private int					resultSetConcurrency;
	private int					resultSetType;
	private int					appResultSetType;
	/**
	 * Holds the statements of a non-bulk, non-iterative batch joined by " ; "; it is allocated by
	 * the first addBatch that needs it.
	 */
	private StringBuffer		batchStatementBuffer;		// for merged results
	private boolean				escapeProcessing;
	/**
	 * Number of result sets kept open through getMoreResults(KEEP_CURRENT_RESULT) that
	 * close-on-completion must still wait for; a copy decrements it when its result set closes.
	 */
	private int					dRsCount											= 0;

	/**
	 * Per-column fixed length (0 for variable-length types) and byte width of the length prefix,
	 * filled by initRowset and used by indexRow to step through a row.
	 */
	private int[]				nIndexColLen;
	private int[]				nIndexColLenSize;
	/**
	 * Buffer offsets around the last indexed row: nStartRowOffset is where the next scan begins,
	 * and nEndRowOffset is the last byte of the row just indexed.
	 */
	private long				nStartRowOffset;
	private long				nEndRowOffset;
	/**
	 * Rows that the last findRow call passed over before it succeeded or ran out; relative uses it
	 * to aim into the next fetched rowset.
	 */
	private int					nSkippedRows;

	private ResultSet			autoGeneratedKeys;
	private String				sCursorCommand;
	private String				sCursorTable;
	private String				cursorName;
	/**
	 * Newest copy created by getMoreResults(KEEP_CURRENT_RESULT); getResultSet returns that copy's
	 * result set instead of this statement's.
	 */
	private JSQLStatement		nextResultSetParentStmt;
	/**
	 * Root statement that a KEEP_CURRENT_RESULT copy notifies when its result set closes; it is
	 * null on the root itself and on the generated-keys copy.
	 */
	private JSQLStatement		parentStmt							= null;

	private boolean				lastUpdateCount;

	/**
	 * Count of statements added outside iterative mode, rejected ones included, so that the
	 * positions stored in invalidBatchStmts match slots in the result array.
	 */
	private int					batchSize							= 0;
	private List<SQLExpression> batchParameters;		// for iterative commands


	/**
	 * Statements that are neither INSERT nor UPDATE, keyed by their position in the batch. Any
	 * entry makes executeBatch throw before anything is sent.
	 */
	private Map<Integer,SQLExpression> invalidBatchStmts;
	private List<String> 				bulkStatementBuffer;
	/**
	 * Start index in bulkStatementBuffer of each group of statements, with a parallel flag that
	 * says whether the group goes out as a bulk load or as one joined command. addSplitter
	 * maintains both lists and executeBatch consumes them.
	 */
	private List<Integer> 				bulkStatementBufferSplitters;
	private List<Boolean>				bulkStatementBufferSplittersIsBulk;
	/**
	 * Prefix of the last statement added in bulk mode; a change of prefix is what lets addSplitter
	 * open a new group.
	 */
	private String						bulkStatementPrefix = null;
	private int	 						bulkMinSize;

	/**
	 * Creates a copy that reads the parent's received reply from the parent's current buffer
	 * index. It shares the parent's requestors, column metadata, row offsets and index arrays, but
	 * gets its own JSQLResultSet. parentStatement is the root to notify for close-on-completion,
	 * or null.
	 */
	private JSQLStatement(JSQLStatement parent, JSQLStatement parentStatement)
	{
		super(1, parent.tdsVersion, parent.isAlwaysEncryptedEnabled());
		setReceivedData(parent.getInputData(), parent.getInputBufferIndex(), parent.getReceivedSize());
		parentStmt = parentStatement;
		bIsClosedOnCompletion = parent.bIsClosedOnCompletion;
		packetRequestor = parent.packetRequestor;
		connection = parent.connection;
		resultSet = new JSQLResultSet(this);
		charset = parent.charset;
		isServerSideCursor = parent.isServerSideCursor;
		nTotalResultSetRows = parent.nTotalResultSetRows;
		absRowsetPosition = parent.absRowsetPosition;
		nRowsetRow = parent.nRowsetRow;
		bHasRows = parent.bHasRows;
		nStartRowOffset = parent.nStartRowOffset;
		nEndRowOffset = parent.nEndRowOffset;
		nSkippedRows = parent.nSkippedRows;
		columns = parent.columns;
		nIndexColLen = parent.nIndexColLen;
		nIndexColLenSize = parent.nIndexColLenSize;
		nFieldLen = parent.nFieldLen;
		nFieldOffset = parent.nFieldOffset;
		nFieldNull = parent.nFieldNull;
		resultSetConcurrency = parent.resultSetConcurrency;
		resultSetType = parent.resultSetType;
		appResultSetType = parent.appResultSetType;
	}

	/**
	 * Creates an instance with a one-byte buffer and a null connection; none of the state that the
	 * other constructors set up is initialised here.
	 */
	JSQLStatement()
	{
		super(1);
		connection = null;
	}

	/**
	 * Validates the type and the concurrency, then chooses between client-side execution and a
	 * server cursor. A server cursor is used only when neither value is -1. On that path,
	 * forward-only is mapped to the internal code 2004, which getResultSetScrollOpt turns into a
	 * forward-only or fast-forward option, and other types pass through unchanged.
	 * appResultSetType keeps the caller's value for getResultSetType.
	 */
	JSQLStatement(JSQLConnection connection, DBComms comms, int resultSetType, int resultSetConcurrency, int tdsVersion) throws JSQLException
	{
		super(comms.packetSize(), tdsVersion, connection.isAlwaysEncryptedEnabled());

		validateResultSetType(resultSetType);
		validateConcurrency(resultSetConcurrency);

		maxFieldSize = 0;
		maxRows = 0;
		queryTimeout = 0;
		bIsClosed = false;
		bIsClosedOnCompletion = false;
		this.connection = connection;
		dbCom = comms;

		this.resultSetConcurrency = resultSetConcurrency;
		this.appResultSetType = resultSetType;
		// -1 means the default (client side) result set type and concurrency
		isServerSideCursor = appResultSetType != -1
				&& this.resultSetConcurrency != -1;

		if (isServerSideCursor)
		{
			if (ResultSet.TYPE_FORWARD_ONLY == resultSetType)
			{
				if (ResultSet.CONCUR_READ_ONLY == resultSetConcurrency)
				{
					this.resultSetType = !isServerSideCursor ? 2003 : 2004;
				}
				else
				{
					this.resultSetType = 2004;
				}
			}
			else if (ResultSet.TYPE_SCROLL_INSENSITIVE == resultSetType)
			{
				this.resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
			}
			else if (ResultSet.TYPE_SCROLL_SENSITIVE == resultSetType)
			{
				this.resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
			}
			else
			{
				this.resultSetType = resultSetType;
			}
		}
		else
		{
			this.resultSetType = resultSetType;
		}

		// Checks the two values together: -1 must be given for both or for neither, and type 2003
		// and scroll-insensitive allow only read-only concurrency.
		validateResultSetTypeConcurrency(resultSetType, resultSetConcurrency);

		batchStatementBuffer = null; // only allocate when required

		// Six requestor slots are created; buildNextRowset fills the most of them, five.
		packetRequestor = new PacketRequestor[6];
		for (int i = 0; i < packetRequestor.length; i++)
		{
			packetRequestor[i] = new PacketRequestor();
		}
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		logger.entering(loggingClassName, "executeQuery", sql);
		
		checkClosed();
		// SQLExpression applies escape and boolean-literal processing. A server-side statement
		// opens a cursor and returns the result set that cursorOpen built; otherwise the text goes
		// into the command buffer, and doExecuteQuery sends it and throws if no result set comes
		// back.
		lastSqlExpression = new SQLExpression(sql, booleanLiterals, escapeProcessing);
		ResultSet resultSet;
		if (isServerSideCursor)
		{
			cursorOpen(lastSqlExpression.toString());
			resultSet = this.resultSet;
		}
		else
		{
			cbufferAppendString(lastSqlExpression.toString());
			resultSet = doExecuteQuery((byte) 1);
		}
		
		logger.exiting(loggingClassName, "executeQuery", resultSet);
		return resultSet;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException
	{
		logger.entering(loggingClassName, "executeUpdate", sql);
		
		checkClosed();
		// Unlike execute, this never opens a server cursor, even on a server-side statement;
		// doExecuteUpdate throws if the first result is a result set.
		lastSqlExpression = new SQLExpression(sql, booleanLiterals, escapeProcessing);
		cbufferAppendString(lastSqlExpression.toString());
		int result = doExecuteUpdate((byte) 1);
		
		logger.exiting(loggingClassName, "executeUpdate", result);
		return result;
	}

	@Override
	public void close() throws SQLException
	{
		logger.entering(loggingClassName, "close");
		
		// The server cursor is closed before the result set. An exception from closing the result
		// set is swallowed, so the statement still ends up marked closed with its columns and
		// parameters released.
		resetInBuffer();
		if (nCursorId > 0)
		{
			closeServerCursor();
		}
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (SQLException e)
			{ // do not cancel natural completion
			}
			finally
			{
				resultSet = null;
			}
		}
		columns = null;
		bIsClosed = true;
		colParam = null;
		
		logger.exiting(loggingClassName, "close");
	}

	@Override
	public int getMaxFieldSize() throws SQLException
	{
		logger.entering(loggingClassName, "getMaxFieldSize");
		
		logger.exiting(loggingClassName,"getMaxFieldSize", maxFieldSize);
		return maxFieldSize;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException
	{
		logger.entering(loggingClassName, "setMaxFieldSize", max);
		
		// Zero means no limit: sendExecute and cursorOpen emit SET TEXTSIZE only for a positive
		// value.
		if (max < 0)
		{
			throw new JSQLException("Invalid size:" + max, this);
		}
		maxFieldSize = max;
		
		logger.exiting(loggingClassName, "setMaxFieldSize");
	}

	@Override
	public int getMaxRows() throws SQLException
	{
		logger.entering(loggingClassName, "getMaxRows");
		
		logger.exiting(loggingClassName, "getMaxRows", maxRows);
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) throws SQLException
	{
		logger.entering(loggingClassName, "setMaxRows", max);
		
		// Zero means no limit; a positive value is applied per execution through SET ROWCOUNT in
		// sendExecute or cursorOpen.
		if (max < 0)
		{
			throw new JSQLException("Invalid rowcount:" + max, this);
		}
		maxRows = max;
		
		logger.exiting(loggingClassName, "setMaxRows");
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		logger.entering(loggingClassName, "setEscapeProcessing", enable);
		
		escapeProcessing = enable;
		
		logger.exiting(loggingClassName, "setEscapeProcessing");
	}

	@Override
	public int getQueryTimeout() throws SQLException
	{
		logger.entering(loggingClassName, "getQueryTimeout");
		
		logger.exiting(loggingClassName, "getQueryTimeout", queryTimeout);
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		logger.entering(loggingClassName, "setQueryTimeout", seconds);
		
		// The timeout in seconds is passed to sendCommand with each command; the constructor
		// starts it at 0.
		if (seconds < 0)
		{
			throw new JSQLException("Invalid value:" + seconds, this);
		}
		queryTimeout = seconds;
		
		logger.exiting(loggingClassName, "setQueryTimeout");
	}

	@Override
	public void cancel() throws SQLException
	{
		logger.entering(loggingClassName, "cancel");
		
		// Sends transmit type 6 for this statement with no payload; produceBulk sends the same
		// type to abandon a failed bulk load.
		dbCom.transmit((byte) 6, this, 0);
		
		logger.exiting(loggingClassName, "cancel");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		logger.entering(loggingClassName, "getWarnings");
		
		logger.exiting(loggingClassName, "getWarnings", sqlWarnings);
		return sqlWarnings;
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		logger.entering(loggingClassName, "clearWarnings");
		
		sqlWarnings = null;
		
		logger.exiting(loggingClassName, "clearWarnings");
	}

	@Override
	public void setCursorName(String name) throws SQLException
	{
		logger.entering(loggingClassName, "setCursorName", name);
		
		cursorName = name;
		
		logger.exiting(loggingClassName, "setCursorName");
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		logger.entering(loggingClassName, "execute", sql);
		
		checkClosed();
		boolean result;
		lastSqlExpression = new SQLExpression(sql, booleanLiterals, escapeProcessing);
		// Only text that SQLExpression recognises as a SELECT goes through a server cursor.
		// Anything else, even on a server-side statement, is sent directly, and doExecute reports
		// whether the first result is a result set.
		if (isServerSideCursor && lastSqlExpression.isSelect())
		{
			cursorOpen(lastSqlExpression.toString());
			result = true;
		}
		else
		{
			cbufferAppendString(lastSqlExpression.toString());
			result = doExecute((byte) 1);
		}
		
		logger.exiting(loggingClassName, "execute", result);
		return result;
	}

	@Override
	public ResultSet getResultSet() throws SQLException
	{
		logger.entering(loggingClassName, "getResultSet");
		
		// After getMoreResults(KEEP_CURRENT_RESULT), the current result belongs to the newest
		// copy, so that copy's result set is returned.
		ResultSet resultSet = nextResultSetParentStmt == null ? this.resultSet : nextResultSetParentStmt.resultSet;
		
		logger.exiting(loggingClassName, "getResultSet", resultSet);
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		logger.entering(loggingClassName, "getUpdateCount");
		
		logger.exiting(loggingClassName,"getUpdateCount", updateCount);
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException
	{
		logger.entering(loggingClassName, "getMoreResults");
		
		boolean result;
		// Once the reply buffer is used up there is nothing left to read, so -1 and false are
		// returned without calling processPackets.
		if (pastEndBuffer())
		{
			updateCount = -1;
			result = false;
		}
		else
		{
			// With lastUpdateCount set, a run of update counts collapses to its last count, as
			// sendExecute does for the first result.
			result = getNextResult(true);
			if (lastUpdateCount)
			{
				moveToLastUpdateCount();
			}
		}
		
		logger.exiting(loggingClassName, "getMoreResults", result);
		return result;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		logger.entering(loggingClassName, "setFetchDirection", direction);
		
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN)
		{
			throw new JSQLException("Invalid fetch direction:" + direction, this);
		}
		/*- fetch direction ignored */
		
		logger.exiting(loggingClassName, "setFetchDirection");
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		logger.entering(loggingClassName, "getFetchDirection");
		
		logger.exiting(loggingClassName, "getFetchDirection", ResultSet.FETCH_UNKNOWN);
		
		return ResultSet.FETCH_UNKNOWN;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		logger.entering(loggingClassName, "setFetchSize", rows);
		
		if (rows < 0)
		{
			throw new JSQLException("Fetch size cannot be negative", this);
		}
		// A value of 0 is accepted but keeps the previous fetch size, which starts at 100; the
		// size is the number of rows each sp_cursorfetch asks for.
		if (rows > 0)
		{
			fetchSize = rows;
		}
		
		logger.exiting(loggingClassName, "setFetchSize");
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		logger.entering(loggingClassName, "getFetchSize");
		
		logger.exiting(loggingClassName, "getFetchSize", fetchSize);
		return fetchSize;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException
	{
		logger.entering(loggingClassName, "getResultSetConcurrency");
		
		// -1 marks the client-side default and is reported as read-only, just as getResultSetType
		// reports it as forward-only.
		int result = resultSetConcurrency == -1 ? ResultSet.CONCUR_READ_ONLY : resultSetConcurrency;
		
		logger.exiting(loggingClassName, "getResultSetConcurrency", result);
		return result;
	}

	@Override
	public int getResultSetType() throws SQLException
	{
		logger.entering(loggingClassName, "getResultSetType");
		
		int result = appResultSetType == -1 ? ResultSet.TYPE_FORWARD_ONLY : appResultSetType;
		
		logger.exiting(loggingClassName, "getResultSetType", result);
		return result;
	}

	@Override
	public synchronized void addBatch(String sql) throws SQLException
	{
		logger.entering(loggingClassName, "addBatch", sql);
		
		// Three modes share this method. Iterative mode only queues the expression. Otherwise a
		// statement that is neither INSERT nor UPDATE is recorded by position so that executeBatch
		// can reject the batch. Any other statement is appended to one command string, or, when
		// bulk load is on, stored as its own entry for addSplitter to group.
		SQLExpression expression = new SQLExpression(sql, booleanLiterals, escapeProcessing);

		if (iterativeBatching)
		{
			if (batchParameters == null)
			{
				batchParameters = Collections.synchronizedList(new ArrayList<SQLExpression>(1024));
			}
			batchParameters.add(expression);
		}
		else
		{
			if (!expression.isInsert() && !expression.isUpdate())
			{
				if(invalidBatchStmts == null)
					invalidBatchStmts = new HashMap<Integer, SQLExpression>();
				
				invalidBatchStmts.put(batchSize, expression);
				batchSize++;
			}
			else if(!useBulkLoad)
			{
				if (batchStatementBuffer == null)
				{
					batchStatementBuffer = new StringBuffer(256 * 1024); // prealloc 256k
				}
				else if (batchStatementBuffer.length() != 0)
				{
					batchStatementBuffer.append(" ; ");
				}
				
				batchStatementBuffer.append(expression.toString());
				batchSize++;
			}
			else
			{
				if (bulkStatementBuffer == null)
				{
					bulkStatementBuffer = Collections.synchronizedList(new ArrayList<String>(1024));
					bulkStatementBufferSplitters = Collections.synchronizedList(new ArrayList<Integer>());
					bulkStatementBufferSplittersIsBulk = Collections.synchronizedList(new ArrayList<Boolean>());
					bulkStatementPrefix = null;
					// The sentinel start -bulkMinSize-1 makes the first group look big enough that
					// addSplitter does not demote it, and executeBatch removes it before use. With
					// bulkMinSize 3 the sentinel is -4, and for statement 0 the gap 0-(-4) = 4 is
					// not below 3.
					bulkStatementBufferSplitters.add(-bulkMinSize - 1);
					bulkStatementBufferSplittersIsBulk.add(true);
				}
				bulkStatementBuffer.add(expression.toString());
				addSplitter(expression);
				batchSize++;
			}
		}
		
		logger.exiting(loggingClassName, "addBatch");
	}

	@Override
	public void clearBatch() throws SQLException
	{
		logger.entering(loggingClassName, "clearBatch");
		
		// Iterative mode clears only the queued expressions; batchSize and the other buffers
		// belong to the non-iterative modes.
		if (iterativeBatching)
		{
			batchParameters = null; // for iterative commands
		}
		else
		{
			batchStatementBuffer = null;
			batchSize = 0;
			bulkStatementBuffer = null;
			bulkStatementBufferSplitters = null;
			bulkStatementBufferSplittersIsBulk = null;
			bulkStatementPrefix = null;
			invalidBatchStmts = null;
		}
		
		logger.exiting(loggingClassName, "clearBatch");
	}

	@Override
	public synchronized int[] executeBatch() throws SQLException
	{
		logger.entering(loggingClassName, "executeBatch");
		
		int[] result;
		checkClosed();
		
		// A batch holding any non-INSERT/UPDATE statement is refused as a whole, the message lists
		// each offending statement, and nothing is sent.
		if (invalidBatchStmts != null && invalidBatchStmts.size() != 0)
		{
			StringBuilder sb = new StringBuilder(
					"Statements that produce result sets are not allowed in batch commands: ");

			for (Iterator<SQLExpression> it = invalidBatchStmts.values().iterator(); it.hasNext();)
			{
				SQLExpression sqlExpression = it.next();
				sb.append("'").append(sqlExpression).append("'").append(it.hasNext() ? "," : "");
			}
			throw new BatchUpdateException(sb.toString(), new int[0]);
		}

		try
		{
			if (iterativeBatching)
			{
				result = executeBatchIterative();
			}
			else
			{
				if (!useBulkLoad)
				{
					// processBatch clears the batch itself before throwing; on success it is
					// cleared here.
					result = batchStatementBuffer == null ? new int[]{} : processBatch(batchStatementBuffer, batchSize);
					clearBatch();
				}
				else
				{
					if (bulkStatementBuffer == null)
					{
						clearBatch();
						result = new int[]{};
					}
					else
					{
						bulkStatementBufferSplitters.add(bulkStatementBuffer.size());
						bulkStatementBufferSplittersIsBulk.add(true);

						bulkStatementBufferSplitters.remove(0);
						bulkStatementBufferSplittersIsBulk.remove(0);

						result = new int[batchSize];
						int[] res;
						int resSize = 0;
						// Each range [current, next) is sent through processBulk or as one joined
						// command through processBatch. Its counts are copied into result at
						// resSize, so result keeps the order in which statements were added.
						for (int i = 0; i < bulkStatementBufferSplitters.size() - 1; i++)
						{
							Integer currIndex = bulkStatementBufferSplitters.get(i);
							Integer nextIndex = bulkStatementBufferSplitters.get(i + 1);

							if (bulkStatementBufferSplittersIsBulk.get(i))
							{
								res = processBulk(bulkStatementBuffer.subList(currIndex, nextIndex), nextIndex - currIndex);

								System.arraycopy(res, 0, result, resSize, res.length);
								resSize += res.length;
							}
							else
							{
								StringBuffer temp = new StringBuffer(bulkStatementBuffer.get(currIndex));

								for (int j = currIndex + 1; j < nextIndex; j++)
								{
									temp.append("; ").append(bulkStatementBuffer.get(j));
								}

								res = processBatch(temp, nextIndex - currIndex);
								System.arraycopy(res, 0, result, resSize, res.length);
								resSize += res.length;
							}
						}
						clearBatch();
					}
				}
			}
		}catch (BatchUpdateException e)
		{
			throw e;
		}catch (Exception e)
		{
			throw new JSQLException(e, this);
		}
		
		logger.exiting(loggingClassName, "executeBatch", result);
		return result;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		logger.entering(loggingClassName, "getConnection");
		
		logger.exiting(loggingClassName, "getConnection", connection);
		
		return connection;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException
	{
		logger.entering(loggingClassName, "getMoreResults", current);
		
		boolean result;
		// KEEP_CURRENT_RESULT keeps the current result set readable by advancing a new copy built
		// from the newest copy, or from this statement if there is none; each copy reads the same
		// reply but has its own result set. dRsCount records each kept result set, so
		// close-on-completion waits for all of them. Any other mode closes the current result set
		// and advances this statement.
		if (current == Statement.KEEP_CURRENT_RESULT)
		{
			nextResultSetParentStmt = new JSQLStatement(nextResultSetParentStmt == null ? this : nextResultSetParentStmt, this);
			result = nextResultSetParentStmt.getMoreResults();
			synchronized (this)
			{
				if (result)
				{
					dRsCount++;
				}
			}
		}
		else
		{
			if (resultSet != null)
			{
				resultSet.close();
			}
			result = getMoreResults();
		}
		
		logger.exiting(loggingClassName, "getMoreResults", result);
		
		return result;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		logger.entering(loggingClassName, "getGeneratedKeys");
		
		logger.exiting(loggingClassName, "getGeneratedKeys", autoGeneratedKeys);
		
		return autoGeneratedKeys;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "executeUpdate", new Object[]{sql, autoGeneratedKeys});
		}
		
		checkClosed();
		// Only RETURN_GENERATED_KEYS turns on key retrieval. The appended SCOPE_IDENTITY select
		// yields an extra result set that doExecuteUpdate later finds on a copy.
		bRequestedGeneratedKeys = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;

		if (bRequestedGeneratedKeys)
		{
			sql += GENERATED_KEY_SQL;
		}
		
		int result = executeUpdate(sql);
		
		logger.exiting(loggingClassName, "executeUpdate", result);
		
		return result;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "executeUpdate", new Object[]{sql, columnIndexes});
		}
		
		checkClosed();
		// Only a one-element array is accepted, and its element is not read: any non-null array
		// turns on the same appended SCOPE_IDENTITY query as RETURN_GENERATED_KEYS.
		if (columnIndexes != null && columnIndexes.length != 1) throw new JSQLException("Invalid column index array, its length must be 1", this);

		bRequestedGeneratedKeys = columnIndexes != null;

		if (bRequestedGeneratedKeys)
		{
			sql += GENERATED_KEY_SQL;
		}
		
		int result = executeUpdate(sql);
		
		logger.exiting(loggingClassName, "executeUpdate", result);
		
		return result;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "executeUpdate", new Object[]{sql, columnNames});
		}
		
		checkClosed();
		// As with column indexes, only a one-element array is accepted, and the name in it is not
		// read.
		if (columnNames != null && columnNames.length != 1) throw new JSQLException("Invalid column name array, its length must be 1", this);

		bRequestedGeneratedKeys = columnNames != null;

		if (bRequestedGeneratedKeys)
		{
			sql += GENERATED_KEY_SQL;
		}

		int result = executeUpdate(sql);
		
		logger.exiting(loggingClassName, "executeUpdate", result);
		return result;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "execute", new Object[]{sql, autoGeneratedKeys});
		}
		
		checkClosed();
		boolean result;
		// When keys are requested the SQL runs as an update, so false is returned, and a result
		// set produced by the SQL itself makes doExecuteUpdate throw.
		if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS)
		{
			result = execute(sql);
		}
		else
		{
			executeUpdate(sql, autoGeneratedKeys);
			result = false;
		}
		
		logger.exiting(loggingClassName, "execute", result);
		return result;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "execute", new Object[]{sql, columnIndexes});
		}
		
		checkClosed();
		boolean result;
		if (columnIndexes == null)
		{
			result = execute(sql);
		}
		else
		{
			executeUpdate(sql, columnIndexes);
			result = false;
		}
		
		logger.exiting(loggingClassName, "execute", result);
		return result;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(loggingClassName, "execute", new Object[]{sql, columnNames});
		}
		
		checkClosed();
		boolean result;
		if (columnNames == null)
		{
			result = execute(sql);
		}
		else
		{
			executeUpdate(sql, columnNames);
			result = false;
		}
		
		logger.exiting(loggingClassName, "execute", result);
		
		return result;
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		logger.entering(loggingClassName, "getResultSetHoldability");
		
		logger.exiting(loggingClassName, "getResultSetHoldability", connection.getHoldability());
		
		return connection.getHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		logger.entering(loggingClassName, "isClosed");
		
		// A statement counts as closed if it was closed itself or if its connection is closed.
		boolean result = bIsClosed || connection.isClosed();

		logger.exiting(loggingClassName, "isClosed", result);
		return result;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		logger.entering(loggingClassName, "setPoolable", poolable);
		
		this.poolable = poolable;

		logger.exiting(loggingClassName, "setPoolable");
	}

	@Override
	public boolean isPoolable() throws SQLException
	{
		logger.entering(loggingClassName, "isPoolable");
		
		logger.exiting(loggingClassName, "isPoolable", poolable);
		
		return poolable;
	}

	@Override
	public void closeOnCompletion() throws SQLException
	{
		logger.entering(loggingClassName, "closeOnCompletion");
		
		bIsClosedOnCompletion = true;
		
		logger.exiting(loggingClassName, "closeOnCompletion");
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		logger.entering(loggingClassName, "isCloseOnCompletion");
		
		logger.exiting(loggingClassName, "isCloseOnCompletion", bIsClosedOnCompletion);
		
		return bIsClosedOnCompletion;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		logger.entering(loggingClassName, "unwrap", iface);
		
		T t;
		try
		{
			// Class.cast throws ClassCastException when this object is not an instance of iface;
			// the exception is rethrown as a JSQLException.
			t = iface.cast(this);
		}catch (ClassCastException e)
		{
			throw new JSQLException(e);
		}
	
		logger.exiting(loggingClassName, "unwrap", t);
		return t;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean isWrapperFor(Class iface) throws SQLException
	{
		logger.entering(loggingClassName, "isWrapperFor", iface);
		
		boolean result = iface.isInstance(this);
		
		logger.exiting(loggingClassName, "isWrapperFor", result);
		
		return result;
	}

	String getCursorName()
	{
		return cursorName;
	}

	void setCharset(Charset charset)
	{
		this.charset = charset;
	}

	void setBooleanLiterals(boolean booleanLiterals)
	{
		this.booleanLiterals = booleanLiterals;
	}

	void setIterativeBatching(boolean iterativeBatching)
	{
		this.iterativeBatching = iterativeBatching;
	}

	void setLastUpdateCount(boolean lastUpdateCount)
	{
		this.lastUpdateCount = lastUpdateCount;
	}

	void setAsciiPreparedParameters(boolean asciiPreparedParameters)
	{
		this.asciiPreparedParameters = asciiPreparedParameters;
	}

	boolean getAsciiPreparedParameters()
	{
		return asciiPreparedParameters;
	}

	void setUseBulkLoad(boolean useBulkLoad)
	{
		this.useBulkLoad = useBulkLoad;
	}

	void setBulkMinSize(int bulkMinSize)
	{
		this.bulkMinSize = bulkMinSize;
	}

	void setBulkMaxSize(int bulkMaxSize)
	{
		this.bulkMaxSize = bulkMaxSize;
	}

	void beforeFirst() throws SQLException
	{
		// On a server cursor, fetching zero rows at the first position and then one row backwards
		// leaves the server cursor before the first row. In both modes the local position is then
		// marked before-first.
		if (isServerSideCursor)
		{
			doPositionedFetch(FETCH_FIRST, 0, 0);
			doPositionedFetch(FETCH_PREVIOUS, 0, 1);
		}
		nRowsetRow = ABS_BEFORE_FIRST;
		absRowsetPosition = ABS_BEFORE_FIRST;
	}

	int getRow()
	{
		// Returns a 1-based row number, or 0 when there is no current row. Client-side it is
		// nRowsetRow+1. A cursor adds the rowset's absolute start: absRowsetPosition 40 and
		// nRowsetRow 2 give row 43, while an empty result or a sentinel position gives 0.
		return !isServerSideCursor ? nRowsetRow != ABS_BEFORE_FIRST && absRowsetPosition >= 0 ? nRowsetRow+ 1 : 0 : rowCount() == 0
				|| nRowsetRow == ABS_BEFORE_FIRST || absRowsetPosition < 0 ? 0 : absRowsetPosition+ nRowsetRow+ 1;
	}

	boolean absolute(int nRow) throws SQLException
	{
		// Row 0 is rejected. Client-side, a negative row counts from the end: with 10 rows, -1
		// becomes 10+(-1)+1 = 10, and findRow(9) finds the last row. A cursor fetches a rowset
		// starting at nRow and lands on its first row. On failure the position becomes after-last
		// for a positive request and before-first otherwise.
		if (nRow == 0)
		{
			throw new JSQLException("Invalid absolute position", this);
		}
		if (!isServerSideCursor)
		{
			if (nRow < 0)
			{
				nRow = this.rowCount() + nRow + 1;
			}
			if (nRow > 0 && findRow(nRow - 1))
			{
				absRowsetPosition = 0;
				nRowsetRow = nRow - 1;
				return true;
			}
		}
		else
		{
			doPositionedFetch(FETCH_ABSOLUTE, nRow, fetchSize);
			if (findRow(0))
			{
				nRowsetRow = 0;
				return true;
			}
		}

		nRowsetRow = ABS_BEFORE_FIRST;
		absRowsetPosition = nRow > 0 ? ABS_AFTER_LAST : ABS_BEFORE_FIRST;
		return false;
	}
	
	boolean last() throws SQLException
	{
		// Fetches one row at the server's last position; doPositionedFetch throws for a statement
		// without a server cursor.
		doPositionedFetch(FETCH_LAST, -1, 1);
		if (findRow(0))
		{
			nRowsetRow = 0;
			return true;
		}
		nRowsetRow = ABS_BEFORE_FIRST;
		absRowsetPosition = ABS_AFTER_LAST;
		return false;
	}
	
	int rowCount()
	{
		// For a client-side result, rows are counted once by scanning row tokens from the current
		// input index up to the first token that is not a row. The count is cached until
		// initRowset resets it to -1. The scan moves nStartRowOffset and nEndRowOffset, so both
		// offsets and the array references are saved first and put back afterwards. A cursor
		// returns the count the server reported.
		if (!isServerSideCursor && nTotalResultSetRows < 0)
		{
			long nSaveStart = nStartRowOffset;
			long nSaveEnd = nEndRowOffset;
			nStartRowOffset = getInputBufferIndex();
			byte packetType;
			int[] nFieldLenSave = nFieldLen;
			boolean[] nFieldNullSave = nFieldNull;
			long[] nFieldOffsetSave = nFieldOffset;
			int nRows = 0;
			while (true)
			{
				packetType = indexRow();
				// -47 counts as a row in every version; -46, which indexRow reads with a null
				// bitmap, counts as a row only from TDS_73_B on.
				if (packetType == -47
						|| (tdsVersion >= TdsVersion.TDS_73_B && packetType == -46))
				{
					nStartRowOffset = nEndRowOffset + 1;
					nRows++;
					continue;
				}
				break;
			}
			nFieldLen = nFieldLenSave;
			nFieldNull = nFieldNullSave;
			nFieldOffset = nFieldOffsetSave;
			nStartRowOffset = nSaveStart;
			nEndRowOffset = nSaveEnd;
			nTotalResultSetRows = nRows;
		}
		return nTotalResultSetRows;
	}
	
	Parameter getColumn(int index) throws JSQLException
	{
		// The index is 1-based. One Parameter per column is created on first use; putRowRPC sends
		// these as column values, and clearColumnsValues empties them when relative moves a
		// cursor.
		if (index < 1)
		{
			throw new JSQLException("Invalid index:"+ index, SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
		}
		if (colParam == null)
		{
			colParam = new Parameter[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				colParam[i] = new Parameter();
			}
		}
		return colParam[index - 1];
	}
	
	void afterLast() throws SQLException
	{
		// Mirrors beforeFirst: a zero-row fetch at the last position, then one row forward, leaves
		// the server cursor after the end.
		if (isServerSideCursor)
		{
			doPositionedFetch(FETCH_LAST, 0, 0);
			doPositionedFetch(FETCH_NEXT, 0, 1);
		}
		nRowsetRow = ABS_BEFORE_FIRST;
		absRowsetPosition = ABS_AFTER_LAST;
	}
	
	boolean doExecute(byte nTransmitType) throws SQLException
	{
		// Marks that update counts are wanted as well as result sets. It also installs an empty
		// generated-keys result set, so getGeneratedKeys does not return keys from an earlier
		// execution.
		bOnlyResultSets = false;

		autoGeneratedKeys = new JSQLResultSet(this);

		return sendExecute(nTransmitType);
	}
	
	void movePastResultSet() throws JSQLException
	{
		if (resultSet == null)
		{
			return;
		}
		// Moving the result set to its last row leaves nEndRowOffset at that row's last byte, so
		// the input index can jump just past it; a result with no rows leaves the index where it
		// is.
		if (rowCount() > 0)
		{
			try
			{
				resultSet.last();
			}
			catch (SQLException e)
			{
				throw new JSQLException("Failed to move to end of current result set.", e, this);
			}
			setInputBufferIndex(nEndRowOffset + 1);
		}
	}
	
	int[] executeBatchIterative() throws SQLException
	{
		checkClosed();
		if (batchParameters == null)
		{
			clearBatch();
			return new int[]{};
		}
		// Each queued expression runs on its own through execute. Slots start as SUCCESS_NO_INFO,
		// and an update count of -1 is recorded as EXECUTE_FAILED. A statement that returns a
		// result set or throws stops the batch: the exception carries only the i counts of the
		// statements before it, and the queue is cleared.
		int nRes[] = new int[batchParameters.size()];
		Arrays.fill(nRes, SUCCESS_NO_INFO);

		for (int i = 0; i < batchParameters.size(); i++)
		{
			try
			{
				if (execute(batchParameters.get(i).toString()))
				{
					int[] nNewRes = new int[i];
					System.arraycopy(nRes, 0, nNewRes, 0, i);
					clearBatch();
					throw new BatchUpdateException("SELECT not permitted in batch", nNewRes);
				}
				else
				{
					nRes[i] = this.getUpdateCount();
					if (nRes[i] == -1)
					{
						nRes[i] = EXECUTE_FAILED;
					}
				}
			}
			catch (JSQLException e)
			{
				int[] nNewRes = new int[i];
				System.arraycopy(nRes, 0, nNewRes, 0, i);
				clearBatch();
				throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), nNewRes);
			}
		}
		clearBatch();
		return nRes;
	}
	
	void clearColumnsValues()
	{
		if (colParam != null)
		{
			for (Parameter parameter : colParam)
			{
				parameter.clear();
			}
		}
	}

	synchronized void resultSetClosedCallBack() throws SQLException
	{
		// Acts only after closeOnCompletion. The root closes once its own result set is closed and
		// no kept result sets remain. A copy decrements its root's count and asks the root to
		// check again, so closing the last kept result set can close the root.
		if (bIsClosedOnCompletion)
		{
			if ((resultSet == null || resultSet.isClosed()) && parentStmt == null && dRsCount == 0)
			{
				close();
			}
			if ((resultSet == null || resultSet.isClosed()) && parentStmt != null)
			{
				parentStmt.dRsCount--;
				parentStmt.resultSetClosedCallBack();
			}
		}
	}

	void buildNextRowset() throws SQLException
	{
		// Registers five requestors: the two row tokens, each with false as setType's second
		// argument, and three others. bDONEINPROCUnconditional is set on the last one for this
		// call only. initRowset is then told whether either row token was found, which becomes
		// bHasRows for a client-side result.
		clearWarnings();
		int n = 0;
		packetRequestor[n++].setType((byte) -47, false);
		packetRequestor[n++].setType((byte) -46, false);
		packetRequestor[n++].setType((byte) -3);
		packetRequestor[n++].setType((byte) -2);
		PacketRequestor pr = packetRequestor[n++];
		pr.setType((byte) -1);
		pr.bDONEINPROCUnconditional = true;
		processPackets(connection, packetRequestor, n, "buildNextRowset", false);
		pr.bDONEINPROCUnconditional = false;
		initRowset(packetRequestor[0].bFound || packetRequestor[1].bFound);
	}

	void initIndexArrays(int n)
	{
		nFieldLen = new int[n];
		nFieldOffset = new long[n];
		nFieldNull = new boolean[n];
	}

	/**
	 * Holds 1 while doExecuteQuery is sending and 0 otherwise; getNextResult passes it on to
	 * processPackets.
	 */
	private int					executeMethod	= 0;

	JSQLResultSet doExecuteQuery(byte nTransmitType) throws SQLException
	{
		autoGeneratedKeys = new JSQLResultSet(this);// for getGeneratedKeys

		bOnlyResultSets = true;
		try
		{
			executeMethod = 1;
			sendExecute(nTransmitType);
		}
		finally
		{
			executeMethod = 0;
		}
		// resultSet is null when the first result was not a result set, so the query is reported
		// as returning none.
		if (resultSet == null)
		{
			throw new JSQLException("Statement::executeQuery This statement did not return a result set", this);
		}

		return resultSet;
	}

	void cursorOpen(String sql) throws SQLException
	{
		// Any open cursor is closed first. sendExecute skips its limit wrapping for server-side
		// statements, so the row and text limits are sent here as separate commands before the
		// cursor opens.
		if (nCursorId != 0)
		{
			closeServerCursor();
		}
		sCursorCommand = sql;
		sCursorTable = null;

		if (maxRows > 0)
		{
			cbufferAppendString(" SET ROWCOUNT " + maxRows);
			sendCommand((byte) 1, queryTimeout);
		}
		if (maxFieldSize > 0)
		{
			cbufferAppendString(" SET TEXTSIZE " + maxFieldSize);
			sendCommand((byte) 1, queryTimeout);
		}

		JSQLCallableStatement cursorOpenStatement = (JSQLCallableStatement) connection
				.prepareCall("{call sp_cursoropen(?,?,?,?,?)}");
		
		// Parameter 1 returns the cursor handle and parameter 5 the row count. Parameters 3 and 4
		// carry the scroll and concurrency options, with the parameterized-statement bit removed
		// from the scroll option.
		cursorOpenStatement.registerOutParameter(1, 4);
		cursorOpenStatement.setString(2, sql);
		cursorOpenStatement.setInt(3, getResultSetScrollOpt() & ~SCROLLOPT_PARAMETERIZED_STMT);
		cursorOpenStatement.setInt(4, getResultSetCCOpt());
		cursorOpenStatement.registerOutParameter(5, 4);

		
		cursorOpenStatement.execute();
		
		// The columns come from the call's own reply. The position starts before the first row
		// with no rowset fetched yet, so the first move calls doPositionedFetch.
		columns = cursorOpenStatement.columns;
		nCursorId = cursorOpenStatement.getInt(1);
		nTotalResultSetRows = cursorOpenStatement.getInt(5);
		nRowsetRow = ABS_BEFORE_FIRST;
		absRowsetPosition = ABS_BEFORE_FIRST;

		resultSet = new JSQLResultSet(this);

		// A name set through setCursorName is attached with sp_cursoroption, passing the option
		// value 2 and the name.
		if (cursorName != null)
		{
			JSQLCallableStatement cursorNameStatement = (JSQLCallableStatement) connection.prepareCall("{call sp_cursoroption(?,?,?)}");
			cursorNameStatement.setInt(1, nCursorId);
			cursorNameStatement.setInt(2, 2);
			cursorNameStatement.setString(3, cursorName);
			cursorNameStatement.execute();
		}
	}

	void closeServerCursor() throws SQLException
	{
		// Does nothing without a cursor handle or when the connection is already closed, so close
		// can call it unconditionally.
		if (nCursorId == 0)
		{
			return;// already
		}
		if (connection.isClosed())
		{
			return;// already
		}
		// The row limit is reset to 0 before sp_cursorclose is sent.
		if (maxRows >= 0)
		{
			cbufferAppendString(" SET ROWCOUNT 0");
			sendCommand((byte) 1, queryTimeout);
		}

		cbufferAppendString("sp_cursorclose " + nCursorId);
		sendCommand((byte) 1, queryTimeout);

		// The close reply is read up to a -2 token before the handle is dropped, so the next
		// command does not read it.
		packetRequestor[0].setType((byte) -2);
		processPackets(connection, packetRequestor, 1, "closeCursor", false);
		nCursorId = 0;
	}

	void setRowCount(int nRows) throws JSQLException
	{
		// Sends the setting at once with no timeout and reads the reply up to a -3 token, leaving
		// the buffer ready for the next command; setTextSize below works the same way.
		cbufferAppendString("SET ROWCOUNT " + nRows);
		sendCommand((byte) 1, 0);
		packetRequestor[0].setType((byte) -3);
		processPackets(connection, packetRequestor, 1, "SET ROWCOUNT", false);
	}

	void setTextSize(long max) throws JSQLException
	{
		cbufferAppendString("SET TEXTSIZE " + max);
		sendCommand((byte) 1, 0);
		packetRequestor[0].setType((byte) -3);
		processPackets(connection, packetRequestor, 1, "SET TEXTSIZE", false);
	}

	void checkClosed() throws SQLException
	{
		// Every execute path calls this first, so a closed statement or a closed connection fails
		// before any text is buffered.
		if (bIsClosed)
		{
			throw new JSQLException("Execute.Statement is closed", this);
		}
		if (connection.isClosed())
		{
			throw new JSQLException("Execute.Connection is closed", this);
		}
	}

	long getStartRowOffset()
	{
		return nStartRowOffset;
	}

	Object getRowsetField(int index, int userType) throws JSQLException
	{
		return getRowsetField(index, userType, null);
	}

	Object getRowsetField(int index, int userType, Calendar cal) throws JSQLException
	{
		// Decodes one column of the current row. validateColumnIndex checks the 1-based index
		// before it is made 0-based, and the arrays filled by indexRow locate the bytes. Chunked
		// values are first joined into a private buffer, encrypted values are decrypted and
		// retyped, and sql_variant values take their real type from an inner header. The stored
		// type selects a decoder, and userType selects the Java form.
		wasNull = false;
		validateColumnIndex(index--);

		if( nFieldNull[index] )
		{
			wasNull = true;
			return null;
		}

		int fieldLength = nFieldLen[index];
		long fieldOffset = nFieldOffset[index];
		ColumnData column = columns[index];
		TdsByteBuffer byteBuffer;
		IDataReader inputData = getInputData();
		// indexRow left fieldOffset at the first chunk's 4-byte length. Chunks are copied one
		// after another until fieldLength bytes are gathered: with chunks of 5 and 3 bytes and
		// fieldLength 8, copying stops after the second chunk, before the closing zero-length
		// chunk.
		if(column.getTypeInfo().isPartLenType()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(fieldLength);
			int currentLen = 0;
			do {
				int length = inputData.readInt(fieldOffset);
				fieldOffset += Integer.BYTES;
				try{
					inputData.readToStream(out, fieldOffset, length);
				}catch (IOException ignored) {}
				fieldOffset += length;
				currentLen += length;
			} while (currentLen != fieldLength);
			byteBuffer = new TdsByteBuffer(new DataBytesReader(out.toByteArray()), 0) ;
		} else {
			byteBuffer = new TdsByteBuffer(inputData , fieldOffset);
		}
		
		TypeInfo typeInfo;
		// With Always Encrypted on and crypto metadata present, the raw field is decrypted, read
		// from offset 0 of the plain bytes, and decoded with the plaintext type from the metadata;
		// fieldLength becomes the decrypted length.
		if (connection.isAlwaysEncryptedEnabled() && column.getCryptoMetadata() != null)
		{
			byte[] binDataLocalBuffer=byteBuffer.read(fieldLength);
			fieldOffset=0;
			binDataLocalBuffer = SecurityUtility.decryptData(binDataLocalBuffer, column.getCryptoMetadata(), connection);
			byteBuffer = new TdsByteBuffer(new DataBytesReader(binDataLocalBuffer), fieldOffset);
			typeInfo = column.getCryptoMetadata().getTypeInfo();
			fieldLength = binDataLocalBuffer.length;
		}
		else if (column.getTypeInfo().getType() == 98) // sql_variant
		{
			// SqlVariantTypeInfo reads the variant header, and its size is taken off fieldLength
			// so that only the value bytes remain.
			typeInfo = new SqlVariantTypeInfo(byteBuffer);
			fieldLength -= ((SqlVariantTypeInfo) typeInfo).getOffset();
		}
		else
		{
			typeInfo = column.getTypeInfo();
		}

		switch (typeInfo.getType())
		{
			case 34:
			case 165:
			case 173:
			{
				// Raw bytes are returned as hex text for character requests, converted by Util for
				// numeric and boolean requests, or wrapped as a stream, Blob, Clob or NClob.
				byte[] value = byteBuffer.read(fieldLength);
				switch (userType)
				{
					case -16:
					case -1:
						return new StringReader(Util.printHexBinary(value));
					case -15:
					case -9:
					case 1:
					case 12:
						return Util.printHexBinary(value);
					case -7:
					case 16:
						return Util.bytesToBoolean(value);
					case -6:
						return Util.bytesToByte(value);
					case -5:
						return Util.bytesToLong(value);
					case -4:
						return new ByteArrayInputStream(value);
					case -3:
					case -2:
					case 2000:
						return value;
					case 2:
					case 3:
						return Util.bytesToBigDecimal(value);
					case 4:
						return Util.bytesToInteger(value);
					case 5:
						return Util.bytesToShort(value);
					case 6:
					case 8:
						// Double requests read the bytes as a long and reinterpret its bits; float
						// requests do the same through an int.
						return Double.longBitsToDouble(Util.bytesToLong(value));
					case 7:
						return Float.intBitsToFloat(Util.bytesToInteger(value));
					case 2004:
						return new JSQLBlob(value);
					case 2005:
						return new JSQLClob(Util.printHexBinary(value));
					case 2011:
						return new JSQLNClob(Util.printHexBinary(value));
					default:
						break;
				}
				break;
			}

			case 35:
			case 99:
			case 167:
			case 175:
			case 231:
			case 239:
			case 241:
			{
				// Requests -2 and -3 get the undecoded bytes, and streams, Blob and SQLXML are
				// also built from the raw bytes. Otherwise the text is decoded with the column's
				// charset, or the statement's, for one group of types and as UTF-16LE for the
				// other, then converted to the requested form.
				if (userType != -2 && userType != -3)
				{
					if (userType == -4)
					{
						return byteBuffer.toByteArrayInputStream(fieldLength);
					}
					else if (userType == 2004)
					{
						return new JSQLBlob(byteBuffer.read(fieldLength));
					}
					else if (userType == 2009)
					{
						return new JSQLXML(byteBuffer.toByteArrayInputStream(fieldLength));
					}
					
					String x = null;
					switch (typeInfo.getType())
					{
						case 35:
						case 167:
						case 175:
							x = new String(byteBuffer.read(fieldLength), getCharset(typeInfo));
							break;
						case 99:
						case 231:
						case 239:
						case 241:
							x = new String(byteBuffer.read(fieldLength), Charset.forName("UTF-16LE"));
							break;
						default:
							break;
					}
					switch (userType)
					{
						case -16:
						case -1:
							return new StringReader(x);
						case -15:
						case -9:
						case 1:
						case 12:
						case 2000:
							return x;
						case -7:
						case 16:
							// True only for "1" or "true" in any case after trimming; any other
							// text is false.
							return x!=null && ( "1".equalsIgnoreCase(x.trim()) || "true".equalsIgnoreCase(x.trim()) );
						case -6:
							// The text is parsed as an int and masked to its low byte, so "200"
							// becomes (byte) 200, which is -56.
							return (byte) (Integer.parseInt(x.trim()) & 0xff);
						case -5:
							return Long.parseLong(x.trim());
						case 2:
						case 3:
							return new BigDecimal(x.trim());
						case 4:
							return Integer.parseInt(x.trim());
						case 5:
							return Short.parseShort(x.trim());
						case 6:
						case 8:
							return Double.parseDouble(x.trim());
						case 7:
							return Float.parseFloat(x.trim());
						case 91:
							return DateAndTime.parseDateAndTime(x.trim(), connection.useTimeAsSQLDateTime()).getDate();
						case 92:
							return DateAndTime.parseDateAndTime(x.trim(), connection.useTimeAsSQLDateTime()).getTime();
						case 93:
							return DateAndTime.parseDateAndTime(x.trim(), connection.useTimeAsSQLDateTime()).getTimestamp();
						case 2005:
							return new JSQLClob(x);
						case 2011:
							return new JSQLNClob(x);
						default:
							break;
					}
					break;
				}
				return byteBuffer.read(fieldLength);
			}

			case 36:
			{
				// Character requests get the bytes formatted by Util.bytesToGUID; binary, stream
				// and Blob requests get the raw bytes.
				byte[] value = byteBuffer.read(fieldLength);
				switch( userType )
				{
					case -16:
					case -1:
						return new StringReader(Util.bytesToGUID(value));
					case -15:
					case -9:
					case 1:
					case 12:
					case 2000:
						return Util.bytesToGUID(value);
					case -4:
						return new ByteArrayInputStream(value);
					case -3:
					case -2:
						return value;
					case 2004:
						return new JSQLBlob(value);
					case 2005:
						return new JSQLClob(Util.bytesToGUID( value ));
					case 2011:
						return new JSQLNClob(Util.bytesToGUID( value ));
					default:
						break;
				}
				break;
			}

			case 38:
			case 48:
			case 52:
			case 56:
			case 127:
			{
				// The field length picks the width. One byte is read unsigned into a short, so
				// 0xFF gives 255, and 2, 4 and 8 bytes are read little-endian. Request 2000
				// returns the Number as read, other requests go through Util.numberToUserType, and
				// raw or stream requests get the bytes from readLE.
				if (userType != -2 && userType != -3)
				{
					if (userType == -4)
					{
						return new ByteArrayInputStream(byteBuffer.readLE(fieldLength));
					}
					if (userType == 2004)
					{
						return new JSQLBlob(byteBuffer.readLE(fieldLength));
					}
					Number value = null;
					switch( fieldLength )
					{
						case 1:
							value = (short)(byteBuffer.readByte() & 0xff);
							break;

						case 2:
							value = byteBuffer.readShortLE();
							break;

						case 4:
							value = byteBuffer.readLongLE();
							break;

						case 8:
							value = byteBuffer.readLongLongLE();
							break;

						default:
							break;
					}
					
					if( userType == 2000 )
						return value;
					
					return Util.numberToUserType(value ,userType, this );
				}
				return byteBuffer.readLE(fieldLength);
			}

			case 40:
			{
				byte[] data = byteBuffer.read(fieldLength);
				DateAndTime dateAndTime = DateAndTime.fromDateBytes( data,0,fieldLength, cal );
				switch( userType )
				{
					case -16:
					case -1:
						return new StringReader(dateAndTime.toString(91));
					case -15:
					case -9:
					case 1:
					case 12:
						return dateAndTime.toString(91);
					case 91:
					case 2000:
						return dateAndTime.getDate();
					case 93:
						return dateAndTime.getTimestamp();
					case 2005:
						return new JSQLClob(dateAndTime.toString(91));
					case 2011:
						return new JSQLNClob(dateAndTime.toString(91));
					case 2014:
						// Builds a DateTimeOffset from the JVM default zone's raw offset in
						// minutes: a raw offset of 7,200,000 ms gives 120. The raw offset does not
						// include daylight saving.
						return new DateTimeOffset(dateAndTime, (short)(TimeZone.getDefault().getRawOffset()/60000));
					default:
						break;
				}

				break;
			}

			case 41:
			{
				byte[] data = byteBuffer.read(fieldLength);
				DateAndTime dateAndTime = DateAndTime.fromTimeBytes( data,0,fieldLength,typeInfo.getScale(), cal, connection.useTimeAsSQLDateTime());
				switch( userType )
				{
					case -16:
					case -1:
						return new StringReader(dateAndTime.toString(92));
					case -15:
					case -9:
					case 1:
					case 12:
						return dateAndTime.toString(92);
					case 92:
					case 2000:
						return dateAndTime.getTime();
					case 93:
						return dateAndTime.getTimestamp();
					case 2005:
						return new JSQLClob(dateAndTime.toString(92));
					case 2011:
						return new JSQLNClob(dateAndTime.toString(92));
					case 2014:
						return new DateTimeOffset(dateAndTime, (short)(TimeZone.getDefault().getRawOffset()/60000));
					default:
						break;
				}
				break;
			}

			case 42:
			case 58:
			case 61:
			case 111:
				{
					DateAndTime dateAndTime = null;
					switch( typeInfo.getType() )
					{
						case 42:
							{
								byte[] data = byteBuffer.read(fieldLength);
								dateAndTime = DateAndTime.fromDateTime2Bytes( data,0,fieldLength,typeInfo.getScale(),cal );
								break;
							}

						case 58:
						case 61:
						case 111:
							// For these types the declared length picks the layout: 4 bytes decode
							// in the small form and 8 bytes in the full form.
							switch( typeInfo.getLength() )
							{
								case 4:
									{
										byte[] data = byteBuffer.read(fieldLength);
										dateAndTime = DateAndTime.fromSmallDateTimeBytes( data,0,fieldLength, cal );
										break;
									}

								case 8:
									{
										byte[] data = byteBuffer.read(fieldLength);
										dateAndTime = DateAndTime.fromDateTimeBytes( data,0,fieldLength, cal );
										break;
									}

								default:
									break;
							}
							break;

						default:
							break;
					}
					switch( userType )
					{
						case -16:
						case -1:
							return new StringReader(dateAndTime.toString(93));
						case -15:
						case -9:
						case 1:
						case 12:
							return dateAndTime.toString(93);
						case 91:
							return dateAndTime.getDate();
						case 92:
							return dateAndTime.getTime();
						case 93:
						case 2000:
							return dateAndTime.getTimestamp();
						case 2005:
							return new JSQLClob(dateAndTime.toString(93));
						case 2011:
							return new JSQLNClob(dateAndTime.toString(93));
						case 2014:
							return new DateTimeOffset(dateAndTime, (short)(TimeZone.getDefault().getRawOffset()/60000));
						default:
							break;
					}

					break;
				}

			case 43:
			{
				byte[] data = byteBuffer.read(fieldLength);
				DateTimeOffset dateTimeOffset = DateAndTime.fromDateTimeOffsetBytes(data, 0, fieldLength,typeInfo.getScale(), cal);
				switch (userType)
				{
					case -16:
					case -1:
						return new StringReader(dateTimeOffset.toString());
					case -15:
					case -9:
					case 1:
					case 12:
						return dateTimeOffset.toString();
					case 91:
						return dateTimeOffset.getDateAndTime().getDate();
					case 92:
						return dateTimeOffset.getDateAndTime().getTime();
					case 93:
						return dateTimeOffset.getDateAndTime().getTimestamp();
					case 2000:
					case 2014:
						return dateTimeOffset;
					case 2005:
						return new JSQLClob(dateTimeOffset.toString());
					case 2011:
						return new JSQLNClob(dateTimeOffset.toString());
					default:
						break;
				}

				break;
			}

			case 50:
			case 104:
				{
					if (userType != -2 && userType != -3)
					{
						if (userType == -4)
							return new ByteArrayInputStream(byteBuffer.read(fieldLength));
						if (userType == 2004)
							return new JSQLBlob(byteBuffer.read(fieldLength));
						Number value;
						// The byte is read unsigned; request 2000 maps 0 to FALSE and any other
						// value to TRUE.
						value=byteBuffer.readByte() & 0xff;
						if( userType == 2000 )
							return value.byteValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
						return Util.numberToUserType(value ,userType, this );
					}
					return byteBuffer.read(fieldLength);
				}

			case 59:
			case 62:
			case 109:
				{
					if (userType != -2 && userType != -3)
					{
						if (userType == -4)
							return new ByteArrayInputStream(byteBuffer.read(fieldLength));
						if (userType == 2004)
							return new JSQLBlob(byteBuffer.read(fieldLength));
						Number value = null;
						// A 4-byte value is read as float bits and an 8-byte value as double bits,
						// both little-endian.
						switch( fieldLength )
						{
							case 4:
								value = Float.intBitsToFloat( byteBuffer.readLongLE() );
								break;
							case 8:
								value =Double.longBitsToDouble( byteBuffer.readLongLongLE() );
								break;
							default:
								break;
						}
						if( userType == 2000 )
							return value;
			
						return Util.numberToUserType(value ,userType, this );
					}
					return byteBuffer.read(fieldLength);
				}

			case 60:
			case 110:
			case 122:
				{
					byte[] bytes=null;
					BigDecimal value;
					// An 8-byte value is read as two 4-byte halves with readLE, placed in order,
					// and the result is read by BigInteger as a big-endian two's-complement
					// integer with scale 4, so an unscaled 25000 gives 2.5000.
					switch( fieldLength )
					{
						case 4:
							bytes = byteBuffer.readLE(fieldLength);
							break;
						case 8:
							bytes = new byte[8];
							System.arraycopy( byteBuffer.readLE(4),0,bytes,0,4);
							System.arraycopy( byteBuffer.readLE(4),0,bytes,4,4);
							break;
						default:
							break;
					}
					if( userType == -2 || userType == -3 )
						return bytes;
					if (userType == -4)
						return new ByteArrayInputStream(bytes);
					if (userType == 2004)
						return new JSQLBlob(bytes);
					value = new BigDecimal(new BigInteger(bytes),4);
					if( userType == 2000 )
						return value;
					return Util.numberToUserType(value , userType, this);
				}

			case 106:
			case 108:
			{
				// readDecimal uses the scale from the type info. Raw, stream and Blob requests get
				// the value re-encoded by Util.toBytes rather than the bytes received, and every
				// other request goes to numberToUserType.
				BigDecimal value = byteBuffer.readDecimal( fieldLength, typeInfo.getScale() );
				switch (userType)
				{
					case -4:
						return new ByteArrayInputStream(Util.toBytes(value));
					case -3:
					case -2:
						return Util.toBytes(value);
					case 2000:
						return value;
					case 2004:
						return new JSQLBlob(Util.toBytes(value));
					default:
						return Util.numberToUserType(value, userType, this);
				}
			}

			case 240:
				{
					// Character requests get hierarchyid values formatted by
					// Util.bytesToHierarchyid, with the type name compared ignoring case, and
					// other UDT values as hex.
					byte[] value = byteBuffer.read(fieldLength);
					switch (userType)
					{
						case -16:
						case -15:
						case -9:
						case -1:
						case 1:
						case 12:
						case 2005:
						case 2011:
						{
							String strValue;
							if (typeInfo.getUdtInfo().getTypeName().equalsIgnoreCase("hierarchyid"))
								strValue = Util.bytesToHierarchyid(value, 0, fieldLength);
							else
								strValue = Util.printHexBinary(value);

							switch (userType)
							{
								case -16:
								case -1:
									return new StringReader(strValue);
								case 2005:
									return new JSQLClob(strValue);
								case 2011:
									return new JSQLNClob(strValue);
								default:
									return strValue;
							}
						}
						case -4:
							return new ByteArrayInputStream(value);
						case -3:
						case -2:
						case 2000:
							return value;
						case 2004:
							return new JSQLBlob(value);
						default:
							break;
					}
					break;
				}

			default:
				break;
		}

		// Reached when the stored type, or the requested form for it, has no branch above.
		throw new JSQLException("Cannot convert database data type to requested JDBC type.",this);
	}

	boolean relative(int nRows) throws SQLException
	{
		// From before-first, a forward move of n lands on index n-1, so relative(3) gives index 2;
		// a backward move counts from the end, so with 10 rows relative(-2) gives 8, the ninth
		// row. From after-last only a backward move can succeed. A failed move leaves the position
		// after-last when moving forward and before-first when moving back.
		if (!isServerSideCursor)
		{
			int nNewRow = -1;

			if (nRowsetRow == ABS_BEFORE_FIRST)
			{
				if (resultSet != null)
				{
					resultSet.checkClosed();
				}
				if (absRowsetPosition == ABS_AFTER_LAST && nRows >= 0)
				{
					return false;
				}
				if (nRows > 0)
				{
					nNewRow = nRows - 1; /* first value is row 1 in JDBC */
				}
				if (nRows < 0)
				{
					nNewRow = this.rowCount() + nRows;
				}
			}
			else
			{
				nNewRow = nRowsetRow + nRows;
			}

			if (nNewRow >= 0 && findRow(nNewRow))
			{
				absRowsetPosition = 0;
				nRowsetRow = nNewRow;
				return true;
			}
			absRowsetPosition = nRows >= 0 ? ABS_AFTER_LAST : ABS_BEFORE_FIRST;
			nRowsetRow = ABS_BEFORE_FIRST;
			return false;
		}
		else
		{
			// Column values staged for updates are dropped first. The first attempt stays inside
			// the current rowset.
			clearColumnsValues();
			nSkippedRows = 0;
			if (absRowsetPosition >= 0)
			{
				int nNewRow = nRowsetRow + nRows;
				if (nNewRow >= 0 && findRow(nNewRow))
				{
					nRowsetRow = nNewRow;
					return true;
				}
			}
			int nNewRow = -1;
			// A short forward move that misses fetches the next rowset. nSkippedRows holds the
			// rows of the old rowset that findRow passed before running out, so the target is
			// nRows-nSkippedRows-1. Example: with 100-row rowsets and the cursor on index 98,
			// relative(5) misses after passing row 99 (nSkippedRows 1), then lands on 5-1-1 = 3 in
			// the next rowset, absolute index 103. Nothing is fetched when the current row is the
			// last of the result.
			if (nRows >= 0 && nRows < fetchSize)
			{
				boolean atEnd = false;
				int totalResultSetRows = this.rowCount();
				if (totalResultSetRows >= 0 && absRowsetPosition >= 0 && nRowsetRow >= 0
						&& (absRowsetPosition + nRowsetRow + 1) >= totalResultSetRows)
				{
					atEnd = true;
				}
				if (!atEnd)
				{
					doPositionedFetch(FETCH_NEXT, 0, fetchSize);
					nNewRow = nRows - nSkippedRows - 1; /* first value is row 1 in JDBC */
				}
			}
			else
			{
				// Longer moves and backward moves fetch by 1-based absolute row: absRowsetPosition
				// 0, nRowsetRow 10 and relative(200) give 0+10+200+1 = 211. From before-first a
				// forward move n maps to row n, and from after-last a backward move maps to
				// rowCount()+n+1. Any other combination leaves nAbsRow at -1, and the move fails.
				int nAbsRow = -1;
				if (absRowsetPosition >= 0)
				{
					nAbsRow = absRowsetPosition + nRowsetRow + nRows + 1;
				}
				else
				{
					if (absRowsetPosition == ABS_BEFORE_FIRST && nRows > 0)
					{
						nAbsRow = nRows; // first value is row 1 in JDBC
					}
					if (absRowsetPosition == ABS_AFTER_LAST && nRows < 0)
					{
						nAbsRow = this.rowCount() + nRows + 1; // convert to counting from front
					}
				}
				if (nAbsRow > 0)
				{
					doPositionedFetch(FETCH_ABSOLUTE, nAbsRow, fetchSize);
					nNewRow = 0;
				}
			}
			if (nNewRow >= 0 && findRow(nNewRow))
			{
				nRowsetRow = nNewRow;
				return true;
			}
			nRowsetRow = ABS_BEFORE_FIRST;
			absRowsetPosition = nRows >= 0 ? ABS_AFTER_LAST : ABS_BEFORE_FIRST;
			return false;
		}
	}
	
	void getColumns() throws JSQLException
	{
		// Asks processPackets for the -127 token; any reply other than a StreamColMetadata is an
		// error. parseColInfo then reads the column flags that follow the metadata.
		int nIndex = 0;
		packetRequestor[nIndex++].setType((byte) -127);
		StreamPacket p = processPackets(connection, packetRequestor, nIndex, "GetColumnNames", false);
		if (p instanceof StreamColMetadata)
		{
			columns = ((StreamColMetadata) p).toArray(new ColumnData[((StreamColMetadata) p).size()]);
			parseColInfo();
		}
		else
		{
			throw new JSQLException("Cannot process column descriptions for result set", this);
		}
	}
	
	int doExecuteUpdate(byte nTransmitType) throws SQLException
	{
		// A result set as the first result is an error. Keys are wanted only when an overload
		// appended the SCOPE_IDENTITY query, and they are looked for on a copy so that this
		// statement still sees its results in order.
		bOnlyResultSets = false;
		autoGeneratedKeys = null;

		sendExecute(nTransmitType);

		if (resultSet != null)
		{
			throw new JSQLException("Statement.executeUpdate result set generated", this);
		}

		int nUpd = getUpdateCount();

		if (!bRequestedGeneratedKeys)
		{
			return nUpd;
		}

		JSQLStatement s = new JSQLStatement(this, null);
		// a copy is used so the input buffer of this statement is left untouched
		s.findGeneratedKeys();
		autoGeneratedKeys = new JSQLResultSet(s);

		return nUpd;
	}
	
	int setPacketRequestors()
	{
		int index = 0;

		// Returns the number of live slots. doExecuteQuery sets bOnlyResultSets, so only the -127
		// requestor is registered; other executions register -3 ahead of it, and getNextResult
		// handles either a StreamDone or column metadata.
		if (!bOnlyResultSets)
		{
			packetRequestor[index++].setType((byte) -3);
		}

		packetRequestor[index++].setType((byte) -127, false);

		return index;
	}
	
	boolean getNextResult(boolean skipGeneratedKeys) throws SQLException
	{
		StreamPacket p;

		// Unread rows of the current result are skipped first: movePastResultSet jumps to the last
		// row, findRow(1) steps on until no row follows, and the input index is set to where that
		// scan stopped.
		if (resultSet != null)
		{
			movePastResultSet();
			while (findRow(1))
			{
				;
			}
			setInputBufferIndex(nStartRowOffset);
		}

		int index = setPacketRequestors();

		p = processPackets(connection, packetRequestor, index, "GetNextResults", true, executeMethod);
		// A null packet with the buffer used up means the reply is finished, which is reported as
		// update count -1 and false.
		if (p == null && pastEndBuffer())
		{
			updateCount = -1; // no more
			return false;
		}
		resultSet = null;
		// A StreamDone ends the result with its count, or -1 when it has none. Any other packet is
		// column metadata: a new result set is built and its first rowset located.
		if (p instanceof StreamDone)
		{
			StreamDone done = (StreamDone) p;
			updateCount = done.hasCount() ? (int) done.getUpdateCount() : -1;
			return false;
		}
		updateCount = -1;
		getColumns();
		resultSet = new JSQLResultSet(this);
		buildNextRowset();

		// The hidden generated-keys select is skipped by moving on to the next result, so
		// getMoreResults callers do not see it; findGeneratedKeys passes false so that it stops
		// there instead.
		if (skipGeneratedKeys && columns.length == 1 && columns[0].getColName().equals(GENERATED_KEY_COLUMN))
		{
			return getNextResult(skipGeneratedKeys);
		}

		return true;
	}

	int[] produceBulk(InsertExpressionList expressionList) throws Exception
	{
		try
		{
			// Each chunk of rows from the expression list is sent as its own bulk load. The bulk
			// SQL goes first as an ordinary command. Then the column metadata, the rows each led
			// by a -47 byte, and a closing -3 byte with two zero ints go out with transmit type 7.
			// The reply is read up to -3 before the next chunk starts.
			String bulkSqlStatement = expressionList.buildBulkSql();

			for (List<List<Ceil>> insertData : expressionList)
			{
				cbufferAppendString(bulkSqlStatement);

				sendCommand((byte) 1, 0);

				expressionList.getColMetadata().write(this);

				for (List<Ceil> row : insertData)
				{
					bufferAppendByte((byte) -47);
					for (Ceil ceil : row)
					{
						sendRowColumnData(ceil);
					}
				}
				bufferAppendByte((byte) -3);
				bufferAppendInt(0);
				bufferAppendInt(0);
				sendCommand((byte) 7, 0);
				// This slot is replaced by a new requestor instead of being reset through setType.
				packetRequestor[0] = new PacketRequestor((byte) -3);
				processPackets(connection, packetRequestor, 1, "ConnectionVerify", false);
			}
		}catch (Exception e)
		{
			// On any failure, transmit type 6, which cancel() also uses, is sent before the
			// exception is rethrown.
			sendCommand((byte) 6, 0);
			throw e;
		}

		return expressionList.getRowsInStatement();
	}
	
	StreamDone putRowRPC(JSQLStatement stmt, boolean bInsert, boolean bDelete) throws JSQLException
	{
		// Builds the sp_cursor request by hand: the shorts -1 and 1, two zero bytes, then the
		// cursor handle, the operation code, the 1-based row within the rowset (row 1 when there
		// is no current row) and an empty table name.
		bufferAppendShort((short) -1);
		bufferAppendShort((short) 1); // sp_cursor
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);
		bufferAppendRPCInt(stmt.nCursorId, false);
		// operation: insert, or delete / update at the given position
		bufferAppendRPCInt(bInsert ? 4 : bDelete ? 34 : 33, false);
		int nRow = 0;
		if (stmt.nRowsetRow != ABS_BEFORE_FIRST)
		{
			nRow = stmt.nRowsetRow;
		}
		bufferAppendRPCInt(nRow + 1, false);
		bufferAppendRPCString("");

		if (!bDelete)
		{
			// An insert with no column values falls back to "INSERT <table> DEFAULT VALUES". The
			// table is the word after the first "from ": for "select * from orders where id>1" it
			// is "orders". It is cached in sCursorTable; if no table is found, null is returned
			// and nothing is sent.
			if (stmt.colParam == null)
			{
				if (bInsert && stmt.sCursorCommand != null && stmt.sCursorTable == null)
				{
					int p1 = stmt.sCursorCommand.toLowerCase().indexOf("from ");
					if (p1 >= 0)
					{
						p1 += 5;
						int p2 = stmt.sCursorCommand.indexOf(' ', p1);
						if (p2 < 0)
						{
							p2 = stmt.sCursorCommand.length();
						}
						stmt.sCursorTable = stmt.sCursorCommand.substring(p1, p2);
					}
				}
				if (stmt.sCursorTable == null)
				{
					return null;/* default case */
				}

				String ss = "INSERT " + stmt.sCursorTable + " DEFAULT VALUES";
				bufferAppendRPCString(ss);
			}
			else
			{
				sendParamsByRPC(stmt.colParam, stmt.columns);
			}
		}
		sendCommand((byte) 3, queryTimeout);

		packetRequestor[0].setType((byte) -2);

		// The reply is read up to a -2 token, and the StreamDone found there is returned.
		return (StreamDone) processPackets(connection, packetRequestor, 1, "putRow", false);
	}
	
	void sendParamsByRPC(Parameter[] colParam, ColumnData[]	colNames) throws JSQLException
	{
		// Writes one RPC parameter per entry, named after the matching column when column metadata
		// is given, and skips null entries. Each type has a plain writer and an encrypted one,
		// chosen by the parameter's crypto metadata. asciiPreparedParameters reaches only the
		// writers that take it; the others get false.
		for (int i = 0; i < colParam.length; i++)
		{
			if (colParam[i] == null)
			{
				/*- drop thru for NULL/default */
			}
			else
			{
				String colName = colNames != null && colNames[i] != null ? colNames[i].getColName() : null;
				Parameter p = colParam[i];
				switch (p.getType())
				{
					case -96:
					case 1:
					case 12:
					case 70:
					case 1111:
					case 2000:
					case 2002:
					case 2006:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCString(colName, p, asciiPreparedParameters, charset);
						}
						else
						{
							bufferAppendRPCString(colName, p.isNull() ? null : p.getValue().toStringValue(), p.isOut(), asciiPreparedParameters, charset);
						}
						break;
					case -16:
					case 2011:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCString(colName, p, false, charset);
						}
						else
						{
							bufferAppendRPCReader(colName, p, false, charset);
						}
						break;
					case -15:
					case -9:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCString(colName, p, false, charset);
						}
						else
						{
							bufferAppendRPCString(colName, p.isNull() ? null : p.getValue().toStringValue(), p.isOut(), false, charset);
						}
						break;
					case -7:
					case 16:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCBoolean(colName, p);
						}
						else
						{
							bufferAppendRPCBoolean(colName, p);
						}
						break;
					case -6:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCInt(colName, p, 1);
						}
						else
						{
							bufferAppendRPCInt(colName, p, 1);
						}
						break;
					case -5:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCInt(colName, p, 8);
						}
						else 
						{
							bufferAppendRPCInt(colName, p, 8);
						}
						break;
					case -4:
					case -3:
					case -2:
					case 2004:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCInputStream(colName, p);
						}
						else
						{
							bufferAppendRPCInputStream(colName, p);
						}
						break;
					case -1:
					case 2005:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCString(colName, p, asciiPreparedParameters, charset);
						}
						else
						{
							bufferAppendRPCReader(colName, p, asciiPreparedParameters, charset);
						}
						break;
					case 0:
						bufferAppendRPCNull(colName , p.isOut());
						break;
					case 2:
					case 3:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCBigDecimal(colName, p);
						}
						else 
						{
							bufferAppendRPCBigDecimal(colName, p);
						}
						break;
					case 4:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCInt(colName, p, 4);
						}
						else 
						{
							bufferAppendRPCInt(colName, p, 4);
						}
						break;
					case 5:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCInt(colName, p, 2);
						}
						else
						{
							bufferAppendRPCInt(colName, p, 2);
						}
						break;
					case 6:
					case 8:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCDouble(colName, p);
						}
						else 
						{
							bufferAppendRPCDouble(colName, p);
						}
						break;
					case 7:
						if (p.getCryptoMetadata() != null)
						{
							bufferAppendEncryptedRPCFloat(colName, p);
						}
						else 
						{
							bufferAppendRPCFloat(colName, p);
						}
						break;
					// Servers above TDS_72 get native date, time, datetime2 and offset values.
					// Older servers get every temporal value as a plain datetime, which has no
					// encrypted variant here.
					case 91:
						if (tdsVersion > TdsVersion.TDS_72)
						{
							if (p.getCryptoMetadata() != null)
							{
								bufferAppendEncryptedRPCDate(colName, p, connection.useTimeAsSQLDateTime());
							}
							else
							{
								bufferAppendRPCDate(colName, p, connection.useTimeAsSQLDateTime());
							}
						}
						else
						{
							bufferAppendRPCDateTime(colName, p, connection.useTimeAsSQLDateTime());
						}
						break;
					case 92:
						if (tdsVersion > TdsVersion.TDS_72)
						{
							if (p.getCryptoMetadata() != null)
							{
								bufferAppendEncryptedRPCTime(colName, p, connection.useTimeAsSQLDateTime());
							}
							else
							{
								bufferAppendRPCTime(colName, p, connection.useTimeAsSQLDateTime());
							}
						}
						else
						{
							bufferAppendRPCDateTime(colName, p, connection.useTimeAsSQLDateTime());
						}
						break;
					case 93:
						if (tdsVersion > TdsVersion.TDS_72)
						{
							if (p.getCryptoMetadata() != null)
							{
								bufferAppendEncryptedRPCDateTime2(colName, p, connection.useTimeAsSQLDateTime());
							}
							else 
							{
								bufferAppendRPCDateTime2(colName, p, connection.useTimeAsSQLDateTime());
							}
						}
						else 
						{
							bufferAppendRPCDateTime(colName, p, connection.useTimeAsSQLDateTime());
						}
						break;
					// Type 999 writes nothing for this parameter.
					case 999:
						break;
					case 2009:
						bufferAppendRPCXML(colName, p);
						break;
					case 2014:
						if (tdsVersion > TdsVersion.TDS_72)
						{
							if (p.getCryptoMetadata() != null)
							{
								bufferAppendEncryptedRPCDateTimeOffset(colName, p, connection.useTimeAsSQLDateTime());
							}
							else
							{
								bufferAppendRPCDateTimeOffset(colName, p, connection.useTimeAsSQLDateTime());
							}
						}
						else
						{
							bufferAppendRPCDateTime(colName, p, connection.useTimeAsSQLDateTime());
						}
						break;
					default:
						// An unknown type stops the write and reports the 1-based column position.
						throw new JSQLException("SendParams.No RPC mapping for type:" + p.getType() + " column:" + (i + 1), this);
				}
			}
		}
	}

	private void parseColInfo()
	{
		if (columns == null)
		{
			return;
		}

		// Reads the tokens after the column metadata through a local offset, so the input index
		// does not move. Each token has a 2-byte little-endian length that the loop uses to skip
		// to the next token. In a COLINFO token the columns' entries are read in order: 2 bytes
		// skipped, a status byte whose 0x10 bit marks the column hidden, and, when 0x20 is set, a
		// 1-byte count followed by count*2 bytes that are skipped. Each read is bounded by
		// getReceivedSize.
		long offset = getInputBufferIndex();
		IDataReader inputData = getInputData();

		byte bType = inputData.readByte(offset++);

		// COLINFO (-91) and TABNAME (-92) tokens follow the column metadata
		while ((bType == -91 || bType == -92)
				&& offset < getReceivedSize())
		{
			int length = inputData.readUShortLE(offset);
			offset += 2;
			if (bType == -91)
			{
				long index= offset;

				for (ColumnData column: columns)
				{
					index += 2;

					if( index < getReceivedSize() )
					{
						byte status = inputData.readByte(index++);
						column.setColumnHidden((status & (byte) 0x10) != 0);
						if( (status & (byte) 0x20) != 0 && index < getReceivedSize() )
						{
							int len = inputData.readByte(index++) & 0x0FF;
							index += len * 2;
						}
					}
				}
			}
			if ((offset+=length) < getReceivedSize())
			bType = inputData.readByte(offset++);
		}
	}
	
	void moveToLastUpdateCount() throws SQLException
	{
		// Walks forward while the results are update counts and keeps the last one. Each pass
		// saves the index and count before calling getNextResult, and once that reports -1 both
		// saved values are restored. With counts 3 and 5 followed by the end, the second pass
		// saves 5 and the index just before the end, so updateCount ends as 5 and the next read
		// sees the end.
		if (updateCount == -1)
		{
			return;
		}
		long orgIndex;
		int orgUpd;
		do
		{
			orgIndex = getInputBufferIndex();
			orgUpd = updateCount;
			getNextResult(true);
		}while (updateCount != -1);

		setInputBufferIndex(orgIndex);
		updateCount = orgUpd;
	}

	private byte indexRow()
	{
		// Indexes one row from nStartRowOffset into the field arrays and sets nEndRowOffset to the
		// row's last byte. A token that is not a row is returned without being consumed, and
		// running past the received data returns -3, which callers treat as the end.
		long nOffset = nStartRowOffset;
		if (nOffset >= getReceivedSize())
		{
			return -3; // same as end of results
		}
		IDataReader inputData = getInputData();

		byte bPacketType = inputData.readByte(nOffset++);
		if (bPacketType != -47
				&& (tdsVersion < TdsVersion.TDS_73_B || bPacketType != -46))
		{
			return bPacketType;
		}

		int nCols = columns.length;
		// A -46 row begins with a null bitmap holding one bit per column: 10 columns need (10+7)/8
		// = 2 bytes, and column 9 is bit 1 of byte 1. For -47 the bitmap stays all zero, so no
		// column is null by bitmap.
		int nullBitmapByteCount = (nCols + 7) / Byte.SIZE; /* size of null bitmap in bytes */
		byte[] nullBitmap = new byte[nullBitmapByteCount];

		if (bPacketType == -46)
		{
			inputData.readBytes(nOffset, nullBitmap, 0, nullBitmapByteCount);
			nOffset += nullBitmapByteCount;
		}

		for (int c = 0; c < nCols; c++)
		{
			if ((nullBitmap[c / 8] >> c % 8 & 1) == 1)
			{
				nFieldLen[c] = 0;
				nFieldNull[c] = true;
				nFieldOffset[c] = nOffset;

				continue;
			}

			int nStreamType = columns[c].getTypeInfo().getType();
			// For these three types a zero byte marks null; otherwise 24 bytes are skipped, and
			// the length prefix after them is read below.
			if (nStreamType == 35 || nStreamType == 34 || nStreamType == 99)
			{
				byte byteNull = inputData.readByte(nOffset++);
				if( byteNull == 0x00 )
				{
					nFieldLen[c] = 0;
					nFieldNull[c] = true;
					nFieldOffset[c] = nOffset;
					continue;
				}
				nOffset += 24;  /* skip ptr, timestamp */
			}
			else if (columns[c].getTypeInfo().isPartLenType())
			{
				// A chunked value starts with an 8-byte total, where -1 means null, followed by
				// chunks that each begin with a 4-byte length and a closing zero-length chunk.
				// Chunks of 5 and 3 bytes give fullLength 8 and additionalOffset (5+4)+(3+4)+(0+4)
				// = 20; the recorded offset points at the first chunk's length.
				long len1 = inputData.readLong(nOffset);
				nOffset += 8;
				if (len1 == -1)
				{
					nFieldLen[c] = 0;
					nFieldNull[c] = true;
					nFieldOffset[c] = nOffset;
					continue;
				}
				long fullLength = 0;
				int additionalOffset = 0;
				do {
					len1 = inputData.readInt(nOffset + additionalOffset);
					fullLength += len1;
					additionalOffset += len1 + Integer.BYTES;
				} while (len1 != 0);

				nFieldLen[c] = (int) fullLength;
				nFieldNull[c] = false;
				nFieldOffset[c] = nOffset;
				nOffset += additionalOffset;
				continue;
			}

			// Fixed-length columns use their declared length. Others read a little-endian prefix
			// of nIndexColLenSize bytes, so bytes 05 00 give 5. A 2-byte prefix of all 0xFF marks
			// null; with a 1-byte prefix or none, a length of 0 marks null; and a 4-byte prefix of
			// 0 is an empty value that is not null.
			int len = nIndexColLen[c];
			boolean bNullChar = true;
			int nSize = 0;
			if( len == 0 )
			{
				nSize = nIndexColLenSize[c];
				if( nSize == 1 )
					len = 0x0ff & inputData.readByte(nOffset++);
				else
				{
					int nShift = 0;
					for( int n2 = 0; n2 < nSize; n2++ )
					{
						byte b = inputData.readByte(nOffset++);
						if( b != (byte)0xff )
							bNullChar = false;
						len += (0x0ff & b) << nShift;
						nShift += 8;
					}
				}
			}

			nFieldLen[c] = len;
			nFieldOffset[c] = nOffset;
			nFieldNull[c] = false;

			if( nSize == 2 )
			{
				if( bNullChar )
				{
					nFieldNull[c] = true;
					len = 0;
				}
			}
			else if( nSize != 4 )
				nFieldNull[c] = len == 0;
			nOffset += len;
		}
		nEndRowOffset = nOffset - 1;
		return bPacketType;
	}
	
	private void findGeneratedKeys() throws SQLException
	{
		// Runs on the copy made by doExecuteUpdate, advancing with skipping turned off until a
		// one-column result set named GENERATED_KEY_COLUMN appears or the reply runs out; the
		// copy's result set then backs getGeneratedKeys.
		while ( !pastEndBuffer())
		{
			getNextResult(false);

			if (resultSet != null && columns.length == 1 && columns[0].getColName().equals(GENERATED_KEY_COLUMN))
			{
				return;
			}
		}
	}
	
	private void validateColumnIndex(int index) throws JSQLException
	{
		// A server-side cursor accepts one column index past the metadata count. The no-row check
		// rejects both before-first and after-last positions, since both set nRowsetRow to -99.
		int nCols = columns.length;

		if (isServerSideCursor)
		{
			nCols++;
		}

		if (index < 1)
		{
			throw new JSQLException("Invalid column index: " + index + ". Minimum index is 1",SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
		}
		
		if (index > nCols)
		{
			throw new JSQLException("Invalid column index: " + index + ". Maximum index is:" + nCols,SQLState.INVALID_DESCRIPTOR_INDEX.getSQLState(), this);
		}
		
		if (nRowsetRow == ROW_NOT_DEFINED)
		{
			throw new JSQLException("Result set has no current row", this);
		}
	}

	private boolean findRow(int nNewRow) throws JSQLException
	{
		int nToSkip;

		if (nNewRow < 0)
		{
			throw new JSQLException("Invalid row to find:" + nNewRow, this);
		}

		// Moving back, or starting with no current row, rescans from the input index, which row
		// scans leave in place, and skips nNewRow rows. Moving forward continues from just past
		// the current row: going from row 2 to row 5 skips only rows 3 and 4.
		if (nRowsetRow == ABS_BEFORE_FIRST || nNewRow <= nRowsetRow)
		{
			nStartRowOffset = getInputBufferIndex(); /* start of potential result set */
			nToSkip = nNewRow;
		}
		else
		{
			nToSkip = nNewRow - nRowsetRow - 1;
		}

		nSkippedRows = 0;

		byte lastPacket;

		while ((lastPacket = indexRow()) == -47
				|| (tdsVersion >= TdsVersion.TDS_73_B && lastPacket == -46))
		{
			nStartRowOffset = nEndRowOffset + 1;
			if (nSkippedRows >= nToSkip)
			{
				return true;
			}
			nSkippedRows++;
		}

		// If the scan stops on a -86 token, the result set is passed and processPackets is asked
		// to consume that token.
		if (lastPacket == -86)
		{
			movePastResultSet();
			packetRequestor[0].setType((byte) -86);
			processPackets(connection, packetRequestor, 1, "EndOfResultSet", true);
		}
		return false;
	}
	
	private void initRowset(boolean bFoundFirstRow)
	{
		// Prepares row indexing for new column metadata: the index arrays grow only when too
		// small, and each column's fixed length and prefix width come from its type info. The
		// rowset starts at the current input index. Client-side results are also reset to
		// before-first with an unknown total, while cursor results keep the values that
		// doPositionedFetch sets.
		int nCols = columns.length;

		if (nFieldLen == null || nFieldLen.length < nCols)
		{
			initIndexArrays(nCols);
		}
		nIndexColLenSize = new int[nCols];
		nIndexColLen = new int[nCols];

		for (int i = 0; i < nCols; i++)
		{
			ColumnData col = columns[i];
			nIndexColLenSize[i] = DataTypes.getStreamLengthSize(col.getTypeInfo().getType());
			nIndexColLen[i] = col.getTypeInfo().isFixedLenType() ? col.getTypeInfo().getLength() : 0;
		}
		nStartRowOffset = getInputBufferIndex(); /* start of potential result set */
		nEndRowOffset = 0;
		if (!isServerSideCursor)
		{
			nTotalResultSetRows = -1; // not yet found
			nRowsetRow = ABS_BEFORE_FIRST; // IsAfterLast is false
			absRowsetPosition = ABS_BEFORE_FIRST;
			bHasRows = bFoundFirstRow;
		}
	}
	
	/**
	 * Clears the state of the previous execution and closes any open cursor before sending. For
	 * client-side statements, positive limits are wrapped around the text: SET TEXTSIZE and SET
	 * ROWCOUNT are added with cbufferInsertString, and resets to 2147483647 and 0 are appended, so
	 * the limits last only for this command. The first result is then read, and update counts
	 * collapse to the last one when lastUpdateCount is set.
	 */
	private boolean sendExecute(byte nTransmitType) throws SQLException
	{
		checkClosed();
		columns = null;
		bOutParamsGot = false;
		if (nCursorId != 0)
		{
			closeServerCursor();
		}
		colParam = null;
		resultSet = null;

		if (maxFieldSize > 0 && !isServerSideCursor)
		{
			cbufferInsertString("SET TEXTSIZE " + maxFieldSize + "\n");
			cbufferAppendString("\nSET TEXTSIZE " + MAX_TEXT_SIZE);
		}
		if (maxRows > 0 && !isServerSideCursor)
		{
			cbufferInsertString("SET ROWCOUNT " + maxRows + "\n");
			cbufferAppendString("\nSET ROWCOUNT 0");
		}

		sendCommand(nTransmitType, queryTimeout);

		boolean bRes = getNextResult(true);
		if (lastUpdateCount)
		{
			moveToLastUpdateCount();
		}
		return bRes;
	}
	
	private void addSplitter(SQLExpression expression) throws JSQLException
	{
		// Called after each statement stored in bulk mode. A statement with the same prefix as the
		// last one and no DEFAULT joins the open group. Otherwise, a bulk group that closes with
		// fewer than bulkMinSize statements becomes a joined batch: with bulkMinSize 3 and the
		// group starting at 4, a new prefix at index 6 gives 6-4 = 2, so that group is demoted.
		String currBulkStatementPrefix = expression.getPrefix();
		if(currBulkStatementPrefix.equals(bulkStatementPrefix) && !expression.isContainsDefault())
		{
			return;
		}
		else
		{
			bulkStatementPrefix = currBulkStatementPrefix;
		}

		int currentIndx = bulkStatementBuffer.size() - 1;
		int splittersSize = bulkStatementBufferSplitters.size();

		if(bulkStatementBufferSplittersIsBulk.get(splittersSize - 1) && (currentIndx - bulkStatementBufferSplitters.get(splittersSize - 1)) < bulkMinSize )
		{
			bulkStatementBufferSplittersIsBulk.set(splittersSize - 1, false);
		}

		// An INSERT without DEFAULT opens a bulk group. When the last two groups are both batch
		// groups, the last splitter is instead moved to this statement and marked bulk, so the two
		// batch groups merge into one that ends here. Other statements open a batch group only
		// after a bulk group; otherwise they join the open batch group.
		if(expression.isInsert() && !expression.isContainsDefault())
		{
			if(!bulkStatementBufferSplittersIsBulk.get(splittersSize - 1))
			{
				if(splittersSize - 2 < 0)
				{
					throw new JSQLException("Impossible situation", this);
				}
				
				if(!bulkStatementBufferSplittersIsBulk.get(splittersSize - 2))
				{
					bulkStatementBufferSplitters.set(splittersSize - 1, currentIndx);
					bulkStatementBufferSplittersIsBulk.set(splittersSize - 1, true);
					return;
				}
			}

			bulkStatementBufferSplitters.add(currentIndx);
			bulkStatementBufferSplittersIsBulk.add(true);
 		} else {
			if(bulkStatementBufferSplittersIsBulk.get(splittersSize - 1))
			{
				bulkStatementBufferSplitters.add(currentIndx);
				bulkStatementBufferSplittersIsBulk.add(false);
			}
 		}
	}
	
	private int[] processBulk(List<String> bulkStatementBuffer, int batchSize) throws SQLException
	{
		// An empty slice clears the batch and returns no counts. Otherwise InsertExpressionList
		// builds the bulk data for the slice, and any failure, including a NULL for a non-nullable
		// column, is turned into a BatchUpdateException.
		if(bulkStatementBuffer.isEmpty())
		{
			clearBatch();
			return new int[]{};

		}
		
		try
		{
			InsertExpressionList expressionList = new InsertExpressionList(bulkStatementBuffer, this, batchSize);
			return produceBulk(expressionList);
		}catch (Exception e)
		{
			throw new BatchUpdateException(e);
		}
	}
	
	private void sendRowColumnData(Ceil ceil) throws Exception
	{
		// Writes one value in the row format of its column type. A NULL for a non-nullable column
		// is refused before anything is written for it. Nullable variable-length types write 0 or
		// -1 as the length for null, while types 48, 50, 52, 56, 58, 59, 60, 61, 62, 122 and 127
		// write the value with no null check.
		if ((ceil.getColParameter().isNull()) && (!ceil.getColumnData().isNullable()))
		{
			throw new IllegalStateException(String.format("Cannot insert the value NULL into column '%s'; column does not allow nulls.", ceil.getColumnData().getColName()));
		}
		
		switch (ceil.getColumnData().getTypeInfo().getType())
		{
			case 34:
			case 165:
			case 240:
				// Type 34 and chunked binary columns are streamed; the other binary types send a
				// 2-byte length followed by the bytes, with -1 for null.
				if (ceil.getColumnData().getTypeInfo().getType() != 34 && !ceil.getColumnData().getTypeInfo().isPartLenType())
				{
					// short length prefixed binary
					if (ceil.getColParameter().isNull())
					{
						bufferAppendShort((short) -1);
					}
					else
					{
						byte[] bytes = ceil.getColParameter().getValue().toByteArray();
						bufferAppendShort((short)bytes.length);
						bufferAppendByteArray(bytes);
					}
					break;
				}
				bufferAppendBulkInputStream(ceil.getColParameter());
				break;

			case 35:
			case 167:
				if (ceil.getColumnData().getTypeInfo().getType() != 35 && !ceil.getColumnData().getTypeInfo().isPartLenType())
				{
					// short length prefixed single byte characters
					if (ceil.getColParameter().isNull())
					{
						bufferAppendShort((short) -1);
					}
					else
					{
						byte[] bytes = ceil.getColParameter().getValue().toStringBytes(getCharset(ceil.getColumnData().getTypeInfo()));
						bufferAppendShort((short)bytes.length);
						bufferAppendByteArray(bytes);
					}
					break;
				}
				bufferAppendBulkReader(ceil.getColParameter(), true, getCharset(ceil.getColumnData().getTypeInfo()));
				break;

			case 36:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					byte[] bytes = ceil.getColParameter().getValue().toUniqueidentifier();
					bufferAppendByte((byte) bytes.length);
					bufferAppendByteArray(bytes);
				}
				break;

			case 38:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					int n = ceil.getColumnData().getTypeInfo().getLength();
					bufferAppendByte((byte)n);
					switch( n )
					{
						case 1:
							bufferAppendByte(ceil.getColParameter().getValue().toByte());
							break;
						case 2:
							bufferAppendShort(ceil.getColParameter().getValue().toShort());
							break;
						case 4:
							bufferAppendInt(ceil.getColParameter().getValue().toInteger());
							break;
						case 8:
							bufferAppendLong(ceil.getColParameter().getValue().toLong());
							break;
						default:
							break;
					}
				}
				break;

			case 40:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				// Each temporal value is led by its byte length: 3 for a date, 5 for a time, 8 for
				// a time followed by a date, and 10 when a 2-byte offset follows those.
				bufferAppendByte((byte)3);
				bufferAppendDate(ceil.getColParameter().getValue().toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsDate());
				break;

			case 41:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				bufferAppendByte((byte)5);
				bufferAppendTime(ceil.getColParameter().getValue().toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsTime());
				break;

			case 42:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					DateAndTime dateAndTime = ceil.getColParameter().getValue().toDateAndTime(connection.useTimeAsSQLDateTime());
					bufferAppendByte((byte) 8);
					bufferAppendTime(dateAndTime.toTdsTime());
					bufferAppendDate(dateAndTime.toTdsDate());
				}
				break;

			case 43:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					DateTimeOffset dateTimeOffset = ceil.getColParameter().getValue().toDateTimeOffset(connection.useTimeAsSQLDateTime());
					bufferAppendByte((byte) 10);
					bufferAppendTime(dateTimeOffset.getDateAndTime().toTdsTime());
					bufferAppendDate(dateTimeOffset.getDateAndTime().toTdsDate());
					bufferAppendShort(dateTimeOffset.getOffset());
				}
				break;

			case 48:
				bufferAppendByte(ceil.getColParameter().getValue().toByte());
				break;

			case 50:
				bufferAppendByte((byte)(ceil.getColParameter().getValue().toBoolean()?1:0));
				break;

			case 52:
				bufferAppendShort(ceil.getColParameter().getValue().toShort());
				break;

			case 56:
				bufferAppendInt(ceil.getColParameter().getValue().toInteger());
				break;

			case 58:
				{
					short[] dateTime = ceil.getColParameter().getValue().toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsSmallDateTime();
					bufferAppendShort(dateTime[0]);
					bufferAppendShort(dateTime[1]);
				}
				break;

			case 59:
				bufferAppendInt(Float.floatToIntBits(ceil.getColParameter().getValue().toFloat()));
				break;

			case 60:
				// Money is rounded half-up to 4 places and scaled by 10000, so 12.34567 becomes
				// 12.3457 and then 123457, sent as a long; small money goes out as an int in the
				// same way.
				bufferAppendMoney(ceil.getColParameter().getValue().toMoney().setScale(4, RoundingMode.HALF_UP)
						.multiply(new BigDecimal("10000")).longValue());
				break;

			case 61:
				{
					int[] dateTime = ceil.getColParameter().getValue().toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsDateTime();
					bufferAppendInt(dateTime[0]);
					bufferAppendInt(dateTime[1]);
				}
				break;

			case 62:
				bufferAppendLong(Double.doubleToLongBits(ceil.getColParameter().getValue().toDouble()));
				break;

			case 98:
				break;

			case 99:
			case 231:
			case 241:
				// Type 99 and chunked columns are streamed; the other UTF-16 types send a 2-byte
				// byte count followed by UTF-16LE bytes, with -1 for null.
				if (ceil.getColumnData().getTypeInfo().getType() != 99 && !ceil.getColumnData().getTypeInfo().isPartLenType())
				{
					// short length prefixed UTF-16 characters
					if (ceil.getColParameter().isNull())
					{
						bufferAppendShort((short) -1);
					}
					else
					{
						byte[] bytes = ceil.getColParameter().getValue().toStringBytes(Charset.forName("UTF-16LE"));
						bufferAppendShort((short)bytes.length);
						bufferAppendByteArray(bytes);
					}
					break;
				}
				bufferAppendBulkReader(ceil.getColParameter(), false, getCharset(ceil.getColumnData().getTypeInfo()));
				break;

			case 104:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				bufferAppendByte((byte) 1);
				bufferAppendByte((byte)(ceil.getColParameter().getValue().toBoolean()?1:0));
				break;

			case 106:
			case 108:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0x00);
					break;
				}
				// The value is rounded half-up to the column scale, so 1.005 with scale 2 becomes
				// 1.01.
				bufferAppendBigDecimal(ceil.getColParameter().getValue().toBigDecimal()
						.setScale(ceil.getColumnData().getTypeInfo().getScale(), RoundingMode.HALF_UP));
				break;

			case 109:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0x00);
					break;
				}
				{
					int length=ceil.getColumnData().getTypeInfo().getLength();
					bufferAppendByte((byte)length);
					switch (length)
					{
						case 4:
							bufferAppendInt(Float.floatToIntBits(ceil.getColParameter().getValue().toFloat()));
							break;
						case 8:
							bufferAppendLong(Double.doubleToLongBits(ceil.getColParameter().getValue().toDouble()));
							break;
						default:
							break;
					}
				}
				break;

			case 110:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					int length = ceil.getColumnData().getTypeInfo().getLength();
					bufferAppendByte((byte)length);
					switch (length)
					{
						case 4:
							bufferAppendInt(ceil.getColParameter().getValue()
									.toSmallMoney().setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000")).intValue());
							break;
						case 8:
							bufferAppendMoney(ceil.getColParameter().getValue().toMoney()
									.setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000")).longValue());
							break;
						default:
							break;
					}
				}
				break;

			case 111:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendByte((byte) 0);
					break;
				}
				{
					int length=ceil.getColumnData().getTypeInfo().getLength();
					bufferAppendByte((byte)length);
					switch (length)
					{
						case 4:
							short[] dateTime = ceil.getColParameter().getValue()
									.toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsSmallDateTime();
							bufferAppendShort(dateTime[0]);
							bufferAppendShort(dateTime[1]);
							break;
						case 8:
							int[] dateTime1 = ceil.getColParameter().getValue()
									.toDateAndTime(connection.useTimeAsSQLDateTime()).toTdsDateTime();
							bufferAppendInt(dateTime1[0]);
							bufferAppendInt(dateTime1[1]);
							break;
						default:
							break;
					}
				}
				break;

			case 122:
				bufferAppendInt(ceil.getColParameter().getValue().toSmallMoney().setScale(4, RoundingMode.HALF_UP)
						.multiply(new BigDecimal("10000")).intValue());
				break;

			case 127:
				bufferAppendLong(ceil.getColParameter().getValue().toLong());
				break;

			case 173:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendShort((short) -1);
					break;
				}
				{
					byte[] bytes = ceil.getColParameter().getValue().toByteArray();
					bufferAppendShort((short)bytes.length);
					bufferAppendByteArray(bytes);
				}
				break;

			case 175:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendShort((short) -1);
					break;
				}
				{
					byte[] bytes = ceil.getColParameter().getValue().toStringBytes(getCharset(ceil.getColumnData().getTypeInfo()));
					bufferAppendShort((short)bytes.length);
					bufferAppendByteArray(bytes);
				}
				break;

			case 239:
				if (ceil.getColParameter().isNull())
				{
					bufferAppendShort((short) -1);
					break;
				}
				{
					byte[] bytes = ceil.getColParameter().getValue().toStringBytes(Charset.forName("UTF-16LE"));
					bufferAppendShort((short)bytes.length);
					bufferAppendByteArray(bytes);
				}
				break;

			default:
				throw new IllegalStateException(String.format("Unrecognized type '%s' for '%s' column", ceil.getColumnData().getTypeName(), ceil.getColumnData().getColName()));
		}
	}
	
	private int[] processBatch(StringBuffer batchStatementBuffer, int batchSize) throws SQLException
	{
		// Every slot starts as EXECUTE_FAILED. The joined text runs as one command, and doExecute
		// reads the first result. The loop then pairs statements with results in order: the first
		// valid statement takes the count already read, and each later one calls getNextResult.
		// Positions listed in invalidBatchStmts get no result of their own.
		int[] res = new int[batchSize];
		for (int i = 0; i < res.length; i++)
			res[i] = EXECUTE_FAILED;
		boolean bueCaught = false;
		BatchUpdateException bue = null;
		
		// Empty text with a non-zero count means only rejected statements were added.
		if (batchStatementBuffer.length() == 0 && batchSize > 0)
		{ /*- only selects were added */
			bue = new BatchUpdateException("SELECT not permitted in batch", res);
			clearBatch();
			throw bue;
		}
		if (batchStatementBuffer.length() == 0)
		{
			clearBatch();
			return new int[]{};
		}

		lastSqlExpression = new SQLExpression(batchStatementBuffer.toString());
		cbufferAppendString(batchStatementBuffer.toString());

		boolean firstStmtFailed = false;
		try
		{
			doExecute((byte) 1);
		}catch (JSQLException e)
		{
			// If the command fails outright, that failure becomes the pending exception and the
			// reply moves on one result; the first valid statement then keeps EXECUTE_FAILED.
			firstStmtFailed = true;
			bueCaught = true;
			bue = new BatchUpdateException(e.getMessage(), res);
			getNextResult(true);
		}
		
		boolean passedFirstValidStmt = false;
		for (int i=0; i < batchSize; i++)
		{
			try
			{
				if (invalidBatchStmts != null && invalidBatchStmts.containsKey(i))
				{
					if (!bueCaught)
					{
						bueCaught = true;
						bue = new BatchUpdateException("SELECT not permitted in batch", res);
					}
				}
				else if (!passedFirstValidStmt && !firstStmtFailed)
				{
					res[i] = updateCount;
					if (res[i] == -1)
					{
						res[i] = EXECUTE_FAILED;
					}
					passedFirstValidStmt = true;
				}
				else if (!passedFirstValidStmt)
				{
					passedFirstValidStmt = true;
				}
				else
				{
					getNextResult(true);
					res[i] = updateCount;
					if (res[i] == -1)
					{
						res[i] = EXECUTE_FAILED;
					}
				}
			}catch (SQLException exc)
			{
				// A failing statement is marked, only the first error is kept, and getNextResult
				// moves on so that later statements still get their counts.
				res[i] = Statement.EXECUTE_FAILED;
				if (!bueCaught)
				{
					bueCaught = true;
					bue = new BatchUpdateException(exc.toString(),exc.getSQLState(),exc.getErrorCode(),res);
				}
				getNextResult(true);
			}
		}
		if (bueCaught)
		{
			// The exception is rebuilt with the final counts array, so callers see every slot, and
			// the batch is cleared before the throw.
			bue = new BatchUpdateException(bue.toString(),bue.getSQLState(),bue.getErrorCode(),res);
			clearBatch();
			throw bue;
		}
		return res;
	}
	
	private void doPositionedFetch(int nType, int nRow, int nToFetch) throws SQLException
	{
		// Runs sp_cursorfetch on a separate callable statement, then takes over that statement's
		// reply as this statement's input so that findRow indexes the fetched rowset here. A known
		// row count caps the request: fetchSize 100 with 30 rows asks for 30.
		if (!isServerSideCursor)
		{
			throw new JSQLException("Not a server side cursor", this);
		}
		if (nCursorId == 0)
		{
			throw new JSQLException("Statement nas no cursor name FetchType:" + nType, this);
		}
		int nTotalRows = this.rowCount();
		if (nToFetch > nTotalRows && nTotalRows > 0)
		{
			nToFetch = nTotalRows;
		}
		JSQLCallableStatement s = (JSQLCallableStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}", resultSetType, resultSetConcurrency);
		s.setInt(1, nCursorId);
		s.setInt(2, nType);
		s.setInt(3, nRow);
		s.setInt(4, nToFetch);

		if (queryTimeout > 0)
		{
			s.setQueryTimeout(queryTimeout);
		}

		if (!s.execute())
		{
			throw new JSQLException("ServerSide cursor: sp_cursorfetch - did not return a result set", this);
		}
		setReceivedData( s.getInputData(), s.getInputBufferIndex(), s. getReceivedSize());
		nRowsetRow = ABS_BEFORE_FIRST; /*- before first ROW */
		initRowset(false);

		int nAbs;
		// A forward-only cursor does not ask for its position: the rowset is taken to start at row
		// 1 and the total stays unknown.
		if (appResultSetType == ResultSet.TYPE_FORWARD_ONLY)
		{
			nAbs = 1;
			nTotalResultSetRows = -1;
		}
		else
		{
			// fetch type 256 returns the current position and the row count
			s = (JSQLCallableStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
			s.setInt(1, nCursorId);
			s.setInt(2, 256);
			s.registerOutParameter(3, 4);
			s.registerOutParameter(4, 4);
			s.execute();
			nAbs = s.getInt(3);
			nTotalResultSetRows = s.getInt(4);
		}
		// Converts the server's 1-based position to a 0-based start, so 41 gives 40. A position
		// below 1 means there is no row: after-last for a non-negative requested row and
		// before-first otherwise.
		absRowsetPosition = nAbs >= 1 ? nAbs - 1 : nRow >= 0 ? ABS_AFTER_LAST : ABS_BEFORE_FIRST;
	}

	private static void validateResultSetType(int resultSetType) throws JSQLException
	{
		// Accepts the JDBC result set types, -1 for the client-side default, and the codes 2003,
		// 2004 and 1006 as given.
		if ((ResultSet.TYPE_FORWARD_ONLY != resultSetType)
				&& (ResultSet.TYPE_SCROLL_SENSITIVE != resultSetType)
				&& (ResultSet.TYPE_SCROLL_INSENSITIVE != resultSetType)
				&& (2003 != resultSetType)
				&& (2004 != resultSetType)
				&& (1006 != resultSetType)
				&& (ResultSet.TYPE_SCROLL_SENSITIVE != resultSetType)
				&& (ResultSet.TYPE_SCROLL_INSENSITIVE != resultSetType)
				&& (-1 != resultSetType))
		{
			throw new JSQLException("The cursor type: " + resultSetType + " is not supported.");
		}
	}
	
	private static void validateConcurrency(int resultSetConcurrency) throws JSQLException
	{
		// Accepts read-only, updatable, the codes 1009 and 1010, and -1 for the client-side
		// default.
		if ((ResultSet.CONCUR_READ_ONLY != resultSetConcurrency) && (ResultSet.CONCUR_UPDATABLE != resultSetConcurrency)
				&& (1009 != resultSetConcurrency) && (ResultSet.CONCUR_UPDATABLE != resultSetConcurrency)
				&& (1010 != resultSetConcurrency) && (-1 != resultSetConcurrency))
		{
			throw new JSQLException("The concurrency: " + resultSetConcurrency + " is not supported.");
		}
	}
	
	private static void validateResultSetTypeConcurrency(int resultSetType, int resultSetConcurrency) throws JSQLException
	{
		if ((-1 == resultSetType) && (-1 != resultSetConcurrency))
		{
			throw new JSQLException("Invalid cursor type value: " + resultSetType);
		}
		if ((-1 != resultSetType) && (-1 == resultSetConcurrency))
		{
			throw new JSQLException("Invalid concurrency value: " + resultSetConcurrency);
		}
		if ((ResultSet.CONCUR_READ_ONLY != resultSetConcurrency)
				&& ((2003 == resultSetType) || (ResultSet.TYPE_SCROLL_INSENSITIVE == resultSetType)))
		{
			throw new JSQLException("The cursor type/concurrency combination is not supported.");
		}
	}
	
	private int getResultSetScrollOpt()
	{
		// Maps the internal type to a scroll option, with fast-forward for forward-only read-only
		// cursors. A type not listed returns 0, which drops the parameterized bit as well.
		int scrollOpt = null == batchParameters ? 0 : SCROLLOPT_PARAMETERIZED_STMT;
		switch (resultSetType)
		{
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
			return scrollOpt | SCROLLOPT_STATIC;
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return scrollOpt | SCROLLOPT_KEYSET;
		case 1006:
			return scrollOpt | SCROLLOPT_DYNAMIC;
		case 2004:
			return scrollOpt | (ResultSet.CONCUR_READ_ONLY == resultSetConcurrency ? SCROLLOPT_FAST_FORWARD : SCROLLOPT_FORWARD_ONLY);
		default:
			return 0;
		}
	}
	
	private int getResultSetCCOpt()
	{
		// A concurrency not listed, including -1, returns 0.
		switch (resultSetConcurrency)
		{
		case ResultSet.CONCUR_READ_ONLY:
			return CCOPT_READ_ONLY | CCOPT_ALLOW_DIRECT;
		case ResultSet.CONCUR_UPDATABLE:
			return CCOPT_OPTIMISTIC_CC | CCOPT_ALLOW_DIRECT | CCOPT_UPDT_IN_PLACE;
		case 1009:
			return CCOPT_SCROLL_LOCKS | CCOPT_ALLOW_DIRECT | CCOPT_UPDT_IN_PLACE;
		case 1010:
			return CCOPT_OPTIMISTIC_CCVAL | CCOPT_ALLOW_DIRECT | CCOPT_UPDT_IN_PLACE;
		default:
			return 0;
		}
	}

	private Charset getCharset(TypeInfo typeInfo)
	{
		// The column's own charset wins; the statement charset set through setCharset is used when
		// the type info has none.
		Charset charset = typeInfo.getCharSet();

		if(charset!=null)
			return charset;
		else
			return this.charset;
	}
}
