/*
 * Keeps a single shared registry that maps an algorithm name to an EncryptionAlgorithmFactory,
 * seeded in its constructor with one entry. It creates algorithms by delegating to the factory
 * registered under the requested name.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.encryption.EncryptionType;

import java.util.concurrent.ConcurrentHashMap;

class EncryptionAlgorithmFactoryList {
    private static final EncryptionAlgorithmFactoryList instance = new EncryptionAlgorithmFactoryList();
    private ConcurrentHashMap<String, EncryptionAlgorithmFactory> encryptionAlgorithmFactoryMap;

    private EncryptionAlgorithmFactoryList() {
        encryptionAlgorithmFactoryMap = new ConcurrentHashMap<>();
        encryptionAlgorithmFactoryMap.putIfAbsent("AEAD_AES_256_CBC_HMAC_SHA256", new AeadAes256CbcHmac256Factory());
    }

    static EncryptionAlgorithmFactoryList getInstance() {
        return instance;
    }

    EncryptionAlgorithm getAlgorithm(SymmetricKey encryptionKey, EncryptionType encryptionType, String algorithmName) throws JSQLException {
        // Names must match exactly, case included. An unknown name fails with a JSQLException that
        // lists the registered names, so it never reaches get, which would return null.
        if (!encryptionAlgorithmFactoryMap.containsKey(algorithmName)) {
            throw new JSQLException("The algorithm " + algorithmName + " does not exist. Algorithms registered in the factory are: " + getRegisteredAlgorithmNames());
        }
        EncryptionAlgorithmFactory factory = encryptionAlgorithmFactoryMap.get(algorithmName);
        return factory.create(encryptionKey, encryptionType, algorithmName);
    }

    private String getRegisteredAlgorithmNames() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Builds a quoted, comma-separated list such as 'AEAD_AES_256_CBC_HMAC_SHA256' for one
        // entry, or 'A', 'B' for two. The first flag prevents a leading separator, and the order
        // follows the map's iteration.
        for (String key : encryptionAlgorithmFactoryMap.keySet()) {
            if (first) {
                sb.append("'");
                first = false;
            } else {
                sb.append(", '");
            }
            sb.append(key);
            sb.append("'");
        }
        return sb.toString();
    }
}
