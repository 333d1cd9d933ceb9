/*
 * Implements a JDBC connection that talks to the database server over its own packet protocol.
 * connect turns user properties into up to ten per-host settings, then opens a TCP link to the
 * first host it can reach, on a helper thread bounded by the login timeout if one is set. It then
 * logs on and sends one batch of session settings. Statements are built by makeStatement, which
 * hands each one this connection's socket and flags. With auto-commit off, commit and rollback are
 * SQL batches that reopen a transaction at once. Pool handles made by clone share the physical
 * socket and statement pool, and prepared SQL can be pre-prepared with sp_prepare and cached.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;
import com.zallevia.log.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

/**
<H1>JSQLConnection</H1>
<P>The JSQLConnection class is the Driver engine.</P>
*/
public
class	JSQLConnection
	extends TdsConnectionBase
	implements java.sql.Connection,Runnable,java.io.Serializable
{
	final int	STATE_NEW		= 0;
	final int	STATE_ACTIVE	= 1;;
	final int	STATE_CLOSED	= 2;
	public String		sConnectURL;

	/**
	 * Starts as "master" in init and changes only when a use statement is built or setCatalog
	 * succeeds.
	 */
	private String		catalog;
	public String		sSQLServerVersion;
	/**
	 * Picks the implicit_transactions setting sent at logon, and decides whether commit and
	 * rollback do anything.
	 */
	public boolean		autoCommit = true;
	private int			transactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;
	public boolean		bIsOpen;
	/**
	 * Both counters are static, so all instances share them: connectionCounter numbers connections
	 * in init, and connectAttempts counts successful logons for the log message.
	 */
	static int			connectAttempts;
	static int			connectionCounter;
	public int			nConnectionId;
	/**
	 * Five reusable packets; executeSql, prePrepare and unprepareStatement put the token they
	 * expect in slot 0 and pass a count of 1.
	 */
	private TdsPacket [] packets;
	public int			nNextSavePointId	= 10000;
	public boolean		bDisableStatementPooling;
	public boolean		asciiStringParameters;	// use ascii(varchar) for inputs
	public boolean		booleanLiterals;		// use unquoted boolean literals in SQL
	public boolean		lastUpdateCount;
	/**
	 * -1 means no lock timeout; buildSessionSettingsSql adds set lock_timeout only for values of 0
	 * or more on the tds7 path.
	 */
	public int			nLockTimeout;
	public java.util.Properties lastConnectionProperties;
	public int			nConnectionType;
	public static final int TYPE_REGULAR		= 0;
	public static final int TYPE_FROM_POOLED	= 1;
	/**
	 * Null for a standalone connection; otherwise the pool object whose physical connection
	 * decides whether this one is a logical handle.
	 */
	private BasePooledConnection
						pooledConnection;
	/**
	 * Static and looked up once, from the class of the first pooled connection passed to
	 * getLogicalConnectionHandle, then reused for every instance.
	 */
	static private java.lang.reflect.Method
						notifyEventMethod;
	static private final int	MODE_DEFAULT		= 1;
	private java.sql.DatabaseMetaData
						metaData;
	private	String		codePage;
	/**
	 * The four thread fields pass data between connect and run: connect fills server, port and
	 * protocol before starting the thread, and run reports a failure through threadException.
	 */
	private Exception	threadException;
	private String		threadServerName;
	private int			threadPort;
	private boolean		threadSql7;
	public boolean		isLogging;
	public StatementPool
						prepStmtPool;
	/**
	 * Built fresh by each connect with MAX_HOSTS entries; a host's present flag lets connect fail
	 * over to it after a TCP failure on the host before.
	 */
	HostConfig			hosts[];
	static final int	MAX_HOSTS = 10;
	/**
	 * -1 means not loaded yet, 0 means unlimited and a positive value is the connection limit;
	 * static, so it is cached for every later connection.
	 */
	static int			licenseMaxConnections = -1;

	/**
	 * Padded to eight characters; both login builders write it as the application name, and the
	 * NTLM builder also writes it as the library name, so its length feeds their offsets.
	 */
	private final String APP_NAME = "JDBC    ";

	protected void unsupported() throws JSQLException {
		throw new JSQLException(this,this,"Not Supported",false);
	}
	/**
	 * Sends a harmless SET ROWCOUNT 0 with noWait set; any SQLException counts as a dead
	 * connection, and the name argument is not read.
	 */
	public boolean	connectionVerifyMethod(String verifyName) {
		try {
			executeSql("SET ROWCOUNT 0","verifyConnection",true);
			return true;
		}
		catch(java.sql.SQLException e1) {
			return false;
		}
	}
	/**
	 * True only for a handle whose pool reports some other object as its physical connection, so
	 * the pool's own physical connection reads as not logical.
	 */
	public	boolean		isLogicalConnection() {
		if (pooledConnection == null)
			return false;
		return pooledConnection.getPhysicalConnection() != this;
	}
	/**
	 * Called from the constructor; pre-increment gives the first connection id 1, and every
	 * instance, clones included, gets its own id and packets.
	 */
	public	void init() {
		nConnectionId = ++connectionCounter;
		catalog = "master";
		int NUM_PACKETS = 5;
		this.packets = new TdsPacket[NUM_PACKETS];
		for(int n=0; n<NUM_PACKETS; ++n)
			packets[n] = new TdsPacket();
	}
	// A value that does not start with '%' and a digit applies to every host; otherwise "%<n><value>" sets
	// the value for host n only.
	private void applyHostSetting(String propertyName,String v) throws JSQLException {
		// A value starting with '%' and a digit is split per host: "%0alpha%1beta" gives host 0 "alpha" and host
		// 1 "beta". Each value runs up to the next '%', so a per-host value cannot itself contain
		// '%'. Only single-digit host numbers can be addressed, since the value always starts two
		// characters after the '%'.
		int nAS = '%';
		// The (?s) flag lets the value span line breaks, and a null value counts as global, so
		// every host gets null and keeps its existing field.
		boolean globalDefine = v == null || !v.matches("(?s)%[0-9].*");
		for(int n=0; n<hosts.length; ++n) {
			int index;
			String value = null;
			if (globalDefine) {
				value = v;
			}
			else {
				// Looks for "%" followed by this host's number; a host whose number is absent
				// keeps a null value.
				index = v.indexOf(""+(char)nAS+n);
				if(index>=0) {
					// Searches from index+1 so the '%' that starts this entry is not found again.
					int endOfNextAS = v.indexOf(nAS,index+1);
					if (endOfNextAS >=0)
						value = v.substring(index+2,endOfNextAS);
					else {
						value = v.substring(index+2,v.length());
					}
				}
				// Once per-host syntax is used, this marks every host present, whether or not its
				// number appears in the value.
				hosts[n].present = true;
			}
			if(value!=null) {
				// Property names are matched exactly and case-sensitively; an unknown name changes
				// nothing.
				if (propertyName.equals("serverName"))
					hosts[n].serverName = value;
				if (propertyName.equals("portNumber"))
					hosts[n].portNumber = value;
				if (propertyName.equals("databaseName"))
					hosts[n].databaseName = value;
				if (propertyName.equals("user"))
					hosts[n].user = value;
				if (propertyName.equals("password"))
					hosts[n].password = value;
				if (propertyName.equals("sqlVersion"))
					hosts[n].sqlVersion = value;
				if (propertyName.equals("logfile"))
					hosts[n].logfile = value;
				if (propertyName.equals("codepage"))
					hosts[n].codepage = value;
				if (propertyName.equals("disableStatementPooling"))
					hosts[n].disableStatementPooling = value;
				if (propertyName.equals("lockTimeout"))
					hosts[n].lockTimeout = value;
				if (propertyName.equals("loginTimeout"))
					hosts[n].loginTimeout = value;
				if (propertyName.equals("asciiStringParameters"))
					hosts[n].asciiStringParameters = value;
				if (propertyName.equals("booleanLiterals"))
					hosts[n].booleanLiterals = value;
				if (propertyName.equals("lastUpdateCount"))
					hosts[n].lastUpdateCount = value;
			}
		}
	}

	public void createStatementPool() {
		prepStmtPool = new StatementPool();
	}
	/**
	 * Only the exact strings "1" and "true" count, so "TRUE", "yes" and null all give false.
	 */
	private boolean	isTrueValue(String s) {
		if (s == null)
			return false;
		return s.equals("1") || s.equals("true");
	}
	public java.sql.Connection connect(java.util.Properties userSuppliedInfo,BasePooledConnection vconnection)
			throws JSQLException {
		// Kept so JTAInstall can open a second connection with the same properties.
		lastConnectionProperties = userSuppliedInfo;
		isLogging = Log.isEnabled();
		this.pooledConnection = vconnection;
		hosts = new HostConfig[MAX_HOSTS];
		for(int n=0; n<MAX_HOSTS; ++n)
			hosts[n] = new HostConfig();

		// A missing user or password becomes "" rather than null, so every host gets a string to
		// write into the login packet.
		String sp = (String) userSuppliedInfo.getProperty("user");
		if(sp==null)
			sp = "";
		applyHostSetting("user",sp);

		sp = (String) userSuppliedInfo.getProperty("password");
			if(sp==null)
				sp = "";
		applyHostSetting("password",sp);

		sp = (String) userSuppliedInfo.getProperty("databaseName");
		// Falls back to "database"; if both are missing, null reaches applyHostSetting and the
		// hosts keep their default database name.
		if(sp==null)
			sp = userSuppliedInfo.getProperty("database");
		applyHostSetting("databaseName",sp);

		sp = (String) userSuppliedInfo.getProperty("serverName");
		if(sp==null) {
			sp = userSuppliedInfo.getProperty("host");
		}
		if(sp==null)
			sp = "localhost";
		applyHostSetting("serverName",sp);

		sp = (String) userSuppliedInfo.getProperty("portNumber");
		if(sp==null) {
			sp = userSuppliedInfo.getProperty("port");
		}
		// A missing port or "0" becomes 1433.
		if (sp == null || sp.equals("0"))
			sp = "1433";
		applyHostSetting("portNumber",sp);

		// SQL Version
		sp = (String) userSuppliedInfo.getProperty("sqlVersion");
		if(sp==null) {
			sp = (String) userSuppliedInfo.getProperty("sqlversion");
		}
		applyHostSetting("sqlVersion",sp);

		sp = (String) userSuppliedInfo.getProperty("asciiStringParameters");
		applyHostSetting("asciiStringParameters",sp);

		sp = (String) userSuppliedInfo.getProperty("booleanLiterals");
		applyHostSetting("booleanLiterals",sp);

		sp = (String) userSuppliedInfo.getProperty("lastUpdateCount");
		applyHostSetting("lastUpdateCount",sp);

		sp = (String) userSuppliedInfo.getProperty("disableStatementPooling");
		applyHostSetting("disableStatementPooling",sp);

		sp = (String) userSuppliedInfo.getProperty("codepage");
		applyHostSetting("codepage",sp);

		// login Timeout
		sp = (String) userSuppliedInfo.getProperty("loginTimeout");
		applyHostSetting("loginTimeout",sp);

		// lock Timeout
		sp = (String) userSuppliedInfo.getProperty("lockTimeout");
		applyHostSetting("lockTimeout",sp);

		createStatementPool();

		// Tries hosts in order: a successful logon breaks out, and only a TCP IOException with a
		// present next host continues, so the loop always ends in a break or a throw.
		for(int n=0; n<MAX_HOSTS; ++n) {
			HostConfig hostConfig = hosts[n];
			log("Connection attempt number "+(connectAttempts+1)
				+" Connection ID:"+this.nConnectionId
				+" for host:"+hostConfig.serverName
				+" database:"+hostConfig.databaseName
				+" SQL6.5:"+(!tds7)
			);
			int			errorResponseIndex = 0;
			short	portNumberShort;
			try {
				// Parsed as a short, so a port such as 40000 throws NumberFormatException and is
				// reported as an invalid port.
				portNumberShort	= new Short(hostConfig.portNumber).shortValue();
			} catch (java.lang.NumberFormatException nfe) {
				throw new JSQLException(this,this,"Invalid port number:"+hostConfig.portNumber,false);
			}
			// Only the exact value "6" switches to the older protocol; nothing here sets tds7
			// back, so later hosts in the same call stay on it.
			if ( ("6").equals( (String) hostConfig.sqlVersion))
				tds7 = false;
			// These three flags are only ever switched on here, so a true value from an earlier
			// host carries over to later ones.
			if (isTrueValue(hostConfig.asciiStringParameters)) this.asciiStringParameters = true;
			if (isTrueValue(hostConfig.booleanLiterals)) this.booleanLiterals = true;
			if (isTrueValue(hostConfig.lastUpdateCount)) this.lastUpdateCount = true;
			bDisableStatementPooling = false;
			bDisableStatementPooling = false;
			if(isTrueValue(hostConfig.disableStatementPooling))
				bDisableStatementPooling = true;
			// An empty codepage string is treated the same as none.
			codePage = null;
			if (hostConfig.codepage != null) {
				if (hostConfig.codepage.length() > 0) {
					codePage = hostConfig.codepage;
				}
			}
			// 0 means connect inline with no helper thread; negative or unparsable values leave it
			// at 0.
			int				loginTimeout = 0;
			if (hostConfig.loginTimeout != null) {
				try { int t = new Integer(hostConfig.loginTimeout).intValue();if(t>=0) loginTimeout = t;}
				catch(NumberFormatException e) {}
			}
			nLockTimeout = -1;
			if (hostConfig.lockTimeout != null) {
				try { int t = new Integer(hostConfig.lockTimeout).intValue();if(t>=0) nLockTimeout = t; }
				catch(NumberFormatException e) {}
			}
			try {
				if (loginTimeout != 0) {
					Thread thread = new Thread(this);
					thread.setDaemon(true);
					threadServerName = hostConfig.serverName;
					threadPort = portNumberShort;
					threadSql7 = tds7;
					thread.start();
					Thread currentThread = Thread.currentThread();
					// Polls every 100 ms, so the count is seconds times ten: a 15-second timeout
					// gives 150 polls, about 15 s in total.
					int maxLoopCount = (int)(loginTimeout * 10);
					for(int i=0; i<maxLoopCount; ++i) {
						try { Thread.sleep(100); } catch (InterruptedException ie2) {}
						// Ends the wait early once run has stored a socket or recorded a failure.
						if (tcpConnection != null || threadException != null)
							break;
					}
					// Interrupts while holding the thread's monitor, the same lock run takes, so
					// run either stores its socket first or sees the interrupt and closes it.
					synchronized(thread) {
						thread.interrupt();
					}
					// Failures from the helper thread are rethrown as SQLState 08S01 and never
					// reach the failover catch below.
					if (threadException != null)
						throw new JSQLException(this,this,threadException.toString(),"08S01",0,false);
					if (tcpConnection == null)
						throw new JSQLException(this,this
							,"Connection attempt timed out afer "+loginTimeout+" seconds","08S01",0,false);
				}
				else
					tcpConnection = new TcpConnection(this,hostConfig.serverName,portNumberShort,tds7);
			}
			catch(IOException ioe) {
				// Only the inline connect can throw IOException here, so failover applies only
				// when loginTimeout is 0.
				String s = "TCP/IP connection failed to host:"+ioe.toString();
				if (n+1<MAX_HOSTS && hosts[n+1].present) {
					System.out.println("Failed connection to "+s+", trying next failover..");
					continue;
				}
				else
					throw new JSQLException(this,this,s,"08S01",0,false);
			}
			try {
				// A logon failure closes the socket and ends connect at once, without trying
				// further hosts.
				logon(hostConfig.databaseName,hostConfig.user,hostConfig.password,buildConnectionSql(hostConfig.databaseName),loginTimeout);
			} catch(JSQLException le) {
				tcpConnection.close();
				tcpConnection = null;
				throw le;
			}
			connectAttempts++;
			bIsOpen = true;
			break;
		}
		// Runs after the logon succeeds; when the limit is exceeded, checkLicenseConnections has
		// already closed this connection.
		String licenseMessage = null;
		licenseMessage = checkLicenseConnections(this);
		if (licenseMessage != null) {
			log(licenseMessage);
			throw new JSQLException(this,this,licenseMessage,false);
		}
		return this;
	}
	public void	run() {
		try {
			// Runs on the helper thread from connect and uses the thread fields connect filled in
			// before starting it.
			TcpConnection c = new TcpConnection(this,threadServerName,threadPort,threadSql7);
			// Locks its own Thread object, which is the lock connect holds while interrupting, so
			// checking the interrupt and storing the socket form one step.
			Thread self = Thread.currentThread();
			synchronized(self) {
				// Interrupted means the caller stopped waiting, so nobody will take this connection.
				if (self.isInterrupted())
					c.close();
				else
					tcpConnection = c;
			}
		} catch(IOException ioe2) {
			// Reported through a field because run cannot throw; connect checks it after polling.
			threadException = ioe2;
		}
		catch(JSQLException sqle) {
			threadException = sqle;
		}
	}
	/**
	 * The new object runs the constructor, so it gets its own id and packets, and then copies the
	 * physical connection's state through clone.
	 */
	public	java.sql.Connection getLogicalConnectionHandle(com.zallevia.datasource.BasePooledConnection vconnection)
			throws java.sql.SQLException {
		JSQLConnection pConn = new JSQLConnection();
		pConn.pooledConnection = vconnection;
		pConn.clone(this);
		// Looks up notifyEvent(SQLException) once, on the first handle, and throws if the pool
		// class lacks it.
		if(notifyEventMethod==null) {
			Class c = vconnection.getClass();
			Class[] pc = new Class[1];
			pc[0] = java.sql.SQLException.class;
			try {
				notifyEventMethod	= c.getMethod("notifyEvent",pc);
			} catch (NoSuchMethodException nsme) {
				throw new java.sql.SQLException(nsme.toString());
			}
		}
		return pConn;
	}
	/**
	 * Shares the source's socket and statement pool rather than copying them;
	 * transactionIsolation, metaData and hosts are not copied, so the handle starts at
	 * READ_COMMITTED.
	 */
	public void	clone(JSQLConnection p) {
		this.tcpConnection			= p.tcpConnection;
		this.tds7					= p.tds7;
		resetState();
		this.bIsOpen				= true;
		this.sConnectURL			= p.sConnectURL;
		this.catalog				= p.catalog;
		this.codePage				= p.codePage;
		this.sSQLServerVersion		= p.sSQLServerVersion;
		this.nNextSavePointId		= p.nNextSavePointId;
		this.bDisableStatementPooling
									= p.bDisableStatementPooling;
		this.asciiStringParameters	= p.asciiStringParameters;
		this.lastUpdateCount		= p.lastUpdateCount;
		this.booleanLiterals		= p.booleanLiterals;
		this.prepStmtPool			= p.prepStmtPool;
		this.lastConnectionProperties
									= p.lastConnectionProperties;
		this.nLockTimeout			= p.nLockTimeout;
		this.autoCommit				= p.autoCommit;
		log("Connection allocated from pool ID:"+this.nConnectionId);
	}
	/**
	 * Buffers the SQL and starts a query packet (type 1), then has sendAndReceive read the reply
	 * with the token in packets[0]; the response is not inspected.
	 */
	protected synchronized void	executeSql(String sql,String from,boolean noWait) throws JSQLException {
		writeSetting(sql);
		beginPacket((byte)1,0,noWait);			// query packet
		packets[0].writeByte((byte)-3);
		ServerResponse response = sendAndReceive(this,packets,1,false,from,false);
	}
	/**
	 * A textsize of 2147483647, Integer.MAX_VALUE, keeps text values from being cut short; with
	 * nLockTimeout 5000 on tds7 the batch ends " set lock_timeout 5000".
	 */
	protected String buildSessionSettingsSql()
	{
		String sql = "set quoted_identifier,ansi_null_dflt_on,ansi_padding on "
						+ "set textsize 2147483647";
		if(nLockTimeout>-1 && tds7)
			sql += " set lock_timeout "+nLockTimeout;
		return sql;
	}
	/**
	 * Records the new catalog as soon as the statement is built, before the server has run it;
	 * null or empty returns "" and leaves catalog unchanged.
	 */
	protected synchronized String buildUseCatalogSql(String catalog) {
		if(catalog==null || catalog.length()<=0)
			return "";
		if(catalog.length()>0) {
			this.catalog = catalog;
			return "use "+JSQLConfig.quoteName(catalog);
		}
		return "";
	}
	/**
	 * Any level other than the four standard ones throws, so TRANSACTION_NONE would fail here if
	 * setTransactionIsolation did not skip 0 first.
	 */
	protected String	buildIsolationLevelSql() throws JSQLException {
		String sql = "set transaction isolation level ";
		switch(this.transactionIsolation) {
		case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
			sql += " read uncommitted ";
			break;
		case java.sql.Connection.TRANSACTION_READ_COMMITTED:
			sql += " read committed ";
			break;
		case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
			sql += " repeatable read ";
			break;
		case java.sql.Connection.TRANSACTION_SERIALIZABLE:
			sql += " serializable ";
			break;
		default:
			throw new JSQLException(this,this,"Invalid transaction level:"+transactionIsolation,false);
		}
		return sql;
	}
	protected String	buildImplicitTransactionSql() {
		String sql;
		if (this.autoCommit)
			sql = "set implicit_transactions off ";
		else
			sql = "set implicit_transactions on ";
		return sql;
	}
	/**
	 * Builds the single batch that logon sends through changeSettings; with defaults and no
	 * database it starts with a space and ends "set transaction isolation level  read committed
	 * set implicit_transactions off ".
	 */
	protected String	buildConnectionSql(String databaseName) throws JSQLException {
		return buildUseCatalogSql(databaseName)
				+" "+buildSessionSettingsSql()
				+" "+buildIsolationLevelSql()
				+" "+buildImplicitTransactionSql();
	}
	public String getUrl() {
		return this.sConnectURL;
	}
	// mode: 0 plain statement, 1 prepared statement, 2 callable statement
	public java.sql.Statement makeStatement(int mode,String sql,int rstype,int concur,boolean returnGenKey)
			throws JSQLException {
		// The overloads without type arguments pass -1 for result-set type and concurrency;
		// returnGenKey is not passed to any statement.
		if(mode==0)
			return new PlainStatement(this,this.tcpConnection,rstype,concur
				,codePage,lastUpdateCount,booleanLiterals,tds7);
		if(mode==1) {
			return new PreparedStatementImpl(this,this.tcpConnection,sql,rstype,concur
				,codePage,lastUpdateCount,booleanLiterals,tds7,asciiStringParameters,false);
		}
		if(mode==2) {
			return new CallableStatementImpl(this,this.tcpConnection,sql,rstype,concur
				,codePage,tds7,asciiStringParameters);
		}
		// Any mode other than 0, 1 or 2 yields null.
		return null;
	}
	public java.sql.Statement createStatement() throws JSQLException {
		return makeStatement(0,null,-1,-1,false);
	}
	public java.sql.PreparedStatement prepareStatement(String sql) throws JSQLException {
		return (PreparedStatementImpl) makeStatement(1,sql,-1,-1,false);
	}
	public java.sql.CallableStatement prepareCall(String sql) throws JSQLException {
		return (java.sql.CallableStatement) makeStatement(2,sql,-1,-1,false);
	}
	/**
	 * Returns the SQL unchanged, with no escape translation.
	 */
	public String nativeSQL(String sql) throws JSQLException {
		return sql;
	}
	/**
	 * Turning auto-commit on commits any open transaction. Turning it off
	 * starts a transaction at once.
	 */
	public	synchronized void setAutoCommit(boolean v) throws JSQLException {
		// Returning early on an unchanged value keeps repeated calls from issuing extra BEGIN TRAN
		// batches.
		if(v==autoCommit)
			return;
		if(v) {
			// switching autocommit on, commit the open transaction
			if(!autoCommit) {
				sendCommit("setAutoCommit");
			}
		}
		// Set before sendStartTran, so if that batch fails the flag is already false.
		autoCommit = v;
		if(!autoCommit) {
			sendStartTran("setAutoCommit");
		}
	}
	public	boolean getAutoCommit() throws JSQLException {
		return autoCommit;
	}
	private	synchronized void unused_sync(String msg) {
	}
	public synchronized void	sendCommit(String msg) throws JSQLException {
		// The @@TRANCOUNT guard makes this harmless when no transaction is open.
		executeSql("IF @@TRANCOUNT > 0 COMMIT TRAN",msg,false);
	}
	public synchronized void	sendRollback(String msg) throws JSQLException {
		executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN",msg,false);
	}
	public synchronized void	sendStartTran(String msg) throws JSQLException {
		// Opens a transaction only when none is open, so repeated calls do not nest transactions.
		executeSql("IF @@TRANCOUNT = 0 BEGIN TRAN",msg,false);
	}
	/**
	 * Does nothing under auto-commit; otherwise it commits and then opens the next transaction at
	 * once, so manual mode always has one open.
	 */
	public void commit() throws JSQLException {
		if(autoCommit)
			return;
		sendCommit("Connection::commit");	// commit & go
		sendStartTran("Connection::commit");
	}
	public void rollback() throws JSQLException {
		if(autoCommit)
			return;
		sendRollback("Connection::rollback");	// rollback & go
		sendStartTran("Connection::rollback");
	}
	/**
	 * Calling close twice is harmless because of bIsOpen. A logical handle rolls back unless its
	 * pool is XA, then tells the pool with a null event and keeps the socket open; a physical
	 * connection closes its socket.
	 */
	public	synchronized void close() throws JSQLException {
		if(!bIsOpen) {
			return;
		}
		bIsOpen = false;
		if (isLogicalConnection()) {
			if (!autoCommit) {
				// JTA support: XA connections keep their transaction
				if (!pooledConnection.isXA()) {
					executeSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN","close connection",false);
				}
			}
			notifyPooledConnection(null);
			log("Connection closed and returned to connection pool ID:"+this.nConnectionId);
		} else {
			tcpConnection.close();
			tcpConnection = null;
			log("Connection closed ID:"+this.nConnectionId);
		}
	}
	public	boolean isClosed() throws JSQLException {
		return !bIsOpen;
	}
	/**
	 * Built once on first call and then reused.
	 */
	public	synchronized java.sql.DatabaseMetaData getMetaData() throws JSQLException {
		if(metaData == null) {
			metaData = new DatabaseMetaDataImpl(this,tds7);
		}
		return metaData;
	}
	/**
	 * Read-only mode is ignored; isReadOnly always reports false.
	 */
	public synchronized void setReadOnly(boolean readOnly) throws JSQLException {
		return; // no op
	}
	public boolean isReadOnly() throws JSQLException {
		return false;
	}
	/**
	 * null is ignored; the catalog field changes only if the use statement succeeds, and the
	 * statement is closed either way.
	 */
	public synchronized void setCatalog(String catalog) throws JSQLException {
		if(catalog==null)
			return;
		PlainStatement statement = (PlainStatement) createStatement();
		try {
			statement.executeUpdate("use "+JSQLConfig.quoteName(catalog));
			this.catalog = catalog;
		} finally {
			statement.close();
		}
	}
	public String getCatalog() throws JSQLException {
		return this.catalog;
	}
	/**
	 * 0 (TRANSACTION_NONE) is ignored. The new level is stored first so buildIsolationLevelSql can
	 * read it, and put back if invalid: level 3 throws and restores the previous value.
	 */
	public synchronized void setTransactionIsolation(int level) throws JSQLException {
		if(level==0)
			return;
		int previous = transactionIsolation;
		transactionIsolation = level;
		String sql;
		try {
			sql = buildIsolationLevelSql();
		} catch(JSQLException e) {
			transactionIsolation = previous;
			throw e;
		}
		executeSql(sql,"setTransactionIsolation",false);
	}
	public int getTransactionIsolation() throws JSQLException {
		return this.transactionIsolation;
	}
	/**
	 * Returns only the first stored warning, or null when there are none.
	 */
	public SQLWarning getWarnings() throws JSQLException {
		if(this.warnings==null)
			return null;
		return (SQLWarning) warnings.elementAt(0);
	}
	public void clearWarnings() throws JSQLException {
		warnings = null;
	}
	public java.sql.Statement createStatement(int rstype,int rsconc) throws JSQLException {
		return makeStatement(0,null,rstype,rsconc,false);
	}
	public java.sql.PreparedStatement prepareStatement(String sql, int rstype,int rsconc) throws JSQLException {
		return (java.sql.PreparedStatement) 
			makeStatement(1,sql,rstype,rsconc,false);
	}
	public java.sql.CallableStatement prepareCall(String sql, int rstype,int rsconc) throws JSQLException {
		return (java.sql.CallableStatement)
			makeStatement(2,sql,rstype,rsconc,false);
	}
	/**
	 * Type maps are not supported: both methods always throw.
	 */
	public void	setTypeMap(java.util.Map m) throws JSQLException {
		unsupported();
	}
	public	java.util.Map getTypeMap() throws JSQLException {
		unsupported();
		return null;
	}
	/**
	 * Static and synchronized, so connections are checked one at a time. With a limit it counts
	 * server processes whose program_name equals the local host name, this new one included. A
	 * limit of 1 with a count of 2 closes this connection and reports 1 already connected.
	 */
	final static synchronized String checkLicenseConnections(JSQLConnection jc) {
		String errMsg = null;
		int maxCurrentConnections = 0;
		licenseMaxConnections = loadLicense(jc);
		if(licenseMaxConnections == 0)
			return null;	// unlimited
		if (true) {
			try {
				PlainStatement statement = (PlainStatement) jc.createStatement();
				java.sql.ResultSet rs = (ResultSetImpl) statement
					.executeQuery("select count(program_name) from master.dbo.sysprocesses"
						+" where program_name = '"+JSQLConfig.getHostName()+"'");
				if(rs.next()) {
					maxCurrentConnections = rs.getInt(1);
				}
				if (maxCurrentConnections > licenseMaxConnections) {
					jc.close();
					//-1 because this connection doesnt actually count
					errMsg = "This license allows a maximum of "+licenseMaxConnections
						+" connections and "+(maxCurrentConnections-1)
						+" are already connected";
				}
			}
			catch(JSQLException sqle) {
				// A failing count query also returns a message, so connect fails too.
				errMsg = "CheckLicense Exception:"+sqle;
			}
		}
		return errMsg;
	}
	/**
	 * Works the limit out once and caches it in licenseMaxConnections. It loads a Properties
	 * object reflectively from one of two class names, and every failure sets the limit to 1. The
	 * result is 0 for unlimited or 1 for limited.
	 */
	private final synchronized static int loadLicense(JSQLConnection connection) {
		String message = "";
		if (licenseMaxConnections >=0)
			return licenseMaxConnections;

		try {
			java.util.Properties	props = null;
			try {
				props = (java.util.Properties)Class.forName("JSQLLicense").newInstance();
			}
			catch(ClassNotFoundException cnfe) {
				props = (java.util.Properties)Class.forName("com.zallevia.license.License").newInstance();
			}
			String		programName = props.getProperty("", "");
			String		oemKey = props.getProperty("");
			String		limitationCode = props.getProperty("", "1");
			// setProperty returns the previous value, so tempLicense receives the old "license"
			// entry while that entry is set to "".
			String		tempLicense = (String)props.setProperty("license", "");
			String	expirationDate = null;

			try {
				char letter = (char)(limitationCode.charAt(0) + 'A');
				char numberValue = (char)(oemKey.charAt(74));
				tempLicense = tempLicense.substring(75).trim();
				expirationDate = oemKey.substring(75).trim();
				letter = limitationCode.charAt(0);
				letter = (char)(numberValue + 'Z');
				letter = oemKey.charAt(70);
				letter = oemKey.charAt(71);
	
				// With no expiry text it compares the last character read into letter against the
				// digit for the driver's major version, when that is 3 or more. Otherwise the text
				// is parsed as epoch milliseconds and compared with the current time.
				if(expirationDate.length()==0) {
	
					int localVersion = JSQLConfig.getMajorVersion();
					if(localVersion >= 3 && letter < '0'+localVersion) {
						message = " invalid license. The license found was a version "+letter+" license. "
								+"Please contact ExampleSoft for a license upgrade.";
						licenseMaxConnections = 1;
					} else
						licenseMaxConnections = 0;
				} else {
					Long expires = new Long(expirationDate);
					Date expiration = new Date(expires.longValue());
					Date today = new Date(new java.util.Date().getTime());
					try{
						if (today.before(expiration)) {
							licenseMaxConnections = 0;
							message = ("expires on:" + expiration.toString());
						} else {
							licenseMaxConnections = 1;
							message = ("*** expired *** expired on:"
									+ expiration.toString());
						}
					} catch (NoSuchMethodError e) {
						licenseMaxConnections = 1;
					}
	
				}
				
			} catch (Exception e) {
				licenseMaxConnections = 1;
				message = "license error exception:" + oemKey + " excp="
				+ e.toString();
			} // catch
		} // try 
		catch (Exception e) {
			licenseMaxConnections = 1;
			message = "no license was found";
		} finally {
			// Reports any message or limit to standard output and to the connection log; an
			// unlimited license with no message prints nothing.
			if (message.length() > 0 || licenseMaxConnections > 0) {
				String out = "";
				if (licenseMaxConnections > 0)
					out = "maximum connections is:" + licenseMaxConnections;
				else
					out = "unlimited connections";
				String s = "JSQLConnect(" + JSQLConfig.getMajorVersion()
						+ "." + JSQLConfig.getMinorVersion();
				s = s + ")" + ") Trial license - " + message + ", "
						+ out;
	
				// for non-servlet programs
				System.out.println(s);
				// for servlet programs
				connection.log(s);
			}
		}

		return licenseMaxConnections;
	}
	/**
	 * isLogging is captured in connect, so a connection that never ran connect logs nothing.
	 */
	public final void log(String message) {
		if(isLogging)
			Log.log("("+nConnectionId+") "+message);
	}
	/******************************
	method: logon
	login action
	******************************/
	private final synchronized void logon(String database,String username,String password,String connectionSql
			,int loginTimeout)
			throws JSQLException
	{
		// tds7 sends the NTLM-style login as packet type 16, otherwise the older login as type 2.
		// Success stores the server version and sends the settings batch; any other response is
		// read as an error and thrown.
		if (tds7) {
			buildNtlmNegotiate(username,password);
			beginPacket((byte)16,loginTimeout,false);
		} else {
			buildLoginPacket(username,password);
			beginPacket((byte)2,loginTimeout,false);
		}
		TdsPacket [] packets = new TdsPacket[1];
		packets[0] = new TdsPacket((byte)-83);		// login acknowledgement token
		ServerResponse response = sendAndReceive(this,packets,packets.length,false,"Logon",false);
		if(response instanceof LoginAckResponse) {
			this.sSQLServerVersion = ((LoginAckResponse)response).serverVersion;
			changeSettings(connectionSql);
		} else {
			String message = ((ErrorResponse)response).getMessage();
			throw new JSQLException(this,this,message,false);
		}
	}
	/**
	 * Needs lastConnectionProperties, so connect must have run on this instance first. For each of
	 * eight procedures it drops the procedure, adds it from the DLL and grants EXECUTE to PUBLIC.
	 * A drop error that is not "Cannot drop the procedure" stops the loop. Errors are rethrown
	 * with only their message after the second connection closes.
	 */
	public 	final void JTAInstall() throws SQLException {
		JSQLConnection conn = new JSQLConnection();
		SQLException sqlex = null;
		final String callerHeader = "JTA_Install:";
        java.util.Vector procs = new java.util.Vector();
        procs.add("master..xp_jsql_xa_init");
        procs.add("master..xp_jsql_xa_start");
        procs.add("master..xp_jsql_xa_end");
        procs.add("master..xp_jsql_xa_prepare");
        procs.add("master..xp_jsql_xa_commit");
        procs.add("master..xp_jsql_xa_rollback");
        procs.add("master..xp_jsql_xa_recover");
        procs.add("master..xp_jsql_xa_forget");
		try {
			conn.connect(lastConnectionProperties,null);
			CallableStatement sp_dropextendedproc = conn.prepareCall("{call sp_dropextendedproc(?)}");
			CallableStatement sp_addextendedproc = conn.prepareCall("{call sp_addextendedproc(?, ?)}");
			Statement		  stmt = conn.createStatement();
			for (int i = 0; i < procs.size(); i++) {
				String funcName = (String) procs.elementAt(i);
				String dllName = "JSQL_XA.dll";
				sp_dropextendedproc.setString(1,funcName);
				try {
					sp_dropextendedproc.execute();
				}
				catch(SQLException sqle) {
					if (sqle.getMessage().indexOf("Cannot drop the procedure") < 0) {
						sqlex = new SQLException(sqle.getMessage());
						break;
					}
				}
				sp_addextendedproc.setString(1,funcName);
				sp_addextendedproc.setString(2,dllName);
				sp_addextendedproc.execute();
				stmt.executeUpdate("GRANT EXECUTE ON "+funcName+" TO PUBLIC");
			}
			sp_dropextendedproc.close();
			sp_addextendedproc.close();
		}
		catch(SQLException sqle) {
			sqlex = new SQLException(sqle.getMessage());
		} finally {
			// Checked because connect may fail before bIsOpen is set.
			if(conn.bIsOpen)
				conn.close();
		}
		if (sqlex != null)
			throw sqlex;
	}
	/**
	 * Writes xid type 1 with a zero-length cookie, sent as packet type 14 with no cookie data.
	 */
	public final void JTAUnenlistConnection() throws JSQLException {
		int TM_SERVERXID = 1;
		int	nCookieLen = 0;
		writeShort((short)TM_SERVERXID);	// xidtype
		writeShort((short)nCookieLen);		// cookielen
		beginPacket((byte)14,0,false);		// MS DTC packet
		TdsPacket [] packets = new TdsPacket[1];
		packets[0] = new TdsPacket((byte)-3);
		ServerResponse response = sendAndReceive(this,packets,packets.length,false,"MS_DTC",false);
	}
	/**
	 * The cookie length is written as a 16-bit value, so a cookie longer than 32767 bytes gives a
	 * negative length, and a null cookie fails at .length.
	 */
	public final void JTAEnlistConnection(byte [] xidCookie) throws JSQLException {
		int TM_SERVERXID = 1;
		int	nCookieLen = xidCookie.length;
		writeShort((short)TM_SERVERXID);	// xidtype
		writeShort((short)nCookieLen);		// cookielen
		writeBytes(xidCookie);				// the cookie data
		beginPacket((byte)14,0,false);		// MS DTC packet
		TdsPacket [] packets = new TdsPacket[1];
		packets[0] = new TdsPacket((byte)-3);
		ServerResponse response = sendAndReceive(this,packets,packets.length,false,"MS_DTC",false);
	}
	/**
	 * Works like executeSql, but uses its own one-packet array and always waits for the reply.
	 */
	public 	synchronized void changeSettings(String sql) throws JSQLException {
		writeSetting(sql);
		beginPacket((byte)1,0,false);		// query packet
		TdsPacket [] packets = new TdsPacket[1];
		packets[0] = new TdsPacket((byte)-3);
		sendAndReceive(this,packets,packets.length,false,"Change Settings",false);
	}
	/**
	 * XORs each char with 0x5A5A, then swaps the two nibbles of each byte: 'a' (0x0061) becomes
	 * 0x5A3B, then 0xA5B3. The length stays the same, and only the NTLM login uses it, on the
	 * password.
	 */
	private static final String xorTransform(String s) {
		int xorChar = 0x5A5A;
		int len = s.length();
		char [] buf = new char[len];
		for(int n=0; n<len; ++n) {
			int xc = s.charAt(n) ^ xorChar;
			xc = ((xc << 4) & 0xF0F0) | ((xc >> 4) & 0xF0F);	// swap nibbles
			buf[n] = (char) xc;
		}
		return new String(buf);
	}
//////////////////////////////////////////////////////////////////////////
//  buildNtlmNegotiate
//////////////////////////////////////////////////////////////////////////
private void buildNtlmNegotiate(String username,String password) throws JSQLException
{
	// The fixed header before the strings adds up to exactly 86 bytes, counting these 21 and 6
	// bytes with the 26 shorts and the 10 leading bytes, so the first string starts at baseOfs.
	byte [] nl0 = new byte[] { 6,-125,-14,-8,-1,0,0,0,0,-32,3,0,0,-120,-1,-1,-1,0x36,4,0,0 };
	byte [] nl1 = new byte[] { 0x00,0x40,0x33,(byte)0x9A,0x6B,0x50 };
	final byte [] ssp1 = "NTLMSSP".getBytes();
	int baseOfs = 86;
	String hostName = JSQLConfig.getHostName();
	// Strings take two bytes per character: user "sa", password "pw" and host "HOST1" give
	// 86+2*(2+2+5+8+8)=136, so packetLen is 184.
	int ntlmSspLength = baseOfs
		+ (username.length()+password.length()+hostName.length()+APP_NAME.length()+APP_NAME.length())*2;
	int packetLen = ntlmSspLength+48;
	writeShort((short)packetLen);								// TDS length
	writeBytes(new byte[] { 0,0,0,0,0 });
	writeByte((byte)0x70);
	writeBytes(new byte[] { 0,0,0,0,0,0,0 });
	writeBytes(nl0);											// part of Sql headers
	writeShort((short)baseOfs);									// empty entry offset
	writeShort((short)0);										// empty entry length
	writeShort((short)baseOfs);									// user name offset
	writeShort((short)username.length());						// user name length
	// Offsets step by two bytes per character while lengths are written in characters; for the
	// example above, user sits at 86, password at 90, host at 94, application at 104, library at
	// 120, and the NTLMSSP block at 136.
	baseOfs+= username.length()*2;
	writeShort((short)(baseOfs));								// password offset
	writeShort((short)password.length());						// password length
	baseOfs+= password.length()*2;
	writeShort((short)(baseOfs));								// host name offset
	writeShort((short)hostName.length());						// host name length
	baseOfs+= hostName.length()*2;
	writeShort((short)(baseOfs));								// application name offset
	writeShort((short)APP_NAME.length());						// application name length
	baseOfs+= APP_NAME.length()*2;
	writeShort((short)0);
	writeShort((short)0);
	writeShort((short)(baseOfs));								// library name offset
	writeShort((short)APP_NAME.length());						// library name length
	baseOfs += APP_NAME.length()*2;
	writeShort((short)(baseOfs));
	writeShort((short)0);
	writeShort((short)(baseOfs));
	writeShort((short)0);
	writeBytes(nl1);											// rest of Sql message header
	writeShort((short)ntlmSspLength);							// NTLMSSP offset
	writeShort((short)48);										// NTLMSSP length
	writeShort((short)packetLen);
	writeShort((short)0);
	String xorPassword = xorTransform(password);
	writeString(username);
	writeString(xorPassword);
	writeString(hostName);
	writeString(APP_NAME);
	writeString(APP_NAME);
	// These trailing writes come to exactly 48 bytes, the NTLMSSP length declared above.
	writeBytes(ssp1);
	writeByte((byte)0);
	writeByte((byte)1);
	writeBytes(new byte[] { 0,0,0 });
	writeByte((byte)6);
	writeByte((byte)-126);
	writeBytes(new byte[22]);
	writeByte((byte)0x30);
	writeBytes(new byte[] { 0,0,0,0,0,0,0 });
	writeByte((byte)0x30);
	writeBytes(new byte[] { 0,0,0 });
}
	/**
	 * Every instance runs init, so each has its own id and packet set before connect or clone.
	 */
	public	JSQLConnection() {
		super((int)4096,false);
		init();
	}
/*****************************
method: buildLoginPacket
Construct login packet manually
******************************/
	private void buildLoginPacket(String username,String password) throws JSQLException {
		// Host names of 30 or more characters are cut to 29 for the first field; the PC-name field
		// later gets the full name.
		String hostName = JSQLConfig.getHostName();
		if(hostName.length()>=30)
			hostName = hostName.substring(0,29);
		writeFixedString(hostName,30);					// host name(PC)
		writeByte((byte)hostName.length());				// HostnameLength
		writeFixedString(username,30);					// username
		writeByte((byte)username.length());				// UsernameLength
		writeFixedString(password,30);					// password
		writeByte((byte)password.length());				// passwordLength
		writeString("00000116");
		writeFixedString("",16);						// reserved
		writeByte((byte)00);
		writeByte((byte)0xA0);
		writeByte((byte)0x24);
		writeByte((byte)0xCC);
		writeByte((byte)0x50);
		writeByte((byte)0x12);
		writeByte((byte)0x08);
		writeByte((byte)0x03);
		writeByte((byte)0x01);
		writeByte((byte)0x06);

		writeByte((byte)0x0a);
		writeByte((byte)0x09);
		writeByte((byte)0x01);
		writeByte((byte)0x01);

		writeByte((byte)0x00);
		writeByte((byte)0x00);
		writeFixedString("",7);					// Reserved
		writeFixedString(JSQLConfig.getHostName(),30);		// PC name
		writeByte((byte)0x12);
		writeFixedString(APP_NAME,30);					// app name
		writeByte((byte)APP_NAME.length());
		writeFixedString("",2);
		writeFixedString(password,253);
		writeByte((byte)(password.length()+2));
		writeByte((byte)0x04);
		writeByte((byte)0x02);
		writeByte((byte)0);		
		writeByte((byte)0);		
		String ClientName = JSQLConfig.getHostName();
		writeFixedString(ClientName,10);
		writeByte((byte)ClientName.length());
		writeByte((byte)0x06);
		writeByte((byte)00);
		writeByte((byte)00);
		writeByte((byte)00);
		writeByte((byte)00);
		writeByte((byte)0x0d);
		writeByte((byte)17);
		// next is current language
		writeFixedString("us_english",30);						
		writeByte((byte)10);					
		writeByte((byte)0x1);					
		writeByte((byte)0);				
		writeByte((byte)0);				
		writeFixedString("",8);
		writeByte((byte)0);
		writeByte((byte)0);
		writeByte((byte)0);
		writeFixedString("iso_1",30);	// character set
		writeByte((byte)5);
		writeByte((byte)0);
		// Needs tcpConnection to be open already, as connect ensures before logon.
		writeFixedString(
			new Integer((int)tcpConnection.getPacketSize()).toString()
			,6);
		writeByte((byte)3);
		writeFixedString("",8);
	}
	/**
	 * A null result tells the caller no pooled handle is available. That happens when pooling is
	 * disabled, the protocol is older, preparedStatementMode is not 0, the pool is full, there are
	 * no parameters, or there is more than one LONGVARCHAR. A cached handle is looked up by SQL
	 * text and descriptors.
	 */
	public synchronized IntHolder getPreparedStatementHandle(String sql,ParameterDescriptor [] pda)
			throws JSQLException
	{
		if(this.bDisableStatementPooling)
			return null;
		if(tds7 && JSQLConfig.preparedStatementMode == 0) {
			IntHolder ih;
			ih = prepStmtPool.find(sql,pda);
			if(ih!=null) {
				return ih;	// found
			}
			if(prepStmtPool.isFull())
				return null;
			int	numberOfParams = pda.length;
			if(numberOfParams==0)
				return null;// no parameters
			int	bigStringCount = 0;
			for(int n=0; n<numberOfParams; ++n) {
				if(pda[n].sqlType==Types.LONGVARCHAR)
					++bigStringCount;
			}
			if(bigStringCount>1)
				return null;// only one big string is allowed
			ih = prePrepare(sql,pda);
			if(ih!=null) {
				prepStmtPool.add(sql,ih,pda);
				return ih;
			}
			throw new JSQLException(this,this
				,"No prepared handle for statement:"+sql,true);
		}
		return null;
	}
	/**
	 * Sends sp_prepare as an RPC: a handle output slot, the type list, the SQL with markers, and
	 * an options value of 1. Text over 4000 characters goes through writeLongParam. A missing
	 * handle response throws.
	 */
	public IntHolder prePrepare(String sql,ParameterDescriptor [] pda)
		throws JSQLException
	{
		IntHolder handle = new IntHolder();
		ServerResponse response = null;
		StringBuffer paramList = buildParamTypeDefinitions(handle,pda);
			char [] sql2 = replaceParameterMarkers(sql);
			writeShort((short)10);
			writeString("sp_prepare");
			writeByte((byte)00);	// argument option 0:none 1:notify if desc changes
			writeByte((byte)0);		// status: 0 for none; 1 for default value; 2 for output val
			writeRpcParam(null,0,false,true);
			// next is statement parameter definitions(like sp_executesql)
			String details = new String(paramList);
			if(details.length()>4000) {
				this.writeLongParam(null,details,false);
			}
			else {
				writeRpcParam(null,details,false);
			}
			if(sql2.length>4000) {
				this.writeLongParam(null,new String(sql2),false);
			} else {
				writeRpcParam(null,new String(sql2),false);
			}
			writeRpcParam(null,1,false,false);
			beginPacket((byte)3,0,false);		// RPC packet
			packets[0].writeByte((byte)-84);
			response = sendAndReceive(this,packets,1,false,"retrieve prepared statement handle",false);
			if (response instanceof PreparedHandleResponse) {
				PreparedHandleResponse ph = (PreparedHandleResponse) response;
				// Assembles the handle little-endian from four bytes: 10 27 00 00 (hex) gives
				// 0x2710 = 10000.
				handle.value = ph.handleBytes[0] & 0xff;
				handle.value += (ph.handleBytes[1] & 0xff)<<8;
				handle.value += (ph.handleBytes[2] & 0xff)<<16;
				handle.value += (ph.handleBytes[3] & 0xff)<<24;
				return handle;
			}
			throw new JSQLException(this,this,"Cannot retrieve handle for prepared statement",true);
	}
	public StringBuffer buildParamTypeDefinitions(IntHolder handle,ParameterDescriptor [] pda)
			throws JSQLException
	{
		StringBuffer paramList = new StringBuffer();
		int numberOfParams = pda.length;
		char [] buf = new char[10];
		for(int n=0; n<numberOfParams; ++n) {
			if(n>0)	// comma separator
				paramList.append(',');
			int sqlType = pda[n].sqlType;
			int paramLen = writeParamMarker(n,buf);
			for(int k=0; k<paramLen; ++k)
				paramList.append(buf[k]);
			paramList.append(' '); // skip space
			switch(sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				paramList.append("bit");
				break;
			case Types.TINYINT:
				paramList.append("tinyint");
				break;
			case Types.BIGINT:
				// BIGINT is declared as decimal(28,0) rather than bigint.
				paramList.append("decimal(28,0)");
				break;
			case Types.LONGVARBINARY:
				paramList.append("image");
				pda[n].isLargeObject = true;
				break;
			case Types.LONGVARCHAR:
				if (pda[n].textValue != null&& pda[n].textIsAscii) {
					paramList.append("text");
				} else
					paramList.append("ntext");
				pda[n].isLargeObject = true;
				break;
			case Types.BINARY:
				if(pda[n].bytesValue!=null && pda[n].bytesValue.length>8000) {
					paramList.append("image");
					pda[n].isLargeObject = true;
				}
				else
					paramList.append("varbinary(8000)");
				break;
			case Types.VARCHAR:
			case Types.CHAR:
				{
					// ASCII mode allows 8000 characters before switching to text, Unicode mode
					// 4000 before ntext, so a 5000-character string is varchar(8000) in ASCII mode
					// but ntext otherwise.
					int maxSize = this.asciiStringParameters ? 8000 : 4000;
					if(pda[n].stringValue!=null && pda[n].stringValue.length()>maxSize) {
						if(this.asciiStringParameters)
							paramList.append("text");
						else 
							paramList.append("ntext");
						pda[n].isLargeObject = true;
					} else {
						if(this.asciiStringParameters)
							paramList.append("varchar(8000)");
						else
							paramList.append("nvarchar(4000)");
					}
				}
				break;
			case Types.DECIMAL:
				{
					BigDecimal v = pda[n].decimalValue;
					// A null decimal value gets scale 4; otherwise the value's own scale is used,
					// so 12.345 gives decimal(28,3).
					int scale = 4;
					if (v != null)
						scale	= pda[n].decimalValue.scale();
					paramList.append("decimal(28,"+scale+")");
				}
				break;
			case Types.INTEGER:
				paramList.append("int");
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				paramList.append("float");
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				paramList.append("datetime");
				break;
			default:
				// 999 marks a parameter whose value was never set
				if(sqlType==999)
					throw new JSQLException(this,this,
						"Value not set for parameter number "+(n+1),false);
				// Types not listed, such as SMALLINT or REAL, are declared nvarchar(4000).
				paramList.append("nvarchar(4000)");
				break;
			}
		}
		return paramList;
	}
	public StringBuffer buildParamTypeDefinitions_Old(IntHolder handle,ParameterDescriptor [] pda)
			throws JSQLException
	{
		int sqlType;
		// Asks the server for column descriptions and throws unless the reply is a
		// ColumnDescriptionResponse.
		packets[0].writeByte((byte)-127);	// column description token
		ServerResponse response = sendAndReceive(this,packets,1,false,"buildParamDefinitions",false);
		if(!(response instanceof ColumnDescriptionResponse))
			throw new JSQLException(this,this,
				"Cannot process column descriptions for prepared statement",true);
		StringBuffer paramList = new StringBuffer();
		int numberOfInputParams = 0;
		char [] buf = new char[10];
		for(int n=0; n<numberOfInputParams; ++n) {
			if(n>0)	// comma separator
				paramList.append(',');
			ColumnDescriptor columnDescriptor = null;
			sqlType	= pda[n].sqlType;
			int paramLen = writeParamMarker(n,buf);
			for(int k=0; k<paramLen; ++k)
				paramList.append(buf[k]);
			paramList.append(' '); // skip space
			switch(sqlType) {
			case 99:
				paramList.append("NTEXT");
				break;
			case 231:
			case 239:
				paramList.append("NVARCHAR(4000)");
				break;
			case 61:
			case 111:
				paramList.append("DATETIME");
				break;
			case 36:
				paramList.append("UNIQUEIDENTIFIER");
				break;
			case 58:
				paramList.append("SMALLDATETIME");
				break;
			case 110:
				if(columnDescriptor.displayLength==8)
					paramList.append("MONEY");
				else
					paramList.append("SMALLMONEY");
				break;
			case 122:
				paramList.append("SMALLMONEY");
				break;
			case 62:
				paramList.append("FLOAT");
				break;
			case 59:
				paramList.append("REAL");
				break;
			case 109:
				if(columnDescriptor.displayLength==8)
					paramList.append("FLOAT");
				else
					paramList.append("REAL");
				break;
			case 60:
				paramList.append("MONEY");
				break;
			case 56:
			case 38:
				paramList.append("INTEGER");
				break;
			case 50:
			case 104:
				paramList.append("BIT");
				break;
			case 52:
				paramList.append("SMALLINT");
				break;
			case 48:
				paramList.append("TINYINT");
				break;
			case 35:
				paramList.append("TEXT");
				break;
			case 34:
				paramList.append("IMAGE");
				break;
			case 165:
				paramList.append("VARBINARY("+columnDescriptor.displayLength+")");
				break;
			case 173:
				paramList.append("BINARY("+columnDescriptor.displayLength+")");
				break;
			case 106:
			case 108:
			case 112:
				paramList.append("NUMERIC(28,"+columnDescriptor.scale+")");
				break;
			case 167:
			case 175:
				paramList.append("VARCHAR(8000)");
				break;
			default:
				throw new JSQLException(this,this,"buildParamTypeDefinitions unknown column type:"+sqlType,false);
			}
		}
		return paramList;
	}
	public char[] replaceParameterMarkers(String sql) throws JSQLException
	{
		char [] ss = sql.toCharArray();
		char [] buf = null;
		int		passes = 2;
		int		outLen = 0;
		int		inLen = ss.length;
		char [] temp = new char[10];
		boolean insideString = false;
		int 	numberOfParams = 0;
		// Five spare chars per marker cover markers up to @P9999, six chars in place of one ?.
		int		extraBytes = 5;
		for(int n=0; n<passes; ++n) {
			int currentParamNumber = 0;
			// on final pass, alloc output array
			if (n>0)
				buf = new char[ss.length+(numberOfParams*extraBytes)];
			for(int k=0; k<inLen; ++k) {
				char ch = ss[k];
				// Each quote flips the in-string state, so a doubled quote '' flips twice and
				// leaves it unchanged.
				if(ch=='\'') {
					if(n>0)
						buf[outLen++] = ch;
					insideString = !insideString;
				}
				else
				if(ch=='?' && !insideString) {
					if(n==0)
						++numberOfParams;
					else {
						int paramNameLen = writeParamMarker(currentParamNumber,temp);
						for(int j=0; j<paramNameLen; ++j)
							buf[outLen++] = temp[j];
						++currentParamNumber;
					}
				}
				else {
					if(n>0)
						buf[outLen++] = ch;
				}
			}
		}
		for(int n=0; n<buf.length; ++n)
			if(buf[n]==0)
				buf[n] = ' ';
		return buf;
	}
	/**
	 * Releases a server prepared handle by RPC to sp_unprepare, whose 12-character name matches
	 * the length written.
	 */
	private void unprepareStatement(int handle) throws JSQLException {
		writeShort((short)12);
		writeString("sp_unprepare");
		writeByte((byte)00);	// argument option 0:none 1:notify if desc changes
		writeByte((byte)0);		// status: 0 for none; 1 for default value; 2 for output val
		writeRpcParam(null,handle,false,false);
		beginPacket((byte)3,0,false);		// RPC packet
		packets[0].writeByte((byte)-2);
		sendAndReceive(this,packets,1,false,"closePreparedHandle",false);
	}
	private int writeParamMarker(int paramNumber,char [] buf) {
		buf[ 0] = '@';
		buf[ 1] = 'P';
		if(paramNumber<10) {
			buf[ 2] = (char)('0'+paramNumber);
			return 3;
		}

		if(paramNumber<100) {
			for(int n=2; ; ++n) {
				if(paramNumber<n*10) {
					buf[2] = (char)('0'+(n-1));
					buf[3] = (char)('0'+(paramNumber-(n-1)*10));
					return 4;
				}
			}
		}
		String s = ""+paramNumber;
		s.getChars(0,s.length(),buf,2);
		return 2+s.length();
	}
	/**
	 * Calls the pool's notifyEvent reflectively, passing null for a normal close or a new
	 * SQLException with the cause's message. Nothing happens if the method was never looked up,
	 * and failures of the call are ignored.
	 */
	public void notifyPooledConnection(Exception ex) {
		if(notifyEventMethod!=null) {
			try {
				Object [] p = new Object[1];
				if(ex!=null)
					p[0] = new java.sql.SQLException(ex.getMessage());
				notifyEventMethod.invoke(pooledConnection,p);
			} catch (java.lang.reflect.InvocationTargetException ite) {
			} catch(IllegalAccessException iae) {
			}
		}
	}
}
