/*
 * Character reader that passes every call to a TdsBinaryInputStream built from the same arguments.
 * That stream is built either from a data handle or from a length plus a text handle. Array reads
 * use its readObject with the char array, single reads use its read(), and skip, mark, reset and
 * close are passed on unchanged.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.Reader;

public class TdsCharacterInputStream extends Reader {
    private char[] dataBuffer;
    protected TdsBinaryInputStream binStream;
    public TdsCharacterInputStream(JSQLConnection connection, JSQLStatement callingStmt, byte[] dataHandle, int columnIndex, int streamType)
     throws JSQLException {
        binStream = new TdsBinaryInputStream(connection, callingStmt, dataHandle, columnIndex, streamType);
    }

    public TdsCharacterInputStream(JSQLConnection connection, JSQLStatement callingStmt, long dataLen, String strClobHandle, int columnIndex, int streamType)
     throws JSQLException {
        binStream = new TdsBinaryInputStream(connection, callingStmt, dataLen, strClobHandle, columnIndex, streamType);
    }

    public int read() throws IOException {
        return binStream.read();
    }

    public int read(char[] cbuf) throws IOException {
        // A null cbuf throws NullPointerException here from cbuf.length, before anything is passed
        // on.
        return binStream.readObject(cbuf, 0, cbuf.length);
    }

    public int read(char[] cbuf, int offset, int len) throws IOException {
        return binStream.readObject(cbuf, offset, len);
    }

    public long skip(long n) throws IOException {
        return binStream.skip(n);
    }

    public void mark(int readAheadLimit) throws IOException {
        binStream.mark(readAheadLimit);
    }

    public void reset() throws IOException {
        binStream.reset();
    }
    public void close() throws IOException {
        binStream.close();
    }
}
