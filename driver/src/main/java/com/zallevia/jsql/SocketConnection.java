/*
 * Plain holder of public fields: a socket with its input and output streams, a login
 * acknowledgement, a message and an error.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection
{
    public Socket        socket;
    public InputStream   inputStream;
    public OutputStream  outputStream;
    public String        message;
    public com.zallevia.jsql.tokenstream.StreamLoginAck info;
    public Exception     error;
}
