package com.zallevia.jsql;

import java.io.Serializable;

/**
* This is used to initiate fetching of a particular packet type
*/
final class PacketRequestor implements Serializable
{	
	/**
	* Packet type for looking for
	*/
	int nPacketType;

	/**
	* Eat the packet
	*/
	boolean bEatPacket;

	/**
	* Did we find the packet
	*/
	boolean bFound;
	
	/**
	* Dont return unconditional DONEINPROC token
	*/
	boolean bDONEINPROCUnconditional;
	
	PacketRequestor()
	{
		nPacketType = 0;
		bEatPacket = true;
		bFound = false;
	}

	PacketRequestor(byte packetType)
	{
		// A byte is sign-extended, so values above 127 become negative ints.
		nPacketType = packetType;
		bEatPacket = true;
		bFound = false;
	}

	/**
	 * Reusing a requestor resets bFound and eating; bDONEINPROCUnconditional is never reset here.
	 */
	public void setType(byte nType) 
	{ 
		nPacketType = nType; 
		bEatPacket = true;
		bFound = false;
	}

	/**
	 * Like setType(byte) but lets the caller keep the packet rather than consume it.
	 */
	public void setType(byte nType, boolean bEat)
	{
		nPacketType = nType;
		bEatPacket = bEat;
		bFound = false;
	}	
}
