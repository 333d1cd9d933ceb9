package com.zallevia.jsql.tokenstream.envchange;

/**
 * Records only the type code of a change whose body it does not read.
 */
public class EnvChangeSimpleInfo extends EnvChange {
    private byte type;

    public EnvChangeSimpleInfo(byte type) {
        this.type = type;
    }

    @Override
    public byte getType() {
        return type;
    }
}
