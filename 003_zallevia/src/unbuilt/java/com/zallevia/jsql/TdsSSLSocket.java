package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A socket that adds TDS packetizing to a plain socket, so that a
 * system supplied SSL socket factory can layer an encrypted SSL socket
 * on top of it.
 */
public class TdsSSLSocket extends Socket {

  private Socket baseSocket;
  private static SSLSocketFactory sslSocketFactoryValidating;
  private static SSLSocketFactory sslSocketFactoryNonValidating;

  public TdsSSLOutStream outStream;
  public TdsSSLInputStream inStream;
  private int packetSize;

  protected TdsSSLSocket(Socket baseSocket, OutputStream baseOutputStream, InputStream baseInputStream,
                         int packetSize) {
    this.packetSize = packetSize;
    // Keep the socket so that we can return it when asked.
    this.baseSocket = baseSocket;
    outStream = new TdsSSLOutStream(this, baseOutputStream,packetSize);
    inStream = new TdsSSLInputStream(baseInputStream, outStream);
  }

  public static Socket upgradeSocketToSSL(Socket rawSocket,
                                          String host, int port, boolean sslTrusted, int packetSize) throws IOException {
    OutputStream streamOut = rawSocket.getOutputStream();
    InputStream streamIn = rawSocket.getInputStream();

    // need to get the factory to create the SSL socket.
    SSLSocketFactory sslSocketFactory = null;
    if (sslTrusted) {
        // check to see if we already have a validating socket factory.
        sslSocketFactory = sslSocketFactoryValidating;
        if (sslSocketFactory == null) {
          sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
          sslSocketFactoryValidating = sslSocketFactory;
        }
    } else {
        // self signed or non existent certificates are accepted here.
        sslSocketFactory = sslSocketFactoryNonValidating;
        if (sslSocketFactory == null) {
            try {
                // construct a trust manager that accepts
                // ALL self signed certificates.
                X509TrustManager[] cert509trustmanager  = new X509TrustManager[1];
                cert509trustmanager[0] = new DriverTrustManager();
				
                // get an SSL context using the newly constructed trust manager
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(null, cert509trustmanager, null);
               
			
                // and use this to generate an SSLSocketFactory
                sslSocketFactory = sslcontext.getSocketFactory();
                sslSocketFactoryNonValidating = sslSocketFactory;
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(e1.getMessage());
            } catch (KeyManagementException e2) {
                throw new IOException(e2.getMessage());
            }
        }
    }

   TdsSSLSocket tdsSocket = new TdsSSLSocket(rawSocket, streamOut, streamIn,packetSize);
   // the SSL socket we built on top of the normal socket.
   SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(tdsSocket, host, port, true);

   sslSocketFactoryNonValidating = null;
   sslSocketFactoryValidating = null;
   // the handshake runs inside TDS packets; once it is done and its last
   // bytes (under TLS 1.3 the client's Finished) are sent, packetizing is switched off.
   sslSocket.startHandshake();
   tdsSocket.outStream.forceWriteFromInputStream();
   tdsSocket.outStream.setPacketizingMode(false);
   tdsSocket.inStream.setPacketizingMode(false);

   Util.println("Using Socket:"+sslSocket.getClass()+" from "+sslSocketFactory.getClass());
   // return the newly constructed SSL socket instead.
   return (Socket)sslSocket;
  }

  public InputStream getInputStream() {
    return (InputStream)inStream;
  }

  /**
   * Accessor method.
   *
   * @return The TDS packetizing OutputStream.
   */
  public OutputStream getOutputStream() {
    return (OutputStream)outStream;
  }

  public boolean isConnected() {
    return baseSocket.isConnected();
  }

  // the base socket is not closed here.
  public void close() {
  }
}
