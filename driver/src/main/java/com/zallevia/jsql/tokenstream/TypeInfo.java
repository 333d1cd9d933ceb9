/*
 * Describes one column or parameter type. The stream constructor reads a type code byte, then
 * reads only the extra fields that code carries. The other methods work out length, precision,
 * scale, display size, JDBC type and classification from that code plus the stored fields,
 * returning constants for codes that carry no extra data. write serializes the description into an
 * IOBuffer and turns several codes into a different code with a 0xFFFF length. UDT and XML details
 * go into inner objects, built only for codes 240 and 241.
 */
package com.zallevia.jsql.tokenstream;

import java.sql.Types;

import com.zallevia.jsql.IOBuffer;

public class TypeInfo {
	/**
	 * Read unsigned from one byte, so always 0..255; every switch below keys on it.
	 */
	protected int type;
	/**
	 * Holds whichever length the code carries (one, two or four bytes); several methods treat a
	 * two-byte 0xFFFF as a special value.
	 */
	protected int length;
	protected int precision;
	protected int scale;
	/**
	 * Five raw bytes, read only for codes 35, 99, 167, 175, 231 and 239, and null otherwise.
	 */
	protected byte[] collation;
	protected XmlInfo xmlInfo;
    protected UdtInfo udtInfo;

    /**
     * A non-static inner class, so each instance belongs to a TypeInfo; in this code it is built
     * only by the stream constructor for code 241.
     */
    public class XmlInfo {
        private final byte schemaPresent;

        private final String dbName;
        private final String owningSchema;
        private final String xmlSchemaCollection;

        /**
         * The three names are read only when the flag byte is exactly 1; any other value leaves
         * them null and uses up just that byte.
         */
        private XmlInfo(TdsByteBuffer byteBuffer) {
            this.schemaPresent = byteBuffer.readByte();
            if (this.schemaPresent == 1 ){
                this.dbName = byteBuffer.readBVarchar();
                this.owningSchema = byteBuffer.readBVarchar();
                this.xmlSchemaCollection = byteBuffer.readUSVarchar();
            }
            else {
                this.dbName = null;
                this.owningSchema = null;
                this.xmlSchemaCollection = null;
            }
        }

        public byte getSchemaPresent() {
            return schemaPresent;
        }

        public String getDbName() {
            return dbName;
        }

        public String getOwningSchema() {
            return owningSchema;
        }

        public String getXmlSchemaCollection() {
            return xmlSchemaCollection;
        }
    }

    /**
     * Built only for code 240; its constructor reads a two-byte size, three one-byte-counted names
     * and one two-byte-counted name, in that order.
     */
    public class UdtInfo {
        private final int maxByteSize;
        private final String dbName;
        private final String schemaName;
        private final String typeName;
        private final String assemblyQualifiedName;

        private UdtInfo(TdsByteBuffer byteBuffer) {
            this.maxByteSize = byteBuffer.readUShortLE();
            this.dbName = byteBuffer.readBVarchar();
            this.schemaName = byteBuffer.readBVarchar();
            this.typeName = byteBuffer.readBVarchar();
            this.assemblyQualifiedName = byteBuffer.readUSVarchar();
        }

        public int getMaxByteSize() {
            return maxByteSize;
        }

        public String getDbName() {
            return dbName;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getAssemblyQualifiedName() {
            return assemblyQualifiedName;
        }
    }
	
	/**
	 * Fields the matching case does not read keep their defaults of 0 or null, and codes with no
	 * case use up only the type byte, so the cursor ends just past whatever this code carries.
	 */
	public TypeInfo(TdsByteBuffer byteBuffer) {
		type = ((int)byteBuffer.readByte()) & 0xFF;
		
		switch (type) {
		  case 34:
		  case 98:
			length = byteBuffer.readLongLE();
			break;

		  case 35:
		  case 99:
			length = byteBuffer.readLongLE();
			collation = byteBuffer.read(5);
			break;

		  case 36:
		  case 38:
		  case 104:
		  case 109:
		  case 110:
		  case 111:
			length = ((int)byteBuffer.readByte()) & 0xFF;
			break;

		  // These codes carry only a scale; getLength computes their byte length from it.
		  case 41:
		  case 42:
		  case 43:
			scale = ((int)byteBuffer.readByte()) & 0xFF;
			break;

		  case 106:
		  case 108:
			length = ((int)byteBuffer.readByte()) & 0xFF;
			precision = ((int)byteBuffer.readByte()) & 0xFF;
			scale = ((int)byteBuffer.readByte()) & 0xFF;
			break;

		  case 165:
		  case 173:
			length = byteBuffer.readUShortLE();
			break;

		  case 167:
		  case 175:
		  case 231:
		  case 239:
			length = byteBuffer.readUShortLE();
			collation = byteBuffer.read(5);
			break;
			
		  case 240:
		  	udtInfo = new UdtInfo(byteBuffer);
		  	break;

		  case 241:
		    xmlInfo = new XmlInfo(byteBuffer);
		    break;
		}
	}
	
	/**
	 * Leaves every field at 0 or null, for a caller in the package to fill in through the setters.
	 */
	TypeInfo() {
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Changing the code neither reads nor clears the extra fields, so setting 240 here leaves
	 * udtInfo null and getLength or getPrecision would then throw NullPointerException.
	 */
	@Deprecated
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Codes with a fixed size return a constant, codes 41 to 43 take their size from scale, and
	 * every other code returns the stored length.
	 */
	public int getLength() {
	    switch(type) {
	      case 40:
	    	return 3; // 3 bytes

	      case 41:
		  	switch(scale) {
		  	  case 0: case 1: case 2:
		  	    return 3;
		  	  case 3: case 4:
		  	    return 4;
		  	  default:
		  	    return 5;
		  	}

		  case 42:
		  	switch(scale) {
		  	  case 0: case 1: case 2:
		  	    return 6; //3 bytes time + 3 bytes date
		  	  case 3: case 4:
		  	    return 7; //4 bytes time + 3 bytes date
		  	  default:
		  	    return 8; //5 bytes time + 3 bytes date
		  	}

		  // Code 43 is two bytes longer than code 42 at every scale, so scale 7 gives 10.
		  case 43:
		  	switch(scale) {
		  	  case 0: case 1: case 2:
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
		  	
		  // Needs udtInfo, which only the stream constructor sets, and only for code 240.
		  case 240:
		    return udtInfo.getMaxByteSize();

		  case 241:
		    return Integer.MAX_VALUE;
	    }
	      
	    return length;
	}

	@Deprecated
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Returns a fixed digit or character count where the code sets one, and otherwise works it out
	 * from length or scale; only unmatched codes return the precision field, which the stream
	 * constructor sets only for 106 and 108.
	 */
	public int getPrecision() {
		switch (type) {
		  case 34:
		  case 35:
			 return length;
		  case 36:
			 return 36;
		  case 38:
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
		  	return 10; //10 characters in ISO 8601 date form, YYYY-MM-DD
		  case 41:
		  	// Scale 0 gives 8, otherwise the result is scale + 9, so scale 3 gives 12.
		  	return scale == 0 ? 8 : scale + 9;
		  case 42:
		  	return scale == 0 ? 19 : scale + 20;
		  case 43:
		  	return scale == 0 ? 26 : scale + 27;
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
		    return length / 2;
		  case 104:
		    return 1;
		  case 122:
			 return 10;
		  case 127:
			 return 19;
		  case 165:
		  case 167:
		  case 173:
		  case 175:
		    return length==0xFFFF?Integer.MAX_VALUE:length;
		  case 231:
		  case 239:
		  	// Maps 0xFFFF before dividing by two, so a length of 100 gives 50 and 0xFFFF gives
		  	// Integer.MAX_VALUE / 2.
		  	return (length==0xFFFF?Integer.MAX_VALUE:length)/2;
		  case 240:
		    return udtInfo.getMaxByteSize()==0xFFFF?Integer.MAX_VALUE:udtInfo.getMaxByteSize();
		  case 241:
		    return 0x3FFFFFFF;
		  // default is taken only when no case label matches, so placing it ahead of 109 to 111
		  // does not affect those codes.
		  default:
		    return precision;
		  // length-dependent types fall through to the next size table when the length is unknown
		  case 109:
			 switch (length) {
			   case 4:
				  return 7;
			   case 8:
				  return 15;
			 }
		  case 110:
			 switch (length) {
			   case 4:
				  return 10;
			   case 8:
				  return 19;
			 }
		  case 111:
			 switch (length) {
			   case 4:
				  return 16;
			   case 8:
				  return 23;
			 }
			 return 10;
		}
	}

	@Deprecated
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * Fixed-scale codes return a constant; code 111 with a length other than 4 or 8 leaves the
	 * inner switch and returns the field.
	 */
	public int getScale() {
		switch (type) {
		  case 60:
		  case 110:
		  case 122:
		    return 4;
		  case 61:
		  	return 3;
		  case 111:
		  	switch (length) {
		  	  case 4:
		  	  	return 0;
		  	  case 8:
		  	  	return 3;
		  	}
		}
		
		return scale;
	}
	
	@Deprecated
	public void setScale(int scale) {
		this.scale = scale;
	}

	public byte[] getCollation() {
		return collation;
	}

	public XmlInfo getXmlInfo() {
	    return xmlInfo;
	}

	public UdtInfo getUdtInfo() {
        return udtInfo;
    }

	/**
	 * Starts from getPrecision, adds one for a sign, then adds room by code: code 106 at precision
	 * 10 gives 12, and code 109 with length 8 gives 15 + 1 + 6 = 22.
	 */
	public int getDisplaySize(){
		int intPrecision = getPrecision();
		if(isSigned())
			intPrecision++;
		switch(type){    
			case 55:
			case 60:
			case 63:
			case 106:
			case 108:
			case 110:
			case 122:
				intPrecision++;
				break;                       
			case 59:
				intPrecision+=5;
				break;             
			case 62:
				intPrecision+=6;
				break;             
			case 109:
				switch(length){      
					case 4:
						intPrecision+=5;
						break;
					case 8:
						intPrecision+=6;
						break;
				}                    
				break;
			// With length 0xFFFF the result is Integer.MAX_VALUE; any other length falls into the
			// code 173 doubling, so length 10 gives 20.
			case 165:
			    if(getLength() == 0xFFFF){
			        intPrecision = Integer.MAX_VALUE;
			        break;
			    }
			case 173:
				intPrecision*=2;
				break;
		}            
		return intPrecision;
	}
	
	/**
	 * Codes with no case map to Types.JAVA_OBJECT.
	 */
	public int getJdbcType() {
		switch (type) {
		  case 34:
		  case 240:
			return Types.LONGVARBINARY;
		  case 35:
			return Types.LONGVARCHAR;
		  case 36:
		  case 175:
			return Types.CHAR;
		  case 38:
			switch (length) {
			  case 1:
				return Types.TINYINT;
			  case 2:
				return Types.SMALLINT;
			  case 4:
				return Types.INTEGER;
			  case 8:
				return Types.BIGINT;
			  // Code 38 with a length other than 1, 2, 4 or 8 maps to Types.REAL.
			  default:
				return Types.REAL;
			}
		  case 40:
			return Types.DATE;
		  case 41:
		  	return Types.TIME;
		  case 42:
		  case 43:
		  case 58:
		  case 61:
		  case 111:
			return Types.TIMESTAMP;
		  case 48:
			return Types.TINYINT;
		  case 50:
		  case 104:
			return Types.BIT;
		  case 52:
			return Types.SMALLINT;
		  case 56:
			return Types.INTEGER;
		  case 59:
			return Types.REAL;
		  case 60:
		  case 106:
		  case 110:
		  case 122:
			return Types.DECIMAL;
		  case 62:
			return Types.FLOAT;
		  case 98:
		  case 167:
		  	// A 0xFFFF length picks the LONG variant, as the 165 and 231 cases also do.
		  	return length==0xFFFF?Types.LONGVARCHAR:Types.VARCHAR;
		  case 99:
			return Types.LONGNVARCHAR;
		  case 108:
			return Types.NUMERIC;
		  case 109:
			switch (length) {
			  case 4:
				return Types.REAL;
			  case 8:
				return Types.FLOAT;
			  default:
				return Types.DECIMAL;
			}
		  case 127:
			return Types.BIGINT;
		  case 165:
		    return length==0xFFFF?Types.LONGVARBINARY:Types.VARBINARY;
		  case 173:
		    return Types.BINARY;
		  case 231:
		    return length==0xFFFF?Types.LONGNVARCHAR:Types.NVARCHAR;
		  case 239:
		    return Types.NCHAR;
		  case 241:
		    return Types.SQLXML;
		}
				
		return Types.JAVA_OBJECT;
	}
	
	/**
	 * Code 38 counts as signed except at length 1, which matches its Types.TINYINT mapping.
	 */
	public boolean isSigned() {
	    return (type == 52)  || (type == 56) ||
	    	   (type == 127) || (type == 38 && length != 1) ||
	    	   (type == 59)  || (type == 62) ||
	    	   (type == 109) || (type == 122) ||
	    	   (type == 60)  || (type == 110) ||
	    	   (type == 106) || (type == 108);
	}
	
	/**
	 * These are the same three codes that getScale fixes at scale 4.
	 */
	public boolean isCurrency() {
		return type == 122 || type == 60 || type == 110;
	}
	
	public boolean isSearchable() {
		return type != 35 && type != 99 && type != 34 && type != 240 && type != 241;
	}

	/**
	 * The first four codes always need a precision; the listed others need one only when
	 * getPrecision is not 1. Codes 47, 39, 45 and 37 have no case in getPrecision, so they return
	 * the precision field, which stays 0 unless set, and so count as needing it.
	 */
	public boolean precisionRequired() {
		return type == 55 ||
			   type == 106 ||
			   type == 63 ||
			   type == 108 ||
			   ((type == 47 ||
				 type == 175 ||
				 type == 39 ||
				 type == 167 ||
				 type == 45 ||
				 type == 173 ||
				 type == 37 ||
				 type == 165 ||
				 type == 239 ||
				 type == 231) &&
				getPrecision() != 1);
	}

	public boolean scaleRequired() {
		return type == 55 ||
		       type == 106 ||
		       type == 63 ||
		       type == 108;
	}

	public boolean isFixedLenType() {
		return type == 31 ||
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
			   type == 127;
	}

	public boolean isByteLenType() {
		return type == 36 || 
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
			   type == 37;
	}
	
	/**
	 * These are exactly the codes for which the constructor reads a two-byte length.
	 */
	public boolean isUshortLenType() {
		return type == 165 ||
			   type == 167 ||
			   type == 173 ||
			   type == 175 ||
			   type == 231 ||
			   type == 239;
	}
	
	/**
	 * These are the codes for which the constructor reads a four-byte length, plus 241.
	 */
	public boolean isLongLenType() {
	    return type == 34 ||
	    	   type == 99 ||
	    	   type == 98 ||
	    	   type == 35 ||
	    	   type == 241;
	}
	
	/**
	 * For 240 and 241 the length is not checked; for the three two-byte-length codes listed, only
	 * a 0xFFFF length qualifies.
	 */
	public boolean isPartLenType() {
	    return ((type == 167 ||
	             type == 165 ||
	             type == 231) && length == 0xFFFF) ||
	           (type == 241) || (type == 240);
	}

	/**
	 * Codes with no case append nothing. Some cases write a different code with a 0xFFFF length:
	 * 34 and 240 become (byte)-91, which is 165 unsigned, 35 becomes 167, and 99 and 241 become
	 * 231. For 34, 240, 35 and 99, getJdbcType gives the rewritten form the same result as the
	 * original code.
	 */
	public void write(IOBuffer byteBuffer) {
		switch(type) {
		  case 34:
		  case 240:
		    byteBuffer.bufferAppendByte((byte)-91);
		    byteBuffer.bufferAppendUShortLE(0xFFFF);
		    return;

		  case 35:
		    byteBuffer.bufferAppendByte((byte)-89);
		    byteBuffer.bufferAppendUShortLE(0xFFFF);
		    // For an object built from the stream, collation is set here, because the constructor
		    // reads it for code 35.
		    byteBuffer.bufferAppendByteArray(collation);
		    return;

		  case 36:
		  case 38:
		  case 104:
		  case 109:
		  case 110:
		  case 111:
		    byteBuffer.bufferAppendByte((byte)(type & 0xFF));
	        byteBuffer.bufferAppendByte((byte)(length & 0xFF));
	        return;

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
			byteBuffer.bufferAppendByte((byte)(type & 0xFF));       
			return;
	      
		  case 41:
		  case 42:
		  case 43:
		    byteBuffer.bufferAppendByte((byte)(type & 0xFF));
		    // Writes 7 as the scale whatever the stored scale is, so getLength on a re-read copy
		    // gives the largest size: 5, 8 or 10.
		    byteBuffer.bufferAppendByte((byte)7);
		    return;

		  case 98:
		    byteBuffer.bufferAppendByte((byte)(type & 0xFF));
		    byteBuffer.bufferAppendInt(length);
		    return;

		  case 99:
		  case 241:
		    byteBuffer.bufferAppendByte((byte)-25);
		    byteBuffer.bufferAppendUShortLE(0xFFFF);
		    // xml (241) reads no collation, so five zero bytes stand in for it.
		    byteBuffer.bufferAppendByteArray(collation != null ? collation : new byte[5]);
		    return;
		    
		  case 106:
		  case 108:
		    byteBuffer.bufferAppendByte((byte)(type & 0xFF));
		    byteBuffer.bufferAppendByte((byte)(length & 0xFF));
		    byteBuffer.bufferAppendByte((byte)(precision & 0xFF));
		    byteBuffer.bufferAppendByte((byte)(scale & 0xFF));
		    return;
		    
		  // The length is masked to 16 bits, so a stored 0xFFFF is written back out unchanged.
		  case 165:
		  case 173:
			byteBuffer.bufferAppendByte((byte)(type & 0xFF));
            byteBuffer.bufferAppendUShortLE(length & 0xFFFF);
            return;

          case 167:
          case 175:
          case 231:
          case 239:
            byteBuffer.bufferAppendByte((byte)(type & 0xFF));
            byteBuffer.bufferAppendUShortLE(length & 0xFFFF);
            byteBuffer.bufferAppendByteArray(collation);
            return;
		}
	}
}
