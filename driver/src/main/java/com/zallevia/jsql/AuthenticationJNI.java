/*
 * Declares the native JSQLTrustedAuthentication entry points and loads that library once, when the
 * class is initialized. enabled is set only if the load succeeds, and the library's native methods
 * can run only after it has loaded.
 */
package com.zallevia.jsql;

class AuthenticationJNI {
    public static boolean enabled = false;

    public static native String nativeConnect(String DatabaseServer,int DatabasePort,String ConnectedUsername, String User, int ConnectTimeoutMs,int RequestTimeoutMs,String Domain,int LocalPort, int BackEndPort, int loggingEnabled  );
    public static native void   javaLog(String msg);
    public static native int    nativeConnectNoParams();
    public static native int    getProxyPortForThisJVM();
    public static native void   releaseProxyPortForThisJVM(int portToRelease);

    static {
       String libraryName = "JSQLTrustedAuthentication";
       try {
            // System.loadLibrary maps the name to the platform file, such as
            // JSQLTrustedAuthentication.dll on Windows.
            System.loadLibrary(libraryName);
            AuthenticationProcessor.log("Loaded DLL:" + libraryName);
            AuthenticationJNI.enabled = true;
        }
        catch (UnsatisfiedLinkError ex) {
        }
    }
}
