/*
 * Keeps the whole character content in one String and implements the JDBC Clob contract over it,
 * with 1-based positions. Read methods return substrings, or readers and streams over the current
 * string, and register those readers and streams in activeStreams. All writes, including those
 * from the two inner stream classes, go through setString, which rebuilds the string. free()
 * closes the registered readers and streams, drops the value and sets isClosed, after which every
 * other public method throws through checkClosed.
 */
package com.zallevia.jsql;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class implements Clob interface
 */

class JSQLClob implements Clob, Serializable {
	private String value;
	private boolean isClosed = false;
	private transient List <Closeable> activeStreams = new ArrayList<Closeable>(1);
	
	/**
	 * activeStreams is transient, so it is null after deserialization; recreating it here keeps
	 * the add calls in the stream getters from failing.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		activeStreams = new ArrayList<Closeable>(1);
	}

	private class JSQLClobAsciiOutputStream extends OutputStream {
		private JSQLClob parentClob = null;
		private long pos;
		
		private JSQLClobAsciiOutputStream(JSQLClob parentClob, long pos) {
			this.parentClob = parentClob;
			this.pos = pos;
		}
		
		@Override
		public void write(int b) throws IOException {
			// Keeps only the low 8 bits and delegates to the array form, so every byte goes
			// through the same setString path.
			write(new byte [] {(byte)(b & 0xFF)});
		}
		
		@Override
        public void write(byte [] b, int off, int len) throws IOException {
			try {
				// Bytes are decoded as US-ASCII, so each byte becomes one char and pos advances by
				// the count written; writing "ab" at pos 1 leaves pos at 3.
				pos += parentClob.setString(pos, new String(b, off, len, "US-ASCII"));
			}
			catch(SQLException e) {
				throw new IOException(e.getMessage());
			}
		}
	}
	
	private class JSQLClobWriter extends Writer {
		private JSQLClob parentClob = null;
		private long streamPos;
		
		JSQLClobWriter(JSQLClob parentClob, long streamPos) {
			this.parentClob = parentClob;
			this.streamPos = streamPos;
		}

		@Override
		public void write(char [] cbuf, int off, int len) throws IOException {
			write(new String(cbuf, off, len));
		}

		@Override
		public void write(String str, int off, int len) throws IOException {
			checkClosed();
			try {
				// streamPos advances by the chars written, so consecutive writes append one after
				// another.
				streamPos += parentClob.setString(streamPos, str, off, len);
			}
			catch(SQLException e) {
				throw new IOException(e.getMessage());
			}
		}

		@Override
		public void flush() throws IOException {
			checkClosed();
		}

		@Override
		public void close() throws IOException {
			checkClosed();
			// A null parentClob marks the writer closed; a second close fails its checkClosed.
			parentClob = null;			
		}
		
		private void checkClosed() throws IOException {
			if (null == parentClob) {
				throw new IOException("Stream is closed");
			}
		}
	}
	
	JSQLClob() {
		this.value = "";
	}

	JSQLClob(String value) {
		this.value = value;
	}

	@Override
	public long length() throws SQLException {
		checkClosed();
		return value.length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		checkClosed();
        if (pos < 1) {
        	throw new JSQLException("Invalid position index");
        }
        if (length < 0) {
        	throw new JSQLException("Invalid length");
        }

        // Converts to a 0-based index, then clamps both start and length so reading past the end
        // returns a shorter or empty string; for "hello" with pos 4 and length 10, pos becomes 3,
        // length becomes 2 and the result is "lo".
        pos -= 1;
		if (pos > value.length()) {
			pos = value.length();
		}
		if (length > value.length() - pos) {
			length = (int)(value.length() - pos);
		}
		return value.substring((int)pos, (int)pos + length);
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		checkClosed();
		StringReader stringReader = new StringReader(this.value);
		activeStreams.add(stringReader);
		return stringReader;
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		checkClosed();
		InputStream inputStream = new BufferedInputStream(new ReaderInputStream(new StringReader(this.value),
				Charset.forName("US-ASCII"), this.value.length()));
		activeStreams.add(inputStream);
		return inputStream;
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		checkClosed();
		if (start < 1) {
			throw new JSQLException("Invalid start index");
		}

		if (null == searchstr) {
			return -1;
		}

		// Searches from the 0-based start and converts a hit back to 1-based; searching "c" in
		// "abcabc" from 4 finds index 5 and returns 6.
		int position = value.indexOf(searchstr, (int) (start-1));
		return -1 != position ? position + 1 : -1;
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		checkClosed();
		if (start < 1) {
			throw new JSQLException("Invalid start index");
		}
		
		// Reads the entire search Clob as a String and reuses the String overload.
		return null == searchstr ? -1 : position(searchstr.getSubString(1, (int)searchstr.length()), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		checkClosed();
		return setString(pos, str, 0, null == str ? 0 : str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		checkClosed();
		if (str == null) {
			throw new JSQLException("Can't set null");
		}
		if (offset < 0 || offset > str.length()) {
			throw new JSQLException("Invalid offset");
		}
		if (len < 0 || len > str.length() - offset) {
			throw new JSQLException("Invalid length");
		}
		
		// Allows length+1 so that text can be appended, but no gap may be left past the end.
		if (pos < 1 || pos > value.length() + 1) {
			throw new JSQLException("Invalid position index");
		}

		pos -= 1;
		// If the new text reaches or passes the end, the old tail is dropped and the value grows
		// as needed. Otherwise the middle is overwritten and the tail is kept; for "abcdef" with
		// pos 3 and "XY", the value becomes "abXYef".
		if (len >= value.length() - pos) {
			StringBuilder stringBuilder = new StringBuilder((int)pos + len);
			stringBuilder.append(value.substring(0, (int)pos));
			stringBuilder.append(str.substring(offset, offset + len));
			value = stringBuilder.toString();
		}
		else {
			StringBuilder stringBuilder = new StringBuilder(value.length());
			stringBuilder.append(value.substring(0, (int)pos));
			stringBuilder.append(str.substring(offset, offset + len));
			stringBuilder.append(value.substring((int)pos+len));
			value = stringBuilder.toString();
		}

		return len;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		checkClosed();
		if (pos < 1) {
			throw new JSQLException("Invalid position index");
		}

		// A position past length+1 is rejected only when the stream first writes, through
		// setString.
		return new JSQLClobAsciiOutputStream(this, pos);
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		checkClosed();
		if (pos < 1) {
			throw new JSQLException("Invalid position index");
		}

		return new JSQLClobWriter(this, pos);
	}

	@Override
	public void truncate(long len) throws SQLException {
		checkClosed();
		if (len < 0) {
			throw new JSQLException("Invalid length");
		}

		// A length at or above the current length, or above Integer.MAX_VALUE, leaves the value
		// unchanged.
		if (len <= Integer.MAX_VALUE &&
				value.length() > len) {
			value = value.substring(0, (int)len);
		}
	}

	@Override
	public void free() throws SQLException {
		// Repeated calls do nothing, and close failures are ignored so that every registered
		// stream gets a close attempt.
		if (!isClosed) {
			if (activeStreams != null) {
				for(Closeable closeable : activeStreams) {
					try {
						closeable.close();
					}
					catch (IOException e) {
					}
				}
				activeStreams = null;
			}
			value = null;
			isClosed = true;
		}
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		checkClosed();
		// pos is 1-based here as well; pos 2 with length 3 on "abcdef" yields "bcd".
		StringReader stringReader = new StringReader(value.substring((int)(pos-1), (int)(pos-1+length)));
		activeStreams.add(stringReader);
		return stringReader;
	}

	private void checkClosed() throws JSQLException {
		if (isClosed) {
			throw new JSQLException("Is closed");
		}
	}
}
