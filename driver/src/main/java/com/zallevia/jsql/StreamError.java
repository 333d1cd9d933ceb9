package com.zallevia.jsql;

/**
 * Handles TDS error packet
 *
 */
public final class StreamError implements StreamPacket {
	/**
	 * Stream descriptor
	 */
	public int packetType = -86; // 0xaa

	private String sMsg = "";

	/**
	 * Retrieve server error text string
	 * @return Error message string from TDS packet
	 */
	public final String getMessage() {
		return sMsg;
	}

	/** Server error number */
	public int nErrorNum;
	
	/** Error state */
	public int tdsState;
	/** Error class */
	private int nClass;

	/**
	 * Error stream packet constructor
	 * @param data Data containing TDS stream
	 * @param tdsVersion TDS version
	 */
	public StreamError(byte[] data, int tdsVersion) {
		nErrorNum = Util.readInt(data, 0);
		tdsState = 0xff & (int) data[4];
		nClass = 0xff & (int) data[5];
		// Get error string

		int nIndex = 6; 
		int msgLen = Util.readShort(data, nIndex); nIndex+=2;
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<msgLen; i++ ){
			char c = (char) 0;
			if(tdsVersion >= 112){
				c = (char) Util.readShort(data, nIndex); nIndex+=2;
			} else {
				c = (char)data[nIndex]; nIndex++;
			}
			sb.append(c);
		}
		sMsg = new String(sb);
	}
	
	/** Retrieve error level */
	public int getErrorLevel()
	{
		return nClass;
	}
	
	/**
	 * Fatal error occurred if level is greater than 18
	 * @return Return true, if this is a severity 19 error or higher
	 */
	public boolean isFatalError() {
		return (nClass >= 19);
	}
}
