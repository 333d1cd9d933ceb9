/*
 * Encrypts and decrypts column values through the algorithm held in a CryptoMetadata, and builds
 * that algorithm on first use. decryptKey gets a symmetric key from KeyCache for the column's
 * encryption keys, maps the algorithm id to a name and asks EncryptionAlgorithmFactoryList for the
 * algorithm. It then stores the algorithm and the chosen key back into the metadata. The HMAC and
 * byte-compare helpers are package-level utilities for the algorithm code.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLConnection;
import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.encryption.CryptoMetadata;
import com.zallevia.jsql.tokenstream.encryption.EncryptionKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtility {
    private static final int AEAD_AES_256_CBC_HMAC_SHA256 = 2;

    public static byte[] decryptData(byte[] data, CryptoMetadata cryptoMetadata, JSQLConnection connection) throws JSQLException {
        // The key is set up lazily: only the first call for a given metadata pays for key
        // decryption, and later calls reuse the stored algorithm.
        if (!cryptoMetadata.isAlgorithmInitialized()) {
            decryptKey(cryptoMetadata, connection);
        }
        return cryptoMetadata.getEncryptionAlgorithm().decryptData(data);
    }

    public static byte[] encryptData(byte[] data, CryptoMetadata cryptoMetadata, JSQLConnection connection) throws JSQLException {
        if (!cryptoMetadata.isAlgorithmInitialized()) {
            decryptKey(cryptoMetadata, connection);
        }
        return cryptoMetadata.getEncryptionAlgorithm().encryptData(data);
    }

    public static void decryptKey(CryptoMetadata cryptoMetadata, JSQLConnection connection) throws JSQLException {
        KeyCache cache = KeyCache.getInstance();
        SymmetricKey symKey = null;
        EncryptionKey selectedKey = null;
        JSQLException lastException = null;

        // Every key is tried, with no early exit. A later success replaces an earlier one, so
        // symKey and selectedKey end up from the last entry that decrypted. A failure after a
        // success leaves the earlier result in place.
        for (EncryptionKey key : cryptoMetadata.getCekTableEntry().getEncryptionKeys()) {
            try {
                symKey = cache.getKey(key, connection);
                if (symKey != null) {
                    selectedKey = key;
                }
            } catch (JSQLException e) {
                lastException = e;
            }
        }

        // The call fails only when no entry decrypted. The exception from the last failing entry
        // is rethrown; if there were no entries at all, a generic one is raised.
        if (symKey == null) {
            if (lastException != null) {
                throw lastException;
            } else {
                throw new JSQLException("Exception while decryption of encrypted column encryption key.");
            }
        }

        // find the encryption algorithm and set the symmetric key in CryptoMetadata
        cryptoMetadata.setEncryptionAlgorithm(null);
        // Throws before the metadata is changed further whenever the algorithm id is not 2.
        String cipherAlgorithmName = getEncryptionAlgorithmName(cryptoMetadata.getAlgorithmId());
        EncryptionAlgorithm encryptionAlgorithm =
                EncryptionAlgorithmFactoryList.getInstance().
                        getAlgorithm(symKey, cryptoMetadata.getEncryptionType(), cipherAlgorithmName);
        cryptoMetadata.setEncryptionAlgorithm(encryptionAlgorithm);
        cryptoMetadata.setEncryptionKey(selectedKey);
    }

    /**
     * Compares at most min(buf1.length, length) bytes of buf1 with buf2 starting at buf2Index. For
     * example, buf1 of 3 bytes with length 5 compares only 3 bytes, and it still needs at least 5
     * bytes of buf2 after buf2Index.
     */
    static boolean compareBytes(byte[] buf1, byte[] buf2, int buf2Index, int length) {
        // If either param is null or too short, return false
        if ((null == buf1)
                || (null == buf2)
                || ((buf2.length - buf2Index) < length)) {
            return false;
        }

        for (int i = 0; (i < buf1.length) && (i < length); i++) {
            if (buf1[i] != buf2[buf2Index + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first length bytes of HMAC-SHA256(key, plain). length must be at most 32, the
     * digest size, or arraycopy throws IndexOutOfBoundsException.
     */
    static byte[] getHMACWithSHA256(byte[] plain,
                                    byte[] key,
                                    int length) throws NoSuchAlgorithmException, InvalidKeyException {
        final String SHA256 = "HmacSHA256";

        Mac hMacSHA256 = Mac.getInstance(SHA256);

        SecretKeySpec ivkeySpec = new SecretKeySpec(key, SHA256);
        hMacSHA256.init(ivkeySpec);
        byte[] computedHash = hMacSHA256.doFinal(plain);
        byte[] hash = new byte[length];
        System.arraycopy(computedHash, 0, hash, 0, hash.length);

        return hash;
    }

    /**
     * Maps the wire algorithm id to the name the factory list expects; id 2 is the only one
     * accepted.
     */
    private static String getEncryptionAlgorithmName(byte cipherAlgorithmId) throws JSQLException {
        //  Supporting only AEAD_AES_256_CBC_HMAC_SHA256
        if (cipherAlgorithmId != AEAD_AES_256_CBC_HMAC_SHA256) {
            throw new JSQLException("Custom cipher algorithm is not supported.");
        }
        return "AEAD_AES_256_CBC_HMAC_SHA256";
    }
}
