/*
 * Holds one protocol code byte, widened to a signed int.
 */
package com.zallevia.jsql;

public final class ProtocolCode implements StreamPacket {
	public int code;

	public ProtocolCode(byte code) {
		this.code = code;
	}
}
