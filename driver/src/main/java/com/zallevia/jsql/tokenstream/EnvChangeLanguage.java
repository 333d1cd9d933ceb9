package com.zallevia.jsql.tokenstream;

public class EnvChangeLanguage extends EnvChange
{
	private String language;
	
	public EnvChangeLanguage(byte[] buffer, int position)
	{
		this.language = this.readBVarchar(buffer, position);
	}
	
	/***
	 * Return the language ID of this environmental change packet.
	 * @return language type ID.
	 */
	public byte getType()
	{
		return (byte)0x02;
	}
	
	public String getLanguage()
	{
		return language;
	}
}
