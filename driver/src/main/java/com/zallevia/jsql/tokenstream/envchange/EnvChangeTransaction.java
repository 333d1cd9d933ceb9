/*
 * Records a transaction change under the type code passed in by EnvChange.parse, plus an optional
 * transaction descriptor.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.buffer.IDataReader;

public class EnvChangeTransaction extends EnvChange {
    private byte type;
    private long transactionDescriptor;

    public EnvChangeTransaction(byte type, IDataReader data, long offset) {
        this.type = type;
        // The mask keeps the length byte unsigned, so 200 stays 200, not -56; zero leaves the
        // descriptor at 0.
        int length = data.readByte(offset++) & 0x0ff;
        if (length != 0)
            transactionDescriptor = data.readLong(offset);
    }

    @Override
    public byte getType() {
        return type;
    }

    public long getTransactionDescriptor() {
        return transactionDescriptor;
    }
}
