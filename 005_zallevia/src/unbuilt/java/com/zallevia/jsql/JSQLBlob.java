package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A binary large object whose bytes are held in memory.
 */
public class JSQLBlob implements Blob, java.io.Serializable {

    /**
     * May be null, meaning no value; getBinaryStream and getBytes then return null and length
     * returns 0.
     */
    private byte[] data;

    private ByteArrayOutputStream outputBuffer;

    JSQLConnection connection;

    /**
     * Create a new JSQLBlob instance.
     */
    public JSQLBlob(JSQLConnection theConnection, byte[] theData) {
        connection = theConnection;
        data = theData;
    }

    /**
     * When a write buffer exists, its contents replace the start of data; bytes past its end stay.
     */
    private void flushBuffer() {
        if (outputBuffer == null)
            return;
        byte[] written = outputBuffer.toByteArray();
        if (data != null && data.length > written.length)
            System.arraycopy(written, 0, data, 0, written.length);
        else
            data = written;
    }

    /**
     * Returns the value of this Blob object as a stream of uninterpreted bytes.
     * <p>
     * JDBC 2.0
     *
     * @return an InputStream object whose successive bytes are the SQL BLOB value designated by this Blob object, or null if there is no value
     * @exception JSQLException
     *                if a database access error occurs
     */
    public java.io.InputStream getBinaryStream()
            throws JSQLException {
        flushBuffer();
        if (data == null)
            return null;
        // A full-range getBytes hands back data itself, so the stream reads the live array.
        return new ByteArrayInputStream(getBytes(1, data.length));
    }

    /**
     * Returns all or part of this Blob object as an array of uninterpreted bytes.
     * <p>
     * JDBC 2.0
     *
     * @param position
     *                the ordinal position of the first byte in the Blob value to be extracted; the first byte is at position 1
     * @param length
     *                the number of consecutive bytes to be copied
     *
     * @return a byte array containing up to <code>length</code> consecutive bytes from the BLOB value designated by this Blob object, starting with the
     *         byte at position <code>position</code>
     *
     * @exception JSQLException
     *                if the position is invalid
     */
    public byte[] getBytes(long position, int length)
            throws JSQLException {
        long offset;
        if (position <= 0)
            throw new JSQLException(connection, null, ("Invalid position index:" + position), false);
        flushBuffer();
        if (data == null)
            return null;
        // Positions are 1-based. A request covering the whole value returns the internal array,
        // not a copy.
        if (((offset = (position - 1)) == 0) && (length >= data.length))
            return data;
        if ((offset > data.length) || (length < 0))
            throw new JSQLException(connection, null, ("Invalid position index:" + position + " length:" + length), false);
        long newLength = 0;
        // Clamped to the end, e.g. 10 bytes, position 8, length 5 gives offset 7 and 3 bytes.
        if ((offset + length) > data.length)
            newLength = data.length - offset;
        else
            newLength = length;
        byte dta[] = new byte[(int) newLength];
        System.arraycopy(data, (int) offset, dta, 0, (int) newLength);
        return dta;
    }

    /**
     * Retrieves the number of bytes in this Blob object.
     * <p>
     * JDBC 2.0
     *
     * @return the length of the BLOB in byte
     * @exception JSQLException
     *                if a database access error occurs
     */
    public long length() throws JSQLException {
        flushBuffer();
        if (data == null)
            return 0;
        return data.length;
    }

    /**
     * Determines the byte position at which the specified Blob object begins within this Blob object. The search begins at position <code>start</code>.
     * <p>
     * JDBC 2.0
     *
     * @param blob
     *                the Blob object for which you are searching
     * @param start
     *                the position at which to begin searching; the first position is 1
     * @return the position at which the Blob object begins or -1 if not found or blob is null
     * @exception JSQLException
     *                if the search fails or the start position is invalid
     */
    public long position(Blob blob, long start)
            throws JSQLException {
        if (blob == null)
            return -1;
        else {
            try {
                // Reads the whole other blob into memory; its length must fit an int.
                byte bout[] = blob.getBytes(1, (int) blob.length());
                return position(bout, start);
            } catch (SQLException exp) {
                // Errors from the other blob are reported with their message text.
                throw new JSQLException(connection, null, exp.toString(), false);
            }
        }
    }

    /**
     * Determines the byte position at which the specified byte <code>pattern</code> begins within this <code>Blob</code> object. The search begins at
     * position <code>start</code>.
     * <p>
     * JDBC 2.0
     *
     * @param pattern
     *                the byte array for which you are searching
     * @param start
     *                the position at which to begin searching; the first position is 1
     * @return the position at which the pattern appears, else -1
     * @exception JSQLException
     *                if the start position is invalid
     */
    public long position(byte[] pattern, long start)
            throws JSQLException {
        if (start <= 0)
            throw new JSQLException(connection, null, ("Invalid start index:" + start), false);
        flushBuffer();
        if (data == null)
            return -1;
        if (pattern == null)
            return -1;
        long startIndex = (start - 1);
        if (startIndex >= data.length)
            return -1;

        int size = data.length;

        int length;
        // Plain scan from each index, e.g. data {1,2,3,2,3}, pattern {2,3}, start 3 returns 4.
        for (int i = (int) startIndex; i < size; i++) {
            length = pattern.length;
            boolean compareFailed = false;
            try {
                for (int j = 0; j < length; j++) {
                    if (data[i + j] != pattern[j]) {
                        compareFailed = true;
                        break;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioxe) {
                // A pattern running past the end of data counts as no match at that index.
                compareFailed = true;
            }

            // An empty pattern matches at once and returns start.
            if (!compareFailed)
                return (i + 1);
        }
        return -1;
    }

    /**
     * Returns up to length bytes from position as a stream, or null if there is no value.
     */
    public java.io.InputStream getBinaryStream(long position, long length)
            throws JSQLException {
        flushBuffer();
        if (data == null)
            return null;
        return new ByteArrayInputStream(getBytes(position, (int) length));
    }

    public int setBytes(long position, byte[] bytes) throws SQLException {
        return setBytes(position, bytes, 0, bytes.length);
    }

    /**
     * Writes len bytes of bytes, from offset, at position, growing the value when they run past its
     * end. A pending stream is applied first and takes no more writes.
     */
    public int setBytes(long position, byte[] bytes, int offset, int len) throws SQLException {
        if (position <= 0)
            throw new JSQLException(connection, null, ("Invalid position index:" + position), false);
        flushBuffer();
        outputBuffer = null;
        if (data == null)
            data = new byte[0];
        if (position - 1 + len > data.length)
            data = java.util.Arrays.copyOf(data, (int) (position - 1 + len));
        System.arraycopy(bytes, offset, data, (int) (position - 1), len);
        return len;
    }

    /**
     * The stream starts with the bytes before position, so what is written to it lands at position;
     * flushBuffer applies it.
     */
    public java.io.OutputStream setBinaryStream(long position) throws SQLException {
        if (position <= 0)
            throw new JSQLException(connection, null, ("Invalid position index:" + position), false);
        flushBuffer();
        outputBuffer = new ByteArrayOutputStream();
        outputBuffer.write(java.util.Arrays.copyOf(data == null ? new byte[0] : data, (int) (position - 1)), 0, (int) (position - 1));
        return outputBuffer;
    }

    public void truncate(long len) throws SQLException {
        flushBuffer();
        outputBuffer = null;
        if (data != null && len < data.length)
            data = java.util.Arrays.copyOf(data, (int) len);
    }

    public void free() {
        data = null;
        outputBuffer = null;
    }
}
