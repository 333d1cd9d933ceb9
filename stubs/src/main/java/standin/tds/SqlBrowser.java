// Stand-in for the SQL Server Browser service, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The instance lookup of the SQL Server Browser (SSRP, UDP, port 1434 on a real host): a
 * CLNT_UCAST_INST request (0x04 + instance name) for the one instance it knows is answered with
 * SVR_RESP (0x05, USHORT length, "ServerName;...;tcp;PORT;;") naming the stand-in's TCP port; other
 * names get no answer, as there. Listens on the loopback address only.
 */
public final class SqlBrowser implements AutoCloseable {
    private final DatagramSocket socket;

    private SqlBrowser(int udpPort, String instance, TdsServer server) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        Thread t = new Thread(() -> serve(instance, server), "tds-standin-browser");
        t.setDaemon(true);
        t.start();
    }

    /** Answers lookups of instance on udpPort (1434 for the driver) with the TCP port of server. */
    public static SqlBrowser start(int udpPort, String instance, TdsServer server) throws IOException {
        return new SqlBrowser(udpPort, instance, server);
    }

    private void serve(String instance, TdsServer server) {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 2 || buf[0] != 4) continue;
                String name = new String(buf, 1, p.getLength() - 1, StandardCharsets.US_ASCII).replace("\0", "");
                if (!name.equalsIgnoreCase(instance)) continue;
                byte[] text = ("ServerName;" + TdsWriter.SERVER_NAME + ";InstanceName;" + instance
                        + ";IsClustered;No;Version;16.0.1000.6;tcp;" + server.getPort() + ";;").getBytes(StandardCharsets.US_ASCII);
                byte[] r = new byte[3 + text.length];
                r[0] = 5; r[1] = (byte) text.length; r[2] = (byte) (text.length >> 8);
                System.arraycopy(text, 0, r, 3, text.length);
                socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a bad request: go on until closed
            }
        }
    }

    @Override
    public void close() { socket.close(); }
}
