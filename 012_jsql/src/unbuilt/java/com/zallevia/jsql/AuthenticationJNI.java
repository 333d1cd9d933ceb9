/*
 * Binds the static native methods to the JSQLTrustedAuthentication library, which the static
 * initializer loads once when the class is first used.
 */
package com.zallevia.jsql;

class AuthenticationJNI {

    public static boolean dllLoaded;
    
    public static native String nativeConnect(String serverName, int portNumber, String userName, 
    		String loginName, int timeOutSecs, int connectRetryCount, String instanceName, int queryPowerSupport );
    public static native int nativeConnectNoParams() ;
    
    public static native void javaLog(String logMsg);
    public static native int getProxyPortForThisJVM();
    public static native void releaseProxyPortForThisJVM(int port);
    
    static {
        try {
        	String libName = "JSQLTrustedAuthentication";
        	System.loadLibrary(libName);
        	AuthenticationListener.log("Loaded DLL:"+libName);
            // This is set only after loadLibrary returns, so an UnsatisfiedLinkError leaves it
            // false and it shows whether the native methods can be called.
            dllLoaded = true;
        }
        catch (UnsatisfiedLinkError e) {        	
        }              
    }; 
        	
}
