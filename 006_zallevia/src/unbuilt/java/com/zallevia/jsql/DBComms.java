package com.zallevia.jsql;

import com.zallevia.jsql.buffer.DataBytesFileReader;
import com.zallevia.jsql.buffer.DataBytesListReader;
import com.zallevia.jsql.buffer.DataBytesReader;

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
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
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
 * Owns one server socket and frames requests and replies as packets with an 8-byte header. run()
 * is the query-timeout task and sends a cancel from the timer thread.
 */
public final class DBComms implements Runnable
{
	public static final byte PKT_QUERY				= 0x01; // JSQL to Sql Server
	public static final byte PKT_FEDAUTH			= 0x08; // JSQL to Sql Server
	public static final byte PKT_LOGON70			= 0x10; // JSQL to Sql Server
	public static final byte PKT_INSTANCE_INFO 	= 0x12; // JSQL to Sql Server
	public static final byte PKT_RPC				= 0x03; // JSQL to Sql Server
	public static final byte PKT_NTLM_RESPONSE	= 0x11;	// JSQL to Sql Server
	
	// response tokens
	public static final byte PKT_REPLY				= 0x04; // Sql Server to JSQL
	
	public static final byte PKT_CANCEL_REQ		= 0x06; // JSQL to Sql Server
	public static final byte PKT_BULK_LOAD_BCP   = 0x07;	// JSQL to Sql Server 
	
	public static final long PLP_NULL			= 0xFFFFFFFFFFFFFFFFL; // no value
	public static final long UNKNOWN_PLP_LEN	= 0xFFFFFFFFFFFFFFFEL; // unknown length (n.b. still streamed)
	public static final int PLP_TERMINATOR = 0x00000000;	// end of data
	static final int LAST_PKT_CALCULATE = 0;
	/**
	 * Any value other than LAST_PKT_CALCULATE leaves the message open; the value 2 itself is never
	 * checked here.
	 */
	static final int LAST_PKT_FALSE = 2;
	
	final static int PKT_HEADER_SIZE = 8;
	
	final static int PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72 = 22;
	final static int PKT_TRACE_ACTIVITY_HEADER_SIZE_74 = 26;
	
	final static int DONE_PKT_LEN = 8;
	
	final static int DONE_PKT_LEN_72 = 12;	
	final static int BATCH_STATEMENT_DELIMITER = 255;
	
	static final byte ALWAYS_ENCRYPTED_METADATA_FLAG = 0x08;
	
	private final class Encryption
	{
		final static int OFF = 0;
		final static int ON = 1;
		final static int NOT_SUPPORTED = 2;
		final static int REQUIRED = 3;
		/**
		 * LOGIN_ONLY shares the value 1 with ON, and DISABLED shares 0 with OFF, so either name
		 * matches the same server byte.
		 */
		final static int DISABLED = 0;
		final static int LOGIN_ONLY = 1;
		final static int FULL = 2;
	};
	
	/**
	 * ensure only one query-timeout thread for the JSQL driver
	 */
	private static final ScheduledExecutorService timeoutRunner = Executors.newSingleThreadScheduledExecutor();
	/** represents a global unique identifier for the current thread/statement request- assigned lazily */
	private static ThreadLocal<byte[]> traceActivityId = new ThreadLocal<byte[]>() {
		/**
		 * generates a random (type-4) UUID
		 */
		protected byte[] initialValue() {
			// Dashes are removed, leaving 32 hex digits; the trace-activity header sizes assume
			// the resulting id is 16 bytes.
			return Util.parseHex("0x" + UUID.randomUUID().toString().replaceAll("-", ""));
		}
	};
	/** sequence number allocation for use with trace-activity-id on request--reset per thread since the context is global as well */
	private static ThreadLocal<AtomicInteger> traceActivitySequenceNumber = new ThreadLocal<AtomicInteger>() {
		protected AtomicInteger initialValue() {
			// The first request on a thread gets sequence number 1, because setAllHeaders
			// increments before use.
			return new AtomicInteger(0);
		}
	};
	
	
	OutputStream streamOut;
	InputStream streamIn;
	private JSQLConnection con;
	private byte[] streamBuffer;
	
	
	/**
	 * Written by the timer thread in run() and read by the receiving thread, hence volatile.
	 */
	private volatile boolean responseTimeoutActivated;
	private volatile boolean lastSendWasACancel;
	private IOBuffer exclusiveUser;
	private Socket databaseSocket;
	private boolean socketOpen;
	private Socket authenticationThreadSocket;

	/** 
	 * transaction descriptor passed in outgoing packet header (ALL_HEADERS)
	 */
	long transactionDescriptor;
	/** set when the next packet starts a new request and so carries ALL_HEADERS */
	boolean isFirstInterim;

	
	public DBComms(JSQLConnection con, String host, int port, String minimumEncryption, boolean trustServerCertificate, int connectionTimeout,	String fedAuthType)
		throws JSQLException, IOException
	{
		transactionDescriptor = 0;
		isFirstInterim = true;
		boolean connected = false;
		try
		{
			//go through the connect method to ensure that all addresses are tried in case of needing to contact a failover cluster
			databaseSocket = DBComms.connectToHost(host, port, connectionTimeout);
			// Pre-login runs over these plain streams; they are replaced at the end of the
			// constructor, after any upgrade.
			streamOut = databaseSocket.getOutputStream();
			streamIn = databaseSocket.getInputStream();  // inputstream
			
			// A packet is the overhead for an individual query response.
			// A large number of bytes in a query will require more 
			// than one query response.  This means that a single playload
			// may be made up of one or more of these.
			
			this.con = con;
			// getInstanceSettings below transmits through con and streamBuffer, so both must be
			// set first. The buffer holds one whole outgoing packet, header included.
			streamBuffer = new byte[con.getPacketSize()];
			socketOpen = true;
		
			databaseSocket.setTcpNoDelay(true); // no buffering
			databaseSocket.setKeepAlive(true);
			byte serverEncryption = Encryption.OFF;
			if (minimumEncryption != null && !minimumEncryption.isEmpty())
			{
				// The client sends 1 for "mandatory" and 0 otherwise; the server's reply byte is
				// compared against the Encryption constants.
				int instanceEncryptionType = getInstanceSettings(con, minimumEncryption, fedAuthType);
				//IF the client request is mandatory, it's an illegal combination if the server doesn't provide encryption
				if (minimumEncryption.equals("mandatory"))
				{
					switch (instanceEncryptionType)
					{
						// With "mandatory", a reply of OFF or NOT_SUPPORTED fails the connection;
						// any other value upgrades to SSL.
						case Encryption.OFF:
						case Encryption.NOT_SUPPORTED:
							throw new JSQLException("The connection requests SSL but the database instance does not support it");
						default:
							serverEncryption = Encryption.REQUIRED;
					}
				}
				else // negotiate encryption on whatever the server agrees to enable
				{
					switch(instanceEncryptionType)
					{
						// A reply of 1 or 3 maps to REQUIRED and 0 maps to ON; anything else, such
						// as 2, leaves the link in plain text.
						case Encryption.LOGIN_ONLY:
						case Encryption.REQUIRED:
							serverEncryption = Encryption.REQUIRED;
							break;
							
						case Encryption.OFF:
							serverEncryption = Encryption.ON;
							break;							
						default:
							serverEncryption = Encryption.OFF;						
					}					
				}
				if (serverEncryption == Encryption.REQUIRED || serverEncryption == Encryption.ON)
				{
					// The returned socket replaces databaseSocket, so later timeouts and close act
					// on the upgraded socket.
					databaseSocket = TdsSSLSocket.upgradeSocketToSSL(this.databaseSocket, host, port, trustServerCertificate, con.getPacketSize());
				}
			}
				
			// ON writes through a TdsAutoOutputStream built from the upgraded output and the
			// original plain streams. REQUIRED and OFF write straight to the socket's own stream.
			streamOut = serverEncryption == Encryption.ON? new TdsAutoOutputStream(this,databaseSocket.getOutputStream(),this.streamOut,this.streamIn):databaseSocket.getOutputStream();
			streamIn  = databaseSocket.getInputStream();
			connected = true;
		}
		finally
		{
			if (!connected && databaseSocket != null)
				try { databaseSocket.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Attempts to connect to all addresses resolvable for the host until a successful connection is made,
	 * or until all sockets have failed.  This method first attempts to retrieve all the IP addresses available
	 * for the host.  Next, a new socket is created for each one of these IP addresses.  These sockets attempt
	 * to open a connection to the specified server and port.  The first socket that successfully establishes a
	 * connection returns back to the caller.  Throws ConnectException if no connection is established
	 * @param host
	 * @param port
	 * @param loginTimeout
	 * @return an open socket
	 * @throws IOException if the name resolution fails or all sockets failed to open a connection
	 */
	
	private static Socket connectToHost(String host, int port, final int loginTimeout) throws IOException
	{
		// Daemon threads, so a connect still pending after shutdownNow cannot keep the JVM alive.
		ThreadFactory tf = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable paramRunnable) {
				Thread t = Executors.defaultThreadFactory().newThread(paramRunnable);
				t.setDaemon(true);
				return t;
			}
		};
		// Throws UnknownHostException before any thread starts; otherwise there is at least one
		// address, so the pool size is never zero.
		InetAddress[] addresses = InetAddress.getAllByName(host);
		ExecutorService executor = Executors.newFixedThreadPool(addresses.length,tf);
		final int serverPort = port;
		//map the results back into a list
		List<Callable<Socket>> tasks = new ArrayList<Callable<Socket>> (addresses.length);
		//utilize a synchronized collection so if the list is modified while iterating, ConcurrentModificationException can't be thrown
		final Collection<Socket> sockets = Collections.synchronizedCollection(new ArrayList<Socket>(addresses.length));
		for (final InetAddress address:addresses)
		{
			tasks.add(new Callable<Socket> () {
				@Override
				public Socket call() throws Exception
				{
					Socket socket = new Socket();
					// Registered before connecting, so the finally block can close it even while
					// it is still connecting.
					sockets.add(socket);
					// A loginTimeout of 0 means no connect timeout.
					socket.connect(new InetSocketAddress(address, serverPort), loginTimeout*1000);
					return socket;
				}
			});
					
		}
		Socket result = null;
		try
		{
			// Returns the first socket to connect. A timeout of 0 maps to Integer.MAX_VALUE
			// seconds, in effect no overall limit. If every task fails or the limit passes, the
			// exception is rethrown as a ConnectException carrying only its message.
			result = executor.invokeAny(tasks, loginTimeout == 0 ? Integer.MAX_VALUE:loginTimeout, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			throw new ConnectException(e.getMessage());
		}
		finally
		{
			// Interrupts the remaining attempts; every socket other than the winner is then
			// closed, including ones that connected late.
			executor.shutdownNow();
			Socket[] socketsArray = new Socket[sockets.size()];
			sockets.toArray(socketsArray);
	        for (Socket socket : socketsArray)
	        {
	        	if (socket != null && socket != result)
	            	socket.close();
	        }
		}
		return result;
	}
	
	@Override
	protected void finalize()
	{
		close();
	}
	
	/**
	 * Runs on the shared timer thread when a receive outlasts its timeout. It flags the timeout
	 * first so receive reports "Query timed out", then sends an empty cancel packet. Errors are
	 * dropped because the receiving thread reports the failure.
	 */
	public void run() 
	{
		try
		{
			//sends a cancel message to the server for this connection
			this.responseTimeoutActivated = true;
			IOBuffer cancelBuffer = new IOBuffer(con.getPacketSize());
			
			this.transmit(PKT_CANCEL_REQ, cancelBuffer, LAST_PKT_CALCULATE);
		} catch (JSQLException e)
		{
			//ignore errors
		}
	}

	public void close()
	{
		// Makes close idempotent, since finalize and callers may both call it. If closing throws,
		// socketOpen stays true.
		if (!this.socketOpen) return;
		try {
			//close the correct socket.  if a secure ambient connection is used, this.databaseSocket will not have been updated
			//with the new socket reference value.  It will be in a non-open state since it's only the base type (plain text) socket
			if (this.authenticationThreadSocket == null)
				databaseSocket.close();
			else
				this.authenticationThreadSocket.close();
			this.socketOpen = false;
		} catch (IOException e)
		{
		}
	}

	public int packetSize()
	{
		return con.getPacketSize();
	}
	
	//returns true until the socket has been closed
	boolean socketIsOpen()
	{
		return this.socketOpen;
	}
	
	int getDatabaseSocketTimeout()	throws JSQLException
	{
		try {
			return databaseSocket.getSoTimeout();
		} catch (SocketException e) {
			throw new JSQLException(e);
		}
	}
	
	void setDatabaseSocketTimeout(int milliseconds)	throws JSQLException
	{
		try {
			databaseSocket.setSoTimeout(milliseconds);
		} catch (SocketException e) {
			throw new JSQLException(e);
		}
	}
	
	
	/**
	 * Re-acquiring by the same user is allowed; every transmit releases ownership.
	 */
	synchronized void aquireExclusiveUse(IOBuffer user) throws JSQLException
	{
		if (this.exclusiveUser != null && this.exclusiveUser != user)
		{
			throw new JSQLException("This operation requires a single user of this connection");
		}
		else
			this.exclusiveUser = user;
	}
	
	/**
	 * Reads packets until one carries the last-packet flag, then hands the joined payloads,
	 * headers stripped, to buf. Data stays in memory in chunks until the memory limit or an
	 * OutOfMemoryError spills it to a temp file.
	 */
	void receive(IOBuffer buf, int timeout) throws JSQLException
	{
		buf.resetInBuffer();
		int nPacketNo = 0;
		int nReceived=0;
		
		int maxResultSetMemorySize = con.getMaxResultSetMemorySize();
		// largest single in-memory buffer
		long maxBufferSize = maxResultSetMemorySize > 0 ? maxResultSetMemorySize / 2: Integer.MAX_VALUE - 16;
		// read buffer size used when the result is served from the temp file, at most 1MB
		int fileBufferSize = Math.min(1024 * 1024, maxResultSetMemorySize);
		// Example: with a limit of 10,000,000, single buffers top out at 5,000,000 and the file
		// reader buffer is 1,048,576 bytes. With no limit, only the array size ceiling applies.
		long receivedTotalSize = 0;
		long receivedBufferSize = 0;
		byte[] receivedBuffer = new byte[8000];
		boolean last = false;
		// Fires after timeout seconds and runs run(), which sends a cancel; a timeout of 0 or less
		// schedules nothing.
		ScheduledFuture timeoutThread = timeout > 0 ? DBComms.timeoutRunner.schedule(this, timeout, TimeUnit.SECONDS) : null;
		File fileBuffer = null;
		BufferedOutputStream fileBufferStream = null;
		
		byte packetType;
		this.responseTimeoutActivated = false;
		List<byte[]> buffers = new ArrayList<byte[]>();
		List<Integer> buffersSize = new ArrayList<Integer>();
		
  		while (!last)
  		{
  			try
  			{
		  		nReceived = 0;
				while (nReceived < PKT_HEADER_SIZE)
	   		{
	   			// read may return fewer bytes than asked, so the loop continues until the full
	   			// 8-byte header is in.
	   			int nThisRead = streamIn.read(streamBuffer, nReceived, PKT_HEADER_SIZE-nReceived); 
	   			// readError always throws, so a negative count is never added.
	   			if (nThisRead < 0)
	   				this.readError("Read packet header, Unexpected end of stream, readBytes:" + nThisRead,
	   						nPacketNo, nReceived);
	   			nReceived += nThisRead;
	   		}
	   
	   		packetType = streamBuffer[0];
				if (packetType != (byte)PKT_REPLY && packetType != (byte)PKT_QUERY)
				{
					throw new JSQLException("DBComms.receive, Invalid packet header type:" + packetType
							+ ", PktNum:" + nPacketNo + ", nReceived:" + nReceived,
							SQLState.CONNECTION_FAILURE.getSQLState());
				}
				// The status byte must be exactly 0x01 to end the loop.
				last = (streamBuffer[1] ==  0x01);		// last packet flag
				// Bytes 2-3 are the big-endian packet length, header included. Example: 0x10 0x00
				// gives 4096, leaving 4088 data bytes; a length under 8 is rejected below.
				int nPktDataSize = (streamBuffer[3] & 0xff | (streamBuffer[2] & 0xff)<<8) - PKT_HEADER_SIZE;
				if (nPktDataSize < 0)
					throw new JSQLException("DBComms.receive, Negative data packet length:" + nPktDataSize
							+ ", PktNum:" + nPacketNo + ", nReceived:" + nReceived
							+ ", PktDataSize:" + nPktDataSize,
							SQLState.CONNECTION_FAILURE.getSQLState());				
		
				long requiredNewLength = receivedBufferSize + nPktDataSize;
				// sometimes the first packet requires the logic below to create an initial buffer
				if (fileBuffer == null && requiredNewLength > receivedBuffer.length)
				{
					try
					{
						// Growth doubles from 8000 to 16000, 32000, 64000 and so on, or more to fit the packet.
						long newLength = Math.max((long)receivedBuffer.length * 2, requiredNewLength);
						
						// grow by doubling, but cap at maxBufferSize while the packet still fits
						if (newLength > maxBufferSize
									&& requiredNewLength <= maxBufferSize
							)
								newLength = maxBufferSize;
								
						// Example with a limit of 1,000,000: with 300,000 received, a buffer
						// doubling to 512,000 gives 812,000 and stays in memory; with 600,000
						// received, the data spills.
						if (maxResultSetMemorySize > 0 && receivedTotalSize + newLength > maxResultSetMemorySize)
						{
							// memory limit reached: spill everything received so far to a temp file
							String tempFileDirName = con.getResultSetFileDir();
							// An empty directory setting uses the system temp directory.
							File tempFileDir = tempFileDirName.isEmpty() ? null : new File(tempFileDirName); 
							fileBuffer = File.createTempFile("JSQL", null, tempFileDir);
							fileBufferStream = new BufferedOutputStream(new FileOutputStream(fileBuffer));
							for (int i = 0; i < buffers.size(); i++)
							{
								fileBufferStream.write(buffers.get(i), 0, buffersSize.get(i));
							}
							buffers.clear();
							buffersSize.clear();
							fileBufferStream.write(receivedBuffer, 0, (int)receivedBufferSize);
							
							// From here on receivedBuffer stays null, and packet bodies pass
							// through streamBuffer into the file.
							receivedBuffer = null;
						}
						else if (newLength > maxBufferSize)
						{
							// Keeps the full chunk with its used length and starts a fresh one
							// sized to this packet.
							buffers.add(receivedBuffer);
							buffersSize.add((int)receivedBufferSize); //add buffer size still to be read
							receivedBuffer = new byte[nPktDataSize];
							receivedBufferSize = 0;
						}
						else
						{
							byte[] newBuf = new byte[(int)newLength];
							System.arraycopy(receivedBuffer, 0, newBuf, 0, (int)receivedBufferSize);
							receivedBuffer = newBuf;
						}
					}
					catch (OutOfMemoryError e)
					{
						// out of memory: spill everything received so far to a temp file
						fileBuffer = File.createTempFile("JSQL", null);
						fileBufferStream = new BufferedOutputStream(new FileOutputStream(fileBuffer));
						for (int i = 0; i < buffers.size(); i++)
						{
							fileBufferStream.write(buffers.get(i), 0, buffersSize.get(i));
						}
						buffers.clear();
						buffersSize.clear();
						fileBufferStream.write(receivedBuffer, 0, (int)receivedBufferSize);
						// attempt to free up memory currently used by receivedBuffer
						receivedBuffer = null;
					}
				}
	
		 		nReceived = 0;
		 		
		 		// read packet body
				while (nReceived < nPktDataSize)
				{
					int nThisRead;
					if (fileBuffer == null)
					{
						nThisRead = streamIn.read(receivedBuffer, (int)receivedBufferSize, nPktDataSize-nReceived);
					}
					else
					{
						// Each read is limited to what this packet still holds.
						nThisRead = streamIn.read(streamBuffer, 0, nPktDataSize-nReceived);
						if (nThisRead > 0)
							fileBufferStream.write(streamBuffer, 0, nThisRead);
					}
					if (nThisRead < 0)
					{
						this.readError("Failed to read packet body", nPacketNo, nReceived);
					}
					nReceived += nThisRead;
					receivedTotalSize += nThisRead;
					receivedBufferSize += nThisRead;
				}
			} catch (SocketTimeoutException e)
			{
				// SocketTimeoutException is an IOException, so this handler must stay ahead of the
				// general one. A socket read timeout aborts the whole connection.
				discardFileBuffer(fileBuffer, fileBufferStream);
				try {con.abort(con.getExecutor());} catch (Exception e1){}
				throw new JSQLException(e);
			} catch (IOException e)
			{
				discardFileBuffer(fileBuffer, fileBufferStream);
				if (timeoutThread != null)
				{
					timeoutThread.cancel(false);
					// If run() already sent the cancel, the failure is reported as a query
					// timeout, and the pooled connection is not notified.
					if (this.responseTimeoutActivated)
					{
						throw new JSQLException("Query timed out");
					}
				}
				if (con != null)
					con.notifyPooledConnection(e);
				throw new JSQLException("DBComms.receive exception:[" + e.toString() 
						+ "], Context:[" + (con != null ? "(" + con.getConnectionId() + ") " + con.instanceId() : "")
						+ "], PktNum:" + nPacketNo 
						+ ", TotalReceived:" + receivedTotalSize
						+ ", PktSize:" + con.getPacketSize(),
						SQLState.CONNECTION_FAILURE.getSQLState(),
						e);
			} catch (JSQLException e)
			{
				// A read error or a bad header: the spill file goes, and no cancel follows later.
				discardFileBuffer(fileBuffer, fileBufferStream);
				if (timeoutThread != null)
					timeoutThread.cancel(false);
				throw e;
			}
			nPacketNo++;
		}

		if (timeoutThread != null)
			timeoutThread.cancel(false);

		if (fileBuffer != null)
		{
			try
			{
				fileBufferStream.flush();
				fileBufferStream.close();
				
				// After a cancel the data is discarded, and the cancel check at the end throws.
				if (lastSendWasACancel)
				{
					fileBuffer.delete();
				}
				// for a very large result set, allocating the buffers may use a disproportionate amount of memory
				// instead, read from the temp file as and when needed
				else if (maxResultSetMemorySize > 0)
				{
					// With a memory limit, the result is read from the file on demand and the file
					// is kept.
					buf.setReceivedData(new DataBytesFileReader(fileBuffer, fileBufferSize), 0L, receivedTotalSize);
				}
				else
				{
					// Only the OutOfMemoryError path reaches here. The file is read back into
					// chunks of at most maxBufferSize and then deleted.
					BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(fileBuffer));
					try
					{
						for (long remainingSize = receivedTotalSize; remainingSize > 0;)
						{
							long bufSize = maxBufferSize;
							if (bufSize > remainingSize)
								bufSize = remainingSize;
							byte[] buffer = new byte[(int)bufSize];
							int nRead = fileInputStream.read(buffer);
							// A short read is treated as a failure rather than retried.
							if (nRead != buffer.length)
								throw new JSQLException("Receive file buffer read mismatch: expected:" + buffer.length + " got:" + nRead,
										SQLState.CONNECTION_FAILURE.getSQLState());
							buffers.add(buffer);
							buffersSize.add(buffer.length);
							remainingSize -= buffer.length;
						}
						if (buffers.size() == 1)
							buf.setReceivedData(new DataBytesReader(buffers.get(0)), 0L, receivedTotalSize);
						else
							buf.setReceivedData(new DataBytesListReader(buffers, buffersSize), 0L, receivedTotalSize);
					}
					catch (OutOfMemoryError e)
					{
						throw new JSQLException("Out of memory - please use a server side cursor for large result sets:"
								+ e + ", Result set size:" + receivedTotalSize
								+ ", JVM total memory size:" + Runtime.getRuntime().totalMemory(), e);
					}
					finally
					{
						fileInputStream.close();
						fileBuffer.delete();
					}
				}
			}
			catch (IOException e)
			{
				throw new JSQLException(e.getMessage(), SQLState.CONNECTION_FAILURE.getSQLState(), e);
			}
		}
  		else if (buffers.isEmpty())
  			buf.setReceivedData(new DataBytesReader(receivedBuffer), 0L, receivedTotalSize);
  		else
  		{
   			// The partly filled last buffer joins the list with its used length.
   			buffers.add(receivedBuffer);
  			buffersSize.add((int)receivedBufferSize);
  			buf.setReceivedData(new DataBytesListReader(buffers, buffersSize), 0L, receivedTotalSize);
  		}
  		
		// Drains the server's reply to the cancel before reporting, so the next request starts on
		// a clean stream.
		if (this.lastSendWasACancel){
			eatCancelledNotification();
			throw new JSQLException("Query was cancelled or timed out");
		}
	}

	private static void discardFileBuffer(File fileBuffer, OutputStream fileBufferStream)
	{
		if (fileBufferStream != null)
			try { fileBufferStream.close(); } catch (IOException e) {}
		if (fileBuffer != null)
			fileBuffer.delete();
	}

	public void setAuthenticationThreadSocket(Socket socket)
	{
		this.authenticationThreadSocket = socket;
	}

	/**
	 * Place data in a wrapper, and send it out the socket
	 *
	 * @param packetType
	 * @param buf
	 * @param isLastSegment LAST_PKT_CALCULATE marks the final packet of this data as the last one, any other value leaves the message open
	 */
	void transmit(byte packetType, IOBuffer buf, int isLastSegment) throws JSQLException
	{
		// A cancel is sent from the timer thread, so it uses its own header-sized buffer.
		byte[] streamBuffer = packetType == PKT_CANCEL_REQ ? new byte[PKT_HEADER_SIZE] : this.streamBuffer;
		//If the last request was a cancel, we need to eat the response in before issuing 
		//the next request
		if (this.lastSendWasACancel)
			eatCancelledNotification();
		// Set before sending, so the next transmit or the end of receive drains the cancel reply.
		this.lastSendWasACancel = (packetType == (byte)PKT_CANCEL_REQ);
		// Query text is sent as two bytes per char: 100 chars become 200 bytes.
		int remaining = packetType == PKT_QUERY ? (buf.getCharOutputIndex() * 2) : buf.getBinDataOutputIndex();  
		//never send 0 bytes out unless this is a cancel
		if (remaining == 0 && !this.lastSendWasACancel)  
			throw new JSQLException("No data to transmit: "+this.lastSendWasACancel+":lastSend "+packetType+":packetType ");
		buf.resetSendBuffer();
		this.exclusiveUser = null;
		int nCharIndex = 0;
		int offset = 0;
		byte lastSegment = 0;
		boolean isFirstPacket = true;
		
		int nPacketNo = 1;
		try
		{ 
			/** calculate how much of the remaining outgoing data can be transmitted */
			while (remaining > 0 || this.lastSendWasACancel)
			{
				int headerSize = PKT_HEADER_SIZE;
				boolean hasAllHeaders = false;
				
				// ALL_HEADERS goes only in the first packet of a new query or RPC.
				if (isFirstInterim && isFirstPacket && (packetType == PKT_QUERY || packetType == PKT_RPC))
				{
					hasAllHeaders = true;
					headerSize += PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72;
					if (con.isTraceActivity() && buf.tdsVersion >= TdsVersion.TDS_74)
						headerSize += PKT_TRACE_ACTIVITY_HEADER_SIZE_74;
				}

				// Example with a 4096-byte packet size: an 8+22 byte header leaves 4066 data
				// bytes, 4040 with trace activity, and continuation packets carry 4088.
				int maxDataSizeThisPacket = con.getPacketSize() - headerSize;
				int nThisSize;
				if( remaining > maxDataSizeThisPacket ){
					nThisSize = maxDataSizeThisPacket;
				}
				else{
					nThisSize = remaining;
					// With any other isLastSegment, the message stays open for a later call.
					if (isLastSegment == LAST_PKT_CALCULATE)
						lastSegment = 1;
				}
				streamBuffer[0] = (byte)(packetType & 0xff);
				streamBuffer[1] = lastSegment;
				int nPayloadSize = nThisSize+headerSize;
				streamBuffer[2] = (byte)((nPayloadSize >> 8) & 0xff);
				streamBuffer[3] = (byte) (nPayloadSize & 0xff);
				// Bytes 4-7 of the header are always sent as zero.
				streamBuffer[4] = 0;
				streamBuffer[5] = 0;
				streamBuffer[6] = 0;
				streamBuffer[7] = 0;
				
				if (hasAllHeaders)
					setAllHeaders(buf.tdsVersion);
				
				// translate to bytes
				if (packetType == PKT_QUERY)
				{
					int nBytes = 0;
					char[] charBuffer = buf.getCharOutputBuffer();
					// nCharIndex carries across packets, so each packet resumes at the next char;
					// each char is written low byte first.
					while (nBytes < nThisSize)
					{
						int nChar = (int)charBuffer[nCharIndex++];
						streamBuffer[headerSize+nBytes++] = (byte)(nChar&0xff);
						streamBuffer[headerSize+nBytes++] = (byte)((nChar>>8) & 0xff);
					}
				}
				else
				{
					System.arraycopy(buf.getBinOutputBuffer(), offset, streamBuffer, headerSize, nThisSize);
				}
				streamOut.write(streamBuffer, 0, nPayloadSize);
				// A cancel is exactly one header-only packet.
				if( this.lastSendWasACancel){
					break;
				}
				offset += nThisSize;
				remaining -= nThisSize;
				isFirstPacket = false;
				nPacketNo++;
			}
			streamOut.flush();
			// A closed message makes the next packet start a new request with ALL_HEADERS; an open
			// one continues without them.
			isFirstInterim = (isLastSegment == LAST_PKT_CALCULATE);
		}
		catch (IOException e)
		{
			if (con != null)
				con.notifyPooledConnection(e);
			// After a failure, the next send starts a fresh request.
			isFirstInterim = true;
			throw new JSQLException("DBComms.transmit exception:[" + e + "] context:["
					+ (con != null ? "(" + con.getConnectionId() + ") " + con.instanceId() : "")
					+ "]",
					SQLState.CONNECTION_FAILURE.getSQLState(), e);
		}
	}
	
	/**
	 * Discards whatever the server sent after a cancel, one byte at a time. If nothing is
	 * available, it waits one second once, then stops if still nothing has arrived; it also stops
	 * at end of stream. IO errors are ignored.
	 */
	private void eatCancelledNotification()
	{
		try
	    {
			do
			{
				if( streamIn.available() <= 0 ){
					//sleep for 1 second and try again.
		    		try { Thread.currentThread(); Thread.sleep(1000); } catch (InterruptedException e1){};
		    		if( streamIn.available() <= 0 ){
		    			//still nothing there
		    			break;
		    		}
				}
			}
			while( streamIn.read() >= 0 );
	    }
	    catch (IOException e)
	    {
	    }
    }

	/* Active Directory auth: the record offsets shift by the length of the additional fedAuthRequired record */
	private int getInstanceSettings(JSQLConnection con, String clientRequestedEncryption, String fedAuthType)
		throws JSQLException
	{
		// Sends the pre-login request through con's buffer and returns the server's encryption
		// byte.
		boolean clientMustHaveSSL = clientRequestedEncryption.equals("mandatory");
		String instance = "";
		
		//check if the authentication type requested is an Active Directory federated auth.
		//if so, add the length to the index
		byte fedAuthourthIndexOffset = AADUtil.isActiveDirectoryAuthenticationType(fedAuthType)?(byte)5:(byte)0;
		
		// First is a list of records of the format:
		//	byte recordType (
		//		0x00 - version
		//		0x01 - encryption
		//		0x02 - instance
		//		0x03 - thread-id
		//		0x06 - fed auth
		//		0xff - terminator)
		//	u short offset,
		//	byte length
		// This is followed by the data
		// in the order of the record table.
		
		int recNo = 0;
		con.bufferAppendShort( (short) recNo++ );
		//offset shifted when AD authentication is used
		con.bufferAppendShort( (short) (21 + fedAuthourthIndexOffset )); // relative offset, version is after the record table
		con.bufferAppendByte( (byte) 6); // length of data, version is four bytes, so record is 4+2 = 6		
		
		// input encryption
		con.bufferAppendShort( (short) recNo++ );
		//offset shifted when AD authentication is used
		con.bufferAppendShort( (short) (27 + fedAuthourthIndexOffset )); // relative offset, after the version
		con.bufferAppendByte( (byte) 1 ); // one byte for one field

		// instance
		con.bufferAppendShort( (short) recNo++ );
		//offset shifted when AD authentication is used
		con.bufferAppendShort( (short) (28 + fedAuthourthIndexOffset ) ); // relative offset 
		con.bufferAppendByte( (byte) (instance.length() + 1) ); // instance name plus null terminator

		// thread ID
		con.bufferAppendShort( (short) recNo );
		//offset shifted when AD authentication is used
		con.bufferAppendShort( (short) (29 + fedAuthourthIndexOffset ) ); // relative offset thread ID: this will be 4 bytes
		con.bufferAppendByte( (byte) 4 ); // length of thread ID field
				
		// if using Active Directory (FedAuth) 
		if (fedAuthourthIndexOffset > 0)
		{
			// Fed Auth
			con.bufferAppendShort( (short) 6 ); 			
			con.bufferAppendShort( (short) (33 + fedAuthourthIndexOffset ) ); // relative offset, after the thread ID
			con.bufferAppendByte( (byte) 1 ); // length of final field			
		}
				
		con.bufferAppendByte( (byte) 0xff ); // terminator
		byte[] id = { 0, 0, 0, 0, 0, 0 }; // version DWORD + subbuild WORD
	
		con.bufferAppendByteArray( id );

		con.bufferAppendByte( (byte) (clientMustHaveSSL ? 1 : 0) ); // if client requires encryption
		con.bufferAppendByte( (byte) 0 ); // instance - null terminate string

		byte[] pid = { 0, 0, 0, 0 };
	
		con.bufferAppendByteArray( pid );
		
		//Append the additional byte if AD authentication is being used
		if ( fedAuthourthIndexOffset > 0 ) {
			// fed auth required
			con.bufferAppendByte((byte)1);
		}
		/** force the buffer data out as a packet */
		transmit(PKT_INSTANCE_INFO, con, 0);		
		/** fetch reply */
		receive(con, 0);
		long size = con.getReceivedSize();
		byte[] settingData = new byte[(int)size];
		con.getInputData().readBytes(0, settingData, 0, (int)size);
		try
		{
			return readInstanceSettings(settingData);
		}
		catch (IllegalArgumentException e)
		{
			throw new JSQLException("DBComms.getInstanceSettings, " + e.getMessage(),
					SQLState.CONNECTION_FAILURE.getSQLState());
		}
	}
	
	/**
	 * Parses 5-byte records (type, offset, length) up to the 0xFF terminator, then takes each
	 * value in table order straight after the terminator; the offset fields are not used. Returns
	 * the first byte of the second record's value, or OFF when fewer than two records exist.
	 */
	private int readInstanceSettings(byte[] settingData)
	{
		List<byte[]> records = new ArrayList<byte[]>();
		List<byte[]> recordData = new ArrayList<byte[]>();
		int offset = 0;
		int recordCount = 0;
		final int REC_LENGTH = 5;
		byte[] record = new byte[5];
		checkInstanceSettingsRange(settingData, offset, 1);
		record[0] = settingData[offset++];
		while ((record[0]&0xFF) != 0xFF) // terminator
		{
			checkInstanceSettingsRange(settingData, offset, REC_LENGTH - 1);
			System.arraycopy(settingData, offset, record, 1, REC_LENGTH - 1);
			offset += REC_LENGTH - 1;
			records.add(record);
			recordCount++;
			// A fresh array per record, since the list keeps the references.
			record = new byte[5];
			checkInstanceSettingsRange(settingData, offset, 1);
			record[0] = settingData[offset++];
		}
		
		for (int i = 0; i < recordCount; i++)
		{
			// record format:
			//	byte type
			// short offset
			// byte length
			record = records.get(i);
			int valueLength = record[4] & 0xFF;
			checkInstanceSettingsRange(settingData, offset, valueLength);
			byte[] value = new byte[valueLength];
			System.arraycopy(settingData, offset, value, 0, value.length);
			offset += value.length;
			recordData.add(value);
		}
		
		if (recordCount > 1 && recordData.get(1).length < 1)
			throw new IllegalArgumentException("Invalid pre-login encryption record length");
		
		return recordCount > 1
					? (int)(recordData.get(1)[0])
					: Encryption.OFF;
		
	}

	/**
	 * Offsets and lengths come from the server reply, so every read is bounds-checked first.
	 */
	private static void checkInstanceSettingsRange(byte[] settingData, int offset, int length)
	{
		if (offset < 0 || length < 0 || offset + length > settingData.length)
			throw new IllegalArgumentException("Invalid pre-login response, offset:" + offset
					+ ", length:" + length + ", size:" + settingData.length);
	}

	/**
	 * Always throws, after telling the pool the connection failed.
	 */
	private void readError(String context, int packetNo, int totalReceived) throws JSQLException
	{
		if (con != null)
			con.notifyPooledConnection(new IOException(context));
		throw new JSQLException("DBComms.error reading input. Context:" + context
				+ ", negative read result, PktNumber:" + packetNo + ", ReadThisPacket:" + totalReceived
				+ ", PktDataSize:" + (con != null ? con.getPacketSize() : "null"),
				SQLState.CONNECTION_FAILURE.getSQLState());
	}
    
	/**
	 * Set the ALL_HEADERS block for an outgoing request: the transaction descriptor header,
	 * followed by the trace activity header when trace activity is enabled
	 * @param tdsVersion 
	 */
	private void setAllHeaders(int tdsVersion)
	{
		// 22 bytes for the transaction descriptor header alone, or 48 with trace activity; this
		// must match headerSize in transmit.
		int totalLength = PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72 + (con.isTraceActivity() && tdsVersion >= TdsVersion.TDS_74 ? PKT_TRACE_ACTIVITY_HEADER_SIZE_74: 0);
		
		int n = 8; // header already set

		// Header size - (total size including itself)
		streamBuffer[n++] = (byte)((totalLength >> 0x00) & 0xFF); 
		streamBuffer[n++] = (byte)((totalLength >> 0x08) & 0xFF);
		streamBuffer[n++] = (byte)((totalLength >> 0x10) & 0xFF); 
		streamBuffer[n++] = (byte)((totalLength >> 0x18) & 0xFF);

		// Example: 4 length + 2 marker + 8 descriptor + 4 outstanding gives 18; the total's own 4
		// bytes make 22.
		int transactionDescriptorHeaderLength = PKT_TRANSACTION_DESCRIPTOR_HEADER_SIZE_72 - 4;
		
		// Total-length - entry, more may follow
		streamBuffer[n++] = (byte)((transactionDescriptorHeaderLength >> 0x00) & 0xFF); 
		streamBuffer[n++] = (byte)((transactionDescriptorHeaderLength >> 0x08) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptorHeaderLength >> 0x10) & 0xFF); 
		streamBuffer[n++] = (byte)((transactionDescriptorHeaderLength >> 0x18) & 0xFF);
		
		// Marker - transaction descriptor
		streamBuffer[n++] = (byte)((0x02 >> 0x00) & 0xFF);
		streamBuffer[n++] = (byte)((0x02 >> 0x08) & 0xFF);

		// Transaction descriptor
		streamBuffer[n++] = (byte)(transactionDescriptor & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 8) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 16) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 24) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 32) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 40) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 48) & 0xFF);
		streamBuffer[n++] = (byte)((transactionDescriptor >> 56) & 0xFF);
		
		// Outstanding requests - the number of active MARS requests
		streamBuffer[n++] = (byte)((0x01 >> 0x00) & 0xFF);
		streamBuffer[n++] = (byte)((0x01 >> 0x08) & 0xFF);
		streamBuffer[n++] = (byte)((0x01 >> 0x10) & 0xFF);
		streamBuffer[n++] = (byte)((0x01 >> 0x18) & 0xFF);

		if (con.isTraceActivity() && tdsVersion >= TdsVersion.TDS_74)
		{
			// 4 length + 2 marker + 16 id + 4 sequence gives 26, so the id must be 16 bytes.
			int traceActivityHeaderLength = PKT_TRACE_ACTIVITY_HEADER_SIZE_74;
			
			// Total-length - entry, more may follow
			streamBuffer[n++] = (byte)((traceActivityHeaderLength >> 0x00) & 0xFF); 
			streamBuffer[n++] = (byte)((traceActivityHeaderLength >> 0x08) & 0xFF);
			streamBuffer[n++] = (byte)((traceActivityHeaderLength >> 0x10) & 0xFF); 
			streamBuffer[n++] = (byte)((traceActivityHeaderLength >> 0x18) & 0xFF);
			
			// Marker - trace activity
			streamBuffer[n++] = (byte)((0x03 >> 0x00) & 0xFF);
			streamBuffer[n++] = (byte)((0x03 >> 0x08) & 0xFF);
			
			// id
			byte[] id = traceActivityId.get();
			for (byte b:id)
				streamBuffer[n++] = b;

			int sequenceNumber = traceActivitySequenceNumber.get().incrementAndGet();
			// activity sequence number
			streamBuffer[n++] = (byte)((sequenceNumber >> 0x00) & 0xFF);
			streamBuffer[n++] = (byte)((sequenceNumber >> 0x08) & 0xFF);
			streamBuffer[n++] = (byte)((sequenceNumber >> 0x10) & 0xFF);
			streamBuffer[n++] = (byte)((sequenceNumber >> 0x18) & 0xFF);
		}
	
	}

}
