/*
 * Keeps binary data in a byte array behind the JDBC Blob interface, using the 1-based positions
 * that JDBC expects. Reads copy slices out of the array, while setBytes and the stream from
 * setBinaryStream write into it, rebuilding the array when a write reaches or passes the end.
 * Input streams that are handed out are recorded so that free() can close them. free() then drops
 * the array and marks the blob closed, after which every method that calls checkClosed throws.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory Blob over a byte array with 1-based positions. After free(), calls that check the
 * closed state throw.
 */
class JSQLBlob implements Blob, Serializable {
    /**
     * Replaced by a new array on growing writes and on truncate, and set to null by free().
     */
    private byte[] value;

    /*
     * This stream doesn't track its own closed state; only the parent blob
     * checks whether it is closed.
     */
    private class JSQLBlobOutputStream extends OutputStream {
        private JSQLBlob parentBlob;
        /**
         * 1-based position of the next byte this stream writes.
         */
        private long pos;

        private JSQLBlobOutputStream(JSQLBlob blob, long pos) {
            parentBlob = blob;
            this.pos = pos;
        }

        @Override
        public void write(int i) throws IOException {
            // Only the low byte is kept.
            write(new byte[]{(byte) (i & 0xFF)});
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            try {
                // pos advances by the bytes written, so consecutive writes append.
                pos += parentBlob.setBytes(pos, bytes, off, len);
            } catch (SQLException e) {
                // SQLException is not an IOException, so it is rethrown as one that carries only
                // its message.
                throw new IOException(e.getMessage());
            }
        }
    }

    private boolean isClosed = false;
    /*
     * Streams become active when they are created; their resources are
     * released only when this blob is freed.
     */
    private transient List<Closeable> activeStreams = new ArrayList<>(1);

    JSQLBlob() {
        this.value = new byte[0];
    }

    /**
     * The caller's array is stored itself, not copied, so in-place writes show through to it.
     */
    JSQLBlob(byte[] value) {
        this.value = value;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The list is transient and arrives as null after deserialization, so it is rebuilt here
        // for getBinaryStream to add to.
        activeStreams = new ArrayList<>(1);
    }

    @Override
    public long length() throws SQLException {
        checkClosed();
        return value.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        checkClosed();
        if (pos < 1) {
            throw new JSQLException("Invalid position index");
        }
        if (length < 0) {
            throw new JSQLException("Invalid length");
        }
        // Switches to 0-based and clamps a position past the end, so an empty array is returned
        // instead of failing; with 5 bytes and pos 7, pos becomes 6, then 5, and the buffer has
        // length 0.
        pos--;
        if (pos > value.length) {
            pos = value.length;
        }
        // The length is cut to what remains; with 5 bytes, pos 3 and length 10, the copy starts at
        // index 2 and takes 3 bytes.
        byte[] buffer = new byte[length > (value.length - pos) ? (int) (value.length - pos) : length];
        System.arraycopy(value, (int) pos, buffer, 0, buffer.length);
        return buffer;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        checkClosed();
        // ByteArrayInputStream reads this array directly, so later in-place writes are visible to
        // it. A write that reallocates leaves the stream on the old array.
        InputStream inputStream = new ByteArrayInputStream(value);
        activeStreams.add(inputStream);
        return inputStream;
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        checkClosed();
        if (start < 1) {
            throw new JSQLException("Invalid position index");
        }
        if (pattern == null) {
            return -1;
        }

        start--;
        // The loop stops where the pattern would run past the end; an empty pattern matches at the
        // start itself if start is within the array.
        for (int i = (int) start; i <= value.length - pattern.length; i++) {
            boolean b = true;
            for (int j = 0; j < pattern.length; j++) {
                if (value[i + j] != pattern[j]) {
                    b = false;
                    break;
                }
            }
            if (b) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // The pattern blob is read whole as bytes and searched with the byte-array overload.
        return (null == pattern ? -1 : position(pattern.getBytes(1, (int) pattern.length()), start));
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        checkClosed();
        if (bytes == null) {
            throw new JSQLException("Can't set null");
        }
        if (offset < 0 || offset > bytes.length) {
            throw new JSQLException("Invalid offset");
        }
        if (len < 0 || len > bytes.length - offset) {
            throw new JSQLException("Invalid length");
        }
        // A position one past the end is allowed and appends.
        if (pos <= 0 || pos > value.length + 1) {
            throw new JSQLException("Invalid position index");
        }
        pos--;
        // If the write reaches or passes the remaining bytes, the array is rebuilt at exactly
        // pos+len bytes, otherwise it is overwritten in place; with 4 bytes, pos 4 and len 3, the
        // first 3 bytes are kept in a new 6-byte array.
        if (len >= (value.length - pos)) {
            byte[] buffer = new byte[(int) pos + len];
            System.arraycopy(value, 0, buffer, 0, (int) pos);
            System.arraycopy(bytes, offset, buffer, (int) pos, len);
            value = buffer;
        } else {
            System.arraycopy(bytes, offset, value, (int) pos, len);
        }
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        checkClosed();
        if (pos < 1) {
            throw new JSQLException("Invalid position index");
        }
        // Only pos ≥ 1 is checked here; a position beyond the end plus one fails on the first
        // write, inside setBytes.
        return new JSQLBlobOutputStream(this, pos);
    }

    @Override
    public void truncate(long length) throws SQLException {
        checkClosed();
        if (length < 0) {
            throw new JSQLException("Invalid length");
        }
        // Truncation only shrinks; a length at or above the current size leaves the data
        // unchanged.
        if (value.length > length) {
            byte[] bytes = new byte[(int) length];
            System.arraycopy(value, 0, bytes, 0, bytes.length);
            value = bytes;
        }
    }

    @Override
    public void free() throws SQLException {
        // Repeated calls do nothing once the blob is closed.
        if (!isClosed) {
            if (activeStreams != null) {
                for (Closeable closeable : activeStreams) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        // Captured exceptions can be processed. But now we are
                        // sure that the streams cannot throw exceptions on close
                    }
                }
                activeStreams = null;
            }
            value = null;
            isClosed = true;
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length)
            throws SQLException {
        checkClosed();
        // pos is 1-based
        InputStream inputStream = new ByteArrayInputStream(value, (int) Math.max(pos - 1, 0), (int) length);
        activeStreams.add(inputStream);
        return inputStream;
    }

    private void checkClosed() throws JSQLException {
        if (isClosed) {
            throw new JSQLException("Is closed");
        }
    }
}
