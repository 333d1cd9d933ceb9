package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.Util;

/**
 * This error message is returned as a result of some state.
 * Network level problem, SQL Server level problem.
 * The state of the error is here, it is a bit obscure.
 * It is returned back if things go wrong.
 * 
 *
 */
public final class StreamMessage extends StreamPacket
{
	private byte packetType;
	private int number;
	private int state;
	private int classLevel;
	private String msgText;
	private String serverName;
	private String procName;
	private int lineNumber;
	
	/**
	 * Read the packet data from the buffer.
	 * @param buffer Data to read
	 * @param position Starting position in the buffer to read.
	 */
	public StreamMessage(byte[] buffer, int position)
	{
		this.packetType = buffer[position-3];
		
		this.number = Util.readInt(buffer, position);
		position += 4;
		this.state = (int)buffer[position++] & 0x0FF;
		this.classLevel = (int)buffer[position++] & 0x0FF;
		
		this.msgText = this.readUSVarchar(buffer, position);
		position += this.msgText.length()*2+2;
		
		this.serverName = this.readBVarchar(buffer, position);
		position += this.serverName.length()*2+1;
		
		this.procName = this.readBVarchar(buffer, position);
		position += this.procName.length()*2+1;
		
		this.lineNumber = Util.readInt(buffer, position);
	}
	
	/***
	 * Return the packet type which should be the token value for
	 * this class instance.
	 * @return Byte packet type from stream.
	 */
	public byte getPacketType()
	{
		return this.packetType;
	}
	
	/***
	 * Returns the error number value for this error.
	 * @return error number.
	 */
	public int getNumber()
	{
		return number;
	}
	
	/***
	 * Get the state parameter value.
	 * @return state parameter value.
	 */
	public int getState()
	{
		return state;
	}
	
	/***
	 * Class level is the overall classification of this error or problem.
	 * @return class level value.
	 */
	public int getClassLevel()
	{
		return classLevel;
	}
	
	/***
	 * Get the message text returned from the server about this exception.
	 * @return message text.
	 */
	public String getMessage()
	{
		return msgText;
	}
	
	/***
	 * Get the server name tho generated the error segment or packet.
	 * @return name of the server
	 */
	public String getServerName()
	{
		return serverName;
	}
	
	/***
	 * Return what ever procedure goes with the error message.
	 * @return procedure name that is generated the error token
	 */
	public String getProcName()
	{
		return procName;
	}
	
	/**
	 * Return the line number in what ever procedure/batch that generated the error token.
	 * @return line number value from server error token.
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}
	
	/**
	 * Helper method which indicates that the error is a fatal error
	 * or more serious than a constraint or code-runtime error.
	 * @return true if class level is 19 or higher.
	 */
	public boolean isFatalError()
	{
		return classLevel >= 19;
	}
}
