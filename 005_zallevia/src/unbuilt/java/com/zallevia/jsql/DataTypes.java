/*
 * Maps native column type codes to JDBC metadata through a 256-entry table built once at class
 * load, and gives helpers for length prefixes and fixed sizes. ColumnDescriptor passes received
 * codes through toNativeType to get a table key, which nativeToJdbcType, describeSqlType and
 * isNumericType then look up. Lookups by JDBC type scan the table in index order, so the lowest
 * matching code wins.
 */
package com.zallevia.jsql;

import java.sql.Types;

/**
 * This class represents the various data types supported by the JDBC driver.
 * It represents mappings between JDBC types and SQL Server native types.
 * 
 */
public final class DataTypes {

	/**
	 * Indexed by table code, with null in unmapped slots; initTypes replaces the whole array.
	 */
	public static TypeMapping types[];

	/**
	 * A plain constant is a code as received, and toNativeType swaps several for a partner table
	 * key, e.g. 48 becomes 10 and 56 becomes 38.
	 */
	static final int NATIVE_TINYINT = 48;

	static final int NATIVE_TINYINT_CODE = 10;

	static final int NATIVE_SMALLINT = 52;

	static final int NATIVE_SMALLINT_CODE = 11;

	static final int NATIVE_SMALLDATETIME_CODE = 12;

	static final int NATIVE_SMALLMONEY_CODE = 14;

	static final int NATIVE_REAL_CODE = 16;

	static final int NATIVE_INT = 56;

	static final int NATIVE_INT_ALT = 39;

	static final int NATIVE_CHAR = 175;

	static final int NATIVE_CHAR_ALT = 47;

	static final int NATIVE_BINARY = 173;

	static final int NATIVE_BINARY_ALT = 37;

	static final int NATIVE_BINARY_ALT_2 = 45;

	static final int NATIVE_IMAGE = 34;

	static final int NATIVE_TEXT = 35;

	static final int NATIVE_DECIMAL = 106;

	static final int NATIVE_BIGINT = 108;

	static final int NATIVE_NUMERIC = 112;

	static final int NATIVE_NCHAR = 239;

	static final int NATIVE_NVARCHAR = 231;

	static final int NATIVE_UNIQUEID = 36;

	static final int NATIVE_NTEXT = 99;

	static final int NATIVE_VARCHAR = 167;

	static final int NATIVE_VARBINARY = 165;

	static final int NATIVE_BIT = 104;

	static final int NATIVE_BIT_FIXED = 50;

	static final int NATIVE_INTEGER = 38;

	static final int NATIVE_SMALLMONEY = 122;

	static final int NATIVE_MONEY = 60;

	static final int NATIVE_DECIMAL_MONEY = 110;

	static final int NATIVE_FLOAT = 109;

	static final int NATIVE_REAL = 59;

	static final int NATIVE_DATETIME = 62;

	static final int NATIVE_DATETIME_ALT = 61;

	static final int NATIVE_DATETIME_NATIVE = 111;

	static final int NATIVE_DATETIME_SMALL = 58;

	/**
	 * Initialize the mapping data structure
	 */
	static {
		// The field has no initializer, so the first load always builds the table; initTypes can
		// be called again to rebuild it.
		if (types == null) {

			initTypes();
		}
	}

	static void initTypes() {

		// 256 slots cover codes 0 to 255, and every code toNativeType substitutes has an entry
		// here.
		types = new TypeMapping[256];
		types[NATIVE_IMAGE] = new TypeMapping("longvarbinary",
				"image", "[B", Types.LONGVARBINARY);
		// Only image is marked unsearchable here; other entries keep what TypeMapping gives them.
		types[NATIVE_IMAGE].searchable = false;
		types[NATIVE_TEXT] = new TypeMapping("longvarchar",
				"text", "java.lang.String", Types.LONGVARCHAR);
		types[NATIVE_NTEXT] = new TypeMapping("longvarchar",
				"ntext", "java.lang.String", Types.LONGVARCHAR);
		// Stored under 38, not 56; columns received as 56 reach it through toNativeType.
		types[NATIVE_INTEGER] = new TypeMapping("int", "int",
				"java.lang.Integer", Types.INTEGER);
		types[NATIVE_CHAR] = new TypeMapping("char", "char",
				"java.lang.String", Types.CHAR);
		types[NATIVE_VARCHAR] = new TypeMapping("varchar",
				"varchar", "java.lang.String", Types.VARCHAR);
		// nchar and nvarchar report JDBC CHAR with the name char, the same as plain char.
		types[NATIVE_NCHAR] = new TypeMapping("char", "nchar",
				"java.lang.String", Types.CHAR);
		types[NATIVE_NVARCHAR] = new TypeMapping("char",
				"nvarchar", "java.lang.String", Types.CHAR);
		types[NATIVE_BINARY] = new TypeMapping("binary",
				"binary", "[B", Types.BINARY);
		types[NATIVE_VARBINARY] = new TypeMapping("varbinary",
				"varbinary", "[B", Types.VARBINARY);
		types[NATIVE_TINYINT_CODE] = new TypeMapping("tinyint",
				"tinyint", "java.lang.Short", Types.TINYINT);
		types[NATIVE_SMALLINT_CODE] = new TypeMapping("smallint",
				"smallint", "java.lang.Short", Types.SMALLINT);
		types[NATIVE_BIT] = new TypeMapping("bit", "bit",
				"java.lang.Boolean", Types.BIT);
		// real reports Types.FLOAT, while float below reports Types.DOUBLE.
		types[NATIVE_REAL_CODE] = new TypeMapping("real", "real",
				"java.lang.Float", Types.FLOAT);
		types[NATIVE_DECIMAL_MONEY] = new TypeMapping("decimal",
				"money", "java.math.BigDecimal", Types.DECIMAL);
		types[NATIVE_DATETIME_NATIVE] = new TypeMapping(
				"timestamp", "datetime", "java.sql.Timestamp",
				Types.TIMESTAMP);
		types[NATIVE_SMALLDATETIME_CODE] = new TypeMapping(
				"timestamp", "smalldatetime",
				"java.sql.Timestamp", Types.TIMESTAMP);
		types[NATIVE_DECIMAL] = new TypeMapping("decimal",
				"decimal", "java.math.BigDecimal", Types.DECIMAL);
		types[NATIVE_BIGINT] = new TypeMapping("bigint",
				"bigint", "java.lang.Long", Types.BIGINT);
		types[NATIVE_NUMERIC] = new TypeMapping("numeric",
				"numeric", "java.math.BigDecimal", Types.NUMERIC);
		types[NATIVE_FLOAT] = new TypeMapping("float",
				"float", "java.lang.Double", Types.DOUBLE);
		types[NATIVE_SMALLMONEY_CODE] = new TypeMapping(
				"decimal", "smallmoney", "java.math.BigDecimal",
				Types.DECIMAL);
		// uniqueidentifier is exposed as a byte array with JDBC type BINARY.
		types[NATIVE_UNIQUEID] = new TypeMapping("binary",
				"uniqueidentifier", "[B", Types.BINARY);
	}

	/**
	 * Example: 47 and 39 both become 175, 37 and 45 become 173, and any other code is returned
	 * unchanged.
	 */
	public static int normalizeType(int nt) {
		// Identify data types
		if (nt == NATIVE_INT_ALT) {
			return NATIVE_CHAR;
		}

		if (nt == NATIVE_CHAR_ALT) {
			return NATIVE_CHAR;
		}

		if (nt == NATIVE_BINARY_ALT) {
			return NATIVE_BINARY;
		}

		if (nt == NATIVE_BINARY_ALT_2) {
			return NATIVE_BINARY;
		}

		return nt;
	}

	/**
	 * Returns the name of the lowest-indexed entry with a matching JDBC type, e.g. Types.CHAR
	 * matches 175 before 231 and 239; with no match the name part is empty.
	 */
	public static String describeJdbcType(int jt) throws JSQLException {
		int x = DataTypes.types.length;
		String ts = "";

		for (int i = 0; i < x; i++) {
			if (DataTypes.types[i] != null) {
				if (DataTypes.types[i].jdbcType == jt) {
					ts = DataTypes.types[i].jdbcName;
					break;
				}
			}
		}

		return "JDBC type:" + ts + " (" + jt + ")";
	}

	/**
	 * Returns the lowest table index whose JDBC type equals the argument, e.g. Types.DECIMAL gives
	 * 14 ahead of 106 and 110. 0 means no match, since slot 0 is never filled.
	 */
	public static int findNativeIndex(int nt) throws JSQLException {
		int x = DataTypes.types.length;

		for (int i = 0; i < x; i++) {
			if (DataTypes.types[i] != null) {
				if (DataTypes.types[i].jdbcType == nt) {
					return i;
				}
			}
		}
		return (0);
	}

	public static String describeSqlType(int nt) throws JSQLException {

		int x = DataTypes.types.length;
		String ts = "";

		// Codes at or past the table length, or with no entry, give an empty name.
		if ((nt < x) && (DataTypes.types[nt] != null)) {

			ts = DataTypes.types[nt].sqlName;
		}

		return "SQL column type:" + ts + " (" + nt + ")";
	}

	/**
	 * Turns a received code into a table key: the first tests swap fixed-size codes for their
	 * table codes, the later ones use tdl or precise to pick a narrower or variable type, and any
	 * other code comes back unchanged.
	 */
	public static int toNativeType(int nt, int tdl,
			boolean precise) {

		// Use dl as input to determine more accurate type of column

		if (nt == NATIVE_INT) {
			return NATIVE_INTEGER;
		}
		if (nt == NATIVE_SMALLINT) {
			return NATIVE_SMALLINT_CODE;
		}
		if (nt == NATIVE_TINYINT) {
			return NATIVE_TINYINT_CODE;
		}
		if (nt == NATIVE_DATETIME_SMALL) {
			return NATIVE_SMALLDATETIME_CODE;
		}
		if (nt == NATIVE_DATETIME_ALT) {
			return NATIVE_DATETIME_NATIVE;
		}
		if (nt == NATIVE_SMALLMONEY) {
			return NATIVE_SMALLMONEY_CODE;
		}
		if (nt == NATIVE_MONEY) {
			return NATIVE_DECIMAL_MONEY;
		}
		if (nt == NATIVE_REAL) {
			return NATIVE_REAL_CODE;
		}
		if (nt == NATIVE_DATETIME) {
			return NATIVE_FLOAT;
		}
		if (nt == NATIVE_BIT_FIXED) {
			return NATIVE_BIT;
		}

		// Example: 38 with tdl 1 gives 10, with tdl 2 gives 11, and any other tdl keeps 38.
		if (nt == NATIVE_INTEGER) {
			if (tdl == 1) {
				return NATIVE_TINYINT_CODE;
			}
			if (tdl == 2) {
				return NATIVE_SMALLINT_CODE;
			}
		}

		// A 4-byte length picks the small variant: 111 gives 12, 110 gives 14 and 109 gives 16.
		if ((nt == NATIVE_DATETIME_NATIVE) && (tdl == 4)) {
			return NATIVE_SMALLDATETIME_CODE;
		}

		if ((nt == NATIVE_DECIMAL_MONEY) && (tdl == 4)) {
			return NATIVE_SMALLMONEY_CODE;
		}

		if ((nt == NATIVE_FLOAT) && (tdl == 4)) {
			return NATIVE_REAL_CODE;
		}

		// ColumnDescriptor sets precise for 175 with id 2 and for 173 with id 4.
		if ((nt == NATIVE_CHAR) && precise) {
			return NATIVE_VARCHAR;
		}

		if ((nt == NATIVE_BINARY) && precise) {
			return NATIVE_VARBINARY;
		}

		return nt;
	}

	/**
	 * Returns the number of bytes to use for length of data.
	 * 
	 * @param nativeType
	 *            The native SQL Server data type
	 * @param isLong
	 *            Selects the two-byte length for character and binary types.
	 */
	public static int getByteWidth(int nativeType, boolean isLong)
			throws JSQLException {
		// Unlisted types, including unknown codes, get a 1-byte length; e.g. varchar gives 2 with
		// isLong true and 1 with false.
		int lengthbyte = 1;

		switch (nativeType) {
		// These three always use 4 bytes, whatever isLong says.
		case NATIVE_TEXT:
		case NATIVE_NTEXT:
		case NATIVE_IMAGE:
			return 4;

		case NATIVE_BINARY:
		case NATIVE_VARBINARY:

		case NATIVE_CHAR:
		case NATIVE_VARCHAR:

		case NATIVE_NVARCHAR:
		case NATIVE_NCHAR:
			if (isLong) {
				lengthbyte = 2;
			}
			break;

		default:
			break;
		}

		return lengthbyte;
	}

	/**
	 * Returns the fixed length of data not requiring a length prefix,
	 * or 0 for other types.
	 * 
	 * @param nativeType
	 *            The native SQL Server data type.
	 */

	public static int getFixedLength(int nativeType) throws JSQLException {

		// The cases mix received codes such as 48 and 56 with table codes such as 14 and 110; any
		// other code, including unknown ones, yields 0.
		switch (nativeType) {
		case NATIVE_TINYINT:
			return 1;

		case NATIVE_BIT_FIXED:
			return 1;

		case NATIVE_SMALLINT:
			return 2;

		case NATIVE_INT:
			return 4;

		case NATIVE_REAL:
			return 4;

		case NATIVE_BIT:
			return 1;

		case NATIVE_DATETIME_NATIVE:
		case NATIVE_DATETIME_ALT:
			return 8;

		case NATIVE_DATETIME_SMALL:
			return 4;

		case NATIVE_DATETIME:
		case NATIVE_FLOAT:
			return 8;

		case NATIVE_SMALLMONEY_CODE:
			return 4;

		case NATIVE_SMALLMONEY:
			return 4;

		case NATIVE_DECIMAL_MONEY:
		case NATIVE_MONEY:
			return 8;
		}
		return 0;
	}

	/**
	 * Converts the SQL Server native type to the JDBC type.
	 * 
	 */
	public static int nativeToJdbcType(JSQLConnection parent,
			int nativeType) throws JSQLException {

		// Expects a table key such as toNativeType returns; a received code with no slot, such as
		// 56, throws, and that exception logs itself and prints its stack trace. Codes outside 0
		// to 255 raise ArrayIndexOutOfBoundsException instead.
		if (types[nativeType] == null) {
			throw new JSQLException(parent, null, "DataTypes::nativeTypeToJdbcType Unknown native type:"
					+ nativeType, true);
		}

		return types[nativeType].jdbcType;
	}

	/**
	 * Returns true if the data type is numeric data type.
	 */
	public static boolean isNumericType(int nativeType) throws JSQLException {

		// Unlisted codes, including unknown ones, return false rather than throwing.
		switch (nativeType) {
		case NATIVE_INT:
		case NATIVE_INTEGER:
		case NATIVE_SMALLINT_CODE:
		case NATIVE_DECIMAL:
		case NATIVE_BIGINT:
		case NATIVE_NUMERIC:
		case NATIVE_REAL_CODE:
		case NATIVE_FLOAT:
		case NATIVE_SMALLMONEY_CODE:
		case NATIVE_DECIMAL_MONEY:
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the data type is fixed length.
	 */
	public static boolean isFixedLength(JSQLConnection parent,
			int nativeType, boolean isLong) throws JSQLException {

		// Codes in neither list throw a JSQLException, which logs itself and prints its stack
		// trace.
		switch (nativeType) {
		case NATIVE_TINYINT_CODE:
		case NATIVE_SMALLINT_CODE:
		case NATIVE_INT:
		case NATIVE_BIT_FIXED:
		case NATIVE_SMALLMONEY:
		case NATIVE_MONEY:
		case NATIVE_REAL_CODE:
		case NATIVE_SMALLDATETIME_CODE:

		case NATIVE_DATETIME:
		case NATIVE_DATETIME_ALT:

		case NATIVE_DATETIME_SMALL:
		case NATIVE_REAL:

		case NATIVE_TINYINT:
		case NATIVE_SMALLINT:
			return true;

		// Codes that toNativeType refines by length or precision, plus the long and variable
		// types, report false; note that 50 is fixed while 104 is not.
		case NATIVE_NUMERIC:
		case NATIVE_DECIMAL:
		case NATIVE_BIGINT:
		case NATIVE_INTEGER:
		case NATIVE_SMALLMONEY_CODE:
		case NATIVE_DECIMAL_MONEY:
		case NATIVE_FLOAT:
		case NATIVE_DATETIME_NATIVE:

		case NATIVE_IMAGE:
		case NATIVE_TEXT:
		case NATIVE_NTEXT:
		case NATIVE_UNIQUEID:
		case NATIVE_BINARY:
		case NATIVE_VARBINARY:
		case NATIVE_BIT:

		case NATIVE_CHAR:
		case NATIVE_VARCHAR:
		case NATIVE_NCHAR:
		case NATIVE_NVARCHAR:
			return false;
		}

		throw new JSQLException(parent, null, "DataTypes::IsFixedLength Unrecognized column type:"
				+ nativeType, true);
	}
}
