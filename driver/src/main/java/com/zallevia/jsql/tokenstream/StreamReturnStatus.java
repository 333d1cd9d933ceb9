package com.zallevia.jsql.tokenstream;

/***
 * The RETURNSTATUS token: the 4-byte status a stored procedure
 * returns, read just after the token byte.
 */
public final class StreamReturnStatus extends StreamPacket
{
	private int value;

	public StreamReturnStatus(TdsByteBuffer buffer)
	{
		this.value = buffer.readLongLE();
		this.position = buffer.getPosition();
	}

	public byte getPacketType()
	{
		return (byte)0x79;
	}

	public int getValue()
	{
		return value;
	}
}
