/*
 * Mutable holder for one packet's buffer, read position, sequence, flags and completion.
 */
package com.zallevia.jsql;

public final class PacketState implements StreamPacket {
	public int bodyLength;
	public byte[] buffer;
	public int position;
	public int sequence;
	public int flags;
	public boolean complete;
	public int messageType=-84;
}
