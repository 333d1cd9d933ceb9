package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.buffer.IDataReader;

import java.nio.charset.Charset;

public abstract class StreamPacket 
{
	protected int position;
	
	public int getPosition(){return position;}
			
	/***
	 * Return the type ID of the byte stream packet. This value
	 * is returned with the packet as presented. There
	 * are hard-coded values because we are mapping to what is
	 * in the stream.
	 * @return Byte type value of the packet
	 */
	public abstract byte getPacketType();
	
	protected String readUSVarchar(byte[] buffer, int position)
	{		
		byte[] bytes;
		
		int dataLength = ((int)buffer[position++] & 0x0FF) |
						 ((int)buffer[position++] & 0x0FF) << 8;
			
		bytes = new byte[dataLength*2];
		System.arraycopy(buffer, position, bytes, 0, bytes.length);
		
		return new String(bytes, Charset.forName("UTF-16LE"));
	}

	protected String readBVarchar(byte[] buffer, int position)
	{
		byte[] bytes;

		int dataLength = ((int)buffer[position++] & 0x0FF);			
		bytes = new byte[dataLength * 2];
		System.arraycopy(buffer, position, bytes, 0, bytes.length);		
		return new String(bytes, Charset.forName("UTF-16LE"));
	}

	// The same two reads from an IDataReader (tokenstream.envchange)
	protected String readUSVarchar(IDataReader data, long position)
	{
		byte[] bytes = new byte[data.readUShortLE(position) * 2];
		data.readBytes(position + 2, bytes, 0, bytes.length);
		return new String(bytes, Charset.forName("UTF-16LE"));
	}

	protected String readBVarchar(IDataReader data, long position)
	{
		byte[] bytes = new byte[(data.readByte(position) & 0xFF) * 2];
		data.readBytes(position + 1, bytes, 0, bytes.length);
		return new String(bytes, Charset.forName("UTF-16LE"));
	}
}
