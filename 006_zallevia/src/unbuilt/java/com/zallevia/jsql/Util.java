package com.zallevia.jsql;

import com.zallevia.manifest.JSQLManifest;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.text.ParseException;
import java.util.Properties;

/** this static class contains functions common to classes. */
public final class Util {

    /**
     * Same text as the product name inside the URL prefix that parseUrl checks, though parseUrl
     * spells that prefix out as its own literal.
     */
    static final String applicationName = "JSQLConnect";

    //this class read bits from stream exept those which in ignoredBitsIndexes array
    private static class BitsReader {
        
        /**
         * Cursor over the input: offset is the next byte to load and len is how many bytes are
         * still unread.
         */
        private byte[] input;
        private int offset;
        private int len;
        /**
         * buf holds the current byte and bitsBuffered how many of its bits are still unread; zero
         * makes the next readBit load a new byte.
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
         * Returns the next bit, taking the most significant bit of each byte first. When the
         * buffer is empty and no bytes remain, it throws IllegalArgumentException, which
         * bytesToHierarchyid treats as the end of the data. A negative byte is sign-extended into
         * buf, but only bits 7 down to 0 are ever shifted down and masked, so 0x80 yields 1 and
         * then seven 0s.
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
         * Reads count bits but builds the result only from positions not listed in
         * ignoredBitsIndexes, so the value has count minus that many bits, with the first kept bit
         * as the most significant. Positions are counted from 0 over all bits read, and the list
         * has to be ascending because k only moves forward. Example: readBits(8, {2,4}) reads 8
         * bits, drops the 3rd and 5th, and packs the other 6 into bits 5 down to 0.
         */
        long readBits(int count, byte[] ignoredBitsIndexes) {
            long result = 0;
            int i = count - 1;
            if (ignoredBitsIndexes != null) i -= ignoredBitsIndexes.length;
            for (int k = 0, j = 0; i >= 0; ++j) {
                // A listed position is read and discarded without moving i, so it takes no place
                // in the result.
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

    /**
     * Uppercase hex digits indexed by a 4-bit nibble, shared by bytesToGUID and printHexBinary.
     */
    private static char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * Bounds of long as BigDecimal, used by numberToUserType to reject a BigDecimal before
     * longValue would keep only its low 64 bits.
     */
    private static final BigDecimal MIN_VALUE_LONG_BD = new BigDecimal(Long.MIN_VALUE);
    private static final BigDecimal MAX_VALUE_LONG_BD = new BigDecimal(Long.MAX_VALUE);

    /**
     * Standard Base64 with '=' padding. (length + 2) / 3 * 4 rounds up to whole 4-char groups, so
     * 4 bytes give 8 chars: 6 of data and 2 of padding.
     */
    public static String encodeBase64(byte[] input) {
        final char[] buf = new char[(input.length + 2) / 3 * 4];
        Util.encodeBase64(input, 0, input.length, buf, 0);
        return new String(buf);
    }

    /**
     * Little-endian: the byte at offset is the low byte. Masking with 0xFF stops a negative byte
     * from sign-extending over the high byte, so {0x34, 0x12} gives 0x1234.
     */
    public static short readShort(byte[] data, int offset) {
        return (short)( (data[offset    ] &  0xFF)
                     | ((data[offset + 1] &  0xFF) << 8) );
    }

    /**
     * Little-endian 32-bit read, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
     */
    public static int readInt(byte[] data, int offset) {
        final int b1 =  data[offset    ] &  0xFF;
        final int b2 = (data[offset + 1] &  0xFF) << 8;
        final int b3 = (data[offset + 2] &  0xFF) << 16;
        final int b4 = (data[offset + 3] &  0xFF) << 24;
        return b4 | b3 | b2 | b1;
    }

    public static Properties parseUrl(String url) throws ParseException {

        final int NORMAL = 0;
        final int SERVER_NAME = 1;
        final int PORT_NUMBER = 2;
        final int INSTANCE_NAME = 3;
        final int START_ESCAPE = 4;
        final int END_ESCAPE = 5;
        final int VALUE_STATE = 6;
        final int NAME_STATE = 7;
        final int IPV6 = 8;

        if (!url.startsWith("jdbc:JSQLConnect://")) {
            return null;
        }
        final Properties properties = new Properties();
        // propertyName and propertyValue collect the current pair, while value collects the
        // server, instance or port being read.
        String propertyName = "";
        String propertyValue = "";
        String value = "";
        int state = NORMAL;

        final char[] chars = url.substring("jdbc:JSQLConnect://".length()).toCharArray();

        char ch;
        for (int i = 0; i < chars.length; i++) {
            ch = chars[i];
            switch (state) {
                // A leading separator skips the server part entirely. '[' starts a bracketed IPv6
                // address, and the brackets themselves are not kept.
                case NORMAL:
                    if (ch == ';' || ch == '/' || ch == '&') {
                        state = NAME_STATE;
                    } else if (ch == '[') {
                        state = IPV6;
                    } else {
                        value += ch;
                        state = SERVER_NAME;
                    }
                    break;

                case SERVER_NAME:
                    // A blank server is not stored, but the state still moves on: ':' leads to the
                    // port and '\' to the instance.
                    if (ch == ';' || ch == '/' || ch == '&' || ch == ':' || ch == '\\') {
                        value = value.trim();
                        if (value.length() > 0) {
                            properties.put(ConnectionProperty.SERVER_NAME.getName(), value);
                        }
                        value = "";
                        state = (ch == ';' || ch == '/' || ch == '&')
                                ? NAME_STATE
                                : ((ch == ':') ? PORT_NUMBER : INSTANCE_NAME);
                    } else {
                        value += ch;
                    }
                    break;

                case INSTANCE_NAME:
                    // Unlike the server name, the instance and port are stored even when empty
                    // after trimming, so host:;x=1 stores an empty port.
                    if (ch == ';' || ch == '/' || ch == '&' || ch == ':') {
                        value = value.trim();
                        properties.put(ConnectionProperty.INSTANCE_NAME.getName(), value);
                        value = "";
                        state = (ch == ';' || ch == '/' || ch == '&') ? NAME_STATE : PORT_NUMBER;
                    } else {
                        value += ch;
                    }
                    break;

                case PORT_NUMBER:
                    if (ch == ';' || ch == '/' || ch == '&') {
                        value = value.trim();
                        properties.put(ConnectionProperty.PORT_NUMBER.getName(), value);
                        value = "";
                        state = NAME_STATE;
                    } else {
                        value += ch;
                    }
                    break;

                // Inside braces every character, separators included, belongs to the value and
                // nothing is trimmed, so x={a;b } would keep "a;b ". The pair is stored at '}'
                // only if the name is recognised.
                case START_ESCAPE:
                    if (ch == '}') {
                        ConnectionProperty cprop = ConnectionProperty.getValue(propertyName);
                        if (cprop != null) {
                            properties.put(cprop.getName(), propertyValue);
                        }
                        propertyName = "";
                        propertyValue = "";
                        state = END_ESCAPE;
                    } else {
                        propertyValue += ch;
                    }
                    break;

                case VALUE_STATE:
                    // Names that ConnectionProperty.getValue does not recognise are dropped
                    // without error. A repeated recognised name overwrites the earlier value in
                    // Properties.
                    if (ch == ';' || ch == '/' || ch == '&') {
                        propertyValue = propertyValue.trim();
                        final ConnectionProperty cprop2 = ConnectionProperty.getValue(propertyName);
                        if (cprop2 != null) {
                            properties.put(cprop2.getName(), propertyValue);
                        }
                        propertyName = "";
                        propertyValue = "";
                        state = NAME_STATE;
                    } else if (ch == '{') {
                        state = START_ESCAPE;
                        propertyValue = propertyValue.trim();
                        if (propertyValue.length() > 0) {
                            throw new ParseException("Invalid URL.", i);
                        }
                    } else {
                        propertyValue += ch;
                    }
                    break;

                // Characters inside brackets, ':' included, go straight into value. After ']' the
                // SERVER_NAME state resumes, so [::1]:1433 gives server ::1 and port 1433.
                case IPV6:
                    if (ch == ']') {
                        state = SERVER_NAME;
                    } else {
                        value += ch;
                    }
                    break;

                case NAME_STATE:
                    // A name needs at least one non-blank character before '='.
                    if (ch == '=') {
                        propertyName = propertyName.trim();
                        if (propertyName.length() > 0) {
                            state = VALUE_STATE;
                        } else {
                            throw new ParseException("Invalid property name.", i);
                        }
                    } else if (ch == ';' || ch == '/' || ch == '&') {
                        propertyName = propertyName.trim();
                        if (propertyName.length() > 0) {
                            throw new ParseException("Invalid property name.", i);
                        }
                    } else {
                        propertyName += ch;
                    }
                    break;

                // After '}' only spaces may come before the next separator; anything else is
                // rejected.
                case END_ESCAPE:
                    if (ch == ';' || ch == '/' || ch == '&') {
                        state = NAME_STATE;
                    } else if (ch != ' ') {
                        throw new ParseException("Invalid URL.", i);
                    }
                    break;
                default:
                    assert false : "parseURL: Invalid state " + state;
            }
        }
        // Stores whatever the last state was still collecting, since no later character will
        // trigger the store. Ending inside braces, inside an IPv6 bracket, or with a name and no
        // '=' is an error whose position is the input length.
        switch (state) {
            // these are acceptable end states
            case NORMAL:
            case END_ESCAPE:
                break;

            case SERVER_NAME:
                value = value.trim();
                if (value.length() > 0) {
                    properties.put(ConnectionProperty.SERVER_NAME.getName(), value);
                }
                break;
            case PORT_NUMBER:
                value = value.trim();
                properties.put(ConnectionProperty.PORT_NUMBER.getName(), value);
                break;

            case INSTANCE_NAME:
                value = value.trim();
                properties.put(ConnectionProperty.INSTANCE_NAME.getName(), value);
                break;

            case VALUE_STATE:
                propertyValue = propertyValue.trim();
                final ConnectionProperty cprop2 = ConnectionProperty.getValue(propertyName);
                if (cprop2 != null) {
                    properties.put(cprop2.getName(), propertyValue);
                }
                break;

            case NAME_STATE:
                propertyName = propertyName.trim();
                if (propertyName.length() > 0) {
                    throw new ParseException("Invalid property value.", chars.length);
                }
                break;
            default: // invalid state
                throw new ParseException("Invalid URL.", chars.length);
        }

        return properties;

    }

    //trim [ in begin and ] in end of string
    static String removeSquareBrackets(String s) {
        // Strips one pair of outer brackets only when there is content between them. "[]", null
        // and unbracketed strings come back unchanged.
        return s != null && s.length() > 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']'
                ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Needs at least 16 bytes. The first three groups are written with their bytes reversed and
     * the last two in stored order, so bytes 00 01 .. 0F give 03020100-0504-0706-0809-0A0B0C0D0E0F
     * in uppercase.
     */
    static String bytesToGUID(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(hexCode[(data[3 - i] >> 4) & 0xF]);
            sb.append(hexCode[(data[3 - i]) & 0xF]);
        }
        sb.append("-");
        for (int i = 0; i < 2; i++) {
            sb.append(hexCode[(data[5 - i] >> 4) & 0xF]);
            sb.append(hexCode[(data[5 - i]) & 0xF]);
        }
        sb.append("-");
        for (int i = 0; i < 2; i++) {
            sb.append(hexCode[(data[7 - i] >> 4) & 0xF]);
            sb.append(hexCode[(data[7 - i]) & 0xF]);
        }
        sb.append("-");
        for (int i = 0; i < 2; i++) {
            sb.append(hexCode[(data[8 + i] >> 4) & 0xF]);
            sb.append(hexCode[(data[8 + i]) & 0xF]);
        }
        sb.append("-");
        for (int i = 0; i < 6; i++) {
            sb.append(hexCode[(data[10 + i] >> 4) & 0xF]);
            sb.append(hexCode[(data[10 + i]) & 0xF]);
        }
        return new String(sb);
    }

    /**
     * Writes two uppercase digits per byte with no separators, into a builder presized to exactly
     * that length.
     */
    static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        printHexBinary(data, 0, data.length, r);
        return r.toString();
    }

    /**
     * Appends to the caller's builder instead of returning a string, so several ranges can be
     * joined in one buffer.
     */
    static void printHexBinary(byte[] data, int offset, int length, StringBuilder r) {
        for (int i = offset; i < offset + length; i++) {
            byte b = data[i];
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b) & 0xF]);
        }
    }

    /**
     * The 0x prefix is required and matched in any case; null takes the same exception path. The
     * digits after it must come in pairs, so 0x0A1F gives {0x0A, 0x1F} and 0x alone gives an empty
     * array.
     */
    static byte[] parseHex(String hexAsStr) {
        if (hexAsStr != null && hexAsStr.toLowerCase().startsWith("0x")) {
            return decodeHexBE(hexAsStr.substring(2));
        }
        throw new IllegalArgumentException("Invalid format of hex value. It must start with 0x");
    }

    /**
     * Decodes a bit-packed path into slash-separated text that starts with '/'. Each label begins
     * with prefix bits that pick a range; readBits then reads a fixed number of bits, with some
     * positions discarded, and the range's constant is added or subtracted. The bit after each
     * label is 1 for '/' or 0 for '.'; with 0 the value is one too high and is lowered first.
     * Decoding stops at a 0000 prefix, at either of the other two break codes, or when the bits
     * run out. Example: bits 01, 10, 1 followed by zero padding give "/2/".
     */
    static String bytesToHierarchyid(byte[] data, int offset, int len) {
        if (offset + len > data.length) {
            throw new IllegalArgumentException("Invalid format of hierarchyid value.");
        }
        
        StringBuilder sbName = new StringBuilder();
        BitsReader sr = new BitsReader(data, offset, len);
        long i = 0;
        boolean isFakeLevel = false;
        sbName.append("/");
        try {
           do {
               if (!sr.readBit()) {
                  if (!sr.readBit()) {
                     if (!sr.readBit()) {
                        if (!sr.readBit()) {
                           break;
                        } else if (!sr.readBit()) {
                           if (!sr.readBit()) {
                              i = sr.readBits(53, new byte[] {14,36,43,47,49});
                              i -= 281479271682120L;
                           } else {
                              i = sr.readBits(36, new byte[] {19,26,30,32});
                              i -= 4294971464L;
                           }
                        } else {
                           if (sr.readBit()) break;
                           i = sr.readBits(15, new byte[] {5,9,11});
                           i -= 4168;
                        }
                     } else if (!sr.readBit()) {
                        i = sr.readBits(8, new byte[] {2,4});
                        i -= 72;
                     } else {
                        if (!sr.readBit()) break;
                        i = sr.readBits(3, null);
                        i -= 8;
                     }
                  } else {
                     i = sr.readBits(2, null);
                  }
               } else if (!sr.readBit()) {
                  if (!sr.readBit()) {
                     i = sr.readBits(2, null);
                     i += 4;
                  } else {
                     i = sr.readBits(3, null);
                     i += 8;
                  }
               } else if (!sr.readBit()) {
                  i = sr.readBits(8, new byte[] {2,4});
                  i += 16;
               } else if (!sr.readBit()) {
                  i = sr.readBits(13, new byte[] {3,7,9});
                  i += 80;
               } else if (!sr.readBit()) {
                  i = sr.readBits(15, new byte[] {5,9,11});
                  i += 1104;
               } else if (!sr.readBit()) {
                  i = sr.readBits(36, new byte[] {19,26,30,32});
                  i += 5200;
               } else {
                  i = sr.readBits(53, new byte[] {14,36,43,47,49});
                  i += 4294972496L;
               }

               isFakeLevel = !sr.readBit();
            
               if (isFakeLevel) {//fake level always equal to value +1, value will be subtracted by 1
                  --i;
               }
            
               sbName.append(i);
            
               if (isFakeLevel) {
                  sbName.append(".");
               } else {
                  sbName.append("/");
               }
           } while (true);
        } catch (IllegalArgumentException e) {
            // end of input reached
        }
        
        return sbName.toString();
        
    }

    /**
     * Only the last byte decides the result, and an empty array gives false.
     */
    static boolean bytesToBoolean(byte[] bytes) {
        return bytes.length > 0 && bytes[bytes.length - 1] != 0;
    }

    /**
     * Returns the last byte; an empty array throws ArrayIndexOutOfBoundsException.
     */
    static byte bytesToByte(byte[] bytes) {
        return bytes[bytes.length - 1];
    }

    /**
     * Big-endian over the last two bytes: extra leading bytes are ignored and shorter arrays are
     * zero-extended. So {0x12, 0x34, 0x56} gives 0x3456 and an empty array gives 0.
     */
    static short bytesToShort(byte[] bytes) {
        short result = 0;
        for (int i = 0; i < Math.min(2, bytes.length); i++) {
            result |= ((int) (bytes[bytes.length - 1 - i]) & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Same rule applied to the last four bytes.
     */
    static int bytesToInteger(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            result |= ((int) (bytes[bytes.length - 1 - i]) & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Same rule applied to the last eight bytes. Casting to long before shifting lets a byte reach
     * bit positions 32 to 63.
     */
    static long bytesToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < Math.min(8, bytes.length); i++) {
            result |= ((long) (bytes[bytes.length - 1 - i]) & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Reads the layout that toBytes writes: byte 0 is the precision, byte 1 the scale, byte 2 is
     * unread, byte 3 is the sign (non-zero means positive), then the unscaled magnitude, least
     * significant byte first. At least one magnitude byte is required. The precision is checked
     * only against 38 and against the scale, never against the digits. Example: {5, 2, 0, 1, 0x39,
     * 0x30} reverses to magnitude 0x3039 = 12345 and gives 123.45.
     */
    static BigDecimal bytesToBigDecimal(byte[] bytes) {
        if (bytes.length <= 4) {
            throw new IllegalArgumentException("Error converting data type varbinary to numeric.");
        }

        // MS decimal precision limit    
        int precision = (int) bytes[0] & 0xFF;
        if (precision > 38) {
            throw new IllegalArgumentException("Arithmetic overflow error converting varbinary to data type numeric.");
        }

        int scale = (int) bytes[1] & 0xFF;
        if (scale > precision) {
            throw new IllegalArgumentException("Error converting data type varbinary to numeric.");
        }

        int sign = (bytes[3] != 0) ? 1 : -1;

        byte[] x = new byte[bytes.length - 4];
        for (int i = 0; i < x.length; i++) {
            x[i] = bytes[bytes.length - 1 - i];
        }

        return new BigDecimal(new BigInteger(sign, x), scale);
    }

    static Byte[] toObject(byte[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return new Byte[0];
        }
        final Byte[] result = new Byte[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Writes the unscaled magnitude after a four-byte header, reversing BigInteger's big-endian
     * bytes so the least significant byte lands at index 4. For example, 123.45 gives {5, 2, 0, 1,
     * 0x39, 0x30}. A leading zero byte from toByteArray ends up as a trailing zero, which leaves
     * the value unchanged.
     */
    static byte[] toBytes(BigDecimal x) {
        boolean isNegative = x.signum() == -1;
        byte[] numberBytes = (isNegative ? x.negate() : x).unscaledValue().toByteArray();
        byte[] bytesToSend = new byte[numberBytes.length + 4];
        for (int j = 0; j < numberBytes.length; j++) {
            bytesToSend[bytesToSend.length - j - 1] = numberBytes[j];
        }

        // header: precision, scale, reserved byte, sign
        bytesToSend[0] = (byte) ((x.scale() > x.precision() && x.scale() <= 38) ? x.scale() : (x.precision()));
        bytesToSend[1] = (byte) x.scale();
        bytesToSend[2] = 0; // always zero
        bytesToSend[3] = isNegative ? (byte) 0 : (byte) 1;
        return bytesToSend;
    }

    /**
     * Big-endian: the first two digits become byte 0. Both upper- and lowercase digits work; an
     * odd length or any non-hex character throws IllegalArgumentException.
     */
    static byte[] decodeHexBE(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Invalid format of hex value.");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0, j = 0; j < hex.length(); i++) {
            int hi = Character.digit(hex.charAt(j++), 16);
            int lo = Character.digit(hex.charAt(j++), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid format of hex value.");
            }
            out[i] = (byte) (((hi << 4) | lo) & 0xFF);
        }
        return out;
    }

    /**
     * Pairs digits the same way as decodeHexBE but stores the bytes in reverse order, so 0A1F
     * gives {0x1F, 0x0A}.
     */
    static byte[] decodeHexLE(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0, j = 0; j < hex.length(); i++) {
            out[out.length - i - 1] = (byte) (((Character.digit(hex.charAt(j++), 16) << 4)
                    | Character.digit(hex.charAt(j++), 16)) & 0xFF);
        }
        return out;
    }
    
    /**
     * Works in two passes. The first switch returns targets that need no range check (text,
     * readers, CLOBs, boolean, decimal and floating point); the remaining types go through long
     * and are range-checked for the integer types. BigDecimal text uses toPlainString, so a value
     * such as 1E+3 is written as 1000.
     */
    static Object numberToUserType(Number value, int userType, IOBuffer io) throws JSQLException {
        boolean isBigDecimal = value instanceof BigDecimal;
        switch (userType) {
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                            return new StringReader(isBigDecimal ? ((BigDecimal)value).toPlainString() : value.toString());
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                            return isBigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
            case Types.BIT:
            case Types.BOOLEAN:
                            // longValue truncates toward zero, so 0.5 gives FALSE.
                            long l = value.longValue();
                            return (l == 0) ? Boolean.FALSE : Boolean.TRUE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                            // Other Number types go through toString, so a Double 0.1 becomes
                            // exactly 0.1 rather than its binary expansion.
                            return isBigDecimal ? value : new BigDecimal(value.toString());
            case Types.FLOAT:
            case Types.DOUBLE:
                            return value.doubleValue();
            case Types.REAL:
                            return value.floatValue();
            case Types.CLOB:
                            return new JSQLClob(isBigDecimal ? ((BigDecimal)value).toPlainString() : value.toString());
            case Types.NCLOB:
                            return new JSQLNClob(isBigDecimal ? ((BigDecimal)value).toPlainString() : value.toString());
       }
       // A BigDecimal outside the long range is rejected here, because longValue would keep only
       // its low 64 bits and the checks below would then see a wrapped value.
       if (isBigDecimal) {
           BigDecimal bd = (BigDecimal)value;
           if (bd.compareTo(MIN_VALUE_LONG_BD) < 0 || bd.compareTo(MAX_VALUE_LONG_BD) > 0) {
               throw new JSQLException("Numeric overflow");
           }
       }
       long l = value.longValue();
       // Fractions are truncated, so 3.9 requested as INTEGER gives 3, while 300 requested as
       // TINYINT fails the range check.
       switch (userType) {
           case Types.TINYINT:
                           if (l < Byte.MIN_VALUE || l > Byte.MAX_VALUE) {
                               throw new JSQLException("Numeric overflow");
                           }
                           return value.byteValue();
           case Types.BIGINT:
                           return value.longValue();
           case Types.INTEGER:
                           if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                               throw new JSQLException("Numeric overflow");
                           }
                           return value.intValue();
           case Types.SMALLINT:
                           if (l < Short.MIN_VALUE || l > Short.MAX_VALUE) {
                               throw new JSQLException("Numeric overflow");
                           }
                           return value.shortValue();
       }
       // Any other requested type, DATE for example, reaches this error, which also receives io.
       throw new JSQLException("Cannot convert database data type to requested JDBC type.", io);
    }

    /**
     * Encodes len bytes from offset into buf starting at ptr, and returns the position after the
     * last character written. Each 3-byte group becomes 4 characters, and a final 1 or 2 bytes are
     * padded with "==" or "=". buf must have room for the rounded-up length.
     */
    private static int encodeBase64(byte[] input, int offset, int len, char[] buf, int ptr) {
        int remaining = len;
        int i = offset;
        while (remaining >= 3) {
            // Shifting a signed byte sign-extends it, but encode keeps only the low six bits, so
            // 0xFF >> 2 still maps to index 63.
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xf));
            buf[ptr++] = encode(((input[i + 1] & 0xf) << 2) | ((input[i + 2] >> 6) & 0x3));
            buf[ptr++] = encode(input[i + 2] & 0x3f);
            remaining -= 3;
            i += 3;
        }
        if (remaining == 1) {
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(((input[i]) & 0x3) << 4);
            buf[ptr++] = '=';
            buf[ptr++] = '=';
        }
        if (remaining == 2) {
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xf));
            buf[ptr++] = encode(((input[i + 1] & 0xf) << 2));
            buf[ptr++] = '=';
        }
        return ptr;
    }

    private static final char[] base64EncodeMap = initBase64EncodeMap();

    /**
     * Indices 0-25 hold A-Z, 26-51 a-z, 52-61 the digits, 62 '+' and 63 '/'.
     */
    private static char[] initBase64EncodeMap() {
        final char[] map = new char[64];
        for (int i = 0; i < 26; i++) {
            map[i] = (char) ('A' + i);
        }
        for (int i = 26; i < 52; i++) {
            map[i] = (char) ('a' + (i - 26));
        }
        for (int i = 52; i < 62; i++) {
            map[i] = (char) ('0' + (i - 52));
        }
        map[62] = '+';
        map[63] = '/';
        return map;
    }

    /**
     * Masking to six bits keeps any int within 0..63, so callers can pass shifted bytes without
     * masking them first.
     */
    private static char encode(int i) {
        return base64EncodeMap[i & 0x3F];
    }

    /**
     * These four getters return the values that JSQLManifest reports for the driver.
     */
    static String getImplementationVersion() {
        return JSQLManifest.getImplementationVersion();
    }

    static String getImplementationVendor() {
        return JSQLManifest.getImplementationVendor();
    }

    static String getImplementationTitle() {
        return JSQLManifest.getImplementationTitle();
    }

    static String getJDBCVersion() {
        return JSQLManifest.getJdbcVersion();
    }

}
