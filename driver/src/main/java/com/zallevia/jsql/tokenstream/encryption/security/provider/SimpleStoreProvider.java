/*
 * Key store provider backed by a key store file whose location and password are fixed at
 * construction, with the master key path used as the key store alias. Each decryption opens the
 * file, loads it through the inherited loadKeyStore, and takes that alias's certificate and
 * private key. It then runs the shared decryptKey and closes the file whether decryption succeeds
 * or fails.
 */
package com.zallevia.jsql.tokenstream.encryption.security.provider;

import com.zallevia.jsql.JSQLException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;

public class SimpleStoreProvider extends EncryptionKeyStoreProvider {

    private String name;
    private String location;
    private String password;

    public SimpleStoreProvider(String name, String location, String password) {
        this.name = name;
        this.location = location;
        this.password = password;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] decryptColumnEncryptionKey(
            String masterKeyPath,
            String encryptionAlgorithm,
            byte[] encryptedColumnEncryptionKey)
            throws JSQLException {
        CertificateDetails certificateDetails;
        FileInputStream fs;
        try {
            fs = new FileInputStream(this.location);
        } catch (FileNotFoundException e) {
            throw new JSQLException("System cannot find the key store file at the specified path: " + this.location);
        }
        try {
            KeyStore keystore = loadKeyStore(fs, this.password);
            // masterKeyPath is used directly as the alias whose certificate and private key are
            // read.
            certificateDetails = getCertificateDetails(keystore, this.password, masterKeyPath);
            return decryptKey(encryptedColumnEncryptionKey, certificateDetails);
        } finally {
            // Close errors are swallowed so they cannot replace the decrypted key or the exception
            // already in flight.
            try {fs.close();} catch (IOException ignore) {/* ignore */}
        }
    }
}
