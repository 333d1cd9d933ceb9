/*
 * Maps the column encryption type byte to a constant: 1 for deterministic, 2 for randomized and 0
 * for plain.
 */
package com.zallevia.jsql.tokenstream.encryption;

import com.zallevia.jsql.JSQLException;

public enum EncryptionType {
    DETERMINISTIC((byte) 1), RANDOMIZED((byte) 2), PLAIN((byte) 0);

    private byte value;

    EncryptionType(byte value) {
        this.value = value;
    }

    /**
     * Scans every constant for a matching byte. Any other value, such as 3, raises JSQLException
     * instead of returning null.
     */
    public static EncryptionType of(byte value) throws JSQLException {
        for (EncryptionType type : values()) {
            if (value == type.value) {
                return type;
            }
        }
        throw new JSQLException("Invalid column encryption type: " + value);
    }

    public byte getValue() {
        return value;
    }
}
