/*
 * Writes bytes into an existing text or image value on the server by running one UPDATETEXT
 * statement for each write call. Each statement is an internal prepared statement whose first
 * parameter is the insert offset and whose second is the bytes. The delete length is 0, so
 * existing data is kept. The offset advances only after a statement succeeds, and an SQLException
 * reaches the caller as an IOException carrying just its message.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TdsBinaryOutputStream extends OutputStream {


    private String strBlobHandle;
    private JSQLConnection connection;
    private String tableName;
    private String columnName;
    /**
     * Offset for the next insert, which keeps consecutive writes in order: starting at 10, writing
     * 4 bytes moves it to 14.
     */
    private long startWriteAt;

    public TdsBinaryOutputStream(long startWriteAt, JSQLConnection connection,
                                 String strBlobHandle, String tableName,
                                 String columnName) {
        this.connection = connection;
        this.strBlobHandle = strBlobHandle;
        this.tableName = tableName;
        this.columnName = columnName;
        this.startWriteAt = startWriteAt;

    }

    public void write(int b) throws IOException {
        try {
            updateDB(new byte[]{ (byte) b });
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    public void write(byte[] b) throws IOException {
        // A null or empty array returns without running any statement.
        if (b == null || b.length == 0) {
            return;
        }
        try {
            updateDB(b);
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Only the len bytes starting at off reach updateDB, so the statement carries exactly that
        // slice.
        byte[] newB = new byte[len];
        // copy a block of the stream, from offset off, to a separate byte array
        // of length len.
        System.arraycopy(b, off, newB, 0, len);
        try {
            updateDB(newB);
        } catch (SQLException sqle) {
            throw new IOException(sqle.getMessage());
        }
    }

    private void updateDB(byte[] data) throws SQLException {
        String str =
                "UPDATETEXT " + tableName + "." + columnName + " 0x" +
                strBlobHandle + " ? 0 ?";

        PreparedStatement stmt = connection.createInternalPreparedStatement(str);
        try {
            stmt.setInt(1, (int)startWriteAt);
            stmt.setBytes(2, data);
            stmt.execute();
            // This runs only after execute returns, so a failed statement leaves the offset
            // unchanged.
            startWriteAt += data.length;
        } finally {
            // Closed in finally whether execute succeeds or throws.
            stmt.close();
        }
    }
}
