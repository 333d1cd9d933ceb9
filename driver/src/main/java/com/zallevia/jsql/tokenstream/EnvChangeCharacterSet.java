package com.zallevia.jsql.tokenstream;

/***
 * Specific environmental packet type for character set.
 */
public class EnvChangeCharacterSet extends EnvChange
{
	private String characterSet;
	
	public EnvChangeCharacterSet(byte[] buffer, int position)
	{
		this.characterSet = this.readBVarchar(buffer, position);
	}
	
	/***
	 * Return the environmental packet type. This type is always 3.
	 * @return 3 Packet type ID
	 */
	public byte getType()
	{
		return (byte)0x03;
	}
	
	/***
	 * Return the character set specified in the environment packet.
	 */
	public String getCharacterSet()
	{
		return this.characterSet;
	}	
}
