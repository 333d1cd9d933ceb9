package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Blob held entirely in memory as a byte array, with 1-based positions as in JDBC. Every public
 * method except free() calls CheckClosed first. Bytes written through setBinaryStream reach
 * lobData, at the stream's position, when any method reads or changes the data.
 */
public class DataBlob implements java.sql.Blob, Serializable {

    /**
     * The constructor never leaves this null; free() sets it to null.
     */
    private byte[] lobData;
    /**
     * Set by setBinaryStream. populateFromStream copies its new content into lobData at streamPos.
     */
    private java.io.ByteArrayOutputStream osStream;
    /** Size of the stream content already copied into lobData. */
    private int takenSize;
    /** 1-based position given to setBinaryStream. */
    private long streamPos;
    private JSQLConnection con;
    private boolean bIsClosed;

    /**
     * Opens a DataBlob object for the supplied data 
     * @param connection used for error reporting
     * @param lobData data to be contained in the DataBlob object
     */
    public DataBlob(JSQLConnection connection, byte[] lobData) {
	this.con = connection;
        // A null argument becomes an empty array, so length() reports 0 and the copy and search
        // code has an array to work on.
        if (lobData == null) {
            this.lobData = new byte[0];
        }
        else {
            // The caller's array is kept as is. An in-place setBytes that needs no growth
            // therefore writes into the caller's array.
            this.lobData = lobData;
        }
	bIsClosed = false;
    }

    /**
     * Retrieves the <code>BLOB</code> designated by this 
     * <code>Blob</code> instance as a stream.
     * 
     * @return a stream containing the <code>BLOB</code> data
     * @exception SQLException The Blob is closed
     * @exception SQLException The Blob or connection is closed
     */
    public java.io.InputStream getBinaryStream() throws JSQLException {
	CheckClosed();
        // Pulls pending stream writes in before reading. This runs after CheckClosed, so a closed
        // Blob is reported first.
        populateFromStream();
	if (lobData == null) return null;
	// With pos 1 and the full length, getBytes hands back lobData itself, so the stream reads the
	// internal array rather than a copy.
	return new java.io.ByteArrayInputStream(getBytes(1, lobData.length));
    }
    
    /**
     * Retrieves all or part of the <code>BLOB</code> 
     * value that this <code>Blob</code> object designates as a byte array.
     *
     * @param pos the ordinal position of the first byte in the 
     * <code>BLOB</code> value to be extracted; the first byte is at 
     * position 1
     * @param length the number of consecutive bytes to be copied
     * @return a byte array containing up to <code>length</code> consecutive bytes
     *  from the <code>BLOB</code> value designated by this <code>Blob</code> object, 
     * starting with the  byte at position <code>pos</code>.
     * @exception SQLException The position index is invalid
     * @exception SQLException The Blob is closed
     * @exception SQLException The Blob or connection is closed
     */
    public byte[] getBytes(long pos, int length) throws JSQLException {
	CheckClosed();
        if (pos <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid position index:" + pos, null, false);
        }
        populateFromStream();
        if (lobData == null) return null;
        // The position is 1 based!!
        pos--;
        // A whole-array request returns the internal array without copying, so changes the caller
        // makes show up in this Blob. For example, on 10 bytes, getBytes(1, 10) returns lobData
        // itself.
        if (pos == 0 && length >= lobData.length) {
            return lobData;
        }
	long nSize = 0;
	long nLen = length;
	// Clamps the copy at the end of the data. On 10 bytes with pos 8 (index 7) and length 5, nSize
	// is 3, covering indexes 7 to 9.
	if (pos + nLen > lobData.length) nSize = Math.max(0, lobData.length - pos);
	else nSize = length;
	if (nSize == 0) return new byte[0];
	byte[] bTemp = new byte[(int)nSize];
        System.arraycopy(lobData, (int)pos, bTemp, 0, (int)nSize);
	return bTemp;
    }
    
    /**
     * Returns the number of bytes in the <code>BLOB</code> value 
     * designated by this <code>Blob</code> object.
     *
     * @return length of the <code>BLOB</code> in bytes
     * @exception SQLException The Blob is closed
     * @exception SQLException The Blob or connection is closed
     */
    public long length() throws JSQLException {
	CheckClosed();
        populateFromStream();
        if (lobData == null) return 0;
	return lobData.length;
    }
    
    /**
     * Determines the byte position at which the specified byte 
     * <code>pattern</code> begins within the <code>BLOB</code> 
     * value that this <code>Blob</code> object represents.  The
     * search begins at position <code>start</code>
     *
     * @param pattern the byte array for which to search
     * @param start the position at which to begin searching; the
     *        first position is 1
     * @return byte number at which the pattern appears, -1
     *         if the pattern was not found.
     * @exception SQLException The start index is invalid
     * @exception SQLException The Blob is closed
     * @exception SQLException The Blob or connection is closed
     */
    public long position(byte[] pattern, long start) throws JSQLException {
	CheckClosed();
        if (start <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid start index:" + start, null, false);
        }
        populateFromStream();
        if (lobData == null) return -1;        
        if (pattern == null) return -1;

        // start is 1 based.
        start--;
        if (start >= lobData.length) {
            return -1;
        }
        // Plain scan that tries every start index in turn. For example, on {1,2,3,2,3}, pattern
        // {2,3} with start 3 first matches at index 3 and returns 4.
        for (int i = (int)start, l=lobData.length;i<l;i++) {
            boolean bMismatch = false;
            // An empty pattern never mismatches, so the first tried index matches and start itself
            // is returned.
            long patternLength = pattern.length;
            // Running off the end of lobData is caught here and counted as a mismatch, instead of
            // bounding i + j beforehand.
            try {
                for(int j=0;j<patternLength;j++) {
                    if (lobData[i + j] != pattern[j]) {
                        bMismatch = true;
                        break;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                // The pattern runs past the end of the data
                bMismatch = true;
            }
            if (!bMismatch) {
                // Converted back to a 1-based position.
                return i + 1;
            }
        }
        return -1;
    }
    
 /**
   * Determines the byte position at which the specified
   * <code>Blob</code> object
   * <code>pattern</code> begins within the <code>BLOB</code>
   * value  that this <code>Blob</code> object represents.
   * The search
   * begins at position <code>start</code>
   *
   * @param pattern the <code>Blob</code> object designating
   * the <code>BLOB</code> value for which to search
   * @param start the position in the <code>BLOB</code> value at
   *        which to begin searching; the first position is 1
   * @return the position at which the pattern appears,
   *               else -1
   * @throws SQLException if there is an error accessing the
   * <code>BLOB</code>
   * @throws SQLException - The Blob or connection is closed
   */
    public long position(java.sql.Blob pattern, long start) throws JSQLException {
	CheckClosed();
	if (pattern == null) return -1;
	try {
	    // Reads the whole pattern Blob at once, casting its length to int, and searches with the
	    // byte-array overload.
	    return position(pattern.getBytes(1,(int)pattern.length()),start);
	}
	catch (java.sql.SQLException e) {com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, e.toString(), null, false); return 0;}
    }

 /**
   * Truncates the <code>BLOB</code> value that this <code>Blob</code>
   * object represents to be <code>len</code> bytes in length.
   * <p>
   * <b>Note:</b>  If <code>len</code> is greater than the current
   * number of bytes in the <code>BLOB</code>, the data is left unchanged.
   * <p>
   *
   * @param len the length, in bytes, to which the <code>BLOB</code>
   * value that this <code>Blob</code> object represents should be
   * truncated
   * @throws SQLException <if there is an error accessing the
   * <code>BLOB</code>
   */
    public void truncate(long len) throws java.sql.SQLException {
	CheckClosed();
	// If len is larger than the data, nothing changes. If len equals the length, the data is
	// copied to a new array of the same size.
	populateFromStream();
	if (lobData.length < len) return;
	// Shrink the array if need
	byte[] bNew = new byte[(int)len];
	System.arraycopy(lobData, 0, bNew, 0, (int)len);
	// The new array is no longer the one passed to the constructor, so the caller's array stops
	// seeing writes.
	lobData = bNew;
    }
    
    /**
     * Writes the given array of bytes to the <code>BLOB</code> value 
     * that this <code>Blob</code> object represents, starting at position
     * <code>pos</code>, and returns the number of bytes written.
     *
     * @param pos the position in the<code>BLOB</code>
     *        object at which to start writing; the first
     *     position is 1
     * @param bytes the array of bytes to be written to the <code>BLOB</code>
     *        value that this <code>Blob</code> object represents
     * @return the number of bytes written
     * @exception SQLException The position index is invalid
     * @exception SQLException The Blob is closed
     * @exception SQLException The Blob or connection is closed
     */
    
    public int setBytes(long pos, byte[] bytes) throws SQLException {
	CheckClosed();
        return setBytes(pos, bytes, 0, bytes.length);
    }
    
 /**
   * Retrieves a stream to be used to write bytes to this 
   * <code>Blob</code> object that
   * starts at position <code>pos</code>.
   *
   * @param pos the position in the <code>BLOB</code> object
   *        at which to start writing; the first position
   *        is 1
   * @return a stream which can be used to
   * write to this <code>Blob</code> object
   * @throws SQLException The Blob is closed
   * @throws SQLException The Blob or connection is closed
   */
    public java.io.OutputStream setBinaryStream(long pos) throws SQLException {
	CheckClosed();
	// Each call takes in what an earlier stream wrote, then starts a new empty stream whose bytes
	// are written into lobData from pos on.
	populateFromStream();
	osStream = new java.io.ByteArrayOutputStream();
	takenSize = 0;
	streamPos = pos;
	return osStream;
    }
    
    /**
     * Writes all or part of the given array of bytes to the 
     * <code>BLOB</code> value that this <code>Blob</code> object represents 
     * and returns the number of bytes written.
     * Writing starts at position <code>pos</code> in the <code>BLOB</code>
     * value;  <code>len</code> bytes from the given byte array are written.
     *
     * @param pos the position in the <code>BLOB</code>
     *        object at which to start writing; the first
     *     position is 1
     * @param bytes the array of bytes to be written to the 
     *        <code>BLOB</code> 
     *        value that this <code>Blob</code> object represents
     * @param offset the offset into the array <code>bytes</code> at which
     *        to start reading the bytes to be set
     * @param len the number of bytes to be written to the <code>BLOB</code>
     *        value from the array of bytes <code>bytes</code>
     
     * @return the number of bytes written
     * @exception SQLException The position index is invalid
     * @exception SQLException The Blob or connection is closed
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
	CheckClosed();
	populateFromStream();
	// A null or empty source writes nothing and returns 0, whatever len is.
	if (bytes == null || bytes.length == 0) return 0;
        if (pos <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid position index:" + pos, null, false);
        }

	// If size isn't sufficient enlarge the array
	int nExtra = 0;
	// One pass grows the array to exactly pos - 1 + len bytes, after which nExtra is 0. For
	// example, on 10 bytes with pos 9 and len 5, nExtra is 3 and the new size is 13. Writing past
	// the end leaves zero bytes in the gap: with pos 15 and len 2 on 10 bytes, indexes 10 to 13
	// stay 0.
	while ((nExtra = (int)pos - 1 + len - lobData.length) > 0) {
	    int nNewSize = lobData.length + nExtra;
	    byte[] bNew = new byte[nNewSize];
	    System.arraycopy(lobData, 0, bNew, 0, lobData.length);
	    lobData = bNew;
	}
	// Writes into lobData in place. If no growth happened, this is still the array given to the
	// constructor.
	System.arraycopy(bytes, offset, lobData, (int)pos - 1, len);
	return len;
    }

   /**
   * 
   * Returns a stream that reads a sequence of bytes from a 
   * <code>Blob</code> starting at position <code>pos</code> and
   * consisting of <code>length<code> bytes.
   *
   * @param pos the postition in <code>Blob</code>
   * where the stream starts reading; the first
   *  position is 1
   * @param length the number of bytes from the <code>Blob</code> to
   * be read by the stream
   * @return a stream which will read a sequence of bytes 
   * from the <code>Blob</code> starting at position <code>pos</code> for
   * the next <code>length</code> bytes.
   * @throws SQLException The Blob is closed
   * @throws SQLException The Blob or connection is closed
   * @throws JSQLException pos <= 0
   * @throws JSQLException length < 0
   * @throws JSQLException pos + length - 1 > data length
   
   */  
    public java.io.InputStream getBinaryStream(long pos,
                                               long length) throws JSQLException {
	CheckClosed();
        // Runs before length() so that the bounds checks below see the stream data.
        populateFromStream();
        long dataSize = length();
        if (pos <= 0)
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Position should be greater than 0.", null, false);
        if (length < 0)
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Length is invalid.", null, false);
        // Example: on 10 bytes, pos 8 with length 3 ends at 10 and passes; length 4 would end at
        // 11 and is reported.
        if (pos + length - 1> dataSize)
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Position and length specified is greater than the actual data length :" + dataSize, null, false);
        if (lobData == null) return null;
        return new java.io.ByteArrayInputStream(getBytes((int)pos, (int)length));
    }

    /**
     * This method frees the <code>Blob</code> object and
     * releases the resources that it holds. The object is
     * closed after <code>free</code> has been called.
     **/
    public void free() throws JSQLException {
        // The other public methods see this flag through CheckClosed. The references are dropped
        // so the data can be collected.
        bIsClosed = true;
	lobData = null;
	osStream = null;
	con = null;
    }
    
    /**
     * Checks if the Blob or connection is closed
     * @exception JSQLException is thrown if Blob or connection is closed
     */
    protected void CheckClosed() throws JSQLException {
	// The Blob flag is tested before the connection because free() sets con to null.
	if (bIsClosed) JSQLException.makeFromDriverError(con, null, "Blob is closed", null, false);
	if (con.isClosed()) JSQLException.makeFromDriverError(con, null, "Connection is closed", null, false);
    }
    
    /**
     * If any stream write in setBinaryStream(), write the new bytes of the stream into lobData
     */
    private void populateFromStream() {
        // Only bytes written since the last copy are taken, so changes made since by setBytes or
        // truncate are kept. lobData grows when the stream runs past its end.
        if(osStream != null && osStream.size() != takenSize) {
           byte[] written = osStream.toByteArray();
           int start = (int)streamPos - 1;
           if (start + written.length > lobData.length) {
               byte[] bNew = new byte[start + written.length];
               System.arraycopy(lobData, 0, bNew, 0, lobData.length);
               lobData = bNew;
           }
           System.arraycopy(written, takenSize, lobData, start + takenSize, written.length - takenSize);
           takenSize = written.length;
        }
    }
}
