/*
 * Maps native column type codes to JDBC types, SQL type names and Java class names, and classifies
 * codes by signedness and stream length size. A 256-slot table, built once by the static
 * initializer, is indexed by native code. Each JDBC lookup scans that table from slot 0 upward and
 * takes the first slot whose JDBC type matches, so slot order decides which entry wins when
 * several codes share a JDBC type. Types.FLOAT is folded into Types.DOUBLE before every scan.
 * isSigned and getStreamLengthSize are plain switches on the code and never touch the table.
 */
package com.zallevia.jsql;

import java.sql.Types;

public final class DataTypes
{
	/**
	 * Public native type codes; the mapped ones also serve as slot indexes into the 256-entry
	 * table, so any code stored there must stay at or below 0xFF.
	 */
	public static final int NULLTYPE = (0x1F);
	public static final int INT1TYPE = (0x30);
	public static final int BITTYPE = (0x32);
	public static final int INT2TYPE = (0x34);
	public static final int INT4TYPE = (0x38);
	public static final int DATETIM4TYPE = (0x3A);
	public static final int FLT4TYPE = (0x3B);
	public static final int MONEYTYPE = (0x3C);
	public static final int DATETIMETYPE = (0x3D);
	public static final int FLT8TYPE = (0x3E);
	public static final int MONEY4TYPE = (0x7A);
	public static final int INT8TYPE = (0x7F);
	public static final int GUIDTYPE = (0x24);
	public static final int INTNTYPE = (0x26);
	public static final int DECIMALTYPE = (0x37);
	public static final int NUMERICTYPE = (0x3F);
	public static final int BITNTYPE = (0x68);
	public static final int DECIMALNTYPE = (0x6A);
	public static final int NUMERICNTYPE = (0x6C);
	public static final int FLTNTYPE = (0x6D);
	public static final int MONEYNTYPE = (0x6E);
	public static final int DATETIMNTYPE = (0x6F);
	public static final int DATENTYPE = (0x28);
	public static final int TIMENTYPE = (0x29);
	public static final int DATETIME2NTYPE = (0x2A);
	public static final int DATETIMEOFFSETNTYPE = (0x2B);
	public static final int CHARTYPE = (0x2F);
	public static final int VARCHARTYPE = (0x27);
	public static final int BINARYTYPE = (0x2D);
	public static final int VARBINARYTYPE = (0x25);
	public static final int BIGVARBINTYPE = (0xA5);
	public static final int BIGVARCHRTYPE = (0xA7);
	public static final int BIGBINARYTYPE = (0xAD);
	public static final int BIGCHARTYPE = (0xAF);
	public static final int NVARCHARTYPE = (0xE7);
	public static final int NCHARTYPE = (0xEF);
	public static final int XMLTYPE = (0xF1);
	public static final int UDTTYPE = (0xF0);
	
	/**
	 * getStreamLengthSize gives 4 for these three codes.
	 */
	public static final int TEXTTYPE = (0x23);
	public static final int IMAGETYPE = (0x22);
	public static final int NTEXTTYPE = (0x63);

	/**
	 * getStreamLengthSize also gives 4 for this code, but it has no table entry, so no JDBC lookup
	 * ever yields it.
	 */
	public static final int SSVARIANTTYPE	= 0x62;

	/**
	 * These private codes (10, 11 and 16) sit below the smallest public code (0x1F). They can serve as
	 * table slots and switch cases without clashing.
	 */
	private static final int TYPE_TINYINT = 10;
	private static final int TYPE_SMALLINT = 11;
	/**
	 * smalldatetime and smallmoney reuse the public codes 0x3A and 0x7A rather than private ones,
	 * so they share table slots and switch cases with DATETIM4TYPE and MONEY4TYPE.
	 */
	private static final int TYPE_SMALLDATETIME = DATETIM4TYPE;
	private static final int TYPE_SMALLMONEY = MONEY4TYPE;
	private static final int TYPE_REAL = 16;
	
	/**
	 * One table row holds a SQL-92 style name, the server type name that dataTypeNameFromJDBCType
	 * returns, the Java class name that classNameFromJDBCType returns, and the java.sql.Types code
	 * that every scan compares against.
	 */
	private static class DataType
	{
		String sTypeNameSQL92;
		String sTypeNameSQLServer;
		String sClassName;
		int nJdbcType;

		DataType(String sTypeNameSQL92, String sTypeNameSQLServer, String sClassName, int nJdbcType)
		{
			this.sTypeNameSQL92 = sTypeNameSQL92;
			this.sTypeNameSQLServer = sTypeNameSQLServer;
			this.sClassName = sClassName;
			this.nJdbcType = nJdbcType;
		}
	}

	/**
	 * Indexed by native type code; null slots are codes with no mapping, and every scan skips
	 * them.
	 */
	private static DataType[] dataTypeDescription;

	static
	{
		// The field is still null while the class initializes, so the table is filled exactly
		// once, before any static method can run.
		if (dataTypeDescription==null)
		{
			fillTypes();
		}
	}

	public static boolean isSigned(int nativeColumnType)
	{
		// Only the listed codes return true; any other code, including tinyint (10), bit and the
		// date and time codes, returns false. The private codes 10, 11 and 16 can be case labels
		// only because no public code has those values.
		switch (nativeColumnType)
		{
		case INTNTYPE:
		case TYPE_SMALLINT:
		case INT4TYPE:
		case INT8TYPE:
		case TYPE_SMALLMONEY:
		case DECIMALNTYPE:	
		case NUMERICNTYPE:
		case FLTNTYPE:
		case MONEYNTYPE:
		case TYPE_REAL:
			return true;
		default:
			return false;
		}
		
	}

	static String dataTypeNameFromJDBCType(int dataType)
	{
		if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
		if (dataType == Types.TIMESTAMP) return "datetime";	// datetime2 (0x2A) would win the scan
		if (dataType == Types.CHAR) return "char";	// uniqueidentifier (0x24) would win the scan
		// Scans from slot 0 upward and returns the first match. For example, Types.VARCHAR hits
		// varchar at 0xA7 before nvarchar at 0xE7, and Types.DECIMAL hits decimal at 0x6A before
		// money at 0x6E.
		for (DataType typeDescription : dataTypeDescription)
		{
			if (typeDescription!=null && typeDescription.nJdbcType==dataType)
				return typeDescription.sTypeNameSQLServer;
		}
		// No slot carries this JDBC type, for example Types.BLOB, so the caller gets an empty
		// name.
		return "";
	}

	// Получение типа данных по подсказке SQL JDBC. 
	static int dataTypeFromJDBCType(int dataType)
	{
		if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
		// Returns the slot index, which is the native code itself. This method has no TIMESTAMP or
		// CHAR special case, so Types.TIMESTAMP gives 0x2A, Types.CHAR gives 0x24 and Types.BIGINT
		// gives 255.
		for (int i=0; i<dataTypeDescription.length; i++)
		{
			if (dataTypeDescription[i]!=null && dataTypeDescription[i].nJdbcType==dataType)
				return i;
		}
		// Slot 0 is never filled, so a 0 result cannot be mistaken for a match.
		return 0;
	}

	// Получение имени класса по типу SQL JDBC. 
	static String classNameFromJDBCType(int dataType)
	{
		if (dataType == Types.FLOAT) dataType = Types.DOUBLE;	// JDBC FLOAT is double precision
		// The first match wins, but every JDBC type in the table maps to a single class name
		// across all its slots, so slot order never changes the result; Types.FLOAT ends up as
		// java.lang.Double.
		for (DataType typeDescription : dataTypeDescription)
		{
			if (typeDescription!=null && typeDescription.nJdbcType==dataType)
				return typeDescription.sClassName;
		}
		// Unmapped JDBC types yield an empty class name.
		return "";
	}

	static int getStreamLengthSize(int sqlType)
	{
		// Groups codes into sizes 2, 4 and 8; any code not listed, XMLTYPE included, falls through
		// to 1.
		switch (sqlType)
		{
		case BIGVARBINTYPE:
		case BIGVARCHRTYPE:
		case BIGBINARYTYPE:
			return 2;
		case BIGCHARTYPE:
		case NVARCHARTYPE:
		case NCHARTYPE:
			return 2;
		case IMAGETYPE:
		case TEXTTYPE:
		case NTEXTTYPE:
		case SSVARIANTTYPE:
			return 4;
		case UDTTYPE:
			return 8;
		default:	
			return 1;
		}
	}

	private static void fillTypes()
	{
		// With 256 slots, the table can hold any code up to 0xFF; apart from bigint in slot 255,
		// the largest code stored is XMLTYPE at 0xF1.
		int maxTypes = 256;

		dataTypeDescription = new DataType[maxTypes];

		dataTypeDescription[INTNTYPE] = new DataType("int", "int", "java.lang.Integer", Types.INTEGER);
		dataTypeDescription[TYPE_TINYINT] = new DataType("tinyint", "tinyint", "java.lang.Short", Types.TINYINT);
		dataTypeDescription[TYPE_SMALLINT] = new DataType("smallint", "smallint", "java.lang.Short", Types.SMALLINT);
		// "[B" is the Class.getName form of byte[].
		dataTypeDescription[IMAGETYPE] = new DataType("varbinary", "image", "[B", Types.VARBINARY);
		dataTypeDescription[TEXTTYPE] = new DataType("longvarchar", "text", "java.lang.String", Types.LONGVARCHAR);
		dataTypeDescription[NTEXTTYPE] = new DataType("longvarchar", "ntext", "java.lang.String", Types.LONGVARCHAR);
		dataTypeDescription[XMLTYPE] = new DataType("longvarchar", "xml", "java.lang.String", Types.LONGVARCHAR);
		dataTypeDescription[BIGCHARTYPE] = new DataType("char", "char", "java.lang.String", Types.CHAR);
		dataTypeDescription[BIGVARCHRTYPE] = new DataType("varchar", "varchar", "java.lang.String", Types.VARCHAR);
		dataTypeDescription[NCHARTYPE] = new DataType("char", "nchar", "java.lang.String", Types.CHAR);
		dataTypeDescription[NVARCHARTYPE] = new DataType("varchar", "nvarchar", "java.lang.String", Types.VARCHAR);
		dataTypeDescription[BIGBINARYTYPE] = new DataType("binary", "binary", "[B", Types.BINARY);
		dataTypeDescription[BIGVARBINTYPE] = new DataType("varbinary", "varbinary", "[B", Types.VARBINARY);
		dataTypeDescription[BITNTYPE] = new DataType("bit", "bit", "java.lang.Boolean", Types.BIT);
		dataTypeDescription[TYPE_REAL] = new DataType("real", "real", "java.lang.Float", Types.REAL);
		dataTypeDescription[MONEYNTYPE] = new DataType("decimal", "money", "java.math.BigDecimal", Types.DECIMAL);
		// datetime, datetime2 and smalldatetime all map to Types.TIMESTAMP, so a plain JDBC scan
		// reaches only the lowest of these slots, datetime2 at 0x2A.
		dataTypeDescription[DATETIMNTYPE] = new DataType("timestamp", "datetime", "java.sql.Timestamp", Types.TIMESTAMP);
		dataTypeDescription[DATENTYPE] = new DataType("date", "date", "java.sql.Date", Types.DATE);
		dataTypeDescription[TIMENTYPE] = new DataType("time", "time", "java.sql.Time", Types.TIME);
		dataTypeDescription[DATETIME2NTYPE] = new DataType("datetime2", "datetime2", "java.sql.Timestamp", Types.TIMESTAMP);
		dataTypeDescription[TYPE_SMALLDATETIME] = new DataType("timestamp", "smalldatetime", "java.sql.Timestamp", Types.TIMESTAMP);
		dataTypeDescription[DECIMALNTYPE] = new DataType("decimal", "decimal", "java.math.BigDecimal", Types.DECIMAL);
		dataTypeDescription[NUMERICNTYPE] = new DataType("numeric", "numeric", "java.math.BigDecimal", Types.NUMERIC);
		dataTypeDescription[FLTNTYPE] = new DataType("float", "float", "java.lang.Double", Types.DOUBLE);
		dataTypeDescription[TYPE_SMALLMONEY] = new DataType("decimal", "smallmoney", "java.math.BigDecimal", Types.DECIMAL);
		// uniqueidentifier shares Types.CHAR with char and nchar and sits in the lowest of those
		// three slots.
		dataTypeDescription[GUIDTYPE] = new DataType("char", "uniqueidentifier", "java.lang.String", Types.CHAR);

		// bigint goes in the last slot rather than at INT8TYPE (0x7F), so
		// dataTypeFromJDBCType(Types.BIGINT) returns 255 and every scan reaches this entry last.
		dataTypeDescription[maxTypes-1] = new DataType("bigint", "bigint", "java.lang.Long", Types.BIGINT);
	}
}
