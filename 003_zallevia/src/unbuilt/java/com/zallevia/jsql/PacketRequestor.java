/*
 * Holds a requested packet type together with the bEatPacket and bFound flags; every constructor
 * and setType call resets bFound to false and sets bEatPacket to true unless a value is passed in.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public final class PacketRequestor
implements Serializable
{
	public int nPacketType;
	public boolean bEatPacket;
	public boolean bFound;
	public boolean bDONEINPROCUnconditional;

	public  PacketRequestor()
	{
	 nPacketType = 0;
	 bEatPacket = true;
	 bFound = false;
	}

	public  PacketRequestor(byte n, boolean bEatIt)
	{
	 nPacketType = n;
	 bEatPacket = bEatIt;
	 bFound = false;
	}

	public  PacketRequestor(byte n)
	{
	 nPacketType = n;
	 bEatPacket = true;
	 bFound = false;
	}

	/**
	 * Lets one object be reused for a new type, dropping any earlier bFound result.
	 */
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
