package com.zallevia.jsql.tokenstream;

/**
 * On construction of this class it is an entirely complete object. 
 * It represents what is read from the server connection when a login achnowledge token
 * packet is read back.
 * <br></br>
 * The information in this object indicates mainly the TDS version
 * as well as the minor and major version numbers.
 * 
 *
 */
public final class StreamLoginAck extends StreamPacket
{
	private byte _interface;
	private int tdsVersion;
	private String progName;
	private int majorVer, minorVer, buildNum;
	
	/**
	 * Construct the instance of the data readback from the login
	 * @param buffer
	 * @param position
	 */
	public StreamLoginAck(byte[] buffer, int position)
	{
		this._interface = buffer[position++];
		
		this.tdsVersion = ((int)buffer[position++] & 0xFF) << 24 |
						  ((int)buffer[position++] & 0xFF) << 16 |
						  ((int)buffer[position++] & 0xFF) << 8 |
						  ((int)buffer[position++] & 0xFF);

		this.progName = this.readBVarchar(buffer, position);
		position += this.progName.length()*2+1;	
		this.majorVer = (int)buffer[position++]&0x0FF;
		this.minorVer = (int)buffer[position++]&0x0FF;
		this.buildNum = ((int)buffer[position++]&0x0FF) << 8 |
						(int)buffer[position]&0x0FF;
	}
	
	public byte getPacketType()
	{
		return (byte)0xAD;
	}
	
	
	public byte getInterface()
	{
		return _interface;
	}
	
	/***
	 * Get the TDS version value returned from the SQL Server login achknowledge.
	 * @return TDS version value, like TDS_70, TDS_71, and TDS_72 used for 
	 * establishing later TDS communication and byte-stream writing.
	 */
	public int getTdsVersion()
	{
		return tdsVersion;
	}
	
	public String getProgName()
	{
		return progName;
	}
	
	public int getMajorVer()
	{
		return majorVer;
	}
	
	public int getMinorVer()
	{
		return minorVer;
	}
	
	public int getBuildNum()
	{
		return buildNum;
	}
}
