/*
 * Parses a header buffer: an int row count, a status byte, a kind byte, then a short length and
 * that many one- or two-byte characters from offset 8.
 */
package com.zallevia.jsql;

public class PacketHeader implements StreamPacket
{
	public int rowCount;
	private String text;
	public int status;
	public int kind;

	public PacketHeader(byte buf[], boolean isWide)
	{
		rowCount = Util.readInt(buf, 0);
		// The 0xff mask turns a signed byte such as -1 into 255.
		status = 0xff & buf[4];
		kind = 0xff & buf[5];
		short textSize = Util.readShort(buf, 6);
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < textSize; ++i)
		{
			char ch = 0;
			// Wide text takes two bytes per character, so character i starts at 8 + 2i.
			if (isWide)
				ch = (char)Util.readShort(buf, 8 + i*2);
			else
				ch = (char)(0xff & buf[8 + i]);
			result.append(ch);
		}
		text = new String(result);
	}
	
	public final String getText()
	{
		return text;
	}
}
