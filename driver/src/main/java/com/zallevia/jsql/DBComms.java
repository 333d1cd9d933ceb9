/*
 * Holds one socket connection to a database server and moves packets with the TDS framing over it.
 * The constructor races a connect to every resolved address, and it can run an instance-settings
 * exchange over the plain socket to choose an encryption level before swapping in the final
 * streams. transmit splits an IOBuffer into packets with an 8-byte header and adds a block of
 * extra headers to the first packet of each query or RPC message. receive puts reply packets back
 * together in the buffer and spills to a temp file when memory runs out. A receive timeout
 * schedules this object, whose run sends a cancel; lastSendWasACancel then makes receive and the
 * next transmit drain the stream.
 */
package com.zallevia.jsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Runnable only so receive can schedule this instance as its timeout action on the
 * shared scheduler.
 */
public final class DBComms implements Runnable {
	/**
	 * Values above 0x7F need a byte cast because Java bytes are signed, so for example 0x81 is
	 * stored as -127.
	 */
	public static final byte TDS_RET_STAT = 0x79;
	public static final byte TDS_PROCID = 0x7C;
	public static final byte TDS_COL_METADATA = (byte) 0x81;
	public static final byte TDS_ALTMETADATA = (byte) 0x88;
	public static final byte TDS_TABNAME = (byte) 0xA4;
	public static final byte TDS_COL_INFO = (byte) 0xA5;
	public static final byte TDS_UNKNOWN_0xA7 = (byte) 0xA7;
	public static final byte TDS_UNKNOWN_0xA8 = (byte) 0xA8;
	public static final byte TDS_ORDER = (byte) 0xA9;
	public static final byte TDS_ERR = (byte) 0xAA;
	public static final byte TDS_MSG = (byte) 0xAB;
	public static final byte TDS_RETURN_VALUE = (byte) 0xAC;
	public static final byte TDS_LOGIN_ACK = (byte) 0xAD;
	public static final byte TDS_CONTROL = (byte) 0xAE;
	public static final byte TDS_ROW = (byte) 0xD1;
	public static final byte TDS_NBCROW = (byte) 0xD2;
	public static final byte TDS_UNKNOWN_0xE2 = (byte) 0xE2;
	public static final byte TDS_ENV_CHG = (byte) 0xE3;
	public static final byte TDS_MSG50 = (byte) 0xE5;
	public static final byte TDS_RESULT = (byte) 0xEE;
	public static final byte TDS_DONE = (byte) 0xFD;
	public static final byte TDS_DONEPROC = (byte) 0xFE;
	public static final byte TDS_DONEINPROC = (byte) 0xFF;
	public static final byte TDS_NTLM_CHALLENGE = (byte) 0xED;

	public static final byte TDS_ENV_TOKEN_DB = 0x01;
	public static final byte TDS_ENV_TOKEN_LANG = 0x02;
	public static final byte TDS_ENV_TOKEN_CHAR_SET = 0x03;
	public static final byte TDS_ENV_TOKEN_PACK_SIZE = 0x04;
	public static final byte TDS_ENV_TOKEN_UNIC = 0x05;
	public static final byte TDS_ENV_TOKEN_UNIC_FLAGS = 0x06;
	public static final byte TDS_ENV_TOKEN_SQL_COLLATION = 0x07;
	public static final byte TDS_ENV_TOKEN_BEGIN = 0x08;
	public static final byte TDS_ENV_TOKEN_COMMIT = 0x09;
	public static final byte TDS_ENV_TOKEN_RALLBACK = 0x0A;
	public static final byte TDS_ENV_TOKEN_ENLIST = 0x0B;
	public static final byte TDS_ENV_TOKEN_DEFECT = 0x0C;
	public static final byte TDS_ENV_TOKEN_LOG = 0x0D;
	public static final byte TDS_ENV_TOKEN_PROMOTE = 0x0F;
	public static final byte TDS_ENV_TOKEN_TRANS_MANAGER_ADDRESS = 0x10;
	public static final byte TDS_ENV_TOKEN_ENDED = 0x11;
	public static final byte TDS_ENV_TOKEN_RESET = 0x12;
	public static final byte TDS_ENV_TOKEN_INST = 0x13;
	public static final byte TDS_ENV_TOKEN_ROUTING = 0x14;

	// Query packet
	public static final byte PKT_QUERY = 0x01;
	// Login packet
	public static final byte PKT_LOGON65 = 0x02;
	public static final byte PKT_LOGON70 = 0x10;
	public static final byte PKT_INSTANCE_INFO = 0x12;

	// RPC packet
	public static final byte PKT_RPC = 0x03;
	// NTLM response and reply packets
	public static final byte PKT_NTLM_RESPONSE = 0x11;
	/**
	 * PKT_REPLY, PKT_LOGON65 and PKT_QUERY are the only header types receive accepts; any other
	 * type is reported with SQL state 08006.
	 */
	public static final byte PKT_REPLY = 0x04;
	// query cancel packet
	public static final byte PKT_CANCEL_REQ = 0x06;
	// Bulk load data packet.
	public static final byte PKT_BULK_LOAD_BCP = 0x07;

	public static final long PLP_NULL = -1;
	public static final long UNKNOWN_PLP_LEN = -2;
	public static final int PLP_TERMINATOR = 0x00000000;

	public static final byte TDS_V6_COL_NAME = (byte) 0xA0;
	public static final byte TDS_V6_COL_INFO = (byte) 0xA1;

	// TRANSACTION FIELDS //
	public long transactionDescriptor = 0;
	/**
	 * When true, the next query or RPC packet starts a new message and so carries the extra
	 * headers; transmit clears it after a LAST_PKT_FALSE send and sets it again after a completing
	 * send or a write failure.
	 */
	public boolean isFirstInterim = true;

	// Set Transaction descriptor constants
	static final int LAST_PKT_CALCULATE = 0; // TDS STATUS 1, 0 set by DBComms
	static final int LAST_PKT_FALSE = 2; /* PKT_QUERY, PKT_RPC: TDS STATUS 0 */

	/**
	 * Header layout as transmit writes it: type, status, a 2-byte big-endian total length that
	 * includes these 8 bytes, then four zero bytes.
	 */
	static final int PKT_HEADER_SIZE = 8;
	/**
	 * Derived from setAllHeaders: a 4-byte total length plus an 18-byte descriptor header (4
	 * length, 2 type, 8 descriptor, 4 count) gives 22.
	 */
	static final int PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72 = 22;
	/**
	 * Derived from setAllHeaders: 4 length + 2 type + 16 activity-id bytes + 4 sequence bytes
	 * gives 26.
	 */
	static final int PKT_TRACE_ACTIVITY_HEADER_SIZE_74 = 26;

	static final int DONE_PKT_LEN = 8;
	static final int DONE_PKT_LEN_72 = 12;

	/**
	 * A single thread is shared by every instance, so timeout actions from concurrent receives run
	 * one after another.
	 */
	private static final ScheduledExecutorService timeoutRunner = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Each thread gets the 32 hex digits of a random UUID, dashes removed, parsed by Util.parseHex
	 * into the activity-id bytes that setAllHeaders copies out.
	 */
	private static ThreadLocal<byte[]> traceActivityId = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return Util.parseHex("0x" + UUID.randomUUID().toString().replaceAll("-", ""));
		}
	};

	/**
	 * Per-thread counter that setAllHeaders increments before use, so the first sequence number
	 * written on a thread is 1.
	 */
	private static ThreadLocal<AtomicInteger> traceActivitySequenceNumber = new ThreadLocal<AtomicInteger>() {
		@Override
		protected AtomicInteger initialValue() {
			return new AtomicInteger(0);
		}
	};

	/**
	 * Both streams are reassigned at the end of construction, after any SSL upgrade, so code must
	 * not keep the first socket streams.
	 */
	public OutputStream streamOut;
	public InputStream streamIn;
	private JSQLConnection con;
	/**
	 * Packet-sized scratch array: it holds headers during receive, stages body bytes once receive
	 * spills to a file, and builds each non-cancel packet in transmit.
	 */
	private byte[] streamBuffer;
	/**
	 * run sets this on the scheduler thread and receive reads it after an IOException to tell a
	 * timeout from other failures, so it is volatile for visibility across threads.
	 */
	private volatile boolean responseTimeoutActivated;
	/**
	 * Set by every transmit; while true, receive ends in a cancellation error and the next
	 * transmit first drains the stream.
	 */
	private volatile boolean lastSendWasACancel;
	/**
	 * Owner recorded by aquireExclusiveUse; each transmit releases it.
	 */
	private IOBuffer exclusiveUser;
	private Socket databaseSocket;
	private boolean socketOpen;
	/**
	 * When set, close shuts this socket instead of databaseSocket.
	 */
	private Socket authenticationThreadSocket;

	/**
	 * Builds the connection in a fixed order: connect, take the plain streams, optionally query
	 * instance settings and upgrade to SSL, then take the final streams. Any exception closes the
	 * socket.
	 */
	public DBComms(final JSQLConnection connection, final String serverHost, final int serverPort, final String ssl,
			final boolean sslTrusted, final int loginTimeout) throws JSQLException, IOException {
		databaseSocket = connectToHost(serverHost, serverPort, loginTimeout);
		// Stays false until every step succeeds, so the finally block closes the socket on any
		// thrown exception.
		boolean established = false;
		try {
			streamOut = databaseSocket.getOutputStream();
			streamIn = databaseSocket.getInputStream();

			con = connection;

			// Sized to the packet size because transmit never builds a packet longer than
			// getPacketSize bytes.
			streamBuffer = new byte[con.getPacketSize()];
			socketOpen = true;
			// Disabling Nagle's algorithm keeps small packets, such as a single cancel, from being
			// held back by the TCP stack.
			databaseSocket.setTcpNoDelay(true);
			databaseSocket.setKeepAlive(true);

			// 0 means no encryption, 1 means the login packet only through TdsAutoOutputStream,
			// and 2 means the whole session over SSL.
			byte encryptFully = 0;
			if (ssl != null && !ssl.isEmpty()) {
				// Runs a full transmit and receive over the plain socket, which is why the streams
				// and streamBuffer must already be set above.
				int sslMode = getInstanceSettings(connection, ssl);
				// For "mandatory", modes 0 and 2 raise an error; otherwise the session is fully
				// encrypted.
				if (ssl.equals("mandatory")) {
					if (sslMode == 0 || sslMode == 2) {
						JSQLException.makeFromDriverError(con, null,
								"The connection requests SSL but the database instance does not support it", null, false);
					}
					encryptFully = 2; // we're good
				} else if (sslMode == 1 || sslMode == 3) {
					encryptFully = 2;
				} else if (sslMode == 0) {
					encryptFully = 1; // login packet only
				} else {
					encryptFully = 0;
				}

				// The upgrade replaces databaseSocket, so later close and timeout calls act on the
				// SSL socket.
				if (encryptFully == 2 || encryptFully == 1) {
					// Establish a TLS/SSL socket overlay over the existing socket
					databaseSocket = TdsSSLSocket.upgradeSocketToSSL(databaseSocket, serverHost, serverPort, sslTrusted,
							con.getPacketSize());
				}
			}

			// For an automatic login we need to encrypt the tds login packet but
			// then
			// set the streams back to plain text.
			streamOut = encryptFully == 1
					? new TdsAutoOutputStream(this, databaseSocket.getOutputStream(), streamOut, streamIn)
					: databaseSocket.getOutputStream();
			// Always taken from the current socket, which is the SSL one whenever an upgrade
			// happened.
			streamIn = databaseSocket.getInputStream();
			established = true;
		} finally {
			// Closes whatever databaseSocket holds at failure time, which may already be the
			// upgraded socket.
			if (!established) {
				try {
					databaseSocket.close();
				} catch (IOException e) {
					// ignore, the original failure is reported
				}
			}
		}
	}

	/**
	 * Resolves every address for the host and connects to all of them in parallel, returning the
	 * first socket that succeeds and closing the rest. A loginTimeout of 0 gives connect no limit
	 * and makes invokeAny wait Integer.MAX_VALUE seconds.
	 */
	private static Socket connectToHost(final String serverHost, final int serverPort, final int loginTimeout)
			throws IOException {
		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = Executors.defaultThreadFactory().newThread(runnable);
				// Daemon threads let the JVM exit even while a connect attempt is still blocked.
				thread.setDaemon(true); // we don't want these to prevent an
										// application ending
				return thread;
			}
		};

		InetAddress[] addresses = InetAddress.getAllByName(serverHost);
		// One thread per address, so every attempt starts at once instead of waiting in a queue.
		ExecutorService executor = Executors.newFixedThreadPool(addresses.length, threadFactory);
		List<Callable<Socket>> tasks = new ArrayList<Callable<Socket>>();
		// Synchronized because pool threads add to it while the finally block iterates; the
		// iteration holds the list lock as Collections.synchronizedList requires.
		final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
		for (final InetAddress address : addresses) {
			tasks.add(new Callable<Socket>() {
				@Override
				public Socket call() throws Exception {
					Socket socket = new Socket();
					// Recorded before connect so the finally block can close attempts that are
					// still blocked in connect.
					sockets.add(socket);
					socket.connect(new InetSocketAddress(address, serverPort), loginTimeout * 1000);
					return socket;
				}
			});
		}

		Socket result = null;
		try {
			// invokeAny returns the first task that completes normally; a timeout, or every
			// attempt failing, is rethrown as a ConnectException carrying only the message.
			result = executor.invokeAny(tasks, (loginTimeout == 0 ? Integer.MAX_VALUE : loginTimeout), TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new ConnectException(e.getMessage());
		} finally {
			// shutdownNow interrupts the tasks still running; the loop below then closes every
			// socket except the winning one.
			executor.shutdownNow();
			synchronized (sockets) {
				for (Socket socket : sockets) {
					if (socket != null && socket != result) {
						socket.close();
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void finalize() {
		close();
	}

	@Override
	public void run() {
		try {
			// Set before sending, so that the IOException path in receive reports "Query timed
			// out".
			responseTimeoutActivated = true;

			IOBuffer cancelBuffer = new IOBuffer(con.getPacketSize(), false);

			// Sends an empty cancel packet; transmit accepts zero data only because this send
			// counts as a cancel. Failures are swallowed, since the waiting receive reports the
			// outcome.
			transmit(PKT_CANCEL_REQ, cancelBuffer, 0, LAST_PKT_CALCULATE, false);
		} catch (final JSQLException ex1) {
			// well nothing to do really if this fails
			// nor if this succeeds!
		}
	}

	public int getDatabaseSocketTimeout() throws JSQLException {
		try {
			// The value is SO_TIMEOUT in milliseconds on the current socket, where 0 means reads
			// block with no limit.
			return databaseSocket.getSoTimeout();
		} catch (SocketException e) {
			JSQLException.makeFromDriverError(con, null, e.getMessage(), null, true);
			return 0;
		}
	}

	public void setDatabaseSocketTimeout(int milliseconds) throws JSQLException {
		try {
			databaseSocket.setSoTimeout(milliseconds);
		} catch (SocketException e) {
			JSQLException.makeFromDriverError(con, null, e.getMessage(), null, true);
		}
	}

	/**
	 * Closing again does nothing while socketOpen is false; if close throws, socketOpen stays
	 * true, so a later call tries again.
	 */
	public void close() {
		if (!socketOpen) {
			return;
		}
		try {
			if (authenticationThreadSocket == null) {
				databaseSocket.close();
			} else {
				authenticationThreadSocket.close();
			}
			socketOpen = false;
		} catch (IOException e) {
			// May already be closed, ignore
		}
	}

	public int packetSize() {
		return con.getPacketSize();
	}

	/**
	 * Synchronized so concurrent callers see one owner. The same user may acquire again, and a
	 * different user is rejected until transmit clears the owner.
	 */
	public synchronized void aquireExclusiveUse(final IOBuffer user) throws JSQLException {
		if (exclusiveUser != null && exclusiveUser != user) {
			JSQLException.makeFromDriverError(con, null, "This operation requires a single user of this connection",
					null, false);
		}
		exclusiveUser = user;
	}

	/**
	 * Reads packets until one has status 1, appending each body to buf at nRecvSize. If timeout is
	 * above 0, the cancel in run is scheduled for that many seconds. On success the whole reply
	 * sits in buf.binDataBuffer with nRecvSize as its length.
	 */
	public void receive(final byte receivePacketType, IOBuffer buf, final int timeout, final boolean hideIOExceptions) throws JSQLException {
		// Reset first, because nRecvSize is then used as the append offset for every packet.
		buf.resetInBuffer();

		int nPacketNo = 0;
		// Growth steps are 16K, 64K, 256K, 1M, then capped at 4M. For example, with a 4096-byte
		// array, 4000 bytes held and a 4088-byte body, 8088 is needed; the shortfall of 3992 is
		// under 16384, so the array grows by 16384 and the next step becomes 65536.
		int bufferExtendIncrement = 16384;
		int BUFFER_EXTEND_MAXIMUM = 4 * 1024 * 1024;

		ScheduledFuture timeoutThread = (timeout > 0)
				? timeoutRunner.schedule(this, timeout, TimeUnit.SECONDS)
				: null;
		File fileBuffer = null;
		BufferedOutputStream fileBufferStream = null;

		// Cleared before reading, so only a timer that fires during this call counts as a timeout.
		responseTimeoutActivated = false;
		boolean endOfMessage = false;

		while (!endOfMessage) {
			try {
				// Read packet header into header buffer.
				int totalReceived = 0;
				// A read may return fewer bytes than asked for, so the loop runs until all 8
				// header bytes are in.
				while (totalReceived < PKT_HEADER_SIZE) {
					final int nThisRead = streamIn.read(streamBuffer, totalReceived, PKT_HEADER_SIZE - totalReceived);
					if (nThisRead < 0) {
						dumpInPacketHeader(streamBuffer);
						readError("Read packet header, Unexpected end of stream, readBytes:" + nThisRead, nPacketNo,
								totalReceived);

						continue;
					}

					totalReceived += nThisRead;
				}

				final byte packetType = streamBuffer[0];
				if (packetType != PKT_REPLY && packetType != PKT_LOGON65 && packetType != PKT_QUERY) {
					dumpInPacketHeader(streamBuffer);
					JSQLException.makeFromDriverError(con, null,
							"DBComms.receive, Invalid packet header type:" + packetType + ", PktNum:" + nPacketNo
									+ ", nReceived:" + totalReceived,
							"08006", true);
				}

				// Only a status byte equal to exactly 1 ends the message; any other value,
				// including combined flag bits, is taken as more to follow.
				endOfMessage = (streamBuffer[1] == 1);
				// Bytes 2 and 3 hold a big-endian length that includes the header; for example
				// 0x10 0x00 is 4096, which leaves 4088 data bytes.
				final int packetDataSize = (streamBuffer[3] & 0xFF | (streamBuffer[2] & 0xFF) << 8)
						- PKT_HEADER_SIZE;
				if (packetDataSize < 0) {
					dumpInPacketHeader(streamBuffer);
					JSQLException.makeFromDriverError(con, null,
							"DBComms.receive, Negative data packet length:" + packetDataSize + ", PktNum:" + nPacketNo
									+ ", nReceived:" + totalReceived + ", PktDataSize:" + packetDataSize,
							"08006", true);
				}

				final int requiredNewLength = buf.nRecvSize + packetDataSize;
				// Growth happens only while data is still in memory; once spilled to a file, the
				// array is gone.
				if (fileBuffer == null && requiredNewLength > buf.binDataBuffer.length) {
					try {
						if (requiredNewLength > buf.binDataBuffer.length + bufferExtendIncrement) {
							bufferExtendIncrement = requiredNewLength - buf.binDataBuffer.length;
						}
						buf.extendByteBuffer(bufferExtendIncrement);
						bufferExtendIncrement *= 4;
						if (bufferExtendIncrement > BUFFER_EXTEND_MAXIMUM) {
							bufferExtendIncrement = BUFFER_EXTEND_MAXIMUM;
						}
					} catch (OutOfMemoryError e) {
						fileBuffer = File.createTempFile("JSQL", null);
						fileBufferStream = new BufferedOutputStream(new FileOutputStream(fileBuffer));
						fileBufferStream.write(buf.binDataBuffer, 0, buf.nRecvSize);
						buf.binDataBuffer = null;
					}
				}

				totalReceived = 0;
				while (totalReceived < packetDataSize) {
					int nThisRead;
					if (fileBuffer == null) {
						nThisRead = streamIn.read(buf.binDataBuffer, buf.nRecvSize, packetDataSize - totalReceived);
					} else {
						nThisRead = streamIn.read(streamBuffer, 0, packetDataSize - totalReceived);
						if (nThisRead > 0) {
							fileBufferStream.write(streamBuffer, 0, nThisRead);
						}
					}
					if (nThisRead < 0) {
						readError("Failed to read packet body", nPacketNo, totalReceived);
					}

					// nRecvSize counts every byte, whether held in the array or in the file, so it
					// gives the total used later to rebuild the array.
					totalReceived += nThisRead;
					buf.nRecvSize += nThisRead;
				}
			} catch (JSQLException e) {
				// On a driver error, the timer is stopped and the temp file removed before the
				// error is rethrown.
				if (timeoutThread != null) {
					timeoutThread.cancel(false);
				}
				discardFileBuffer(fileBuffer, fileBufferStream);
				throw e;
			} catch (IOException e) {
				discardFileBuffer(fileBuffer, fileBufferStream);
				if (timeoutThread != null) {
					timeoutThread.cancel(false);
					timeoutThread = null;
					// A timeout shows up here because the cancel causes the blocked read to fail;
					// in that case the timeout error is raised before the generic one.
					if (responseTimeoutActivated) {
						JSQLException.makeFromDriverError(con, null, "Query timed out", null, false);
					}
				}

				if (con != null) {
					con.notifyPooledConnection(e);
				}

				JSQLException.makeFromDriverError(con, null,
						"DBComms.receive exception:[" + e.toString() + "], Context:["
								+ (con != null ? "(" + con.getConnectionId() + ") " + con.instanceId() : "")
								+ "], PktNum:" + nPacketNo + ", TotalReceived:" + buf.nRecvSize + ", PktSize:"
								+ con.getPacketSize(),
						"08006", !hideIOExceptions);
			}

			nPacketNo++;
		}

		if (timeoutThread != null) {
			// cancel(false) does not interrupt a run that is already executing, so a cancel packet
			// that is half sent is allowed to finish.
			timeoutThread.cancel(false);
		}

		if (fileBuffer != null) {
			try {
				fileBufferStream.flush();
				fileBufferStream.close();
				// After a cancel the reply is discarded, so the file is not read back.
				if (!lastSendWasACancel) {
					BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(fileBuffer));
					try {
						buf.binDataBuffer = new byte[buf.nRecvSize];
						// Reads the whole file with one read call into an array of exactly
						// nRecvSize bytes; a short read is reported as a mismatch.
						int nRead = fileInput.read(buf.binDataBuffer);
						if (nRead != buf.nRecvSize) {
							JSQLException.makeFromDriverError(con, null,
									"Receive file buffer read mismatch: expected:" + buf.nRecvSize + " got:" + nRead,
									"08006", true);
						}
					} catch (OutOfMemoryError e) {
						JSQLException.makeFromDriverError(con, null,
								"Out of memory - please use a server side cursor for large result sets:" + e
										+ ", Result set size:" + buf.nRecvSize + ", JVM total memory size:"
										+ Runtime.getRuntime().totalMemory(),
								null, false);
					} finally {
						fileInput.close();
					}
				}
			} catch (IOException e) {
				JSQLException.makeFromDriverError(con, null, e.getMessage(), "08006", true);
			} finally {
				discardFileBuffer(fileBuffer, fileBufferStream);
			}
		}

		// Set when a cancel went out, from run or a caller, so any bytes left over are drained and
		// the call ends with a cancellation error.
		if (lastSendWasACancel) {
			eatCancelledNotification();
			JSQLException.makeFromDriverError(con, null, "Query was cancelled or timed out", null, false);
		}
	}

	/**
	 * Drains the input until no bytes are available after a one-second wait, until end of stream,
	 * or until an IOException. Once input is idle, each call therefore blocks for at least one
	 * second.
	 */
	public void eatCancelledNotification() {
		try {
			while (true) {
				if (streamIn.available() == 0) {
					try {
						Thread.currentThread();
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// ignore
					}

					if (streamIn.available() == 0) {
						return;
					}
				}
				final int nByte = streamIn.read();
				if (nByte < 0) {
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	public boolean socketIsOpen() {
		return socketOpen;
	}

	public void setAuthenticationThreadSocket(Socket socket) {
		authenticationThreadSocket = socket;
	}

	void transmit(final byte packetType, IOBuffer buf, final int timeout, final int isLastSegment,
			final boolean bHideIOExceptions)
					throws JSQLException {

		// Clears what is left of an earlier cancelled reply so it cannot be read as the answer to
		// this message.
		if (lastSendWasACancel) {
			eatCancelledNotification();
		}
		lastSendWasACancel = (packetType == PKT_CANCEL_REQ);

		// Query text is sent as two bytes per char, so 10 chars become 20 bytes; other packet
		// types send nOutIndex binary bytes.
		int remaining = (packetType == PKT_QUERY) ? buf.nCharIndex * 2 : buf.nOutIndex;

		if (ControlSwitches.streamDebug) {
			con.log((packetType == PKT_QUERY)
					? " DBComms.PKT_QUERY Buffer CharIndex:" + remaining
					: " DBComms Buffer OutIndex:" + remaining);
		}

		// An empty message is an error unless it is a cancel, which always goes out as one packet.
		if (remaining == 0 && !lastSendWasACancel) {
			if (ControlSwitches.streamDebug && con != null) {
				con.log(" DBComms.preException No Data: -PacketType:" + packetType + " -Buf OutIndex:" + buf.nOutIndex
						+ " -Buf CharIndex:" + buf.nCharIndex);
				con.log("DBComms.preException No Data: context:[(" + con.getConnectionId() + ") " + con.instanceId()
						+ "]");
			}

			JSQLException.makeFromDriverError(con, null,
					"No data to transmit: " + lastSendWasACancel + ":lastSend " + packetType + ":packetType ", null,
					false);
		}

		// Indexes are reset before sending, so the buffer is empty for the next message even if
		// the write fails.
		buf.nOutIndex = 0;
		buf.nCharIndex = 0;

		exclusiveUser = null;

		int offset = 0;
		int stringIndex = 0;
		byte lastSegment = 0;
		boolean isFirstPacket = true;
		int packetNumber = 1;
		// a cancel may be sent from the timeout thread while receive uses the shared buffer
		final byte[] streamBuffer = (packetType == PKT_CANCEL_REQ) ? new byte[con.getPacketSize()] : this.streamBuffer;

		try {
			// A cancel enters the loop with nothing remaining and leaves after its one packet.
			while (remaining > 0 || lastSendWasACancel) {

				boolean hasAllHeaders = false;
				int headerSize = PKT_HEADER_SIZE;
				// Only the first packet of a new query or RPC message carries the extra headers.
				// With a 4096-byte packet size and tracing on, that packet has 8+22+26 = 56 header
				// bytes and 4040 data bytes; later packets carry 4088.
				if (isFirstInterim && isFirstPacket && (packetType == PKT_QUERY || packetType == PKT_RPC)) {
					hasAllHeaders = true;
					headerSize += PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72;
					if (con.isTraceActivity() && buf.tdsVersion >= TdsVersion.TDS_74) {
						headerSize += PKT_TRACE_ACTIVITY_HEADER_SIZE_74;
					}
				}

				int maxDataSize = con.getPacketSize() - headerSize;

				int dataSize;
				if (remaining > maxDataSize) {
					dataSize = maxDataSize;
				} else {
					dataSize = remaining;
					// Only the final chunk gets status 1, and only when the caller asked for the
					// end to be calculated.
					if (isLastSegment == LAST_PKT_CALCULATE) {
						lastSegment = 1;
					}
					/*
					 * If last seg in the batch, message terminates unless
					 * LAST_PKT_FALSE was passed
					 */
				}

				streamBuffer[0] = (byte) (packetType & 0xFF);
				streamBuffer[1] = lastSegment;

				int totalDataSize = dataSize + headerSize;
				streamBuffer[2] = (byte) ((totalDataSize >> 8) & 0xFF);
				streamBuffer[3] = (byte) (totalDataSize & 0xFF);
				streamBuffer[4] = 0; // SPID shall be ignored.
				streamBuffer[5] = 0;
				streamBuffer[6] = 0; // PacketNo
				streamBuffer[7] = 0; // Window

				if (hasAllHeaders) {
					// setAllHeaders writes into this.streamBuffer at offset 8; that is the same
					// array as the local one here, because cancels never carry these headers.
					setAllHeaders(buf.tdsVersion);
				}

				// Each char is written low byte first, two bytes per char, filling dataSize bytes.
				if (packetType == PKT_QUERY) {
					int nBytes = 0;
					while (nBytes < dataSize) {
						int nChar = buf.charDataBuffer[stringIndex++];
						streamBuffer[headerSize + nBytes++] = (byte) (nChar & 0xFF);
						streamBuffer[headerSize + nBytes++] = (byte) ((nChar >> 8) & 0xFF);
					}
				} else {
					System.arraycopy(buf.binDataBuffer, offset, streamBuffer, headerSize, dataSize);
				}

				if (ControlSwitches.streamDebug) {
					con.log(" DBComms.tranmsit transmitting data bytes:" + totalDataSize);
				}

				streamOut.write(streamBuffer, 0, totalDataSize);

				if (lastSendWasACancel) {
					break; // a cancel is a single packet
				}

				offset += dataSize;
				remaining -= dataSize;
				isFirstPacket = false;
				packetNumber++;
			}
			// Flushed once, after every packet of the message has been written.
			streamOut.flush();
		} catch (IOException e) {
			if (con != null) {
				con.notifyPooledConnection(e);
			}

			// After a write failure, the next message starts fresh with the extra headers.
			isFirstInterim = true;
			JSQLException.makeFromDriverError(con, null,
					"DBComms.transmit exception:[" + e + "] context:["
							+ (con != null ? "(" + con.getConnectionId() + ") " + con.instanceId() : "") + "]",
					"08006", !bHideIOExceptions);
		}

		// A LAST_PKT_FALSE send clears the flag, so the following transmit continues the same
		// message without headers; a completing send sets it for the next message.
		isFirstInterim = (isLastSegment == LAST_PKT_CALCULATE);
	}

	/*
	 * Sends an instance info request packet and reads the returns packet
	 */
	private int getInstanceSettings(JSQLConnection con, String property) throws IOException, JSQLException {
		// Writes a request into the connection's own buffer and sends it with transmit, which
		// therefore must accept the connection as its IOBuffer.
		boolean clientMustHaveSSL = property.equals("mandatory");

		String instance = "";
		int recNo = 0;
		// Four 5-byte entries (short index, short offset, byte length) plus a 0xff terminator take
		// 21 bytes, so data starts at 21. The offsets follow from the lengths: 21+6 = 27, 27+1 =
		// 28, 28+1 = 29.
		con.bufferAppendShort((short) recNo++);
		con.bufferAppendShort((short) 21);
		con.bufferAppendByte((byte) 6); // version data length
		con.bufferAppendShort((short) recNo++);
		con.bufferAppendShort((short) 27);
		con.bufferAppendByte((byte) 1); // encryption option length
		con.bufferAppendShort((short) recNo++);
		con.bufferAppendShort((short) 28); // data
		con.bufferAppendByte((byte) (instance.length() + 1)); // includes the
																// extra byte
		con.bufferAppendShort((short) recNo);
		con.bufferAppendShort((short) 29); // data
		con.bufferAppendByte((byte) 4); // thread id length
		con.bufferAppendByte((byte) 0xff); // end of records

		byte[] id = { 0, 0, 0, 0, 0, 0 };
		con.bufferAppendByteArray(id);
		// The single encryption byte is 1 only when the setting is "mandatory".
		con.bufferAppendByte((byte) (clientMustHaveSSL ? 1 : 0));
		con.bufferAppendByte((byte) 0);
		byte[] pid = { 0, 0, 0, 0 };
		con.bufferAppendByteArray(pid);

		transmit(PKT_INSTANCE_INFO, con, 0, LAST_PKT_CALCULATE, false);

		receive(PKT_INSTANCE_INFO, con, 0, false);

		// Copies exactly the nRecvSize reply bytes out of the shared buffer, since later traffic
		// reuses that buffer.
		int size = con.nRecvSize;
		byte[] settingData = new byte[size];
		System.arraycopy(con.binDataBuffer, 0, settingData, 0, size);

		return readInstanceSettings(settingData);
	}

	/**
	 * Reads 5-byte entries until a 0xff byte, then takes each value in entry order straight after
	 * the terminator, sized by the entry's last byte; the offsets inside the entries are not used.
	 * Returns the first value byte of the second entry, or 0 when there are fewer than two
	 * entries.
	 */
	private int readInstanceSettings(final byte[] settingData) throws IOException {
		ArrayList<byte[]> records = new ArrayList<byte[]>();
		ArrayList<byte[]> recordData = new ArrayList<byte[]>();
		int offset = 0;
		int recordCount = 0;
		final int REC_LENGTH = 5;
		byte[] record = new byte[REC_LENGTH];
		record[0] = settingData[offset++];
		while ((record[0] & 0xff) != 0xff) {
			System.arraycopy(settingData, offset, record, 1, record.length - 1);
			offset += record.length - 1;
			records.add(record); // token and length
			recordCount++;
			record = new byte[REC_LENGTH];
			record[0] = settingData[offset++];
		}

		for (int i = 0; i < recordCount; i++) {
			record = records.get(i);
			byte[] value = new byte[record[REC_LENGTH - 1]];
			System.arraycopy(settingData, offset, value, 0, value.length);
			offset += value.length;
			recordData.add(value);
		}

		if (recordCount > 1) {
			byte[] recData = recordData.get(1);
			return recData[0];
		} else {
			return 0;
		}
	}

	/**
	 * Logs the 8 header bytes as signed decimals; it also prints them when streamDebug is on.
	 */
	private void dumpInPacketHeader(final byte[] data) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < PKT_HEADER_SIZE; i++) {
				sb.append(i).append("=").append(data[i]).append("  ");
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// ignore, just print as far as we get
		} finally {
			String s = sb.toString();
			con.log("Packet header bytes:[" + s + "]");
			if (ControlSwitches.streamDebug) {
				Util.println("Packet header bytes:[" + s + "]");
			}
		}
	}

	/**
	 * Tells the pooled connection about the failure as an IOException first, then reports it with
	 * SQL state 08006.
	 */
	private void readError(String context, final int packetNo, final int totalReceived) throws JSQLException {
		if (con != null) {
			con.notifyPooledConnection(new IOException(context));
		}

		JSQLException.makeFromDriverError(con, null,
				"DBComms.error reading input. Context:" + context + ", negative read result" + ", PktNumber:"
						+ packetNo + ", ReadThisPacket:" + totalReceived + ", PktDataSize:" + con.getPacketSize(),
				"08006", true);
	}

	/**
	 * Either argument may be null; the stream is closed before the file is deleted.
	 */
	private static void discardFileBuffer(final File file, final OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (file != null) {
			file.delete();
		}
	}

	private void dumpOut(final String s) {
		con.log(s);
		if (ControlSwitches.streamDebug) {
			Util.println(s);
		}
	}

	/**
	 * Fills the bytes just after the packet header. Without tracing the total is 22, followed by
	 * an 18-byte descriptor header (type 2, 8 descriptor bytes low byte first, then a 4-byte 1);
	 * with tracing on, a 26-byte header follows and the total becomes 48.
	 */
	private void setAllHeaders(final int tdsVersion) {
		int totalLength = PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72
				+ (con.isTraceActivity() && tdsVersion >= TdsVersion.TDS_74 ? PKT_TRACE_ACTIVITY_HEADER_SIZE_74 : 0);
		int n = PKT_HEADER_SIZE;

		streamBuffer[n++] = (byte) ((totalLength >> 0) & 0xFF);
		streamBuffer[n++] = (byte) ((totalLength >> 8) & 0xFF);
		streamBuffer[n++] = (byte) ((totalLength >> 16) & 0xFF);
		streamBuffer[n++] = (byte) ((totalLength >> 24) & 0xFF);

		int transactionDescriptorHeaderLength = PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72 - 4;
		streamBuffer[n++] = (byte) ((transactionDescriptorHeaderLength >> 0) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptorHeaderLength >> 8) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptorHeaderLength >> 16) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptorHeaderLength >> 24) & 0xFF);

		streamBuffer[n++] = 2; // transaction descriptor
		streamBuffer[n++] = 0;
		streamBuffer[n++] = (byte) (transactionDescriptor & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 8) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 16) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 24) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 32) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 40) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 48) & 0xFF);
		streamBuffer[n++] = (byte) ((transactionDescriptor >> 56) & 0xFF);
		streamBuffer[n++] = 1;
		streamBuffer[n++] = 0;
		streamBuffer[n++] = 0;
		streamBuffer[n++] = 0;

		// This test must match the header-size calculation in transmit, or the data would
		// overwrite these bytes or leave a gap before them.
		if (con.isTraceActivity() && tdsVersion >= TdsVersion.TDS_74) {
			int traceActivityHeaderLength = PKT_TRACE_ACTIVITY_HEADER_SIZE_74;
			streamBuffer[n++] = (byte) ((traceActivityHeaderLength >> 0) & 0xFF);
			streamBuffer[n++] = (byte) ((traceActivityHeaderLength >> 8) & 0xFF);
			streamBuffer[n++] = (byte) ((traceActivityHeaderLength >> 16) & 0xFF);
			streamBuffer[n++] = (byte) ((traceActivityHeaderLength >> 24) & 0xFF);

			// trace activity
			streamBuffer[n++] = 3;
			streamBuffer[n++] = 0;

			for (byte b : traceActivityId.get()) {
				streamBuffer[n++] = b;
			}

			int sequenceNumber = traceActivitySequenceNumber.get().incrementAndGet();
			streamBuffer[n++] = (byte) ((sequenceNumber >> 0) & 0xFF);
			streamBuffer[n++] = (byte) ((sequenceNumber >> 8) & 0xFF);
			streamBuffer[n++] = (byte) ((sequenceNumber >> 16) & 0xFF);
			// n is not incremented on the last byte because nothing follows it.
			streamBuffer[n] = (byte) ((sequenceNumber >> 24) & 0xFF);
		}
	}
}
