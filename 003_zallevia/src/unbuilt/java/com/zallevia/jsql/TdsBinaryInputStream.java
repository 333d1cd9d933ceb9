/*
 * Streams one large text or image column value by running READTEXT queries on an internal
 * statement, fetching exactly the requested number of units per read call. The handle constructor
 * pulls a length and a text pointer out of a raw handle and passes them to the main constructor,
 * which looks up the table and column names from callingStmt's column metadata. nextReadIndex is
 * the shared cursor: reads advance it through getNextChunk, skip moves it without querying, and
 * available reports what is left of dbDataLen. streamType chooses byte chunks or character chunks
 * throughout.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TdsBinaryInputStream extends InputStream {
    protected JSQLStatement statement;
    protected JSQLConnection connection;

    protected JSQLStatement callingStmt;

    protected int columnIndex;
    protected long dbDataLen;
    protected int nextReadIndex;
    protected int lastMarkAbsPos;
    protected String strBlobHandle;
    protected String tableName;
    protected String columnName;
    protected int streamType;  //0-Binary Stream, otherwise Character Stream

    public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement callingStmt, byte[] dataHandle, int columnIndex, int streamType)
     throws JSQLException {
         this(connection, callingStmt, getDataSize(dataHandle), getBlobHandle(dataHandle), columnIndex, streamType);
    }

    public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement callingStmt, long dataLen, String strBlobHandle, int columnIndex, int streamType)
     throws JSQLException {
        this.streamType = streamType;
        this.connection = connection;
        this.callingStmt = callingStmt;
        this.columnIndex = columnIndex;
        this.dbDataLen = dataLen;
        this.strBlobHandle = strBlobHandle;
        try {
            // READTEXT queries run on this separate statement; callingStmt is consulted only for
            // column names below.
            statement = (JSQLStatement)connection.createInternalStatement();
        } catch (SQLException e) {
            JSQLException.makeFromDriverError(connection, statement, e.getMessage(),null,true);
        }
        Columns cols = callingStmt.columns;
        columnName = cols.column[columnIndex].name;
        tableName = cols.column[columnIndex].tableName;
        nextReadIndex = 0;
    }

    private Object getNextChunk(Object data, long numOfBytes) throws IOException {
        try {
            // Reads numOfBytes units starting at offset nextReadIndex through the row's text
            // pointer, for example offset 100 and count 50 end the query with "100 50".
            String query = "READTEXT "+tableName+"."+columnName+" 0x"+strBlobHandle+" "+nextReadIndex+" "+numOfBytes;
            ResultSet rs = statement.executeQuery(query);
            long dataRead;
            rs.next();
            if (streamType == 0) {
                data = rs.getBytes(1);
                dataRead = ((byte[])(byte[])data).length;
                // A short chunk is an error rather than a partial read, so callers always receive
                // exactly the count they asked for.
                if (dataRead != numOfBytes)
                    throw new IOException("Wrong byte[] length, expect:"+numOfBytes+" got:"+dataRead);
            } else {
                data = rs.getString(1).toCharArray();
                dataRead = ((char[])(char[])data).length;
                if (dataRead != numOfBytes)
                    throw new IOException("Wrong char[] length, expect:"+numOfBytes+" got:"+dataRead);
            }
            rs.close();
            // The cursor moves only after the chunk length has been checked.
            nextReadIndex =(int) (nextReadIndex + numOfBytes);
            return data;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static long getDataSize(byte[] dataHandle) {
        // The first 16 characters hold the length as decimal text; trim drops any padding before
        // parsing, so the value must fit in an int.
        String strLen = new String(dataHandle).substring(0, 16);
        long dataLen = (long) Integer.parseInt(strLen.trim());
        return dataLen;
    }

    private static String getBlobHandle(byte[] dataHandle) {
        // the 16-byte text pointer starts at offset 17 of the handle
        byte[] textptrHandle = new byte[16];
        System.arraycopy(dataHandle, 17, textptrHandle, 0, textptrHandle.length);

        // Convert the byte array to a hex string.
        StringBuffer sb = new StringBuffer(textptrHandle.length * 2);
        for (int i = 0; i < textptrHandle.length; i++) {
            // Each byte becomes two hex digits, high nibble first, giving a 32-character handle;
            // masking with 0xf0 before shifting keeps a negative byte from sign-extending.
            sb.append(ParameterUtils.hex[(textptrHandle[i] & 0xf0) >> 4]);
            sb.append(ParameterUtils.hex[textptrHandle[i] & 0xf]);
        }

        String blobHandle = new String(sb);
        return blobHandle;
    }

    public int read(byte[] into, int intoOffset, int intoLength) throws IOException {
        return readObject(into, intoOffset, intoLength);
    }

    public int read(byte[] into) throws IOException {
        return read(into, 0, into.length);
    }

    /**
     * into must be a byte[] when streamType is 0 and a char[] otherwise, or the cast below throws
     * ClassCastException.
     */
    public int readObject(Object into, int intoOffset, int intoLength) throws IOException {

        int count = 0;
        if (into == null) {
            throw new NullPointerException("null bufer specified");
        }

        byte[] intoBin = null;
        char[] intoChar = null;
        int bufferLen = 0;

        if (streamType == 0) {
            intoBin = (byte[])into;
            bufferLen = intoBin.length - intoOffset;
        } else {
            intoChar = (char[])into;
            bufferLen = intoChar.length  - intoOffset;
        }

        // Clamps the request to the room after intoOffset, for example a 10-element buffer, offset
        // 4 and length 8 read 6.
        if (bufferLen < intoLength) {
            intoLength = bufferLen;
        }
        if (nextReadIndex + intoLength <= dbDataLen) {
            Object med = getNextChunk(into, intoLength);
            System.arraycopy(med, 0, into, intoOffset, intoLength);
            return intoLength;
        } else {
            // Near the end only the remainder is read, for example length 100, cursor 90 and
            // request 20 read 10; once the cursor reaches dbDataLen the method returns -1.
            intoLength = (int)dbDataLen - nextReadIndex;
            if (intoLength > 0) {
                Object med = getNextChunk(into, intoLength);
                System.arraycopy(med, 0, into, intoOffset, intoLength);
                return intoLength;
            } else {
                return -1;
            }
        }
    }

    /*
     * Reads a byte of data from this input stream.
     */
    public int read() throws IOException {
        if (streamType == 0) {
            byte[] into = new byte[1];
            int ret  = readObject(into, 0, 1);
            // Masking to 0..255 keeps a byte of 0xFF from being returned as -1, which would signal
            // end of stream.
            if (ret != -1)
                return (int)(0xff & (into[0]));
            else
                return -1;
        } else {
            char[] into = new char[1];
            int ret  = readObject(into, 0, 1);
            if (ret != -1)
                return into[0];
            else
                return -1;
        }
    }

    public void mark(int maxBytesToSkip) {
        lastMarkAbsPos = nextReadIndex;
    }

    public synchronized void reset() throws IOException {
    }
    public boolean markSupported() {
        return true;
    }

    public long skip(long toSkip) throws IOException {
       int startIndex = nextReadIndex;
       // Skipping stops at dbDataLen and returns the distance actually moved, for example length
       // 100, cursor 90 and skip 20 return 10.
       if (nextReadIndex+toSkip >= dbDataLen) {
            nextReadIndex = (int)dbDataLen;
       } else {
           nextReadIndex += (int)toSkip;
       }
       return nextReadIndex - startIndex;
    }

    public int available() throws IOException {
        return  (int)(dbDataLen - nextReadIndex);
    }

    public void close() throws IOException {
        try {
            // Only the internal statement is closed; callingStmt and the connection stay open.
            if (statement != null)
                statement.close();
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
}
