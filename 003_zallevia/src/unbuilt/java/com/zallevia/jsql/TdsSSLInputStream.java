package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides the interface between SSL and Tds tokens.
 * While in packetizing mode it strips the TDS packet headers from the
 * stream which the SSL socket reads. Before each header is read, the
 * output stream is told to send any pending TDS packets.
 *
 * The read methods are composed only of reads from the underlying
 * input stream. The data is never copied around within this class.
 */
public class TdsSSLInputStream extends InputStream {

  private InputStream baseInputStream;
  private TdsSSLOutStream tdsOutStream;
  private int messageLength;
  private byte[] packetHeader = new byte[8];
  private boolean packetizingMode = true; // means in TDS mode.

  public TdsSSLInputStream(InputStream inputstream, TdsSSLOutStream outStream)
  {
    outStream.setInputStream(this);
    baseInputStream = inputstream;
    tdsOutStream = outStream;
  }

  public void setPacketizingMode(boolean mode)
  {
    packetizingMode = mode;
  }

  public int available() throws IOException {
    if (!packetizingMode) {
        return baseInputStream.available();
    }

    // reads the next header ahead of time if data is waiting, so the
    // value returned is the remaining length of the current TDS message.
    if (baseInputStream.available() > 0) {
        if (messageLength <= 0) {
              readHeader();
        }
    }
    return messageLength;
  }

  public int read() throws IOException {
    if (!packetizingMode) {
        return baseInputStream.read();
    }

    if (messageLength <= 0) {
      readHeader();
    }

    messageLength--;

    return baseInputStream.read();
  }

  // don't call directly outside of the input stream unless you know exactly what you are doing.
  private int readHeader() throws IOException {
      // force any pending out going data to go first.
      tdsOutStream.forceWriteFromInputStream();

      // load the header.
      int totRead=0;
      while (totRead<8) {
          int read = baseInputStream.read(packetHeader, totRead, 8-totRead);
          if (read==-1) {
              throw new IOException("Failed to read SSL input stream TDS header");
          }
          totRead+=read;
      }

     messageLength = packetHeader[3] & 0xFF;
     messageLength += ((packetHeader[2] & 0xFF) << 8);
     // deduct the header so at the start of the message
     // the length is correct.
     messageLength -= 8;

    return packetHeader[0];
  }

  public int read(byte[] buffer, int offset, int maxBytes) throws IOException {
    if (!packetizingMode) {
        return baseInputStream.read(buffer, offset, maxBytes);
    }

    int packetType = 0;
    if (messageLength <= 0) {
      packetType = readHeader();
    }
    if (maxBytes > messageLength) {
        maxBytes = messageLength;
    }

    int read = baseInputStream.read(buffer, offset, maxBytes);
    if (read < 0) {
        throw new IOException("Failed to read SSL input stream TDS packet, last TDS header type:"+packetType);
    }
    messageLength -= read;
    return read;
  }
}
