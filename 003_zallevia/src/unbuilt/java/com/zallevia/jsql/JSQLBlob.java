package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** 
 * <P>This Class represents a BLOB column in MS SQL Server. If a Statement object has accessed
 * a BLOB column and get's the value using a <code>getBlob</code> call, it initializes the BLOB
 * object with previously fetched information about the BLOB column and hence to retrieve the
 * actual data, another round trip to the server is needed.</P>
 */

public class JSQLBlob implements java.sql.Blob , Serializable {

/** Creates a <code>JSQLBlob</code>.@param tdsBis the object containing BLOB information
 * used by this class.
 */

    protected JSQLBlob(TdsBinaryInputStream tdsBis) throws JSQLException {
        // The stream is kept for its statement, column index and stream type, which every read
        // below reuses. The handle, table and column are copied out because all server queries are
        // built from them.
        this.tdsBis = tdsBis;
        dbDataLen = tdsBis.dbDataLen;
        tableName = tdsBis.tableName;
        columnName = tdsBis.columnName;
        strBlobHandle = tdsBis.strBlobHandle;
	connection = tdsBis.connection;
	bIsClosed = false;
    }

/** This method returns an InputStream object that contains the data this current Blob represents. 
 *@return a InputStream object that contains the data this Blob represents
 */

    public InputStream getBinaryStream() throws JSQLException {
    	this.CheckClosed();
        // Each call opens a new stream whose size comes from a fresh length() query, so a value
        // that changed since this object was built is read at its current size.
        return (InputStream) new TdsBinaryInputStream(tdsBis.connection,tdsBis.callingStmt,this.length(),strBlobHandle,tdsBis.columnIndex,tdsBis.streamType);
    }

/** This method returns a byte array containing a portion of the data this current Blob represents.
 * The number of bytes in the byte array, as specified by count, starting from the given pos.
 * @param pos index of the first byte to fetch
 * @param count the number of bytes to copy
 * @return The sequence of bytes
 * @throws JSQLException 
 */

    public byte[] getBytes(long pos, int count) throws JSQLException {
    	this.CheckClosed();
        // Positions are 1-based, as JDBC defines them, so only values of 1 or more are accepted.
        if (pos <= 0)
            JSQLException.makeFromDriverError(tdsBis.connection,null,"Invalid position index:"+pos,null,false);
        // The array always has count elements. If the stream returns fewer bytes, the rest of the
        // array stays zero as Java initialised it.
        byte[] bytes = new byte[count];
        try {
            TdsBinaryInputStream binStream = (TdsBinaryInputStream) getBinaryStream();
            try {
                // This turns the 1-based position into a byte offset. For example, getBytes(5, 3)
                // skips 4 bytes and then fills the array with bytes 5 to 7.
                long toSkip = pos-1;
                while (toSkip > 0) {
                    long n = binStream.skip(toSkip);
                    if (n <= 0) {
                        if (binStream.read() < 0) break;
                        n = 1;
                    }
                    toSkip -= n;
                }
                int done = 0;
                while (done < count) {
                    int n = binStream.read(bytes, done, count - done);
                    if (n < 0) break;
                    done += n;
                }
            } finally {
                binStream.close();
            }
        } catch (IOException ioe) {
            throw new JSQLException(null,ioe.getMessage(),null,0,false);
        }
        return bytes;
    }

/** This method returns the number of bytes this current Blob represents.
 * @return The length of the BLOB 
 * @throws JSQLException
 */

    public long length() throws JSQLException {
    	this.CheckClosed();
        String sql;
        long length = 0;
        try {
            // datalength gives the stored size in bytes. The WHERE clause picks the row whose text
            // pointer equals the handle, which is written as hex after 0x.
            sql = "select datalength("+columnName+") from "+tableName+
            " WHERE textptr("+columnName+") = 0x" + strBlobHandle + "";

            Statement stmt = connection.createInternalStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                rs.next();
                length  = rs.getLong(1);
            } finally {
                stmt.close();
            }
        } catch (SQLException sqle) {
            throw new JSQLException(null,sqle.getMessage(),null,0,false);
        }
        return length;
    }
    
/** This method returns the byte position at which this Blob object starts to match the 
 * Blob object pattern. Currently it is downloading the entire blob data onto the memory
 * and comparing that data with the pattern byte array.
 * 
 * @param blobPt the Blob object designating the pattern to search in the Blob object.
 * @param start the position in the Blob object at which to start the search
 * @return A long value indicates the byte position of the Blob object matching pattern. 
 */


    public long position(Blob blobPt, long start) throws JSQLException {
    	this.CheckClosed();
        // The whole value is fetched and searched in memory by DataBlob. Its length is cast to
        // int, so it must fit in a single Java array.
        DataBlob blob = new DataBlob(this.connection,this.getBytes(1, (int)this.length()));
        long result = blob.position(blobPt,start);
        blob = null;
        return result;
    }

/** This method returns the byte position at which this Blob object starts to match the 
 * byte array pattern. Currently it is downloading the entire blob data onto the memory
 * and comparing that data with the pattern byte array.
 * 
 * @param pattern the byte array to search in the Blob object.
 * @param start the position in the Blob object at which to start the search
 * @return A long value indicates the byte position of the Blob object matching pattern. 
 */

    public long position(byte[] pattern, long start) throws JSQLException {
    	this.CheckClosed();
        DataBlob blob = new DataBlob(this.connection,this.getBytes(1, (int)this.length()));
        long result = blob.position(pattern ,start);
        blob = null;
        return result;
    }

/** Protected Method that checks if the Blob is closed or not. 
 */

    protected void CheckClosed() throws JSQLException {
        // The closed flag is tested before the connection because free() clears the connection
        // reference.
        if (bIsClosed){
            JSQLException.makeFromDriverError(connection,null,"Blob is closed",null,false);
        }
        if (!connection.bIsOpen){
            JSQLException.makeFromDriverError(connection,null,"Connection is closed",null,false);
        }
    }

/**
 * Truncates this <tt>Blob</tt> object to the designated  length.
 * No action is taken when len is not smaller than the current size.
 * @param len size to which to truncate the object. 
 * @throws java.sql.SQLException
 */

    public void truncate(long len ) throws java.sql.SQLException {
        this.CheckClosed();
        // The length is read again from the server rather than trusting the value captured at
        // construction, and the field is refreshed as a side effect.
        dbDataLen = this.length();
        if (len >= dbDataLen ) return;
        // This UPDATETEXT inserts nothing and deletes from offset len to the end. For example,
        // with 100 bytes, truncate(40) deletes 60 bytes from offset 40 and keeps bytes 0 to 39.
        String sql = "UPDATETEXT "+tableName+"."+columnName+" 0x"+strBlobHandle+" "+len+" "+(dbDataLen-len) ;
    	Statement stmt = connection.createInternalStatement();
    	try {
    	    stmt.execute(sql);
    	} finally {
    	    stmt.close();
    	}
    }
        
/**
 * Returns a stream to write binary data 
 * 
 * @param pos position in this Blob object at which to start writing
 *  
 * @return a stream to write binary data
 * 
 * @throws java.sql.SQLException
 */

    public OutputStream setBinaryStream(long pos) throws java.sql.SQLException {
        this.CheckClosed();
        if (pos < 0)
            JSQLException.makeFromDriverError(this.connection,null,"Illegal position specified. Should be >=0.",null,false);
        // The position goes to the stream unchanged, and 0 passes the check above.
        return new TdsBinaryOutputStream(pos,connection,strBlobHandle,tableName,columnName);
    }

/**
 * Writes the given bytes array to the BLOB object.
 *   
 * @param pos The byte position to indicate the first byte of a BLOB where writing bytes starts. 
 * @param bytes The data to put into this Blob object. 
 * @return The number of bytes that was written / updated
 * 
 * @throws java.sql.SQLException
 */

    public int setBytes(long pos, byte[] bytes) throws java.sql.SQLException {
        this.CheckClosed();
        if (pos < 0)
            JSQLException.makeFromDriverError(this.connection,null,"Illegal position specified. Should be >=0.",null,false);
        return this.setBytes(pos,bytes,0,bytes.length);
    }
    
/**
 * Writes the given bytes array to the BLOB object.
 *   
 * @param pos The byte position to indicate the first byte of a BLOB where writing bytes starts. 
 * @param bytes The data to put into this Blob object. 
 * @param offset offset in the array to start writing bytes
 * @param len number of bytes to write
 * @return The number of bytes that was written / updated
 * 
 * @throws java.sql.SQLException
 */

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws java.sql.SQLException {
        this.CheckClosed();
        if (pos <= 0)
            JSQLException.makeFromDriverError(this.connection,null,"Illegal position specified. Should be >=1.",null,false);
        // Only the requested slice is copied into the parameter. System.arraycopy throws
        // IndexOutOfBoundsException when offset plus len runs past the array.
        byte[] newBytes = new byte[len];
        System.arraycopy(bytes,offset,newBytes,0,len);

        try {
            // UPDATETEXT offsets are 0-based, so pos 1 becomes offset 0. A delete length of 0
            // means the bytes are inserted at that offset and nothing is removed.
            String sql = "UPDATETEXT "+tableName+"."+columnName+" 0x"+ strBlobHandle+" "+(pos-1)+" "+0+" ?";
            PreparedStatement stmt = connection.createInternalPreparedStatement(sql);
            try {
                stmt.setBytes(1,newBytes);
                stmt.execute();
            } finally {
                stmt.close();
            }
        } catch (Exception exc){   
            throw new JSQLException(null,exc.getMessage(),null,0,false);
        }
        
        // The requested len is returned, not a count reported by the server.
        return len;
    }

/**
 * Returns a stream to get a series of bytes for a BLOB object.
 *
 * @param pos the offset of the first byte in the BLOB value to be extracted;
 *            the first byte is at offset 1
 * @param length the length (in bytes) of the BLOB value to be extracted
 * 
 * @return A binary stream object to get data as a series of bytes
 * 
 * @throws JSQLException
 */


    public InputStream getBinaryStream(long pos, long length) throws JSQLException {
        this.CheckClosed();
        if (pos <= 0)
            JSQLException.makeFromDriverError( tdsBis.connection,null, "Invalid position index:"+pos,null,false);
        // The stream's total is set to pos+length-1, so after skipping pos-1 bytes exactly length
        // remain. For example, pos 3 and length 4 give a total of 6; skipping 2 leaves 4.
        InputStream stream = new TdsBinaryInputStream(tdsBis.connection,tdsBis.callingStmt,length+pos-1,strBlobHandle,tdsBis.columnIndex,tdsBis.streamType);
        try {
            stream.skip(pos-1);
        } catch (IOException ioe) {
            throw new JSQLException(null,ioe.getMessage(),null,0,false);
        }
        return stream;
    }

    public void free() throws JSQLException {
    	// After this, CheckClosed reports the Blob as closed. Calling free() again only repeats
    	// the same assignments.
    	bIsClosed = true;
    	tdsBis = null;
    	connection = null;
    	dbDataLen = 0;
    	strBlobHandle = "";
    	tableName = "";
    	columnName = "";
    }

    private TdsBinaryInputStream tdsBis;
    private JSQLConnection connection;
    private long dbDataLen;
    private String strBlobHandle;
    private String tableName;
    private String columnName;
    private boolean bIsClosed;

}
