package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.Vector;

/**
 * Common Input/Output buffer
 *
 * This class is extended by JSQLConnection and JSQLStatement. It holds a binary
 * buffer for the network data and a character buffer for SQL text.
 */
public class IOBuffer {

  public int nOutIndex; // current write offset for outbuffer, set to 0 after send

  /**
   * Current write offset in the character data buffer
   */
  public int nCharIndex;
  /**
   * Current read offset in the binary data buffer
   */
  public int inBufferIndex;

  public int nRecvSize;

  /**
   * TDS protocol version, e.g. 0x71
   */
  public int tdsVersion;
  public DBComms dbCom;

  /**
   * Binary Data Buffer, used for sending and receiving network packets
   */
  public byte[] binDataBuffer;

  /**
   * Character Data Buffer. This is the SQL Text Buffer to be sent to the server
   */
  public char[] charDataBuffer;

  protected int lastRetStatIndex;

  protected Vector sqlWarnings;

  private boolean isLogging;

  /**
   * Reused holder for DONE packets
   */
  private StreamDone streamDone;

  public IOBuffer() {
    extendByteBuffer(256);
    extendCharBuffer(256);
    this.tdsVersion = 0x71;
    // Created once and refilled by processPackets for each DONE-type packet.
    streamDone = new StreamDone((byte) 0xfd);
  }

  public IOBuffer(int initialSize, boolean isLogging) {
    extendByteBuffer(initialSize);
    extendCharBuffer(256);
    this.tdsVersion = 0x71;
    streamDone = new StreamDone((byte) 0xfd);
    this.isLogging = isLogging;
  }

  public final void resetSendBuffer() {
    nOutIndex = 0;
  }

  /**
   * Gets the connection. JSQLConnection returns "this", statement classes return the connection
   * instance held by the statement
   *
   * @return JSQLConnection object
   */
  private final JSQLConnection getConnection() {
    // Returns null for any other subclass, so the logging and error paths that call
    // getConnection() assume a connection or a statement.
    if (this instanceof JSQLConnection) {
      return (JSQLConnection) this;
    } else if (this instanceof JSQLStatement) {
      return ((JSQLStatement) this).connection;
    } else {
      return null;
    }
  }

  public final String instanceId() {
    String objText = this + "";
    int objLen = objText.length();
    String connText = dbCom + "";
    int connLen = connText.length();
    if (connLen < 5) {
      connLen = 5;
    }
    if (objLen < 5) {
      objLen = 5;
    }
    // Uses only the last 5 characters of each toString, such as "a2b3c" from "Foo@1a2b3c". Text
    // shorter than 5 characters is used whole, since the length is raised to 5 and substring
    // starts at 0.
    String id = "[" + Thread.currentThread() + ", IO:" + objText.substring(objLen - 5) + ", Dbc:" + connText.substring(connLen - 5) + "]";
    return id;
  }

  /**
   * Grows the binary data buffer, keeping its existing contents.
   *
   * @param sizeIncr int Amount in bytes to increase existing array size by
   */
  public void extendByteBuffer(int sizeIncr) {
    // Growth is never less than 1024. The constructor's 256 gives a 1024-byte buffer, and growing
    // a 1024-byte buffer by 10 gives 2048. Contents and nOutIndex are kept.
    if (sizeIncr < 1024) {
      sizeIncr = 1024; //setting a more reasonable minimal growth size
    }
    int nOldLen = 0;
    if (binDataBuffer != null) {
      nOldLen = binDataBuffer.length;
    }
    byte[] bNew = new byte[nOldLen + sizeIncr];
    if (nOldLen > 0) {
      System.arraycopy(binDataBuffer, 0, bNew, 0, nOldLen);
      binDataBuffer = null; //Hint to garbage collect standard array
    }
    binDataBuffer = null; //hint to garbage collect array
    binDataBuffer = bNew;

    bNew = null;
  }

  /**
   * Similar to extendByteBuffer, but handles character resizing
   *
   * @param sizeIncr int
   */
  public void extendCharBuffer(int sizeIncr) {
    // Same minimum growth of 1024 characters. Existing characters and nCharIndex are kept.
    if (sizeIncr < 1024) {
      sizeIncr = 1024; //setting a more reasonable minimal growth size
    }
    int nOldLen = 0;
    if (charDataBuffer != null) {
      nOldLen = charDataBuffer.length;
    }
    char[] cNew = new char[nOldLen + sizeIncr];
    if (nOldLen > 0) {
      System.arraycopy(charDataBuffer, 0, cNew, 0, nOldLen);
      charDataBuffer = null; //Hint to garbage collect standard array
    }
    charDataBuffer = null; //hint to garbage collect array
    charDataBuffer = cNew;

    cNew = null;
  }

  /**
   * Unknown types give an empty name. The number is the signed byte, so 0xFD prints as
   * TDS_DONE(-3).
   */
  private final String packetName(byte tdsType) {
    String s = "";
    switch (tdsType) {
      case (byte) 0xFD:
        s = "DONE"; //0xFD 253
        break;
      case (byte) 0xFF:
        s = "DONEINPROC"; //0xFF 255
        break;
      case (byte) 0xFE:
        s = "DONEPROC"; //0xFE 254
        break;
      case (byte) 0x81:
        s = "COL_METADATA";
        break;
      case (byte) 0x7C:
        s = "PROCID"; //stored proc id
        break;
      case (byte) 0x79:
        s = "RET_STAT";
        break;
      case (byte) 0xAC:
        s = "RET_VAL";
        break;
      case (byte) 0xab:
        s = "MSG";
        break;
      case (byte) 0xaa:
        s = "ERR";
        break;

      case (byte) 0xd1:
        s = "ROW";
        break;
      case (byte) 0xa5:
        s = "COL_INFO";
        break;
      case (byte) 0xa4:
        s = "TABNAME";
        break;
      case (byte) 0xa9:
        s = "ORDER";
        break;
      case (byte) 0xa1:
        s = "COL_INFO(v6)";
        break;
      case (byte) 0xa0:
        s = "COL_NAME(v6)";
        break;
    }
    return "TDS_" + s + "(" + tdsType + ")";
  }

  /**
   * Sends the buffered command and, unless the packet type is 0x06, waits for the response.
   *
   * @param packetType1 byte
   * @throws JSQLException
   */
  protected final void sendCommand(byte packetType1, int timeout, boolean hideIOExceptions) throws JSQLException {

    // Holding the dbCom monitor keeps this transmit and its receive from interleaving with any
    // other call that synchronizes on the same dbCom.
    synchronized (dbCom) {
      if (isLogging && ControlSwitches.ioCommsDebug) {
        if (packetType1 == (byte) 0x03) {
          StringBuffer sb = new StringBuffer(72);
          for (int i = 0; i < nOutIndex; i++) {
            // The hex trace covers at most the first 26 bytes of the outbuffer, because the loop
            // breaks after index 25.
            int byteValue = (binDataBuffer[i] & 0xFF) / 16;
            if (byteValue < 10) {
              sb.append((char) ('0' + byteValue));
            } else {
              sb.append((char) ('A' + (byteValue - 10)));
            }
            byteValue = (binDataBuffer[i] & 0xFF) % 16;
            if (byteValue < 10) {
              sb.append((char) ('0' + byteValue));
            } else {
              sb.append((char) ('A' + (byteValue - 10)));
            }
            sb.append(' ');
            if (i > 24) {
              break;
            }
          }
          String s = new String(sb);

        }
        if (packetType1 == (byte) 0x01) {
          if (ControlSwitches.ioCommsDebug) {
            getConnection().log(" IOBuffer.sendCommand " + new String(this.charDataBuffer, 0, nCharIndex));
          }
          else {
            getConnection().log(" " + new String(this.charDataBuffer, 0, nCharIndex));
          }

        }
      }
      dbCom.aquireExclusiveUse(this);
      dbCom.transmit(packetType1, this, timeout,0, hideIOExceptions);
      if (ControlSwitches.ioCommsDebug) {
        getConnection().log(" IOBuffer.sendCommand data sent, waiting for receive..");
      }

      // No response is read for packet type 0x06. All other types wait for the reply into this
      // buffer.
      if (packetType1 != (byte) 0x06) {
        dbCom.receive(packetType1, this, timeout,hideIOExceptions);
      }
      if (ControlSwitches.ioCommsDebug) {
        getConnection().log(" IOBuffer.sendCommand receive finished");
      }
    }
  }

  public final void resetInBuffer() {
    nRecvSize = 0;
    inBufferIndex = 0;
  }

  public final boolean pastEndBuffer() {
    // True once every received byte has been consumed, including when nothing was received.
    return inBufferIndex >= nRecvSize;
  }

  /**
   * Scans a packet array for selected packets and returns one of the found packets as an Object
   * - Caller identifies the set of expected packet types in caller list, using PacketRequestor class
   * - Ignore packets not in list
   *
   * Parses the packets through the Stream packet processing classes
   * See request object for docs  @see PacketRequestor
   *
   * @return StreamPacket
   * @throws JSQLException
   */
  public final StreamPacket processPackets(JSQLConnection con, PacketRequestor[] request, int packetTypesLength, String context, boolean allowExhaustion) throws JSQLException { //perform packet processing
    int nPacketLength = 0;
    int nStatus = 0;
    StreamPacket pResult = null;
    byte[] bPacketData = null;
    int nLookLen = packetTypesLength;  //used by validate and invalidate
    int DONE_PKT_LEN = 8;
    int DONE_PKT_LEN7_2 = 12;
    boolean bExit = false;
    StreamColumns ColNamesV6 = null;
    // Warnings and the return status index only cover the packets seen in this call. Anything from
    // an earlier call is dropped here.
    lastRetStatIndex = -1;
    sqlWarnings = null;

    if (ControlSwitches.ioPacketDebug) {
      Util.println("\n------------- Start IOBuff.processPackets " + context + " --------------------");
      StringBuilder sb = new StringBuilder("Looking for:");
      for (int i = 0; i < nLookLen; i++) {
        sb.append(this.packetName((byte) request[i].nPacketType) + " ");
      }
      Util.println(sb.toString());

    }

    while (!bExit) {
      //-- check not past end buffer
      if (inBufferIndex >= nRecvSize) {
        // With allowExhaustion, running out of received data is a normal end and yields null
        // instead of a driver error.
        if (allowExhaustion) {
          return null;
        }
        StringBuilder sb = new StringBuilder(
            "Exhausted input. Context:");
        sb.append(context);
        sb.append(" - did not receive expected packet of type:");

        for (int i = 0; i < nLookLen; i++) {
          sb.append(this.packetName((byte) request[i].nPacketType) + " ");
        }

        String s = sb.toString();
        SQLException e = new SQLException(s);
        dumpInBuffer(context + " " + s, this.binDataBuffer, inBufferIndex);
        con.notifyPooledConnection(e);
        JSQLException.makeFromDriverError(getConnection(), this, s, null, true);
      }
      //store packet type
      byte bType = binDataBuffer[inBufferIndex++];
      int nOfInterest = -1;
      for (int i = 0; i < nLookLen; i++) {
        //-- is it in the expected list?
        if (bType == request[i].nPacketType) {
          nOfInterest = i;
          break;
        }
      }
      if (ControlSwitches.ioPacketDebug) {
        Util.println(packetName(bType) + " at:" + (inBufferIndex - 1));
      }
      StreamColumns cols;
      //-- If packet is in the list of packets of interest, store it in the packet slot array
      switch (bType) {
      case (byte) 0x81:
      case (byte) 0xa1: { //Column names +metadata

        if ( (nOfInterest >= 0) && (request[nOfInterest].bEatPacket == false)) {
          //show caller it's not necessary to start processing yet
          request[nOfInterest].bFound = true;
          // Rewind over the type byte just read so the caller finds the packet intact, type byte
          // first. Setting bFound and returning null tells the caller that the packet it asked for
          // is next, without consuming it.
          inBufferIndex--;
          pResult = null;
          bExit = true; //Exit loop and return
          break;
        }

        cols = new StreamColumns();
        int nUsed = cols.processBytes(bType, getConnection(), this.binDataBuffer, inBufferIndex, tdsVersion);
        inBufferIndex += nUsed;

        if (nOfInterest >= 0) {
          pResult = cols; //column headings are in order of arrival
          // Before TDS 0x70, column names arrive in a separate COL_NAME packet earlier in the same
          // call. They must be merged into this metadata, and an error is raised when none was
          // seen.
          if (tdsVersion < 0x70) {
            if (ColNamesV6 == null) {
              String msg = "No result set column names to merge";
              SQLException e = new SQLException(msg);
              con.notifyPooledConnection(e);
              JSQLException.makeFromDriverError(con, this, msg, null, true);
            }
            cols.columns.merge(ColNamesV6.columns);
          }
        }
        break; //skipped to end of packet
      }
      case (byte) 0xa0: { //COL_NAME(v6)
        // Two-byte little-endian length after the type byte. For example, bytes 0x10 0x02 give
        // 0x0210 = 528.
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        // Validated before the arraycopy below so the copy never reads past the received data.
        checkPacketLength(con, nPacketLength, context);

        if (nOfInterest >= 0) {
          if (request[nOfInterest].bEatPacket == false) {
            request[nOfInterest].bFound = true;
            // Three bytes were consumed: the type byte and the two-byte length, so the caller is
            // left at the type byte.
            inBufferIndex -= 3;
            pResult = null;
            bExit = true; //Exit loop and return
            break;
          }
          else {
            bPacketData = new byte[nPacketLength];
            System.arraycopy(binDataBuffer, inBufferIndex, bPacketData, 0, nPacketLength);
            StreamColumns cb = new StreamColumns();
            cb.processBytes(bType, getConnection(), bPacketData, inBufferIndex, tdsVersion);
            ColNamesV6 = cb;

          }

        }
        inBufferIndex += nPacketLength;
        break;
      }

      case (byte) 0xa9: //assume always ignore order
      case (byte) 0xa4: {
        //Skip all of these as length is always present +2 bytes
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        inBufferIndex += nPacketLength;
        break;
      }

      //length prefixed packets, skipped
      case (byte) 0xa5:
      case (byte) 0xa7:
      case (byte) 0xa8:
      case (byte) 0xe2: {
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        inBufferIndex += nPacketLength;
        break;
      }

      case (byte) 0xab:
      case (byte) 0xaa: {
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        checkPacketLength(con, nPacketLength, context);
        bPacketData = new byte[nPacketLength];
        System.arraycopy(binDataBuffer, inBufferIndex, bPacketData, 0, nPacketLength);

        if (bType == (byte) 0xaa) {
          pResult = new StreamError(bPacketData, tdsVersion);
        }
        else {
          /**
           * Note: This generates connection SQL Warnings
           */
          StreamError msgErr = new StreamError(bPacketData, tdsVersion);
          SQLWarning warning = new SQLWarning(msgErr.getMessage(), JSQLException.generateStateCode(getConnection(), msgErr.nErrorNum, msgErr.tdsState), msgErr.nErrorNum);
          // The first warning starts the chain. Each later one is linked through setNextWarning to
          // the previous last element and also added to the vector, so element 0 heads the whole
          // chain.
          if (sqlWarnings == null) {
            sqlWarnings = new Vector();
          }
          else {
            int n = sqlWarnings.size();
            final SQLWarning w = (SQLWarning) this.sqlWarnings.elementAt(n - 1);
            w.setNextWarning(warning);
          }
          sqlWarnings.add(warning);
        }
        inBufferIndex += nPacketLength;
        break;
      }
      case (byte) 0xac: {
        // StreamRetValue parses from the byte after the type byte, and its nTotalLen is used to
        // skip the packet whether or not it is returned.
        StreamRetValue pStream = new StreamRetValue(binDataBuffer, inBufferIndex, tdsVersion);
        if (nOfInterest >= 0) {
          if (request[nOfInterest].bEatPacket == false) {
            request[nOfInterest].bFound = true;
            inBufferIndex--;
            pResult = null;
            bExit = true; //Exit loop and return
            break;
          }
          else {
            pResult = pStream;
          }
        }
        inBufferIndex += pStream.nTotalLen;
        break;
      }
      case (byte) 0xad: {
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        checkPacketLength(con, nPacketLength, context);
        if (nOfInterest >= 0) {
          // StreamLoginAck is given the offset of the type byte, three bytes back, so it sees the
          // type and the length header as well as the body.
          pResult = new StreamLoginAck(binDataBuffer, inBufferIndex - 3);
        }
        inBufferIndex += nPacketLength;
        break;
      }
      case (byte) 0xd1: {
        if ( (nOfInterest >= 0) && (request[nOfInterest].bEatPacket == false)) {
          //show caller it's not necessary to start processing yet
          request[nOfInterest].bFound = true;
          inBufferIndex--;
          pResult = null;
          bExit = true; //Exit loop and return
          break;
        }
        String msg = "processPackets.found unexpected row packet";
        SQLException e = new SQLException(msg);
        con.notifyPooledConnection(e);
        JSQLException.makeFromDriverError(con, this, msg, null, true);
      }
      case (byte) 0x79: {
        if ( (nOfInterest >= 0) && (request[nOfInterest].bEatPacket == false)) {
          //show caller it's not necessary to start processing yet
          request[nOfInterest].bFound = true;
          inBufferIndex--;
          pResult = null;
          bExit = true; //Exit loop and return
        }
        else {
          // Records the offset of the RET_STAT type byte, not its value. It is reset to -1 at the
          // start of every call, so -1 means no return status was skipped in this call.
          lastRetStatIndex = inBufferIndex - 1;
          int RET_STAT_LEN = 4;
          // A return status carries a 4-byte value after its type byte.
          inBufferIndex += RET_STAT_LEN;
        }
        break;
      }
      case (byte) 0xe3: {
        //environment packets. ignore
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        inBufferIndex += nPacketLength;
        break;
      }
      case (byte) 0xed: {
        //SSPI packets.. NTLM challenge
        nPacketLength = (binDataBuffer[inBufferIndex++] & 0xff) + ( (binDataBuffer[inBufferIndex++] & 0xff) << 8);
        checkPacketLength(con, nPacketLength, context);
        if (nOfInterest >= 0) {
          bPacketData = new byte[nPacketLength];
          System.arraycopy(binDataBuffer, inBufferIndex, bPacketData, 0, nPacketLength);
          pResult = new StreamNtlmChallenge(bPacketData);
        }
        inBufferIndex += nPacketLength;
        break;
      }

      case (byte) 0xfd:
      case (byte) 0xff: { //DONE & DONEINPROC
        if (nOfInterest >= 0) {
          // A single StreamDone instance is reused for every DONE, DONEPROC and DONEINPROC packet,
          // so a returned result is overwritten by the next one parsed. Callers must read it
          // before calling processPackets again.
          streamDone.setData(bType, this.binDataBuffer, this.inBufferIndex);
          if (streamDone.isFinal()) {
            pResult = streamDone; //DONE marks the end of the packet stream
          }
          // A DONE that carries a row count is returned even when it is not final, so callers can
          // pick up update counts.
          if (streamDone.hasCount()) {
            pResult = streamDone;
          }
        }
        // With bDONEINPROCUnconditional the DONE is returned whether or not it is final or has a
        // count. streamDone was already filled above, because nOfInterest >= 0 here too.
        if ( (nOfInterest >= 0) && (request[nOfInterest].bDONEINPROCUnconditional)) {
          pResult = streamDone;
        }
        // The type byte is already consumed. The body is 8 bytes before TDS 0x72 and 12 bytes from
        // 0x72 on.
        inBufferIndex += (tdsVersion >= 0x72) ? DONE_PKT_LEN7_2 : DONE_PKT_LEN;
        break;
      }
      case (byte) 0xfe: {
        //DONEPROC

        if (nOfInterest >= 0) {
          streamDone.setData(bType, this.binDataBuffer, this.inBufferIndex);
          if (streamDone.isFinal()) {
            pResult = streamDone; //DONE marks the end of the packet stream
          }
        }
        inBufferIndex += (tdsVersion >= 0x72) ? DONE_PKT_LEN7_2 : DONE_PKT_LEN;
        break;
      }

      // A PROCID packet is skipped as a fixed 8 bytes with no length prefix.
      case 124: {
        //PROCID
        inBufferIndex += 8;

        break;
      }

      default: {
        String s = "IOBuffer.processPackets Unknown packet type:" + bType + " at index:" + (inBufferIndex - 1) + ", end at:" + nRecvSize + " ";
        s += "Looking for packets:";
        for (int i = 0; i < nLookLen; i++) {
          s += this.packetName((byte) request[i].nPacketType) + " ";
        }

        SQLException e = new SQLException(s);
        dumpInBuffer(context + " " + s, this.binDataBuffer, inBufferIndex - 1);
        con.notifyPooledConnection(e);
        JSQLException.makeFromDriverError(getConnection(), this, s, null, true);
      }
      }
      // An ERR packet is passed on here whether or not ERR was in the request list. isFatalError
      // picks which of the two JSQLException paths receives it.
      if (pResult instanceof StreamError) {
        StreamError e = (StreamError) pResult;
        if (e.isFatalError()) {
          JSQLException.makeFromDatabaseError(con, this, e.getMessage(), e, false);
        }
        else {
          JSQLException.makeFromDatabaseNonFatalError(con, this, e.getMessage(), e, false);
        }
      }
      // The loop ends only when a requested packet was parsed into pResult or a rewind set bExit.
      // Packets that are not of interest are skipped and the loop goes on.
      if (pResult != null || bExit) {
        return pResult;
      }
    }
    return null; //should never get here

  }

  private void checkPacketLength(JSQLConnection con, int nPacketLength, String context) throws JSQLException {
    // Rejects a negative length or one that runs past the received data. For example, with
    // nRecvSize 100 and inBufferIndex 90, a length of 11 fails and a length of 10 passes.
    if (nPacketLength < 0 || nPacketLength > nRecvSize - inBufferIndex) {
      String s = "Packet length:" + nPacketLength + " at index:" + inBufferIndex + " exceeds received data, end at:" + nRecvSize + ". Context:" + context;
      SQLException e = new SQLException(s);
      con.notifyPooledConnection(e);
      JSQLException.makeFromDriverError(getConnection(), this, s, null, true);
    }
  }

  /**
   * Simple dump of current inbuffer state
   */
  protected final void dumpInBuffer(String context, byte[] buffer, int index) {
    JSQLConnection con = getConnection();
    if (buffer == null) {
      return;
    }
    int nLen = buffer.length;
    if (nLen == 0) {
      return;
    }

    String sLine = "==>IOBuffer.In buffer dump. Context:" + context + " Buffer Capacity:" + buffer.length + " Buffer Data Len:" + nRecvSize + " Current Index:" + index;
    con.log(sLine);
    if (ControlSwitches.ioPacketDebug) {
      Util.println(sLine);
    }

    int j = 0;
    int c = 0;
    sLine = "";
    // Dumps up to nRecvSize + 1 bytes, never past the buffer capacity, as signed decimals, 16 per
    // line.
    for (int i = 0; i < nRecvSize + 1 && i < nLen; i++) {
      sLine += "" + i + "=" + buffer[i] + " ";
      if (++c >= 16) {
        con.log(sLine);
        if (ControlSwitches.ioPacketDebug) {
          Util.println(sLine);
        }
        sLine = "";
        c = 0;
      }
    }
    if (sLine.length() > 0) {
      con.log(sLine);
      if (ControlSwitches.ioPacketDebug) {
        Util.println(sLine);
      }
    }
    sLine = "-----End in packet dump -----:";
    con.log(sLine);

  }

  /**
   * Simple dump of current outbuffer state
   */
  public final void dumpOut() {
    Util.println("dumpOut --------------------");

    for (int i = 0; i < nOutIndex; i++) {
      Util.print(i + "=" + binDataBuffer[i] + " ");
      // A line break follows index 0 and every 24th index after it.
      if (i % 24 == 0) {
        Util.println("");
      }
    }

    Util.println("dumpOut --------------------");
  }

  /**
   * Character Buffer Methods
   *
   * A Character buffer is used to hold SQL strings, which use native java string representation.
   * Appends a string to the character buffer.
   *
   * @param s String
   */
  public final void cbufferAppendString(String s) {
    //extract characters and store in buffer
    int len = s.length();
    if (nCharIndex + len > charDataBuffer.length) {
      extendCharBuffer(len);
    }
    s.getChars(0, len, charDataBuffer, nCharIndex);
    nCharIndex += len;
  }

  /**
   * Character Buffer Methods
   *
   * Inserts a string at the start of the character buffer.
   *
   * @param s String
   */
  public final void cbufferInsertString(String s) {
    //extract characters and store in buffer
    int len = s.length();
    if (nCharIndex + len > charDataBuffer.length) {
      extendCharBuffer(len);
    }
    // Existing characters move right by len before the new text is written at 0. System.arraycopy
    // copies overlapping ranges correctly, and capacity was ensured first.
    System.arraycopy(charDataBuffer, 0, charDataBuffer, len, nCharIndex);
    s.getChars(0, len, charDataBuffer, 0);
    nCharIndex += len;
  }
  /**
   * Character Buffer Methods
   *
   * Appends one character
   *
   * @param c char
   */
  public final void cbufferAppendChar(char c) {
    if (nCharIndex + 1 > charDataBuffer.length) {
      extendCharBuffer(1);
    }
    charDataBuffer[nCharIndex++] = c;
  }

  public final void cbufferEnsureCapacity(int size) {
    // Extends only by what is missing. With length 1024, nCharIndex 1000 and size 50, it grows by
    // 26 (raised to the 1024 minimum).
    int nShortBy = size - (charDataBuffer.length - nCharIndex);
    if (nShortBy > 0) {
      extendCharBuffer(nShortBy);
    }
  }

  /**
   * Returns a string from current characters and resets char buffer to start
   *
   * @return String
   */
  public final String cbufferToString() {
    String s = new String(charDataBuffer, 0, nCharIndex);
    // Reading the text also empties the buffer, so the next append starts at offset 0.
    nCharIndex = 0; //reset counter
    return s;
  }

  private void setStringControlCharacters() {
    //hard coded collation setting
    binDataBuffer[nOutIndex++] = 0x09;
    binDataBuffer[nOutIndex++] = 0x04;
    binDataBuffer[nOutIndex++] = (byte) 0xd0;
    binDataBuffer[nOutIndex++] = (byte) 0x00;
    binDataBuffer[nOutIndex++] = (byte) 0x34;
  }

  /**
   * JSQL Buffer methods
   *
   * Protected methods, used internally by framework for Data to Network conversion.
   *
   * appends a byte array to buffer.
   *
   * @param data byte[]
   */
  protected final void bufferAppendByteArray(byte[] data) {

    int len = data.length;
    if (nOutIndex + len > binDataBuffer.length) {
      extendByteBuffer(len);
    }
    System.arraycopy(data, 0, binDataBuffer, nOutIndex, len);
    nOutIndex += len;

  }

  protected final void appendByteParam(byte[] data) throws JSQLException {
    bufferAppendByte( (byte) 0x00);
    bufferAppendByte( (byte) 0x00);
    bufferAppendByte( (byte) 0xa5); //BigVarBinary
    // Two zero bytes, for an empty name and a non-output status, come before type 0xa5 with max
    // length 8000. The actual length follows as two bytes.
    bufferAppendShort( (short) 8000); //max length 8000
    int l = data.length;
    bufferAppendShort( (short) l);
    for (int i = 0; i < l; i++) {
      bufferAppendByte(data[i]);
    }
  }

  protected final void bufferAppendInt(int i) {

    final int nBytes = 4;
    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    // Little-endian. 0x12345678 is written as 78 56 34 12.
    binDataBuffer[nOutIndex++] = (byte) (i >> 0 & 0xFF);
    binDataBuffer[nOutIndex++] = (byte) (i >> 8 & 0xFF);
    binDataBuffer[nOutIndex++] = (byte) (i >> 16 & 0xFF);
    binDataBuffer[nOutIndex++] = (byte) (i >> 24 & 0xFF);
  }

  /**
   * Appends a string, as two bytes per character for TDS 7.0 and later,
   * otherwise one byte per character
   *
   * @param s String
   */
  public final void bufferAppendString(String s) {

    final int len = s.length();
    int nBytes = len;
    int localtdsVersion = tdsVersion;
    if (localtdsVersion >= 0x70) {
      // From TDS 0x70 each char becomes two bytes, low byte first, so "AB" becomes 41 00 42 00.
      // Older versions write only the low byte.
      nBytes = nBytes << 1; //double for UNICODE data
    }
    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    for (int i = 0; i < len; i++) {
      int c = s.charAt(i);
      byte b1 = (byte) (c & 0xff);
      binDataBuffer[nOutIndex++] = b1;
      if (localtdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = (byte) ( (c >> 8) & 0xff);
      }
    }
  }

  /**
   * Appends the low byte of each character of the string
   *
   * @param s String
   */
  public final void bufferAppendStringAscii(String s) {

    final int nBytes = s.length();
    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    for (int i = 0; i < nBytes; i++) {
      int c = s.charAt(i);
      // Only the low 8 bits of each char are written. One byte per character.
      byte b1 = (byte) (c & 0xff);
      binDataBuffer[nOutIndex++] = b1;
    }
  }

  /**
   * Appends the string and pads with zero bytes when the string is shorter than len.
   *
   * @param s String
   * @param len int
   */
  public final void bufferAppendString(String s, int len) {
    bufferAppendString(s);
    // The pad is len minus the character count, in bytes, regardless of how many bytes per
    // character bufferAppendString wrote.
    final int nRemain = len - s.length();
    if (nRemain <= 0) {
      return;
    }

    //pad with zeros
    final byte[] b = new byte[nRemain];
    bufferAppendByteArray(b);

  }

  protected final void bufferAppendByte(byte b) {
    if (nOutIndex + 1 > binDataBuffer.length) {
      // Growth by 1 is raised to 1024 inside extendByteBuffer, so single-byte appends rarely
      // reallocate.
      extendByteBuffer(1);
    }
    binDataBuffer[nOutIndex++] = b;
  }

  protected final void bufferAppendShort(short s) {
    final int nBytes = 2;
    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }
    binDataBuffer[nOutIndex++] = (byte) (s >> 0 & 0xFF);
    binDataBuffer[nOutIndex++] = (byte) (s >> 8 & 0xFF);
  }

  /**
   *
   * Appends an integer Parameter to the output buffer
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param nVal       value of the integer
   *  @param bNull      Is the value being sent null?
   *  @param bOut       Output parameter or not?
   */
  protected final void bufferAppendRPCInt(String sName, int nVal, boolean bNull, boolean bOut) {

    final boolean bNameNull = (sName == null);

    // Fixed header reserve: name length, status, type, max length, actual length and the 4 value
    // bytes, with one byte to spare.
    int nBytes = 9;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      // The name length counts a leading '@' (byte 64) in addition to the characters. nBytes
      // reserves two bytes per character for the UTF-16 name.
      nNameLen = sName.length() + 1;
      nBytes += (nNameLen * 2);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = 0; //high byte of UNICODE length marker
      }
      bufferAppendString(sName);
    }
    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }
    //int type 0x26
    //Variable length integer, up to 4 bytes long
    binDataBuffer[nOutIndex++] = (byte) 0x26;
    //typeinfo is length
    binDataBuffer[nOutIndex++] = (byte) 4;

    if (bNull) {
      binDataBuffer[nOutIndex++] = 0;
    } else {
      //set variable length
      binDataBuffer[nOutIndex++] = (byte) 4;
      bufferAppendInt(nVal);
    }
  }

  /**
   *
   * Appends a string Parameter to the output buffer
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param sValue     string value of the parameter, null if none
   *  @param bOut       Output parameter or not?
   */
  protected final void bufferAppendRPCStringUnicode(String sName, String sValue, boolean bOut) {

    final boolean bNameNull = (sName == null);
    final boolean valueNull = (sValue == null);

    int nBytes = 12;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }

    if (!valueNull) {
      // The value length is in bytes: two per char, since bufferAppendString writes UTF-16 here.
      nValueLen = sValue.length() * 2;
      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64; //-- set parameter name
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = (byte) 0xe7; //Big variable length string, Unicode, NBVarchar
    //max length 8000 (0x1f40), low byte first
    binDataBuffer[nOutIndex++] = (byte) 0x40;
    binDataBuffer[nOutIndex++] = (byte) 0x1f;

    //collation: 09 04 D0 00 34
    if (tdsVersion >= 0x71) {
      setStringControlCharacters();
    }

    if (valueNull) {
      //0xFFFF for null, 2 bytes 0 for empty
      bufferAppendShort( (short) -1);
    } else {
      bufferAppendShort( (short) nValueLen);
      bufferAppendString(sValue);
    }

  }

  protected final void bufferAppendRPCStringAscii(String sName, String sValue, boolean bOut) {

    final boolean bNameNull = (sName == null);
    final boolean valueNull = (sValue == null);

    int nBytes = 12;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }
    if (!valueNull) {
      // Bytes equal characters, because bufferAppendStringAscii writes one byte per char.
      nValueLen = sValue.length() * 1;
      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64; //-- set parameter name
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = (byte) 0xa7; //Big variable length string
    //max length 8000 (0x1f40), low byte first
    binDataBuffer[nOutIndex++] = (byte) 0x40;
    binDataBuffer[nOutIndex++] = (byte) 0x1f;

    //collation: 09 04 D0 00 34
    if (tdsVersion >= 0x71) {
      setStringControlCharacters();
    }

    if (valueNull) {
      //0xFFFF for null, 2 bytes 0 for empty
      bufferAppendShort( (short) -1);
    } else {
      bufferAppendShort( (short) nValueLen);
      bufferAppendStringAscii(sValue);
    }
  }

  /**
   *
   * Appends a string Parameter to the output buffer, for TDS versions before 7.0
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param sValue     string value of the parameter, null if none
   *  @param bOut       Output parameter or not?
   */

  protected final void bufferAppendRPCStringV6(String sName, String sValue, boolean bOut) {

    final boolean bNameNull = (sName == null);
    final boolean bValueNull = (sValue == null);

    int nBytes = 7;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }

    if (!bValueNull) {

      nValueLen = sValue.length() * 1;
      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = 0x27;
    binDataBuffer[nOutIndex++] = (byte) 0xff; //max length

    if (bValueNull) {
      //length byte 0 for null
      bufferAppendByte( (byte) 0);
    } else {
      // Before TDS 0x70 the value length is a single byte, after the 0xff max length.
      bufferAppendByte( (byte) nValueLen);
      bufferAppendString(sValue);
    }
  }

  /**
   *
   * Appends a string Parameter to the output buffer
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param sValue     string value of the parameter, null if none
   *  @param bOut       Output parameter or not?
   */

  protected final void bufferAppendRPCLongStringUnicode(String sName, String sValue, boolean bOut) {

    final boolean bNameNull = (sName == null);
    final boolean bValueNull = (sValue == null);

    int nBytes = 14;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }

    if (!bValueNull) {

      nValueLen = sValue.length() * 2;
      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = 0x63; //ntext, 2 GB max
    //Max size supported signed
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0x7f;

    //collation: 09 04 D0 00 34
    if (tdsVersion >= 0x71) {
      setStringControlCharacters();
    }

    if (bValueNull) {
      //length -1 for null
      bufferAppendInt( -1);
    } else {
      // A 4-byte byte count, twice the character count, followed by the UTF-16 text.
      bufferAppendInt(nValueLen);
      bufferAppendString(sValue);
    }
  }

  /**
   *
   * Appends a string Parameter to the output buffer
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param sValue     string value of the parameter, null if none
   *  @param bOut       Output parameter or not?
   */

  protected final void bufferAppendRPCLongStringAscii(String sName, String sValue, boolean bOut) {

    final boolean bNameNull = (sName == null);
    final boolean bValueNull = (sValue == null);

    int nBytes = 14;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }

    if (!bValueNull) {

      nValueLen = sValue.length();

      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64; // set parameter "@" flag
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = 0x23; // text, 2 GB max
    //Max size supported signed
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0x7f;

    //collation: 09 04 D0 00 34
    if (tdsVersion >= 0x71) {
      setStringControlCharacters();
    }

    if (bValueNull) {
      //length -1 for null
      bufferAppendInt( -1);
    } else {
      // A 4-byte count of bytes equal to the character count, followed by one byte per character.
      bufferAppendInt(nValueLen);
      bufferAppendStringAscii(sValue);
    }
  }

  private void StreamLog(String msg) {
    //stream debug logging hook, does nothing
  }

  /**
   *
   * Appends a Blob Parameter to the output buffer
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param is         Stream of bytes
   *  @param isLength   Length of byte array, MUST be specified for TDS
   *  @param bOut       Output parameter or not?
   *  @throws JSQLException
   */

  protected final void bufferAppendRPCInputStream(String sName, InputStream is, long isLength, int nDataType, boolean bOut) throws JSQLException {

    final boolean bValueNull = (is == null);
    final boolean bNameNull = (sName == null);

    int nBytes = 32;
    int nNameLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2); //we create temp buffer space for header info, enough
    }

    final int nMaxDataBytes = this.maxPacketPayloadBytes();

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64; // set parameter "@" flag
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    binDataBuffer[nOutIndex++] = (byte) nDataType;

    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0x7f;

    if (tdsVersion >= 0x71) {
      // Collation bytes are written only for the text and ntext type codes, not for binary types.
      if (nDataType == 0x23 /*text*/ || nDataType == 0x63) { //Unicode
        setStringControlCharacters();
      }
    }

    // For a null stream only the -1 length is written and nothing is read.
    if (bValueNull) {
      //length -1 for null
      bufferAppendInt( -1);
      return;
    } else {
      // The declared length goes on the wire before any data is read, so the stream must deliver
      // exactly isLength bytes.
      bufferAppendInt( (int) isLength);
    }

    //Send full packets first if the header already overflows a packet
    if (nOutIndex > nMaxDataBytes) {
      this.interimStreamSend();
    }

    //Read data into buffer till available space
    //if buffer is full, send an interim packet before reading the rest
    int nRemaining = (int) isLength;
    // The first chunk only fills what is left of the current packet. After each interim send the
    // full payload size is available.
    int nMaxToSend = nMaxDataBytes - nOutIndex;
    int totalRead = 0;
    StreamLog("1 Starting read of : " + isLength + " total bytes");
    for (; ; ) {
      int bytesThisSend;
      if (nRemaining > nMaxToSend) {
        bytesThisSend = nMaxToSend;
      } else {
        bytesThisSend = nRemaining;
      }
      StreamLog("2 Reading send chunk:" + bytesThisSend + " Remaining: " + nRemaining);
      int nRead = 0;
      try {
        // read may return fewer bytes than asked, so the loop continues until the chunk is
        // complete.
        while (nRead < bytesThisSend) {
          int readThisChunk = is.read(binDataBuffer, nOutIndex + nRead, bytesThisSend - nRead);
          StreamLog("3 StreamRead: read:" + readThisChunk + " nRead:" + nRead);
          // A negative read means the stream ended before isLength bytes. totalRead gives the
          // point where it stopped.
          if (readThisChunk < 0) {
            JSQLException.makeFromDriverError(getConnection(), this, "Premature end of binary stream after reading " + totalRead + " bytes, whereas specified length was:" + isLength, null, false);
          }
          nRead += readThisChunk;
          totalRead += readThisChunk;

        }
        nOutIndex += bytesThisSend;
      }
      catch (IOException e) {
        JSQLException.makeFromDriverError(getConnection(), this, e.toString(), "08006", false);
      }
      nRemaining -= bytesThisSend;
      if (nRemaining == 0) {
        StreamLog("4 Stream read completed ");
        break;
      }
      StreamLog("5 Interim Transmit");
      // Sends the full packet and continues the same RPC in a new packet.
      this.interimSend(); //send, reset buffer index, continue packet
      nMaxToSend = nMaxDataBytes;
    }
  }

  /**
   * For example, a packet size of 4096 leaves 4088 payload bytes.
   */
  public int maxPacketPayloadBytes() {
    //packet size minus the 8 byte packet header
    return (this.dbCom.packetSize() - 8);
  }

  //these guys assume the buffer prep work, position, packet counter is in place
  //they only handle exclusive use locks
  private final void interimSend() throws JSQLException {
    // Only takes the exclusive-use lock. Packet framing and the buffer position are the caller's
    // job.
    this.dbCom.aquireExclusiveUse(this);
    this.dbCom.transmit( (byte) 3, this, 0, 2, false);
  }

  /**
   * Sends full packets while the outbuffer holds more than one packet payload,
   * moving the remainder to the start of the buffer.
   * Assumes that there is only one stream packet in the buffer
   */
  protected final void interimStreamSend() throws JSQLException {

    final int nMaxDataBytes = this.maxPacketPayloadBytes();
    while (nOutIndex > nMaxDataBytes) {
      getConnection().log("InterimStreamSend: out buffer index:" + nOutIndex);
      // For example, with nOutIndex 5000 and a payload of 4088, 4088 bytes are sent and the
      // remaining 912 are moved to the front.
      final int remaining = nOutIndex - nMaxDataBytes;
      // Limits the transmit to exactly one payload. The tail beyond it is still in the buffer and
      // is copied down after the send.
      nOutIndex = nMaxDataBytes;
      this.interimSend();
      System.arraycopy(binDataBuffer, nMaxDataBytes, binDataBuffer, 0, remaining);
      nOutIndex = remaining;
    }
  }

  /**
   *
   * Appends an RPC Record with a java.io.Reader type encoded as text/unicode
   *
   *  @param sName      Name of the parameter, can be null--parameter name
   *  @param re         Reader to read SQL document from
   *  @param reLength   Length of character array
   *  @param dataType   0x23 for text, anything else for Unicode
   *  @param bOut       Output parameter or not?
   *  @throws JSQLException
   */

  protected final void bufferAppendRPCReader(String sName, Reader re, long reLength, int dataType, boolean bOut) throws JSQLException {

    final boolean bValueNull = (re == null);
    final boolean bNameNull = (sName == null);
    // Any type code other than 0x23 is sent as ntext (0x63), two bytes per character.
    final boolean bUnicode = (dataType != 0x23) ? true : false;
    int nBytes = 32;
    int nNameLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }
    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }
    final int nMaxDataBytes = this.maxPacketPayloadBytes();
    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64; //-- set parameter "@" flag
      binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    int rpcType = 0;
    if (bUnicode) {
      rpcType = (byte) 0x63; //ntext, 2 GB max
    } else {
      rpcType = (byte) 0x23; //text, 2 GB max
    }

    binDataBuffer[nOutIndex++] = (byte) rpcType;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0xff;
    binDataBuffer[nOutIndex++] = (byte) 0x7f;

    if (tdsVersion >= 0x71) {
      setStringControlCharacters();
    }

    if (bValueNull) {
      //length -1 for null
      bufferAppendInt( -1);
      return;
    } else {
      int len = 0;
      if (bUnicode) {
        // The declared length is in bytes. For ntext that is twice the character count.
        len = (int) reLength * 2;
      } else {
        len = (int) reLength;
      }

      bufferAppendInt(len);
    }

    //Send full packets first if the header already overflows a packet
    if (nOutIndex > nMaxDataBytes) {
      this.interimStreamSend();
    }

    //Read data into buffer till available space
    //if buffer is full, send an interim packet before writing the rest
    int nRemaining = 0;
    if (bUnicode) {
      nRemaining = (int) reLength * 2;
    } else {
      nRemaining = (int) reLength;
    }

    int nMaxToSend = nMaxDataBytes;
    // Reads exactly reLength characters, one at a time. A Reader that ends early raises an error
    // instead of sending a short value.
    for (int ii = 0; ii < reLength; ii++) {
      try {
        int c = re.read();
        if (c == -1) {
          JSQLException.makeFromDriverError(getConnection(), this, "Premature end of character stream at index:" + ii + ", specified length was:" + reLength, "08006", false);
        }
        // The buffer is checked before each byte, so a packet is sent as soon as it is full, even
        // between the two bytes of a character.
        if (nOutIndex >= nMaxToSend) {
          this.interimSend(); //send, reset buffer index, continue packet
          nMaxToSend = nMaxDataBytes;
        }
        binDataBuffer[nOutIndex++] = (byte) (c & 0xff);
        if (bUnicode) {
          if (nOutIndex >= nMaxToSend) {
            this.interimSend();
          }
          // High byte second, matching the little-endian UTF-16 of bufferAppendString.
          binDataBuffer[nOutIndex++] = (byte) ( (c & 0xff00) >> 8);
        }

      }
      catch (IOException e) {
        JSQLException.makeFromDriverError(getConnection(), this, e.toString(), "08006", false);
      }
    }

  }

  protected final void bufferAppendRPCDouble(String sName, double dValue, boolean bNull, boolean bOut) {
    final boolean bNameNull = (sName == null);

    int nBytes = 16;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      nBytes += (nNameLen * 2);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = 0; //high byte of UNICODE length marker
      }
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }
    //float type 0x6d
    binDataBuffer[nOutIndex++] = (byte) 0x6d;
    //typeinfo is length
    binDataBuffer[nOutIndex++] = (byte) 8;

    if (bNull) {
      binDataBuffer[nOutIndex++] = 0;
    } else {
      //set variable length
      binDataBuffer[nOutIndex++] = (byte) 8;

      // The IEEE 754 bits are written lowest byte first, one byte per loop pass.
      long bits = Double.doubleToLongBits(dValue);
      long mask = 0xFF;
      int nShift = 0;
      for (int i = 0; i < 8; i++) {
        binDataBuffer[nOutIndex++] = (byte) ( (bits & mask) >> nShift);
        nShift += 8;
        mask = mask << 8;
      }
    }
  }

  protected final void bufferAppendRPCByteArray(String sName, byte[] bValue, boolean bOut, int tdsVersion) {
    final boolean bNameNull = (sName == null);
    final boolean bValueNull = (bValue == null);

    boolean bImageNeeded = false;
    if (bValueNull == false) {
      if (tdsVersion >= 0x70) {
        // Values over 8000 bytes (TDS 0x70+) or 255 bytes (older) are sent as image with a 4-byte
        // length instead of a varbinary type.
        if (bValue.length > 8000) {
          bImageNeeded = true;
        }
      }
      else {
        if (bValue.length > 255) {
          bImageNeeded = true;
        }

      }
    }

    int nBytes = 30;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      //lets pretend it's Unicode
      nBytes += (nNameLen * 2);
    }

    if (!bValueNull) {
      nValueLen = bValue.length;
      nBytes += (nValueLen);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = 0; //could paramater length byte be larger than 0 for Unicode?
      }
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    if (bImageNeeded) {
      //binary
      binDataBuffer[nOutIndex++] = 0x22; //image, 2 GB max
      binDataBuffer[nOutIndex++] = (byte) 0xff;
      binDataBuffer[nOutIndex++] = (byte) 0xff;
      binDataBuffer[nOutIndex++] = (byte) 0xff;
      binDataBuffer[nOutIndex++] = (byte) 0x7f;
    }
    else {
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = (byte) 0xa5;
        bufferAppendShort( (short) 8000);

      }
      else {
        binDataBuffer[nOutIndex++] = (byte) 0x25;
        bufferAppendByte( (byte) 0xff);
      }
    }

    // A null is FF FF in the two-byte length from TDS 0x70, and a zero length byte before it.
    if (bValueNull) {
      if (tdsVersion >= 0x70) {
        //0xFFFF for null, 2 bytes 0 for empty
        bufferAppendShort( (short) -1);
      }
      else {
        bufferAppendByte( (byte) 0);
      }
    } else {
      if (bImageNeeded) {
        bufferAppendInt(nValueLen);
      }
      else {
        if (tdsVersion >= 0x70) {
          bufferAppendShort( (short) nValueLen);
        }
        else {
          bufferAppendByte( (byte) nValueLen);
        }
      }

      // The raw bytes follow the length field that was written above, in whichever width applies.
      System.arraycopy(bValue, 0, binDataBuffer, nOutIndex, nValueLen);
      nOutIndex += nValueLen;
    }
  }

  protected final void bufferAppendRPCBigDecimal(String sName, BigDecimal bdValue, int defaultScale, int maxPrecision, boolean bOut) throws JSQLException {
    final boolean bNameNull = (sName == null);
    // Reserve for the header bytes, plus the sign byte. The value bytes are added once their
    // length is known.
    int nBytes = 12; //"pre-allocate" precision,scale,mantissa byte
    int nNameLen = 0;
    int nValueLen = 0;
    int precision = 0;
    int scale = 0;
    boolean bNegative = false;
    int dataLen = 0;
    byte[] bValueBits = null;

    if (bdValue == null) {
      precision = maxPrecision;
      scale = defaultScale;
      dataLen = 0;
      bNegative = false;
    }
    else {
      try {
        //-- Leave it to the Constructor to run disambiguation on precision and scale
        //-- but restrict precision
        JSQLBigDecimal constrainedBD = new JSQLBigDecimal(bdValue, maxPrecision);
        precision = constrainedBD.precision();
        scale = constrainedBD.scale();
        bNegative = (constrainedBD.signum() < 0);
        BigInteger bi = constrainedBD.toBigInteger();
        bi = constrainedBD.unscaledValue();
        if (bNegative) {
          // The unscaled value is made positive because the sign is sent in its own byte.
          bi = bi.negate();
        }

        //-- Generate the TDS DECIMAL data bytes
        bValueBits = bi.toByteArray();
        dataLen = bValueBits.length; //actual unaugmented length
        nBytes += dataLen;
      }
      catch (SQLException e) {
        JSQLException.makeFromDriverError(getConnection(), this, e.getMessage(), null, true);
      }
    }

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      nBytes += (nNameLen * 2);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = 0; //high byte of UNICODE length marker
      }
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }

    //-- NUMERICN Datatype + params
    binDataBuffer[nOutIndex++] = (byte) 0x6a;
    //-- max data length
    binDataBuffer[nOutIndex++] = (byte) 0x11;
    //-- precision
    binDataBuffer[nOutIndex++] = (byte) precision;

    //---------------- DATA TRANSMISSION FORMAT ----------------//
    /*
        * 0x00  Actual Length Transmitted to follow
        * 0x01  Sign Byte: 0x00 is negative
        * 0x02.. Data Bytes, least significant first
     */

    if (bdValue == null) {
      // A null still sends its scale, then length 0, with no sign or data bytes.
      binDataBuffer[nOutIndex++] = (byte) scale;
      //Length is 0
      binDataBuffer[nOutIndex++] = (byte) 0;
      return;
    }

    binDataBuffer[nOutIndex++] = (byte) scale;
    // The length byte counts the sign byte plus the magnitude bytes, so 300 gives 3.
    binDataBuffer[nOutIndex++] = (byte) (dataLen + 1);
    // The sign byte is 0 for negative and 1 for zero or positive.
    if (bNegative) {
      binDataBuffer[nOutIndex++] = (byte) 0;
    } else {
      binDataBuffer[nOutIndex++] = 1;
    }

    for (int i = dataLen - 1; i >= 0; i--) {
      binDataBuffer[nOutIndex++] = bValueBits[i];
    }
  }

  protected final void bufferAppendRPCTimestamp(String sName, long nVal, Calendar cal, boolean bNull, boolean bOut) {
    final boolean bNameNull = (sName == null);

    int nBytes = 50;
    int nNameLen = 0;
    int nValueLen = 0;

    if (!bNameNull) {
      nNameLen = sName.length() + 1;
      nBytes += (nNameLen * 2);
    }

    if (nOutIndex + nBytes > binDataBuffer.length) {
      extendByteBuffer(nBytes);
    }

    binDataBuffer[nOutIndex++] = (byte) nNameLen;

    if (nNameLen > 0) { //set parameter name
      binDataBuffer[nOutIndex++] = 64;
      if (tdsVersion >= 0x70) {
        binDataBuffer[nOutIndex++] = 0; //high byte of UNICODE length marker
      }
      bufferAppendString(sName);
    }

    //Bit 0 If a value will be sent to the server followed by a value returned from the server.1 If no value will be sent to the server and a value will be returned.
    if (bOut) {
      binDataBuffer[nOutIndex++] = 1;
    } else {
      binDataBuffer[nOutIndex++] = 0;
    }
    //datetime type 0x6f
    binDataBuffer[nOutIndex++] = (byte) 0x6f;
    //typeinfo is length
    binDataBuffer[nOutIndex++] = (byte) 8;

    if (bNull) {
      binDataBuffer[nOutIndex++] = 0;
    } else {
      //set variable length
      binDataBuffer[nOutIndex++] = (byte) 8;

      // Util.timestampToBytes fills 8 bytes at nOutIndex, so the index is moved past them
      // afterwards.
      Util.timestampToBytes(nVal, cal, binDataBuffer, nOutIndex);
      nOutIndex += 8;
    }
  }
}
