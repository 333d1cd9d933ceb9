/*
 * Holds the environment change of type 5, reading the local id as one count byte then that many
 * UTF-16LE characters.
 */
package com.zallevia.jsql.tokenstream;

public class EnvChangeUnicodeDataSortingLocalId extends EnvChange
{
	private String localId;
	
	public EnvChangeUnicodeDataSortingLocalId(byte[] dataBuffer, int position)
	{
		this.localId = this.readBVarchar(dataBuffer, position);
	}
	
	public byte getType()
	{
		return (byte)0x05;
	}
}
