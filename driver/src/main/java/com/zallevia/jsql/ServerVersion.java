package com.zallevia.jsql;

/** Container for server version information.
 * Parses information from packet.
 */
public final class ServerVersion implements StreamPacket {
	public String version;
	public int typeCode = -83;
	
	public ServerVersion(byte[] packetBuffer,boolean isSybase) {
		parseVersion(packetBuffer,isSybase);
	}


	/**
	 * Skips a 5-byte prefix, then reads a one-byte name length. A length byte above 127 goes
	 * negative.
	 */
	private void parseVersion(byte[] packetBuffer,boolean isSybase) {
		int position = 0;
		position += 5;
		byte b0 = packetBuffer[1];
		byte b1 = packetBuffer[2];
		int nameLength = packetBuffer[position++];
		// the name is sent as two bytes per character
		if (isSybase)
			nameLength *= 2;
		position += nameLength;
		byte versionMajor = packetBuffer[position++];
		byte versionMinor = packetBuffer[position++];
		byte versionH3 = packetBuffer[position++];
		int versionH4 = 0xff & packetBuffer[position++];
		position += 4;
		// Example: bytes 12, 5, 1, 44 give "12.5.300" (1*256+44). Otherwise "6.0" is always
		// reported.
		if (isSybase)
			version = versionMajor + "." + versionMinor + "." + (versionH3*256+versionH4);
		else
			version = "6.0";
		
	}

}
