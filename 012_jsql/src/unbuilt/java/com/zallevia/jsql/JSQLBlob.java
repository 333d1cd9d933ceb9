/*
 * Exposes a binary large-object column as a java.sql.Blob by running SQL against the row that its
 * text pointer selects. The table, column, text pointer and connection are copied from the
 * BinaryLobStream at construction. length() asks the server for datalength on every call. Reads
 * open a new BinaryLobStream, position searches load the whole value into a BlobImpl, and writes
 * run UPDATETEXT on unpooled statements.
 */
package com.zallevia.jsql;

/**
 * Implementation of the JDBC 2.0 Blob interface
 * <p>
 * 
 *
 */
public class JSQLBlob implements java.sql.Blob, java.io.Serializable  {
	/**
	 * Captured at construction and refreshed by truncate; length() and getBinaryStream ask the
	 * server instead of reading this field.
	 */
	private long length;
	/**
	 * Hex text of the server text pointer; every query prefixes it with 0x to pick the row and the
	 * value.
	 */
	private String textPointer;
	private BinaryLobStream resultInfo;
	private String tableName;
	private String columnName;
	private JSQLConnection connection;
	
	protected JSQLBlob(BinaryLobStream resultInfo) throws JSQLException {
		this.resultInfo = resultInfo;
		this.length = resultInfo.length;
		this.tableName = resultInfo.tableName;
		this.columnName = resultInfo.columnName;
		this.textPointer = resultInfo.textPointer;
		this.connection = resultInfo.connection;
	}

	/** 
	 * @see com.zallevia.jsql.JSQLBlob#getBinaryStream() 
	 */
	public java.io.InputStream getBinaryStream() throws JSQLException {
		// Each call opens a new stream from the original start position, sized by a fresh length()
		// query.
		return new BinaryLobStream(resultInfo.connection,
			resultInfo.startPosition,
			length(),
			textPointer,
			resultInfo.chunkSize,
			resultInfo.unicodeFlag);
	}
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#getBytes(long, int)
	 */	
	public byte[] getBytes(long pos,int length) throws JSQLException {
		// Positions are 1-based, so zero or negative values are passed to raiseError.
		if (pos<=0) {
			JSQLException.raiseError(resultInfo.connection, null, "Invalid position index:"+pos, null, false);
		}
		byte [] bytes = new byte[length];
		
		try {
			BinaryLobStream is = (BinaryLobStream) getBinaryStream();
			// Turns the 1-based pos into a count of bytes to skip: pos 1 skips 0 bytes and pos 5
			// skips 4.
			is.skip(pos-1);
			is.read(bytes);
			return bytes;
		} catch (java.io.IOException ex) {
			// An IOException from the stream is rethrown as a JSQLException that carries only its
			// message.
			throw new JSQLException(null, ex.getMessage(), null, 0, false);
		}	
	}
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#length()
	 */	
	public long length() throws JSQLException {
		long length = 0;
		java.sql.Statement st = null;
		try {
			// datalength counts the bytes of the value in the row whose textptr matches this
			// pointer.
			String query = "select datalength("+columnName+") from "+tableName+" WHERE textptr("+
			columnName+") = 0x"+textPointer+"";
			st = connection.createUnpooledStatement();
			java.sql.ResultSet rs = st.executeQuery(query);
			rs.next();
			length = rs.getLong(1);
		}
		catch(java.sql.SQLException ex) {
			throw new JSQLException(null, ex.getMessage(), null, 0, false);
		}
		finally {
			// Closing in finally releases the unpooled statement even when the query fails; a
			// close error is dropped so the result or the original exception stands.
			if (st != null) {
				try {
					st.close();
				} catch (java.sql.SQLException ignored) {
				}
			}
		}
		
		return length;		
	}
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#position(Blob, long)
	 */		
	public long position(java.sql.Blob pattern, long start) throws JSQLException {
		// Reads the whole value into memory and hands the search to BlobImpl; the length is cast
		// to int to size the array.
		byte[] bytes = getBytes(1, (int)length());
		BlobImpl impl = new BlobImpl(connection, bytes); 
		long value = impl.position(pattern, start);
		bytes = null;
		impl = null;
		return value;
	
	}	
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#position(byte[], long)
	 */			
	public long position(byte[] pattern, long start) throws JSQLException {
		byte[] bytes = getBytes(1, (int)length());
		BlobImpl impl = new BlobImpl(connection, bytes);
		long value = impl.position(pattern, start);
		bytes = null;
		impl = null;
		return value;
		
	}

	/** 
	 * @see com.zallevia.jsql.JSQLBlob#truncate(long)
	 */		
	public void truncate(long len) throws java.sql.SQLException {

		// Refreshes the cached length from the server before comparing, so a len at or past the
		// end changes nothing.
		length = length();
		if (len >= length) {
			return;
		}
		// UPDATETEXT with offset len, delete length (length - len) and no insert data removes the
		// tail: length 10 with len 4 deletes 6 bytes from offset 4.
		String query = "UPDATETEXT " + tableName + "." + columnName
			+ " 0x" + textPointer + " "+ len + " "+
			(length-len);
		java.sql.Statement st = connection.createUnpooledStatement();
		st.execute(query);
		st.close();
	}	
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#setBinaryStream(long)
	 */		
	public java.io.OutputStream setBinaryStream(long position)
		throws java.sql.SQLException {
		if (position<0) {
			JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=0.", null, false);
		}
		// The returned stream writes at position into the row that textPointer selects.
		return new LobOutputStream(
			position,
			connection,
			textPointer,
			tableName,
			columnName);
	}

	/** 
	 * @see com.zallevia.jsql.JSQLBlob#setBytes(long, byte[])
	 */		
	public int setBytes(long position, byte[] bytes)
		throws java.sql.SQLException {
		if (position<0) {
			JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=0.", null, false);
		}
		return setBytes(position, bytes, 0, bytes.length);
	}
	
	/** 
	 * @see com.zallevia.jsql.JSQLBlob#setBytes(long, byte[], int, int)
	 */		
	public int setBytes(long position, byte[] orgbytes, int offset, int length)
		throws java.sql.SQLException {
		// This overload needs position >= 1, because the 1-based position becomes the 0-based
		// UPDATETEXT offset below.
		if (position<1) {
			JSQLException.raiseError(connection, null, "Illegal position specified. Should be >=1.", null, false);
		}
		// Copies only the requested slice so the parameter carries exactly length bytes; arraycopy
		// throws if offset + length runs past orgbytes.
		byte[] bytes = new byte[length];
		System.arraycopy(orgbytes, offset, bytes, 0, length);

		try {
			// Offset position - 1 with delete length 0 inserts the bytes before that offset, so
			// position 1 inserts at offset 0.
			String query = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointer
				+ " " + (position - 1) + " 0 ?";
			java.sql.PreparedStatement st =	connection.createUnpooledPreparedStatement(query);
			st.setBytes(1, bytes);
			st.execute();
			st.close();
			// Returns the requested length, not a count reported by the server.
			return length;
		} catch (Exception ex) {
			throw new JSQLException(null, ex.getMessage(), null, 0, false);
		}
	}
}
