package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.Util;

public final class StreamSSPI extends StreamPacket
{
	private byte[] sspiBuffer, challenge, target;
	public StreamSSPI(byte[] buffer, int position)
	{
		int sspiBufferSize = ((int)buffer[position++] & 0x00FF) |
							 ((int)buffer[position++] & 0x00FF) << 8;		
		sspiBuffer = new byte[sspiBufferSize];
		System.arraycopy(buffer, position, sspiBuffer, 0, sspiBuffer.length);
		
		challenge = new byte[8];
		System.arraycopy(sspiBuffer, 24, challenge, 0, challenge.length);
		
		int targetSize = Util.readShort(sspiBuffer, 40);
		int targetOffset = Util.readShort(sspiBuffer, 44);
		target = new byte[targetSize];
		System.arraycopy(sspiBuffer, targetOffset, target, 0, targetSize);
	}

	public byte getPacketType()
	{
		return (byte)0xED;
	}
	
	/**
	 * Get the raw SSPI buffer itself.
	 * @return raw SSPI buffer
	 */
	public byte[] getSSPIBuffer()
	{
		return this.sspiBuffer;
	}
	
	/**
	 * Get the challenge key portion of the SSPI.
	 * @return challenge key portion of SSPI
	 */
	public byte[] getChallenge()
	{
		return this.challenge;
	}
	
	/**
	 * Get the target information portion of the raw SSPI
	 * @return target information portion of SSPI
	 */
	public byte[] getTarget()
	{
		return this.target;
	}
}
