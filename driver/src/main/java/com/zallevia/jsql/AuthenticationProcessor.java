/*
 * Relays one login conversation between a local client and a database server. run() listens on
 * listenPort with a five-second accept timeout, and processProxyMessages connects to the server.
 * It forwards each client message read by readTdsPacket, then the server's single reply back,
 * until either side closes, and scans each reply with getTdsAck for a LOGINACK token. Results go
 * into the shared AuthenticationProxy: the still-open database socket and its streams, the ack,
 * and any exception. run() then calls notifyAll on that object so a waiting thread can collect
 * them.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Process commands sent by the client to a database server
 */
public class AuthenticationProcessor extends BaseProcessor implements Runnable {
    private static int connectionNumber = 0;

    private String databaseServer;
    private int databasePort;
    /**
     * Shared with the thread that started this processor; processProxyMessages fills it in and
     * run() notifies on it when finished.
     */
    public AuthenticationProxy authenticationProxy;
    /**
     * Accept timeout: if no client connects within 5000 ms, accept throws SocketTimeoutException,
     * which run() stores in the proxy.
     */
    public static final int TIMEOUT_MS = 5000;

    public AuthenticationProcessor(int listenPort, String databaseServer,int databasePort,AuthenticationProxy authenticationProxy) {
        this.listenPort = listenPort;
        this.databaseServer = databaseServer;
        this.databasePort = databasePort;
        this.authenticationProxy = authenticationProxy;
    }

    /**
     * Does nothing unless ControlSwitches.trustedAuthenticationLoggingEnabled is set; otherwise
     * the message, tagged with the current thread, goes both to the native log and to
     * Util.println.
     */
    public static void log(String msg) {
        if (ControlSwitches.trustedAuthenticationLoggingEnabled) {
            String thread = Thread.currentThread().toString();
            AuthenticationJNI.javaLog("JAVA: Thread[" + thread + "] " + msg);
            Util.println("AuthLog: Thread[" + thread + "] " + msg);
        }
    }

    /**
     * Looks only at offset 8, the first byte after the 8-byte header, for a 0xAA token, followed
     * by a two-byte little-endian length. For example, b[9]=0x10 and b[10]=0x00 give 16 bytes
     * copied from b[11]. A buffer too short for the token, the length or the payload yields null
     * rather than an exception.
     */
    public StreamError getTdsError(byte []b,int tdsVer) {
        for (int i = 8;i <= 8;i++) {
            if (i < b.length && b[i] == (byte)0xAA) {
                try {
                    int size = (b[i+1] & 0xFF) + ((b[i+2] & 0xFF) << 8);
                    byte []b2 = new byte[size];
                    System.arraycopy(b, i+3, b2, 0, size);
                    return(new StreamError(b2,tdsVer));
                }
                catch (IndexOutOfBoundsException ioobe) {}
            }
        }
        return(null);
    }

    /**
     * Returns null for any packet that is not a response. Tokens are walked from offset 8, each
     * step advancing by PacketUtil.TokenLength, and the first LOGINACK is parsed in place. Running
     * off the array or a parse IOException also yields null.
     */
    public static StreamLoginAck getTdsAck(byte []b, int nBytesRead,int iteration) {
        if (PacketUtil.getPacketType(b[0]) != PacketUtil.PT_Response) return(null);
        log("looking for LOGINACK token in msg:" + iteration + "..");
        int offset = 8;
        int tokenSize = 0;

        try {
            while (true) {
                int tokenTypeCode = PacketUtil.MakeUnsigned(b[offset]);
                tokenSize = (int)PacketUtil.TokenLength(b,offset);

                // token type 11 is LOGINACK
                if (PacketUtil.getTokenType(tokenTypeCode) == PacketUtil.TT_LOGINACK) {
                    log("LOGINACK token found at offset:" + offset);
                    return(new StreamLoginAck(b,offset));
                }
                offset += tokenSize;

                // A token length of zero or less would never advance offset, so it ends the walk,
                // as does reaching nBytesRead.
                if (offset >= nBytesRead || tokenSize <= 0)
                    break;
             }
        }
        catch (IndexOutOfBoundsException ioobe) {}
        catch (java.io.IOException ie) {}
        return(null);
    }

    /**
     * Reads one packet into a 10000-byte buffer and returns a copy trimmed to the bytes read, or
     * null if the stream ends first. Reading stops once the header length has arrived, or once the
     * buffer is full and the header asks for no more. After 8 bytes are in, lastPacket is set
     * whatever the status byte holds, so the outer loop ends with the inner one.
     */
    public static byte [] readTdsPacket(String logIdentifier,InputStream is,boolean database) throws IOException {
        int nBytesRead = 0;
        int PACKETLEN = 0;
        byte [] b = new byte[10000];
        boolean lastPacket = false;

        while (lastPacket == false) {
            int numRead = 0;
            while (true) {
                if (nBytesRead >= b.length) {
                    // grow the buffer only up to the length given in the packet header
                    if (PACKETLEN <= b.length) break;
                    // Grows to exactly the header length. For example, a header of 12000 with
                    // 10000 bytes already read gives room for the remaining 2000.
                    b = Arrays.copyOf(b, PACKETLEN);
                }
                numRead = is.read(b,nBytesRead,b.length - nBytesRead);
                 // Header bytes 2 and 3 hold the length big-endian, so 0x01, 0x2C gives 1*256 + 44
                 // = 300. It is recomputed after every read and compared with the total bytes
                 // read, header included.
                 PACKETLEN = (b[2] & 0xFF)*256 + (b[3]& 0xFF);
                if (numRead == -1) {
                    log(logIdentifier + ", stream closed after "  + nBytesRead + " bytes were previously read");
                    return(null);
                }
                nBytesRead += numRead;

                // Status bit 0x01 marks the last packet of the message.
                if ((b[1] & 0x01) != 0) {
                    lastPacket = true;
                }
                
                if (PacketUtil.getPacketType(b[0]) == PacketUtil.PT_Logon7) {
                    // A login packet is rewritten in place by PacketUtil.SetLoginTDSVersion before
                    // it is returned, so the database receives the altered bytes.
                    PacketUtil.SetLoginTDSVersion(b,1,(byte)0,(byte)0,0x71);
                }

                if (nBytesRead >= 8) {
                    log(logIdentifier + " packet type:" + b[0]);
                    log(logIdentifier + " packetlen:" + PACKETLEN + " lastpacket:" + b[1]);
                    lastPacket = true;
                }
                // keep reading until the whole packet given by the header length is received
                if (PACKETLEN > 0 && nBytesRead >= PACKETLEN) break;
            }
        }

        byte [] b2 = new byte[nBytesRead];
        System.arraycopy(b,0,b2,0,nBytesRead);
        return(b2);
    }

    /**
     * Logs only bytes from 48 to 122 as characters, dropping all others, including every negative
     * byte. The dump shows text fragments but not the byte layout, and a null packet logs an empty
     * value.
     */
    public static void dumpPacket(byte [] b,String description) {
        log("\n\n===>TDS Packet Dump follows.. Context:" + description);
        StringBuffer sb = new StringBuffer();
        if (b != null) {
            for (int i = 0;i < b.length;i++) {
                if (b[i] >= 48 && b[i] <= 122) sb.append((char)b[i]);
            }
        }
        log("===>TDS Packet Dump StringValue:[" + new String(sb) + "]");

        log("===>TDS Packet Dump ended. Context:" + description + "\n");
    }

    /**
     * Start the proxy messages for a connection. Return True if the proxying is with SQL7
     * @param authenticationProxy
     * @param clientSocket
     * @param databaseServer
     * @param databasePort
     * @throws java.io.IOException
     */
    public boolean processProxyMessages(AuthenticationProxy authenticationProxy,Socket clientSocket,String databaseServer,int databasePort) throws IOException {
        log("Client connection accepted. Connection number:" + connectionNumber);

        log("Connecting to server:" + databaseServer + " port:" + databasePort);
        // A new database connection is opened on every call and stored on the proxy, replacing the
        // previous one; run() closes that previous one before a retry.
        authenticationProxy.databaseSocket = new Socket(databaseServer,databasePort);
        log("Db server openned");
        InputStream clientIs = clientSocket.getInputStream();
        OutputStream clientOs = clientSocket.getOutputStream();
        authenticationProxy.databaseInStream = authenticationProxy.databaseSocket.getInputStream();
        authenticationProxy.databaseOutStream = authenticationProxy.databaseSocket.getOutputStream();
        int numRead = 0;
        byte [] b;
        int messageNumberThisConnect = 0;
        boolean databaseIsSQL7 = false;
        // Cleared per connection so an ack from an earlier attempt is not taken as this one's.
        authenticationProxy.ackPacket = null;
        boolean tds70 = false;

        while (true) {
            messageNumberThisConnect++;
            b = readTdsPacket("Read client",clientIs,false);
            if (b == null) break;
            log("Read Client Data. Message#:" + messageNumberThisConnect + ", Bytes:" + (numRead = b.length) + " firstByte:" + b[0] + ", loginStartPacket:" + (b[0] == 0x10));
            dumpPacket(b,"Read from client. Msg#:" + messageNumberThisConnect);
            authenticationProxy.databaseOutStream.write(b, 0, b.length);
            authenticationProxy.databaseOutStream.flush();
            log("wroteDB:" + b.length);

            if (messageNumberThisConnect == 1) {
                tds70 = (b[0] == 0x10);
                log("TDS70 set:" + tds70);
            }
            log("Reading from db connection... msg:" + messageNumberThisConnect);
            b = readTdsPacket("read db",authenticationProxy.databaseInStream,true);
            if (b != null) {
                dumpPacket(b,"Read from database. Msg#:" + messageNumberThisConnect);
                StreamLoginAck ack = getTdsAck(b,numRead = b.length,messageNumberThisConnect);
                if (ack != null) {
                    authenticationProxy.ackPacket = ack;
                    log("Ack packet received on message:" + messageNumberThisConnect);
                    log("message:" + messageNumberThisConnect + " tdsVersion:" + authenticationProxy.ackPacket.tdsVersion);
                    log("message:" + messageNumberThisConnect + " sqlVersion:" + authenticationProxy.ackPacket.sSQLServerVersion);
                }
                log("Send Client Data. Message#:" + messageNumberThisConnect + ", Bytes:" + numRead);
                clientOs.write(b, 0, b.length);
                clientOs.flush();
            }
            else {
                // The server closed without answering the very first message; returning true makes
                // run() accept one more client on a fresh database connection.
                if (messageNumberThisConnect == 1) {
                    databaseIsSQL7 = true;
                }
                log("db closed its connection so closing client connection");
                break;
            }
        }
        if (authenticationProxy.ackPacket != null) {
            log("Handing over connection..");
        }
        else {
            log("Stopping client conversation without a logon ACK");
        }
        // Only the client streams are closed here; the database socket and streams stay open on
        // the proxy for the caller to take over.
        clientOs.close();
        clientIs.close();
        return(databaseIsSQL7);
    }
    /**
     * Create a ServerSocket to be used by the run() method of this Thread, with address reuse enabled.
     * @return new instance of java.net.ServerSocket
     * @throws java.io.IOException if an error occurs creating the ServerSocket
     */
    @Override
    public ServerSocket createListenerSocket() throws IOException {
        ServerSocket listenerSocket =  null;
        listenerSocket = new ServerSocket();
        // Must be set before bind to apply; it lets the port be bound again while an earlier
        // connection on it is still in TIME_WAIT.
        listenerSocket.setReuseAddress(true);
        listenerSocket.bind(new InetSocketAddress(listenPort));
        return(listenerSocket);
    }

    @Override
    public void run() {
        ServerSocket listenerSocket = null;
        Socket clientSocket = null;

        try {
            log("Starting listener on port:" + listenPort);
            listenerSocket = createListenerSocket();
            listenerSocket.setSoTimeout(TIMEOUT_MS);

            // accept one more client connection when the database closed the first one on its first message
            int tries = 0;
            while (true) {
                if (tries >= 2) break;
                log("Waiting for client connect on port:" + listenPort);
                clientSocket = listenerSocket.accept();
                boolean somethingConnected = processProxyMessages(authenticationProxy, clientSocket, databaseServer, databasePort);
                clientSocket.close();
                // Trace: the first attempt returns true, so the database socket is closed, tries
                // becomes 1 and a second client is accepted. The second attempt breaks whatever it
                // returns, and a false first result ends the loop at once.
                if (!somethingConnected || tries > 0) break;
                authenticationProxy.databaseSocket.close();
                tries++;
            }
        } catch (Exception e) {
            log("Proxy listener IOException:" + e);
            // Stored so the waiting thread sees the failure, an accept timeout included.
            authenticationProxy.exception = e;
        } finally {
            // Close the listener socket whether there was an error or not
            if (listenerSocket != null) {
                try {
                    listenerSocket.close();
                } catch (IOException ex1) {
                }
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException ex2) {
                }
            }
            // notifyAll needs the proxy's monitor; doing it in finally wakes waiters on success
            // and failure alike.
            synchronized (authenticationProxy) {
                authenticationProxy.notifyAll();
            }
        }
    }
}
