/*
 * Exposes a character large-object column as a java.sql.Clob through SQL aimed at the row that its
 * text pointer selects. Table, column, text pointer, connection and a unicode flag are copied from
 * the CharLobStream's BinaryLobStream at construction. Lengths come from a datalength query on
 * each call and are halved when the unicode flag is nonzero. Reads use READTEXT or new streams,
 * searches use PATINDEX on the server or indexOf on the whole string, and writes use UPDATETEXT on
 * unpooled statements.
 */
package com.zallevia.jsql;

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
 * Implementation of the JDBC 2.0 Clob interface.
 * 
 *
 */
public class JSQLClob implements Clob, Serializable {
    private String columnName;
    /**
     * The CharLobStream this Clob was built from; its lobInfo supplies all the metadata fields
     * below.
     */
    private CharLobStream source;
    private String textPointer;
    private String tableName;
    private BinaryLobStream resultInfo;
    private JSQLConnection connection;
    /**
     * 0 means length() returns the byte count as is; any other value halves it.
     */
    private int unicodeFlag;

    public JSQLClob(CharLobStream info) {
        source = info;
        this.resultInfo = info.lobInfo;
        this.connection = info.lobInfo.connection;
        this.columnName = resultInfo.columnName;
        this.tableName = resultInfo.tableName;
        this.textPointer = resultInfo.textPointer;
        this.unicodeFlag = resultInfo.unicodeFlag;
    }

    /**
     * Opens a new byte stream from the original start position on each call, passing the stored
     * unicode flag and a fresh length() value.
     */
    public InputStream getAsciiStream() throws JSQLException {
        return new BinaryLobStream(
            connection,
            resultInfo.startPosition,
            length(),
            textPointer,
            resultInfo.chunkSize,
            resultInfo.unicodeFlag);
    }

    /**
     * Opens a new character stream from the original start position, sized by length(), and passes
     * 1 as the last argument whatever unicodeFlag holds.
     */
    public Reader getCharacterStream() throws JSQLException {
        return new CharLobStream(
            connection,
            resultInfo.startPosition,
            length(),
            textPointer,
            resultInfo.chunkSize,
            1);

    }

    public String getSubString(long pos, int length) throws SQLException {
        long totalLength = length();
        // Bad arguments throw IndexOutOfBoundsException rather than SQLException, and length 0
        // returns an empty string once pos has passed its check.
        if (pos <= 0) {
            throw new IndexOutOfBoundsException("Position should be greater than 0.");
        }
        if (length < 0) {
            throw new IndexOutOfBoundsException("Length is invalid.");
        }
        if (length == 0) {
            return "";
        }
        // Checks the last requested character against the total: pos 3 with length 5 ends at 7, so
        // a total of 6 throws.
        if (pos + length - 1 > totalLength) {
            throw new IndexOutOfBoundsException(
                "Position and length specified is greater than the actual data length :" + totalLength);
        }
        // READTEXT takes a 0-based offset, so pos 1 reads length units from offset 0.
        String query =
            "READTEXT "
                + tableName
                + "."
                + columnName
                + " 0x"
                + textPointer
                + " "
                + (pos - 1)
                + " "
                + length;
        Statement st = connection.createUnpooledStatement();
        String str;
        try {
            ResultSet rs = st.executeQuery(query);
            rs.next();
            str = rs.getString(1);
        } finally {
            // The statement is closed whether or not the read succeeds; an error from close
            // propagates.
            st.close();
        }
        return str;
    }

    /**
    * @see com.zallevia.jsql.JSQLClob#length()
    */
    public long length() throws JSQLException {
        long length = 0;
        Statement st = null;
        try {
            String query =
                "select datalength("
                    + columnName
                    + ") from "
                    + tableName
                    + " WHERE textptr("
                    + columnName
                    + ") = 0x"
                    + textPointer
                    + "";
            st = connection.createUnpooledStatement();
            ResultSet rs = st.executeQuery(query);
            rs.next();
            length = rs.getLong(1);
        } catch (SQLException ex) {
            // SQL failures go to raiseError with the connection taken from the stream metadata.
            JSQLException.raiseError(resultInfo.connection, null, ex.getMessage(), null, false);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ignored) {
                }
            }
        }

        // datalength counts bytes, and with unicodeFlag set the count is halved, so 20 bytes give
        // a length of 10.
        if (unicodeFlag == 0)
            return length;
        else
            return length / 2;
    }

    public long position(java.sql.Clob pattern, long start) throws SQLException {
        // Turns the pattern Clob into its full string and delegates; its length is cast to int for
        // getSubString.
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public long position(String pattern, long start) throws SQLException {
        // The server path runs only for searches from the start with patterns under 8000
        // characters; otherwise the whole value is fetched and searched in Java.
        if (pattern.length() < 8000 && start <= 1) { // Can use the server side pattern
            // index method.	
            String query =
                "SELECT PATINDEX('%"
                    + pattern.replace("'", "''")
                    + "%',"
                    + tableName
                    + "."
                    + columnName
                    + ") FROM "
                    + tableName
                    + " WHERE textptr("
                    + columnName
                    + ") = 0x"
                    + textPointer
                    + "";
            Statement st = connection.createUnpooledStatement();
            ResultSet rs = st.executeQuery(query);
            rs.next();
            int position = rs.getInt(1);
            st.close();
            // PATINDEX gives a 1-based position, or 0 when the pattern is absent, and 0 is mapped
            // to -1.
            if (position == 0) {
                return -1;
            } else {
                return position;
            }
        } else {
            String str = getSubString(1, (int) length());
            // start is 1-based and indexOf is 0-based, so start 3 searches from index 2 and a
            // match at index 4 is returned as 5.
            int position = str.indexOf(pattern, (int) start - 1);
            if (position != -1) {
                position = position + 1;
            }
            return position;
        }

    }

    public void truncate(long len) throws SQLException {
        long length = length();
        // Nothing is deleted when len is at or beyond the current length.
        if (len >= length) {
            return;
        }
        // Deletes the units after len: length 10 with len 4 removes the last 6 from offset 4.
        String query =
            "UPDATETEXT "
                + tableName
                + "."
                + columnName
                + " 0x"
                + textPointer
                + " "
                + len
                + " "
                + (length - len);
        Statement st = connection.createUnpooledStatement();
        st.execute(query);
        st.close();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        if (pos < 0) {
            JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=0.", null, false);
        }
        // The returned byte stream writes at pos into the row that textPointer selects.
        return new LobOutputStream(pos, connection, textPointer, tableName, columnName);
    }

    public Writer setCharacterStream(long position) throws SQLException {
        if (position < 0) {
            JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=0.", null, false);
        }
        // The returned LobWriter writes characters at position into the same row.
        return new LobWriter(position, connection, textPointer, tableName, columnName);
    }

    public int setString(long pos, String str) throws SQLException {
        // str.length() runs here before the delegate's null check, so str must not be null.
        return setString(pos, str, 0, str.length());
    }

    public int setString(long pos, String orgstr, int offset, int length)
        throws SQLException {
        // Null or empty input returns 0 without reaching the server, even when pos is out of
        // range.
        if (orgstr == null || orgstr.length() == 0) {
            return 0;
        }
        if (pos < 0) {
            JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=0.", null, false);
        }
        // substring throws if offset or offset + length falls outside orgstr.
        String str = orgstr.substring(offset, offset + length);
        // pos goes in unchanged as the UPDATETEXT offset, and delete length 0 inserts the quoted
        // literal without removing anything.
        String query =
            "UPDATETEXT "
                + tableName
                + "."
                + columnName
                + " 0x"
                + textPointer
                + " "
                + pos
                + " "
                + 0
                + " '"
                + str.replace("'", "''")
                + "'";
        Statement st = connection.createUnpooledStatement();
        st.execute(query);
        st.close();
        // Returns the requested length, not a count reported by the server.
        return length;
    }

}
