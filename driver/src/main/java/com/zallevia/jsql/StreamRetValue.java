package com.zallevia.jsql;

/**
 * Return value is a mechanism for retrieving output parameter values or 
 * computed column values. The data may be pure SQL server NULL (unknown) 
 *
 */
public final class StreamRetValue implements StreamPacket {
	

	/** Descriptor for return value */
	public int packetType = -0x54; // 0xac;

	/** Ordinal parameter position */
	public int nParamOrdinal;
	/** Return status */
	public int nStatus;
	/** Column data type */
	public int nDataType;
	/** Actual byte length (may be zero) */
	public int nActLen;
	/** Maximum possible byte length of data */
	public int nMaxLen;   
	/** Byte array for return value */
	public byte[] bData;
	/** Return value is really NULL
	 * <p>
	 * Yes, there is a difference between NULL and an empty string.*/
	public boolean bIsNull;

	public int nTotalLen;

	public StreamRetValue( byte[] data, int tokenOffset, int tdsVersion ) throws JSQLException {
		ProcessBytes( data, tokenOffset, tdsVersion );
    }	

	/**
	 * Decodes byte stream into a return value stream 
	 * @param data Byte array containing return value stream (beginning after stream descriptor)
	 * @param tokenOffset Offset into byte array containing return stream
	 * @param tdsVersion TDS version for handling differences between TDS 7.0, 7.1 and 7.2
	 * @return Total length of stream data 
	 * @throws JSQLException
	 */
	public int ProcessBytes( byte[] data, int tokenOffset, int tdsVersion ) throws JSQLException
	{	    
		if(tdsVersion >= 114){
			return ProcessBytes7_2(data, tokenOffset, tdsVersion);
		}
		else{
			return ProcessBytes7_1(data, tokenOffset, tdsVersion);
		}
	}

	/**
	 * Decodes byte stream into a return value stream for TDS 7.2 
	 * @param data Byte array containing return value stream (beginning after stream descriptor)
	 * @param tokenOffset Offset into byte array containing return stream
	 * @param tdsVersion TDS version for handling differences between TDS 7.0, 7.1 and 7.2
	 * @return Total length of stream data 
	 * @throws JSQLException
	 */
	private int ProcessBytes7_2( byte[] data, int tokenOffset, int tdsVersion ) throws JSQLException{
		int n = tokenOffset;
        int nPrecision;
		int nScale;
		nParamOrdinal = Util.readShort(data, n);
		n += 2;
		int nNameLen = 0xFF & (int)data[n]; n++;
		n += nNameLen * 2;
		nStatus = 0xFF & (int)data[n]; n++;
		n+=6;
		nDataType = 0xFF & (int)data[n]; n++;

		if(tdsVersion < 112){
			nDataType = DataTypes.fromV6StreamType ( nDataType );
		}

		int nMaxLenSize = 0; 
		
		if(tdsVersion >= 112){
			nMaxLenSize = DataTypes.getStreamLengthSize( nDataType, tdsVersion );
			n+=nMaxLenSize;
            if((nDataType == 106) || nDataType == 108 ){
    			// parameter precision and scale exist for decimal and numeric parameters
                nPrecision = 0xFF & (int)data[n]; n++;
                nScale     = 0xFF & (int)data[n]; n++;
            }
			if( nMaxLenSize == 1 ) {
				nActLen = 0xFF & (int)data[n]; n++;
				bIsNull = (nActLen == 0);
			}
			if( nMaxLenSize == 2 ) {
				nActLen = Util.readShort( data, n )  ; n+=2;
                if (nActLen == 65535) {
					bIsNull = true;
				}
			}
			if( nMaxLenSize == 4 ) {
				nActLen = Util.readInt( data, n ) ; n+=4;
				bIsNull = (nActLen == 0);
			}
		}
		else{
			nMaxLenSize = 0xFF & (int)data[n]; n++;
			if((nDataType == 106) || nDataType == 108 ){
    			// parameter precision and scale exist for decimal and numeric parameters
                nPrecision = 0xFF & (int)data[n]; n++;
                nScale     = 0xFF & (int)data[n]; n++;
			}
			nActLen = 0xFF & (int)data[n]; n++;
			if( nActLen == 0 ) bIsNull = true;
		    // intentionally ignore max length when we take positive length
		}
		// fix data type not sure if we need to worry about whether we are handling a return value/out parameter
		nDataType = DataTypes.deriveType( nDataType, nActLen, false );

		if(!bIsNull){	
			bData = new byte[ nActLen ];
			System.arraycopy(data,  n,  bData, 0,  nActLen );
			n += nActLen;
		}
		nTotalLen = n - tokenOffset;
		return nTotalLen;
		
	}

	/**
	 * Decodes byte stream into a return value stream for TDS 7.1
	 * @param data Byte array containing return value stream (beginning after stream descriptor)
	 * @param tokenOffset Offset into byte array containing return stream
	 * @param tdsVersion TDS version for handling differences between TDS 7.0 and 7.1
	 * @return Total length of stream data 
	 * @throws JSQLException
	 */
	private int ProcessBytes7_1( byte[] data, int tokenOffset, int tdsVersion ) throws JSQLException {
		int n = tokenOffset;

        int nPrecision;
		int nScale;
        nTotalLen = ((data[n++] & 0xff)) + ((data[n++] & 0xff)<<8)+2;
		int nNameLen = 0xFF & (int)data[n]; n++;
		n += (tdsVersion >= 112) ? nNameLen * 2 : nNameLen;
		nStatus = 0xFF & (int)data[n]; n++;
		n+=4;
		nDataType = 0xFF & (int)data[n]; n++;

		if(tdsVersion < 112){
			nDataType = DataTypes.fromV6StreamType ( nDataType );
		}

		int nMaxLenSize = 0; 
		
		if(tdsVersion >= 112){
			nMaxLenSize = DataTypes.getStreamLengthSize( nDataType, tdsVersion );
			n+=nMaxLenSize;

            if((nDataType == 106) || nDataType == 108 ){
    			// parameter precision and scale exist for decimal and numeric parameters
                nPrecision = 0xFF & (int)data[n]; n++;
                nScale     = 0xFF & (int)data[n]; n++;
            }
			
			if( nMaxLenSize == 1 ) {
				// byte length len
				nActLen = 0xFF & (int)data[n]; n++;
				bIsNull = (nActLen == 0);
			}
			if( nMaxLenSize == 2 ) {
				// byte length len
				nActLen = Util.readShort( data, n )  ; n+=2;
				if (nActLen == 65535) {
					bIsNull = true;
				}
			}
			if( nMaxLenSize == 4 ) {
				nActLen = Util.readInt( data, n ) ; n+=4;
				bIsNull = nActLen == 0;
			}
		}
		else{
			nMaxLenSize = 0xFF & (int)data[n]; n++;
			if((nDataType == 106) || nDataType == 108 ){
    			// parameter precision and scale exist for decimal and numeric parameters
                nPrecision = 0xFF & (int)data[n]; n++;
                nScale     = 0xFF & (int)data[n]; n++;
			}

			
			nActLen = 0xFF & (int)data[n]; n++;
			if( nActLen == 0 ) bIsNull = true;
		    // intentionally ignore max length when we take positive length
		}
		// fix data type not sure if we need to worry about whether we are handling a return value/out parameter
		nDataType = DataTypes.deriveType( nDataType, nActLen, false );

		if(!bIsNull){	
			bData = new byte[ nActLen ];
			System.arraycopy(data,  n,  bData, 0,  nActLen );
			n += nActLen;
		}
		return nTotalLen;
	}
	
    public long longValue() { 
    	int b1 = bData[0] & 0xff;
    	int b2 = (bData[1] & 0xff) << 8;
    	int b3 = (bData[2] & 0xff) << 16;
    	int b4 = (bData[3] & 0xff) << 24;
    	int result = b4 | b3 | b2 | b1;
    	return (long)result;
    }
}
