package com.zallevia.jsql.tokenstream;

public class EnvChangeDatabase extends EnvChange
{
	private String database;
	
	public EnvChangeDatabase(byte[] buffer, int position)
	{
		this.database = this.readBVarchar(buffer, position);
	}
	
	public byte getType()
	{
		return 0x01;
	}
	
	/**
	 * Return the database name contained in this environmental
	 * package.
	 * @return database name value.
	 */
	public String getDatabase()
	{
		return this.database;
	}
}
