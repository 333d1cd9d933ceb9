package com.zallevia.jsql;

import java.io.IOException;
import java.net.ServerSocket;

/** 
 * Base class for processors which will use a listener socket
 **/
class BaseProcessor {
    /** The port the socket created by createListenerSocket() listens on */
    protected int listenPort;
    /**
     * Create a ServerSocket to be used by the run() method of this Thread
     * @return new instance of java.net.ServerSocket
     * @throws java.io.IOException if an error occurs creating the ServerSocket
     */
    public ServerSocket createListenerSocket() throws IOException {
        ServerSocket listenerSocket =  null;
        try {
            // Binds listenPort on all local addresses without address reuse. The catch only
            // rethrows, so a bind failure reaches the caller unchanged.
            listenerSocket = new ServerSocket(listenPort);
        }
        catch (IOException ioe) {
            throw(ioe);
        }
        return(listenerSocket);
    }
}
