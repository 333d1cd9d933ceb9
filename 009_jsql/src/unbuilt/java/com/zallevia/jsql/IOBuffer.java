/*
 * Holds one growable byte buffer and one growable char buffer that a connection or statement uses
 * to build requests and to walk the tokens of a reply. Request text is gathered in charBuffer by
 * the append and prepend methods and taken out with takeString, while the write methods encode
 * typed parameters into buffer at writeIndex, low byte first, growing the array as needed.
 * sendCommand passes this object to the shared PacketSocket for transmit and, except for packet
 * type 6, receive. processPackets then reads buffer from readIndex up to dataLength, skipping
 * tokens until one of the requested kinds appears. Malformed token streams and error tokens in the
 * reply surface as JSQLException.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;

public class IOBuffer {
    /**
     * Shared socket that sends and receives packets for this buffer; sendCommand and the stream
     * writers lock or call it, so it must be set before any request is sent.
     */
    public PacketSocket dispatcher;
    /**
     * Serves both directions: outgoing bytes are written at writeIndex, and incoming token data is
     * read from readIndex up to dataLength.
     */
    public byte[] buffer;
    /**
     * Request text under construction; only the first charIndex chars are valid.
     */
    public char[] charBuffer;
    public int dataLength;
    public int readIndex;
    public int writeIndex;
    public int charIndex;
    /**
     * Selects two bytes per char in writeString, is passed to every token parser, and decides
     * whether column names must be merged from an earlier COL_NAME(v6) token.
     */
    protected boolean useUnicode;
    /**
     * A single PacketHeader reused for every DONE, DONEPROC and DONEINPROC token, so each
     * DONE-family result returned by processPackets is this same instance.
     */
    private PacketHeader doneHandler;
    private boolean logging;
    final boolean checkFlag = false;

    /**
     * The byte buffer starts at exactly capacty bytes. The char request of 256 is raised to 1024
     * by ensureCharCapacity.
     */
    public IOBuffer(int capacty, boolean doLogging) {
        ensureByteCapacity(capacty);
        ensureCharCapacity(256);
        useUnicode = true;
        doneHandler = new PacketHeader((byte) -3);
        logging = doLogging;
    }

    /**
     * Resolves the owning connection from the runtime type of this object. A statement yields its
     * connection field, and any other subclass yields null, which the logging and error paths here
     * pass on unchecked.
     */
    private final JSQLConnection getConnection2() {
        if (this instanceof JSQLConnection)
            return (JSQLConnection) this;
        else if (this instanceof JSQLStatement)
            return ((JSQLStatement) this).connection;
        else
            return null;
    }

    /**
     * Grows buffer by len bytes beyond its current length, not to a total of len, and keeps the
     * existing contents. With a 4096-byte buffer and len 10, the new array holds 4106 bytes.
     */
    public void ensureByteCapacity(int len) {
        byte[] arrayTemp = null;
        int size = 0;
        if (buffer != null)
            size = buffer.length;
        arrayTemp = new byte[size + len];
        if (size > 0) {
            System.arraycopy(buffer, 0, arrayTemp, 0, size);
            buffer = null;
        }
        buffer = null;
        buffer = arrayTemp;
        arrayTemp = null;
    }

    /**
     * Grows charBuffer by at least 1024 chars and keeps its contents; a request for 10 still adds
     * 1024.
     */
    public void ensureCharCapacity(int len) {
        char[] arrayTemp = null;
        int size = 0;
        if (len < 1024)
            len = 1024;
        if (charBuffer != null)
            size = charBuffer.length;
        arrayTemp = new char[size + len];
        if (size > 0) {
            System.arraycopy(charBuffer, 0, arrayTemp, 0, size);
            charBuffer = null;
        }
        charBuffer = null;
        charBuffer = arrayTemp;
        arrayTemp = null;
    }

    /**
     * For packet type 3 the log shows the first 128 bytes of the whole array, not just the bytes
     * written. For type 1 it shows the pending request text.
     */
    protected final void sendCommand(byte packetType, int messageFlag) throws JSQLException {
        if (logging) {
            if (packetType == 3) {
                byte[] toLog = new byte[128];
                System.arraycopy(buffer, 0, toLog, 0, buffer.length > toLog.length ? toLog.length : buffer.length);
                getConnection2().log("RPC:" + new String(toLog));
            }
            if (packetType == 1) {
                String toLog2 = new String(charBuffer, 0, charIndex);
                getConnection2().log(toLog2);
            }
        }
        // Holding the dispatcher's monitor across transmit and receive keeps another thread that
        // locks the same dispatcher from sending between this request and its reply.
        synchronized (dispatcher) {
            dispatcher.transmit(packetType, this, messageFlag, 0);
            if (packetType != (byte) 0x06)
                dispatcher.receive(packetType, this, messageFlag);
        }
    }

    /**
     * Clears only the read side; writeIndex and charIndex are left untouched.
     */
    public final void reset() {
        dataLength = 0;
        readIndex = 0;
    }

    public final boolean atEnd() {
        if (readIndex >= dataLength)
            return true;
        else
            return false;
    }

    // Readable token name for error messages.
    private final String tokenName(byte token) {
        // A token missing from the switch keeps the empty name, so byte 7 renders as "TDS_(7)".
        String s = "";
        switch (token) {
            case -92:
                s = "TABNAME";
                break;
            case -127:
                s = "COL_INFO";
                break;
            case -95:
                s = "COL_INFO(v6)";
                break;
            case -96:
                s = "COL_NAME(v6)";
                break;
            case -47:
                s = "ROW";
                break;
            case -87:
                s = "ORDER";
                break;
            case 121:
                s = "RET_STAT";
                break;
            case -84:
                s = "RET_VAL";
                break;
            case -2:
                s = "DONEPROC";
                break;
            case 124:
                s = "PROCID";
                break;
            case -3:
                s = "DONE";
                break;
            case -86:
                s = "ERR";
                break;
            case -91:
                s = "UNKNOWN_165";
                break;
            case -1:
                s = "DONEINPROC";
                break;
        }
        s = "TDS_" + s + "(" + token + ")";
        return s;
    }

    // Reads a two byte token length and checks that the token fits in the received data.
    private final int readTokenLength(JSQLConnection con) throws JSQLException {
        // Needs two bytes for the little-endian length; bytes 0x10 0x01 give 16 + 256 = 272. A
        // length that runs past dataLength is rejected before any caller copies or skips that many
        // bytes.
        if (dataLength - readIndex < 2)
            throw new JSQLException(con, "Truncated token length at index:" + readIndex + ", end at:" + dataLength, true);
        int len = buffer[readIndex++] & 0xff;
        len += (int) ((buffer[readIndex++] & 0xff) << 8);
        if (len > dataLength - readIndex)
            throw new JSQLException(con, "Token length " + len + " exceeds received data at index:" + readIndex + ", end at:" + dataLength, true);
        return len;
    }

    /**
     * Scans tokens until one listed in ranges yields a packet, a disabled range is hit, or input
     * runs out, in which case it returns null if allowRunOut and throws otherwise. A null return
     * with readIndex rewound means the matched token was left unread for the caller. Tokens not
     * listed are parsed only far enough to skip them. An ERR token is thrown as an exception,
     * never returned.
     */
    public final HeaderAccessor processPackets(JSQLConnection con, ParamState[] ranges, int numRanges, boolean skipUnmyTokens, String from, boolean allowRunOut) throws JSQLException {
        boolean tokenFound = false;
        int i = 0;
        byte s = 0;
        int rangeEndStatus = 0;
        HeaderAccessor returnPacket = null;
        ProtocolHeader pkt = null;
        ColumnInfoPacket tempColHdr = null;

        while (!tokenFound) {
            // Before giving up without allowRunOut, the whole received buffer is logged with the
            // expected token names so the stream can be inspected.
            if (readIndex >= dataLength) {
                if (allowRunOut == true)
                    return null;
                String errorMsg = "Exhausted input. Context:" + from + " - did not receive expected packet of type:";
                for (i = 0; i < numRanges; i++) {
                    errorMsg += tokenName((byte) ranges[i].type) + " ";
                }
                JSQLException ex = new JSQLException(getConnection2(), errorMsg, true);
                ex.printStackTrace();
                byte[] buf = buffer;
                dumpBuffer(from + " " + errorMsg, buf, readIndex);
                throw ex;
            }
            int mode = -1;

            s = buffer[readIndex++];
            // mode is the index of the first range whose type equals this token byte, or -1 when
            // no range asks for it.
            for (i = 0; i < numRanges; i++) {
                if (s == ranges[i].type) {
                    mode = i;
                    break;
                }
            }
            switch (s) {
                case -95: // COL_INFO(v6)
                case -127: // COL_INFO
                    // A matching range that is disabled stops the scan without consuming the
                    // token; stepping back one byte leaves the token byte for the next reader, and
                    // modified records that this happened.
                    if (mode >= 0) {
                        if (ranges[mode].enabled == false) {
                            ranges[mode].modified = true;
                            readIndex--;
                            tokenFound = true;
                            returnPacket = null;
                        }
                    }
                    // The column info is always parsed so readIndex can move past it, but it is
                    // returned only when a range asked for it.
                    if (tokenFound == false) {
                        ColumnInfoPacket colInfo = new ColumnInfoPacket();
                        i = colInfo.parse((byte) s, getConnection2(), buffer, readIndex, useUnicode);
                        readIndex += i;
                        if (mode >= 0) {
                            returnPacket = (HeaderAccessor) colInfo;
                            // Without unicode, the names come from the COL_NAME(v6) token seen
                            // earlier in this same call, so COL_NAME(v6) must appear before
                            // COL_INFO in the stream.
                            if (useUnicode == false) {
                                if (tempColHdr == null)
                                    throw new JSQLException(con, "No result set column names to merge", true);
                                else
                                    colInfo.columns.merge(tempColHdr.columns);
                            }
                        }
                    }
                    break;
                case -47: // ROW
                    // A row is accepted only as a stopping point for a disabled range; in any
                    // other case it is a protocol error.
                    if (mode >= 0) {
                        if (ranges[mode].enabled == false) {
                            ranges[mode].modified = true;
                            readIndex--;
                            tokenFound = true;
                            returnPacket = null;
                            break;
                        }
                    }
                    throw new JSQLException(con, "processPackets::found unexpected row packet", true);
                // These tokens carry nothing needed here and are skipped by their two-byte length.
                case -92: // TABNAME
                case -87: // ORDER
                    i = readTokenLength(con);
                    readIndex += i;
                    break;
                // The length is read first, so a disabled stop must step back three bytes, one
                // token byte plus two length bytes, to leave the whole token unread.
                case -96: // COL_NAME(v6)
                    i = readTokenLength(con);
                    if (mode >= 0) {
                        if (ranges[mode].enabled == false) {
                            ranges[mode].modified = true;
                            readIndex -= 3;
                            tokenFound = true;
                            returnPacket = null;
                            break;
                        } else {
                            // An enabled match keeps the names in tempColHdr for the COL_INFO
                            // merge and then continues scanning; the names themselves are never
                            // returned.
                            byte[] colNamesBuffer = new byte[i];
                            System.arraycopy(buffer, readIndex, colNamesBuffer, 0, i);
                            tempColHdr = new ColumnInfoPacket();
                            tempColHdr.parse((byte) s, getConnection2(), colNamesBuffer, 0, useUnicode);
                        }
                    }
                    readIndex += i;
                    break;
                case -91: // UNKNOWN_165
                case -89:
                case -88:
                case -30:
                    i = readTokenLength(con);
                    readIndex += i;
                    break;
                // Fixed-size token skipped without a bounds check. Its presence lets a later
                // DONEPROC end the scan even when unicode is off.
                case 121: // RET_STAT
                    rangeEndStatus = 1;
                    readIndex += 4;
                    break;
                case -29:
                    i = readTokenLength(con);
                    readIndex += i;
                    break;
                case -3: // DONE
                case -2: // DONEPROC
                case -1: // DONEINPROC
                    // Every DONE-family token body is 8 bytes, checked here because readHeader
                    // reads them without a length prefix.
                    if (dataLength - readIndex < 8)
                        throw new JSQLException(con, "Truncated " + tokenName(s) + " token at index:" + readIndex + ", end at:" + dataLength, true);
                    doneHandler.readHeader(s, buffer, readIndex);
                    if (mode >= 0) {
                        // DONEPROC ends the scan with unicode on, or after a RET_STAT seen earlier
                        // in this call.
                        if (s == -2) {
                            if (useUnicode || rangeEndStatus != 0)
                                returnPacket = doneHandler;
                        }
                        // DONE ends the scan only when the flag tested by isFlag1Clear is clear;
                        // otherwise scanning continues past it.
                        if (s == -3) {
                            if (doneHandler.isFlag1Clear())
                                returnPacket = doneHandler;
                        }
                        // DONEINPROC ends the scan when isFlag10Set holds or when the matched
                        // range is marked dirty.
                        if (s == -1) {
                            if (doneHandler.isFlag10Set()) {
                                returnPacket = doneHandler;
                            } else {
                                if (ranges[mode].dirty)
                                    returnPacket = doneHandler;
                            }
                        }
                    }
                    // DONE-family tokens that do not end the scan are still consumed here.
                    readIndex += 8;
                    break;
                // Fixed 8-byte token skipped without a bounds check.
                case 124: // PROCID
                    readIndex += 8;
                    break;
                case -85:
                    i = readTokenLength(con);
                    readIndex += i;
                    break;
                case -84: // RET_VAL
                    i = readTokenLength(con);
                    readIndex += i;
                    break;
                // The message bytes are copied out and wrapped so the check after the switch turns
                // them into a thrown exception.
                case -86: // ERR
                    i = readTokenLength(con);
                    byte[] errbuf = new byte[i];
                    System.arraycopy(buffer, readIndex, errbuf, 0, i);
                    returnPacket = new ProtocolHeader(errbuf, useUnicode);
                    readIndex += i;
                    break;
                // Parsed into a ServerVersion only when requested; otherwise skipped by its
                // length.
                case -83:
                    i = readTokenLength(con);
                    if (mode >= 0) {
                        byte[] vbuf = new byte[i];
                        System.arraycopy(buffer, readIndex, vbuf, 0, i);
                        returnPacket = new ServerVersion(vbuf, useUnicode);
                    }
                    readIndex += i;
                    break;
                // Any byte not handled above ends processing, because the size of an unknown token
                // cannot be known and scanning further would misread the stream.
                default:
                    String errorTxt = "IOBuffer::processPackets Unknown packet type:" + s + " at index:" + (readIndex - 1) + ", end at:" + dataLength + " ";
                    errorTxt += "Looking for packets:";
                    for (i = 0; i < numRanges; i++) {
                        errorTxt += tokenName((byte) ranges[i].type) + " ";
                    }
                    System.out.println("Dumping in buffer to driver log file..");
                    JSQLException ex = new JSQLException(getConnection2(), errorTxt, true);
                    dumpBuffer(from + " " + errorTxt, buffer, readIndex - 1);
                    throw ex;
            }
            // Error tokens become a JSQLException whose state code is "S000" followed by the
            // header kind, with packetLength passed alongside.
            if (returnPacket instanceof ProtocolHeader) {
                pkt = (ProtocolHeader) returnPacket;
                String timeoutStr = pkt.getText();
                JSQLException except = new JSQLException(con, timeoutStr, "S000" + pkt.kind, pkt.packetLength, false);
                throw except;
            }
            if (returnPacket != null)
                tokenFound = true;
        }
        return returnPacket;
    }

    /**
     * Logs the first dataLength bytes, not the whole capacity, as signed decimal "index=value"
     * pairs, 16 per line, such as "0=-3 1=16 …". It returns early for a null or empty array.
     */
    protected final void dumpBuffer(String from, byte[] buf, int errIndex) {
        JSQLConnection con;
        con = this.getConnection2();
        if (buf == null)
            return;
        if (buf.length == 0)
            return;
        con.log("==>IOBuffer::In buffer dump. Context:" + from + " Buffer Capacity:" + buf.length + " Buffer Data Len:" + dataLength + " Current Index:" + errIndex);
        int i = 0;
        int cnt = 0;
        String bf = "";
        for (i = 0; i < dataLength; i++) {
            bf = bf + "" + i + "=" + buf[i] + " ";
            if (++cnt >= 16) {
                con.log(bf);
                bf = "";
                cnt = 0;
            }
        }
        if (bf.length() > 0)
            con.log(bf);
        con.log("-----End in packet dump -----:");
    }

    /**
     * Prints the outgoing bytes, 0 up to writeIndex, to standard output.
     */
    public final void dumpBytes() {
        System.out.println("dumpOut --------------------");
        for (int i = 0; i < writeIndex; i++) {
            System.out.print(i + "=" + buffer[i] + " ");
            if (i % 24 == 0)
                System.out.println("");
        }
        System.out.println("dumpOut --------------------");
    }

    public final void appendString(String str) {
        int len = str.length();
        if (charIndex + len > charBuffer.length)
            ensureCharCapacity(len);
        str.getChars(0, len, charBuffer, charIndex);
        charIndex += len;
    }

    /**
     * Moves the existing text right by len with an overlapping copy, then writes str at the front.
     * "ABC" with "x" prepended becomes "xABC".
     */
    public final void prependString(String str) {
        int len = str.length();
        if (charIndex + len > charBuffer.length)
            ensureCharCapacity(len);
        System.arraycopy(charBuffer, 0, charBuffer, len, charIndex);
        str.getChars(0, len, charBuffer, 0);
        charIndex += len;
    }

    public final void appendChar(char c) {
        if (charIndex + 1 > charBuffer.length)
            ensureCharCapacity(10);
        charBuffer[charIndex++] = c;
    }

    /**
     * Grows only when the free space is short, adding 10 extra. With length 1024 and charIndex
     * 1020, a request for 20 gives toExtend 16 and a call with 26, which becomes 1024, for a total
     * of 2048.
     */
    public final void ensureCharRoom(int roomRequired) {
        int toExtend = roomRequired - (charBuffer.length - charIndex);
        if (toExtend > 0)
            ensureCharCapacity(toExtend + 10);
    }

    /**
     * Hands back the pending text and empties the char buffer so the next request starts at
     * position zero.
     */
    public final String takeString() {
        String str = null;

        str = new String(charBuffer, 0, charIndex);
        charIndex = 0;
        return str;
    }

    protected final void writeBytes(byte[] bytes) {
        int size = bytes.length;
        if ((writeIndex + size) > buffer.length)
            ensureByteCapacity(size);
        System.arraycopy(bytes, 0, buffer, writeIndex, size);
        writeIndex += size;
    }

    /**
     * Each char is written low byte first, followed by its high byte only in unicode mode;
     * otherwise the high byte is dropped. Capacity is checked once for the whole string.
     */
    public final void writeString(String str) {
        int length = str.length();
        int size = length;
        if (useUnicode) {
            size = length << 1;
        }
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            buffer[writeIndex++] = (byte) ((c >> 0) & 0xff);
            if (useUnicode) {
                buffer[writeIndex++] = (byte) ((c >> 8) & 0xff);
            }
        }
    }

    /**
     * Pads with zero bytes after the string until size counts are met; nothing is added when the
     * string is already that long.
     */
    public final void writeStringPadded(String str, int size) {
        writeString(str);
        size = size - str.length();
        if (size <= 0) {
            return;
        }
        byte[] bytes = new byte[size];
        writeBytes(bytes);
    }

    protected final void writeByte(byte b) {
        if ((writeIndex + 1) > buffer.length) {
            ensureByteCapacity(1);
        }
        buffer[writeIndex++] = b;
    }

    /**
     * Little-endian: 0x1234 is written as 0x34 then 0x12.
     */
    protected final void writeShort(short value) {
        int size = 2;
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) ((value >> 0) & 0xff);
        buffer[writeIndex++] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Writes four bytes, least significant first; -1 becomes four 0xFF bytes.
     */
    protected final void writeInt(int value) {
        int size = 4;
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        for (int i = 0; i < size; i++) {
            buffer[writeIndex++] = (byte) ((value >> (i * 8)) & 0xff);
        }
    }

    /**
     * Reserves the name length byte, the two '@' bytes plus two bytes per name char, and nine
     * fixed bytes. For name "id" that is 3*2 + 9 = 15 bytes, matching the bytes written. The name
     * length counts the added '@', so "id" is recorded as 3.
     */
    protected final void writeIntParam(String name, int value) {
        boolean nameNull = name == null;
        int size = ((nameNull ? 0 : (name.length() + 1)) * 2) + 1 + 2 + 2 + 4;
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        // A null name writes only a zero length byte and no '@' prefix.
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 38;
        buffer[writeIndex++] = (byte) 4;
        buffer[writeIndex++] = (byte) 4;
        writeInt(value);
    }

    /**
     * A null value is sent as length -1 with no data bytes; otherwise the length field counts
     * bytes, two per char.
     */
    protected final void writeNVarcharParam(String name, String value) {
        boolean nameNull = name == null;
        boolean valueNull = value == null;
        int size = 1 + ((nameNull ? 0 : name.length() + 1) * 2) + 2 + 4 + ((valueNull ? 0 : value.length() * 2));
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) -25;
        buffer[writeIndex++] = '@';
        buffer[writeIndex++] = (byte) 31;
        if (valueNull) {
            writeShort((short) -1); //size
        } else {
            writeShort((short) (value.length() * 2)); //size
            writeString(value);
        }
    }

    /**
     * Same name prefix as the other parameter writers, followed by fixed type bytes and a
     * four-byte length, where -1 marks a null value.
     */
    protected final void writeNTextParam(String name, String value) {
        boolean nameNull = name == null;
        boolean valueNull = value == null;
        int size = 4 + 4 + 4 + ((nameNull ? 0 : name.length() + 1) * 2) + ((valueNull ? 0 : value.length() * 2));
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 99;
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 0x7F;
        if (valueNull) {
            writeInt(-1); //size
        } else {
            writeInt(value.length() * 2); //size
            writeString(value);
        }
    }

    /**
     * Sends a stream in chunks that never pass offset 4088. If the header might cross that limit,
     * the pending buffer is transmitted first. After each full chunk the buffer is transmitted and
     * the next chunk may use the full 4088 bytes. For len 10000 with the header ending at 100, the
     * chunks are 3988, 4088 and 1924 bytes.
     */
    protected final void writeStreamParam(String name, InputStream strm, int len, int typ) throws JSQLException {
        boolean nameNull = name == null;
        boolean strmNull = strm == null;
        int size = 32 + ((nameNull ? 0 : name.length() + 1) * 2);
        int cnt = 0;
        // 32 bytes is a margin for the header fields written below, on top of the name bytes.
        if ((writeIndex + size) > 4088) {
            dispatcher.transmit((byte) 3, this, 0, 2);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) typ;
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 0x7F;
        // A null stream sends only length -1; len is then ignored.
        if (strmNull) {
            writeInt(-1); //size
        } else {
            writeInt(len); //size
            int bytesRemaining = len;
            int j = 4088 - writeIndex;
            while (true) {
                if (bytesRemaining > j) {
                    cnt = j;
                } else
                    cnt = bytesRemaining;
                try {
                    // read() may return fewer bytes than asked for
                    int done = 0;
                    // A zero-length chunk reads nothing, so len 0 writes only the size.
                    do {
                        int n = strm.read(buffer, writeIndex + done, cnt - done);
                        if (n < 0)
                            throw new JSQLException(getConnection2(), "Stream ended before declared length was read", false);
                        done += n;
                    } while (done < cnt);
                    writeIndex += cnt;
                } catch (IOException e) {
                    throw new JSQLException(getConnection2(), e.toString(), false);
                }
                bytesRemaining -= cnt;
                if (bytesRemaining == 0)
                    return;
                else {
                    // A transmit with a last argument of 2 is used for every intermediate chunk,
                    // here and before the header.
                    dispatcher.transmit((byte) 3, this, 0, 2);
                    j = 4088;
                }
            }
        }
    }

    /**
     * Like writeStreamParam, but len counts chars and each char from the Reader takes two bytes,
     * low byte first, so the declared size is len * 2.
     */
    protected final void writeReaderParam(String name, Reader strm, int len) throws JSQLException {
        boolean nameNull = name == null;
        boolean strmNull = strm == null;
        int size = 32 + ((nameNull ? 0 : name.length() + 1) * 2);
        int i = 0;
        int cnt = 0;
        int bytePos = 0;
        if ((writeIndex + size) > 4088) {
            dispatcher.transmit((byte) 3, this, 0, 2);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 99;
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 'ÿ';
        buffer[writeIndex++] = (byte) 0x7F;
        if (strmNull) {
            writeInt(-1); //size
        } else {
            writeInt(len * 2); //size
            int bytesRemaining = len * 2;
            // Clearing the low bit keeps each chunk even, so no char is ever split across two
            // transmitted packets.
            int j = (4088 - writeIndex) & ~1;
            while (bytesRemaining > 0) {
                if (bytesRemaining > j) {
                    cnt = j;
                } else
                    cnt = bytesRemaining;
                try {
                    i = 0;
                    bytePos = 0;
                    // Each pass reads one char and writes two bytes. The -1 end-of-stream value is
                    // not detected here and is written like any other char.
                    while (i < cnt) {
                        i += 2;
                        bytePos = strm.read();
                        buffer[writeIndex++] = (byte) (bytePos & 0xff);
                        buffer[writeIndex++] = (byte) ((bytePos & 0xff00) >> 8);
                    }
                } catch (IOException e) {
                    throw new JSQLException(getConnection2(), e.toString(), false);
                }
                bytesRemaining -= cnt;
                if (bytesRemaining == 0)
                    return;
                else {
                    dispatcher.transmit((byte) 3, this, 0, 2);
                    j = 4088;
                }
            }
        }
    }

    /**
     * Writes the IEEE-754 bits from Double.doubleToLongBits, least significant byte first.
     */
    protected final void writeFloatParam(String name, double value) {
        boolean nameNull = name == null;
        int size = (((nameNull ? 0 : (name.length() + 1))) * 2) + 1 + 4 + 8;
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 109;
        buffer[writeIndex++] = (byte) 8;
        buffer[writeIndex++] = (byte) 8;
        long l = Double.doubleToLongBits(value);
        long m = 255;
        int n = 0;
        // The mask moves up 8 bits each pass and the shift matches it, so pass i writes byte i of
        // the bits. The cast to byte keeps only the low 8 bits, even where the shift is signed.
        for (int i = 0; i < 8; i++) {
            buffer[writeIndex++] = (byte) ((l & m) >> n);
            n += 8;
            m = m << 8;
        }
    }

    /**
     * Declares a fixed maximum of 8000 and then the actual length, or -1 for null. Only the
     * declared value.length bytes are copied.
     */
    protected final void writeBinaryParam(String name, byte[] value) {
        boolean nameNull = name == null;
        boolean valueNull = value == null;
        int size = 1 + ((nameNull ? 0 : name.length() + 1) * 2) + 2 + 2 + 2 + ((valueNull ? 0 : value.length));
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) -91;
        writeShort((short) 8000); //size
        if (valueNull) {
            writeShort((short) -1); //size
        } else {
            writeShort((short) value.length); //size
            System.arraycopy(value, 0, buffer, writeIndex, value.length);
            writeIndex += value.length;
        }
    }

    /**
     * Size starts at 12 fixed bytes and adds the magnitude bytes and name bytes. The value is sent
     * as its scale, a length, a sign byte, and the unscaled magnitude.
     */
    protected final void writeDecimalParam(String name, BigDecimal value) {
        boolean nameNull = name == null;
        byte pack[] = null;
        int size = 12;
        BigInteger bi;
        int packLen = 0;
        int i = 0;
        boolean positive = true;

        if (value == null) {
            packLen = 0;
        } else {
            // The sign travels in its own byte, so only the absolute unscaled value is encoded.
            // For -12.5 the unscaled value -125 becomes 125, one byte 0x7D, with scale 1.
            positive = (value.signum() < 0) ? false : true;
            bi = value.unscaledValue();
            if (positive == false)
                bi = bi.negate();
            // toByteArray can add a leading zero sign byte: 200 gives 0x00 0xC8, so packLen is 2
            // and the data bytes are written as C8 00.
            pack = bi.toByteArray();
            packLen = pack.length;
            size += packLen;
        }
        if (nameNull == false)
            size += ((name.length() + 1) * 2);
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 106;
        buffer[writeIndex++] = (byte) 11;
        buffer[writeIndex++] = (byte) 28;
        buffer[writeIndex++] = (byte) (value == null ? 0 : value.scale());
        if (value == null) {
            buffer[writeIndex++] = 0; // length 0 is NULL, with no sign byte
            return;
        }
        // The length counts the sign byte plus the magnitude, so -12.5 is written as length 2,
        // sign 0, then 0x7D.
        buffer[writeIndex++] = (byte) (packLen + 1);
        if (positive == true) {
            buffer[writeIndex++] = (byte) 1; // not neg flag
        } else {
            buffer[writeIndex++] = (byte) 0; // neg flag
        }
        // BigInteger.toByteArray is big-endian; the bytes are written least significant first.
        for (i = packLen - 1; i >= 0; i--) {
            buffer[writeIndex++] = pack[i];
        }
    }

    /**
     * Reserves a fixed 50 bytes plus the name, more than the 13 bytes written after the name.
     */
    protected final void writeLongParam(String name, long value) {
        boolean nameNull = name == null;
        int size = 50;

        if (nameNull == false)
            size += ((name.length() + 1) * 2);
        if ((writeIndex + size) > buffer.length) {
            ensureByteCapacity(size);
        }
        buffer[writeIndex++] = (byte) (nameNull ? 0 : (name.length() + 1));
        if (!nameNull) {
            buffer[writeIndex++] = '@';
            buffer[writeIndex++] = 0;
            writeString(name);
        }
        buffer[writeIndex++] = (byte) 0x00;
        buffer[writeIndex++] = (byte) 111;
        buffer[writeIndex++] = (byte) 8;
        buffer[writeIndex++] = (byte) 8;
        // The 8 value bytes are filled at the given offset by DataTypes.writeTimestamp, which is
        // handed the position rather than this object, so writeIndex is advanced here.
        DataTypes.writeTimestamp(value, buffer, writeIndex);
        writeIndex += 8;
    }
}
