/*
 * Decrypts column encryption keys with a certificate found by thumbprint in a certificate store
 * location, and is registered as a system provider only on Windows. The master key path is checked
 * and split into location, store and hex thumbprint. The thumbprint is turned into bytes and
 * passed to JsqlSspiJni.getCertificate. The returned bytes are loaded as a key store with an empty
 * password, and the inherited decryptKey verifies and unwraps the encrypted key with the first
 * alias's certificate.
 */
package com.zallevia.jsql.tokenstream.encryption.security.provider;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.JsqlSspiJni;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

public final class CertificateStoreProvider extends EncryptionKeyStoreProvider {

    private final static String ALGORITM = "RSA_OAEP";
    private static final String NAME = "MSSQL_CERTIFICATE_STORE";
    private final static int MAX_KEY_PATH_LENGTH = 32767;

    public String getName() {
        return NAME;
    }

    public byte[] decryptColumnEncryptionKey(
            String masterKeyPath,
            String encryptionAlgorithm,
            byte[] encryptedColumnEncryptionKey) throws JSQLException {
        try {
            byte[] certificateData = getCertificateData(masterKeyPath, encryptionAlgorithm, encryptedColumnEncryptionKey);
            // The certificate bytes go through loadKeyStore, which tries JKS and then PKCS12,
            // always with an empty password.
            KeyStore keystore = loadKeyStore(new ByteArrayInputStream(certificateData), "");
            // Only the first alias is used, and its private key is read with the same empty
            // password.
            CertificateDetails certificateDetails = getCertificateDetails(keystore, "", keystore.aliases().nextElement());
            return decryptKey(encryptedColumnEncryptionKey, certificateDetails);

        } catch (KeyStoreException e) {
            throw new JSQLException(e.getMessage());
        }
    }

    /**
     * Accepted path forms are "Location/My/Thumbprint", "My/Thumbprint" or "Thumbprint", where
     * Location is CurrentUser or LocalMachine, compared case-insensitively. When no location is
     * given, the default is LocalMachine.
     */
    private static byte[] getCertificateData(String masterKeyPath,
                                             String encryptionAlgorithm,
                                             byte[] encryptedColumnEncryptionKey) throws JSQLException {
        if (masterKeyPath == null || masterKeyPath.trim().length() == 0) {
            throw new JSQLException("Invalid certificate path.");
        }

        if (encryptedColumnEncryptionKey == null || encryptedColumnEncryptionKey.length == 0) {
            throw new JSQLException("Invalid encrypted column encryption key.");
        }

        // Validate the encryption algorithm
        if (!ALGORITM.equalsIgnoreCase(encryptionAlgorithm)) {
            throw new JSQLException("Invalid encryption algorithm.");
        }

        // Validate keyPath length
        if (masterKeyPath.length() > MAX_KEY_PATH_LENGTH) {
            throw new JSQLException("Invalid certificate path length.");
        }

        // Validate the certificate path and obtain the thumbprint
        boolean isLocalMachine = true;

        // For "CurrentUser/My/AB12" the parts are [CurrentUser, My, AB12], which sets
        // isLocalMachine to false. For "My/AB12" only the store check below applies.
        String[] parts = masterKeyPath.split("/");
        if (parts.length > 3) {
            throw new JSQLException("Invalid certificate path.");
        }

        if (parts.length > 2) {
            if (parts[0].equalsIgnoreCase("CurrentUser")) {
                isLocalMachine = false;
            } else if (!parts[0].equalsIgnoreCase("LocalMachine")) {
                throw new JSQLException("Invalid certificate location.");
            }
        }

        if (parts.length > 1) {
            // The store name is always the part just before the thumbprint, so with two parts it
            // is parts[0] and with three it is parts[1].
            if (!parts[parts.length - 2].equalsIgnoreCase("My")) {
                throw new JSQLException("Invalid certificate store.");
            }
        }

        String thumbprintStr = parts[parts.length - 1];

        if (thumbprintStr == null || thumbprintStr.isEmpty()) {
            throw new JSQLException("Empty certificate thumbprint.");
        }

        // The thumbprint is decoded as hex pairs, so an odd length is rejected before
        // hexStringToByteArray reads past the end.
        if (thumbprintStr.length() % 2 != 0) {
            throw new JSQLException("Invalid certificate thumbprint.");
        }

        byte[] thumbprint = hexStringToByteArray(thumbprintStr);
        byte[] certificateData = JsqlSspiJni.getCertificate(thumbprint, thumbprint.length, isLocalMachine);
        
        if (certificateData == null) {
            throw new JSQLException("Unable to find certificate with thumbprint " + thumbprintStr);
        }

        return certificateData;
    }

    /**
     * Decodes pairs of hex digits into bytes, high digit first: "AB" gives (10 << 4) + 11 = 171,
     * stored as byte -85. The input length is assumed to be even.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
