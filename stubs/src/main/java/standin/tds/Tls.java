// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * TLS as SQL Server negotiates it in PRELOGIN (TDS 7.x): the ENCRYPTION answer is ON when the client
 * asks for ON or REQ, OFF (the LOGIN7 alone is encrypted) when it says OFF, NOT_SUP when the server
 * has TLS switched off ({@link TdsServer#tls}). The handshake (TLS 1.3 or 1.2, the JDK's defaults)
 * travels inside PRELOGIN packets; then the session's streams go through the SSLEngine. The key
 * and a self-signed certificate for CN=localhost are made once, at first use.
 */
final class Tls {
    private static SSLContext context;

    private Tls() {
    }

    /** The ENCRYPTION answer to a client's PRELOGIN; arranges the handshake to follow the reply. */
    static int answer(Session s, byte[] preLogin) {
        int client = 0;
        for (int i = 0; i + 4 < preLogin.length && (preLogin[i] & 0xFF) != 0xFF; i += 5)
            if (preLogin[i] == 1) client = preLogin[(preLogin[i + 1] & 0xFF) << 8 | (preLogin[i + 2] & 0xFF)] & 0xFF;
        if (client == 2) return 2;
        boolean full = client != 0;
        s.afterReply = () -> handshake(s, full);
        return full ? 1 : 0;
    }

    private static synchronized SSLContext context() throws Exception {
        if (context == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            KeyPair kp = g.generateKeyPair();
            X500Name cn = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(cn,
                    BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 3650 * 86_400_000L), cn, kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
            char[] pw = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("standin", kp.getPrivate(), pw, new Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        }
        return context;
    }

    /** The server side of the handshake in PRELOGIN packets; a failed one drops the connection. */
    private static void handshake(Session s, boolean full) {
        try {
            SSLEngine e = context().createSSLEngine();
            e.setUseClientMode(false);
            DataInputStream raw = new DataInputStream(s.in);
            ByteBuffer net = ByteBuffer.allocate(1 << 17).flip(), app = ByteBuffer.allocate(1 << 17);
            ByteBuffer wrapped = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
            ByteArrayOutputStream flight = new ByteArrayOutputStream();
            e.beginHandshake();
            for (HandshakeStatus hs; (hs = e.getHandshakeStatus()) != HandshakeStatus.NOT_HANDSHAKING; ) {
                if (hs == HandshakeStatus.NEED_TASK) {
                    for (Runnable t; (t = e.getDelegatedTask()) != null; ) t.run();
                } else if (hs == HandshakeStatus.NEED_WRAP) {
                    e.wrap(ByteBuffer.allocate(0), wrapped.clear());
                    flight.write(wrapped.array(), 0, wrapped.position());
                } else {                                    // NEED_UNWRAP: send what is due, read the client's PRELOGIN packets
                    if (flight.size() > 0) { s.send(4, flight.toByteArray()); flight.reset(); }
                    if (e.unwrap(net, app).getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        byte[] h = new byte[8];
                        raw.readFully(h);
                        byte[] b = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
                        raw.readFully(b);
                        net.compact().put(b).flip();
                    }
                }
            }
            // TLS 1.2 ends with the server's Finished, sent in a PRELOGIN packet. TLS 1.3 ends with the
            // client's: what is left is the NewSessionTicket, a bare record after the handshake, left out
            // when only the LOGIN7 is encrypted (the client reads no more TLS then).
            if (!e.getSession().getProtocol().equals("TLSv1.3")) {
                if (flight.size() > 0) s.send(4, flight.toByteArray());
            } else if (full) {
                s.out.write(flight.toByteArray());
                s.out.flush();
            }
            InputStream plain = s.in;
            s.in = new In(e, plain, net);
            if (full) s.out = new BufferedOutputStream(new Out(e, s.out), 32768);
            else s.afterReply = () -> s.in = plain;        // login only: after the LOGIN7 reply, plain text again
        } catch (Exception x) {
            try { s.socket.close(); } catch (IOException y) { /* ignore */ }
        }
    }

    /** Application data unwrapped from the TLS records on the socket. */
    private static final class In extends InputStream {
        private final SSLEngine e;
        private final InputStream raw;
        private final ByteBuffer net, app = ByteBuffer.allocate(1 << 17).flip();
        private final byte[] chunk = new byte[16384];

        In(SSLEngine e, InputStream raw, ByteBuffer net) { this.e = e; this.raw = raw; this.net = net; }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (!app.hasRemaining()) {
                SSLEngineResult r = e.unwrap(net, app.clear());
                app.flip();
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) return -1;
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    int n = raw.read(chunk);
                    if (n < 0) return -1;
                    net.compact().put(chunk, 0, n).flip();
                }
            }
            int n = Math.min(len, app.remaining());
            app.get(b, off, n);
            return n;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }
    }

    /** Writes application data as TLS records to the socket. */
    private static final class Out extends OutputStream {
        private final SSLEngine e;
        private final OutputStream raw;
        private final ByteBuffer net;

        Out(SSLEngine e, OutputStream raw) { this.e = e; this.raw = raw; net = ByteBuffer.allocate(e.getSession().getPacketBufferSize()); }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (ByteBuffer src = ByteBuffer.wrap(b, off, len); src.hasRemaining(); ) {
                e.wrap(src, net.clear());
                raw.write(net.array(), 0, net.position());
            }
        }

        @Override
        public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

        @Override
        public void flush() throws IOException { raw.flush(); }
    }
}
