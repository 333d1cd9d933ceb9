package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

/**
 * SQLInput over an array of attribute values already held as Java objects. Each read takes the
 * next element in turn, so the caller must read them in the order and with the types they were
 * stored.
 */
public class SQLInputImpl implements SQLInput
{
  private boolean wasNullFlag;  /* whether the last value read was SQL NULL */
  private int    position;        /* index of the last value read */
  private Object[]  values;
  private Map typeMap;

  /**
   * The array itself is kept, not copied. Position -1 makes the first read return values[0].
   */
  SQLInputImpl (Object[] values, Map<String, Class<?>> map){
         this.values = values;
         position = -1;
     	typeMap = map;
   }


  /**
   * Advances to the next attribute value.
   * @return next value
   */
  private Object nextValue()throws SQLException{
    // Position advances before the bounds check, so every read past the end throws and moves
    // position further on.
    if (++position >= values.length)throw new SQLException("Invalid read position");
    return values[position];
  }

  /**
   * Reads the next attribute in the stream and returns it as an
   * <code>Array</code> object.
   *
   * @return a Java <code>Array</code> object representing the SQL
   *         <code>ARRAY</code> value to be read
   * @throws SQLException if a database access error occurs
   */
 public Array  readArray()
 throws SQLException{
      // The cast runs after nextValue. A value of the wrong type throws ClassCastException with
      // that value already consumed and wasNull left from the previous read. The same holds for
      // every reader below.
      Array x = (java.sql.Array)nextValue();
      if (x == null){wasNullFlag = true; return null;}
      wasNullFlag = false;
      return x;
  }

   /**
   * Reads the next attribute in the stream and returns it as a stream of
   * ASCII characters.
   *
   * @return a Java <code>InputStream</code> object that contains a stream of ASCII
   *         characters
   * @throws SQLException if a database access error occurs
   */
 public java.io.InputStream readAsciiStream()
throws SQLException{
  // The ASCII and binary readers both just cast to InputStream, with no character conversion.
  InputStream x= (InputStream)nextValue();

    if (x == null) {
      wasNullFlag = true;
      return null;
    } else {
      wasNullFlag = false;
      return x;
    }

  }

  /**
   * Reads the next attribute in the stream and returns it as a
   * <code>BigDecimal</code> object in the Java programming language.
   *
   * @return a <code>BigDecimal</code> object that represents the SQL
   *         <code>NUMERIC</code> value to be read
   * @throws SQLException if a database access error occurs
   */
 public java.math.BigDecimal readBigDecimal()throws SQLException{
    BigDecimal x= (BigDecimal)nextValue();
    if (x == null) {
      wasNullFlag = true;
      return null;
    } else {
      wasNullFlag = false;
      return x;
    }

  }

   /**
   * Reads the next attribute in the stream and returns it as a stream of
   * uninterpreted bytes.
   *
   * @return a <code>InputStream</code> object that contains a stream of
   *         uninterpreted bytes
   * @throws SQLException if a database access error occurs
   */
public java.io.InputStream readBinaryStream()
throws SQLException{
    InputStream x= (InputStream)nextValue();

    if (x == null) {
      wasNullFlag = true;
      return null;
    } else {
      wasNullFlag = false;
      return x;
    }

  }

  /**
   * Reads the next attribute in the stream and returns it as a
   * <code>Blob</code> object in the Java programming language.
   *
   * @return a <code>Blob</code> object that represents the SQL
   *         <code>BLOB</code> value to be read
   * @throws SQLException if a database access error occurs
   */
 public java.sql.Blob  readBlob()
throws SQLException{
   Blob x = (Blob)nextValue();
    if (x == null){wasNullFlag = true; return null;}
    wasNullFlag = false;
    return x;
  }

  /**
   * Reads the next attribute in the stream and returns it as a
   * <code>boolean</code> value in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>false</code>
   * @throws SQLException if a database access error occurs
   */
 public boolean readBoolean()
 throws SQLException{
    // Primitive readers return false or 0 for SQL NULL; only wasNull tells that apart from a
    // stored zero.
    Boolean x= (Boolean)nextValue();
    if (x == null){wasNullFlag = true; return false;}
    wasNullFlag = false;
    return x.booleanValue();
  }

 /**
   * Reads the next attribute in the stream and returns it as a
   * <code>byte</code> value in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
public byte   readByte()
 throws SQLException{
   // The boxed type must match exactly: an Integer in the array cannot be read with readByte or
   // readLong.
   Byte x= (Byte)nextValue();
   if (x == null){wasNullFlag = true; return 0;}
   wasNullFlag = false;
   return x.byteValue();
  }

  /**
   * Reads the next attribute in the stream and returns it as an array
   * of bytes in the Java programming language.
   *
   * @return a byte array containing the attribute; if the value is SQL
   *         <code>NULL</code>, returns <code>null</code>
   * @throws SQLException if a database access error occurs
   */
 public byte[] readBytes()
throws SQLException{
    // The stored array itself is returned, so changes by the caller show up in values.
    byte[] x= (byte[])nextValue();
    if (x == null){wasNullFlag = true; return null;}
    wasNullFlag = false;
    return x;
  }

   /**
   * Reads the next attribute in the stream and returns it as a stream of
   * Unicode characters.
   *
   * @return a Java <code>Reader</code> object that contains a stream of
   *         Unicode characters
   * @throws SQLException if a database access error occurs
   */
 public java.io.Reader readCharacterStream()
 throws SQLException{
     Reader x= (Reader)nextValue();
     if (x == null){wasNullFlag = true; return null;}
     wasNullFlag = false;
     return x;
 }

  /**
   * Reads the next attribute in the stream and returns it as a
   * <code>Clob</code> object in the Java programming language.
   *
   * @return a <code>Clob</code> object that represents the SQL
   *         <code>CLOB</code> value to be read
   * @throws SQLException if a database access error occurs
   */
 public java.sql.Clob  readClob()
 throws SQLException{
     Clob x= (Clob)nextValue();
     if (x == null){wasNullFlag = true; return null;}
     wasNullFlag = false;
     return x;
  }

 /**
   * Reads the next attribute in the stream and returns it as a
   * <code>java.sql.Date</code> object.
   *
   * @return a <code>Date</code> object; if
   *         the value is SQL <code>NULL</code>, returns <code>null</code>
   * @throws SQLException if a database access error occurs
   */
 public java.sql.Date  readDate()
 throws SQLException{
     Date x= (Date)nextValue();
     if (x == null){wasNullFlag = true; return null;}
     wasNullFlag = false;
     return x;
  }

/**
   * Reads the next attribute in the stream and returns it as a
   * <code>double</code> value in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
public double readDouble()
throws SQLException{
    Double x= (Double)nextValue();
    if (x == null){wasNullFlag = true; return 0;}
    wasNullFlag = false;
    return x.doubleValue();
  }

/**
   * Reads the next attribute in the stream and returns it as a
   * <code>float</code> value in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
public float readFloat()
throws SQLException{
  Float x= (Float)nextValue();
  if (x == null){wasNullFlag = true; return 0;}
  wasNullFlag = false;
  return x.floatValue();
}

   /**
   * Reads the next attribute in the stream and returns it as an
   * <code>int</code> in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
 public int    readInt()
 throws SQLException{
   Integer x= (Integer)nextValue();
   if (x == null){wasNullFlag = true; return 0;}
   wasNullFlag = false;
   return x.intValue();
  }

 /**
   * Reads the next attribute in the stream and returns it as a
   * <code>long</code> in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
public long   readLong()
throws SQLException{
   Long x= (Long)nextValue();
   if (x == null){wasNullFlag = true; return 0;}
   wasNullFlag = false;
   return x.longValue();
  }

  /**
   * Reads the next attribute in the stream and returns it as an
   * <code>Object</code>. If the attribute is a <code>Struct</code> whose
   * SQL type name has a class in the type map, a new instance of that
   * class is created and filled through <code>SQLData.readSQL</code>;
   * otherwise the value is returned as is.
   *
   * @return the next attribute value;
   *         if the value is SQL <code>NULL</code>, returns <code>null</code>
   * @throws SQLException if a database access error occurs
   */
public Object readObject()
 throws SQLException{
     Object x = nextValue();
     if (x == null){wasNullFlag = true; return null;}
     wasNullFlag = false;
     // Only a Struct whose SQL type name is in the type map becomes an SQLData object. An unmapped
     // Struct and all other values are returned as they are.
     if (x instanceof Struct) {
       Struct st = (Struct)x;  // could be UDT or structured type
       Map<String, Class<?>> m = typeMap;
       // Check the type mapping
       Class<?> c = m.get(st.getSQLTypeName());
       if (c != null) {  //match found in type map
       SQLData obj = null;
       try {
           // newInstance needs an accessible no-argument constructor. Its failures are rethrown as
           // SQLException with the cause's message.
           obj = (SQLData) c.newInstance();
       } catch  (java.lang.InstantiationException ex) {
         throw new SQLException("Unable to instantiate: " + ex.getMessage());
       } catch  (java.lang.IllegalAccessException  ex) {
         throw new SQLException("Unable to instantiate: " + ex.getMessage());
       }

       //create the stream
       Object attribs[] = st.getAttributes(m);
       SQLInputImpl input = new SQLInputImpl(attribs, m);

       //get the data values
       obj.readSQL(input, st.getSQLTypeName());
       return obj;
       }
    }//struct
      return x;
  }

  /**
   * Reads the next attribute in the stream and returns it as a
   * <code>Ref</code> object in the Java programming language.
   *
   * @return a <code>Ref</code> object that represents the SQL
   *         <code>REF</code> value to be read
   * @throws SQLException if a database access error occurs
   */
public java.sql.Ref  readRef()
throws SQLException{
 Ref x= (Ref)nextValue();
 if (x == null){wasNullFlag = true; return null;}
 wasNullFlag = false;
 return x;
  }

    /**
   * Reads the next attribute in the stream and returns it as a
   * <code>short</code> in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>0</code>
   * @throws SQLException if a database access error occurs
   */
public short  readShort()
 throws SQLException{
   Short x= (Short)nextValue();
   if (x == null){wasNullFlag = true; return 0;}
   wasNullFlag = false;
   return x.shortValue();
  }

   /* Reads the next attribute in the stream and returns it as a
   * <code>String</code> in the Java programming language.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>null</code>
   * @throws SQLException if a database access error occurs
   */
public String readString() throws SQLException {
		// A non-String value, such as a number, throws rather than being converted.
		String x = (String) nextValue();
		if (x == null) {
			wasNullFlag = true;
			return null;
		}
		wasNullFlag = false;
		return x;
}

 /**
   * Reads the next attribute in the stream and returns it as a
   * <code>java.sql.Time</code> object.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>null</code>
   * @throws SQLException if a database access error occurs
   */
public java.sql.Time  readTime()
throws SQLException{
  Time x= (Time)nextValue();
  if (x == null){wasNullFlag = true; return null;}
  wasNullFlag = false;
  return x;
}

   /**
   * Reads the next attribute in the stream and returns it as a
   * <code>java.sql.Timestamp</code> object.
   *
   * @return the attribute; if the value is SQL <code>NULL</code>, returns
   *         <code>null</code>
   * @throws SQLException if a database access error occurs
   */
public java.sql.Timestamp readTimestamp()
throws SQLException{
    Timestamp x= (java.sql.Timestamp)nextValue();
    if (x == null){wasNullFlag = true; return null;}
    wasNullFlag = false;
    return x;
  }

	/**
	 * Reflects only the latest read that got past its cast. Before any read it is false.
	 */
	public boolean wasNull() throws SQLException {
            return wasNullFlag;
	}

         /**
          * Always returns null and does not advance position, so the attribute at that position is
          * left for the next read.
          */
         public URL readURL (){
         	return null;
         }

public NClob readNClob() throws SQLException{
  NClob x= (NClob)nextValue();
  if (x == null){wasNullFlag = true; return null;}
  wasNullFlag = false;
  return x;
}

public String readNString() throws SQLException{
  String x= (String)nextValue();
  if (x == null){wasNullFlag = true; return null;}
  wasNullFlag = false;
  return x;
}

public SQLXML readSQLXML() throws SQLException{
  SQLXML x= (SQLXML)nextValue();
  if (x == null){wasNullFlag = true; return null;}
  wasNullFlag = false;
  return x;
}

public RowId readRowId() throws SQLException{
  RowId x= (RowId)nextValue();
  if (x == null){wasNullFlag = true; return null;}
  wasNullFlag = false;
  return x;
}

}
