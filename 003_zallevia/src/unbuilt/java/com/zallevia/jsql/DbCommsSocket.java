/*
 * Frames outgoing requests into TDS packets on a TCP socket and reassembles incoming packets into
 * an IOBuffer. transmit splits a message into packets that each carry an 8-byte header and up to
 * getMaxDataSize() data bytes. receive reads packets until one has status 1, growing the receive
 * buffer as needed. When receive gets a positive timeout, it starts this object as a thread whose
 * run() sleeps and then transmits a cancel packet. That cancel sets the shared cancelled flag, and
 * receive throws once the whole reply has been read.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

// Low Level Socket Communications Class

/* This class carries TDS packets between the driver and the server */

public final class DbCommsSocket extends Socket implements Runnable {

	/*--------------------------------------------------------------------------------------------*/
	/* Current Packet Header Structure   */
	public static final int HEADER_SIZE = 8; /** Fixed TDS packet header size */
	
	/* In wide mode the packet size is 4096 bytes and each character is sent as two bytes;
	   otherwise the packet size is 512 bytes and each character is sent as one byte.
	*/
	private boolean unicode; // Wide packets, two bytes per character
	private JSQLConnection connection;// Owning connection, used for logging, errors and pool notifications
	public static final int PACKET_NONE = 0;
	public static final int PACKET_WIDE = 2;
	
	public static final byte TYPE_TEXT = 1;
	public static final byte TYPE_RESULT = 2;
	public static final byte TYPE_FLAG = 0x10;
	public static final byte TYPE_PARAM = 3;
	public static final byte TYPE_EXEC = 4;
	public static final byte TYPE_CANCEL = 6;

	public static final int MAX_PACKET_SIZE = 4096;

	/**
	 * writeCount counts packets written, sendCount counts messages transmitted and receiveCount
	 * counts messages received.
	 */
	private int writeCount = 0, sendCount = 0, pendingCount = 0, receiveCount = 0; /* Stats */

	/**
	 * Sized to one packet in the constructor and reused for every outgoing packet, header
	 * included.
	 */
	private byte[] buffer;
	private boolean open;
	private OutputStream out;
	private InputStream in;
	/**
	 * Set by receive just before starting the cancel thread and read by run().
	 */
	private int sleepSeconds;
	/**
	 * Set by transmit whenever the packet type is TYPE_CANCEL and checked by receive after the
	 * last packet arrives.
	 */
	private boolean cancelled;
	private static int spinCount=0; // Busy-loop iteration count run before each transmit

	/* TDS token types */
	static final byte TOKEN_RETURN_STATUS = 121;
	static final byte TOKEN_PROC_ID = 124;
	/**
	 * Tokens above 127 are written as negative Java bytes; for example -3 is 0xFD.
	 */
	static final byte TOKEN_RESULT = -127;
	static final byte TOKEN_TAB_NAME = -92;
	static final byte TOKEN_COL_INFO = -91;
	static final byte TOKEN_COMPUTE_NAMES = -89;
	static final byte TOKEN_COMPUTE_RESULT = -88;
	static final byte TOKEN_ORDER_BY = -87;
	static final byte TOKEN_ERROR = -86;
	static final byte TOKEN_INFO = -85;
	static final byte TOKEN_PARAM = -84;
	static final byte TOKEN_LOGIN_ACK = -83;
	static final byte TOKEN_CONTROL = -82;
	static final byte TOKEN_ROW = -47;
	static final byte TOKEN_CAPABILITY = -30;
	static final byte TOKEN_ENV_CHANGE = -29;
	static final byte TOKEN_EED = -27;
	static final byte TOKEN_ROW_FORMAT = -18;
	static final byte TOKEN_DONE = -3;
	static final byte TOKEN_DONE_PROC = -2;
	static final byte TOKEN_DONE_IN_PROC = -1;
	static final byte TOKEN_COL_NAME = -96;
	static final byte TOKEN_COL_FORMAT = -95;

	/*--------------------------------------------------------------------------------------------*/
	/* Db Socket Constructor */
	/* Creates a new instance of DbCommsSocket */
	public DbCommsSocket(JSQLConnection connection, String host, int port, boolean unicode) throws JSQLException, IOException {
		super(host, port);
		this.unicode = unicode;
		this.connection = connection;
		// The packet size is 512 bytes normally and 4096 bytes in wide mode.
		int packetSize = getPacketSize();
		buffer = new byte[packetSize];
		 try{
			 setReceiveBufferSize(packetSize);			 
			 setSendBufferSize(packetSize);
			 setTcpNoDelay(true);
			 setKeepAlive(true);
		 }catch(NoSuchMethodError e){			 
		 }catch(SocketException se){ // could be invalid buffer sizes; the defaults are kept.			 
		 }
		// Socket option failures are ignored above, so the streams are fetched even when the
		// defaults stay in place.
		out = getOutputStream();
		in = getInputStream();

		open = true;
		// Copies the iteration count into a static field, so every instance shares the last value
		// set.
		spinCount = ByteUtils.spinCount;
	}

	public void finalize() {
		close();
	}

	/* Close socket - no exceptions */
	public void close() {
		if (!open)
			return;
		try {
			super.close();
			// open stays true if super.close() throws, so a later call tries again.
			open = false;
		} catch (IOException e) {
		}
	}

	public int getPacketSize() {
		if (unicode)
			return MAX_PACKET_SIZE;
		else
			return 512;
	}
	public int getMaxDataSize() {
		return getPacketSize() - HEADER_SIZE;
	}
    public void transmit(byte type, IOBuffer io, int extraSpace, int sendToServer, boolean isStatus)throws JSQLException {
		// When spinCount is positive, runs spinCount × 10 discarded multiplications before any
		// packet is built.
		if(spinCount>0){
			for(int i=0;i<spinCount;i++){
				Integer I = new Integer(i);
				int count=0;
				for(int j=0;j<10;j++){
					int tmp = I.intValue() * I.intValue();
				}
			}
		}
		int index = 0, bytesToWrite, maxSize, bufIndex=0, charIndex = 0;
		
		boolean completePkt = false;
		cancelled = type == TYPE_CANCEL;
		int bytesRemaining;
		// Text is counted in chars, so wide mode doubles it; for example 3000 chars become 6000
		// bytes.
		if (type == TYPE_TEXT) {
			bytesRemaining = io.charWriteIndex;
			if (unicode)
				bytesRemaining *= 2;
		} else {
			bytesRemaining = io.writeIndex;
		}
		// The indexes are reset before sending, so the caller's buffer is empty afterwards even if
		// a write fails.
		io.writeIndex = 0;
		io.charWriteIndex = 0;
		maxSize = buffer.length - HEADER_SIZE;
		
		// A cancel enters the loop even with no data, which sends one header-only packet, and then
		// breaks after the first write.
		while (bytesRemaining > 0 || type == TYPE_CANCEL) {

			// With 6000 wide bytes and maxSize 4088, the first packet carries 4088 bytes and the
			// second 1912 bytes. Both counts are even, so no char is split.
			if (bytesRemaining > maxSize) {
				bytesToWrite = maxSize;
			} else {
				bytesToWrite = bytesRemaining;
				// The end-of-message flag is set only on the final chunk, and only when
				// sendToServer is 0.
				if (sendToServer == 0)
					completePkt = true; // last packet of the message
			}

			// TDS header
			buffer[0] = (byte) (type & 0xFF); // packet type
			buffer[1] = (byte) ((completePkt ? 1 : 0) & 0xFF); // status: 1 = end of message
			
			int tdsSize = bytesToWrite + HEADER_SIZE;
			// The big-endian total length includes the header; 1912 + 8 = 1920 is written as 0x07,
			// 0x80.
			buffer[2] = (byte) ((tdsSize >> 8) & 0xFF);
			buffer[3] = (byte) ((tdsSize >> 0) & 0xFF);
			buffer[4] = 0;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = 0;

			int dstCount = 0;
			if (type == TYPE_TEXT) {
				char[] buf = io.charBuffer;
				while (dstCount < bytesToWrite) {
					char character = buf[charIndex++];
					// The low byte goes first, and in narrow mode the high byte is dropped.
					buffer[HEADER_SIZE + dstCount++] = (byte) (character & 0xFF);
					if (unicode) {
						buffer[HEADER_SIZE + dstCount++] = (byte) ((character >> 8) & 0xFF);
					}
				}
			} else {
				System.arraycopy(io.bytes, index, buffer, HEADER_SIZE, bytesToWrite);
			}

			try {
				out.write(buffer, 0, tdsSize);
				if (type != TYPE_CANCEL) {
					index += bytesToWrite;
					bytesRemaining -= bytesToWrite;
					writeCount++;
				} else {
					break;
				}
			} catch (Exception e) {
				// The pooled connection hears of the failure before the exception is thrown. Its
				// last argument is the negation of isStatus.
				if (connection != null)notifyError(e);
				throw new JSQLException(connection,null,"DBComms::transmit exception:" + e,!isStatus);
			}
		}
		sendCount++;
	}

	private void notifyError(Exception e) {
		if(connection.pooledConnection != null){
			connection.pooledConnection.notifyEvent(new SQLException(e.getMessage()));
		}
	}

	private void logHeader(byte[]buf, boolean removeHeader) {
		String dump="";
		try {
			for (int i = 0; i < HEADER_SIZE ; i++) {
				dump += "" + i + "=" + buf[i] + "  ";
			}	
		}catch (ArrayIndexOutOfBoundsException e) {
		}finally {
			connection.log("Packet header bytes:[" + dump + "]");
			System.out.println("Packet header bytes:[" + dump + "]");			
		}
	}

	private void log(String s) {
		connection.log(s);
		System.out.println(s);
	}
	
	private void dumpBuffer(String tag, byte[]buf,int len) {
		String dump="";
		log(tag + " InBuffer dump start, size:" + len);
		int linebreak=16,lines=0;
		try {
			for (int i = 0; i < len ; i++) {
				if(i>0 && i%linebreak==0){
					log(dump);
					dump = "";
					lines++;
				}
				dump += "" + i + "=" + buf[i] + "  ";
			}	
		}catch (ArrayIndexOutOfBoundsException e) {
		}
		log(dump);
		log("InBuffer dump end, size:" + len);
	}

	// Cancel Thread
	public void run() {
		try {
			for (int i = 0; i < sleepSeconds; i++) {
				Thread.currentThread().sleep(1000L);
			}
		} catch (InterruptedException ie) {
			return;
		}
		try {
			// Sent from this thread through the shared output stream, and any failure is
			// swallowed.
			this.transmit(TYPE_CANCEL, new IOBuffer(MAX_PACKET_SIZE,false), 0, 0, false);
		} catch (JSQLException e) {
		}
	}

	private void throwReadError(String errorMsg, int pktNum, int bytesRead) throws JSQLException  {
		if (connection != null)notifyError(new IOException(errorMsg));
		// Always throws, so callers never use a negative read count.
		throw new JSQLException(connection, null,"DBComms::error reading input. Context:" + errorMsg + ", negative read result" + 
		", PktNumber:" + pktNum + 
		", ReadThisPacket:" + bytesRead + 
		", PktDataSize:" + this.getPacketSize(), true);
	}

	public void receive(byte kind, IOBuffer recvBuffer, int timeOut, boolean isStatus) throws JSQLException {
		recvBuffer.reset();
		boolean moreFlag = true;
		int pktNum = 0;
		int pktSize = 0, pktDataSize = 0;
		// Growth step; it is multiplied by 4 after each growth and capped at 4 MiB (16K, 64K,
		// 256K, 1M, 4M).
		int newSize = 16*1024;
		Thread cancelThread = null;
		// Packet headers are read into their own array, apart from the buffer a cancel is sent from.
		byte[] buffer = new byte[HEADER_SIZE];

		while (moreFlag) {
			try {
				// A fresh cancel timer is started for every packet, so the timeout limits the wait
				// for each packet header, not the whole reply.
				if (timeOut > 0) {
					cancelThread = new Thread(this);
					cancelThread.setDaemon(true);
					sleepSeconds = timeOut;
					cancelThread.start();
				}
				/* 8 byte header */

				int bytesReadPkt = 0;

				// Read TDS packet header
				while (bytesReadPkt < HEADER_SIZE) {
					int bytesRead = in.read(buffer, bytesReadPkt, HEADER_SIZE-bytesReadPkt);
					if (bytesRead < 0) {
						throwReadError("Read packet header", pktNum,bytesReadPkt);
					}
					bytesReadPkt += bytesRead;
				}	

				// The header has arrived, so the pending cancel is stopped before it fires.
				if (cancelThread != null) {
					cancelThread.interrupt();
					cancelThread = null;
				}
				
				byte b = buffer[0];
				// Only types 1, 2 and 4 are accepted; anything else is logged and rejected.
				if(b != TYPE_EXEC && b != TYPE_RESULT && b != TYPE_TEXT){
					logHeader(buffer, true);
					throw new JSQLException(connection, null,
							"DBComms::receive, Invalid packet header type:" + b + 
							", PktNum:"+pktNum+", nReceived:"+bytesReadPkt, true);				
				}			
				// The length in bytes 2–3 includes the header. For example, 0x02, 0x00 gives 512 −
				// 8 = 504 data bytes, and a length below 8 goes negative.
				pktSize = 	(((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF)) - HEADER_SIZE;
				
				if (pktSize < 0) {
					logHeader(buffer,true);
					throw new JSQLException(connection,null,
						    "DBComms::receive, Negative data packet length:" + pktSize + 
						    ", PktNum:"+pktNum+", nReceived:"+bytesReadPkt+
						    ", PktDataSize:" + pktSize, true);						 
				} 

				moreFlag = buffer[1] != 1; // status 1 marks the last packet
			
				pktDataSize = pktSize;
				// Grows only when this packet would run past the end of the array. If memory runs
				// out, it falls back to expandThroughTempFile with twice the step.
				if (pktDataSize + recvBuffer.bufferEnd > recvBuffer.bytes.length) {
					try {
						recvBuffer.growByteBuffer(newSize);						
					}  catch (OutOfMemoryError oome) {
						try {
							recvBuffer.expandThroughTempFile(newSize*2);
						} catch (SQLException sqle) {
							throw new JSQLException(connection , null, "Out of memory - please use a server side cursor for large result sets:" + sqle +
								", JVM total mem in bytes:" + Runtime.getRuntime().totalMemory(),false);
						}
					}
					newSize *= 4;
					if (newSize > MAX_PACKET_SIZE*1024)
						newSize = MAX_PACKET_SIZE*1024;
				}

				// TDS packet data bytes
				bytesReadPkt = 0;
				while (bytesReadPkt < pktDataSize) {
					// The body is read straight into the receive buffer at bufferEnd. A short read
					// loops until the header's full length is in.
					int bytesRead = in.read(recvBuffer.bytes, recvBuffer.bufferEnd, pktDataSize-bytesReadPkt);
					if (bytesRead < 0) {
						throwReadError("Read packet body", pktNum,bytesReadPkt);
					}
					bytesReadPkt += bytesRead;
					recvBuffer.bufferEnd += bytesRead;
				}
			} catch (IOException e) {
				// An IOException notifies the pool, whether or not a timer is armed.
				if (connection != null)notifyError(e);
				throw new JSQLException(connection, null,
						"DBComms::receive exception:" + e.toString() + ", PktNum:"+pktNum+", TotalReceived:"+recvBuffer.bufferEnd+", PktSize:"+this.getPacketSize(),!isStatus);
			} finally {
				// A timer still armed is stopped whatever ended the read.
				if (cancelThread != null) {
					cancelThread.interrupt();
					cancelThread = null;
				}
			}
			pktNum++;
		} // while more pkts
		
		receiveCount++;
		// The flag is checked only after the full reply, including the server's answer to the
		// cancel, has been read.
		if (cancelled) {
			cancelled = true;
			throw new JSQLException(connection, null, "Query was cancelled or timed out", false);
		}
    }
}
