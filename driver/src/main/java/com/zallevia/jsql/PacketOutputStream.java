/*
 * Buffers written bytes and, on flushPackets, sends them to the wrapped stream split into packets
 * of at most 4096 bytes, each led by an eight-byte header with a type byte, a last-packet flag and
 * a big-endian total length; with buffering off, writes skip framing.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.OutputStream;

public class PacketOutputStream extends OutputStream
{
    private OutputStream underlyingStream;
    private byte[] packetBuffer;
    private byte[] dataBuffer;
    private boolean buffering;
    private int bufferedCount;
    private Object owner;

    private byte packetType = (byte) 18;

    public PacketOutputStream(DBComms owner, OutputStream raw)
    {
        underlyingStream = raw;
        dataBuffer = new byte[65536];
        packetBuffer = new byte[4096];
        // Header bytes 4 to 7 are zeroed once here and never written again, so every packet
        // carries zeros there.
        packetBuffer[4] = packetBuffer[5] = packetBuffer[6] = packetBuffer[7] = 0;
        buffering = true;
    }

    public void setOwner(Object owner)
        {
            this.owner = owner;
        }

        public void setBuffering(boolean set)
        {
            buffering = set;
        }

        private void writePacket(int len, boolean lastPacket) throws IOException
        {
            packetBuffer[0] = packetType;
            packetBuffer[1] = (byte) (lastPacket ? 1 : 0); // last-buffer
            packetBuffer[2] = (byte) (len >> 8);
            packetBuffer[3] = (byte) len;
            underlyingStream.write(packetBuffer, 0, len);
        }

        public void write(int val) throws IOException
        {
            if (!buffering)
            {
                underlyingStream.write(val);
            }
            else
            {
                // The data buffer holds 65536 bytes, so buffered writes must stay within that
                // until flushPackets empties it.
                dataBuffer[bufferedCount++] = (byte) val;
            }
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            if (!buffering)
            {
                underlyingStream.write(b, off, len);
            }
            else
            {
                System.arraycopy(b, off, dataBuffer, bufferedCount, len);
                bufferedCount += len;
            }
        }

        public void flush() throws IOException
        {
            // Only logs; buffered data is sent by flushPackets()
            Util.log("TDS_flush:");
        }

        void flushPackets() throws IOException
        {
            int itemLen, offset;
            int transferCount, packetSize;

            offset = 0;
            transferCount = bufferedCount;
            // Each packet holds up to 4088 data bytes after the header; for example, 5000 buffered
            // bytes go out as a 4096-byte packet with flag 0, then a 920-byte packet holding 912
            // data bytes with flag 1.
            packetSize = 4096 - 8; // Header length
            while (transferCount > 0)
            {
                itemLen = transferCount;
                if (itemLen > packetSize)
                {
                    itemLen = packetSize;
                }

                System.arraycopy(dataBuffer, offset, packetBuffer, 8, itemLen);

                // The length passed includes the header, and the flag is set when this chunk
                // drains what remains.
                writePacket(itemLen + 8, itemLen == transferCount);
                offset += itemLen;
                transferCount -= itemLen;
            }
            bufferedCount = 0;
            underlyingStream.flush();
        }

    }
