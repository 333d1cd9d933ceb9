/*
 * Holds one bound statement parameter: its type code, null flag, output registration (out index
 * and scale), optional crypto metadata and a typed value holder. Most setValue overloads record
 * the type code, set isNull from the argument and install an anonymous ParameterValue subclass.
 * That subclass keeps the Java value and overrides the conversions that make sense for it; most
 * base conversions throw IllegalStateException unless overridden. Callers fetch the holder with
 * getValue and read the value in the form they need: bytes, a number, text, a date, a stream or a
 * reader. Holders backed by a stream or reader consume their source when converted, and
 * toInputStream and toReader can also rewrite the holder's length.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.encryption.CryptoMetadata;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * A new instance starts unset: type PARAM_NOT_SET, isNull true, no value holder, not an out
 * parameter, and scale DEFAULT_SCALE.
 */
final class Parameter implements Cloneable {
    /**
     * Sentinel type code meaning no type has been assigned yet; clear() puts it back.
     */
    static final int PARAM_NOT_SET = 999;
    /**
     * Scale in effect until registerOutType supplies another one.
     */
    static final int DEFAULT_SCALE = 4;

    /**
     * Raw-typed holder; every setter that marks the parameter null also sets this to null, so it
     * is non-null exactly when isNull is false.
     */
    private ParameterValue value;

    private int type = PARAM_NOT_SET;

    private boolean isNull = true;

    /**
     * Set to true only by registerOutType and reset to false only by clear().
     */
    private boolean isOut;

    /**
     * Assigned only through setOutIndex; clear() leaves it as it is.
     */
    private int outIndex;

    private int scale = DEFAULT_SCALE;
    
    /**
     * Neither copy() nor clear() touches this field, so a copy starts with null metadata and a
     * cleared parameter keeps its old metadata.
     */
    private CryptoMetadata cryptoMetadata;

    boolean isOut() {
        return isOut;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    int getScale() {
        return scale;
    }

    boolean isNull() {
        return isNull;
    }

    int getOutIndex() {
        return outIndex;
    }

    void setOutIndex(int i) {
        outIndex = i;
    }

    CryptoMetadata getCryptoMetadata() {
        return cryptoMetadata;
    }

    void setCryptoMetadata(CryptoMetadata cryptoMetadata) {
        this.cryptoMetadata = cryptoMetadata;
    }

    /**
     * Non-static inner class whose constructors are private, so every holder is an anonymous
     * subclass created by a setValue overload here. length is 0 unless a constructor or a
     * conversion sets it, and type stays 0 unless the (value, type) constructor is used.
     */
    abstract class ParameterValue<T> {
        protected T value;
        protected long length;
        protected int type;

        /**
         * Value-only constructor: length and type keep their defaults of 0.
         */
        private ParameterValue(T value) {
            this.value = value;
        }

        private ParameterValue(T value, int type) {
            this.value = value;
            this.type = type;
        }

        /**
         * Used for strings, byte arrays, streams and readers; a length of -2 passed in from the
         * short overloads marks an unknown length.
         */
        private ParameterValue(T value, long length) {
            this.value = value;
            this.length = length;
        }

        /**
         * Writes the int most significant byte first, for example 0x01020304 gives {0x01, 0x02,
         * 0x03, 0x04}, and -1 gives four 0xFF bytes.
         */
        byte[] toByteArray(int val) {
            byte[] b = new byte[4];
            for (int i = 0; i < b.length; i++) {
                b[b.length - i - 1] = (byte) ((val >> (8 * i)) & 0xFF);
            }
            return b;
        }

        /**
         * Same big-endian layout over 8 bytes, so 1L gives seven zero bytes followed by 0x01.
         */
        byte[] toByteArray(long val) {
            byte[] b = new byte[8];
            for (int i = 0; i < b.length; i++) {
                b[b.length - i - 1] = (byte) ((val >> (8 * i)) & 0xFF);
            }
            return b;
        }

        /**
         * Reads the stream to its end and returns every byte read; because it drains the stream, a
         * second call on the same stream returns only what is left, which is usually an empty
         * array.
         */
        byte[] streamToByteArray(InputStream stream) {
            // The check is on this holder's own value field rather than the stream argument; when
            // that field is null the method throws with the holder's type code.
            if (value != null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[16384];

                    // Copies in chunks of up to 16384 bytes until read reports -1 for end of
                    // stream.
                    while ((nRead = stream.read(data, 0, data.length)) != -1) {
                        bos.write(data, 0, nRead);
                    }

                    bos.flush();
                    return bos.toByteArray();
                } catch (IOException e) {
                    // Turns the checked IOException into an unchecked exception so conversion
                    // methods can keep signatures without throws clauses.
                    throw new IllegalArgumentException(e);
                }
            } else {
                throw new IllegalArgumentException(String.format("The parameter of type %d has neither inputStreamReference set.", type));
            }
        }

        /**
         * Turns a textual GUID into its 16-byte form, storing the first three groups through
         * decodeHexLE and the last two through decodeHexBE.
         */
        byte[] GUIDtoBytes(String str) {
            // Only the full 8-4-4-4-12 hex pattern is accepted, with either letter case; anything
            // else, including surrounding spaces, skips to the exception below.
            if (str.matches("^([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$")) {
                String[] uuidElements = str.split("-");

                // The five groups fill offsets 0, 4, 6, 8 and 10 with 4, 2, 2, 2 and 6 bytes,
                // which covers all 16 bytes.
                byte[] uuid = new byte[16];

                /*
                 * declare first 4 bytes in little-endian order
                 */
                System.arraycopy(Util.decodeHexLE(uuidElements[0]), 0, uuid, 0, 4);
                /*
                 * declare next 2 bytes in little-endian order
                 */
                System.arraycopy(Util.decodeHexLE(uuidElements[1]), 0, uuid, 4, 2);
                /*
                 * declare next 2 bytes in little-endian order
                 */
                System.arraycopy(Util.decodeHexLE(uuidElements[2]), 0, uuid, 6, 2);
                /*
                 * declare next 2 bytes in big-endian order (network byte order)
                 */
                System.arraycopy(Util.decodeHexBE(uuidElements[3]), 0, uuid, 8, 2);
                /*
                 * declare last 6 bytes in big-endian order (network byte order)
                 */
                System.arraycopy(Util.decodeHexBE(uuidElements[4]), 0, uuid, 10, 6);

                return uuid;
            }

            throw new IllegalArgumentException("Invalid UUID string: " + str);
        }

        /**
         * Reports the byte or character count set by the constructor or by the last toInputStream
         * or toReader call.
         */
        long getLength() {
            return length;
        }

        /**
         * Base conversions throw IllegalStateException; each anonymous holder overrides only the
         * conversions its Java type supports.
         */
        boolean toBoolean() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        byte toByte() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        short toShort() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        int toInteger() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        long toLong() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        float toFloat() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        double toDouble() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        BigDecimal toBigDecimal() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        byte[] toByteArray() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        String toStringValue() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        DateAndTime toDateAndTime(boolean useTimeAsSQLDateTime) {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        DateTimeOffset toDateTimeOffset(boolean useTimeAsSQLDateTime) {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        byte[] toUniqueidentifier() {
            throw new IllegalStateException("Unsupported type conversion.");
        }

        /**
         * By default the text form is encoded with the given charset, so any holder without
         * toStringValue fails here too.
         */
        byte[] toStringBytes(Charset charset) {
            return toStringValue().getBytes(charset);
        }

        /**
         * Money and small money default to the plain decimal value; the byte-array and stream
         * holders override these to scale a raw integer.
         */
        BigDecimal toMoney() {
            return toBigDecimal();
        }

        BigDecimal toSmallMoney() {
            return toBigDecimal();
        }

        /**
         * Side effect: length becomes the byte count, so a call to getLength made afterward
         * matches the returned stream.
         */
        InputStream toInputStream() {
            byte[] value = toByteArray();
            length = value.length;
            return new ByteArrayInputStream(value);
        }

        /**
         * The charset and isAscii flags are not used here; length becomes the character count of
         * the text.
         */
        Reader toReader(Charset charset, boolean isAscii) {
            String value = toStringValue();
            length = value.length();
            return new StringReader(value);
        }

        SQLXML toSQLXML() {
            throw new IllegalStateException("Unsupported type conversion.");
        }
    }

    /**
     * Marks the parameter null with type code 0; compare setValue(int), which keeps a
     * caller-chosen type.
     */
    void setValue() {
        type = 0;
        isNull = true;
        value = null;
    }

    /**
     * Booleans convert to 1 or 0 in every numeric form, to a single byte 0x01 or 0x00, and to the
     * text "1" or "0".
     */
    void setValue(final boolean value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Boolean>(value) {
            @Override
            boolean toBoolean() {
                return this.value.booleanValue();
            }

            @Override
            byte toByte() {
                return (byte) (this.value.booleanValue() ? 1 : 0);
            }

            @Override
            short toShort() {
                return (short) (this.value.booleanValue() ? 1 : 0);
            }

            @Override
            int toInteger() {
                return this.value.booleanValue() ? 1 : 0;
            }

            @Override
            long toLong() {
                return this.value.booleanValue() ? 1 : 0;
            }

            @Override
            float toFloat() {
                return this.value.booleanValue() ? 1 : 0;
            }

            @Override
            double toDouble() {
                return this.value.booleanValue() ? 1 : 0;
            }

            @Override
            BigDecimal toBigDecimal() {
                return this.value.booleanValue() ? new BigDecimal(1) : new BigDecimal(0);
            }

            @Override
            byte[] toByteArray() {
                return new byte[]{(byte) (this.value.booleanValue() ? 1 : 0)};
            }

            @Override
            String toStringValue() {
                return this.value.booleanValue() ? "1" : "0";
            }
        };
    }

    /**
     * Byte conversions treat the byte as unsigned: widening uses & 0xFF, so (byte) -1 becomes 255
     * rather than -1.
     */
    void setValue(final byte value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Byte>(value) {
            @Override
            boolean toBoolean() {
                return this.value.byteValue() != 0;
            }

            @Override
            byte toByte() {
                return this.value.byteValue();
            }

            @Override
            short toShort() {
                return (short) (this.value.byteValue() & 0xFF);
            }

            @Override
            int toInteger() {
                return this.value.byteValue() & 0xFF;
            }

            @Override
            long toLong() {
                return this.value.byteValue() & 0xFF;
            }

            @Override
            float toFloat() {
                return this.value.byteValue() & 0xFF;
            }

            @Override
            double toDouble() {
                return this.value.byteValue() & 0xFF;
            }

            @Override
            BigDecimal toBigDecimal() {
                return new BigDecimal(this.value.byteValue() & 0xFF);
            }

            @Override
            byte[] toByteArray() {
                // The raw byte is returned without masking, so the byte array keeps the signed bit
                // pattern unchanged.
                return new byte[]{this.value.byteValue()};
            }

            @Override
            String toStringValue() {
                // Unsigned text, so (byte) -1 gives "255".
                return Integer.toString(this.value.byteValue() & 0xFF);
            }
        };
    }

    /**
     * Short conversions keep the sign when widening; toByte keeps only the low 8 bits, so 0x0102
     * gives 0x02.
     */
    void setValue(final short value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Short>(value) {
            @Override
            boolean toBoolean() {
                return this.value.shortValue() != 0;
            }

            @Override
            byte toByte() {
                return (byte) (this.value.shortValue() & 0xFF);
            }

            @Override
            short toShort() {
                return value;
            }

            @Override
            int toInteger() {
                return this.value.intValue();
            }

            @Override
            long toLong() {
                return this.value.longValue();
            }

            @Override
            float toFloat() {
                return this.value.floatValue();
            }

            @Override
            double toDouble() {
                return value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                return new BigDecimal(value);
            }

            @Override
            byte[] toByteArray() {
                // Big-endian 2-byte form: 0x0102 gives {0x01, 0x02}, and -1 gives {0xFF, 0xFF}
                // because the shift sign-extends.
                byte[] b = new byte[2];
                for (int i = 0; i < b.length; i++) {
                    b[b.length - i - 1] = (byte) ((this.value.shortValue() >> (8 * i)) & 0xFF);
                }
                return b;
            }

            @Override
            String toStringValue() {
                return value.toString();
            }
        };
    }

    /**
     * Int conversions narrow through Integer.shortValue and & 0xFF, so 70000 becomes 4464 as a
     * short and 0x70 as a byte.
     */
    void setValue(final int value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Integer>(value) {
            @Override
            boolean toBoolean() {
                return this.value.intValue() != 0;
            }

            @Override
            byte toByte() {
                return (byte) (this.value.intValue() & 0xFF);
            }

            @Override
            short toShort() {
                return this.value.shortValue();
            }

            @Override
            int toInteger() {
                return value;
            }

            @Override
            long toLong() {
                return this.value.longValue();
            }

            @Override
            float toFloat() {
                return this.value.floatValue();
            }

            @Override
            double toDouble() {
                return this.value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                return new BigDecimal(value);
            }

            @Override
            byte[] toByteArray() {
                // Resolves to the inherited int overload, giving the 4-byte big-endian form.
                return toByteArray(value);
            }

            @Override
            String toStringValue() {
                return value.toString();
            }
        };
    }

    /**
     * Long conversions narrow by truncation, as in the int case; the byte form is 8 bytes,
     * big-endian.
     */
    void setValue(final long value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Long>(value) {
            @Override
            boolean toBoolean() {
                return this.value.longValue() != 0;
            }

            @Override
            byte toByte() {
                return (byte) (this.value.longValue() & 0xFF);
            }

            @Override
            short toShort() {
                return this.value.shortValue();
            }

            @Override
            int toInteger() {
                return this.value.intValue();
            }

            @Override
            long toLong() {
                return value;
            }

            @Override
            float toFloat() {
                return this.value.floatValue();
            }

            @Override
            double toDouble() {
                return this.value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                return new BigDecimal(value);
            }

            @Override
            byte[] toByteArray() {
                return toByteArray(value);
            }

            @Override
            String toStringValue() {
                return value.toString();
            }
        };
    }

    /**
     * Float conversions to integral types go through Float.intValue and friends, which drop the
     * fraction.
     */
    void setValue(final float value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Float>(value) {
            @Override
            boolean toBoolean() {
                return this.value.floatValue() != 0;
            }

            @Override
            byte toByte() {
                // Truncates and then keeps the low 8 bits: 300.7f gives 300, and 300 & 0xFF is 44.
                return (byte) (this.value.intValue() & 0xFF);
            }

            @Override
            short toShort() {
                return this.value.shortValue();
            }

            @Override
            int toInteger() {
                return this.value.intValue();
            }

            @Override
            long toLong() {
                return this.value.longValue();
            }

            @Override
            float toFloat() {
                return value;
            }

            @Override
            double toDouble() {
                return this.value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                // Going through toString keeps the short decimal form, so 0.1f becomes 0.1 rather
                // than the long binary expansion the float constructor would give.
                return new BigDecimal(value.toString());
            }

            @Override
            byte[] toByteArray() {
                // Sends the IEEE 754 bit pattern as 4 big-endian bytes, so 1.0f gives {0x3F, 0x80,
                // 0x00, 0x00}.
                return toByteArray(Float.floatToIntBits(value));
            }

            @Override
            String toStringValue() {
                return value.toString();
            }
        };
    }

    /**
     * Double conversions mirror the float ones; the byte form is the 8-byte big-endian IEEE 754
     * bit pattern.
     */
    void setValue(final double value, int newtype) {
        type = newtype;
        isNull = false;
        this.value = new ParameterValue<Double>(value) {
            @Override
            boolean toBoolean() {
                return this.value.doubleValue() != 0;
            }

            @Override
            byte toByte() {
                return (byte) (this.value.intValue() & 0xFF);
            }

            @Override
            short toShort() {
                return this.value.shortValue();
            }

            @Override
            int toInteger() {
                return this.value.intValue();
            }

            @Override
            long toLong() {
                return this.value.longValue();
            }

            @Override
            float toFloat() {
                return value.floatValue();
            }

            @Override
            double toDouble() {
                return value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                // As with float, toString keeps the shortest decimal form, so 0.1 stays 0.1.
                return new BigDecimal(value.toString());
            }

            @Override
            byte[] toByteArray() {
                return toByteArray(Double.doubleToLongBits(value));
            }

            @Override
            String toStringValue() {
                return value.toString();
            }
        };
    }

    /**
     * A null BigDecimal leaves the parameter null with the new type and no holder.
     */
    void setValue(final BigDecimal value, int newtype) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<BigDecimal>(value) {
            @Override
            boolean toBoolean() {
                // compareTo ignores scale, so 0.00 counts as false where equals against 0 would
                // not match.
                return this.value.compareTo(new BigDecimal(0)) != 0;
            }

            @Override
            byte toByte() {
                return (byte) (this.value.intValue() & 0xFF);
            }

            @Override
            short toShort() {
                return value.shortValue();
            }

            @Override
            int toInteger() {
                return value.intValue();
            }

            @Override
            long toLong() {
                return value.longValue();
            }

            @Override
            float toFloat() {
                return value.floatValue();
            }

            @Override
            double toDouble() {
                return value.doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                return value;
            }

            @Override
            byte[] toByteArray() {
                return Util.toBytes(value);
            }

            @Override
            String toStringValue() {
                // toPlainString avoids exponent notation, so 1E+3 is sent as "1000".
                return value.toPlainString();
            }
        };
    }

    /**
     * String holders record the character count as length; conversions parse trimmed text, while
     * toStringValue returns the text untrimmed.
     */
    void setValue(final String value, int newtype) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<String>(value, (long) value.length()) {
            @Override
            boolean toBoolean() {
                // Any casing of "true" gives true; otherwise the text must parse as a number,
                // non-zero means true, and text such as "false" throws NumberFormatException.
                return "true".equalsIgnoreCase(this.value.trim()) ?
                        true :
                        new BigDecimal(this.value.trim()).compareTo(new BigDecimal(0)) != 0;
            }

            @Override
            byte toByte() {
                // Parsed through BigDecimal so "12.9" is accepted and truncated to 12; the byte
                // keeps the low 8 bits, so "257" gives 1.
                return (byte) (new BigDecimal(this.value.trim()).intValue() & 0xFF);
            }

            @Override
            short toShort() {
                return new BigDecimal(this.value.trim()).shortValue();
            }

            @Override
            int toInteger() {
                return new BigDecimal(this.value.trim()).intValue();
            }

            @Override
            long toLong() {
                return new BigDecimal(this.value.trim()).longValue();
            }

            @Override
            float toFloat() {
                return new BigDecimal(this.value.trim()).floatValue();
            }

            @Override
            double toDouble() {
                return new BigDecimal(this.value.trim()).doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                return new BigDecimal(this.value.trim());
            }

            @Override
            byte[] toByteArray() {
                // The text is read as hex digits through Util.parseHex rather than encoded as
                // characters.
                return Util.parseHex(this.value.trim());
            }

            @Override
            String toStringValue() {
                return value;
            }

            @Override
            DateAndTime toDateAndTime(boolean useTimeAsSQLDateTime) {
                return DateAndTime.parseDateAndTime(this.value.trim(), useTimeAsSQLDateTime);
            }

            @Override
            DateTimeOffset toDateTimeOffset(boolean useTimeAsSQLDateTime) {
                return DateAndTime.parseDateTimeOffset(this.value.trim(), useTimeAsSQLDateTime);
            }

            @Override
            byte[] toUniqueidentifier() {
                // value is the final String captured by the enclosing setValue and is non-null
                // whenever this holder exists; an invalid pattern throws in GUIDtoBytes.
                if (value != null) {
                    return GUIDtoBytes(value);
                }
                return null;
            }

            @Override
            SQLXML toSQLXML() {
                // The XML text is handed over as UTF-16LE bytes.
                return new JSQLXML(new ByteArrayInputStream(value.getBytes(Charset.forName("UTF-16LE"))));
            }
        };
    }

    /**
     * Byte-array holders pass the raw bytes through for byte, string-byte and GUID forms; numeric
     * forms are decoded by Util helpers.
     */
    void setValue(final byte[] value, int newtype) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<byte[]>(value, (long) value.length) {
            @Override
            boolean toBoolean() {
                return Util.bytesToBoolean(value);
            }

            @Override
            byte toByte() {
                return Util.bytesToByte(value);
            }

            @Override
            short toShort() {
                return Util.bytesToShort(value);
            }

            @Override
            int toInteger() {
                return Util.bytesToInteger(value);
            }

            @Override
            long toLong() {
                return Util.bytesToLong(value);
            }

            @Override
            BigDecimal toBigDecimal() {
                return Util.bytesToBigDecimal(value);
            }

            @Override
            BigDecimal toMoney() {
                // The raw integer is scaled by 10000, so a long of 123450000 gives 12345; dividing
                // by 10000 always ends in a finite decimal, so divide without a MathContext cannot
                // throw here.
                return new BigDecimal(toLong()).divide(new BigDecimal("10000"));
            }

            @Override
            BigDecimal toSmallMoney() {
                return new BigDecimal(toInteger()).divide(new BigDecimal("10000"));
            }

            @Override
            byte[] toByteArray() {
                return value;
            }

            @Override
            byte[] toStringBytes(Charset charset) {
                // The charset is ignored: the bytes are assumed to already be in the target
                // encoding.
                return value;
            }

            @Override
            Reader toReader(Charset charset, boolean isAscii) {
                // Non-ASCII data is decoded as UTF-16LE, two bytes per character.
                String str = new String(value, isAscii ? charset : Charset.forName("UTF-16LE"));
                // Converts the byte count to characters for UTF-16LE: 10 bytes give length 5; the
                // unknown marker -2 is kept as it is.
                length = isAscii || length == -2 ? length : length / 2;
                return new StringReader(str);
            }

            @Override
            byte[] toUniqueidentifier() {
                // Only an exact 16-byte array is accepted; the array is returned as it is, not
                // copied.
                if (value.length != 16) {
                    throw new IllegalArgumentException("Invalid length identifier for 'uniqueidentifier' data type");
                }
                return value;
            }

            @Override
            SQLXML toSQLXML() {
                return new JSQLXML(new ByteArrayInputStream(value));
            }
        };
    }

    /**
     * Date holders pass the type code into the holder, where toStringValue uses it.
     */
    void setValue(final DateAndTime value, int newtype) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<DateAndTime>(value, newtype) {
            @Override
            String toStringValue() {
                // type here resolves to the holder's own field, which the (value, type)
                // constructor set to newtype.
                return value.toString(type);
            }

            @Override
            DateAndTime toDateAndTime(boolean useTimeAsSQLDateTime) {
                return value;
            }

            @Override
            DateTimeOffset toDateTimeOffset(boolean useTimeAsSQLDateTime) {
                // A plain date and time is widened to an offset value with an offset of 0.
                return new DateTimeOffset(value, (short) 0);
            }
        };
    }

    void setValue(final DateTimeOffset value, int newtype) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<DateTimeOffset>(value, newtype) {
            @Override
            String toStringValue() {
                // Text comes from DateTimeOffset.toString, without the type code used for
                // DateAndTime.
                return value.toString();
            }

            @Override
            DateAndTime toDateAndTime(boolean useTimeAsSQLDateTime) {
                // Drops the offset and keeps only the local date and time part.
                return value.getDateAndTime();
            }

            @Override
            DateTimeOffset toDateTimeOffset(boolean useTimeAsSQLDateTime) {
                return value;
            }
        };
    }

    void setValue(final InputStream value, int newtype) {
        // -2 marks an unknown stream length.
        setValue(value, newtype, -2);
    }

    /**
     * Every conversion except toInputStream and toSQLXML drains the stream through
     * streamToByteArray, so a stream holder can be converted in full only once.
     */
    void setValue(final InputStream value, int newtype, final long length) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<InputStream>(value, length) {
            @Override
            boolean toBoolean() {
                return Util.bytesToBoolean(streamToByteArray(value));
            }

            @Override
            byte toByte() {
                return Util.bytesToByte(streamToByteArray(value));
            }

            @Override
            short toShort() {
                return Util.bytesToShort(streamToByteArray(value));
            }

            @Override
            int toInteger() {
                return Util.bytesToInteger(streamToByteArray(value));
            }

            @Override
            long toLong() {
                return Util.bytesToLong(streamToByteArray(value));
            }

            @Override
            BigDecimal toBigDecimal() {
                return Util.bytesToBigDecimal(streamToByteArray(value));
            }

            @Override
            BigDecimal toMoney() {
                // Same fixed scale of 10000 as the byte-array holder, applied to the bytes read
                // from the stream.
                return new BigDecimal(toLong()).divide(new BigDecimal("10000"));
            }

            @Override
            BigDecimal toSmallMoney() {
                return new BigDecimal(toInteger()).divide(new BigDecimal("10000"));
            }

            @Override
            byte[] toByteArray() {
                return streamToByteArray(value);
            }

            @Override
            InputStream toInputStream() {
                // The stream itself is returned and length is left as given, unlike the base
                // version.
                return value;
            }

            @Override
            byte[] toStringBytes(Charset charset) {
                return streamToByteArray(value);
            }

            @Override
            Reader toReader(Charset charset, boolean isAscii) {
                // Byte length becomes a character count only for UTF-16LE; -2 is kept, so the
                // unknown marker survives.
                this.length = isAscii || this.length == -2 ? this.length : this.length / 2;
                return new InputStreamReader(value, isAscii ? charset : Charset.forName("UTF-16LE"));
            }

            @Override
            byte[] toUniqueidentifier() {
                byte[] bytes = streamToByteArray(value);
                if (bytes.length != 16) {
                    throw new IllegalArgumentException("Invalid length identifier for 'uniqueidentifier' data type");
                }
                return bytes;
            }

            @Override
            SQLXML toSQLXML() {
                // The stream is wrapped without being read first.
                return new JSQLXML(value);
            }
        };
    }

    void setValue(Reader value, int newtype) {
        // -2 marks an unknown reader length.
        setValue(value, newtype, -2);
    }

    /**
     * Reader-backed holders read text on demand; each conversion consumes characters from the
     * shared reader, so later conversions see only what is left.
     */
    void setValue(final Reader value, int newtype, final long length) {
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<Reader>(value, length) {
            @Override
            boolean toBoolean() {
                // Stricter than the String holder: only "1" or any casing of "true" is true, and
                // "2" or any other text is false rather than an error.
                String res = toStringValue();
                return res != null ? "1".equalsIgnoreCase(res.trim()) || "true".equalsIgnoreCase(res.trim()) : false;
            }

            @Override
            byte toByte() {
                String res = toStringValue();
                // Numeric forms parse the trimmed text through BigDecimal and treat a null text as
                // zero.
                return res == null ? 0 : (byte) (new BigDecimal(res.trim()).intValue() & 0xFF);
            }

            @Override
            short toShort() {
                String res = toStringValue();
                return res == null ? 0 : new BigDecimal(res.trim()).shortValue();
            }

            @Override
            int toInteger() {
                String res = toStringValue();
                return res == null ? 0 : new BigDecimal(res.trim()).intValue();
            }

            @Override
            long toLong() {
                String res = toStringValue();
                return res == null ? 0 : new BigDecimal(res.trim()).longValue();
            }

            @Override
            float toFloat() {
                String res = toStringValue();
                return res == null ? 0 : new BigDecimal(res.trim()).floatValue();
            }

            @Override
            double toDouble() {
                String res = toStringValue();
                return res == null ? 0 : new BigDecimal(res.trim()).doubleValue();
            }

            @Override
            BigDecimal toBigDecimal() {
                String res = toStringValue();
                return res == null ? new BigDecimal(0) : new BigDecimal(res.trim());
            }

            @Override
            byte[] toByteArray() {
                // Bytes come from the UTF-16LE stream built by toInputStream, so each character
                // yields two bytes.
                return streamToByteArray(toInputStream());
            }

            @Override
            InputStream toInputStream() {
                // The length given to ReaderInputStream maps -1 to 0 and the unknown marker -2 to
                // Integer.MAX_VALUE; any other value is passed on. Each call builds a new wrapper
                // over the same reader.
                return new BufferedInputStream (
                        new ReaderInputStream(value, Charset.forName("UTF-16LE"), length == -1 ? 0 : (length == -2 ? Integer.MAX_VALUE : length)));
            }

            @Override
            Reader toReader(Charset charset, boolean isAscii) {
                // The reader itself is returned; charset, isAscii and length are not used.
                return value;
            }

            @Override
            String toStringValue() {
                if (value != null) {
                    try {
                        // Reads at most 8000 characters in one call, so longer input is cut at
                        // that point.
                        CharBuffer charBuffer = CharBuffer.allocate(8000);
                        // A single read may return fewer characters than are available; at end of
                        // input nothing is added and the result is an empty string.
                        value.read(charBuffer);
                        // Switches the buffer from writing to reading so toString returns only the
                        // characters just read.
                        charBuffer.flip();
                        return charBuffer.toString();
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    return null;
                }
            }

            @Override
            DateAndTime toDateAndTime(boolean useTimeAsSQLDateTime) {
                String res = toStringValue();
                return res == null ? null : DateAndTime.parseDateAndTime(res.trim(), useTimeAsSQLDateTime);
            }

            @Override
            DateTimeOffset toDateTimeOffset(boolean useTimeAsSQLDateTime) {
                String res = toStringValue();
                return res == null ? null : DateAndTime.parseDateTimeOffset(res.trim(), useTimeAsSQLDateTime);
            }

            @Override
            byte[] toUniqueidentifier() {
                String res = toStringValue();
                if (res != null) {
                    // The text read must match the full GUID pattern, or GUIDtoBytes throws.
                    return GUIDtoBytes(res);
                }
                return null;
            }

            @Override
            SQLXML toSQLXML() {
                // Passes the UTF-16LE byte stream built by toInputStream to JSQLXML.
                return new JSQLXML(toInputStream());
            }
        };
    }

    /**
     * SQLXML holders translate the SQLException thrown by a freed object into
     * IllegalArgumentException in every conversion.
     */
    void setValue(final SQLXML value, int newtype) {       
        type = newtype;
        isNull = value == null;
        this.value = value == null ? null : new ParameterValue<SQLXML>(value) {
            @Override
            byte[] toByteArray() {
                try {
                    // getBytes without a charset uses the platform default charset, unlike
                    // toStringBytes below.
                    return value.getString().getBytes();
                } catch (SQLException e) {
                    throw new IllegalArgumentException("This SQLXML object has been freed. It can no longer be accessed");
                }
            }

            @Override
            InputStream toInputStream() {
                try {
                    return value.getBinaryStream();
                } catch (SQLException e) {
                    throw new IllegalArgumentException("This SQLXML object has been freed. It can no longer be accessed");
                }
            }

            @Override
            byte[] toStringBytes(Charset charset) {
                try {
                    return value.getString().getBytes(charset);
                } catch (SQLException e) {
                    throw new IllegalArgumentException("This SQLXML object has been freed. It can no longer be accessed");
                }
            }

            @Override
            Reader toReader(Charset charset, boolean isAscii) {
                try {
                    return value.getCharacterStream();
                } catch (SQLException e) {
                    throw new IllegalArgumentException("This SQLXML object has been freed. It can no longer be accessed");
                }
            }

            @Override
            SQLXML toSQLXML() {
                return this.value;
            }
        };
    }

    /**
     * Returns the raw holder, or null when the parameter is null.
     */
    ParameterValue getValue() {
        return value;
    }

    /**
     * Marks the parameter null while keeping a caller-chosen type code.
     */
    void setValue(int newType) {
        type = newType;
        isNull = true;
        value = null;
    }

    /**
     * Marks this as an out parameter with the given type and scale; any value already set is kept.
     */
    void registerOutType(int newtype, int scale) {
        this.type = newtype;
        this.isOut = true;
        this.scale = scale;
    }

    /**
     * The new parameter shares the same holder object, so a stream or reader behind it is consumed
     * by both; cryptoMetadata is not carried over.
     */
    Parameter copy() {
        Parameter p = new Parameter();

        p.value = value;
        p.type = type;
        p.isNull = isNull;
        p.isOut = isOut;
        p.outIndex = outIndex;
        p.scale = scale;

        return p;
    }

    /**
     * Resets the type, out flag and value to the unset state, while outIndex, scale and
     * cryptoMetadata keep their values.
     */
    void clear() {
        this.type = Parameter.PARAM_NOT_SET;
        this.isOut = false;
        this.value = null;
        this.isNull = true;
    }
}
