/*
 * Holds the environment change of type 6, reading its flags as one count byte then that many
 * UTF-16LE characters.
 */
package com.zallevia.jsql.tokenstream;

public class EnvChangeUnicodeDataSortingComparisonFlags extends EnvChange
{
	private String flags;
	
	public EnvChangeUnicodeDataSortingComparisonFlags(byte[] buffer, int position)
	{
		this.flags = this.readBVarchar(buffer, position);
	}

	public byte getType()
	{
		return (byte)0x06;
	}
}
