/*
 * Runs a TLS handshake for a TDS connection over an already connected plain socket.
 * upgradeSocketToSSL wraps the base socket's streams in a TdsSSLSocket, layers a JSSE SSLSocket on
 * top and completes the handshake, then turns packetizing off on both wrapper streams. The two SSL
 * socket factories are static and built on first use, so connections with the same
 * validateServerCert setting share one.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

class TdsSSLSocket extends Socket {

    private TdsSSLOutStream outStream;
    private TdsSSLInputStream inStream;
    private int packetSize;
    private Socket baseSocket;
    private static volatile SSLSocketFactory sslSocketFactoryValidating = null;
    private static volatile SSLSocketFactory sslSocketFactoryNonValidating = null;

    private TdsSSLSocket(Socket baseSocket, OutputStream baseOutputStream, InputStream baseInputStream, int packetSize) {

        this.packetSize = packetSize;
        this.baseSocket = baseSocket;
        outStream = new TdsSSLOutStream(this, baseOutputStream, packetSize);
        // The input wrapper is handed the output wrapper, so the two streams are tied together.
        inStream = new TdsSSLInputStream(baseInputStream, outStream);
    }

    /**
     * The handshake and forceWriteFromInputStream run while both wrapper streams are still
     * packetizing; only afterwards is packetizing switched off, so later traffic on the returned
     * SSLSocket goes through the wrappers in their other mode.
     */
    static Socket upgradeSocketToSSL(Socket baseSocket, String serverName, int port, boolean validateServerCert,
                                     int packetSize) throws IOException {
        OutputStream baseOutputStream = baseSocket.getOutputStream();
        InputStream baseInputStream = baseSocket.getInputStream();
        SSLSocketFactory sslfact;
        if (validateServerCert) {
            if (sslSocketFactoryValidating == null)
                sslSocketFactoryValidating = (SSLSocketFactory) SSLSocketFactory.getDefault();
            sslfact = sslSocketFactoryValidating;
        } else {
            if (sslSocketFactoryNonValidating == null)
                try {
                    X509TrustManager trustMgrs[] = new X509TrustManager[1];
                    trustMgrs[0] = new DriverTrustManager();
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, trustMgrs, null);
                    sslSocketFactoryNonValidating = sslcontext.getSocketFactory();
                } catch (NoSuchAlgorithmException nsae) {
                    throw new IOException(nsae.getMessage());
                } catch (KeyManagementException kme) {
                    throw new IOException(kme.getMessage());
                }
            sslfact = sslSocketFactoryNonValidating;
        }
        TdsSSLSocket tdsSslSocket = new TdsSSLSocket(baseSocket, baseOutputStream, baseInputStream, packetSize);
        // autoClose is true, so closing the returned socket calls close on tdsSslSocket, which
        // does nothing and leaves baseSocket open.
        SSLSocket sslSocket = (SSLSocket) sslfact.createSocket(tdsSslSocket, serverName, port, true);
        sslSocket.startHandshake();
        tdsSslSocket.outStream.forceWriteFromInputStream();
        // Invalidating the session keeps later handshakes from resuming it.
        sslSocket.getSession().invalidate();
        tdsSslSocket.outStream.setPacketizingMode(false);
        tdsSslSocket.inStream.setPacketizingMode(false);
        return sslSocket;
    }

    public InputStream getInputStream() {
        return inStream;
    }

    public OutputStream getOutputStream() {
        return outStream;
    }

    public void close() {
    }

    /**
     * This wrapper never connects by itself, so the layered SSL socket sees baseSocket's
     * connection state.
     */
    public boolean isConnected() {
        return baseSocket.isConnected();
    }

    private static class DriverTrustManager implements X509TrustManager {

        private DriverTrustManager() {
        }

        public void checkClientTrusted(X509Certificate chain[], String authType) {
        }

        public void checkServerTrusted(X509Certificate chain[], String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public boolean isClientTrusted(X509Certificate chain[]) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate chain[]) {
            return true;
        }
    }

}
