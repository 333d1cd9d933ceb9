package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The mapping in Java for the SQL type BLOB.  A Blob is a builtin
 * type that stores a Binary Large Object in the database and is mapped
 * to a java.sql.Blob in Java.
 *
 */
public class JSQLBlob implements Blob {

  JSQLConnection connection;

  private byte[] data;

  public JSQLBlob(JSQLConnection connection, byte[] data) {
    this.connection = connection;
    this.data = data;
  }

  /**
   * Gets the byte values for the BLOB as a stream.
   */
  public InputStream getBinaryStream() throws JSQLException
    {
        // Null data gives a null stream, not an empty one.
        if (data == null) return null;
        byte[] bytes = getBytes(1, (int)data.length);
        return new ByteArrayInputStream(bytes);
  }

  /**
   * Gets a substring of the BLOB bytes.
   */
  public byte[] getBytes(long index, int length) throws JSQLException {
    // Positions are 1-based.
    if (index<=0) throw new JSQLException(connection, "Invalid position index:"+index, false);
    if (data == null) return null;
    index--;
    if (index > data.length) throw new JSQLException(connection, "Invalid position index:"+(index+1), false);
    // A full-range request returns the internal array itself rather than a copy.
    if (index==0 && length>=data.length) return data;
    long copyLen=0;
    // Length is clipped at the end. For example, with 10 bytes, getBytes(8,5) copies 3 bytes
    // starting at offset 7.
    if (index + length > data.length)
      copyLen = data.length - index;
    else
      copyLen = length;
    byte[] result = new byte[(int)copyLen];
    System.arraycopy(data, (int)index, result, 0, (int)copyLen);
    return result;
  }

  /**
   * Get the length of this BLOB, in byte.
   */
  public long length() throws JSQLException {
    if (data == null) return 0;
    return data.length;
  }

  /**
   * Search for byte[] "pattern" starting from position "start".
   */
  public long position(byte[] pattern, long start) throws JSQLException {
    if (start<=0) throw new JSQLException(connection, "Invalid start index:"+start, false);
    if (data == null) return -1;
    if (pattern == null) return -1;
    start--;
    if (start >= data.length) return -1;

    // A brute force search method
    boolean match = true;
    for(int i=(int)start; i<(int)data.length; i++) {
      match = true;
      try {
      for(int j=0; j<pattern.length; j++) {
        if(data[i+j] != pattern[j]) {
          match = false;
          break;
        }
      }
      }
      catch(ArrayIndexOutOfBoundsException e) {
        match = false;
      }
      if(match) return i+1;
    }
    return -1;
  }

  /**
   * Search for Blob "pattern" starting from position "start".
   */
  public long position(Blob pattern, long start) throws JSQLException {
    if(pattern == null) return -1;
    try {
      // The whole pattern blob is read into memory first.
      return position(pattern.getBytes(1, (int)pattern.length()), start);
    } catch(SQLException e) {
      throw new JSQLException(connection, e.toString(), false);
    }
  }
}
