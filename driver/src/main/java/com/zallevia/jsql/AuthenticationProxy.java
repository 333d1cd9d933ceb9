/*
 * Holds what the proxy thread passes back: the open database socket and streams, the login ack and
 * any exception.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AuthenticationProxy {
    public Socket databaseSocket;
    public InputStream databaseInStream;
    public OutputStream databaseOutStream;
    public String returnStatus;
    public StreamLoginAck ackPacket;
    public Exception exception;
}
