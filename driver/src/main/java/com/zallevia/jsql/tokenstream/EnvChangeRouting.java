package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.Util;

public class EnvChangeRouting extends EnvChange
{
	private byte protocol;
	private int protocolProperty;
	private String alternateServer;
	private boolean eatPacket;

	public EnvChangeRouting(String server, int port)
	{
		this.protocolProperty = port;
		this.alternateServer = server;
	}

	public EnvChangeRouting(byte[] buffer, int position)
	{
		this.eatPacket = true;
		int routingDataValueLength = Util.readUShortLE(buffer, position);
		position+=2;
		if (routingDataValueLength != 0)
		{
			this.protocol = buffer[position++];
			this.protocolProperty = Util.readUShortLE(buffer, position);
			position += 2;
			this.alternateServer = this.readUSVarchar(buffer, position);
		}
	}
	
	/***
	 * Return the special type ID for this environmental change packet.
	 */
	public byte getType()
	{
		return (byte)0x14;
	}
	
	/***
	 * Return the protocol value.
	 * @return protocol identifier.
	 */
	public byte getProtocol()
	{
		return this.protocol;
	}
	
	/***
	 * Return the protocol property value. This is not intelligent
	 * to the connection or the protocol. It is the protocol
	 * property value provided to the protocol for creating the
	 * connection. In case of TCP this is the port value. 
	 * @return protocol property value.
	 */
	public int getProtocolProperty()
	{
		return this.protocolProperty;
	}
	
	/***
	 * Server specified in this routing notice.
	 * @return String name of the server or IP.
	 */
	public String getAlternateServer()
	{
		return this.alternateServer;
	}
	
	/**
	 * Indicate that this routing change was read from a packet.
	 * @return true if read from a packet.
	 */
	public boolean isEatPacket()
	{
		return this.eatPacket;
	}
}
