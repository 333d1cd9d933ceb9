/*
 * Holds the database name from an environment-change token, read with readBVarchar from the offset
 * just past the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeDatabase extends EnvChange {
    private String database;

    public EnvChangeDatabase(IDataReader data, long offset) {
        database = readBVarchar(data, offset);
    }

    @Override
    public byte getType() {
        return EnvChange.DATABASE;
    }

    public String getDatabase() {
        return database;
    }
}
