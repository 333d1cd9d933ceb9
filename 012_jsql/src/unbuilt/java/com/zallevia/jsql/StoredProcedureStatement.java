/*
 * Runs stored procedure calls through the JDBC CallableStatement interface, on top of the driver's
 * prepared statement, and picks one of two paths when it is built. If the call text names a
 * procedure whose arguments are only placeholders, procName is set and each execute writes a
 * procedure request: the name length, the name, two zero bytes and then the parameters. Any other
 * text is rewritten into an execute statement and run by the superclass after output parameters
 * are rejected. Output values are decoded only when the first getter is called: the remaining
 * results are drained, then the output tokens in byteBuffer are parsed into a one-row column set
 * that later getters read from. Parameter names are resolved through a metadata query whose result
 * is cached.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Parameters sit in the inherited parameters array with 0-based slots, while the public API takes
 * 1-based indexes. When hasReturnParam is set, slot 0 is the leading "? =" placeholder.
 */
public final class StoredProcedureStatement extends JdbcPreparedStatement implements CallableStatement
{
    /**
     * Set by the constructor only when the text is a call whose arguments are nothing but
     * placeholders. A null value sends execute, executeQuery and executeUpdate down the
     * rewritten-text path.
     */
    public String procName;
    /**
     * True when the first character other than '{' or a space is '?', as in "{? = call p(?)}".
     * Validation, type fixing, output parsing and name lookup then treat slot 0 differently.
     */
    public boolean hasReturnParam;
    private char[] charBuffer2;
    /**
     * Parameter names from the metadata query, trimmed but still carrying their first character.
     * It stays null until the first lookup by name.
     */
    private ArrayList paramNames;

    /**
     * Checks for a leading return placeholder, then either records the procedure name and clears
     * sql, or rewrites the call text. Example: "{call p(1, ?)}" is refused by parseProcName
     * because of the literal 1. Dropping everything up to "call", turning '(' into a space, adding
     * "execute " and removing the trailing '}' and ')' gives "execute  p 1, ?".
     */
    public StoredProcedureStatement(JSQLConnection connection, CommandChannel conn, String sql, int resultSetType, int resultSetConcurrency, String connCharSet, int holdability, boolean supportsNChar) throws JSQLException {
        super(connection, conn, sql, resultSetType, resultSetConcurrency, connCharSet, false, false, false, false, holdability, supportsNChar, true);
        // Parameter slots are allocated from the escaped text before this.sql is cleared or
        // rewritten below.
        this.allocateParams(SqlEscaper.escape(connection, this.sql));
        this.serverMode = 2;
        int len = this.sql.length();
        this.hasReturnParam = false;
        int i = 0;
        // Only leading '{' and spaces are skipped. "{ ? = call p}" sets hasReturnParam, while
        // "{call p(?)}" stops at 'c' and leaves it false.
        while (i < len) {
            char ch = this.sql.charAt(i);
            if (ch == '{' || ch == ' ') {
                ++i;
            }
            else {
                if (ch == '?') {
                    this.hasReturnParam = true;
                    break;
                }
                break;
            }
        }
        // parseProcName reads the constructor argument, not this.sql. A non-null name means the
        // call goes out as a procedure request, so the text is no longer kept.
        this.procName = this.parseProcName(sql);
        if (this.procName != null) {
            this.sql = null;
            return;
        }
        // Rewrite path, taken when there is no call keyword, when no terminator follows the name,
        // or when the arguments hold anything other than placeholders.
        final int callPos = this.indexOfCall(sql);
        if (callPos >= 0) {
            this.sql = sql.substring(callPos + 4);
        }
        else {
            this.sql = sql;
        }
        // Only the first '(' is replaced with a space, so "p(?)" reads "p ?)" until the closing
        // ')' is stripped below.
        final int parenPos = this.sql.indexOf(40);
        if (parenPos >= 0) {
            this.sql = this.sql.substring(0, parenPos) + " " + this.sql.substring(parenPos + 1);
        }
        // The execute prefix is added only when a call keyword was cut off. Text without one keeps
        // its words and changes only at the bracket edits.
        if (callPos >= 0) {
            this.sql = "execute " + this.sql;
        }
        this.sql = this.sql.trim();
        final int len2 = this.sql.length();
        // '}' is stripped first and ')' second, the order in which they close in "{call p(...)}".
        // Each check looks only at the last character after trimming.
        if (this.sql.charAt(len2 - 1) == '}') {
            this.sql = this.sql.substring(0, len2 - 1).trim();
        }
        final int len3 = this.sql.length();
        if (this.sql.charAt(len3 - 1) == ')') {
            this.sql = this.sql.substring(0, len3 - 1).trim();
        }
    }
    
    /**
     * Guards the rewritten-text path, which cannot return output values. Any registered output
     * parameter other than the return slot (index 0 when hasReturnParam is set) raises. Empty
     * slots are skipped.
     */
    public final void validateStaticParams() throws JSQLException {
        for (int len = this.parameters.length, i = 0; i < len; ++i) {
            if (this.parameters[i] != null && (!this.hasReturnParam || i != 0) && this.parameters[i].output) {
                JSQLException.raise(this.connection, this, "Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters", null, false);
            }
        }
    }
    
    /**
     * On the procedure path this writes the same request as sendProcedureCall and takes the update
     * count from executeUpdateInternal.
     */
    public final int executeUpdate() throws JSQLException {
        if (this.procName == null) {
            this.validateStaticParams();
            return super.executeUpdate();
        }
        // Must run before sendParams, so that output slots still at type 999 go out with a mapped
        // type.
        this.fixParamTypes();
        JSQLStatement stmt = this;
        int updateCount;
        // Servers at version 112 or later take a 2-byte name length, older ones a single byte. The
        // name, two zero bytes and the parameters follow, in that order.
        if (this.serverVersion >= 112) {
            writeShort((short) this.procName.length());
        }
        else {
            writeByte((byte) this.procName.length());
        }
        writeString(this.procName);
        writeByte((byte) 0);
        writeByte((byte) 0);
        this.sendParams(this.parameters, (JSQLCallableStatement)null);
        updateCount = stmt.executeUpdateInternal((byte)3);
        return updateCount;
    }
    
    public final ResultSet executeQuery() throws JSQLException {
        // A positive maxRows is applied with setRowCountLimit just before the call and reset to 0
        // after it.
        if (this.maxRows > 0) {
            this.setRowCountLimit(this.maxRows);
        }
        ResultSet rs = null;
        if (this.procName == null) {
            this.validateStaticParams();
            rs = super.executeQuery();
        }
        else {
            this.fixParamTypes();
            JSQLStatement stmt = this;
            if (this.serverVersion >= 112) {
                this.writeShort((short) this.procName.length());
            }
            else {
                this.writeByte((byte) this.procName.length());
            }
            this.writeString(this.procName);
            this.writeByte((byte) 0);
            this.writeByte((byte) 0);
            this.sendParams(this.parameters, (JSQLCallableStatement)null);
            rs = stmt.executeAndGetResultSet((byte)3);
        }
        // The reset goes through a separate unpooled statement, which is closed in finally even if
        // the reset fails.
        if (this.maxRows > 0) {
            final JSQLStatement limitStmt = (JSQLStatement) this.connection.createUnpooledStatement();
            try {
                limitStmt.setRowCountLimit(0);
            }
            finally {
                limitStmt.close();
            }
        }
        return rs;
    }
    
    /**
     * Only writes the request into the outgoing buffer; the caller must then execute it.
     * executeBatch calls this once per parameter set before anything is executed.
     */
    protected void sendProcedureCall() throws JSQLException {
        this.fixParamTypes();
        if (this.serverVersion >= 112) {
            this.writeShort((short) this.procName.length());
        }
        else {
            this.writeByte((byte) this.procName.length());
        }
        this.writeString(this.procName);
        this.writeByte((byte) 0);
        this.writeByte((byte) 0);
        this.sendParams(this.parameters, (JSQLCallableStatement)null);
    }
    
    /**
     * Sends every batched parameter set as its own procedure request, then reads one result per
     * set. Example: with three sets, if set 2 returns a result set, the counts come back as [n,
     * -3, m] inside a BatchUpdateException whose message names "batch 2".
     */
    public final int[] executeBatch() throws JSQLException, BatchUpdateException {
        // With nothing added to the batch, an empty array is returned.
        if (this.batchList == null) {
            this.clearBatch();
            return new int[0];
        }
        final int cnt = this.batchList.size();
        final int[] batchCounts = new int[cnt];
        String errorMessage = null;
        int index = 0;
        final int max = ConnectionBase.maxPacketSize();
        // First pass: each set replaces this.parameters and is written as a request. Requests are
        // separated by a 0x80 byte, with none after the last. A packet is flushed whenever the
        // pending bytes go over the maximum packet size. Each count starts at -2, the JDBC
        // SUCCESS_NO_INFO value.
        while (index < cnt) {
            this.parameters = (ParamDescriptor[])batchList.get(index);
            this.sendProcedureCall();
            if(index<cnt-1)
            	writeByte((byte)0x80);
            if (pendingBytes > max)
            	flushPacket();
            batchCounts[index] = -2;
            ++index;
        }
        // Second pass pairs results with sets in send order. The first comes from
        // super.executeStatement, and every later one comes from getMoreResults.
        index = 0;
        while (index < cnt) {
            try {
                boolean hasRS=false;
                if (index == 0) {
                    this.connection.log("CallableStatement.executeBatch. ParamSets:" + cnt);
                    hasRS =super.executeStatement((byte) 3);
                }
                else {
                	hasRS=getMoreResults();
                }
                // Batched calls may return only update counts, so a result set marks the entry -3,
                // the JDBC EXECUTE_FAILED value.
                if (hasRS) {
                    batchCounts[index] = -3;
                    if (errorMessage == null) {
                        errorMessage = "Batched procedures can only return an update count but a result set was returned by batch " + (index + 1);
                    }
                }
                else {
                    int update=getUpdateCount();
                    // An update count of -1 leaves the entry at -2 but still makes the whole batch
                    // fail.
                    if (update == -1) {
                        if (errorMessage == null) {
                            errorMessage = "The returned update count was -1. Either a procedure returned a result set or not every procedure returned an update count. The driver expects " + cnt + " update counts to be returned " + "from this batch.";
                        }
                    }
                    else {
                        batchCounts[index] = update;
                    }
                }
            }
            catch (SQLException e) {
                if (errorMessage == null) {
                    errorMessage = "An error occured in procedure call " + (index + 1) + " [" + e.getMessage() + "]";
                }
                batchCounts[index] = -3;
            }
            ++index;
        }
        // The batch is cleared before any exception is thrown, so a failed batch is not kept for a
        // retry.
        this.clearBatch();
        if (errorMessage != null) {
            throw new BatchUpdateException(errorMessage, "", 0, batchCounts);
        }
        return batchCounts;
    }
    
    /**
     * Same row-limit handling as executeQuery. The procedure path returns whatever
     * executeStatement reports for the written request.
     */
    public final boolean execute() throws JSQLException {
        if (this.maxRows > 0) {
            this.setRowCountLimit(this.maxRows);
        }
        boolean result = false;
        if (this.procName == null) {
            this.validateStaticParams();
            result = super.execute();
        }
        else {
        	JSQLStatement stmt = this;
        	this.sendProcedureCall();
        	result = stmt.executeStatement((byte)3);
        }
        if (this.maxRows > 0) {
            final JSQLStatement limitStmt = (JSQLStatement) this.connection.createUnpooledStatement();
            try {
                limitStmt.setRowCountLimit(0);
            }
            finally {
                limitStmt.close();
            }
        }
        return result;
    }
    
    /**
     * Gives each output slot still at sqlType 999 a type to send, mapped from its registered type.
     * CHAR (1) becomes VARCHAR (12) before mapSqlType runs. LONGVARBINARY (-4) and BLOB (2004)
     * become VARBINARY (-3). LONGVARCHAR (-1), CLOB (2005), JAVA_OBJECT, OTHER, REF and STRUCT
     * become VARCHAR. The return slot keeps 999, and slots that already hold an input type are
     * left alone.
     */
    public void fixParamTypes() throws JSQLException {
        int p = 0;
        final int len = this.parameters.length;
        while (p < len) {
            ParamDescriptor pd = this.parameters[p];
            if (pd.output && pd.sqlType == 999) {
                int fixedType = pd.registeredType;
                if (fixedType == 1) {
                    fixedType = 12;
                }
                int jt = JSQLUtil.mapSqlType(fixedType);
                if (jt == -4 || jt == 2004) {
                    jt = -3;
                }
                if (jt == -1 || jt == 2005) {
                    jt = 12;
                }
                if (jt == 2000 || jt == 1111 || jt == 2006 || jt == 2002) {
                    jt = 12;
                }
                if (this.hasReturnParam && p == 0) {
                    this.parameters[p].sqlType = 999;
                }
                else {
                    this.parameters[p].sqlType = jt;
                }
            }
            ++p;
        }
    }
    
    /**
     * Converts the index to a 0-based slot; an out-of-range index raises with the 1-based number
     * in the message. A slot with no value yet gets a new descriptor, so registering alone is
     * enough for fixParamTypes to see it. Registering again overwrites the type.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws JSQLException {
        --parameterIndex;
        if (parameterIndex < 0 || parameterIndex >= this.parameters.length) {
            JSQLException.raise(this.connection, this, "Invalid parameter index:" + (parameterIndex + 1) + " Valid range is 1 to " + this.parameters.length, "7009", false);
        }
        if (this.parameters[parameterIndex] == null) {
            this.parameters[parameterIndex] = new ParamDescriptor();
        }
        this.parameters[parameterIndex].registeredType = sqlType;
        this.parameters[parameterIndex].output = true;
    }
    
    private final void initOutputs() throws JSQLException {
        int status = 0;
        // If no return status position is known yet, it is read, and then every remaining result
        // is drained. The loop stops only when there is no result set and the update count is -1.
        // The position is checked again afterwards.
        if (this.returnStatusPos < 0) {
            this.readReturnStatus();
        	while (getMoreResults() || getUpdateCount()!=-1) {
        	}
        }
        if (this.returnStatusPos < 0) {
            JSQLException.raise(this.connection, this, "No TDS_RET_STATUS found for stored procedure output params", null, true);
        }
        this.outputPos = this.returnStatusPos;
        status = this.byteBuffer[this.outputPos];
        int outCount = 0;
        // Numbers output slots in parameter order: for slots [in, out, in, out], outputIndex
        // becomes 0 and 1 and outCount is 2.
        int p = 0;
        final int len = this.parameters.length;
        while (p < len) {
            if (this.parameters[p].output) {
                this.parameters[p].outputIndex = outCount++;
            }
            ++p;
        }
        // The outputs form a single row of outCount columns. currentRow 0 selects that row, and
        // pendingClose tells getOutputIndex the row is already loaded.
        this.columnInfo = new ColumnArray(outCount);
        this.allocateRowBuffers(outCount);
        this.readOutputParams(outCount);
        this.currentRow = 0;
        this.pendingClose = true;
    }
    
    /**
     * Maps a 1-based parameter number to the 1-based column of the output row. For example,
     * parameter 4 with outputIndex 1 gives column 2. An unregistered parameter raises, and the
     * first valid call loads the outputs.
     */
    protected final int getOutputIndex(final int parameterIndex) throws JSQLException {
        if (this.parameters == null || parameterIndex < 0 || parameterIndex > this.parameters.length) {
            JSQLException.raise(this.connection, this, "Index " + parameterIndex + " invalid for output parameter", "07009", false);
        }
        if (!this.parameters[parameterIndex - 1].output) {
            JSQLException.raise(this.connection, this, "Output parameter " + parameterIndex + " was not registered for output", "07009", true);
        }
        if (!this.pendingClose) {
            this.initOutputs();
        }
        return this.parameters[parameterIndex - 1].outputIndex + 1;
    }
    
    /**
     * Walks byteBuffer from outputPos with pos as the cursor. Each output slot p gets one
     * valueOffsets, valueLengths and nullFlags entry and one Column. Each value must start with
     * token -84 or 121, optionally after one skipped -85 block. Anything else raises and reports
     * how many values were received.
     */
    public final void readOutputParams(final int outCount) throws JSQLException {
        int pos = this.outputPos;
        int type = 0;
        int len = 0;
        int nameLen = 0;
        boolean invalidLen = false;
        int lenSize = 0;
        int shift = 0;
        int p = 0;
        while (p < outCount) {
            int token = this.byteBuffer[pos++];
            // The skipped block carries a 2-byte little-endian length. Bytes 0x06 0x00 move pos
            // past 2 + 6 = 8 bytes before the next token is read.
            if (token == -85) {
                len = ((this.byteBuffer[pos] & 0xFF) + ((this.byteBuffer[pos + 1] & 0xFF) << 8));
                pos += len + 2;
                token = this.byteBuffer[pos++];
            }
            if (token != -84 && token != 121) {
                JSQLException.raise(this.connection, this, "Insufficient output values returned from stored procedure:" + this.procName + " , expected:" + outCount + " received:" + p, null, false);
            }
            // Token 121 carries a 4-byte value. It fills slot p only when the call has a return
            // placeholder. Otherwise p is stepped back, so the ++p at the end leaves it unchanged
            // and the value is just skipped.
            if (token == 121) {
                if (!this.hasReturnParam) {
                    --p;
                }
                else {
                    this.valueLengths[p] = 4;
                    this.nullFlags[p] = false;
                    this.valueOffsets[p] = pos;
                    this.columnInfo.columns[p] = new Column("FromOutParam", 38, 0, 0, "", 0, (byte)0, (byte)0, (byte)0, (byte)0);
                }
                pos += 4;
            }
            else {
                // Ahead of the type byte come 2 bytes, a 1-byte name length with the name, and
                // then 5 more bytes.
                pos += 2;
                nameLen = (0xFF & this.byteBuffer[pos]);
                ++pos;
                pos += nameLen;
                pos = pos + 1 + 4;
                type = (0xFF & this.byteBuffer[pos]);
                ++pos;
                // On servers below version 112, the type byte is mapped through
                // TypeInfo.toLegacyType before it is stored in the column.
                if (this.serverVersion < 112) {
                    type = TypeInfo.toLegacyType(type);
                }
                this.columnInfo.columns[p] = new Column("FromOutParam", type, 0, 0, "", 0, (byte)0, (byte)0, (byte)0, (byte)0);
                // For types 35, 34 and 99, a leading byte of 0 means null. The slot is finished
                // here with its own ++p, because continue skips the one at the end. Otherwise 24
                // more bytes are skipped.
                if (type == 35 || type == 34 || type == 99) {
                	final byte textPtr = byteBuffer[pos];
                	pos++;
                    if (textPtr == 0) {
                        this.valueLengths[p] = 0;
                        this.nullFlags[p] = true;
                        this.valueOffsets[p] = pos;
                        ++p;
                        continue;
                    }
                    pos += 24;
                }
                len = 0;
                // stays set only when every length byte is 0xFF, which marks a null value
                invalidLen = true;
                lenSize = 0;
                // Fixed-length types take their length from the type and read no length bytes, so
                // lenSize stays 0.
                if (TypeInfo.hasFixedLength(this.connection, type, this.serverVersion)) {
                    len = TypeInfo.fixedLength(type);
                }
                shift = 0;
                if (len == 0) {
                    lenSize = TypeInfo.lengthPrefixSize(type, this.serverVersion);
                    // With a 1-byte prefix, one byte is skipped. Types 106 and 108 and long types
                    // then carry a precision byte and a scale byte, and the next byte is the value
                    // length.
                    if (lenSize == 1) {
                        ++pos;
                        if (type == 106 || type == 108 || JSQLUtil.isLongType(type, lenSize)) {
                            this.columnInfo.columns[p].precision = (0xFF & this.byteBuffer[pos++]);
                            this.columnInfo.columns[p].scale = (0xFF & this.byteBuffer[pos++]);
                        }
                        len = (0xFF & this.byteBuffer[pos++]);
                    }
                    else {
                        // Wider prefixes: lenSize bytes are skipped first. Servers at version 113
                        // or later skip 5 more for types 175, 167, 239 and 231. Then the value
                        // length is read.
                        pos += lenSize;
                        if (this.serverVersion >= 113 && (type == 175 || type == 167 || type == 239 || type == 231)) {
                            pos += 5;
                        }
                        // The length is little-endian. For lenSize 2, bytes 0x34 0x12 give 0x1234
                        // = 4660, and bytes 0xFF 0xFF leave invalidLen set.
                        int s = 0;
                        while (s < lenSize) {
                        	final byte lenByte = byteBuffer[pos++];
                        	if (lenByte != -1)
                                invalidLen = false;
                            len += ((0xFF & lenByte) << shift);
                            shift += 8;
                            ++s;
                        }
                    }
                }
                this.valueLengths[p] = len;
                this.valueOffsets[p] = pos;
                this.nullFlags[p] = false;
                // Null rules: before server version 112, a zero length means null. With a 2-byte
                // prefix, a value is null only when every length byte was 0xFF, and len is zeroed
                // so pos does not skip a value that is not there. Any other prefix size except 4
                // is null when the length is 0. A 4-byte prefix is never marked null here.
                if (this.serverVersion < 112) {
                    this.nullFlags[p] = (len == 0);
                }
                else if (lenSize == 2) {
                    if (invalidLen) {
                        this.nullFlags[p] = true;
                        len = 0;
                    }
                }
                else if (lenSize != 4) {
                    this.nullFlags[p] = (len == 0);
                }
                pos += len;
            }
            ++p;
        }
    }
    
    /**
     * The type name is ignored; only the index and SQL type are registered.
     */
    public void registerOutParameter(final int parameterIndex, final int sqlType, final String typeName) throws JSQLException {
        this.registerOutParameter(parameterIndex, sqlType);
    }
    
    public void registerOutParameter(final int parameterIndex, final int sqlType, final int scale) throws JSQLException {
        this.registerOutParameter(parameterIndex, sqlType);
        // parameterIndex is still 1-based here, hence the -1 when the scale is stored.
        this.parameters[parameterIndex - 1].scale = scale;
    }
    
    /**
     * Tries the spellings "call ", "CALL " and "Call " in that order and returns the position of
     * the first one found. Other mixes, such as "cALL ", give -1. The trailing space is required.
     */
    private final int indexOfCall(final String sql) {
        int pos = sql.indexOf("call ") ;
        if ( pos < 0 )
        {
            pos = sql.indexOf("CALL " );
        }

        if ( pos < 0 )
        {
            pos = sql.indexOf("Call ");
        }
        return pos;
    }
    
    /**
     * Returns the name only when the text after it is made of spaces, '?', '(', ')', ',', '{' and
     * '}'. For example, "{call p(?, ?)}" gives "p", while "{call p(1)}" gives null. The name ends
     * at the first '(' after it, failing that at a space, then at '}'. If none of these is found,
     * the result is null.
     */
    private final String parseProcName(final String sql) throws JSQLException {
        int start = this.indexOfCall(sql);
        if (start < 0) {
            return null;
        }
        start += 4;
        // Skips the spaces after the keyword, so start lands on the first character of the name.
        for (int i = start; i < sql.length(); ++i) {
            if (sql.charAt(i) != ' ') {
                start = i;
                break;
            }
        }
        int end = sql.indexOf(40, start);
        if (end <= 0) {
            end = sql.indexOf(32, start);
            if (end <= 0) {
                end = sql.indexOf(125, start);
            }
        }
        if (end < 0) {
        	return null;
        }
        for(int i=end,len = sql.length();i<len;i++) {
            char ch=sql.charAt(i);
            if(ch==' '||ch=='?'||ch=='('||ch==')'||ch==','||ch=='{'||ch=='}')
                continue;
            return null;
        }
        return sql.substring(start, end).trim();
    }
    
    /**
     * A null value falls back to the inherited lastInt instead of 0.
     */
    public int getInt(final int parameterIndex) throws JSQLException {
        final int outIndex = this.getOutputIndex(parameterIndex);
        final Object val = this.getColumnObject(outIndex, 4);
        if (val == null) {
            return this.lastInt;
        }
        return (int)val;
    }
    
    public int getInt(final String parameterName) throws JSQLException {
        return this.getInt(this.getParamIndex(parameterName));
    }
    
    public String getString(final int parameterIndex) throws JSQLException {
        final Object val = this.getColumnObject(this.getOutputIndex(parameterIndex), 1);
        if (val == null) {
            return null;
        }
        return (String)val;
    }
    
    public String getString(final String parameterName) throws JSQLException {
        return this.getString(this.getParamIndex(parameterName));
    }
    
    /**
     * The scale argument is not used; the value comes back as stored.
     */
    public BigDecimal getBigDecimal(final int parameterIndex, final int scale) throws JSQLException {
        return (BigDecimal)this.getColumnObject(this.getOutputIndex(parameterIndex), 3);
    }
    
    /**
     * Resolves the name with getParamIndex and delegates, passing the scale on unused.
     */
    public BigDecimal getBigDecimal2(final String parameterName, final int scale) throws JSQLException {
        return this.getBigDecimal(this.getParamIndex(parameterName), scale);
    }
    
    /**
     * A null value gives false; other getters for primitives give 0.
     */
    public boolean getBoolean(final int parameterIndex) throws JSQLException {
        final Object val = this.getColumnObject(this.getOutputIndex(parameterIndex), -7);
        if (val == null) {
            return false;
        }
        return (boolean)val;
    }
    
    public boolean getBoolean(final String parameterName) throws JSQLException {
        return this.getBoolean(this.getParamIndex(parameterName));
    }
    
    /**
     * Narrows getInt by a cast that keeps the low 8 bits, so 300 becomes 44.
     */
    public byte getByte(final int parameterIndex) throws JSQLException {
        return (byte)this.getInt(parameterIndex);
    }
    
    public byte getByte(final String parameterName) throws JSQLException {
        return this.getByte(this.getParamIndex(parameterName));
    }
    
    public byte[] getBytes(final int parameterIndex) throws JSQLException {
        return (byte[])this.getColumnObject(this.getOutputIndex(parameterIndex), -2);
    }
    
    public byte[] getBytes(final String parameterName) throws JSQLException {
        return this.getBytes(this.getParamIndex(parameterName));
    }
    
    /**
     * Built from getTimestamp, so the Date keeps the timestamp's full millisecond value, including
     * the time of day.
     */
    public Date getDate(final int parameterIndex) throws JSQLException {
        final Timestamp ts = this.getTimestamp(parameterIndex);
        if (ts == null) {
            return null;
        }
        return new Date(ts.getTime());
    }
    
    public Date getDate(final String parameterName) throws JSQLException {
        return this.getDate(this.getParamIndex(parameterName));
    }
    
    public double getDouble(final int parameterIndex) throws JSQLException {
        final Object val = this.getColumnObject(this.getOutputIndex(parameterIndex), 8);
        if (val == null) {
            return 0.0;
        }
        return (double)val;
    }
    
    public double getDouble(final String parameterName) throws JSQLException {
        return this.getDouble(this.getParamIndex(parameterName));
    }
    
    public float getFloat(final int parameterIndex) throws JSQLException {
        final Object val = this.getColumnObject(this.getOutputIndex(parameterIndex), 6);
        if (val == null) {
            return 0.0f;
        }
        return (float)val;
    }
    
    public float getFloat(final String parameterName) throws JSQLException {
        return this.getFloat(this.getParamIndex(parameterName));
    }
    
    public long getLong(final int parameterIndex) throws JSQLException {
        final Object val = this.getColumnObject(this.getOutputIndex(parameterIndex), -5);
        if (val == null) {
            return 0L;
        }
        return (long)val;
    }
    
    public long getLong(final String parameterName) throws JSQLException {
        return this.getLong(this.getParamIndex(parameterName));
    }
    
    public Object getObject(final int parameterIndex) throws JSQLException {
        final int outIndex = this.getOutputIndex(parameterIndex);
        Object obj = this.getColumnObject(outIndex, 0);
        if (obj == null) {
            return null;
        }
        // For a slot whose sqlType is BIGINT (-5), the value is read as a String, cut at the first
        // '.', and parsed, so "42.0" becomes 42L.
        if (this.parameters[parameterIndex - 1].sqlType == -5 && obj != null) {
            String val = (String)obj;
            final int dot = val.indexOf(46);
            if (dot >= 0) {
                val = val.substring(0, dot);
            }
            obj = new Long(val);
        }
        // Character column types are returned unchanged. Case 109 falls through into 111: a REAL
        // (7) registration turns the Double into a Float, and then the DATE (91) and TIME (92)
        // checks run on the same value.
        switch (this.columnInfo.columns[outIndex - 1].typeCode) {
            case 35:
            case 99:
            case 167:
            case 175:
            case 231:
            case 239: {
                return obj;
            }
            case 109: {
                if (this.parameters[parameterIndex - 1].registeredType == 7) {
                    final Double d = (Double)obj;
                    obj = new Float(d.floatValue());
                }
            }
            case 111: {
                if (this.parameters[parameterIndex - 1].registeredType == 91) {
                    final Timestamp ts = (Timestamp)obj;
                    return JSQLUtil.toDate(ts);
                }
                if (this.parameters[parameterIndex - 1].registeredType == 92) {
                    final Timestamp ts = (Timestamp)obj;
                    final Time t = new Time(JSQLUtil.normalizeTime(ts).getTime());
                    return t;
                }
                break;
            }
        }
        return obj;
    }
    
    public Object getObject(final String parameterName) throws JSQLException {
        return this.getObject(this.getParamIndex(parameterName));
    }
    
    /**
     * Narrows getInt by a cast that keeps the low 16 bits, so 70000 becomes 4464.
     */
    public short getShort(final int parameterIndex) throws JSQLException {
        return (short)this.getInt(parameterIndex);
    }
    
    public short getShort(final String parameterName) throws JSQLException {
        return this.getShort(this.getParamIndex(parameterName));
    }
    
    /**
     * The timestamp goes through JSQLUtil.normalizeTime before it becomes a Time.
     */
    public Time getTime(final int parameterIndex) throws JSQLException {
        final Timestamp ts = this.getTimestamp(parameterIndex);
        if (ts == null) {
            return null;
        }
        final Timestamp ts2 = JSQLUtil.normalizeTime(ts);
        return new Time(ts2.getTime());
    }
    
    public Time getTime(final String parameterName) throws JSQLException {
        return this.getTime(this.getParamIndex(parameterName));
    }
    
    public Timestamp getTimestamp(final int parameterIndex) throws JSQLException {
        return (Timestamp)this.getColumnObject(this.getOutputIndex(parameterIndex), 93);
    }
    
    public Timestamp getTimestamp(final String parameterName) throws JSQLException {
        return this.getTimestamp(this.getParamIndex(parameterName));
    }
    
    public boolean wasNull() throws JSQLException {
        return this.wasNull;
    }
    
    public BigDecimal getBigDecimal(final int parameterIndex) throws JSQLException {
        final BigDecimal num = (BigDecimal)this.getColumnObject(this.getOutputIndex(parameterIndex), 3);
        return num;
    }
    
    public BigDecimal getBigDecimal(final String parameterName) throws JSQLException {
        return this.getBigDecimal(this.getParamIndex(parameterName));
    }
    
    /**
     * activeCalendar is set for the nested getter and set back to null after it returns.
     */
    public Date getDate(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.activeCalendar = cal;
        final Date d = this.getDate(parameterIndex);
        this.activeCalendar = null;
        return d;
    }
    
    public Date getDate(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getDate(this.getParamIndex(parameterName), cal);
    }
    
    public Time getTime(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.activeCalendar = cal;
        final Time t = this.getTime(parameterIndex);
        this.activeCalendar = null;
        return t;
    }
    
    public Time getTime(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getTime(this.getParamIndex(parameterName), cal);
    }
    
    public Timestamp getTimestamp(final int parameterIndex, final Calendar cal) throws JSQLException {
        this.activeCalendar = cal;
        final Timestamp ts = this.getTimestamp(parameterIndex);
        this.activeCalendar = null;
        return ts;
    }
    
    public Timestamp getTimestamp(final String parameterName, final Calendar cal) throws JSQLException {
        return this.getTimestamp(this.getParamIndex(parameterName), cal);
    }
    
    /**
     * Wraps the bytes from getBytes in a BlobImpl; getClob below wraps getString the same way.
     */
    public Blob getBlob(final int i) throws JSQLException {
        return new BlobImpl(this.connection, this.getBytes(i));
    }
    
    public Blob getBlob(final String parameterName) throws JSQLException {
        return this.getBlob(this.getParamIndex(parameterName));
    }
    
    public Clob getClob(final int i) throws JSQLException {
        return new ClobImpl(this.connection, this.getString(i));
    }
    
    public Clob getClob(final String parameterName) throws JSQLException {
        return this.getClob(this.getParamIndex(parameterName));
    }
    
    public Object getObject(final int i, final Map map) throws JSQLException {
    	unsupported();
        return null;
    }
    
    public Object getObject(final String parameterName, final Map map) throws JSQLException {
        return this.getObject(this.getParamIndex(parameterName), map);
    }
    
    public Ref getRef(final int parameterIndex) throws JSQLException {
    	unsupported();
        return null;
    }
    
    public Ref getRef(final String parameterName) throws JSQLException {
        return this.getRef(this.getParamIndex(parameterName));
    }
    
    public Array getArray(final int i) throws JSQLException {
        unsupported();
        return null;
    }
    
    public Array getArray(final String parameterName) throws JSQLException {
        return this.getArray(this.getParamIndex(parameterName));
    }
    
    /**
     * Turns a parameter name into an index for the index-based methods. The first call loads every
     * name through "exec sp_sproc_columns", reading the fourth column of each row, and the list is
     * then cached in paramNames. A name that is not found raises "not defined".
     */
    private int getParamIndex(final String paramName) throws JSQLException {
        if (this.paramNames == null) {
            try {
                final JSQLStatement metaStmt = (JSQLStatement) this.connection.createUnpooledStatement();
                try {
                    // The procedure name is appended to the query text as it stands.
                    final String callText = "exec sp_sproc_columns " + this.procName + ", @ODBCVer=3";
                    final ResultSet rs = metaStmt.executeQuery(callText);
                    this.paramNames = new ArrayList();
                    while (rs.next()) {
                        final String colName = rs.getString(4);
                        this.paramNames.add(colName.trim());
                    }
                    rs.close();
                }
                finally {
                    metaStmt.close();
                }
            }
            catch (SQLException e) {
                JSQLException.raise(this.connection, this, e.toString(), null, false);
            }
        }
        int paramCount = 0;
        if (this.paramNames != null) {
            paramCount = this.paramNames.size();
        }
        int paramPos = 0;
        while (paramPos < paramCount) {
            final String name = (String)this.paramNames.get(paramPos);
            // Stored names lose their first character before the comparison, which ignores case:
            // "@Id" matches "id".
            if (name.substring(1, name.length()).equalsIgnoreCase(paramName)) {
                break;
            }
            ++paramPos;
        }
        if (paramPos >= paramCount) {
            JSQLException.raise(this.connection, this, "Parameter " + paramName + " not defined for procedure " + this.procName, "07009", false);
        }
        // Example: with names ["@a", "@b"], looking up "b" gives 1, or 2 when hasReturnParam is
        // set.
        if (this.hasReturnParam) {
            return paramPos + 1;
        }
        return paramPos;
    }

	/**
	 * Each named setter resolves the name with getParamIndex and then calls the matching
	 * index-based setter.
	 */
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws JSQLException {
        this.setTimestamp(this.getParamIndex(parameterName), x, cal);		
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws JSQLException {
        this.setTime(this.getParamIndex(parameterName), x, cal);		
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws JSQLException {
        this.setDate(this.getParamIndex(parameterName), x, cal);		
	}

	public void setCharacterStream(String paramName, Reader reader, int length) throws JSQLException {
		this.setCharacterStream(this.getParamIndex(paramName), reader, length);
	}

	public void setObject(String parameterName, Object x) throws JSQLException {
        this.setObject(this.getParamIndex(parameterName), x);
		
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws JSQLException {
        this.setObject(this.getParamIndex(parameterName), x, targetSqlType);
		
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws JSQLException {
        this.setObject(this.getParamIndex(parameterName), x, targetSqlType,scale);
		
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws JSQLException {
        this.setBinaryStream(this.getParamIndex(parameterName), x, length);		
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws JSQLException {
        this.setAsciiStream(this.getParamIndex(parameterName), x, length);		
	}

	public void setTimestamp(String parameterName, Timestamp x) throws JSQLException {
        this.setTimestamp(this.getParamIndex(parameterName), x);
		
	}

	public void setDate(String parameterName, Date x) throws JSQLException {
        this.setDate(this.getParamIndex(parameterName), x);
		
	}

	public void setTime(String parameterName, Time x) throws JSQLException {
        this.setTime(this.getParamIndex(parameterName), x);
		
	}

	public void setBytes(String parameterName, byte[] x) throws JSQLException {
        this.setBytes(this.getParamIndex(parameterName), x);
		
	}

	public void setByte(String parameterName, byte x) throws JSQLException {
        this.setByte(this.getParamIndex(parameterName), x);		
	}

	public void setString(String parameterName, String x) throws JSQLException {
        this.setString(this.getParamIndex(parameterName), x);		
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws JSQLException {
        this.setBigDecimal(this.getParamIndex(parameterName), x);
		
	}

	public void setDouble(String parameterName, double x) throws JSQLException {
        this.setDouble(this.getParamIndex(parameterName), x);
		
	}

	public void setFloat(String parameterName, float x) throws JSQLException {
        this.setFloat(this.getParamIndex(parameterName), x);
		
	}

	public void setInt(String parameterName, int x) throws JSQLException {
        this.setInt(this.getParamIndex(parameterName), x);
		
	}

	public void setLong(String parameterName, long x) throws JSQLException {
        this.setLong(this.getParamIndex(parameterName), x);		
	}

	public void setShort(String parameterName, short x) throws JSQLException {
        this.setShort(this.getParamIndex(parameterName), x);		
		
	}

	public void setBoolean(String parameterName, boolean x) throws JSQLException {
        this.setBoolean(this.getParamIndex(parameterName), x);		
	}

	public void setNull(String parameterName, int sqlType) throws JSQLException {
        this.setNull(this.getParamIndex(parameterName),sqlType);		
	}

	/**
	 * The type name is ignored; only the SQL type is passed on.
	 */
	public void setNull(String parameterName, int sqlType,String typeName) throws JSQLException {
        this.setNull(this.getParamIndex(parameterName),sqlType);		
	}

	public void setURL(String parameterName,URL url) throws JSQLException {
        this.setURL(this.getParamIndex(parameterName),url); 
	}

	/**
	 * Both getURL forms throw the exception built by JSQLUtil.notSupported.
	 */
	public URL getURL(int parameterIndex) throws JSQLException {
		throw JSQLUtil.notSupported("getURL");		
	}

	public URL getURL(String parameterName) throws JSQLException {
		throw JSQLUtil.notSupported("getURL");		
	}

	/**
	 * The named registerOutParameter forms resolve the name first, then use the index-based
	 * versions above.
	 */
	public void registerOutParameter(String paramName,int sqlType, String typeName) throws JSQLException {
		this.registerOutParameter(this.getParamIndex(paramName), sqlType, typeName);		
	}

	public void registerOutParameter(String paramName,int sqlType, int scale)	throws JSQLException {
		this.registerOutParameter(this.getParamIndex(paramName), sqlType, scale);		
	}

	public void registerOutParameter(String paramName, int sqlType) throws JSQLException {
		this.registerOutParameter(this.getParamIndex(paramName), sqlType);		
	}
}
