/*
 * Holds one SQL statement parameter as a tagged value: nType is a java.sql.Types code, or
 * PARAM_NOT_SET, that selects which value field is meaningful, and bNull says whether any value is
 * present. Callers fill the public fields directly. The to* methods then read the field that nType
 * selects and convert it, throwing IllegalStateException for types they do not handle. Stream and
 * reader values are consumed when read, so a stream-backed conversion yields the data once per
 * stream. copy, clear and setNull let instances be duplicated for cached prepared statements or
 * reset for reuse.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Types;

public final class Parameter implements Cloneable {

    /**
     * Sentinel for nType and registeredOutputType meaning no type has been assigned; length()
     * returns 0 for it and every to* conversion throws IllegalStateException.
     */
    public static final int PARAM_NOT_SET = 999;

    /**
     * Decides which value field below is read; assigning a new type clears nothing, so values
     * stored under an earlier type stay in their fields.
     */
    public int nType = PARAM_NOT_SET;
    public boolean bOut = false;
    /**
     * True until a value is stored; length() reports 0 while it is set, but the to* conversions do
     * not consult it and read the value fields as they are.
     */
    public boolean bNull = true;
    public int registeredOutputType = PARAM_NOT_SET;
    // Output parameter index
    public int nOutIndex = 0;

    // Character string value
    public String strValue;

    // BigDecimal
    public BigDecimal bigDecimalValue;
    // BigDecimal scale;
    public int nScale = 0;

    // Binary or varbinary value
    public byte[] byteArrayValue;

    // Long Char/text/varchar
    public Reader inputReaderReference;

    // Input stream (long binary)
    public InputStream inputStreamReference;
    
    // If stream read as ascii
    public boolean inputStreamIsAscii;

    // Types that fit in a primitive variable
    public int intValue;
    public boolean booleanValue;
    public long longValue;
    public double doubleValue;
    public float floatValue;
    public DateAndTime dateAndTimeValue;

    /**
     * Stream length.
     */
    private long inputStreamLength;
    
    /**
     * Builds a debug listing with one "Param#i[...]" entry per element from its toString; each
     * entry is preceded by a newline, so the result starts with one, and an empty array gives an
     * empty string.
     */
    public static String dump(Parameter[] params) {
		StringBuffer str = new StringBuffer("");	
		if (params == null)
			return "Null params";
		for (int i=0;i<params.length;i++)
			str.append("\nParam#").append(i).append("[")
				.append(params[i].toString())
			.append("]");
		return str.toString();
	}
    
    public String toString() {
    	// Reports only the length of strValue, not its content, and the stream and reader by their
    	// own toString.
    	String s = "type:"+this.nType+" isNull:"+bNull+" charReader:"+inputReaderReference
    			+" binReader:"+inputStreamReference+" inOut:"+bOut;
    	if (strValue != null)
    		s += " strLength:"+strValue.length();
    	return s;
    } 

    public long getInputStreamLength() {
        return this.inputStreamLength;
    }

    /**
     * A negative length is accepted only when unknownLength is true, for example -1 for a stream
     * of unknown size; otherwise the stored length is left unchanged.
     */
    public void setInputStreamLength(long inputStreamLength, boolean unknownLength) throws JSQLException {
        if (inputStreamLength < 0 && !unknownLength) {
            JSQLException
                    .makeFromDriverError("Invalid length " + inputStreamLength);
        } else {
            this.inputStreamLength = inputStreamLength;
        }
    }

    /**
     * Field-by-field copy used when a prepared statement handle keeps its own parameter array;
     * byteArrayValue, the stream, the reader and dateAndTimeValue are shared with the source, so
     * consuming a stream through one instance consumes it for the other.
     */
    public Parameter copy() {
        Parameter p = new Parameter();
        p.nType = this.nType;
        p.bOut = this.bOut;
        p.bNull = this.bNull;
        p.nOutIndex = this.nOutIndex;
        p.strValue = this.strValue;
        p.bigDecimalValue = this.bigDecimalValue;
        p.nScale = this.nScale;
        p.byteArrayValue = this.byteArrayValue;
        p.inputStreamReference = this.inputStreamReference;
        p.inputReaderReference = this.inputReaderReference;
        p.inputStreamLength = this.inputStreamLength;
        p.inputStreamIsAscii = this.inputStreamIsAscii;
        p.intValue = this.intValue;
        p.booleanValue = this.booleanValue;
        p.longValue = this.longValue;
        p.doubleValue = this.doubleValue;
        p.floatValue = this.floatValue;
        p.dateAndTimeValue = this.dateAndTimeValue;
        return p;
    }

    /**
     * Returns type, direction and value to the initial unset state; nOutIndex and
     * registeredOutputType keep their current values.
     */
    public void clear() {
        this.nType = PARAM_NOT_SET;
        this.bOut = false;
        setNull();
    }

    /**
     * Drops every reference-typed value and marks the parameter null; primitive fields such as
     * intValue keep their old contents, and only bNull signals that they no longer count.
     */
    public void setNull() {
        this.strValue = null;
        this.bigDecimalValue = null;
        this.byteArrayValue = null;
        this.inputStreamReference = null;
        this.inputReaderReference = null;
        this.dateAndTimeValue = null;
        this.bNull = true;
    }

    /**
     * Approximate size of the value for its type: digit count of the printed number, byte or
     * character count for binary and character values, the recorded stream length for long types,
     * and 0 when bNull is set or no case matches. For example INTEGER -42 gives 3 ("-42"), and
     * DECIMAL 12.345 gives precision 5 plus scale 3 = 8.
     */
    public int length() {
        int len = 0;
        switch (nType) {
        // Numeric
        case Types.BIT:
        case Types.BOOLEAN:
            len += bNull ? 0 : 1;
            break;
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            len += bNull ? 0 : String.valueOf(intValue).length();
            break;
        case Types.BIGINT:
            len += bNull ? 0 : String.valueOf(longValue).length();
            break;
        case Types.DECIMAL:
            if (!bNull && bigDecimalValue != null)
                len += bigDecimalValue.precision() + bigDecimalValue.scale();
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            len += bNull ? 0 : String.valueOf(doubleValue).length();
            break;
        case Types.REAL:
            len += bNull ? 0 : String.valueOf(floatValue).length();
            break;
        // Binary types
        case Types.BINARY:
        case Types.VARBINARY:
        	if (!bNull && byteArrayValue != null)
                len += byteArrayValue.length;
            break;
        // Character types
        case -96:
        case Types.CHAR:
        case Types.VARCHAR:
            if (!bNull && strValue != null)
            	len += strValue.length();
            break;
        // Stream types
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
            // Uses the length recorded by setInputStreamLength instead of reading the stream; the
            // compound assignment casts the long sum back to int.
            len += bNull ? 0 : inputStreamLength;
            break;
        // Datetime..
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            // Counts the digits of getTimeInMillis(), so a value of 1000000000000 gives 13.
            len += bNull ? 0 : String.valueOf(dateAndTimeValue.getTimeInMillis()).length();
        }
        return len;
    }

    /**
     * Narrowing follows Java casts: REAL and DOUBLE truncate toward zero (2.9 becomes 2), DECIMAL
     * uses BigDecimal.longValue, and CHAR must hold a plain integer or Long.parseLong throws
     * NumberFormatException.
     */
    public long toLong() {
        switch (nType) {
        case Types.BIGINT:
            return longValue;
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return intValue;
        case Types.BIT:
            return booleanValue ? 1L : 0L;
        case Types.BINARY: {
            return Util.bytesToLong(byteArrayValue);
        }
        case Types.CHAR:
            return Long.parseLong(strValue);
        case Types.DECIMAL:
            return bigDecimalValue.longValue();
        case Types.REAL:
            return (long)floatValue;
        case Types.FLOAT:
        case Types.DOUBLE:
            return (long)doubleValue;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for Long value", nType));
        }
    }

    /**
     * Only BIGINT is range-checked: 3000000000 exceeds Integer.MAX_VALUE and raises
     * ArithmeticException, whereas BINARY, DECIMAL, REAL and DOUBLE are narrowed by casts or
     * intValue without a check. Unlike toLong, NCHAR is accepted here.
     */
    public int toInteger() {
        switch (nType) {
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return intValue;
        case Types.BIGINT:
            if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
                throw new ArithmeticException(
                        "Arithmetic overflow error converting expression to data type int.");
            }
            return (int)longValue;
        case Types.BIT:
            return booleanValue ? 1 : 0;
        case Types.BINARY:
            return (int)Util.bytesToLong(byteArrayValue);
        case Types.CHAR:
        case Types.NCHAR:
            return Integer.parseInt(strValue);
        case Types.DECIMAL:
            return bigDecimalValue.intValue();
        case Types.REAL:
            return (int)floatValue;
        case Types.FLOAT:
        case Types.DOUBLE:
            return (int)doubleValue;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for Int value", nType));
        }
    }

    /**
     * Any nonzero number counts as true; CHAR must parse as a long, so "1" is true but "true"
     * throws NumberFormatException.
     */
    public boolean toBoolean() {
        switch (nType) {
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return intValue != 0;
        case Types.BIGINT:
            return longValue != 0L;
        case Types.BIT:
            return booleanValue;
        case Types.BINARY:
            // Only the last byte is tested, so {1, 0} is false and {0, 1} is true; a null or empty
            // array is false.
            return (byteArrayValue != null && byteArrayValue.length > 0) &&
                    byteArrayValue[byteArrayValue.length-1] != 0;
        case Types.CHAR:
            return Long.parseLong(strValue) != 0L;
        case Types.DECIMAL:
            // compareTo ignores scale, so 0.00 counts as zero where equals against 0 would not.
            return bigDecimalValue.compareTo(new BigDecimal(0)) != 0;
        case Types.REAL:
            return floatValue != 0f;
        case Types.FLOAT:
        case Types.DOUBLE:
            return doubleValue != 0f;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for Int value", nType));
        }
    }

    public BigDecimal toBigDecimal() {
        switch (nType) {
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return new BigDecimal(intValue);
        case Types.BIGINT:
            return new BigDecimal(longValue);
        case Types.BIT:
            return booleanValue ? new BigDecimal(1) : new BigDecimal(0);
        case Types.BINARY:
            return Util.bytesToBigDecimal(byteArrayValue);
        case Types.CHAR:
            return new BigDecimal(strValue);
        case Types.DECIMAL:
            // Returns the stored instance itself rather than a new BigDecimal.
            return bigDecimalValue;
        case Types.REAL:
            // Going through the decimal string turns 0.1f into 0.1 instead of the long binary
            // expansion that the float's exact value would give.
            return new BigDecimal(Float.toString(floatValue));
        case Types.FLOAT:
        case Types.DOUBLE:
            return new BigDecimal(Double.toString(doubleValue));
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for BigDecimal value", nType));
        }
    }

    /**
     * For BINARY the bytes hold the amount scaled by 10000: a decoded long of 123456 becomes
     * 12.3456, and division by 10000 always terminates, so divide has an exact result. Other types
     * go through toBigDecimal without scaling.
     */
    public BigDecimal toMoney() {
        // 64-bit signed integer. This supports decimal money units between -922,337,203,685,477.5808
        // and +922,337,203,685,477.5807, with accuracy to one ten-thousandth of a monetary unit.
        if (nType == Types.BINARY) {
            return new BigDecimal(Util.bytesToLong(byteArrayValue)).divide(new BigDecimal("10000"));
        }
        return toBigDecimal();
    }

    public BigDecimal toSmallMoney() {
        // 32-bit signed integer
        if (nType == Types.BINARY) {
            // The decoded long is cast to int first, keeping only its low 32 bits, before the same
            // division by 10000.
            return new BigDecimal((int)Util.bytesToLong(byteArrayValue)).divide(new BigDecimal("10000"));
        }
        return toBigDecimal();
    }

    /**
     * Unlike the other numeric conversions, BINARY is not handled here and throws
     * IllegalStateException.
     */
    public double toDouble() {
        switch (nType) {
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return intValue;
        case Types.BIGINT:
            return longValue;
        case Types.BIT:
            return booleanValue ? 1.0 : 0.0;
        case Types.CHAR:
            return Double.parseDouble(strValue);
        case Types.DECIMAL:
            return bigDecimalValue.doubleValue();
        case Types.REAL:
            return floatValue;
        case Types.FLOAT:
        case Types.DOUBLE:
            return doubleValue;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for BigDecimal value", nType));
        }
    }

    public float toFloat() {
        return (float)toDouble();
    }

    public byte[] toStringBytes(Charset charset) throws IOException {
        switch (nType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return strValue.getBytes(charset);
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.LONGNVARCHAR:
        case Types.NCLOB:
            if (inputReaderReference != null) {
                // only the first 8000 characters are read
                CharBuffer charBuffer = CharBuffer.allocate(8000);
                // One read call fills at most 8000 characters and may supply fewer; the reader is
                // advanced, so a later call continues from where this one stopped.
                inputReaderReference.read(charBuffer);
                // flip limits the buffer to the characters just read, so encode sees only those.
                charBuffer.flip();
                // the backing array may be longer than the encoded data
                ByteBuffer encoded = charset.encode(charBuffer);
                byte[] bytes = new byte[encoded.remaining()];
                encoded.get(bytes);
                return bytes;
            } else {
                throw new IllegalArgumentException
                        (String.format("The parameter of type %d has neither inputReaderReference set.", nType));
            }
        case Types.BINARY:
        case Types.VARBINARY:
            // Returns the stored array itself, so changes made by the caller show up in this
            // parameter.
            return byteArrayValue;
        case Types.BLOB:
        case Types.LONGVARBINARY:
            return streamToByteArray();
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for String value", nType));
        }
    }

    public byte[] toByteArray() throws IOException {
        switch (nType) {
        case Types.BINARY:
        case Types.VARBINARY:
            return byteArrayValue;
        case Types.BLOB:
        case Types.LONGVARBINARY:
            return streamToByteArray();
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for String value", nType));
        }
    }

    /**
     * BINARY types get a fresh stream over the array on each call, while stream types return the
     * stored stream, positioned wherever earlier reads left it.
     */
    public InputStream toInputStream() {
        switch (nType) {
        case Types.BINARY:
        case Types.VARBINARY:
            return new ByteArrayInputStream(byteArrayValue);
        case Types.BLOB:
        case Types.LONGVARBINARY:
            return inputStreamReference;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for InputStream value", nType));
        }
    }

    /**
     * CHAR types yield a new StringReader per call; long types hand back the one shared reader.
     */
    public Reader toReader() {
        switch (nType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return new StringReader(strValue);
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.LONGNVARCHAR:
        case Types.NCLOB:
            return inputReaderReference;
        default:
            throw new IllegalStateException(String.format("Unexpected parameter type %s for Reader value", nType));
        }
    }

    /**
     * Reads in 16384-byte chunks until end of stream and leaves the stream open; because
     * inputStreamReference is consumed, a second call on the same stream returns an empty array.
     */
    private byte[] streamToByteArray() throws IOException {
        if (inputStreamReference != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = inputStreamReference.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } else {
            throw new IllegalArgumentException
                    (String.format("The parameter of type %d has neither inputStreamReference set.", nType));
        }
    }
}
