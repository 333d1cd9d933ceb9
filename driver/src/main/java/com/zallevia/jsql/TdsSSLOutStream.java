/*
 * In packetizing mode, written bytes collect in a 64 KiB buffer, and nothing is sent until
 * forceWriteFromInputStream runs; the paired input stream calls it before reading each reply
 * header. That call splits the buffered bytes into TDS packets no larger than packetSize, each
 * with an 8-byte header, then flushes the underlying stream. With packetizing off, writes go
 * straight through.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;

class TdsSSLOutStream extends OutputStream {

    private OutputStream underlyingOutStream;
    private TdsSSLInputStream tdsInputStream;
    private boolean packetizingMode;
    private int packetSize;
    private byte[] commsBuffer;
    private byte[] dataBuffer;
    private int dataOffset;
    private byte tdsPacketType = 18;

    TdsSSLOutStream(TdsSSLSocket socket, OutputStream outStream, int inPacketSize) {
        packetizingMode = true;
        packetSize = inPacketSize;
        underlyingOutStream = outStream;
        dataBuffer = new byte[65536];
        // commsBuffer holds one whole outgoing packet; header bytes 4-7 keep the zero set next,
        // because payload is always copied in from offset 8.
        commsBuffer = new byte[packetSize];
        commsBuffer[4] = commsBuffer[5] = commsBuffer[6] = commsBuffer[7] = 0;
    }

    public void write(int dataByte) throws IOException {
        if (!packetizingMode) {
            underlyingOutStream.write(dataByte);
            return;
        }
        dataBuffer[dataOffset] = (byte) dataByte;
        ++dataOffset;
    }

    public void write(byte[] outByte, int offset, int bytesToWrite) throws IOException {
        if (!packetizingMode) {
            underlyingOutStream.write(outByte, offset, bytesToWrite);
            return;
        }
        System.arraycopy(outByte, offset, dataBuffer, dataOffset, bytesToWrite);
        dataOffset += bytesToWrite;
    }

    /**
     * Does nothing, so buffered data leaves only when the input stream asks for it.
     */
    public void flush() throws IOException {
    }

    void setInputStream(TdsSSLInputStream tdsInputStream) {
        this.tdsInputStream = tdsInputStream;
    }

    void setPacketizingMode(boolean packetizingMode) {
        this.packetizingMode = packetizingMode;
    }

    void forceWriteFromInputStream() throws IOException {
        int pos = 0;
        int remainingBytesToWrite = dataOffset;
        // Example: packetSize 4096 gives 4088 payload bytes per packet, so 5000 buffered bytes go
        // out as a 4096-byte packet with status 0, then a 920-byte packet with status 1.
        int maxChunkSize = packetSize - 8;
        int thisSend;
        for (; remainingBytesToWrite > 0; remainingBytesToWrite -= thisSend) {
            thisSend = remainingBytesToWrite;
            if (remainingBytesToWrite > maxChunkSize)
                thisSend = maxChunkSize;
            System.arraycopy(dataBuffer, pos, commsBuffer, 8, thisSend);
            writeTDSPacket(thisSend + 8, thisSend == remainingBytesToWrite);
            pos += thisSend;
        }

        // Reset so the next request starts at the front of dataBuffer.
        dataOffset = 0;
        underlyingOutStream.flush();
    }

    private void writeTDSPacket(int totSize, boolean lastChunk) throws IOException {
        commsBuffer[0] = tdsPacketType;
        commsBuffer[1] = (byte) (lastChunk ? 1 : 0);
        // Big-endian length that counts the 8 header bytes as well as the payload.
        commsBuffer[2] = (byte) (totSize >> 8);
        commsBuffer[3] = (byte) totSize;
        underlyingOutStream.write(commsBuffer, 0, totSize);
    }
}
