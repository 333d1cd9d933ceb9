package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.TdsVersion;
import com.zallevia.jsql.Util;

/**
 * Into this instance, which is the main done stream, the data of the done packet
 * is delivered. 
 * <br></br>
 * The information portion by the done packet is as follows. There
 * is a FINAL flag value, which is true when status does not
 * have the flag mask MORE or 0x0001.
 * <br></br>
 * Also from the done packet is the StatementCmd value
 * tracked by this packet so far. 
 * This value is retrieved with getCurCmd.
 * <br></br>
 * Also from the packet is the done row count value.
 * 
 *
 */
public final class StreamDone extends StreamPacket
{
	private int status, curCmd;
	private long doneRowCount;
	
	public byte getPacketType()
	{
		return (byte)0xFD;
	}
	
	public void setData(byte[] Buffer, int position, int tdsVersion)
	{
		
		this.status = Util.readUShortLE(Buffer, position);
		position += 2;
		this.curCmd = Util.readUShortLE(Buffer, position);
		position += 2;
		// The row count is 8 bytes from TDS 7.2 on, 4 bytes before.
		if (tdsVersion >= TdsVersion.TDS_72)
			this.doneRowCount = Util.readLong(Buffer, position);
		else
			this.doneRowCount = Util.readInt(Buffer, position);
		
	}
	
	public int getStatus()
	{
		return status;		
	}
	
	public int getCurCmd()
	{
		return curCmd;
	}
	
	public long getDoneRowCount()
	{
		return doneRowCount;		
	}
	
	/***
	 * Return true if this indicates that it is final.
	 * @return true if final data done packet.
	 */
	public boolean isFinal()
	{
		return (status & 0x01)==0;
	}
	
	/***
	 * Return true if the done command had a row count. 
	 * @return true if count is present.
	 */
	public boolean hasCount()
	{
		return (curCmd == 193)
				? false
				: (status & 16) != 0;		
	}
}
