/*
 * Exposes a character value held in a server text column through the JDBC Clob interface, using
 * the table, column, text pointer and stream type copied from the binary stream behind the
 * TdsCharacterInputStream passed in. Substrings come from READTEXT, searches run either on the
 * server with PATINDEX or on the client with String.indexOf, and writes go through UPDATETEXT on
 * internal statements of the shared connection. length converts the server's byte count to
 * characters using streamType, and CheckRange compares 1-based ranges against that count, so most
 * calls query the size on the server first.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JSQLClob 
	implements Clob,Serializable {
	private JSQLConnection connection;
	private TdsCharacterInputStream tdsCis;
	private TdsBinaryInputStream tdsBis;
	private String columnName;
	private String tableName;
	private String strBlobHandle;
	/**
	 * Zero means one byte per character; any other value makes length halve the byte count.
	 */
	private int streamType;
    private boolean bIsClosed;

	public JSQLClob(TdsCharacterInputStream tdsCis){
		this.tdsCis = tdsCis;
		this.tdsBis = tdsCis.binStream;

		this.connection = this.tdsBis.connection;
		this.columnName = this.tdsBis.columnName;
		this.tableName = this.tdsBis.tableName;
		this.strBlobHandle = this.tdsBis.strBlobHandle;
		this.streamType = this.tdsBis.streamType;
        bIsClosed = false;		
	}

	public InputStream getAsciiStream() throws JSQLException {
			CheckClosed();
			return new TdsBinaryInputStream( this.connection, 
												this.tdsBis.callingStmt, 
												this.length(), 
												this.strBlobHandle, 
												this.tdsBis.columnIndex,
												this.tdsBis.streamType);
	}

	public Reader getCharacterStream() throws JSQLException {
		CheckClosed();
		// The reader is always created with type 1, whatever streamType this value has.
		return new TdsCharacterInputStream( this.connection,
		                                        this.tdsBis.callingStmt,
												this.length(), 
												this.strBlobHandle, 
												this.tdsBis.columnIndex,
												1);
	}

	public String	 getSubString(long pos, int length) throws SQLException {
		CheckClosed();
		// Rejects ranges that run past the current character count before any query is built.
		CheckRange(pos, (long)length);
		String returningStr = "";
		if(length == 0) return "";
		// READTEXT takes a 0-based offset, so pos 1 and length 5 read offset 0, size 5.
		String str = "READTEXT " + this.tableName + "." + this.columnName + " 0x" + strBlobHandle + " "
					 + (pos-1) + " " + length;
		Statement stmt = this.connection.createInternalStatement();

		try {
			ResultSet rs = stmt.executeQuery(str);
			try
			{
				rs.next();
				returningStr = rs.getString(1);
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
	
		return returningStr;
	}


	public long length() throws JSQLException {
		CheckClosed();
		long length = 0;
		try
		{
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
			// The SQLException message goes to makeFromDriverError instead of being rethrown
			// directly.
			JSQLException.makeFromDriverError( this.tdsBis.connection, null, sqle.getMessage(), null, false);
		}


		// For example, with a nonzero streamType a datalength of 20 bytes gives 10 characters.
		if(this.streamType == 0) return length;
		else 
			return length/2;
	}

	public long position(Clob searchClob, long start) throws SQLException {
		CheckClosed();
		// The whole search value is loaded as one string.
		String str = searchClob.getSubString( 1, (int)searchClob.length() );
		return position(str, start);
	}

	public long position(String searchStr, long start) throws SQLException {
		CheckClosed();
		long result = -1;
		// Patterns under 8000 characters are matched on the server when searching from the start.
		// The parameter is wrapped in % so PATINDEX finds it anywhere.
		String pattern = escapePattern(searchStr);
		// A start of 0 or a negative start also takes the server path.
		if( pattern.length() < 8000 && start <= 1 )
		{
			String str = 
			"SELECT PATINDEX('%' + ? + '%'," +
			this.tableName + "." + this.columnName + ") FROM " +
			this.tableName +
			" WHERE textptr(" +
			this.columnName +
			") = 0x" +
			this.strBlobHandle + "";

			PreparedStatement stmt = this.connection.createInternalPreparedStatement(str);
			try
			{
				stmt.setString(1, pattern);
				ResultSet rs = stmt.executeQuery();
				try
				{
					rs.next();
					int index = rs.getInt(1);
					// PATINDEX gives 0 when there is no match, which stays -1; otherwise its
					// 1-based index is returned as is.
					if(index != 0)
						result = index;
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
			return result;
		} else {
			// long search strings, or searches from a later start, are matched client-side
			// against the whole value

			String str = getSubString(1, (int)length());
			// indexOf works 0-based, so "abcabc" searched for "c" from start 4 looks from index 3,
			// finds 5 and returns 6.
			int index = str.indexOf(searchStr,(int)start-1);
			if( index != -1 )
				return index + 1;
			else
				return index;
		}
	}

	public void truncate(long len) throws SQLException	{
		CheckClosed();
		// Uses a local size from the server; unlike the Blob class, no cached length is kept.
		long dbDataLen = length();
		if (len >= dbDataLen) return;

		// Deletes everything from offset len to the end without inserting text.
		String str = "UPDATETEXT "  + this.tableName + "." + this.columnName + " 0x" + strBlobHandle + " " +
			  len + " " + (dbDataLen-len);

		Statement stmt = connection.createInternalStatement();
		try {
			stmt.execute(str);
		} finally {
			stmt.close();
		}

	
	}

	public OutputStream setAsciiStream(long pos) throws SQLException	{
		CheckClosed();
		if (pos < 0)
		   JSQLException.makeFromDriverError( this.connection, null, "Illegal position specified. Should be >=0.", null, false);

		return new TdsBinaryOutputStream(pos, this.connection, this.strBlobHandle, 
				this.tableName, this.columnName);
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		CheckClosed();
		if (pos < 0)
		  JSQLException.makeFromDriverError(this.connection, null, "Illegal position specified. Should be >=0.", null, false);

		// Writing is handled by TdsCharacterWriter starting at pos as given.
		return new TdsCharacterWriter(	pos,
			this.connection,
			this.strBlobHandle,
			this.tableName,
			this.columnName);

	}

	public int setString(long pos, String s) throws SQLException{	
		CheckClosed();
		// A null string counts as length 0, and the four-argument form then returns 0.
		return setString(pos, s, 0, s == null ? 0 : s.length());
	}

	public int setString(long pos, String s, int offset, int len) throws SQLException{	
		CheckClosed();
		// Null or empty input returns 0 before the position is checked or the server is contacted.
		if( s==null || s.length() == 0 ) {
			return 0;
		}

		if (pos < 0)
		   JSQLException.makeFromDriverError( this.connection, null, "Illegal position specified. Should be >=0.", null, false);

		String putStr = s.substring(offset, offset+len);

		// Existing characters covered by the new text are deleted so they are overwritten, for
		// example a 6-character value with pos 5 and len 4 gives delete length 2, overwriting 2
		// and appending 2.
		long deleteLen = Math.max(0, Math.min((long)len, length() - (pos-1)));
		String str = "UPDATETEXT " + this.tableName + "." + this.columnName + " 0x" + strBlobHandle + " "
		+ (pos-1) + " " + deleteLen + " ?";
		PreparedStatement stmt = this.connection.createInternalPreparedStatement(str);
		try {
			stmt.setString(1, putStr);
			stmt.execute();
		} finally {
			stmt.close();
		}
		return len;
	}

	public void free() throws SQLException {
		this.bIsClosed = true;
		this.connection = null;
		this.tdsCis = null;
		this.tdsBis = null;
		this.strBlobHandle = "";
		this.tableName = "";
		this.columnName = "";
		this.streamType = 0;
	}	
	public Reader getCharacterStream(long pos, long length) throws JSQLException {
		CheckClosed();
		CheckRange(pos, length);
		// Sized pos+length-1 so that skipping pos-1 characters leaves exactly length to read.
		Reader reader = new TdsCharacterInputStream( 	this.connection,
												this.tdsBis.callingStmt,
												length+pos-1, 
												this.strBlobHandle, 
												this.tdsBis.columnIndex,
												1);
		try {
			reader.skip(pos-1);
		} catch(IOException ioe) {
			   throw new JSQLException( null, ioe.getMessage(), null, 0, false);
		}
		return reader;
	}

	/**
	 * Wraps each '[', '%' and '_' in brackets so PATINDEX matches them literally, for example
	 * "5%_" becomes "5[%][_]".
	 */
	private static String escapePattern(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[' || c == '%' || c == '_')
				sb.append('[').append(c).append(']');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	protected void CheckClosed() throws JSQLException {
		if(this.bIsClosed) JSQLException.makeFromDriverError( this.connection, null, "Blob is closed", null, false);

		if( this.connection.isClosed() ) JSQLException.makeFromDriverError( this.connection, null, "Connection is closed", null, false);
	}

	/**
	 * For a 10-character value, pos 8 with length 3 ends at 10 and passes, while length 4 ends at
	 * 11 and throws IndexOutOfBoundsException.
	 */
	private void CheckRange(long pos, long length) throws IndexOutOfBoundsException, JSQLException {
		long dataSize = length(); 
		if( pos <= 0 ) 
			throw new IndexOutOfBoundsException("Position should be greater than 0.");
		if( length < 0 ) 
			throw new IndexOutOfBoundsException("Length is invalid.");
		if( (pos + length - 1) > dataSize )
			throw new IndexOutOfBoundsException( "Position and length specified is greater than the actual data length :" + dataSize );
	}

}
