/*
 * Base class for key store providers. It holds static name-keyed registries of system and custom
 * providers, and the shared steps that turn an encrypted column key into plaintext bytes. A
 * subclass loads a KeyStore with loadKeyStore and pulls a certificate and private key with
 * getCertificateDetails. It then calls decryptKey, which parses the key blob, checks its RSA
 * signature against the certificate and RSA-OAEP-decrypts the ciphertext.
 */
package com.zallevia.jsql.tokenstream.encryption.security.provider;

import com.zallevia.jsql.JSQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class EncryptionKeyStoreProvider {

    /**
     * Pairs the certificate whose public key checks the blob's signature with the private key that
     * decrypts its ciphertext.
     */
    class CertificateDetails {
        private X509Certificate certificate;
        private Key privateKey;

        CertificateDetails(X509Certificate certificate, Key privateKey) {
            this.certificate = certificate;
            this.privateKey = privateKey;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public Key getPrivateKey() {
            return privateKey;
        }
    }

    /**
     * Only its length, one byte, is used, as the offset where the blob's length fields begin; the
     * version byte's value is not checked.
     */
    private static byte[] version = {0x01};

    /**
     * Keyed by each provider's getName(); the static block below fills it.
     */
    private static Map<String, EncryptionKeyStoreProvider> systemProviders = new HashMap<String, EncryptionKeyStoreProvider>();

    private static Map<String, EncryptionKeyStoreProvider> customProviders = new HashMap<String, EncryptionKeyStoreProvider>();

    static {
        // The certificate-store provider is registered only when os.name starts with "windows", in
        // any case. On other systems this registry stays empty.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            CertificateStoreProvider provider = new CertificateStoreProvider();
            systemProviders.put(provider.getName(), provider);
        }
    }

    /**
     * Both lookups are synchronized on the class and return null for an unknown name, which
     * KeyCache treats as "try the next registry".
     */
    public static synchronized EncryptionKeyStoreProvider getGlobalSystemColumnEncryptionKeyStoreProvider(String providerName) {
        return systemProviders.get(providerName);
    }

    public static synchronized EncryptionKeyStoreProvider getGlobalCustomColumnEncryptionKeyStoreProvider(String providerName) {
        return customProviders.get(providerName);
    }

    public abstract String getName();

    public abstract byte[] decryptColumnEncryptionKey(String masterKeyPath, String encryptionAlgorithm,
                                                      byte[] encryptedColumnEncryptionKey) throws JSQLException;

    /**
     * The stream is read fully into memory first so the same bytes can be replayed for the PKCS12
     * attempt after a failed JKS load. A null password becomes an empty char array. A read failure
     * and a failure of both formats raise the same message.
     */
    protected KeyStore loadKeyStore(InputStream stream, String keyStorePassword) throws JSQLException {
        char[] password = keyStorePassword != null ? keyStorePassword.toCharArray() : new char[]{};
        KeyStore store;
        byte[] content;
        try {
            content = stream != null ? stream.readAllBytes() : null;
        } catch (IOException e) {
            throw new JSQLException("Invalid key store file or the password is not correct.");
        }
        try {
            store = KeyStore.getInstance("JKS");
            store.load(content != null ? new ByteArrayInputStream(content) : null, password);
        } catch (Exception e) {
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(content != null ? new ByteArrayInputStream(content) : null, password);
            } catch (Exception ex) {
                throw new JSQLException("Invalid key store file or the password is not correct.");
            }
        }
        return store;
    }

    /**
     * The same password opens both the store and the private key entry under the alias. A missing
     * certificate or key raises its own message, and key store errors collapse into a generic one.
     */
    protected CertificateDetails getCertificateDetails(KeyStore keyStore, String keyStorePassword, String keyStoreAlias) throws JSQLException {
        CertificateDetails certificateDetails;
        try {
            // Extract the public certificate
            X509Certificate publicCertificate = (X509Certificate)keyStore.getCertificate(keyStoreAlias);

            if (publicCertificate == null) {
                throw new JSQLException("Certificate with alias '" + keyStoreAlias + "' not found in the store.");
            }

            char[] password = keyStorePassword != null ? keyStorePassword.toCharArray() : new char[]{};

            // Extract the private Key
            Key privateKey = keyStore.getKey(keyStoreAlias, password);

            if (privateKey == null) {
                throw new JSQLException("Certificate without private key.");
            }

            certificateDetails = new CertificateDetails(publicCertificate, privateKey);

        } catch (GeneralSecurityException e) {
            throw new JSQLException(("An error occurred while retrieving certificate from keystore."));
        }
        return certificateDetails;
    }

    /**
     * Blob layout: version (1 byte), key path length (2 bytes LE), ciphertext length (2 bytes LE),
     * key path, ciphertext, signature. For a 557-byte blob with key path length 40 and ciphertext
     * length 256, the ciphertext starts at 45, the signature is 557 - 45 - 256 = 256 bytes at 301,
     * and bytes 0..300 are signed.
     */
    protected static byte[] decryptKey(byte[] encryptedKey, CertificateDetails certificateDetails) throws JSQLException {
        int currentIndex = version.length;

        // Get key path length
        int keyPathLength = convertTwoBytesToShort(encryptedKey, currentIndex);
        currentIndex += 2;

        // Get ciphertext length
        int cipherTextLength = convertTwoBytesToShort(encryptedKey, currentIndex);
        currentIndex += 2;

        // Skip KeyPath
        currentIndex += keyPathLength;

        // The bytes after the ciphertext form the signature
        int signatureLength = encryptedKey.length - currentIndex - cipherTextLength;

        // Get ciphertext
        byte[] cipherText = new byte[cipherTextLength];
        System.arraycopy(encryptedKey, currentIndex, cipherText, 0, cipherTextLength);
        currentIndex += cipherTextLength;

        // Get signature
        byte[] signature = new byte[signatureLength];
        System.arraycopy(encryptedKey, currentIndex, signature, 0, signatureLength);

        // Collect the signed bytes (everything before the signature)
        byte[] hash = new byte[encryptedKey.length - signature.length];
        System.arraycopy(encryptedKey, 0, hash, 0, encryptedKey.length - signature.length);

        // Validate signature
        verifyRSASignature(hash, signature, certificateDetails.getCertificate());

        // Decrypt the key
        return decryptRSAOAEP(cipherText, certificateDetails);
    }

    /**
     * Reads a little-endian 16-bit value; bytes 0x00, 0x01 give 256. The bounds check makes sure
     * both bytes exist before either is read.
     */
    private static short convertTwoBytesToShort(byte[] input, int index) throws JSQLException {
        if(index + 1 >= input.length) {
            throw new JSQLException("Error occurred while decrypting column encryption key.");
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(input[index]);
        byteBuffer.put(input[index + 1]);
        return byteBuffer.getShort(0);
    }

    /**
     * Verifies SHA256withRSA over the signed bytes with the certificate's public key. A false
     * result and a security exception both raise the same message.
     */
    private static void verifyRSASignature(byte[] hash, byte[] signature, X509Certificate certificate) throws JSQLException {
        try {
            Signature signVerify = Signature.getInstance("SHA256withRSA");
            signVerify.initVerify(certificate.getPublicKey());
            signVerify.update(hash);

            if (!signVerify.verify(signature)) {
                throw new JSQLException("Invalid certificate signature.");
            }
        } catch (GeneralSecurityException e) {
            throw new JSQLException("Invalid certificate signature.");
        }
    }

    private static byte[] decryptRSAOAEP(byte[] cipherText, CertificateDetails certificateDetails) throws JSQLException {
        try {
            // OAEP with SHA-1 and MGF1 padding. For an RSA cipher, update buffers the ciphertext
            // and doFinal returns the whole plaintext key.
            Cipher rsaoaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsaoaep.init(Cipher.DECRYPT_MODE, certificateDetails.getPrivateKey());
            rsaoaep.update(cipherText);
            return rsaoaep.doFinal();

        } catch (GeneralSecurityException e) {
            throw new JSQLException("Exception while decrypting column encryption key.");
        }
    }
}
