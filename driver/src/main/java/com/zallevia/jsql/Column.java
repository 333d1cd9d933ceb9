/*
 * Holds metadata for one result column. The full constructor copies name, table, size and scale,
 * and decodes flag bits from the bitmask bytes. It then passes tdsType, displaySize and a
 * variable-length flag to DataTypes.deriveType to set dataType.
 */
package com.zallevia.jsql;

final public class Column {
   // Column meta data fields
   public String name; // Column name
   public int displaySize; // Max display width
   public int tdsType; // Column tdsType
   public int dataType; // Derived data type
   public int precision; // Falls back to displaySize when not given
   public int scale;
   public boolean readOnly;
   public int nullable=2; // Nullability, unknown until set
   public boolean autoIncrement; // T=Identity counting
   public String tableName; // Referenced table name
	public boolean isLOBHandle;

	public Column(String name){ this.name = name; }
	
   public Column(String name,
						int tdsType,
						int displaySize,
						int precision,
						String tableName,
						int scale,
						byte bmaskPrecision, byte bmaskUsage,
						byte bmaskNullAutoincLocalreadonlyCollation, byte bmaskHidden)
   {
      this.name = name;
		this.tableName = tableName;
		this.displaySize = displaySize;
		// Example: precision 0 with displaySize 20 stores 20.
		if (precision > 0)
			this.precision = precision;
		else 
			this.precision = displaySize;
		this.scale = scale;
		this.tdsType = tdsType;
      // If bit 0x01 is set, nullable is 1, otherwise 0. If bit 0x08 is set, the column is
      // writable. Example: mask 0x09 gives nullable 1 and readOnly false.
      nullable = ((bmaskNullAutoincLocalreadonlyCollation & 0x01) > 0)? 1 : 0;
      readOnly = ((bmaskNullAutoincLocalreadonlyCollation & 0x08) > 0)? false : true;
		autoIncrement = false;
		
		boolean bIsVarLen = false;
		if (tdsType == DataTypes.BIGCHARTYPE && bmaskPrecision == 2) {
			bIsVarLen = true;
		}
		if (tdsType == DataTypes.BIGBINARYTYPE && bmaskUsage == 4) {
			bIsVarLen = true;
		}
		// The whole byte must equal 0x10, not just contain that bit. So 0x11 leaves autoIncrement
		// false.
		if ((tdsType == DataTypes.INT4TYPE || tdsType == DataTypes.INT8TYPE || tdsType == DataTypes.DECIMALNTYPE)
			&& bmaskNullAutoincLocalreadonlyCollation == 0x10) {
			autoIncrement = true;
		}
		dataType = DataTypes.deriveType(tdsType, displaySize, bIsVarLen);
		
   }
}
