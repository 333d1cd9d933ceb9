package com.zallevia.jsql;

/**
 Placeholder stream for unrecognised stream descriptors
 *
 */
public final class StreamUnrecognized implements StreamPacket {
	
	/** Unrecognised stream descriptor */
	public int packetType;
	
	/**
	 * Unrecognised stream constructor setting packet type/stream descriptor
	 * @param type Stream descriptor/packet type
	 */
	public StreamUnrecognized( byte type )
	{
		packetType = (int)type;
	}

}
