package com.zallevia.jsql;

/**
 * This class holds all the information about data types supported by JSQL. It also provides
 * static methods for working with these data types.
 */
public final class DataTypes
{
	//Cached data indexed by the TYPE_* constants
	private static DataType[] dataTypeDescription;       //This is a lookup array
	/**
	 * Fills the lookup table at class load, before any static lookup can run. The TYPE_ constants
	 * below are compile-time constants, so their later declaration does not matter here.
	 */
	static
	{
		if (dataTypeDescription == null)
			fillTypes();
	}

	/**
	 * The leading zero makes this an octal literal; its value is still 5.
	 */
	public static final int		tds71CharDataExtrasLen = 05;
	public static final int     SHORT_STRING_MAX_SIZE     = 4000;
	
	// Constants for the native datatypes
	static final int	TYPE_BIT1	= 0x32; // 50
	static final int	TYPE_INT8	= 0x7f; // 127
	static final int	TYPE_INT4	= 0x38;		// 56
	static final int	TYPE_INT2	= 0x34;		// 52
	static final int	TYPE_INT1	= 0x30; 	// 48
	static final int	TYPE_FLOAT8 = 0x3e;       // 62
	static final int	TYPE_FLOAT4 = 0x3b;       // 59
	static final int	TYPE_DATETIME4 = 0x3a;    // 58
	static final int	TYPE_DATETIME8 = 0x3d;    // 61
	static final int	TYPE_MONEY4 = 0x7a;       // 122
	static final int	TYPE_MONEY8 = 0x3c;       // 60
	static final int	TYPE_BIT = 0x68;			// 104
	static final int	TYPE_INT = 0x26;			// 38
	static final int        TYPE_CHAR = 0xaf;		// 175
	static final int 	TYPE_BINARY = 0xad;		// 173
	static final int	TYPE_IMAGE = 0x22;		// 34
	static final int	TYPE_TEXT = 0x23;		// 35
	static final int        TYPE_XMLTYPE = 0xf1; // 241
	static final int        TYPE_UDTTYPE = 0xf0; // 240
	
	static final	int	TYPE_DATENTYPE = 0x28; 	// 40
	static final	int	TYPE_TIMENTYPE = 0x29; 	// 41
	static final	int	TYPE_DATETIME2NTYPE = 0x2a; 	// 42
	static final	int	TYPE_DATETIMEOFFSETNTYPE = 0x2b; 	// 43

    // Nullable variable length types
	static final int	TYPE_DECIMAL = 0x6a; 	// 106
	static final int	TYPE_NUMERIC = 0x6c; 	// 108
	
	static final int	TYPE_MONEY = 0x6e; 		// 110
	static final int	TYPE_FLOAT = 0x6d; 		// 109
	
	static final int	TYPE_DATETIME = 0x6f; 		// 111
    static final int    TYPE_NCHAR = 0xef; // 239
    static final int    TYPE_NVARCHAR = 0xe7; // 231
	static final int	TYPE_GUID = 0x24; 		// 36
	static final int    TYPE_NTEXT = 0x63; // 99

    // Variable length types
    static final int    TYPE_VARCHAR = 0xa7; 	// 167
    static final int    TYPE_VARBINARY = 0xa5; 	// 165

    // And obsolete types
    static final int    TYPE_TINYINT = 0xa; // 10
	static final int	TYPE_SMALLINT = 0xb; // 11
	static final int	TYPE_SMALLDATETIME = 0xc; // 12
	static final int	TYPE_SMALLMONEY = 0xe; // 14
	static final int	TYPE_REAL 		= 0x10; // 16
	static final int	TYPE_CHAR_V6 = 0x27;		// 39
	static final int	TYPE_CHAR_NOTNULL_V6 = 0x2F; // 47
	static final int	TYPE_BINARY_V6 = 0x25; // 37
	static final int	TYPE_BINARY_NOTNULL_V6 = 0x2D; // 45

	static final		int	TYPE_SQL_VARIANT   = 0x62; // 98

    
	static void fillTypes()
	{
		// 256 slots so any one-byte type code indexes the table directly.
		int maxTypes = 256;       // Build this cache at the max size so any type code can index it
		int maxVariants = 4;
		
		DataTypes.dataTypeDescription = new DataType[maxTypes];
		DataTypes.dataTypeDescription[TYPE_INT] = new DataType("int", "int", "java.lang.Integer", java.sql.Types.INTEGER);
		DataTypes.dataTypeDescription[TYPE_TINYINT] = new DataType("tinyint", "tinyint", "java.lang.Short", java.sql.Types.TINYINT);
		DataTypes.dataTypeDescription[TYPE_SMALLINT] = new DataType("smallint", "smallint", "java.lang.Short", java.sql.Types.SMALLINT);
		DataTypes.dataTypeDescription[TYPE_IMAGE] = new DataType("longvarbinary", "image", "[B", java.sql.Types.LONGVARBINARY);
		DataTypes.dataTypeDescription[TYPE_IMAGE].bSearchable = false;
		DataTypes.dataTypeDescription[TYPE_TEXT] = new DataType("longvarchar"	,"text"		, "java.lang.String", java.sql.Types.LONGVARCHAR);
		DataTypes.dataTypeDescription[TYPE_NTEXT] = new DataType("longvarchar"	,"ntext"		, "java.lang.String", java.sql.Types.LONGVARCHAR);
		DataTypes.dataTypeDescription[TYPE_CHAR] = new DataType("char"	,"char"		, "java.lang.String", java.sql.Types.CHAR);
		DataTypes.dataTypeDescription[TYPE_VARCHAR] = new DataType("varchar"	,"varchar"		, "java.lang.String", java.sql.Types.VARCHAR);
		DataTypes.dataTypeDescription[TYPE_NCHAR] = new DataType("char"	,"nchar"		, "java.lang.String", java.sql.Types.CHAR);
		DataTypes.dataTypeDescription[TYPE_NVARCHAR] = new DataType("varchar"	, "nvarchar"		, "java.lang.String", java.sql.Types.VARCHAR);
		DataTypes.dataTypeDescription[TYPE_BINARY] = new DataType("binary"	,"binary", "[B", java.sql.Types.BINARY);
		DataTypes.dataTypeDescription[TYPE_VARBINARY] = new DataType("varbinary"	,"varbinary"	, "[B", java.sql.Types.VARBINARY);
		DataTypes.dataTypeDescription[TYPE_BIT] = new DataType("bit"	,"bit"	, "java.lang.Boolean", java.sql.Types.BIT);
		DataTypes.dataTypeDescription[TYPE_REAL] = new DataType("real"	,"real"	, "java.lang.Float", java.sql.Types.FLOAT);
		DataTypes.dataTypeDescription[TYPE_MONEY] = new DataType("decimal"	,"money"	, "java.math.BigDecimal", java.sql.Types.DECIMAL);
		DataTypes.dataTypeDescription[TYPE_DATETIME] = new DataType("timestamp"	,"datetime"	, "java.sql.Timestamp", java.sql.Types.TIMESTAMP);
		DataTypes.dataTypeDescription[TYPE_SMALLDATETIME] = new DataType("timestamp"	,"smalldatetime"	, "java.sql.Timestamp", java.sql.Types.TIMESTAMP);
		DataTypes.dataTypeDescription[TYPE_DECIMAL] = new DataType("decimal"	,"decimal"	, "java.math.BigDecimal", java.sql.Types.DECIMAL);
		DataTypes.dataTypeDescription[TYPE_NUMERIC] = new DataType("numeric"	,"numeric"	, "java.math.BigDecimal", java.sql.Types.NUMERIC);
		DataTypes.dataTypeDescription[TYPE_FLOAT] = new DataType("float"	,"float"	, "java.lang.Double", java.sql.Types.DOUBLE);
		DataTypes.dataTypeDescription[TYPE_SMALLMONEY] = new DataType("decimal"	,"smallmoney"	, "java.math.BigDecimal", java.sql.Types.DECIMAL);
		DataTypes.dataTypeDescription[TYPE_GUID] = new DataType("char"	,"uniqueidentifier"	, "java.lang.String", java.sql.Types.CHAR);
		
		// Put the bigint at the end for quick reference from int's precision
		DataTypes.dataTypeDescription[DataTypes.dataTypeDescription.length-1] = new DataType("bigint", "bigint", "java.lang.Long", java.sql.Types.BIGINT);
	}
	
	//Get the data type line from the table
	public static DataType getDataType(int dataType, int prec) 
	{
		// An int column of precision 8 is looked up in the bigint row.
		if (dataType == TYPE_INT && prec == 8) 
		{
			dataType = dataTypeDescription.length-1;       // This is why we stored it at the end!
		}
		
		// Codes outside 0 to 255 throw an index exception. Codes with no row get an empty
		// DataType, never null.
		DataType type = dataTypeDescription[dataType];
		return ( type != null ) ? type : new DataType();
	}
	
	// Following methods use a given TDS v6 data type to determine the appropriate
	// TDS v7 data type. The v6 data type is passed in so it can be determined
	// if the v6 type is NOT NULL
	public static int fromV6StreamType(int dataType)
	{
		// NOT NULL variants map onto the same types as their nullable forms, so nullability is not
		// carried in the result.
		if ( dataType == TYPE_CHAR_V6)
			return TYPE_CHAR;
		else if(dataType == TYPE_CHAR_NOTNULL_V6)
			return TYPE_CHAR;
		else if(dataType == TYPE_BINARY_V6)
			return TYPE_BINARY;
		else if(dataType == TYPE_BINARY_NOTNULL_V6)
			return TYPE_BINARY;
		else
			return dataType;
	}
	
	
	public static String dataTypeNameFromJDBCType(int dataType)
	{
		int l= dataTypeDescription.length;
		// Scans in ascending code order and returns the first row with this JDBC type. Example:
		// LONGVARCHAR resolves to "text" at 0x23 before "ntext" at 0x63.
		for(int i = 0; i < l; i++)
		{
			if ((dataTypeDescription[i] != null)  && (dataTypeDescription[i].nJdbcType == dataType)) 		// found it
				return dataTypeDescription[i].sTypeNameSQLServer;
		}
		
		return "";
	}

	//Find the native type code for a JDBC type (0 if none matches)
	public static int dataTypeFromJDBCType(int dataType)
	{
		int l= dataTypeDescription.length;
		// First match in ascending code order wins, as in dataTypeNameFromJDBCType.
		for(int i = 0; i < l; i++)
		{
			if ((dataTypeDescription[i] != null) &&( dataTypeDescription[i].nJdbcType == dataType)) 		// found it
				return i;
		}
		
		// 0 means no match. Slot 0 never holds a row, so it cannot be mistaken for a found code.
		return 0;
	}

	
	//Map fixed-size and length-dependent native types to the base TDS data types
	public static int deriveType(int nType, int nLen, boolean bVarLen)
	{
		// Fixed-size codes map to their base family. INT8 becomes TYPE_INT, with bigint told apart
		// later by precision 8 in getDataType.
		if (nType == TYPE_INT4)
			return TYPE_INT;
		if (nType == TYPE_INT8)
			return TYPE_INT;
		if (nType == TYPE_INT2)
			return TYPE_SMALLINT;
		if (nType == TYPE_INT1)
			return TYPE_TINYINT;
		if (nType == TYPE_DATETIME4)
			return TYPE_SMALLDATETIME;
		if (nType == TYPE_DATETIME8)
			return TYPE_DATETIME;
		if (nType == TYPE_MONEY4)
			return TYPE_SMALLMONEY;
		if (nType == TYPE_MONEY8)
			return TYPE_MONEY;
		if (nType == TYPE_FLOAT4)
			return TYPE_REAL;
		if (nType == TYPE_FLOAT8)
			return TYPE_FLOAT;
		if (nType == TYPE_BIT1)
			return TYPE_BIT;
		// For TYPE_INT, lengths 1 and 2 select tinyint and smallint. Lengths 4 and 8 fall through
		// and stay TYPE_INT.
		if (nType == TYPE_INT)
		{
			if (nLen == 1)
				return TYPE_TINYINT;
			if (nLen == 2)
				return TYPE_SMALLINT;
			//TYPE_INT4 and TYPE_INT8 have already been dealt with so we'll return the TYPE_INT
		}
		if (nType == TYPE_DATETIME && nLen == 4)
			return TYPE_SMALLDATETIME;
		if (nType == TYPE_MONEY && nLen == 4)
			return TYPE_SMALLMONEY;
		if (nType == TYPE_FLOAT && nLen == 4)
			return TYPE_REAL;
		// char and binary become their var forms only when the caller says the column is variable
		// length.
		if (nType == TYPE_CHAR && bVarLen)
			return TYPE_VARCHAR;
		if (nType == TYPE_BINARY && bVarLen)
			return TYPE_VARBINARY;
		
		return nType;
	}
	
	//Get the size (in bytes) used to specify the length of a stream given the nativeColumnType
	public static int getStreamLengthSize(int nativeColumnType, int tdsVersion) 
	{
		// text, ntext and image use a 4-byte length prefix. The char and binary family uses 2
		// bytes at TDS version 112 and above, else 1. Any other type gets 1.
		switch (nativeColumnType)
		{
			case TYPE_TEXT:
            case TYPE_NTEXT:
			case TYPE_IMAGE:
				return 4;

            case TYPE_VARBINARY:
            case TYPE_BINARY:
            case TYPE_VARCHAR:
            case TYPE_CHAR:
            case TYPE_NVARCHAR:
            case TYPE_NCHAR:
            case TYPE_SQL_VARIANT:
                return (tdsVersion >= 112) ? 2 : 1;
			default:
				return 1;

		}
	}

	//Get the Java type name for a type (from the JDBC type)
	public static String classNameFromJDBCType(int dataType)
	{
		int l = DataTypes.dataTypeDescription.length;
		for(int i = 0; i < l; i++)
		{
			if (DataTypes.dataTypeDescription[i] != null){
				if((DataTypes.dataTypeDescription[i].nJdbcType) == dataType)		// found it
					return DataTypes.dataTypeDescription[i].sClassName;
			}
		}
		
		return "";
	}
	
	
	// Get the byte length of a native column type
	public static int getStreamByteLength(int tdsColumnType)
	{
		// Byte width of fixed-size values. Every other type returns 0, including all
		// variable-length ones.
		switch (tdsColumnType)
		{
			case TYPE_BIT: 
			case TYPE_BIT1:
			case TYPE_INT1:
				return 1;
			case TYPE_INT2: 
				return 2;
			case TYPE_INT4: 
				return 4;
			case TYPE_INT8: 
				return 8;
			case TYPE_DATETIME4: 
			case TYPE_FLOAT4: 
			case TYPE_SMALLMONEY: 
			case TYPE_MONEY4:
				return 4;
			case TYPE_DATETIME8: 
			case TYPE_DATETIME:
			case TYPE_FLOAT8:
			case TYPE_FLOAT:
			case TYPE_MONEY8:
			case TYPE_MONEY: 
				return 8;
		}
		
		return 0;
	}
	
	
	// Convert a native type/precision to JDBC type
	public static int nativeTypeToJdbcType(JSQLConnection con, int dataType, int precision)
            throws JSQLException
	{
		// getDataType never returns null. An unknown code therefore yields the empty row's JDBC
		// type 0.
		DataType type = DataTypes.getDataType(dataType, precision);
		if (type == null){
			JSQLException.makeFromDriverError(con, null, "DataTypes.nativeTypeToJdbcType Unknown native type:" +dataType, null, true);
		}
		
		return type.nJdbcType;
	}
	
	
	 /**
     * Is this datatype signed?
     */
    public static boolean isSigned(int nativeColumnType)
    {
        // Only the listed codes count as signed. TINYINT, INT1 and BIT, like every unlisted code,
        // report false.
        switch (nativeColumnType)
        {
        case TYPE_FLOAT:
        case TYPE_REAL:
        case TYPE_INT:
        case TYPE_SMALLINT:
        case TYPE_SMALLMONEY:
        case TYPE_MONEY:
        case TYPE_NUMERIC:
        case TYPE_DECIMAL:
        case TYPE_INT8:
        case TYPE_INT4:
        case TYPE_INT2:
            return true;
        default:
            return false;
            
        }
    }
    
	// Return true if a type always has the same length
	public static boolean isFixedLength(JSQLConnection con, int nativeColumnType, int tdsVersion) throws JSQLException
	{		
		// Fixed means the value width comes from the type code alone. SMALLMONEY is listed as
		// variable while MONEY4 is fixed.
		switch (nativeColumnType)
		{
		// Fixed length data types
		case TYPE_TINYINT:
		case TYPE_SMALLINT:
        case TYPE_SMALLDATETIME:
        case TYPE_REAL:
		case TYPE_INT1:
		case TYPE_BIT1: 
		case TYPE_INT2: 
		case TYPE_INT4: 
		case TYPE_DATETIME4:
		case TYPE_FLOAT4:
		case TYPE_MONEY8:
		case TYPE_DATETIME8:
		case TYPE_FLOAT8:
		case TYPE_MONEY4:
		case TYPE_INT8: 
			{
				return true;
			}
		// Variable length types
        case TYPE_SMALLMONEY:
		case TYPE_IMAGE:
		case TYPE_TEXT:
		case TYPE_GUID:
		case TYPE_INT:
        case TYPE_SQL_VARIANT:
        case TYPE_NTEXT:
        case TYPE_BIT:
		case TYPE_DECIMAL:			
		case TYPE_NUMERIC:
		case TYPE_FLOAT:
		case TYPE_MONEY:
		case TYPE_DATETIME:
        case TYPE_VARBINARY:
		case TYPE_VARCHAR:
		case TYPE_BINARY:
		case TYPE_CHAR:
        case TYPE_NVARCHAR:
        case TYPE_NCHAR:
			{
				return false;
			}
		default:
			// An unlisted code is reported through the driver error helper; false is returned if
			// that helper returns.
			JSQLException.makeFromDriverError(con, null, "DataTypes.IsFixedLength Unrecognized column type:" +nativeColumnType, null, true);
		}
		
		return false;

	}
}
