package com.zallevia.jsql;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Statement;

/**
* Writer that appends text to a text column with <tt>UPDATETEXT</tt>,
* starting at the given offset and using the column's text pointer.
* Each write runs one statement on a new statement of the connection.
*/

public class TextColumnWriter extends Writer {
	/* Text pointer of the row, in hex */
	String textPointerHex;
	/* Position where the next text is inserted */
	long offset;
	JSQLConnection connection;
	String tableName, columnName;

	public TextColumnWriter(long aStartingOffset, JSQLConnection aConnection, String aTextPointerHex, String aTableName, String aColumnName){
		connection = aConnection;
		textPointerHex = aTextPointerHex;
		tableName = aTableName;
		columnName = aColumnName;
		offset = aStartingOffset;
	}

	public void write(char[] chars) throws java.io.IOException{
		if(chars == null || chars.length == 0){
			return;
		}
		String s = "";
		for(int X=0; X < chars.length; X++){
			s += chars[X];
		}
		try{
			appendText(s);
		}catch(SQLException e){
			throw new java.io.IOException(e.getMessage());
		}
	}

	public void write(char[] chars, int off, int len) throws java.io.IOException{
		if (chars == null) {
			throw new NullPointerException ("The char[] is null");
		}
		if (off < 0) {
			throw new IndexOutOfBoundsException ("The offset is not valid");
		}

		if (len < 0) {
			throw new IndexOutOfBoundsException ("The length is not valid");
		}
		if(off + len  > chars.length){
			throw new IndexOutOfBoundsException ("Offset + length is greater than the byte[] length.");
		}

		// The offset and length are checked; take the range in one piece
		String s = new String(chars).substring(off, off + len);
		try{
			appendText(s);
		}catch(SQLException e){
			throw new IOException(e.getMessage());
		}
	}

	public void write(int c) throws java.io.IOException{
		try{
			appendText(((char) c) + "");
		}catch(SQLException e){
			throw new IOException(e.getMessage());
		}
	}

	public void write(String s, int off, int len) throws java.io.IOException{
		write(s.toCharArray(), off, len);
	}

	public void write(String s) throws java.io.IOException{
		try{
			appendText(s);
		}catch(SQLException e){
			throw new IOException(e.getMessage());
		}
	}

	public void flush() throws java.io.IOException{}
	public void close() throws java.io.IOException{}

	private void appendText(String s) throws java.sql.SQLException{
		// quotes in the text are doubled so they stay inside the literal
		String update = "UPDATETEXT " + tableName + "." + columnName + " 0x" + textPointerHex + " " + offset + " 0 '" + s.replace("'", "''") + "'";
		/* A new statement is created for each update. */
		Statement statement = connection.createInternalStatement();
		try{
			statement.execute(update);
			offset += s.length();
		}finally{
			statement.close();
		}
	}
}
