package com.zallevia.jsql;

/**
 * TDS Login acknowledgment sequence  - used to obtain server type, TDS version and max decimal precision 
 *
 */
public final class StreamLoginAck implements StreamPacket {
	
	/** Packet type is TDS login ack */
	public int packetType = -0x53; //0xad; 
	/** TDS version */
	public int tdsVersion;
	/** SQL server version string */
	public String sSQLServerVersion;
	/** Maximum decimal precision */
	public int maxDecimalPrecision;

	/**
	 * Constructor passing data bytes and offset to decode
	 * @param b Byte array containing TDS login acknowledgment sequence
	 * @param tokenOffset Offset into b[]
	 */
	public StreamLoginAck( byte[] b, int tokenOffset)
	{
		processBytes( b, tokenOffset );
	}
	
	/**
	 * Decodes TDS stream assigning completion details e.g. TDS version, SQL server version string, decimal precision  
	 * @param data Data containing binary TDS login acknowledgment stream
	 * @param tokenOffset Offset into byte array containing TDS stream
	 */
	private void processBytes( byte[] data, int tokenOffset )
	{
		int n = tokenOffset + 1;
		PacketUtil.UShortLittleEndian( data, n  );
		n += 2;
		PacketUtil.MakeUnsigned(data[n]);
		n++;
		int major = PacketUtil.MakeUnsigned(data[n]);
		n++;
		int minor = PacketUtil.MakeUnsigned(data[n]);
		n++;
		n+=2; //ignore version details
		 
		if(major > 7){
			tdsVersion = major;
		}
		else{
			tdsVersion = major*0x10 + minor;
		}
		int StringLen = PacketUtil.MakeUnsigned(data[n]);
		if(tdsVersion >= 112){
			StringLen *= 2;
		}
		n++;
		PacketUtil.ASCIIDump(data,  n, StringLen); 
		n +=  StringLen;

		int Majorversion = PacketUtil.MakeUnsigned(data[n]);
		n++;
		int Minorversion = PacketUtil.MakeUnsigned(data[n]);
		n++;
		int Buildnumhigh = PacketUtil.MakeUnsigned(data[n]);
		n++;
		int Buildnumlow = PacketUtil.MakeUnsigned(data[n]);
		n++;
		if(tdsVersion >= 112){
			sSQLServerVersion = Majorversion + "." + Minorversion  + "." + (Buildnumhigh*256 + Buildnumlow);
			
			if(Majorversion >= 8){
				maxDecimalPrecision = 38;
			}
			else{
				maxDecimalPrecision = 28;
			}

			
			
		}
		else{
			sSQLServerVersion = "6.0";
		}
	}
}
