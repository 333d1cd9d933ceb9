package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 Internal class for manipulating JDBC types.
 The documentation for java.sql.Types can be found in the JDBC API
 documentation.
 * */

public class DataTypes
{


    /**
     * Treats ms as a wall-clock time in the default zone and returns the matching UTC instant. It
     * subtracts the raw offset, and one more hour when daylight time is in effect at the shifted
     * instant. With UTC+1 and no daylight time, 0 becomes -3600000.
     */
    private static long toLocalMillis(long ms)
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        ms -= tz.getRawOffset();
        if (tz.inDaylightTime(new Date(ms)))
            ms -= (60 * 60 * 1000);
        return ms;
    }

    /**
     Converts a byte array to a BigDecimal
     @return bigdecimal value
     @param line 	containing byte array
     @parm offset 	start of byte array
     @parm length 	length of byte array
     @parm scale 	scale of decimal number
     	*/

    public static BigDecimal bytesToBigDecimal(byte[] line, int offset, int length, int scale) throws JSQLException
    {
        BigInteger bi = bytesToBigInteger(line, offset, length, scale);
        return new BigDecimal(bi, scale);
    }


	    /**
	     * Layout is one sign byte (0 means negative, anything else positive), then length - 1
	     * magnitude bytes, least significant first. scale is not used here. Example: {1, 0x39,
	     * 0x30} gives 12345, which bytesToBigDecimal with scale 2 turns into 123.45.
	     */
	    public static BigInteger bytesToBigInteger(byte[] line,  int offset, int length, int scale) throws JSQLException
    {
        byte[] mssqlb = new byte[length - 1];
        System.arraycopy(line, offset, mssqlb, 0, length - 1);
        // Reverses the magnitude into the big-endian order that BigInteger(int, byte[]) expects.
        for (int i = 1; i < length; i++)
        {
                mssqlb[length - i - 1] = line[offset + i];
        }
        int sign = 1;
        if (line[offset] == 0)
                sign = -1;
        // With length 1 the magnitude is empty and the result is zero whatever the sign byte.
        return new BigInteger(sign, mssqlb);

    }

    /**
     Converts a byte array to a double
     @return double value
     @param line 	connection used for error reporting
     @param data	containing byte array
     @parm offset 	start of byte array
     @parm length 	length of byte array
     	*/

    public static Double bytesToDouble(JSQLConnection line, byte[] data,  int offset, int length) throws JSQLException
    {
        switch (length)
        {
        case 8:
        {
            // Little-endian IEEE 754 bits. Masking with 0xFFL stops sign extension of each byte
            // and keeps the shifts of 32 and more in long range. Any length other than 8 is
            // rejected.
            long sign = (data[offset + 0] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8 | (data[offset + 2] & 0xFFL) << 16 |
                        (data[offset + 3] & 0xFFL) << 24 | (data[offset + 4] & 0xFFL) << 32 | (data[offset + 5] & 0xFFL) << 40 |
                        (data[offset + 6] & 0xFFL) << 48 | (data[offset + 7] & 0xFFL) << 56;
            return new Double(Double.longBitsToDouble(sign));
        }
        default:
            {
                throw new JSQLException(line, "DataTypes::bytesToDouble Invalid data length:" + length, true);
            }

        }
    }

    /**
     Converts a byte array to float
     @return float value
     @param line 	connection used for error reporting
     @param data	containing byte array
     @parm offset 	start of byte array
     @parm length 	length of byte array
     	*/

    public static Float bytesToFloat(JSQLConnection line, byte[] data, int offset, int length) throws JSQLException
    {
        switch (length)
        {
        case 4:
        {
            // Same little-endian assembly for the 4-byte single-precision form; other lengths are
            // rejected.
            int sign = (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8 |
                       (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
            return new Float(Float.intBitsToFloat(sign));
        }
        default:
            {

                throw new JSQLException(line, "DataTypes::bytesToFloat Invalid data length:" + length, true);
            }


        }
    }

	/**
	 Converts a byte array to a timestamp
	 @return Timestamp value
	 @param line 	connection used for error reporting
	 @param data	containing byte array
	 @parm offset 	start of byte array
	 @parm length 	length of byte array
	 	*/
	public static java.sql.Timestamp
	bytesToTimestamp(JSQLConnection line, byte[] data, int offset, int length)
	throws JSQLException
	{
		// This is seconds per day, not milliseconds; the sums below are scaled by 1000 afterwards.
		long day_milliseconds = 60L * 60 * 24; // 86400
		long day_correction = 25567L; // days from 1900-01-01 to 1970-01-01

		java.sql.Timestamp msdate = null;
		switch (length)
		{
			// Both counts are unsigned 16-bit values. Example: days 25568 and minutes 90 give 1
			// day and 5400 seconds past the epoch, that is 91800000 ms before toLocalMillis.
			case 4: // days : minutes since midnight
				int days = (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
				days -= day_correction;

				int mins = (data[offset + 2] & 0xFF) | (data[offset + 3] & 0xFF) << 8;
				int minutes = 60 * mins; // seconds

				msdate = new java.sql.Timestamp(
					toLocalMillis(1000 * (days * day_milliseconds + minutes))
				);
				break;
			// The day count is read as a signed 32-bit value. Ticks are 1/300 second, so they are
			// converted to milliseconds apart from the day part.
			case 8: // days : 1/300 second ticks since midnight
				long d = (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8 |
						 (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
				d -= day_correction;
				int ticks = (data[offset + 4] & 0xFF) | (data[offset + 5] & 0xFF) << 8 |
						(data[offset + 6] & 0xFF) << 16 | (data[offset + 7] & 0xFF) << 24;
				// Multiplies by 3.33333333 in fixed point and rounds half up. 300 ticks give
				// (99999999900 + 50000000) / 100000000 = 1000 ms. The long constant keeps the
				// product from overflowing int.
				long ms = (ticks * 333333333L + 50000000L) / 100000000L; // ticks to rounded milliseconds
				msdate = new java.sql.Timestamp(
					toLocalMillis(1000 * (d * day_milliseconds) + ms)
				 );
				break;
			default:
				{
					throw new JSQLException(line, "DataTypes::bytesToTimestamp Invalid data length:" + length, true);
				}

		}
		return msdate;
	}
	/**
	 Returns whether a string value is supported
	 @return true if supported
	 @param feature - required feature
	 	*/
	public static boolean supportsFeature	(String  feature)
	{
		// Every feature name yields false.
		return false;
	}
	/**
	 Returns the product name
	 @return product name
	 	*/
	static String getProductName()
	{
		return "NetDirect JSQLConnect";
	}

	static String getDriverPrefix()
	{
		return "JSQL";
	}
	/**
	 Compacts and ISO Date into a short integer string
	 @return compressed datetime as string
	 @param sdate is datetime
	 <p>
	 Used internally
	 	*/

	public static String compactDateTime(String sdate)
	{
		// Expects at least "YYYY-MM-DD" and drops the dashes. Anything after that is kept, with
		// the character at index 10 replaced by one space, so "YYYY-MM-DD hh:mm" becomes "YYYYMMDD
		// hh:mm". Shorter input throws StringIndexOutOfBoundsException.
		int len = sdate.length();
		String s2 = "";
		s2 += sdate.substring(0, 4);
		s2 += sdate.substring(5, 7);
		s2 += sdate.substring(8, 10);
		if (len <= 10)
		{
			return s2;
		}
		s2 += " " + sdate.substring(11, sdate.length());
		return s2;
	}
	public static String
	getSqlTypeNameForSize(int sqlType, boolean limits)
	{
			// limits selects 8000-length declarations, otherwise 255; only the four character and
			// binary types are sized.
			if (limits)
			{
				if (sqlType == Types.CHAR)
						return "CHAR(8000)";
				if (sqlType == Types.VARCHAR)
						return "VARCHAR(8000)";
				if (sqlType == Types.BINARY)
						return "BINARY(8000)";
				if (sqlType == Types.VARBINARY)
						return "VARBINARY(8000)";
			}
			else
			{
				if (sqlType == Types.CHAR)
						return "CHAR(255)";
				if (sqlType == Types.VARCHAR)
						return "VARCHAR(255)";
				if (sqlType == Types.BINARY)
						return "BINARY(255)";
				if (sqlType == Types.VARBINARY)
						return "VARBINARY(255)";
			}
			switch (sqlType)
			{
				// These are java.sql.Types codes. BIGINT is declared as INTEGER, LONGVARBINARY as
				// IMAGE, LONGVARCHAR as TEXT, FLOAT as REAL, DOUBLE as FLOAT, and DATE, TIME and
				// TIMESTAMP all as DATETIME.
				case -5:
					return "INTEGER";
				case -4:
					return "IMAGE";
				case -1:
					return "TEXT";
				case 6:
					return "REAL";
				case 8:
					return "FLOAT";
				case 91:
					return "DATETIME";
				case 92:
					return "DATETIME";
				case 93:
					return "DATETIME";

			}
			// Any other type falls back to its plain JDBC name.
			return getSqlTypeName(sqlType);
	}
	public static String
	getSqlTypeName(int sqlType)
	{
		switch (sqlType)
		{
			case Types.NULL:
				return "NULL";
			case Types.BIT:
				return "BIT";
			case Types.TINYINT:
				return "TINYINT";
			case Types.INTEGER:
				return "INTEGER";
			case Types.DECIMAL:
				return "DECIMAL";
			case Types.NUMERIC:
				return "NUMERIC";
			case Types.BIGINT:
				return "BIGINT";
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.REAL:
				return "REAL";
			case Types.FLOAT:
				return "FLOAT";
			case Types.DATE:
				return "DATE";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.TIME:
				return "TIME";
			case Types.LONGVARBINARY:
				return "LONGVARBINARY";
			case Types.VARBINARY:
				return "VARBINARY";
			case Types.BINARY:
				return "BINARY";
			case Types.LONGVARCHAR:
				return "LONGVARCHAR";
			case Types.CHAR:
				return "CHAR";
			case Types.VARCHAR:
				return "VARCHAR";
			case Types.DOUBLE:
				return "DOUBLE";
			case Types.OTHER:
				return "OTHER";
			default:
				// Unlisted codes still produce a string, for example 42 gives "UNKNOWN42", so
				// callers never get null.
				return "UNKNOWN" + sqlType;
		}
	}

	/**
	 Returns compile time major version number
	 @return compile time version
	 <p>
	 Always returns 2
	 	*/
	public static int getMajorVersion()
	{
		return 2;
	}

	public static String getVersionString()
	{
		return "24";
	}

	public static BigDecimal
	moneyBytesToBigDecimal(JSQLConnection line, byte[] data, int offset, int length)
	throws JSQLException
	{
		// Both forms are two's complement with four implied decimal places. The 8-byte form is two
		// little-endian 4-byte halves, high half first, and each half is reversed into big-endian
		// order. Example: 4-byte {0x10, 0x27, 0, 0} is 10000, that is 1.0000.
		byte[] mssqlb = new byte[length];

		switch (length)
		{
			case 4:
				mssqlb[0] = data[offset+3];
				mssqlb[1] = data[offset+2];
				mssqlb[2] = data[offset+1];
				mssqlb[3] = data[offset+0];
				break;
			case 8:
				mssqlb[0] = data[offset+3];
				mssqlb[1] = data[offset+2];
				mssqlb[2] = data[offset+1];
				mssqlb[3] = data[offset+0];
				mssqlb[4] = data[offset+7];
				mssqlb[5] = data[offset+6];
				mssqlb[6] = data[offset+5];
				mssqlb[7] = data[offset+4];
				break;
			default:
				{
					throw new JSQLException(line, "DataTypes::moneyBytesToBigDecimal Invalid data length:" + length, true);
				}
		}

        BigInteger bi = new BigInteger(mssqlb);
        return new BigDecimal(bi, 4);

	}
	public static boolean
	isCharacterType(int type)
	{
		// Date and time types count as character types here as well.
		switch (type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.DATE:
				return true;
		}
		return false;
	}

	static short
	bytesToShort(byte[] line, int offset)
	{
		// Little-endian. The cast keeps the high bit as the sign, so 0xFF 0xFF gives -1.
		return  (short) ((line[offset] & 0xFF)
			 | (line[offset + 1] & 0xFF) << 8);
	}

	static int
	bytesToInt(byte[] line, int offset)
	{
		// Little-endian signed 32-bit value.
		return (line[offset] & 0xFF)
			 | (line[offset + 1] & 0xFF) << 8
			 | (line[offset + 2] & 0xFF) << 16
			 | (line[offset + 3] & 0xFF) << 24;
	}



	public static Properties
	parseUrl(String url)
	{
		String field;
		// parse serverName
		Properties props = new Properties();
        String das = url;
		String prefix = "jdbc:JSQLConnect://";
	    boolean portDetected = false;
	    if (!das.startsWith(prefix))
	        return null;
	    das = das.substring(prefix.length());
	    try
        {
	    	StringTokenizer st;
	    	int count = 0;

            // Delimiters come back as tokens, so the stream alternates value, delimiter, value.
            st = new StringTokenizer(das, ":/&?", true);
            props.put("serverName",  st.nextToken());

            // The token after the server name is consumed whether or not it is a colon.
            if (st.nextToken().equals(":"))
            {
                String token = st.nextToken();
                props.put("portNumber", token);
                portDetected = true;
                token = st.nextToken(); // ignore the delimiter following the port
            }

            count = 0;
            while (st.hasMoreTokens())
            {
            	String pair = st.nextToken();
            	++count;
            	// Even positions are the delimiters between pairs; two adjacent delimiters shift
            	// this parity.
            	if (count%2 ==0)
            		continue;

                    // split pair string on "="
                StringTokenizer pairTokens = new StringTokenizer(pair, "=", true);
                field = pairTokens.nextToken();
                // A key with "=" but no value is dropped; a token with no "=" is taken as the
                // database name.
                if (pairTokens.hasMoreTokens())
                {
                    pairTokens.nextToken(); // skip over the '=' delimiter
                    if (pairTokens.hasMoreTokens())
                        props.put(field, pairTokens.nextToken());

                }
                else
                {
                    // hit database name right away
                    props.put("databaseName",  field);
                }
            }
        }
        catch (NoSuchElementException nsee)
        {
        }
        // Default port when none was given.
        if (!portDetected)
            props.put("portNumber", "1433");

		return props;
	}

}
