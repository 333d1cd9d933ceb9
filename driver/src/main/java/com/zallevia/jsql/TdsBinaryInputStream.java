package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is a wrapper for sending READTEXT commands.
 *
 */
public class TdsBinaryInputStream extends InputStream {

	protected JSQLStatement statement;
	protected JSQLConnection connection;
	protected JSQLStatement callingStmt;
	protected int columnIndex;
	protected long dbDataLen;
	protected int nextReadIndex;
	protected int lastMarkAbsPos;
	protected String strBlobHandle;
	protected String tableName;
	protected String columnName;
	// 0 = binary data, otherwise character data
	protected int streamType;

	/**
	 * Read text/image from a database.
	 * @param connection
	 * @param callingStmt
	 * @param dataHandle
	 * @param columnIndex
	 * @throws JSQLException
	 */
	public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement callingStmt, byte[] dataHandle,
			int columnIndex, int streamType) throws JSQLException {
		// dataHandle layout used here: bytes 0-15 hold the length as text and bytes 17-32 hold the
		// text pointer. The array must be at least 33 bytes long. The length counts bytes; a
		// character stream (streamType 1, ntext) reads characters of two bytes each.
		this(connection, callingStmt, getDataSize(dataHandle) / (streamType == 0 ? 1 : 2), getBlobHandle(dataHandle), columnIndex, streamType);
	}

	/**
	 * Read text/image from a database.
	 * @param connection
	 * @param callingStmt
	 * @param dataLen
	 * @param strBlobHandle
	 * @param columnIndex
	 * @throws JSQLException
	 */
	public TdsBinaryInputStream(JSQLConnection connection, JSQLStatement callingStmt, long dataLen, String strBlobHandle,
			int columnIndex, int streamType) throws JSQLException {

		this.streamType = streamType;
		this.connection = connection;
		this.callingStmt = callingStmt;
		this.columnIndex = columnIndex;
		this.dbDataLen = dataLen;
		this.strBlobHandle = strBlobHandle;
		try {
			// A separate internal statement runs the READTEXT queries, so callingStmt's own
			// results are not touched.
			this.statement = (JSQLStatement)connection.createInternalStatement();
		} catch (SQLException e) {
			JSQLException.makeFromDriverError(this.connection, statement, e.getMessage(), null, true);
		}
		this.columnName = callingStmt.columns[this.columnIndex].getColName();
		this.tableName = callingStmt.columns[this.columnIndex].getTableName();
		this.nextReadIndex = 0;
	}

	/**
	 * Extract data size value from query buffer.
	 */
	private static long getDataSize(byte[] dataHandle) {
		// Decoded with the platform default charset. The trimmed text must fit in an int or
		// NumberFormatException is thrown.
		String strLen = new String(dataHandle).substring(0, 16);
		return Integer.parseInt(strLen.trim());
	}

	/**
	 * Extract the text pointer from query buffer as a hex string.
	 */
	private static String getBlobHandle(byte[] dataHandle) {
		// Byte 16 is skipped. Each pointer byte becomes two uppercase hex digits, e.g. 0xAB gives
		// "AB".
		byte[] textptrHandle = new byte[16];
		System.arraycopy(dataHandle, 17, textptrHandle, 0, textptrHandle.length);
		StringBuffer sb = new StringBuffer(textptrHandle.length * 2);
		for (int i = 0; i < textptrHandle.length; i++) {
			// Masking before the shift keeps the index in 0-15 even for negative bytes.
			sb.append(ParameterUtils.hex[(textptrHandle[i] & 0xF0) >> 4]);
			sb.append(ParameterUtils.hex[textptrHandle[i] & 0x0F]);
		}
		return new String(sb);
	}

	/**
	 * Reads some number of bytes from the input stream and stores them into the buffer array b.
	 * The number of bytes actually read is returned as an integer.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return readObject(b, off, len);
	}

	/**
	 * Reads some number of bytes from the input stream and stores them into the buffer array b.
	 * The number of bytes actually read is returned as an integer.
	 */
	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	/**
	 * Reads the next byte of data from the input stream.
	 */
	public int read() throws IOException {
		// Each call costs one READTEXT round trip. For character streams the char code is
		// returned.
		if (streamType == 0) {
			byte[] buffer = new byte[1];
			int readData = readObject(buffer, 0, 1);
			if (readData != -1) {
				return 0xFF & (int) buffer[0];
			}
			return -1;
		} else { // expected CLOB
			char[] buffer = new char[1];
			int readData = readObject(buffer, 0, 1);
			if (readData != -1) {
				return (int) buffer[0];
			}
			return -1;
		}
	}

	/**
	 * Marks the current position in this input stream.
	 */
	public void mark(int readlimit) {
		this.lastMarkAbsPos = this.nextReadIndex;
	}

	public synchronized void reset() throws IOException {
		// does nothing for db stream
	}

	public boolean markSupported() {
		return true;
	}

	public long skip(long n) throws IOException {
		// Clamps at dbDataLen, e.g. with length 100 and index 90, skipping 20 lands at 100.
		int startIndex = this.nextReadIndex;
		if (this.nextReadIndex + n >= this.dbDataLen ) {
			this.nextReadIndex = (int)this.dbDataLen;
		} else {
			this.nextReadIndex += n;
		}
		return this.nextReadIndex - startIndex;
	}

	public int available() throws IOException {
		// Computed from the known length with no query.
		return (int)(this.dbDataLen - this.nextReadIndex);
	}

	public void close() throws IOException {
		// release the internal statement used for READTEXT
		try {
			if (this.statement != null) {
				this.statement.close();
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * buffer must be byte[] when streamType is 0 and char[] otherwise, or the cast throws. len is
	 * capped to the room after off, and near the end to what remains: length 100, index 90, len 32
	 * reads 10. Returns -1 only when nothing is left.
	 */
	public int readObject(Object buffer, int off, int len) throws IOException {

		int retVal = 0;

		if (buffer == null) {
			throw new NullPointerException("null bufer specified");
		}

		byte[] byteBuffer = null; // dummy init
		char[] charBuffer = null; // dummy init

		// common for both
		int bufferLen = 0;

		if (streamType == 0) {
			byteBuffer = (byte[])buffer;
			bufferLen = byteBuffer.length - off;
		} else { //expected CLOB
			charBuffer = (char[])buffer;
			bufferLen = charBuffer.length - off;
		}

		if (bufferLen < len) {
			len = bufferLen;
		}

		// read len bytes from db
		if (this.nextReadIndex + len <= this.dbDataLen ) {
			Object chunk = getNextChunk(buffer, len);
			System.arraycopy(chunk, 0, buffer, off, len);
			retVal = len;
		}
		// read db_len - nextReadIndex bytes from db
		else {
			len = (int)this.dbDataLen - this.nextReadIndex;
			if (len > 0) {
				Object chunk = getNextChunk(buffer, len);
				System.arraycopy(chunk, 0, buffer, off , len);
				retVal = len;
			} else {
				retVal = -1;
			}
		}
		return retVal;
	}

	/**
	 * One READTEXT per call, starting at nextReadIndex. The result must be exactly numOfBytes
	 * units long or IOException is thrown. The index advances only after a full chunk.
	 */
	private Object getNextChunk(Object data, final long numOfBytes) throws IOException {
		try {
			String query = "READTEXT "+ this.tableName +"."+ this.columnName +" 0x"+ this.strBlobHandle +" "+
					this.nextReadIndex +" "+ numOfBytes;

			ResultSet rs = this.statement.executeQuery(query);
			try {
				rs.next();

				if (streamType == 0) {
					data = rs.getBytes(1);
					long dataRead = ((byte[])data).length;
					if (dataRead != numOfBytes) {
						throw new IOException("Wrong byte[] length, expect:"+numOfBytes+" got:"+dataRead);
					}
				} else { // expected CLOB
					data = rs.getString(1).toCharArray();
					long dataRead = ((char[])data).length;
					if (dataRead != numOfBytes) {
						throw new IOException("Wrong char[] length, expect:"+numOfBytes+" got:"+dataRead);
					}
				}
			} finally {
				// The result set is closed even when the length check throws.
				rs.close();
			}

			this.nextReadIndex += numOfBytes;
			return data;
		} catch (SQLException e) {
			// Only the message of the SQLException is carried over.
			throw new IOException(e.getMessage());
		}
	}
}
