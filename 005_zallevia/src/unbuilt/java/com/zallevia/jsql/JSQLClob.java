package com.zallevia.jsql;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * A character large object whose text is held in memory.
 */
public class JSQLClob implements Clob, java.io.Serializable {

    /**
     * May be null, meaning no value.
     */
    private String text;
    JSQLConnection connection;

    /**
     * Write buffers; syncText copies charBuffer, else byteBuffer, over the start of text.
     */
    private java.io.ByteArrayOutputStream byteBuffer;
    private java.io.CharArrayWriter charBuffer;

    public JSQLClob(JSQLConnection theConnection, String theString) {
        connection = theConnection;
        text = theString;
    }

    /**
     * Returns the value of this Clob object as a stream of bytes in the platform's default encoding.
     * <p>
     * JDBC 2.0
     *
     * @return an InputStream object, or null if there is no value
     * @exception JSQLException
     *                if a database access error occurs
     */
    public java.io.InputStream getAsciiStream()
            throws JSQLException {
        syncText();
        if (text == null)
            return null;
        // Encoded with the platform default charset, so the byte count can differ from length().
        return new java.io.ByteArrayInputStream(text.getBytes());
    }

    private void syncText() {
        String before = text;
        if (charBuffer != null) {
            text = charBuffer.toString();
        } else if (byteBuffer != null) {
            // Decoded with the platform default charset.
            text = (new String(byteBuffer.toByteArray()));
        }
        // What a stream holds replaces the start of the text; characters past its end stay.
        if (before != null && before.length() > text.length())
            text += before.substring(text.length());
    }

    /**
     * Returns the value of this Clob object as a character stream.
     * <p>
     * JDBC 2.0
     *
     * @return a java.io.Reader object, or null if there is no value
     * @exception JSQLException
     *                if a database access error occurs
     */
    public java.io.Reader getCharacterStream()
            throws JSQLException {
        // Pending buffer contents are applied before reading.
        syncText();
        if (text == null)
            return null;
        return new java.io.StringReader(getSubString(1, text.length()));
    }

    /**
     * Returns all or part of this Clob object as a String.
     * <p>
     * JDBC 2.0
     *
     * @param position
     *                the ordinal position of the first character in the Clob value to be extracted; The first character is at position 1
     * @param length
     *                the number of consecutive characters to be copied; The value for length must be 0 or greater
     * @return a String representing up to <code>length</code> consecutive characters of the CLOB value designated
     * @exception JSQLException
     *                if the position is invalid
     */
    public String getSubString(long position, int length)
            throws JSQLException {
        if (position <= 0)
            throw new JSQLException(connection, null, ("Invalid position index:" + position), false);
        syncText();
        if (text == null)
            return null;
        // The end is summed as a long so a large length cannot wrap, then clamped. For example,
        // "abcdef" with position 3 and length 10 gives "cdef". Position length()+1 gives an empty
        // string.
        int begin = (int) position - 1;
        return text.substring(begin, (int) Math.min(begin + (long) length, text.length()));
    }

    /**
     * Retrieves the number of characters in this Clob object.
     * <p>
     * JDBC 2.0
     *
     * @return the length of the CLOB in characters
     * @exception JSQLException
     *                if a database access error occurs
     */
    public long length()
            throws JSQLException {
        syncText();
        if (text == null)
            return 0;
        return text.length();
    }

    /**
     * Determines the character position at which the specified <code>Clob</code> object appears in this <code>Clob</code> object. The search
     * begins at position <code>start</code>.
     * <p>
     * JDBC 2.0
     *
     * @param clob
     *                the Clob object for which you are searching
     * @param start
     *                the position at which to begin searching; the first position is 1
     * @return the position at which the substring appears; else -1, also when clob is null
     * @exception JSQLException
     *                if the search fails or the start position is invalid
     */
    public long position(Clob clob, long start)
            throws JSQLException {
        if (clob == null)
            return -1;
        else {
            try {
                // Reads the whole other clob; its length must fit an int.
                String bout = clob.getSubString(1, (int) clob.length());
                return position(bout, start);
            } catch (SQLException exp) {
                throw new JSQLException(connection, null, exp.toString(), false);
            }
        }
    }

    /**
     * Determines the character position at which the specified substring <code>searchstr</code> appears in the <code>Clob</code> object. The search
     * begins at position <code>start</code>.
     * <p>
     * JDBC 2.0
     *
     * @param searchstr
     *                the substring for which you are searching
     * @param start
     *                the position at which to begin searching; the first position is 1
     * @return the position at which the substring appears, else -1
     * @exception JSQLException
     *                if the start position is invalid
     */
    public long position(String searchstr, long start)
            throws JSQLException {
        if (start <= 0)
            throw new JSQLException(connection, null, ("Invalid start index:" + start), false);
        if (searchstr == null)
            return -1;
        syncText();

        if (text == null)
            return -1;
        // start is turned into indexOf's 0-based index, and a found index back to 1-based.
        int found = text.indexOf(searchstr, (int) (start - 1));
        return found < 0 ? -1 : found + 1;
    }

    /**
     * Returns up to length characters from position as a stream, or null if there is no value.
     */
    public java.io.Reader getCharacterStream(long position, long length)
            throws JSQLException {
        syncText();
        if (text == null)
            return null;
        return new java.io.StringReader(getSubString(position, (int) length));
    }

    /**
     * Applies and drops any pending stream, then returns the text before position, padded with
     * '\0' when position lies past its end.
     */
    private StringBuilder textBefore(long position) throws JSQLException {
        if (position <= 0)
            throw new JSQLException(connection, null, ("Invalid position index:" + position), false);
        syncText();
        charBuffer = null;
        byteBuffer = null;
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        sb.setLength((int) (position - 1));
        return sb;
    }

    public int setString(long position, String str) throws SQLException {
        return setString(position, str, 0, str.length());
    }

    /**
     * Writes len characters of str, from offset, at position; characters past them stay.
     */
    public int setString(long position, String str, int offset, int len) throws SQLException {
        StringBuilder sb = textBefore(position).append(str, offset, offset + len);
        if (text != null && text.length() > sb.length())
            sb.append(text.substring(sb.length()));
        text = sb.toString();
        return len;
    }

    /**
     * The streams start with the text before position, so what is written lands at position;
     * syncText applies it.
     */
    public java.io.OutputStream setAsciiStream(long position) throws SQLException {
        byte[] before = textBefore(position).toString().getBytes();
        byteBuffer = new java.io.ByteArrayOutputStream();
        byteBuffer.write(before, 0, before.length);
        return byteBuffer;
    }

    public java.io.Writer setCharacterStream(long position) throws SQLException {
        StringBuilder before = textBefore(position);
        charBuffer = new java.io.CharArrayWriter();
        charBuffer.append(before);
        return charBuffer;
    }

    public void truncate(long len) throws SQLException {
        syncText();
        charBuffer = null;
        byteBuffer = null;
        if (text != null && len < text.length())
            text = text.substring(0, (int) len);
    }

    public void free() {
        text = null;
        charBuffer = null;
        byteBuffer = null;
    }
}
