package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.encryption.EncryptionType;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AEAD_AES_256_CBC_HMAC_SHA256. Three keys are derived from the 256-bit column encryption key by
 * HMAC-SHA256 over a UTF-16LE label: encryption, MAC and IV. A cell is the version byte 0x01, the
 * 32-byte MAC, the 16-byte IV and the AES-256-CBC (PKCS#7) cipher text; the MAC is
 * HMAC-SHA256(MAC key, version + IV + cipher text + version length 1). Deterministic cells take the
 * IV from HMAC-SHA256(IV key, plain text), randomized ones a random IV.
 */
class AeadAes256CbcHmac256Factory extends EncryptionAlgorithmFactory {

    @Override
    EncryptionAlgorithm create(SymmetricKey encryptionKey, EncryptionType encryptionType, String algorithmName) throws JSQLException {
        return new Algorithm(encryptionKey.getKey(), encryptionType == EncryptionType.DETERMINISTIC, algorithmName);
    }

    static class Algorithm extends EncryptionAlgorithm {
        private static final byte VERSION = 1;
        private final byte[] encKey, macKey, ivKey;
        private final boolean deterministic;

        Algorithm(byte[] rootKey, boolean deterministic, String algorithmName) throws JSQLException {
            if (rootKey.length != 32) {
                throw new JSQLException("The column encryption key must be 32 bytes long, not " + rootKey.length + ".");
            }
            this.deterministic = deterministic;
            encKey = derive(rootKey, "encryption", algorithmName);
            macKey = derive(rootKey, "MAC", algorithmName);
            ivKey = derive(rootKey, "IV", algorithmName);
        }

        private static byte[] derive(byte[] rootKey, String use, String algorithmName) throws JSQLException {
            String label = "Microsoft SQL Server cell " + use + " key with encryption algorithm:" + algorithmName + " and key length:256";
            return hmac(label.getBytes(StandardCharsets.UTF_16LE), rootKey, 32);
        }

        private static byte[] hmac(byte[] data, byte[] key, int length) throws JSQLException {
            try {
                return SecurityUtility.getHMACWithSHA256(data, key, length);
            } catch (GeneralSecurityException e) {
                throw new JSQLException(e);
            }
        }

        /** MAC of a cell: over the version, the IV and the cipher text, then the version length. */
        private byte[] mac(byte[] cell) throws JSQLException {
            byte[] data = new byte[cell.length - 31];
            data[0] = VERSION;
            System.arraycopy(cell, 33, data, 1, cell.length - 33);
            data[data.length - 1] = 1;
            return hmac(data, macKey, 32);
        }

        private byte[] aes(int mode, byte[] iv, byte[] data, int offset, int length) throws JSQLException {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(mode, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(data, offset, length);
            } catch (GeneralSecurityException e) {
                throw new JSQLException(e);
            }
        }

        @Override
        byte[] encryptData(byte[] plain) throws JSQLException {
            byte[] iv = new byte[16];
            if (deterministic) {
                iv = hmac(plain, ivKey, 16);
            } else {
                new SecureRandom().nextBytes(iv);
            }
            byte[] cipherText = aes(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
            byte[] cell = new byte[49 + cipherText.length];
            cell[0] = VERSION;
            System.arraycopy(iv, 0, cell, 33, 16);
            System.arraycopy(cipherText, 0, cell, 49, cipherText.length);
            System.arraycopy(mac(cell), 0, cell, 1, 32);
            return cell;
        }

        @Override
        byte[] decryptData(byte[] cell) throws JSQLException {
            // at least one cipher block after version, MAC and IV
            if (cell.length < 65 || cell[0] != VERSION) {
                throw new JSQLException("Invalid encrypted value.");
            }
            if (!SecurityUtility.compareBytes(mac(cell), cell, 1, 32)) {
                throw new JSQLException("The MAC of the encrypted value does not match.");
            }
            return aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(cell, 33, 49), cell, 49, cell.length - 49);
        }
    }
}
