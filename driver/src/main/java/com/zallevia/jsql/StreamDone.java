package com.zallevia.jsql;

/**
 * Process done and done in proc streams
 *
 */
public final class StreamDone implements StreamPacket {

	/** TDS status bits for end of batch */
	private short status;
	/** Count associated with end of batch */
	private int rowCount;

	/** Return status */
	private int retStat;
	private int transactionState;
	/** Signifies validity of return status */
	private boolean isRetStatSet;
	
	/** Packet type - stream descriptor byte */
	private int packetType; 
	
	/**
	 * Stream done constructor
	 * @param bType Stream descriptor byte
	 */
public StreamDone(byte bType)
	{
	packetType = bType;
	}	

	/**
	 * Decodes TDS byte stream 
	 * @param bType Stream descriptor byte
	 * @param data Byte array containing TDS stream for same type as the stream done packet
	 * @param nOffset Offset into byte array for TDS stream decode
	 */
	public void setData(byte bType, byte[] data, int nOffset) {
		
		packetType = bType;
		int n = nOffset;
		// Get done stream
		status = Util.readShort(data, n); n+=2;
		transactionState = Util.readShort(data, n); n+=2;
		rowCount = Util.readInt(data, n);
	}

	/**
	 * Retrieve number of results
	 * @return Number of results
	 */
	public final int getRowCount() {
		return rowCount;
	}

	/**
	 * Is this the last done stream
	 * @return True, if this is the final done stream
	 */
	public final boolean isFinal()
	{
		return (status & 1)==0;
	}
	
	/** Does this stream have counts */
	public final boolean hasCount() {
	    if( transactionState == 0xc1 ){
	        return false;
	    }
		return ((status & 0x10)!=0);
	}
	
	/** Does the result have further results */
	public final boolean moreResults(){
		return ((status & 1)!=0);
	}
	
	public final boolean wasCanceled() {
		return ((status & 0x20)!=0);
	}
	
	/** Do we have a return status */
	public final boolean haveRetStat() {
		return isRetStatSet;
	}
	
	/**
	 * Assign return status
	 * @param value Return status
	 */
	public final void setRetStat(int value) {
		retStat = value;
		isRetStatSet = true;
	}
	
	/**
	 * Retrieve return status
	 * @return Return status
	 */
	public final int getRetStat() {
		return retStat;
	}
	
}
