package com.zallevia.jsql;

import java.sql.Types;

/**
 * Contains the data types supported in SQL Server.
 */
public final class DataTypes {
	/** Fixed-length data types */
	public static final int NULLTYPE	= 0x1F;
	/**
	 * Each type id below is also an index into the 256-slot dataTypeDescription table, so every id
	 * must stay between 0 and 255.
	 */
	public static final int INT1TYPE	= 0x30;
	public static final int BITTYPE		= 0x32;
	public static final int INT2TYPE	= 0x34;
	public static final int INT4TYPE	= 0x38;
	public static final int DATETIM4TYPE	= 0x3A;
	public static final int FLT4TYPE	= 0x3B;
	public static final int MONEYTYPE	= 0x3C;
	public static final int DATETIMETYPE	= 0x3D;
	public static final int FLT8TYPE	= 0x3E;
	public static final int MONEY4TYPE	= 0x7A;
	public static final int INT8TYPE	= 0x7F;
	
	/** Variable-length data types */
	public static final int GUIDTYPE	= 0x24;
	public static final int INTNTYPE	= 0x26;
	public static final int DECIMALTYPE	= 0x37;
	public static final int NUMERICTYPE	= 0x3F;
	public static final int BITNTYPE	= 0x68;
	public static final int DECIMALNTYPE	= 0x6A;
	public static final int NUMERICNTYPE	= 0x6C;
	public static final int FLTNTYPE	= 0x6D;
	public static final int MONEYNTYPE	= 0x6E;
	public static final int DATETIMNTYPE	= 0x6F;

	public static final int DATENTYPE = 0x28;
	public static final int TIMENTYPE = 0x29;
	public static final int DATETIME2NTYPE = 0x2A;
	public static final int DATETIMEOFFSETNTYPE = 0x2B;
	
	/** Char types */
	public static final int CHARTYPE	= 0x2F;
	public static final int VARCHARTYPE	= 0x27;
	public static final int BINARYTYPE	= 0x2D;
	public static final int VARBINARYTYPE	= 0x25;
	
	public static final int BIGVARBINTYPE	= 0xA5;
	public static final int BIGVARCHRTYPE	= 0xA7;
	public static final int BIGBINARYTYPE	= 0xAD;
	public static final int BIGCHARTYPE	= 0xAF;
	public static final int NVARCHARTYPE	= 0xE7;
	public static final int NCHARTYPE	= 0xEF;
	public static final int XMLTYPE		= 0xF1;
	public static final int UDTTYPE		= 0xF0;
	
	public static final int TEXTTYPE        = 0x23;
	public static final int IMAGETYPE       = 0x22;
	public static final int NTEXTTYPE	= 0x63;
	public static final int SSVARIANTTYPE	= 0x62;

	public static final int tds71CharDataExtrasLen = 5;
	/**
	 * Driver-local slots in the same table. They lie below the lowest wire id (NULLTYPE), so they
	 * cannot collide with one.
	 */
	public static final int TYPE_TINYINT = 10;
	public static final int TYPE_SMALLINT = 11;
	public static final int TYPE_SMALLDATETIME = 12;
	public static final int TYPE_SMALLMONEY = 14;
	public static final int TYPE_REAL = 16;
	/**
	 * Indexed by type id, and null means unmapped. Slot 255 is reserved for bigint, which no id
	 * constant uses; the highest constant is XMLTYPE.
	 */
	private static com.zallevia.jsql.DataType[] dataTypeDescription = null;

        static {
            // Filled once at class load, so the static lookups never see a null table.
            if (dataTypeDescription == null) fillTypes();
        }
		
	/**
	 * Maps the incoming <code>tinyTypeID</code> to the datatype
	 * structure afforded by SQL Server.
	 *
	 * @param dataType Can be thought of as a byte, which represents the 
	 * datatype being examined.
	 * @param prec Can be thought of as a byte, which represents the 
	 * precision of a numeric value.
	 * @return Structure made up of all pertinent data associated with 
	 * the type identified; type name, type number, sign status, etc.
	 */
	public static DataType getDataType(final int dataType, final int prec) {
            int refDataType = dataType;
            // An INTN with precision 8 or 19 is a bigint, kept in the last slot
            if (refDataType == INTNTYPE && (prec == 19 || prec == 8)) {
                refDataType = dataTypeDescription.length - 1;
            }
            // A dataType outside 0 to 255 throws ArrayIndexOutOfBoundsException.
            DataType type = dataTypeDescription[refDataType];
            // Unmapped ids get a fresh default DataType, so callers never receive null.
            return ((type != null) ? type : new DataType());
	}

	public static String dataTypeNameFromJDBCType(int dataType) {
            if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
            if (dataType == Types.CHAR) return "char";	// uniqueidentifier (0x24) would win the scan
            // Searches in ascending slot order and the first match wins. For LONGVARCHAR, shared
            // by TEXTTYPE, NTEXTTYPE and XMLTYPE, the TEXTTYPE entry decides. An unknown type
            // gives "".
            for (com.zallevia.jsql.DataType aDataTypeDescription : dataTypeDescription) {
                if (aDataTypeDescription == null)
                    continue;
                if (aDataTypeDescription.nJdbcType == dataType) {
                    return aDataTypeDescription.sTypeNameSQLServer;
                }
            }
            return "";
        }
        
	public static int dataTypeFromJDBCType(int dataType) {
            if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
            // Returns the slot index, i.e. the native id, again taking the lowest slot on ties.
            // For example, Types.VARCHAR gives BIGVARCHRTYPE, not NVARCHARTYPE, and BIGINT gives
            // 255. Slot 0 is never filled, so 0 marks "not found".
            for (int i = 0; i < dataTypeDescription.length; i++){
                if (dataTypeDescription[i] == null) continue;
                if (dataTypeDescription[i].nJdbcType == dataType){
                    return i;
                }
            }
            return 0;
        }       
        
        
	/**
	 * varhcar* and varbinary* data types in TDS contain an associated
	 * maximum length for the stream which follows. This maximum length
	 * indicates the maximum number of bytes in bytes that the client
	 * should expect. Given that information, the stream itself is 
	 * structured as an actual amount of data to follow indicator, succeeded 
	 * by the actual data bytes.
	 * <br><br>
	 * Furthermore, the size (in bytes) of this indicator is variable. This
	 * function determines that length, given the native column type.
	 *
	 * @param nativeColumnType Can be thought of as a byte, which represents
	 * the datatype being examined.
	 * @param tdsVersion TDS version; not used.
	 * @return Size of stream indicator that follows in the TDS stream.
	 */
	public static int getStreamLengthSize(int nativeColumnType, int tdsVersion) {
	
		// Size in bytes of the length indicator. tdsVersion does not affect the result.
		switch (nativeColumnType) {
			case TEXTTYPE:
			case IMAGETYPE:
			case NTEXTTYPE:
			case SSVARIANTTYPE:
			    return 4;
			case BIGVARCHRTYPE:
			case BIGVARBINTYPE:
			case BIGBINARYTYPE:
			case BIGCHARTYPE:
			case NVARCHARTYPE:
			case NCHARTYPE:
			    return 2;
			case UDTTYPE:
			    return 8;
			default:
			    return 1;
		}
	}
	
	/**
	 * Maps <code>dataType</code> to the appropriate Java Class that
	 * the incoming data-type can be BEST represented by.
	 *
	 * @param dataType Can be thought of as a byte, which represents 
	 * the datatype whose most natural class representation name we
	 * are looking for.
	 * @return Fully qualified class name.
	 */
	public static String classNameFromJDBCType(int dataType) {
            if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
            for (com.zallevia.jsql.DataType aDataTypeDescription : dataTypeDescription) {
                if (aDataTypeDescription == null)
                    continue;
                if (aDataTypeDescription.nJdbcType == dataType) {
                    return aDataTypeDescription.sClassName;
                }
            }
            return "";
	}

	/**
	 * Determines whether or not a given datatype supports "sign" characteristics.
	 *
	 * @param nativeColumnType type to check.
	 * @return <code>true</code> if <code>nativeColumnType</code> supports negative
	 * values.
	 */
	public static boolean isSigned(int nativeColumnType) {
		// Mixes wire ids with the local TYPE_ slots. The TYPE_ cases match only when callers pass
		// slot values.
		switch (nativeColumnType) {
			case DataTypes.INT4TYPE:
			case DataTypes.DECIMALNTYPE:
			case DataTypes.NUMERICNTYPE:
			case DataTypes.FLTNTYPE:
			case DataTypes.INT8TYPE:
			case DataTypes.MONEYNTYPE:
			case DataTypes.INTNTYPE:
			case TYPE_SMALLINT:
			case TYPE_SMALLMONEY:
			case TYPE_REAL:
				return true;				
			default:
				return false;
		}
	}

	// TDS v6 stream types, used by the stream classes Column, StreamColumns and StreamRetValue.
	/** The v6 char and binary codes, nullable or not, map onto the v7 big types. */
	public static int fromV6StreamType(int dataType) {
		if (dataType == VARCHARTYPE || dataType == CHARTYPE) return BIGCHARTYPE;
		if (dataType == VARBINARYTYPE || dataType == BINARYTYPE) return BIGBINARYTYPE;
		return dataType;
	}

	/** Maps fixed-size and length-dependent types onto their base type (INT8 stays INTN, told apart by precision). */
	public static int deriveType(int nType, int nLen, boolean bVarLen) {
		switch (nType) {
			case INT4TYPE: case INT8TYPE: return INTNTYPE;
			case INT2TYPE: return TYPE_SMALLINT;
			case INT1TYPE: return TYPE_TINYINT;
			case DATETIM4TYPE: return TYPE_SMALLDATETIME;
			case DATETIMETYPE: return DATETIMNTYPE;
			case MONEY4TYPE: return TYPE_SMALLMONEY;
			case MONEYTYPE: return MONEYNTYPE;
			case FLT4TYPE: return TYPE_REAL;
			case FLT8TYPE: return FLTNTYPE;
			case BITTYPE: return BITNTYPE;
			case INTNTYPE: return nLen == 1 ? TYPE_TINYINT : nLen == 2 ? TYPE_SMALLINT : nType;
			case DATETIMNTYPE: return nLen == 4 ? TYPE_SMALLDATETIME : nType;
			case MONEYNTYPE: return nLen == 4 ? TYPE_SMALLMONEY : nType;
			case FLTNTYPE: return nLen == 4 ? TYPE_REAL : nType;
			case BIGCHARTYPE: return bVarLen ? BIGVARCHRTYPE : nType;
			case BIGBINARYTYPE: return bVarLen ? BIGVARBINTYPE : nType;
			default: return nType;
		}
	}

	/** Byte width of a fixed-size value; 0 for every other type. */
	public static int getStreamByteLength(int tdsColumnType) {
		switch (tdsColumnType) {
			case BITNTYPE: case BITTYPE: case INT1TYPE: return 1;
			case INT2TYPE: return 2;
			case INT4TYPE: case DATETIM4TYPE: case FLT4TYPE: case TYPE_SMALLMONEY: case MONEY4TYPE: return 4;
			case INT8TYPE: case DATETIMETYPE: case DATETIMNTYPE: case FLT8TYPE: case FLTNTYPE: case MONEYTYPE: case MONEYNTYPE: return 8;
			default: return 0;
		}
	}

	/** True if the type code alone gives the value width; an unknown code is a driver error. */
	public static boolean isFixedLength(JSQLConnection con, int nativeColumnType, int tdsVersion) throws JSQLException {
		switch (nativeColumnType) {
			case TYPE_TINYINT: case TYPE_SMALLINT: case TYPE_SMALLDATETIME: case TYPE_REAL: case TYPE_SMALLMONEY: case INT1TYPE: case BITTYPE:
			case INT2TYPE: case INT4TYPE: case DATETIM4TYPE: case FLT4TYPE: case MONEYTYPE: case DATETIMETYPE:
			case FLT8TYPE: case MONEY4TYPE: case INT8TYPE:
				return true;
			case IMAGETYPE: case TEXTTYPE: case GUIDTYPE: case INTNTYPE: case SSVARIANTTYPE:
			case NTEXTTYPE: case BITNTYPE: case DECIMALNTYPE: case NUMERICNTYPE: case FLTNTYPE: case MONEYNTYPE:
			case DATETIMNTYPE: case BIGVARBINTYPE: case BIGVARCHRTYPE: case BIGBINARYTYPE: case BIGCHARTYPE:
			case NVARCHARTYPE: case NCHARTYPE:
				return false;
			default:
				JSQLException.makeFromDriverError(con, null, "DataTypes.IsFixedLength Unrecognized column type:" + nativeColumnType, null, true);
				return false;
		}
	}
	
	private static void fillTypes() {
            // 256 slots cover every one-byte type id from 0 to 255.
            int maxTypes = 256;
            
            dataTypeDescription = new com.zallevia.jsql.DataType[maxTypes];

            dataTypeDescription[INTNTYPE] = new com.zallevia.jsql.DataType("int", "int", "java.lang.Integer", Types.INTEGER);
            dataTypeDescription[TYPE_TINYINT] = new com.zallevia.jsql.DataType("tinyint", "tinyint", "java.lang.Short", Types.TINYINT);                          
            dataTypeDescription[TYPE_SMALLINT] = new com.zallevia.jsql.DataType("smallint", "smallint", "java.lang.Short", Types.SMALLINT);                          
            dataTypeDescription[IMAGETYPE] = new com.zallevia.jsql.DataType("varbinary", "image", "[B", Types.VARBINARY);
            // Set after construction, so the image entry reports itself as not searchable.
            dataTypeDescription[IMAGETYPE].bSearchable = false;
            dataTypeDescription[TEXTTYPE] = new com.zallevia.jsql.DataType("longvarchar", "text", "java.lang.String", Types.LONGVARCHAR);
            dataTypeDescription[NTEXTTYPE] = new com.zallevia.jsql.DataType("longvarchar", "ntext", "java.lang.String", Types.LONGVARCHAR);
            dataTypeDescription[XMLTYPE] = new com.zallevia.jsql.DataType("longvarchar", "xml", "java.lang.String", Types.LONGVARCHAR);
            dataTypeDescription[BIGCHARTYPE] = new com.zallevia.jsql.DataType("char", "char", "java.lang.String", Types.CHAR);
            dataTypeDescription[BIGVARCHRTYPE] = new com.zallevia.jsql.DataType("varchar", "varchar", "java.lang.String", Types.VARCHAR);                        
            dataTypeDescription[NCHARTYPE] = new com.zallevia.jsql.DataType("char", "nchar", "java.lang.String", Types.CHAR);   
            dataTypeDescription[NVARCHARTYPE] = new com.zallevia.jsql.DataType("varchar", "nvarchar", "java.lang.String", Types.VARCHAR);       
            dataTypeDescription[BIGBINARYTYPE] = new com.zallevia.jsql.DataType("binary", "binary", "[B", Types.BINARY);    
            dataTypeDescription[BIGVARBINTYPE] = new com.zallevia.jsql.DataType("varbinary", "varbinary", "[B", Types.VARBINARY); 
            dataTypeDescription[BITNTYPE] = new com.zallevia.jsql.DataType("bit", "bit", "java.lang.Boolean", Types.BIT);    
            dataTypeDescription[TYPE_REAL] = new com.zallevia.jsql.DataType("real", "real", "java.lang.Float", Types.REAL);    
            dataTypeDescription[MONEYNTYPE] = new com.zallevia.jsql.DataType("decimal","money", "java.math.BigDecimal", Types.DECIMAL);
            dataTypeDescription[DATETIMNTYPE] = new com.zallevia.jsql.DataType("timestamp", "datetime", "java.sql.Timestamp", Types.TIMESTAMP);
            dataTypeDescription[DATENTYPE] = new com.zallevia.jsql.DataType("date", "date", "java.sql.Date", Types.DATE);
            dataTypeDescription[TIMENTYPE] = new com.zallevia.jsql.DataType("time", "time", "java.sql.Time", Types.TIME);
            dataTypeDescription[DATETIME2NTYPE] = new com.zallevia.jsql.DataType("datetime2", "datetime2", "java.sql.Timestamp", Types.TIMESTAMP);
            dataTypeDescription[TYPE_SMALLDATETIME] = new com.zallevia.jsql.DataType("timestamp", "smalldatetime", "java.sql.Timestamp", Types.TIMESTAMP);
            dataTypeDescription[DECIMALNTYPE] = new com.zallevia.jsql.DataType("decimal", "decimal", "java.math.BigDecimal", Types.DECIMAL);
            dataTypeDescription[NUMERICNTYPE] = new com.zallevia.jsql.DataType("numeric", "numeric", "java.math.BigDecimal", Types.NUMERIC);
            dataTypeDescription[FLTNTYPE] = new com.zallevia.jsql.DataType("float", "float", "java.lang.Double", Types.DOUBLE);            
            dataTypeDescription[TYPE_SMALLMONEY] = new com.zallevia.jsql.DataType("decimal","smallmoney", "java.math.BigDecimal", Types.DECIMAL);
            dataTypeDescription[GUIDTYPE] = new com.zallevia.jsql.DataType("char", "uniqueidentifier", "java.lang.String", Types.CHAR);
            // Reached only through the INTN precision rule in getDataType, or by
            // dataTypeFromJDBCType returning 255.
            dataTypeDescription[dataTypeDescription.length - 1] = new com.zallevia.jsql.DataType("bigint", "bigint", "java.lang.Long", Types.BIGINT); 
	}

}
