package com.zallevia.jsql.tokenstream;

public class EnvChangePacketSize extends EnvChange
{
	private int packetSize;
	
	public EnvChangePacketSize(byte[] buffer, int position)
	{
		String newValue;
		
		newValue = this.readBVarchar(buffer, position);
		this.packetSize = Integer.parseInt(newValue);
	}
	
	public byte getType()
	{
		return (byte)0x04;
	}
	
	/***
	 * Returns the new packet size value for this environmental
	 * update.
	 * @return The new packet size value.
	 */
	public int getPacketSize()
	{
		return packetSize;
	}
}
