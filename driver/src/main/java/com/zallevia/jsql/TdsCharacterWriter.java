/*
 * Writes characters into an existing text value on the server by running one UPDATETEXT statement
 * for each write call, at a running character offset. Unlike the binary stream, it puts the offset
 * and the data straight into the SQL text instead of binding parameters. Every write has run its
 * statement before it returns, so flush and close have nothing to do. An SQLException reaches the
 * caller as an IOException carrying its message.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Statement;

public class TdsCharacterWriter extends Writer {
    private String strBlobHandle;
    private JSQLConnection connection;
    private String tableName;
    private String columnName;
    /**
     * Offset for the next insert, advanced by the character count of each successful write:
     * starting at 0, writing "abc" moves it to 3.
     */
    private long startWriteAt;
    public TdsCharacterWriter(long startWriteAt, JSQLConnection connection,
                                 String strBlobHandle, String tableName,
                                 String columnName) {
        this.connection = connection;
        this.strBlobHandle = strBlobHandle;
        this.tableName = tableName;
        this.columnName = columnName;
        this.startWriteAt = startWriteAt;
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    public void write(char[] cbuf) throws IOException {
        // A null or empty array returns without running any statement.
        if (cbuf == null || cbuf.length == 0) {
            return;
        }
        StringBuilder putStrSB = new StringBuilder();
        // Copies the whole array into one string for a single statement.
        for (int i=0;i<cbuf.length;i++) {
            putStrSB.append(cbuf[i]);
        }
        try {
            updateDB(putStrSB.toString());
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (cbuf == null) {
            throw new NullPointerException("The data is null");
        }
        // These checks run before any string is built: off 2 and len 3 on a 4-char array fail at
        // the off + len test, since 5 > 4.
        if (off < 0) {
            throw new IndexOutOfBoundsException("The offset is negative");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("The length is negative");
        }
        if ((off + len) > cbuf.length) {
            throw new IndexOutOfBoundsException("Offset + length is greater "+
                                                "than the byte[] length.");
        }

        String putStr = new String(cbuf);
        // Keeps only the requested range of the whole array: "hello" with off 1 and len 3 gives
        // "ell".
        putStr = putStr.substring(off,off+len);
        try {
            updateDB(putStr);
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    public void write(int b) throws IOException {
        try {
            // The int is cast to a char, so only its low 16 bits are written.
            updateDB(""+(char)b);
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    public void write(String str, int off, int len) throws IOException {
        // Goes through the char-array overload so the same bounds checks apply.
        write(str.toCharArray(), off, len);
    }

    public void write(String str) throws IOException {
        try {
            updateDB(str);
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    /**
     * Uses startWriteAt as the insert position and 0 as the delete length. At offset 5, the data
     * it's gives ... 5 0 'it''s'.
     */
    private void updateDB(String data) throws SQLException {
        // quotes are doubled so the data stays inside the string literal
        String str =
                "UPDATETEXT " + tableName + "." + columnName + " 0x" +
                strBlobHandle + " "+startWriteAt+" 0 '" + String.valueOf(data).replace("'", "''")+"'";
        Statement stmt = connection.createInternalStatement();
        try {
            stmt.execute(str);
            // Advances by the data's length before the quotes were doubled, so it's moves the
            // offset by 4, not 5.
            startWriteAt += data.length();
        } finally {
            // Closed in finally whether execute succeeds or throws.
            stmt.close();
        }
    }
}
