/*
 * Frames traffic with a database server over a TCP socket as packets with an 8-byte header. The
 * header holds a type byte, a status byte that is 1 on the final packet, a big-endian 16-bit
 * length that includes the header, and four zero bytes. transmit splits a string, or a
 * ResponseBuffer's outgoing bytes, into such packets. Except for query-type packets, it then calls
 * receive, which gathers reply packets into the same ResponseBuffer until the final one arrives. A
 * TimeoutThread running this object's run method can send a query-type packet and set cancelled,
 * which makes the waiting receive throw once the reply ends.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PacketSocket extends Socket implements Runnable
{
    private final int headerLength=8;
    private boolean unicode;
    private JSQLConnection    connection;
        
    public static final byte PACKET_TYPE_NORMAL    =0x01;    
    public static final byte PACKET_TYPE_LOGIN     =0x02;    
    public static final byte PACKET_TYPE_EOM       =0x10;    
    
    public static final byte PACKET_TYPE_ATTN      =0x03;    
    public static final byte PACKET_TYPE_REPLY     =0x04;    
        
    public static final byte PACKET_TYPE_QUERY     =0x06;    
    
    private 		 int  chunksSent;
    private 		 int  requestsSent;
    private 		 int  pendingCount;
    private          int  responsesReceived;
    
    /**
     * Shared by transmit for ordinary packets and by receive for headers; query-type packets get a
     * fresh array, so a send from the timeout thread leaves this one untouched.
     */
    private byte[] buffer;
    private boolean      open;
    private OutputStream out;
    private InputStream  in;
    private TimeoutThread timer;
    /**
     * Set by run just before it sends the query-type packet and cleared by any non-query transmit;
     * receive checks it after the final packet.
     */
    private boolean       cancelled;

    final static byte TOKEN_0X81          =(byte)0x81;
    final static byte TOKEN_0XE5          =(byte)0xe5;
    final static byte TOKEN_0XA8          =(byte)0xa8;
    final static byte TOKEN_0XAB          =(byte)0xab;
    final static byte TOKEN_0XEE          =(byte)0xee;
    final static byte TOKEN_0XFE          =(byte)0xfe;
    final static byte TOKEN_0X79          =(byte)0x79;
    final static byte TOKEN_0X7C          =(byte)0x7c;
    final static byte TOKEN_0XD1          =(byte)0xd1;
    final static byte TOKEN_0XFD          =(byte)0xfd;
    final static byte TOKEN_0XE3          =(byte)0xe3;
    final static byte TOKEN_0XAE          =(byte)0xae;
    final static byte TOKEN_0XE2          =(byte)0xe2;
    final static byte TOKEN_0XAC          =(byte)0xac;
    
    final static byte TOKEN_0XA4          =(byte)0xa4;
    final static byte TOKEN_0XA5          =(byte)0xa5;
    final static byte TOKEN_0XAA          =(byte)0xaa;
    final static byte TOKEN_0XAD          =(byte)0xad;

    final static byte TOKEN_0XA1          =(byte)0xa1;
    final static byte TOKEN_0XA0          =(byte)0xa0;
    final static byte TOKEN_0XA9          =(byte)0xa9;
    final static byte TOKEN_0XA7          =(byte)0xa7; 
    final static byte TOKEN_0XFF          =(byte)0xff;

    public PacketSocket(JSQLConnection connection, String host, int port, boolean unicode) throws JSQLException, IOException
    {
        super(host,port);    
        this.unicode    =unicode;
        this.connection =connection;
        
        // The packet size, and so the buffer and socket buffer sizes, is 4096 bytes in unicode
        // mode and 512 otherwise.
        int n=getPacketSize();
        buffer=new byte[ n ];
        try
        {
         setReceiveBufferSize(n);
         setSendBufferSize(n);
        }
        catch (NoSuchMethodError e) {};
        
        open=true;                
        setTcpNoDelay(true);    // disable Nagle algorithm         
        out = getOutputStream();
        in  = getInputStream();
    }

    public void close()
    {
        // The open flag makes repeat calls, including the one from finalize, do nothing. If
        // super.close throws, open stays true and a later call tries again.
        if (!open) return;
        try
        {
            super.close();
            open=false;
        }
        catch (IOException e){}            
    }
    
    private void dumpInBuffer(String title, byte[] buffer, int eom)
    {
        String s="";
        logLine(title + " InBuffer dump start, size:"+eom);        
        int lim=16,c=0;
        try
        {
        for (int t=0; t<eom;t++)
        {
            if (t>0 && t%lim==0)
            {
                logLine(s);
                s="";
                c++;                
            }      
            s=s+""+t+"="+buffer[t]+"  ";        
        }
        }
        catch (ArrayIndexOutOfBoundsException e) {};
        logLine(s);
        logLine("InBuffer dump end, size:"+eom);                
    }
    
    private void dumpHeader( byte[] buffer, boolean dump)
    {
        String s="";
        try
        {
            for (int t=0; t<headerLength;t++)
            {
                s=s+""+t+"="+buffer[t]+"  ";
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {}
        finally
        {
            connection.log("Packet header bytes:["+s+"]");
            System.out.println("Packet header bytes:["+s+"]");            
        }    
    }
    
    private void logLine(String s)
    {
        connection.log(s);
        System.out.println(s);            
    }

    public void finalize()
    {
        close();
    }

    public int maxDataSize()
    {
        // Largest payload per packet: 504 bytes at the 512 packet size, 4088 at 4096.
        return getPacketSize()-headerLength;
    }

    public int getPacketSize()
    {
        return unicode ? 4096 : 512;
    }
    
    private void fatalReadError(String context, int packetNumber, int packetCount) throws JSQLException
    {
        // Marks the connection as failed before throwing, so every call ends in a thrown
        // JSQLException.
        if (connection!=null) connection.FatalCommsError(new IOException(context));
        throw new JSQLException(
            connection,
            "DBComms::error reading input. Context:"+context+
            ", negative read result"+
            ", PktNumber:"+packetNumber +
            ", ReadThisPacket:"+packetCount+
            ", PktDataSize:"+getPacketSize(),
            true);
        
    }

    public void receive(ResponseBuffer responseData, byte packetType, int timeoutSecs) throws JSQLException
    {
        responseData.reset();
        
        boolean haveFinalPacket=false;
        // Growth step for the body array. It starts at 16384 and is multiplied by four after each
        // resize, capped at 4194304: 16384, 65536, 262144, 1048576, then 4194304 from then on.
        int packetSample=16384;
        for (int packetNumber=0; !haveFinalPacket; packetNumber++)
        {
            try
            {
                // read the header
                int packetCount=0;
                byte flags=0;
                int totalRead=0;
                
                // start a watchdog that cancels the query when the timeout expires
                if (timeoutSecs > 0)
                {                    
                    // The watchdog covers only the header read; it is stopped once all header
                    // bytes arrive, so the packet body is not timed.
                    timer=new TimeoutThread(this, timeoutSecs);
                    timer.setDaemon(true);
                    timer.start();                    
                }                
                
                // read may return fewer bytes than asked, so the loop repeats until the whole
                // header is in; a negative result means the stream ended and is fatal.
                while (totalRead<headerLength)
                {
                    packetCount=in.read(buffer, totalRead, headerLength-totalRead);
                    if (packetCount<0) {if (timer!=null) {timer.stop(); timer=null;} fatalReadError("Read packet header", packetNumber, totalRead);}
                    totalRead+=packetCount;                
                }
                
                if (timer!=null) {timer.stop(); timer=null;}
                
                // only normal, login and reply packets are accepted
                byte typeFlags;
                // Only login, normal and reply types pass; any other type dumps the header and
                // throws with auto-report.
                switch (typeFlags=buffer[0])
                {
                    case PACKET_TYPE_LOGIN:
                    case PACKET_TYPE_NORMAL:
                    case PACKET_TYPE_REPLY:
                        break;
                        
                    default:
                        dumpHeader(buffer, true);
                        throw new JSQLException(
                            connection, 
                            "DBComms::receive, Invalid packet header type:"+typeFlags+
                            ", PktNum:" + packetNumber + 
                            ", nReceived:" + totalRead,
                            true);
                }

                flags=buffer[1];
                int highByte=buffer[2]&0xff;
                int lowByte=buffer[3]&0xff;
            
                // The length field counts the header: header bytes 0x01 and 0xF8 give 504, which
                // leaves 496 data bytes.
                int packetDataSize=((highByte<<8)|lowByte)-headerLength;
                if (packetDataSize<0)
                {
                    dumpHeader(buffer, true);
                    throw new JSQLException(
                        connection, 
                        "DBComms::receive, Negative data packet length:"+packetDataSize+
                        ", PktNum:" + packetNumber + 
                        ", nReceived:" + totalRead+
                        ", PktDataSize:" + packetDataSize,
                        true);
                }

                // a status byte of 1 marks the last packet of the response
                haveFinalPacket=(flags==1);

                // The body array grows only when this packet's data would run past its end;
                // running out of memory becomes an exception that advises a server-side cursor.
                if (packetDataSize+responseData.used>responseData.body.bytes.length)
                {   
                    try
                    {
                      responseData.body.resize(packetSample);
                    }
                    catch (OutOfMemoryError e )
                    {
                        throw new JSQLException (connection, "Please use a server side cursor for large result sets:"+e, false);
                    }
                    packetSample<<=2;	
                    if (packetSample>4194304)
                        packetSample=4194304;
                }
            
                int read=0;
                while (read<packetDataSize)
                {
                    packetCount=in.read(responseData.body.bytes, responseData.used, packetDataSize-read);
                    if (packetCount<0) fatalReadError("Read packet body", packetNumber, read);
                    read+=packetCount;
                    responseData.used+=packetCount;
                }
            }
            catch (IOException e)
            {              
                // An IOException while a timer is still set is reported as a timeout, without
                // flagging a fatal communication error; any other IOException is treated as fatal.
                if (timer!=null) {
                    timer.stop();
                    throw new JSQLException(connection, "Query timed out", false);                    
                }
                if (connection!=null) connection.FatalCommsError(e);
                throw new JSQLException(
                    connection, 
                    "DBComms::receive exception:"+e.toString()+
                    ", PktNum:" + packetNumber + 
                    ", TotalReceived:" +responseData.used+
                    ", PktSize:" + getPacketSize(),
                    true);
            }
        }
        responsesReceived++;
        // A cancel sent by run does not stop the reading: the reply is consumed in full and only
        // then reported as cancelled or timed out.
        if (cancelled)
            throw new JSQLException(connection, "Query was cancelled or timed out", false);
    }

    public void run()
    {
        try
        {
            // Must run on a TimeoutThread, since the current thread is cast to one for its
            // timeoutMillis; an interrupt during the sleep ends the method without sending
            // anything.
            Thread.sleep(((TimeoutThread)Thread.currentThread()).timeoutMillis);

            try
            {
                ResponseBuffer responseData=new ResponseBuffer(4096);
                // cancelled is set before sending, so a receive that finishes afterwards reports
                // the cancel. The query-type packet is written once, no reply is read here, and
                // any failure is dropped.
                cancelled=true;
                transmit( null, PACKET_TYPE_QUERY, responseData, 0);        
            }
            catch (JSQLException e) {};

        }
        catch (InterruptedException e)
        {

        }

    }
    
    public void transmit(String nativeData, byte packetType, ResponseBuffer responseData, int timeoutSecs) throws JSQLException
    {
        int txtStart=0, dataStart=0, dataLen=0;
        int closer;
        
        // A new ordinary request clears any earlier cancel; a query-type send leaves it as it is.
        if (packetType!=PACKET_TYPE_QUERY) cancelled=false;
        
        
        closer=0;
        // With no string, the outgoing bytes are the first outLength bytes of the ResponseBuffer's
        // body. With a string in unicode mode, each character takes two bytes, so 10 characters
        // make 20 bytes.
        if (nativeData==null)
            dataLen=responseData.outLength;
        else
        {
            dataLen=nativeData.length();
            if (unicode) dataLen<<=1;            
        }
        
        // outLength is cleared before sending because the same ResponseBuffer then receives the
        // reply.
        responseData.outLength=0;
        byte[] buffer=(packetType==PACKET_TYPE_QUERY) ? new byte[this.buffer.length] : this.buffer;
        int maxPayload=buffer.length-headerLength;
        // Query-type packets enter the loop even with no data, and break out after one write.
        while (dataLen>0 || packetType==PACKET_TYPE_QUERY)
        {
            int chunkLen;
            int useLen;
            // Example at the 512 packet size: 1000 bytes go out as a 504-byte payload with status
            // 0 and length field 512, then a 496-byte payload with status 1 and length field 504.
            if (dataLen>maxPayload)
            {
                chunkLen=maxPayload;
                useLen=maxPayload;
            }
            else
            {
                chunkLen=dataLen;
                useLen=dataLen;
                closer=1;
            }

            buffer[0]=(byte)(packetType&0xff);
            buffer[1]=(byte)(closer&0xff);
            int packetLen=chunkLen+headerLength;
            buffer[2]=(byte)((packetLen>>8)&0xff);
            buffer[3]=(byte)(packetLen&0xff);

            buffer[4]=0;
            buffer[5]=0;
            buffer[6]=0;
            buffer[7]=0;

            if (nativeData!=null)
            {
                int dataIndex=0, c;
                while (dataIndex<chunkLen)
                {
                    // Each character gives its low byte, then its high byte in unicode mode;
                    // txtStart carries the position across packets.
                    c=nativeData.charAt(txtStart++);
                    buffer[headerLength+dataIndex++]=(byte)(c&0xff);
                    if (unicode)
                        buffer[headerLength+dataIndex++]=(byte)((c>>8)&0xff);
                }
            }
            else
                System.arraycopy(responseData.body.bytes, dataStart, buffer, headerLength, chunkLen);

            try 
            {
                out.write(buffer,0,useLen+headerLength);
                if (packetType!=PACKET_TYPE_QUERY)
                {
                   dataStart+=chunkLen;
                   dataLen-=chunkLen;
                   chunksSent++;
                }
                else
                   break;   // a query-type packet is sent only once
            }
            catch (Exception e)
            {
                if (connection!=null) connection.FatalCommsError(e);
                throw new JSQLException(
                    connection, 
                    "DBComms::transmit exception:"+e, 
                    true);
            }
        }
        requestsSent++;
        // Ordinary requests are answered synchronously, with the reply read into responseData
        // under the same timeout.
        if (packetType!=PACKET_TYPE_QUERY)
            receive(responseData, packetType, timeoutSecs);
    }
}
