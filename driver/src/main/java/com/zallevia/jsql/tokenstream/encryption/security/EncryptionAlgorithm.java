/*
 * Declares byte-array encrypt and decrypt as package-private abstract methods, so concrete
 * subclasses must live in this package.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLException;

public abstract class EncryptionAlgorithm {
        abstract byte[] encryptData(byte[] bytes) throws JSQLException;

        abstract byte[] decryptData(byte[] bytes) throws JSQLException;
}
