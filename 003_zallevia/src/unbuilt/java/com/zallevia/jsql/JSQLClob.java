package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <P> 
 * A representation of a <code>Clob</code> object in Microsoft Sql  Server. 
 * If a Sql Statement has a mapped Clob type column and found with a
 * getClob() call it then creates a JSQLClob object with that information
 * <code>JSQLClob</code> uses a TdsBinaryInputStream to get the object.
 * </P>
 */

public class JSQLClob implements java.sql.Clob , Serializable {

      /**
     * This constructor is used internally by the driver to create a
     * <code>JSQLClob</code> from TdsCharacterInputStream, which wraps
     * a TdsBinaryInputStream.
     *
     * @param tdsTcis the tds stream object containing the
     *        object.
     */

    public JSQLClob (TdsCharacterInputStream tdsTcis) {
        // All metadata comes from the binary stream wrapped by the character stream. streamType
        // later decides whether length() reports bytes or characters.
        tdsCis = tdsTcis;
        this.tdsBis = tdsTcis.binStream;
        this.connection = tdsBis.connection;
        this.columnName = tdsBis.columnName;
        this.tableName = tdsBis.tableName;
        this.strBlobHandle = tdsBis.strBlobHandle;
        this.streamType = tdsBis.streamType;
        this.bIsClosed = false;
    }

      /**
     * Returns an  ascii input stream object from the <code>TdsBinaryInputStream </code> 
     * that was created in its constructor and used in its methods.
     *
     * @return a stream object from which the content in the object representable as
     *         java.io.InputStream is provided.
     *
     * @throws JSQLException if a database access error occurs.
     */

    public InputStream getAsciiStream() throws JSQLException {
       this.CheckClosed();
       // The ASCII stream reuses the binary stream class with the stored stream type and takes its
       // size from length().
       InputStream stream = new TdsBinaryInputStream(this.connection, tdsBis.callingStmt, this.length(),this.strBlobHandle, tdsBis.columnIndex,tdsBis.streamType);
       return stream;
   }

      /**
     * Returns an input stream object for a character input stream
     *
     * @return a stream object from which chars can be read.
     *
     * @throws JSQLException if a database access error occurs.
     */

    public Reader getCharacterStream() throws JSQLException {
        this.CheckClosed();
        // Here length() is in characters when streamType is not 0, so the reader is sized in
        // characters.
        return (Reader) new TdsCharacterInputStream(this.connection,
             tdsBis.callingStmt, this.length(), this.strBlobHandle,
             tdsBis.columnIndex, 1);
    }

      /**
     * Returns a new String containing the given  substring  specified by pos and length
     *
     * @return  an String object
     *
     * @throws java.sql.SQLException
     */

    public String getSubString(long pos, int length) throws java.sql.SQLException {
        this.CheckClosed();
        CheckRange(pos, length);
        // An empty request returns "" without a round trip. CheckRange lets it through even at one
        // past the end: with 10 characters, pos 11 and length 0 end at 10.
        if( length == 0 )
            return "";
        // READTEXT offsets are 0-based, so getSubString(1, 5) reads from offset 0 with a size of
        // 5.
        String sql = "READTEXT "+tableName+"."+columnName+" 0x"+strBlobHandle+" "+(pos-1)+" "+length ;
        Statement stmt = connection.createInternalStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            stmt.close();
        }
    }

      /**
     *     Return the length of the CHAR column. This is done by executing an
     *     internal Select datalength() query.
     *
     * @return    size of CLOB object
     *
     * @throws    JSQLException if there is a database access error
     */

    public long length() throws JSQLException {
        this.CheckClosed();
        String sql;
        long length = 0;

        try {
            sql = "select datalength(" + columnName + ") from " + tableName
                  + " WHERE textptr(" + columnName + ") = 0x" + strBlobHandle
                  + "";

            Statement stmt = connection.createInternalStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);

                rs.next();
                length = rs.getLong(1);
            } finally {
                stmt.close();
            }
        } catch (SQLException sqle) {
            JSQLException.makeFromDriverError(this.tdsBis.connection, null, 
              sqle.getMessage(), null,false);
        }

        // datalength() counts bytes; unicode data uses two bytes per character
        if (streamType == 0) {
            return length;
        } else {
            // For example, 20 bytes of Unicode data give 10 characters.
            return length/2;
        }
    }

    /**
     * Returns the character position at which the specified Clob object
     * searchClob appears in this Clob object.
     *
     * @param searchClob Clob object designating the substring to search
     *        for
     * @param start position in Clob object to begin search
     *
     * @return position at which search substring appears
     *
     * @throws java.sql.SQLException
     */

    public long position(Clob searchClob, long start)
                  throws java.sql.SQLException {
        this.CheckClosed();

        // The whole search Clob is read into a String, and its length is cast to int to request it
        // in one call.
        String text = searchClob.getSubString(1, (int) searchClob.length());
        return this.position(text, start);
    }

      /**
     * Returns the character position at which the specified search String
     * searchClob appears in this Clob object.
     *
     * @param searchStr Substring object to search for
     * @param start position in Clob object to begin search
     *
     * @return position at which search substring appears or -1 if not  found
     *
     * @throws java.sql.SQLException
     */

    public long position(String searchStr, long start)
                  throws java.sql.SQLException {
        this.CheckClosed();

        // Search strings under 8000 characters searched from the start are matched on the server
        // with PATINDEX, with single quotes doubled so the string stays inside the SQL literal.
        // Other searches are matched in memory on the full text.
        if( searchStr.length() < 8000 && start <= 1 ){   
        	String sql = "SELECT PATINDEX('%"+ searchStr.replace("'", "''") +"%'," + tableName+"."+columnName+") FROM "+tableName+" WHERE textptr(" + columnName + ") = 0x" + strBlobHandle + "";
        	Statement stmt = connection.createInternalStatement();
        	ResultSet rs = stmt.executeQuery(sql);
        	rs.next();
        	int index = rs.getInt(1);
        	stmt.close();
        	// PATINDEX returns a 1-based position, or 0 when there is no match. That 0 is mapped
        	// to this method's -1.
        	if( index == 0 )
        		return -1;
        	return index;
        } else { 
        	String text = this.getSubString(1,(int)this.length());
        	// start is 1-based and indexOf is 0-based, hence -1 here and +1 below. For example,
        	// start 1 searches from index 0, and a match at index 4 returns 5.
        	int index =text.indexOf( searchStr, (int)start-1 );
        	if(index != -1)
        		return (index + 1);
        	else
        		return index;
        }
   }

      /**
     * Check if Clob is closed before doing any other operation on it.
     * Throws JSQLException if connection or blob is closed.
     *
     * @throws JSQLException if the blob is closed
     */

    protected void CheckClosed() throws JSQLException {

        if (bIsClosed) {
            JSQLException.makeFromDriverError(this.connection, null,
                "Blob is closed", null, false);
        }

        if (!this.connection.bIsOpen) {
            JSQLException.makeFromDriverError(this.connection, null,
                "Connection is closed", null, false);
        }
    }

      /**
     * Checks the validity of the range request
     *
     * @throws IndexOutOfBoundsException if wrong values are entered
     */

    private void CheckRange(long pos, long length)
                     throws IndexOutOfBoundsException, JSQLException {
        // The size is fetched first, so every range check costs one server query.
        long dataSize = this.length();

        if (pos <= 0) {
            throw new IndexOutOfBoundsException("Position should be greater "
                                                + "than 0.");
        }

        if (length < 0) {
            throw new IndexOutOfBoundsException("Length is invalid.");
        }

        // The last requested character, pos+length-1, must not pass the size. With 10 characters,
        // pos 8 and length 3 end at 10 and pass; length 4 ends at 11 and is rejected.
        if ((pos + length - 1) > dataSize) {
            throw new IndexOutOfBoundsException("Position and length specified "
                                                + "is greater than the "
                                                + "actual data length :"
                                                + dataSize);
        }
    }

      /**
     * Truncates this <tt>Clob</tt> object to the specified length.
     * No action is taken when len is not smaller than the current size.
     *
     * @param len size to which to truncate the object.
     *
     * @throws java.sql.SQLException
     */

    public void truncate(long len) throws java.sql.SQLException {
        long dbDataLen;
        
        this.CheckClosed();
        // The length is in the same unit as the offsets used below: characters for Unicode, bytes
        // otherwise.
        dbDataLen = this.length();

        if (len >= dbDataLen) {
            return;
        }

        // Nothing is inserted, and everything from offset len to the end is deleted. For example,
        // 50 characters truncated to 20 deletes 30 characters from offset 20.
        String sql = "UPDATETEXT " + tableName + "." + columnName + " 0x"
                     + strBlobHandle + " " + len + " " + (dbDataLen - len);
        Statement stmt = connection.createInternalStatement();
        stmt.execute(sql);
        stmt.close();
    }

      /**
     * Returns a stream to write ascii string data
     *
     * @param pos position in this Blob object at which to start writing
     *
     * @return a stream to write binary data
     *
     * @throws java.sql.SQLException
     */

    public OutputStream setAsciiStream(long pos) throws java.sql.SQLException {
        this.CheckClosed();

        if (pos < 0) {
            JSQLException.makeFromDriverError(this.connection, null,
                "Illegal position specified. Should be >=0.", null,
                 false);
        }

        // The position goes to the stream unchanged, and 0 passes the check above.
        return new TdsBinaryOutputStream(pos, connection, strBlobHandle,
                                         tableName, columnName);
    }

      /**
     * Returns a character stream writer (TdsCharacterWriter to write the
     * character value that this Clob designates.
     *
     * @param pos positon in this Blob object at which to start writing
     *
     * @throws SQLException
     */

    public Writer setCharacterStream(long pos) throws java.sql.SQLException {
        this.CheckClosed();

        if (pos < 0) {
            JSQLException.makeFromDriverError(this.connection, null,
                "Illegal position specified. Should be >=0.", null, false);
        }

        // The position goes to the writer unchanged, and 0 passes the check above.
        return new TdsCharacterWriter(pos, connection, strBlobHandle,
                                      tableName, columnName);
    }

      /**
     * Writes the given String to the CLOB object
     *
     * @param pos The character position to indicate the first character of a
     *        CLOB where writing characters starts.
     * @param s The data to put into this Clob object.
     *
     * @return The number of bytes that was written / updated
     *
     * @throws java.sql.SQLException
     */

    public int setString(long pos, String s) throws java.sql.SQLException {
        this.CheckClosed();

        return this.setString(pos, s, 0, s.length());
    }

      /**
     * Writes len characters of str starting at offset to the CLOB object.
     *
     * @param pos The character position to indicate the first character of a
     *        CLOB where writing  characters starts.
     * @param s The data to put into this Clob object.
     * @param offset offset in the array to start writing bytes
     * @param len number of bytes to write
     *
     * @return The number of bytes  that was written / updated
     *
     * @throws java.sql.SQLException
     */

    public int setString(long pos, String s, int offset, int len)
                  throws java.sql.SQLException
    {
        this.CheckClosed();

        // A null or empty string returns 0 before the position is checked, so no server call is
        // made.
        if ((s == null) || (s.length() == 0)) {
            return 0;
        }

        if (pos < 0) {
            JSQLException.makeFromDriverError(this.connection, null,
                "Illegal position specified. Should be >=0.", null, false);
        }

        // substring throws StringIndexOutOfBoundsException when offset plus len runs past the
        // string.
        String putStr = s.substring(offset, offset+len);
        // UPDATETEXT offsets are 0-based, as in getSubString. A delete length of 0 inserts the text
        // there, and the text goes in as a literal with single quotes doubled.
        String sql = "UPDATETEXT "+tableName+"."+columnName+" 0x"+strBlobHandle+" "+(pos-1)+" "+ 0 +" '"+putStr.replace("'", "''")+"'";
        Statement stmt = connection.createInternalStatement();
        stmt.execute(sql);
        stmt.close();
        // The requested len is returned, not a count reported by the server.
        return len;
    }

    public void free() throws SQLException {
    // After this, CheckClosed reports the Clob as closed. Calling free() again only repeats the
    // same assignments.
    this.bIsClosed = true;
	this.connection = null;
	this.tdsCis = null;
	this.tdsBis = null;
	this.strBlobHandle = "";
	this.tableName = "";
	this.columnName = "";
	this.streamType = 0;
    }

    public Reader getCharacterStream(long pos, long length)
        throws JSQLException {
            this.CheckClosed();
            CheckRange(pos, length);

            // The reader's total is pos+length-1, so after skipping pos-1 characters exactly
            // length remain. For example, pos 2 and length 5 give 6; skipping 1 leaves 5.
            Reader reader = new TdsCharacterInputStream(connection,
                            tdsBis.callingStmt, pos + length - 1,
                            strBlobHandle, tdsBis.columnIndex, 1);

            try {
                reader.skip(pos-1);
            } catch (IOException ioe) {
                throw new JSQLException(null, ioe.getMessage(), null, 0,
                    false);
            }

            return reader;
        }

    private TdsCharacterInputStream tdsCis;
    private TdsBinaryInputStream tdsBis;
    private JSQLConnection connection;
    private String strBlobHandle;
    private String tableName;
    private String columnName;
    private boolean bIsClosed;
    private int streamType;
}
