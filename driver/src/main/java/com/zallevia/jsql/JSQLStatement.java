/*
 * Implements the JDBC Statement of a driver that speaks the TDS tabular protocol. It rewrites SQL
 * text (escape calls, boolean literals, JSQLLOB markers), sends it through the inherited IOBuffer
 * command buffer, and then walks the received token buffer. sendExecute hands off to
 * getNextResult, which reads column metadata through getColumns and prepares row indexing through
 * buildNextRowset and initRowset; findRow and indexRow then locate rows, and getRowsetField
 * decodes one field into the requested JDBC type. Scrollable statements instead open a server-side
 * cursor with sp_cursoropen and refill the buffer with sp_cursorfetch. Batches are sent as one
 * joined text, run one entry at a time, or split into bulk-load portions written as row tokens.
 * Cursor position lives in two shared fields: nRowsetRow (the row within the buffer) and
 * absRowsetPosition (the buffer's absolute offset, or a before-first or after-last sentinel).
 */
package com.zallevia.jsql;

import com.zallevia.jsql.bulk.Ceil;
import com.zallevia.jsql.bulk.InsertExpressionList;
import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.SqlVariantTypeInfo;
import com.zallevia.jsql.tokenstream.StreamColMetadata;
import com.zallevia.jsql.tokenstream.StreamDone;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.TdsByteBuffer;
import com.zallevia.jsql.tokenstream.TypeInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class JSQLStatement extends IOBuffer implements Statement {
    /**
     * Sentinel values for absRowsetPosition. Both are negative, so every test of absRowsetPosition
     * < 0 reads them as "not on a fetched block".
     */
    public static final int ABS_BEFORE_FIRST   = -99;
    public static final int ABS_AFTER_LAST     = -98;
    /**
     * Matches the -1 that the constructor accepts for "type or concurrency not specified".
     */
    public static final int STMT_RSTYPE_NULL   = -1;

    protected static final char LEFT_CURLY_BRACKET = '{';
    protected static final char RIGHT_CURLY_BRACKET = '}';

    protected static final long MAX_TEXT_SIZE = 2147483647L;   // just as big as we can get
    /**
     * Value of nRowsetRow when there is no current row; validateColumnIndex refuses to read fields
     * while it holds.
     */
    protected static final int ROW_NOT_DEFINED = -99;
    /**
     * Fetch kinds handed unchanged to sp_cursorfetch as its second argument, through setPosition
     * and doPositionedFetch.
     */
    protected static final int FETCH_FIRST     = 1;
    protected static final int FETCH_NEXT      = 2;
    protected static final int FETCH_PREVIOUS  = 4;
    protected static final int FETCH_LAST      = 8;
    protected static final int FETCH_ABSOLUTE  = 16;
    protected static final int FETCH_RELATIVE  = 32;

    /**
     * getNextResult uses these to decide which done tokens end a result: plain statements wait for
     * DONE only, the other kinds also wait for DONEINPROC, and called procedures also wait for
     * DONEPROC.
     */
    protected static final int STMT_TYPE_STMT         = 0;
    protected static final int STMT_TYPE_PREPARED     = 1;
    protected static final int STMT_TYPE_CALLEDPROC   = 2;

    /**
     * Text that replaceMarkerWithNull puts in place of each unquoted '?' before a metadata-only
     * run.
     */
    static final String NULL = "null";
    /**
     * Counter behind nID; the full constructor takes its current value and then increments it.
     */
    static int nLastID;
    private static final int ROWSET_INDEX_INCR = 4096;

    /**
     * The SQL text of the last query submitted through execute() or executeQuery().
     */
    public String userSQL ;

    public int               nRSConcur;                 // Read-Only/Updatable
    public int               nRSType;                   // Forward-only/scroll-sensitive/scroll-insensitive
    public boolean           isServerSideCursor;        // Server Side Cursor support
    /**
     * Set by initRowset for client-side results, from whether buildNextRowset met a ROW or NBCROW
     * token.
     */
    public boolean           bHasRows;                  // Result set has rows
    public int               nStatementType;
    /**
     * Column metadata of the current result. Row indexing reads its length, and updateLOBMetaData
     * may retype entries in place.
     */
    public ColumnData[]      columns;
    public PreparedStatementHandle prepHandle;
    /**
     * Set by getRowsetField: true after a NULL field was read, false after any other read.
     */
    public boolean           bWasNull;
    public boolean           bRequestedGeneratedKeys;
    /**
     * Per-column index of the current row, filled by indexRow: data length, byte offset into
     * binDataBuffer, and null flag. getRowsetField reads all three.
     */
    public int[]             nFieldLen;
    public int[]             nFieldOffset;
    public boolean[]         nFieldNull;
    /**
     * Calendar passed to each DateAndTime conversion in getRowsetField.
     */
    public Calendar          cal;
    /**
     * Non-iterative, non-bulk batch text: valid statements joined with " ; " and sent as one
     * command by processBatch.
     */
    public StringBuffer      batchStatementBuffer;      // Holds the multiple statements in batch commands

    /**
     * Six reusable token-request slots. Each caller sets the types of the first n slots and passes
     * n to processPackets. Copies made by copyResultSetState share this same array.
     */
    protected PacketRequestor[] packetRequestor;

    protected Parameter[]      inOutParam;                // Inout parameter holders

    /**
     * Per-column values for cursor inserts and updates. getColumn creates it lazily,
     * clearColumnsValues marks every slot unset, and sendExecute and close drop it.
     */
    protected Parameter[]      colParam;                  // Columns for CursorInsert/Update

    protected JSQLConnection      connection;
    /**
     * Seconds passed to sendCommand and to the sp_cursorfetch call; 0 is what setRowCount and
     * setTextSize pass as well.
     */
    protected int               queryTimeout;
    protected ResultSet         resultSet;
    protected Charset charset;
    /**
     * Rows affected by the current result, or -1 when the current result is a result set or no
     * results remain.
     */
    protected int               updateCount;
    /**
     * A value of 0 means no limit: only values above zero make sendExecute or cursorOpen emit SET
     * TEXTSIZE and SET ROWCOUNT.
     */
    protected int               maxFieldSize;
    protected int               maxRows;
    protected int               nCursorId;                 // zero when no cursor is open
    protected int               nTotalResultSetRows;       // negative if we don't know yet
    /**
     * Zero-based absolute row of the first row in the fetched buffer, or ABS_BEFORE_FIRST /
     * ABS_AFTER_LAST. Client-side results keep it at 0 while on a row, because the whole result is
     * in one buffer.
     */
    protected int               absRowsetPosition;
    /**
     * Zero-based index of the current row within the buffer, or ROW_NOT_DEFINED.
     */
    protected int               nRowsetRow;
    /**
     * Rows requested per sp_cursorfetch. relative also uses it to choose between a FETCH_NEXT and
     * a FETCH_ABSOLUTE.
     */
    protected int               fetchSize;
    protected boolean           bOutParamsGot;

    /**
     * Column and table name of one LOB column, keyed by column position in the map that
     * translateTextPtr(String, HashMap, int) reads.
     */
    private class ColumnTablePair{
        private String columnName;
        private String tableName;
        public ColumnTablePair(String clmnName, String tblName){
            columnName = clmnName;
            tableName = tblName;
        }
        public String getColumn(){ return columnName; }
        public String getTable(){ return tableName; }
    }

    protected int               nFetchDirection = ResultSet.FETCH_FORWARD;
    protected boolean           bIsClosed;

    /**
     * Passed to the RPC and bulk writers for single-byte character data.
     */
    protected boolean asciiPreparedParameters;
    /**
     * When set, executeQuery and executeUpdate run translateBooleanLiteral first.
     */
    protected boolean booleanLiterals;
    /**
     * When set, processLOBSyntax runs the query once with fmtonly to learn column types before the
     * real execution.
     */
    protected boolean preExecuteMetaData;
    /**
     * Selects executeBatchIterative, which runs each entry separately, over the joined-text and
     * bulk paths.
     */
    protected boolean iterativeBatching;
    /**
     * Chosen through setUseBulkLoad. It routes addBatch into the bulk buffers, which executeBatch
     * splits into bulk and plain portions.
     */
    protected boolean useBulkLoad = false;

    /**
     * Set by translateSQLSyntax and translateTextPtr when the query holds a JSQLLOB marker, and
     * reset by initializeQuery.
     */
    protected boolean isJSQLLOBUsed;

    /**
     * An array containing column type information about columns containing JSQLLOB Types.
     * It is only assigned when the JSQLLOB syntax is present in the query (see processLOBSyntax()).
     */
    protected ColumnData jsqlLobClmns[];

    /**
     * An array containing column type information which has been collected during execution of the
     * execute() method while having the preExecuteMetaData flag set to true.
     */
    protected ColumnData preExecClmns[];

    protected int bulkMaxSize;
    /**
     * Iterative-mode entries: SQL strings for plain statements, or Parameter arrays that
     * executeBatchIterative installs as inOutParam for prepared and callable statements.
     */
    protected List batchParameters;
    /**
     * Batch position mapped to SQL for every added statement that is neither INSERT nor UPDATE.
     * executeBatch refuses the whole batch while this map is not empty.
     */
    protected Map invalidBatchStmts;

    // Connection pool properties
    protected boolean poolable = false;
    /**
     * Set by closeOnCompletion; resultSetClosedCallBack only acts when it is true.
     */
    protected boolean bIsClosedOnCompletion = false;

    /**
     * When true, getNextResult does not stop at DONE tokens, so only column metadata ends the
     * search; doExecuteQuery sets it.
     */
    boolean bOnlyResultSets;
    boolean escapeProcessing;
    int nID;
    /**
     * Number of result sets kept open through getMoreResults(KEEP_CURRENT_RESULT). Child copies
     * decrement it from their close callback.
     */
    int dRsCount = 0;

    // The BLOB/CLOB handle is always 33 bytes long
    private final int LOB_HANDLE_LENGTH = 33;

    // Meta data of result sets
    private ResultSetMetaData metaResults;
    /**
     * Filled by initRowset from column metadata: the fixed data length of each column (0 when a
     * length prefix is read), and the size in bytes of that prefix.
     */
    private int[]             nIndexColLen;
    private int[]             nIndexColLenSize;
    /**
     * Byte range in binDataBuffer of the row last indexed. Once findRow succeeds, nStartRowOffset
     * already points past the current row, at the next one.
     */
    private int               nStartRowOffset;
    private int               nEndRowOffset;
    /**
     * Rows that findRow walked over on its last call. relative uses it to finish a move in the
     * next fetched block.
     */
    private int               nSkippedRows;
    private ResultSet         autoGeneratedKeys;

    // Server side statements
    private String sCursorCommand;
    private String sCursorTable;

    // states for result set
    private JSQLStatement nextResultSetParentStmt;
    /**
     * For a copy, the statement whose dRsCount counts it; null for a statement the user created.
     */
    private JSQLStatement parentStmt = null;
    /**
     * When true, sendExecute and getMoreResults skip forward to the last update count of the run.
     */
    private boolean lastUpdateCount;
    /**
     * Count of statements added in non-iterative mode, the invalid ones included; batch positions
     * and result array sizes derive from it.
     */
    private int batchSize = 0;
    /**
     * Bulk mode: the statements, the start indexes of each portion, and a parallel flag telling
     * whether that portion goes through bulk load or through processBatch.
     */
    private List<String> bulkStatementBuffer;
    private List<Integer> bulkStatementBufferSplitters;
    private List<Boolean> bulkStatementBufferSplittersIsBulk;
    /**
     * Normalized INSERT target of the current portion, as computed by getPrefix; a statement with
     * a different prefix starts a new portion.
     */
    private String bulkStatementPrefix = null;
    /**
     * Fewest statements a portion needs to stay on the bulk path. setBulkMinSize must be called
     * before the first bulk addBatch, because the placeholder splitter is computed from it.
     */
    private int bulkMinSize;

    /**
     * Creates an empty JSQL statement object.
     */
    public JSQLStatement() {
        // Used by copyResultSetState; the copy takes its buffer, connection and row state from the
        // parent, so a minimal buffer size is enough here.
        super(1, false);
        nStatementType = STMT_TYPE_STMT;
        isServerSideCursor = false;
    }

    /**
     * Constructs a JSQLStatement object for the given connection.
     *
     * @param con Parent connection
     * @param comms The DBComms object to use
     * @param nType result set type, -1 if not specified
     * @param nConcur result set concurrency, -1 if not specified
     */
    public JSQLStatement(JSQLConnection con, DBComms comms, int nType, int nConcur, Charset charset, boolean lastUpdateCount,
                         boolean booleanLiterals, boolean preExecuteMetaData, boolean iterativeBatching, int tdsVersion)
                         throws JSQLException {
        // Sizes the inherited buffer to the communication packet size.
        super(comms.packetSize(), con.isLogging());
        nID = nLastID++;
        connection = con;
        dbCom = comms;
        nRSType = nType;
        nRSConcur = nConcur;
        fetchSize = 100;
        bWasNull = false;
        bIsClosed = false;
        this.charset = charset;
        this.tdsVersion = tdsVersion;
        this.lastUpdateCount = lastUpdateCount;
        this.booleanLiterals = booleanLiterals;
        this.preExecuteMetaData = preExecuteMetaData;
        this.iterativeBatching = iterativeBatching;

        // Six slots cover the largest request set, which is buildNextRowset with five types.
        int nTypes = 6;
        packetRequestor = new PacketRequestor[nTypes];

        for (int i = 0; i < nTypes; i++)
            packetRequestor[i] = new PacketRequestor();


        invalidBatchStmts = new HashMap();

        isServerSideCursor = false;
        // A server-side cursor is used only when both type and concurrency were given; callable
        // statements stay on client-side results even then.
        if((nRSType != -1) && (nRSConcur != -1) && !(this instanceof JSQLCallableStatement)){
            isServerSideCursor = true;
        }

    }

    /**
     * Replaces all occurrences of a character in a String by another String.
     * The original String is not modified.
     * @param str -
     *            the original String which contains the character to be
     *            replaced.
     * @param marker -
     *            the character to be replaced in the string.
     * @param replaceStr -
     *            the String object to use during the replacement.
     * @return a String with the occurrences of the character replaced by that String.
     */
    protected static String replaceParameterWithString(String str, char marker, String replaceStr) {
        // Rescans from the start after each replacement, until no marker is left. Example: ("a=?
        // and b=?", '?', "null") gives "a=null and b=null".
        int index = 0;

        while(((index = str.indexOf(""+marker)) >= 0)) {
            str = str.substring(0,index) + replaceStr + str.substring(index+1,str.length());
        }
        return str;
    }

   // Replaces the parameter markers that are outside quoted literals with null
   protected static String replaceMarkerWithNull(String sql){
        // Without quotes, every '?' is a marker. Otherwise the tokenizer returns each quote as its
        // own token, and a flag flips on each one, so that only text outside literals is
        // rewritten. A doubled quote inside a literal flips twice, so 'it''s ?' keeps its '?'.
        if(sql.indexOf("'") < 0) {
            return replaceParameterWithString(sql,'?', NULL);
        } else {
            StringTokenizer st = new StringTokenizer(sql,"'",true);
            boolean outsideQuotes = true;
            String retSql = "";
            StringBuilder retSqlSB = new StringBuilder();
            while(st.hasMoreTokens()) {
                String str = st.nextToken();
                if(str.equals("'")) {
                    retSqlSB.append("'");
                    outsideQuotes = !outsideQuotes;
                } else {
                    if(outsideQuotes) {
                        retSqlSB.append(replaceParameterWithString(str,'?',NULL));
                    } else {
                        retSqlSB.append(str);
                    }
                }
            }
            return retSqlSB.toString();
        }
   }

    // true if the statement ends with UPDATE (as in "FOR UPDATE")
    protected static final boolean isForUpdate(String sql) throws JSQLException {
        // Matches only a trailing " UPDATE" or " update" after trimming; mixed case such as "
        // Update" does not match.
        if(sql == null) {
            return false;
        }

        String sqlNew = sql.trim();

        boolean found = sqlNew.endsWith(" UPDATE");
        if (found)
            return true;

        found = sqlNew.endsWith(" update");
        return found;
    }

    // this function returns true if token has the same number of '(' and ')'
    // otherwise, it returns false
    private static boolean checkBalancedParenthesis(String token){
        // Counts the two parenthesis kinds without checking their order. "f(a, b)" is balanced;
        // "f(a" is not.
        int oidx = -1;
        int cidx = -1;
        int openP = 0;
        int closeP = 0;
        while((oidx = token.indexOf("(",oidx+1))!=-1){
            openP++;
        }

        while((cidx = token.indexOf(")",cidx+1))!=-1){
            closeP++;
        }

        if(openP == closeP)
            return true;

        return false;
    }

    private static void swapBytes(byte[] bytes, int pos1, int pos2) {
        byte t = bytes[pos1];
        bytes[pos1] = bytes[pos2];
        bytes[pos2] = t;
    }

    // interface java.sql.Statement:
    @Override
    public void close() throws JSQLException {
        // Closes any open server cursor first, while the connection is still usable, then drops
        // the result references and marks the statement closed. The result set object itself is
        // only dereferenced here.
        if (nCursorId > 0) closeServerCursor();
        metaResults = null;
        resultSet = null;
        columns = null;
        bIsClosed = true;
        inOutParam = null;
        colParam = null;
    }


    /**
     * Executes a query and returns its result set.
     *
     * @param sql the query to process.
     * @return the result of the query in the form of a JSQL ResultSet object
     */
    @Override
    final public ResultSet executeQuery(String sql) throws JSQLException {
        // Rewrites come in a fixed order: boolean literals, escape syntax, then a LOB-state reset
        // by initializeQuery, which must come before processLOBSyntax sets that state again.
        // userSQL keeps the rewritten text.
        CheckClosed();

        if(booleanLiterals){
            sql = translateBooleanLiteral(sql);
        }
        sql = EscapeSyntaxProcessor.processEscapeSyntax(sql);
        initializeQuery();
        sql = processLOBSyntax(sql);
        userSQL = sql;
        // Scrollable statements open a server cursor instead of sending the text.
        // updateLOBMetaData then patches the cursor's columns just as it does for the direct path.
        if(isServerSideCursor){
            cursorOpen(sql);
            updateLOBMetaData();
            return resultSet;
        }
        cbufferAppendString(sql);

        // doExecuteQuery reports an error when no result set arrives, and the metadata patch runs
        // only after the columns are known.
        ResultSet retRS = doExecuteQuery(DBComms.PKT_QUERY);
        updateLOBMetaData();
        return retRS;
    }

    /**
     * Executes an update statement.
     *
     * @param sql the statement to process.
     * @return the update count
     */
    @Override
    final public int executeUpdate(String sql) throws JSQLException
    {
        // Applies no escape or LOB processing. A null text appends nothing, so doExecuteUpdate
        // sends whatever the command buffer already holds.
        CheckClosed();

        if (booleanLiterals)
        {
            sql = translateBooleanLiteral(sql);
        }

        if (sql != null)
            cbufferAppendString(sql);
        return doExecuteUpdate(DBComms.PKT_QUERY);
    }

    /**
     * Executes any statement.
     *
     * @param sql the statement to process.
     * @return true if the first result is a result set
     */
    @Override
    final public boolean execute(String sql) throws JSQLException {
        // Only text containing a '{' goes through processEscapeSyntax, which rewrites a leading
        // call escape. SELECTs on a scrollable statement go through executeQuery, so that a cursor
        // is opened and true is returned.
        CheckClosed();

        if (sql.indexOf(LEFT_CURLY_BRACKET) >= 0) {
            sql = processEscapeSyntax(sql);
        }

        userSQL = sql;

        if(isServerSideCursor && isSelect(sql)){
            executeQuery(sql);
            return true;
        }
        cbufferAppendString(sql);

        return doExecute(DBComms.PKT_QUERY);
    }

    // override this if necessary
    protected void CheckClosed() throws JSQLException
    {
        // Checks both the statement and its connection; every execute path calls this before
        // touching the buffer.
        if (bIsClosed)
            JSQLException.makeFromDriverError(connection, this, "Execute.Statement is closed", null, false);

        if (connection.isClosed())
            JSQLException.makeFromDriverError(connection, this, "Execute.Connection is closed", null, false);
    }

    protected int getStartRowOffset() {
        return nStartRowOffset;
    }

    /**
     * Returns the current result set, or the one reached through getMoreResults(KEEP_CURRENT_RESULT).
     */
    @Override
    final public ResultSet getResultSet() throws JSQLException
    {
        // After getMoreResults(KEEP_CURRENT_RESULT), the newest result lives in the copy, while
        // this statement still holds the older one.
        if(nextResultSetParentStmt == null)
            return resultSet;
        else
            return nextResultSetParentStmt.resultSet;
    }

    /**
     * getUpdateCount() method.
     *
     * @return an int indicating the number of rows/records that were affected by a given query.
     */
    @Override
    final public int getUpdateCount() throws JSQLException {
        return updateCount;
    }

    @Override
    final public int getMaxFieldSize() throws JSQLException {
        return maxFieldSize;
    }

    @Override
    final public void setMaxFieldSize(int max) throws JSQLException {
        // Zero disables the limit. Positive values become SET TEXTSIZE around the next command, or
        // before the cursor is opened.
        if (max < 0)
            JSQLException.makeFromDriverError(connection, this, "Invalid size:"+max, null, true);

        maxFieldSize = max;
    }

    @Override
    final public int getMaxRows() throws JSQLException {
        return maxRows;
    }

    @Override
    final public void setMaxRows(int max) throws JSQLException {
        // Zero disables the limit. Positive values become SET ROWCOUNT around the next command, or
        // before the cursor is opened.
        if (max < 0) {
            JSQLException.makeFromDriverError(connection, this, "Invalid rowcount:"+max, null, true);
        }
        maxRows = max;
    }

    @Override
    final public void setEscapeProcessing(boolean enable) throws JSQLException {
        escapeProcessing = enable;
    }

    @Override
    final public int getQueryTimeout() throws JSQLException {
        return queryTimeout;
    }

    @Override
    final public void setQueryTimeout(int seconds) throws JSQLException {
        // Zero means no timeout. The value is handed to sendCommand and to the cursor calls.
        if (seconds < 0) {
            JSQLException.makeFromDriverError(connection, this, "Invalid value:"+seconds, null, true);
        }
        queryTimeout = seconds;
    }

    /**
     * Cancels processing of this statement on the server.
     */
    @Override
    final public void cancel() throws JSQLException
    {
        // Sends a cancel packet with no payload over the shared communication channel.
        dbCom.transmit(DBComms.PKT_CANCEL_REQ, this, 0, 0, false);
    }

    @Override
    final public SQLWarning getWarnings() throws JSQLException
    {
        // Returns only the first collected warning. buildNextRowset clears the list before each
        // rowset.
        if (sqlWarnings == null)
            return null;

        return (SQLWarning) sqlWarnings.elementAt(0);
    }

    @Override
    final public void clearWarnings() throws JSQLException
    {
        sqlWarnings = null;
    }

    @Override
    final public void setCursorName(String name) throws JSQLException
    {
        // A null name is accepted silently; any real name is reported as not supported.
        if (name == null) return;

        NotImplemented();
    }

    /**
     * getMoreResults()
     * this method calls getNextResult() and returns a boolean indicating if more
     * results exist.
     */
    @Override
    final public boolean getMoreResults() throws JSQLException {
        // When the receive buffer is exhausted, no further result is read and the update count
        // becomes -1.
        if (pastEndBuffer())
        {
            updateCount = -1;
            return false;
        }

        // getNextResult first skips the rows of the current result set, then reads the next count
        // or result set.
        boolean bRes = getNextResult();
        if(lastUpdateCount){
            moveToLastUpdateCount();
        }
        return bRes;
    }

    @Override
    final public int getFetchDirection() throws JSQLException {
        // Always FETCH_UNKNOWN; setFetchDirection only validates its argument and stores nothing.
        return ResultSet.FETCH_UNKNOWN;
    }

    @Override
    final public void setFetchDirection(int nDir) throws JSQLException
    {
        if ((nDir != ResultSet.FETCH_FORWARD) && (nDir != ResultSet.FETCH_REVERSE) && (nDir != ResultSet.FETCH_UNKNOWN))
            JSQLException.makeFromDriverError(connection, this, "Invalid fetch direction:" + nDir, null, false);
    }

    @Override
    final public int getFetchSize() throws JSQLException
    {
        return fetchSize;
    }

    @Override
    final public void setFetchSize(int rows) throws JSQLException
    {
        // Negative sizes are reported; 0 keeps the current size, which starts at 100.
        if (rows < 0)   // cannot be negative
            JSQLException.makeFromDriverError(connection, this, "Fetch size cannot be negative", null, false);

        if (rows > 0)   // zero means we keep it to current value
            fetchSize = rows;
    }

    @Override
    final public int getResultSetConcurrency() throws JSQLException
    {
        // -1 means not specified when the statement was built, which behaves as read-only.
        if (nRSConcur == -1)
            return ResultSet.CONCUR_READ_ONLY;

        return nRSConcur;
    }

    @Override
    final public int getResultSetType() throws JSQLException
    {
        // -1 means not specified, which behaves as forward-only.
        if (nRSType == -1)
            return ResultSet.TYPE_FORWARD_ONLY;

        return nRSType;
    }

    // The batch methods addBatch, executeBatch and clearBatch
    // modify the batch buffers, so they are synchronized.
    @Override
    final public synchronized void addBatch(String sql) throws JSQLException {

        // Iterative mode stores the text as is, with no INSERT/UPDATE check; executeBatchIterative
        // refuses result sets only when it runs them.
        if(iterativeBatching){
            if (batchParameters == null) {
                batchParameters = Collections.synchronizedList(new ArrayList(1024));
            }
            batchParameters.add(sql);
        }
        else{

            // Any statement that is not INSERT or UPDATE, a DELETE included, is recorded under its
            // batch position and takes a slot in batchSize, so that executeBatch can reject the
            // batch.
            if(!isInsert(sql) && !isUpdate(sql)){
                invalidBatchStmts.put(batchSize, sql);
                batchSize++;
            }
            else{
                if (!useBulkLoad) {
                    if (batchStatementBuffer == null) {
                        batchStatementBuffer = new StringBuffer(256*1024);
                    }
                    // Check whether this is the first statement in the batch buffer
                    // or the (n+1)-th...
                    if (batchStatementBuffer.length() == 0) {
                        batchStatementBuffer.append(sql);
                    } else {
                        batchStatementBuffer.append(" ; ").append(sql);
                    }
                    batchSize++;
                }
                else{
                    // The first bulk statement seeds a placeholder splitter at -bulkMinSize - 1,
                    // marked bulk. For that first statement, addSplitter's size test sees a gap of
                    // bulkMinSize + 1, so the placeholder is never demoted. executeBatch removes
                    // it.
                    if (bulkStatementBuffer == null){
                        bulkStatementBuffer = Collections.synchronizedList(new ArrayList(1024));
                        bulkStatementBufferSplitters = Collections.synchronizedList(new ArrayList());
                        bulkStatementBufferSplittersIsBulk = Collections.synchronizedList(new ArrayList());
                        bulkStatementPrefix = null;
                        bulkStatementBufferSplitters.add(-bulkMinSize - 1);
                        bulkStatementBufferSplittersIsBulk.add(true);
                    }

                    // The statement is added before addSplitter, which takes size - 1 as this
                    // statement's index.
                    bulkStatementBuffer.add(sql);
                    addSplitter(sql);
                    batchSize++;
                }
            }

        }
    }

    @Override
    public void clearBatch() throws JSQLException {
        if(iterativeBatching){
            batchParameters = null;
        }
        else{
            batchStatementBuffer = null;
            batchSize = 0;
            bulkStatementBuffer = null;
            bulkStatementBufferSplitters = null;
            bulkStatementBufferSplittersIsBulk = null;
            bulkStatementPrefix = null;
            invalidBatchStmts = new HashMap();
        }
    }

    @Override
    public synchronized int[] executeBatch() throws SQLException {
        // Invalid statements fail the whole batch before anything is sent, with an unchecked
        // exception that lists each offending text.
        CheckClosed();

        if (invalidBatchStmts.size() != 0) {
            StringBuilder sb = new StringBuilder("Statements that produce result sets are not allowed "
                    + "in batch commands: ");
            for (Iterator it = invalidBatchStmts.values().iterator(); it.hasNext();) {
                sb.append("'").append(it.next()).append("'").append(it.hasNext() ? "," : "");
            }
            throw new RuntimeException(sb.toString());
        }

        try {
            if(iterativeBatching){
                return executeBatchIterative();
            }
            else {
                // A null joined buffer means no valid statement was added, and the invalid case
                // has already thrown, so the result is empty.
                if (!useBulkLoad) {
                    if (batchStatementBuffer == null) {
                        clearBatch();
                        return new int[0];
                    }
                    int[] nRes = processBatch(batchStatementBuffer, batchSize);
                    clearBatch();
                    return nRes;
                } else {
                    if (bulkStatementBuffer == null) {
                        clearBatch();
                        return new int[0];
                    }
                    // close the last portion at the end of the buffer
                    bulkStatementBufferSplitters.add(bulkStatementBuffer.size());
                    bulkStatementBufferSplittersIsBulk.add(true);
                    // remove the initial placeholder splitter
                    bulkStatementBufferSplitters.remove(0);
                    bulkStatementBufferSplittersIsBulk.remove(0);

                    if (ControlSwitches.bulkLoadDebug) {
                        StringBuilder logMessageBuilder = new StringBuilder("\"executeBatch\" method invoked. Queries to be processed:\n");
                        for (String statement : bulkStatementBuffer) {
                            logMessageBuilder.append(" - ").append(statement).append("\n");
                        }
                        Util.log(logMessageBuilder.toString());
                    }

                    int[] nRes = new int[batchSize];
                    int resSize = 0;

                    // The last splitter only closes a range; its own flag is never read.
                    for (int i = 0; i < bulkStatementBufferSplitters.size() - 1; i++) {
                        Integer currIndex = bulkStatementBufferSplitters.get(i);
                        Integer nextIndex = bulkStatementBufferSplitters.get(i + 1);
                        if (bulkStatementBufferSplittersIsBulk.get(i)) {
                            int[] res = processBulk(
                                    bulkStatementBuffer.subList(currIndex, nextIndex),
                                    nextIndex - currIndex);
                            // Counts are copied in portion order, so nRes keeps the order of the
                            // statements.
                            System.arraycopy(res, 0, nRes, resSize, res.length);
                            resSize += res.length;
                        } else {
                            // A plain portion is rejoined with "; " and run by processBatch, which
                            // returns one count per statement.
                            StringBuffer temp = new StringBuffer(bulkStatementBuffer.get(currIndex));
                            for (int j = currIndex + 1; j < nextIndex; j++) {
                                temp.append("; ").append(bulkStatementBuffer.get(j));
                            }

                            if (ControlSwitches.bulkLoadDebug) {
                                Util.log("Batch queries processing. Summary Query:\n - " + temp.toString()+"\n");
                            }

                            int[] res = processBatch(temp, nextIndex - currIndex);
                            System.arraycopy(res, 0, nRes, resSize, res.length);
                            resSize += res.length;
                        }
                    }
                    clearBatch();
                    return nRes;
                }
            }
        } catch (SQLException exc) {
            // BatchUpdateExceptions keep their partial counts and pass through; other
            // SQLExceptions are reported through makeFromDriverError.
            if(exc instanceof BatchUpdateException){
                throw exc;
            }
            JSQLException.makeFromDriverError(connection, this, exc.getMessage(), "", false);
            return new int[0];
        }
    }

    @Override
    public final Connection getConnection() throws JSQLException {
        return connection;
    }

    @Override
    public final int getResultSetHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public final boolean execute(String sql, int flag) throws SQLException {
        CheckClosed();

        // Any flag other than NO_GENERATED_KEYS runs the text as an update, so this overload then
        // returns false.
        if(flag == Statement.NO_GENERATED_KEYS) {
            return execute(sql);
        } else {
            executeUpdate(sql, flag);
            return false;
        }
    }

    @Override
    public final boolean execute(String sql, int[] columnIndexes) throws SQLException {
        CheckClosed();

        // A null array means no keys were requested; otherwise the text runs as an update.
        if (columnIndexes == null) {
            return execute(sql);
        } else {
            executeUpdate(sql, columnIndexes);
            return false;
        }
    }

    @Override
    public final boolean execute(String sql, String[] columnNames) throws SQLException {
        CheckClosed();

        // A null array means no keys were requested; otherwise the text runs as an update.
        if (columnNames == null) {
            return execute(sql);
        } else {
            executeUpdate(sql, columnNames);
            return false;
        }
    }

    @Override
    public final int executeUpdate(String sql, int autoGeneratedKeys) throws JSQLException {
        CheckClosed();

        // Records the request for doExecuteUpdate, which fetches the key after the update count is
        // read.
        bRequestedGeneratedKeys = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;
        return executeUpdate(sql);
    }

    @Override
    public final int executeUpdate(String sql, int[] columnIndexes) throws JSQLException {
        CheckClosed();

        // Only the presence of the single entry matters: doExecuteUpdate fetches keys with SELECT
        // @@IDENTITY, whichever column is named.
        if(columnIndexes != null && columnIndexes.length != 1){
            JSQLException.makeFromDriverError(connection, this, "Invalid column index array, its length must be 1", null, false);
        }

        bRequestedGeneratedKeys = columnIndexes != null;
        return executeUpdate(sql);
    }

    @Override
    public final int executeUpdate(String sql, String[] columnNames) throws JSQLException {
        CheckClosed();

        // As with column indexes, the one name is not used to choose the key; only its presence
        // turns key retrieval on.
        if(columnNames != null && columnNames.length != 1){
            JSQLException.makeFromDriverError(connection, this, "Invalid column name array, its length must be 1", null, false);
        }

        bRequestedGeneratedKeys = columnNames != null;
        return executeUpdate(sql);
    }

    @Override
    public final ResultSet getGeneratedKeys() throws JSQLException {
        // Holds whatever the last execute path left: an empty result set, the @@IDENTITY result,
        // or null.
        return autoGeneratedKeys;
    }

    @Override
    final public boolean getMoreResults( int mode ) throws JSQLException {
    	// KEEP_CURRENT_RESULT copies the parsing state into a sibling statement that shares the
    	// buffer. The copy moves on while this statement's result set stays on its rows. Each
    	// later call copies from the previous copy but keeps this statement as parent, so dRsCount
    	// here counts every kept result.
    	if (mode == KEEP_CURRENT_RESULT)
        {
            // keep the current result set alive in a copy and move on in that copy
            if (nextResultSetParentStmt == null)
                nextResultSetParentStmt = copyResultSetState(this);
            else
                nextResultSetParentStmt = nextResultSetParentStmt.copyResultSetState(this);

    		boolean bRes = nextResultSetParentStmt.getMoreResults();

            // dRsCount is also changed by child callbacks, so the increment is synchronized on
            // this statement.
            synchronized (this)
            {
                if (bRes)
                    dRsCount++;
            }

    		return bRes;
    	}

    	// free the current resultset and goto next
        if (resultSet != null)
        {
            // Other modes close the current result set before advancing; a close failure is
            // rethrown as a JSQLException.
            try
            {
                resultSet.close();
            }
            catch (SQLException e)
            {
                throw new JSQLException(null, e.getMessage(), null, 0, false);
            }
        }

    	return getMoreResults();
    }

    // Internal methods for JSQL
    /////////////////////////////

    public final int rowCount() throws JSQLException
    {
        // for client side result sets count the rows in the received buffer once
        if (!isServerSideCursor && nTotalResultSetRows < 0)
        {
            // Client-side results count their rows once, by indexing each row from the buffer
            // start until a non-row token appears; the value is cached until initRowset resets it
            // to -1. The row offsets are saved and restored, so the current position is unchanged.
            // Server-side cursors return the count reported by the cursor procedures.
            int nSaveStart  = nStartRowOffset;
            int nSaveEnd    = nEndRowOffset;

            nStartRowOffset = inBufferIndex;

            int[]   nFieldLenSave       = nFieldLen;
            boolean[] nFieldNullSave    = nFieldNull;
            int[]     nFieldOffsetSave  = nFieldOffset;
            int     nRows       = 0;

            while (true)
            {
                // A ROW token always counts; an NBCROW token counts only on TDS 7.3B and later.
                byte packetType = indexRow();
                // ROW (0xD1), or NBCROW (0xD2) on TDS 7.3B and later
                if (packetType != DBComms.TDS_ROW && (tdsVersion < TdsVersion.TDS_73_B || packetType != DBComms.TDS_NBCROW))
                    break;

                nStartRowOffset = nEndRowOffset + 1;
                nRows++;
            }

            nFieldLen       = nFieldLenSave;
            nFieldNull      = nFieldNullSave;
            nFieldOffset    = nFieldOffsetSave;
            nStartRowOffset = nSaveStart;
            nEndRowOffset   = nSaveEnd;
            nTotalResultSetRows = nRows;
        }

        return nTotalResultSetRows;
    }

    public final Parameter getColumn(int index, int jdbcType) throws JSQLException
    {
        // Converts the 1-based index to 0-based; only indexes below 1 are rejected here.
        if (--index < 0)
            JSQLException.makeFromDriverError(connection, this, "Invalid index:" + (index+1), "07009", false);

        // The value slots are created on first use, one per result column, and reused until
        // clearColumnsValues or sendExecute.
        if (colParam == null)
        {
            int nCols = columns.length;

            colParam = new Parameter[nCols];

            for (int i=0; i<nCols; i++)
                colParam[i] = new Parameter();
        }

        Parameter p;

        p = colParam[index];
        // Records the requested JDBC type so that sendParamsByRPC picks the matching encoding.
        p.nType = jdbcType;

        return p;
    }

    public final void beforeFirst() throws JSQLException
    {
        // A server cursor fetches the first row, then steps one row back with a single-row fetch.
        // Both kinds of result then mark the position as before the first row.
        if (isServerSideCursor)
        {
            setPosition(FETCH_FIRST, 0, 0);
            setPosition(FETCH_PREVIOUS, 0, 1);
        }

        nRowsetRow = ROW_NOT_DEFINED;
        absRowsetPosition = ABS_BEFORE_FIRST;
    }

    public final void afterLast() throws JSQLException
    {
        // A server cursor fetches the last row, then steps one row forward with a single-row
        // fetch, before the position is marked as after the last row.
        if (isServerSideCursor)
        {
            setPosition(FETCH_LAST, 0, 0);
            setPosition(FETCH_NEXT, 0, 1);
        }

        nRowsetRow = ROW_NOT_DEFINED;
        absRowsetPosition = ABS_AFTER_LAST;
    }

    /**
     * Returns a 1-based row number, or 0 when there is no current row. Client-side: nRowsetRow +
     * 1. Server-side: block offset + row in block + 1, so offset 100 and row 4 give 105.
     */
    public final int getRow() throws JSQLException
    {
        if (!isServerSideCursor)
        {
            if ((nRowsetRow == ROW_NOT_DEFINED) || (absRowsetPosition < 0))
                return 0;
            else
                return nRowsetRow + 1;
        }
        else
        {
            if (rowCount() == 0)
                return 0;
            else if (nRowsetRow == ROW_NOT_DEFINED)
                return 0;
            else if (absRowsetPosition < 0)
                return 0;
            else
                return absRowsetPosition + nRowsetRow + 1;
        }
    }

    public final boolean absolute(int nRow) throws JSQLException
    {
        // Row 0 is rejected. Client-side, negative rows count from the end: with 10 rows, -1 gives
        // 10 and -10 gives 1, while -11 gives 0, which fails and leaves the cursor before the
        // first row.
        if (nRow == 0)
            JSQLException.makeFromDriverError(connection, this, "Invalid absolute position", null, false);

        if (!isServerSideCursor)
        {
            if (nRow < 0)
                nRow = rowCount() + nRow + 1;

            if ((nRow > 0) && findRow(nRow - 1))
            {
                absRowsetPosition = 0;
                nRowsetRow = nRow - 1;

                return true;
            }
        }
        else
        {
            // A server cursor fetches a block of fetchSize rows starting at nRow, and the
            // requested row becomes the first row of that block.
            doPositionedFetch(FETCH_ABSOLUTE, nRow, fetchSize);

            if (findRow(0))
            {
                nRowsetRow = 0;
                return true;
            }
        }

        // On failure, a positive target puts the cursor after the last row and a negative one
        // before the first.
        nRowsetRow = ROW_NOT_DEFINED;

        if (nRow > 0)
            absRowsetPosition = ABS_AFTER_LAST;
        else
            absRowsetPosition = ABS_BEFORE_FIRST;

        return false;
    }

    public final boolean last() throws JSQLException
    {
        // doPositionedFetch reports an error on client-side statements, so this path serves
        // server-side cursors only; it fetches just the last row.
        doPositionedFetch(FETCH_LAST, -1, 1);

        if (findRow(0))
        {
            nRowsetRow = 0;
            return true;
        }

        nRowsetRow = ROW_NOT_DEFINED;
        absRowsetPosition = ABS_AFTER_LAST;

        return false;
    }

    public final boolean doExecute(byte nTransmitType) throws JSQLException
    {
        // Allows DONE tokens to end the result, and leaves an empty key result set unless a later
        // path replaces it.
        bOnlyResultSets = false;
        autoGeneratedKeys = new JSQLResultSet(this);
        return sendExecute(nTransmitType);
    }

    public final void movePastResultSet() throws JSQLException
    {
        // Moves inBufferIndex past the last row of the current result set so the next token read
        // follows its rows; an empty result set needs no move.
        if(resultSet == null)
            return;
        if (rowCount() > 0)
        {
            try
            {
                resultSet.last();
            }
            catch (SQLException e)
            {
                JSQLException.makeFromDriverError(connection, this, "Failed to move to end of current result set:" + e, null, true);
            }

            // resultSet.last() leaves nEndRowOffset at the final row's last byte, so parsing
            // resumes one byte later.
            inBufferIndex = nEndRowOffset + 1;
        }
    }

    /**
     * Runs each entry as its own execution. Every slot starts as SUCCESS_NO_INFO, and a count of
     * -1 becomes EXECUTE_FAILED. On a result set or an error it throws a BatchUpdateException
     * holding the counts of the earlier entries only, and clears the batch.
     */
    public int[] executeBatchIterative() throws JSQLException, BatchUpdateException{

        CheckClosed();

        if(batchParameters == null){
            clearBatch();
            return new int[0];
        }

        int nEntries = batchParameters.size();
        int[] nRes = new int[nEntries];

        for (int i = 0; i < nEntries; i++) {
            nRes[i] = Statement.SUCCESS_NO_INFO;
        }

        JSQLPreparedStatement ps = null;
        JSQLCallableStatement cs = null;
        // The callable test comes inside the prepared test, because the code treats a callable
        // statement as a kind of prepared statement.
        if (this instanceof JSQLPreparedStatement){
            if (this instanceof JSQLCallableStatement) {
                cs = (JSQLCallableStatement) this;
            }
            else{
                ps = (JSQLPreparedStatement) this;
            }
        }

        for(int i = 0; i < nEntries ; i++){
            try{

                boolean bResult = false;
                if(cs != null){
                    // Each entry's Parameter array replaces inOutParam before the argument-less
                    // execute() of the prepared or callable statement runs.
                    inOutParam = (Parameter[]) batchParameters.get(i);
                    bResult = cs.execute();
                }
                else if(ps != null){
                    inOutParam = (Parameter[]) batchParameters.get(i);
                    bResult = ps.execute();
                }
                else{
                    String s = (String) batchParameters.get(i);
                    bResult = execute(s);
                }
                if(bResult){
                    // execute returned a result set
                    int[] nNewRes = new int[i];
                    for (int j = 0; j < i; j++) {
                        nNewRes[j] = nRes[j];
                    }

                    clearBatch();
                    throw new BatchUpdateException("SELECT not permitted in batch", nNewRes);

                }
                nRes[i] = getUpdateCount();
                if(nRes[i] == -1){
                    nRes[i] = Statement.EXECUTE_FAILED;
                }
            }
            catch(JSQLException e){
                int[] nNewRes = new int[i];
                for (int j = 0; j < i; j++) {
                    nNewRes[j] = nRes[j];
                }
                clearBatch();
                throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), nNewRes);
            }
        }
        clearBatch();
        return nRes;
    }

    public void clearColumnsValues() throws JSQLException {
        // Marks every value slot with 999. sendParamsByRPC skips such slots and checkType lets
        // them pass, so an update sends only the columns that were set afterwards.
        if(colParam == null) {
            return;
        }
        int nCols = colParam.length;

        for (int i=0; i<nCols; i++) {
            colParam[i].nType = 999; // value not set
        }
    }

    /**
     * Called when a result set of this statement is closed; closes the statement
     * on completion once no result set is open anymore.
     */
    protected synchronized void resultSetClosedCallBack() throws SQLException{

        // Only acts after closeOnCompletion. The statement a user created closes once its result
        // set is closed and no kept result set remains. A copy closes nothing: it decrements its
        // parent's count and lets the parent recheck.
        if(bIsClosedOnCompletion){
            if (
                (resultSet == null || resultSet.isClosed()) &&
                 parentStmt == null &&
                 dRsCount == 0
               )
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

    // indexes the field offsets and lengths of the row starting at nStartRowOffset
    protected byte indexRow() throws JSQLException
    {
        // Indexes the row starting at nStartRowOffset. Reaching the end of the received data
        // returns DONE; any token other than a row is returned without indexing, so callers can
        // tell where the rows stop.
        int nOffset = nStartRowOffset;

        if (nOffset >= nRecvSize)
            return DBComms.TDS_DONE;

        byte bPacketType = binDataBuffer[nOffset++];

        if((bPacketType != DBComms.TDS_ROW) && ((tdsVersion < TdsVersion.TDS_73_B) || (bPacketType != DBComms.TDS_NBCROW))){
            return bPacketType;
        }

        // NBCROW prefixes the row with one null bit per column, (nCols + 7) / 8 bytes in all, so
        // 10 columns take 2 bytes. A plain ROW leaves the bitmap at zero, so no column is flagged
        // by it.
        int     nCols               = columns.length;
        int     nullBitmapByteCount = (nCols + 7) / 8;
        byte[]  nullBitmap          = new byte[nullBitmapByteCount];

        if(bPacketType == DBComms.TDS_NBCROW){
            System.arraycopy(binDataBuffer, nOffset, nullBitmap, 0, nullBitmapByteCount);
            nOffset += nullBitmapByteCount;
        }

        for (int c=0; c<nCols; c++)
        {
            // Bit c % 8 of byte c / 8 flags column c as NULL. Such a column has no data bytes, so
            // the offset does not move.
            if((nullBitmap[c/8] >> (c % 8) & 1) == 1) {
                nFieldLen[c]        = 0;
                nFieldNull[c]       = true;
                nFieldOffset[c]     = nOffset;
            } else {
                int     len         = 0;
                boolean bNullChar   = true;
                int     lenSize     = 0;

                int nStreamType = columns[c].getTypeInfo().getType();

                // text, image and ntext carry a text pointer and timestamp; a LOB handle column
                // keeps its varchar layout, only its metadata was patched by updateLOBMetaData
                if ((nStreamType == 35     ||
                    nStreamType == 34    ||
                    nStreamType == 99) && !columns[c].isLOBHandle)
                {
                    // A zero first byte means NULL with nothing else present. Otherwise the 24
                    // bytes that follow are skipped and the usual length prefix is read below.
                    byte byteNull = binDataBuffer[nOffset++];
                    if (byteNull == 0x00) {
                        nFieldLen[c]        = 0;
                        nFieldNull[c]       = true;
                        nFieldOffset[c]     = nOffset;
                        continue;
                    } else {
                        nOffset += 24;
                    }
                } else if (columns[c].getTypeInfo().isPartLenType()) {
                    // Part-length data starts with an 8-byte total; all bits set means NULL. The
                    // data follows as chunks, each a 4-byte length plus that many bytes, ending
                    // with a zero-length chunk.
                    long totalLength = Util.readLong(binDataBuffer, nOffset);
                    nOffset += 8;
                    if (totalLength == 0xffffffffffffffffL) {  // NULL data
                        nFieldLen[c]        = 0;
                        nFieldNull[c]       = true;
                        nFieldOffset[c]     = nOffset;
                        continue;
                    } else {
                        long part;
                        long fullLength = 0;
                        int additionalOffset = 0;
                        // The field length is the sum of the chunk lengths, and the offset stays
                        // at the first chunk header, where getRowsetField reassembles them. Chunks
                        // of 3 and 2 bytes give length 5 and advance the offset by 4+3+4+2+4 = 17.
                        do
                        {
                            part = Util.readInt(binDataBuffer, nOffset + additionalOffset);
                            fullLength += part;
                            additionalOffset += 4 + part;
                        } while (part != 0);

                        nFieldLen[c]        = (int)fullLength;
                        nFieldNull[c]       = false;
                        nFieldOffset[c]     = nOffset;
                        nOffset += additionalOffset;
                        continue;
                    }
                }

                // Fixed-length types take their length from metadata and have no prefix; a zero
                // there means a prefix of nIndexColLenSize bytes is read.
                len     = nIndexColLen[c];
                lenSize = 0;

                if (len == 0)
                {
                    lenSize = nIndexColLenSize[c];
                    if (lenSize == 1)
                        len = (int)binDataBuffer[nOffset++] & 0xFF;
                    else
                    {
                        // Prefix bytes are little-endian: 0x10 then 0x01 give 272. bNullChar stays
                        // true only when every prefix byte is 0xFF.
                        int nShift  = 0;

                        for (int i=0; i<lenSize; i++)
                        {
                            byte b = binDataBuffer[nOffset++];
                            if (b != (byte)0xFF) bNullChar = false;

                            len += (((int)b) & 0xFF) << nShift;
                            nShift += 8;
                        }
                    }
                }

                nFieldLen[c]        = len;
                nFieldOffset[c]     = nOffset;
                nFieldNull[c]       = false;

                // A two byte length of 0xFFFF means NULL; a one byte length
                // of zero also means NULL
                if (lenSize == 2)
                {
                    if (bNullChar)
                    {
                        nFieldNull[c] = true;
                        len = 0; // make sure length is zero
                    }
                }
                else if (lenSize != 4)
                    nFieldNull[c] = (len == 0);

                nOffset += len;
            }

        }

        // nEndRowOffset is the row's last byte; callers start the next row one byte later.
        nEndRowOffset = nOffset - 1;
        return bPacketType;
    }

    // call this after the server successfully allocates a cursor
    // or after openQuery selects a rowset
    protected final void buildNextRowset() throws JSQLException
    {
        // Requests the row tokens and the done tokens that can end a rowset, then processes the
        // incoming packets.
        JSQLException exception = null;
        boolean wasCanceled = false;

        clearWarnings();

        int n = 0;

        packetRequestor[n++].setType(DBComms.TDS_ROW, false);
        packetRequestor[n++].setType(DBComms.TDS_NBCROW, false);
        packetRequestor[n++].setType(DBComms.TDS_DONE);
        packetRequestor[n++].setType(DBComms.TDS_DONEPROC);
        PacketRequestor  pr = packetRequestor[n++];
        pr.setType(DBComms.TDS_DONEINPROC);
        // DONEINPROC is accepted unconditionally only for this one call; the flag is reset right
        // after processing, because the slot is shared.
        pr.bDONEINPROCUnconditional = true;

        processPackets(connection, packetRequestor, n, "buildNextRowset", false);

        pr.bDONEINPROCUnconditional = false;                        // return to normal behavior
        // Whether slot 0 or slot 1 saw a ROW or NBCROW token tells initRowset if the result has
        // rows.
        initRowset(packetRequestor[0].bFound || packetRequestor[1].bFound);
    }

    protected final void initIndexArrays(int n)
    {
        // Replaces all three per-column arrays together so they always have the same length.
        nFieldLen       = new int[n];
        nFieldOffset    = new int[n];
        nFieldNull      = new boolean[n];
    }

    protected final void NotImplemented() throws JSQLException
    {
        JSQLException.makeFromDriverError(connection, this, "Not Supported", null, false);
    }

    /**
     * Clears the state that one query's LOB and pre-execute processing leaves behind; executeQuery
     * calls it before processLOBSyntax.
     */
    protected void initializeQuery(){
        userSQL = null;
        isJSQLLOBUsed = false;
        jsqlLobClmns = null;
        preExecClmns = null;
    }

    final protected ResultSet doExecuteQuery(byte nTransmitType) throws JSQLException
    {
        // Result-set-only mode lets getNextResult pass over DONE tokens of earlier statements and
        // stop at the first column metadata.
        autoGeneratedKeys = new JSQLResultSet(this);
        bOnlyResultSets = true;

        sendExecute(nTransmitType);

        if (resultSet == null)
            JSQLException.makeFromDriverError(connection, this, "Statement::executeQuery This statement did not return a result set", null, true);

        return resultSet;
    }

    protected final String translateTextPtr(String sql, HashMap hm, int numOfClmns) throws JSQLException {

        // Splits on spaces, keeping them as tokens. Words equal to SELECT are dropped, tokens
        // before FROM form the column list, and tokens after FROM are kept as the tail.
        // parseColumns then splits the list on top-level commas, and their number must equal the
        // metadata column count.
        StringTokenizer st = new StringTokenizer(sql," ",true);
        int count = 0;
        StringBuffer colList = new StringBuffer("");
        boolean passedFrom = false;
        String afterFromStmt = "";
        while(st.hasMoreTokens()){
            String str = st.nextToken();
            if(str.equalsIgnoreCase("Select")){
                // ignore this one
            }
            else if(str.equalsIgnoreCase("From")){
                passedFrom = true;
            }
            else{
                if(passedFrom){
                    afterFromStmt = afterFromStmt + str;
                }
                else{
                    colList.append(str);
                }
            }
            count++;
        }

        HashMap localHM = parseColumns(colList.toString());
        String retSQL = "Select ";

        if(localHM.size() != numOfClmns){
            JSQLException.makeFromDriverError(connection, this, "Since preExecuteMetaData is turned "
                    + "on, complex queries may not be processed.", null, true);
        }
        else{

            // Non-LOB columns keep their text. A LOB column from the map is replaced by
            // "CAST(datalength(table.col)...) + ':' + CAST(textptr(table.col)...)", keeping any "
            // as " alias or else aliased to the column name. So for "select id, doc from t", with
            // doc a LOB of table t, the second entry becomes that expression aliased as doc.
            for(int i=0; i<numOfClmns; i++){
                Integer in = i;
                Object obj = hm.get(in);
                if(obj == null){
                    // not a lob column, keep the syntax as in the select
                    retSQL = retSQL + " " + localHM.get(in);
                }
                else{
                    ColumnTablePair ctp = (ColumnTablePair)obj;
                    String colQualifiedName = ctp.getTable() + "." + ctp.getColumn();
                    String clmSyntax = (String)localHM.get(in);
                    int indexOfAs = clmSyntax.toLowerCase().indexOf(" as ");
                    if(indexOfAs >= 0){
                        retSQL = retSQL + " " + "(CAST(datalength(" + colQualifiedName + ") as CHAR(16))+ ':'+" +
                                                "CAST(textptr(" + colQualifiedName + ") AS CHAR(16)))" + " " + clmSyntax.substring(indexOfAs);
                    }
                    else{
                        retSQL = retSQL + " " + "(CAST(datalength(" + colQualifiedName + ") as CHAR(16))+ ':'+" +
                                                "CAST(textptr(" + colQualifiedName + ") AS CHAR(16)))" + " " + "as " + ctp.getColumn();
                    }
                }

                if(i != numOfClmns - 1){
                    retSQL = retSQL + " , ";
                }
                else{
                    retSQL = retSQL + " ";
                }
            }
        }

        retSQL = retSQL + " FROM " + afterFromStmt;
        return retSQL;
    }

    protected final String translateSQLSyntax(String sql){

        // Recognizes the marker only in all-upper or all-lower case; a query without it is
        // returned unchanged, and isJSQLLOBUsed stays false.
        int p = sql.indexOf("JSQLLOB");
        if(p < 0){
            p = sql.indexOf("jsqllob");
        }
        if(p < 0){
            return sql;
        }
        else{
            isJSQLLOBUsed = true;
        }
        int cols = 0;
        int px = 0;

        for (;;) {
           px = sql.indexOf(',', px);
           if (px < 0) {
             break;
           }
           px++;
           cols++;
        }
        StringTokenizer st = new StringTokenizer(sql, " (),",true);
        final int TEXT_EXPECTED = 0;
        final int JSQLLOB_EXPECTED = 1;
        final int LEFT_PAR_EXPECTED = 2;
        final int COL_EXPECTED = 3;
        final int COMMA_EXPECTED = 4;
        final int TABLE_EXPECTED = 5;
        int state = TEXT_EXPECTED;
        StringBuffer newSQL = new StringBuffer("");
        String colLabel = null;
        String colQualifiedName = null;
        String columnTable = null;
        int selectColDelims = 0;
        int start = 0;
        int parenthesisCount = 0;

        // Small state machine over space, parenthesis and comma tokens: JSQLLOB, then "(", the
        // column token, ",", the table token and ")" are replaced by "table.column". Blank tokens
        // in between are dropped, so "select JSQLLOB (doc, t) from t" becomes "select t.doc from
        // t".
        while(st.hasMoreTokens()){
            String token;
            token = st.nextToken();

            if(token.equalsIgnoreCase("JSQLLOB")){
                state = JSQLLOB_EXPECTED;
                continue;
            }

            if(token.equals("(")){
                parenthesisCount++;
                if(state == JSQLLOB_EXPECTED){
                    state = LEFT_PAR_EXPECTED;
                    continue;
                }
            }

            if(state == LEFT_PAR_EXPECTED){
                if(token.trim().length() > 0){
                    colLabel = token;
                    colQualifiedName = token;
                    int pos = colLabel.indexOf('.');
                    if(pos >= 0){
                        colLabel = colLabel.substring(pos + 1, colLabel.length());
                    }
                    state = COL_EXPECTED;
                }
                continue;
            }

            if(token.equals(",")){
                if(state == COL_EXPECTED){
                    state = COMMA_EXPECTED;
                    continue;
                }
                else{
                    if(parenthesisCount == 0){
                        selectColDelims++;
                    }
                }
            }

            if(state == COMMA_EXPECTED){
                if(token.trim().length() > 0){
                    columnTable = token;
                    state = TABLE_EXPECTED;
                }
                continue;
            }

            if(token.equals(")")){
                parenthesisCount--;
                if(state == TABLE_EXPECTED){
                    // replace 'JSQLLOB(column, table)' with 'table.column'
                    newSQL.append(columnTable).append('.').append(colQualifiedName);
                    continue;
                }
            }

            newSQL.append(token);

            // Only a non-blank token returns the machine to plain text, so spaces between JSQLLOB
            // and its "(" keep the marker active.
            if(token.trim().length() > 0){
                state = TEXT_EXPECTED;
            }
        }
        return newSQL.toString();
    }

    protected String processLOBSyntax(String sql) throws JSQLException{

        // Only SELECT texts are processed; any other text is returned unchanged.
        if(!isSelect(sql)) {
            return sql;
        }

        // The table.column form is used only for the metadata run below; the text that is executed
        // is rebuilt from the original sql by translateTextPtr(String).
        String sqlSyn = translateSQLSyntax(sql);

        if(isJSQLLOBUsed) {
            try {
                String noWhereSQL = sqlSyn;

                // Prepared texts have unbound markers, so each unquoted '?' is replaced with null
                // for the metadata-only run.
                if(this instanceof JSQLPreparedStatement) {
                    // replace all param markers (?) with NULL
                    noWhereSQL = replaceMarkerWithNull(sqlSyn);
                }
                JSQLStatement stmt = (JSQLStatement) connection.createInternalStatement();

                try {
                    // With fmtonly on, the server returns column metadata without rows. The
                    // internal statement's columns are kept as the true LOB types, and that
                    // statement is closed even on failure.
                    stmt.executeQuery("set fmtonly on " + noWhereSQL + " set fmtonly off");
                    jsqlLobClmns = stmt.columns;
                } finally {
                    stmt.close();
                }
            } catch (SQLException sqle) {
                JSQLException.makeFromDriverError(connection, this, "JSQLLOB Processing Error. " + sqle.getMessage(), null, true);
            }
            sql = translateTextPtr(sql);
        }

        // The pre-execute run works on the text as rewritten so far. For prepared statements its
        // columns and result set are attached to this statement, so the metadata is there before
        // execution.
        if(preExecuteMetaData) {
            try {
                String noWhereSQL = sql;

                if(this instanceof JSQLPreparedStatement) {
                    noWhereSQL = replaceMarkerWithNull(sql);
                }
                JSQLStatement stmt = (JSQLStatement) connection.createInternalStatement();
                try {
                    resultSet = stmt.executeQuery("set fmtonly on " + noWhereSQL + " set fmtonly off" );
                    preExecClmns = stmt.columns;
                    if(this instanceof JSQLPreparedStatement) {
                        columns = stmt.columns;
                        ((JSQLResultSet)resultSet).stmt = this;
                    }
                } finally {
                    stmt.close();
                }
            } catch (SQLException sqle) {
                JSQLException.makeFromDriverError(connection, this, "PreExecuteMetaData processing error." + sqle.getMessage(), null, true);
            }
            ColumnData[] localClm = preExecClmns;
            boolean lobFound = false;
            HashMap hm = new HashMap();
            // Columns of types 34, 35 and 99 are recorded with their table, keyed by position, for
            // translateTextPtr.
            for(int i=0; i<localClm.length; i++){
                int dtType = localClm[i].getTypeInfo().getType();
                // image, text or ntext
                if(dtType == 34 || dtType == 35 || dtType == 99){
                    lobFound = true;
                    hm.put(i, new ColumnTablePair(localClm[i].getColName(), localClm[i].getTableName()));
                }
            }

            if(lobFound) {
                // If '*' or '+' was found in user SQL then throw an exception
                if(sql.indexOf("*") > 0 || sql.indexOf("+") > 0) {
                    throw new JSQLException(this,"Cannot use '*' , '+' or other operators when preExecuteMetaData is turned on and the " +
                            "ResultSet contains LOBs. Explicitly name all the columns."
                            ,null,0,false);
                }
                sql = translateTextPtr(sql,hm,preExecClmns.length);
            } else {
                preExecClmns = null;
            }
        }

        return sql;
    }

    /*
    * Replaces the unquoted boolean literals true and false with 1 and 0.
    * */
    protected final String translateBooleanLiteral(String sqlIn) throws JSQLException {
        // Tokens split on comma, space, parentheses and quote, with the delimiters kept. A quote
        // toggles the literal state, and only standalone true/false outside literals become 1/0.
        // "a = TRUE and b = 'true'" becomes "a = 1 and b = 'true'", while "a=true" is one token
        // and stays as it is.
        StringBuilder sqlOutSB = new StringBuilder(); // The registered delimiters are the following: ,()' and space
        StringTokenizer st = new StringTokenizer(sqlIn,", ()'",true);
        String token;
        int state = 0;
        while(st.hasMoreTokens()){
            token = st.nextToken();
            if(token.equals("'")){
                if(state == 0){
                    state = 1;	// Opening quote
                }
                else{
                    state = 0;	// Ending quote
                }
                sqlOutSB.append(token);
            }
            else if(state == 1){
                sqlOutSB.append(token);
            }
            else if(token.equalsIgnoreCase("true")){
                sqlOutSB.append("1");
                continue;
            }
            else if(token.equalsIgnoreCase("false")){
                sqlOutSB.append("0");
                continue;
            }
            else{
                sqlOutSB.append(token);
            }
        }
        return sqlOutSB.toString();
    }

    // rewrites a leading {call ...} escape into an EXEC statement
	final protected String processEscapeSyntax(String sql) throws JSQLException
	{
        // Rewrites only when the first non-space character is '{' and the text contains "{CALL ",
        // "{call " or "{Call "; otherwise the text is returned unchanged.
        if(sql==null)
            return sql;
        int leftBraceAt = sql.indexOf(LEFT_CURLY_BRACKET);
        if(leftBraceAt < 0)
            return sql;
		int firstNonWhiteSpace = 0;
		for(firstNonWhiteSpace = 0 ; firstNonWhiteSpace < sql.length() ; firstNonWhiteSpace++)
		{
			char c = sql.charAt(firstNonWhiteSpace);
			if( c != ' ' )
			{
				break;
			}
		}
		if( firstNonWhiteSpace < sql.length() && firstNonWhiteSpace < leftBraceAt)
		{
			return sql;
		}
		String sPattern = "{CALL ";
		int lCall = sql.indexOf( sPattern );
		if( lCall<0 )
		{
			sPattern = "{call ";
			lCall = sql.indexOf( sPattern );
			if( lCall<0 )
			{
				sPattern = "{Call ";
				lCall = sql.indexOf( sPattern );
			}
		}
		if( lCall < 0 )
		{
			return sql;
		}
		if( leftBraceAt > lCall )
		{
			return sql;
		}
		// The five characters "{CALL" become "EXEC ", and the first '}', the first '(' and the
		// first ')' become spaces. "{call proc(?, ?)}" becomes "EXEC  proc ?, ?  ".
		char[] chars = new char[sql.length()];
		sql.getChars(0, sql.length(), chars, 0);
		// "EXEC "
		chars[lCall] = 'E';
		chars[lCall + 1] = 'X';
		chars[lCall + 2] = 'E';
		chars[lCall + 3] = 'C';
		chars[lCall + 4] = ' ';
		int charPos = sql.indexOf('}');
		if(charPos >= 0){
			chars[charPos] = ' ';
		}
		charPos =sql.indexOf('(');
		if(charPos >= 0){
			chars[charPos] = ' ';
		}
		charPos =sql.indexOf(')');
		if(charPos >= 0){
			chars[charPos] = ' ';
		}
		return new String(chars);
	}

    // opens a server side cursor for the query through sp_cursoropen
    protected final void cursorOpen(String sql) throws JSQLException
    {
        // Opens a server cursor through sp_cursoropen: argument 1 receives the cursor id, 2 is the
        // SQL, 3 and 4 are the codes derived from the result set type and concurrency, and 5
        // receives the row count. Any cursor still open is closed first.
        int nType = 0;
        int nConc = 0;

        if (nCursorId != 0) closeServerCursor();
        sCursorCommand = sql;
        sCursorTable = null;

        // JDBC type and concurrency map to the numeric codes below; values outside these cases are
        // reported as invalid.
        switch (nRSType)
        {
            case ResultSet.TYPE_FORWARD_ONLY:
                nType = 4;
                break;
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                nType = 8;
                break;
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                nType = 1;
                break;
            case 1006:
                nType = 2;
                break;
            default:
                JSQLException.makeFromDriverError(connection, this, "Invalid result set type specified:" + nRSType, null, false);
                break;
        }

        switch (nRSConcur)
        {
            case ResultSet.CONCUR_READ_ONLY:
                nConc = 1;
                break;
            case ResultSet.CONCUR_UPDATABLE:
                nConc = 4;
                break;
            case 1009:
                nConc = 2;
                break;
            case 1010:
                nConc = 8;
                break;
            default:
                JSQLException.makeFromDriverError(connection, this, "Invalid result set concurrency specified:" + nRSConcur, null, false);
                break;
        }

        // Row and text limits are sent as separate commands before the cursor opens, because the
        // cursor text itself is passed as a parameter.
        if (maxRows > 0)
        {
            cbufferAppendString(" SET ROWCOUNT " + maxRows);
            sendCommand(DBComms.PKT_QUERY, queryTimeout, false);
        }

        if (maxFieldSize > 0)
        {
            cbufferAppendString(" SET TEXTSIZE " + maxFieldSize);
            sendCommand(DBComms.PKT_QUERY, queryTimeout, false);
        }

        JSQLCallableStatement s = (JSQLCallableStatement) connection.prepareCall("{call sp_cursoropen (?,?,?,?,?)}");
        s.registerOutParameter(1, Types.INTEGER);
        s.setString(2, sql);
        s.setInt(3, nType);
        s.setInt(4, nConc);
        s.registerOutParameter(5, Types.INTEGER);
        try
        {
            s.execute();
        }
        catch (JSQLException e)
        {
            // With no cursor open, closeServerCursor would not reset the limit.
            if (maxRows > 0)
                setRowCount(0);
            throw e;
        }

        // The cursor's metadata and output values come from the callable statement, which is
        // closed afterwards. A new result set starts before the first row, and rows arrive only
        // through doPositionedFetch.
        columns = s.columns;
        nCursorId = s.getInt(1);
        nTotalResultSetRows = s.getInt(5);
        s.close();
        resultSet = new JSQLResultSet(this);
        nRowsetRow = ROW_NOT_DEFINED;
        absRowsetPosition = ABS_BEFORE_FIRST;
    }

    /**
     * Moves the server cursor by fetching nToFetch rows of the given kind.
     */
    protected final void setPosition(int nType, int nRow, int nToFetch) throws JSQLException
    {
        doPositionedFetch(nType, nRow, nToFetch);
    }

    protected final void closeServerCursor() throws JSQLException
    {
        // Returns when no cursor is open or the connection is already closed; otherwise it resets
        // ROWCOUNT, closes the cursor and waits for its DONEPROC token.
        if (nCursorId == 0)
            return;

        if (connection.isClosed())
            return;

        if (maxRows >= 0)
        {
            cbufferAppendString(" SET ROWCOUNT 0");
            sendCommand(DBComms.PKT_QUERY, queryTimeout, false);
        }

        cbufferAppendString("sp_cursorclose " + nCursorId);
        sendCommand(DBComms.PKT_QUERY, queryTimeout, false);

        packetRequestor[0].setType(DBComms.TDS_DONEPROC);
        processPackets(connection, packetRequestor, 1, "closeCursor", false);

        // A zero id marks that no cursor is open, which cursorOpen, sendExecute and close test.
        nCursorId = 0;
    }

    /**
     * Executes a query to set the limit on the number of rows which
     * corresponds to Set Rowcount in transact sql
     *
     * @param nRows the maximum number of rows to allow per query
     */
    protected final void setRowCount(int nRows) throws JSQLException {
        // Sends the setting with no timeout and consumes its DONE token, so the next command
        // starts on a clean response.
        cbufferAppendString("SET ROWCOUNT " + nRows);
        sendCommand(DBComms.PKT_QUERY, 0, false);

        packetRequestor[0].setType(DBComms.TDS_DONE);
        processPackets(connection, packetRequestor, 1, "SET ROWCOUNT", false);
    }

    /**
     * Executes a query to set the text limit on the size of the retrieved data which
     * corresponds to Set TextSize in transact sql
     *
     * @param max the maximum size of the text
     */
    protected final void setTextSize(long max) throws JSQLException {
        // Same send-and-consume pattern as setRowCount, for the text size limit.
        cbufferAppendString("SET TEXTSIZE " + max);
        sendCommand(DBComms.PKT_QUERY, 0, false);

        packetRequestor[0].setType(DBComms.TDS_DONE);
        processPackets(connection, packetRequestor, 1, "SET TEXTSIZE", false);
    }

    // converts the field at the given column of the current row to the requested JDBC type
    final Object getRowsetField(int index, int userType) throws JSQLException {
        // validateColumnIndex checks the 1-based index, and the post-decrement leaves it 0-based.
        // A NULL field returns null and sets bWasNull.
        bWasNull = false;

        validateColumnIndex(index--);
        if (nFieldNull[index]) {
            bWasNull = true;
            return null;
        }

        int     fieldLength = nFieldLen[index];
        int     fieldOffset = nFieldOffset[index];
        ColumnData column = columns[index];
        byte[]  binDataLocalBuffer = binDataBuffer;

        // partially length-prefixed data: join the chunks into one buffer
        if (column.getTypeInfo().isPartLenType()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(fieldLength);
            int     currentLen = 0;
            do
            {
                int length = Util.readInt(binDataBuffer, fieldOffset);
                fieldOffset += 4;
                out.write(binDataBuffer, fieldOffset, length);
                fieldOffset += length;
                currentLen += length;
            } while (currentLen != fieldLength);
            binDataLocalBuffer = out.toByteArray();
            fieldOffset = 0;
        }

        TdsByteBuffer   byteBuffer  = new TdsByteBuffer(binDataLocalBuffer, fieldOffset);
        TypeInfo        typeInfo;

        // A sql_variant carries its own type header inside the field. That header supplies the
        // type for decoding, and its size is removed from the data length.
        if (column.getTypeInfo().getType() == 98)   // sql_variant
        {
            typeInfo = new SqlVariantTypeInfo(byteBuffer);
            fieldLength -= ((SqlVariantTypeInfo)typeInfo).getOffset();
        }
        else
        {
            typeInfo = column.getTypeInfo();
        }

        // Labeled blocks route each type. Breaking characterTypes goes to the binary conversions,
        // a plain switch break to the character conversions, breaking stringAndBinaryTypes to the
        // user-defined-type conversions, and breaking convertible to the error. A request that a
        // section does not answer falls through into the next section.
        convertible:
        {
            stringAndBinaryTypes:
            {
                characterTypes:
                {
                    switch (typeInfo.getType())
                    {
                        case 34:    // image
                        case 165:   // varbinary
                        case 173:   // binary
                            break characterTypes;
                        case 35:    // text
                        case 99:    // ntext
                        case 167:   // varchar
                        case 175:   // char
                        case 231:   // nvarchar
                        case 239:   // nchar
                        case 241:   // xml
                            break;
                        case 36:    // uniqueidentifier
                        {
                            // Character and Java-object requests receive the GUID text; binary
                            // requests receive the raw bytes.
                            byte[] value = byteBuffer.read(fieldLength);
                            switch (userType)
                            {
                                case Types.NCHAR:
                                case Types.NVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                case Types.JAVA_OBJECT:
                                    return Util.bytesToGUID(value);
                                case Types.VARBINARY:
                                case Types.BINARY:
                                    return value;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 38:    // intn
                        case 48:    // tinyint
                        case 52:    // smallint
                        case 56:    // int
                        case 127:   // bigint
                            if (userType != Types.BINARY && userType != Types.VARBINARY)
                            {
                                Number value = null;
                                // The stored width decides the read: 1 byte unsigned (255 stays
                                // 255), or 2, 4 or 8 bytes little-endian. Every other request type
                                // then converts that Number.
                                switch (fieldLength)
                                {
                                    case 1:
                                        value = byteBuffer.readByte() & 0xFF;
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
                                switch (userType)
                                {
                                    case Types.LONGNVARCHAR:
                                    case Types.NCHAR:
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        return value.toString();
                                    case Types.BIT:
                                    case Types.BOOLEAN:
                                        return value.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                                    case Types.TINYINT:
                                        return value.byteValue();
                                    case Types.BIGINT:
                                        return value.longValue();
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                        return new BigDecimal(value.longValue());
                                    case Types.INTEGER:
                                        return value.intValue();
                                    case Types.SMALLINT:
                                        return value.shortValue();
                                    case Types.FLOAT:
                                    case Types.DOUBLE:
                                        return value.doubleValue();
                                    case Types.REAL:
                                        return value.floatValue();
                                    case Types.JAVA_OBJECT:
                                        // As a Java object, widths 1, 2 and 4 give an Integer and
                                        // width 8 gives a Long.
                                        switch (fieldLength)
                                        {
                                            case 1:
                                            case 2:
                                            case 4:
                                                return value.intValue();
                                            case 8:
                                                return value.longValue();
                                            default:
                                                break convertible;
                                        }
                                    default:
                                        break convertible;
                                }
                            }
                            return byteBuffer.read(fieldLength);
                        case 40:    // date
                        {
                            // A date converts to text, Date or Timestamp; as a Java object it
                            // gives a Date.
                            DateAndTime dateAndTime = DateAndTime.fromDateBytes(byteBuffer.getByteBuffer(),
                                    byteBuffer.getPosition(), fieldLength, cal);
                            switch (userType)
                            {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.NVARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    return dateAndTime.toString(Types.DATE);
                                case Types.DATE:
                                case Types.JAVA_OBJECT:
                                    return dateAndTime.getDate();
                                case Types.TIMESTAMP:
                                    return dateAndTime.getTimestamp();
                                default:
                                    break convertible;
                            }
                        }
                        case 41:    // time
                        {
                            // The time scale sets the fraction width, and the connection setting
                            // is passed through to the conversion.
                            DateAndTime dateAndTime = DateAndTime.fromTimeBytes(byteBuffer.getByteBuffer(),
                                    byteBuffer.getPosition(), fieldLength, typeInfo.getScale(), cal,
                                    connection.useTimeAsSQLDateTime());
                            switch (userType)
                            {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.NVARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                case Types.CLOB:
                                case Types.NCLOB:
                                    return dateAndTime.toString(Types.TIME);
                                case Types.TIME:
                                case Types.JAVA_OBJECT:
                                    return dateAndTime.getTime();
                                case Types.TIMESTAMP:
                                    return dateAndTime.getTimestamp();
                                default:
                                    break convertible;
                            }
                        }
                        case 42:    // datetime2
                        case 43:    // datetimeoffset
                        case 58:    // smalldatetime
                        case 61:    // datetime
                        case 111:   // datetimn
                        {
                            DateAndTime dateAndTime = null;
                            switch (typeInfo.getType())
                            {
                                case 42:
                                    dateAndTime = DateAndTime.fromDateTime2Bytes(byteBuffer.getByteBuffer(),
                                            byteBuffer.getPosition(), fieldLength, typeInfo.getScale(), cal);
                                    break;
                                case 43:
                                    dateAndTime = DateAndTime.fromDateTimeOffsetBytes(byteBuffer.getByteBuffer(),
                                            byteBuffer.getPosition(), fieldLength, typeInfo.getScale(), cal);
                                    break;
                                case 58:
                                case 61:
                                case 111:
                                    // These three types are told apart by their declared length: 4
                                    // bytes use the small form and 8 bytes the full form.
                                    switch (typeInfo.getLength())
                                    {
                                        case 4:
                                            dateAndTime = DateAndTime.fromSmallDateTimeBytes(byteBuffer.getByteBuffer(),
                                                    byteBuffer.getPosition(), fieldLength, cal);
                                            break;
                                        case 8:
                                            dateAndTime = DateAndTime.fromDateTimeBytes(byteBuffer.getByteBuffer(),
                                                    byteBuffer.getPosition(), fieldLength, cal);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (userType)
                            {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.NVARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    return dateAndTime.toString(Types.TIMESTAMP);
                                case Types.DATE:
                                    return dateAndTime.getDate();
                                case Types.TIME:
                                    return dateAndTime.getTime();
                                case Types.TIMESTAMP:
                                case Types.JAVA_OBJECT:
                                    return dateAndTime.getTimestamp();
                                default:
                                    break convertible;
                            }
                        }
                        case 50:    // bit
                        case 104:   // bitn
                            if (userType != Types.BINARY && userType != Types.VARBINARY)
                            {
                                // Reads one unsigned byte; any nonzero value is true, and a
                                // Java-object request gets a Boolean.
                                int value = byteBuffer.readByte() & 0xFF;
                                switch (userType)
                                {
                                    case Types.LONGNVARCHAR:
                                    case Types.NCHAR:
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        return Integer.toString(value);
                                    case Types.BIT:
                                    case Types.BOOLEAN:
                                    case Types.JAVA_OBJECT:
                                        return value == 0 ? Boolean.FALSE : Boolean.TRUE;
                                    case Types.TINYINT:
                                        return value;
                                    case Types.BIGINT:
                                        return (long) value;
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                        return new BigDecimal(value);
                                    case Types.INTEGER:
                                        return value;
                                    case Types.SMALLINT:
                                        return (short) value;
                                    case Types.FLOAT:
                                    case Types.DOUBLE:
                                        return (double) value;
                                    case Types.REAL:
                                        return (float) value;
                                    default:
                                        break convertible;
                                }
                            }
                            return byteBuffer.read(fieldLength);
                        case 59:    // real
                        case 62:    // float
                        case 109:   // fltn
                            if (userType != Types.BINARY && userType != Types.VARBINARY)
                            {
                                Number value = null;
                                // A 4-byte value is float bits and an 8-byte value double bits,
                                // both little-endian; a Java-object request keeps the matching
                                // width.
                                switch (fieldLength)
                                {
                                    case 4:
                                        value = Float.intBitsToFloat(byteBuffer.readLongLE());
                                        break;
                                    case 8:
                                        value = Double.longBitsToDouble(byteBuffer.readLongLongLE());
                                        break;
                                    default:
                                        break;
                                }
                                switch (userType)
                                {
                                    case Types.LONGNVARCHAR:
                                    case Types.NCHAR:
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        return value.toString();
                                    case Types.BIT:
                                    case Types.BOOLEAN:
                                        return value.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                                    case Types.TINYINT:
                                        return value.byteValue();
                                    case Types.BIGINT:
                                        return value.longValue();
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                        return new BigDecimal(value.doubleValue());
                                    case Types.INTEGER:
                                        return value.intValue();
                                    case Types.SMALLINT:
                                        return value.shortValue();
                                    case Types.FLOAT:
                                    case Types.DOUBLE:
                                        return value.doubleValue();
                                    case Types.REAL:
                                        return value.floatValue();
                                    case Types.JAVA_OBJECT:
                                        switch (fieldLength)
                                        {
                                            case 4:
                                                return value.floatValue();
                                            case 8:
                                                return value.doubleValue();
                                            default:
                                                break convertible;
                                        }
                                    default:
                                        break convertible;
                                }
                            }
                            return byteBuffer.read(fieldLength);
                        case 60:    // money
                        case 106:   // decimal
                        case 108:   // numeric
                        case 110:   // moneyn
                        case 122:   // smallmoney
                            if (userType != Types.BINARY && userType != Types.VARBINARY)
                            {
                                BigDecimal value = null;
                                // Money types are read by width, 4 bytes small and 8 bytes full;
                                // decimal and numeric use the column scale.
                                switch (typeInfo.getType())
                                {
                                    case 60:
                                    case 110:
                                    case 122:
                                        switch (fieldLength)
                                        {
                                            case 4:
                                                value = byteBuffer.readSmallMoney();
                                                break;
                                            case 8:
                                                value = byteBuffer.readMoney();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 106:
                                    case 108:
                                        value = byteBuffer.readDecimal(fieldLength, typeInfo.getScale());
                                        break;
                                    default:
                                        break;
                                }
                                switch (userType)
                                {
                                    case Types.LONGNVARCHAR:
                                    case Types.NCHAR:
                                    case Types.NVARCHAR:
                                    case Types.LONGVARCHAR:
                                    case Types.CHAR:
                                    case Types.VARCHAR:
                                        // toPlainString avoids exponent notation, so a value of
                                        // 1E+3 is returned as "1000".
                                        return value.toPlainString();
                                    case Types.BIT:
                                    case Types.BOOLEAN:
                                        return value.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                                    case Types.TINYINT:
                                        return value.byteValue();
                                    case Types.BIGINT:
                                        return value.longValue();
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                    case Types.JAVA_OBJECT:
                                        return value;
                                    case Types.INTEGER:
                                        return value.intValue();
                                    case Types.SMALLINT:
                                        return value.shortValue();
                                    case Types.FLOAT:
                                    case Types.DOUBLE:
                                        return value.doubleValue();
                                    case Types.REAL:
                                        return value.floatValue();
                                    default:
                                        break convertible;
                                }
                            }
                            return byteBuffer.read(fieldLength);
                        case 240:   // user defined type
                            break stringAndBinaryTypes;
                        default:
                            break convertible;
                    }

                    // character data
                    if (column.isLOBHandle)
                    {
                        TdsCharacterInputStream stream  = null;

                        switch (typeInfo.getType())
                        {
                            case 35:
                            case 167:
                            case 175:
                                stream = new TdsCharacterInputStream(connection, this, byteBuffer.read(LOB_HANDLE_LENGTH), index, 0);
                                break;
                            case 99:
                            case 231:
                            case 239:
                            case 241:
                                stream = new TdsCharacterInputStream(connection, this, byteBuffer.read(LOB_HANDLE_LENGTH), index, 1);
                                break;
                            default:
                                break;
                        }
                        switch (userType)
                        {
                            case Types.LONGNVARCHAR:
                            case Types.LONGVARCHAR:
                                return stream;
                            case Types.JAVA_OBJECT:
                                return stream;
                            case Types.CLOB:
                                return new JSQLClob(stream);
                            case Types.NCLOB:
                                return new JSQLNClob(stream);
                            default:
                                break;
                        }
                    }
                    else
                    {
                        if (userType == Types.BINARY || userType == Types.VARBINARY)
                            return byteBuffer.read(fieldLength);

                        // The stream reads binDataBuffer in place, without copying the bytes.
                        if (userType == Types.LONGVARBINARY)
                            return new ByteArrayInputStream(byteBuffer.getByteBuffer(), byteBuffer.getPosition(), fieldLength);

                        String value = null;

                        switch (typeInfo.getType())
                        {
                            case 35:
                            case 167:
                            case 175:
                                // Single-byte types decode with the connection charset; wide types
                                // and xml decode as UTF-16LE.
                                value = new String(byteBuffer.read(fieldLength), charset);
                                break;
                            case 99:
                            case 231:
                            case 239:
                            case 241:
                                value = new String(byteBuffer.read(fieldLength), Charset.forName("UTF-16LE"));
                                break;
                            default:
                                break;
                        }

                        switch (userType)
                        {
                            case Types.LONGNVARCHAR:
                            case Types.NCHAR:
                            case Types.NVARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.CHAR:
                            case Types.VARCHAR:
                            case Types.JAVA_OBJECT:
                                return value;
                            case Types.BIT:
                            case Types.BOOLEAN:
                                // Boolean requests accept "1" or "true" in any case, after
                                // trimming; numeric and date requests parse the trimmed text.
                                return value != null && ("1".equalsIgnoreCase(value.trim())
                                        || "true".equalsIgnoreCase(value.trim()));
                            case Types.TINYINT:
                                return Byte.parseByte(value.trim());
                            case Types.BIGINT:
                                return Long.parseLong(value.trim());
                            case Types.NUMERIC:
                            case Types.DECIMAL:
                                return new BigDecimal(value.trim());
                            case Types.INTEGER:
                                return Integer.parseInt(value.trim());
                            case Types.SMALLINT:
                                return Short.parseShort(value.trim());
                            case Types.FLOAT:
                            case Types.DOUBLE:
                                return Double.parseDouble(value.trim());
                            case Types.REAL:
                                return Float.parseFloat(value.trim());
                            case Types.DATE:
                                return (DateAndTime.parseDateAndTime(value.trim(), connection.useTimeAsSQLDateTime())).getDate();
                            case Types.TIME:
                                return (DateAndTime.parseDateAndTime(value.trim(), connection.useTimeAsSQLDateTime())).getTime();
                            case Types.TIMESTAMP:
                                return (DateAndTime.parseDateAndTime(value.trim(), connection.useTimeAsSQLDateTime())).getTimestamp();
                            case Types.CLOB:
                            case Types.NCLOB:
                                return new DataClob(connection, value);
                            default:
                                break;
                        }
                    }
                }

                // binary data
                if (column.isLOBHandle)
                {
                    switch (userType)
                    {
                        case Types.LONGVARBINARY:
                            return new TdsBinaryInputStream(connection, this, byteBuffer.read(LOB_HANDLE_LENGTH), index, 0);
                        case Types.VARBINARY:
                        case Types.BINARY:
                        {
                            TdsBinaryInputStream stream = new TdsBinaryInputStream(connection, this,
                                    byteBuffer.read(LOB_HANDLE_LENGTH), index, 0);
                            // Binary array requests on a LOB handle read the whole value, sized by
                            // the handle stream's dbDataLen, and close the stream in every case.
                            byte[] b = new byte[(int)stream.dbDataLen];
                            try {
                                stream.read(b);
                                return b;
                            } catch (IOException ioe) {
                                throw new JSQLException(this, ioe.getMessage(), null, 0, false);
                            } finally {
                                try { stream.close(); } catch (IOException ioe) { }
                            }
                        }
                        case Types.LONGVARCHAR:
                            return new TdsCharacterInputStream(connection, this, byteBuffer.read(LOB_HANDLE_LENGTH), index, 1);
                        case Types.BLOB:
                        {
                            TdsBinaryInputStream stream = new TdsBinaryInputStream(connection, this,
                                    byteBuffer.read(LOB_HANDLE_LENGTH), index, 0);
                            return new JSQLBlob(stream);
                        }
                        default:
                            break;
                    }
                }
                else // fixed binary data, no text pointers
                {
                    // Plain binary data converts to upper or lower hex text, a stream over the
                    // buffer, a byte copy or a DataBlob.
                    switch (userType)
                    {
                        case Types.LONGNVARCHAR:
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                            return Util.printHexBinary(byteBuffer.read(fieldLength));
                        case Types.LONGVARBINARY:
                            return new ByteArrayInputStream(byteBuffer.getByteBuffer(), byteBuffer.getPosition(), fieldLength);
                        case Types.VARBINARY:
                        case Types.BINARY:
                            return byteBuffer.read(fieldLength);
                        case Types.BLOB:
                            return new DataBlob(connection, byteBuffer.read(fieldLength));
                        default:
                            break;
                    }
                }
            }

            // user defined type data
            byte[] value = byteBuffer.read(fieldLength);

            switch (userType)
            {
                case Types.LONGNVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    // A hierarchyid user type has its own text form; other user types become hex
                    // text.
                    if (typeInfo.getUdtInfo().getTypeName().equalsIgnoreCase("hierarchyid")) {
                        return Util.bytesToHierarchyid(binDataLocalBuffer, fieldOffset, fieldLength);
                    }
                    return Util.printHexBinary(value);
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.JAVA_OBJECT:
                    return value;
                default:
                    break;
            }
        }

        // Reached only through a break to convertible, that is, when no section handles the pair
        // of types.
        String  msg = "Cannot convert database data type:" + typeInfo.getType() + " to requested JDBC type:" + DataTypes.classNameFromJDBCType(userType);
        JSQLException.makeFromDriverError(connection, this, msg, null, true);
        return null;
    }

    final boolean relative(int nRows) throws JSQLException
    {
        // Client-side: with no current row, a move forward from after-last fails. From
        // before-first, n > 0 lands on row n - 1, and n < 0 counts from the end: with 10 rows, -2
        // gives index 8. Otherwise the move is relative to the current row. Success sets
        // absRowsetPosition to 0.
        if (!isServerSideCursor) // non-server side cursors
        {
            int     nNewRow = -1;

            if (nRowsetRow == ROW_NOT_DEFINED)
            {
                if (resultSet != null)
                    ((JSQLResultSet)resultSet).checkClosed();

                if (absRowsetPosition == ABS_AFTER_LAST && nRows >= 0)
                    return false;

                if (nRows > 0)
                    nNewRow = nRows - 1;

                if (nRows < 0)                   // negative, counted from the last row
                    nNewRow = rowCount() + nRows;
            }
            else
            {
                nNewRow = nRowsetRow + nRows;
            }

            if ((nNewRow >= 0) && findRow(nNewRow))
            {
                absRowsetPosition = 0;
                nRowsetRow = nNewRow;

                return true;
            }

            // cursor before the first or after the last row
            if (nRows >= 0)
                absRowsetPosition = ABS_AFTER_LAST;
            else
                absRowsetPosition = ABS_BEFORE_FIRST;

            nRowsetRow = ROW_NOT_DEFINED;


            return false;
        }
        else // server side cursors
        {
            // Server-side: clears pending column values, then tries to reach the target inside the
            // current block before fetching anything.
            clearColumnsValues(); // clean the columns values
            int     nNewRow = 0;
            nSkippedRows    = 0;

            if (absRowsetPosition >= 0)
            {
                nNewRow = nRowsetRow + nRows;

                if ((nNewRow >= 0) && findRow(nNewRow))
                {
                    nRowsetRow = nNewRow;

                    return true;
                }
            }

            nNewRow = -1;

            // Short forward moves fetch the next block. findRow has counted in nSkippedRows the
            // rows it passed before the block ran out. Example, fetchSize 100: from row 98,
            // relative(5) passes row 99 (skipped 1), then lands on 5 - 1 - 1 = 3 of the new block,
            // absolute 100 + 3 = 103.
            if ((nRows >= 0) && (nRows < fetchSize))
            {
                boolean atEnd = false;

                // if possible, rely on the row count to only go to the next
                // rowset if needed
                int totalResultSetRows = rowCount();
                // When the row count is known and the current row is the last one, no fetch is
                // made: total 50 with block 40 and row 9 gives 40 + 9 + 1 = 50.
                if(totalResultSetRows >= 0 && absRowsetPosition >= 0 && nRowsetRow >= 0
                        && ((absRowsetPosition + nRowsetRow + 1) >= totalResultSetRows))
                {
                    atEnd = true;
                }

                if(!atEnd)
                {
                    doPositionedFetch(FETCH_NEXT, 0, fetchSize);
                    nNewRow = nRows - nSkippedRows - 1;
                }
            }
            else
            {
                // Other moves use an absolute 1-based fetch: from a current row, block + row + n +
                // 1; from before-first, n; from after-last with n < 0, rowCount + n + 1, so -1 on
                // 50 rows fetches row 50. A target of 0 or below fetches nothing and fails.
                int     nAbsRow = -1;

                if (absRowsetPosition >= 0)
                    nAbsRow = absRowsetPosition + nRowsetRow + nRows + 1;
                else
                {
                    if ((absRowsetPosition == ABS_BEFORE_FIRST) && (nRows > 0))
                        nAbsRow = nRows;

                    if ((absRowsetPosition == ABS_AFTER_LAST) && (nRows < 0))
                        nAbsRow = rowCount() + nRows + 1;
                }

                if (nAbsRow > 0)
                {
                    doPositionedFetch(FETCH_ABSOLUTE, nAbsRow, fetchSize);
                    nNewRow = 0;
                }
            }

            if ((nNewRow >= 0) && findRow(nNewRow))
            {
                nRowsetRow =  nNewRow;
                return true;
            }
            else
            {
                nRowsetRow = ROW_NOT_DEFINED;
            }

            // On failure, the sign of n decides which end the cursor is placed at.
            if (nRows >= 0)
                absRowsetPosition = ABS_AFTER_LAST;
            else
                absRowsetPosition = ABS_BEFORE_FIRST;

            return false;
        }
    }

    final void getColumns() throws JSQLException {
        // Waits for the column metadata token and keeps its entries as an array; any other token
        // is reported as an error.
        int nIndex = 0;
        packetRequestor[nIndex++].setType(DBComms.TDS_COL_METADATA);
        StreamPacket p = processPackets(connection, packetRequestor, nIndex, "GetColumnNames", false);
        if (p instanceof StreamColMetadata) {
            columns = ((StreamColMetadata) p).toArray(new ColumnData[((StreamColMetadata) p).size()]);
        } else {
            JSQLException.makeFromDriverError(connection, this, "Cannot process column descriptions for result set", null, true);
        }
    }

    final int doExecuteUpdate(byte nTransmitType) throws JSQLException
    {
        // Result sets are refused here. When keys were requested, an internal statement runs
        // SELECT @@IDENTITY after the count is read, and its result set becomes the generated
        // keys.
        bOnlyResultSets = false;
        autoGeneratedKeys = null;

        sendExecute(nTransmitType);

        if (resultSet != null)
            JSQLException.makeFromDriverError(connection, this, "Statement.executeUpdate result set generated", null, false);

        int nUpd = getUpdateCount();

        if (!bRequestedGeneratedKeys)
            return nUpd;

        Statement s = connection.createInternalStatement();
        try
        {
            autoGeneratedKeys = s.executeQuery("SELECT @@IDENTITY");
        }
        catch (SQLException e)
        {
            JSQLException.makeFromDriverError(connection, this, e.toString(), null, true);
        }

        return nUpd;
    }

    final boolean isSelect(String sql) throws JSQLException {
        // Compares the first six characters of the trimmed text, so sql must be non-null.
        return sql.trim().regionMatches(true, 0, "select", 0, 6);

    }

    final boolean getNextResult() throws JSQLException {

        // The rows of the current result set are skipped first, so the next token read follows
        // them.
        if (resultSet != null)
        {
        	movePastResultSet();
        }

        int nIndex = 0;

        // Stopping tokens: DONE unless only result sets are wanted, DONEINPROC for prepared and
        // callable statements, DONEPROC for called procedures, and always column metadata.
        if (!bOnlyResultSets)
        {
            if (nStatementType != STMT_TYPE_STMT)
                packetRequestor[nIndex++].setType(DBComms.TDS_DONEINPROC);

            packetRequestor[nIndex++].setType(DBComms.TDS_DONE);
        }

        if (nStatementType == STMT_TYPE_CALLEDPROC)
        {
            lastRetStatIndex = -1;
            packetRequestor[nIndex++].setType(DBComms.TDS_DONEPROC, false);
        }

        packetRequestor[nIndex++].setType(DBComms.TDS_COL_METADATA, false);   // column metadata

        StreamPacket p = processPackets(connection, packetRequestor, nIndex, "GetNextResults", true);

        // No token and an exhausted buffer mean there are no more results.
        if(p == null && pastEndBuffer()) {
            updateCount = -1;
            return false;
        }

        this.resultSet = null;
        // A DONE ends an update: its row count when it carries one, else -1.
        if (p instanceof StreamDone)
        {
            updateCount = ((StreamDone)p).hasCount() ? (int)((StreamDone)p).getDoneRowCount() : -1;
            return false;
        }

        this.updateCount = -1;

        // Column metadata starts a result set: columns are read, then the rowset is prepared for
        // indexing.
        getColumns();

        // initialize rowset state
        this.resultSet = new JSQLResultSet(this);
        buildNextRowset();

        return true;
    }

    boolean isInsert(String sql){
        // A null text counts as an insert. The first six characters are compared in any case after
        // trimming.
        return sql == null || sql.trim().regionMatches(true, 0, "insert", 0, 6);
    }

    boolean isContainsDefault(String sql){
        // Finds the word default between parentheses, commas or whitespace, in any case: "VALUES
        // (1, DEFAULT)" matches, "defaults" does not. A null text also counts as containing it.
        return sql == null || Pattern.compile("[\\(,\\s]default[\\),\\s]", Pattern.CASE_INSENSITIVE).matcher(sql).find();
    }

    /**
     * Each element of the expression list is one chunk of rows. For each chunk, the bulk statement
     * text is sent as a query, then the column metadata, one ROW token per row with its cells, and
     * a DONE token, as a bulk-load packet whose DONE reply is consumed. Any failure sends a cancel
     * packet and rethrows.
     */
    int[] produceBulk(InsertExpressionList expressionList) throws Exception{
        try{
            String bulkSqlStatement = expressionList.buildBulkSql();
            for(List<List<Ceil>> insertData : expressionList) {
                this.cbufferAppendString(bulkSqlStatement);
                sendCommand(DBComms.PKT_QUERY, 0, true);
                expressionList.getColMetadata().write(this);
                for(List<Ceil> row: insertData){
                    bufferAppendByte(DBComms.TDS_ROW);
                    for(Ceil ceil: row){
                        sendRowColumnData(ceil);
                    }
                }
                bufferAppendByte(DBComms.TDS_DONE);
                bufferAppendInt(0);
                bufferAppendInt(0);
                sendCommand(DBComms.PKT_BULK_LOAD_BCP, 0, false);
                // Slot 0 is replaced with a new requestor object rather than reconfigured.
                packetRequestor[0] = new PacketRequestor(DBComms.TDS_DONE);
                processPackets(connection, packetRequestor, 1, "ConnectionVerify", false);
            }
        }
        catch(Exception e){
            sendCommand(DBComms.PKT_CANCEL_REQ, 0, false);
            throw e;
        }
        return expressionList.getRowsInStatement();
    }

    /**
     * Builds an RPC call to the cursor procedure: cursor id, an operation code chosen from the
     * insert and delete flags, then the 1-based row within the block (row 1 when there is no
     * current row). Values follow unless the call is a delete.
     */
    final StreamDone putRowRPC(JSQLStatement  stmt, boolean bInsert, boolean bDelete) throws JSQLException {
        bufferAppendShort((short)0xFFFF);
        bufferAppendShort((short)0x0001);            // SP_CURSOR
        bufferAppendByte((byte)0);
        bufferAppendByte((byte)0);
        bufferAppendRPCInt(null, stmt.nCursorId, false, false);
        bufferAppendRPCInt(null, bInsert ? 4 : (bDelete ? 34 : 33), false, false);
        int     nRow = 0;
        if (stmt.nRowsetRow != ROW_NOT_DEFINED)
            nRow = stmt.nRowsetRow;
        bufferAppendRPCInt(null, nRow + 1, false, false);
        bufferAppendRPCString(null, "", false);
        if (!bDelete)
        {
            if(stmt.colParam == null) {
                // no column values: insert default values into the cursor's table

                if (bInsert && (stmt.sCursorCommand != null) && (stmt.sCursorTable == null)) {
                    // With no column values, the table is taken from the cursor SQL as the word
                    // after "from " up to the next space: "select * from orders where x=1" gives
                    // "orders". Without a FROM, null is returned and nothing is sent.
                    int     tableStart = stmt.sCursorCommand.toLowerCase().indexOf("from ");

                    if( tableStart>=0 ) {
                        tableStart += 5;

                        int tableEnd = stmt.sCursorCommand.indexOf(32, tableStart);
                        if (tableEnd < 0) tableEnd = stmt.sCursorCommand.length();
                        stmt.sCursorTable = stmt.sCursorCommand.substring(tableStart,tableEnd);
                    }
                }

                if(stmt.sCursorTable == null) {
                    return null;
                }

                bufferAppendRPCString(null, "INSERT " + stmt.sCursorTable + " DEFAULT VALUES", false);
            } else {
                sendParamsByRPC(stmt.colParam, stmt.columns, true);
            }
        }
        // Sent with the query timeout; the DONEPROC reply is returned to the caller.
        sendCommand(DBComms.PKT_RPC, queryTimeout, false);
        packetRequestor[0].setType(DBComms.TDS_DONEPROC);
        return (StreamDone)processPackets(connection, packetRequestor, 1, "putRow", false);
    }

    // Send a batch of parameters by RPC call
    final boolean sendParamsByRPC(final Parameter[] colParam, final ColumnData[] colNames, boolean isCursorInsert) throws JSQLException {
        // Null slots are skipped. Each value is named after its result column when metadata is
        // given, and its stored JDBC type chooses the writer. It always returns true.
        String      colName;

        for (int i=0;i<colParam.length;i++)
            if (colParam[i] != null) {
                colName = colNames == null || colNames[i] == null ? null : (colNames[i].getColName());

                Parameter p = colParam[i];

                switch (p.nType) {
                    case -96:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.OTHER:
                    case Types.JAVA_OBJECT:
                    case Types.STRUCT:
                    case Types.REF:
                        bufferAppendRPCString(colName, p.strValue, p.bOut, asciiPreparedParameters, charset);
                        break;
                    case Types.LONGNVARCHAR:
                    case Types.NCLOB:
                        bufferAppendRPCReader(colName, p.inputReaderReference, p.getInputStreamLength(), p.bOut, false, charset);
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        bufferAppendRPCInt(colName, p.booleanValue ? 1 : 0, p.bNull, p.bOut);
                        break;
                    case Types.TINYINT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                        bufferAppendRPCInt(colName, p.intValue, p.bNull, p.bOut);
                        break;
                    case Types.BIGINT:
                        // A non-null BIGINT is sent as its decimal text; a null one goes through
                        // the big-integer writer.
                        if (p.bNull) {
                            bufferAppendRPCBigInt(colName, 0, true, p.bOut);
                        } else {
                            bufferAppendRPCString(colName, Long.valueOf(p.longValue).toString(), p.bOut);
                        }
                        break;
                    case Types.LONGVARBINARY:
                    case Types.BLOB:
                        bufferAppendRPCInputStream(colName, p.inputStreamReference, p.getInputStreamLength(), p.bOut);
                        break;
                    case Types.VARBINARY:
                    case Types.BINARY:
                        bufferAppendRPCByteArray(colName, p.byteArrayValue, p.bOut, tdsVersion);
                        break;
                    case Types.LONGVARCHAR:
                    case Types.CLOB:
                        bufferAppendRPCReader(colName, p.inputReaderReference, p.getInputStreamLength(), p.bOut, asciiPreparedParameters, charset);
                        break;
                    case Types.NULL:
                        bufferAppendRPCString(colName, null, p.bOut);
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        bufferAppendRPCBigDecimal(colName, p.bigDecimalValue, p.nScale, 38, p.bOut);
                        break;
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        bufferAppendRPCDouble(colName, p.doubleValue, p.bNull, p.bOut);
                        break;
                    case Types.REAL:
                    {
                        // Going through Float.toString keeps the decimal value the user set: 0.1f
                        // is sent as 0.1, not as 0.10000000149011612.
                        double dValue = Double.valueOf(Float.toString(p.floatValue));
                        bufferAppendRPCDouble(colName, dValue, p.bNull, p.bOut);
                        break;
                    }
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        bufferAppendRPCDateTime(colName, p.dateAndTimeValue, p.bNull, p.bOut);
                        break;
                    // 999 marks a column left unset by clearColumnsValues, so nothing is sent for
                    // it.
                    case 999:   // Used in updates to indicate value not set
                        break;
                    default:
                        JSQLException.makeFromDriverError(connection, this, "SendParams.No RPC mapping for type:" + p.nType + " column:" + (i+1), null, true);
                        break;
                }
            }

        return true;
    }

    void updateLOBMetaData(){
        // Applies whichever metadata source exists, or both: the JSQLLOB metadata first, then the
        // pre-execute metadata.
        if(jsqlLobClmns != null || preExecClmns != null){
            if(!(jsqlLobClmns != null && preExecClmns != null)){
                updateLOBMetaData(jsqlLobClmns != null ? jsqlLobClmns : preExecClmns);
            }
            else{
                updateLOBMetaData(jsqlLobClmns);
                updateLOBMetaData(preExecClmns);
            }
        }
    }

    // helper method
    private final void validateColumnIndex(int index) throws JSQLException {
        int     nCols   = columns.length;

        // A server-side cursor's last column is the hidden row status, as in getColumnCount.
        if (isServerSideCursor)
            nCols--;

        if (index < 1)
            JSQLException.makeFromDriverError(connection, this, "Invalid column index: " + index + ". Minimum index is 1", "07009", false);

        if (index > nCols)
            JSQLException.makeFromDriverError(connection, this, "Invalid column index: " + index + ". Maximum index is:" + nCols, "07009", false);

        if (nRowsetRow == ROW_NOT_DEFINED)
            JSQLException.makeFromDriverError(connection, this, "Result set has no current row", null, false);
    }

    private final boolean findRow(int nNewRow) throws JSQLException
    {
        if (nNewRow < 0)
            JSQLException.makeFromDriverError(connection, this, "Invalid row to find:" + nNewRow, null, true);

        int     nToSkip;

        // When the target lies ahead of the current row, the search continues from
        // nStartRowOffset, which already points past the current row, so the distance minus one
        // rows are skipped: from 2 to 5, rows 3 and 4 are skipped. Otherwise it restarts at the
        // first row of the buffer and skips nNewRow rows.
        if (nRowsetRow != ROW_NOT_DEFINED && nNewRow > nRowsetRow)
            nToSkip = nNewRow - nRowsetRow - 1;
        else
        {
            nStartRowOffset  = inBufferIndex;
            nToSkip          = nNewRow;
        }

        nSkippedRows = 0;

        while (true)
        {
            byte lastPacket = indexRow();

            // not a ROW (0xD1), nor an NBCROW (0xD2) on TDS 7.3B and later
            if (lastPacket != DBComms.TDS_ROW && (tdsVersion < TdsVersion.TDS_73_B || lastPacket != DBComms.TDS_NBCROW))
            {
                // An error token among the rows moves past the result set and lets processPackets
                // handle the error before failing.
                if (lastPacket == DBComms.TDS_ERR)
                {
                    movePastResultSet();
                    packetRequestor[0].setType(DBComms.TDS_ERR);
                    processPackets(connection, packetRequestor, 1, "EndOfResultSet", true);
                }
                return false;
            }

            // Advances the start offset at once, so it always points at the row after the last one
            // indexed.
            nStartRowOffset = nEndRowOffset + 1;

            if (nSkippedRows >= nToSkip)
                return true;

            nSkippedRows++;
        }
    }

    private void initRowset(boolean bFoundFirstRow) throws JSQLException
    {
        int nCols   = columns.length;

        // The index arrays only grow; arrays left from an earlier, wider result are reused.
        if (nFieldLen == null || nFieldLen.length < nCols)
            initIndexArrays(nCols);

        nIndexColLenSize    = new int[nCols];
        nIndexColLen        = new int[nCols];

        for (int i=0; i<nCols; i++)
        {
            ColumnData col = columns[i];

            // Each column's prefix size comes from its type and the TDS version. Fixed-length
            // types keep their metadata length, which makes indexRow skip the prefix.
            nIndexColLenSize[i]     = DataTypes.getStreamLengthSize(col.getTypeInfo().getType(), tdsVersion);
            nIndexColLen[i]         = col.getTypeInfo().isFixedLenType() ? col.getTypeInfo().getLength() : 0;
        }

        nStartRowOffset     = inBufferIndex;
        nEndRowOffset       = 0;

        // Only client-side results reset the count and position here; for server cursors,
        // cursorOpen and doPositionedFetch own those fields.
        if (!isServerSideCursor)
        {
            nTotalResultSetRows = -1;
            nRowsetRow = ROW_NOT_DEFINED;
            absRowsetPosition = ABS_BEFORE_FIRST;
            bHasRows = bFoundFirstRow;
        }
    }

	private final void moveToLastUpdateCount() throws JSQLException {
		// Callable statements keep their own result sequence; they are never advanced here.
		if(this instanceof CallableStatement) {
			return;
		}

		if(this.updateCount == -1) {
			// current statement returns a result set, so has no further update counts
			return;
		}

		// Reads results while each one is an update count. The first result that is not a count
		// rewinds the buffer index and the count, so the last count stays current: counts 1 then 3
		// leave 3.
		int tries = 0;
		while(true) {
			int orgIndex = this.inBufferIndex; // for rolling back
			int orgUpd = this.updateCount;
			this.getNextResult();

			if(this.updateCount == -1) {
				// rollback and exit
				this.inBufferIndex = orgIndex;
				this.updateCount = orgUpd;
				break;
			}
			tries++;
		}
	}


    /**
     * Same state machine as translateSQLSyntax, but the JSQLLOB(column, table) form becomes the
     * datalength:textptr text expression aliased as the bare column name. Only the part before the
     * first dot is dropped: "x.doc" gives the label "doc".
     */
    private String translateTextPtr(String sql) {
        int p = sql.indexOf("JSQLLOB");
        if(p < 0) {
            p = sql.indexOf("jsqllob");
        }
        if(p < 0) {
            return sql;
        } else {
            isJSQLLOBUsed = true;
        }
        int cols = 0;
        int px = 0;

        for (;;) {
           px = sql.indexOf(',', px);
           if (px < 0) {
             break;
           }
           px++;
           cols++;
        }
        StringTokenizer st = new StringTokenizer(sql, " (),",true);
        final int TEXT_EXPECTED = 0;
        final int JSQLLOB_EXPECTED = 1;
        final int LEFT_PAR_EXPECTED = 2;
        final int COL_EXPECTED = 3;
        final int COMMA_EXPECTED = 4;
        final int TABLE_EXPECTED = 5;
        int state = TEXT_EXPECTED;
        String newSQL = "";
        String colLabel = null;
        String colQualifiedName = null;
        String columnTable = null;
        int selectColDelims = 0;
        int start = 0;
        int parenthesisCount = 0;


        while(st.hasMoreTokens()) {
            String token;
            token = st.nextToken();

            if(token.equalsIgnoreCase("JSQLLOB")) {
                state = JSQLLOB_EXPECTED;
                continue;
            }

            if(token.equals("(")){
                parenthesisCount++;
                if(state == JSQLLOB_EXPECTED) {
                    state = LEFT_PAR_EXPECTED;
                    continue;
                }
            }

            if(state == LEFT_PAR_EXPECTED) {
                if(token.trim().length() > 0) {
                    colLabel = token;
                    colQualifiedName = token;
                    int pos = colLabel.indexOf('.');
                    if(pos >= 0) {
                        colLabel = colLabel.substring(pos + 1, colLabel.length());
                    }
                    state = COL_EXPECTED;
                }
                continue;
            }

            if(token.equals(",")) {
                if(state == COL_EXPECTED) {
                    state = COMMA_EXPECTED;
                    continue;
                } else {
                    if(parenthesisCount == 0) {
                        selectColDelims++;
                    }
                }
            }
            if(state == COMMA_EXPECTED) {
                if(token.trim().length() > 0) {
                    columnTable = token;
                    state = TABLE_EXPECTED;
                }
                continue;
            }
            if(token.equals(")")){
                parenthesisCount--;
                if(state == TABLE_EXPECTED) {
                    // replace 'JSQLLOB(column, table)' with the length and text pointer of the column
                    newSQL = newSQL + "(CAST(datalength(" + columnTable + "." + colQualifiedName + ") as CHAR(16))+ ':'+" + "CAST(textptr(" + columnTable + "." + colQualifiedName + ") AS CHAR(16)))";
                    newSQL = newSQL + " as " + colLabel + " ";
                    isJSQLLOBUsed = true;
                    continue;
                }
            }

            newSQL = newSQL + token;

            if(token.trim().length() > 0) {
                state = TEXT_EXPECTED;
            }
        }
        return newSQL;
    }

    private HashMap parseColumns(String str) throws JSQLException {
        // Splits on commas and rejoins pieces until their parentheses balance, so "id, ISNULL(a,
        // b), c" yields three entries, keyed 0, 1, 2. Text that ends still unbalanced is reported
        // as too complex.
        StringTokenizer st = new StringTokenizer(str,",");
        String token;
        int state = 0;
        int parenthesisCnt = 0;
        String nextToken = "";
        boolean sqlImpExcep = false;
        HashMap localHM = new HashMap();

        int count = 0;

        while(st.hasMoreTokens()){
            token = st.nextToken();
            if((token.indexOf("(") >= 0) && (state == 0)){
                state = 1;
                boolean complete = checkBalancedParenthesis(token);
                if(!complete){
                    nextToken = nextToken + token ;
                }
                if(complete){
                    localHM.put(count++, token);
                }
                continue;
            }

            if(state == 1){
                // Get all the rest to get a full column
                nextToken = nextToken + token ;
                boolean complete = checkBalancedParenthesis(nextToken);
                if(complete){
                    state = 0;
                    localHM.put(count++, nextToken);
                    nextToken = "";
                }
                continue;
            }
            localHM.put(count++, token);
        }

        if(state != 0){
            sqlImpExcep = true;
        }

        if(sqlImpExcep){
            JSQLException.makeFromDriverError(connection, this, "Since preExecuteMetaData is turned "
                    + "on, complex queries may not be processed.", null, true);
        }

        return localHM;
    }

    private boolean sendExecute(byte nTransmitType) throws JSQLException {
        // Resets the per-execution state and closes any open cursor, then sends the command buffer
        // and reads the first result.
        CheckClosed();

        columns = null;
        bOutParamsGot = false;

        if (nCursorId != 0) closeServerCursor();

        colParam = null;
        resultSet = null;

        // Client-side limits wrap this one command: the SET lines are inserted ahead of the text,
        // and the appended lines restore TEXTSIZE to Integer.MAX_VALUE and ROWCOUNT to 0.
        if ((maxFieldSize > 0) && !this.isServerSideCursor)
        {
            cbufferInsertString("SET TEXTSIZE " + maxFieldSize + "\n");
            cbufferAppendString("\nSET TEXTSIZE " + Integer.MAX_VALUE);
        }

        if ((maxRows > 0) && !this.isServerSideCursor)
        {
            cbufferInsertString("SET ROWCOUNT " + maxRows + "\n");
            cbufferAppendString("\nSET ROWCOUNT " + 0);
        }

        sendCommand(nTransmitType, queryTimeout, false);

        boolean bRes =  getNextResult();
        if(lastUpdateCount){
            moveToLastUpdateCount();
        }
        return bRes;
    }


    private boolean isUpdate(String sql){
        // A null text counts as an update; the first six characters are compared in any case after
        // trimming.
        return sql == null || sql.trim().regionMatches(true, 0, "update", 0, 6);
    }

    /**
     * Builds the grouping key for bulk portions: the upper-case verb, and for inserts "INSERT INTO
     * db.schema.table(cols)". "insert into dbo.t (a, b) values (1, 2)" gives "INSERT INTO
     * .DBO.T(A,B)". A TOP clause, OPENQUERY/OPENROWSET, an empty target or a missing VALUES (the
     * exception path) gives plain "INSERT".
     */
    private String getPrefix(String sql){
        String collapsedSql = sql.replaceAll("\\s+", " ");
        String action = collapsedSql.substring(0,collapsedSql.indexOf(" ")).trim().toUpperCase();
        if("INSERT".equals(action)){
            try{
                String prefix = sql.substring(0, sql.toUpperCase().indexOf("VALUES")).replaceAll("\\s+", " ").trim().toUpperCase();
                prefix = prefix.substring("INSERT".length()).trim();
                if(prefix.startsWith("TOP")){
                    return action;
                }
                if(prefix.startsWith("INTO")){
                    prefix = prefix.substring("INTO".length()).trim();
                }

                int dstEndIdx = prefix.indexOf("(");
                if(dstEndIdx == -1){
                    dstEndIdx = prefix.length();
                }

                String insertDst = prefix.substring(0, dstEndIdx).replaceAll(" ", "")
                        .replaceAll("'", "").replaceAll("\"","").replaceAll("`", "");
                if(insertDst.startsWith("OPENQUERY") || insertDst.startsWith("OPENROWSET")){
                    return action;
                }
                if(insertDst.length() == 0){
                    return action;
                }
                // Dotted names are read from the right: the last part is the table, then the
                // schema, then the database, and missing parts print as empty.
                String[] dstAsArray = insertDst.split("\\.");
                String tableName = Util.removeSquareBrackets(dstAsArray[dstAsArray.length - 1]);
                String schemaName = Util.removeSquareBrackets(dstAsArray.length > 1 ? dstAsArray[dstAsArray.length - 2] : null);
                String databaseName = Util.removeSquareBrackets(dstAsArray.length > 2 ? dstAsArray[dstAsArray.length - 3] : null);

                prefix = prefix.substring(dstEndIdx).trim();
                List<String> columnNameList = null;
                if (prefix.startsWith("(")) {
                    if (!prefix.contains(")")) {
                        return action;
                    } else {
                        String[] columnNames = prefix.substring(1, prefix.indexOf(")")).replaceAll(" ", "").split(",");
                        columnNameList = new ArrayList(columnNames.length);
                        for (String columnName : columnNames) {
                            columnNameList.add(Util.removeSquareBrackets(columnName));
                        }
                    }
                }

                StringBuilder sb = new StringBuilder(action);
                sb.append(" INTO ");
                sb.append(databaseName != null ? databaseName : "").append(".");
                sb.append(schemaName != null ? schemaName : "").append(".");
                sb.append(tableName != null ? tableName : "");

                if(columnNameList != null){
                    sb.append("(");
                    boolean isFirst = true;
                    for(String cd: columnNameList){
                        if(isFirst == false){
                            sb.append(",");
                        }
                        sb.append(cd);
                        isFirst = false;
                    }
                    sb.append(")");
                }

                return sb.toString();
            }
            catch(Exception e){
                if(ControlSwitches.bulkLoadDebug){
                    Util.println(e.getMessage());
                }
                return action;
            }
        }
        return action;
    }

    /**
     * A statement with the current prefix and no DEFAULT stays in the current portion. Otherwise a
     * new portion may start, after the previous one is demoted to non-bulk when it holds fewer
     * than bulkMinSize statements; currentIndx minus its start is that count.
     */
    private void addSplitter(String sql) throws JSQLException{
        String currBulkStatementPrefix = getPrefix(sql);
        if(currBulkStatementPrefix.equals(bulkStatementPrefix) && !isContainsDefault(sql)){
            return;
        }
        bulkStatementPrefix = currBulkStatementPrefix;

        // before adding a splitter check whether the previous portion is small;
        // if yes, then mark it as a non-bulk portion

        int currentIndx = bulkStatementBuffer.size() - 1;
        int splittersSize = bulkStatementBufferSplitters.size();
        if(bulkStatementBufferSplittersIsBulk.get(splittersSize - 1)
                && currentIndx - bulkStatementBufferSplitters.get(splittersSize - 1) < bulkMinSize){
            bulkStatementBufferSplittersIsBulk.set(splittersSize - 1, false);
        }

        // An insert without DEFAULT opens a bulk portion. When the last two portions are both
        // non-bulk, the last splitter is moved here and flagged bulk instead, so the demoted
        // statements join the plain portion before them.
        if(isInsert(currBulkStatementPrefix) && !isContainsDefault(sql)){
            if(!bulkStatementBufferSplittersIsBulk.get(splittersSize - 1)){
                if(splittersSize -2 < 0){
                    JSQLException.makeFromDriverError(connection, this, "Impossible situation", null, false);
                }
                else if(!bulkStatementBufferSplittersIsBulk.get(splittersSize - 2)){
                    // two non-bulk portions in a row: reuse the last splitter for the new bulk portion
                    bulkStatementBufferSplitters.set(splittersSize - 1, currentIndx);
                    bulkStatementBufferSplittersIsBulk.set(splittersSize -1, true);
                    return;
                }
            }
            bulkStatementBufferSplitters.add(currentIndx);
            bulkStatementBufferSplittersIsBulk.add(true);

        }
        else{
            // Other statements open a plain portion only after a bulk one; consecutive plain
            // statements share one portion. Example with bulkMinSize 2: three inserts into t, then
            // an UPDATE, give splitters 0 (bulk) and 3 (plain).
            if(bulkStatementBufferSplittersIsBulk.get(splittersSize -1)) {
                bulkStatementBufferSplitters.add(currentIndx);
                bulkStatementBufferSplittersIsBulk.add(false);
            }
        }
    }

    private int[] processBulk(List<String> bulkStatementBuffer, int batchSize) throws SQLException{
            // An empty portion clears the batch and returns no counts.
            if (bulkStatementBuffer.isEmpty()) {
                clearBatch();
                return new int[0];
            }
            if (ControlSwitches.bulkLoadDebug) {
                StringBuilder logMessageBuilder = new StringBuilder("Bulk queries processing. Queries to be processed:\n");
                for (String statement : bulkStatementBuffer) {
                    logMessageBuilder.append(" - ").append(statement).append("\n");
                }
                Util.log(logMessageBuilder.toString());
            }
            // The statements are parsed into an expression list and loaded through produceBulk;
            // any failure becomes a BatchUpdateException.
            try {
                InsertExpressionList expressionList = new InsertExpressionList(bulkStatementBuffer, this, batchSize);
                return produceBulk(expressionList);
            } catch (Exception e) {
                if (ControlSwitches.bulkLoadDebug) {
                    Util.log(e.getMessage());
                }
                throw new BatchUpdateException(e);
            }
    }

    /**
     * Writes one cell in the bulk row encoding of its column type. A prepared cell takes its value
     * from its Parameter; a literal cell parses the text from the statement. A NULL into a
     * non-nullable column is refused before anything is written.
     */
    private void sendRowColumnData(Ceil ceil) throws Exception{
        if (ceil.isNull() && !ceil.getColumnData().isNullable()) {
            throw new IllegalStateException(
                    String.format("Cannot insert the value NULL into column '%s'; column does not allow nulls.",
                            ceil.getColumnData().getColName()));
        }

        int type = ceil.getColumnData().getTypeInfo().getType();

        switch(type){
            // Short character and binary values carry a 2-byte length, and -1 marks NULL.
            case 175:   // char
                if (ceil.isNull()){
                    bufferAppendShort((short)-1);
                }
                else{
                    byte[] bytes;
                    if(ceil.isPrepared()) {
                        bytes = ceil.getColParameter().toStringBytes(charset);
                    } else {
                        bytes = ceil.getValue().getBytes(charset);
                    }
                    bufferAppendShort((short) bytes.length);
                    bufferAppendByteArray(bytes);
                }
                break;
            case 173:   // binary
                if(ceil.isNull()){
                    bufferAppendShort((short)-1);
                }
                else{
                    byte[] bytes;
                    if(ceil.isPrepared()) {
                        bytes = ceil.getColParameter().toByteArray();
                    } else {
                        bytes = Util.parseHex(ceil.getValue());
                    }
                    bufferAppendShort((short) bytes.length);
                    bufferAppendByteArray(bytes);
                }
                break;
            case 34:    // image
            case 165:   // varbinary
            case 240:   // user defined type
                // image and part-length (max) columns are streamed, with a null stream and length
                // 0 for NULL; other values use the 2-byte length form.
                if (type == 34 || ceil.getColumnData().getTypeInfo().isPartLenType()) {
                    if(ceil.isNull()){
                        bufferAppendBulkInputStream(null, 0L);
                    }
                    else{
                        if(ceil.isPrepared()) {
                            bufferAppendBulkInputStream(ceil.getColParameter().toInputStream(), ceil.getColParameter().getInputStreamLength());
                        } else {
                            byte[] bytes = Util.parseHex(ceil.getValue());
                            bufferAppendBulkInputStream(new ByteArrayInputStream(bytes), bytes.length);
                        }
                    }
                }
                else{
                    if(ceil.isNull()){
                        bufferAppendShort((short)-1);
                    }
                    else {
                        byte[] bytes;
                        if(ceil.isPrepared()) {
                            bytes = ceil.getColParameter().toByteArray();
                        } else {
                            bytes = Util.parseHex(ceil.getValue());
                        }
                        bufferAppendShort((short) bytes.length);
                        bufferAppendByteArray(bytes);
                    }
                }
                break;
            case 35:    // text
            case 167:   // varchar
                // text and part-length varchar are streamed with the connection charset and the
                // single-byte flag; shorter varchar uses the 2-byte length form.
                if (type == 35 || ceil.getColumnData().getTypeInfo().isPartLenType()) {
                    if(ceil.isNull()){
                        bufferAppendBulkReader(null, 0L, asciiPreparedParameters, charset);
                    }
                    else{
                        if(ceil.isPrepared()) {
                            bufferAppendBulkReader(ceil.getColParameter().toReader(),
                                    ceil.getColParameter().getInputStreamLength(), asciiPreparedParameters, charset);
                        } else {
                            bufferAppendBulkReader(new StringReader(ceil.getValue()),
                                    ceil.getValue().length(), asciiPreparedParameters, charset);
                        }
                    }
                }
                else{
                    if(ceil.isNull()){
                        bufferAppendShort((short)-1);
                    }
                    else {
                        byte[] bytes;
                        if(ceil.isPrepared()) {
                            bytes = ceil.getColParameter().toStringBytes(charset);
                        } else {
                            bytes = ceil.getValue().getBytes(charset);
                        }
                        bufferAppendShort((short) bytes.length);
                        bufferAppendByteArray(bytes);
                    }
                }
                break;
            case 99:    // ntext
            case 231:   // nvarchar
            case 241:   // xml
                // Wide types are always encoded as UTF-16LE.
                if (type == 99 || ceil.getColumnData().getTypeInfo().isPartLenType()) {
                    if(ceil.isNull()){
                        bufferAppendBulkReader(null, 0L, false, charset);
                    }
                    else{
                        if(ceil.isPrepared()) {
                            bufferAppendBulkReader(ceil.getColParameter().toReader(),
                                    ceil.getColParameter().getInputStreamLength(), false, charset);
                        } else {
                            bufferAppendBulkReader(new StringReader(ceil.getValue()),
                                    ceil.getValue().length(), false, charset);
                        }
                    }
                }
                else{
                    if(ceil.isNull()){
                        bufferAppendShort((short)-1);
                    }
                    else {
                        byte[] bytes;
                        if(ceil.isPrepared()) {
                            bytes = ceil.getColParameter().toStringBytes(Charset.forName("UTF-16LE"));
                        } else {
                            bytes = ceil.getValue().getBytes("UTF-16LE");
                        }
                        bufferAppendShort((short) bytes.length);
                        bufferAppendByteArray(bytes);
                    }
                }
                break;
            case 239:   // nchar
                if(ceil.isNull()){
                    bufferAppendShort((short)-1);
                }
                else {
                    byte[] bytes;
                    if(ceil.isPrepared()) {
                        bytes = ceil.getColParameter().toStringBytes(Charset.forName("UTF-16LE"));
                    } else {
                        bytes = ceil.getValue().getBytes("UTF-16LE");
                    }
                    bufferAppendShort((short) bytes.length);
                    bufferAppendByteArray(bytes);
                }
                break;
            case 36:    // uniqueidentifier
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    byte[] bytes;
                    if(ceil.isPrepared()) {
                        bytes = ceil.getColParameter().byteArrayValue;
                    } else {
                        bytes = Util.parseHex("0x" + ceil.getValue().replaceAll("-", ""));
                    }

                    // Reverses the first three groups of the textual GUID into wire order. For
                    // "00112233-4455-6677-...", the bytes become 33 22 11 00 55 44 77 66, then the
                    // rest unchanged.
                    swapBytes(bytes, 0, 3);
                    swapBytes(bytes, 1, 2);
                    swapBytes(bytes, 4, 5);
                    swapBytes(bytes, 6, 7);

                    if(bytes.length != 16){
                        throw new IllegalArgumentException("Invalid length identifier for 'uniqueidentifier' data type");
                    }
                    bufferAppendByte((byte) 16);
                    bufferAppendByteArray(bytes);
                }
                break;
            case 38:    // intn
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    // The length byte is the column's declared width, and the value is written in
                    // exactly that width.
                    int length = ceil.getColumnData().getTypeInfo().getLength();
                    bufferAppendByte((byte)length);
                    switch(length){
                        case 1:
                            byte value;
                            if(ceil.isPrepared()) {
                                value = (byte) ceil.getColParameter().toInteger();
                            } else {
                                value = Byte.parseByte(ceil.getValue());
                            }
                            bufferAppendByte(value);
                            break;
                        case 2:
                            short value1;
                            if(ceil.isPrepared()) {
                                value1 = (short) ceil.getColParameter().toInteger();
                            } else {
                                value1 = Short.parseShort(ceil.getValue());
                            }
                            bufferAppendShort(value1);
                            break;
                        case 4:
                            int value2;
                            if(ceil.isPrepared()) {
                                value2 = ceil.getColParameter().toInteger();
                            } else {
                                value2 = Integer.parseInt(ceil.getValue());
                            }
                            bufferAppendInt(value2);
                            break;
                        case 8:
                            long value3;
                            if(ceil.isPrepared()) {
                                value3 = ceil.getColParameter().toLong();
                            } else {
                                value3 = Long.parseLong(ceil.getValue());
                            }
                            bufferAppendLong(value3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 40:    // date
                // Only Parameter types allowed for the column pass; literal cells are not checked.
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIMESTAMP);
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    DateAndTime dateAndTime;
                    if(ceil.isPrepared()) {
                        dateAndTime = ceil.getColParameter().dateAndTimeValue;
                    } else {
                        dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                    }
                    // Written with the length byte 3 ahead of the encoded date.
                    bufferAppendByte((byte)3);
                    bufferAppendDate(dateAndTime.toTdsDate());
                }
                break;
            case 41:    // time
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.TIME, Types.TIMESTAMP);
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    DateAndTime dateAndTime;
                    if(ceil.isPrepared()) {
                        dateAndTime = ceil.getColParameter().dateAndTimeValue;
                    } else {
                        dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                    }
                    bufferAppendByte((byte)5);
                    bufferAppendTime(dateAndTime.toTdsTime());
                }
                break;
            case 42:    // datetime2
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIME, Types.TIMESTAMP);
                if(ceil.isNull()){
                    bufferAppendByte((byte) 0);
                }
                else{
                    DateAndTime dateAndTime;
                    if(ceil.isPrepared()) {
                        dateAndTime = ceil.getColParameter().dateAndTimeValue;
                    } else {
                        dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                    }
                    // datetime2 writes the time part before the date part, after the length byte
                    // 8.
                    bufferAppendByte((byte)8);
                    bufferAppendTime(dateAndTime.toTdsTime());
                    bufferAppendDate(dateAndTime.toTdsDate());
                }
                break;
            case 43:    // datetimeoffset
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIME, Types.TIMESTAMP);
                if(ceil.isNull()){
                    bufferAppendByte((byte) 0);
                }
                else{
                    DateAndTime dateAndTime;
                    if(ceil.isPrepared()) {
                        dateAndTime = ceil.getColParameter().dateAndTimeValue;
                    } else {
                        dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                    }
                    // The value has no zone, so it goes out as datetime2 does, with offset 0.
                    bufferAppendByte((byte)10);
                    bufferAppendTime(dateAndTime.toTdsTime());
                    bufferAppendDate(dateAndTime.toTdsDate());
                    bufferAppendShort((short) 0);
                }
                break;
            case 48:    // tinyint
            {
                // Fixed-length types from here on have no length byte.
                byte value;
                if(ceil.isPrepared()) {
                    value = (byte) ceil.getColParameter().toInteger();
                } else {
                    value = Byte.parseByte(ceil.getValue());
                }
                bufferAppendByte(value);
                break;
            }
            case 50:    // bit
            {
                boolean value;
                if(ceil.isPrepared()) {
                    value = ceil.getColParameter().toBoolean();
                } else {
                    // A literal is true for "1" or for "true" in any case; anything else is false.
                    value = "1".equals(ceil.getValue()) || Boolean.parseBoolean(ceil.getValue());   // T-SQL bit literal 1
                }
                bufferAppendByte((byte) (value ? 1 : 0));
                break;
            }
            case 52:    // smallint
            {
                short value;
                if(ceil.isPrepared()) {
                    value = (short) ceil.getColParameter().toInteger();
                } else {
                    value = Short.parseShort(ceil.getValue());
                }
                bufferAppendShort(value);
                break;
            }
            case 56:    // int
            {
                int value;
                if(ceil.isPrepared()) {
                    value = ceil.getColParameter().toInteger();
                } else {
                    value = Integer.parseInt(ceil.getValue());
                }
                bufferAppendInt(value);
                break;
            }
            case 58:    // smalldatetime
            {
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIME, Types.TIMESTAMP);
                DateAndTime dateAndTime;
                if(ceil.isPrepared()) {
                    dateAndTime = ceil.getColParameter().dateAndTimeValue;
                } else {
                    dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                }
                short[] dateTime = dateAndTime.toTdsSmallDateTime();
                bufferAppendShort(dateTime[0]);
                bufferAppendShort(dateTime[1]);
                break;
            }
            case 59:    // real
            {
                float value;
                if(ceil.isPrepared()) {
                    value = ceil.getColParameter().toFloat();
                } else {
                    value = Float.parseFloat(ceil.getValue());
                }
                bufferAppendInt(Float.floatToIntBits(value));
                break;
            }
            case 60:    // money
            {
                BigDecimal bd;
                if(ceil.isPrepared()) {
                    // Money is rounded to 4 decimals, half up, then scaled by 10000: 12.34567
                    // becomes 12.3457 and is written as 123457.
                    bd = ceil.getColParameter().toMoney().setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                } else {
                    bd = new BigDecimal(ceil.getValue()).setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                }
                bufferAppendMoney(bd.longValue());
                break;
            }
            case 61:    // datetime
            {
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIME, Types.TIMESTAMP);
                DateAndTime dateAndTime;
                if(ceil.isPrepared()) {
                    dateAndTime = ceil.getColParameter().dateAndTimeValue;
                } else {
                    dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                }
                int[] dateTime = dateAndTime.toTdsDateTime();
                bufferAppendInt(dateTime[0]);
                bufferAppendInt(dateTime[1]);
                break;
            }
            case 62:    // float
            {
                double value;
                if(ceil.isPrepared()) {
                    value = ceil.getColParameter().toDouble();
                } else {
                    value = Double.parseDouble(ceil.getValue());
                }
                bufferAppendLong(Double.doubleToLongBits(value));
                break;
            }
            case 98:    // sql_variant
                // A 4-byte length (0 for NULL), then the value as an nvarchar variant: base type 231,
                // 7 property bytes (collation, max length 8000) and the UTF-16LE data.
                if(ceil.isNull()){
                    bufferAppendInt(0);
                }
                else{
                    byte[] bytes;
                    if(ceil.isPrepared()) {
                        bytes = ceil.getColParameter().toStringBytes(Charset.forName("UTF-16LE"));
                    } else {
                        bytes = ceil.getValue().getBytes("UTF-16LE");
                    }
                    // The 9 counts the two header bytes and the seven property bytes ahead of the
                    // data, so "ab" (4 bytes) is written with length 13.
                    bufferAppendInt(9 + bytes.length);
                    bufferAppendByte((byte)-25);
                    bufferAppendByte((byte)7);
                    bufferAppendByteArray(new byte[]{9, 4, -48, 0, 52});
                    bufferAppendShort((short)8000);
                    bufferAppendByteArray(bytes);
                }
                break;
            case 104:   // bitn
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    boolean value;
                    if(ceil.isPrepared()) {
                        value = ceil.getColParameter().toBoolean();
                    } else {
                        value = "1".equals(ceil.getValue()) || Boolean.parseBoolean(ceil.getValue());   // T-SQL bit literal 1
                    }
                    bufferAppendByte((byte)1);
                    bufferAppendByte((byte) (value ? 1 : 0));
                }
                break;
            case 106:   // decimal
            case 108:   // numeric
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    BigDecimal bd;
                    if(ceil.isPrepared()) {
                        bd = ceil.getColParameter().toBigDecimal();
                    } else {
                        bd = new BigDecimal(ceil.getValue());
                    }
                    // The value is rounded half up to the column scale, so 1.235 at scale 2 is
                    // written as 1.24.
                    bufferAppendBigDecimal(bd.setScale(ceil.getColumnData().getTypeInfo().getScale(), RoundingMode.HALF_UP));
                }
                break;
            case 109:   // fltn
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    int length = ceil.getColumnData().getTypeInfo().getLength();
                    bufferAppendByte((byte)length);
                    switch(length){
                        case 4:
                            float value;
                            if(ceil.isPrepared()) {
                                value = ceil.getColParameter().toFloat();
                            } else {
                                value = Float.parseFloat(ceil.getValue());
                            }
                            bufferAppendInt(Float.floatToIntBits(value));
                            break;
                        case 8:
                            double value1;
                            if(ceil.isPrepared()) {
                                value1 = ceil.getColParameter().toDouble();
                            } else {
                                value1 = Double.parseDouble(ceil.getValue());
                            }
                            bufferAppendLong(Double.doubleToLongBits(value1));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 110:   // moneyn
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    // The declared length chooses the form: 4 is small money as an int, 8 is money
                    // as a long, both scaled by 10000.
                    int length = ceil.getColumnData().getTypeInfo().getLength();
                    bufferAppendByte((byte)length);
                    switch(length){
                        case 4:
                            BigDecimal bd;
                            if(ceil.isPrepared()) {
                                bd = ceil.getColParameter().toSmallMoney().setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                            } else {
                                bd = new BigDecimal(ceil.getValue()).setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                            }
                            bufferAppendInt(bd.intValue());
                            break;
                        case 8:
                            BigDecimal bd2;
                            if(ceil.isPrepared()) {
                                bd2 = ceil.getColParameter().toMoney().setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                            } else {
                                bd2 = new BigDecimal(ceil.getValue()).setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                            }
                            bufferAppendMoney(bd2.longValue());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 111:   // datetimn
                checkType(ceil.getColParameter(), ceil.getColumnData(), Types.DATE, Types.TIME, Types.TIMESTAMP);
                if(ceil.isNull()){
                    bufferAppendByte((byte)0);
                }
                else{
                    // The declared length chooses small datetime (4) or datetime (8), after the
                    // length byte.
                    int length = ceil.getColumnData().getTypeInfo().getLength();
                    bufferAppendByte((byte)length);
                    switch(length){
                        case 4:
                            DateAndTime dateAndTime;
                            if(ceil.isPrepared()) {
                                dateAndTime = ceil.getColParameter().dateAndTimeValue;
                            } else {
                                dateAndTime = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                            }
                            short[] dateTime = dateAndTime.toTdsSmallDateTime();
                            bufferAppendShort(dateTime[0]);
                            bufferAppendShort(dateTime[1]);
                            break;
                        case 8:
                            DateAndTime dateAndTime2;
                            if(ceil.isPrepared()) {
                                dateAndTime2 = ceil.getColParameter().dateAndTimeValue;
                            } else {
                                dateAndTime2 = DateAndTime.parseDateAndTime(ceil.getValue(), connection.useTimeAsSQLDateTime());
                            }
                            int[] dateTime2 = dateAndTime2.toTdsDateTime();
                            bufferAppendInt(dateTime2[0]);
                            bufferAppendInt(dateTime2[1]);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 122:   // smallmoney
            {
                BigDecimal bd;
                if(ceil.isPrepared()) {
                    bd = ceil.getColParameter().toSmallMoney().setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                } else {
                    bd = new BigDecimal(ceil.getValue()).setScale(4, RoundingMode.HALF_UP).multiply(new BigDecimal("10000"));
                }
                bufferAppendInt(bd.intValue());
                break;
            }
            case 127:   // bigint
            {
                long value;
                if(ceil.isPrepared()) {
                    value = ceil.getColParameter().toLong();
                } else {
                    value = Long.parseLong(ceil.getValue());
                }
                bufferAppendLong(value);
                break;
            }
            default:
                // Any other column type stops the load with the type and column name.
                throw new IllegalStateException(String.format("Unrecognized type '%s' for '%s' column", ceil.getColumnData().getTypeName(),
                        ceil.getColumnData().getColName()));
        }

    }

    /**
     * Runs the joined text as one command and reads one result per batch position. Every slot
     * starts as EXECUTE_FAILED. Failures are recorded, keeping the first error, and the remaining
     * statements are still read; at the end one BatchUpdateException carries all counts.
     */
    private int[] processBatch(StringBuffer batchStatementBuffer, int batchSize) throws SQLException{
        int[] res = new int[batchSize];

        for(int i = 0 ; i < res.length ; i++) {
            res[i] = Statement.EXECUTE_FAILED;
        }

        boolean bueCaught = false;
        BatchUpdateException bue = null;

        // Text that is empty while positions exist means only non-updates were added; that is
        // reported as SELECT not permitted.
        if(batchStatementBuffer.length() == 0 && batchSize > 0) {
            bueCaught = true;
            bue = new BatchUpdateException("SELECT not permitted in batch", res);
            clearBatch();
            throw bue;
        }
        if (batchStatementBuffer.length() == 0) {
            clearBatch();
            return new int[0];
        }
        userSQL = batchStatementBuffer.toString();
        cbufferAppendString(batchStatementBuffer.toString());

        int count = 0;
        boolean firstStmtFailed = false;
        try {
            // After doExecute the first statement's result is already current. If that statement
            // fails, the error is recorded and the next getNextResult reads the next statement's
            // result.
            doExecute(DBComms.PKT_QUERY);
        } catch (JSQLException jsqle) {
            firstStmtFailed = true;
            bueCaught = true;
            bue = new BatchUpdateException(jsqle.getMessage(), res);
        }
        boolean passedFirstValidStmt = false;
        for (int i = 0; i < batchSize; i++) {
            try {
                // Positions of non-updates were never sent, so no result is read for them.
                if (invalidBatchStmts.containsKey(i)) { // Never executed
                    if (!bueCaught) {
                        bueCaught = true;
                        bue = new BatchUpdateException("SELECT not permitted in batch", res);
                    }
                } else if (!passedFirstValidStmt && !firstStmtFailed) {
                    // the result of the first statement is already current
                    res[i] = updateCount;
                    if(res[i] == -1){
                        res[i] = Statement.EXECUTE_FAILED;
                    }
                    passedFirstValidStmt = true;
                } else if (!passedFirstValidStmt && firstStmtFailed) {
                    passedFirstValidStmt = true;
                } else {
                    getNextResult(); // Go to next statement
                    res[i] = updateCount;
                    if(res[i] == -1){
                        res[i] = Statement.EXECUTE_FAILED;
                    }
                }
            } catch (SQLException exc) {
                res[i] = Statement.EXECUTE_FAILED;
                if (!bueCaught) {
                    bueCaught = true;
                    bue = new BatchUpdateException(exc.toString(),exc.getSQLState(), exc.getErrorCode(), res);
                }
                // Continue with the other statements
            }
        }

        if (bueCaught) {
            // The exception is rebuilt so its counts hold every position read so far.
            bue = new BatchUpdateException(bue.toString(),bue.getSQLState(), bue.getErrorCode(), res);
            clearBatch();
            throw bue;
        }

        return res;
    }

    private void checkType(Parameter colParam, ColumnData cd, int... types) throws IllegalArgumentException {
        // Literal cells and unset values (999) are not checked; otherwise the Parameter type must
        // be among the allowed ones.
        if(colParam == null || colParam.nType == 999){
            return;
        }
        boolean throwException = true;
        for(int t : types) {
            if(colParam.nType == t) {
                throwException = false;
                break;
            }
        }
        if(throwException) {
            throw new IllegalStateException(String.format("Unexpected parameter type for column %s (%d). Expected %s",
                    cd.getColName(), colParam.nType, cd.getTypeName()));
        }
    }

    // fetches a block of rows from the server side cursor through sp_cursorfetch
    private void doPositionedFetch(int nType, int nRow, int nToFetch) throws JSQLException
    {
        // Requires a server cursor with an open id. The requested row count is capped by a known
        // total: fetchSize 100 on 30 rows asks for 30.
        if (!isServerSideCursor)
            JSQLException.makeFromDriverError(connection, this, "Not a server side cursor", null, false);

        if (nCursorId == 0)
            JSQLException.makeFromDriverError(connection, this, "Statement nas no cursor name FetchType:" + nType, null, true);

        int nTotalRows = rowCount();
        if (nToFetch > nTotalRows && nTotalRows > 0)
            nToFetch = nTotalRows;

        JSQLCallableStatement s = (JSQLCallableStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}",
                nRSType, nRSConcur);
        s.setInt(1, nCursorId);
        s.setInt(2, nType);
        s.setInt(3, nRow);
        s.setInt(4, nToFetch);

        if (queryTimeout > 0)
            s.setQueryTimeout(queryTimeout);

        // The fetch must return rows; its received buffer and read index then become this
        // statement's, and initRowset indexes from there.
        if (!s.execute())
            JSQLException.makeFromDriverError(connection, this, "ServerSide cursor: sp_cursorfetch - did not return a result set", null, true);

        binDataBuffer = s.binDataBuffer;
        inBufferIndex = s.inBufferIndex;
        nRecvSize = s.nRecvSize;
        nRowsetRow = ROW_NOT_DEFINED;
        initRowset(false);

        int nAbs;

        // For other TDS versions, and for scrollable types, a second call fetches the cursor's
        // absolute position and total into output parameters. Forward-only cursors on 7.2, 7.3A
        // and 7.3B assume position 1 and an unknown total.
        if ((connection.tdsVersion != TdsVersion.TDS_72 && connection.tdsVersion != TdsVersion.TDS_73_A
                && connection.tdsVersion != TdsVersion.TDS_73_B) || nRSType != ResultSet.TYPE_FORWARD_ONLY)
        {
            // ask the cursor for its current position and row count
            s = (JSQLCallableStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
            s.setInt(1, nCursorId);
            s.setInt(2, 256);
            s.registerOutParameter(3, Types.INTEGER);
            s.registerOutParameter(4, Types.INTEGER);
            s.execute();

            nAbs = s.getInt(3);
            nTotalResultSetRows = s.getInt(4);
        }
        else
        {
            nAbs = 1;
            nTotalResultSetRows = -1;
        }

        // The 1-based position becomes a 0-based block offset, so 101 gives 100; a position below
        // 1 uses the sign of the requested row to choose a sentinel.
        if (nAbs >= 1)
            absRowsetPosition = nAbs - 1;
        else if (nRow >= 0)
            absRowsetPosition = ABS_AFTER_LAST;
        else
            absRowsetPosition = ABS_BEFORE_FIRST;
    }

    /**
     * Builds a sibling that continues parsing from this statement's point. The buffer, columns,
     * index arrays and requestor slots are the same objects, while the result set is new and the
     * parent is recorded for close-on-completion counting.
     */
    private final JSQLStatement copyResultSetState(JSQLStatement parent) throws JSQLException
    {
        JSQLStatement s = new JSQLStatement();

        // server state
        s.inBufferIndex          = this.inBufferIndex;
        s.nRecvSize              = this.nRecvSize;
        s.tdsVersion             = this.tdsVersion;
        s.binDataBuffer          = this.binDataBuffer;   // beware: shared across this and new resultset.
        s.parentStmt             = parent;
        s.bIsClosedOnCompletion  = this.bIsClosedOnCompletion;
        s.packetRequestor        = this.packetRequestor;

        // result set state
        s.connection             = this.connection;
        s.resultSet              = new JSQLResultSet(s);
        s.charset                = this.charset;

        s.isServerSideCursor     = this.isServerSideCursor;
        s.nTotalResultSetRows    = this.nTotalResultSetRows;
        s.absRowsetPosition      = this.absRowsetPosition;
        s.nRowsetRow             = this.nRowsetRow;
        s.bHasRows               = this.bHasRows;

        s.nStatementType         = this.nStatementType;

        s.nStartRowOffset        = this.nStartRowOffset;
        s.nEndRowOffset          = this.nEndRowOffset;
        s.nSkippedRows           = this.nSkippedRows;

        s.columns                = this.columns;
        s.nIndexColLen           = this.nIndexColLen;
        s.nIndexColLenSize       = this.nIndexColLenSize;

        s.nFieldLen              = this.nFieldLen;
        s.nFieldOffset           = this.nFieldOffset;
        s.nFieldNull             = this.nFieldNull;

        s.nRSConcur              = this.nRSConcur;
        s.nRSType                = this.nRSType;

        return s;
    }

    /**
     * Columns reported as varchar whose metadata run showed image, text or ntext take the real
     * type, length, table, precision and scale, and are flagged as LOB handles. Entries are
     * matched by position, and indexRow and getRowsetField then read a 33-byte handle for them.
     */
    private void updateLOBMetaData(ColumnData[] actual){
        for(int i=0; i< actual.length; i++){
            // image, text or ntext columns reported as varchar hold a LOB handle
            int actualClmnDType = actual[i].getTypeInfo().getType();
            int resultSetDType = columns[i].getTypeInfo().getType();
            if(
                    (    actualClmnDType == 34
                            ||  actualClmnDType == 35
                            ||  actualClmnDType == 99
                            )
                            &&
                            (    resultSetDType == 167)
                    ){
                columns[i].getTypeInfo().setType(actualClmnDType);
                columns[i].getTypeInfo().setLength(actual[i].getTypeInfo().getLength());
                columns[i].setTableName(actual[i].getTableName());
                columns[i].getTypeInfo().setPrecision(actual[i].getTypeInfo().getPrecision());
                columns[i].getTypeInfo().setScale(actual[i].getTypeInfo().getScale());
                columns[i].isLOBHandle = true;
            }
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return poolable;
    }

    /**
     * Only prepared statements record the poolable flag; plain statements ignore it.
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        if (this instanceof JSQLPreparedStatement) {
            this.poolable = poolable;
        }
    }

    /**
     * Reports closed when either the statement or its connection is closed.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return bIsClosed || connection.isClosed();
    }

    /**
     * This statement does not wrap other objects.
     * @param iface Class parameter, unused.
     * @return always false.
     */
    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        return false;
    }

    /**
     * Throws an exception as this statement does not wrap other objects.
     * @param iface Class parameter.
     * @return this if the object is a wrapper for iface.
     * @throws SQLException when the object is not a wrapper for iface.
     */
    @Override
    public Object unwrap(Class iface) throws SQLException {
        // isWrapperFor always returns false, so every call ends in the exception.
        if(isWrapperFor(iface)) {
            return this;
        }
        throw new SQLException("com.zallevia.jsql.JSQLStatement is not a Wrapper for " + iface.toString());
    }

    /**
     * Returns this so the bulk settings can be chained.
     */
    public JSQLStatement setUseBulkLoad(boolean useBulkLoad) {
        this.useBulkLoad = useBulkLoad;
        return this;
    }

    /**
     * Read by addSplitter and by the first bulk addBatch, so it has to be set before statements
     * are added.
     */
    public JSQLStatement setBulkMinSize(int bulkMinSize){
        this.bulkMinSize = bulkMinSize;

        return this;
    }

    public JSQLStatement setBulkMaxSize(int bulkMaxSize){
        this.bulkMaxSize = bulkMaxSize;
        return this;
    }

    /**
     * Used for single-byte text in getRowsetField, in the RPC writers and in bulk cells.
     */
    void setCharset(Charset charset) {
        this.charset = charset;
    }

    // JDBC 4.1

    @Override
    public void closeOnCompletion() throws SQLException {
        // After this, closing the last open result set closes the statement, through
        // resultSetClosedCallBack.
        CheckClosed();
        bIsClosedOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        CheckClosed();
        return bIsClosedOnCompletion;
    }
}
