/*
 * Holds the SQL collation environment change, type 7, reading its value through Util.readLong at
 * position.
 */
package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.Util;

public class EnvChangeSQLCollation extends EnvChange
{
	private long collation;
	
	public EnvChangeSQLCollation(byte[] buffer, int position)
	{
		this.collation = Util.readLong(buffer, position);
	}

	public byte getType()
	{
		return 0x07;
	}
}
