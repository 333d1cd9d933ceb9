/*
 * Parses one column description from a TdsByteBuffer in a fixed order: a 4-byte user type, a
 * 16-bit flag word, a TypeInfo, a list of name parts that is skipped for type codes 0x23, 0x63 and
 * 0x22, optional CryptoMetadata, and a byte-length-prefixed name. The flag accessors each test
 * bits of that one flag word. getTypeName and getClassName turn the TypeInfo type code into a SQL
 * type name and a Java class name; for some codes they also use the length or the user type. write
 * serializes the fields back into an IOBuffer.
 */
package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.DateTimeOffset;
import com.zallevia.jsql.IOBuffer;
import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.encryption.CekTable;
import com.zallevia.jsql.tokenstream.encryption.CryptoMetadata;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Holds information about a particular column
 * 
 */
public final class ColumnData {

  /**
   * These are the values updatable() can return from its two-bit flag field.
   */
  public final static int UPDATABLE_READ_ONLY = 0;
  public final static int UPDATABLE_READ_WRITE = 1;
  public final static int UPDATABLE_UNKNOWN = 2;
  
  // Column's user type
  private int userType;
  
  // Column flags
  private short flags;
  
  // The SQL type information
  private TypeInfo typeInfo;
  
  // The cryptoMetadata associated to the column
  private CryptoMetadata cryptoMetadata;
  
  // Column name
  private String colName;
  
  /**
   * This field is separate from the 0x2000 flag bit tested by isHidden. Parsing never sets it; it
   * changes only through setColumnHidden and starts as false.
   */
  private boolean isColumnHidden = false;

  /**
   * Each read consumes bytes from the buffer in sequence, so the statements must stay in wire
   * order. isEncrypted() below depends on flags having already been read here.
   */
  public ColumnData(TdsByteBuffer byteBuffer, CekTable cekTable, boolean encryptedColumns) throws JSQLException {
    this.userType = byteBuffer.readLongLE();
    this.flags = byteBuffer.readShortLE();
    this.typeInfo = new TypeInfo (byteBuffer);
    //for TEXT or NTEXT or IMAGE
    if (typeInfo.getType() == 0x23 || typeInfo.getType() == 0x63 || typeInfo.getType() == 0x22) {
      // The count byte is read first, then that many strings, which are read and discarded.
      // Nothing is stored; this only moves the buffer past them.
      byte numParts = byteBuffer.readByte();
      for (int i = 0; i < numParts; i++) {
        byteBuffer.readUSVarchar();
      }
    }
    
    // Crypto metadata is read only when the caller enables encrypted columns and flag bit 0x800 is
    // set. Otherwise no bytes are consumed and cryptoMetadata stays null.
    if (encryptedColumns && isEncrypted()) {
      this.cryptoMetadata = new CryptoMetadata(byteBuffer, cekTable);
    }
    
    this.colName = byteBuffer.readBVarchar();
  }

  /**
   * flags and userType stay 0 here, so every flag accessor returns false and updatable() returns
   * 0.
   */
  @Deprecated
  public ColumnData(String colName, int tdsType) {
    this.colName = colName;
    this.typeInfo = new TypeInfo ();
    this.typeInfo.setType (tdsType);
  }
  
  /**
   * flags stays 0, and the TypeInfo instance comes from streamReturnValue, so both objects refer
   * to the same one.
   */
  @Deprecated
  public ColumnData(StreamReturnValue streamReturnValue) {
    this.colName = streamReturnValue.getParamName();
    this.userType = streamReturnValue.getUserType();
    this.typeInfo = streamReturnValue.getTypeInfo();
  }
  
  /**
   * typeInfo stays null, and getTypeName, getClassName and write dereference it, so they throw
   * NullPointerException on an instance built this way.
   */
  public ColumnData(String colName) {
    this.colName = colName;
  }
  
  public int getUserType () {
    return this.userType;
  }
  
  public boolean isNullable () {
    return (this.flags & 0x01) != 0; 
  }
  
  public boolean isCaseSen () {
    return (this.flags & 0x02) != 0; 
  }
  
  /**
   * The mask keeps bits 2 and 3, and the shift moves them to 0..1. For example, flags 0x0005 gives
   * (0x0004) >> 2 = 1, which is UPDATABLE_READ_WRITE.
   */
  public int updatable () {
    return (this.flags & 0x0C) >> 2; 
  }
  
  public boolean isIdentity () {
    return (this.flags & 0x10) != 0; 
  }
  
  public boolean isComputed () {
    return (this.flags & 0x20) != 0; 
  }
  
  public boolean isSparseColumnSet () {
    return (this.flags & 0x400) != 0; 
  }

  public boolean isEncrypted () {
    return (this.flags & 0x800) != 0;
  }
  
  public boolean isHidden () {
    return (this.flags & 0x2000) != 0; 
  }
  
  public boolean isKey () {
    return (this.flags & 0x4000) != 0; 
  }
  
  /**
   * flags is a short, so bit 15 is its sign bit. Widening to int sign-extends it, but the 0x8000
   * mask still isolates only that bit.
   */
  public boolean isNullableUnknown () {
    return (this.flags & 0x8000) != 0; 
  }
  
  public TypeInfo getTypeInfo () {
    return this.typeInfo;
  }

  public CryptoMetadata getCryptoMetadata () {
    return this.cryptoMetadata;
  }

  /**
   * This always returns an empty string, whatever the column's type.
   */
  public String getTableName () {
    // COLMETADATA does not contain the table/schema information
    return "";
  }
  
  public String getColName () {
    return this.colName;
  }
  
  @Deprecated 
  public void setColName(String colName){
    this.colName=colName;
  }
  
  /**
   * Return the column type name. Used for meta data. See
   * JDBC docs for ResultSetMetaData.getColumnTypeName()
   *
   */
  public String getTypeName () {
    // Unknown type codes fall through the switch and return "".
    switch (this.typeInfo.getType ()) {
      case 0x22: return "image";
      case 0x23: return "text";
      case 0x24: return "uniqueidentifier";
      // The length picks the integer width: 1 gives tinyint, 2 smallint, 4 int, 8 bigint. Any
      // other length returns "real".
      case 0x26: // intN, depends on the length of data
        if (this.typeInfo.getLength () == 1) {
          return "tinyint";
        }
        if (this.typeInfo.getLength () == 2) {
          return "smallint";
        }
        if (this.typeInfo.getLength () == 4) {
          return "int";
        }
        if (this.typeInfo.getLength () == 8) {
          return "bigint";
        }
        return "real";
      case 0x28: return "date";
      case 0x29: return "time";
      case 0x2A: return "datetime2";
      case 0x2B: return "datetimeoffset";
      case 0x30: return "tinyint";
      case 0x32:
      case 0x68: return "bit";
      case 0x34: return "smallint";
      case 0x38: return "int";
      case 0x3A: return "smalldatetime";
      case 0x3B: return "real";
      case 0x3C: return "money";
      case 0x3D: return "datetime";
      case 0x3E: return "float";
      case 0x62: return "sql_variant";
      case 0x63: return "ntext";
      case 0x6A: return "decimal";
      case 0x6C: return "numeric";
      // A length of 4 gives "real" and 8 gives "float"; any other length returns "smallmoney".
      case 0x6D: // floatN, depends on the length of data
        if (this.typeInfo.getLength () == 4) {
          return "real";
        }
        if (this.typeInfo.getLength () == 8) {
          return "float";
        }
        return "smallmoney";
      // A length of 4 gives "smallmoney" and 8 gives "money"; any other length returns
      // "smalldatetime".
      case 0x6E: // moneyN, depends on the length of data
        if (this.typeInfo.getLength () == 4) {
          return "smallmoney";
        }
        if (this.typeInfo.getLength () == 8) {
          return "money";
        }
        return "smalldatetime";
      // A length of 4 gives "smalldatetime" and 8 gives "datetime"; any other length returns
      // "uniqueidentifier".
      case 0x6F: // datetimeN, depends on the length of data
        if (this.typeInfo.getLength () == 4) {
          return "smalldatetime";
        }
        if (this.typeInfo.getLength () == 8) {
          return "datetime";
        }
        return "uniqueidentifier";
      case 0x7A: return "smallmoney";
      case 0x7F: return "bigint";
      case 0xA5: return "varbinary";
      case 0xA7: return "varchar";
      // The same type code gives "timestamp" only when the user type is 0x50, and "binary"
      // otherwise.
      case 0xAD: if (this.userType == 0x50) {
                   return "timestamp";
                 }
                 return "binary";
      case 0xAF: return "char";
      case 0xE7: return "nvarchar";
      case 0xEF: return "nchar";
      // The name comes from the TypeInfo's UDT info, so that info must be present for this code.
      case 0xF0: /* UDT */ return this.typeInfo.getUdtInfo ().getTypeName ();
      case 0xF1: return "xml";
    }
    return "";
  }
  
  /**
   * Return the name of the Java class for this column. This is the name
   * of the class that must be used in the ResultSet.get/setObject() methods
   * for this column type. See ResultSetMetaData.getColumnClassName().
   *
   */
  public String getClassName () {
    // The cases follow the same type codes as getTypeName, and unknown codes return "". Codes
    // 0x3C, 0x6A, 0x6C, 0x6E and 0x7A all map to BigDecimal regardless of length.
    switch (this.typeInfo.getType ()) {
      
      case 0x3C:
      case 0x6A:
      case 0x6C:
      case 0x6E:
      case 0x7A: return BigDecimal.class.getName();
      // A length of 4 gives Float, 8 gives Double, and any other length gives BigDecimal.
      case 0x6D: // realN, depends on the length of data
                if (this.typeInfo.getLength () == 4) {
                  return Float.class.getName();
                }
                
                if (this.typeInfo.getLength () == 8) {
                  return Double.class.getName();
                }
                
                return BigDecimal.class.getName();
      case 0x26: // intN, depends on the length of data
                if (this.typeInfo.getLength () == 1) {
                  return Byte.class.getName();
                }
                
                if (this.typeInfo.getLength () == 2) {
                  return Short.class.getName();
                }
                
                if (this.typeInfo.getLength () == 4) {
                  return Integer.class.getName();
                }
                
                if (this.typeInfo.getLength () == 8) {
                  return Long.class.getName();
                }
                
                // Lengths other than 1, 2, 4 or 8 map to Float.
                return Float.class.getName();
      case 0x62:     return Object.class.getName();
      case 0x3E: return Double.class.getName();
      case 0x23:
      case 0x63: 
      case 0x24:
      case 0xA7:
      case 0xAF:
      case 0xE7: 
      case 0xEF: return String.class.getName();
      case 0x30: return Byte.class.getName();
      case 0x34: return Short.class.getName();
      case 0x38: return Integer.class.getName();
      case 0x7F: return Long.class.getName();
      case 0x3A:
      case 0x3D:
      case 0x6F: return Timestamp.class.getName();
      case 0x32:
      case 0x68: return Boolean.class.getName();
      case 0x22:
      case 0xA5:
      case 0xAD: return byte[].class.getName();
      case 0x28: return Date.class.getName();
      case 0x29: return Time.class.getName();
      case 0x2A: return Timestamp.class.getName();
      case 0x2B: return DateTimeOffset.class.getName();
      case 0x3B: return Float.class.getName(); 
      case 0xF0: return byte[].class.getName(); 
      case 0xF1: return SQLXML.class.getName();
    }
    return "";
  }

  /**
   * Writes user type, flags, type info and name in that order. The skipped name parts and the
   * crypto metadata read by the parsing constructor are not written.
   */
  public void write (IOBuffer byteBuffer){
    
    byteBuffer.bufferAppendULongLE(userType);
    byteBuffer.bufferAppendShort(flags);
    typeInfo.write(byteBuffer);
    byteBuffer.bufferAppendBVarchar(colName);
  }
  
  public boolean isColumnHidden() {
    return isColumnHidden;
  }

  public void setColumnHidden(boolean isColumnHidden) {
    this.isColumnHidden = isColumnHidden;
  }
}
