package com.zallevia.jsql.tokenstream;

/***
 * Parent data holder class for environmental settings.
 * All the children have a similar purpose. They declare
 * environmental settings which must be processed and
 * conditioned.
 */
public abstract class EnvChange extends StreamPacket
{
	
	/***
	 * Return data stream packet type byte.
	 */
	public byte getPacketType()
	{
		return (byte)0xE3;
	}	
	
	/***
	 * Return the specific type ID for this EVN CHANGE.
	 * @return specific type byte.
	 */
	public abstract byte getType();
}
