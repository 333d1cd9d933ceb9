/*
 * Bridges the driver to a Windows-only native library for SSPI authentication. Class
 * initialisation copies the architecture-specific DLL from the classpath to a temporary file,
 * hashes it with SHA-1, renames it to a version- and hash-tagged name and loads it; the outcome is
 * fixed in libraryLoaded. Each instance builds one service principal name from the server and
 * port. The request and submit calls check the load result before reaching the native methods, and
 * cleanup is skipped when nothing was loaded.
 */
package com.zallevia.jsql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.Attributes;

public final class JsqlSspiJni {
    /**
     * Final and set once in the static block, so a failed load is never retried during the life of
     * the class loader.
     */
    private static final boolean libraryLoaded;

    static {
        // Defaults to false so that an UnsatisfiedLinkError from the architecture check, the
        // IOException conversion or System.load leaves the flag false and is only logged, not
        // rethrown.
        boolean _libraryLoaded = false;
        try {
            _libraryLoaded = loadLibrary();
        }
        catch (UnsatisfiedLinkError err) {
            Util.log("Unable to load library: " + err);
        }
        libraryLoaded = _libraryLoaded;
    }

    /**
     * Computed once in the constructor; every sspiRequest from this instance uses the same name.
     */
    private final String spn;

    private final JSQLConnection con;
    private boolean kerb = true;

    public JsqlSspiJni(JSQLConnection con, String server, int port) {
        this.con = con;
        this.spn = generateSpn(server, port);
    }

    /**
     * Called before each native request so that an unloaded library is reported through
     * makeFromDriverError with SQLState 08001 instead of failing on the native call.
     */
    private static void ensureLibraryLoaded(JSQLConnection con) throws JSQLException {
        if (!libraryLoaded) {
            JSQLException.makeFromDriverError(con, con, "TrustedAuthentication mode is not enabled.", "08001", false);
        }
    }

    /**
     * The host is canonicalised through DNS when it resolves and used unchanged when it does not;
     * for example, server "db1" and port 1433 give "MSSQLSvc/" plus the canonical name of db1 plus
     * ":1433".
     */
    private static String generateSpn(String server, int port) {
        String canonicalHostName = server;
        try {
            canonicalHostName = InetAddress.getByName(server).getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            // Ignore; just go with what we have
        }

        return "MSSQLSvc/" + canonicalHostName + ":" + Integer.toString(port);
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.toLowerCase().startsWith("windows");
    }

    /**
     * Maps the os.arch value to a resource folder name, e.g. "i686" to "x86" and "amd64" to
     * "x86_64". Any other value, such as "aarch64", throws UnsatisfiedLinkError, which the static
     * block catches.
     */
    private static String getArchitecture() {
        final String str = System.getProperty("os.arch");
        if (str.equalsIgnoreCase("x86") || str.equalsIgnoreCase("i386") || str.equalsIgnoreCase("i486") || str.equalsIgnoreCase("i586") || str.equalsIgnoreCase("i686"))
            return "x86";
        else if (str.equalsIgnoreCase("x86_64") || str.equalsIgnoreCase("amd64") || str.equalsIgnoreCase("k8"))
            return "x86_64";
        else
            throw new UnsatisfiedLinkError(str + " architecture is not supported");
    }

    /**
     * Returns false with no error off Windows or when the DLL is not on the classpath; I/O
     * failures are raised as UnsatisfiedLinkError.
     */
    private static boolean loadLibrary() {
        if (!isWindows()) {
            return false; // Only supported on Windows
        }

        final String libPath = "libs/windows/" + getArchitecture() + "/";
        final String libName = "JsqlSspiJni";

        InputStream libInputStream = JsqlSspiJni.class.getClassLoader().getResourceAsStream(libPath + libName + ".dll");
        if (libInputStream == null) {
            return false;
        }

        try {
            // The DLL is first copied to a uniquely named temp file so its hash can be computed
            // while the bytes are written.
            final File libFile = File.createTempFile(libName, null);

            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            final FileOutputStream libOutputStream = new FileOutputStream(libFile);
            try {
                final byte[] buffer = new byte[4096];
                // The digest stream feeds every byte read into sha1, so once the copy loop ends
                // the digest covers the whole DLL.
                final DigestInputStream digestInputStream = new DigestInputStream(libInputStream, sha1);
                int size;
                while ((size = digestInputStream.read(buffer)) != -1) {
                    libOutputStream.write(buffer, 0, size);
                }
                digestInputStream.close();
            }
            finally {
                libOutputStream.close();
            }

            final java.util.jar.Attributes attributes = Util.getManifestAttributes();
            // The final name is "JsqlSspiJni-<version>-<HEX>.dll" in java.io.tmpdir. The version
            // falls back to "1.0.0" when no manifest attributes are available, and BigInteger
            // drops leading zero nibbles, so the hex part can be shorter than 40 digits.
            File newFile = new File(System.getProperty("java.io.tmpdir"), String.format("%s-%s-%s.dll", libName, attributes != null ? attributes.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION) : "1.0.0", new BigInteger(1, sha1.digest()).toString(16).toUpperCase()));
            // When the rename fails, the temp copy written above is loaded instead.
            if (!libFile.renameTo(newFile)) {
                newFile = libFile;
            }
            System.load(newFile.getPath());

            return true;
        }
        catch (IOException e) {
            throw new UnsatisfiedLinkError(e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            // Ignore this shouldn't happen, SHA1 is standard in Java
        }
        finally {
            // Runs on every exit after the null check, so the classpath resource stream is closed
            // whether the load succeeds or fails.
            try {
                libInputStream.close();
            }
            catch (IOException e) {
                // Ignore we're guaranteed to be closing an
                // InputStream associated with an open File
                // or an array of bytes so there's not real
                // IOError that can take place here
            }
        }
        return true;
    }

    /**
     * Produces the next SSPI token for this instance's service principal name.
     */
    public byte[] invokeSspiRequest() throws JSQLException {
        ensureLibraryLoaded(this.con);
        return sspiRequest(this.spn);
    }

    /**
     * The full array length is passed as the blob size, so the array must hold exactly the
     * server's token.
     */
    public byte[] invokeSspiSubmit(byte[] buf) throws JSQLException {
        ensureLibraryLoaded(this.con);
        return sspiSubmit(buf, buf.length);
    }

    /**
     * Does nothing, and reports nothing, when the library never loaded.
     */
    public void invokeCleanup() throws JSQLException {
        if (libraryLoaded) {
            cleanup();
        }
    }

    private native byte[] sspiRequest(String sspn);
    private native byte[] sspiSubmit(byte[] cbuf, long blobSz);
    private native void cleanup();
    // Windows certificate store lookup (CertificateStoreProvider, Always Encrypted)
    public static native byte[] getCertificate(byte[] alias, long type, boolean omitPrivateKey);

}
