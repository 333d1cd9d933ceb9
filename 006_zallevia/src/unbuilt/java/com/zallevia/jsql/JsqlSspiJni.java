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
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
* <p>This class contains all native methods  
* needed to support SSPI through JNI. The native library is chosen
* depending on the architecture and platform.</p>
*/
public final class JsqlSspiJni {

	 /** JSQL driver logger */
    private static final Logger logger = Logger.getLogger(JsqlSspiJni.class.getName());
	
    /** A boolean variable, which is intended to identify successful native lib loading. */
    private static final boolean libraryLoaded;
	
	/** Server principal */
	private final String spn;
        
        private final JSQLConnection con;

	/** native methods use kerberos */
	private boolean kerb = true;

    /** Load library. */
    static {
		
        /**  try to load the library */
		boolean _libraryLoaded = false;
        
        // Any UnsatisfiedLinkError, including an unsupported architecture or an I/O failure while
        // extracting, is logged and leaves libraryLoaded false.
        try{
			_libraryLoaded = loadLibrary();
        }catch(UnsatisfiedLinkError err){
			logger.log(Level.WARNING, "Unable to load library.", err);
        }
        // Assigned once, so native calls are refused for the rest of the JVM's life if loading
        // failed.
        libraryLoaded = _libraryLoaded;
    }
	
	/** Creates an instance of JsqlSspiJni with a specific server and port name */
    JsqlSspiJni(JSQLConnection con, String server, int port) {		
            this.con = con;
            // The SPN is built once per instance, including the name lookup.
            spn = generateSpn(server, port);
	}

    public static native byte[] getCertificate(byte[] alias, long type, boolean omitPrivateKey);
        
    private static void ensureLibraryLoaded(JSQLConnection con)
        throws JSQLException
    {
        // Checked before every native call so a missing library gives a connection error rather
        // than UnsatisfiedLinkError.
        if (!libraryLoaded)
            throw new JSQLException("TrustedAuthentication mode is not enabled.", SQLState.CONNECTION_CANT_ESTABLISH.getSQLState(), con);
    }

	/** 
	 * Resolves the server name and builds the SPN for the given port.
	 @param	server	Server name
	 @param	port	Server Port
	 */
    private static String generateSpn(String server, int port) {
        String canonicalHostName = server;
        try {
            // The canonical host name replaces the name; if lookup fails, the name is used as given.
            canonicalHostName = InetAddress.getByName(server).getCanonicalHostName();
        } catch (UnknownHostException e) {
        }
        return "MSSQLSvc/" + canonicalHostName+":"+Integer.toString(port);
    }
	
	/** 
	 * returns whether the operating system is Windows.
	 * Only Windows is supported by the corresponding SSPIJNI library
	 */	
	private static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.toLowerCase().startsWith("windows");
    }

	/** 
	 * returns the current platform architecture as a directory name
	 * for the corresponding SSPIJNI library
	 */
	private static String getArchitecture() {
		String arch = System.getProperty("os.arch");
		if ( arch.equalsIgnoreCase("x86")
			|| arch.equalsIgnoreCase("i386")
			|| arch.equalsIgnoreCase("i486")
			|| arch.equalsIgnoreCase("i586")
			|| arch.equalsIgnoreCase("i686")) {
				return "x86";
		} else if ( arch.equalsIgnoreCase("x86_64") 
			|| arch.equalsIgnoreCase("amd64")
			|| arch.equalsIgnoreCase("k8")) {
		        return "x86_64";
		} else {
                // Caught in the static block, so an unsupported architecture only disables trusted
                // authentication.
                throw new UnsatisfiedLinkError(arch + " architecture is not supported");
		}
    }

    /** 
     * Gets libraries path and loads the corresponding SSPIJNI library
	 * @return false if the platform is not Windows or the library resource is missing
     */
    private static boolean loadLibrary() {
        // Non-Windows platforms return false without touching the classpath.
        if(!isWindows()) return false;
        String libPath = "libs/windows/" + getArchitecture() + "/";
        String libName = "JsqlSspiJni";

        InputStream libInputStream = JsqlSspiJni.class.getClassLoader().getResourceAsStream(libPath + libName + ".dll");
        if (libInputStream == null) {
            return false;
        }

        try {
            // The resource is first copied to a unique temp file while its SHA-1 is computed.
            File libFile = File.createTempFile(libName, null);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            FileOutputStream libOutputStream = new FileOutputStream(libFile);
            try {
                byte[] buffer = new byte[4096];
                int size;

                DigestInputStream digestInputStream = new DigestInputStream(libInputStream, sha1);
                while ((size = digestInputStream.read(buffer)) != -1) {
                    libOutputStream.write(buffer, 0, size);
                }
                digestInputStream.close();
            } finally {
                libOutputStream.close();
            }

            // The final name holds the driver version and content digest, so identical libraries
            // share one file in the temp directory.
            File newFile = new File(System.getProperty("java.io.tmpdir"),
                String.format("%s-%s-%s.dll", libName, Util.getImplementationVersion(),
                    new BigInteger(1, sha1.digest()).toString(16).toUpperCase()));
            // If the rename fails, for example because the target already exists, the temp copy
            // written above is loaded instead.
            if (!libFile.renameTo(newFile)) {
                newFile = libFile;
            }

            System.load(newFile.getPath());
            return true;
        } catch (IOException e) {
            throw new UnsatisfiedLinkError(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
        } finally {
            try {
                libInputStream.close();
            } catch (IOException e) {
            }
        }
		return true;
	}
	
	
	/** 
	  * Checks if library has been loaded and obtains (if possible) 
	  * the first SSPI request/response by interfacing with SSPIJNI library.
	  @return	NTLM message or Kerberos's if only one iteration is performed
	  @see 		#spn
	 */
    byte[] invokeSspiRequest() throws JSQLException  {
        ensureLibraryLoaded(con);
        return sspiRequest(spn);
    }
	
	/** 
	  * Checks if library has been loaded and obtains (if possible) 
	  * the second SSPI request/response by interfacing with SSPIJNI library.
	  @param	buf	The server response
	  @return 	NTLM message
	 */
    byte[] invokeSspiSubmit(byte[] buf) throws JSQLException {
        ensureLibraryLoaded(con);
        // The length is passed separately as a long; a null buf throws NullPointerException here.
        return sspiSubmit(buf, buf.length);
    }
	
	/** 
	  * Checks if library has been loaded and releases local variables if called previous to the destructor
	 */
    void invokeCleanup() {
        // Unlike the other calls, this one is a silent no-op when the library is not loaded.
        if (libraryLoaded) {
            cleanup();
        }
    }
	
	/** 
	  * Obtains (if possible) 
	  * the first SSPI request/response by interfacing with SSPIJNI library.
	  @param	spn  Server's SPN
	  @return	NTLM message or Kerberos's if only one iteration is performed
	 */
    private native byte[] sspiRequest(String spn);
	
	/** 
	  * Obtains (if possible) 
	  * the second SSPI request/response by interfacing with SSPIJNI library.
	  @param	buf The server response
	  @param	len Length of the server response
	  @return 	NTLM message
	 */
    private native byte[] sspiSubmit(byte[] buf, long len);
	
	/** 
	  * release local variables if called previous to the destructor
	 */
    private native void cleanup();
}
