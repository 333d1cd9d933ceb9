/*
 * Carries one encrypted key together with three strings naming its key store, its key path and its
 * asymmetric algorithm. The values are either given directly or parsed from a TdsByteBuffer.
 */
package com.zallevia.jsql.tokenstream.encryption;

import com.zallevia.jsql.tokenstream.TdsByteBuffer;

public class EncryptionKey {
    private byte[] encryptedKey;
    private String keyStoreName;
    private String keyPath;
    private String asymmetricAlgo;

    public EncryptionKey(byte[] encryptedKey, String keyStoreName, String keyPath, String asymmetricAlgo) {
        this.encryptedKey = encryptedKey;
        this.keyStoreName = keyStoreName;
        this.keyPath = keyPath;
        this.asymmetricAlgo = asymmetricAlgo;
    }

    /**
     * Reads an unsigned two-byte length and then that many key bytes. After that it reads the
     * store name as a BVarchar, the path as a USVarchar and the algorithm as a BVarchar, in that
     * order.
     */
    public EncryptionKey(TdsByteBuffer in) {
        int ekLen = in.readUShortLE();
        this.encryptedKey = in.read(ekLen);
        this.keyStoreName = in.readBVarchar();
        this.keyPath = in.readUSVarchar();
        this.asymmetricAlgo = in.readBVarchar();
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public String getKeyStoreName() {
        return keyStoreName;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getAsymmetricAlgo() {
        return asymmetricAlgo;
    }
}
