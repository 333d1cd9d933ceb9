/*
 * Holds the character-set name from an environment-change token, read with readBVarchar starting
 * just past the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeCharacterSet extends EnvChange {
    private String characterSet;

    public EnvChangeCharacterSet(IDataReader data, long offset) {
        characterSet = readBVarchar(data, offset);
    }

    @Override
    public byte getType() {
        return EnvChange.CHARACTER_SET;
    }

    public String getCharacterSet() {
        return characterSet;
    }
}
