/*
 * Keeps one growable byte array that holds the outgoing request while it is built and, once a
 * reply arrives, the incoming token stream, plus a char array that collects SQL text. The
 * bufferAppend methods write little-endian values and RPC parameter descriptions at nOutIndex,
 * growing the array as needed, and stream-valued parameters are flushed to dbCom in packet-sized
 * pieces by interimStreamSend as they are copied in. sendCommand, while holding dbCom's monitor,
 * transmits the buffer and, except for a cancel request, receives the reply into the same array
 * and scans it for transaction descriptor changes. Callers then walk the reply with
 * processPackets, which moves inBufferIndex token by token up to nRecvSize, returns the first
 * requested token, chains message tokens as warnings and reports error tokens. When this object is
 * also a JSQLConnection or JSQLStatement, getConnection finds the connection used for logging and
 * error reports.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.EnvChangeCharacterSet;
import com.zallevia.jsql.tokenstream.EnvChangeDatabase;
import com.zallevia.jsql.tokenstream.EnvChangeLanguage;
import com.zallevia.jsql.tokenstream.EnvChangePacketSize;
import com.zallevia.jsql.tokenstream.EnvChangeRouting;
import com.zallevia.jsql.tokenstream.EnvChangeSQLCollation;
import com.zallevia.jsql.tokenstream.EnvChangeTransaction;
import com.zallevia.jsql.tokenstream.EnvChangeUnicodeDataSortingComparisonFlags;
import com.zallevia.jsql.tokenstream.EnvChangeUnicodeDataSortingLocalId;
import com.zallevia.jsql.tokenstream.StreamColMetadata;
import com.zallevia.jsql.tokenstream.StreamDone;
import com.zallevia.jsql.tokenstream.StreamLoginAck;
import com.zallevia.jsql.tokenstream.StreamMessage;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnStatus;
import com.zallevia.jsql.tokenstream.StreamReturnValue;
import com.zallevia.jsql.tokenstream.StreamSSPI;
import com.zallevia.jsql.tokenstream.TdsByteBuffer;
import com.zallevia.jsql.tokenstream.TypeInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Vector;

/**
 Holds the buffers used for IO with the server and the methods which fill and parse them.

 The buffers are
 1) the byte binDataBuffer - used for both output and input.
 2) The char buffer used to store the text of the SQL.

 When sending text, the char SQL buffer is appended to by calling the various cbufferXXX methods. Examples are
 simple string appends and inserts.

 Sending of the packets to the DB and receiving of the reply packets are carried out by the dbCom object.
 */
public class IOBuffer {


    /**
     * Smallest growth step of both arrays, counted in bytes for binDataBuffer and in chars for
     * charDataBuffer.
     */
    private static final int BYTES_IN_1KB = 1024;
    //beyond this size the byte buffer grows to the next Fibonacci number instead of doubling
    private static final int BYTES_IN_1MB = 1024 * 1024;

    public int nOutIndex;           //Current index in the outgoing data:
                                    // 0 when the buffer is ready to receive data to be appended
    public int nCharIndex;          //Current index in the char array ready to receive data
    public int inBufferIndex;       //Current index used by the receiver to process the packet tokens.
    public int nRecvSize;           //int amount of valid data in the data buffer.
    /**
     * Set to TDS_73_A by the constructor; selects the DONE token length in processPackets, whether
     * parseTransactionDescriptor scans at all, and which date-time type bufferAppendRPCDateTime
     * declares.
     */
    public int tdsVersion;
    /**
     * Carries out transmit and receive; sendCommand holds its monitor for the whole exchange, and
     * maxPacketPayloadBytes reads its packet size and first-interim flag.
     */
    public DBComms dbCom;
    public byte[] binDataBuffer;    //Used for both output and input, grown as required.
    public char[] charDataBuffer;   //Holds the SQL text, 1024 chars initially.

    /**
     * Set to -1 at the start of each processPackets call and then to the offset of the token's
     * type byte, not its data, when a return status token is read.
     */
    protected int lastRetStatIndex;     //Index of the last return status token

    /**
     * Null until processPackets meets a message token and reset to null at the start of each call;
     * each new SQLWarning is also linked to the previous one with setNextWarning, so the first
     * element heads the whole chain.
     */
    protected Vector sqlWarnings;

    private boolean isLogging;
    /**
     * A single StreamDone reused for every DONE token, so one returned by processPackets is
     * overwritten when a later call decodes the next DONE; read its values before calling again.
     */
    private StreamDone streamDone;

    /**
     * extendCharBuffer(256) is lifted to 1024 chars by that method's minimum; on an empty array
     * extendByteBuffer gives max(1024, initialSize) bytes, so 512 gives 1024 and 8192 gives 8192.
     */
    public IOBuffer(int initialSize, boolean isLogging) {
        extendByteBuffer(initialSize);
        extendCharBuffer(BYTES_IN_1KB / 4);
        tdsVersion = TdsVersion.TDS_73_A;
        streamDone = new StreamDone();

        this.isLogging = isLogging;

    }


    /**
     * Only moves the write index back to 0; old bytes stay and are overwritten by later appends,
     * and nCharIndex is not touched.
     */
    public final void resetSendBuffer() {
        nOutIndex = 0;
    }

    /**
     * Builds a log tag from the current thread's toString and the last five chars of this object's
     * and dbCom's toString. A text shorter than five chars has its length taken as 5, so substring
     * starts at 0: a null dbCom prints "null" whole, while a 17-char text keeps its chars from
     * index 12 on.
     */
    public final String instanceId() {
        String ioText = "" + this;
        int ioLen = ioText.length();
        String dbcText = "" + dbCom;
        int dbcLen = dbcText.length();
        if (dbcLen < 5)
            dbcLen = 5;

        if (ioLen < 5)
            ioLen = 5;
        return "[" + Thread.currentThread() + ", IO:" + ioText.substring(ioLen - 5) + ", Dbc:" + dbcText.substring
                (dbcLen - 5) + "]";

    }

    /**
     * Extends the data buffer and retains previous contents
     *
     * @param nSize the minimum number of bytes to add to the existing buffer
     */
    public void extendByteBuffer(int nSize) {
        int nOldLen = 0;
        int actualSize = 0;
        if (binDataBuffer != null)
            nOldLen = binDataBuffer.length;

        // The array grows by max(step, nSize), so at least nSize bytes are added. Below 1 MB the
        // step is twice the old length but no less than 1024: old 0 gives 1024, old 2048 gives a
        // 4096 step and a 6144-byte array. From 1 MB on the new total is the first Fibonacci
        // number above old length plus nSize: old 1048576 with nSize 100 gives 1346269.
        if (nOldLen >= BYTES_IN_1MB)
            actualSize = getNextBufSize(nOldLen + nSize) - nOldLen;
        else if (2 * nOldLen < BYTES_IN_1KB)
            actualSize = BYTES_IN_1KB;
        else
            actualSize = 2 * nOldLen;

        if (actualSize < nSize)
            actualSize = nSize;

        // Old bytes are copied to the same positions in the new array, so nOutIndex, inBufferIndex
        // and nRecvSize stay valid across the growth.
        byte[] bNew = new byte[actualSize + nOldLen];
        if (nOldLen > 0) {
            System.arraycopy(binDataBuffer, 0, bNew, 0, nOldLen);
            binDataBuffer = null;
        }
        binDataBuffer = null;
        binDataBuffer = bNew;
        bNew = null;

    }

    /**
     * Extends the char buffer where data is stored before sending, retains previous data
     */
    public void extendCharBuffer(int nSize) {
        // Growth is never below 1024 chars, so single-char appends don't reallocate every time.
        // Since nCharIndex never exceeds the old length, adding at least nSize leaves room for
        // nSize more chars: a full 1024-char buffer asked for 5 becomes 2048.
        if (nSize < BYTES_IN_1KB) nSize = BYTES_IN_1KB;

        int nOldLen = 0;
        if (charDataBuffer != null) nOldLen = charDataBuffer.length;
        char[] cNew = new char[nOldLen + nSize];
        if (nOldLen > 0) {
            System.arraycopy(charDataBuffer, 0, cNew, 0, nOldLen);
            charDataBuffer = null;
        }
        charDataBuffer = null;
        charDataBuffer = cNew;
        cNew = null;
    }

    /**
     * Sends the buffer to the DB while holding the lock on dbCom and, unless an attention is sent, receives
     * the reply.
     *
     * @param nPacketType
     * @param timeout
     * @throws com.zallevia.jsql.JSQLException
     */


    public final void sendCommand(byte nPacketType, int timeout, boolean hideIOExceptions) throws JSQLException {

        // Holding dbCom's monitor from logging through receive keeps another thread using the same
        // dbCom from interleaving its packets with this request and its reply.
        synchronized (dbCom) {
            // Debug logging only; for a query packet the SQL text in charDataBuffer up to
            // nCharIndex is written to the connection log.
            if (isLogging && ControlSwitches.ioCommsDebug) {

                if (nPacketType == DBComms.PKT_RPC) // RPC
                {
                    StringBuffer sb = new StringBuffer(72);
                    for (int i = 0; i < nOutIndex; i++) {
                        int byteValue = (binDataBuffer[i] & 0xFF) / 16;
                        if (byteValue < 10)
                            sb.append((char) (48 + byteValue));
                        else
                            sb.append((char) (65 + byteValue - 10));

                        byteValue = (binDataBuffer[i] & 0xFF) % 16;
                        if (byteValue < 10)
                            sb.append((char) (48 + byteValue));
                        else
                            sb.append((char) (65 + byteValue - 10));

                        sb.append(' ');

                        if (i > 24)
                            break;

                    }
                }
                if (nPacketType == DBComms.PKT_QUERY) // TDS_SQL_BATCH
                {
                    if (ControlSwitches.ioCommsDebug) {
                        getConnection().log(" IOBuffer.sendCommand " + new String(charDataBuffer, 0, nCharIndex));
                    } else {
                        getConnection().log(" " + new String(charDataBuffer, 0, nCharIndex));
                    }

                }
            }
            // The request must be complete in binDataBuffer by now; receive is handed this same
            // object, so the reply lands in the array that held the request.
            dbCom.aquireExclusiveUse(this);
            dbCom.transmit(nPacketType, this, timeout, 0, hideIOExceptions);
            if (ControlSwitches.ioCommsDebug) {
                getConnection().log(" IOBuffer.sendCommand data sent, waiting for receive..");
            }

            // if we send an attention, we don't await the reply here
            if (nPacketType != DBComms.PKT_CANCEL_REQ) {
                dbCom.receive(nPacketType, this, timeout, hideIOExceptions);
                // Runs right after receive so dbCom.transactionDescriptor reflects any transaction
                // change in this reply before callers parse it; it uses its own offset from 0 and
                // leaves inBufferIndex alone.
                parseTransactionDescriptor();
            }

            if (ControlSwitches.ioCommsDebug) {
                getConnection().log(" IOBuffer.sendCommand receive finished");
            }

        }


    }


    /**
     * Readies the buffer for receiving.
     */

    public final void resetInBuffer() {
        // Marks the input empty; pastEndBuffer then returns true until a receive sets nRecvSize
        // again.
        nRecvSize = 0;
        inBufferIndex = 0;
    }

    public final boolean pastEndBuffer() {
        // True once every received byte has been consumed, and also when nothing was received,
        // since both values are 0.
        return inBufferIndex >= nRecvSize;
    }


    /**
     * This method call is used by the statement object to read the returned sequence of packets until one of the
     * requested packet types is found.
     *
     * @param nPackets
     * @param nPacketTypesLength
     * @param context
     * @param allowInBufferExausted
     * @throws com.zallevia.jsql.JSQLException
     */

    public final StreamPacket processPackets(JSQLConnection con, PacketRequestor[] nPackets,
                                             int nPacketTypesLength, String context, boolean allowInBufferExausted,
                                             int continuation) throws JSQLException {
        // Each pass reads one type byte at inBufferIndex, finds the matching requestor in
        // nPackets, then skips or decodes the token. A decoded requested token is returned at
        // once. A requested COL_METADATA, RET_STAT, RET_VAL or row token whose requestor has
        // bEatPacket false is left unread, with the index stepped back onto its type byte, bFound
        // set and null returned, so the caller parses it itself. Example: asking for ROW with
        // bEatPacket false on input MSG ROW records one warning, then returns null with
        // inBufferIndex on the ROW byte.
        int nPacketLength = 0;
        StreamPacket pResult = null;
        StreamPacket pErrorResult = null;
        byte bType;
        boolean bExit = false;
        lastRetStatIndex = -1;
        sqlWarnings = null;


        // reset index back to start of packet
        if (-1 != continuation) {
            // Any value other than -1 restarts the scan at that offset; -1 continues where the
            // previous call left inBufferIndex.
            inBufferIndex = continuation;
        }

        if (ControlSwitches.ioPacketDebug) {
            Util.println("\n------------- Start IOBuff.processPackets " + context + " --------------------");
            StringBuilder sb = new StringBuilder("Looking for:");
            for (int i = 0; i < nPacketTypesLength; i++)
                sb.append(packetName((byte) nPackets[i].nPacketType)).append(" ");
            Util.println(sb.toString());
        }
        while (!bExit) {
            if (inBufferIndex >= nRecvSize)

            {
                // Running out of input returns null only when the caller allows it; otherwise the
                // buffer is dumped to the log, the pooled connection notified and a driver error
                // naming the expected token types reported.
                if (allowInBufferExausted) {

                    return null;
                }
                StringBuilder sb = new StringBuilder("Exhausted input. Context:");
                sb.append(context).append(" - did not receive expected packet of type:");
                for (int i = 0; i < nPacketTypesLength; i++)
                    sb.append(packetName((byte) nPackets[i].nPacketType)).append(" ");
                String s = sb.toString();
                SQLException e = new SQLException(s);
                dumpInBuffer(context + " " + s, binDataBuffer, inBufferIndex);
                con.notifyPooledConnection(e);
                JSQLException.makeFromDriverError(getConnection(), this, s, null, true);
            }

            bType = binDataBuffer[inBufferIndex];
            inBufferIndex++;
            // A pending error is raised at the DONE that closes the failed statement (error bit
            // 0x02), so the results of later statements stay for the next call.
            if (pErrorResult != null && (bType == DBComms.TDS_DONE || bType == DBComms.TDS_DONEINPROC || bType == DBComms.TDS_DONEPROC) && (binDataBuffer[inBufferIndex] & 2) != 0)
                bExit = true;
            int nOfInterest = -1; //-1 means not requested, otherwise index to the array

            // The first matching entry wins, so a type listed twice only uses the earlier entry's
            // flags.
            for (int i = 0; i < nPacketTypesLength; i++) {
                if (bType == nPackets[i].nPacketType) {
                    nOfInterest = i;
                    break;
                }
            }
            if (ControlSwitches.ioPacketDebug)
                Util.println(packetName(bType) + " at:" + (inBufferIndex - 1));

            switch (bType) {
                case DBComms.TDS_TABNAME: //TABNAME
                case DBComms.TDS_ORDER: //ORDER
                    // Skipped by the 2-byte little-endian length that follows the type byte: a
                    // length of 6 moves the index 2 + 6 bytes further.
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    inBufferIndex += nPacketLength;
                    break;
                case DBComms.TDS_DONE: //DONE: Returned after each SQL statement.
                case DBComms.TDS_DONEINPROC: //DONEINPROC: SProcs return DONE_INPROC.
                    // Both branches decode the same way and differ only in how many bytes a DONE
                    // occupies after its type byte. A DONE is returned only when it is final,
                    // carries a row count, or the requestor set bDONEINPROCUnconditional; any
                    // other DONE is passed over and scanning goes on.
                    if (tdsVersion >= TdsVersion.TDS_72) //TDS 7.2 uses a long row count
                    {
                        if (nOfInterest >= 0) {
                            streamDone.setData(binDataBuffer, inBufferIndex, tdsVersion);
                            // check if this is a Row affected count or
                            // if this is required by requestor to always decode
                            if (streamDone.isFinal() || streamDone.hasCount() || nPackets[nOfInterest]
                                    .bDONEINPROCUnconditional)
                                pResult = streamDone;
                        }

                        inBufferIndex += DBComms.DONE_PKT_LEN_72;

                    } else {
                        if (nOfInterest >= 0) {
                            streamDone.setData(binDataBuffer, inBufferIndex, tdsVersion);
                            // check if this is a Row affected count or
                            // if this is required by requestor to always decode
                            if (streamDone.isFinal() || streamDone.hasCount() || nPackets[nOfInterest]
                                    .bDONEINPROCUnconditional) {
                                pResult = streamDone;
                            }
                        } //not interested just advance buffer
                        inBufferIndex += DBComms.DONE_PKT_LEN;
                    }

                    break;
                case DBComms.TDS_DONEPROC: //DONEPROC
                    // A DONEPROC is returned only when final; its row count and the unconditional
                    // flag are not consulted.
                    if (nOfInterest >= 0) {
                        streamDone.setData(binDataBuffer, inBufferIndex, tdsVersion);
                        if (streamDone.isFinal())
                            pResult = streamDone;
                    }

                    if (tdsVersion >= TdsVersion.TDS_72) {
                        inBufferIndex += DBComms.DONE_PKT_LEN_72;
                    } else {
                        inBufferIndex += DBComms.DONE_PKT_LEN;
                    }

                    break;
                case DBComms.TDS_PROCID: //PROCID
                    inBufferIndex += 8;
                    break;
                case DBComms.TDS_COL_METADATA: //COL_METADATA

                    // Left for the caller when bEatPacket is false; otherwise parsed through a
                    // TdsByteBuffer, whose position after parsing gives the next token's offset,
                    // and returned only if requested.
                    if (nOfInterest >= 0 && !(nPackets[nOfInterest].bEatPacket)) {
                        nPackets[nOfInterest].bFound = true;
                        inBufferIndex--; //Leave this packet as it is:we will process it again.
                        pResult = null;
                        bExit = true;
                    } else {
                        TdsByteBuffer bb = new TdsByteBuffer(binDataBuffer, inBufferIndex);
                        StreamColMetadata cols = new StreamColMetadata(bb);
                        inBufferIndex = bb.getPosition();
                        if (nOfInterest >= 0)
                            pResult = cols;

                    }

                    break;
                case DBComms.TDS_COL_INFO: //COL_INFO
                // These types are skipped whole by their 2-byte length without being decoded,
                // whether requested or not.
                case DBComms.TDS_UNKNOWN_0xA7:
                case DBComms.TDS_UNKNOWN_0xA8:
                case DBComms.TDS_UNKNOWN_0xE2:
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2 + nPacketLength;

                    break;
                case DBComms.TDS_LOGIN_ACK: //LOGIN_ACK
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    // The LOGIN_ACK decoder gets the offset just after the length field.
                    if (nOfInterest >= 0)
                        pResult = new StreamLoginAck(binDataBuffer, inBufferIndex);
                    inBufferIndex += nPacketLength;
                    break;
                case DBComms.TDS_RET_STAT: { //RET_STAT
                    // The token's position is recorded even when the token is then left unread.
                    lastRetStatIndex = inBufferIndex - 1;
                    TdsByteBuffer bb = new TdsByteBuffer(binDataBuffer, inBufferIndex);
                    // The status is decoded before the bEatPacket check; on the leave-unread path
                    // the decoder's advanced position is dropped and inBufferIndex goes back to
                    // the type byte.
                    StreamReturnStatus returnStatus = new StreamReturnStatus(bb);
                    if (nOfInterest >= 0) {
                        if (!(nPackets[nOfInterest].bEatPacket)) {
                            nPackets[nOfInterest].bFound = true;
                            inBufferIndex--; //Leave this packet as it is:we will process it again.
                            pResult = null;
                            bExit = true;
                            break;
                        }
                        pResult = returnStatus;
                    }
                    inBufferIndex = bb.getPosition();
                    break;
                }
                case -19: //SSPI
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    if (nOfInterest >= 0)
                        pResult = new StreamSSPI(binDataBuffer, inBufferIndex - 2);
                    inBufferIndex += nPacketLength;
                    break;

                case DBComms.TDS_RETURN_VALUE: { //RET_VAL
                    TdsByteBuffer bb = new TdsByteBuffer(binDataBuffer, inBufferIndex);
                    // Same pattern as the return status: decoded first, then either left unread
                    // for the caller or returned with inBufferIndex moved past it.
                    StreamReturnValue pStream = new StreamReturnValue(bb);
                    if (nOfInterest >= 0) {
                        if (!(nPackets[nOfInterest].bEatPacket)) {
                            nPackets[nOfInterest].bFound = true;
                            inBufferIndex--; //Leave this packet as it is:we will process it again.
                            pResult = null;
                            bExit = true;
                            break;
                        }
                        pResult = pStream;
                    }
                    inBufferIndex = bb.getPosition();

                    break;
                }

                case DBComms.TDS_ROW: //ROW
                case DBComms.TDS_NBCROW: { //NBCROW
                    // A row is accepted here only when requested with bEatPacket false; a row met
                    // any other way, unrequested or requested with bEatPacket true, is reported as
                    // a driver error after the pooled connection is notified.
                    if (nOfInterest >= 0 && !(nPackets[nOfInterest].bEatPacket)) {
                        nPackets[nOfInterest].bFound = true;
                        inBufferIndex--; //Leave this packet as it is:we will process it again.
                        pResult = null;
                        bExit = true;
                        break;
                    }
                    String msg = "processPackets.found unexpected row packet";
                    SQLException e = new SQLException(msg);
                    con.notifyPooledConnection(e);
                    JSQLException.makeFromDriverError(con, this, msg, null, true);
                    break;
                }

                case DBComms.TDS_MSG: //MSG
                    // Message tokens never end the scan; each becomes an SQLWarning whose SQL
                    // state comes from generateStateCode with the message's number and state.
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    StreamMessage message = new StreamMessage(binDataBuffer, inBufferIndex);
                    SQLWarning warning = new SQLWarning(message.getMessage(), JSQLException.generateStateCode
                            (getConnection(), message.getNumber(), message.getState()), message.getNumber());
                    if (sqlWarnings == null) {
                        sqlWarnings = new Vector();
                    } else {
                        int n = sqlWarnings.size();
                        SQLWarning w = (SQLWarning) sqlWarnings.elementAt(n - 1);
                        w.setNextWarning(warning);
                    }

                    sqlWarnings.add(warning);
                    inBufferIndex += nPacketLength;
                    break;
                case DBComms.TDS_ERR: //ERR
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    // The decoded message goes into pResult whether or not ERR was requested; the
                    // block after the switch moves it into pErrorResult.
                    pResult = new StreamMessage(binDataBuffer, inBufferIndex);
                    inBufferIndex += nPacketLength;
                    break;
                case DBComms.TDS_ENV_CHG: //ENV_CHG
                    // The length counts the env-type byte read on its own, so the final skip is
                    // nPacketLength - 1: a length of 10 moves 1 + 9 bytes past the length field.
                    nPacketLength = Util.readUShortLE(binDataBuffer, inBufferIndex);
                    inBufferIndex += 2;
                    byte envType = binDataBuffer[inBufferIndex];
                    inBufferIndex++;
                    // Only requested env changes are decoded, and types without a case leave
                    // pResult unchanged. A routing change is returned only when it names an
                    // alternate server and a nonzero protocol property; otherwise it is passed
                    // over.
                    if (nOfInterest >= 0) {
                        switch (envType) {
                            case DBComms.TDS_ENV_TOKEN_DB: //database
                                pResult = new EnvChangeDatabase(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_LANG: //language
                                pResult = new EnvChangeLanguage(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_CHAR_SET: //character set
                                pResult = new EnvChangeCharacterSet(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_PACK_SIZE: //packet size
                                pResult = new EnvChangePacketSize(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_UNIC: //unicode sorting local id
                                pResult = new EnvChangeUnicodeDataSortingLocalId(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_UNIC_FLAGS: //unicode sorting comparison flags
                                pResult = new EnvChangeUnicodeDataSortingComparisonFlags(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_SQL_COLLATION: //SQL collation
                                pResult = new EnvChangeSQLCollation(binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_BEGIN: //transaction changes
                            case DBComms.TDS_ENV_TOKEN_COMMIT:
                            case DBComms.TDS_ENV_TOKEN_RALLBACK:
                            case DBComms.TDS_ENV_TOKEN_ENLIST:
                            case DBComms.TDS_ENV_TOKEN_DEFECT:
                            case DBComms.TDS_ENV_TOKEN_ENDED:
                                pResult = new EnvChangeTransaction(envType, binDataBuffer, inBufferIndex);
                                break;
                            case DBComms.TDS_ENV_TOKEN_ROUTING: //routing
                                EnvChangeRouting _routing = new EnvChangeRouting(binDataBuffer, inBufferIndex);
                                if (null != _routing.getAlternateServer() && 0 != _routing.getProtocolProperty())
                                    pResult = _routing;
                                break;
                        }
                    }

                    inBufferIndex += (nPacketLength - 1);


                    break;

                default:
                    // An unknown type can't be skipped because its length layout is unknown, so
                    // the buffer is dumped from that type byte, the pooled connection notified and
                    // a driver error reported.
                    StringBuilder s = new StringBuilder("IOBuffer.processPackets Unknown packet type:");
                    s.append(bType).append(" at index:").append(inBufferIndex - 1).append(", end at:").append
                            (nRecvSize);
                    s.append(" Looking for packets:");
                    for (int i = 0; i < nPacketTypesLength; i++)
                        s.append(packetName((byte) nPackets[i].nPacketType)).append(" ");
                    SQLException e = new SQLException(s.toString());
                    dumpInBuffer(context + " " + s, binDataBuffer, inBufferIndex - 1);
                    con.notifyPooledConnection(e);
                    JSQLException.makeFromDriverError(getConnection(), this, s.toString(), null, true);

            }

            // An ERR token is kept in pErrorResult even when nobody asked for it, and the first
            // one wins. Scanning goes on so that the statement's later tokens, warnings included,
            // are still consumed. The error is raised once the buffer is used up, a located token
            // stops the scan or the failed statement's DONE is read, with fatal and non-fatal errors
            // taking separate paths.
            if (pResult instanceof StreamMessage || pErrorResult != null) {
                if (pErrorResult == null) pErrorResult = pResult;
                //Only throw once the buffer is exhausted or processing stops
                if (inBufferIndex >= nRecvSize || bExit) {
                    StreamMessage e = (StreamMessage) pErrorResult;
                    if (e.isFatalError())
                        JSQLException.makeFromDatabaseError(con, this, e.getMessage(), e, false);
                    else
                        JSQLException.makeFromDatabaseNonFatalError(con, this, e.getMessage(), e, false);
                }

            }

            // Nothing is returned while an error is pending, not even a located token. pResult
            // keeps its value across passes, so without an error a value set in this pass is
            // returned at the end of the same pass.
            if ((pResult != null || bExit) && pErrorResult == null)

                return pResult;

        }

        // Reached only when the loop ends with an error pending, since otherwise setting bExit
        // returns above.
        return null;

    }


    public final StreamPacket processPackets(JSQLConnection con, PacketRequestor[] nPackets,
                                             int nPacketTypesLength, String context, boolean allowInBufferExausted)
            throws JSQLException {
        // -1 keeps the current inBufferIndex as the starting point.
        return processPackets(con, nPackets, nPacketTypesLength, context, allowInBufferExausted, -1);
    }

    /**
     * Appends the given String for transmission, extending the char buffer as required
     *
     * @param str
     */
    public final void cbufferAppendString(String str) {
        int len = str.length();
        // Extending by len is enough: nCharIndex is at most the old length, so old length +
        // max(len, 1024) is at least nCharIndex + len.
        if (nCharIndex + len > charDataBuffer.length) extendCharBuffer(len);

        str.getChars(0, len, charDataBuffer, nCharIndex);
        nCharIndex += len;
    }

    public final void cbufferInsertString(String str) {
        int len = str.length();
        if ((nCharIndex + len) > charDataBuffer.length) extendCharBuffer(len);

        // System.arraycopy copies overlapping ranges as if through a temporary array, so the text
        // shifts right by len intact: "BC" with "A" inserted becomes "ABC" and nCharIndex goes
        // from 2 to 3. An empty string changes nothing.
        System.arraycopy(charDataBuffer, 0, charDataBuffer, (len), nCharIndex);
        str.getChars(0, len, charDataBuffer, 0);
        nCharIndex += len;
    }

    public final void cbufferAppendChar(char cVal) {
        if (nCharIndex + 1 > charDataBuffer.length) extendCharBuffer(1);

        charDataBuffer[nCharIndex++] = cVal;
    }

    public final void cbufferEnsureCapacity(int nCapacity) {
        // nShortBy is the shortfall beyond the free tail: length 1024, nCharIndex 1000 and
        // nCapacity 100 give 76, and the buffer grows by 1024.
        int nShortBy = nCapacity - (charDataBuffer.length - nCharIndex);
        if (nShortBy > 0) extendCharBuffer(nShortBy);
    }

    /**
     * Returns the current string from the char buffer, and resets the index so the buffer can be reused.
     */

    public final String cbufferToString() {
        // The array keeps its grown size; the next append starts over at index 0.
        String str = new String(charDataBuffer, 0, nCharIndex);
        nCharIndex = 0;
        return str;
    }

    /**
     * Appends the given byte array to the net buffer only: expanding buffer as required.
     *
     * @param data
     */
    public final void bufferAppendByteArray(byte[] data) {
        int dataLen = data.length;
        // Like every bufferAppend method, this checks nOutIndex plus the size against the array
        // length and asks extendByteBuffer for just that size, which rounds it up.
        if ((nOutIndex + dataLen) > binDataBuffer.length) {
            extendByteBuffer(dataLen);
        }

        System.arraycopy(data, 0, binDataBuffer, nOutIndex, dataLen);
        nOutIndex += dataLen;
    }


    public final void bufferAppendInt(int val) {


        int nBytes = 4;
        if ((nOutIndex + nBytes) > binDataBuffer.length) {
            extendByteBuffer(nBytes);
        }


        // Little-endian: 0x01020304 is written 04 03 02 01.
        binDataBuffer[nOutIndex++] = (byte) ((val >> 0) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((val >> 8) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((val >> 16) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((val >> 24) & 0xff);


    }

    final public void bufferAppendString(String sVal) {


        // Each UTF-16 char goes out as two bytes, low first, with no length prefix: "A" becomes 41
        // 00, and a surrogate pair stays two chars and four bytes.
        int nBytes = 2 * sVal.length();
        if ((nOutIndex + nBytes) > binDataBuffer.length) {
            extendByteBuffer(nBytes);
        }

        for (int i = 0; i < sVal.length(); i++) {
            int c = sVal.charAt(i);


            binDataBuffer[nOutIndex++] = (byte) ((c) & 0xff);
            binDataBuffer[nOutIndex++] = (byte) ((c >> 8) & 0xff);
        }


    }

    public final void bufferAppendByte(byte bVal) {
        if ((nOutIndex + 1) > binDataBuffer.length) {
            extendByteBuffer(1);
        }

        binDataBuffer[nOutIndex++] = bVal;
    }

    public final void bufferAppendShort(short shVal) {
        int nBytes = 2;
        if ((nOutIndex + nBytes) > binDataBuffer.length) {
            extendByteBuffer(nBytes);
        }

        // Little-endian like the int form; -1 writes FF FF, which the RPC methods use as a null
        // length.
        binDataBuffer[nOutIndex++] = (byte) ((shVal >> 0) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((shVal >> 8) & 0xff);
    }


    final public void bufferAppendUShortLE(int iVal) {
        if ((nOutIndex + 2) > binDataBuffer.length) {
            extendByteBuffer(2);
        }

        // Only the low 16 bits of iVal are written, so 65536 writes 00 00.
        binDataBuffer[nOutIndex++] = (byte) (iVal & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((iVal >> 8) & 0xff);
    }

    final public void bufferAppendULongLE(long iVal) {

        if ((nOutIndex + 4) > binDataBuffer.length) {
            extendByteBuffer(4);
        }

        // Only the low 4 bytes of the long are written, low first.
        binDataBuffer[nOutIndex++] = (byte) (iVal & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((iVal >> 8) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((iVal >> 16) & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((iVal >> 24) & 0xff);
    }

    final public void bufferAppendBVarchar(String sVal) {
        // The length byte is the char count, not the byte count, kept to its low 8 bits; the
        // UTF-16LE bytes follow, two per char, so "ab" becomes 02 61 00 62 00.
        byte[] bBuf = sVal.getBytes(Charset.forName("UTF-16LE"));

        if ((nOutIndex + 1 + bBuf.length) > binDataBuffer.length) {
            extendByteBuffer(1 + bBuf.length);
        }

        binDataBuffer[nOutIndex++] = (byte) (sVal.length() & 0xff);

        System.arraycopy(bBuf, 0, binDataBuffer, nOutIndex, bBuf.length);
        nOutIndex += bBuf.length;
    }

    final public void bufferAppendUSVarchar(String sVal) {
        // Same layout with a two-byte little-endian char count.
        byte[] bBuf = sVal.getBytes(Charset.forName("UTF-16LE"));

        if ((nOutIndex + 2 + bBuf.length) > binDataBuffer.length) {
            extendByteBuffer(2 + bBuf.length);
        }

        binDataBuffer[nOutIndex++] = (byte) (sVal.length() & 0xff);
        binDataBuffer[nOutIndex++] = (byte) ((sVal.length() >> 8) & 0xff);

        System.arraycopy(bBuf, 0, binDataBuffer, nOutIndex, bBuf.length);
        nOutIndex += bBuf.length;
    }

    protected final void dumpInBuffer(String sContext, byte[] buffer, int nIndex) {
        JSQLConnection con = getConnection();
        // Logs nothing for a null or zero-length array. The dump covers received bytes 0 to
        // nRecvSize - 1 whatever nIndex is, and values print signed, so 0xFF shows as -1.
        if (buffer == null) return;
        int nLen = buffer.length;
        if (nLen == 0) return;
        String sLine = "==>IOBuffer.In buffer dump. Context:" + sContext + " Buffer Capacity:" + buffer.length + " " +
                "Buffer Data Len:" + nRecvSize + " Current Index:" + nIndex;
        con.log(sLine);
        if (ControlSwitches.ioPacketDebug)
            Util.println(sLine);
        int j = 0;
        int c = 0;
        sLine = "";
        // Logs 16 byte values per line, each as index=value, up to index nRecvSize - 1.
        for (int i = 0; i < nRecvSize; i++) {
            sLine += i + "=" + buffer[i] + " ";
            c++;
            if (c >= 16) {
                con.log(sLine);
                if (ControlSwitches.ioPacketDebug)
                    Util.println(sLine);
                sLine = "";
                c = 0;
            }
        }
        if (sLine.length() > 0) {
            con.log(sLine);
            if (ControlSwitches.ioPacketDebug)
                Util.println(sLine);
        }

        sLine = "-----End in packet dump -----:";
        con.log(sLine);
    }


    /**
     * Appends an unnamed binary parameter inline, declared with a maximum length of 8000 bytes.
     *
     * @param data
     */

    protected final void appendByteParam(byte[] data) throws JSQLException {
        // For 3 data bytes the output is 00 00, the type byte, 40 1F, 03 00, then the 3 bytes,
        // since 8000 is 0x1F40 written little-endian.
        bufferAppendByte((byte) 0); //1 byte- no parameter name
        bufferAppendByte((byte) 0); //status byte 01 is for output
        bufferAppendByte((byte) DataTypes.BIGVARBINTYPE); //Tds type for BIGVARBINARY
        bufferAppendShort((short) 8000); //data length
        int dataLen = data.length;
        bufferAppendShort((short) dataLen); //actual length of data
        for (int i = 0; i < dataLen; i++) bufferAppendByte(data[i]);
    }

    /**
     * Convert the appropriate bytes from the given long and advance the current index by 8, extending the buffer if
     * required
     *
     * @param val
     */
    final protected void bufferAppendLong(long val) {
        int nBytes = 8;
        if ((nOutIndex + nBytes) > binDataBuffer.length) {
            extendByteBuffer(nBytes);
        }
        // Shifts of 0 through 56 write all eight bytes low first: 0x0102 becomes 02 01 00 00 00 00
        // 00 00.
        for (int i = 0; i <= 56; i += 8) {
            binDataBuffer[nOutIndex++] = (byte) ((val >> i) & 0xFF);
        }
    }

    /**
     * Convert the low 3 bytes of the given int and advance the index
     *
     * @param val
     */
    final protected void bufferAppendDate(int val) {
        if (nOutIndex + 3 > binDataBuffer.length) extendByteBuffer(3);
        // Bits above the low 24 are dropped: 0x01020304 writes 04 03 02.
        for (int i = 0; i < 24; i += 8) binDataBuffer[nOutIndex++] = (byte) ((val >> i) & 0xFF);
    }

    /**
     * Convert the low 5 bytes of the given long and advance the index
     *
     * @param val
     */
    final protected void bufferAppendTime(long val) {
        if (nOutIndex + 5 > binDataBuffer.length) extendByteBuffer(5);
        // The low 40 bits go out low byte first; the top three bytes of val are dropped.
        for (int i = 0; i < 40; i += 8) binDataBuffer[nOutIndex++] = (byte) ((val >> i) & 0xFF);
    }

    /**
     * Append the given BigDecimal value as a length byte, a sign byte and the little-endian magnitude.
     *
     * @param val
     */
    final protected void bufferAppendBigDecimal(BigDecimal val) {
        boolean isNegative = val.compareTo(BigDecimal.ZERO) < 0;
        // Example: -1.5 is negated to 1.5, whose unscaled value 15 gives the single byte 0F;
        // bytesToSend is 00 0F and the output is 02 00 0F. toByteArray is big-endian and may start
        // with a 00 byte, e.g. 200 gives 00 C8, which ends up last after the reversal. The scale
        // is not written here.
        byte[] numberBytes = (isNegative ? val.negate() : val).unscaledValue().toByteArray();
        byte[] bytesToSend = new byte[numberBytes.length + 1];
        for (int j = 0; j < numberBytes.length; j++) bytesToSend[numberBytes.length - j] = numberBytes[j];
        bytesToSend[0] = (byte) (isNegative ? 0 : 1);

        bufferAppendByte((byte) bytesToSend.length);
        bufferAppendByteArray(bytesToSend);
    }

    /**
     * Appends a money value: the high 4 bytes first, then the low 4 bytes.
     *
     * @param val
     */
    final protected void bufferAppendMoney(long val) {
        int nBytes = 8;
        if ((nOutIndex + nBytes) > binDataBuffer.length) {
            extendByteBuffer(nBytes);
        }
        // Both loops index with nOutIndex before it is incremented. The low 4 bytes therefore land
        // at offsets 4 to 7 and the high 4 bytes at offsets 0 to 3, each half little-endian, and
        // nOutIndex ends 8 further on. For val 0x0000000100000002 the bytes are 01 00 00 00 02 00
        // 00 00.
        for (int i = 0; i <= 24; i += 8) {
            binDataBuffer[4 + nOutIndex++] = (byte) ((val >> i) & 0xFF);
        }
        for (int i = 32; i <= 56; i += 8) {
            binDataBuffer[nOutIndex++ - 4] = (byte) ((val >> i) & 0xFF);
        }
    }

    /**
     * Appends a binary RPC parameter. Values longer than 8000 bytes are sent as a long binary type.
     * The name of the parameter is sent with a leading @ sign.
     *
     * @param sName       the name of the parameter
     * @param byteArr     the byte array as passed in by the calling statement
     * @param bOut        whether the parameter is an output parameter
     * @param tdsVersion  the version of the TDS session
     */

    final protected void bufferAppendRPCByteArray(String sName, byte[] byteArr, boolean bOut, int tdsVersion) {


        // Output order is name, status byte, type info, length, then data.
        bufferAppendName(sName);

        int nArrLen = byteArr == null ? 0 : byteArr.length;
        int nBytes = 12 + nArrLen;

        // The status and type bytes below are stored directly and rely on this reservation; the
        // length and data appends check capacity again.
        if ((nOutIndex + nBytes) > binDataBuffer.length) extendByteBuffer(nBytes);
        binDataBuffer[nOutIndex++] = bOut ? (byte) 1 : 0; //output or input param
        // Exactly 8000 bytes still uses the short form; from 8001 the long form is used, whose
        // four max-length bytes read little-endian as Integer.MAX_VALUE and whose actual length is
        // then a 4-byte int.
        final boolean longLen = nArrLen > 8000;
        if (longLen) {
            binDataBuffer[nOutIndex++] = DataTypes.IMAGETYPE;
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = 127;
        } else {
            binDataBuffer[nOutIndex++] = -91;
            binDataBuffer[nOutIndex++] = 64; //max length 8000
            binDataBuffer[nOutIndex++] = 31;
        }

        // A null array gets length FF FF and no data; its nArrLen of 0 always selects the short
        // form.
        if (byteArr == null) bufferAppendShort((short) -1);
        else {
            if (longLen) bufferAppendInt(nArrLen);
            else bufferAppendShort((short) nArrLen);
            bufferAppendByteArray(byteArr);
        }
    }

    final protected void bufferAppendRPCBigDecimal(String sName, BigDecimal bd, int nInputScale, int maxPrecision,
                                                   boolean bOut) throws JSQLException {

        byte[] bValueBits;
        boolean bNameNull = (sName == null);

        int nBytes = 12;

        int nNameLen = 0;
        int nValueLen = 0;
        int precision = 0;
        int scale = 0;
        boolean bNegative = false;
        int dataLen = 0;
        bValueBits = null;
        // A null bd sends maxPrecision and nInputScale with a zero data length; otherwise
        // precision and scale come from the JSQLBigDecimal built with maxPrecision.
        if (bd == null) {
            precision = maxPrecision;
            scale = nInputScale;
            dataLen = 0;
            bNegative = false;
        } else {
            try {
                JSQLBigDecimal constrainedBD = new JSQLBigDecimal(bd, maxPrecision);
                precision = constrainedBD.precision();
                scale = constrainedBD.scale();
                bNegative = constrainedBD.signum() < 0;
                BigInteger bi = constrainedBD.toBigInteger();
                bi = constrainedBD.unscaledValue();
                // The magnitude is taken so the sign travels in its own byte; toByteArray gives
                // big-endian two's complement, which starts with 00 when the top bit is set, e.g.
                // 200 gives 00 C8.
                if (bNegative) bi = bi.negate();
                bValueBits = bi.toByteArray();
                dataLen = bValueBits.length;
                nBytes += dataLen;
            } catch (SQLException e) {
                JSQLException.makeFromDriverError(getConnection(), this, e.getMessage(), null, true);
            }

        }
        if (!bNameNull) {
            // The name length counts the leading @, and the name goes out as 40 00 then two bytes
            // per char.
            nNameLen = sName.length() + 1;
            nBytes += (nNameLen * 2);
        }

        //Ensure enough space.

        if ((nOutIndex + nBytes) > binDataBuffer.length) extendByteBuffer(nBytes);

        binDataBuffer[nOutIndex++] = (byte) nNameLen;

        if (nNameLen > 0) //RPC Param name here
        {
            binDataBuffer[nOutIndex++] = 64;
            binDataBuffer[nOutIndex++] = 0; //Name if present must start with @
            bufferAppendString(sName);
        }

        if (bOut) binDataBuffer[nOutIndex++] = 1;
        else binDataBuffer[nOutIndex++] = 0;
        binDataBuffer[nOutIndex++] = DataTypes.DECIMALNTYPE; //TDS numeric type token
        binDataBuffer[nOutIndex++] = 17; //max length
        binDataBuffer[nOutIndex++] = (byte) precision;


        if (bd == null)
        {
            binDataBuffer[nOutIndex++] = (byte) scale;
            binDataBuffer[nOutIndex++] = 0;
            return;
        }

        binDataBuffer[nOutIndex++] = (byte) scale;
        // Example: if the constrained value is 12.34 with scale 2, the unscaled 1234 gives 04 D2
        // and dataLen 2, so the output is length 03, sign 01, then D2 04 after the reversal below.
        binDataBuffer[nOutIndex++] = (byte) (dataLen + 1); // data length including the sign byte
        //Note reverse order loop as the magnitude is sent little-endian.

        if (bNegative) binDataBuffer[nOutIndex++] = 0;
        else binDataBuffer[nOutIndex++] = 1;

        for (int i = dataLen - 1; i >= 0; i--) binDataBuffer[nOutIndex++] = bValueBits[i];


    }

    final protected void bufferAppendRPCDateTime(String sName, DateAndTime value, boolean bNull, boolean bOut) {


        // 50 bytes plus two per name char are reserved up front for the bytes stored directly; the
        // int and date-time appends check capacity again.
        int nBytes = 50;
        int nNameLen = 0;


        if (sName != null) {
            nNameLen =

                    sName.length() + 1;  //includes the leading @
            nBytes += nNameLen * 2;
        }
        if ((nOutIndex + nBytes) > binDataBuffer.length) extendByteBuffer(nBytes);


        binDataBuffer[nOutIndex++] = (byte) nNameLen;
        if (nNameLen > 0)              //RPC Param name here
        {
            binDataBuffer[nOutIndex++] = 0x40;
            binDataBuffer[nOutIndex++] = 0; //Name if present must start with @
            bufferAppendString(sName);
        }

        binDataBuffer[nOutIndex++] = (byte) (bOut ? 1 : 0);
        // Sessions above TDS_72 get datetime2, whose length 8 is the 5 time bytes from
        // bufferAppendTime followed by the 3 date bytes from bufferAppendDate. Older sessions get
        // datetimn, with each int of toTdsDateTime written as 4 little-endian bytes.
        if (tdsVersion > TdsVersion.TDS_72) {
            binDataBuffer[nOutIndex++] = DataTypes.DATETIME2NTYPE; //datetime2
            binDataBuffer[nOutIndex++] = 7;
            // A null writes a zero length and no value; value is not read on this path.
            if (bNull) binDataBuffer[nOutIndex++] = 0;
            else {
                bufferAppendByte((byte) 8);
                bufferAppendTime(value.toTdsTime()); //Long
                bufferAppendDate(value.toTdsDate()); //int
            }
        } else {
            binDataBuffer[nOutIndex++] = DataTypes.DATETIMNTYPE; //datetimn
            binDataBuffer[nOutIndex++] = 8;
            if (bNull) binDataBuffer[nOutIndex++] = 0;
            else {
                binDataBuffer[nOutIndex++] = 8;
                int[] iTdsArr = value.toTdsDateTime();
                for (int val :
                        iTdsArr) {
                    bufferAppendInt(val);
                }
            }
        }
    }

    /**
     * Appends an int RPC parameter.
     *
     * @param sName    name of parameter
     * @param nVal     value to be sent
     * @param bNull    is the parameter null or being set
     * @param bOut     is the parameter being used as an output param of a SProc
     */
    final void bufferAppendRPCInt(String sName, int nVal, boolean bNull, boolean bOut) {
        // A 4-byte nullable int parameter.
        bufferAppendRPCNumeric(sName, nVal, bNull, bOut, 4);
    }

    final void bufferAppendRPCBigInt(String sName, int nVal, boolean bNull, boolean bOut) {
        // nVal is an int, widened with sign extension by bufferAppendLong: -1 becomes eight FF
        // bytes.
        bufferAppendRPCNumeric(sName, nVal, bNull, bOut, 8);
    }

    final void bufferAppendRPCString(String name, String value, boolean bIsOutParam) {
        // Sent as Unicode; characterEncoding is only used on the isAscii path.
        bufferAppendRPCString(name, value, bIsOutParam, false, null);
    }

    final void bufferAppendRPCString(String name, String value, boolean bIsOutParam, boolean isAscii,
                                     Charset characterEncoding) {
        bufferAppendName(name);

        // strLen counts bytes: the char count when isAscii, twice it otherwise, so "hello" as
        // Unicode is 10. Above 8000 the text types with a four-byte length are chosen.
        int strLen = value == null ? 0 : ((isAscii ? value.length() : value.length() * 2));
        int bytes = 12 + strLen;
        final boolean longLen = strLen > 8000;

        if (nOutIndex + bytes > binDataBuffer.length) extendByteBuffer(bytes);
        binDataBuffer[nOutIndex++] = bIsOutParam ? (byte) 1 : 0;

        if (longLen) {
            binDataBuffer[nOutIndex++] = (byte) (isAscii ? DataTypes.TEXTTYPE : DataTypes.NTEXTTYPE);
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = -1;
            binDataBuffer[nOutIndex++] = 127;
        } else {
            binDataBuffer[nOutIndex++] = (byte) (isAscii ? DataTypes.BIGVARCHRTYPE : DataTypes.NVARCHARTYPE);
            binDataBuffer[nOutIndex++] = 64; //max length 8000
            binDataBuffer[nOutIndex++] = 31;
        }
        // The five collation bytes follow the type info in both forms; setCollation does not check
        // capacity and depends on the reservation above.
        setCollation();

        if (value == null) bufferAppendShort((short) -1);
        else {
            if (longLen) bufferAppendInt(strLen);
            else bufferAppendShort((short) strLen);
            // isAscii values are encoded with characterEncoding; others go out as UTF-16LE through
            // bufferAppendString.
            if (isAscii) bufferAppendByteArray(value.getBytes(characterEncoding));
            else bufferAppendString(value);
        }
    }

    final void bufferAppendRPCInputStream(String name, InputStream stm, long lLen, boolean bIsOutParam)
            throws JSQLException {
        // Layout: name, status, type, the 0xFFFF max-length marker stored as two FF bytes, then
        // the chunked stream data from bufferAppendInputStream.
        bufferAppendName(name);
        if (nOutIndex + 4 > binDataBuffer.length) extendByteBuffer(4);
        binDataBuffer[nOutIndex++] = (byte) (bIsOutParam ? 1 : 0);

        binDataBuffer[nOutIndex++] = -91;

        // max length
        binDataBuffer[nOutIndex++] = -1;
        binDataBuffer[nOutIndex++] = -1;

        bufferAppendInputStream(DBComms.PKT_RPC, stm, lLen); // RPC
    }

    final void bufferAppendBulkInputStream(InputStream stm, long length) throws JSQLException {
        // A bulk load always declares length -2 in bufferAppendInputStream; length still caps how
        // many bytes are read unless it is -2.
        bufferAppendInputStream(DBComms.PKT_BULK_LOAD_BCP, stm, length); // bulk insert
    }

    int maxPacketPayloadBytes(byte nPacketType) {
        // The payload one packet can carry: packet size less the packet header, and for the first
        // interim RPC packet also less the transaction descriptor header that only that packet
        // carries.
        int maxBytes = dbCom.packetSize() - DBComms.PKT_HEADER_SIZE; // 8 = TDS Header

        if (dbCom.isFirstInterim && (nPacketType == DBComms.PKT_RPC)) maxBytes -= DBComms.PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72; // 22 = RPC header data

        return maxBytes;
    }

    final void interimStreamSend(byte nPacketType) throws JSQLException {
        int nMaxDataBytes = maxPacketPayloadBytes(nPacketType);

        // Each pass sends one packet's payload from the front by setting nOutIndex to the limit
        // for the transmit, then moves the rest down to index 0. The limit is re-read each pass
        // because it depends on dbCom.isFirstInterim. Example: limit L and nOutIndex L + 10 send L
        // bytes and leave 10 at the front with nOutIndex 10. At most one payload stays behind for
        // the final send.
        while (nOutIndex > maxPacketPayloadBytes(nPacketType)) {
            getConnection().log("InterimStreamSend: out buffer index:" + nOutIndex);
            nMaxDataBytes = maxPacketPayloadBytes(nPacketType);
            int remaining = nOutIndex - nMaxDataBytes;
            nOutIndex = nMaxDataBytes;
            dbCom.aquireExclusiveUse(this);
            dbCom.transmit(nPacketType, this, 0, 2, false);
            System.arraycopy(binDataBuffer, nMaxDataBytes, binDataBuffer, 0, remaining);
            nOutIndex = remaining;
        }
    }

    final void bufferAppendRPCReader(String name, Reader rd, long length, boolean out, boolean isAscii, Charset characterEncoding) throws JSQLException {
        bufferAppendName(name);
        // 32 bytes cover the status, type, max length and five collation bytes stored directly
        // before the chunked data.
        if (nOutIndex + 32 > binDataBuffer.length) extendByteBuffer(32);

        binDataBuffer[nOutIndex++] = out ? (byte) 1 : 0;
        binDataBuffer[nOutIndex++] = (byte) (isAscii ? DataTypes.BIGVARCHRTYPE : DataTypes.NVARCHARTYPE);

        binDataBuffer[nOutIndex++] = -1;   //max length
        binDataBuffer[nOutIndex++] = -1;
        setCollation();
        bufferAppendReader(DBComms.PKT_RPC, rd, length, isAscii, characterEncoding); // RPC
    }

    final void bufferAppendBulkReader(Reader r, long length, boolean isAscii, Charset characterEncoding) throws JSQLException {
        bufferAppendReader(DBComms.PKT_BULK_LOAD_BCP, r, length, isAscii, characterEncoding); // bulk insert
    }

    final void bufferAppendRPCDouble(String sName, double value, boolean bNull, boolean bOut) {
        boolean bNameNull = (sName == null);
        // 16 bytes cover the name-length, status, type, max-length and data-length bytes plus the
        // 8 value bytes; a name adds two bytes per char, the @ included.
        int nBytes = 16;
        int nNameLen = 0;
        int nValueLen = 0;
        if (!bNameNull) {
            nNameLen = sName.length() + 1;
            nBytes +=

                    (nNameLen * 2);
        }
        //Ensure enough space
        if ((nOutIndex + nBytes) > binDataBuffer.length) extendByteBuffer(nBytes);
        binDataBuffer[nOutIndex++] = (byte) nNameLen;
        if (nNameLen > 0)              //RPC Param name here
        {
            binDataBuffer[nOutIndex++] = 0x40;
            binDataBuffer[nOutIndex++] = 0; //Name if present must start with @

            bufferAppendString(sName);
        }
        if (bOut) binDataBuffer[nOutIndex++] = 1;
        else binDataBuffer[nOutIndex++] = 0;
        binDataBuffer[nOutIndex++] = DataTypes.FLTNTYPE; //TDS type for nullable float
        final int float8Len = 8;
        binDataBuffer[nOutIndex++] = (byte) float8Len; //float8 length is 8

        if (bNull) binDataBuffer[nOutIndex++] = 0;
        else {
            binDataBuffer[nOutIndex++] = (byte) float8Len;

            // Bytes go out low first; masking then shifting picks each byte, and the byte cast
            // keeps the right 8 bits even for the top byte where the shift sign-extends. 1.0 is
            // 0x3FF0000000000000, written 00 00 00 00 00 00 F0 3F.
            long nInt = Double.doubleToLongBits(value);
            long nMask = 0xFF;
            int nShift = 0;
            for (int i = 0; i < 8; i++) {
                binDataBuffer[nOutIndex++] = (byte) ((nInt & nMask) >> nShift);
                nShift += 8;
                nMask <<= 8;
            }
        }
    }

    private void parseTransactionDescriptor() {
        // Walks the whole reply from offset 0, skipping every token type it knows, to pick up
        // transaction env changes; it runs only for TDS 7.2 and later and stops at the first type
        // it does not list.
        if (tdsVersion >= TdsVersion.TDS_72) {
            int offset = 0;

            TdsByteBuffer byteBuffer = new TdsByteBuffer(binDataBuffer);

            StreamColMetadata colMetadata = null;
            byte[] nullBitmap = null;

            while (offset < nRecvSize) {
                byte bType = binDataBuffer[offset++];

                switch (bType) {
                    case DBComms.TDS_TABNAME:
                    case DBComms.TDS_COL_INFO:
                    case DBComms.TDS_UNKNOWN_0xA7:
                    case DBComms.TDS_UNKNOWN_0xA8:
                    case DBComms.TDS_ORDER:
                    case DBComms.TDS_ERR:
                    case DBComms.TDS_MSG:
                    case DBComms.TDS_LOGIN_ACK:
                    case DBComms.TDS_UNKNOWN_0xE2:
                    case -19: {
                        // These tokens are skipped by their 2-byte little-endian length without
                        // decoding.
                        int packetLength = Util.readUShortLE(binDataBuffer, offset);
                        offset += 2 + packetLength;
                        continue;
                    }

                    case DBComms.TDS_COL_METADATA: { //COL_METADATA
                        byteBuffer.setPosition(offset);
                        colMetadata = new StreamColMetadata(byteBuffer);
                        // One null bit per column rounded up to whole bytes, so 10 columns need 2
                        // bytes; the metadata is kept so later rows can be walked column by
                        // column.
                        int nullBitmapByteCount = (colMetadata.size() + 7) / 8;
                        nullBitmap = new byte[nullBitmapByteCount];
                        offset = byteBuffer.getPosition();
                        break;
                    }
                    case DBComms.TDS_ROW: //ROW
                    case DBComms.TDS_NBCROW: { //NBCROW
                        // A row before any metadata can't be measured, so the scan stops there.
                        if (colMetadata == null) return;

                        int numColumns = colMetadata.size();

                        if (bType == DBComms.TDS_NBCROW) {
                            System.arraycopy(binDataBuffer, offset, nullBitmap, 0, nullBitmap.length);
                            offset += nullBitmap.length;
                        }

                        for (int c = 0; c < numColumns; c++) {
                            // Bit c % 8 of byte c / 8 set means column c is null and has no bytes
                            // in the row: with a bitmap byte of 05, columns 0 and 2 are skipped.
                            if (bType == DBComms.TDS_NBCROW && ((nullBitmap[c / 8] >> (c % 8)) & 1) == 1)
                                continue;

                            int len = 0;

                            TypeInfo typeInfo = colMetadata.get(c).getTypeInfo();

                            int nStreamType = typeInfo.getType();

                            if (nStreamType == DataTypes.TEXTTYPE ||      // text
                                    nStreamType == DataTypes.IMAGETYPE ||  // image
                                    nStreamType == DataTypes.NTEXTTYPE) {  // ntext
                                // Checking for Text pointer
                                if (binDataBuffer[offset++] == 0)
                                    continue;
                                offset += 24;
                            } else if (typeInfo.isPartLenType()) {
                                // 8 byte total length, then chunks each prefixed by a 4 byte length, ending with 0
                                long plpLen = Util.readLong(binDataBuffer, offset);
                                offset += 8;
                                if (plpLen == -1L)
                                    continue;
                                int additionalOffset = 0;
                                do {
                                    plpLen = Util.readInt(binDataBuffer, offset + additionalOffset);
                                    additionalOffset = (int) (additionalOffset + (plpLen + 4L));
                                } while (plpLen != 0L);
                                offset += additionalOffset;
                                continue;
                            }

                            // Fixed-length types take their length from the metadata with no
                            // prefix; the rest read a little-endian prefix whose size comes from
                            // getStreamLengthSize.
                            if (typeInfo.isFixedLenType()) len = typeInfo.getLength();
                            boolean bNullChar = true;
                            int lenSize = 0;
                            if (len == 0) {
                                lenSize = DataTypes.getStreamLengthSize(typeInfo.getType(), tdsVersion);
                                if (lenSize == 1) {
                                    len = binDataBuffer[offset++] & 0xff;
                                } else {
                                    // Length
                                    int nShift = 0;
                                    for (int i = 0; i < lenSize; i++) {
                                        byte b = binDataBuffer[offset++];
                                        if (b != (byte) 0xff)
                                            bNullChar = false;
                                        len += (0x00 | (b & 0xFF)) << nShift;
                                        nShift += 8;
                                    }
                                }
                            }
                            // With a 2-byte prefix, FF FF (65535) marks null and is reset to 0 so
                            // no data is skipped; the reset applies only when the prefix is 2
                            // bytes.
                            if ((lenSize == 2) && (bNullChar)) {
                                len = 0;
                            }
                            offset += len;
                        }
                        break;
                    }

                    case DBComms.TDS_RET_STAT: { //RET_STAT
                        offset += 4;
                        break;
                    }

                    case DBComms.TDS_RETURN_VALUE: { //RET_VAL
                        byteBuffer.setPosition(offset);
                        new StreamReturnValue(byteBuffer);
                        offset = byteBuffer.getPosition();
                        break;
                    }

                    case DBComms.TDS_ENV_CHG: { //ENV_CHG
                        int packetLength = Util.readUShortLE(binDataBuffer, offset);
                        offset += 2;
                        byte envType = binDataBuffer[offset++];
                        switch (envType) {
                            case DBComms.TDS_ENV_TOKEN_BEGIN: //transaction changes
                            case DBComms.TDS_ENV_TOKEN_COMMIT:
                            case DBComms.TDS_ENV_TOKEN_RALLBACK:
                            case DBComms.TDS_ENV_TOKEN_ENLIST:
                            case DBComms.TDS_ENV_TOKEN_DEFECT:
                            case DBComms.TDS_ENV_TOKEN_ENDED: {
                                EnvChangeTransaction tran = new EnvChangeTransaction(envType, binDataBuffer, offset);
                                // Each transaction env change overwrites
                                // dbCom.transactionDescriptor, so the last one in the reply is
                                // kept.
                                dbCom.transactionDescriptor = tran.getTransactionDescriptor();
                                break;
                            }
                        }
                        // The packet length counts the env-type byte already read.
                        offset += (packetLength - 1);
                        break;
                    }

                    case DBComms.TDS_DONE: //DONE
                    case DBComms.TDS_DONEINPROC: //DONEINPROC
                    case DBComms.TDS_DONEPROC: { //DONEPROC
                        // The 7.2 DONE length is used unconditionally because this method only
                        // scans for 7.2 and later.
                        offset += DBComms.DONE_PKT_LEN_72;
                        break;
                    }

                    case DBComms.TDS_PROCID: //PROCID
                        offset += 8;
                        break;

                    default:

                        // An unlisted token ends the scan early, so a transaction change after it
                        // is not picked up.
                        return;
                }
            }
        }
    }

    private JSQLConnection getConnection() {

        // A statement yields its connection field; any other object yields null, so the logging
        // and error paths here rely on one of the first two cases.
        if (this instanceof JSQLConnection) return (JSQLConnection) this;
        if (this instanceof JSQLStatement) return (((JSQLStatement) this).connection);
        return null;

    }

    private int getNextBufSize(int nCurBufSize) {

        int x = 1;
        int y = 1;
        int ans = 0;
        // Steps through 2, 3, 5, 8, 13 and so on and returns the first term strictly greater than
        // nCurBufSize: 10 gives 13, and 13 gives 21.
        while (ans <= nCurBufSize) {
            ans = x + y;
            x = y;
            y = ans;
        }
        return ans;
    }

    private String packetName(byte nPacketType) {
        String s = "";
        // Types without a case keep an empty name, so a byte of 5 gives "TDS_(5)"; the text is
        // only used in logs and error messages.
        switch (nPacketType) {
            case DBComms.TDS_COL_METADATA:
                s = "COL_METADATA";
                break;
            case DBComms.TDS_V6_COL_NAME:
                s = "COL_NAME(v6)";
                break;
            case DBComms.TDS_V6_COL_INFO:
                s = "COL_INFO(v6)";
                break;
            case DBComms.TDS_TABNAME:
                s = "TABNAME";
                break;
            case DBComms.TDS_COL_INFO:
                s = "COL_INFO";
                break;
            case DBComms.TDS_ORDER:
                s = "ORDER";
                break;
            case DBComms.TDS_ERR:
                s = "ERR";
                break;
            case DBComms.TDS_MSG:
                s = "MSG";
                break;
            case DBComms.TDS_RETURN_VALUE:
                s = "RET_VAL";
                break;
            case DBComms.TDS_LOGIN_ACK:
                s = "LOGIN_ACK";
                break;
            case DBComms.TDS_ROW:
                s = "ROW";
                break;
            case DBComms.TDS_NBCROW:
                s = "NBCROW";
                break;
            case DBComms.TDS_ENV_CHG:
                s = "ENV_CHG";
                break;
            case DBComms.TDS_DONE:
                s = "DONE";
                break;
            case DBComms.TDS_DONEPROC:
                s = "DONEPROC";
                break;
            case DBComms.TDS_DONEINPROC:
                s = "DONEINPROC";
                break;
            case DBComms.TDS_RET_STAT:
                s = "RET_STAT";
                break;
            case DBComms.TDS_PROCID:
                s = "PROCID";
                break;
        }
        return "TDS_" + s + "(" + nPacketType + ")";
    }

    private void setCollation() {
        // Writes five fixed bytes with no capacity check, so callers must have reserved room;
        // bufferAppendRPCString and bufferAppendRPCReader write them right after the string type
        // info.
        binDataBuffer[nOutIndex++] = 9;
        binDataBuffer[nOutIndex++] = 4;
        binDataBuffer[nOutIndex++] = -48;
        binDataBuffer[nOutIndex++] = 0;
        binDataBuffer[nOutIndex++] = 52;
    }

    private void bufferAppendRPCNumeric(String sName, int nVal, boolean bNull, boolean bOut, int byteSize) {
        boolean bNameNull = (sName == null);
        // The 9 bytes cover the fixed header bytes; the 4- or 8-byte value is written by
        // bufferAppendInt or bufferAppendLong, which check capacity themselves. An unnamed input
        // int 5 comes out as 00 00, the type byte, 04 04 05 00 00 00.
        int nBytes = 9;
        int nNameLen = 0;
        int nValueLen = 0;
        if (!bNameNull) {
            nNameLen = sName.length() + 1;
            nBytes += (nNameLen * 2);
        }
        if ((nOutIndex + nBytes) > binDataBuffer.length) extendByteBuffer(nBytes);
        binDataBuffer[nOutIndex++] = (byte) nNameLen;
        if (nNameLen > 0)              //RPC Param name here
        {
            binDataBuffer[nOutIndex++] = 0x40;
            binDataBuffer[nOutIndex++] = 0; //Note if present, always send name with lead @

            bufferAppendString(sName);
        }
        if (bOut) binDataBuffer[nOutIndex++] = 1;
        else binDataBuffer[nOutIndex++] = 0;
        binDataBuffer[nOutIndex++] = DataTypes.INTNTYPE; //TDS type for nullable int
        binDataBuffer[nOutIndex++] = (byte) byteSize; //max length

        if (bNull) binDataBuffer[nOutIndex++] = 0;
        else {
            binDataBuffer[nOutIndex++] = (byte) byteSize;
            if (byteSize == 8) bufferAppendLong(nVal);
            else bufferAppendInt(nVal);
        }
    }

    private void bufferAppendInputStream(byte packetType, InputStream stm, long lLen) throws JSQLException {
	/*  A null stream is sent as length -1,
	 *  an unknown length or a bulk insert as -2.
	 */

        if (stm == null) bufferAppendLong(-1);
        else {
            //	these fields are actually a 64 BIT WORD.....
            bufferAppendLong(packetType == DBComms.PKT_BULK_LOAD_BCP || lLen == -2 ? -2 : lLen);
            try {
                byte[] byteBuffer = new byte[4096];
                int count = 0;
                int totalLen = 0;
                int chunkLen;
                // Example: lLen 10000 read 4096 bytes at a time gives chunks of 4096, 4096 and
                // then 1808, clamped so totalLen reaches lLen; with -2 each read goes out whole.
                // Each chunk is a 4-byte length then the bytes, copied one by one, with a full
                // packet flushed through interimStreamSend whenever nOutIndex reaches the payload
                // limit.
                while ((count = stm.read(byteBuffer)) != -1 && (lLen == -2 || totalLen < lLen)) {
                    chunkLen =
                            (
                                    lLen != -2 && count > ((lLen) - totalLen)) ? (int) ((lLen) - totalLen) : count;
                    totalLen += chunkLen;
                    // write length of block to follow
                    bufferAppendInt(chunkLen);
                    int maxToSend = maxPacketPayloadBytes(packetType);
                    for (int i = 0; i < chunkLen; i++) {
                        if (nOutIndex >= maxToSend) {
                            interimStreamSend(packetType);
                            maxToSend = maxPacketPayloadBytes(packetType);
                        }
                        binDataBuffer[nOutIndex++] = byteBuffer[i];
                    }
                }
                // A stream ending before lLen bytes is reported as a driver error with state
                // 08006, and an IOException from read is reported the same way with its text.
                if (lLen != -2 && totalLen < lLen) {
                    JSQLException
                            .makeFromDriverError(
                                    getConnection(), this,
                                    "Premature end of binary stream after reading " + totalLen
                                            + " bytes, whereas specified length was:" + lLen, "08006", false);
                }
            } catch (IOException e) {
                JSQLException.makeFromDriverError(getConnection(), this, e.toString(), "08006", false);
            }
            // place an zero length packet to complete the binary or unicode stream
            bufferAppendInt(0);

        }
    }

    private void bufferAppendReader(byte packetType, Reader rd, long lLen, boolean isAscii, Charset characterEncoding) throws JSQLException {

        if (rd == null) {
            //	these fields are actually a 64 BIT WORD.....
            bufferAppendLong(-1L); // null value
        } else {
            // The declared total is in bytes: twice the char count for Unicode, so lLen 3 gives 6,
            // and -2 for bulk loads or an unknown length.
            bufferAppendLong(packetType == DBComms.PKT_BULK_LOAD_BCP || lLen == -2 ? -2 : (isAscii ? lLen : lLen * 2)); // -2 when length is unknown
            try {
                Charset encoding = isAscii ? characterEncoding : Charset.forName("UTF-16LE");
                char[] cBuffer = new char[4096];
                int count = 0;
                int totalLen = 0;
                int chunkLen;
                while ((count = rd.read(cBuffer)) != -1 && (lLen == -2 || totalLen < lLen)) {
                    chunkLen =
                            (
                                    lLen != -2 && count > ((lLen) - totalLen)) ? (int) ((lLen) - totalLen) : count;

                    totalLen += chunkLen;
                    // Each chunk is encoded on its own and its prefix is the encoded byte count:
                    // "abc" in UTF-16LE gets prefix 6 then 61 00 62 00 63 00, while lLen and
                    // totalLen count chars.
                    final ByteBuffer encoded = encoding.encode(CharBuffer.wrap(cBuffer, 0, chunkLen));
                    final byte[] bBuffer = new byte[encoded.remaining()];
                    encoded.get(bBuffer);

                    bufferAppendInt(bBuffer.length); // write length of block to follow
                    int maxToSend = maxPacketPayloadBytes(packetType);
                    for (byte b : bBuffer) {
                        if (nOutIndex >= maxToSend) {
                            interimStreamSend(packetType);
                            maxToSend = maxPacketPayloadBytes(packetType);
                        }
                        binDataBuffer[nOutIndex++] = b;
                    }
                }
                if (lLen != -2 && totalLen < lLen) {
                    JSQLException.makeFromDriverError(getConnection(), this,
                            "Premature end of character stream at index:" + totalLen + ", specified length was:" + lLen, "08006", false);
                }
            } catch (IOException e) {
                JSQLException.makeFromDriverError(getConnection(), this, e.toString(), "08006", false);
            }
            // place an zero length packet to complete the binary or unicode stream
            bufferAppendInt(0);

        }

    }

    //Appends an RPC parameter name, prefixed with @
    private void bufferAppendName(String name) {
        // A null name writes a single 0 byte; "id" writes 03 then 40 00 69 00 64 00, the count
        // including the @.
        int nLen = name == null ? 0 : name.length() + 1;       //includes the leading @
        if (nOutIndex + nLen * 2 + 1 > binDataBuffer.length) extendByteBuffer((nLen *

                2 + 1));
        binDataBuffer[nOutIndex++] = (byte) nLen;
        if (nLen > 0) bufferAppendByteArray(("@" + name).getBytes(Charset.forName("UTF-16LE")));
    }private void closeStream(Closeable stm) {
        if (stm != null) {
            try {
                stm.close();
            } catch (Exception x)
            {
            }
        }
    }
}
