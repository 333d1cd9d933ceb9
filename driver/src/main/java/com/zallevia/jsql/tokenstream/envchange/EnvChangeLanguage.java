/*
 * Holds the language name from an environment-change token, read with readBVarchar from the offset
 * after the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeLanguage extends EnvChange {
    private String language;

    public EnvChangeLanguage(IDataReader data, long offset) {
        language = readBVarchar(data, offset);
    }

    @Override
    public byte getType() {
        return EnvChange.LANGUAGE;
    }

    public String getLanguage() {
        return language;
    }
}
