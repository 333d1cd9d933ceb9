/*
 * Holds routing data: a protocol byte, a protocol property and an alternate server name. It is
 * built either from the token stream or directly from a server and property; only the stream form
 * sets eatPacket.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeRouting extends EnvChange {
    private byte protocol;
    private int protocolProperty;
    private String alternateServer;
    private boolean eatPacket;

    public EnvChangeRouting(String server, int protocolProperty) {
        this.protocolProperty = protocolProperty;
        alternateServer = server;
    }

    public EnvChangeRouting(IDataReader data, long offset) {
        eatPacket = true;
        // A two-byte little-endian length leads the body; when it is 0 the fields keep their
        // defaults of 0, 0 and null.
        int routingDataValueLength = data.readUShortLE(offset);
        offset += 2;
        if (routingDataValueLength != 0) {
            // Past the length come one protocol byte, a two-byte little-endian property and a
            // server name read with readUSVarchar.
            protocol = data.readByte(offset++);
            protocolProperty = data.readUShortLE(offset);
            offset += 2;
            alternateServer = readUSVarchar(data, offset);
        }
    }

    @Override
    public byte getType() {
        return EnvChange.ROUTING_INFORMATION;
    }

    public byte getProtocol() {
        return protocol;
    }

    public int getProtocolProperty() {
        return protocolProperty;
    }

    public String getAlternateServer() {
        return alternateServer;
    }

    public boolean isEatPacket() {
        return eatPacket;
    }
}
