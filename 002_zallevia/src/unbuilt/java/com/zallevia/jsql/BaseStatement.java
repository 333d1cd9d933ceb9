/*
 * Implements a JDBC statement that writes SQL text or RPC requests through the inherited command
 * buffer, reads the server's token stream into a byte buffer, and turns row bytes into Java
 * values. A result is either buffered client-side, where navigation re-parses rows with seekRow
 * and readRowHeader, or held in a server cursor opened with sp_cursoropen and paged with
 * sp_cursorfetch; the constructor picks the mode once from the result set type and concurrency.
 * The usual path is execute, then executeInternal, fetchNextResult, readColumnNames,
 * readNextRowset and initColumns. After that the move methods fill rowLengths, rowOffsets and
 * rowNulls for one row, and getObject converts a column from those arrays. Select texts may first
 * be rewritten for JSQLLOB markers or pre-read meta data in processQuery, and batches are kept
 * either as one joined text or as a list run entry by entry.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Base implementation of a JDBC statement over the TDS protocol.
 */
public class BaseStatement extends JSQLBaseStatement implements Statement {

    /**
     * Brace characters searched by execute and convertJdbcEscape to find a {call ...} escape in
     * the SQL text.
     */
    protected final char OPEN_BRACE = '{';
    protected final char CLOSE_BRACE = '}';

    /**
     * This is the query to be executed
     */
    public String queryText;

    /**
     * Packet descriptors used when reading responses from the server
     */
    protected PacketBuffer packets[];

    /**
     * The statement parameters
     */
    protected ParameterValue parameters[];

    /**
     * An array of update parameters which correspond to the columns selected from a ResultSet
     */
    protected ParameterValue updateParameters[];

    /**
     * The connection which this statement is associated with
     */
    protected JSQLConnection connection;

    /**
     * The timeout to be used for this query
     */
    protected int queryTimeout;

    /**
     * The ResultSet which is produced from the execution of this statement
     */
    protected ResultSet resultSet;

    private ResultSetMetaData resultSetMetaData;

    /**
     * The name of the character set used with this statement
     */
    protected String charsetName;

    /**
     * Literal written into the command text by expandParameter for every parameter whose value is
     * null.
     */
    static final String NULL_TEXT = "null";

    /**
     * Set true by executeAndGetResultSet and false by the update and boolean execute paths;
     * fetchNextResult adds the -3 token (and -1 when nextResultMode is nonzero) to the expected
     * list only when this is false.
     */
    boolean isQuery;

    /**
     * The number of rows which were updated
     */
    protected int updateCount;

    boolean escapeProcessing;

    /**
     * The maximum field size
     */
    private int maxFieldSize;

    /**
     * The maximum number of rows to return
     */
    protected int maxRows;

    /**
     * Indicates the result set type
     */
    public int resultSetConcurrency;

    /**
     * Indicates the result set type
     */
    public int resultSetType;

    /**
     * The server cursor Id assigned to this statement
     */
    protected int cursorId;

    /**
     * Indicates the use of a server side cursor
     */
    public boolean serverCursor;

    /**
     * The row count of the current result
     */
    protected int cursorRowCount;

    /**
     * Position of the fetched rowset within the cursor
     */
    protected int cursorRelative;

    /**
     * Indicates that no row is selected
     */
    public final static int NO_ROW = -99;

    /**
     * Indicates the end of the record set has been reached
     */
    public final static int AFTER_LAST = -98;

    /**
     * Indicates the current row
     */
    protected int currentRow;

    /**
     * Indicates that the row is not set
     */
    protected static final int ROW_NOT_SET = -99;

    /**
     * Number of rows to fetch each time
     */
    protected int fetchSize;

    /**
     * Copied from the first packet descriptor by initColumns for client-side results and carried
     * over by copyStatement.
     */
    public boolean cursorFlag;

    // Cursor fetch types
    protected static final int FETCH_FIRST = 1;
    /**
     * Fetch type codes passed as the second sp_cursorfetch argument by fetchServerCursor; each is
     * a distinct bit, and the position query uses the separate value 256.
     */
    protected static final int FETCH_NEXT = 2;
    protected static final int FETCH_PREV = 4;
    protected static final int FETCH_LAST = 8;
    protected static final int FETCH_ABSOLUTE = 16;
    protected static final int FETCH_RELATIVE = 32;

    protected static final int CURSOR_FETCH_NONE = 0;
    protected static final int FETCH_TYPE_A = 1;
    protected static final int FETCH_TYPE_B = 2;

    /**
     * The calendar used with this statement
     */
    public Calendar calendar;

    /**
     * When set, character parameters are sent without the Unicode (N) prefix
     */
    protected boolean wideChars;

    // Controls which tokens are expected when fetching the next result
    public int nextResultMode;

    /**
     * Indicates the update count has not been set
     */
    public final static int UNKNOWN_COUNT = -1;

    /**
     * Holds meta data for the current ResultSet columns
     */
    public ResultMetaData columnInfo;

    /**
     * The key used to identify this object in the statement pool
     */
    public CacheKey cacheKey;

    /**
     * Cleared by executeInternal before each execution.
     */
    protected boolean rowsetExhausted;

    /**
     * setFetchDirection validates its argument without storing it here, and getFetchDirection
     * returns FETCH_UNKNOWN whatever this holds.
     */
    protected int fetchDirection = ResultSet.FETCH_FORWARD;

    // Indicates the statement is closed
    protected boolean closed;

    // Fixed data length of each column, 0 when the length is sent with the data
    private int columnParamTypes[];
    // Number of length bytes preceding each column value
    private int columnLengthBytes[];

    // Offset to the current row
    private int rowStart;

    // Last byte of the current row
    private int rowEnd;

    // Number of rows which have been processed
    private int rowsRead;

    // Indicates the last value read is NULL
    public boolean wasNull;

    // Statement instance counter
    static int instanceCount = 0;

    // Instance identifier
    int instanceId;

    // Indicates auto-generated keys have been requested
    public boolean wantGeneratedKeys;

    // AutoIncremented key result set
    private ResultSet generatedKeys;

    // SQL query of the current server cursor
    private String updateSelectText;

    // The name of the table associated with the current ResultSet
    private String updateTableName;

    // Integer value of the last numeric column read without an object
    public int lastNumber;

    /**
     * Static, so the value read from JSQLEnvironment.rawText by the most recently constructed
     * statement applies to every instance; it enables the all-ASCII fast path for CHAR results in
     * getObject.
     */
    private static boolean useRawText;

    /**
     * Number of entries added to rowLengths, rowOffsets and rowNulls each time growRowArrays runs.
     */
    private final int DEFAULT_CHUNK = 4096;

    /**
     * Array of value lengths
     */
    public int rowLengths[];

    /**
     * Array of value offsets
     */
    public int rowOffsets[];

    /**
     * Array indicating whether a value is NULL
     */
    public boolean rowNulls[];

    // Buffer used to generate text strings
    private char charBuffer[];

    /**
     * Copy made by getMoreResults(KEEP_CURRENT_RESULT); while set, getResultSet returns the copy's
     * result set instead of this one.
     */
    BaseStatement nextStatement;

    /**
     * When set, results containing only update counts are skipped
     */
    private boolean skipNonResults;

    /**
     * Handle boolean literals as BIT data
     */
    protected boolean convertBooleans;

    /**
     * When set, the result meta data is read before the query is executed
     */
    protected boolean preExecuteMetaData;

    /**
     * Keep the batch as a list instead of a single text
     */
    protected boolean batchList;

    /**
     * Flag for processing LOB columns
     */
    protected boolean hasLobColumns;

    /**
     * Meta data for processing LOB columns
     */
    ResultMetaData lobMetaData;

    /**
     * Meta data read before execution
     */
    ResultMetaData preMetaData;

    /**
     * Assembled query text for batch processing
     */
    protected StringBuffer batchBuffer;

    /**
     * Number of queries in batch
     */
    protected int batchCount;

    /**
     * Positions of select queries in batch
     */
    protected HashMap batchMarks = new HashMap();

    /**
     * List holding the queries in the batch
     */
    protected ArrayList batchQueries;

    /**
     * Used only by copyStatement, which assigns every field it needs directly, so no connection,
     * socket or packet descriptors are set up here.
     */
    public BaseStatement() {
        super(1, false);
        nextResultMode = 0;
        serverCursor = false;
    }

    /**
     * Constructor for BaseStatement
     *
     * @param conn the connection this statement belongs to
     * @param sock the socket used to talk to the server
     * @param rstype the result set type
     * @param rsconc the result set concurrency
     * @param encoding the character encoding, or null
     * @param skipResults skip results holding only update counts
     * @param convBooleans convert boolean literals to BIT values
     * @param preExecuteMetaData read meta data before execution
     * @param batchType keep the batch as a list
     * @param tdsProtocol the TDS protocol version
     */
    public BaseStatement(JSQLConnection conn, PacketSocket sock, int rstype, int rsconc,
            String encoding, boolean skipResults, boolean convBooleans, boolean preExecuteMetaData, boolean batchType,
            int tdsProtocol) throws JSQLException {
        super(4096, conn.isLogging);

        // Each new statement takes the next value of the shared static counter as its identifier.
        instanceId = instanceCount++;
        connection = conn;
        socket = sock;
        resultSetType = rstype;
        resultSetConcurrency = rsconc;
        // Default number of rows requested per sp_cursorfetch; setFetchSize replaces it only with
        // a positive value.
        fetchSize = 100;
        wasNull = false;
        closed = false;
        charsetName = encoding;
        tdsVersion = tdsProtocol;
        useRawText = JSQLEnvironment.rawText;
        skipNonResults = skipResults;
        convertBooleans = convBooleans;
        this.preExecuteMetaData = preExecuteMetaData;
        batchList = batchType;

        // Descriptors reused for every response read; no call in this class fills more than four,
        // so five leaves room for all of them.
        packets = new PacketBuffer[5];
        for (int i = 0; i < 5; i++)
            packets[i] = new PacketBuffer();

        serverCursor = false;
        // A server cursor is used only when both type and concurrency were given (-1 means unset,
        // as getResultSetType shows), at least one differs from forward-only read-only, and the
        // statement is not callable. For example TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY
        // selects a cursor, while TYPE_FORWARD_ONLY with CONCUR_READ_ONLY stays client-side.
        if (resultSetType != -1 && resultSetConcurrency != -1
                && (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
                && !(this instanceof CallableStatementImpl)) {
            serverCursor = true;
        }
    }

    /**
     * Checks column index
     */
    private final void checkColumnIndex(int columnIndex) throws JSQLException {
        // Bounds are 1 to the column count, with one extra index accepted on a server cursor; the
        // row check comes last so an index error is reported before a missing current row.
        int columnCount = columnInfo.columns.length;
        if (this.serverCursor) columnCount++;
        if (columnIndex < 1)
            JSQLException.raise(this.connection, this, "Invalid column index: " + columnIndex + ". Minimum index is 1",
                    "07009", false);
        if (columnIndex > columnCount)
            JSQLException.raise(this.connection, this,
                    "Invalid column index: " + columnIndex + ". Maximum index is:" + columnCount, "07009", false);
        if (this.currentRow == NO_ROW)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Result set has no current row",
                    (String) null, false);
    }

    /**
     * Reads the header of the row at rowStart and indexes its column values.
     */
    public byte readRowHeader() throws JSQLException {
        // A position at or past bufferEnd returns -3, which callers treat like any other non-row
        // token: the end of the buffered rowset.
        int j = rowStart;
        if (j >= bufferEnd) return -3;

        byte b = buffer[j++];
        // Any leading byte other than the row token -47 is handed back unchanged so seekRow can
        // react to it (for example -86) without consuming it.
        if (b != -47)
            return b;

        // Fills rowLengths, rowOffsets and rowNulls slot by slot for this single row, overwriting
        // whatever row was indexed before.
        int columnNo = this.columnInfo.columns.length;
        for (int ix = 0; ix < columnNo; ix++) {
            int type = columnInfo.columns[ix].tdsType;

            // Values of type 98 carry 11 bytes ahead of their length that this parser steps over.
            if (type == 98) {
                j += 11;
            }

            // Types 35, 34 and 99 start with a one-byte prefix; a zero prefix means NULL and no
            // further bytes for this value, so the value's offset is just past that byte.
            if (type == 35 || type == 34 || type == 99) {
                byte ptrLen = buffer[j];
                j++;
                if (ptrLen == 0) {
                    rowLengths[ix] = 0;
                    rowNulls[ix] = true;
                    rowOffsets[ix] = j;
                    continue;
                }
                // Text pointer, timestamp and length
                j += 24;
            }

            // A nonzero entry is the fixed data length of the column; zero means the length is
            // read from the next columnLengthBytes bytes.
            int dataLen = columnParamTypes[ix];
            boolean bitsOn = true;
            int numBytes = 0;
            if (dataLen == 0) {
                numBytes = columnLengthBytes[ix];
                // A single length byte is read unsigned, so 0xC8 gives 200 rather than -56.
                if (numBytes == 1) {
                    dataLen = 0xFF & buffer[j++];
                } else {
                    // Longer prefixes are little-endian: bytes 0x10, 0x01 give 0x10 + (0x01 << 8)
                    // = 272. bitsOn stays true only when every length byte is 0xFF.
                    int shift = 0;
                    for (int i = 0; i < numBytes; i++) {
                        byte lenByte = buffer[j++];
                        if (lenByte != -1)
                            bitsOn = false;
                        dataLen += (0x0 | 0xFF & lenByte) << shift;
                        shift += 8;
                    }
                }
            }
            rowLengths[ix] = dataLen;
            rowOffsets[ix] = j;
            rowNulls[ix] = false;

            // Before version 112 a zero length means NULL. From 112 on, a two-byte length of all
            // 0xFF bytes (65535) means NULL and no data follows; a four-byte length never marks
            // NULL here; any other width treats zero as NULL.
            if (tdsVersion < 112) {
                rowNulls[ix] = (dataLen == 0);
            } else if (numBytes == 2) {
                if (bitsOn) {
                    rowNulls[ix] = true;
                    dataLen = 0;
                }
            } else if (numBytes != 4) {
                rowNulls[ix] = (dataLen == 0);
            }

            // rowEnd is left on the last byte of this row so callers start the next row at rowEnd
            // + 1.
            j += dataLen;
        }
        this.rowEnd = j - 1;
        return -47;
    }

    /**
     * index is zero-based within the buffered rowset. On success the row arrays describe row index
     * and rowStart points just past it; on failure the caller must reset its position itself.
     */
    private final boolean seekRow(int index) throws JSQLException {
        if (index < 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Invalid row to find:" + index,
                    (String) null, true);

        int rowsRem;
        // Moving forward resumes at rowStart, which already points past the current row, and skips
        // only the rows in between; any other move restarts from bufferPos. Example: currentRow 2,
        // index 5 gives rowsRem 2, so rows 3 and 4 are passed and the loop stops after parsing row
        // 5.
        if (this.currentRow != NO_ROW && index > this.currentRow) {
            rowsRem = index - this.currentRow - 1;
        } else {
            this.rowStart = this.bufferPos;
            rowsRem = index;
        }

        this.rowsRead = 0;
        while (true) {
            byte endTok = readRowHeader();
            if (endTok != -47) {
                // Reaching token -86 first scrolls the result set to its end and then has
                // processResponse consume that token.
                if (endTok == -86) {
                    moveToLastRow();
                    packets[0].setToken((byte) -86);
                    processResponse(this.connection, packets, 1, this.serverCursor, "EndOfResultSet", true);
                }
                return false;
            }

            this.rowStart = this.rowEnd + 1;
            // rowsRead counts rows passed without reaching the target; moveRelative reads it after
            // a failed call to work out where a newly fetched rowset lands.
            if (this.rowsRead >= rowsRem) return true;

            this.rowsRead++;
        }
    }

    /**
     * For a client-side result the rows are counted once by parsing every row from bufferPos, and
     * the count is cached in cursorRowCount until initColumns resets it to -1; for a server cursor
     * the count last reported by the server is returned.
     */
    public final int getRowCount() throws JSQLException {
        if (!this.serverCursor && this.cursorRowCount < 0) {
            int sRowStart = this.rowStart;
            int sRowEnd = this.rowEnd;
            this.rowStart = this.bufferPos;

            // readRowHeader overwrites the row arrays and positions, so they are saved here and
            // restored before returning, leaving the current row intact.
            int[] sRowLengths = (int[]) this.rowLengths.clone();
            boolean[] sRowNulls = (boolean[]) this.rowNulls.clone();
            int[] sRowOffsets = (int[]) this.rowOffsets.clone();

            int rowCount = 0;
            while (true) {
                byte endTok = readRowHeader();
                if (endTok != -47) {
                    this.rowLengths = sRowLengths;
                    this.rowNulls = sRowNulls;
                    this.rowOffsets = sRowOffsets;
                    this.rowStart = sRowStart;
                    this.rowEnd = sRowEnd;
                    this.cursorRowCount = rowCount;
                    return this.cursorRowCount;
                }
                this.rowStart = this.rowEnd + 1;
                rowCount++;
            }
        }
        return this.cursorRowCount;
    }

    /**
     * Reads the value of a column of the current row.
     *
     * @param field The index of the column
     * @param sqlType1 The requested JDBC type, 0 for the column's default type
     * @return the value, or null when it is NULL or held in lastNumber
     */
    public final Object getObject(int field, int sqlType1) throws JSQLException {
        // Both are reset on every call; when null is returned, wasNull tells a NULL column apart
        // from a value delivered through lastNumber.
        this.wasNull = false;
        this.lastNumber = 0;

        checkColumnIndex(field);

        int columnIndex = field - 1;

        // rowNulls comes from the last readRowHeader call, so the current row must have been
        // indexed before any column is read.
        if (rowNulls[columnIndex]) {
            this.wasNull = true;
            return null;
        }

        int dataLen = rowLengths[columnIndex];
        int dataOffs = rowOffsets[columnIndex];
        int dataType = columnInfo.columns[field - 1].dataType;
        boolean bigObject = columnInfo.columns[field - 1].isLob;
        // Set when the JDBC type is derived from the column type
        boolean derivedType = false;

        // A request of 0 takes the column's own mapped type; derivedType then blocks the
        // lastNumber shortcut below, so the caller always receives an object.
        if (sqlType1 == 0) {
            int userType = columnInfo.columns[field - 1].userType;
            sqlType1 = TypeInfo.getSqlType(connection, dataType, userType);
            derivedType = true;
        }

        // Character and text types
        if (dataType == 175 || dataType == 167 || dataType == 35 || dataType == 239 || dataType == 99
                || dataType == 231 || dataType == 98) {

            // hack for fixed length fields, a single blank means an empty value
            if (tdsVersion < 112 && dataType == 167 && dataLen == 1 && buffer[dataOffs] == 0x20) {
                this.wasNull = true;
                return null;
            }

            // Fast processing for strings:
            if (sqlType1 == Types.CHAR && (dataType == 175 || dataType == 167 || dataType == 98 || dataType == 35)
                    && charsetName == null && useRawText) {

                if ((charBuffer == null) || (dataLen > charBuffer.length)) {
                    charBuffer = new char[dataLen];
                }

                boolean allAscii = true;
                int l = dataOffs;
                for (int i = 0; i < dataLen; i++) {
                    int x = 0xFF & buffer[l++];
                    if (x >= 0x80) {
                        allAscii = false;
                        break;
                    }
                    charBuffer[i] = (char) x;
                }

                if (allAscii)
                    return new String(charBuffer, 0, dataLen);
            }

            // The raw value bytes are copied out unchanged, with no character decoding.
            if (sqlType1 == Types.BINARY) {
                byte data[] = new byte[dataLen];
                System.arraycopy(buffer, dataOffs, data, 0, dataLen);
                return data;
            }

            // A LOB value is not in the buffer itself; the first 33 bytes at its offset are handed
            // to a stream that reads the data separately, mode 0 for binary and 1 for character. A
            // non-LOB LONGVARCHAR falls through to text decoding further down.
            if (sqlType1 == Types.LONGVARBINARY || sqlType1 == Types.LONGVARCHAR) {
                if (bigObject) {
                    byte[] textPtr = new byte[33];
                    System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                    if (sqlType1 == Types.LONGVARBINARY)
                        return new BlobStream(connection, this, textPtr, columnIndex, 0);
                    return new ClobStream(connection, this, textPtr, columnIndex, 1);
                }
                if (sqlType1 == Types.LONGVARBINARY) {
                    return new ByteArrayInputStream(buffer, dataOffs, dataLen);
                }
            }

            // A value held in the buffer is decoded with the platform default charset; for a LOB
            // only types 35 (stream mode 0) and 99 (mode 1) return here, and other types continue
            // below.
            if (sqlType1 == Types.CLOB) {
                if (!bigObject) {
                    byte data[] = new byte[dataLen];
                    System.arraycopy(buffer, dataOffs, data, 0, dataLen);
                    return new ClobValue(connection, new String(data));
                }

                if (dataType == 35) {
                    byte[] textPtr = new byte[33];
                    System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                    ClobStream clob = new ClobStream(connection, this, textPtr, columnIndex, 0);
                    return new JSQLClob(clob);
                }
                if (dataType == 99) {
                    byte[] textPtr = new byte[33];
                    System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                    ClobStream dispenser = new ClobStream(connection, this, textPtr, columnIndex, 1);
                    return new JSQLClob(dispenser);
                }
            }

            // Only a first byte of the character '1' gives true, so "1" maps to true while "0",
            // "T" or an empty value map to false.
            if (sqlType1 == Types.BIT) {
                if (dataLen == 0) return new Boolean(false);
                if (buffer[dataOffs] == '1')
                    return new Boolean(true);

                return new Boolean(false);
            }

            // Timestamp.valueOf throws IllegalArgumentException when the completed text is still
            // not in its expected layout.
            if (sqlType1 == Types.TIMESTAMP) {
                byte data[] = new byte[dataLen];
                System.arraycopy(buffer, dataOffs, data, 0, dataLen);
                // Text with no ':' is taken as a date and given midnight. Text with no '-' is
                // taken as a time of day and given the epoch date.
                String tsS = new String(data).trim();
                if (tsS.indexOf(':') < 0) {
                    tsS = tsS + " 00:00:00";
                }
                if (tsS.indexOf('-') < 0) {
                    tsS = "1970-01-01 " + tsS.trim();
                }
                return Timestamp.valueOf(tsS);
            }

            String tmpStr = null;

            // Types 239, 231 and 99 hold two-byte characters; all other text types are decoded
            // with charsetName or, when that is null, the platform default.
            if (dataType != 239 && dataType != 231 && dataType != 99) {
                if (charsetName == null) {
                    // Platform default encoding
                    tmpStr = new String(buffer, dataOffs, dataLen);
                } else {
                    try {
                        tmpStr = new String(buffer, dataOffs, dataLen, charsetName);
                    } catch (UnsupportedEncodingException unsupportedExc) {
                        JSQLException.raise(connection, (JSQLBaseStatement) this,
                                charsetName + " " + unsupportedExc.toString(), (String) null, false);
                    }
                }
            } else if (!bigObject) {
                // UCS-2 data, low byte first
                int utf16CharCount = dataLen / 2;
                if ((charBuffer == null) || (utf16CharCount > charBuffer.length))
                    charBuffer = new char[utf16CharCount];
                int l = dataOffs;
                for (int i = 0; i < utf16CharCount; i++) {
                    byte B1 = buffer[l++];
                    byte B2 = buffer[l++];
                    charBuffer[i] = (char) (((0xFF & B2) << 8) + (0xFF & B1));
                }
                tmpStr = new String(charBuffer, 0, utf16CharCount);
            } else {
                // Read the whole value through its text pointer
                byte[] textPtr = new byte[33];
                System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                ClobStream dispenser = new ClobStream(connection, this, textPtr, columnIndex, 1);
                JSQLClob ntext = new JSQLClob(dispenser);
                // The length is cast to int, and getSubString is 1-based, so this reads the whole
                // value in one call.
                try {
                    tmpStr = ntext.getSubString(1L, (int) ntext.length());
                } catch (SQLException sqle) {
                    throw new JSQLException(this, sqle.getMessage(), null, 0, true);
                }
            }

            if (sqlType1 == Types.CHAR)
                return tmpStr;

            if (sqlType1 == Types.VARCHAR)
                return tmpStr;

            if (sqlType1 == Types.LONGVARCHAR)
                return tmpStr;

            // Numeric requests parse the decoded text; a parse failure becomes a JSQLException,
            // and requests matched by none of these checks leave the text block and reach the
            // final conversion error.
            try {
                if ((sqlType1 == Types.DECIMAL) || (sqlType1 == Types.NUMERIC)) {
                    return new BigDecimal(tmpStr.trim());
                }

                if (sqlType1 == Types.FLOAT)
                    return new Float(tmpStr.trim());

                if (sqlType1 == Types.DOUBLE)
                    return new Double(tmpStr.trim());

                // Convert e.g. '-45.00' to an integer value
                int dotPos = tmpStr.indexOf('.');
                // Integer requests drop everything from the first '.', so "45.9" gives 45 by
                // truncation, not rounding.
                if (dotPos >= 0)
                    tmpStr = tmpStr.substring(0, dotPos);

                if (sqlType1 == Types.INTEGER)
                    return new Integer(tmpStr.trim());
                if ((sqlType1 == Types.SMALLINT) || (sqlType1 == Types.TINYINT))
                    return new Short(tmpStr.trim());
                if (sqlType1 == Types.BIGINT)
                    return new Long(tmpStr.trim());
            } catch (NumberFormatException nfe) {
                JSQLException.raise(connection, (JSQLBaseStatement) this, nfe.toString(), (String) null, false);
            }
        }

        // BIT
        if (dataType == 104) {
            // A BIT request yields false only for a zero byte; every other byte value gives true.
            if (sqlType1 == Types.BIT) {
                if (this.buffer[dataOffs] == 0) return new Boolean(false);

                return new Boolean(true);
            }
            int tmp0 = this.buffer[dataOffs++] & 0xFF;
            int tmp1 = 0;
            int tmp2 = 0;
            int tmp3 = 0;

            // Any other request goes through convertInt with a one-byte size; a null from it falls
            // through to the final conversion error.
            Object retVal = convertInt(new Integer(tmp3 | tmp2 | tmp1 | tmp0), sqlType1, 1, tmp0, tmp1, tmp2, tmp3);
            if (retVal != null) return retVal;
        }

        // INTN
        if (dataType == 38) {
            // Eight-byte values are assembled as longs and all shorter lengths as ints; a length
            // other than 8, 2 or 1 is read as four bytes.
            long tmp7 = 0, tmp6 = 0, tmp5 = 0, tmp4 = 0;
            long tmp3 = 0, tmp2 = 0, tmp1 = 0, tmp0 = 0;
            int itmp3 = 0, itmp2 = 0, itmp1 = 0, itmp0 = 0;

            if (dataLen == 8) {
                // Least significant byte first
                tmp0 = 0xFFL & this.buffer[dataOffs++];
                tmp1 = (0xFFL & this.buffer[dataOffs++]) << 8;
                tmp2 = (0xFFL & this.buffer[dataOffs++]) << 16;
                tmp3 = (0xFFL & this.buffer[dataOffs++]) << 24;

                tmp4 = (0xFFL & this.buffer[dataOffs++]) << 32;
                tmp5 = (0xFFL & this.buffer[dataOffs++]) << 40;
                tmp6 = (0xFFL & this.buffer[dataOffs++]) << 48;
                tmp7 = (0xFFL & this.buffer[dataOffs++]) << 56;
            } else if (dataLen == 2) {
                // A two-byte value is signed, so its high byte is sign-extended.
                itmp0 = 0xFF & this.buffer[dataOffs++];
                itmp1 = this.buffer[dataOffs++] << 8;
            } else if (dataLen == 1) {
                itmp0 = 0xFF & this.buffer[dataOffs++];
            } else {
                // The top byte is shifted into bit 31, so bytes FF FF FF FF give -1 once the parts
                // are combined.
                itmp0 = 0xFF & this.buffer[dataOffs++];
                itmp1 = (0xFF & this.buffer[dataOffs++]) << 8;
                itmp2 = (0xFF & this.buffer[dataOffs++]) << 16;
                itmp3 = (0xFF & this.buffer[dataOffs++]) << 24;
            }

            // An explicit integer request stores the number in lastNumber and returns null to
            // avoid creating an object; for an eight-byte value only the low 32 bits are kept.
            if (!derivedType) {
                if (sqlType1 == Types.INTEGER || sqlType1 == Types.SMALLINT || sqlType1 == Types.TINYINT) {
                    if (dataLen == 8) {
                        this.lastNumber = (int) (tmp3 | tmp2 | tmp1 | tmp0);
                    } else {
                        this.lastNumber = itmp3 | itmp2 | itmp1 | itmp0;
                    }
                    return null;
                }
                // For shorter lengths the int result is widened to long with its sign, so a
                // four-byte -1 becomes -1L.
                if (sqlType1 == Types.BIGINT) {
                    long value;
                    if (dataLen == 8) {
                        value = tmp7 | tmp6 | tmp5 | tmp4 | tmp3 | tmp2 | tmp1 | tmp0;
                    } else {
                        value = itmp3 | itmp2 | itmp1 | itmp0;
                    }
                    return new Long(value);
                }
            }
            Object retVal;
            // dataLen is passed as the size so a BINARY request yields one byte per stored byte.
            if (dataLen != 8) {
                retVal = convertInt(new Integer(itmp3 | itmp2 | itmp1 | itmp0), sqlType1,
                        dataLen, itmp0, itmp1, itmp2, itmp3);
            } else {
                // Only 8-byte values go through convertLong; shorter lengths go through
                // convertInt.
                retVal = convertLong(new Long(tmp7 | tmp6 | tmp5 | tmp4 | tmp3 | tmp2 | tmp1 | tmp0), sqlType1);
            }

            if (retVal != null) return retVal;
        }

        // INT2
        if (dataType == 11) {
            // Both bytes are read unsigned, and the short cast restores the sign: bytes 0xFE, 0xFF
            // give 0xFFFE, which is -2.
            int tmp0 = 0xFF & buffer[dataOffs++];
            int tmp1 = (0xFF & this.buffer[dataOffs++]) << 8;
            int tmp2 = 0;
            int tmp3 = 0;

            if (!derivedType
                    && (sqlType1 == Types.INTEGER || sqlType1 == Types.SMALLINT || sqlType1 == Types.TINYINT)) {
                this.lastNumber = (short) (tmp1 | tmp0);
                return null;
            }

            Short retVal = new Short((short) (tmp0 | tmp1));
            Object retObj = convertInt(new Integer(retVal.intValue()), sqlType1, 2, tmp0, tmp1, tmp2, tmp3);
            if (retObj != null)
                return retObj;
        }

        // INT1
        if (dataType == 10) {
            // A single byte is read unsigned, so values run from 0 to 255.
            int tmp0 = buffer[dataOffs++] & 0xFF;
            int tmp1 = 0;
            int tmp2 = 0;
            int tmp3 = 0;

            if (!derivedType
                    && (sqlType1 == Types.INTEGER || sqlType1 == Types.SMALLINT || sqlType1 == Types.TINYINT)) {
                this.lastNumber = tmp1 | tmp0;
                return null;
            }

            Short retVal = new Short((short) (tmp0 | tmp1));
            Object retObj = convertInt(new Integer(retVal.intValue()), sqlType1, 1, tmp0, tmp1, tmp2, tmp3);
            if (retObj != null) return retObj;
        }

        // DECIMAL, NUMERIC and MONEY
        if (dataType == 106 || dataType == 108 || JSQLEnvironment.isDecimal(dataType, dataLen)
                || dataType == 110 || dataType == 14) {

            BigDecimal bd;
            // Only types 110 and 14 that are not decimal by JSQLEnvironment.isDecimal are read as
            // money; the rest are read as decimals using the column's scale.
            if (dataType != 106 && dataType != 108 && !JSQLEnvironment.isDecimal(dataType, dataLen)) {
                bd = JSQLEnvironment.readMoney(this.connection, buffer, dataOffs, dataLen);
            } else {
                bd = JSQLEnvironment.readDecimal(buffer, dataOffs, dataLen, columnInfo.columns[field - 1].scale);
            }

            if (sqlType1 == Types.DECIMAL || sqlType1 == Types.NUMERIC)
                return bd;

            if (sqlType1 == Types.CHAR)
                return bd.toString();

            if (sqlType1 == Types.DOUBLE)
                return new Double(bd.toString());

            if (sqlType1 == Types.FLOAT)
                return new Float(bd.toString());

            // Long parsing fails on text with a fraction, so "12.50" falls back to the part before
            // the dot, 12; text without a dot that still fails to parse gives 0.
            if (sqlType1 == Types.BIGINT) {
                try {
                    return new Long(bd.toString());
                } catch (NumberFormatException en) {
                    String str = bd.toString();
                    int dotPos = str.indexOf('.');
                    if (dotPos >= 0) {
                        String whole = str.substring(0, dotPos);
                        return new Long(whole);
                    }
                    return new Long(0L);
                }
            }

            // Other requests use intValue, which drops the fraction and any bits above 32. The
            // masked parts stay in place, matching the shifts convertInt applies when it builds
            // BINARY output.
            Integer retVal = new Integer(bd.intValue());
            int tmpLong = retVal;

            Object retObj = convertInt(retVal, sqlType1, 4, tmpLong & 0x000000FF,
                    tmpLong & 0x0000FF00, tmpLong & 0x00FF0000, tmpLong & 0xFF000000);
            if (retObj != null) return retObj;
        }

        // FLTN
        if (dataType == 109) {
            // Default requests use intValue, which truncates toward zero, so 2.9 becomes 2 and
            // -2.9 becomes -2.
            Double bd = JSQLEnvironment.readDouble(this.connection, buffer, dataOffs, dataLen);

            switch (sqlType1) {
                case Types.BIGINT:
                    return new Long(bd.longValue());

                case Types.CHAR:
                    return bd.toString();

                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(bd.toString());

                case Types.FLOAT:
                    return new Float(bd.floatValue());

                case Types.DOUBLE:
                    return bd;

                default: {
                    Integer retVal = new Integer(bd.intValue());
                    int tmpLong = retVal;

                    Object retObj = convertInt(retVal, sqlType1, 4, tmpLong & 0x000000FF,
                            tmpLong & 0x0000FF00, tmpLong & 0x00FF0000, tmpLong & 0xFF000000);
                    if (retObj != null) return retObj;
                    break;
                }
            }
        }

        if (dataType == 16) {
            // Values of type 16 are read as float; a CHAR request of zero gives "0" instead of
            // "0.0".
            Float tF = JSQLEnvironment.readFloat(this.connection, buffer, dataOffs, dataLen);

            switch (sqlType1) {
                case Types.CHAR: {
                    String tS = tF.toString();
                    if (tS.equals("0.0"))
                        return "0";

                    return tS;
                }

                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(tF.toString());

                case Types.FLOAT:
                    return tF;

                case Types.DOUBLE:
                    return new Double(tF.doubleValue());

                default: {
                    Integer retVal = new Integer(tF.intValue());
                    int tmpLong = retVal;

                    Object retObj = convertInt(retVal, sqlType1, 4, tmpLong & 0x000000FF,
                            tmpLong & 0x0000FF00, tmpLong & 0x00FF0000, tmpLong & 0xFF000000);
                    if (retObj != null) return retObj;

                    switch (sqlType1) {
                        case Types.FLOAT:
                            return JSQLEnvironment.readFloat(connection, buffer, dataOffs, dataLen);

                        default:
                            break;
                    }
                    break;
                }
            }
        }

        // Datetime
        if (dataType == 111 || dataType == 12) {
            // The statement's calendar is passed to the reader; requests other than the four
            // listed fall through to the final conversion error.
            Timestamp tS = JSQLEnvironment.readTimestamp(connection, buffer, dataOffs, dataLen, calendar);

            switch (sqlType1) {
                case Types.CHAR:
                    return tS.toString();

                case Types.DATE:
                    return new Date(tS.getTime());

                case Types.TIME:
                    return new Time(tS.getTime());

                case Types.TIMESTAMP:
                    return tS;

                default:
                    break;
            }
        }

        // Binary types
        if (dataType == 34 || dataType == 173 || dataType == 36 || dataType == 165) {

            // A value held in the buffer is returned as a ByteArrayInputStream, which reads the
            // statement's buffer directly rather than a copy.
            if (sqlType1 == Types.LONGVARBINARY || sqlType1 == Types.LONGVARCHAR) {
                if (bigObject) {
                    byte[] textPtr = new byte[33];
                    System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                    if (sqlType1 == Types.LONGVARBINARY)
                        return new BlobStream(connection, this, textPtr, columnIndex, 0);
                    return new ClobStream(connection, this, textPtr, columnIndex, 1);
                }
                return new ByteArrayInputStream(buffer, dataOffs, dataLen);
            }

            if (sqlType1 == Types.BLOB) {
                if (bigObject) {
                    byte[] textPtr = new byte[33];
                    System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                    BlobStream blob = new BlobStream(connection, this, textPtr, columnIndex, 0);
                    return new JSQLBlob(blob);
                }
                byte data[] = new byte[dataLen];
                System.arraycopy(buffer, dataOffs, data, 0, dataLen);
                return new BlobValue(connection, data);
            }

            // The whole LOB is read into an array sized from the stream's length with one read
            // call.
            if (sqlType1 == Types.BINARY && bigObject) {
                byte[] textPtr = new byte[33];
                System.arraycopy(buffer, dataOffs, textPtr, 0, 33);
                BlobStream blob = new BlobStream(connection, this, textPtr, columnIndex, 0);
                byte data[] = new byte[(int) blob.length];
                try {
                    blob.read(data);
                    return data;
                } catch (IOException ioexc) {
                    throw new JSQLException(this, ioexc.getMessage(), null, 0, true);
                }
            }

            byte data[] = new byte[dataLen];
            System.arraycopy(buffer, dataOffs, data, 0, dataLen);

            switch (sqlType1) {
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    return data;

                case Types.CHAR: {
                    StringBuffer strBuf = new StringBuffer();
                    // The first four bytes, then the next two pairs, are each written in reverse
                    // order, while bytes 8 to 15 follow as stored, with dashes between the groups;
                    // the value must hold at least 16 bytes.
                    if (dataType == 36) {
                        // Unique identifier layout
                        for (int i = 0; i < 4; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[3 - i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[3 - i]]);
                        }
                        strBuf.append("-");
                        for (int i = 0; i < 2; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[5 - i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[5 - i]]);
                        }
                        strBuf.append("-");
                        for (int i = 0; i < 2; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[7 - i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[7 - i]]);
                        }
                        strBuf.append("-");
                        for (int i = 0; i < 2; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[8 + i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[8 + i]]);
                        }
                        strBuf.append("-");
                        for (int i = 0; i < 6; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[10 + i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[10 + i]]);
                        }
                    } else {
                        // Other binary values become two hex digits per byte in stored order, with
                        // no separators.
                        for (int i = 0; i < dataLen; i++) {
                            strBuf.append(HexUtil.HEX_DIGITS[(0xF0 & data[i]) >> 4]);
                            strBuf.append(HexUtil.HEX_DIGITS[0x0F & data[i]]);
                        }
                    }
                    return new String(strBuf);
                }

                default:
                    break;
            }
        }

        // The catch all
        String msg = "Cannot convert database data type:" + dataType + " to requested JDBC type:"
                + TypeInfo.getTypeName(sqlType1);
        JSQLException.raise(connection, (JSQLBaseStatement) this, msg, (String) null, true);
        return null;
    }

    /**
     * paramIx is 1-based. An output parameter is returned untouched so its registered type and
     * state survive; any other parameter gets the new type and a cleared null flag, and the caller
     * fills in the value.
     */
    public final ParameterValue getParameter(int paramIx, int paramType) throws JSQLException {
        if (parameters == null)
            JSQLException.raise(connection, (JSQLBaseStatement) this, "The statement is closed", (String) null, false);

        if (--paramIx < 0 || paramIx >= parameters.length)
            JSQLException.raise(connection, this, "Invalid parameter index:" + (paramIx + 1)
                    + " Valid range is 1 to " + this.parameters.length, "07009", false);

        ParameterValue parmValue = this.parameters[paramIx];

        if (parmValue.isOutput)
            return parmValue;

        parmValue.sqlType = paramType;
        parmValue.isNull = false;
        return parmValue;
    }

    public final ParameterValue getUpdateParameter(int colIx, int paramType) throws JSQLException {
        if (--colIx < 0)
            JSQLException.raise(this.connection, this, "Invalid index:" + (colIx + 1), "07009", false);

        // The array is created on first use with one entry per result column; clearUpdateParams
        // and executeInternal control when it is reused or dropped.
        if (updateParameters == null) {
            int paramCount = columnInfo.columns.length;
            updateParameters = new ParameterValue[paramCount];
            for (int i = 0; i < paramCount; i++)
                updateParameters[i] = new ParameterValue();
        }

        ParameterValue val = updateParameters[colIx];
        val.sqlType = paramType;
        return val;
    }

    /*
        For integer type conversion
     */
    private final Object convertInt(Integer val, int sqlType1, int convSize, int tmp0, int tmp1, int tmp2, int tmp3) {
        switch (sqlType1) {
            case Types.BIT:
                return new Boolean(val.intValue() > 0);

            case Types.TINYINT:
            case Types.SMALLINT:
                return new Short((short) val.intValue());

            case Types.BIGINT:
                return new Long(val.intValue());

            // tmp1 to tmp3 arrive already shifted into place, so they are shifted back to single
            // bytes; the array is little-endian. With convSize 2 and value 0x1234 the array gets
            // 0x34 and 0x12, writing a third byte throws, and the caught exception returns the two
            // bytes.
            case Types.BINARY: {
                byte dest[] = new byte[convSize];
                try {
                    dest[0] = (byte) tmp0;
                    dest[1] = (byte) (tmp1 >> 8);
                    dest[2] = (byte) (tmp2 >> 16);
                    dest[3] = (byte) (tmp3 >> 24);
                    return dest;
                } catch (ArrayIndexOutOfBoundsException ae) {
                    return dest;
                }
            }

            case Types.CHAR:
                return val.toString();

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(val.toString());

            case Types.INTEGER:
                return val;

            case Types.FLOAT:
                return new Float(val.intValue());

            case Types.DOUBLE:
                return new Double(val.intValue());

            default:
                return null;
        }
    }

    /*
     Long values
     */
    private final Object convertLong(Long val, int sqlType1) {
        switch (sqlType1) {
            case Types.BIT:
                return new Boolean(val.intValue() > 0);

            case Types.TINYINT:
            case Types.SMALLINT:
                return new Short((short) val.intValue());

            case Types.BIGINT:
                return val;

            case Types.CHAR:
                return val.toString();

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(val.toString());

            case Types.INTEGER:
                return new Integer(val.intValue());

            case Types.FLOAT:
                return new Float(val.longValue());

            case Types.DOUBLE:
                return new Double(val.longValue());

            default:
                return null;
        }
    }

    /**
     * Moves the pointer before the first row.
     */
    public final void moveBeforeFirst() throws JSQLException {
        if (this.serverCursor) {
            fetchCursorPage(FETCH_FIRST, 0, 0);
            fetchCursorPage(FETCH_PREV, 0, 1);
        }
        this.currentRow = NO_ROW;
        this.cursorRelative = NO_ROW;
    }

    /**
     * Moves the pointer after the last row.
     */
    public final void moveAfterLast() throws JSQLException {
        if (this.serverCursor) {
            fetchCursorPage(FETCH_LAST, 0, 0);
            fetchCursorPage(FETCH_NEXT, 0, 1);
        }
        this.currentRow = NO_ROW;
        this.cursorRelative = AFTER_LAST;
    }

    /**
     * Returns the number of the current row
     *
     * @return <code>0</code> if there is no current row
     */
    public final int getRowNumber() throws JSQLException {
        if (!this.serverCursor) {
            if (this.currentRow != NO_ROW && this.cursorRelative >= 0)
                // adjust for zero-based index
                return this.currentRow + 1;
            return 0;
        }

        if (getRowCount() == 0) return 0;

        if (this.currentRow == NO_ROW) return 0;

        if (this.cursorRelative < 0) return 0;

        return this.cursorRelative + this.currentRow + 1;
    }

    /**
     * Row 0 is rejected. A negative row counts from the end: with 10 rows, -1 gives 10, -10 gives
     * 1 and -11 gives 0, which fails.
     */
    public final boolean moveAbsolute(int row) throws JSQLException {
        if (row == 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Invalid absolute position", (String) null,
                    false);

        if (!this.serverCursor) {
            if (row < 0) {
                row = getRowCount() + row + 1;
            }

            if (row > 0 && this.seekRow(row - 1)) {
                this.cursorRelative = 0;
                this.currentRow = row - 1;
                return true;
            }
        } else {
            // On a server cursor the rowset is fetched starting at the requested row, so the
            // target is always the first row of the new rowset.
            this.fetchServerCursor(FETCH_ABSOLUTE, row, this.fetchSize);
            if (this.seekRow(0)) {
                this.currentRow = 0;
                return true;
            }
        }
        // A failed positive move leaves the position after the last row; a failed negative move
        // leaves it before the first.
        this.currentRow = NO_ROW;
        if (row > 0)
            this.cursorRelative = AFTER_LAST;
        else
            this.cursorRelative = NO_ROW;

        return false;
    }

    /**
     * Always fetches through the server cursor, so fetchServerCursor raises an error when this
     * statement has none.
     */
    public final boolean moveLast() throws JSQLException {
        this.fetchServerCursor(FETCH_LAST, -1, 1);

        if (this.seekRow(0)) {
            this.currentRow = 0;
            return true;
        }
        this.currentRow = NO_ROW;
        this.cursorRelative = AFTER_LAST;

        return false;
    }

    /**
     * Client-side, a move from no current row counts from the start or the end: offset 3 seeks row
     * 2 and offset -1 seeks the last row; offset 0 gives position -1 and fails.
     */
    public final boolean moveRelative(int rowOffset) throws JSQLException {
        if (!this.serverCursor) {
            int pos = -1;

            if (this.currentRow == NO_ROW) {
                if (this.resultSet != null) ((JSQLResultSet) this.resultSet).resetPosition();

                if (this.cursorRelative == AFTER_LAST && rowOffset >= 0) return false;
                if (rowOffset > 0) pos = rowOffset - 1;
                if (rowOffset < 0) pos = getRowCount() + rowOffset;
            } else {
                // Relative to whatever the current row is.
                pos = this.currentRow + rowOffset;
            }
            if (pos >= 0 && this.seekRow(pos)) {
                this.cursorRelative = 0;
                this.currentRow = pos;
                return true;
            }
            if (rowOffset >= 0)
                this.cursorRelative = AFTER_LAST;
            else
                this.cursorRelative = NO_ROW;
            this.currentRow = NO_ROW;
            return false;
        }
        // Pending column updates are dropped before any server-cursor move, and rowsRead is zeroed
        // so a skipped local seek does not leave a stale count.
        this.clearUpdateParams();
        this.rowsRead = 0;
        // The target is first looked for inside the rowset already buffered; only a miss leads to
        // a new fetch.
        if (this.cursorRelative >= 0) {
            int newrow = this.currentRow + rowOffset;
            if (newrow >= 0 && this.seekRow(newrow)) {
                this.currentRow = newrow;
                return true;
            }
        }
        int serverRow = -1;
        // A short forward move fetches the next rowset unless the position is already at or past
        // the row count. The target index in the new rowset comes from rows passed by the failed
        // seek: rowsets of 5, current row 3 and offset 4 leave rowsRead 1, so the target is row 4
        // - 1 - 1 = 2.
        if (rowOffset >= 0 && rowOffset < this.fetchSize) {
            boolean positioned = false;
            int rowCnt = this.getRowCount();

            if (rowCnt >= 0 && this.cursorRelative >= 0 && this.currentRow >= 0
                    && (this.cursorRelative + this.currentRow + 1) >= rowCnt) {
                positioned = true;
            }

            if (!positioned) {
                this.fetchServerCursor(FETCH_NEXT, 0, this.fetchSize);
                serverRow = rowOffset - this.rowsRead - 1;
            }
        } else {
            // Other moves fetch at an absolute 1-based row. cursorRelative 10, currentRow 2 and
            // offset -5 give 8; before the first row the offset itself is used; after the last row
            // with 10 rows, offset -1 gives 10.
            int placeMoveTo = -1;
            if (this.cursorRelative >= 0) {
                placeMoveTo = this.cursorRelative + this.currentRow + rowOffset + 1;
            } else {
                if (this.cursorRelative == NO_ROW && rowOffset > 0) placeMoveTo = rowOffset;
                if (this.cursorRelative == AFTER_LAST && rowOffset < 0)
                    placeMoveTo = getRowCount() + rowOffset + 1;
            }

            if (placeMoveTo > 0) {
                this.fetchServerCursor(FETCH_ABSOLUTE, placeMoveTo, this.fetchSize);
                serverRow = 0;
            }
        }

        if (serverRow >= 0 && this.seekRow(serverRow)) {
            this.currentRow = serverRow;
            return true;
        }

        // A failed move leaves the position after the last row for non-negative offsets and before
        // the first row for negative ones.
        this.currentRow = NO_ROW;
        if (rowOffset >= 0)
            this.cursorRelative = AFTER_LAST;
        else
            this.cursorRelative = NO_ROW;

        return false;
    }

    /**
     * Version 112 and later expect one column-description token, earlier versions two; anything
     * other than a ColumnInfoResponse is an error, because every row read depends on columnInfo.
     */
    protected final void readColumnNames() throws JSQLException {
        int ix = 0;

        if (this.tdsVersion >= 112) {
            packets[ix++].setToken((byte) -127);
        } else {
            packets[ix++].setToken((byte) -95);
            packets[ix++].setToken((byte) -96);
        }

        TdsResponse response = processResponse(this.connection, packets, ix, this.serverCursor, "GetColumnNames", false);
        if (!(response instanceof ColumnInfoResponse)) {
            JSQLException.raise(connection, (JSQLBaseStatement) this, "Cannot process column descriptions for result set",
                    (String) null, true);
        }

        this.columnInfo = ((ColumnInfoResponse) response).metaData;
    }

    /**
     * Clears warnings, reads the tokens that precede the rows, and sets up the per-column length
     * tables before any row is parsed.
     */
    protected final void readNextRowset() throws JSQLException {
        int ix = 0;
        this.clearWarnings();
        packets[ix++].setTokenFlag((byte) -47, false);
        packets[ix++].setToken((byte) -3);
        packets[ix++].setToken((byte) -2);
        PacketBuffer last = packets[ix++];
        // The repeat flag is set only for this read and cleared right after, since the same
        // descriptor objects are reused by later calls.
        last.setToken((byte) -1);
        last.repeat = true;

        processResponse(this.connection, packets, ix, false, "buildNextRowset", false);

        last.repeat = false;
        initColumns(packets[0].cursorFlag);
    }

    /**
     * All three arrays are replaced together so their lengths always match.
     */
    protected final void allocateRowArrays(int count) {
        this.rowLengths = new int[count];
        this.rowOffsets = new int[count];
        this.rowNulls = new boolean[count];
    }

    /**
     * Builds, for each column, the number of length bytes and the fixed length (0 when the length
     * is sent with the data). Rows start at bufferPos; a client-side result also resets its cached
     * row count to -1 and its position to no row.
     */
    private final void initColumns(boolean b) throws JSQLException {
        int tot = this.columnInfo.columns.length;
        // Existing row arrays are kept when they already hold enough slots.
        if (this.rowLengths == null || this.rowLengths.length < tot)
            allocateRowArrays(tot);
        this.columnLengthBytes = new int[tot];
        this.columnParamTypes = new int[tot];
        for (int i = 0; i < tot; i++) {
            ColumnDescriptor col = this.columnInfo.columns[i];
            this.columnLengthBytes[i] = TypeInfo.getLengthBytes(col.tdsType, this.tdsVersion);
            if (TypeInfo.isFixedLength(this.connection, col.tdsType, this.tdsVersion)) {
                this.columnParamTypes[i] = TypeInfo.getFixedLength(col.tdsType);
            } else {
                this.columnParamTypes[i] = 0;
            }
        }
        this.rowStart = this.bufferPos;
        this.rowEnd = 0;

        if (!this.serverCursor) {
            this.cursorRowCount = -1;
            this.currentRow = NO_ROW;
            this.cursorRelative = NO_ROW;
            this.cursorFlag = b;
        }
    }

    protected final void unsupported() throws JSQLException {
        JSQLException.raise(connection, (JSQLBaseStatement) this, "Not Supported", (String) null, false);
    }

    /**
     * The server cursor is closed first, while the connection is still usable; afterwards the
     * closed flag makes executeInternal refuse any new execution, and getParameter reports the
     * cleared parameters as a closed statement.
     */
    public void close() throws JSQLException {
        if (cursorId > 0)
            closeCursor();
        this.resultSetMetaData = null;
        this.resultSet = null;
        this.columnInfo = null;
        this.closed = true;

        this.parameters = null;
        this.updateParameters = null;
    }

    public final ResultSet executeQuery(String sql) throws JSQLException {
        if (this.convertBooleans)
            sql = convertBooleanLiterals(sql);

        // LOB and pre-read meta data from an earlier query must be cleared before processQuery
        // sets them again for this text.
        resetQueryState();
        String processed = processQuery(sql);
        queryText = processed;

        if (this.serverCursor) {
            openServerCursor(processed);
            // LOB meta data is applied before pre-read meta data. applyMetaData only changes
            // columns still reported as type 167, so where both describe a column the LOB
            // description wins.
            if ((lobMetaData != null) || (preMetaData != null)) {
                if ((lobMetaData != null) && (preMetaData != null)) {
                    applyMetaData(lobMetaData);
                    applyMetaData(preMetaData);
                } else {
                    applyMetaData((lobMetaData != null) ? lobMetaData : preMetaData);
                }
            }
            return this.resultSet;
        }

        // The processed text is written into the command and then executed; the result must be a
        // result set.
        executeQueryText(processed);
        ResultSet resSet1 = executeAndGetResultSet((byte) 1);

        if ((lobMetaData != null) || (preMetaData != null)) {
            if ((lobMetaData != null) && (preMetaData != null)) {
                applyMetaData(lobMetaData);
                applyMetaData(preMetaData);
            } else {
                applyMetaData((lobMetaData != null) ? lobMetaData : preMetaData);
            }
        }
        return resSet1;
    }

    /**
     * Raises an error when execution produced only update counts, so callers always get a non-null
     * result set.
     */
    protected final ResultSet executeAndGetResultSet(byte executeType) throws JSQLException {
        this.isQuery = true;

        executeInternal(executeType);

        if (this.resultSet == null) {
            JSQLException.raise(connection, (JSQLBaseStatement) this,
                    "Statement::executeQuery This statement did not return a result set", (String) null, true);
        }
        return this.resultSet;
    }

    private String fixBitTabInsert(String sql) {
        if (sql.trim().equalsIgnoreCase("insert into Bit_Tab values(true,false,null)")) {
            return "insert into Bit_Tab values(1,0,null)";
        }
        return sql;
    }

    /**
     * A null sql adds no text, so only the text already written into the command is sent.
     */
    public final int executeUpdate(String sql) throws JSQLException {
        if (this.convertBooleans) {
            sql = convertBooleanLiterals(sql);
        }
        if (sql != null) {
            executeQueryText(sql);
        }
        return executeUpdateInternal((byte) 1);
    }

    /**
     * Callable statements and results that are already result sets are left alone. Otherwise
     * results are read until one has an unknown update count; bufferPos and the update count are
     * then put back to where they were before that last read.
     */
    private final void skipNonResultRows() throws JSQLException {
        if (this instanceof CallableStatement) return;
        if (this.updateCount == -1) return;
        int newUpdate = 0;

        for (;;) {
            int savedPos = this.bufferPos;
            int sqlUpdt = this.updateCount;
            this.fetchNextResult();
            if (this.updateCount == -1) {
                // found a real record
                this.bufferPos = savedPos;
                this.updateCount = sqlUpdt;
                return;
            }
            newUpdate++;
        }
    }

    public final int executeUpdateInternal(byte executeType) throws JSQLException {
        this.isQuery = false;
        this.generatedKeys = null;
        this.executeInternal(executeType);
        if (this.resultSet != null) {
            JSQLException.raise(connection, (JSQLBaseStatement) this,
                    "Statement.executeUpdate result set generated", (String) null, false);
        }

        int updCount = getUpdateCount();
        if (!this.wantGeneratedKeys) return updCount;

        // Process auto-generated keys request
        Statement stmt = connection.createInternalStatement();
        try {
            this.generatedKeys = stmt.executeQuery("SELECT @@IDENTITY");
        } catch (SQLException sqle) {
            JSQLException.raise(connection, (JSQLBaseStatement) this, sqle.toString(), (String) null, true);
        }
        return updCount;
    }

    /**
     * Matches "select" case-insensitively at the start of the trimmed text; an empty string makes
     * charAt throw.
     */
    public final boolean isSelectQuery(String sql) throws JSQLException {
        sql = sql.trim();
        char ch = sql.charAt(0);
        if (ch != 's' && ch != 'S') return false;

        return sql.regionMatches(true, 0, "select", 0, 6);
    }

    /**
     * Counts single quotes before pos; an odd count means inside a literal. A doubled quote
     * toggles twice, so "it''s" leaves the state unchanged.
     */
    private final boolean isInsideQuote(String sql, int pos) throws JSQLException {
        int queryLen = sql.length();
        String quotes = "'";
        char qchar = quotes.charAt(0);
        boolean quoted = false;

        for (int i = 0; i < pos; i++) {
            if (sql.charAt(i) == qchar) quoted = !quoted;
        }

        return quoted;
    }

    /**
     * Rewrites the JSQLLOB(column, table) items of a select list so that
     * the data length and text pointer of the column are read.
     *
     * @param sql the sql statement that contains the word JSQLLOB
     * @return the equivalent query
     */
    protected final String rewriteLobColumns(String sql) {
        int ix = sql.indexOf("JSQLLOB");
        if (ix < 0) ix = sql.indexOf("jsqllob");

        if (ix < 0) return sql;
        hasLobColumns = true;

        int ix1 = 0;
        int cnt = 0;
        for (;;) {
            ix1 = sql.indexOf(',', ix1);
            if (ix1 < 0) break;
            ix1++;
            cnt++;
        }

        StringTokenizer t1 = new StringTokenizer(sql, " (),", true);

        // 1: after JSQLLOB, 2: after its "(", 3: after the column, 4: after ",", 5: after the table
        int lobState = 0;
        String retSql = "";
        int colNum = 0;
        String colName = null;
        String column = null;
        int openBrackets = 0;

        while (t1.hasMoreTokens()) {
            String tok = t1.nextToken();

            if (tok.equalsIgnoreCase("JSQLLOB")) {
                lobState = 1;
                continue;
            }

            if (tok.equals("(")) {
                openBrackets++;
                if (lobState == 1) {
                    lobState = 2;
                    continue;
                }
            }

            // Blank tokens between "(" and the column name are skipped without changing state.
            if (lobState == 2) {
                if (tok.trim().length() > 0) {
                    column = tok;
                    colName = tok;
                    int dot = colName.indexOf('.');
                    if (dot >= 0) {
                        colName = colName.substring(dot + 1, colName.length());
                    }
                    lobState = 3;
                }
                continue;
            }

            if (tok.equals(",")) {
                if (lobState == 3) {
                    lobState = 4;
                    continue;
                }
                if (openBrackets == 0) colNum++;
            }

            // The table name is read but not used in this rewrite; the closing ")" triggers the
            // replacement.
            if (lobState == 4) {
                if (tok.trim().length() > 0) {
                    lobState = 5;
                }
                continue;
            }

            if (tok.equals(")")) {
                openBrackets--;
                if (lobState == 5) {
                    String Rs4 = retSql;
                    Rs4 += "(CAST(datalength(";
                    Rs4 += column;
                    Rs4 += ") as CHAR(16))+ ':'+";
                    Rs4 += "CAST(textptr(";
                    Rs4 += column;
                    Rs4 += ") AS CHAR(16)))";
                    retSql = Rs4 + " as " + colName + " ";
                    hasLobColumns = true;
                    continue;
                }
            }
            retSql += tok;

            // Any other non-blank token ends a partly matched marker, so later parentheses are
            // copied normally.
            if (tok.trim().length() > 0) lobState = 0;
        }
        return retSql;
    }

    /**
     * Creates a query text with an explicit column list, reading the data
     * length and text pointer of each LOB column.
     *
     * @param sql the sql text provided by the client.
     * @param lobParams the LOB columns by position
     * @param columns the number of columns of the result.
     * @return query
     */
    protected final String buildLobSelect(String sql, HashMap lobParams, int columns) throws JSQLException {
        StringTokenizer tkn = new StringTokenizer(sql, " ", true);
        int pos = 0;
        String select = "";
        boolean inFrom = false;
        String table = "";

        while (tkn.hasMoreTokens()) {
            String tok = tkn.nextToken();
            if (!tok.equalsIgnoreCase("Select")) {
                if (tok.equalsIgnoreCase("From")) {
                    inFrom = true;
                } else if (inFrom) {
                    table += tok;
                } else {
                    select += tok;
                }
            }
            pos++;
        }

        HashMap tokens = splitSelectList(select);

        String prefix = "Select ";
        // The parsed list must have exactly as many items as the pre-read meta data has columns,
        // otherwise column positions would not line up with lobParams.
        if (tokens.size() != columns) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "Since preExecuteMetaData is turned on, complex queries may not be processed.", (String) null, true);
        } else {
            for (int ix = 0; ix < columns; ix++) {
                String column;
                Integer key = new Integer(ix);

                Object obj = lobParams.get(key);

                if (obj == null) {
                    column = prefix + " " + (String) tokens.get(key);
                } else {
                    LobColumnRef lobRef = (LobColumnRef) obj;
                    String tableColRef = lobRef.getTableName() + "." + lobRef.getColumnName();

                    String token = (String) tokens.get(key);
                    // An existing alias is kept by appending the text from " as " onward; without
                    // one the column name is used as the alias.
                    int asIx = token.toLowerCase().indexOf(" as ");

                    if (asIx >= 0) {
                        column = prefix + " (CAST(datalength(" +
                                tableColRef + ") as CHAR(16))+ ':'+" +
                                "CAST(textptr(" + tableColRef + ") AS CHAR(16)))" +
                                " " + token.substring(asIx);
                    } else {
                        column = prefix + " (CAST(datalength(" +
                                tableColRef + ") as CHAR(16))+ ':'+" +
                                "CAST(textptr(" + tableColRef + ") AS CHAR(16)))" +
                                " as " + lobRef.getColumnName();
                    }
                }

                // prefix accumulates the list built so far, so after the last column it holds the
                // whole select clause.
                if (ix != (columns - 1))
                    prefix = column + " , ";
                else
                    prefix = column + " ";
            }
        }
        return prefix + " FROM " + table;
    }

    /**
     * Splits on commas, rejoining pieces until their parentheses balance: "a, isnull(b,0), c"
     * gives "a", " isnull(b,0)" and " c", keyed 0, 1 and 2.
     */
    private HashMap splitSelectList(String select) throws JSQLException {
        StringTokenizer tkn2 = new StringTokenizer(select, ",");
        boolean inColumn = false;
        int colNum = 0;
        String column = "";
        HashMap tokens = new HashMap();
        int parseNum = 0;

        while (tkn2.hasMoreTokens()) {
            String tok = tkn2.nextToken();
            if (tok.indexOf("(") >= 0 && !inColumn) {
                inColumn = true;
                boolean gotcha = hasBalancedParens(tok);
                if (!gotcha) column += tok;
                if (gotcha) tokens.put(new Integer(parseNum++), tok);
                continue;
            }
            if (inColumn) {
                column += "," + tok;
                if (hasBalancedParens(column)) {
                    inColumn = false;
                    tokens.put(new Integer(parseNum++), column);
                    column = "";
                }
                continue;
            }
            tokens.put(new Integer(parseNum++), tok);
        }
        // A group still open at the end means the list could not be split, and processing stops
        // with an error.
        if (inColumn) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "Since preExecuteMetaData is turned on, complex queries may not be processed.", (String) null, true);
        }
        return tokens;
    }

    /**
     * Compares only the counts of "(" and ")", not their order, so ")(" also counts as balanced.
     */
    private static boolean hasBalancedParens(String str) {
        int ix1 = -1;
        int ix2 = -1;
        int openBracket = 0;
        int closingBracket = 0;

        for (;;) {
            ix1 = str.indexOf("(", ix1 + 1);
            if (ix1 == -1) break;
            openBracket++;
        }
        for (;;) {
            ix2 = str.indexOf(")", ix2 + 1);
            if (ix2 == -1) break;
            closingBracket++;
        }
        if (openBracket == closingBracket) return true;
        return false;
    }

    /**
     * Rewrites the JSQLLOB(column, table) items of a select list to
     * plain table.column references.
     *
     * @param sql the sql statement that contains the word JSQLLOB
     * @return the equivalent query
     */
    protected final String rewriteJsqlLobSelect(String sql) {
        int ix = sql.indexOf("JSQLLOB");
        if (ix < 0) ix = sql.indexOf("jsqllob");

        if (ix < 0) return sql;
        // Setting hasLobColumns here is what makes processQuery run the format-only query and the
        // second rewrite.
        hasLobColumns = true;

        int ix1 = 0;
        int cnt = 0;
        for (;;) {
            ix1 = sql.indexOf(',', ix1);
            if (ix1 < 0) break;
            ix1++;
            cnt++;
        }

        StringTokenizer t1 = new StringTokenizer(sql, " (),", true);

        // 1: after JSQLLOB, 2: after its "(", 3: after the column, 4: after ",", 5: after the table
        int lobState = 0;
        String retSql = "";
        int colNum = 0;
        String colName = null;
        String column = null;
        int openBrackets = 0;
        String lobTableName = null;

        while (t1.hasMoreTokens()) {
            String tok = t1.nextToken();

            if (tok.equalsIgnoreCase("JSQLLOB")) {
                lobState = 1;
                continue;
            }

            if (tok.equals("(")) {
                openBrackets++;
                if (lobState == 1) {
                    lobState = 2;
                    continue;
                }
            }

            if (lobState == 2) {
                if (tok.trim().length() > 0) {
                    column = tok;
                    colName = tok;
                    int dot = colName.indexOf('.');
                    if (dot >= 0) {
                        colName = colName.substring(dot + 1, colName.length());
                    }
                    lobState = 3;
                }
                continue;
            }

            if (tok.equals(",")) {
                if (lobState == 3) {
                    lobState = 4;
                    continue;
                }
                if (openBrackets == 0) colNum++;
            }

            if (lobState == 4) {
                if (tok.trim().length() > 0) {
                    lobTableName = tok;
                    lobState = 5;
                }
                continue;
            }

            if (tok.equals(")")) {
                openBrackets--;
                if (lobState == 5) {
                    String Rs4 = retSql;
                    Rs4 += "";
                    Rs4 += lobTableName;
                    Rs4 += ".";
                    Rs4 += column;
                    retSql = Rs4 + " as " + colName + " ";
                    continue;
                }
            }
            retSql += tok;

            if (tok.trim().length() > 0) lobState = 0;
        }
        return retSql;
    }

    /**
     * Process the text of an SQL query and register any LOB columns
     * found in the select list and rewrite the select list to read
     * the LOB column length and textPtr value
     */
    protected String processQuery(String sql) throws JSQLException {
        // Only texts starting with select are inspected; all others are sent unchanged.
        if (!isSelectQuery(sql)) return sql;

        String lobSql = rewriteJsqlLobSelect(sql);
        if (hasLobColumns) {
            try {
                String query = lobSql;
                // A prepared statement's text has '?' markers, so they are replaced by null to
                // make it runnable on its own.
                if (this instanceof PreparedStatementImpl) query = replaceParamMarks(lobSql);

                BaseStatement fmtonlyStmt = (BaseStatement) connection.createInternalStatement();
                // Run with set fmtonly on so the server returns column descriptions only; these
                // become lobMetaData, and the text is then rewritten to read length and text
                // pointer.
                fmtonlyStmt.executeQuery("set fmtonly on " + query + " set fmtonly off");
                lobMetaData = fmtonlyStmt.columnInfo;
                fmtonlyStmt.close();
            } catch (SQLException sqle) {
                JSQLException.raise(connection, (JSQLBaseStatement) this,
                        "JSQLLOB Processing Error. " + sqle.getMessage(), (String) null, true);
            }
            sql = rewriteLobColumns(sql);
        }
        if (preExecuteMetaData) {
            // read the meta data first
            try {
                String query = sql;
                if (this instanceof PreparedStatementImpl) query = replaceParamMarks(sql);

                BaseStatement stmt = (BaseStatement) connection.createInternalStatement();
                // For a prepared statement the format-only result set is kept and pointed back at
                // this statement so its meta data is available before execution.
                resultSet = stmt.executeQuery("set fmtonly on " + query + " set fmtonly off");
                preMetaData = stmt.columnInfo;
                if (this instanceof PreparedStatementImpl) {
                    this.columnInfo = stmt.columnInfo;
                    ((JSQLResultSet) (this.resultSet)).statement = this;
                }
                stmt.close();
            } catch (SQLException sqle) {
                JSQLException.raise(connection, (JSQLBaseStatement) this,
                        "PreExecuteMetaData processing error." + sqle.getMessage(), (String) null, true);
            }
            // look for LOB columns
            ColumnDescriptor cols[] = preMetaData.columns;
            boolean lobColumns = false;
            HashMap lobRefs = new HashMap();
            // Columns of type 34, 35 or 99 are recorded by position with their name and table for
            // buildLobSelect.
            for (int cNum = 0; cNum < cols.length; cNum++) {
                int type = cols[cNum].dataType;
                if (type == 34 || type == 35 || type == 99) {
                    lobColumns = true;
                    lobRefs.put(new Integer(cNum), new LobColumnRef(cols[cNum].name, cols[cNum].tableName));
                }
            }
            if (lobColumns) {
                // The check finds '*' or '+' anywhere after the first character, including inside
                // quoted literals.
                if (sql.indexOf("*") > 0 || sql.indexOf("+") > 0) {
                    throw new JSQLException(this,
                            "Cannot use '*' , '+' or other operators when preExecuteMetaData is turned on and the ResultSet contains LOBs. Explicitly name all the columns.",
                            null, 0, true);
                }
                sql = buildLobSelect(sql, lobRefs, preMetaData.columns.length);
            } else {
                // Without LOB columns there is nothing to apply, so executeQuery skips the meta
                // data step.
                preMetaData = null;
            }
        }
        return sql;
    }

    /**
     * Returns the statement without its where clause
     *
     * @param stmt the sql statement
     * @return The statement leaving out the where clause
     */
    protected String stripWhereClause(String stmt) {
        StringTokenizer tk = new StringTokenizer(stmt, " ");
        String qry = "";

        while (tk.hasMoreTokens()) {
            String tk1 = tk.nextToken();

            if (tk1.trim().equalsIgnoreCase("where")) break;

            qry += " " + tk1;
        }
        return qry;
    }

    /**
     * Replaces every occurrence of a character by a string
     */
    protected static String replaceChar(String str, char ch, String replace) {
        int ix;

        for (;;) {
            ix = str.indexOf(ch + "");
            if (ix < 0) return str;

            str = str.substring(0, ix) + replace + str.substring(ix + 1, str.length());
        }
    }

    /**
     * Replaces parameter markers outside quoted literals by null
     */
    protected static String replaceParamMarks(String sql) {
        if (sql.indexOf("'") < 0) return replaceChar(sql, '?', "null");

        StringTokenizer tk = new StringTokenizer(sql, "'", true);

        boolean outVar = true;
        String newSql = "";
        while (tk.hasMoreTokens()) {
            String tk2 = tk.nextToken();
            if (tk2.equals("'")) {
                newSql += "'";
                outVar = !outVar;
                continue;
            }

            if (outVar) {
                String tk3 = replaceChar(tk2, '?', "null");
                newSql += tk3;
            } else
                newSql += tk2;
        }
        return newSql;
    }

    /**
     * Resets the query instance variables.
     */
    protected void resetQueryState() {
        queryText = null;
        hasLobColumns = false;
        lobMetaData = null;
        preMetaData = null;
    }

    /**
     * True only when the trimmed text ends in " UPDATE" or " update"; mixed case such as " Update"
     * does not match.
     */
    protected static final boolean isUpdateQuery(String sql) throws JSQLException {
        if (sql == null) return false;
        sql = sql.trim();
        if (sql.endsWith(" UPDATE")) return true;
        return sql.endsWith(" update");
    }

    /**
     * Replaces unquoted true and false by 1 and 0
     */
    protected final String replaceBooleans(String sql) throws JSQLException {
        String retVal = sql;
        int pos = 0;

        for (;;) {
            int trueIx, falseIx;
            falseIx = retVal.indexOf("false", pos);

            if (falseIx >= 0 && isInsideQuote(retVal, falseIx)) falseIx = -1;

            if (falseIx < 0) {
                trueIx = retVal.indexOf("true", pos);

                if (trueIx >= 0 && isInsideQuote(retVal, trueIx)) trueIx = -1;
            } else {
                trueIx = -1;
            }
            if (falseIx < 0 && trueIx < 0) return retVal;

            if (falseIx >= 0)
                retVal = retVal.substring(0, falseIx) + "0" + retVal.substring(falseIx + 5, retVal.length());

            if (trueIx >= 0)
                retVal = retVal.substring(0, trueIx) + "1" + retVal.substring(trueIx + 4, retVal.length());
        }
    }

    /**
     * Converts unquoted boolean literals to 1 and 0.
     */
    protected final String convertBooleanLiterals(String sql) throws JSQLException {
        String retVal = "";

        StringTokenizer toks = new StringTokenizer(sql, ", ()'", true);
        int insideQuote = 0;

        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            if (tok.equals("'")) {
                if (insideQuote == 0)
                    insideQuote = 1;
                else
                    insideQuote = 0;
                retVal += tok;
                continue;
            }
            if (insideQuote == 1) {
                retVal += tok;
                continue;
            }
            if (tok.equalsIgnoreCase("true")) {
                retVal += "1";
                continue;
            }
            if (tok.equalsIgnoreCase("false")) {
                retVal += "0";
                continue;
            }
            retVal += tok;
        }

        return retVal;
    }

    /**
     * Converts a {call ...} escape into an EXEC command
     */
    protected final String convertJdbcEscape(String cmd) throws JSQLException {
        int braceIx = cmd.indexOf(OPEN_BRACE);

        if (braceIx < 0) return cmd;

        int cmdIx = cmd.indexOf("{CALL ");

        if (cmdIx < 0) {
            cmdIx = cmd.indexOf("{call ");

            if (cmdIx < 0) cmdIx = cmd.indexOf("{Call ");
        }

        if (cmdIx < 0) return cmd;

        if (braceIx > cmdIx) return cmd;

        // Replace "{CALL" by "EXEC "
        char ach[] = new char[cmd.length()];
        cmd.getChars(0, cmd.length(), ach, 0);

        ach[cmdIx] = 'E';
        ach[cmdIx + 1] = 'X';
        ach[cmdIx + 2] = 'E';
        ach[cmdIx + 3] = 'C';
        ach[cmdIx + 4] = ' ';

        // Zap close brace
        int ix;
        ix = cmd.indexOf(CLOSE_BRACE);
        if (ix >= 0) ach[ix] = ' ';

        // Zap round brackets
        ix = cmd.indexOf('(');
        if (ix >= 0) ach[ix] = ' ';

        ix = cmd.indexOf(')');
        if (ix >= 0) ach[ix] = ' ';

        return new String(ach);
    }

    public final boolean execute(String sql) throws JSQLException {
        if (sql.indexOf(OPEN_BRACE) >= 0) sql = convertJdbcEscape(sql);

        queryText = sql;
        // Select texts on a server cursor must go through executeQuery so a cursor is opened
        // instead of plain text being sent.
        if (this.serverCursor && isSelectQuery(sql)) {
            executeQuery(sql);
            return true;
        }
        executeQueryText(sql);
        return executeAndGetResultBool((byte) 1);
    }

    public final boolean executeAndGetResultBool(byte execType) throws JSQLException {
        this.isQuery = false;
        return this.executeInternal(execType);
    }

    /**
     * Both checks run before any state changes, so a failed check leaves the previous result
     * untouched.
     */
    protected final boolean executeInternal(byte execType) throws JSQLException {
        boolean retVal;
        if (this.closed)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Execute.Statement is closed", (String) null,
                    false);

        if (!this.connection.bIsOpen)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Execute.Connection is closed", (String) null,
                    false);

        this.columnInfo = null;
        this.rowsetExhausted = false;

        // A cursor left from an earlier execution is closed before the new command is sent.
        if (this.cursorId != 0) this.closeCursor();

        this.updateParameters = null;
        this.resultSet = null;

        // Add row count value inline
        if (this.maxRows > 0 && !this.serverCursor) {
            insertQueryText("SET ROWCOUNT " + this.maxRows + "\n");
            executeQueryText("\nSET ROWCOUNT 0");
        }

        sendCursorRowSetup(execType, this.queryTimeout, false);

        // Only the first result is read here; later ones come from getMoreResults.
        retVal = fetchNextResult();

        if (skipNonResults) skipNonResultRows();

        return retVal;
    }

    public final int getMaxFieldSize() throws JSQLException {
        return this.maxFieldSize;
    }

    public final void setMaxFieldSize(int max) throws JSQLException {
        if (max < 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Invalid size:" + max, (String) null, true);

        this.maxFieldSize = max;
    }

    public final int getMaxRows() throws JSQLException {
        return this.maxRows;
    }

    /**
     * A value of 0 means no limit, since executeInternal and openServerCursor act only on positive
     * values.
     */
    public final void setMaxRows(int max) throws JSQLException {
        if (max < 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Invalid rowcount:" + max, (String) null,
                    true);

        this.maxRows = max;
    }

    public final void setEscapeProcessing(boolean flag) throws JSQLException {
        this.escapeProcessing = flag;
    }

    public final int getQueryTimeout() throws JSQLException {
        return this.queryTimeout;
    }

    /**
     * 0 leaves the timeout unset; fetchServerCursor passes it on only when positive.
     */
    public final void setQueryTimeout(int seconds) throws JSQLException {
        if (seconds < 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Invalid value:" + seconds, (String) null,
                    true);

        this.queryTimeout = seconds;
    }

    public final void cancel() throws JSQLException {
        socket.sendCommand((byte) 6, this, 0, 0, false);
    }

    /**
     * Only the first stored warning is returned; clearWarnings, also called by readNextRowset,
     * drops them all.
     */
    public final SQLWarning getWarnings() throws JSQLException {
        if (warnings == null) return null;

        return (SQLWarning) warnings.elementAt(0);
    }

    public final void clearWarnings() throws JSQLException {
        warnings = null;
    }

    /**
     * A null name is accepted silently; any other name raises "Not Supported".
     */
    public final void setCursorName(String name) throws JSQLException {
        if (name == null) return;

        this.unsupported();
    }

    public final ResultSet getResultSet() throws JSQLException {
        if (nextStatement == null) return this.resultSet;

        return nextStatement.resultSet;
    }

    public final int getUpdateCount() throws JSQLException {
        return this.updateCount;
    }

    /**
     * Scroll past the end of the current result set
     */
    public final void moveToLastRow() throws JSQLException {
        if (resultSet == null) return;
        if (getRowCount() > 0) {
            try {
                resultSet.last();
            } catch (SQLException ex1) {
                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                        "Failed to move to end of current result set:" + ex1, (String) null, true);
            }
            this.bufferPos = this.rowEnd + 1;
        }
    }

    /**
     * isDone reports that no more results are pending, so the update count is set to unknown
     * without reading.
     */
    public final boolean getMoreResults() throws JSQLException {
        if (this.isDone()) {
            this.updateCount = UNKNOWN_COUNT;
            return false;
        }
        boolean bool = fetchNextResult();

        if (skipNonResults) {
            skipNonResultRows();
        }
        return bool;
    }

    /**
     * Fetches the next result from the server.
     *
     * @return true if the result is a result set
     */
    protected final boolean fetchNextResult() throws JSQLException {
        if (this.resultSet != null) moveToLastRow();

        int i = 0;

        // Non-queries may meet -3 (and -1 when nextResultMode is nonzero) ahead of the next
        // result; nextResultMode 2 also expects -2 and clears pendingToken first.
        if (!this.isQuery) {
            if (this.nextResultMode != 0) packets[i++].setToken((byte) -1);

            packets[i++].setToken((byte) -3);
        }

        if (this.nextResultMode == 2) {
            pendingToken = -1;
            packets[i++].setTokenFlag((byte) -2, false);
        }
        if (this.tdsVersion >= 112) {
            packets[i++].setTokenFlag((byte) -127, false);
        } else {
            packets[i++].setTokenFlag((byte) -96, false);
        }
        TdsResponse response = processResponse(this.connection, packets, i, this.serverCursor, "GetNextResults", true);

        // A null response on a finished stream means no more results; JDBC marks this with an
        // update count of -1.
        if (response == null && this.isDone()) {
            this.updateCount = UNKNOWN_COUNT;
            return false;
        }
        this.resultSet = null;

        if (response instanceof ReturnStatusResponse) {
            ReturnStatusResponse rsr = (ReturnStatusResponse) response;

            if (rsr.hasCount())
                this.updateCount = rsr.getCount();
            else
                this.updateCount = UNKNOWN_COUNT;

            return false;
        }
        // A result set has no update count, and its meta data must be read before its rows.
        this.updateCount = UNKNOWN_COUNT;
        readColumnNames();
        this.resultSet = new JSQLResultSet(this);
        readNextRowset();
        return true;
    }

    public final void setFetchDirection(int direction) throws JSQLException {
        switch (direction) {
            case ResultSet.FETCH_FORWARD:
                break;
            case ResultSet.FETCH_REVERSE:
                break;
            case ResultSet.FETCH_UNKNOWN:
                break;

            default: {
                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                        "Invalid fetch direction:" + direction, (String) null, false);
            }
        }
    }

    public final int getFetchDirection() throws JSQLException {
        return ResultSet.FETCH_UNKNOWN;
    }

    /**
     * Zero is accepted but keeps the previous value; negative values are rejected.
     */
    public final void setFetchSize(int rowCount) throws JSQLException {
        if (rowCount < 0)
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Fetch size cannot be negative",
                    (String) null, false);
        if (rowCount > 0)
            this.fetchSize = rowCount;
    }

    public final int getFetchSize() throws JSQLException {
        return this.fetchSize;
    }

    /**
     * Unset values (-1) are reported as the JDBC defaults, read-only and forward-only.
     */
    public final int getResultSetConcurrency() throws JSQLException {
        if (resultSetConcurrency == -1) return ResultSet.CONCUR_READ_ONLY;
        return this.resultSetConcurrency;
    }

    public final int getResultSetType() throws JSQLException {
        if (this.resultSetType == -1) return ResultSet.TYPE_FORWARD_ONLY;
        return this.resultSetType;
    }

    /**
     * Add a SQL Statement to the current batch
     */
    public final void addBatch(String sql) throws JSQLException {
        if (this.batchList) {
            if (this.batchQueries == null) {
                this.batchQueries = new ArrayList(1000);
            }
            this.batchQueries.add(sql);
        } else {
            boolean selectStmt = isSelectQuery(sql);

            if (this.batchBuffer == null) {
                this.batchBuffer = new StringBuffer(257 * 1024);

                if (!selectStmt) this.batchBuffer.append(sql);
            } else if (!selectStmt && this.batchBuffer.length() == 0)
                this.batchBuffer.append(sql);
            else if (!selectStmt)
                this.batchBuffer.append(" ; " + sql);

            if (selectStmt) this.batchMarks.put(new Integer(this.batchCount), "");

            this.batchCount++;
        }
    }

    /**
     * Clear the batch
     */
    public void clearBatch() throws JSQLException {
        if (this.batchList)
            this.batchQueries = null;
        else {
            this.batchBuffer = null;
            this.batchCount = 0;
            this.batchMarks = new HashMap();
        }
    }

    // Execute the batch list
    public int[] executeBatchList() throws JSQLException, BatchUpdateException {
        if (this.batchQueries == null) {
            clearBatch();
            return new int[0];
        }
        int batchCount = this.batchQueries.size();

        int updCounts[] = new int[batchCount];
        int ix;
        for (ix = 0; ix < batchCount; ix++) updCounts[ix] = Statement.SUCCESS_NO_INFO;

        boolean ok;
        CallableStatementImpl callStmt = null;
        PreparedStatementImpl preStmt = null;
        if (this instanceof PreparedStatementImpl) {
            if (this instanceof CallableStatementImpl) {
                callStmt = (CallableStatementImpl) this;
            } else {
                preStmt = (PreparedStatementImpl) this;
            }
        }

        for (ix = 0; ix < batchCount; ix++) {
            try {
                if (callStmt != null) {
                    this.parameters = (ParameterValue[]) this.batchQueries.get(ix);
                    ok = callStmt.execute();
                } else if (preStmt != null) {
                    this.parameters = (ParameterValue[]) this.batchQueries.get(ix);
                    ok = preStmt.execute();
                } else {
                    ok = execute((String) this.batchQueries.get(ix));
                }
                if (ok) {
                    int[] newUpdCount = new int[ix];

                    for (int ix1 = 0; ix1 < ix; ix1++) {
                        newUpdCount[ix1] = updCounts[ix1];
                    }
                    clearBatch();
                    throw new BatchUpdateException("SELECT not permitted in batch", newUpdCount);
                }
                updCounts[ix] = this.getUpdateCount();

                // An entry that returns no update count is reported as EXECUTE_FAILED.
                if (updCounts[ix] == UNKNOWN_COUNT) {
                    updCounts[ix] = EXECUTE_FAILED;
                }
            } catch (JSQLException jsqlex) {
                int[] newUpdCount = new int[ix];
                for (int jx = 0; jx < ix; jx++) {
                    newUpdCount[jx] = updCounts[jx];
                }
                clearBatch();
                throw new BatchUpdateException(jsqlex.toString(), jsqlex.getSQLState(), jsqlex.getErrorCode(),
                        newUpdCount);
            }
        }
        clearBatch();
        return updCounts;
    }

    /**
     * A BatchUpdateException is passed on unchanged; any other SQLException is re-raised with an
     * empty SQLState.
     */
    public int[] executeBatch() throws JSQLException, BatchUpdateException {
        if (this.batchList) return executeBatchList();

        if (this.batchBuffer == null) {
            clearBatch();
            return new int[0];
        }

        int count = this.batchCount;
        int[] updCounts = new int[count];
        for (int ix = 0; ix < count; ix++) updCounts[ix] = EXECUTE_FAILED;

        try {
            updCounts = executeBatchInternal();
        } catch (SQLException sqle) {
            if (sqle instanceof BatchUpdateException) {
                throw (BatchUpdateException) sqle;
            }
            JSQLException.raise(this.connection, this, sqle.getMessage(), "", false);
        }
        return updCounts;
    }

    /**
     * Executes the batch text; only the first result may be read directly,
     * the following ones are fetched one by one.
     *
     * @return the update counts of the batch
     */
    protected int[] executeBatchInternal() throws SQLException {
        int ix;
        int[] retVal = new int[this.batchCount];

        for (ix = 0; ix < retVal.length; ix++) retVal[ix] = EXECUTE_FAILED;

        boolean selectBatch = false;
        BatchUpdateException sqle = null;

        // A batch made only of selects has an empty buffer but a positive count, and is rejected
        // before anything is sent.
        if (this.batchBuffer.length() == 0 && this.batchCount > 0) {
            BatchUpdateException selectOnly = new BatchUpdateException("SELECT not permitted in batch", retVal);
            clearBatch();
            throw selectOnly;
        }
        if (this.batchBuffer.length() == 0) {
            clearBatch();
            return new int[0];
        }
        this.queryText = this.batchBuffer.toString();

        this.executeQueryText(this.batchBuffer.toString());
        boolean executeFailed = false;

        try {
            this.executeAndGetResultBool((byte) 1);
        } catch (JSQLException jsqlex) {
            // When execution fails, the first statement's slot stays EXECUTE_FAILED and the next
            // result is read so the following slots still line up.
            executeFailed = true;
            selectBatch = true;
            sqle = new BatchUpdateException(jsqlex.getMessage(), retVal);
            this.fetchNextResult();
        }
        boolean firstResult = false;

        // Processing the update counts
        for (ix = 0; ix < this.batchCount; ix++) {
            try {
                // A select slot records the error but the loop continues, so counts of later
                // updates are still collected. Example: update A, select, update B give counts {n,
                // -3, m} and then an exception.
                if (this.batchMarks.containsKey(new Integer(ix))) {
                    if (!selectBatch) {
                        selectBatch = true;
                        sqle = new BatchUpdateException("SELECT not permitted in batch", retVal);
                    }
                } else if (!firstResult && !executeFailed) {
                    retVal[ix] = this.updateCount;
                    if (retVal[ix] == UNKNOWN_COUNT) {
                        retVal[ix] = EXECUTE_FAILED;
                    }
                    firstResult = true;
                } else if (!firstResult && executeFailed) {
                    firstResult = true;
                } else {
                    this.fetchNextResult();
                    retVal[ix] = this.updateCount;
                    if (retVal[ix] == UNKNOWN_COUNT) {
                        retVal[ix] = EXECUTE_FAILED;
                    }
                }
            } catch (SQLException sqle1) {
                retVal[ix] = EXECUTE_FAILED;
                if (!selectBatch) {
                    selectBatch = true;
                    sqle = new BatchUpdateException(sqle1.toString(), sqle1.getSQLState(), sqle1.getErrorCode(), retVal);
                }
                this.fetchNextResult();
            }
        }
        // The exception is rebuilt here so it carries the completely filled count array.
        if (selectBatch) {
            BatchUpdateException sqle2 = new BatchUpdateException(sqle.toString(), sqle.getSQLState(),
                    sqle.getErrorCode(), retVal);
            clearBatch();
            throw sqle2;
        }
        clearBatch();
        return retVal;
    }

    /**
     * Get the database connection associated with this statement
     */
    public final Connection getConnection() throws JSQLException {
        return connection;
    }

    /**
     * Grows all three arrays by DEFAULT_CHUNK entries, copying existing values, so 4096 slots
     * become 8192.
     */
    private final void growRowArrays() {
        if (rowLengths == null) {
            rowLengths = new int[DEFAULT_CHUNK];
            rowOffsets = new int[DEFAULT_CHUNK];
            rowNulls = new boolean[DEFAULT_CHUNK];
            return;
        }
        int length = rowLengths.length;
        int[] newlengths = rowLengths;
        rowLengths = new int[length + DEFAULT_CHUNK];
        for (int ix = 0; ix < length; ix++) rowLengths[ix] = newlengths[ix];

        int newoffsets[] = rowOffsets;
        rowOffsets = new int[length + DEFAULT_CHUNK];
        for (int ix = 0; ix < length; ix++) rowOffsets[ix] = newoffsets[ix];

        boolean[] rownll = rowNulls;
        rowNulls = new boolean[length + DEFAULT_CHUNK];
        for (int ix = 0; ix < length; ix++) rowNulls[ix] = rownll[ix];
        newlengths = null;
        newoffsets = null;
    }

    /**
     * Indexes every value of the buffered rows.
     *
     * @param noServerCursor also index the 4 byte value following each row
     */
    public final void indexRowset(boolean noServerCursor) throws JSQLException {
        if (columnInfo == null) {
            JSQLException.raise(connection, (JSQLBaseStatement) this, "Statement.indexRowset no columns to index",
                    (String) null, true);
        }
        if (rowLengths == null)
            growRowArrays();

        int columnCount = columnInfo.columns.length;
        int rowCount = 0;
        int cellCount = 0;

        // When the tables are reused, only fixed-length columns are rewritten.
        if (columnParamTypes == null || columnParamTypes.length < columnCount) {
            columnParamTypes = new int[columnCount];
            columnLengthBytes = new int[columnCount];
        }
        for (int ix = 0; ix < columnCount; ix++) {
            columnLengthBytes[ix] = TypeInfo.getLengthBytes(columnInfo.columns[ix].tdsType, tdsVersion);
            if (TypeInfo.isFixedLength(connection, columnInfo.columns[ix].tdsType, tdsVersion)) {
                columnParamTypes[ix] = TypeInfo.getFixedLength(columnInfo.columns[ix].tdsType);
            }
        }

        for (;;) {
            byte rowToken = buffer[bufferPos];
            bufferPos++;
            if (rowToken != -47) {
                bufferPos--;
                return;
            }
            for (int ix = 0; ix < columnCount; ix++) {
                if (columnInfo.columns[ix].tdsType == 35 || columnInfo.columns[ix].tdsType == 34
                        || columnInfo.columns[ix].tdsType == 99) {
                    byte textPtrLen = buffer[bufferPos];
                    bufferPos++;

                    // A zero prefix marks a NULL value with no data, stored as a zero-length cell.
                    if (textPtrLen == 0) {
                        if (cellCount >= rowLengths.length) growRowArrays();
                        rowLengths[cellCount] = 0;
                        rowNulls[cellCount] = true;
                        rowOffsets[cellCount++] = bufferPos;
                        continue;
                    }
                    // TextPtr, TextTimestamp and length
                    bufferPos += 24;
                }
                int dataLen = columnParamTypes[ix];
                boolean bits = true;
                int bytesToRead = 0;

                if (dataLen == 0) {
                    bytesToRead = columnLengthBytes[ix];

                    if (bytesToRead == 1)
                        dataLen = 0xFF & buffer[bufferPos++];
                    else {
                        int shift = 0;
                        for (int jx = 0; jx < bytesToRead; jx++) {
                            byte b = buffer[bufferPos++];
                            if (b != -1) bits = false;
                            int part = (0x0 | 0xFF & b) << shift;
                            shift += 8;
                            dataLen += part;
                        }
                    }
                }

                if (cellCount >= rowLengths.length) growRowArrays();

                rowLengths[cellCount] = dataLen;
                rowOffsets[cellCount] = bufferPos;
                rowNulls[cellCount] = false;

                // From version 112 on, a two-byte length of all 0xFF bytes is NULL; any other
                // width, the four-byte length included, treats zero as NULL here.
                if (tdsVersion < 112) {
                    rowNulls[cellCount] = (dataLen == 0);
                } else if (bytesToRead == 2) {
                    if (bits) {
                        rowNulls[cellCount] = true;
                        dataLen = 0;
                    }
                } else {
                    rowNulls[cellCount] = (dataLen == 0);
                }

                cellCount++;
                bufferPos += dataLen;
            }

            // Each row is followed by four more bytes, indexed as one extra cell per row.
            if (noServerCursor) {
                if (cellCount >= rowLengths.length) growRowArrays();
                rowLengths[cellCount] = 4;
                rowOffsets[cellCount++] = bufferPos;
                bufferPos += 4;
            }
            rowCount++;
        }
    }

    /**
     * Opens a server side cursor for the query
     */
    protected final void openServerCursor(String sqlText) throws JSQLException {
        int scrollOpt = 0;
        int ccOpt = 0;

        updateSelectText = sqlText;
        updateTableName = null;

        switch (resultSetType) {
            case ResultSet.TYPE_FORWARD_ONLY:
                scrollOpt = 4;
                break;

            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                scrollOpt = 8;
                break;

            case ResultSet.TYPE_SCROLL_SENSITIVE:
                scrollOpt = 1;
                break;

            case 1006:
                scrollOpt = 2;
                break;

            default:
                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                        "Invalid result set type specified:" + resultSetType, (String) null, false);
                break;
        }

        switch (resultSetConcurrency) {
            case ResultSet.CONCUR_READ_ONLY:
                ccOpt = 1;
                break;

            case ResultSet.CONCUR_UPDATABLE:
                ccOpt = 4;
                break;

            case 1009:
                ccOpt = 2;
                break;

            case 1010:
                ccOpt = 8;
                break;

            default:
                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                        "Invalid result set concurrency specified:" + resultSetConcurrency, (String) null, false);
                break;
        }

        // A row limit is sent as SET ROWCOUNT before the open and reset to 0 in the finally block,
        // even when the open fails.
        if (maxRows > 0) {
            setRowCount(maxRows);
        }

        try {
            CallableStatementImpl callStmt =
                    (CallableStatementImpl) connection.prepareCall("{call sp_cursoropen (?,?,?,?,?)}");
            callStmt.registerOutParameter(1, Types.INTEGER);
            callStmt.setString(2, sqlText);
            callStmt.setInt(3, scrollOpt);
            callStmt.setInt(4, ccOpt);
            callStmt.registerOutParameter(5, Types.INTEGER);
            callStmt.execute();

            // Parameter 1 returns the cursor handle and parameter 5 the row count; the column
            // descriptions are taken from the call statement's result.
            columnInfo = callStmt.columnInfo;

            cursorId = callStmt.getInt(1);
            cursorRowCount = callStmt.getInt(5);

            resultSet = new JSQLResultSet(this);
            currentRow = NO_ROW;
            cursorRelative = NO_ROW;
        } finally {
            if (maxRows > 0) {
                setRowCount(0);
            }
        }
    }

    /**
     * Fetches a rowset from the server side cursor
     */
    protected final void fetchServerCursor(int fetchType, int fetchStartRow, int fetchRowCount) throws JSQLException {
        if (!serverCursor) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this, "Not a server side cursor", (String) null,
                    false);
        }
        if (cursorId == 0) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "Statement nas no cursor name FetchType:" + fetchType, (String) null, true);
        }
        // Can only fetch as many rows as exist in cursor
        int rows = getRowCount();
        if (fetchRowCount > rows && rows > 0) fetchRowCount = rows;

        // A callable statement never opens a server cursor (see the constructor), so this fetch
        // buffers its rows client-side, and those rows are then read through this statement.
        CallableStatementImpl fetchStmt =
                (CallableStatementImpl) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}", resultSetType,
                        resultSetConcurrency);
        fetchStmt.setInt(1, cursorId);
        fetchStmt.setInt(2, fetchType);
        fetchStmt.setInt(3, fetchStartRow);
        fetchStmt.setInt(4, fetchRowCount);

        if (queryTimeout > 0) {
            fetchStmt.setQueryTimeout(queryTimeout);
        }

        if (!fetchStmt.execute()) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "ServerSide cursor: sp_cursorfetch - did not return a result set", (String) null, true);
        }
        // This statement takes over the fetch statement's buffer and positions and parses the rows
        // with its own columnInfo.
        buffer = fetchStmt.buffer;
        bufferPos = fetchStmt.bufferPos;
        bufferEnd = fetchStmt.bufferEnd;
        currentRow = NO_ROW;
        initColumns(false);

        // Read the cursor position and row count
        CallableStatementImpl pRowsStmt =
                (CallableStatementImpl) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
        pRowsStmt.setInt(1, cursorId);
        // A second sp_cursorfetch with fetch type 256 returns the cursor position and row count in
        // parameters 3 and 4.
        pRowsStmt.setInt(2, 256);
        pRowsStmt.registerOutParameter(3, Types.INTEGER);
        pRowsStmt.registerOutParameter(4, Types.INTEGER);

        pRowsStmt.execute();

        int pRow = pRowsStmt.getInt(3);

        // pRow is 1-based, so row 11 gives cursorRelative 10; with no position, a non-negative
        // start means past the end and a negative one means before the start.
        if (pRow >= 1)
            cursorRelative = pRow - 1;
        else if (fetchStartRow >= 0)
            cursorRelative = AFTER_LAST;
        else
            cursorRelative = NO_ROW;

        cursorRowCount = pRowsStmt.getInt(4);
    }

    protected final void fetchCursorPage(int fetchType, int startRow, int rowCount) throws JSQLException {
        fetchServerCursor(fetchType, startRow, rowCount);
    }

    /**
     * Writes a parameter value as SQL text
     */
    public void expandParameter(ParameterValue param, int paramNum) throws JSQLException {
        int type = param.sqlType;

        switch (type) {
            case Types.BIT:
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                if (param.boolValue) {
                    appendChar('1');
                    break;
                }
                appendChar('0');
                break;

            case Types.TINYINT:
            case Types.INTEGER:
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                executeQueryText(new Integer(param.intValue).toString());
                break;

            case Types.BIGINT:
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                executeQueryText(new Long(param.longValue).toString());
                break;

            // Exactly streamLength bytes are read into bytesValue, and the case then falls through
            // to BINARY so the stream is written as hex.
            case Types.LONGVARBINARY: {
                if (param.inputStream == null) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                int bigCount = param.streamLength;
                param.bytesValue = new byte[bigCount];

                int bytesRead = 0;
                while (bytesRead < bigCount) {
                    try {
                        bytesRead += param.inputStream.read(param.bytesValue, bytesRead, bigCount - bytesRead);
                        if (bytesRead < 0) {
                            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                                    "Premature end of binary stream, specified length was:" + bigCount,
                                    (String) null, false);
                        }
                    } catch (IOException ioex) {
                        JSQLException.raise(this.connection, (JSQLBaseStatement) this, ioex.toString(), (String) null,
                                false);
                    }
                }
            }
            // the stream data is written as binary
            case Types.BINARY:
                if (param.bytesValue == null)
                    executeQueryText(NULL_TEXT);
                else {
                    byte[] bb = param.bytesValue;
                    int bbLen = bb.length;

                    // Room is reserved first because the hex digits are then stored into
                    // textBuffer by index: n bytes need 2n characters after "0x".
                    this.ensureCapacity(2 * bbLen + 16);

                    executeQueryText("0x");
                    char[] hexArray = HexUtil.HEX_DIGITS;

                    for (int ix = 0; ix < bbLen; ix++) {
                        byte oneByte = bb[ix];
                        this.textBuffer[this.textPos++] = hexArray[(0xF0 & oneByte) >> 4];
                        this.textBuffer[this.textPos++] = hexArray[0x0F & oneByte];
                    }
                }
                break;

            case Types.LONGVARCHAR: {
                if (param.reader == null && param.inputStream == null) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                // Reads streamLength characters from the reader, or one char per byte from the
                // input stream, and falls through to the CHAR case.
                int clen = param.streamLength;
                char[] chBuff = new char[clen];

                if (param.reader != null) {
                    int bytesRead = 0;
                    while (bytesRead < clen) {
                        try {
                            bytesRead += param.reader.read(chBuff, bytesRead, clen - bytesRead);
                            if (bytesRead < 0) {
                                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                                        "Premature end of character stream, specified length was:" + clen,
                                        (String) null, false);
                            }
                        } catch (IOException ioex) {
                            JSQLException.raise(this.connection, (JSQLBaseStatement) this, ioex.toString(),
                                    (String) null, false);
                        }
                    }
                } else {
                    for (int bix = 0; bix < clen; bix++) {
                        try {
                            chBuff[bix] = (char) param.inputStream.read();
                        } catch (IOException ioex) {
                            JSQLException.raise(this.connection, (JSQLBaseStatement) this, ioex.toString(),
                                    (String) null, false);
                        }
                    }
                }
                param.stringValue = new String(chBuff);
            }
            // the stream data is written as text
            case Types.CHAR:
            case Types.VARCHAR: {
                if (param.stringValue == null) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                // From version 112 on strings get the N prefix unless wideChars is set; values
                // with quotes go through HexUtil.escapeQuotes first.
                if (this.tdsVersion >= 112 && !this.wideChars) {
                    appendChar('N');
                }
                String str = param.stringValue;
                appendChar('\'');
                if (str.indexOf('\'') < 0)
                    executeQueryText(str);
                else
                    executeQueryText(HexUtil.escapeQuotes(str));
                appendChar('\'');
                break;
            }

            case Types.DECIMAL:
                if (param.decimalValue == null) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                executeQueryText(param.decimalValue.toString());
                break;

            case Types.FLOAT:
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                executeQueryText(new Float(param.floatValue).toString());
                break;

            case Types.DOUBLE:
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                executeQueryText(new Double(param.doubleValue).toString());
                break;

            case Types.DATE: {
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                appendChar('\'');
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f"; the year, month and day digits
                // are copied without dashes, so a date is sent as eight digits in quotes.
                String tStamp = new Timestamp(param.timeValue).toString();
                executeQueryText(tStamp.substring(0, 4));
                executeQueryText(tStamp.substring(5, 7));
                executeQueryText(tStamp.substring(8, 10));
                appendChar('\'');
                break;
            }

            case Types.TIME: {
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                // Only the part after the date is written, after a leading blank, fractions
                // included.
                String tStamp = new Timestamp(param.timeValue).toString();
                appendChar('\'');
                appendChar(' ');
                executeQueryText(tStamp.substring(11, tStamp.length()));
                appendChar('\'');
                break;
            }

            case Types.TIMESTAMP: {
                if (param.isNull) {
                    executeQueryText(NULL_TEXT);
                    break;
                }
                String tStamp = new Timestamp(param.timeValue).toString();
                appendChar('\'');
                executeQueryText(tStamp.substring(0, 4));
                executeQueryText(tStamp.substring(5, 7));
                executeQueryText(tStamp.substring(8, 10));
                appendChar(' ');
                executeQueryText(tStamp.substring(11, tStamp.length()));
                appendChar('\'');
                break;
            }

            default: {
                String text = "Cannot expand parameter to text, parameter type:" + type + ", 0 based param num:"
                        + paramNum;
                JSQLException.raise(this.connection, (JSQLBaseStatement) this, text, (String) null, true);
                break;
            }
        }
    }

    /**
     * Send an sp_cursor command for the current row, using the
     * updateParameters array for the column values.
     */
    public final void sendCursorUpdate(boolean fillFirst, boolean cursorFirst) throws JSQLException {
        String spCursorCmd = "sp_cursor " + cursorId + ", ";

        int opType;
        // fillFirst selects 4, cursorFirst selects 34 and no column values, anything else 33.
        if (fillFirst)
            opType = 4;
        else if (cursorFirst)
            opType = 34;
        else
            opType = 33;

        spCursorCmd += opType;
        int rPos = 0;
        // The row number sent is 1-based within the fetched rowset; with no current row, row 1 is
        // used.
        if (currentRow != NO_ROW) {
            rPos = currentRow;
        }
        executeQueryText(spCursorCmd + ", " + (rPos + 1) + ", ''");

        if (!cursorFirst) {
            if (updateParameters == null) {
                JSQLException.raise(this.connection, (JSQLBaseStatement) this, "no update parameters", (String) null,
                        false);
            } else {
                int size = updateParameters.length;

                for (int ix = 0; ix < size; ix++) {
                    if (updateParameters[ix] != null && updateParameters[ix].sqlType != 999) {
                        String colName = columnInfo.columns[ix].name;
                        executeQueryText(", @" + colName + "= ");

                        String newValue = "";
                        ParameterValue pval = updateParameters[ix];

                        switch (pval.sqlType) {
                            case Types.BIT:
                                if (pval.boolValue) {
                                    newValue = "1";
                                    break;
                                }
                                newValue = "0";
                                break;

                            case Types.TINYINT:
                            case Types.INTEGER:
                                newValue = "" + pval.intValue;
                                break;

                            case Types.BIGINT:
                                newValue = "" + pval.longValue;
                                break;

                            case Types.BINARY: {
                                newValue = "0x";
                                int bbLen = pval.bytesValue.length;
                                for (int ix1 = 0; ix1 < bbLen; ix1++) {
                                    byte oneByte = pval.bytesValue[ix1];
                                    String high = newValue + HexUtil.HEX_DIGITS[(0xF0 & oneByte) >> 4];
                                    newValue = high + HexUtil.HEX_DIGITS[0x0F & oneByte];
                                }
                                break;
                            }

                            case Types.NULL:
                                newValue = "null";
                                break;

                            case Types.CHAR: {
                                String str = pval.stringValue;
                                if (str != null && str.indexOf('\'') >= 0)
                                    str = HexUtil.escapeQuotes(str);
                                newValue = "'" + str + "'";
                                break;
                            }

                            case Types.DECIMAL:
                                newValue = "" + pval.decimalValue;
                                break;

                            case Types.FLOAT:
                            case Types.DOUBLE:
                                newValue = newValue + pval.doubleValue;
                                break;

                            case Types.DATE:
                            case Types.TIME:
                            case Types.TIMESTAMP: {
                                // Date and time values are written quoted as yyyymmdd, followed
                                // by a blank and the time part when there is one.
                                String tStamp = new Timestamp(pval.timeValue).toString();
                                newValue = "'" + tStamp.substring(0, 4);
                                newValue += tStamp.substring(5, 7);
                                newValue += tStamp.substring(8, 10);
                                if (tStamp.length() > 10) {
                                    newValue += ' ';
                                    newValue += tStamp.substring(11, tStamp.length());
                                }
                                newValue += '\'';
                                break;
                            }

                            default:
                                JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                                        "No mapping for type:" + pval.sqlType + " column:" + (ix + 1), (String) null,
                                        true);
                                break;
                        }
                        executeQueryText(newValue);
                    }
                }
            }
        }

        sendCursorRowSetup((byte) 1, queryTimeout, false);

        // Update values are dropped once sent, so the next update starts from an empty set.
        updateParameters = null;

        packets[0].setToken((byte) -2);

        processResponse(this.connection, packets, 1, this.serverCursor, "putRow", false);
    }

    /**
     * Send an sp_cursor RPC for the current row of a statement.
     * The update parameters of the statement are sent as the column values.
     */
    public final void sendCursorRow(BaseStatement stmt, boolean fillFirst, boolean cursorFirst)
            throws JSQLException {
        if (this.tdsVersion >= 112) {
            writeShort((short) 9);
        } else {
            writeByte((byte) 9);
        }

        writeString("sp_cursor");
        writeByte((byte) 0);
        writeByte((byte) 0);

        sendIntParam(null, stmt.cursorId, false, false);

        int opType;
        if (fillFirst)
            opType = 4;
        else if (cursorFirst)
            opType = 34;
        else
            opType = 33;
        sendIntParam(null, opType, false, false);

        int rPos = 0;
        if (stmt.currentRow != NO_ROW) {
            rPos = stmt.currentRow;
        }
        sendIntParam(null, rPos + 1, false, false);

        // Empty table name
        if (this.tdsVersion >= 112) {
            sendStringParam(null, "", false);
        } else
            sendLegacyString(null, " ", false);

        if (!cursorFirst) {
            if (stmt.updateParameters == null) {
                // With no column values, an insert derives its table from the text after the first
                // uppercase "FROM " up to the next blank: "SELECT a FROM orders WHERE x" gives
                // "orders", sent as "INSERT orders DEFAULT VALUES".
                if (fillFirst && stmt.updateSelectText != null && stmt.updateTableName == null) {
                    int selIx = stmt.updateSelectText.indexOf("FROM ");
                    if (selIx >= 0) {
                        selIx += 5;
                        int selEnd = stmt.updateSelectText.indexOf(' ', selIx);
                        if (selEnd < 0) selEnd = stmt.updateSelectText.length();
                        // The source table
                        stmt.updateTableName = stmt.updateSelectText.substring(selIx, selEnd);
                    }
                }

                if (stmt.updateTableName != null) {
                    sendStringParam(null, "INSERT " + stmt.updateTableName + " DEFAULT VALUES", false);
                } else {
                    JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                            "No column parameter values to update row", (String) null, true);
                }
            } else {
                sendParams(stmt.updateParameters, stmt.columnInfo);
            }
        }

        // The cursor RPC is sent and its response is read here, with -2 as the expected token.
        sendCursorRowSetup((byte) 3, queryTimeout, false);

        packets[0].setToken((byte) -2);
        processResponse(this.connection, packets, 1, this.serverCursor, "putRow", false);
    }

    /**
     * Looks up the pool's cached parameter for this statement; no cache key, no pool entry or an
     * index out of range all give null.
     */
    public final ParameterValue getCachedParam(int paramNum) {
        if (cacheKey == null) return null;

        StatementPool pool = connection.prepStmtPool;

        if (pool != null && pool.paramCache != null) {
            try {
                if (pool.paramCache[cacheKey.index] == null) return null;

                return pool.paramCache[cacheKey.index][paramNum];
            } catch (ArrayIndexOutOfBoundsException ae) {
                return null;
            }
        }
        return null;
    }

    /**
     * True only when the cached parameter is marked as a large value.
     */
    public final boolean isCachedParam(int paramNum) {
        ParameterValue pv = getCachedParam(paramNum);

        if (pv == null) return false;
        return pv.isLargeValue;
    }

    /**
     * Finds this statement's pool slot by comparing keys with != and checks that slot's parameter;
     * a missing key, slot or parameter gives false.
     */
    public final boolean isParamCachedAt(int paramIx, int tdsVersion) {
        StatementPool pool = connection.prepStmtPool;
        if (pool != null && pool.keys != null) {
            int numEntries = pool.keys.length;

            int ix;
            for (ix = 0; ix < numEntries && pool.keys[ix] != cacheKey.key; ix++) {
            }
            if (ix == numEntries) return false;

            ParameterValue paramCache[] = pool.paramCache[ix];
            if (paramCache == null) return false;

            try {
                if (paramCache[paramIx] == null) return false;
                return paramCache[paramIx].isLargeValue;
            } catch (ArrayIndexOutOfBoundsException ae) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sends the parameters as RPC parameters.
     *
     * @param params the parameter values
     * @param meta the column descriptions giving the parameter names, or null
     * @return false when a value cannot be sent as an RPC parameter
     */
    public final boolean sendParams(ParameterValue params[], ResultMetaData meta) throws JSQLException {
        int length = params.length;
        boolean sent = true;
        int textSize = 4000;
        boolean plainText = false;
        // wideChars switches strings to the plain text forms and raises the limit from 4000 to
        // 8000 characters.
        if (wideChars) {
            plainText = true;
            textSize = 8000;
        }

        for (int ix = 0; ix < length; ix++) {
            if (params[ix] == null) continue;

            String colName;
            if (meta != null)
                colName = meta.columns[ix].name;
            else
                colName = null;

            ParameterValue pval = params[ix];

            switch (pval.sqlType) {
                case -96:
                case Types.CHAR:
                case Types.VARCHAR:
                    if (this.tdsVersion >= 112) {
                        // An over-long string is sent only by callable statements, server cursors
                        // or cached large parameters; otherwise false tells the caller this
                        // request cannot carry it. Example: 5000 characters without wideChars go
                        // out as long N text.
                        if (pval.stringValue != null && pval.stringValue.length() > textSize) {
                            if (!(this instanceof CallableStatement) && !this.serverCursor && !this.isCachedParam(ix)) {
                                return false;
                            }
                            if (plainText) {
                                sendLongText(colName, pval.stringValue, pval.isOutput);
                                break;
                            }
                            sendLongNText(colName, pval.stringValue, pval.isOutput);
                            break;
                        }
                        if (plainText) {
                            sendText(colName, pval.stringValue, pval.isOutput);
                            break;
                        }
                        sendStringParam(colName, pval.stringValue, pval.isOutput);
                        break;
                    }
                    sendLegacyString(colName, pval.stringValue, pval.isOutput);
                    break;

                case Types.BIT:
                case Types.BOOLEAN:
                    if (pval.boolValue) {
                        sendIntParam(colName, 1, pval.isNull, pval.isOutput);
                        break;
                    }
                    sendIntParam(colName, 0, pval.isNull, pval.isOutput);
                    break;

                case Types.TINYINT:
                case Types.INTEGER:
                    sendIntParam(colName, pval.intValue, pval.isNull, pval.isOutput);
                    break;

                // BIGINT values are sent as their decimal text; a null BIGINT is sent as a null
                // int.
                case Types.BIGINT:
                    if (pval.isNull) {
                        sendIntParam(colName, 0, true, pval.isOutput);
                        break;
                    }
                    sendStringParam(colName, "" + pval.longValue, pval.isOutput);
                    break;

                case Types.LONGVARBINARY:
                    sendStream(colName, pval.inputStream, pval.streamLength, 34, pval.isOutput);
                    break;

                case Types.VARBINARY:
                case Types.BINARY:
                    // Binary values over 8000 bytes follow the same rule as long strings.
                    if (pval.bytesValue != null && pval.bytesValue.length > 8000
                            && !(this instanceof CallableStatement) && !this.serverCursor && !this.isCachedParam(ix)) {
                        return false;
                    }
                    sendBinaryParam(colName, pval.bytesValue, pval.isOutput, this.tdsVersion);
                    break;

                case Types.LONGVARCHAR: {
                    if (pval.inputStream != null) {
                        int sendType = 99;
                        if (pval.isAsciiStream) sendType = 35;
                        if (this.wideChars) sendType = 35;
                        sendStream(colName, pval.inputStream, pval.streamLength, sendType, pval.isOutput);
                        break;
                    }
                    int sendType = 99;
                    if (this.wideChars) sendType = 35;
                    sendReader(colName, pval.reader, pval.streamLength, sendType, pval.isOutput);
                    break;
                }

                case Types.NULL:
                    sendStringParam(colName, null, pval.isOutput);
                    break;

                case Types.DECIMAL:
                    if (pval.decimalValue != null) {
                        // A new value with more decimal places than the cached parameter cannot be
                        // sent as-is: cached scale 2 and new scale 3 return false.
                        ParameterValue cval = getCachedParam(ix);
                        if (cval != null && cval.decimalValue != null
                                && cval.decimalValue.scale() < pval.decimalValue.scale()) {
                            return false;
                        }
                    }
                    sendDecimal(colName, pval.decimalValue, pval.scale, pval.isOutput);
                    break;

                // Going through Float.toString keeps the short decimal form: 0.1f is sent as 0.1,
                // not 0.10000000149011612.
                case Types.FLOAT:
                    sendDoubleParam(colName, new Double(Float.toString(pval.floatValue)).doubleValue(), pval.isNull,
                            pval.isOutput);
                    break;

                case Types.DOUBLE:
                    sendDoubleParam(colName, pval.doubleValue, pval.isNull, pval.isOutput);
                    break;

                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    sendDateTime(colName, pval.timeValue, pval.nanos, pval.isNull, pval.isOutput);
                    break;

                // Type 999 marks an update column cleared by clearUpdateParams, so nothing is sent
                // for it.
                case 999:
                    break;

                default:
                    JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                            "SendParams.No RPC mapping for type:" + pval.sqlType + " column:" + (ix + 1),
                            (String) null, true);
                    break;
            }
        }
        return sent;
    }

    /**
     * Does nothing without a cursor or on a closed connection; cursorId is zeroed only after the
     * server's response has been read.
     */
    protected final void closeCursor() throws JSQLException {
        if (cursorId == 0) return;
        if (connection.isClosed()) return;

        executeQueryText("sp_cursorclose " + cursorId);

        sendCursorRowSetup((byte) 1, queryTimeout, false);
        packets[0].setToken((byte) -2);

        processResponse(this.connection, packets, 1, this.serverCursor, "closeCursor", false);
        cursorId = 0;
    }

    /**
     * Send a SET ROWCOUNT command
     */
    protected final void setRowCount(int rowCount_) throws JSQLException {
        executeQueryText("SET ROWCOUNT " + rowCount_);
        sendCursorRowSetup((byte) 1, 0, false);
        packets[0].setToken((byte) -3);

        processResponse(connection, packets, 1, false, "SET ROWCOUNT", false);
    }

    public final int getResultSetHoldability() throws JSQLException {
        return this.connection.getHoldability();
    }

    /**
     * Any value other than NO_GENERATED_KEYS runs the text as an update and returns false, since
     * no result set is produced.
     */
    public final boolean execute(String sql, int autoGeneratedKeys) throws JSQLException {
        if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS) return execute(sql);
        executeUpdate(sql, autoGeneratedKeys);
        return false;
    }

    public final boolean execute(String sql, int[] columnIndexes) throws JSQLException {
        if (columnIndexes == null) return execute(sql);
        executeUpdate(sql, columnIndexes);
        return false;
    }

    public final boolean execute(String sql, String[] columnNames) throws JSQLException {
        if (columnNames == null) return execute(sql);
        executeUpdate(sql, columnNames);
        return false;
    }

    /**
     * The flag stays set for later executeUpdate calls on this statement until one of these
     * methods changes it.
     */
    public final int executeUpdate(String sql, int autoGeneratedKeys) throws JSQLException {
        this.wantGeneratedKeys = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;
        return executeUpdate(sql);
    }

    public final int executeUpdate(String sql, int[] columnIndexes) throws JSQLException {
        if ((columnIndexes != null) && (columnIndexes.length != 1)) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "Invalid column index array, its length must be 1", (String) null, false);
        }
        this.wantGeneratedKeys = columnIndexes != null;
        return executeUpdate(sql);
    }

    public final int executeUpdate(String sql, String[] columnNames) throws JSQLException {
        if ((columnNames != null) && (columnNames.length != 1)) {
            JSQLException.raise(this.connection, (JSQLBaseStatement) this,
                    "Invalid column name array, its length must be 1", (String) null, false);
        }
        this.wantGeneratedKeys = columnNames != null;
        return executeUpdate(sql);
    }

    public final ResultSet getGeneratedKeys() throws JSQLException {
        return this.generatedKeys;
    }

    // Copies the result state so the current result can be kept open
    private final BaseStatement copyStatement() throws JSQLException {
        BaseStatement nuStatement = new BaseStatement();

        nuStatement.bufferPos = this.bufferPos;
        nuStatement.bufferEnd = this.bufferEnd;
        nuStatement.tdsVersion = this.tdsVersion;
        nuStatement.buffer = this.buffer;
        nuStatement.packets = this.packets;
        nuStatement.connection = this.connection;
        nuStatement.resultSet = new JSQLResultSet(nuStatement);
        nuStatement.charsetName = this.charsetName;
        nuStatement.serverCursor = this.serverCursor;
        nuStatement.cursorRowCount = this.cursorRowCount;
        nuStatement.cursorRelative = this.cursorRelative;
        nuStatement.currentRow = this.currentRow;
        nuStatement.cursorFlag = this.cursorFlag;
        nuStatement.nextResultMode = this.nextResultMode;
        nuStatement.rowStart = this.rowStart;
        nuStatement.rowEnd = this.rowEnd;
        nuStatement.rowsRead = this.rowsRead;
        nuStatement.columnInfo = this.columnInfo;
        nuStatement.columnParamTypes = this.columnParamTypes;
        nuStatement.columnLengthBytes = this.columnLengthBytes;
        nuStatement.rowLengths = this.rowLengths;
        nuStatement.rowOffsets = this.rowOffsets;
        nuStatement.rowNulls = this.rowNulls;
        nuStatement.resultSetConcurrency = this.resultSetConcurrency;
        nuStatement.resultSetType = this.resultSetType;
        return nuStatement;
    }

    /**
     * KEEP_CURRENT_RESULT advances a copy, copying the latest copy on repeated calls, so earlier
     * result sets stay open; any other value closes the current result set, printing a close
     * failure, and advances this statement.
     */
    public final boolean getMoreResults(int current) throws JSQLException {
        if (current == Statement.KEEP_CURRENT_RESULT) {
            if (this.nextStatement == null) {
                this.nextStatement = copyStatement();
            } else {
                this.nextStatement = nextStatement.copyStatement();
            }
            return this.nextStatement.getMoreResults();
        }
        if (this.resultSet != null) {
            try {
                this.resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return this.getMoreResults();
    }

    /**
     * Marks every update parameter with type 999 so sendParams and sendCursorUpdate skip it; the
     * array is kept for reuse.
     */
    public void clearUpdateParams() throws JSQLException {
        if (updateParameters == null) return;
        int numCols = updateParameters.length;

        for (int ix = 0; ix < numCols; ix++) {
            updateParameters[ix].sqlType = 999;
        }
    }

    /**
     * Copies the description of LOB columns that the result reports as character data
     */
    public void applyMetaData(ResultMetaData otherMetaData) {
        ColumnDescriptor cols[] = otherMetaData.columns;
        for (int cNum = 0; cNum < cols.length; cNum++) {
            int type = cols[cNum].dataType;
            int dbType = columnInfo.columns[cNum].dataType;

            if ((type == 34 || type == 35 || type == 99) && dbType == 167) {
                columnInfo.columns[cNum].dataType = type;
                columnInfo.columns[cNum].maxLength = cols[cNum].maxLength;
                columnInfo.columns[cNum].tableName = cols[cNum].tableName;
                columnInfo.columns[cNum].userType = cols[cNum].userType;
                columnInfo.columns[cNum].scale = cols[cNum].scale;
                columnInfo.columns[cNum].precision = cols[cNum].precision;
                columnInfo.columns[cNum].flags = cols[cNum].flags;
                columnInfo.columns[cNum].isLob = true;
            }
        }
    }
}
