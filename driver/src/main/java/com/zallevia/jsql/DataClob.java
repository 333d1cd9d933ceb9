package com.zallevia.jsql;

import java.io.Serializable;

/**
 * Clob held in memory as a String, with 1-based positions. Unlike DataBlob, it has no closed
 * checks. Writer or stream writes reach sData through getCharacterStream(), setString and truncate.
 */
public class DataClob implements java.sql.NClob, Serializable {
    private java.io.ByteArrayOutputStream osStream;
    private java.io.CharArrayWriter osWriter;
    /** Size of the Writer or Ascii stream content last taken into sData; -1 when not yet taken. */
    private int takenSize = -1;
    /**
     * Used only to attach errors to the connection.
     */
    JSQLConnection con;
    private String sData;

    /**
     * Opens a DataClob object for the supplied data 
     * @param connection used for error reporting
     * @param sData data to be contained in the DataClob object
     */
    public DataClob(JSQLConnection connection, String sData) {
	this.con = connection;
        // Keeps sData non-null from the start. No method shown here ever assigns null to it.
        if (sData == null) {
            this.sData = "";
        }
        else {
            this.sData = sData;
        }
    }	
 /**
   * Not supported.
   *@param pos  the position at which to start reading in the
   *            <code>CLOB</code> value
   *@param length  The number of characters to be read
   *@return never returns normally
   *@throws UnsupportedOperationException always
   */
    public java.io.Reader getCharacterStream(long pos, long length) throws java.sql.SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Retrieves the <code>CLOB</code> designated by this 
     * <code>Clob</code> instance as a stream.
     * 
     * @return a stream containing the <code>CLOB</code> data
     */
    public java.io.InputStream getAsciiStream() throws JSQLException {
	if (sData == null) return null;
	// Encodes with the platform default charset. Stream writes are not pulled in here.
	return new java.io.ByteArrayInputStream(sData.getBytes());
    }

  /**
   * Retrieves the character stream designated by this
   * <code>Clob</code> object.
   * @return A <code>Reader</code> object containing the
   *     <code>Clob</code> data
   * @exception JSQLException if an error occurs while attempting
   *      to
   *     access the character stream
   */
    public java.io.Reader getCharacterStream() throws JSQLException {
        // Takes in pending Writer or Ascii stream content before reading.
        populateFromStream();
	if (sData == null) return null;
	// getSubString(1, length) returns the whole current value.
	return new java.io.StringReader(getSubString(1, sData.length()));
    }
    
    /**
     * Returns a copy of the specified substring
     * in the <code>Clob</code> object.
     * The substring begins at position
     * <code>pos</code> and has up to <code>length</code> consecutive
     * Characters.
     *
     * @param pos the first character of the substring to be extracted.
     *        The first character is at position 1.
     * @param length the number of consecutive characters to be copied
     * @return a <code>String</code> object that is a copy of the substring
     * 
     * @exception SQLException The position index is invalid
     */
    public String getSubString(long pos, int length) throws JSQLException {
        if (pos <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid position index:" + pos, null, false);
        }
        if (sData == null) return null;
        if (pos - 1 > sData.length()) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid position index:" + pos, null, false);
        }
        // Converts to a 0-based index, and the end is clamped to the string length. For example,
        // "abcdef" with pos 3 and length 10 gives begin 2, end min(12, 6) = 6, so the result is
        // "cdef".
        int begin = (int)pos-1;
	return sData.substring(begin, Math.min(begin + length, sData.length()));	
    }
    
    /**
     * Determines the character position at which the specified substring begins
     * within this <code>Clob</code> object.  The search begins at position
     * <code>pos</code>
     *
     * @param searchstr the substring for which to search
     * @param start the position at which to begin searching; the
     *        first position is 1
     * @return position at which the substring appears,
     *         zero if the substring was no found.
     * @exception SQLException The start index is invalid
     */
    public long position(String searchstr, long start) throws JSQLException {
        if (start <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid start index:" + start, null, false);
        }
        if (searchstr == null) return -1;
        if (sData == null) return -1;        
	// indexOf returns -1 when the text is absent, so adding 1 gives 0, not -1. For example,
	// "abcabc" searched for "bc" from start 3 finds index 4 and returns 5. Only a null searchstr
	// returns -1.
	int nIndex = sData.indexOf(searchstr, (int)(start - 1));
	return nIndex + 1;
    }
    
 /**
   * Determines the character position at which the specified
   * <code>Clob</code> object <code>searchstr</code> appears in this
   * <code>Clob</code> object.  The search
   * begins at position <code>start</code>.
   *
   * @param searchstr the <code>Clob</code> object for which to search.
   * @param start the position at which to begin searching; the
   * first position is 1
   * @return the position at which the substring appears,
   * zero if it was not found, -1 if <code>searchstr</code> is null.
   * @throws SQLException if there is an error accessing the
   * <code>CLOB</code>
   */
    public long position(java.sql.Clob searchstr, long start) throws JSQLException {
	if (searchstr == null) return -1;
	try {
	    // Reads the whole search Clob, casting its length to int, and searches with the String
	    // overload.
	    return position(searchstr.getSubString(1, (int)searchstr.length()), start);
	}
	catch (java.sql.SQLException e) {com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, e.toString(), null, false); return 0;}
    }
    
    /**
     * Retrieves the number of characters
     * in the <code>Clob</code> object.
     *
     * @return length of the <code>Clob</code> in characters
     */
    public long length() throws JSQLException {
        if (sData == null) return 0;
	return sData.length();
    }
    
 /**
   * Truncates the <code>Clob</code> value that this <code>Clob</code>
   * object represents to be <code>len</code> characters in length.
   *
   * @param len the length, in characters, to which the
   * <code>CLOB</code> value that this <code>Clob</code> object
   * represents should be truncated
   * @throws java.sql.SQLException <if there is an error accessing the
   * <code>CLOB</code>
   */
    public void truncate(long len) throws java.sql.SQLException {
	// If len is larger than the value, nothing changes. If len equals the length, the value is
	// kept whole.
	populateFromStream();
	if (sData.length() < len) return;
	sData = sData.substring(0, (int)len);
    }
    
    /**
     * Retrieves a stream to be used to write Ascii characters to this 
     * <code>Clob</code> object that
     * starts at position <code>pos</code>.
     *
     * @param pos the position in the <code>CLOB</code> object
     *        at which to start writing
     * @return a stream which can be used to
     * write Ascii characters to this <code>Clob</code> object
     */
    public java.io.OutputStream setAsciiStream(long pos) throws java.sql.SQLException {
	// pos is not used. The bytes are decoded with the default charset and replace the whole value,
	// and only when no Writer has been opened.
	osStream = new java.io.ByteArrayOutputStream();
	takenSize = -1;
	return osStream;
    }
    
 /**
   * Retrieves a stream to be used to write a stream of characters to the
   * <code>CLOB</code> value
   * that this <code>Clob</code> object represents, starting at position
   * <code>pos</code>.
   *
   * @param pos the position at which to start writing to the
   * <code>CLOB</code>
   *        value that this <code>Clob</code> object represents.
   * @return a stream to which Unicode encoded chracter input  is sent
   * @throws java.sql.SQLException <if there is an error accessing the
   * <code>CLOB</code>
   */
    public java.io.Writer setCharacterStream(long pos) throws java.sql.SQLException {
	// pos is not used. The Writer content replaces the whole value on the next getCharacterStream,
	// and takes priority over the Ascii stream.
	osWriter = new java.io.CharArrayWriter();
	takenSize = -1;
	return osWriter;
    }
    
 /**
   * Writes the given Java <code>String</code> to the <code>CLOB</code>
   * value that this <code>Clob</code> object designates at the position
   * <code>pos</code>.
   *
   * @param pos the position at which to start writing to this
   * <code>Clob</code> object.
   * @param s the string to be written to the <code>CLOB</code>
   * value that this <code>Clob</code> designates.
   * @return the number of characters written.
   * @throws java.sql.SQLException if there is an error accessing the
   * <code>CLOB</code>.
   */
    public int setString(long pos, String s) throws java.sql.SQLException {
	return setString(pos, s, 0, s.length());
    }
    
/**
   * Writes <code>len</code> characters of <code>str</code>,
   * starting at character <code>offset</code>,
   * to the <code>CLOB</code> value
   * that this <code>Clob</code> representsx.
   *
   * @param pos the position at which to start writing to the
   *        <code>CLOB</code>
   * @param str the string to be written to the <code>CLOB</code>
   *        value that this <code>Clob</code> designates
   * @param offset the offset into <code>str</code> to start reading
   *        the characters to be written
   * @param len the number of characters to be written
   * @return the number of characters written
   * @throws SQLException if there is an error accessing the
   * <code>CLOB</code>
   */
    public int setString(long pos, String str, int offset, int len) throws java.sql.SQLException {
	if (str == null || str.length() == 0) return 0;
        if (pos <= 0) {
            com.zallevia.jsql.JSQLException.makeFromDriverError(con, null, "Invalid position index:" + pos, null, false);
        }

	populateFromStream();
	// Strings are immutable, so edits go into a char copy and are turned back into a String below.
	char[] cData = sData.toCharArray();
	// If size isn't sufficient enlarge the array
	int nExtra = 0;
	while ((nExtra = (int)pos - 1 + len - cData.length) > 0) {
	    int nNewSize = cData.length + nExtra;
	    char[] cNew = new char[nNewSize];
	    System.arraycopy(cData, 0, cNew, 0, cData.length);
	    cData = cNew;
	}
	// offset and len index into a full char copy of str.
	System.arraycopy(str.toCharArray(), offset, cData, (int)pos - 1, len);
	sData = new String(cData);
	return len;
    }

  /** Not supported.
    *
    * @throws UnsupportedOperationException always
    **/
    public void free() throws java.sql.SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * If any stream write in setAsciiStream/setCharacterStream, set the sData with the data from the stream
     */
    
    private void populateFromStream() {
        // The Writer is checked first, so if both were opened the Ascii stream is ignored. Content
        // is taken in only when new content was written, so later edits to sData are kept.
        if(osWriter != null){
           if (osWriter.size() != takenSize) { sData = osWriter.toString(); takenSize = osWriter.size(); }
        }else if(osStream != null){
           if (osStream.size() != takenSize) { sData = new String(osStream.toByteArray()); takenSize = osStream.size(); }
        }
    }
   
}
