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
Implements the JDBC Statement interface.
@see java.sql.Statement
*/

public class JSQLStatement extends ConnectionBase implements Statement {
	/**
	 * Tested by execute before it calls translateCallEscape, and located by translateCallEscape,
	 * which only rewrites a brace that is the first non-blank character; CLOSE_BRACE is the first
	 * '}' it blanks out.
	 */
	protected static final char OPEN_BRACE = '{';
	protected static final char CLOSE_BRACE = '}';

    /**
     * Set to the rewritten text by executeQuery, to the escape-translated text by execute and to
     * the joined batch text by runBatch; resetState clears it, so it holds the text of the latest
     * execution.
     */
    public String currentSql;

	/**
	 * Request packets reused for every exchange: methods write one token into each of the first pn
	 * packets and hand pn to sendPackets, so the array order is the order tokens are sent.
	 * cloneStatement shares this same array with the clone.
	 */
	protected RequestPacket[] packets;
    
    /**
     * Descriptors addressed 0-based by bindParameter from a 1-based user index; close sets the
     * array to null, which bindParameter reports as a closed statement, and executeBatchList
     * replaces it with each stored parameter set in turn.
     */
    protected ParamDescriptor[] parameters;
	// values of the columns of a row to insert or update through a server cursor
    protected ParamDescriptor[] rowValues;

    protected JSQLConnection connection;
	/**
	 * Seconds passed to beginRequest; fetchCursorRows only forwards it to the fetch statement when
	 * it is above zero, and setRowCountLimit sends zero instead.
	 */
	protected int queryTimeout;
	// JDBC result set if any, else null
	protected ResultSet resultSet;

    private ResultSetMetaData resultSetMetaData;

	/**
	 * Charset name for single-byte character columns; when null, getColumnObject uses the platform
	 * default charset, and only then is the ASCII fast path allowed.
	 */
	protected String encoding;

	// replaces "?" place holders when the query is only described
	static final String NULL_TEXT = "null";
	/**
	 * True while executeQuery runs a statement; when false, readNextResultSet sends extra leading
	 * tokens before asking for column descriptions.
	 */
	boolean queryMode;
	// indicates result from an update/insert/delete
	protected int updateCount;		
	boolean escapeProcessing;
	private int maxFieldSize;
    // how many rows can be returned
	protected int maxRows;
    /**
     * resultSetConcurrency and resultSetType are NONE when unspecified; the getters report NONE as
     * CONCUR_READ_ONLY and TYPE_FORWARD_ONLY, and the constructor only turns on server mode when
     * both are specified.
     */
    public int resultSetConcurrency;
    public int resultSetType;
    // id of cursor if we are operating in server mode
    protected int cursorId;
    // true if this result set is loaded from an SQL server cursor
    public boolean serverMode;
    // total number of rows
    protected int totalRows;
    // position of the current rowset in a server cursor
    protected int rowState;
    // rowState has not been established
    public static final int UNSET = -99;
    // we have run off the end of the rows
    public static final int AFTER_LAST = -98;
    // current row or NO_ROW if not established
    protected int currentRow;
    /**
     * NO_ROW has the same value as UNSET, so a rowState set to NO_ROW cannot be told apart from
     * UNSET; both are negative, which getRow treats as unpositioned.
     */
    protected static final int NO_ROW = -99;
    // number of rows fetched at once from a server cursor
    protected int fetchSize;
    /**
     * Set by setupColumns to the isNewRowset value it gets from fetchNextRowset; in server mode
     * setupColumns returns before reaching it, so cursor fetches leave it unchanged.
     */
    public boolean pendingDescribe;

    // fetch types of sp_cursorfetch
    protected static final int FETCH_FIRST = 1;
    protected static final int FETCH_NEXT = 2;
    protected static final int FETCH_PREV = 4;
    protected static final int FETCH_LAST = 8;
    /**
     * FETCH_ABSOLUTE takes the row argument of fetchCursorRows as a 1-based cursor position;
     * absolute and relative rely on that when they read the target from the first buffered row.
     */
    protected static final int FETCH_ABSOLUTE = 0x10;
    protected static final int FETCH_RELATIVE = 0x20;
    protected static final int FETCH_NONE = 0;

    protected static final int CURSOR_READ_ONLY = 1;
    protected static final int CURSOR_UPDATABLE = 2;
    
    /**
     * Zero by default; when queryMode is false any other value adds a leading token in
     * readNextResultSet, and the value 2 also resets rowsetStatus and adds one more token
     * regardless of queryMode.
     */
    public int prefetchMode;
	/**
	 * Marker for an unspecified result set type or concurrency, compared against both in the
	 * constructor and the getters.
	 */
	public static final int NONE = -1;

	// metadata for parameters and columns
	public ColumnArray columnInfo;
    /**
     * Handle whose handleIndex selects this statement's row of connection.prepStmtPool.handles in
     * getPreparedParam; when null, no pooled parameter is found.
     */
    public PreparedHandle prepStmt;
    /**
     * Reset to false at the start of runStatement for each new execution.
     */
    protected boolean pendingClose;
	protected int rowsetSize = 1000;
    
    // set once the statement has been closed
    protected boolean closed;

    /**
     * Per column: the fixed byte size of a value, or 0 when the value carries a length prefix;
     * filled by setupColumns from TypeInfo.
     */
    private int[] columnSizes;
    /**
     * Per column: number of bytes in a value's length prefix, used by readNextToken when
     * columnSizes is 0.
     */
    private int[] columnLengthSizes;
    /**
     * Offset in buffer where readNextToken looks for the next token; callers move it to endPos + 1
     * after each row.
     */
    private int readPos;
    /**
     * Offset of the last byte of the row most recently read by readNextToken.
     */
    private int endPos;
    /**
     * Rows findRow passed before reaching its target or the end; relative subtracts it to find the
     * target inside the next rowset.
     */
    private int skipCount;

    /**
     * Set by getColumnObject: true only when the last value read was null or a blank standing for
     * a null value.
     */
    public boolean wasNull;

    /**
     * Counter shared by all instances; the main constructor takes the next value as serialId, the
     * no-arg constructor does not.
     */
    static int instanceCount;

    // index of this instance
    int serialId;

    public boolean returnGeneratedKeys;

    // result of "SELECT @@IDENTITY" after an update asking for generated keys
    private ResultSet generatedKeys;

    // SQL text of the server cursor
    private String sql;
    // table to insert into through the server cursor
    private String tableName;

    // integer value returned by getColumnObject when it returns null for an int request
    public int lastInt;

	/**
	 * Static, so every instance uses the value copied from JSQLUtil.useNativeStrings by the most
	 * recently constructed statement; it gates the ASCII fast path in getColumnObject.
	 */
	private static boolean nativeStrings;
	/**
	 * Initial size and growth step, in entries, of the per-value arrays enlarged by
	 * growRowBuffers.
	 */
	private final int ROW_BUFFER_SIZE = 4096;

    // lengths of values in the current row
    public int[] valueLengths;
    // offsets of values in the current row
    public int[] valueOffsets;
    // indicating which columns are null
    public boolean[] nullFlags;

    // used to convert bytes to character strings
	private char[] charBuffer;

    // calendar used when decoding date values
	public Calendar calendar;

    /**
     * When true, string parameters are sent without the N prefix in writeParamValue and through
     * the unicode writers in sendParams, where the string size limit doubles to 8000.
     */
    protected boolean unicodeMode;

    // statement holding the next result set when the current one is kept
    private JSQLStatement chainedStatement;
    
    // if true all update counts are read after an execute
    private boolean drainAfterExecute;

    // if true the literals true and false are translated to 1 and 0
    protected boolean translateBooleans;

    // if true queries are described with "set fmtonly on" before they run
    protected boolean preExecuteMetaData;

	// true if the query uses JSQLLOB column references
	protected boolean hasLobs;

    // metadata of the query with its JSQLLOB references
    protected ColumnArray lobMetaData;
	// metadata obtained when preExecuteMetaData is true
    protected ColumnArray preExecMetaData;

    // if true, the batch is stored as a list and each query is run individually
    // if false all SQL text is built into one batch
    protected boolean useBatchList;

    // combined SQL text of the batch if useBatchList is false
    protected StringBuffer batchSql;

    // number of queries in the combined batch if useBatchList is false
    protected int batchCount;

    // queries or parameter sets of the batch if useBatchList is true
    protected ArrayList batchList;

    // indexes of the batch queries that are selects, if useBatchList is false
    protected HashMap selectBatchIndexes;

	/**
	 * Builds a bare statement for cloneStatement, which copies the reading state it needs into it;
	 * fields not copied keep their defaults, such as drainAfterExecute false.
	 */
	public JSQLStatement() {
		super(1, false);
		prefetchMode = 0;
        serverMode = false;
	}

	/** Construct a JSQLStatement on an open Connection object
	*/
	public JSQLStatement(
		JSQLConnection connection,
		CommandChannel commandChannel,
		int type,
		int resultSetConcurrency,
		String encoding,
		boolean processEscapes,
		boolean translateBooleans,
		boolean preExecuteMetaData,
		boolean useBatchList,
		int tdsVersion)
		throws JSQLException {

		// Passes the connection's logging flag on; serialId numbers instances in construction
		// order.
		super(4096, connection.isLogging);
        serialId = instanceCount++;
		this.connection = connection;
		this.commandChannel = commandChannel;
        resultSetType = type;
		this.resultSetConcurrency = resultSetConcurrency;
		fetchSize = 100;
		wasNull = false;
		closed = false;
		this.encoding = encoding;
		this.tdsVersion = tdsVersion;
		nativeStrings = JSQLUtil.useNativeStrings;
        // The processEscapes argument decides drainAfterExecute, which makes runStatement and
        // getMoreResults read the following update counts; escapeProcessing is left at false.
        drainAfterExecute = processEscapes;
        this.translateBooleans = translateBooleans;
        this.preExecuteMetaData = preExecuteMetaData;

        this.useBatchList = useBatchList;

		// Five packets are allocated; the requests built in this class use at most four of them at
		// once.
		int n = 5;
		packets = new RequestPacket[n];
		for (int i = 0; i < n; i++)
			packets[i] = new RequestPacket();

    	selectBatchIndexes = new HashMap();
        serverMode = false;
        // scrollable or updatable result sets use a server cursor
        if (resultSetType != NONE && resultSetConcurrency != NONE
                && (resultSetType != ResultSet.TYPE_FORWARD_ONLY
                    || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
                && !(this instanceof StoredProcedureStatement)) {
            // Example: TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY turns server mode on,
            // TYPE_FORWARD_ONLY with CONCUR_READ_ONLY does not, and NONE for either keeps the
            // plain path; StoredProcedureStatement instances are excluded here.
            serverMode = true;
        }
	}

	/**
	 * Validates a 1-based index before getColumnObject reads the per-value arrays, so columnInfo
	 * must be set. In server mode one index past the described columns is accepted, so 3 columns
	 * allow indexes 1 to 4. A valid index without a current row is raised without an SQLState.
	 */
	private final void checkColumnIndex(int columnIndex) throws JSQLException {
		int ncolumns = columnInfo.columns.length;
        if (serverMode) ncolumns++;
		if (columnIndex < 1) {
			JSQLException.raise(connection,
				this,
				"Invalid column index: "
					+ columnIndex
					+ ". Minimum index is 1",
				"07009",
				false);
		}
		if (columnIndex > ncolumns) {
			JSQLException.raise(connection,
				this,
				"Invalid column index: "
					+ columnIndex
					+ ". Maximum index is:"
					+ ncolumns,
				"07009",
				false);
		}
		if ( currentRow == NO_ROW) {
            JSQLException.raise(connection,
				(ConnectionBase)this,
				"Result set has no current row", null,
					false);
		}
	}

	/** Reads the next token; for a row token the lengths, offsets and null flags of its values are recorded
	*/
    public byte readNextToken() throws JSQLException {

        // Reads from readPos without moving it; callers advance readPos to endPos + 1 after a row.
        // An exhausted buffer returns -3 and any token other than a row is returned without being
        // consumed, so findRow and countRows stop on it.
        int pos = readPos;
        if (pos >= bufferEnd) return -3;
        byte token = buffer[pos++];
        // -47 is a row token
        if (token != -47) return token;
        int colValueLen;
        int nullFlag;
        byte b;
        int shift;
        // The per-value arrays must hold at least n entries; setupColumns grows them before any
        // row is read.
        int n = columnInfo.columns.length;

        for(int i=0;i<n;i++) {
            int tdsType = columnInfo.columns[i].tdsType;

            // Values of type 98 have 11 bytes before their length that are skipped.
            if (tdsType == 98) pos += 11;
        
	        // text, ntext and image values start with a text pointer
	        if (tdsType == 35 || tdsType == 34 || tdsType == 99) {
		        // A zero first byte marks a null value with no data; the offset recorded is just
		        // past that byte and the loop moves to the next column. Otherwise 24 more bytes
		        // are skipped before the length.
		        b = buffer[pos];
		        pos++;
		        if (b==0) {
                    valueLengths[i] = 0;
                    nullFlags[i] = true;
                    valueOffsets[i] = pos;
                    continue;
                }
		        pos += 24;
	        }

            // A nonzero fixed size means the value has no length prefix; ncolBytes stays 0, so
            // only the zero-length rules below apply, and a fixed nonzero size never meets them.
            colValueLen = columnSizes[i];
            nullFlag = 1;
            int ncolBytes = 0;
            if (colValueLen == 0)
            {
                ncolBytes = columnLengthSizes[i];
    	        // A one-byte prefix gives lengths 0 to 255.
    	        if (ncolBytes == 1) {
                    colValueLen = (0xff & buffer[pos++]);

                } else {
                    // Longer prefixes are little-endian: bytes 0x10 0x01 give 0x0110 = 272.
                    // nullFlag stays 1 only when every prefix byte is 0xff.
                    shift = 0;
                    for(int j=0;j<ncolBytes;j++) {                    
                        b = buffer[pos++];
                        if (b != (byte)0xff) nullFlag = 0;
                        colValueLen |= (0xff & b) << shift;
                        shift += 8;
                    }
               }
            }
            valueLengths[i] = colValueLen;
            valueOffsets[i] = pos;
            nullFlags[i] = false;
            // Null rules: below tdsVersion 112 a zero length is null; with a two-byte prefix only
            // the all-0xff length is null and a zero length is an empty value; a four-byte prefix
            // has no zero-length null; any other prefix size treats zero length as null.
            if (tdsVersion < 112) {
                nullFlags[i] = (colValueLen == 0);
            }
            else if (ncolBytes == 2) {
                // a length of all 0xff bytes marks a null value
                if (nullFlag == 1) {
                    // valueLengths already holds 65535 here; zeroing colValueLen only keeps pos
                    // from skipping data bytes the null value does not have.
                    nullFlags[i] = true;
                    colValueLen = 0;
                }
            }
            else if (ncolBytes != 4) {
                nullFlags[i] = (colValueLen == 0);
            }
            pos += colValueLen;
        }
        // endPos is the last byte of this row, so endPos + 1 is where the next token starts.
        endPos = pos - 1;
        return -47;
    }

    /**
     * Positions on row index row, counted from 0 in the buffered rows, and leaves that row's
     * values in the per-value arrays. Moving backwards or from no position rescans from
     * bufferStart; moving forwards continues after the current row, so currentRow 2 and row 5 give
     * targetRow 2 and the loop reads rows 3, 4 and 5, returning on the third. Returns false once
     * the rows run out.
     */
    private final boolean findRow(int row) throws JSQLException {
        int targetRow;
        if (row < 0) {
            JSQLException.raise(connection,(ConnectionBase)this,"Invalid row to find:"+row, null, true);
        }
        // restart from the beginning of the rowset
        if (currentRow == NO_ROW || row <= currentRow) {
            targetRow = row;
            readPos = bufferStart;
        }
        // skip ahead from where we are
        else {
            targetRow = row - currentRow - 1;
        }
        skipCount = 0;
        byte token;
       
        while (true) {
            token = readNextToken();
            if (token != -47) {
                break;
            }
            // readPos passes the row before the test, so after a hit readPos already points past
            // the found row, which the forward-skip arithmetic above expects on the next call.
            readPos = endPos + 1;
            if (skipCount >= targetRow) return true;
            skipCount++;
        }
        // Reading stopped at token -86 rather than an exhausted buffer: the result set is moved to
        // its last row, which moves bufferStart past the rows, and the same token is then sent as
        // an EndOfResultSet request.
        if (token == -86) {
            moveToLastRow();
	        packets[0].writeToken((byte) -86);
	        sendPackets(connection, packets, 1, "EndOfResultSet", true);
        }
        return false;
    }

    /**
     * Server mode answers with the cursor's row count from the last open or fetch. Otherwise the
     * count is cached in totalRows, which setupColumns resets to -1 for each rowset, and computed
     * by walking every row from bufferStart.
     */
    public final int countRows() throws JSQLException {
        if (serverMode) return totalRows;
        if (totalRows >= 0) return totalRows;
        int oldReadPos = readPos;
        int oldEndPos = endPos;
        readPos = bufferStart;
        int row = 0;
        byte token;
        int[] savedValueLengths = valueLengths;
        boolean[] savedNullFlags = nullFlags;
        int[] savedValueOffsets = valueOffsets;
        
        while (true) {
            token = readNextToken();
            if (token != -47) {
                break;
            }
            readPos = endPos + 1;
            row++;
        }
        valueLengths = savedValueLengths;
        nullFlags = savedNullFlags;
        valueOffsets = savedValueOffsets;
        // readPos and endPos are put back so stepping forward from the current row still works
        // after counting.
        readPos = oldReadPos;
        endPos = oldEndPos;
        totalRows = row;
        return totalRows;
    }

	/** Get a column by column index from the current row.
	When the index is out of range, the SQLState "07009" is used.
	A jdbctype of Types.NULL asks for the type deduced from the column.
	*/
	final public Object getColumnObject(int icol, int jdbctype)
		throws JSQLException {

		// wasNull is cleared first so it only describes the value read by this call.
		wasNull = false;
        // reset so that it does not keep the last int value read
        lastInt = 0;

		// The index is checked while still 1-based; a missing current row is reported here too.
		checkColumnIndex(icol);
        icol--;// columns are 1 based on user side and 0 based internally

        if (nullFlags[icol]) {
			wasNull = true;
			return null;
		}
		int valueLength = valueLengths[icol];
        int pos = valueOffsets[icol];
		// Conversion switches on dbType, which mergeColumnTypes can change to a LOB type, while
		// readNextToken lays out values by tdsType; a merged type 167 column therefore keeps its
		// layout but is decoded as a LOB.
		int tdsType = columnInfo.columns[icol].dbType;
		// Set by mergeColumnTypes: the value bytes start with a text pointer, so LOB results copy
		// 33 bytes and read the data through a lob stream.
		boolean override = columnInfo.columns[icol].lobOverride;
		
		boolean deducedJdbcType = false;
		// Types.NULL asks for the column's default JDBC type; deducedJdbcType then disables the
		// lastInt shortcuts below, so integer columns come back as objects.
		if (jdbctype == Types.NULL) {
			int nullability = columnInfo.columns[icol].nullability;
			jdbctype = TypeInfo.jdbcTypeFor(connection, tdsType, nullability);
			deducedJdbcType = true;
		}

		// character, text and variant columns
		if (tdsType == 175
			|| tdsType == 167
			|| tdsType == 35
            || tdsType == 239
            || tdsType == 99
            || tdsType == 231
            || tdsType == 98) {
			
			// before TDS 7.0 a single blank stands for a null varchar
			if (tdsVersion < 112 && tdsType == 167 && valueLength == 1 && buffer[pos] == ' ') {
				wasNull = true;
				return null;
			}
			
			// fast path for plain ASCII strings
			if (jdbctype == Types.CHAR
                    && (tdsType == 175 
                            || tdsType == 167 
                            || tdsType == 98 
                            || tdsType == 35) 
                    && encoding == null
                    && nativeStrings) {
				// charBuffer is shared and only grows. Bytes 'a' 'b' become "ab"; the first byte
				// of 0x80 or above abandons the fast path, and the value is decoded again by the
				// general code below.
				if (charBuffer == null || valueLength > charBuffer.length) {
					charBuffer = new char[valueLength];
				}
				int bufferPos = pos;
				boolean ascii = true;
				for (int i = 0; i < valueLength; i++) {
					int ch = buffer[bufferPos++] & 0xff;
					if (ch >= 0x80) {
						ascii = false;
						break;
					}
					charBuffer[i] = (char) ch;
				}
				if (ascii) {
                    String s = new String(charBuffer, 0, valueLength);
					return s;
				}
			}
            
			// Raw bytes of a character column are copied unchanged.
			if (jdbctype == Types.BINARY) {
				byte buf[] = new byte[valueLength];
				System.arraycopy(buffer, pos, buf, 0, valueLength);
				return buf;
			}

			if (jdbctype == Types.LONGVARBINARY || jdbctype == Types.LONGVARCHAR) {
				// The last constructor argument is 0 for the binary stream and 1 for the character
				// stream.
				if (override) {
					// copy the text pointer
					byte textptr[] = new byte[33];
					System.arraycopy(buffer, pos, textptr, 0, 33);
	                if (jdbctype == Types.LONGVARBINARY) return new BinaryLobStream(connection, this, textptr, icol, 0);
	                return new CharLobStream(connection, this, textptr, icol, 1);
				}
				// LONGVARBINARY without a text pointer streams the bytes in place in the buffer;
				// LONGVARCHAR continues to string decoding and is returned as a String.
				if (jdbctype == Types.LONGVARBINARY) {
				    return new ByteArrayInputStream(buffer, pos, valueLength);
				}
            }

            if (jdbctype == Types.CLOB) {
                // Without a text pointer the bytes are turned into text with the platform default
                // charset, not with the encoding field.
                if (! override) {
                    byte[] b2 = new byte[valueLength];
			        System.arraycopy( buffer, pos, b2, 0, valueLength);
                    return new ClobImpl(connection, new String(b2));
                }
                // With a text pointer the stream argument is 0 for type 35 and 1 for type 99;
                // other types fall through to string decoding.
                if (tdsType == 35) {
                    // copy the text pointer
                    byte textptr[] = new byte[33];
                    System.arraycopy(buffer, pos, textptr, 0, 33);                
                    CharLobStream stream = new CharLobStream(connection, this, textptr, icol, 0);
                    JSQLClob clob = new JSQLClob(stream);
                    return clob;
                }
                if (tdsType == 99) {
                    byte textptr[] = new byte[33];
                    System.arraycopy(buffer, pos, textptr, 0, 33);                
                    CharLobStream stream = new CharLobStream(connection, this, textptr, icol, 1);
                    JSQLClob clob = new JSQLClob(stream);
                    return clob;
                }
            }
            
            // Only a first character '1' gives true; an empty value or any other character gives
            // false.
            if (jdbctype == Types.BIT) {
                if (valueLength == 0) {
                    return new Boolean(false);
                }
                if (buffer[pos] == '1') {
                    return new Boolean(true);
                }
                return new Boolean(false);
            }
                        
			if (jdbctype == Types.TIMESTAMP) {
				byte b2[] = new byte[valueLength];
				System.arraycopy( buffer, pos, b2, 0, valueLength);
                // Example: "12:30:00" becomes "12:30:00.0". It has no '-', so it becomes
                // "1970-01-01 12:30:00.0", the form Timestamp.valueOf needs. A date alone gets
                // " 00:00:00", and ".0" is added only when there is no fraction.
                String timestampAsString = new String(b2).trim();
				if (timestampAsString.indexOf(':') < 0 && timestampAsString.indexOf('-') >= 0) {
					timestampAsString = timestampAsString + " 00:00:00";
				}
				if (timestampAsString.indexOf('.') < 0) {
					timestampAsString = timestampAsString + ".0";
				}
				// a time without a date
				if (timestampAsString.indexOf('-') < 0) {
					timestampAsString = "1970-01-01 "+timestampAsString.trim();
				}
				// A text Timestamp.valueOf rejects is raised with the parser's message.
				try {
					return (Timestamp.valueOf( timestampAsString));
				} catch (IllegalArgumentException e) {
					JSQLException.raise(connection,(ConnectionBase)this,e.toString(), null, false);
				}
			}

			String s = null;

			// Single-byte types are decoded with encoding or the platform default; types 239, 231
			// and 99 hold 16-bit characters unless their bytes are a text pointer.
			if (tdsType != 239 && tdsType != 231 && tdsType != 99) {
				if (encoding == null) {
                    s = new String(buffer, pos, valueLength);
                }
				else {
	    			try {
		    			s = new String(buffer, pos, valueLength,  encoding);
			    	} catch (UnsupportedEncodingException e) {
				    	JSQLException.raise(connection,(ConnectionBase)this,encoding+" "+e.toString(), null, false);
				    }
				}
            }
		    else if (! override) {
                // 16 bit little endian characters
                int nchars = valueLength / 2;
                if (charBuffer == null || nchars > charBuffer.length) {
                    charBuffer = new char[nchars];
                }
                int bufferPos = pos;
                // Bytes 0x41 0x00 give 'A'; an odd trailing byte is dropped because nchars is
                // valueLength / 2.
                for(int i=0;i<nchars;i++) {
                    byte lb = buffer[bufferPos++];
                    byte hb = buffer[bufferPos++];
                    charBuffer[i] = (char)( ((hb & 0xff) << 8) + (lb & 0xff));                   
                }
                s = new String(charBuffer, 0, nchars);
            }
            else {
                // With a text pointer the 33 pointer bytes feed a character lob stream and the
                // entire LOB is read into s through the clob.
                byte textptr[] = new byte[33];
                System.arraycopy(buffer, pos, textptr, 0, 33);
	            CharLobStream stream = new CharLobStream(connection, this, textptr, icol, 1);
                JSQLClob clob = new JSQLClob(stream); 
        		try {
                    // position is 1 based
                    s = clob.getSubString( 1L, (int) clob.length() );
                }
                catch (SQLException e) {
        			throw new JSQLException(this,e.getMessage(), null, 0, false);
                }
            }
            
			 // Character requests return the decoded string without trimming.
			 if (jdbctype == Types.CHAR || jdbctype == Types.LONGVARCHAR) {
				 return s;
			 }
			 if (jdbctype == Types.VARCHAR) {
				 return s;
			 }
  
			try {
				// Numeric requests parse the trimmed text; text that does not parse is raised
				// below.
				if (jdbctype == Types.DECIMAL || jdbctype == Types.NUMERIC) {
					return new java.math.BigDecimal(s.trim());
				}
				if (jdbctype == Types.FLOAT) {
					return new Float(s.trim());
				}
				if (jdbctype == Types.DOUBLE) {
					return new Double(s.trim());
				}

				// Integer requests drop everything from the first point: "12.7" gives 12 and
				// "-3.9" gives -3, so values are truncated toward zero, not rounded.
				int dotOffet = s.indexOf('.');
				if (dotOffet >= 0) {
					s = s.substring(0, dotOffet);
				}

				if (jdbctype == Types.INTEGER) {
					return new Integer(s.trim());
				}
				// TINYINT is returned as a Short, like SMALLINT.
				if ( jdbctype == Types.SMALLINT || jdbctype == Types.TINYINT) {
					return new Short(s.trim());
				}
				if (jdbctype == Types.BIGINT) {
					return new Long(s.trim());
				}
			} catch (NumberFormatException e) {
				// A parse failure is raised; requests no branch above handles leave this block,
				// and as the later blocks do not match these types they end at the conversion
				// error.
				JSQLException.raise(connection,(ConnectionBase)this,e.toString(), null, false);
			}
		}

		// Type 104 holds one byte: BIT maps zero to false and anything else to true, other
		// requests convert the byte, 0 to 255, through convertIntValue.
		if (tdsType == 104) {
			if (jdbctype == Types.BIT) {
				if (buffer[pos] == 0) {
					return new Boolean(false);
				}
				return new Boolean(true);
			}
			int b0 = (buffer[pos++] & 0xff);
			int b1 = 0;
			int b2 = 0;
			int b3 = 0;

            Object result = convertIntValue(new Integer(b0|b1|b2|b3), jdbctype, 1, b0, b1, b2, b3);
			if (result != null) return result;
		}

		// Type 38 is a little-endian integer of 1, 2, 4 or 8 bytes. One byte is read unsigned, and
		// for 4 bytes the high byte shifted by 24 carries the sign; for 2 bytes the high byte
		// keeps its sign, so 0xFF 0xFF gives -1 and 0x34 0x12 gives 4660.
		if (tdsType == 38) {
			long b0 = 0;
			long b1 = 0;
			long b2 = 0;
			long b3 = 0;
			long b4 = 0;
			long b5 = 0;
			long b6 = 0;
			long b7 = 0;

			int i0 = 0;
			int i1 = 0;
			int i2 = 0;
			int i3 = 0;
			if (valueLength == 8) {
				b0 = buffer[pos++] & 0xffL;
				b1 = (buffer[pos++] & 0xffL) << 8;
				b2 = (buffer[pos++] & 0xffL) << 16;
				b3 = (buffer[pos++] & 0xffL) << 24;
				b4 = (buffer[pos++] & 0xffL) << 32;
				b5 = (buffer[pos++] & 0xffL) << 40;
				b6 = (buffer[pos++] & 0xffL) << 48;
				b7 = (buffer[pos++] & 0xffL) << 56;
			} else {
				i0 = (buffer[pos++] & 0xff);
				if (valueLength == 2) {
					// a 2 byte value is signed
					i1 = buffer[pos++] << 8;
				} else if (valueLength == 4) {
					i1 = (buffer[pos++] & 0xff) << 8;
					i2 = (buffer[pos++] & 0xff) << 16;
					i3 = (buffer[pos++] &0xff) << 24;
				}
			}

			// An explicit int-sized request returns null and leaves the value in lastInt, so
			// callers must read lastInt when null comes back with wasNull false; an 8-byte value
			// keeps only its low 32 bits.
			if (!deducedJdbcType && (jdbctype == Types.INTEGER || jdbctype == Types.SMALLINT || jdbctype == Types.TINYINT)) {
				// the value is handed back through lastInt
				if (valueLength == 8) {
					lastInt = (int) (b3|b2|b1|b0);
				} else {
					lastInt = i0|i1|i2|i3;
				}
				return null;
			}

			// For 1, 2 or 4 byte values the int is widened with its sign, so -1 stays -1.
			if (!deducedJdbcType && jdbctype == Types.BIGINT) {
				long x;
				if (valueLength == 8) {
					x = b0|b1|b2|b3|b4|b5|b6|b7;
				} else {
					x = i0|i1|i2|i3;
				}

				return new Long(x);
			}

			// Other requests go through convertIntValue or, for 8 bytes, convertLongValue; a null
			// from them falls through to the conversion error.
			Object result = null;
			if (valueLength != 8) {
				Integer n = new Integer(i0|i1|i2|i3);
				result = convertIntValue(n, jdbctype, valueLength, i0, i1, i2, i3);
			} else {
				Long val = new Long(b0|b1|b2|b3|b4|b5|b6|b7);
				result = convertLongValue(val, jdbctype);
            }

			if (result != null) return result;
		}

 		// Type 11 is two little-endian bytes read as a signed short: 0xFE 0xFF gives -2.
 		if (tdsType == 11) {
       		int i0 = (buffer[pos++] & 0xff);
       		int i1 = (buffer[pos++] & 0xff) << 8;
       		int i2 = 0;
       		int i3 = 0;

       		if (!deducedJdbcType && (jdbctype == Types.INTEGER || jdbctype == Types.SMALLINT || jdbctype == Types.TINYINT)) {
           		lastInt = (short)(  i1|i0);
           		return null;
       		}

       		Short shortwrap = new Short((short)(i0|i1));
			Object result = convertIntValue(new Integer( shortwrap.intValue()), jdbctype, 2, i0, i1, i2, i3);
			if (result != null) return result;
		}
		
		// Type 10 is one unsigned byte, 0 to 255.
		if (tdsType == 10) {
       		int i0 = (buffer[pos++] & 0xff);
       		int i1 = 0;
       		int i2 = 0;
       		int i3 = 0;
       		if (!deducedJdbcType && (jdbctype == Types.INTEGER || jdbctype == Types.SMALLINT || jdbctype == Types.TINYINT)) {
           		lastInt = i1|i0;
           		return null;
       		}

       		Short shortwrap = new Short((short)(i0|i1));
			Object result = convertIntValue(new Integer( shortwrap.intValue()), jdbctype, 1, i0, i1, i2, i3);
			if (result != null) return result;
		}

        // Types 106 and 108, and any value isDecimalType accepts for its length, go through
        // decodeNumeric with the column precision; the others, 110 and 14, go through decodeMoney.
        if (tdsType == 106
            || tdsType == 108
            || JSQLUtil.isDecimalType(tdsType,valueLength)
            || tdsType == 110
            || tdsType == 14) {

			Object result = null;

            BigDecimal bd;
			if (tdsType != 106 && tdsType != 108
            && !JSQLUtil.isDecimalType(tdsType,valueLength)) {
				bd = JSQLUtil.decodeMoney(connection, buffer, pos, valueLength);
			} 
			else {
				bd = JSQLUtil.decodeNumeric(
					buffer,
					pos,
					valueLength,
					columnInfo.columns[icol].precision);
			}

			if (jdbctype == Types.NUMERIC || jdbctype == Types.DECIMAL) {
				return bd;
			}
			if (jdbctype == Types.CHAR) {
				return bd.toString();
			}
			if (jdbctype == Types.DOUBLE) {
				return new Double(bd.toString());
			}
			if (jdbctype == Types.FLOAT) {
				return new Float(bd.toString());
			}
			// If the decimal text has a fraction, the part before the point is used, so "12.50"
			// gives 12; a text without a point that still does not parse gives 0.
			if (jdbctype == Types.BIGINT) {
				try {
					return new Long(bd.toString());
				} catch (java.lang.NumberFormatException e) {
					// go for the integral part
					String s = bd.toString();
					int intSeparatorPos = s.indexOf('.');
					if (intSeparatorPos >= 0) {
						s = s.substring(0, intSeparatorPos);
						return new Long(s);
					}
					return new Long(0);
				}
			}

			// Other requests use the int part of the value, truncated toward zero and cut to 32
			// bits; the byte masks keep each byte in place because convertIntValue shifts them
			// back down.
			Integer intwrap = new Integer(bd.intValue());
			int n = intwrap;
			result = convertIntValue(intwrap, jdbctype, 4, (n & 0xff), (n & 0xff00), (n & 0xff0000), (n & 0xff000000));

			if (result != null) return result;
		}

		// Type 109 values are decoded as doubles; BIGINT and int requests truncate toward zero.
		if (tdsType == 109) {
            Double dwrapper = JSQLUtil.decodeDouble(connection, buffer, pos, valueLength);

			switch (jdbctype) {
				case Types.BIGINT:
					return new Long(dwrapper.longValue());
				case Types.CHAR:
					return dwrapper.toString();
				case Types.NUMERIC:
				case Types.DECIMAL:
					return new BigDecimal(dwrapper.toString());
				case Types.FLOAT:
					return new Float(dwrapper.floatValue());
				case Types.DOUBLE:
					return dwrapper;
				default: {
					Integer intwrap = new Integer(dwrapper.intValue());
					int n = intwrap;
					Object result =
						convertIntValue(intwrap, jdbctype, 4, (n & 0xff), (n & 0xff00), (n & 0xff0000), (n & 0xff000000));
					if (result != null) return result;
					break;
				}
			}
		}

		// Type 16 values are decoded as floats; CHAR turns "0.0" into "0" and leaves other texts
		// as Float.toString writes them.
		if (tdsType == 16) {
			Float fwrapper = JSQLUtil.decodeFloat(connection, buffer, pos, valueLength);

			switch (jdbctype) {
				case Types.CHAR :
					{
						String s = fwrapper.toString(); 
						if (s.equals("0.0")) return "0";
						return s;
					}
				case Types.NUMERIC :
				case Types.DECIMAL :
					return (new java.math.BigDecimal(fwrapper.toString()));
				case Types.FLOAT :
					return fwrapper;
				case Types.DOUBLE :
					return new Double(fwrapper.doubleValue());
				default : {
					Integer intwrap = new Integer(fwrapper.intValue());
					int n = intwrap;
					Object result =
						convertIntValue(intwrap, jdbctype, 4, (n & 0xff), (n & 0xff00), (n & 0xff0000), (n & 0xff000000));
					if (result != null) return result;
					switch (jdbctype) {
						case Types.FLOAT:
							return JSQLUtil.decodeFloat(connection, buffer, pos, valueLength);
						default:
							break;
					}
					break;
				}
			}
		}

        // Types 111 and 12 are decoded with the statement's calendar; DATE and TIME are built from
        // the same millisecond value, and other requests reach the conversion error.
        if (tdsType == 111 || tdsType == 12) {
          Timestamp ts = JSQLUtil.decodeTimestamp(connection, buffer, pos, valueLength, calendar);
          switch (jdbctype) {
            case Types.CHAR:
                return  ts.toString();
            case Types.DATE:
                return new Date(ts.getTime());
            case Types.TIME:
                return new Time(ts.getTime());
            case Types.TIMESTAMP:
                return ts;
            default:
                break;
          }
        }

        // image, binary, uniqueidentifier and varbinary columns
        if (tdsType == 34
            || tdsType == 173
            || tdsType == 36
            || tdsType == 165) {
            // LOB requests get a lob stream when the bytes are a text pointer, otherwise a stream
            // over the value bytes in the shared buffer.
            if (jdbctype == Types.LONGVARBINARY || jdbctype == Types.LONGVARCHAR) {
                if (override) {
                    // copy the text pointer
                    byte textptr[] = new byte[33];
                    System.arraycopy(buffer, pos, textptr, 0, 33);
                    if (jdbctype == Types.LONGVARBINARY) return new BinaryLobStream(connection, this, textptr, icol, 0);
                    return new CharLobStream(connection, this, textptr, icol, 1);
                }
                return new ByteArrayInputStream(buffer, pos, valueLength);
            }

            if (jdbctype == Types.BLOB) {
                if (override) {
                    byte textptr[] = new byte[33];
                    System.arraycopy(buffer, pos, textptr, 0, 33);                                
                    BinaryLobStream lobStream = new BinaryLobStream(connection, this, textptr, icol, 0);
                    JSQLBlob blob = new JSQLBlob(lobStream);
                    return blob;
                }
                byte[] b2 = new byte[valueLength];
                System.arraycopy(buffer, pos, b2, 0, valueLength);
                return new BlobImpl(connection, b2);
            }

            // BINARY with a text pointer reads the LOB into an array sized from lobLength with one
            // read call.
            if (jdbctype == Types.BINARY && override) {
                // read the whole value through the text pointer
                byte textptr[] = new byte[33];
                System.arraycopy(buffer, pos, textptr, 0, 33);
                BinaryLobStream lobStream = new BinaryLobStream(connection, this, textptr, icol, 0);
                byte[] lobBuffer = new byte[(int)lobStream.lobLength];

                try {
                    lobStream.read(lobBuffer);
                    return lobBuffer;
                }
                catch (IOException e) {
    	            throw new JSQLException(this,e.getMessage(), null, 0, false);
                }
            }

			byte b2[] = new byte[valueLength];
			System.arraycopy(buffer, pos, b2, 0, valueLength);

			switch (jdbctype) {
				case Types.LONGVARBINARY :
				case Types.VARBINARY :
				case Types.BINARY :
					{
						return b2;
					}
				// Bytes become two hex digits each from SqlEscaper.HEX_DIGITS. Type 36 is printed
				// in 8-4-4-4-12 form: the first four bytes, the next two and the next two each
				// reversed, the last eight in order, so bytes 00 01 02 03 04 05 06 07 08 09 start
				// 03020100-0504-0706-0809-.
				case Types.CHAR :
					{
                        // hexadecimal text
                        StringBuffer sb = new StringBuffer();
                        if (tdsType == 36) {
                            // uniqueidentifier layout
                            for(int i = 0;i<4;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 3-i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 3-i] & 0x0f)]);
                            }
                            sb.append('-');

                            for(int i = 0;i<2;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 5-i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 5-i] & 0x0f)]);
                            }
                            sb.append('-');

                            for(int i = 0;i<2;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 7-i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[7-i] & 0x0f)]);
                            }
                            sb.append('-');

                            for(int i = 0;i<2;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[ 8+i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[8+i] & 0x0f)]);
                            }
                            sb.append('-');
                            for(int i = 0;i<6;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[10+i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[10+i] & 0x0f)]);
                            }
                        }
                        else {
                            for(int i=0;i<valueLength;i++) {
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[i] & 0xf0) >> 4]);
                                sb.append(  SqlEscaper.HEX_DIGITS[(b2[i] & 0x0f)]);
                            }
                        }
						return new String(sb);
					}
				default:
					break;
			}
		}

		// Every combination not returned above ends here with both type numbers in the message.
		String msg =
			"Cannot convert database data type:"
				+ tdsType
				+ " to requested JDBC type:"
				+ TypeInfo.jdbcTypeName(jdbctype);
		JSQLException.raise(connection,(ConnectionBase)this,msg, null, true);
		return null;
	}

	final public ParamDescriptor bindParameter(int index, int type)
		throws JSQLException {

		// A null parameter array means close has run.
		if (parameters == null) {
		    JSQLException.raise(connection,(ConnectionBase)this,"The statement is closed", null, false);
		}
		index--;
		// index is now 0-based, so 1 to parameters.length is valid; the message shows the user's
		// 1-based value.
		if (index < 0 || index >= parameters.length) {
		    JSQLException.raise(connection,this,"Invalid parameter index:"+(index + 1)+" Valid range is 1 to "+parameters.length, "07009", false);
		}
		ParamDescriptor param = parameters[index];
		// Binding a type clears isNull; the value itself is set by the caller on the returned
		// descriptor.
		param.type = type;
		param.isNull = false;
		return param;
	}

	// values of a row to insert or update through a server cursor
	final public ParamDescriptor getInputParam(int num, int type)
		throws JSQLException {

		ParamDescriptor param;
		// num is 1-based; rowValues gets one descriptor per result column on first use and keeps
		// them until runStatement or close clears it.
		num--;
		if (num < 0) {
			JSQLException.raise(connection,this,"Invalid index:"+(num+1), "07009", false);
		}
		if (rowValues == null) {
			int n = columnInfo.columns.length;
			rowValues = new ParamDescriptor[n];
			for (int i = 0; i < n; i++) {
				rowValues[i] = new ParamDescriptor();
			}
		}
		param = rowValues[num];
		param.type = type;
		return param;
	}

	/*
		Returns the int value in the type asked for by jdbctype,
		or null if that type is not handled here.
		n is the number of bytes of the value, n0 to n3 its bytes.
		*/
	private final Object convertIntValue(Integer x, int jdbctype, int n, int n0, int n1, int n2, int n3) {

		Object result = null;
		switch (jdbctype) {
			// Only values above zero give true, so -1 maps to false.
			case Types.BIT :
				result = new Boolean(x.intValue() > 0);
				break;
			case Types.TINYINT :
			case Types.SMALLINT :
				// Narrowing keeps the low 16 bits: 70000 becomes 4464.
				result = new Short((short) x.intValue());
				break;
			case Types.BIGINT :
				result = (new Long(x.intValue()));
				break;
			// Builds n bytes from the masked, unshifted parts: for n 2 with parts 0x34 and 0x1200
			// the array is {0x34, 0x12}; the write past its end throws and the shorter array is
			// returned.
			case Types.BINARY : {
				byte[] bytes = new byte[n];
				try {
					bytes[0] = (byte) n0;
					bytes[1] = (byte) (n1 >> 8);
					bytes[2] = (byte) (n2 >> 16);
					bytes[3] = (byte) (n3 >> 24);
					result = bytes;
				} catch (ArrayIndexOutOfBoundsException e) {
					result = bytes;
				}
				break;
			}
			case Types.CHAR :
				result = x.toString();
				break;
			case Types.NUMERIC :
			case Types.DECIMAL :
				result = (new BigDecimal(x.toString()));
				break;
			case Types.INTEGER :
				result = x;
				break;
			case Types.FLOAT :
				result = (new Float(x.intValue()));
				break;
			case Types.DOUBLE :
				result = (new Double(x.intValue()));
				break;
			default :
				break;
		}

		return result;
	}

	private final Object convertLongValue(Long x, int jdbcType) {

		Object result = null;
		
		switch (jdbcType) {
			case Types.BIT :
				// BIT and the short types look only at the low 32 or 16 bits, so 0x100000000 maps
				// to false and 65537 to the Short 1.
				result = new Boolean(x.intValue() > 0);
				break;
			case Types.TINYINT :
			case Types.SMALLINT :
				result = new Short((short) x.intValue());
				break;
			case Types.BIGINT :
				result = x;
				break;
			case Types.CHAR :
				result = x.toString();
				break;
			case Types.NUMERIC :
			case Types.DECIMAL :
				result = (new BigDecimal(x.toString()));
				break;
			case Types.INTEGER :
				result = (new Integer(x.intValue()));
				break;
			case Types.FLOAT :
				// FLOAT and DOUBLE convert from the full long value.
				result = new Float(x.longValue());
				break;
			case Types.DOUBLE :
				result = (new Double(x.longValue()));
				break;
			default :
				break;
		}

		return result;
	}

	// JDBC scroll methods

	/** Moves the cursor to the front of this ResultSet object, just before the first row.
	*/
	public final void beforeFirst() throws JSQLException {
		// In server mode the cursor gets a FETCH_FIRST and then a one-row FETCH_PREV fetch;
		// locally the statement becomes unpositioned, so a following relative(1) goes to row 0.
		if (serverMode) {
            fetchCursor(FETCH_FIRST, 0,0);
            fetchCursor(FETCH_PREV, 0,1);
		}
        currentRow = NO_ROW;
		rowState = UNSET;
	}

	/**
	 * rowState AFTER_LAST makes relative refuse forward moves and count negative moves from the
	 * end.
	 */
	public final void afterLast() throws JSQLException {
		if (serverMode) {
            fetchCursor(FETCH_LAST, 0,0);
            fetchCursor(FETCH_NEXT, 0,1);
		}
		currentRow = NO_ROW;
		rowState = AFTER_LAST;
	}

	/** Retrieves the current row number. The first row is number 1, the second number 2, and so on.
	*/
	public final int getRow() throws JSQLException {
		// Without a cursor the row number is currentRow + 1 inside the single rowset, or 0 when
		// unpositioned or rowState is negative.
		if (!serverMode) {
          if (currentRow == NO_ROW
                || rowState < 0)
                return 0;
			return currentRow + 1;
		}

		if (countRows() == 0) {
			return 0;
		}
		if (currentRow == NO_ROW) {
			return 0;
		}
		if (rowState < 0) {
			return 0;
		}
		// rowState is the 0-based cursor position of the first buffered row, so rowState 10 and
		// currentRow 2 give row 13.
		return rowState + currentRow + 1;
	}

	/**
		* Moves the cursor to the given row number in this ResultSet object.
		*/
	public final boolean absolute(int n) throws JSQLException {

		// Zero is raised; negative positions count from the end: with 10 rows, -1 gives 10, -10
		// gives 1 and -11 gives 0, which fails.
		if (n == 0) {
		    JSQLException.raise(connection,(ConnectionBase)this,"Invalid absolute position", null, false);
		}
		if (!serverMode) {
			if (n < 0) {
				int nRows = countRows();
				n = nRows + n + 1;
			}
			if (n > 0) {
				// findRow takes a 0-based index, so row n is index n - 1.
				if (findRow(n - 1)) {
					rowState = 0;
					currentRow = n - 1;
					return true;
				}
			}
		}
        else {
			// The cursor fetches fetchSize rows starting at row n, so the target is the first
			// buffered row.
			fetchCursorRows(FETCH_ABSOLUTE, n, fetchSize);
			if (findRow(0)) {
				currentRow = 0;
				return true;
			}
        }
        currentRow = NO_ROW;
		// On failure a positive n leaves the position after the last row, otherwise before the
		// first.
		if (n > 0) rowState = AFTER_LAST;
        else rowState = NO_ROW;
		return false;
	}

	public final boolean first() throws JSQLException {
		if (!serverMode) return absolute(1);
		// Only one row is fetched for the cursor case.
		fetchCursorRows(FETCH_FIRST, 0, 1);
		if (findRow(0)) {
			currentRow = 0;
			return true;
		}
		currentRow = NO_ROW;
    	rowState = AFTER_LAST;
        return false;
    }

	/**
		* Moves the cursor the given number of rows relative to the current position.
		*/
	public final boolean relative(int n) throws JSQLException {
		// Without a cursor all movement happens inside the buffered rowset.
		if (!serverMode) {
			int newRow = -1;

			if (currentRow == NO_ROW) {
				// From no position: the result set's rows are reset, forward moves after the end
				// are refused, and n is mapped to an index; with 10 rows, n 1 gives 0 and n -1
				// gives 9, while n 0 leaves -1 and fails.
				if (resultSet != null) ((JSQLResultSet)resultSet).resetRows();
				if (rowState == AFTER_LAST && n >= 0) return false; 
                if (n > 0) newRow = n - 1;
				if (n < 0) {
					newRow = countRows() + n;
				}
			} else {
				newRow = currentRow + n;
			}
			if (newRow >= 0 && findRow(newRow)) {
				rowState = 0;
				currentRow = newRow;
				return true;
			}
			if (n >= 0) {
				rowState = AFTER_LAST;
			} else {
				rowState = NO_ROW;
			}
			currentRow = NO_ROW;
			return false;
		}
		else {
            // Pending update values are cleared because the row changes; a target inside the
            // current rowset is used without a fetch.
            resetRowValues();
            skipCount = 0;
            if (rowState >= 0) {
                int targetRow = currentRow + n;
                // the row may be in the current rowset
                if (targetRow >= 0 && findRow(targetRow)) {
                    currentRow = targetRow;
                    return true;
                }
            }
			// the row is outside the current rowset
			int newRow = -1;
            
			// Small forward step beyond the rowset: unless the current row is already the cursor's
			// last, the next rowset is fetched and the rows findRow passed are subtracted. With
			// currentRow 99 as the last of 100 buffered rows, more rows in the cursor and n 3,
			// findRow passes none, skipCount is 0, and newRow 2 is the third row of the next
			// rowset.
			if ( n >= 0 && n < fetchSize) {
				boolean haveRow = false;
				int nrows = countRows();
				if (nrows >= 0) {
					if (rowState >= 0 && currentRow >= 0 && rowState + currentRow + 1 >= nrows) {
						haveRow = true;
					}
				}
				if (!haveRow) {
					fetchCursorRows(FETCH_NEXT, 0, fetchSize);
					newRow = n - skipCount - 1;
				}
			} else {
				// Otherwise the 1-based cursor row is computed and fetched: rowState 200,
				// currentRow 5 and n -10 give 196; from before the start n is used as is, and from
				// after the end countRows() + n + 1.
				int absoluteRow = -1;
				if (rowState >= 0) {
					absoluteRow = rowState + currentRow + n + 1;
				} else {
					if (rowState == NO_ROW && n > 0) {
						absoluteRow = n;
					}
					if (rowState == AFTER_LAST && n < 0) {
						absoluteRow = countRows() + n + 1;
					}
				}
				if (absoluteRow > 0) {
					fetchCursorRows(FETCH_ABSOLUTE, absoluteRow, fetchSize);
					newRow = 0;
				}
			}
			if (newRow >= 0 && findRow(newRow)) {
				currentRow = newRow;
				return true;
			}
			// Failure leaves the statement unpositioned, after the end for forward moves and
			// before the start for backward ones.
			currentRow = NO_ROW;

			if (n >= 0) {
				rowState = AFTER_LAST;
			} else {
				rowState = NO_ROW;
			}
			return false;
		}
	}

	/** Reads the column descriptions of the result set into columnInfo
	*/	
	protected final void readColumnMetaData()
		throws JSQLException {
        // The tokens asked for depend on tdsVersion. The reply must be a MetaDataResult; its
        // columns replace columnInfo, so setupColumns has to run afterwards, as fetchNextRowset
        // does.
        int pn = 0;
		if (tdsVersion >= 112)
		{
	        packets[pn++].writeToken((byte) -127);
		}
		else {
			packets[pn++].writeToken((byte) -95);
	        packets[pn++].writeToken((byte) -96);
        }
		ColumnDescriptor tmpDesc = sendPackets(connection, packets, pn, "GetColumnNames", false);

		if (! (tmpDesc instanceof MetaDataResult )) {
			JSQLException.raise(connection,(ConnectionBase)this,"Cannot process column descriptions for result set", null, true);
		}

		// save meta data for use by getColumnCount etc
		columnInfo = ((MetaDataResult) tmpDesc).columnInfo;
	}

    protected final void fetchNextRowset() throws JSQLException {
        RequestPacket packet;
        int pn = 0;
        // Warnings from the previous rowset are dropped before the request.
        clearWarnings();
            
        packets[pn++].writeToken((byte) -47, false);
	    packets[pn++].writeToken((byte) -3);
	    packets[pn++].writeToken((byte) -2);
	    packet = packets[pn++];
	    // expectsResult is set on the last packet only for the duration of this exchange.
	    packet.writeToken((byte) -1);
	    packet.expectsResult = true;
	    sendPackets(connection, packets, pn, "buildNextRowset", false);
	    packet.expectsResult = false;
	    // The first packet's response flag tells setupColumns whether a new rowset began.
	    setupColumns(packets[0].response);
    }

    /**
     * Replaces the per-value arrays with fresh arrays of n entries, dropping their old contents.
     */
    protected final void allocateRowBuffers(int n) {
        valueLengths = new int[n];
        valueOffsets = new int[n];
        nullFlags = new boolean[n];
    }

	private final void setupColumns(boolean isNewRowset)
		throws JSQLException {
        // Arrays are only replaced when too small, so a wider earlier result keeps its larger
        // arrays.
        int n = columnInfo.columns.length;
        if (valueLengths == null || valueLengths.length < n) allocateRowBuffers(n);
        Column col;
        columnLengthSizes = new int[n];
        columnSizes = new int[n];
        for (int i = 0; i < n; i++) {
            col = columnInfo.columns[i];
            columnLengthSizes[i] = TypeInfo.lengthSize(col.tdsType, tdsVersion);
            if (TypeInfo.hasExtraLength(connection,col.tdsType, tdsVersion))
            {
                columnSizes[i] = TypeInfo.fixedSize(col.tdsType);
            }
            else columnSizes[i] = 0;
        }
        // Reading restarts at the start of the buffer for the new rowset.
        readPos = bufferStart;
		endPos = 0;

        // In server mode fetchCursorRows sets currentRow, rowState and totalRows itself, so they
        // are left alone here.
        if (serverMode) return;
		totalRows = -1;
        currentRow = NO_ROW;
		// we are unpositioned
		rowState = UNSET;
		pendingDescribe = isNewRowset;
	}

	protected final void unsupported() throws JSQLException {
		JSQLException.raise(connection,(ConnectionBase)this,"Not Supported", null, false);
	}

    public void close()
		throws JSQLException {
		
		// A server cursor is closed first, since that sends a request; afterwards the descriptors
		// are dropped so bindParameter and runStatement refuse further use.
		if (cursorId > 0) closeCursor();
         
        resultSetMetaData = null;
		resultSet = null;
		columnInfo = null;
		closed = true;
		parameters = null;
		rowValues = null;
	}

	/** Executes a query returning a ResultSet.
	*/
	public final ResultSet executeQuery(String sql)
		throws JSQLException {

		// Order matters: literals are translated before rewriting, resetState drops LOB metadata
		// of the previous query before preprocessSql sets new metadata, and flushLobMetaData runs
		// only once columnInfo describes the new result.
		if (translateBooleans) {
			sql = translateBooleanLiterals(sql);
		}

        resetState();

        String str = preprocessSql(sql);
        currentSql = str;
        // Scrollable or updatable statements open a server cursor instead of sending the text; the
        // cursor's result set is returned unpositioned.
        if (serverMode) {
            openServerCursor(str);
		    flushLobMetaData();
		    return resultSet;
        }

		appendSql(str);
		ResultSet result = executeAndGetResultSet((byte) 1);

		flushLobMetaData();
		return result;
	}

	protected void resetState() {
		currentSql = null;
		hasLobs = false;
		lobMetaData = null;
		preExecMetaData = null;
	}

	protected final ResultSet executeAndGetResultSet(byte TDSType) throws JSQLException {
		// queryMode must be set before runStatement so readNextResultSet builds the query form of
		// its request.
		queryMode = true;
		runStatement(TDSType);
		if (resultSet == null)
			JSQLException.raise(
				connection,(ConnectionBase)this,
				"Statement::executeQuery This statement did not return a result set", null,
				true);
		return resultSet;
	}

	public final int executeUpdate( String sql) throws JSQLException {
		if (translateBooleans) {
			sql = translateBooleanLiterals(sql);
		}
		// With null text nothing is appended, so whatever SQL is already in the buffer is run.
		if (sql != null)
			appendSql(sql);
		return executeUpdateInternal((byte) 1);
	}

    /**
     * <P>Reads the remaining update counts after an execute; the position of the
     * last one read is kept.
     */ 
    private final void drainResults() throws JSQLException {
        // Callable statements keep their following results unread. Each loop pass reads one
        // result; when a result without a count arrives, bufferStart and updateCount go back to
        // the previous one, so with counts 1, 2 and 3 getUpdateCount reports 3.
        if (this instanceof CallableStatement) return;

        if (updateCount == -1) return;

        int prevStart;
        int prevUpdateCount;
        int count = 0;
        while (true) {
            prevStart = bufferStart;
            prevUpdateCount = updateCount;
    		readNextResultSet();
            if ( updateCount == -1) {
                bufferStart = prevStart; 
                updateCount = prevUpdateCount;
                return;
            }
            count++;
        }
    }

	public final int executeUpdateInternal( byte TDStype) throws JSQLException {
		queryMode = false;
		// generatedKeys is cleared before each update, so getGeneratedKeys only returns keys of
		// the latest one.
		generatedKeys = null;
		runStatement(TDStype);
		if (resultSet != null) {
			JSQLException.raise(connection,(ConnectionBase)this,"Statement.executeUpdate result set generated", null, false);
		}
        // The local updateCount hides the field; it is read through getUpdateCount.
        int updateCount = getUpdateCount();
        if (! returnGeneratedKeys) return updateCount;

        // Keys come from a separate unpooled statement; returnGeneratedKeys is not reset here, so
        // later updates keep fetching keys until an overload sets it again.
        Statement ps = connection.createUnpooledStatement();
        try {
            generatedKeys = ps.executeQuery( "SELECT @@IDENTITY");
        }
        catch (SQLException e) {
            JSQLException.raise(connection,(ConnectionBase)this, 
                e.toString(), null, true);
        }
        return updateCount;
    }
    
	/**
	 * Text shorter than six characters is not a select.
	 */
	public final boolean isSelectSql(String sql) throws JSQLException {
        // Only the first six characters after trimming are compared, ignoring case: "  Select a"
        // is a select, "selected" also counts, and text starting with a comment or WITH does not.
        sql = sql.trim();
        if (sql.length() < 6) return false;
        char c = sql.charAt(0);
		if (c != 's' && c != 'S') {
			return false;
		}
		return sql.substring(0,6).equalsIgnoreCase("select");
	}

    /**
     *  Replaces JSQLLOB(column, table) references by an expression returning
     *  the data length and the text pointer of the column
     */
	protected final String expandLobColumns(String sql) {
        // A five-state scan over tokens: 1 after the keyword, 2 after its '(', 3 after the column,
        // 4 after the comma and 5 after the table; the closing ')' then emits the expression.
        // "select JSQLLOB(t.doc, t) from t" becomes "select (CAST(datalength(t.doc) as CHAR(16))+
        // ':'+CAST(textptr(t.doc) AS CHAR(16))) as doc  from t"; the table argument is not used in
        // the output.
        int colNameStart = sql.indexOf("JSQLLOB");
        // The quick test only finds the keyword written all upper or all lower case.
        if (colNameStart < 0) colNameStart = sql.indexOf("jsqllob");
        if (colNameStart < 0) {
            return sql;
        }
        hasLobs = true;

        int ncommas = 0;
        int commaPos = 0;
        while (true) {
            commaPos = sql.indexOf(',', commaPos);
            if (commaPos < 0) break;
            commaPos++;
            ncommas++;
        }
        // Delimiters come back as tokens, so spacing and punctuation outside the references are
        // copied unchanged.
        StringTokenizer toke = new StringTokenizer(sql, " (),", true);
        int state = 0;
        String token;
        String newSql = "";
        String columnname = null;
        String fqColumnname = null;
        int tableCommas = 0;
        int parenDepth = 0;
        while (toke.hasMoreTokens()) {
            token = toke.nextToken();
            if (token.equalsIgnoreCase("JSQLLOB")) {
                state = 1;
                continue;
            }
            if ( token.equals("(")) {
                parenDepth++;
                if (state == 1) {
                    state = 2;
                    continue;
                }
            }
            if (state == 2) {
                if (token.trim().length() > 0) {
                    columnname = fqColumnname = token;
                    int tableLoc = columnname.indexOf('.');
                    if (tableLoc >= 0) {
                        columnname = columnname.substring(tableLoc + 1, columnname.length());
                    }
                    state = 3;
                }
                continue;
            }
            if ( token.equals(","))
            {
                if (state == 3) {
                    state = 4;
                    continue;
                }
                if (parenDepth == 0) {
                    tableCommas++;
                }
            }
            if (state == 4) {
                if (token.trim().length() > 0) {
                    state = 5;
                }
                continue;
            }
            if ( token.equals(")"))
            {
                parenDepth--;
                if (state == 5) {
                    String dlfrag = newSql
                     +"(CAST(datalength("+fqColumnname
                    +") as CHAR(16))+ ':'+"
                    + "CAST(textptr("+fqColumnname+") AS CHAR(16)))";
                    newSql = dlfrag+" as "+columnname+" ";
                    hasLobs = true;
                    continue;
                }
            }
            newSql = newSql + token;
            // Any non-blank token outside a reference resets the scan; blanks keep the state.
            if (token.trim().length() > 0) state = 0;
        }
		return newSql;
    }

	protected final String buildPreExecQuery( String sql, HashMap LOBColMap, int colcount)
		throws JSQLException {

        // Splits on blanks and drops every token equal to select in any case; tokens after the
        // first from form the from clause, earlier ones the select list, with blanks kept.
        StringTokenizer st = new StringTokenizer(sql, " ", true);
		int tokePos = 0;
		// split query string into the select list and the from clause
		String select = "";
		boolean fromReached = false;
		String fromClause = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.equalsIgnoreCase("Select")) {
				if (token.equalsIgnoreCase("From")) {
					fromReached = true;
				}
				else if (fromReached == true) {
					fromClause = fromClause + token;
				}
				else {
					select = select + token;
				}
			}
			tokePos++;
		}

        HashMap columnMap = parseSelectColumns( select);

        String newSql = "Select ";
		// The select list must split into exactly colcount columns, or the query is raised as too
		// complex.
		if (columnMap.size() != colcount) {
			JSQLException.raise(connection,(ConnectionBase)this, "Since preExecuteMetaData is turned on, complex queries may not be processed.", null, true);
        }
        else {
            // Columns are rebuilt in order; a column whose index is in LOBColMap becomes the
            // length and text pointer expression, keeping its own alias when it has one after ' as
            // ', else aliased by its column name.
            for(int j=0;j<colcount;j++) {
                String mapQ;
                Integer jObj = new Integer(j);
                Object lobObj = LOBColMap.get(jObj);
                if (lobObj == null) {
                    mapQ = newSql+" "+((String) columnMap.get(jObj));
                }
                else {
                    // LOB columns are replaced by their data length and text pointer
                    ColumnRef mref = (ColumnRef)lobObj;
                    String chapter = mref.tableName()+"."+mref.columnName();
                    String exp = (String)columnMap.get(jObj);
                    int asIndex = exp.toLowerCase().indexOf(" as ");
                    if (asIndex >= 0)
                         mapQ = newSql+" "
                             +"(CAST(datalength("+chapter
                             +") as CHAR(16))+ ':'+"
                             + "CAST(textptr("+chapter+") AS CHAR(16)))"
                             +" "+exp.substring(asIndex);
                    else
                            mapQ = newSql+" "
                                +"(CAST(datalength("+chapter
                                +") as CHAR(16))+ ':'+"
                                + "CAST(textptr("+chapter+") AS CHAR(16)))"
                                +" as "+mref.columnName();
                }
                if (j != colcount - 1) newSql = mapQ+" , ";
                else newSql = mapQ + " ";
            }
        }
        newSql += " FROM "+fromClause;
		return newSql;
    }
    
    /**
     *  Splits a comma delimited select list, keeping parenthesized expressions together
     */
    private HashMap parseSelectColumns(String selectClause) throws JSQLException {
        // Splits on commas; a piece whose parentheses do not balance is joined with the following
        // pieces until they balance. "a, count(b), c" gives 0 "a", 1 " count(b)" and 2 " c"; a
        // balanced piece leaves parenSeen set, so the next piece goes through the joining branch
        // and is stored at once when it balances alone.
        StringTokenizer st = new StringTokenizer(selectClause, ",");
        boolean parenSeen = false;
        int upTo = 0;
        String column = "";
        HashMap columnMap = new HashMap();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.indexOf("(") >= 0 && parenSeen == false) {
                parenSeen = true;
                boolean matches = hasBalancedParens(token);
                if (matches == false) {
                    column = column + token;
                }
                if (matches == true) {
                    columnMap.put(new Integer(upTo++), token);
                }
            }
            else if (parenSeen == true) {
                column = column + token;
                boolean matches = hasBalancedParens(column);
                if (matches == true) {
                    parenSeen = false;
                    columnMap.put(new Integer(upTo++), column);
                    column = "";
                }
            }
            else {
                columnMap.put(new Integer(upTo++), token);
            }
        }
        // Parentheses still open at the end raise the too-complex error.
        if (parenSeen == true) {
            JSQLException.raise(connection,(ConnectionBase)this, "Since preExecuteMetaData is turned on, complex queries may not be processed.", null, true);
        }
        return columnMap;
      }

    /**
     *  Checks that the counts of "(" and ")" after the first character are equal.
     */
    private static boolean hasBalancedParens(String string) {
        // Both searches start at index 1, so a parenthesis in the first character is not counted:
        // "(a" counts as balanced. Only counts are compared, not nesting.
        int foundParen = 0;
        int foundEndParen = 0;
        int parenCount = 0;
        int endParenCount = 0;
        while (true) {
            foundParen = string.indexOf("(", foundParen + 1);
            if (foundParen == -1) {
                break;
            }
            parenCount++;
        }
        while (true) {
            foundEndParen = string.indexOf(")", foundEndParen + 1);
            if (foundEndParen == -1) {
                break;
            }
            endParenCount++;
        }
        if (parenCount == endParenCount) {
            return true;
        }
        return false;
    }

    /**
     *  Replaces JSQLLOB(column, table) references by table.column
     */
	protected final String rewriteLobColumns(String sql) {
        // Same scan as expandLobColumns, but the closing ')' emits table.column with the column
        // name as alias: "select JSQLLOB(doc, t) from t" becomes "select t.doc as doc  from t",
        // the form preprocessSql uses to describe the query.
        int colNameStart = sql.indexOf("JSQLLOB");
        if (colNameStart < 0) colNameStart = sql.indexOf("jsqllob");
        if (colNameStart < 0) {
            return sql;
        }
        hasLobs = true;

        int ncommas = 0;
        int commaPos = 0;
        while (true) {
            commaPos = sql.indexOf(',', commaPos);
            if (commaPos < 0) break;
            commaPos++;
            ncommas++;
        }
        StringTokenizer toke = new StringTokenizer(sql, " (),", true);
        int state = 0;
        String token;
        String newSql = "";
        String columnname = null;
        String fqColumnname = null;
        String tablename = null;
        int tableCommas = 0;
        int parenDepth = 0;
        while (toke.hasMoreTokens()) {
            token = toke.nextToken();
            if (token.equalsIgnoreCase("JSQLLOB")) {
                state = 1;
                continue;
            }
            if ( token.equals("(")) {
                parenDepth++;
                if (state == 1) {
                        state = 2;
                        continue;
                }
            }
            if (state == 2) {
                if (token.trim().length() > 0) {
                        columnname = fqColumnname = token;
                        int tableLoc = columnname.indexOf('.');
                        if (tableLoc >= 0) {
                            columnname = columnname.substring(tableLoc + 1, columnname.length());
                        }
                        state = 3;
                }
                continue;
            }
            if ( token.equals(","))
            {
                if (state == 3) {
                        state = 4;
                        continue;
                }
                if (parenDepth == 0) {
                    tableCommas++;
                }
            }
            if (state == 4) {
                if (token.trim().length() > 0) {
                    tablename = token;
                    state = 5;
                }
                continue;
            }
            if ( token.equals(")"))
            {
                parenDepth--;
                if (state == 5) {
                    String tableAndTailoredColumnRef = newSql+""+tablename+"."+fqColumnname;
                    newSql = tableAndTailoredColumnRef +" as "+columnname+" ";
                    continue;
                }
            }
            newSql = newSql + token;
            if (token.trim().length() > 0) state = 0;
        }
		return newSql;
    }

    protected String preprocessSql(String sql) throws JSQLException {

        // Only selects are rewritten. With JSQLLOB references the query is first described with
        // fmtonly on using the table.column form, its column types kept in lobMetaData, and then
        // the references are replaced by length and text pointer expressions.
        if (! isSelectSql(sql)) return sql;

        String textPointerSql = rewriteLobColumns( sql);

        if (hasLobs)
        {
            try {
			    String str = textPointerSql;
			    // For prepared statements unquoted ? markers become null so the text can be
			    // described without values.
			    if (this instanceof JdbcPreparedStatement)
			        str = replaceParamMarkers(textPointerSql);
			    System.out.println(sql);
			    System.out.println(str);
			    // describe the query without running it
			    JSQLStatement tmp = (JSQLStatement)this.connection.createUnpooledStatement();
			    tmp.executeQuery("set fmtonly on "+str+" set fmtonly off");
			    // Only the column descriptions of the temporary statement are kept; it is closed
			    // right after.
			    lobMetaData = tmp.columnInfo;
			    tmp.close();
            }
            catch (SQLException e) {
    		    JSQLException.raise(connection,(ConnectionBase)this, "JSQLLOB Processing Error. "+e.getMessage(), null, true);
            }
            sql = expandLobColumns(sql);
        }

        // Pre-execution description: for prepared statements the described columns and result set
        // are adopted as this statement's own. If any column has type 34, 35 or 99 the query is
        // rebuilt by buildPreExecQuery; otherwise preExecMetaData is dropped so flushLobMetaData
        // ignores it.
        if (preExecuteMetaData)
        {
            try {
			    String str = sql;
			    if (this instanceof JdbcPreparedStatement)
			        str = replaceParamMarkers(sql);
			    JSQLStatement tmp = (JSQLStatement)this.connection.createUnpooledStatement();
			    // resultSet is taken from the describing statement here; for executeQuery,
			    // runStatement or openServerCursor replaces it afterwards.
			    resultSet = tmp.executeQuery("set fmtonly on "+str+" set fmtonly off");
			    preExecMetaData = tmp.columnInfo;
			    if (this instanceof JdbcPreparedStatement) {
			      columnInfo = tmp.columnInfo;
			       ((JSQLResultSet)resultSet).owner = this;
			    }
			    tmp.close();
		    }
		    catch (SQLException e)
		    {
    		    JSQLException.raise(connection,(ConnectionBase)this, "PreExecuteMetaData processing error."+e.getMessage(), null, true);
		    }
		    Column[] defns = preExecMetaData.columns;
		    boolean rewrite = false;
		    HashMap LOBColMap = new HashMap();

		    for(int j=0;j<defns.length;j++) {
		    	int dbtype = defns[j].dbType;
			    if (dbtype == 34
				    || dbtype == 35
				    || dbtype == 99) {
					rewrite = true;
					LOBColMap.put(new Integer(j), new ColumnRef( defns[j].name, defns[j].columnName));
				}
		    }
		    if (rewrite)
		    {
			    // A '*' or '+' after the first character is refused, since the rebuilt select list
			    // must name each column.
			    if (sql.indexOf("*") > 0 || sql.indexOf("+") > 0 ) {
		            throw new JSQLException(this,"Cannot use '*' , '+' or other operators when preExecuteMetaData is turned on and the ResultSet contains LOBs. Explicitly name all the columns." , null, 0,false);
			    }
			    sql = buildPreExecQuery(sql, LOBColMap, preExecMetaData.columns.length);
		    }
		    else preExecMetaData = null;
	    }
		return sql;
    }
	
	/**
	Replace every occurrence of a character in a string
	@param s The String to fix
	@param badchar The character to get rid of
	@param goodchar What to replace it with
	*/
	protected static String replaceChar(String s, char badchar, String goodchar) {
			// Rescans from the start after each replacement, so goodchar must not contain badchar
			// or the loop does not end; NULL_TEXT meets that for '?'.
			int badOffset;
			while ((badOffset = s.indexOf(""+badchar)) >= 0) {
				s = s.substring(0, badOffset) + goodchar + s.substring(badOffset + 1, s.length());
			}
			return s;
		}

	/** Return a String with all unquoted "?" replaced with the string "null" */
	protected static String replaceParamMarkers(String s) {

			// no quotes, we can replace all at once
			if (s.indexOf("'") < 0) return replaceChar(s, '?', NULL_TEXT);

			// inString starts true and flips at each quote, so it is true outside literals: "a=?
			// and b='?'" becomes "a=null and b='?'". Two quotes in a row flip it twice, keeping
			// the state.
			StringTokenizer toke = new StringTokenizer(s, "'", true);
			boolean inString = true;
			String str = "";
			while (toke.hasMoreTokens()) {
				String token = toke.nextToken();
				if (token.equals("'")) {
					str = str + "'";
					inString = !inString;
					continue;
				}
				if (inString) {
					token = replaceChar(token, '?', NULL_TEXT);
					str = str + token;
				} else str = str + token;
			}
			return str;
		}

	/** Returns true if the SQL ends with " UPDATE" */
	protected static final boolean isUpdateSql(String str)
	throws JSQLException {
		// Null gives false. Only all-uppercase or all-lowercase endings match, as in "select a
		// from t for update".
		if (str == null) return false;
		str = str.trim();
		if (str.endsWith(" UPDATE")) return true;
		return str.endsWith(" update");
	}
	
	/** Replace the literals true and false outside of quoted strings with 1 and 0
	@param sql The User SQL
	@return The translated SQL
	*/
	protected final String translateBooleanLiterals( String sql)
	throws JSQLException {

			// Only whole tokens outside quotes match, case ignored: "where a = true and b='true'"
			// becomes "where a = 1 and b='true'", while "a=true" stays as it is because '=' is not
			// a delimiter.
			String str = "";
			StringTokenizer toke = new StringTokenizer(sql, ", ()\'", true);
			boolean inString = false;
			while (toke.hasMoreTokens()) {
				String token = toke.nextToken();
				if (token.equals("\'")) {
					if (inString == false) inString = true;
					else inString = false;
					str = str + token;
					continue;
				}
				if (inString == true)
				{
					str = str + token;
					continue;
				}
				if (token.equalsIgnoreCase("true")) {
					str = str + "1";
					continue;
				}
				if (token.equalsIgnoreCase("false")) {
					str = str + "0";
					continue;
				}
				str = str + token;
			}
			return str;
		}

	/** Turns a leading {call proc(...)} escape into an EXEC statement.
	@param sql is the SQL incoming on the driver end
	@return The SQL transformed to operate in the native SQL language of the target
	*/
	protected final String translateCallEscape( String sql)
	throws JSQLException {

			// Rewrites in place: "{call proc(1, 2)}" becomes "EXEC  proc 1, 2  ", as the first
			// '}', '(' and ')' of the whole text become blanks. Other spellings of call, or the
			// {?= call} form, leave the text unchanged.
			if (sql == null) return sql;

			int openCallPos = sql.indexOf(OPEN_BRACE);
			if (openCallPos < 0) return sql;

			int i = 0;
			// The brace must be the first non-blank character.
			while (i < sql.length() && sql.charAt(i) == ' ')
				i++;

			// the brace is not the first thing in the statement
			if (i < sql.length() && i < openCallPos) return sql;

			int callOffset = sql.indexOf("{CALL ");

			if (callOffset < 0) {
				callOffset = sql.indexOf("{call ");
				if (callOffset < 0) callOffset = sql.indexOf("{Call ");
			}

			// no escape
			if (callOffset < 0) return sql;

			if (openCallPos > callOffset) return sql;

            char[] chars = new char[sql.length()];
            sql.getChars(0, sql.length(), chars, 0);
            chars[callOffset] = 'E';
            chars[callOffset+1] = 'X';
			chars[callOffset+2] = 'E';
            chars[callOffset+3] = 'C';
			chars[callOffset + 4] = ' ';
			int foundPos = sql.indexOf(CLOSE_BRACE);
			if (foundPos >= 0) {
				chars[foundPos] = ' ';
			}
            foundPos = sql.indexOf('(');
            if (foundPos >= 0) {
                chars[foundPos] = ' ';
            }
            foundPos = sql.indexOf(')');
            if (foundPos >= 0) {
                chars[foundPos] = ' ';
            }

			return new String(chars);
		}

	public final boolean execute( String sql)
        throws JSQLException {

        // Call escapes are translated before anything else; in server mode a select is run through
        // executeQuery, which opens a cursor, and true is returned.
        if (sql.indexOf(JSQLStatement.OPEN_BRACE) >= 0) {
          sql = translateCallEscape(sql);
        }
        this.currentSql = sql;
        if ( serverMode && isSelectSql(sql)) {
            executeQuery( sql);
            return true;
        }
        // Other text is appended and run; the result tells whether the first result is a result
        // set.
        appendSql(sql);
		return executeStatement((byte) 1);
	}

	public final boolean executeStatement( byte TDSType)
		throws JSQLException {
		queryMode = false;
		return runStatement(TDSType);
    }

    /** Send an sql statement and read back the result (if any)
	 */
	protected final boolean runStatement(byte TDStype)
		throws JSQLException {

        // A closed statement or connection is raised before any state changes.
        if (closed) {
        	JSQLException.raise(connection,(ConnectionBase)this,"Execute.Statement is closed", null, false);
        }
        if (!connection.bIsOpen) {
            JSQLException.raise(connection,(ConnectionBase)this,"Execute.Connection is closed", null, false);
		}
        // Everything left from the previous execution is dropped, including an open server cursor
        // and pending row values.
        columnInfo = null;
		pendingClose = false;
        if (cursorId != 0) closeCursor();
        rowValues = null;
		resultSet = null;
		// maxRows without a cursor: SET ROWCOUNT n is passed to sendSql and SET ROWCOUNT 0
		// appended after the statement text, so the limit covers only this execution.
		if (maxRows > 0 && ! serverMode) {
			sendSql("SET ROWCOUNT " + maxRows + "\n");
            appendSql("\nSET ROWCOUNT 0");
		}
        beginRequest( TDStype, queryTimeout, false); 
		// The first result is read right away; drainAfterExecute then reads the remaining update
		// counts.
		boolean result = readNextResultSet();
        if (drainAfterExecute) {
            drainResults();
        }
		return result;
	}

	// JDBC config methods

	public final int getMaxFieldSize()
		throws JSQLException {
		return maxFieldSize;
	}

	public final void setMaxFieldSize(int maxChars)
		throws JSQLException {
		// The value is only validated and stored.
		if (maxChars < 0) {
			JSQLException.raise(connection,(ConnectionBase)this,"Invalid size:"+maxChars, null, true);
		}
		maxFieldSize = maxChars;
	}

	public final int getMaxRows()
		throws JSQLException {
		return maxRows;
	}

	public final void setMaxRows(int maxRows)
		throws JSQLException {
		// Zero means no limit: runStatement and openServerCursor only apply values above zero.
		if (maxRows < 0) {
	    	JSQLException.raise(connection,(ConnectionBase)this,"Invalid rowcount:"+maxRows, null, true);
		}
		this.maxRows = maxRows;
	}

	public final void setEscapeProcessing(boolean enable)
		throws JSQLException {
		escapeProcessing = enable;
	}

	public final int getQueryTimeout()
		throws JSQLException {
		return queryTimeout;
	}

	public final void setQueryTimeout(int seconds)
		throws JSQLException {
		// Zero means no timeout is set on cursor fetches.
		if (seconds < 0) {
	    	 JSQLException.raise(connection,(ConnectionBase)this,"Invalid value:"+seconds, null, true);
		}
		queryTimeout = seconds;
	}

	public final void cancel()
		throws JSQLException {
		// 6 is the TDS attention request
		commandChannel.sendCommand((byte) 6, this, 0, 0, false);
	}

	public final SQLWarning getWarnings()
		throws JSQLException {
		// Only the first stored warning is returned.
		if (warnings == null) return null;
		return (SQLWarning) warnings.elementAt(0);
	}

	public final void clearWarnings()
		throws JSQLException {
		warnings = null;
	}

	public final void setCursorName(String name)
		throws JSQLException {
		// Null is ignored; any name is unsupported.
		if (name == null) return ;
		unsupported();
	}

	public final ResultSet getResultSet()
		throws JSQLException {
        // After getMoreResults(KEEP_CURRENT_RESULT) the newest result belongs to chainedStatement.
        if (chainedStatement == null) return resultSet;
        else return chainedStatement.resultSet;
    }

	public final int getUpdateCount()
		throws JSQLException {
		return updateCount;
	}

	public final void moveToLastRow() throws JSQLException {
		// Positions the result set on its last row so endPos marks the end of the rows, then moves
		// bufferStart past them so the next read starts with what follows; with no result set or
		// no rows nothing moves.
		if (resultSet == null) return;
		if (countRows() > 0) {
            try {
    			resultSet.last();
            }
            catch (SQLException e) {
                JSQLException.raise(connection,(ConnectionBase)this, "Failed to move to end of current result set:"+e, null, true);
            }
            // continue reading after the last row
			bufferStart = endPos + 1;
		}
	}

	public final boolean getMoreResults()
		throws JSQLException {
        // afterLastRowset ends the results with update count -1.
        if (afterLastRowset()) {
            updateCount = -1;
            return false;
        }

		boolean result =  readNextResultSet();
        if (drainAfterExecute) drainResults();
        return result;
    }

    /**
     * <P>Reads the next update count or result set
     */
	protected final boolean readNextResultSet()
		throws JSQLException {
		// skip the rows of the current result set
		if (resultSet != null) {
			// Unread rows of the current result set are skipped first.
			moveToLastRow();
		}

        int pn = 0;
        // Outside query mode one or two tokens come first; prefetchMode 2 adds one more before the
        // column description request, whose token depends on tdsVersion.
        if (! queryMode) {
            if (prefetchMode != 0) packets[pn++].writeToken((byte) -1);
            packets[pn++].writeToken((byte) -3);
        }
        if (prefetchMode == 2) {
            rowsetStatus = -1;
		    packets[pn++].writeToken((byte) -2, false);
        }

        if (tdsVersion >= 112) packets[pn++].writeToken((byte) -127, false);
        else {
		    packets[pn++].writeToken((byte) -96, false);
        }

		ColumnDescriptor tmpDesc = sendPackets(connection, packets, pn, "GetNextResults", true);

		// No reply past the last rowset means there are no more results.
		if (tmpDesc == null && afterLastRowset()) {
            updateCount = -1;
			return false;
		}

		resultSet = null;
		// An update count result gives its count, or -1 when it carries none, and no result set.
		if (tmpDesc instanceof UpdateCountResult) {
			UpdateCountResult result = (UpdateCountResult) tmpDesc;
			if (result.hasCount()) {
				updateCount = result.count();
			} else {
				updateCount = -1;
			}
			return false;
		}

        updateCount = -1;

		// Otherwise the reply starts a result set: columns are described, the result set wraps
		// this statement, and the first rowset is fetched.
		readColumnMetaData();

	 	resultSet = new JSQLResultSet(this);

		fetchNextRowset();

		return true;
	}

	// Jdbc2 methods
	public final void setFetchDirection(int fetchDir)
		throws JSQLException {
		// Directions are validated but not stored; getFetchDirection always reports FETCH_UNKNOWN.
		if (
			fetchDir != ResultSet.FETCH_FORWARD
				&& fetchDir != ResultSet.FETCH_REVERSE
				&& fetchDir != ResultSet.FETCH_UNKNOWN) {
			JSQLException.raise(connection,(ConnectionBase)this,"Invalid fetch direction:"+fetchDir, null, false);
		}
	}

	public final int getFetchDirection()
		throws JSQLException {
		return ResultSet.FETCH_UNKNOWN;
	}

	public final void setFetchSize(int n)
		throws JSQLException {
		if (n < 0) {
			JSQLException.raise(connection,(ConnectionBase)this,"Fetch size cannot be negative", null, false);
		}
		// Zero is accepted but keeps the current size; fetchSize sets the rows per cursor fetch
		// and the small-step limit of relative.
		if ( n > 0) fetchSize = n;
	}

	public final int getFetchSize()
		throws JSQLException {
		return fetchSize;
	}

	public final int getResultSetConcurrency()
		throws JSQLException {
		if ( resultSetConcurrency == NONE ) return ResultSet.CONCUR_READ_ONLY;
		else return resultSetConcurrency;
	}

	public final int getResultSetType()
		throws JSQLException {
		if ( resultSetType == NONE ) return ResultSet.TYPE_FORWARD_ONLY;
		return resultSetType;
	}

	public final void addBatch(String sqlQuery)
		throws JSQLException {
        // List mode keeps each text for executeBatchList.
        if ( useBatchList) {
               if ( batchList == null) {
                    batchList = new ArrayList(1024);
               }
                batchList.add( sqlQuery);
        }
        else {
                // Combined mode joins non-select texts with " ; " and only records the index of
                // selects: insert, select, update gives "insert ... ; update ...", batchCount 3
                // and select index 1.
                boolean isSelect = isSelectSql( sqlQuery);
                if( batchSql == null) {
                        batchSql = new StringBuffer(1024 * 256);
                        if (! isSelect) batchSql.append(sqlQuery);
                }
                else if (! isSelect && batchSql.length() == 0) {
                        batchSql.append(sqlQuery);
                }
                else if (! isSelect) batchSql.append( " ; "+sqlQuery);
                // selects are not sent, only their position is remembered
                if( isSelect)
                        selectBatchIndexes.put(new Integer(batchCount), "");
                batchCount++;
         }
	}

	public void clearBatch()
		throws JSQLException {
        // List mode only drops the list; combined mode resets text, count and select indexes.
        if (useBatchList) {
          batchList = null;
          return;
        }
		batchSql = null;
		batchCount = 0;
		selectBatchIndexes = new HashMap();
	}

    public int[] executeBatchList()
    throws JSQLException, BatchUpdateException {
        // No batch gives an empty count array.
        if ( batchList == null) {
            clearBatch();
            return new int[0];
        }
        int len = batchList.size();
        int[] updateArray = new int[ len];
        // Counts start as SUCCESS_NO_INFO and are filled entry by entry.
        for(int i = 0;i< len;i++) updateArray[ i] = Statement.SUCCESS_NO_INFO;

        JdbcPreparedStatement ps = null;
        StoredProcedureStatement sp = null;

        // Prepared and stored procedure statements hold parameter arrays in the list, installed
        // into parameters before each execute; parameters keeps the last set afterwards.
        if (this instanceof JdbcPreparedStatement) {
            if (this instanceof StoredProcedureStatement) sp = (StoredProcedureStatement)this;
            else ps = (JdbcPreparedStatement)this;
        }

        for(int i = 0;i< len;i++)
        {
            try {
                boolean select;
                if (sp != null) {
                    this.parameters = (ParamDescriptor[])batchList.get(i);
                    select = sp.execute();
                }
                else if (ps != null) {
                    this.parameters = (ParamDescriptor[])batchList.get(i);
                    select = ps.execute();
                }
                else select = execute((String)batchList.get( i));
                // An entry that yields a result set ends the batch; the exception carries only the
                // counts of earlier entries.
                if (select) {
                    int[] shortUpdateArray = new int[i];
                    for(int j=0;j<i;j++) shortUpdateArray[j] = updateArray[j];
                    clearBatch();
                    throw new BatchUpdateException("SELECT not permitted in batch", shortUpdateArray);
                }
                updateArray[ i] = getUpdateCount();
                // An entry without a count is reported as EXECUTE_FAILED.
                if ( updateArray[ i] == -1) updateArray[ i] = Statement.EXECUTE_FAILED;
            } catch (JSQLException e) {
                // An execution error also stops the batch, keeping SQLState, error code and
                // earlier counts.
                int[] shortUpdateArray = new int[i];
                for(int j=0;j<i;j++) shortUpdateArray[j] = updateArray[j];
                clearBatch();
                throw new 
                    BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), shortUpdateArray);
            }
        }
        clearBatch();
        return updateArray;
    }

    public int[] executeBatch()
    throws JSQLException, BatchUpdateException {
        // List mode runs entries one by one; otherwise the joined text runs as one request.
        if (this.useBatchList) {
            return executeBatchList();
        }
        if (batchSql == null) {
            clearBatch();
            return new int[0];
        }
        int count = batchCount;
        int[] updateArray = new int[count];
        for(int i = 0;i< count;i++) updateArray[i] = Statement.EXECUTE_FAILED;

        try {
            // Batch exceptions pass through unchanged; other SQL errors are raised with their
            // message.
            updateArray = runBatch();
        } catch(SQLException sqe) {
            if (sqe instanceof BatchUpdateException) {
                throw (BatchUpdateException) sqe;
            }
            JSQLException.raise(connection,this,sqe.getMessage(),"",false);
        }
        return updateArray;
	}

	protected int[] runBatch()
	throws SQLException {
                // Counts start as EXECUTE_FAILED, so entries whose result is not read keep that
                // value.
                int[] updateArray = new int[ batchCount];
                for(int i = 0;i< updateArray.length;i++) updateArray[ i] = Statement.EXECUTE_FAILED;
                boolean gotError = false;
                BatchUpdateException bue = null;
                // the batch held only selects
                if (batchSql.length() == 0 && batchCount > 0) {
                    BatchUpdateException selectError = new BatchUpdateException("SELECT not permitted in batch", updateArray);
				    clearBatch();
                    throw selectError;
                }
                if (batchSql.length() == 0) {
                    clearBatch();
                    return new int[0];
                }
                // The joined text runs once; its first update count comes back with the execute.
                this.currentSql = batchSql.toString();
                appendSql(batchSql.toString());

                boolean failed = false;
                try {
                    executeStatement((byte) 1);
                }
                catch (JSQLException e) {
                    // A failed execute still reads the next result so later counts line up, and
                    // the first non-select entry keeps EXECUTE_FAILED.
                    failed = true;
                    gotError = true;
                    bue = new BatchUpdateException(e.getMessage(), updateArray);
                    readNextResultSet();
                }
                boolean gotUpdate = false;
                // Entries are matched to results in order, skipping selects since they were not
                // sent. With insert (1 row), select, update (3 rows) the counts become 1,
                // EXECUTE_FAILED and 3, and the select causes the exception.
                for( int i=0;i<batchCount;i++) {
                    try {
                        if (selectBatchIndexes.containsKey( new Integer( i)) == true) {
                            if (gotError == false) {
                                gotError = true;
                                bue = new BatchUpdateException("SELECT not permitted in batch", updateArray);
                            }
                        }
                        else if (gotUpdate == false && failed == false) {
                            // the first update count was read by the execute
                            updateArray[i] = updateCount;
                            if (updateArray[ i] == -1) updateArray[ i] = Statement.EXECUTE_FAILED;
                            gotUpdate = true;
                        }
                        else if (gotUpdate == false && failed == true) {
                            gotUpdate = true;
                        }
                        else {
                            readNextResultSet();
                            updateArray[ i] = updateCount;
                            if (updateArray[ i] == -1) updateArray[ i] = Statement.EXECUTE_FAILED;
                        }
                    } catch (SQLException e) {
                        // A failed read marks that entry failed, keeps the first error and reads
                        // on.
                        updateArray[ i] = Statement.EXECUTE_FAILED;
                        if (gotError == false) {
                            gotError = true;
                            bue = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), updateArray);
                        }
                        readNextResultSet();
                    }
                }
                if (gotError == true) {
                    // The exception reports the whole count array, not just the entries before the
                    // error.
                    BatchUpdateException batchError = new BatchUpdateException(bue.toString(), bue.getSQLState(), bue.getErrorCode(), updateArray);
				    clearBatch();
                    throw batchError;
                }
                clearBatch();
				return updateArray;
	}

	public final Connection getConnection()
		throws JSQLException {
		return connection;
	}

    /**
     * Starts with 4096 entries per array, then grows each by 4096, copying existing entries.
     */
    private final void growRowBuffers() {
        if (valueLengths == null) {
            valueLengths = new int[ROW_BUFFER_SIZE];
            valueOffsets = new int[ROW_BUFFER_SIZE];
            nullFlags = new boolean[ROW_BUFFER_SIZE];
            return;
        }
        int n = valueLengths.length;
        int cln[] = valueLengths;
        valueLengths = new int[n + ROW_BUFFER_SIZE];
        for(int i = 0;i< n;i++) valueLengths[i] = cln[i];

        int co[] = valueOffsets;
        valueOffsets = new int[n + ROW_BUFFER_SIZE];
        for(int i = 0;i< n;i++) valueOffsets[i] = co[i];

        boolean on[] = nullFlags;
        nullFlags = new boolean[n + ROW_BUFFER_SIZE];
        for(int i = 0;i< n;i++) nullFlags[i] = on[i];
    }

    protected final void openServerCursor( String sql)
    throws JSQLException {
                // scroll and concurrency options of sp_cursoropen
                int scrollOption = 0;
                int concurrencyOption = 0;
                // Any previous cursor is closed; the query text is kept in sql and tableName
                // cleared so sendCursorRow can find the table of this query.
                if (cursorId != 0) closeCursor();
                this.sql = sql;
                this.tableName = null;
                // Result set type and concurrency map to option codes passed to sp_cursoropen;
                // values outside these cases are raised.
                switch (resultSetType) {
                case ResultSet.TYPE_FORWARD_ONLY:
                        scrollOption = 4;
                        break;
                case ResultSet.TYPE_SCROLL_INSENSITIVE:
                        scrollOption = 8;
                        break;
                case ResultSet.TYPE_SCROLL_SENSITIVE:
                        scrollOption = 1;
                        break;
                case 1006:
                        scrollOption = 2;
                        break;
                default:
                        JSQLException.raise(connection,(ConnectionBase)this,"Invalid result set type specified:"+resultSetType, null, false);
                        break;
                }
                switch (resultSetConcurrency) {
                case ResultSet.CONCUR_READ_ONLY:
                        concurrencyOption = 1;
                        break;
                case ResultSet.CONCUR_UPDATABLE:
                        concurrencyOption = 4;
                        break;
                case 1009:
                        concurrencyOption = 2;
                        break;
                case 1010:
                        concurrencyOption = 8;
                        break;
                default:
                        JSQLException.raise(connection,(ConnectionBase)this,"Invalid result set concurrency specified:"+resultSetConcurrency, null, false);
                        break;
                }
                // maxRows is sent as its own SET ROWCOUNT request before the cursor is opened and
                // reset to 0 afterwards.
                if (maxRows > 0) {
                    appendSql(" SET ROWCOUNT "+maxRows);
                    beginRequest((byte) 1, queryTimeout, false);
                }
            
                // The open returns the cursor id in parameter 1 and the row count in parameter 5;
                // the call's column descriptions become this statement's.
                StoredProcedureStatement ss = (StoredProcedureStatement) connection.prepareCall("{call sp_cursoropen (?,?,?,?,?)}");
                ss.registerOutParameter(1, Types.INTEGER);
                ss.setString(2, sql);
                ss.setInt(3, scrollOption);
                ss.setInt(4, concurrencyOption);
                ss.registerOutParameter(5, Types.INTEGER);
                ss.execute();
                columnInfo = ss.columnInfo;

                cursorId = ss.getInt(1);
                totalRows = ss.getInt(5);
                ss.close();

                // No rows are fetched yet; the result set starts unpositioned and the first move
                // fetches.
                resultSet = new JSQLResultSet(this); 
                currentRow = NO_ROW;
                rowState = NO_ROW;
            
                if (maxRows > 0) {
                    appendSql("SET ROWCOUNT 0");
                    beginRequest((byte) 1, queryTimeout, false);
                }
    }

    /**
     * <P> Fetches rows of the server cursor into the buffer of this statement
     * and reads the cursor position and row count.
     */
    protected final void fetchCursorRows(int fetchmode, int row, int nrows)
    throws JSQLException {
    // Only valid with an open server cursor.
    if (serverMode == false) {
        JSQLException.raise(connection,(ConnectionBase)this,"Not a server side cursor", null, false);
    }
    if ( cursorId == 0) {
        JSQLException.raise(connection,(ConnectionBase)this,"Statement nas no cursor name FetchType:"+fetchmode, null, true);
    }
    // nrows is capped at the cursor's row count when that is known: 100 wanted with 20 rows gives
    // 20.
    int nrowsInSet = countRows();

    if (nrows > nrowsInSet && nrowsInSet > 0) nrows = nrowsInSet;

    StoredProcedureStatement ss = (StoredProcedureStatement)connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}", this.resultSetType, this.resultSetConcurrency);
    ss.setInt(1, cursorId);
    ss.setInt(2, fetchmode);
    ss.setInt(3, row);
    ss.setInt(4, nrows);
    if (queryTimeout > 0) {
        ss.setQueryTimeout( this.queryTimeout);
    }

    if (ss.execute() == false) {
        JSQLException.raise(connection,(ConnectionBase)this,"ServerSide cursor: sp_cursorfetch - did not return a result set", null, true);
    }
    // take over the buffer holding the fetched rows
    this.buffer = ss.buffer;
    this.bufferStart = ss.bufferStart;
    this.bufferEnd = ss.bufferEnd;
    currentRow = NO_ROW;
    // currentRow is reset before setupColumns lays out columns for the adopted rows.
    this.setupColumns(false);
    // A second call, on a new statement, reads back position and row count through output
    // parameters 3 and 4.
    ss = (StoredProcedureStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
    ss.setInt(1, cursorId);
    // 256 asks for the cursor position and row count
    ss.setInt(2, 256);
    ss.registerOutParameter(3, Types.INTEGER);
    ss.registerOutParameter(4, Types.INTEGER);
    ss.execute();
    int rows = ss.getInt(3);
    // rows is 1 based, rowState 0 based
    if (rows >= 1) rowState = rows - 1;
    else {
        // Position 0 means no current rowset: after the end for non-negative row arguments, else
        // before the start.
        if (row >= 0) rowState = AFTER_LAST;
        else
            rowState = NO_ROW;
    }
	totalRows = ss.getInt(4);
    }

    /**
     * Separate entry point that fetches exactly as fetchCursorRows does.
     */
    protected final void fetchCursor(int fetchmode, int row, int nrows)
    throws JSQLException {
        fetchCursorRows(fetchmode, row, nrows);
    }

    /** Appends the value of a parameter to the SQL text as a literal */
    public void writeParamValue(ParamDescriptor param, int i)
	throws JSQLException {

		// Each case writes a literal or the text null into the SQL being built; value types check
		// param.isNull, object types a null reference.
		int paramtype = param.type;
		switch (paramtype) {
            case Types.BIT:
                if (param.isNull) {
                    appendSql(NULL_TEXT);
                    break;
                }
                if (param.boolValue) {
                    writeChar( '1');
                    break;
                }
                writeChar( '0');
                break;
            case Types.TINYINT:
            case Types.INTEGER:
                if (param.isNull) {
                    appendSql(NULL_TEXT);
                    break;
                }
                appendSql(new Integer(param.intValue).toString());
                break;
            case Types.BIGINT:
                if (param.isNull) {
                    appendSql(NULL_TEXT);
                    break;
                }
                appendSql(new Long(param.longValue).toString());
                break;
            case  Types.LONGVARBINARY:
                {
                    if( param.stream == null){
                        appendSql(NULL_TEXT);
                        break;
                    }
                    // Exactly param.length bytes are read from the stream into param.bytes, then
                    // the BINARY case writes them.
                    int sz = param.length;
                    param.bytes = new byte[sz];
                    int nread = 0;
                    while (nread < sz) {
                        try {
                            nread += param.stream.read(param.bytes, nread, sz - nread);
                            if (nread < 0) {
                                JSQLException.raise(
                                    connection,
                                    (ConnectionBase)this,
                                    "Premature end of binary stream, specified length was:" + sz, null, false);
                            }
                        } catch (IOException e) {
                            JSQLException.raise(connection,(ConnectionBase)this, e.toString(), null, false);
                        }
                    }
                }
                // fall through to write the bytes read
            case Types.BINARY:
                if (param.bytes == null) {
                    appendSql(NULL_TEXT);
                }
                else {
                    byte[] bytes = param.bytes;
                    int sz = bytes.length;
                    // Capacity is ensured first because the hex digits go straight into sqlBuffer;
                    // bytes 0x01 0x23 are written as 0x0123.
                    ensureSqlCapacity(sz*2 + 16);
                    appendSql("0x");
                    byte b;
                    char[] hexDigits = SqlEscaper.HEX_DIGITS;
                    for(int j=0;j<sz;j++) {
                        b = bytes[j];
                        sqlBuffer[sqlLength++] = (hexDigits[ (b & 0xf0) >> 4]);
                        sqlBuffer[sqlLength++] = (hexDigits[ (b & 0x0f)]);
                    }
                }
                break;
            case Types.LONGVARCHAR:
            {
                    // Character data comes from charStream when set, otherwise from the byte
                    // stream with each byte widened to one char; param.length chars are read, and
                    // the string then goes to the CHAR case.
                    if (param.charStream == null && param.stream == null) {
                        appendSql(NULL_TEXT);
                        break;
                    }
                    int sz = param.length;
                    char[] chars = new char[sz];

                    if (param.charStream != null) {
                        int nread = 0;
                        while (nread < sz) {
                            try {
                                nread += param.charStream.read(chars, nread, sz - nread);
                                if (nread < 0) {
                                    JSQLException.raise(
                                    connection,
                                    (ConnectionBase)this,
                                    "Premature end of character stream, specified length was:" + sz, null, false);
                                }
                            } catch (IOException e) {
                                JSQLException.raise(connection,(ConnectionBase)this, e.toString(), null, false);
                            }
                        }
                    }
                    else {
                        for(int k=0;k<sz;k++) {
                            try {
                                chars[k] = (char) param.stream.read();
                            } catch (IOException e) {
                                JSQLException.raise(connection,(ConnectionBase)this, e.toString(), null, false);
                            }
                        }
                    }

                    param.stringValue = new String(chars);
                    // fall through to write the string
            }
            case Types.CHAR:
            case Types.VARCHAR: {
                    if (param.stringValue == null) {
                        appendSql(NULL_TEXT);
                        break;
                    }
                    // From tdsVersion 112, outside unicodeMode, the literal gets an N prefix;
                    // quotes inside are passed through SqlEscaper.escapeQuotes.
                    if (tdsVersion >= 112 && ! unicodeMode) {
                        writeChar( 'N');
                    }
                    String s = param.stringValue;
                    writeChar('\'');
                    if (s.indexOf( '\'') < 0) appendSql( s);
                    else appendSql( SqlEscaper.escapeQuotes( s));
                    writeChar('\'');
                    break;
                }
            case Types.DECIMAL:
                if (param.decimalValue == null) {
                    appendSql(NULL_TEXT);
                    break;
                }
                appendSql(param.decimalValue.toString());
                break;
            case Types.FLOAT:
                if (param.isNull) {
                    appendSql(NULL_TEXT);
                    break;
                }
                appendSql(new Float(param.floatValue).toString());
                break;
            case Types.DOUBLE:
                if (param.isNull) {
                    appendSql(NULL_TEXT);
                    break;
                }
                appendSql(new Double(param.doubleValue).toString());
                break;
            case Types.DATE: {
                    if (param.isNull) {
                        appendSql(NULL_TEXT);
                        break;
                    }
                    writeChar('\'');
                    // Timestamp.toString gives year-month-day first, so substrings 0-4, 5-7 and
                    // 8-10 form the date digits without separators.
                    String timestampAsString = new Timestamp(param.timestampMillis).toString();
                    // yyyyMMdd
                    appendSql(timestampAsString.substring(0, 4));
                    appendSql(timestampAsString.substring(5, 7));
                    appendSql(timestampAsString.substring(8, 10));
                    writeChar('\'');
                    break;
                }
            case Types.TIME: {
                    if (param.isNull) {
                        appendSql(NULL_TEXT);
                        break;
                    }
                    // The time literal is a blank followed by everything from index 11, fractional
                    // seconds included.
                    String timestampAsString = new Timestamp(param.timestampMillis).toString();
                    writeChar('\'');
                    writeChar(' ');
                    appendSql(timestampAsString.substring(11, timestampAsString.length()));
                    writeChar('\'');
                    break;
                }
            case Types.TIMESTAMP: {
                    if (param.isNull) {
                        appendSql(NULL_TEXT);
                        break;
                    }
                    // Same date digits as DATE, then a blank and the time part.
                    String timestampAsString = new Timestamp(param.timestampMillis).toString();
                    writeChar('\'');
                    appendSql(timestampAsString.substring(0, 4));
                    appendSql(timestampAsString.substring(5, 7));
                    appendSql(timestampAsString.substring(8, 10));
                    writeChar(' ');
                    appendSql(timestampAsString.substring(11, timestampAsString.length()));
                    writeChar('\'');
                    break;
                }
            default : {
                // Unknown types are raised with the 0-based parameter index.
                String msg =
                    "Cannot expand parameter to text, parameter type:"
                        + paramtype
                        + ", 0 based param num:"
                        + i;
                JSQLException.raise(connection,(ConnectionBase)this, msg, null, true);
                break;
            }
        }
	}    

    /**
    Sends an sp_cursor request for the current row of the server cursor of s.
    **/
    public final void sendCursorRow(JSQLStatement s, boolean isRelative, boolean isValueUpdate)
    throws JSQLException {
        // RPC name
        if (tdsVersion >= 112) writeShort( (short)9);
        else writeByte( (byte)9);
        // The request goes into this statement's buffer while the cursor id, row and values come
        // from s; the procedure name follows its length, written as a short from tdsVersion 112
        // and as a byte before.
        writeString( "sp_cursor");
        // option flags
        writeByte((byte)0x0);
        writeByte((byte)0x0);

        writeParam(null, s.cursorId, false, false);
		// Operation code 4 when isRelative, 34 for a value update, 33 otherwise; the row number is
		// 1-based within the fetched rowset, and 1 when s has no current row.
		int cursorStatus;
		if (isRelative) cursorStatus = 4;
        else if (isValueUpdate) cursorStatus = 34;
        else cursorStatus = 33;
        writeParam(null, cursorStatus, false, false);

        int rowNum = 0;
        if (s.currentRow != NO_ROW) rowNum = s.currentRow;
		writeParam(null, rowNum + 1, false, false);

        // The table parameter is empty, written as a blank on older versions.
        if (tdsVersion >= 112)
            writeParam(null, "", false);
        else writeLegacyParam( null,  " ", false);

        if (! isValueUpdate) {
            // Without row values a relative insert takes its table from the word after the first
            // uppercase "FROM " in the cursor query: "SELECT a FROM orders WHERE b = 1" gives
            // orders, and DEFAULT VALUES are inserted.
            if (s.rowValues == null) {
                // no values: take the table name from the cursor query
                if (isRelative && s.sql != null && s.tableName == null) {
                    int fromPos = s.sql.indexOf("FROM ");
                    if (fromPos >= 0) {
                        fromPos += 5;
                        int endPos = s.sql.indexOf(' ', fromPos);
                        if (endPos < 0) {
                            endPos = s.sql.length();
                        }
                        s.tableName = s.sql.substring(fromPos, endPos);
                    }
                }
                if (s.tableName != null) {
                    writeParam(null, "INSERT " + s.tableName + " DEFAULT VALUES", false);
                } else {
                    JSQLException.raise(connection,(ConnectionBase)this, "No column parameter values to update row", null, true);
                }
            }
            else {
                // Row values are sent as named RPC parameters using the cursor's column names;
                // cleared values of type 999 are skipped.
                sendParams(s.rowValues, s.columnInfo);
            }
        }

        // The request is started with type 3 and closed with one token before the reply is read.
        beginRequest( (byte) 3, queryTimeout, false);
        packets[0].writeToken( (byte) -2);
        sendPackets(connection, this.packets, 1, "putRow", false);
	}

    public final ParamDescriptor getPreparedParam(int index) {
        // Looks up the pooled descriptor of parameter index for this prepared statement; a missing
        // statement, pool, row or an index out of range gives null.
        if (prepStmt == null) return null;
        PrepStmtPool pool = connection.prepStmtPool;
        if (pool == null || pool.handles==null) return null;
        try {
            if (pool.handles[prepStmt.handleIndex] == null) return null;
            return pool.handles[prepStmt.handleIndex][index];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;            
        }
    }

    public final boolean hasPreparedParam(int index) {
        // True only when the pooled descriptor exists and has a value.
        ParamDescriptor pd = getPreparedParam(index);
        if (pd == null) return false;
        return pd.hasValue;
    }

	/** Writes the parameters as RPC parameters; returns false if they cannot be sent this way */
	public final boolean sendParams( ParamDescriptor[] params, ColumnArray meta)
		throws JSQLException {

		// Writes each descriptor as an RPC parameter, skipping null entries, named from meta by
		// position when given. It returns false as soon as a value cannot go as a parameter: a
		// string over 4000 characters (8000 in unicodeMode) or bytes over 8000 outside callable
		// statements, server mode and pooled parameters, or a decimal with a larger scale than its
		// pooled one; parameters before it are already written.
		int nparams = params.length;
        String colName;
        boolean result = true;

        int maxVarChar = 4000;
        boolean is16Bit = false;
        if (unicodeMode) {
            is16Bit = true;
            maxVarChar *= 2;
        }
        ParamDescriptor paramInPool;

		for (int i = 0; i < nparams; i++) {

            if (params[i] == null) continue;
            if (meta != null) colName = meta.columns[i].name;
            else colName = null;
            switch (params[i].type) {
                // Code -96 is handled like CHAR.
                case -96:
                case  Types.CHAR:
                case  Types.VARCHAR:
                    if (tdsVersion >= 112)
                    {
                        // Long strings use the large writers, which only callable statements,
                        // server mode or pooled parameters reach.
                        if( params[i].stringValue !=null && params[i].stringValue.length()
                            > maxVarChar)
                        {
                            if (!(this instanceof CallableStatement) && !serverMode && ! hasPreparedParam(i)) {
                                return false;
                            }
                            if (is16Bit) writeLargeUnicodeParam( colName, params[i].stringValue, params[i].isOutput);
                            else
					            writeLargeParam( colName,  params[i].stringValue, params[i].isOutput);
                         }
                        else {
                            if (is16Bit) writeUnicodeParam(  colName, params[i].stringValue, params[i].isOutput);
                            else  writeParam(  colName, params[i].stringValue, params[i].isOutput);
                         }
                    }
                    else
                    writeLegacyParam( colName,  params[i].stringValue, params[i].isOutput);
                    break;

				case Types.BIT:
				case Types.BOOLEAN:
                    if (params[i].boolValue) writeParam( colName, 1, params[i].isNull, params[i].isOutput);
                    else writeParam(  colName, 0, params[i].isNull, params[i].isOutput);
					break;
				case Types.TINYINT:
				case Types.INTEGER:
					writeParam(  colName, params[i].intValue, params[i].isNull, params[i].isOutput);
					break;
				case Types.BIGINT:
					if (params[i].isNull) {
						writeParam(  colName, 0, true, params[i].isOutput);
						break;
					}
					// BIGINT values go as decimal text, nulls as a null int.
					writeParam(  colName, "" + params[i].longValue, params[i].isOutput);
					break;
                case Types.LONGVARBINARY:
                    writeParam(  colName, params[i].stream, params[i].length, 34, params[i].isOutput);
                    break;
				case Types.VARBINARY:
                case Types.BINARY:
                    if (params[i].bytes != null
                        && params[i].bytes.length > 8000
                        && !(this instanceof CallableStatement) && ! serverMode && ! hasPreparedParam(i)) return false;
                    writeParam(  colName, params[i].bytes, params[i].isOutput, tdsVersion);
                    break;
                case Types.LONGVARCHAR: {
                    if (params[i].stream != null) {
                        // Byte streams for LONGVARCHAR go as type 99, or 35 when fixedLength or
                        // unicodeMode is set; character streams use 99, or 35 in unicodeMode.
                        int lobType = 99;
                        if( params[i].fixedLength) lobType = 35;
                        if( unicodeMode) lobType = 35;
					    writeParam(  colName, params[i].stream,
                            params[i].length, lobType, params[i].isOutput);
					    break;
                    }
                    int lobType = 99;
                    if (unicodeMode) lobType = 35;
					writeParam( colName, params[i].charStream, 
							params[i].length, lobType, params[i].isOutput);
                    break;
                }
				case Types.NULL:
                    writeParam(  colName, (String) null, params[i].isOutput);
					break;
				case Types.DECIMAL:
                    if (params[i].decimalValue != null) {
                        paramInPool = getPreparedParam(i);
                        if (paramInPool != null && paramInPool.decimalValue != null
                            && paramInPool.decimalValue.scale() < params[i].decimalValue.scale())
                        return false;
                    }

					writeParam(  colName, params[i].decimalValue,
							params[i].scale, 
							connection.maxDecimalPrecision,
							params[i].isOutput);
					break;
				// FLOAT values are widened through their decimal text, so 0.1f goes as 0.1 rather
				// than 0.10000000149011612.
				case Types.FLOAT:
					// sent as the double with the same decimal text
					writeParam( colName, new Double(Float.toString(params[i].floatValue)).doubleValue(), params[i].isNull, params[i].isOutput);
                    break;
				case Types.DOUBLE:
					writeParam(  colName, params[i].doubleValue, params[i].isNull, params[i].isOutput);
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
                    // Date, time and timestamp share one writer fed with the millisecond value and
                    // precision.
                    writeParam(  colName, params[i].timestampMillis, params[i].precision, params[i].isNull, params[i].isOutput);
					break;
				case 999:
					// cleared value
					break;
				default :
					// Any other type is raised with its 1-based column number.
					JSQLException.raise(connection,(ConnectionBase)this,"SendParams.No RPC mapping for type:"+params[i].type+" column:"+(i+1), null, true);
					break;
			}
		}
		return result;
	}

	protected final void closeCursor()
		throws JSQLException {
		// Nothing is sent without a cursor or on a closed connection; cursorId is reset only after
		// the close request has been sent.
		if ( cursorId == 0) return;
		if (connection.isClosed()) return;

		appendSql("sp_cursorclose " + cursorId);
		beginRequest((byte) 1, queryTimeout, false);
		packets[0].writeToken((byte) -2);
		sendPackets(connection, this.packets, 1, "closeCursor", false);
        cursorId = 0;
	}

	protected final void setRowCountLimit( int nlimit)
		throws JSQLException {
		// Sent as its own request without a timeout.
		appendSql("SET ROWCOUNT "+nlimit);
		beginRequest((byte) 1, 0, false);
		packets[0].writeToken((byte) -3);
		sendPackets(connection, this.packets, 1, "SET ROWCOUNT", false);
	}

	// Jdbc 3.0 methods
	public final int getResultSetHoldability()
	throws JSQLException {
		return connection.getHoldability();
	}

	public final boolean execute(String sql, int autoGenKeys)
	throws JSQLException {
		// Asking for keys runs the text as an update and returns false; NO_GENERATED_KEYS runs it
		// as a plain execute.
		if (autoGenKeys == Statement.NO_GENERATED_KEYS)
			return execute(sql);
		executeUpdate(sql, autoGenKeys);
		return false;
	}

	public final boolean execute(String sql, int[] columnIndexes)
	throws JSQLException {
		// A null array means no keys are asked for.
		if ( columnIndexes == null)
			return execute(sql);
		executeUpdate(sql, columnIndexes);
		return false;
	}

	public final boolean execute(String sql, String[] columnNames)
	throws JSQLException {
		if ( columnNames == null)
			return execute(sql);
		executeUpdate(sql, columnNames);
		return false;
	}

	public final int executeUpdate(String sql, int autoGenKeys)
	throws JSQLException {
		// Any value other than RETURN_GENERATED_KEYS turns key retrieval off for this and later
		// updates.
		this.returnGeneratedKeys = (autoGenKeys == Statement.RETURN_GENERATED_KEYS);
		return executeUpdate(sql);
	}

	public final int executeUpdate(String sql, int[] columnIndexes)
	throws JSQLException {
		// Only a one-element array is accepted; the key is read with SELECT @@IDENTITY whatever
		// index it holds.
		if (columnIndexes != null && columnIndexes.length != 1) {
			JSQLException.raise(connection, (ConnectionBase)this, "Invalid column index array, its length must be 1", null, false);
		}
		this.returnGeneratedKeys = (columnIndexes != null);
		return executeUpdate(sql);
	}

	public final int executeUpdate(String sql, String[] columnNames)
	throws JSQLException {
		// Same rule for column names: one name, and only its presence matters.
		if (columnNames != null && columnNames.length != 1) {
			JSQLException.raise(connection, (ConnectionBase)this, "Invalid column name array, its length must be 1", null, false);
		}
		this.returnGeneratedKeys = (columnNames != null);
		return executeUpdate(sql);
	}

	public final ResultSet getGeneratedKeys()
		throws JSQLException {
		return generatedKeys;
	}

    // copy of the reading state, used to keep the current result set open
    private final JSQLStatement cloneStatement()
        throws JSQLException {
        // The clone shares buffer, packets, column info and the per-value arrays with this
        // statement and copies the reading positions, so it continues from the same point; reads
        // through either change the shared arrays.
        JSQLStatement clone = new JSQLStatement();

        clone.bufferStart = this.bufferStart;
        clone.bufferEnd = this.bufferEnd;
        clone.tdsVersion = this.tdsVersion;
        clone.buffer = this.buffer;
        clone.packets = this.packets;
        clone.connection = this.connection;

        clone.resultSet = new JSQLResultSet(clone);
        clone.encoding = this.encoding;

        clone.serverMode = this.serverMode;

        clone.totalRows = this.totalRows;
        clone.rowState = this.rowState;
        clone.currentRow = this.currentRow;
        clone.pendingDescribe = this.pendingDescribe;
        clone.prefetchMode = this.prefetchMode;

        clone.readPos = this.readPos;
        clone.endPos = this.endPos;
        clone.skipCount = this.skipCount;

        clone.columnInfo = this.columnInfo;
        clone.columnSizes = this.columnSizes;
        clone.columnLengthSizes = this.columnLengthSizes;

        clone.valueLengths = this.valueLengths;
        clone.valueOffsets = this.valueOffsets;
        clone.nullFlags = this.nullFlags;

        clone.resultSetConcurrency = this.resultSetConcurrency;
        clone.resultSetType = this.resultSetType;

        return clone;
    }

    public final boolean getMoreResults(int current)
        throws JSQLException {
        
        // KEEP_CURRENT_RESULT moves reading to a clone of the current state, or of the existing
        // chained statement, so the current result set stays with its owner while the clone reads
        // on. Any other value, including CLOSE_ALL_RESULTS, closes the current result set and
        // reads on this statement.
        if (current == Statement.KEEP_CURRENT_RESULT) {
            if (this.chainedStatement == null) {
                this.chainedStatement = cloneStatement();
            }
            else {
                this.chainedStatement = this.chainedStatement.cloneStatement();
            }
            return this.chainedStatement.getMoreResults();
        }
        if (this.resultSet != null) {
            try {
                this.resultSet.close();
            }
            catch (SQLException e) {
    		    throw new JSQLException(null,e.getMessage(), null, 0, false);
            }
        }
        return getMoreResults();
    }

    /**
     * <P> Marks all row values as cleared.
     */
    public void resetRowValues()
    throws JSQLException {
        // Type 999 marks a value as cleared; sendParams skips such values.
        if (rowValues == null) return;
        int n = rowValues.length;
        for(int i=0;i<n;i++) rowValues[i].type = 999;
    }

    // varchar columns that are text, ntext or image columns in ca take over their descriptions
    public  void mergeColumnTypes(ColumnArray ca) {
        // ca is matched to columnInfo by position and must not have more columns. Only a type 167
        // column that ca describes as type 34, 35 or 99 takes over ca's description and gets
        // lobOverride.
        Column[] defns = ca.columns;
        int type;
        int type2;
        for(int i=0;i<defns.length;i++) {
            type = defns[i].dbType;
            type2 = columnInfo.columns[i].dbType;
            if ((type == 34 || type == 35 || type == 99)
                &&
                 type2 == 167) {
                columnInfo.columns[i].dbType = type;
                columnInfo.columns[i].maxLength = defns[i].maxLength;
                columnInfo.columns[i].columnName = defns[i].columnName;
				columnInfo.columns[i].nullability = defns[i].nullability;
				columnInfo.columns[i].precision = defns[i].precision;
				columnInfo.columns[i].scale = defns[i].scale;
				columnInfo.columns[i].typeFlags = defns[i].typeFlags;
				columnInfo.columns[i].lobOverride = true;
            }
        }
    }

	// merges the LOB column types found before the query ran into the column info
	public void flushLobMetaData() {
        // With both sets, lobMetaData is merged first; a column it changes is no longer type 167,
        // so preExecMetaData cannot overwrite it.
        if (lobMetaData != null || preExecMetaData != null) {
            if (lobMetaData != null && preExecMetaData != null) {
                mergeColumnTypes( lobMetaData);
			    mergeColumnTypes( preExecMetaData);
            }
            else {
                mergeColumnTypes(lobMetaData != null ? lobMetaData : preExecMetaData);
            }
	    }
	}

}
