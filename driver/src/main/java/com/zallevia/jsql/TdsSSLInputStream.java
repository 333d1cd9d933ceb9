/*
 * Presents the payload of framed TDS packets on an underlying stream as one continuous byte stream
 * while packetizing mode is on; with it off, every call passes straight through. Each packet opens
 * with an 8-byte header whose length field sets messageLength, the payload bytes still unread in
 * the current packet. Before each header is read, the paired TdsSSLOutStream is made to send its
 * buffered output.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;

class TdsSSLInputStream extends java.io.InputStream {

    private InputStream baseInputStream;
    private boolean packetizingMode;
    private int messageLength;
    private byte[] packetHeader = new byte[8];
    private TdsSSLOutStream tdsOutStream;

    TdsSSLInputStream(InputStream baseInputStream, TdsSSLOutStream tdsOutStream) {
        packetizingMode = true;
        tdsOutStream.setInputStream(this);
        this.baseInputStream = baseInputStream;
        this.tdsOutStream = tdsOutStream;
    }

    public int read() throws IOException {
        if (!packetizingMode)
            return baseInputStream.read();
        if (messageLength <= 0)
            readHeader();
        --messageLength;
        return baseInputStream.read();
    }

    public int read(byte[] buffer, int offset, int bytesToRead) throws IOException {
        if (!packetizingMode)
            return baseInputStream.read(buffer, offset, bytesToRead);
        int packetType = 0;
        int totRead;
        if (messageLength <= 0)
            packetType = readHeader();
        // Caps the read at what is left of the current packet, so one call never crosses a packet
        // boundary; for example, 100 requested with 40 left reads at most 40.
        if (bytesToRead > messageLength)
            bytesToRead = messageLength;
        totRead = baseInputStream.read(buffer, offset, bytesToRead);
        if (totRead < 0)
            throw new IOException((new StringBuilder()).append("Failed to read SSL input stream TDS packet, last TDS header type:").append(packetType).toString());
        messageLength -= totRead;
        return totRead;
    }

    public int available() throws IOException {
        if (!packetizingMode)
            return baseInputStream.available();
        // A new header is read only when the base stream reports waiting bytes, and the result is
        // the payload left in the current packet, not the base stream's own count.
        if (baseInputStream.available() > 0 && messageLength <= 0)
            readHeader();
        return messageLength;
    }

    void setPacketizingMode(boolean packetizingMode) {
        this.packetizingMode = packetizingMode;
    }

    private int readHeader() throws IOException {
        int totRead = 0;
        // Sends any buffered request before waiting for the reply header.
        tdsOutStream.forceWriteFromInputStream();
        // Loops because one read may return fewer than 8 bytes; end of stream inside the header is
        // an error.
        while (totRead < 8) {
            int justRead = baseInputStream.read(packetHeader, totRead, 8 - totRead);
            if (justRead == -1)
                throw new IOException("Failed to read SSL input stream TDS header");
            totRead += justRead;
        }

        // Packet length is big-endian in bytes 2-3 and includes the 8-byte header
        messageLength = (packetHeader[3] & 0xff) + ((packetHeader[2] & 0xff) << 8);
        // For example, bytes 2-3 of 0x01 0x00 give 256, leaving 248 payload bytes.
        messageLength -= 8;
        // The packet type is used only in the error message of the array read.
        return packetHeader[0];
    }
}
