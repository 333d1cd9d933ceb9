/*
 * Holds the raw bytes of a decrypted column encryption key and rejects null or empty input at
 * construction.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLException;

public class SymmetricKey {

    private byte[] key;

    public SymmetricKey(byte[] key) throws JSQLException {
        if(key == null || key.length == 0) {
            throw new JSQLException("Column encryption key cannot be null or empty.");
        }

        // The array is kept as passed in, and getKey returns that same array.
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
