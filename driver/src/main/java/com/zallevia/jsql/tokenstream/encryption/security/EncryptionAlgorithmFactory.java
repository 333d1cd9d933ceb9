/*
 * Abstract creator of an EncryptionAlgorithm from a SymmetricKey, an EncryptionType and an
 * algorithm name; EncryptionAlgorithmFactoryList selects one of these by name.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.encryption.EncryptionType;

abstract class EncryptionAlgorithmFactory {
    abstract EncryptionAlgorithm create(SymmetricKey encryptionKey, EncryptionType encryptionType, String algorithmName) throws JSQLException;
}
