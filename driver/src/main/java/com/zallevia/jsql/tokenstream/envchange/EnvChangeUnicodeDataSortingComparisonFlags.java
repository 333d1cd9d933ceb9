/*
 * Holds the Unicode sorting comparison flags as text, read with readBVarchar from the offset just
 * past the type byte.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeUnicodeDataSortingComparisonFlags extends EnvChange {
    private String flags;

    public EnvChangeUnicodeDataSortingComparisonFlags(IDataReader data, long
            offset) {
        flags = readBVarchar(data, offset);
    }

    @Override
    public byte getType() {
        return EnvChange.UNICODE_DATA_SORTING_COMPARISON_FLAGS;
    }
}
