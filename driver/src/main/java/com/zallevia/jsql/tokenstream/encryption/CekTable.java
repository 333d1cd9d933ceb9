package com.zallevia.jsql.tokenstream.encryption;

import com.zallevia.jsql.tokenstream.TdsByteBuffer;

/**
 * The column encryption key table sent ahead of the column metadata: a 2-byte little-endian entry
 * count, then the entries. Columns name their entry by ordinal (CryptoMetadata).
 */
public class CekTable {
    private CekTableEntry[] entries;

    public CekTable(TdsByteBuffer in) {
        entries = new CekTableEntry[in.readUShortLE()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new CekTableEntry(in);
        }
    }

    public CekTableEntry getEntry(int ordinal) {
        return entries[ordinal];
    }
}
