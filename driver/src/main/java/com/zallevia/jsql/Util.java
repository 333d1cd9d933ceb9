package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Utility class. 
 */
public final class Util{

    //this class read bits from stream exept those which in ignoredBitsIndexes array
    private static class BitsReader {
        
        /**
         * The unread window of the source array: offset is the next byte to load and len how many
         * bytes remain; offset advances and len shrinks as each byte is loaded.
         */
        private byte[] input;
        private int offset;
        private int len;
        /**
         * buf holds the current byte and bitsBuffered how many of its bits are still unread,
         * counted from the high end.
         */
        private int buf;
        private int bitsBuffered;
        
        BitsReader(byte[] input, int offset, int len) {
            this.input = input;
            this.offset = offset;
            this.len = len;
            buf = 0;
            bitsBuffered = 0;
        }
        
        /**
         * Returns bits most significant first. A new byte is loaded only when the previous one is
         * used up, and reading past len throws IllegalArgumentException, which bytesToHierarchyid
         * treats as end of data. Sign extension of the loaded byte does no harm because the shift
         * never exceeds 7 and only the lowest bit is kept.
         */
        boolean readBit() {
            if (bitsBuffered == 0) {
                if (len == 0) throw new IllegalArgumentException();
                buf = input[offset++];
                bitsBuffered = 8;
                len--;
            }
            return ((buf >> --bitsBuffered) & 1) == 1;
        }
        
        /**
         * Consumes count raw bits but keeps only count minus ignoredBitsIndexes.length of them,
         * packed most significant first; j is the position in the raw stream and k walks the skip
         * list, which must be ascending to match. Example: readBits(8, {2, 4}) reads eight bits,
         * drops the third and fifth, and returns the other six as a value from 0 to 63.
         */
        long readBits(int count, byte[] ignoredBitsIndexes) {
            long result = 0;
            int i = count - 1;
            if (ignoredBitsIndexes != null) i -= ignoredBitsIndexes.length;
            for (int k = 0, j = 0; i >= 0; ++j) {
                if (ignoredBitsIndexes != null && ignoredBitsIndexes.length > 0 && k < ignoredBitsIndexes.length && j == ignoredBitsIndexes[k]) {
                    ++k;
                    readBit();
                } else {
                    if (readBit()) {
                        result |= ((long)1) << i;
                    }
                    --i;
                }
            }
            return result;
        }
        
    }

	public static final String applicationName = "JSQLConnect";

	/**
	 * Set once by the static initializer when file.encoding is Cp1252; stays false if reading the
	 * property is refused with SecurityException.
	 */
	private static boolean isCp1252 = false; 
	
	/**
	 * Returns 2 byte value starting at offset.
	 *
	 * <p>
	 *
	 * Reads two bytes in the little endian order:
	 * <pre>
	 *  value = (data[nOffset+1] << 8) | data[nOffset]
	 * </pre>
	 *
	 * @param        data    Byte array.
	 * @param        nOffset An index of starting byte.
	 *
	 * @return 2 byte signed value.
	 */
	static public short readShort(byte[] data, int nOffset){
		// Masking each byte with 0xff stops sign extension, so after the cast to short the high
		// byte alone decides the sign.
		return (short)((data[nOffset]&0xff)|((data[nOffset+1]&0xff)<<8));
	}
	
	/**
	 * Same byte order as readShort but without the cast, so the result is unsigned, 0 to 65535;
	 * bytes 0xFE, 0xFF give 65534 here where readShort gives -2.
	 */
	static public int readUShortLE(byte[] data, int offset){
		return data[offset]&0xff | ((data[offset+1]&0xff)<<8);
	}
	
	/**
	 * Returns 4 byte value starting at offset.
	 *
	 * <p>
	 *
	 * Reads four bytes in the little endian order:
	 * <pre>
	 *  value = (data[nOffset+3] << 24) | (data[nOffset+2] << 16) | (data[nOffset+1] << 8) | data[nOffset]
	 * </pre>
	 *
	 * @param        data    Byte array.
	 * @param        nOffset An index of starting byte.
	 *
	 * @return  4 byte signed value.
	 */
	static public int readInt(byte[] data, int nOffset){
        int b1 = data[nOffset]&0xff;
        int b2 = (data[nOffset+1]&0xff) << 8;
        int b3 = (data[nOffset+2]&0xff) << 16;
        int b4=(data[nOffset+3]&0xff) << 24;
        return b4|b3|b2|b1;
	}
	
	/**
	 * Returns 8 byte value starting at offset.
	 *
	 * <p>
	 *
	 * Reads eight bytes in the little endian order.
	 *
	 * @param        data    Byte array.
	 * @param        nOffset An index of starting byte.
	 *
	 * @return  8 byte signed value.
	 */
	static public long readLong(byte[] data, int nOffset){
		// The 0xffL masks widen each byte to long first; with int arithmetic the shifts of 32 and
		// more would wrap around and corrupt the upper half.
		long b1 = (data[nOffset]&0xffL);
		long b2 = (data[nOffset + 1]&0xffL)<<8;
		long b3 = (data[nOffset + 2]&0xffL)<<16;
		long b4 = (data[nOffset + 3]&0xffL)<<24;
		long b5 = (data[nOffset + 4]&0xffL)<<32;
		long b6 = (data[nOffset + 5]&0xffL)<<40;
		long b7 = (data[nOffset + 6]&0xffL)<<48;
		long b8 = (data[nOffset + 7]&0xffL)<<56;
		return (b8|b7|b6|b5|b4|b3|b2|b1);
	}
	
	/**
	 * Parse JDBC connection URL.
	 *
	 * @param url JDBC URL string.
	 *
	 * @return Key-value properties with parsing result.
	 *
	 * @throws ParseException Thrown if URL is invalid.
	 */
	static public Properties parseUrl(String url) throws ParseException {
		// The prefix check is case-sensitive; everything after the prefix is fed to the state
		// machine below.
		if (!url.startsWith("jdbc:JSQLConnect://")) {
			throw new ParseException("Invalid URL prefix.", 0);
		}
		
		Properties properties = new Properties();
		String propertyName = "";
		String propertyValue = "";
		String value = "";
		// States: 0 start, 1 server name, 2 port, 3 instance name, 4 inside a braced value, 5
		// after a closing brace, 6 plain property value, 7 property name, 8 inside a bracketed
		// server name. The delimiters ';', '/' and '&' each end the current part and lead to state
		// 7.
		byte state = 0;
		char[] chars = url.substring("jdbc:JSQLConnect://".length()).toCharArray();

		// Example host\inst:1433;user=sa: state 1 collects host, the backslash stores it and moves
		// to 3, ':' stores inst and moves to 2, ';' stores 1433 and moves to 7, '=' moves to 6,
		// and the flush after the loop stores sa under the key ConnectionProperty resolves for
		// user.
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];

			switch (state) {
			case 0:
				if ((ch == ';') || (ch == '/') || (ch == '&')) {
					state = 7;
				} else if (ch == '[') {
					// A leading '[' lets the server name contain ':' and '\', because state 8
					// copies everything up to ']' and then hands the text, without brackets, to
					// state 1.
					state = 8;
				} else {
					value = value + ch;
					state = 1;
				}

				break;
			case 1:
				// A backslash ends the server name and starts an instance name, ':' starts the
				// port; a blank server name is not stored.
				if ((ch == ';') || (ch == '/') || (ch == '&') || (ch == ':') || (ch == '\\')) {
					value = value.trim();

					if (value.length() > 0) {
						properties.put(ConnectionProperty.SERVER_NAME.getName(), value);
					}

					value = "";

					if ((ch == ';') || (ch == '/') || (ch == '&')) {
						state = 7;
					} else if (ch == ':') {
						state = 2;
					} else {
						state = 3;
					}
					
				} else {
					value = value + ch;
				}

				break;
			case 2:
				if ((ch == ';') || (ch == '/') || (ch == '&')) {
					value = value.trim();
					// The port is kept as text and is stored even when empty, as for host:;.
					properties.put(ConnectionProperty.PORT_NUMBER.getName(), value);
					value = "";
					state = 7;
				} else {
					value = value + ch;
				}

				break;
			case 3:
				if ((ch == ';') || (ch == '/') || (ch == '&') || (ch == ':')) {
					value = value.trim();
					properties.put(ConnectionProperty.INSTANCE_NAME.getName(), value);
					value = "";

					if ((ch == ';') || (ch == '/') || (ch == '&')) {
						state = 7;
					} else {
						state = 2;
					}
				} else {
					value = value + ch;
				}

				break;
			case 4:
				if (ch == '}') {
					// Braced values are stored exactly as typed, untrimmed, and may contain
					// delimiters; names for which ConnectionProperty.getValue returns null are
					// dropped.
					ConnectionProperty property = ConnectionProperty.getValue(propertyName);

					if (property != null) {
						properties.put(property.getName(), propertyValue);
					}

					propertyName = "";
					propertyValue = "";
					state = 5;
				} else {
					propertyValue = propertyValue + ch;
				}

				break;
			case 5:
				// After a closing brace only spaces may appear before the next delimiter; anything
				// else throws with that index.
				if ((ch == ';') || (ch == '/') || (ch == '&')) {
					state = 7;
				} else if (ch != ' ') {
					throw new ParseException("Can not parse URL.", i);
				}

				break;
			case 6:
				if ((ch == ';') || (ch == '/') || (ch == '&')) {
					propertyValue = propertyValue.trim();


					ConnectionProperty property = ConnectionProperty.getValue(propertyName);

					if (property != null) {
						properties.put(property.getName(), propertyValue);
					}

					propertyName = "";
					propertyValue = "";
					state = 7;
				} else if (ch == '{') {
					// A brace is allowed only as the first non-blank character of a value, so
					// user= {x} is accepted but user=a{x} throws.
					state = 4;
					propertyValue = propertyValue.trim();

					if (propertyValue.length() > 0) {
						throw new ParseException("Can not parse URL.", i);
					}
				} else {
					propertyValue = propertyValue + ch;
				}

				break;
			case 7:
				// A blank name before '=' is rejected, empty segments such as ';;' are skipped,
				// and a name ended by a delimiter without '=' throws.
				if (ch == '=') {
					propertyName = propertyName.trim();

					if (propertyName.length() <= 0) {
						throw new ParseException("Invalid property name.", i);
					}

					state = 6;
				} else if ((ch == ';') || (ch == '/') || (ch == '&')) {
					propertyName = propertyName.trim();

					if (propertyName.length() > 0) {
						throw new ParseException("Invalid property name.", i);
					}
				} else {
					propertyName = propertyName + ch;
				}

				break;
			case 8:
				if (ch == ']') {
					state = 1;
				} else {
					value = value + ch;
				}

				break;
			default:
				// Not reached: every state assigned above has a case.
				assert false : "parseURL: Invalid state " + state;
			}
		}

		// Flushes the part still open when input ended. States 4 and 8 mean an unclosed brace or
		// bracket and fall to the default error; state 7 with text pending means a name that never
		// got a value.
		switch (state) {
		case 0:
			break;
		case 1:
			value = value.trim();

			if (value.length() > 0) {
				properties.put(ConnectionProperty.SERVER_NAME.getName(), value);
			}
			break;
		case 2:
			value = value.trim();
			properties.put(ConnectionProperty.PORT_NUMBER.getName(), value);
			break;
		case 3:
			value = value.trim();
			properties.put(ConnectionProperty.INSTANCE_NAME.getName(), value);
			break;
		case 5:
			break;
		case 6:
			propertyValue = propertyValue.trim();

			ConnectionProperty property = ConnectionProperty.getValue(propertyName);
			if (property != null) {
				properties.put(property.getName(), propertyValue);
			}
			break;
		case 7:
			propertyName = propertyName.trim();

			if (propertyName.length() > 0) {
				throw new ParseException("Invalid property value.", chars.length);
			}
			break;
		default:
			throw new ParseException("Can not parse URL.", chars.length);
		}

		return (properties);
	}

	/**
	 * Hexadecimal digits.
	 */
	private static char[] hexCode = null;
	static {
		// Uppercase digits, so every hex helper here writes A-F in capitals.
		hexCode = "0123456789ABCDEF".toCharArray();
		try {
			String sEnc = System.getProperty("file.encoding");
			// The comparison ignores surrounding whitespace but is case-sensitive.
			if (sEnc.trim().equals("Cp1252")) isCp1252 = true;
		} catch(SecurityException se) {
		}
	}

	/**
	 * Get string GUID representation from byte array.
	 *
	 * <p>
	 *
	 */
	static public String bytesToGUID(byte[] data) {
		// Reads 16 bytes from index 0 into the 8-4-4-4-12 text form. The first three groups have
		// their bytes reversed, as little-endian fields, and the last two keep stored order; data
		// starting 01 02 03 04 gives a first group of 04030201.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 4; i++) {
			sb.append(hexCode[data[3-i] >> 4 & 0xf]);
			sb.append(hexCode[data[3-i] & 0xf]);
		}
		sb.append("-");
		for (int i = 0; i < 2; i++) {
			sb.append(hexCode[data[5-i] >> 4 & 0xf]);
			sb.append(hexCode[data[5-i] & 0xf]);
		}
		sb.append("-");
		for (int i = 0; i < 2; i++) {
			sb.append(hexCode[data[7-i] >> 4 & 0xf]);
			sb.append(hexCode[data[7-i] & 0xf]);
		}
		sb.append("-");
		for (int i = 0; i < 2; i++) {
			sb.append(hexCode[data[8+i] >> 4 & 0xf]);
			sb.append(hexCode[data[8+i] & 0xf]);
		}
		sb.append("-");
		for (int i = 0; i < 6; i++) {
			sb.append(hexCode[data[10+i] >> 4 & 0xf]);
			sb.append(hexCode[data[10+i] & 0xf]);
		}
		
		return new String(sb);
	}
	
	/**
	 * Get hexadecimal string representation from byte array.
	 *
	 * <p>
	 *
	 */
	static public String printHexBinary(byte[] data) {
        // Two uppercase digits per byte; masking after the shift undoes sign extension, so
        // (byte)0xAB gives AB instead of a negative index.
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
	}	

    /**
     * Appends to the caller's builder instead of returning a string; offset plus length must stay
     * within data.
     */
    static void printHexBinary(byte[] data, int offset, int length, StringBuilder r) {
        for (int i = offset; i < offset + length; i++) {
            byte b = data[i];
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b) & 0xF]);
        }
    }

    /**
     * Standard Base64 with '=' padding; 5 input bytes give 8 chars.
     */
    public static String encodeBase64(byte[] input) {
        return java.util.Base64.getEncoder().encodeToString(input);
    }
	
	/**
	 * Generates not supported by SQL Server exception.
	 *
	 */
	static public JSQLException notSupportedBySQLServer(String s) throws JSQLException {
		// Builds the error with SQLState 0A000, the standard class for an unsupported feature, and
		// the given text followed by " not supported by MS SQL Server".
		JSQLException.makeFromDriverError (null
										, null
										, s + " not supported by MS SQL Server"
										, "0A000"
										, false
										);
		return null;
	}

	/**
	 * Quotes database names consisting only of digits 0-9.
	 *
	 */
	static public String dbName(String s) {
		if (s == null) return null;
		int len = s.length();
		if (len == 0) return s;
		boolean bNum = true;
		// Stops at the first non-digit; only names made entirely of 0-9 get wrapped in double
		// quotes, so 123 is quoted while 12a and the empty string come back unchanged.
		for (int i = 0; i < len; ++i) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') continue;
			bNum = false;
			break;
		}
		if (!bNum) return s;
		return "\""+s+"\"";		
	}
	
    /**
     * Identifies returned BIGINT types.
     * @param type  data type code.
     * @param dispSize  display size.
     * @return boolean indicating if "type" is BIGINT or not.
     */
    static public boolean isBigInt(int type, int dispSize) {
        // True only for the exact pair of type 38 and display size 8.
        return ((type == 38) && (dispSize == 8));
    }	
	
    public static void println(String msg){
        System.out.println(msg);
    }
    
    public static void print(String msg){
        System.out.print(msg);
    }
    
    public static void log(String message){
    	// Produces lines like [timestamp Thread: main] message, with the timestamp from
    	// formatDate.
    	println(String.format("[%s Thread: %s] %s",formatDate(new Date()), Thread.currentThread().getName(), message));
    }
    
    public static boolean getCp1252() {
    	return isCp1252;
    }
    private final static DateFormat SERIALIZATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * SimpleDateFormat keeps mutable state, so the single shared instance may be used only under
     * this lock.
     */
    public static synchronized String formatDate(Date date){
        return SERIALIZATION_DATE_FORMAT.format(date);    
    }
    
    /**
     * Parse string which represent a hex value. 
     * @param hexAsStr A string representation of hex value must be started from 0x.
     * 
     * @return byte array
     * 
     * @throws IllegalArgumentException if string is in unsupported format.
     */
    static public byte[] parseHex(String hexAsStr) {
        // The prefix check ignores case, so 0X1f is accepted; 0x alone gives an empty array.
        if (hexAsStr == null || !hexAsStr.toLowerCase().startsWith("0x")) throw new IllegalArgumentException("Invalid format of hex value. It must start with 0x");
        String hex = hexAsStr.substring(2).toLowerCase();
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Invalid format of hex value.");
        byte [] result = new byte[hex.length()/2];
        for(int i = 0; i < hex.length(); i += 2){
            // Character.digit returns -1 for non-hex characters, which the next check turns into
            // an exception. Example: 0x1F gives hi 1 and lo 15, so one byte 0x1F.
            int hi = Character.digit(hex.charAt(i), 16), lo = Character.digit(hex.charAt(i+1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid format of hex value.");
            result[i/2] = (byte)((hi << 4) + lo);
        }
        return result;
    }
    
    /**
     * Parse a byte array to long value.
     * @param buf byte array
     * 
     * @return long value.
     */
    static public long bytesToLong (byte[] buf) {
        long result = 0;
        // Treats the array as big-endian and keeps only its last eight bytes: byte i from the end
        // is shifted left by 8*i. Shorter arrays are zero-extended, so {0x01, 0x02} gives 258, and
        // an empty array gives 0.
        int count = Math.min(8, buf.length);
        for (int i = 0; i < count; i++) {
            result |= (0L+(0xFF & buf[buf.length-1-i])) << (8 * i);
        }
        return result;
    }
    
    /**
     * Parse a byte array to BigDecimal value.
     * @param buf byte array
     * 
     * @return BigDecimal value.
     */
    static public BigDecimal bytesToBigDecimal(byte[] buf) {
        // Layout: byte 0 precision, byte 1 scale, byte 2 unused here, byte 3 sign where nonzero
        // means positive, bytes 4 onward the magnitude in little-endian order; at least one
        // magnitude byte is required.
        if (buf.length <= 4) {
            throw new IllegalArgumentException("Error converting data type varbinary to numeric.");
        }
        int precision = 0xFF & buf[0];
        
        if (precision > 38) {
            throw new IllegalArgumentException("Arithmetic overflow error converting varbinary to data type numeric.");
        }
        int scale = 0xFF & buf[1];
        
        if (scale > precision) {
            throw new IllegalArgumentException("Error converting data type varbinary to numeric.");
        }
        int sign = buf[3]!=0 ? 1 : -1;
        
        // BigInteger expects a big-endian magnitude, so the bytes are reversed. Example: {5, 2, 0,
        // 1, 0x39, 0x30} gives magnitude 0x3039, which is 12345, and with scale 2 the result is
        // 123.45.
        byte [] magnitude = new byte[buf.length-4];
        for (int i = 0; i < magnitude.length; i++) {
            magnitude[i] = buf[buf.length-1-i];
        }
        BigInteger bi = new BigInteger(sign, magnitude);
        
        return new BigDecimal(bi, scale);
    }
    
    /**
     * Remove square brackets if they exist.
     */
    static public String removeSquareBrackets(String s){
        // Strings of two characters or fewer come back as they are, so [] stays []; [dbo] becomes
        // dbo, and only one outer pair is removed.
        if (s == null || s.length() <= 2) return s;
        if (s.charAt(0) != '[' || s.charAt(s.length()-1) != ']') return s;
        return s.substring(1, s.length()-1);
    }
    
    static Attributes getManifestAttributes() throws IOException{
        
        // The class resource URL starts with jar only when the class is loaded from a jar; then
        // the text up to and including '!' names the archive and the manifest path is appended.
        // Otherwise null is returned.
        String classPath = Util.class.getResource(Util.class.getSimpleName()+".class").toString();
        if (!classPath.startsWith("jar")) return null;
        
        URL manifestURL = new URL(classPath.substring(0, classPath.lastIndexOf("!")+1)+"/META-INF/MANIFEST.MF");
        try (InputStream in = manifestURL.openStream()) {
            return (new Manifest(in)).getMainAttributes();
        }
    }
    
    static String getImplementationVersion(){
        try{
            Attributes attributes = getManifestAttributes();
            // Falls back to 1.0.0 when the class is not in a jar or the manifest cannot be read;
            // if the manifest lacks the attribute, getValue's null is returned.
            return attributes!=null ? attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION) : "1.0.0";
        } catch (IOException e){
            return "1.0.0";
        } 
    }
   	/* -- Convert data type HIERARCHYID to string value -- */
	static String bytesToHierarchyid(byte[] data, int nOffset, int len) {
		// Checks only the end of the range; bits are then read from nOffset up to nOffset + len.
		if ((nOffset + len) > data.length) {
            throw new IllegalArgumentException("Invalid format of hierarchyid value.");
		}
		

		StringBuilder sbName = new StringBuilder("/");
		BitsReader bitsReader = new BitsReader(data, nOffset, len);
		long value = 0;
		boolean isFakeLevel = false;

		// Decoding stops either at an end pattern, which breaks the loop, or when the reader runs
		// out of bytes and its IllegalArgumentException is caught; in that case a level still
		// being decoded is dropped and the text built so far is returned.
		try {
			// Each level is a bit-prefix selecting the value range, the value bits,
			// and a trailing bit that is 0 for a fake level.
			while (true) {
				// Example with one byte 0x8C, bits 10001100: prefix 100 picks readBits(2), which
				// reads 01, and adding 4 gives 5; the next bit is 1, so 5/ is appended; the last
				// two zero bits and the missing third end the data, and /5/ is returned.
				if (!bitsReader.readBit()) {
					if (!bitsReader.readBit()) {
						if (!bitsReader.readBit()) {
							if (!bitsReader.readBit()) {
								// Four zero bits end the path; the patterns 000111 and 00110 also
								// end it at the breaks below.
								break;
							}
							if (!bitsReader.readBit()) {
								if (!bitsReader.readBit()) {
									value = bitsReader.readBits(53, new byte[]
											{14, 36, 43, 47, 49});
									value -= 281479271682120L;
								} else {
									value = bitsReader.readBits(36, new byte[]
											{19, 26, 30, 32});
									value -= 4294971464L;
								}
							} else {
								if (bitsReader.readBit()) {
									break;
								}
								value = bitsReader.readBits(15, new byte[]
										{5, 9, 11});
								value -= 4168;
							}
						} else if (!bitsReader.readBit()) {
							value = bitsReader.readBits(8, new byte[]
									{2, 4});
							value -= 72;
						} else {
							if (!bitsReader.readBit()) {
								break;
							}
							value = bitsReader.readBits(3, null);
							value -= 8;
						}
					} else {
						value = bitsReader.readBits(2, null);
					}
				} else if (!bitsReader.readBit()) {
					if (!bitsReader.readBit()) {
						value = bitsReader.readBits(2, null);
						value += 4;
					} else {
						value = bitsReader.readBits(3, null);
						value += 8;
					}
				} else if (!bitsReader.readBit()) {
					value = bitsReader.readBits(8, new byte[]
							{2, 4});
					value += 16;
				} else if (!bitsReader.readBit()) {
					value = bitsReader.readBits(13, new byte[]
							{3, 7, 9});
					value += 80;
				} else if (!bitsReader.readBit()) {
					value = bitsReader.readBits(15, new byte[]
							{5, 9, 11});
					value += 1104;
				} else if (!bitsReader.readBit()) {
					value = bitsReader.readBits(36, new byte[]
							{19, 26, 30, 32});
					value += 1104 + 4096;
				} else {
					value = bitsReader.readBits(53, new byte[]
							{14, 36, 43, 47, 49});
					value += 1104 + 4096 + 4294967296L;
				}

				// On a fake level the value is reduced by one and followed by '.' rather than '/',
				// so the next level continues the same segment, giving text such as /1.1/.
				isFakeLevel = !bitsReader.readBit();
				if (isFakeLevel) {
					value -= 1;
				}

				sbName.append(value);
				if (isFakeLevel) {
					sbName.append(".");
				} else {
					sbName.append("/");
				}
			}
		} catch (IllegalArgumentException e) {}

		return sbName.toString();
	}

}
