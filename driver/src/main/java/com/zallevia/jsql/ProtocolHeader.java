/*
 * Decodes a packet header from raw bytes: an int length at offset 0, kind and state bytes at 4 and
 * 5, a short character count at 6, and that many characters from offset 8.
 */
package com.zallevia.jsql;

public final class ProtocolHeader implements StreamPacket {
	public int packetLength;
	public int kind;
	
	private String text="";
	public final String getText() { return text; }

	public int state;
	
	public int marker=-86;

	public ProtocolHeader(byte[] data,boolean is_unicode) {
		packetLength=Util.readInt(data,0);
		kind=data[4]&0xFF;
		state=data[5]&0xFF;
		short size=Util.readShort(data,6);
		StringBuffer buff=new StringBuffer();
		// Unicode text takes two bytes per character, so character 2 starts at offset 12;
		// otherwise each character is one byte masked to 0..255.
		for (int i=0; i<size; i++)
			buff.append(is_unicode
				?(char)Util.readShort(data,8+i*2)
			 	:(char)(data[8+i]&0xFF));
		text=new String(buff);
	}
}
