/*
 * Holds one statement parameter: its JDBC type, null and output flags, and a set of value fields
 * of which only the one matching nType is meant to be read. copy() gives a shallow duplicate, so
 * the string, BigDecimal, byte array, stream, reader and Calendar objects are shared with the
 * original. clear() resets type and direction and then calls setNull(), which drops the reference
 * values. length() estimates a per-type size, and toString()/dump() build debug text.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Calendar;

/*
*********************************************************************

	Description

		Parameter holds all of the details of a parameter.

*********************************************************************
*/

public final class Parameter implements Cloneable
	{
	/**
	 * Initial value of nType and registeredOutputType, and the value clear() restores to nType;
	 * length() falls to its default case for it and returns 0.
	 */
	public static final int PARAM_NOT_SET = 999;   // arbitrary value that should never appear in a
																									// jdbc types.

	public int		nType = PARAM_NOT_SET;		// JDBC type

	public boolean bOut;										// true if it's an output parameter.
	/**
	 * A new Parameter counts as null until a caller sets this false; setNull() sets it back to
	 * true.
	 */
	public boolean bNull=true;
	public int			registeredOutputType=PARAM_NOT_SET;			// Java.SQL.Types
	public int			nOutIndex;                          // index of this output parameter
	
	public String		strValue;
	public BigDecimal	bigDecimalValue;
	public int				nScale;

	public byte[]  	byteArrayValue;
	public Reader 	inputReaderReference = null;
	public InputStream inputStreamReference = null;
	public boolean	inputStreamIsAscii;
	public long	inputStreamLength;

	public int				intValue;
	public boolean			booleanValue;
	public long				longValue;
	public double			doubleValue;
	public float			floatValue;
	
	public long				timestampValue;
	public Calendar 		timestampCalendar;    // for date times
	public boolean wasPreparedLong;               // true if the parameter was previously prepared as a long type

	

	/**
	 * Assigns each listed field one by one. registeredOutputType is not among them, so the copy
	 * keeps PARAM_NOT_SET there. Filling the copy's byte array or reading its stream affects the
	 * original too.
	 */
	public Parameter copy()
		{
		Parameter p = new Parameter();
		p.nType = nType;
		p.bOut = bOut;
		p.bNull = bNull;
		p.nOutIndex = nOutIndex;
		p.wasPreparedLong = wasPreparedLong;

		p.strValue = strValue;
		p.bigDecimalValue = bigDecimalValue;
		p.nScale = nScale;
		p.byteArrayValue = byteArrayValue;
		p.inputStreamReference = inputStreamReference;
		p.inputReaderReference = inputReaderReference;
		p.inputStreamLength = inputStreamLength;
		p.inputStreamIsAscii = inputStreamIsAscii;
		p.intValue = intValue;
		p.booleanValue = booleanValue;
		p.longValue = longValue;
		p.doubleValue = doubleValue;
		p.floatValue = floatValue;
		p.timestampValue = timestampValue;
		p.timestampCalendar = timestampCalendar;
		return p;
		}




	/**
	 * Primitive value fields keep their old values here; length() still reports 0 because every
	 * case it handles checks bNull first.
	 */
	public void clear()
		{
		nType=PARAM_NOT_SET;
		bOut=false;
		setNull();
		}
	// set everything to null except nType and bOut.
	public void setNull()
		{
		strValue = null;
		bigDecimalValue = null;
		byteArrayValue = null;
		inputStreamReference = null;
		inputReaderReference = null;
		timestampCalendar = null;			
		bNull=true;
		}

	/*
	*********************************************************************

		Description

			Output useful dump string for debugging

	*********************************************************************
	*/
	@Override
	public String toString()
		{
		// Streams and readers print through their own toString, and only the string's length is
		// shown, never its text.
		String s = "type:"+nType+" wasPrepLong:"+wasPreparedLong+" isNull:"+bNull+" charReader:"+inputReaderReference+" binReader:"+inputStreamReference+
			" inOut:" + bOut;
			if (strValue != null)
				{
				s += " strLength:" + strValue.length();
				}

		return s;
		}

	/*
	*********************************************************************

		Description

			Find its size in bytes

	*********************************************************************
	*/
	public int length()
		{
		int len = 0;

		// Numbers are sized as the length of their decimal text, so intValue -42 gives "-42",
		// which is 3. DECIMAL uses precision plus scale, so 123.45 (precision 5, scale 2) gives 7.
		// The long inputStreamLength is narrowed to int by the compound +=.
		switch( nType )
			{
			case -96: case Types.CHAR: case Types.VARCHAR:
						if( !bNull && strValue != null )
						len += strValue.length();
						break;
			case Types.BIT: case Types.BOOLEAN:
						len += bNull ? 0 : 1;
						break;
			case Types.TINYINT:case Types.INTEGER:case Types.SMALLINT:
						len += bNull ? 0 : (""+intValue).length();
						break;
			case Types.BIGINT:len += bNull ? 0 : (""+longValue).length();
						break;
			case Types.LONGVARBINARY: case Types.LONGVARCHAR:
						len += bNull ? 0 : inputStreamLength;
						break;
			case Types.VARBINARY: case Types.BINARY:
						if( !bNull && byteArrayValue != null)
						len += byteArrayValue.length;
						break;
			case Types.DECIMAL:
						len += bNull || bigDecimalValue==null ? 0 : bigDecimalValue.precision() + bigDecimalValue.scale();
						break;
			case Types.FLOAT:	len += bNull ? 0 : (""+floatValue).length();
						break;
			case Types.DOUBLE:  len += bNull ? 0 : (""+doubleValue).length();
						break;
			case Types.DATE:case Types.TIME: case Types.TIMESTAMP:
						len += bNull ? 0 : (""+timestampValue).length();
						break;
			default : 
                        break;
			}
		return len;
		}
	/*
	*********************************************************************

		Description

			Output a debugging dump of all given parameters

	*********************************************************************
	*/
	public static String dump( Parameter[] params )
		{
		String str="";
		// A null array gives a fixed message, but a null element would throw at toString().
		if( params == null ) return "Null params";
		for( int i=0;i<params.length;i++)
			{
			str+="\nParam#"+i+"[";
			str += params[i].toString();
			str += "]";
			}
		return str;
		}
	}
