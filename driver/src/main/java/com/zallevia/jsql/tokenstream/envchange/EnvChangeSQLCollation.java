/*
 * Records an SQL collation change, reading the collation as a single long at the offset just past
 * the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeSQLCollation extends EnvChange {
    private long collation;

    public EnvChangeSQLCollation(IDataReader data, long offset) {
        collation = data.readLong(offset);
    }

    @Override
    public byte getType() {
        return EnvChange.SQL_COLLATION;
    }
}
