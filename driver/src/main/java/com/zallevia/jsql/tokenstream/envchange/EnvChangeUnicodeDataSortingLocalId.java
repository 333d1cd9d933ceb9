/*
 * Holds the Unicode sorting locale id as text, read with readBVarchar just past the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeUnicodeDataSortingLocalId extends EnvChange {
    private String localId;

    public EnvChangeUnicodeDataSortingLocalId(IDataReader data, long offset) {
        localId = readBVarchar(data, offset);
    }

    @Override
    public byte getType() {
        return EnvChange.UNICODE_DATA_SORTING_LOCAL_ID;
    }
}
