/*
 * Public holder for one column's name, sizes, types and flags. The name-only constructor leaves
 * nullability unknown. The full constructor derives the flags and the JDBC type from the server's
 * column description.
 */
package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

public class ColumnMeta
{
    public String   name;
    public int      displaySize;
    public int      jdbcType;
    public int      nativeType;
    public int      scale;
    public int      precision;
    public int      nullable=ResultSetMetaData.columnNullableUnknown;
    public boolean  autoIncrement;
    public boolean  writable;

    public ColumnMeta(String name)
    {
        this.name = name;       
    }
    
    public ColumnMeta(String name,
      int nativeType, 
      int displaySize, 
      int precision,
      int scale, 
      byte msSqlType, 
      byte unused,
      byte status,
      byte userType)
    {
      this.name = name;
      this.displaySize = displaySize;     
      // A non-positive precision falls back to the display size, so precision 0 with display size
      // 20 gives 20.
      if (precision>0)
      {
        this.precision = precision;
      }
      else
      {
        this.precision = displaySize;      
      }
      this.scale = scale;
      this.nativeType = nativeType;
      nullable = ((status&1)>0) ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
      writable = (status&8)>0 ? false : true;

      autoIncrement = false;

      boolean longXml = false;

      if (this.nativeType==DataTypes2.CHAR && msSqlType==2)
        longXml = true;
      
      if (this.nativeType==DataTypes2.BINARY && msSqlType==4)
        longXml = true;
 
      // Auto-increment is set only for INT4_NULL columns whose status byte is exactly 16, not
      // merely ones with that bit set.
      if (this.nativeType==DataTypes2.INT4_NULL && status==16)
      {
        autoIncrement=true;
      }
            
      // longXml is true only for CHAR with msSqlType 2 or BINARY with msSqlType 4; together with
      // the native type and display size, it picks the JDBC type.
      jdbcType = DataTypes2.nativeTypeMapping(nativeType, displaySize, longXml);
    }  
}
