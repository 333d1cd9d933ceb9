package com.zallevia.jsql;

/**
 * Decodes NTLM challenges sent by the NTLM server (most likely Windows)
 *
 */
public final class StreamNtlmChallenge implements StreamPacket {

	/** Stream descriptor */
	public int packetType = -0x13; // 0xED;

	public byte[] challenge = new byte[8];
	/**
	 * Constructor with byte array to decode
	 * @param data Data to be decoded into an NTLM challenge
	 */
	public StreamNtlmChallenge(byte[] data)
	{
		processChallenge(data);
	}
	
	private void processChallenge(byte[] data)
	{
		int index = 0;
					//NTMLSSP plus trailing zero
		index += 8;
					// TYPE 2
		index += 4;
					// Target name struct (Len, Space, Offset)
		index += 12;
		for(int i=0; i<8; i++)
			challenge[i] = data[index+i];
	}
}
