package com.zallevia.jsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class PacketSocket extends Socket implements Runnable
{
	// packet header layout
	public static final int HEADER_SIZE = 8;
	public static final int PACKET_TYPE_OFFSET = 0;
	public static final int PACKET_LENGTH_OFFSET = 2;
	private int serverVersion; // sql server version to target
	private JSQLConnection connection;
	// packet types
	public static final byte PACKET_SQL_BATCH = 0x01;
	public static final byte PACKET_LOGIN = 0x02;
	public static final byte PACKET_TDS7_LOGIN = 0x10;
	public static final byte PACKET_RPC = (byte)3;
	public static final byte PACKET_REPLY = 0x04;
	public static final byte PACKET_CANCEL = 0x06;
	public static final int BUFFER_SIZE = 4096;
	private int packetCount;
	private int transmitCount;
	private int spareCounter;
	private int receiveCount;
	private byte[] buffer;
	public boolean open;
	public OutputStream out;
	public InputStream input;
	private volatile int cancelDelaySeconds;
	private volatile boolean cancelled;
	private static int bufferSizeHint;
	// proxy socket alternative to this
	public Socket proxySocket;

	// response token types
	static final byte TOKEN_RETURN_STATUS = (byte)0x79;
	static final byte TOKEN_PROC_ID = (byte)0x7c;
	static final byte TOKEN_COLMETADATA = (byte)0x81;
	static final byte TOKEN_TABNAME = (byte)0xa4;
	static final byte TOKEN_COLINFO = (byte)0xa5;
	static final byte TOKEN_COMPUTE_NAMES = (byte)0xa7;
	static final byte TOKEN_COMPUTE_RESULT = (byte)0xa8;
	static final byte TOKEN_ORDER = (byte)0xa9;
	static final byte TOKEN_ERROR = (byte)0xaa;
	static final byte TOKEN_INFO = (byte)0xab;
	static final byte TOKEN_RETURN_VALUE = (byte)0xac;
	static final byte TOKEN_LOGINACK = (byte)0xad;
	static final byte TOKEN_CONTROL = (byte)0xae;
	static final byte TOKEN_ROW = (byte)0xd1;
	static final byte TOKEN_CAPABILITY = (byte)0xe2;
	static final byte TOKEN_ENVCHANGE = (byte)0xe3;
	static final byte TOKEN_EED = (byte)0xe5;
	static final byte TOKEN_RESULT = (byte)0xee;
	static final byte TOKEN_DONE = (byte)0xfd;
	static final byte TOKEN_DONEPROC = (byte)0xfe;
	static final byte TOKEN_DONEINPROC = (byte)0xff;
	static final byte TOKEN_COLNAME = (byte)0xa0;
	static final byte TOKEN_COLFMT = (byte)0xa1;

	public PacketSocket(
			JSQLConnection aConnection,
			String aServer,
			int aPort,
			int aVersion)
		throws JSQLException, IOException
	{
		super(aServer, aPort);
		initialize(aConnection, aVersion);

		// tune the socket; older virtual machines lack some of these methods
		try {
			int size = getPacketSize();
			setReceiveBufferSize(size);
			setSendBufferSize(size);
			setTcpNoDelay(true);
			setKeepAlive(true);
		} catch (NoSuchMethodError e1) {
		} catch (SocketException e) {} // leave socket buffers alone

		// open streams after buffer setting
		out = getOutputStream();
		input = getInputStream();
	}

	public PacketSocket(
			JSQLConnection aConnection,
			int aVersion)
	{
		initialize(aConnection, aVersion);
	}

	private void initialize(JSQLConnection aConnection, int aVersion)
	{
		serverVersion = aVersion;
		int actualPacketSize = getPacketSize();
		connection = aConnection;
		buffer = new byte[actualPacketSize];
		open = true;
		bufferSizeHint = JSQLEnvironment.nativeBufferSize;
	}

	@Override
	public void finalize()
	{
		close();
	}

	@Override
	public void close()
	{
		if (!open)
			return;
		try {
			if (proxySocket == null){
				super.close();
			} else {
				proxySocket.close();
			}
			open = false;
		} catch (IOException e) {}
	}

	public int getPacketSize() {
		if (serverVersion >= 112)
			return 4096;
		else
			return 512;
	}

	public int getMaxDataSize()
	{
		return(getPacketSize() - HEADER_SIZE);
	}

	public void transmit
		(byte aType, JSQLBaseStatement aQuery, int aStartA,
			int fromRowPosition_, boolean aNoError)
		throws JSQLException
	{
		// delay loop, its length is taken from the environment
		if (bufferSizeHint > 0)
			for (int b = 0; b < bufferSizeHint; b++) {
				Integer i = new Integer(b);
				for (int x = 0; x < 10; x++) {
					int y = i.intValue() * i.intValue();
				}
			}
		int byteOffset = 0;

		// if attempting to cancel last query, drain input to get rid of
		// any late results from previous query
		if (cancelled) {
			drainInput();
		}
		cancelled = (aType == PACKET_CANCEL);

		int charIndex = 0;
		int totalToTransmit = 0;
		if (aType == PACKET_SQL_BATCH) {
			totalToTransmit = aQuery.charCount;
			if (serverVersion >= 112)
				totalToTransmit *= 2;
		}
		else {
			totalToTransmit = aQuery.byteCount;
		}

		if (totalToTransmit == 0 && !cancelled) {
			JSQLException.raise(
				connection,
				(JSQLBaseStatement) null,
				"No data to transmit",
				(String) null,
				false);
		}

		aQuery.byteCount = 0;
		aQuery.charCount = 0;

		// a cancel may be sent from the timer thread, so it uses its own buffer
		byte[] buffer = (aType == PACKET_CANCEL) ? new byte[this.buffer.length] : this.buffer;
		// room for data in one packet
		int nbytes = buffer.length - HEADER_SIZE;
		int aEnd = 0;
		try {
			while (totalToTransmit > 0 || cancelled) {
				int thisTransmit = 0;
				int i = 0;
				if (totalToTransmit > nbytes) {
					thisTransmit = nbytes;
				} else {
					thisTransmit = totalToTransmit;
					if (fromRowPosition_ == 0) {
						aEnd = 1;
					}
				}

				// put packet type and end of message indicator into header
				buffer[0] = (byte)(aType & 0x00000000000000ff);
				buffer[1] = (byte)(aEnd & 0x00000000000000ff);

				// put total packet size in packet header
				int packetSize = thisTransmit + HEADER_SIZE;
				buffer[2] = (byte)(packetSize >> 8 & 0x00000000000000ff);
				buffer[3] = (byte)(packetSize >> 0 & 0x00000000000000ff);

				// clear remaining header bytes (up to the data section) in buffer
				byte clearbyte = (byte)0;
				buffer[4] = clearbyte;
				buffer[5] = clearbyte;
				buffer[6] = clearbyte;
				buffer[7] = clearbyte;

				// put data into packet, handling arrays of byte or char
				if (aType == PACKET_SQL_BATCH) {
					// char data, low byte first; high byte only for newer servers
					for (i = 0; i < thisTransmit;) {
						char ch = aQuery.chars[charIndex++];
						buffer[HEADER_SIZE +i++] =
							(byte)(ch &
								(char)0x00000000000000ff);
						if (serverVersion >= 112) {
							buffer[HEADER_SIZE +i++] =
								(byte)((ch >> 8) &
									(char)0x00000000000000ff);
						}
					}
				} else {
					// byte data is copied as is
					System.arraycopy(
						aQuery.bytes,
						byteOffset,
						buffer,
						HEADER_SIZE,
						thisTransmit);
				}
				// send packet to server
				out.write(buffer, 0, packetSize);

				// a cancel request is sent as a single packet
				if (cancelled) {
					break;
				}
				byteOffset += thisTransmit;
				totalToTransmit -= thisTransmit;
				packetCount++;
			}
			out.flush();
		}
		catch (IOException err)
		{
			if (connection != null) {
				connection.notifyPooledConnection(err);
			}
			String context="";
			if (connection != null) {
				String dmsg = "(" + connection.connectionId +
					") " + connection.describeState();
				context += dmsg;
			}
			JSQLException.raise(
				connection,
				null,
				"DBComms.transmit exception:[" + err +"] context:[" + context + "]",
				"08006", !aNoError);
		}
		transmitCount++;
	}

	private void logHeaderBytes(byte[] aData, boolean addConsole)
	{
		String msg = "";
		try {
			for (int i = 0; i < 8; i++) {
				msg = msg + "" + i + "=" + aData[i] + "  ";
			}
		} catch (ArrayIndexOutOfBoundsException e1) {
			return;
		} finally {
			connection.log("Packet header bytes:[" + msg + "]");
			System.out.println("Packet header bytes:[" + msg + "]");
		}
	}

	private void log(String aMsg)
	{
		connection.log(aMsg);
		System.out.println(aMsg);
	}

	private void dumpInBuffer(String aSrc, byte[] aData, int anInSize)
	{
		String msg = "";
		log(aSrc + " InBuffer dump start, size:" + anInSize);
		int linesPer = 16;
		int cntr = 0;
		try {
			for (int i = 0; i < anInSize; i++) {
				if (i > 0 && (i % linesPer == 0) ) {
					log(msg);
					msg = "";
					cntr++;
				}
				msg = msg + "" + i + "=" + aData[i] + "  ";
			}
		} catch (ArrayIndexOutOfBoundsException exi) {}
		log(msg);
		log("InBuffer dump end, size:" + anInSize);
	}

	public void run()
	{
		try {
			for (int x = 0; x < cancelDelaySeconds; x++) {
				// loop for seconds and check if we are interrupted
				if (Thread.currentThread().isInterrupted()) {
					// just exit and finish
					return;
				}
				else {
					Thread.currentThread().sleep(1000);
				}
			}
		}
		catch (java.lang.InterruptedException ie)
		{
			return;
		}

		// query timed-out, request cancel from server
		try {
			transmit(
				PACKET_CANCEL,
				new JSQLBaseStatement(BUFFER_SIZE, false),
				0,
				0,
				false);
		}
		catch (JSQLException abort)
		{ }
	} // run


	// negative read from socket, report it and drop the connection
	private void reportReadError(String aContext, int nPkts, int nReceived)
		throws JSQLException
	{
		if (connection != null) {
			connection.notifyPooledConnection(new IOException(aContext));
		}
		String s = "DBComms.error reading input. Context:" + aContext +
			", negative read result" + ", PktNumber:" + nPkts +
			", ReadThisPacket:" + nReceived + ", PktDataSize:" +
			getPacketSize();

		// throw exception which forces a close the socket
		JSQLException.raise(connection, null, s, "08006", true);
	}

	public void receive(
			byte aPacketType,
			JSQLBaseStatement aQuery,
			int aCancelDelaySeconds,
			boolean aNoError) throws JSQLException
	{
		aQuery.reset();

		boolean anyRemaining = true;
		int nPkts = 0;

		byte fr;

		// growth step of the receive area, raised for large results
		int extendSize = 16384;
		Thread wakeUp = null;
		File tempSpool = null;
		BufferedOutputStream tempOut = null;
		BufferedInputStream tempIn = null;
		try {
		// incoming packets, main receive loop
		while (anyRemaining)
		{
			try {
				int nReceived = 0;
				// start query timeout thread
				if (aCancelDelaySeconds > 0) {
					wakeUp = new Thread(this);
					wakeUp.setDaemon(true);
					cancelDelaySeconds = aCancelDelaySeconds;
					wakeUp.start();
				}
	
				// receive packet header, read must return all bytes
				while (nReceived < HEADER_SIZE)
				{
					int readThisPacket =
						input.read(
							buffer,
							nReceived,
							HEADER_SIZE - nReceived);
	
					if (readThisPacket < 0)
					{
						reportReadError("Read packet header, Unexpected end of stream, readBytes:"
							+ readThisPacket, nPkts, nReceived);
						continue;
					}
					nReceived += readThisPacket;
				}
	
				// check and shutdown our query timeout thread
				if (wakeUp != null)
				{
					wakeUp.interrupt();
					wakeUp = null;
				}
	
				// extract packet type
				fr = buffer[PACKET_TYPE_OFFSET];
	
				// only reply, login and batch packet types are accepted
				if (fr != 0x04 && fr != 0x02 && fr != 0x01)
				{
					logHeaderBytes(buffer, true);
					JSQLException.raise(connection, null,
						"DBComms.receive, Invalid packet header type:" +
						fr +
						", PktNum:" +
						nPkts +
						", nReceived:" +
						nReceived,
						"08006", true);
				}
	
				int dataSize = (
					buffer[PACKET_LENGTH_OFFSET + 1] & 0x00ff |
					(buffer[PACKET_LENGTH_OFFSET] & 0x00ff) << 8) -
					HEADER_SIZE;
	
				if (dataSize < 0)
				{
					logHeaderBytes(buffer, true);
					JSQLException.raise(connection, null,
						"DBComms.receive, Negative data packet length:" +
						dataSize + ", PktNum:" + nPkts + ", nReceived:" +
						nReceived + ", PktDataSize:" + dataSize,
						"08006", true);
				}
	
				// header byte 1 marks the last packet of the response
				anyRemaining = (buffer[1] != 1);
	
				// enough room in buffer to read data - if not extend
				int lastRead = aQuery.dataLength + dataSize;
				if (
						(tempSpool == null) &&
						(lastRead > aQuery.bytes.length))
				{
					try {
						if (lastRead > (aQuery.bytes.length + extendSize)) {
							extendSize = lastRead - aQuery.bytes.length;
						}
						// try and extend incoming data area if enough room in VM
						aQuery.grow(extendSize);
						// also increase extend size for larger multi-packet results, up to a limit
						extendSize *= 4;
						if (extendSize > 4*1048576)
							extendSize = 4*1048576;
	
					} catch (OutOfMemoryError err) {
						if (tempSpool == null) {
							// spool to disk (incoming) on running out of memory
							tempSpool = File.createTempFile("JSQL", null);
							tempOut = new BufferedOutputStream(new FileOutputStream(tempSpool));
							tempOut.write(aQuery.bytes, 0, aQuery.dataLength);
							aQuery.bytes = null;
						}
					}
				}
	
				// read data section, check for end of stream
				int bodyReceived = 0;
				while (bodyReceived < dataSize)
				{
					int readThisPacket;
					if (tempSpool == null) {
						// read packet direct into data area of buffer
						readThisPacket =
							input.read(
								aQuery.bytes,
								aQuery.dataLength,
								(dataSize -
								bodyReceived));
					} else {
						// read packet and spool to disk
						readThisPacket =
							input.read(
								buffer,
								0,
								(dataSize -
								bodyReceived));
						if (readThisPacket > 0) tempOut.write(buffer, 0, readThisPacket);
					}
					if (readThisPacket < 0)
					{
						reportReadError(
							"Read packet body",
							nPkts,
							bodyReceived);
					}
					bodyReceived += readThisPacket;
					aQuery.dataLength += readThisPacket;
				}
	
			}
				catch (IOException s)
			{
				if (wakeUp != null)
				{
					// error due to timeout
					wakeUp = null;
					JSQLException.raise(
						connection,
						(JSQLBaseStatement) null,
						"Query timed out",
						(String) null,
						false);
				}
				if (connection != null)
					connection.notifyPooledConnection(s);
				String context="";
				if (connection != null) {
					String dmsg = "(" + connection.connectionId +
							") " +	connection.describeState();
					context += dmsg;
				}
				JSQLException.raise(connection, null, "DBComms.receive exception:[" +
						s.toString() + "]" + ", Context:[" + context + "]" +
						", PktNum:" + nPkts +
						", TotalReceived:" +
						aQuery.dataLength + ", PktSize:" +
						getPacketSize(),
					"08006", !aNoError);
			}
			nPkts++;
		}
		receiveCount++;

		// finalize and load back into memory if spool file
		if (tempSpool != null) {
			aQuery.bytes = null;
			try {
				tempOut.flush();
				tempOut.close();
				if (! cancelled) {
					tempIn = new BufferedInputStream(new FileInputStream(tempSpool));
					try { aQuery.bytes = new byte[aQuery.dataLength]; }
					catch (OutOfMemoryError o)
					{
						JSQLException.raise(connection, (JSQLBaseStatement) null, "Out of memory - please use a server side cursor for large result sets:" +
								o + ", Result set size:" + aQuery.dataLength + ", JVM total memory size:" + Runtime.getRuntime().totalMemory(), (String) null, false);
					}
					// read back into memory
					int nRead = tempIn.read(aQuery.bytes);
					tempIn.close();
	
					if (nRead != aQuery.dataLength) {
						JSQLException.raise(connection, null, "Receive file buffer read mismatch: expected:" + aQuery.dataLength + " got:" + nRead, "08006", true);
					}
				}
				tempSpool.delete();
			} catch (IOException x) {
				JSQLException.raise(connection, null, x.getMessage(), "08006", true);
			}
		}
		} finally {
			if (tempIn != null) try { tempIn.close(); } catch (IOException e) {}
			if (tempOut != null) try { tempOut.close(); } catch (IOException e) {}
			if (tempSpool != null) tempSpool.delete();
		}

		// query was cancelled or timed out - drain remaining input data
		if (cancelled) {
			drainInput();
			JSQLException.raise(connection, (JSQLBaseStatement) null, "Query was cancelled or timed out", (String) null, false);
		}
	} // receive 

	public void drainInput()
	{
		// read until the stream stays empty for one second
		try {
			do {
				if (input.available() == 0) {
					try { Thread.currentThread().sleep(1000); }
						catch (java.lang.InterruptedException ie) {}
					if (input.available() == 0) {
						return;
					}
				}
			} while (input.read() >= 0);
		} catch (java.io.IOException e) {}
	}
}
