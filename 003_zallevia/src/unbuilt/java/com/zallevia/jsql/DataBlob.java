package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * In-memory Blob over a byte array. Bytes written through setBinaryStream are held in a separate
 * buffer. They reach the array, at the stream's position, when the value is next read or changed.
 */
public class DataBlob implements Blob, Serializable {
    private byte[]      lobData;
    private ByteArrayOutputStream osStream;
    private long        streamPos;      // 1-based position given to setBinaryStream
    private JSQLConnection con;
    private boolean     bIsClosed;

    public DataBlob(JSQLConnection connection, byte[] data)
    {
        con = connection;
        // A null value becomes an empty array, so a new Blob always reports length 0 rather than
        // holding null.
        if (data == null)
            lobData = new byte[0];
        else
            lobData = data;
        bIsClosed = false;
    }

    /**
     * Writes everything written so far to the setBinaryStream buffer into the array from the
     * stream's position, growing the array when needed. The buffer is dropped once applied, so
     * later setBytes or truncate changes are kept.
     */
    private void populateFromStream()
    {
        if (osStream != null)
        {
            byte[] written = osStream.toByteArray();
            int start = (int) streamPos - 1;
            if (start + written.length > lobData.length)
            {
                byte[] bNew = new byte[start + written.length];
                System.arraycopy(lobData, 0, bNew, 0, lobData.length);
                lobData = bNew;
            }
            System.arraycopy(written, 0, lobData, start, written.length);
            osStream = null;
        }
    }
    
    /*
    ** Returns this BLOB as a stream.
     *
     * @return the binary stream
     */
    @Override
    public InputStream getBinaryStream() throws JSQLException {
        CheckClosed();

        // Must run before the array is read, or bytes written through setBinaryStream would not be
        // seen.
        populateFromStream();

        if (lobData == null)
            return null;
        else
            return new ByteArrayInputStream(getBytes( 1, (int) lobData.length));
    }
    /**
     * Returns up to <code>length</code> bytes of this BLOB, starting from
     * the <code>position</code> byte (inclusive).
     *
     * @param pos the position (1-based index) of the first byte to retrieve
     * @param length the number of consecutive bytes to return
     * @return a byte array with the requested bytes
     */
    @Override
    public byte[] getBytes(long pos, int length) throws JSQLException {

        long nSize = 0;
        long nLen = 0;

        CheckClosed();
        populateFromStream();

        // Positions are 1-based, so 0 and negatives are reported as errors.
        if (pos <= 0)
            JSQLException.makeFromDriverError( con,
                null, "Invalid position index:"+pos, null, false);

        if (lobData == null)
            return null;

        // java is zero based
        pos--;
        // When the request covers the whole value from the first byte, the internal array itself
        // is returned, not a copy. Changes to it by the caller change this Blob.
        if (pos == 0 && length >= lobData.length)
            return lobData;

        nLen = length;
        // Clamps the copy to the end of the data. Example: 10 bytes, pos 8 (7 after the
        // decrement), length 5 gives 3 bytes, indexes 7 to 9.
        if (pos + nLen > lobData.length)
            nSize = Math.max(0, lobData.length - pos);
        else
            nSize = length;
        if (nSize == 0)
            return new byte[0];

        byte [] bTemp = new byte[(int) nSize];

        System.arraycopy(this.lobData, (int) pos, bTemp, 0, (int) nSize);

        return bTemp;
    }
    /*
    ** Returns the number of bytes in this BLOB.
     *
     * @return the number of bytes
     */
    @Override
    public long length() throws JSQLException {
        CheckClosed();
        populateFromStream();

        if (lobData == null)
            return 0;
        else 
            return lobData.length;
    }
    /**
     * Returns the position at which the specified <code>pattern</code> can be
     * found,
     * at or after <code>start</code><sup>th</sup> byte.
     *
     * If <em>pattern</em> is <code>null</code>, <code>-1</code> is returned.
     *
     * @param pattern the pattern to search for
     * @param start the position to start from (1-based index)
     * @return -1 if <code>pattern</code> was not found, or the position where
     *      it first was found (1-based index)
     */
     @Override
    public long position(Blob pattern, long start) throws JSQLException {

        CheckClosed();
        if (pattern == null)
            return -1;

        try {
           // Reads the entire pattern Blob into memory, then delegates to the byte-array search.
           long position = position(pattern.getBytes(1, (int) pattern.length()), start);
           return position;

        } catch (SQLException e ) {
            JSQLException.makeFromDriverError( con, null, e.toString(), null, false);
        }
        return 0;
    }
    /**
     * Returns the position at which the specified array of <code>bytes</code>
     * can be found,
     * at or after <code>start</code><sup>th</sup> byte.
     *
     * If <em>bytes</em> is <code>null</code>, <code>-1</code> is returned.
     *
     * @param bPattern the bytes to search for
     * @param start the position to start from (1-based index)
     * @return -1 if <code>bytes</code> was not found, or the position where
     *      it first was found (1-based index)
     */
    @Override
    public long position(byte[] bPattern, long start) throws JSQLException {

        CheckClosed();
        populateFromStream();
        
        // Start is 1-based like getBytes.
        if (start <= 0)
            JSQLException.makeFromDriverError( con,
                null, "Invalid start index:"+start, null, false);

        if (lobData == null)
            return -1;
        if (bPattern == null)
            return -1;

        // Java is zero based
        start--;

        // A start past the last byte can never match.
        if (start >= lobData.length)
            return -1;

        final int l = lobData.length;

        // Plain scan that tries the pattern at every offset, so it costs up to data length times
        // pattern length comparisons.
        for (int i = (int)start; i < l; i++)
        {
            //check for match at i position
            boolean bMismatch = false;
            final long len2 = bPattern.length;
            // A pattern running past the end of the data raises an index exception, which is
            // treated as a mismatch. This stands in for an explicit tail-length check. An empty
            // pattern skips the inner loop and matches at the start position itself.
            try
            {
                for (int j = 0; j < len2; j++)
                {
                    if (lobData[i+j] != bPattern[j])
                    {
                        bMismatch = true;
                        break;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // not a match
                bMismatch = true;
            }

            // if we made it through, then the pattern was found
            if (bMismatch == false)
                return i+1;
        }

        return -1;
    }

    /*
    ** Reports an error if this BLOB has been freed or its connection is closed.
    */
    protected void CheckClosed() throws JSQLException {
        // The closed flag is tested before con, because free() sets con to null.
        if (bIsClosed)
            JSQLException.makeFromDriverError( con, null, "Blob is closed", null, false);
        if (!con.bIsOpen) {
            JSQLException.makeFromDriverError( con, null, "Connection is closed", null, false);
        }
    }

    /** 
     * <p>Truncates the <code>BLOB</code> value that this <code>Blob</code> 
     * object represents to be <code>len</code> bytes in length.
	 * </p>
	 * 
     * <p><b>Note:</b> If the value specified for <code>len</code> 
     * is greater than the length of the <code>BLOB</code> value then the 
     * value is left unchanged.
	 * </p>
	 * 
     * @param len the length, in bytes, to which the <code>BLOB</code> value that 
     *        this <code>Blob</code> object represents should be truncated
     * @throws SQLException if there is an error accessing the 
     *        <code>BLOB</code> or if there is no such <code>BLOB</code> value
     */
    @Override
    public void truncate(long len) throws SQLException {
        CheckClosed();
        populateFromStream();

        // A length larger than the data leaves it unchanged. An equal length still copies into a
        // new array of the same size.
        if (lobData.length < len)
            return;

        byte [] bNew = new byte[(int) len];
        System.arraycopy(lobData, 0, bNew, 0, (int) len);
        lobData = bNew;
    }

   /** 
     * <p>Retrieves a stream to be used to write bytes to this <code>Blob</code> 
     * object. The <code>pos</code> argument is ignored; the bytes written to the
     * stream replace the whole value the next time the data is read as a stream.
	 * </p>
	 * 
     * @param pos the position in the <code>Blob</code> at which to start writing; 
      *        the first position is <code>1</code>
     * @return a <code>java.io.OutputStream</code> object to which data can be written 
     * @throws SQLException if there is an error accessing the 
     *        <code>Blob</code>
	 * @see java.io.OutputStream 
     */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        
        CheckClosed();
        // What an earlier stream wrote is applied first; the fresh buffer is written from pos on.
        populateFromStream();
        osStream = new ByteArrayOutputStream();
        streamPos = pos;
        return osStream;
    }
    
   /** 
     * <p>Writes the given array of bytes to the <code>BLOB</code> 
     * value that this <code>Blob</code> object represents, starting at position 
     * <code>pos</code>, and returns the number of bytes written.
	 * </p> 
	 * 
     * <p> If <code>pos</code> + <i>the number of bytes written</i>-1
     * is > <code>length()</code> of the <code>Blob</code> when the method is called, then 
     * the length of the <code>BLOB</code> is extended to <code>pos</code> + <i>the number of bytes written</i>-1. 
	 * </p> 
	 * 
     * @param pos the position in the <code>BLOB</code> object at which 
     *        to start writing; the first position is <code>1</code>
     * @param bytes the array of bytes to be written to the <code>BLOB</code>
     *        value that this <code>Blob</code> object represents
     * @return the number of bytes written
     * @see #getBytes 
     */
    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        CheckClosed();
        // Writes the whole array, starting at its first element.
        return setBytes(pos, bytes, 0, bytes.length);
    }
    
    /** 
     * <p>Writes all or part of the given array of <code>byte</code>s 
     * to the <code>BLOB</code> value that this <code>Blob</code> object represents
     * and returns the number of <code>byte</code>s written.
     * Writing starts at position <code>pos</code> in the <code>BLOB</code> value; 
     * <code>len</code> bytes from the given byte array are written.
	 * </p> 
	 * 
     * <p> If <code>pos</code> + <i>the number of bytes written</i>-1
     * is > <code>length()</code> of the <code>Blob</code> when the method is called, then 
     * the length of the <code>BLOB</code> is extended to <code>pos</code> + <i>the number of bytes written</i>-1. 
	 * </p> 
	 * 
     * @param pos the position in the <code>BLOB</code> object at which 
     *        to start writing; the first position is <code>1</code>
     * @param bytes the array of bytes to be written to the <code>BLOB</code>
     *        value that this <code>Blob</code> object represents
     * @param offset the offset into the array <code>bytes</code> at which
     *        to start reading the bytes to be set
     * @param len the number of bytes to be written to the <code>BLOB</code>
     *        value from the array of bytes <code>bytes</code>
     * @return the number of bytes written
     * @see #getBytes 
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        
        CheckClosed();
        populateFromStream();
        // A null or empty array writes nothing and returns 0, before the position is checked.
        if (bytes == null || bytes.length == 0)
            return 0;

        
        if (pos <= 0)
        {
            JSQLException.makeFromDriverError( con,
                    null, "Invalid position index:"+pos, null, false);
        }
        
        // check if we need to resize the lob data to accomodate the content being written

        while (true)
        {
            // nExtra is the number of bytes the write reaches past the current end. Example: 10
            // bytes, pos 9, len 5 gives 9-1+5-10 = 3, so the array grows to 13. After one growth
            // nExtra is 0, so the loop exits.
            int nExtra = (int) pos - 1 + len - (int) this.lobData.length;
        
            if (nExtra <= 0)
                break;
        
            int nNewSize = this.lobData.length + nExtra;
            byte[] bNew = new byte[nNewSize];
            // Growth keeps the old bytes. Any gap between the old end and pos stays zero-filled,
            // e.g. 2 bytes with pos 5 and len 1 yields 5 bytes with indexes 2 and 3 zero.
            System.arraycopy(this.lobData, 0, bNew, 0, (int) lobData.length);
        
            this.lobData = bNew;
        }
        
        // offset and len are not checked against the source array here. Out-of-range values make
        // arraycopy throw an index exception.
        System.arraycopy(bytes, (int) offset, this.lobData, (int) pos - 1, (int) len);
        
        return len;
    }
    
    /**
     * Validates the requested range against the length after the setBinaryStream buffer has been
     * applied.
     */
    @Override
    public InputStream getBinaryStream(long pos, long length) throws JSQLException
    {
        CheckClosed();

        populateFromStream();

        long dataSize = length();

        if(pos <= 0)
        {
            JSQLException.makeFromDriverError(con, null, "Position should be greater than 0.", null, false);
        }
        if (length < 0 )
        {
            JSQLException.makeFromDriverError(con, null, "Length is invalid.", null, false);
        }
        // The range must end within the data. Example: 10 bytes, pos 8, length 3 ends at byte 10
        // and is allowed, while length 4 is reported.
        if ((pos + length - 1) > dataSize)
        {
            JSQLException.makeFromDriverError( con, null, "Position and length specified is greater than the actual data length :"+ dataSize, null, false);
        }

        if (lobData == null)
            return null;

        return new ByteArrayInputStream(getBytes( (int) pos, (int) length));
    }

    @Override
    public void free() throws JSQLException
    {
        // After free() every other method fails in CheckClosed. The data, buffer and connection
        // are released.
        this.bIsClosed = true;
        this.lobData = null;
        this.osStream = null;
        this.con = null;
    }    
}
