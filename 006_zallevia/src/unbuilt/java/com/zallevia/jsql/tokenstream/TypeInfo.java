/*
 * Reads a column type description from a TDS byte stream and derives JDBC-facing metadata from it.
 * The constructor reads a leading type byte, then reads only the fields that code carries: a
 * length, a precision and scale, a five-byte collation, or an XmlInfo or UdtInfo block. The other
 * getters compute their answers from the stored type code together with length or scale, so they
 * give meaningful results only after that parse. write() sends the description back to an
 * IOBuffer, mapping some codes to another code with a 0xffff length. getCharSet turns the first
 * two collation bytes into a Java Charset.
 */
package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.IOBuffer;

import java.nio.charset.Charset;

/**
 * Encapsulates TDS field data type information
 */
public class TypeInfo {
    /**
     * Information for XML columns
     */
    public class XmlInfo {
        /**
         * Flag byte read first from the stream; only the value 0x01 causes the three name strings
         * to be read.
         */
        private final byte schemaPresent;
        private final String dbName;
        private final String owningSchema;
        private final String xmlSchemaCollection;

        /**
         * Reads schema data from stream
         * @param byteBuffer stream reader
         */
        private XmlInfo(TdsByteBuffer byteBuffer) {
            // The fields are read in a fixed order (flag, database name, schema, collection), so
            // this constructor must run exactly where the XML type block begins in the stream.
            schemaPresent = byteBuffer.readByte();
            // Any flag other than 0x01 leaves all three names null; both branches assign every
            // final field, as Java requires.
            if (schemaPresent == 0x01) {
                dbName = byteBuffer.readBVarchar();
                owningSchema = byteBuffer.readBVarchar();
                // The collection name is read with readUSVarchar rather than readBVarchar, unlike
                // the two names before it.
                xmlSchemaCollection = byteBuffer.readUSVarchar();
            }
            else {
                dbName = null;
                owningSchema = null;
                xmlSchemaCollection = null;
            }
        }

        /**
         * Gets flag for presence of schema info
         * @return 1 if schema info is present
         */
        public byte getSchemaPresent() {
            return schemaPresent;
        }

        /**
         * Gets schema's database name
         * @return possibly null
         */
        public String getDbName() {
            return dbName;
        }

        /**
         * Gets schema name
         * @return possibly null
         */
        public String getOwningSchema() {
            return owningSchema;
        }

        /**
         * Gets collection name
         * @return possibly null
         */
        public String getXmlSchemaCollection() {
            return xmlSchemaCollection;
        }
    }

    /**
     * Information for user-defined columns
     */
    public class UdtInfo {
        /**
         * Unsigned 16-bit value in the range 0 to 65535; getPrecision reports 65535 as
         * Integer.MAX_VALUE, and getLength returns this value for code 240.
         */
        private final int maxByteSize;
        private final String dbName;
        private final String schemaName;
        private final String typeName;
        private final String assemblyQualifiedName;

        /*
         * Reads udt data from stream
         */
        private UdtInfo(TdsByteBuffer byteBuffer) {
            // Reads the size, then three names, then the assembly name, in that order; the stream
            // must be positioned right after the type byte 240.
            maxByteSize = byteBuffer.readUShortLE();
            dbName = byteBuffer.readBVarchar();
            schemaName = byteBuffer.readBVarchar();
            typeName = byteBuffer.readBVarchar();
            assemblyQualifiedName = byteBuffer.readUSVarchar();
        }

        /**
         * Gets max byte size
         * @return integer value
         */
        public int getMaxByteSize() {
            return maxByteSize;
        }

        /**
         * Gets database name
         * @return database name
         */
        public String getDbName() {
            return dbName;
        }

        /**
         * Gets schema name
         * @return schema name
         */
        public String getSchemaName() {
            return schemaName;
        }

        /**
         * Gets type name
         * @return type name
         */
        public String getTypeName() {
            return typeName;
        }

        /**
         * Gets assembly qualified name
         * @return assembly qualified name
         */
        public String getAssemblyQualifiedName() {
            return assemblyQualifiedName;
        }
    }

    /**
     * TDS column type
     */
    protected int type;
    /**
     * Length of storage type
     */
    protected int length;
    /**
     * Maximum precision
     */
    protected int precision;
    /**
     * Maximum scale
     */
    protected int scale;
    /**
     * Collation information (if present)
     */
    protected byte[] collation;
    /**
     * Schema information (if present)
     */
    protected XmlInfo xmlInfo;
    /**
     * UDT information (if present)
     */
    protected UdtInfo udtInfo;

    /**
     * Initializes instance with data from stream reader
     *
     * @param byteBuffer stream reader
     */
    public TypeInfo(TdsByteBuffer byteBuffer) {
        // readByte yields a signed byte, so the mask keeps codes above 127 positive: byte 0xE7
        // reads as -25 and becomes 231 after masking, matching the case labels below.
        this.type = byteBuffer.readByte() & 0xFF;
        // The code decides which extra bytes follow; the branch must consume exactly those so the
        // stream stays aligned for whatever is read next.
        switch (type) {
            // four byte length
            case 34:
            case 98:
                // The length comes from readLongLE and is held in an int; getPrecision returns it
                // directly for codes 34 and 35.
                length = byteBuffer.readLongLE();
                break;
            // four byte length with collation
            case 35:
            case 99:
                length = byteBuffer.readLongLE();
                // The collation is kept as five raw bytes; getCharSet reads only the first two of
                // them.
                collation = byteBuffer.read(5);
                break;
            // one byte length
            case 36:
            case 38:
            case 104:
            case 109:
            case 110:
            case 111:
                // Masking keeps one-byte lengths from 128 to 255 positive instead of turning them
                // into negative ints.
                length = byteBuffer.readByte() & 0xff;
                break;
            // one byte scale
            case 41:
            case 42:
            case 43:
                // These codes carry only a scale; length stays 0, and getLength and getPrecision
                // derive their values from the scale instead.
                scale = byteBuffer.readByte() & 0xff;
                break;
            // Three single bytes follow in the order length, precision, scale; write() emits them
            // in the same order.
            case 106:
            case 108:
                length = byteBuffer.readByte() & 0xff;
                precision = byteBuffer.readByte() & 0xff;
                scale = byteBuffer.readByte() & 0xff;
                break;
            // two byte length
            case 165:
            case 173:
                // Unsigned 16-bit length; the value 0xffff is treated elsewhere as the unbounded
                // marker (getPrecision, getJdbcType, isPartLenType).
                length = byteBuffer.readUShortLE();
                break;
            // two byte length with collation
            case 167:
            case 175:
            case 231:
            case 239:
                length = byteBuffer.readUShortLE();
                collation = byteBuffer.read(5);
                break;
            case 240:
                // The UDT block supplies its own size, so length stays 0 and getLength reads
                // udtInfo instead.
                udtInfo = new UdtInfo(byteBuffer);
                break;
            case 241:
                // The XML block carries no length; getLength and getPrecision return fixed values
                // for code 241.
                xmlInfo = new XmlInfo(byteBuffer);
                break;
            // Any other code reads no further bytes and leaves length, precision and scale at 0;
            // getLength, getPrecision and isFixedLenType cover several such codes with constant
            // values.
            default:
                break;
        }
    }

    /**
     * Default constructor.
     */
    TypeInfo() {
    }

    /**
     * Gets type code
     *
     * @return type code
     */
    public int getType() {
        return type;
    }

    /**
     * Sets new type value
     *
     * @param type new type code
     */
    @Deprecated
    public void setType(int type) {
        // Only the code changes; length, scale and collation keep the values read for the old
        // code, and every derived getter will now interpret them under the new code.
        this.type = type;
    }

    /**
     * Gets type length
     * @return length value
     */
    public int getLength() {
        // Codes that carry no length get a fixed storage size here; every other code falls through
        // to the stored length.
        switch (type) {
            case 40:
                return 3;
            case 41:
                // Storage grows with the scale read in the constructor: scale 0 to 2 gives 3,
                // scale 3 or 4 gives 4, and scale 7 gives 5.
                switch(scale) {
                    case 0:case 1: case 2:
                        return 3;
                    case 3: case 4:
                        return 4;
                    default:
                        return 5;
                }
            case 42:
                // Each result is 3 more than the code 41 value for the same scale, for example
                // scale 7 gives 8.
                switch(scale) {
                    case 0:case 1: case 2:
                        return 6;
                    case 3: case 4:
                        return 7;
                    default:
                        return 8;
                }
            case 43:
                // Each result is 5 more than the code 41 value for the same scale, for example
                // scale 3 gives 9.
                switch(scale) {
                    case 0:case 1: case 2:
                        return 8;
                    case 3: case 4:
                        return 9;
                    default:
                        return 10;
                }
            case 48:
            case 50:
                return 1;
            case 52:
                return 2;
            case 56:
            case 58:
            case 59:
            case 122:
                return 4;
            case 60:
            case 61:
            case 62:
            case 127:
                return 8;
            case 240:
                // Relies on udtInfo having been built by the constructor for code 240.
                return udtInfo.getMaxByteSize();
            case 241:
                return Integer.MAX_VALUE;
            default:
                // This is the stored length, which is 0 for any code whose constructor branch read
                // none.
                return length;
        }
    }

    /**
     * Gets type precision
     * @return precision value
     */
    public int getPrecision() {
        // Fixed-width codes return a constant digit count; variable codes derive theirs from
        // length, scale or the UDT size.
        switch (type) {
            case 34:
            case 35:
                // For these codes the four-byte length read by the constructor doubles as the
                // precision.
                return length;
            case 36:
                return 36;
            case 38:
                // The digit count follows the byte width: 1 gives 3, 2 gives 5, 4 gives 10, 8
                // gives 19, and any other length gives 1.
                switch (length) {
                    case 1:
                        return 3;
                    case 2:
                        return 5;
                    case 4:
                        return 10;
                    case 8:
                        return 19;
                    default:
                        return 1;
                }
            case 40:
                return 10;
            case 41:
                // Scale 0 gives 8; otherwise the scale is added to 9, so scale 7 gives 16.
                switch(scale) {
                    case 0:
                        return 8;
                    default:
                        return scale + 9;
                }
            case 42:
                // Scale 0 gives 19; otherwise the scale is added to 20, so scale 3 gives 23.
                switch(scale) {
                    case 0:
                        return 19;
                    default:
                        return scale + 20;
                }
            case 43:
                // Scale 0 gives 26; otherwise the scale is added to 27, so scale 7 gives 34.
                switch(scale) {
                    case 0:
                        return 26;
                    default:
                        return scale + 27;
                }
            case 48:
                return 3;
            case 50:
                return 1;
            case 52:
                return 5;
            case 56:
                return 10;
            case 58:
                return 16;
            case 59:
                return 7;
            case 60:
                return 19;
            case 61:
                return 23;
            case 62:
                return 15;
            case 98:
                return 0;
            case 99:
                // The stored byte length is halved, so a length of 8000 gives 4000.
                return length / 2;
            case 104:
                return 1;
            case 109:
                // Width 4 gives 7 and width 8 gives 15; any other length falls back to 10.
                switch (length) {
                    case 4:
                        return 7;
                    case 8:
                        return 15;
                    default:
                        return 10;
                }
            case 110:
                switch (length) {
                    case 4:
                        return 10;
                    case 8:
                        return 19;
                    default:
                        return 10;
                }
            case 111:
                switch (length) {
                    case 4:
                        return 16;
                    case 8:
                        return 23;
                    default:
                        return 10;
                }
            case 122:
                return 10;
            case 127:
                return 19;
            case 165:
            case 167:
            case 173:
            case 175:
                // A length of 65535 is reported as Integer.MAX_VALUE; any other length is the
                // precision as is.
                return length == 65535 ? Integer.MAX_VALUE : length;
            case 231:
            case 239:
                // The halving happens after the substitution, so 65535 gives Integer.MAX_VALUE / 2
                // = 1073741823 and a length of 8000 gives 4000.
                return (length == 65535 ? Integer.MAX_VALUE : length) / 2;
            case 240:
                // Same rule as above, applied to the UDT's own size instead of length.
                return udtInfo.getMaxByteSize() == 65535 ? Integer.MAX_VALUE : udtInfo.getMaxByteSize();
            case 241:
                return 1073741823;
            default:
                // The stored precision is nonzero only for codes 106 and 108, the only ones whose
                // constructor branch reads it.
                return precision;
        }
    }

    /**
     * Gets type scale
     * @return the scale
     */
    public int getScale() {
        // Codes 60, 110 and 122 always report scale 4, whatever the scale field holds.
        switch (type) {
            case 60:
            case 110:
            case 122:
                return 4;
            case 61:
                return 3;
            case 111:
                // Width 4 gives scale 0 and width 8 gives 3; any other width returns the scale
                // field, which the constructor never sets for code 111 and so is 0.
                switch (length) {
                    case 4:
                        return 0;
                    case 8:
                        return 3;
                    default:
                        return scale;
                }
            default:
                // The stored scale, read only for codes 41 to 43, 106 and 108.
                return scale;
        }
    }

    /**
     * Gets collation information
     * @return byte array with collation data
     */
    public byte getCollation()[] {
        return collation;
    }

    /**
     * Gets schema information
     * @return XmlInfo instance
     */
    public XmlInfo getXmlInfo() {
        // Non-null only when the constructor read type code 241.
        return xmlInfo;
    }

    /**
     * Gets UDT information
     *
     * @return UdtInfo instance
     */
    public UdtInfo getUdtInfo() {
        // Non-null only when the constructor read type code 240; getLength and getPrecision
        // dereference it for that code.
        return udtInfo;
    }

    /**
     * Gets the maximum size in characters required to display the data from
     * this column.
     *
     * @return integer value
     */
    public int getDisplaySize() {
        // Starts from getPrecision and adds room for a sign, a separator or extra characters,
        // depending on the code.
        int displaySize = getPrecision();

        // Is the column a signed data type?
        if (isSigned()) {
            // One extra character for the minus sign on every code that isSigned accepts.
            displaySize++;
        }

        // Worked example: code 60 has precision 19, plus 1 for the sign and 1 for the separator,
        // giving 21.
        switch (type) {
            case 55:
            case 60:
            case 63:
            case 106:
            case 108:
            case 110:
            case 122:
                // extra character for the decimal separator
                displaySize++;
                break;
            case 59:
                // Code 59 has precision 7, plus 1 for the sign and 5 extra, giving 13.
                displaySize += 5;
                break;
            case 62:
                // Code 62 has precision 15, plus 1 for the sign and 6 extra, giving 22.
                displaySize += 6;
                break;
            case 109:
                switch (length) {
                    case 4:
                        displaySize += 5;
                        break;
                    case 8:
                        displaySize += 6;
                        break;
                    default:
                        break;
                }
                break;
            case 165:
                // At length 0xffff the break skips the doubling and returns Integer.MAX_VALUE; any
                // other length falls through into the code 173 case and is doubled.
                if (getLength() == 0xffff) {
                    displaySize = Integer.MAX_VALUE;
                    break;
                }
            case 173:
                // Doubles the precision, which equals the length here, so a length of 100 gives
                // 200.
                displaySize *= 2;
                break;
            default:
                break;
        }
        return displaySize;
    }

    /**
     * Get matching column type from java.sql.Types
     * @return integer value
     */
    public int getJdbcType() {
        // Maps the code, and for some codes the length, to a java.sql.Types constant.
        switch (type) {
            case 34:
            case 240:
                return java.sql.Types.LONGVARBINARY;
            case 35:
                return java.sql.Types.LONGVARCHAR;
            case 36:
            case 175:
                return java.sql.Types.CHAR;
            case 38:
                // Width picks the integer type; any width other than 1, 2, 4 or 8 maps to REAL.
                switch (length) {
                    case 1:
                        return java.sql.Types.TINYINT;
                    case 2:
                        return java.sql.Types.SMALLINT;
                    case 4:
                        return java.sql.Types.INTEGER;
                    case 8:
                        return java.sql.Types.BIGINT;
                    default:
                        return java.sql.Types.REAL;
                }
            case 40:
                return java.sql.Types.DATE;
            case 41:
                return java.sql.Types.TIME;
            case 42:
            case 58:
            case 61:
            case 111:
                return java.sql.Types.TIMESTAMP;
            case 43:
                return java.sql.Types.TIMESTAMP;
            case 48:
                return java.sql.Types.TINYINT;
            case 50:
            case 104:
                return java.sql.Types.BIT;
            case 52:
                return java.sql.Types.SMALLINT;
            case 56:
                return java.sql.Types.INTEGER;
            case 59:
                return java.sql.Types.REAL;
            case 60:
            case 106:
            case 110:
            case 122:
                return java.sql.Types.DECIMAL;
            case 62:
                return java.sql.Types.DOUBLE;
            case 98:
            case 167:
                // Only a length of exactly 0xffff selects LONGVARCHAR; any other length is
                // VARCHAR.
                return length == 0xffff ? java.sql.Types.LONGVARCHAR : java.sql.Types.VARCHAR;
            case 99:
                return java.sql.Types.LONGNVARCHAR;
            case 108:
                return java.sql.Types.NUMERIC;
            case 109:
                switch (length) {
                    case 4:
                        return java.sql.Types.REAL;
                    case 8:
                        return java.sql.Types.DOUBLE;
                    default:
                        return java.sql.Types.DECIMAL;
                }
            case 127:
                return java.sql.Types.BIGINT;
            case 165:
                // A length of 0xffff marks the unbounded variant, matching the 0xffff checks in
                // getPrecision and getDisplaySize.
                return length == 0xffff ? java.sql.Types.LONGVARBINARY : java.sql.Types.VARBINARY;
            case 173:
                return java.sql.Types.BINARY;
            case 231:
                return length == 0xffff ? java.sql.Types.LONGNVARCHAR : java.sql.Types.NVARCHAR;
            case 239:
                return java.sql.Types.NCHAR;
            case 241:
                return java.sql.Types.SQLXML;
            default:
                // Every code not listed, including the ones the constructor does not recognise,
                // maps to JAVA_OBJECT.
                return java.sql.Types.JAVA_OBJECT;
        }
    }

    /**
     * Gets indication if type is numeric (signed)
     * @return boolean value
     */
    public boolean isSigned() {
        // Code 38 counts as signed at every width except 1, which getJdbcType maps to TINYINT.
        return (type == 52
                || type == 56
                || type == 127
                || type == 38 && length != 1
                || type == 59
                || type == 62
                || type == 109
                || type == 122
                || type == 60
                || type == 110
                || type == 106
                || type == 108);
    }

    /**
     * Gets indication type is a currency
     * @return boolean value
     */
    public boolean isCurrency() {
        // The same three codes get a fixed scale of 4 in getScale.
        return type == 122 || type == 60 || type == 110;
    }

    /**
     * Checks if columns of this type can be used in WHERE clauses
     * @return boolean value
     */
    public boolean isSearchable() {
        // Excludes the five codes that getJdbcType maps to long, object or XML types.
        return (type != 35 &&
                type != 99 &&
                type != 34 &&
                type != 240 &&
                type != 241);
    }

    /**
     * Gets indication if column precision is required
     * @return boolean value
     */
    public boolean precisionRequired() {
        // && binds tighter than ||, so the getPrecision() != 1 test applies only to the
        // parenthesised group; codes 55, 106, 63 and 108 always return true. For example, code 167
        // with length 1 has precision 1 and returns false.
        return type == 55 ||
                type == 106 ||
                type == 63 ||
                type == 108 ||
                (type == 47 ||
                type == 175 ||
                type == 39 ||
                type == 167 ||
                type == 45 ||
                type == 173 ||
                type == 37 ||
                type == 165 ||
                type == 239 ||
                type == 231) && getPrecision() != 1;
    }

    /**
     * Gets indications if column scale is required
     * @return boolean value
     */
    public boolean scaleRequired() {
        // Of the four codes listed here, the constructor reads a scale only for 106 and 108.
        return (type == 55
                || type == 106
                || type == 63
                || type == 108);
    }

    /**
     * Gets indication if column uses fixed length storage
     * @return boolean value
     */
    public boolean isFixedLenType() {
        // Most of these codes reach the constructor's default branch, so they carry no length
        // bytes in the stream.
        return (type == 31 ||
                type == 48 ||
                type == 50 ||
                type == 52 ||
                type == 56 ||
                type == 58 ||
                type == 59 ||
                type == 60 ||
                type == 61 ||
                type == 62 ||
                type == 122 ||
                type == 127);
    }

    /**
     * Gets indication if column is represented with single byte length
     * @return boolean value
     */
    public boolean isByteLenType() {
        // Codes whose values carry a one-byte length prefix.
        return (type == 36 ||
                type == 38 ||
                type == 55 ||
                type == 63 ||
                type == 104 ||
                type == 106 ||
                type == 108 ||
                type == 109 ||
                type == 110 ||
                type == 111 ||
                type == 40 ||
                type == 41 ||
                type == 42 ||
                type == 43 ||
                type == 47 ||
                type == 39 ||
                type == 45 ||
                type == 37);
    }

    /**
     * Gets indication if column is represented with two byte length
     * @return boolean value
     */
    public boolean isUshortLenType() {
        // These are the codes the constructor reads with a two-byte length.
        return (type == 165 ||
                type == 167 ||
                type == 173 ||
                type == 175 ||
                type == 231 ||
                type == 239);
    }

    /**
     * Gets indication if column is represented with four byte length
     * @return boolean value
     */
    public boolean isLongLenType() {
        return (type == 34 ||
                type == 99 ||
                type == 98 ||
                type == 35 ||
                type == 241);
    }

    /**
     * Gets indication that column is represented with multiple chunks
     * @return boolean value
     */
    public boolean isPartLenType() {
        // Codes 167, 165 and 231 count as chunked only at length 0xffff; codes 241 and 240 always
        // do.
        return (((type == 167 ||
                type == 165 ||
                type == 231) && length == 0xffff) ||
                type == 241 ||
                type == 240);
    }

    /**
     * Writes instance to stream
     * @param byteBuffer I/O buffer
     */
    public void write(IOBuffer byteBuffer) {
        // Emits a type byte and then the fields for that code; several codes are sent under a
        // different code with a 0xffff length.
        switch (type) {
        // sent as max-length binary
            case 34:
            case 240:
                // (byte) -91 is 0xA5, that is code 165, so codes 34 and 240 are written as code
                // 165 with length 0xffff.
                byteBuffer.bufferAppendByte((byte) -91);
                byteBuffer.bufferAppendUShortLE(0xffff);
                break;

        // sent as max-length varchar
            case 35:
                // (byte) -89 is 0xA7, code 167, written with length 0xffff followed by the stored
                // collation.
                byteBuffer.bufferAppendByte((byte) -89);
                byteBuffer.bufferAppendUShortLE(0xffff);
                byteBuffer.bufferAppendByteArray(collation);
                break;

        // 1 byte length
            case 36:
            case 38:
            case 104:
                // The masks keep the low byte of the type and the length.
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                byteBuffer.bufferAppendByte((byte) (length & 0xff));
                break;

        // no length
            case 40:
            case 48:
            case 50:
            case 52:
            case 56:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 122:
            case 127:
                // These codes write only their type byte, with no length.
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                break;

        // 1 byte scale
            case 41:
            case 42:
            case 43:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                // The scale byte written is always 7, whatever the scale field holds.
                byteBuffer.bufferAppendByte((byte) 7);
                break;

            case 98:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                // The stored length is written with bufferAppendInt, four bytes, after the type
                // byte.
                byteBuffer.bufferAppendInt(length);
                break;

        // sent as max-length nvarchar
            case 99:
            case 241:
                // (byte) -25 is 0xE7, code 231, written with length 0xffff.
                byteBuffer.bufferAppendByte((byte) -25);
                byteBuffer.bufferAppendUShortLE(0xffff);
                // Code 241 reads no collation, so five zero bytes keep the stream well formed.
                byteBuffer.bufferAppendByteArray(collation != null ? collation : new byte[5]);
                break;

            case 106:
            case 108:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                byteBuffer.bufferAppendByte((byte) (length & 0xff));
                // Length, precision and scale are written in the same order the constructor reads
                // them.
                byteBuffer.bufferAppendByte((byte) (precision & 0xff));
                byteBuffer.bufferAppendByte((byte) (scale & 0xff));
                break;

            case 109:
            case 110:
            case 111:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                byteBuffer.bufferAppendByte((byte) (length & 0xff));
                break;

        // 2 byte length
            case 165:
            case 173:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                // Only the low 16 bits of length are written.
                byteBuffer.bufferAppendUShortLE(0xffff & length);
                break;

        // 2 byte length with collation
            case 167:
            case 175:
            case 231:
            case 239:
                byteBuffer.bufferAppendByte((byte) (type & 0xff));
                byteBuffer.bufferAppendUShortLE(0xffff & length);
                // The stored collation bytes follow the two-byte length.
                byteBuffer.bufferAppendByteArray(collation);
                break;

            // Any other code writes nothing at all, not even its type byte.
            default:
                break;
        }
    }

    /**
     * Gets character set based on column collation.
     *
     * @return corresponding character set
     */
    public Charset getCharSet() {
        // Needs a collation with more than two bytes; otherwise the method skips to returning
        // null.
        if (collation != null && collation.length > 2) {
            String charSet = null;
            // The first byte is the low byte of the id: bytes 0x09 then 0x04 give 0x09 + 0x04 *
            // 256 = 0x0409, which falls in the Cp1252 group.
            switch ((collation[0] & 0xff) + (collation[1] & 0xff) * 256) {
                // Arabic
                case 0x0401:
                case 0x0420:
                case 0x0429:
                case 0x0480:
                case 0x048C:
                case 0x0801:
                case 0x0C01:
                case 0x1001:
                case 0x1401:
                case 0x1801:
                case 0x1C01:
                case 0x2001:
                case 0x2401:
                case 0x2801:
                case 0x2C01:
                case 0x3001:
                case 0x3401:
                case 0x3801:
                case 0x3C01:
                case 0x4001:
                    charSet = "Cp1256";
                    break;

                // Cyrillic
                case 0x0402:
                case 0x0419:
                case 0x0422:
                case 0x0423:
                case 0x0428:
                case 0x042F:
                case 0x043F:
                case 0x0440:
                case 0x0444:
                case 0x0450:
                case 0x046D:
                case 0x0485:
                case 0x082C:
                case 0x0843:
                case 0x0850:
                case 0x0C1A:
                case 0x1C1A:
                case 0x201A:
                    charSet = "Cp1251";
                    break;

                // W. Europe
                case 0x0403:
                case 0x0406:
                case 0x0407:
                case 0x0409:
                case 0x040A:
                case 0x040B:
                case 0x040C:
                case 0x040F:
                case 0x0410:
                case 0x0413:
                case 0x0414:
                case 0x0416:
                case 0x0417:
                case 0x041D:
                case 0x0421:
                case 0x042B:
                case 0x042D:
                case 0x042E:
                case 0x0432:
                case 0x0434:
                case 0x0435:
                case 0x0436:
                case 0x0437:
                case 0x0438:
                case 0x043B:
                case 0x043E:
                case 0x0441:
                case 0x0452:
                case 0x0456:
                case 0x045D:
                case 0x045E:
                case 0x0462:
                case 0x0464:
                case 0x0468:
                case 0x046A:
                case 0x046B:
                case 0x046C:
                case 0x046E:
                case 0x046F:
                case 0x0470:
                case 0x0478:
                case 0x047A:
                case 0x047C:
                case 0x047E:
                case 0x0482:
                case 0x0483:
                case 0x0484:
                case 0x0486:
                case 0x0487:
                case 0x0488:
                case 0x0807:
                case 0x0809:
                case 0x080A:
                case 0x080C:
                case 0x0810:
                case 0x0813:
                case 0x0814:
                case 0x0816:
                case 0x081D:
                case 0x082E:
                case 0x083B:
                case 0x083C:
                case 0x083E:
                case 0x085D:
                case 0x085F:
                case 0x086B:
                case 0x0C07:
                case 0x0C09:
                case 0x0C0A:
                case 0x0C0C:
                case 0x0C3B:
                case 0x0C6B:
                case 0x1007:
                case 0x1009:
                case 0x100A:
                case 0x100C:
                case 0x103B:
                case 0x1407:
                case 0x1409:
                case 0x140A:
                case 0x140C:
                case 0x143B:
                case 0x1809:
                case 0x180A:
                case 0x180C:
                case 0x183B:
                case 0x1C09:
                case 0x1C0A:
                case 0x1C3B:
                case 0x2009:
                case 0x200A:
                case 0x203B:
                case 0x2409:
                case 0x240A:
                case 0x243B:
                case 0x2809:
                case 0x280A:
                case 0x2C09:
                case 0x2C0A:
                case 0x3009:
                case 0x300A:
                case 0x3409:
                case 0x340A:
                case 0x380A:
                case 0x3C0A:
                case 0x4009:
                case 0x400A:
                case 0x4409:
                case 0x440A:
                case 0x4809:
                case 0x480A:
                case 0x4C0A:
                case 0x500A:
                case 0x540A:
                    charSet = "Cp1252";
                    break;

                // Chinese (TW, HK, MO)
                case 0x0404:
                case 0x0C04:
                case 0x1404:
                    charSet = "MS950";
                    break;

                // Central Europe
                case 0x0405:
                case 0x040E:
                case 0x0415:
                case 0x0418:
                case 0x041A:
                case 0x041B:
                case 0x041C:
                case 0x0424:
                case 0x0442:
                case 0x081A:
                case 0x101A:
                case 0x141A:
                case 0x181A:
                    charSet = "Cp1250";
                    break;

                // Greek
                case 0x0408:
                    charSet = "Cp1253";
                    break;

                // Hebrew
                case 0x040D:
                    charSet = "Cp1255";
                    break;

                // Japanese (Shift-JIS)
                case 0x0411:
                    charSet = "MS932";
                    break;

                // Korean
                case 0x0412:
                    charSet = "MS949";
                    break;

                // Thai
                case 0x041E:
                    charSet = "MS874";
                    break;

                // Turkish
                case 0x041F:
                case 0x042C:
                case 0x0443:
                    charSet = "Cp1254";
                    break;

                // Baltic
                case 0x0425:
                case 0x0426:
                case 0x0427:
                case 0x0827:
                    charSet = "Cp1257";
                    break;

                // Vietnamese
                case 0x042A:
                    charSet = "Cp1258";
                    break;

                // Chinese (PRC, SG)
                case 0x0804:
                case 0x1004:
                    charSet = "MS936";
                    break;

                // An unlisted id leaves charSet null, so the method returns null.
                default:
                    break;
            }
            // Charset.isSupported guards forName, so a name the running JVM lacks gives null
            // instead of an exception.
            if (charSet != null && Charset.isSupported(charSet)) {
                return Charset.forName(charSet);
            }
        }
        // Returned when there is no collation, it is too short, the id is unlisted, or the charset
        // is unsupported.
        return null;
    }
}
