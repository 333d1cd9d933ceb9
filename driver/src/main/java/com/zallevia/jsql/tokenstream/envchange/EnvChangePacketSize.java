/*
 * Reads the new packet size as text and keeps it as an int.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangePacketSize extends EnvChange {
    private int packetSize;

    public EnvChangePacketSize(IDataReader data, long offset) {
        String newValue = readBVarchar(data, offset);
        // parseInt turns "4096" into 4096 but throws NumberFormatException for text that is not a
        // decimal int.
        packetSize = Integer.parseInt(newValue);
    }

    @Override
    public byte getType() {
        return EnvChange.PACKET_SIZE;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
