/*
 * Exposes a binary value held in a server text or image column through the JDBC Blob interface,
 * addressed by table name, column name and a hex text pointer copied from the TdsBinaryInputStream
 * that produced it. Reads open fresh TdsBinaryInputStream instances, while length and all writes
 * run SQL on internal statements of the shared connection, matching the row with textptr and
 * changing data with UPDATETEXT. Every public method except free calls CheckClosed first, which
 * reports a freed object or a closed connection through makeFromDriverError.
 */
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
import java.util.Arrays;

public class JSQLBlob 
	implements Blob, Serializable 
{
	private TdsBinaryInputStream tdsBis;
	private JSQLConnection connection;
	/**
	 * Size taken from the source stream at construction; truncate refreshes it from the server
	 * before using it.
	 */
	private long dbDataLen;
	/**
	 * Hex text pointer, written after "0x" in every SQL statement built here.
	 */
	private String strBlobHandle;
	private String tableName;
	private String columnName;
	private boolean bIsClosed;

	protected JSQLBlob( TdsBinaryInputStream tdsBis ) throws JSQLException {
		this.tdsBis = tdsBis;
		this.dbDataLen = tdsBis.dbDataLen;
		this.tableName = tdsBis.tableName;
		this.columnName = tdsBis.columnName;
		this.strBlobHandle = tdsBis.strBlobHandle;
		connection = tdsBis.connection;
		bIsClosed = false;
	}
				
	public InputStream getBinaryStream() throws JSQLException
	{
		CheckClosed();
		// Calls length(), so each new stream is sized from a fresh server query, while the
		// statement, column index and stream type are reused from the source stream.
		return new TdsBinaryInputStream(	this.tdsBis.connection, 
											this.tdsBis.callingStmt, 
											this.length(), 
											this.strBlobHandle, 
											this.tdsBis.columnIndex,
											this.tdsBis.streamType);
	}

	/**
	 * Positions are 1-based; the returned array is shorter than length when the value ends first,
	 * for example pos 3 and length 4 on a 5-byte value skip 2 bytes and return 3.
	 */
	public byte[] getBytes(long pos, int length) throws JSQLException
	{
		CheckClosed();
		if (pos <= 0)
		   JSQLException.makeFromDriverError( this.tdsBis.connection, null, "Invalid position index:" + pos, null, false);
		if (length < 0)
		   JSQLException.makeFromDriverError( this.tdsBis.connection, null, "Invalid length:" + length, null, false);
		byte[] b = new byte[length];

		try
		{
		  TdsBinaryInputStream binStream = (TdsBinaryInputStream)getBinaryStream();
		  try
		  {
		    long toSkip = pos-1;
		    // skip may return 0 before the end, so one byte is read to keep progressing, and the
		    // loop stops once read reports end of stream.
		    while (toSkip > 0)
		    {
		      long n = binStream.skip(toSkip);
		      if (n <= 0)
		      {
		        if (binStream.read() < 0) break;
		        n = 1;
		      }
		      toSkip -= n;
		    }
		    int off = 0;
		    while (off < length)
		    {
		      int n = binStream.read(b, off, length - off);
		      if (n < 0) break;
		      off += n;
		    }
		    // Trims the array to the bytes actually read.
		    if (off < length)
		      b = Arrays.copyOf(b, off);
		  }
		  finally
		  {
		    binStream.close();
		  }
		}
		catch(IOException ioe)
		{
		   // Only the IOException message is carried into the JSQLException.
		   throw new JSQLException( null, ioe.getMessage(), null, 0, false);
		}
		return b;
	}

	public long length() throws JSQLException
	{
		CheckClosed();
		long length = 0;
		try
		{
			// Looks up the current byte count of the row whose text pointer matches this handle.
			String str = "select datalength(" +
			              this.columnName +
			              ") from " +
			              this.tableName +
			              " WHERE textptr(" +
			              this.columnName +
			              ") = 0x" +
			              this.strBlobHandle + "";

			Statement stmt = connection.createInternalStatement();
			try
			{
				ResultSet rs = stmt.executeQuery(str);
				try
				{
					// The size is read from the first row of the result.
					rs.next();
					length = rs.getLong(1);
				} 
				finally
				{
					rs.close();
				}
			} 
			finally
			{
				stmt.close();
			}
		}
		catch(SQLException sqle)
		{
			throw new JSQLException( null, sqle.getMessage(), null, 0, false);
		}
		return length;
	}

	public long position(Blob pattern, long start) throws JSQLException
	{
		CheckClosed();
		// Loads the whole value into memory and lets DataBlob do the search.
		DataBlob db = new DataBlob(connection, getBytes(1, (int)length()));
		long result = db.position(pattern, start);
		db = null;
		return result;
	}

	public long position(byte[] bPattern, long start) throws JSQLException
	{
		CheckClosed();
		DataBlob db = new DataBlob(connection, getBytes(1, (int)length()));
		long result = db.position(bPattern, start);
		db = null;
		return result;
	}


	public void truncate(long len) throws SQLException
	{
		CheckClosed();
                // Refreshes the cached size so the comparison uses the server's current value; a
                // len at or past the end does nothing.
                this.dbDataLen = length();
		if (len >= this.dbDataLen) return;

		// Deletes the tail without inserting anything, for example size 10 and len 4 give offset 4
		// and delete length 6.
		String str = "UPDATETEXT "  + this.tableName + "." + this.columnName + " 0x" + strBlobHandle + " " +
			  len + " " + (this.dbDataLen-len);

		Statement stmt = connection.createInternalStatement();
		try
		{
			stmt.execute(str);
		}
		finally
		{
			stmt.close();
		}
	}

	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		CheckClosed();
		if (pos < 0)
		   JSQLException.makeFromDriverError( this.connection, null, "Illegal position specified. Should be >=0.", null, false);

		return new TdsBinaryOutputStream(pos, this.connection, this.strBlobHandle, 
				this.tableName, this.columnName);
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		CheckClosed();
		if (pos < 0)
		  JSQLException.makeFromDriverError(this.connection, null, "Illegal position specified. Should be >=0.", null, false);

		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		CheckClosed();
		if (pos < 1)
		   JSQLException.makeFromDriverError( this.connection, null, "Illegal position specified. Should be >=1.", null, false);
		// Copies just the requested slice, so only len bytes starting at offset are sent.
		byte newB[] = new byte[len];
		System.arraycopy(bytes, offset, newB, 0, len);
		try
		{
			// UPDATETEXT offsets are 0-based, hence pos-1. The delete length covers the existing
			// bytes in the written range, so they are overwritten rather than shifted.
			long delLen = Math.max(0L, Math.min((long)len, length() - (pos-1)));
			// For example a 10-byte value with pos 9 and len 4 gives offset 8 and delete length 2,
			// so 2 bytes are overwritten and 2 are appended.
			String str = "UPDATETEXT " + this.tableName + "." + this.columnName + " 0x" + strBlobHandle + " "
			+ (pos-1) + " " + delLen + " ?";

			PreparedStatement stmt = connection.createInternalPreparedStatement(str);
			try
			{
				stmt.setBytes(1, newB);
				stmt.execute();
			}
			finally
			{
				stmt.close();
			}
		} catch(Exception exc) {
			throw new JSQLException( null, exc.getMessage(), null, 0, false);
		}
		// Returns the requested len, not a count reported by the server.
		return len;
	}
	/**
	 * Only clears local state; nothing is sent to the server.
	 */
	public void free() throws JSQLException {
		this.bIsClosed = true;
		this.tdsBis = null;
		this.connection = null;
		this.dbDataLen = 0L;
		this.strBlobHandle = "";
		this.columnName = "";
		this.tableName = "";
	}

	public InputStream getBinaryStream(long pos, long length) throws JSQLException {
		CheckClosed();
		if (pos <= 0)
		   JSQLException.makeFromDriverError( this.tdsBis.connection, null, "Invalid position index:" + pos, null, false);

		// The stream is sized pos+length-1 so that after skipping pos-1 bytes exactly length
		// remain, for example pos 5 and length 3 give size 7, skip 4, and 3 bytes left.
		InputStream stream = new TdsBinaryInputStream(	this.tdsBis.connection, 
														this.tdsBis.callingStmt, 
														length+pos-1, 
														this.strBlobHandle, 
														this.tdsBis.columnIndex,
														this.tdsBis.streamType);
		try{
			stream.skip(pos-1);
			return stream;
		} catch(IOException ioe) {
			   throw new JSQLException( null, ioe.getMessage(), null, 0, false);
		}
	}

	protected void CheckClosed() throws JSQLException {
		if(this.bIsClosed) JSQLException.makeFromDriverError( this.connection, null, "Blob is closed", null, false);

		if( this.connection.isClosed() ) JSQLException.makeFromDriverError( this.connection, null, "Connection is closed", null, false);
	}


}
