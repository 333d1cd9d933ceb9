package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * In-memory Clob over a String. Text written through setAsciiStream or setCharacterStream is
 * buffered. It replaces the value only when getCharacterStream is next called.
 */
public class DataClob implements Clob, Serializable {

    private String sData;
    JSQLConnection con;
    private ByteArrayOutputStream osStream;
    private CharArrayWriter osWriter;

    public DataClob(JSQLConnection connection, String data) {
        con = connection;
        // A null value becomes an empty string, so length() starts at 0.
        if (data == null)
            sData = new String();
        else
            sData = data;
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // Always throws; ranged character streams are not available.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Retrieves the <code>CLOB</code> designated by this <code>Clob</code> object as a stream
     * of bytes in the platform's default encoding.
     *
     * @return an <code>InputStream</code> through which the CLOB data may be read
     * @throws SQLException if there is an error accessing the CLOB
     */
    @Override
    public InputStream getAsciiStream()
            throws JSQLException {
        // This does not apply pending stream writes, so it sees the value as of the last
        // getCharacterStream call.
        if (sData == null)
            return null;
        // Encodes with the platform default charset, so the byte count can differ from length()
        // for non-ASCII text.
        return new ByteArrayInputStream(sData.getBytes());
    }

    private void populateFromStream()
    {
        // If both buffers were opened, the character writer wins. Both are cleared once applied,
        // so later setString or truncate changes are kept.
        if (osWriter != null)
            this.sData = osWriter.toString();
        else if (osStream != null)
            this.sData = new String(osStream.toByteArray());
        osWriter = null;
        osStream = null;
    }

    /**
     * Retrieves the <code>CLOB</code> designated by this <code>Clob</code> object as a
     * stream of Unicode characters.
     *
     * @return a <code>Reader</code> through which the CLOB data may be read
     * @throws SQLException if there is an error accessing the CLOB
     */
    @Override
    public Reader getCharacterStream()
            throws JSQLException {
        populateFromStream();

        if (sData == null)
            return null;
        else
            return new StringReader(getSubString(1, (int) sData.length()));
    }

    /**
     * Returns a copy of the specified substring in the
     * <code>CLOB</code> value designated by this <code>Clob</code> object.
     * The substring begins at position
     * <code>pos</code>and has up to <code>length</code> consecutive
     * Unicode characters.
     *
     * @param pos the first character of the substring to be extracted.
     *            The first character is at position 1.
     * @param length the number of consecutive characters to be copied
     * @return a <code>String</code> that is the specified substring in
     *         the <code>CLOB</code> value designated by this <code>Clob</code> object
     * @throws SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    @Override
    public String getSubString(long pos, int length)
            throws JSQLException {
        // Positions are 1-based.
        if (pos <= 0) {
            JSQLException.makeFromDriverError( con, null, "Invalid position index:"+pos, null, false);
        }

        if (sData == null)
            return null;
        if (pos - 1 > sData.length())
            JSQLException.makeFromDriverError( con, null, "Invalid position index:"+pos, null, false);
        return sData.substring( (int)pos - 1, Math.min(sData.length(), (int)pos - 1 + length));
    }

    /* Method   :position
     * Behavior :
     *    Returns the character position at which the specified substring searchStr appears
     *    in the SQL CLOB value
     *    represented by this Clob object. The search begins at position start
     * Parameter :
     *   @param   searchstr (String)  : the substring for which to search
     *   @parm    start     (long)    : the position (begins with 1) within the CLOB value designated
     *                                by this Clob object at which to begin searching.
     * Return :
     *   (long) : the position at which the substring appears, else -1
     */
    /**
     * Determines the character position at which the specified substring
     * <code>searchstr</code> appears in the <code>CLOB</code> object.  The search
     * begins at position <code>start</code>.
     *
     * @param searchstr the substring for which to search
     * @param start the position at which to begin searching; the first position is 1
     * @return the position at which the substring appears, else -1;
     * the first position is 1
     * @throws SQLException if there is an error accessing the
     *         <code>CLOB</code> or an invalid <code>start</code> value is passed
     */
    @Override
    public long position(String searchstr, long start)
            throws JSQLException {
        if (start <= 0)
            JSQLException.makeFromDriverError( con, null, "Invalid start index:"+start, null, false);

        if (searchstr == null)
            return -1;
        if (sData == null)
            return -1;
        // String.indexOf takes a 0-based start and returns a 0-based index. Both are converted
        // here. Example: "abcabc", "bc", start 3 finds index 4 and returns 5.
        int index = sData.indexOf(searchstr, (int) (start - 1));
        return (index < 0) ? -1 : index + 1;
    }

    /* Method   :length
     * Behavior :none
     * Return :
     *   The number of characters in CLOB in Long
     */
    /**
     * Returns the number of characters in the <code>CLOB</code>
     * value designated by this <code>Clob</code> object.
     *
     * @return length of the <code>CLOB</code> in characters
     * @throws SQLException if there is an error accessing the length
     * of the <code>CLOB</code>
     */
    @Override
    public long length()
            throws JSQLException {
        if (sData == null)
            return 0;
        else
            return sData.length();
    }

    @Override
    public long position(Clob searchstr, long start)
            throws JSQLException {
        if (searchstr == null)
            return -1;

        try {
            // Reads the whole search Clob into a String before searching.
            long position = this.position(searchstr.getSubString((long)1, (int)searchstr.length()), start);
            return position;
        } catch (SQLException e ) {
            JSQLException.makeFromDriverError( con, null, e.toString(), null, false);
        }
        return 0;
    }

    /** 
     * <p>Truncates the <code>CLOB</code> value that this <code>Clob</code> 
     * object represents to be <code>len</code> characters in length.
	 * </p>
	 * 
     * <p><b>Note:</b> If the value specified for <code>len</code> 
     * is greater than the length of the <code>CLOB</code> value then the 
     * value is left unchanged.
     * </p>
     * 
     * @param len the length, in characters, to which the <code>CLOB</code> value 
     *        that this <code>Clob</code> object represents should be truncated
     * @throws SQLException if there is an error accessing the 
     *        <code>CLOB</code> or if there is no such <code>CLOB</code> value
     */
    @Override
    public void truncate(long len) throws SQLException {
        // A length greater than the data leaves it unchanged. Pending stream writes are applied
        // first.
        populateFromStream();
        if (this.sData.length() < len)
            return;

        this.sData = this.sData.substring(0, (int) len);
    }
    
    /** 
     * <p>Retrieves a stream to be used to write Ascii characters to the <code>CLOB</code> 
     * value that this <code>Clob</code> object represents. The <code>pos</code> argument
     * is ignored; the bytes written, decoded in the default character encoding of the
     * platform, replace the whole value the next time it is read as a character stream.
	 * </p>
	 * 
     * @param pos the position at which to start writing to the <code>CLOB</code> 
     *        value that this <code>Clob</code> object represents; 
     *        the first position is <code>1</code>
     * @return a stream to which ASCII encoded byte data can be written
      * @throws SQLException if there is an error accessing the 
     *         <code>CLOB</code>
     * @see #getAsciiStream
     */
    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        // Each call starts a fresh byte buffer; the position argument is not used.
        this.osStream = new ByteArrayOutputStream();
        return this.osStream;
    }
    
    /** 
     * <p>Retrieves a stream to be used to write a stream of characters to the <code>CLOB</code> 
     * value that this <code>Clob</code> object represents. The <code>pos</code> argument
     * is ignored; the characters written replace the whole value the next time it is
     * read as a character stream.
	 * </p>
	 * 
     * @param pos the position at which to start writing to the <code>CLOB</code> 
     *        value that this <code>Clob</code> object represents; 
     *        the first position is <code>1</code>
     * @return a stream to which Unicode encoded character data can be written
     * @throws SQLException if there is an error accessing the 
     *         <code>CLOB</code>
     * @see #getCharacterStream
     */
    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        // Each call starts a fresh character buffer; the position argument is not used.
        this.osWriter = new CharArrayWriter();
        return this.osWriter;
    }
    
   /** 
     * <p>Writes the given <code>String</code> to the <code>CLOB</code> 
     * value that this <code>Clob</code> object designates at the position
     * <code>pos</code>. Characters written will replace the existing 
     * characters at the position. 
	 * </p>
	 * 
     * <p> If <code>pos</code> + <i>the number of characters written</i>-1
     * is > <code>length()</code> of the <code>Clob</code> when the method is called, then 
     * the length of the <code>CLOB</code> is extended to <code>pos</code> + <i>the number of characters written</i>-1. 
	 * </p>
	 * 
     * @param pos the position at which to start writing to the <code>CLOB</code> 
     *        value that this <code>Clob</code> object represents; 
     *        the first position is <code>1</code>
      * @param s the string to be written to the <code>CLOB</code> 
     *        value that this <code>Clob</code> designates
     * @return the number of characters written
      * @throws SQLException if there is an error accessing the 
     *         <code>CLOB</code>
     * @see #getSubString
     */
     @Override
    public int setString(long pos, String s) throws SQLException {
        return setString(pos, s, 0, s.length());
    }
    
     /** 
     * <p>Writes <code>len</code> characters of <code>str</code>, starting 
     * at character <code>offset</code>, to the <code>CLOB</code> 
     * value that this <code>Clob</code> represents and returns the number of characters written. Characters written will replace the existing 
     * characters at the position. 
	 * </p>
	 * 
     * <p> If <code>pos</code> + <i>the number of characters written</i>-1
     * is > <code>length()</code> of the <code>Clob</code> when the method is called, then 
     * the length of the <code>CLOB</code> is extended to <code>pos</code> + <i>the number of characters written</i>-1. 
	 * </p> 
	 * 
     * @param pos the position at which to start writing to the <code>CLOB</code> 
     *        value that this <code>Clob</code> object represents; 
     *        the first position is <code>1</code>
     * @param str the string to be written to the <code>CLOB</code> 
     *        value that this <code>Clob</code> designates
     * @param offset the offset into <code>str</code> to start reading
     * the characters to be written
     * @param len the number of characters to be written
     * @return the number of characters written
     * @throws SQLException if there is an error accessing the 
     *         <code>CLOB</code>
     * @see #getSubString
    */
      @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // A null or empty string writes nothing and returns 0, before the position is checked. The
        // test is on the string's length, not on len.
        if (str == null || str.length() == 0)
            return 0;
        
        if (pos <= 0)
        {
            JSQLException.makeFromDriverError( con,
                    null, "Invalid position index:"+pos, null, false);
        }
        
        populateFromStream();
        // check if we need to resize the lob data to accomodate the content being written
        
        char [] cData = sData.toCharArray();

        while (true)
        {
            int nExtra = (int) pos - 1 + len - (int) cData.length;
        
            if (nExtra <= 0)
                break;
        
            int nNewSize = cData.length + nExtra;
            char[] cNew = new char[nNewSize];
            System.arraycopy(cData, 0, cNew, 0, (int) cData.length);
        
            cData = cNew;
        }
        
        // offset and len are not checked against str here. Out-of-range values make arraycopy
        // throw an index exception.
        System.arraycopy(str.toCharArray(), (int) offset, cData, (int) pos - 1, (int) len);
        
        // The value is replaced only after the copy succeeds, so a failed copy leaves the old
        // value in place.
        this.sData = new String(cData);
        
        return len;
    }

    @Override
    public void free() throws SQLException
    {
        // Always throws; this Clob cannot be freed.
        throw new UnsupportedOperationException("Not supported yet.");
        
    }
}
