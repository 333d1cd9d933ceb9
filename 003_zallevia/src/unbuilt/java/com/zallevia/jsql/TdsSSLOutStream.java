package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides the interface between SSL and Tds tokens.
 * While in packetizing mode it collects SSLs output and sends it on
 * the passed outputstream, which is a direct stream to the remote
 * service, split into TDS packets.
 */

public class TdsSSLOutStream extends OutputStream {

  private OutputStream underlyingOutStream;
  private TdsSSLInputStream tdsInputStream;
  private byte[] commsBuffer;
  private byte[] dataBuffer;
  private int dataOffset;
  private byte tdsPacketType = 0x12;
  private boolean packetizingMode;
  private int packetSize;

  /**
   * Constructor.
   * @param outputstream The stream to send data to under this one.
   * @param packetSize The TDS packet size, including the 8 byte header.
   */
  public TdsSSLOutStream(TdsSSLSocket parentSocket, OutputStream outputstream, int packetSize)
  {
    this.packetSize = packetSize;
    underlyingOutStream = outputstream;
    dataBuffer = new byte[65536];
    commsBuffer = new byte[packetSize];
    commsBuffer[4] = commsBuffer[5] = commsBuffer[6] = commsBuffer[7] = 00;
    packetizingMode = true;
  }

  public void setInputStream(TdsSSLInputStream  tdsInputStream)
  {
    this.tdsInputStream = tdsInputStream;
  }


  public void setPacketizingMode(boolean mode)
  {
    packetizingMode = mode;
  }

  private void writeTDSPacket(int bytesToWrite, boolean endOfData) throws IOException
  {
      // fill in the header in front of the data already in the comms buffer.

      commsBuffer[0] = tdsPacketType;
      commsBuffer[1] = (byte)(endOfData?1:0);
      commsBuffer[2] = (byte)(bytesToWrite>>8);
      commsBuffer[3] = (byte)(bytesToWrite);
      underlyingOutStream.write(commsBuffer, 0, bytesToWrite);
  }


  public void write(byte[] data, int offset, int len) throws IOException
  {
      if (!packetizingMode) {
          underlyingOutStream.write(data, offset, len);
          return;
      }

      // just record the data.
      System.arraycopy(data, offset, dataBuffer, dataOffset, len);
      dataOffset+=len;
  }


  public void write(int i) throws IOException
  {
      if (!packetizingMode) {
          underlyingOutStream.write(i);
          return;
      }

      // just record the data.
      dataBuffer[dataOffset] = (byte)i;
      dataOffset++;
  }


  /**
   * <p>Used to flush down the entire buffer to the output stream, making sure
   * each TDS packet is prefixed with the correct header.</p>
   *
   * <p>Customarily TDS uses request and response sending, so usage is:
   * <pre>
   * write() write() write() write() ...
   * a read on the input stream (now the data will be formatted as Tds chunks).</pre>
   * </p>
   */
  void forceWriteFromInputStream() throws IOException {
      // write out the data accumulated to date.
      int bytesLeft = dataOffset;
      int offRead = 0;
      while (bytesLeft > 0) {
          int thisSend = bytesLeft;
          if (thisSend>(packetSize-8)) {
              thisSend = (packetSize-8);
          }
          System.arraycopy(dataBuffer, offRead, commsBuffer, 8, thisSend);
          // the last chunk is marked as the end of the message.
          writeTDSPacket(thisSend+8, thisSend == bytesLeft);
          offRead+=thisSend;
          bytesLeft-=thisSend;
      }
      dataOffset = 0;
      underlyingOutStream.flush();
  }


  public void flush() throws IOException
  {
      // TDS packets are only sent once the input stream waits for a
      // response, so all attempts to flush are ignored.
  }

}
