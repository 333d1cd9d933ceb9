/*
 * Implements java.sql.Statement by sending SQL text over a packet socket, reading the response
 * into an inherited byte buffer and decoding rows in place rather than copying them. Forward-only,
 * read-only statements keep every returned row in the buffer and move between rows by rescanning
 * it with readRow and seekRow. Other type and concurrency pairs (see isServerCursor) open a
 * server-side cursor through sp_cursoropen and pull rowsets on demand with fetchRows. The position
 * state shared by all the move methods is held in three fields: currentRow indexes the buffered
 * rows, fetchState holds the rowset's server offset or a before-first or after-last marker, and
 * cachedRowCount holds the row count. readRow fills the per-column length, offset and null arrays
 * that getColumnObject converts into Java values.
 */
package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Uses buffer, bufferPos, bufferLimit, socket, unicode and the sendQuery, sendPacket, readResponse
 * and atEndOfResponse helpers without declaring them, so they come through ResponseBuffer; every
 * row decode indexes buffer.bytes starting from bufferPos.
 */
public class CursorStatement extends ResponseBuffer implements Statement {
    /**
     * Five reusable descriptors. Before each readResponse call, the code sets the leading entries
     * to token byte values and passes how many of them are in use, so one array serves every kind
     * of request.
     */
    private ParamDescriptor[] requestParams;
    /**
     * Bound parameter slots that setParameter fills, indexed from 0 after it converts the caller's
     * 1-based index; close sets this to null.
     */
    protected SessionState[] parameters;
    /**
     * Pending values for buildUpdateRow, with one slot per described column; null slots are left
     * out of the update. The array is discarded after each row is sent, on every execute and on
     * close.
     */
    protected SessionState[] updateValues;
    /**
     * SQL strings queued by addBatch; null stands for an empty batch.
     */
    protected Vector batch;
    protected JSQLConnection connection;
    protected int queryTimeout;
    private final boolean useServerCursors = false;
    /**
     * The JdbcResultSet wrapping this statement, or null when the current result is an update
     * count or nothing has run yet.
     */
    protected ResultSet resultSet;
    private ResultSetMetaData resultSetMetaData;
    private boolean escapeProcessing;
    /**
     * Rows affected by the last update, or -1 when the current result is a row set or no count
     * applies.
     */
    protected int updateCount;
    private int maxFieldSize;
    /**
     * Zero means no limit; a positive value makes execution bracket the statement with SET
     * ROWCOUNT.
     */
    private int maxRows;
    /**
     * Together with resultSetType, this holds a JDBC constant or -1, and the pair decides whether
     * isServerCursor is true.
     */
    public int concurrency;
    public int resultSetType;
    /**
     * Handle returned by sp_cursoropen; 0 means no cursor is open, and close and executeStatement
     * test this value before sending sp_cursorclose.
     */
    protected int cursorId;
    /**
     * In buffered mode, -1 means the rows have not been counted yet and countRows fills it in. In
     * cursor mode it holds the count reported by the server.
     */
    protected int cachedRowCount;
    /**
     * -99 means before the first row and -98 after the last. Buffered moves otherwise set 0; in
     * cursor mode fetchRows sets the zero-based server position of the first buffered row, which
     * getRow adds to currentRow.
     */
    protected int fetchState;
    /**
     * Zero-based index of the current row among the rows now held in the buffer, or -99 when no
     * row is current.
     */
    protected int currentRow;
    /**
     * Markers stored in fetchState; NO_CURRENT_ROW shares -99 with BEFORE_FIRST and marks
     * currentRow. The methods write these as literal numbers.
     */
    public static final int BEFORE_FIRST = -99;
    public static final int AFTER_LAST = -98;
    protected static final int NO_CURRENT_ROW = -99;
    protected int fetchSize;
    public boolean rowsetComplete;
    /**
     * Fetch type values passed as the second argument of sp_cursorfetch. The methods pass the same
     * numbers as literals: 1 first, 2 next, 4 prior, 8 last and 16 absolute.
     */
    protected static final int FETCH_FIRST = 1;
    protected static final int FETCH_NEXT = 2;
    protected static final int FETCH_PRIOR = 4;
    protected static final int FETCH_LAST = 8;
    protected static final int FETCH_ABSOLUTE = 16;
    protected static final int FETCH_RELATIVE = 32;
    /**
     * Value of an unset resultSetType or concurrency; isServerCursor and the two getters test for
     * -1.
     */
    public static final int UNKNOWN = -1;
    public ColumnSet columns;
    protected boolean resultPending;
    protected int fetchDirection = 1000;
    protected boolean closed;
    /**
     * When true, executeStatement never opens a cursor. fetchRows sets it on its own internal
     * sp_cursorfetch call.
     */
    protected boolean serverCursorDisabled;
    /**
     * Per column, the fixed byte length of the value, or 0 when the row carries a length prefix
     * whose width is stored in columnSizeBytes.
     */
    private int[] columnKinds;
    private int[] columnSizeBytes;
    /**
     * Buffer index where readRow starts parsing. rowEnd is the index of the last byte of the row
     * it parsed, so rowEnd + 1 is the next row.
     */
    private int readPosition;
    private int rowEnd;
    /**
     * Rows stepped over by the last seekRow; moveRelative reads it to work out where the target
     * falls in a freshly fetched rowset.
     */
    private int rowCounter;
    public boolean wasNull;
    /**
     * For integer targets with a known type, getColumnObject returns null and leaves the value
     * here instead of boxing it. Callers must check wasNull first, because null is also returned
     * for SQL NULL.
     */
    public int rawInt;
    /**
     * Incremented once per statement built with the full constructor to number instanceId.
     */
    static int instanceCount;
    int instanceId;
    public boolean returnsIdentity;
    private ResultSet generatedKeys;
    private final int INITIAL_CAPACITY = 4096;
    /**
     * Parallel arrays indexed by column. readRow writes one entry per column for the current row,
     * while indexRowset writes a running index across every row of the rowset.
     */
    public int[] columnLengths;
    public int[] columnOffsets;
    public boolean[] columnNulls;
    /**
     * Scratch space for two-byte character decoding; it is reallocated only when a value needs
     * more characters than it holds.
     */
    private char[] charBuffer;

    /**
     * Builds a placeholder with a one-byte buffer and no connection; none of the
     * connection-dependent methods can run on it.
     */
    public CursorStatement() {
        super(1);
    }

    /**
     * Starts with a 4096-byte buffer and a fetch size of 100. It fills the five request
     * descriptors once here so that later calls only overwrite their fields.
     */
    public CursorStatement(JSQLConnection connection, PacketSocket socket, int type, int conc, boolean unicode) throws JSQLException {
        super(4096);
        instanceId = instanceCount++;
        this.connection = connection;
        this.socket = socket;
        resultSetType = type;
        concurrency = conc;
        fetchSize = 100;
        wasNull = false;
        closed = false;
        this.unicode = unicode;
        int n = 5;
        requestParams = new ParamDescriptor[n];
        for (int i = 0; i < n; i++)
            requestParams[i] = new ParamDescriptor();
    }

    protected void throwNotSupported() throws JSQLException {
        throw new JSQLException(connection, "Not Supported", false);
    }

    /**
     * Positions on 1-based row where, with negative values counting back from the end. In buffered
     * mode with 10 rows, -1 becomes 10 - 1 + 1 = 10 and seeks index 9, while -11 becomes 0 and
     * leaves the cursor before the first row. In cursor mode it fetches an absolute rowset
     * starting at where and lands on its first row. On failure a positive where means after last,
     * and anything else means before first.
     */
    public boolean moveAbsolute(int where) throws JSQLException {
        // Zero is refused because JDBC row numbers start at 1.
        if (where == 0)
            throw new JSQLException(connection, "Invalid absolute position", false);
        if (!isServerCursor()) {
            if (where < 0)
                where = countRows() + where + 1;
            if (where > 0) {
                if (seekRow(where - 1)) {
                    fetchState = 0;
                    currentRow = where - 1;
                    return true;
                } 
            } 
        } else {
            // The server returns a rowset beginning at the requested row, so the target is always
            // local index 0.
            fetchRows(16, where, (long) fetchSize);
            if (seekRow(0)) {
                currentRow = 0;
                return true;
            } 
        } 
        currentRow = -99;
        if (where > 0) {
            fetchState = -98;
        } else {
            fetchState = -99;
        } 
        return false;
    }

    /**
     * Creates the list on first use; statements run in insertion order.
     */
    public void addBatch(String statement) throws JSQLException {
        if (batch == null)
            batch = new Vector(100); 
        batch.addElement(statement);
    }

    /**
     * In cursor mode it fetches the last row and then one row past it, so that the server cursor
     * also ends past the end before the local state is set to after last.
     */
    public void moveAfterLast() throws JSQLException {
        if (isServerCursor()) {
            fetchRows(8, 0, 0);
            fetchRows(2, 0, 1);
        } 
        currentRow = -99;
        fetchState = -98;
    }

    /**
     * Mirror of moveAfterLast: it fetches the first row and then one row before it, leaving the
     * server cursor in front of the data.
     */
    public void moveBeforeFirst() throws JSQLException {
        if (isServerCursor()) {
            fetchRows(1, 0, 0);
            fetchRows(4, 0, 1);
        } 
        currentRow = -99;
        fetchState = -99;
    }

    /**
     * Reads the response up to the first row token (-47, the same byte readRow checks for) so
     * bufferPos points at row data. It then passes the first descriptor's sqlType field to
     * initRowset as the complete flag.
     */
    protected void requestNextRowset() throws JSQLException {
        Packet packet = null;
        int n = 0;
        clearWarnings();
        requestParams[0].set((byte)-47, false);
        requestParams[1].set((byte)-3);
        requestParams[2].set((byte)-2);
        requestParams[3].set((byte)-1);
        requestParams[3].flagged = true;
        readResponse(connection, requestParams, 4, false, "buildNextRowset", false);
        initRowset(requestParams[0].sqlType);
    }

    /**
     * Sends a control packet built from the byte 6 and 0, and reads no reply here.
     */
    public void cancel() throws JSQLException {
        sendPacket((byte)6, 0);
    }

    public void clearBatch() throws JSQLException {
        batch = null;
    }

    public void clearWarnings() throws JSQLException {}

    /**
     * Closes any open server cursor while the connection and buffer are still usable, then drops
     * the state. Any later use of this statement fails on the closed flag or on the null buffer.
     */
    public void close() throws JSQLException {
        if (cursorId > 0)
            closeServerCursor(); 
        resultSetMetaData = null;
        resultSet = null;
        columns = null;
        closed = true;
        parameters = null;
        updateValues = null;
        buffer = null;
    }

    /**
     * Returns quietly when no cursor is open or when the connection is already closed. cursorId is
     * reset only after the reply is read, so a failed read leaves the handle set.
     */
    protected void closeServerCursor() throws JSQLException {
        if (cursorId == 0) {
            return;
        } else if (connection.isClosed()) {
            return;
        } 
        String statement = "sp_cursorclose " + cursorId;
        sendQuery(statement, queryTimeout);
        requestParams[0].set((byte)-2);
        readResponse(connection, requestParams, 1, isServerCursor(), "closeCursor", false);
        cursorId = 0;
    }

    /**
     * Opens a server cursor for sql through sp_cursoropen and returns whether the call produced a
     * row set. An unrecognised type or concurrency throws before anything is sent. The column set,
     * handle and row count come from the call, and the cursor starts before its first row.
     */
    protected boolean openCursor(String sql) throws JSQLException {
        int unusedLockCount = 0;
        int unusedPcount = 0;
        int lockType;
        switch (resultSetType) {
          // Turns the JDBC scroll type into the option value passed as the third sp_cursoropen
          // argument; 1003 is ResultSet.TYPE_FORWARD_ONLY, 1004 TYPE_SCROLL_INSENSITIVE and 1005
          // TYPE_SCROLL_SENSITIVE.
          case 1005:
            lockType = 1;
            break;
          case 1003:
            lockType = 4;
            break;
          case 1006:
            lockType = 2;
            break;
          case 1004:
            lockType = 8;
            break;
          default:
            throw new JSQLException(connection, "Invalid result set type specified:" + resultSetType, false);
        } 
        int concType;
        switch (concurrency) {
          // Turns the concurrency into the fourth argument; 1007 is ResultSet.CONCUR_READ_ONLY and
          // 1008 CONCUR_UPDATABLE.
          case 1007:
            concType = 1;
            break;
          case 1009:
            concType = 2;
            break;
          case 1008:
            concType = 4;
            break;
          case 1010:
            concType = 8;
            break;
          default:
            throw new JSQLException(connection, "Invalid result set concurrency specified:" + concurrency, false);
        } 
        // Parameters 1 and 5 are outputs, registered as Types.INTEGER (4), that receive the cursor
        // handle and the row count.
        JSQLCallableStatement call = (JSQLCallableStatement)connection.prepareCall("{call sp_cursoropen (?,?,?,?,?)}");
        call.registerOutParameter(1, 4);
        call.setString(2, sql);
        call.setInt(3, lockType);
        call.setInt(4, concType);
        call.registerOutParameter(5, 4);
        // The row limit is set as a separate statement before the cursor opens, because the cursor
        // call cannot carry it inline.
        if (maxRows > 0) {
            String setrows = "SET ROWCOUNT " + maxRows;
            sendQuery(setrows, queryTimeout);
            requestParams[0].set((byte)-3);
            readResponse(connection, requestParams, 1, isServerCursor(), "setRowCount", false);
        } 
        boolean hasRowset;
        try {
            hasRowset = call.execute();
            columns = call.columns;
            cursorId = call.getInt(1);
            cachedRowCount = call.getInt(5);
            resultSet = new JdbcResultSet(this);
            currentRow = -99;
            fetchState = -99;
        } finally {
            if (maxRows > 0) {
                String setrows = "SET ROWCOUNT 0";
                sendQuery(setrows, queryTimeout);
                requestParams[0].set((byte)-3);
                readResponse(connection, requestParams, 1, isServerCursor(), "setRowCount", false);
            } 
        }
        return hasRowset;
    }

    /**
     * Shared execution path. It validates first, then closes the previous cursor and clears
     * earlier results before sending anything. keepPackets marks a row-returning statement: with
     * cursor mode on and not disabled, it goes through openCursor, and otherwise the text is sent
     * directly and advanceResults reads the first result.
     */
    protected boolean executeStatement(String sql, boolean keepPackets) throws JSQLException {
        if (sql == null)
            throw new JSQLException(connection, "null statement", false); 
        if (closed)
            throw new JSQLException(connection, "Execute::Statement is closed", false); 
        if (!connection.bIsOpen)
            throw new JSQLException(connection, "Execute::Connection is closed", false); 
        columns = null;
        resultPending = false;
        if (cursorId != 0)
            closeServerCursor(); 
        updateValues = null;
        resultSet = null;
        if (keepPackets && isServerCursor() && !serverCursorDisabled)
            return openCursor(sql); 
        // With maxRows 50, the text becomes "SET ROWCOUNT 50", the statement and "SET ROWCOUNT 0"
        // on separate lines, sent as one batch so the limit is lifted in the same round trip.
        if (maxRows > 0 && !isServerCursor()) {
            String setrows = "SET ROWCOUNT " + maxRows + "\n" + sql + "\n" + "SET ROWCOUNT 0";
            sql = setrows;
        } 
        sendQuery(sql, queryTimeout);
        return advanceResults(keepPackets);
    }

    /**
     * Runs sp_cursorfetch on the open cursor and takes over the call's response buffer and
     * columns, so later readRow calls decode the fetched rows. A second call with fetch type 256
     * then updates fetchState and cachedRowCount.
     */
    protected void fetchRows(int type, int absolute, long nRows) throws JSQLException {
        if (!isServerCursor())
            throw new JSQLException(connection, "Not a server side cursor", false); 
        if (cursorId == 0) {
            throw new JSQLException(connection, "Statement nas no cursor name FetchType:" + type, true);
        } else {
            // Caps the request at the known row count: with 30 rows and nRows 100 it asks for 30.
            // A count of 0 leaves nRows unchanged.
            int count = countRows();
            if (nRows > count && count > 0)
                nRows = count; 
            JSQLCallableStatement call = (JSQLCallableStatement)connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}", resultSetType, concurrency);
            call.setLong(1, cursorId);
            call.setInt(2, type);
            call.setInt(3, absolute);
            call.setLong(4, nRows);
            // Marks the helper call so that executing it cannot itself try to open a cursor.
            call.serverCursorDisabled = true;
            if (!call.execute())
                throw new JSQLException(connection, "ServerSide cursor: sp_cursorfetch - did not return a result set", true); 
            // Adopts the helper's buffer and read positions; the rows now live in that call's
            // response, not in this statement's earlier data.
            buffer = call.buffer;
            bufferPos = call.bufferPos;
            bufferLimit = call.bufferLimit;
            byte code = buffer.bytes[bufferPos];
            columns = call.columns;
            currentRow = -99;
            initRowset(false);
            // Fetch type 256 asks the server for the cursor position and row count
            JSQLCallableStatement call2 = (JSQLCallableStatement)connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
            call2.setInt(1, cursorId);
            call2.setInt(2, 256);
            call2.registerOutParameter(3, 4);
            call2.registerOutParameter(4, 4);
            boolean hasRowset = call2.execute();
            int rc = call2.getInt(3);
            // The server position is 1-based, so rc 21 gives fetchState 20, and with currentRow 2,
            // getRow reports 20 + 2 + 1 = 23. A position below 1 is read as past the end for
            // non-negative requests and before the start otherwise.
            if (rc >= 1) {
                fetchState = rc - 1;
            } else if (absolute >= 0) {
                fetchState = -98;
            } else {
                fetchState = -99;
            } 
            cachedRowCount = call2.getInt(4);
            return;
        } 
    }

    /**
     * Sends sql unchanged but inspects its trimmed first character: a leading S or s is treated as
     * row-returning and may open a cursor. An empty or all-blank string makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public boolean execute(String sql) throws JSQLException {
        if (sql == null)
            throw new JSQLException(connection, "null statement", false); 
        String trimmed = sql.trim();
        return executeStatement(sql, (trimmed.charAt(0) == 'S' || trimmed.charAt(0) == 's'));
    }

    /**
     * Runs each queued statement through execute. Slots start at -2 (Statement.SUCCESS_NO_INFO)
     * and are replaced by update counts. On a statement that returns rows, or on a JSQLException,
     * it throws BatchUpdateException carrying only the counts of the statements before it. For a
     * batch of 3 that fails at the second statement, the array has length 1. The batch is cleared
     * on every path.
     */
    public int[] executeBatch() throws JSQLException, BatchUpdateException {
        if (batch == null) {
            clearBatch();
            return new int[0];
        } 
        int n = batch.size();
        int[] results = new int[n];
        for (int i = 0; i < n; i++)
            results[i] = -2; 
        int i;
        for (i = 0; i < n; i++) {
            String sql = (String)batch.elementAt(i);
            try {
                boolean hasRowset = execute(sql);
                if (hasRowset) {
                    int[] pResults = new int[i];
                    for (int j = 0; j < i; j++)
                        pResults[j] = results[j]; 
                    clearBatch();
                    throw new BatchUpdateException("SELECT not permitted in batch", pResults);
                } else {
                    results[i] = getUpdateCount();
                } 
            } catch (JSQLException e) {
                int[] pResults = new int[i];
                for (int j = 0; j < i; j++)
                    pResults[j] = results[j]; 
                clearBatch();
                throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), pResults);
            } 
        } 
        clearBatch();
        return results;
    }

    /**
     * Always passes keepPackets as true, so in cursor mode the query is opened as a server cursor;
     * a statement that produced no row set throws.
     */
    public ResultSet executeQuery(String sql) throws JSQLException {
        executeStatement(sql, true);
        if (resultSet == null)
            throw new JSQLException(connection, "Statement::executeQuery This statement did not return a result set:" + sql, true); 
        return resultSet;
    }

    public int executeUpdate(String sql) throws JSQLException {
        generatedKeys = null;
        executeStatement(sql, false);
        if (resultSet != null)
            throw new JSQLException(connection, "Statement::executeUpdate result set generated", true); 
        int count = getUpdateCount();
        if (!returnsIdentity) {
            return count;
        } else {
            Statement stmt = connection.createStatement();
            try {
                generatedKeys = stmt.executeQuery("SELECT @@IDENTITY");
            } catch (SQLException e) {
                throw new JSQLException(connection, e.toString(), true);
            } 
            return count;
        } 
    }

    /**
     * The first call allocates 4096 entries; each later call grows all three arrays by another
     * 4096 and copies the old entries, so 4096 becomes 8192.
     */
    private void growColumnArrays() {
        if (columnLengths == null) {
            columnLengths = new int[4096];
            columnOffsets = new int[4096];
            columnNulls = new boolean[4096];
        } else {
            int l = columnLengths.length;
            int[] tmpi = columnLengths;
            columnLengths = new int[l + 4096];
            int i;
            for (i = 0; i < l; i++)
                columnLengths[i] = tmpi[i]; 
            tmpi = columnOffsets;
            columnOffsets = new int[l + 4096];
            for (i = 0; i < l; i++)
                columnOffsets[i] = tmpi[i]; 
            boolean[] tmpb = columnNulls;
            columnNulls = new boolean[l + 4096];
            for (i = 0; i < l; i++)
                columnNulls[i] = tmpb[i]; 
            tmpi = null;
            tmpb = null;
        } 
    }

    /**
     * Finds zero-based row seekRow and leaves its column data in the per-column arrays. When the
     * target lies after the current row, it continues from readPosition, which already points just
     * past the current row. From currentRow 3 to row 5, seekTo is 1: row 4 is counted as 0, and
     * row 5 reaches 1 and returns true. Otherwise it rescans from bufferPos. On false, rowCounter
     * holds the rows passed.
     */
    private boolean seekRow(int seekRow) throws JSQLException {
        if (seekRow < 0)
            throw new JSQLException(connection, "Invalid row to find:" + seekRow, true); 
        int seekTo = seekRow;
        if (currentRow != -99 && seekRow > currentRow) {
            seekTo = seekRow - currentRow - 1;
        } else {
            readPosition = bufferPos;
        } 
        rowCounter = 0;
        while (readRow()) {
            readPosition = rowEnd + 1;
            if (rowCounter >= seekTo)
                return true; 
            rowCounter++;
        } 
        return false;
    }

    /**
     * Reads the column description token; unicode and non-unicode responses use different token
     * bytes. The packet must be a ColumnParser, whose column set replaces columns.
     */
    protected void readColumnDescriptions() throws JSQLException {
        int n = 0;
        Packet packet = null;
        if (unicode) {
            requestParams[n++].set((byte)-127);
        } else {
            requestParams[n++].set((byte)-95);
            requestParams[n++].set((byte)-96);
        } 
        packet = readResponse(connection, requestParams, n, isServerCursor(), "GetColumnNames", false);
        if (!(packet instanceof ColumnParser))
            throw new JSQLException(connection, "Cannot process column descriptions for result set", true); 
        columns = ((ColumnParser)packet).columns;
    }

    public Connection getConnection() throws JSQLException {
        return connection;
    }

    /**
     * Reports the fixed value 1002, which is ResultSet.FETCH_UNKNOWN.
     */
    public int getFetchDirection() throws JSQLException {
        return 1002;
    }

    public int getFetchSize() throws JSQLException {
        return fetchSize;
    }

    public int getMaxFieldSize() throws JSQLException {
        return maxFieldSize;
    }

    public int getMaxRows() throws JSQLException {
        return maxRows;
    }

    /**
     * Passes false, so in unicode mode the extra leading token used for internal calls is not
     * expected.
     */
    public boolean getMoreResults() throws JSQLException {
        return advanceResults(false);
    }

    /**
     * Skips the rest of the current rows, then reads the next result. It returns false when the
     * response ends or the next packet is a ColumnInfo carrying a count, and true after building a
     * result set and priming its first rowset. A ColumnInfo whose isIdentity() is true gives its
     * getLength() as the update count; otherwise the count is -1.
     */
    protected boolean advanceResults(boolean customerCall) throws JSQLException {
        // Moving past the remaining rows first is required: without it, the next token read would
        // start in the middle of the old row data.
        moveToEnd();
        int n = 0;
        int paramCount = 0;
        if (unicode && !customerCall)
            requestParams[paramCount++].set((byte)-1); 
        requestParams[paramCount++].set((byte)-3);
        requestParams[paramCount++].set((byte)-2);
        int unusedCmd = 1;
        if (unicode) {
            requestParams[paramCount++].set((byte)-127, false);
        } else {
            requestParams[paramCount++].set((byte)-96, false);
        } 
        Packet packet = readResponse(connection, requestParams, paramCount, isServerCursor(), "GetNextResults", true);
        if (packet == null && atEndOfResponse() == true)
            return false; 
        resultSet = null;
        if (packet instanceof ColumnInfo) {
            ColumnInfo info = (ColumnInfo)packet;
            updateCount = 0;
            if (info.isIdentity()) {
                updateCount = info.getLength();
            } else {
                updateCount = -1;
            } 
            return false;
        } 
        updateCount = -1;
        readColumnDescriptions();
        resultSet = new JdbcResultSet(this);
        requestNextRowset();
        return true;
    }

    public int getQueryTimeout() throws JSQLException {
        return queryTimeout;
    }

    public ResultSet getResultSet() throws JSQLException {
        return resultSet;
    }

    /**
     * An unset concurrency is reported as 1007 (CONCUR_READ_ONLY), and an unset type as 1003
     * (TYPE_FORWARD_ONLY), the defaults that also make isServerCursor false.
     */
    public int getResultSetConcurrency() throws JSQLException {
        if (concurrency == -1)
            return 1007; 
        return concurrency;
    }

    public int getResultSetType() throws JSQLException {
        if (resultSetType == -1)
            return 1003; 
        return resultSetType;
    }

    /**
     * Returns the 1-based row number, or 0 when no row is current. Buffered mode gives currentRow
     * + 1. Cursor mode adds the rowset's server offset: with fetchState 20 and currentRow 2 it
     * returns 23.
     */
    public int getRow() throws JSQLException {
        if (!isServerCursor()) {
            if (currentRow == -99 || fetchState < 0)
                return 0; 
            return currentRow + 1;
        } 
        if (countRows() == 0)
            return 0; 
        if (currentRow == -99)
            return 0; 
        if (fetchState < 0)
            return 0; 
        return fetchState + currentRow + 1;
    }

    /**
     * Converts the current row's column columnIndex (1-based) to a Java object of JDBC type
     * targetType, branching on the column's native type. A target the branch cannot produce falls
     * through to later branches, none of which match the same native type, and ends in the "Cannot
     * convert" exception. targetType 0 means the native type's default JDBC type is used, and this
     * also turns off the rawInt shortcut.
     */
    public Object getColumnObject(int columnIndex, int targetType) throws JSQLException {
        wasNull = false;
        rawInt = 0;
        checkColumnIndex(columnIndex);
        columnIndex--;
        if (columnNulls[columnIndex]) {
            wasNull = true;
            return null;
        } 
        int len = columnLengths[columnIndex];
        int offset = columnOffsets[columnIndex];
        int nativeType = columns.columns[columnIndex].nativeType;
        boolean typeUnknown = false;
        if (targetType == 0) {
            typeUnknown = true;
            targetType = DataTypeInfo.jdbcTypeFromNative(connection, nativeType);
        } 
        // Text-valued native types: the raw bytes are returned for BINARY (-2), parsed for BIT
        // (-7) and TIMESTAMP (93), and otherwise decoded to a String first.
        if (nativeType == 35 || nativeType == 167 || nativeType == 175 || nativeType == 239 || nativeType == 99 || nativeType == 231) {
            // For native type 167, a value made of one space (byte 32) is reported as SQL NULL.
            if (nativeType == 167 && len == 1 && buffer.bytes[offset] == 32) {
                wasNull = true;
                return null;
            } 
            if (targetType == -2) {
                byte[] data = new byte[len];
                System.arraycopy(buffer.bytes, offset, data, 0, len);
                return data;
            } 
            if (targetType == -7) {
                if (len == 0)
                    return new Boolean(false); 
                // Only a leading '1' byte (49) is true; an empty value and any other first
                // character give false.
                if (buffer.bytes[offset] == 49)
                    return new Boolean(true); 
                return new Boolean(false);
            } 
            if (targetType == 93) {
                byte[] data = new byte[len];
                System.arraycopy(buffer.bytes, offset, data, 0, len);
                String tmpts = new String(data).trim();
                // Pads text to the form Timestamp.valueOf accepts. A date-only value gets "
                // 00:00:00" appended, a missing fraction gets ".0", and a time-only value such as
                // "12:30:00" becomes "12:30:00.0" prefixed with the fixed date in the code.
                if (tmpts.indexOf(':') < 0 && tmpts.indexOf('-') >= 0)
                    tmpts = new StringBuffer(tmpts).append(" 00:00:00").toString();
                if (tmpts.indexOf('.') < 0)
                    tmpts = new StringBuffer(String.valueOf(tmpts)).append(".0").toString();
                if (tmpts.indexOf('-') < 0)
                    tmpts = new StringBuffer("1970-01-01 ").append(tmpts.trim()).toString(); 
                try {
                    return java.sql.Timestamp.valueOf(tmpts);
                } catch (IllegalArgumentException e) {
                    throw new JSQLException(connection, e.toString(), false);
                }
            } 
            Object ret = null;
            String sret;
            int k;
            if (nativeType == 239 || nativeType == 231 || nativeType == 99) {
                // Two bytes per character, low byte first
                int l2 = len / 2;
                // For len 6 this yields three characters; bytes 0x41 and 0x00 give (0x00 << 8) +
                // 0x41 = 'A'. An odd trailing byte is ignored.
                if (charBuffer == null || l2 > charBuffer.length)
                    charBuffer = new char[l2]; 
                for (k = 0; k < l2; k++) {
                    byte b0 = buffer.bytes[offset++];
                    byte b1 = (byte)(buffer.bytes[offset++] & 255);
                    int val = ((b1 & 255) << 8) + (b0 & 255);
                    charBuffer[k] = (char)val;
                } 
                sret = new String(charBuffer, 0, l2);
            } else {
                // Single-byte text is decoded with the platform default charset.
                sret = new String(buffer.bytes, offset, len);
            } 
            if (targetType == 1)
                return sret; 
            if (targetType == 12)
                return sret; 
            if (targetType == -1)
                return sret; 
            // Numeric targets parse the trimmed text. A parse failure becomes a JSQLException, and
            // types not listed here, such as DATE, fall through to the final error.
            try {
                if (targetType == 4)
                    return new Integer(sret.trim()); 
                if (targetType == 5 || targetType == -6)
                    return new Short(sret.trim()); 
                if (targetType == -5)
                    return new BigInteger(sret.trim()); 
                if (targetType == 3 || targetType == 2)
                    return new BigDecimal(sret.trim()); 
                if (targetType == 6)
                    return new Float(sret.trim()); 
                if (targetType == 8)
                    return new Double(sret.trim()); 
            } catch (NumberFormatException e) {
                throw new JSQLException(connection, e.toString(), false);
            } 
        } 
        // One-byte integer: BIT is true for any nonzero byte. Other targets use the unsigned value
        // from 0 to 255.
        if (nativeType == 104) {
            if (targetType == -7) {
                if (buffer.bytes[offset] == 0)
                    return new Boolean(false); 
                return new Boolean(true);
            } 
            int b0 = buffer.bytes[offset++] & 255;
            int b3 = b0 | 0 | 0 | 0;
            Object converted = convertInteger(new Integer(b3), targetType, 1, b0, 0, 0, 0);
            if (converted != null)
                return converted; 
        } 
        // Variable-length integer stored low byte first. Length 1 is unsigned, and length 2
        // sign-extends the second byte: bytes 0xFE and 0xFF give -256 | 254 = -2. Any other length
        // reads four bytes.
        if (nativeType == 38) {
            int b0 = buffer.bytes[offset++] & 255;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            if (len == 2) {
                // a 2 byte value is signed
                b1 = buffer.bytes[offset++] << 8;
            } else if (len != 1) {
                b1 = (buffer.bytes[offset++] & 255) << 8;
                b2 = (buffer.bytes[offset++] & 255) << 16;
                b3 = (buffer.bytes[offset++] & 255) << 24;
            } 
            // Known integer targets skip boxing: the value goes to rawInt and null is returned,
            // with wasNull still false.
            if (!typeUnknown && (targetType == 4 || targetType == 5 || targetType == -6)) {
                rawInt = b3 | b2 | b1 | b0;
                return null;
            } 
            Object converted = convertInteger(new Integer(b3 | b2 | b1 | b0), targetType, len, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
        } 
        if (nativeType == 11) {
            // Two bytes low first, cast to short so that the sign is kept: 0xFF and 0xFF give -1
            // rather than 65535.
            int b0 = buffer.bytes[offset++] & 255;
            int b1 = (buffer.bytes[offset++] & 255) << 8;
            int b2 = 0;
            int b3 = 0;
            if (!typeUnknown && (targetType == 4 || targetType == 5 || targetType == -6)) {
                rawInt = (short)(b1 | b0);
                return null;
            } 
            Short sval = new Short((short)(b0 | b1));
            Object converted = convertInteger(new Integer(sval.intValue()), targetType, 2, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
        } 
        if (nativeType == 10) {
            // Single unsigned byte, so the value ranges from 0 to 255.
            int b0 = buffer.bytes[offset++] & 255;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            if (!typeUnknown && (targetType == 4 || targetType == 5 || targetType == -6)) {
                rawInt = b1 | b0;
                return null;
            } 
            Short sval = new Short((short)(b0 | b1));
            Object converted = convertInteger(new Integer(sval.intValue()), targetType, 1, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
        } 
        // Decimal types use bytesToBigDecimal with the column's typeCode, and types 110 and 14 use
        // moneyBytesToBigDecimal. Integer targets go through BigDecimal.intValue, which drops the
        // fraction, so 12.75 becomes 12.
        if (nativeType == 106 || nativeType == 108 || nativeType == 110 || nativeType == 14) {
            int b0 = 0, b1 = 0, b2 = 0, b3 = 0;
            Object converted = null;
            BigDecimal money = null;
            if (nativeType == 106 || nativeType == 108) {
                money = DataTypes.bytesToBigDecimal(buffer.bytes, offset, len, columns.columns[columnIndex].typeCode);
            } else {
                money = DataTypes.moneyBytesToBigDecimal(connection, buffer.bytes, offset, len);
            } 
            if (targetType == 3 || targetType == 2)
                return money; 
            if (targetType == 1)
                return money.toString(); 
            if (targetType == 8)
                return new Double(money.toString()); 
            if (targetType == 6)
                return new Float(money.toString()); 
            if (targetType == -5)
                return new BigInteger(money.toString()); 
            Integer mval = new Integer(money.intValue());
            int cval = mval.intValue();
            b0 = cval & 255;
            b1 = cval & 65280;
            b2 = cval & 16711680;
            b3 = cval & 0xFF000000;
            converted = convertInteger(mval, targetType, 4, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
        } 
        // Eight-byte floating value. CHAR, DOUBLE, FLOAT and the decimal types are converted from
        // the Double, and other targets go through its truncated int value.
        if (nativeType == 109) {
            Double dval = DataTypes.bytesToDouble(connection, buffer.bytes, offset, len);
            switch (targetType) {
              case 1:
                return dval.toString();
              case 8:
                return dval;
              case 6:
                return new Float(dval.floatValue());
              case 3:
              case 2:
                return new BigDecimal(dval.toString());
            } 
            Integer mval = new Integer(dval.intValue());
            int cval = mval.intValue();
            int b0 = cval & 255;
            int b1 = cval & 65280;
            int b2 = cval & 16711680;
            int b3 = cval & 0xFF000000;
            Object converted = convertInteger(mval, targetType, 4, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
        } 
        if (nativeType == 16) {
            Float fval = DataTypes.bytesToFloat(connection, buffer.bytes, offset, len);
            switch (targetType) {
              case 1:
                String tmp = fval.toString();
                // Formats zero as "0" instead of Float's "0.0".
                if (tmp.equals("0.0"))
                    return "0"; 
                return tmp;
              case 8:
                return new Double(fval.doubleValue());
              case 6:
                return fval;
              case 3:
              case 2:
                return new BigDecimal(fval.toString());
            } 
            Integer mval = new Integer(fval.intValue());
            int cval = mval.intValue();
            int b0 = cval & 255;
            int b1 = cval & 65280;
            int b2 = cval & 16711680;
            int b3 = cval & 0xFF000000;
            Object converted = convertInteger(mval, targetType, 4, b0, b1, b2, b3);
            if (converted != null)
                return converted; 
            switch (targetType) {
              case 6:
                return DataTypes.bytesToFloat(connection, buffer.bytes, offset, len);
            } 
        } 
        // Date-time columns are decoded once into a Timestamp. Time and Date are built from its
        // milliseconds, so they keep the full instant rather than only the time or date part.
        if (nativeType == 111 || nativeType == 12) {
            java.sql.Timestamp ts = DataTypes.bytesToTimestamp(connection, buffer.bytes, offset, len);
            switch (targetType) {
              case 1:
                return ts.toString();
              case 92:
                return new Time(ts.getTime());
              case 91:
                return new Date(ts.getTime());
              case 93:
                return ts;
            } 
        } 
        // Binary types return a byte copy for the binary targets. For CHAR they format as two hex
        // digits per byte, upper nibble first.
        if (nativeType == 34 || nativeType == 173 || nativeType == 36 || nativeType == 165) {
            byte[] data = new byte[len];
            System.arraycopy(buffer.bytes, offset, data, 0, len);
            switch (targetType) {
              case -4:
              case -3:
              case -2:
                return data;
              case 1:
                StringBuffer buf = new StringBuffer();
                if (nativeType == 36) {
                    // Unique identifier: first three groups are stored low byte first
                    for (int i = 0; i < 4; i++) {
                        // Data bytes 01 02 03 04 come out as "04030201"; the fourth group (bytes 8
                        // and 9) and the last six bytes keep their stored order.
                        buf.append(ParameterUtils.hexDigits[(data[3 - i] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[3 - i] & 15]);
                    } 
                    buf.append("-");
                    for (int j = 0; j < 2; j++) {
                        buf.append(ParameterUtils.hexDigits[(data[5 - j] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[5 - j] & 15]);
                    } 
                    buf.append("-");
                    for (int k = 0; k < 2; k++) {
                        buf.append(ParameterUtils.hexDigits[(data[7 - k] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[7 - k] & 15]);
                    } 
                    buf.append("-");
                    for (int z = 0; z < 2; z++) {
                        buf.append(ParameterUtils.hexDigits[(data[8 + z] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[8 + z] & 15]);
                    } 
                    buf.append("-");
                    for (int y = 0; y < 6; y++) {
                        buf.append(ParameterUtils.hexDigits[(data[10 + y] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[10 + y] & 15]);
                    } 
                } else {
                    for (int i = 0; i < len; i++) {
                        buf.append(ParameterUtils.hexDigits[(data[i] & 240) >> 4]);
                        buf.append(ParameterUtils.hexDigits[data[i] & 15]);
                    } 
                } 
                return new String(buf);
            } 
        } 
        // Reached whenever no branch above returned, including valid columns with an unsupported
        // target.
        String sqlstr = new StringBuffer("Cannot convert native data - ").append(DataTypeInfo.sqlTypeName(nativeType)).append(", requested JDBC type:").append(DataTypeInfo.jdbcTypeName(targetType)).toString();
        throw new JSQLException(connection, sqlstr, true);
    }

    public int getUpdateCount() throws JSQLException {
        return updateCount;
    }

    /**
     * Warnings are never collected, so this is always null, and clearWarnings does nothing.
     */
    public SQLWarning getWarnings() throws JSQLException {
        return null;
    }

    // Parses the row token at readPosition into the column length, offset and null arrays
    public boolean readRow() throws JSQLException {
        int pos = readPosition;
        // A row must begin with the byte -47; anything else means no more rows and leaves the
        // arrays unchanged.
        byte b = buffer.bytes[pos++];
        if (b != -47)
            return false; 
        for (int col = 0, ncols = columns.columns.length; col < ncols; col++) {
            // Columns whose flags are 35, 34 or 99 start with a byte that is 0 for NULL. Otherwise
            // that byte and the 24 bytes after it are skipped before the value's length.
            if (columns.columns[col].flags == 35 || columns.columns[col].flags == 34 || columns.columns[col].flags == 99) {
                b = buffer.bytes[pos++];
                if (b == 0) {
                    columnLengths[col] = 0;
                    columnNulls[col] = true;
                    columnOffsets[col] = pos;
                    continue;
                }  
                pos += 24;
            } 
            int kind = columnKinds[col];
            boolean chkNull = true;
            int n = kind;
            int nsize = 0;
            if (kind == 0) {
                nsize = columnSizeBytes[col];
                // Reads an nsize-byte length low byte first: 0x05 and 0x00 give 5. chkNull stays
                // true only if every prefix byte is 0xFF.
                if (nsize != 1) {
                    int shft = 0;
                    for (int ibyte = 0; ibyte < nsize; ibyte++) {
                        byte b1 = buffer.bytes[pos++];
                        if (b1 != -1)
                            chkNull = false; 
                        int shifted = (b1 & 255) << shft;
                        shft += 8;
                        n += shifted;
                    } 
                } else {
                    n = buffer.bytes[pos++] & 255;
                } 
            } 
            columnLengths[col] = n;
            columnOffsets[col] = pos;
            columnNulls[col] = false;
            // Null rules: outside unicode mode, a zero length is null. In unicode mode, a 2-byte
            // prefix of all 0xFF is null, a 4-byte prefix is never null, and any other zero length
            // is null. Fixed-length columns have n equal to their size and so are never null.
            if (!unicode) {
                columnNulls[col] = (n == 0);
            } else if (nsize == 2) {
                if (chkNull) {
                    columnNulls[col] = true;
                    n = 0;
                } 
            } else if (nsize != 4) {
                columnNulls[col] = (n == 0);
            } 
            pos += n;
        } 
        // Stored so that readPosition = rowEnd + 1 moves to the next row and moveToEnd can skip
        // past the last row.
        rowEnd = pos - 1;
        return true;
    }

    /**
     * Walks every row from bufferPos and records each column of each row at a running index,
     * growing the arrays in steps of 4096. It stops on the first byte that is not -47, leaving
     * bufferPos on that byte, so it consumes the rowset. With reverse set, each row gets an extra
     * 4-byte entry after its columns.
     */
    public void indexRowset(boolean reverse) throws JSQLException {
        if (columns == null)
            throw new JSQLException(connection, "Statement::indexRowset no columns to index", true); 
        if (columnLengths == null)
            growColumnArrays(); 
        byte b = -47;
        int ncols = columns.columns.length;
        int count = 0;
        int pos = 0;
        int maxCol = 0;
        if (columnKinds == null || columnKinds.length < ncols) {
            columnKinds = new int[ncols];
            columnSizeBytes = new int[ncols];
        } 
        for (int col = 0; col < ncols; col++) {
            columnSizeBytes[col] = DataTypeInfo.columnLength(columns.columns[col].flags, unicode);
            if (DataTypeInfo.isFixedLength(connection, columns.columns[col].flags, unicode))
                columnKinds[col] = DataTypeInfo.nativeFixedLength(columns.columns[col].flags); 
        } 
        while (true) {
            byte flag = buffer.bytes[bufferPos];
            bufferPos++;
            if (flag != -47) {
                bufferPos--;
                boolean done = true;
                break;
            } 
            for (int col = 0; col < ncols; col++) {
                if (columns.columns[col].flags == 35 || columns.columns[col].flags == 34 || columns.columns[col].flags == 99) {
                    flag = buffer.bytes[bufferPos];
                    bufferPos++;
                    if (flag == 0) {
                        if (pos >= columnLengths.length)
                            growColumnArrays(); 
                        columnLengths[pos] = 0;
                        columnNulls[pos] = true;
                        columnOffsets[pos] = bufferPos;
                        pos++;
                        continue;
                    }  
                    bufferPos += 24;
                } 
                int kind = columnKinds[col];
                boolean chkNull = true;
                int n = kind;
                int nsize = 0;
                if (kind == 0) {
                    nsize = columnSizeBytes[col];
                    if (nsize != 1) {
                        int shft = 0;
                        for (int ibyte = 0; ibyte < nsize; ibyte++) {
                            byte b1 = buffer.bytes[bufferPos++];
                            if (b1 != -1)
                                chkNull = false; 
                            int shifted = (b1 & 255) << shft;
                            shft += 8;
                            n += shifted;
                        } 
                    } else {
                        n = buffer.bytes[bufferPos++] & 255;
                    } 
                } 
                if (pos >= columnLengths.length)
                    growColumnArrays(); 
                columnLengths[pos] = n;
                columnOffsets[pos] = bufferPos;
                columnNulls[pos] = false;
                if (!unicode) {
                    columnNulls[pos] = (n == 0);
                } else if (nsize == 2) {
                    if (chkNull) {
                        columnNulls[pos] = true;
                        n = 0;
                    } 
                } else {
                    columnNulls[pos] = (n == 0);
                } 
                pos++;
                bufferPos += n;
            } 
            if (reverse) {
                if (pos >= columnLengths.length)
                    growColumnArrays(); 
                columnLengths[pos] = 4;
                columnOffsets[pos++] = bufferPos;
                bufferPos += 4;
            } 
            count++;
        } 
        int dbg = 1;
    }

    /**
     * Makes the per-column arrays at least as large as the column count and recomputes each
     * column's fixed length or prefix width. It then points readPosition at the first row. Only
     * buffered mode resets the position to before first and the count to unknown, because in
     * cursor mode fetchRows and openCursor set those fields themselves.
     */
    private void initRowset(boolean complete) throws JSQLException {
        int ncols = columns.columns.length;
        if (columnLengths == null || columnLengths.length < ncols) {
            columnLengths = new int[ncols];
            columnOffsets = new int[ncols];
            columnNulls = new boolean[ncols];
            columnSizeBytes = new int[ncols];
            columnKinds = new int[ncols];
        } 
        if (columnKinds == null || columnKinds.length < ncols) {
            columnSizeBytes = new int[ncols];
            columnKinds = new int[ncols];
        } 
        for (int col = 0; col < ncols; col++) {
            columnSizeBytes[col] = DataTypeInfo.columnLength(columns.columns[col].flags, unicode);
            if (DataTypeInfo.isFixedLength(connection, columns.columns[col].flags, unicode)) {
                columnKinds[col] = DataTypeInfo.nativeFixedLength(columns.columns[col].flags);
            } else {
                columnKinds[col] = 0;
            } 
        } 
        readPosition = bufferPos;
        rowEnd = 0;
        if (!isServerCursor()) {
            cachedRowCount = -1;
            currentRow = -99;
            fetchState = -99;
            rowsetComplete = complete;
        } 
    }

    /**
     * Returns null for targets it does not handle so that the caller can keep looking. BIT is true
     * only for positive values, so negative numbers give false.
     */
    private Object convertInteger(Integer ivalue, int targetType, int maxSize, int b0, int b1, int b2, int b3) {
        switch (targetType) {
          case -6:
          case 5:
            return new Short((short)ivalue.intValue());
          case -7:
            return new Boolean((ivalue.intValue() > 0));
          case 4:
            return ivalue;
          case 8:
            return new Double(ivalue.intValue());
          case 6:
            return new Float(ivalue.intValue());
          case 1:
            return ivalue.toString();
          case 3:
          case 2:
            return new BigDecimal(ivalue.toString());
          case -5:
            return new BigInteger(ivalue.toString());
          // b1 to b3 arrive already shifted, so the unsigned shifts restore single bytes. With
          // maxSize 2, writing index 2 throws, the exception is swallowed, and the two low bytes
          // are returned.
          case -2:
            byte[] data = new byte[maxSize];
            try {
                data[0] = (byte)b0;
                data[1] = (byte)(b1 >>> 8);
                data[2] = (byte)(b2 >>> 16);
                data[3] = (byte)(b3 >>> 24);
            } catch (ArrayIndexOutOfBoundsException oob) {}
            return data;
        } 
        return null;
    }

    /**
     * Moves the result set to its last row, then sets bufferPos just past that row. The next
     * response read therefore starts after the row data; this depends on last() having parsed the
     * row and set rowEnd.
     */
    public void moveToEnd() throws JSQLException {
        if (resultSet == null)
            return; 
        if (countRows() > 0) {
            try {
                resultSet.last();
            } catch (SQLException se) {
                throw new JSQLException(connection, "Failed to move to end of current result set:" + se, true);
            } 
            bufferPos = rowEnd + 1;
        } 
    }

    /**
     * Sends "sp_cursor <cursorId>, <cmd>, <row>, ''" followed by ", @<column>=<value>" for each
     * set slot. With cursorId 5, an update of buffered row 0 starts "sp_cursor 5, 33, 1, ''". The
     * row number is currentRow + 1 within the current rowset, or 1 when no row is current. Deletes
     * send no values. Inserts and updates need updateValues to be set.
     */
    public void buildUpdateRow(boolean insertNew, boolean deleteRow) throws JSQLException {
        String setClause = "";
        String prepSql = "sp_cursor " + cursorId + ", ";
        int cmd = 0;
        if (insertNew) {
            cmd = 4;
        } else if (deleteRow) {
            cmd = 34;
        } else {
            cmd = 33;
        } 
        prepSql = new StringBuffer(String.valueOf(prepSql)).append(cmd).toString();
        int row = 0;
        if (currentRow != -99)
            row = currentRow; 
        prepSql = new StringBuffer(String.valueOf(prepSql)).append(", ").append(row + 1).append(", ''").toString();
        if (!deleteRow) {
            if (updateValues == null)
                throw new JSQLException(connection, "No column parameter values to update row", true); 
            int n = updateValues.length;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < n; i++) {
                if (updateValues[i] != null) {
                    String colName = columns.columns[i].columnName;
                    buf.setLength(0);
                    // In unicode mode a null value is passed through a variable. The DECLARE
                    // prefix is added once, before the whole statement at the end.
                    if (updateValues[i].value == null && unicode) {
                        if (setClause.length() == 0)
                            setClause = new StringBuffer(String.valueOf(setClause)).append("DECLARE @NULLPARAM CHAR SET @NULLPARAM=null EXEC ").toString(); 
                        prepSql = new StringBuffer(String.valueOf(prepSql)).append(", @").append(colName).append("= @NULLPARAM").toString();
                        continue;
                    } 
                    ParameterUtils.appendValue(buf, updateValues[i], unicode);
                    prepSql = new StringBuffer(String.valueOf(prepSql)).append(", @").append(colName).append("=").append(buf).toString();
                } 
            } 
        } 
        prepSql = new StringBuffer(String.valueOf(setClause)).append(prepSql).toString();
        sendQuery(prepSql, queryTimeout);
        // Pending values are cleared before the reply is read, so a failed reply still discards
        // them.
        updateValues = null;
        requestParams[0].set((byte)-2);
        readResponse(connection, requestParams, 1, isServerCursor(), "putRow", false);
    }

    /**
     * Moves numrows rows and returns whether it landed on a row. In buffered mode, from before
     * first, a positive numrows targets numrows - 1, and a negative one counts back from the end:
     * 10 rows and -1 give index 9. From after last, only negative moves succeed, and 0 without a
     * current row fails. A miss sets before first or after last by the direction of the move.
     */
    public boolean moveRelative(int numrows) throws JSQLException {
        if (!isServerCursor()) {
            int seekRow = -1;
            if (currentRow == -99) {
                if (fetchState == -98 && numrows >= 0)
                    return false; 
                if (numrows > 0)
                    seekRow = numrows - 1; 
                if (numrows < 0) {
                    int count = countRows();
                    seekRow = count + numrows;
                } 
            } else {
                seekRow = currentRow + numrows;
            } 
            if (seekRow >= 0 && seekRow(seekRow)) {
                fetchState = 0;
                currentRow = seekRow;
                return true;
            } else {
                if (numrows >= 0) {
                    fetchState = -98;
                } else {
                    fetchState = -99;
                } 
                currentRow = -99;
                return false;
            } 
        } 
        int absolute = 0;
        rowCounter = 0;
        // In cursor mode it first tries to reach the target inside the rowset already held, using
        // the same buffered scan.
        if (fetchState >= 0) {
            int seekRow = currentRow + numrows;
            if (seekRow >= 0 && seekRow(seekRow)) {
                currentRow = seekRow;
                return true;
            } 
        }

        int seekRow = -1;
        // A forward move shorter than fetchSize fetches the next rowset and subtracts the rows
        // already stepped over. With currentRow 97 of 100 held and numrows 5, rows 98 and 99 give
        // rowCounter 2, so the target is 5 - 2 - 1 = 2 in the new rowset.
        if (numrows >= 0 && numrows < fetchSize) {
            fetchRows(2, 0, (long) fetchSize);
            seekRow = numrows - rowCounter - 1;
        } else {
            int n = -1;
            if (fetchState >= 0) {
                // Other moves compute a 1-based absolute position and fetch from there: with
                // fetchState 20, currentRow 2 and numrows -10, n is 20 + 2 - 10 + 1 = 13. When no
                // positive position results, nothing is fetched and the move fails.
                n = fetchState + currentRow + numrows + 1;
            } else {
                if (fetchState == -99 && numrows > 0)
                    n = numrows; 
                if (fetchState == -98 && numrows < 0)
                    n = countRows() + numrows + 1; 
            } 
            if (n > 0) {
                fetchRows(16, n, (long) fetchSize);
                seekRow = 0;
            } 
        } 
        if (seekRow >= 0 && seekRow(seekRow)) {
            currentRow = seekRow;
            return true;
        } 
        currentRow = -99;
        if (numrows >= 0) {
            fetchState = -98;
        } else {
            fetchState = -99;
        } 
        return false;
    }

    /**
     * Buffered mode scans every row once from bufferPos, restores readPosition and rowEnd, and
     * caches the result; an empty rowset counts 0. Cursor mode returns the count last reported by
     * the server.
     */
    public int countRows() throws JSQLException {
        if (!isServerCursor() && cachedRowCount < 0) {
            int tmpPosition = readPosition;
            int tmpEnd = rowEnd;
            readPosition = bufferPos;
            int count = 0;
            while (readRow()) {
                readPosition = rowEnd + 1;
                count++;
            } 
            readPosition = tmpPosition;
            rowEnd = tmpEnd;
            cachedRowCount = count;
            return cachedRowCount;
        } 
        return cachedRowCount;
    }

    /**
     * Cursor mode applies only when both type and concurrency are set and are not forward-only
     * read-only (1003 with 1007). Callable statements are always excluded, which also keeps the
     * internal sp_cursoropen and sp_cursorfetch calls off the cursor path.
     */
    public boolean isServerCursor() {
        if (resultSetType == -1)
            return false; 
        if (concurrency == -1)
            return false; 
        if (resultSetType == 1003 && concurrency == 1007)
            return false; 
        if (this instanceof JSQLCallableStatement)
            return false; 
        return true;
    }

    /**
     * Stores a pending value for 1-based colIndex, sizing the array to the column count on first
     * use. Type 2000 (Types.JAVA_OBJECT) is resolved from the value's class, so value must be
     * non-null in that case. The resolved type is kept in the slot's maxFieldSize field.
     */
    public void setUpdateValue(int colIndex, Object value, int len, int targetType) throws JSQLException {
        if (--colIndex < 0)
            throw new JSQLException(connection, "Invalid index:" + (colIndex + 1), false); 
        if (updateValues == null)
            updateValues = new SessionState[columns.columns.length]; 
        updateValues[colIndex] = new SessionState();
        updateValues[colIndex].value = value;
        if (targetType == 2000)
            targetType = DataTypeInfo.jdbcTypeFromClass(connection, value.getClass()); 
        updateValues[colIndex].maxFieldSize = targetType;
    }

    public void setCursorName(String name) throws JSQLException {
        throwNotSupported();
    }

    public void setEscapeProcessing(boolean set) throws JSQLException {
        escapeProcessing = set;
    }

    /**
     * Accepts only 1000, 1001 and 1002 (ResultSet.FETCH_FORWARD, FETCH_REVERSE and FETCH_UNKNOWN)
     * and stores nothing.
     */
    public void setFetchDirection(int direction) throws JSQLException {
        if (direction != 1000 && direction != 1001 && direction != 1002)
            throw new JSQLException(connection, "Invalid fetch direction:" + direction, false); 
    }

    /**
     * Zero keeps the current fetch size, which starts at 100.
     */
    public void setFetchSize(int size) throws JSQLException {
        if (size < 0)
            throw new JSQLException(connection, "Fetch size cannot be negative", false); 
        if (size > 0)
            fetchSize = size; 
    }

    public void setMaxFieldSize(int size) throws JSQLException {
        if (size < 0)
            throw new JSQLException(connection, "Invalid size:" + size, true); 
        maxFieldSize = size;
    }

    public void setMaxRows(int count) throws JSQLException {
        if (count < 0)
            throw new JSQLException(connection, "Invalid rowcount:" + count, true); 
        maxRows = count;
    }

    /**
     * Stores value in the 1-based parameter slot; parameters must already be allocated. A slot
     * whose flag is set keeps its existing type and takes only the value. Otherwise type 2000 is
     * resolved from the value's class.
     */
    public void setParameter(int index, Object value, int len, int targetType) throws JSQLException {
        if (--index >= 0 && index < parameters.length) {
            SessionState param = parameters[index];
            param.value = value;
            if (param.flag)
                return; 
            if (targetType == 2000)
                targetType = DataTypeInfo.jdbcTypeFromClass(connection, value.getClass()); 
            param.maxFieldSize = targetType;
        } else {
            throw new JSQLException(connection, "Invalid parameter index:" + (index + 1) + " Valid range is 1 to " + parameters.length, false);
        } 
    }

    /**
     * Widens the row count to long and delegates to the main fetchRows.
     */
    protected void fetchRows(int type, int row, int fetchCount) throws JSQLException {
        fetchRows(type, row, (long) fetchCount);
    }

    public void setQueryTimeout(int query) throws JSQLException {
        if (query < 0)
            throw new JSQLException(connection, "Invalid value:" + query, true); 
        queryTimeout = query;
    }

    /**
     * Validates a 1-based column index, allowing one extra column in cursor mode. The range is
     * checked before the current row, so a bad index is reported even when no row is current.
     */
    private void checkColumnIndex(int colIndex) throws JSQLException {
        int ncols = columns.columns.length;
        if (isServerCursor())
            ncols++; 
        if (colIndex < 1)
            throw new JSQLException(connection, "Invalid column index: " + colIndex + ". Minimum index is 1", false); 
        if (colIndex > ncols)
            throw new JSQLException(connection, "Invalid column index: " + colIndex + ". Maximum index is:" + ncols, false); 
        if (currentRow == -99)
            throw new JSQLException(connection, "Result set has no current row", false); 
    }
}
