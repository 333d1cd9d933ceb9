/*
 * Carries a packet-type match request and its outcome in public fields. Every constructor and
 * setType resets bFound to false and sets the type, with bEatPacket choosing whether a matching
 * packet is consumed (true by default) or kept. bDONEINPROCUnconditional is never set here and
 * starts as false.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public final class PacketRequestor implements Serializable
{
	public int nPacketType;
	public boolean bEatPacket; // keep or skip packet if match
	public boolean bFound;
	public boolean bDONEINPROCUnconditional;

	public PacketRequestor()
	{
		nPacketType = 0;
		bEatPacket = true;
		bFound = false;
	}

	public PacketRequestor(byte nType)
	{
		nPacketType = nType;
		bEatPacket = true;
		bFound = false;
	}

	public void setType(byte nType)
	{
		nPacketType = nType;
		bEatPacket = true;
		bFound = false;
	}

	public void setType(byte nType, boolean bEat)
	{
		nPacketType = nType;
		bEatPacket = bEat;
		bFound = false;
	}
}
