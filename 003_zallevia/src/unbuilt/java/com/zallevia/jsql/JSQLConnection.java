/*
 * Implements a JDBC Connection for SQL Server by building login, RPC and SQL-batch packets in the
 * inherited buffer, sending them with sendCommand and reading replies through processPackets.
 * connect spreads the properties over ten failover slots, then tries the slots in order until one
 * opens: it opens the socket directly, on a timed helper thread via run, or through a native
 * trusted-authentication proxy, then logs on, applies session settings and checks the license's
 * connection limit. getLogicalConnectionHandle makes pooled handles that copy this object's
 * settings and share its socket and prepared-statement pool. Transactions, savepoints, isolation
 * and holdability are driven by short T-SQL commands sent through connectionCommand, and prepared
 * statements are prepared on the server with sp_prepare and cached in prepStmtPool.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;
import com.zallevia.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.xml.stream.XMLStreamException;

public class JSQLConnection extends IOBuffer implements Connection, Runnable,
		Serializable {
	public static final int TYPE_REGULAR = 0;
	public static final int TYPE_FROM_POOLED = 1;

	/**
	 * Statement kinds passed to makeStatement to choose the plain, prepared or callable statement
	 * class.
	 */
	static final int STATTYPE_STATEMENT = 0; // same as type_regular
	static final int STATTYPE_PREPARED = 1;
	static final int STATTYPE_CALLABLE = 2;
	/**
	 * Number of failover slots in conPropertiesArray; connect tries them in index order and stops
	 * at the first that opens.
	 */
	static final int MAX_FAILOVERS = 10;

	/**
	 * Trusted-authentication listener port shared by every connection in this JVM; 0 means not yet
	 * obtained, and makeTrustedConnection fills it once.
	 */
	private static int trustedListenerPortForThisJVM =0;

	/**
	 * Value of nMaxConnects meaning the license is unread or invalid; getMaxConnects reads the
	 * license again whenever the cached value is negative.
	 */
	private static final int MAXCONNECTS_INVALID_LICENSE = -1;

	/**
	 * Handoff between connect and run: connect sets the timed* inputs before starting the thread,
	 * and run reports its failure here while holding this object's monitor.
	 */
	private Exception timedConnectException;

	/**
	 * The only thread whose result connect still accepts; connect clears it after waiting, so a
	 * run that finishes late closes its own socket instead of publishing it.
	 */
	private Thread timedConnectThread;

	private String timedServerName;

	private int timedPort;

	private int timedtdsVersion;

	public boolean disableStatementPooling;

	/**
	 * Options copied into every statement by makeStatement; each becomes true only when its
	 * property reads "1" or "true".
	 */
	public boolean asciiStringParameters;

	public boolean booleanLiterals;

	public boolean lastUpdateCount;

	public boolean trustedAuthentication;

	/**
	 * connect stores either "cursor" or "default" here; "cursor" makes createStatement and
	 * prepareStatement ask for scroll-sensitive, read-only result sets.
	 */
	public String selectMethod;

	/**
	 * Raw text of the ssl property, handed unchanged to DBComms; null when the property is missing
	 * or empty.
	 */
	public String sslEnabled;

	public boolean sslTrusted;

	/**
	 * Value for "set lock_timeout"; -1 means that command is left out of the session settings.
	 */
	public int lockTimeout;

	public boolean preExecuteMetaData;

	public boolean iterativeBatching;

	/**
	 * Extra attempts per failover slot after the first one; connectionRetryWait is the
	 * Thread.sleep pause in milliseconds between attempts.
	 */
	public int connectionRetryCount;

	public int connectionRetryWait;

	/**
	 * Property set given to connect; JTAInstallx opens a second connection with it, and clone
	 * copies it into logical handles.
	 */
	public Properties activeConnectionProperties;

	/**
	 * Local port of the trusted-authentication listener; 0 lets makeTrustedConnection use the
	 * JVM-wide port.
	 */
	public int trustedAuthenticationPort;

	/**
	 * Packet size sent at logon; packetSizeSpecified records that a non-negative value was parsed
	 * from the property, and only then does the trusted path forward the size to native code.
	 */
	public int packetSize;

	public int netLibType;

	boolean packetSizeSpecified = false;

	/**
	 * NTLM domain; when non-empty, logon sends an NTLM negotiate blob instead of the user name and
	 * password.
	 */
	public String domain;

	private String applicationName;

	private String instanceName; // only set for named instances

	private String sCodepage; // only set if using a non-unicode db

	public String sConnectURL;

	/**
	 * Server version text from the login ack; its leading characters set isSQL2005 and isSQL2008.
	 */
	public String sqlServerVersion;

	public boolean xopenStates;

	/**
	 * Tracks whether the session runs with implicit transactions off; setAutoCommit, commit,
	 * rollback and close all branch on it, so it has to match what was last sent to the server.
	 */
	public boolean databaseAutoCommitMode = true;
	

	/** set to true after connection is successful */
	public boolean bIsOpen;

	/**
	 * a sequence number assigned to each JSQLConnection, not used for anything
	 * except logging & debugging.
	 */
	public int connectionID = 0;

	/**
	 * Snapshot of Logger.isLogging() taken in init; log() only checks this field.
	 */
	public boolean isLogging;

	/**
	 * Cache of server-side prepared handles; logical handles share the physical connection's pool
	 * through clone.
	 */
	public PreparedStatementPool prepStmtPool;

	/**
	 * Determines how much precision to support in Decimal and Numeric columns.
	 * Can be 28 or 38 depending on the tds version & server version.
	 */
	public int maxDecimalPrecision = 28;

	/**
	 * Set after logon from sqlServerVersion: text starting "9" sets isSQL2005, text starting "10"
	 * sets isSQL2008.
	 */
	public boolean isSQL2005;

	public boolean isSQL2008;

	/**
	 * Counter behind nextConnectionID; class-level synchronization keeps ids unique and increasing
	 * from 1 across all connections.
	 */
	private static int baseConnectionID = 0;

	/**
	 * Held for a whole trusted-authentication connect, so only one such connect runs at a time
	 * while they may share trustedListenerPortForThisJVM.
	 */
	private static Object authenticationSynchronizer = new Object();

	/**
	 * Current database name, "master" after init; setCatalogName and setCatalog update it.
	 */
	private String sCatalog;

	/**
	 * Base for savepoint numbers; getNextSavepointId increments before it returns, so the first id
	 * is 10001.
	 */
	private int nextSavePointId = 10000;
	
    /**
     * Level used by sqlStatementToSetTransactionIsolationLevel, both for the logon settings and
     * for setTransactionIsolation.
     */
    private int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

	/**
	 * Five reusable requestors made in init; the methods here use slot 0 with a count of 1 and set
	 * its type before each processPackets call.
	 */
	private PacketRequestor[] packetRequestor;

	/**
	 * Pooled connection that owns this object, or null for a plain connection; isLogicalConnection
	 * and close use it to choose between returning to the pool and closing the socket.
	 */
	private BasePooledConnection pooledConnectionParent;

	/**
	 * Reflected callback invoked on pooledConnectionParent by notifyPooledConnection with one
	 * argument, null on close or an SQLException on error.
	 */
	private Method notifyEventMethod;

	/**
	 * Made on the first getMetaData call and reused afterwards.
	 */
	private DatabaseMetaData databaseMetaData;

	/**
	 * One ConnectionProperties per failover slot, rebuilt on each connect call and filled by
	 * buildConnectionProperties.
	 */
	private ConnectionProperties[] conPropertiesArray;

	private boolean enableFailover;

	private boolean forceRePrepare;

	/**
	 * Holdability last sent by setHoldability; statements themselves may only request
	 * HOLD_CURSORS_OVER_COMMIT (see checkHoldability).
	 */
	private int nHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

	/**
	 * Connection limit read from the license and shared by all connections; 0 means no limit.
	 */
	static int nMaxConnects = MAXCONNECTS_INVALID_LICENSE;

	/**
	 * Starts with an 8000-byte buffer, then init gives the object an id and its packet requestors.
	 */
	public JSQLConnection() {
		super(8000, false);
		init();
	}

	/**
	 * Sends "SELECT 0" as a SQL batch and drains the reply; any SQLException gives false, so the
	 * result only tells whether a round trip to the server worked.
	 */
	public boolean connectionVerifyMethod(String table) {
		try {
			String sql = "SELECT 0";
			cbufferAppendString(sql);
			sendCommand((byte) 1, 0, true); // status=0
			PacketRequestor r1 = packetRequestor[0];
			r1.setType((byte) -127);
			processPackets(this, packetRequestor, 1, "ConnectionVerify", false);
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	// true if this is a logical handle onto a pooled physical connection
	public boolean isLogicalConnection() {
		// Without a pool parent the object is always a physical connection.
		if (pooledConnectionParent == null) {
			return false;
		}
		// The pool's physical connection owns the socket; any other object attached to the same
		// parent is a handle made by getLogicalConnectionHandle.
		Connection c = pooledConnectionParent.getPhysicalConnection();
		return (c != this);
	}

	/**
	 * Synchronized on the class so two connections created at once never get the same id.
	 */
	private synchronized static int nextConnectionID() {
		baseConnectionID++;
		return (baseConnectionID);
	}

	/**
	 * The catalog stays "master" until logon or setCatalog sets a database.
	 */
	public void init() {
		isLogging = Logger.isLogging();
		connectionID = nextConnectionID();
		sCatalog = "master";
		int nTypes = 5;
		packetRequestor = new PacketRequestor[nTypes];
		for (int i = 0; i < nTypes; i++) {
			packetRequestor[i] = new PacketRequestor();
		}
	}

	/**
	 * Reports "Not Supported" through makeFromDriverError; setTypeMap uses it.
	 */
	protected void NotImplemented() throws JSQLException {
		JSQLException.makeFromDriverError(this, this, "Not Supported", null,
				false);
	}

	/**
	 * Spreads one property value over all MAX_FAILOVERS slots. With failover on and '%' plus a
	 * digit in the value, it is split per slot: "%0a%1b" gives slot 0 "a" (text after "%0" up to
	 * the next '%') and slot 1 "b" (to the end), and slots 2 to 9 get nothing for that key.
	 * Otherwise the same value goes into every slot.
	 */
	private void buildConnectionProperties(String sKey, String sValue,
			boolean failoverEnabled) throws JSQLException {
		char delim = '%';
		boolean bCopyToAll = true;
		// Only the first '%' decides the mode, so values like "50%" or "a%b" are copied unchanged
		// to every slot.
		if (failoverEnabled && sValue != null) {
			int pos = sValue.indexOf(delim);
			if (pos >= 0 && (pos + 1 < sValue.length())) {
				char c = sValue.charAt(pos + 1);
				if (c >= '0' && c <= '9') {
					bCopyToAll = false;
				}
			}
		}
		for (int i = 0; i < MAX_FAILOVERS; i++) {
			String sPutValue = null;
			if (bCopyToAll) {
				sPutValue = sValue;
			} else {
				String sDelim = delim + "" + i;
				// The marker is '%' plus a single digit, so only slots 0 to 9 can be addressed.
				int p1 = sValue.indexOf(sDelim);
				if (p1 >= 0) {
					int p2 = sValue.indexOf(delim, p1 + 1);
					if (p2 >= 0) {
						// p1 + 2 skips the two-character marker; the part ends at the next '%'
						// after the marker.
						sPutValue = sValue.substring(p1 + 2, p2);
					} else {
						sPutValue = sValue.substring(p1 + 2, sValue.length());
					}
				}
				// In per-slot mode each slot is marked failover-eligible; connect reads the next
				// slot's flag to decide whether a failed slot is the last one tried.
				conPropertiesArray[i].bFailoverEligible = true;
			}
			// A slot without a value for this key keeps what it had; keys are matched exactly and
			// unknown keys are ignored.
			if (sPutValue != null) {
				if (sKey.equals("serverName")) {
					conPropertiesArray[i].serverName = sPutValue;
				}
				if (sKey.equals("portNumber")) {
					conPropertiesArray[i].portNumber = sPutValue;
				}
				if (sKey.equals("databaseName")) {
					conPropertiesArray[i].databaseName = sPutValue;
				}
				if (sKey.equals("user")) {
					conPropertiesArray[i].user = sPutValue;
				}
				if (sKey.equals("password")) {
					conPropertiesArray[i].password = sPutValue;
				}
				if (sKey.equals("sqlVersion")) {
					conPropertiesArray[i].sqlVersion = sPutValue;
				}
				if (sKey.equals("logfile")) {
					conPropertiesArray[i].logfile = sPutValue;
				}
				if (sKey.equals("codepage")) {
					conPropertiesArray[i].codepage = sPutValue;
				}
				if (sKey.equals("disableStatementPooling")) {
					conPropertiesArray[i].disableStatementPooling = sPutValue;
				}
				if (sKey.equals("lockTimeout")) {
					conPropertiesArray[i].lockTimeout = sPutValue;
				}
				if (sKey.equals("loginTimeout")) {
					conPropertiesArray[i].loginTimeout = sPutValue;
				}
				if (sKey.equals("asciiStringParameters")) {
					conPropertiesArray[i].asciiStringParameters = sPutValue;
				}
				if (sKey.equals("booleanLiterals")) {
					conPropertiesArray[i].booleanLiterals = sPutValue;
				}
				if (sKey.equals("lastUpdateCount")) {
					conPropertiesArray[i].lastUpdateCount = sPutValue;
				}
				if (sKey.equals("applicationName")) {
					conPropertiesArray[i].applicationName = sPutValue;
				}
				if (sKey.equals("instanceName")) {
					conPropertiesArray[i].instanceName = sPutValue;
				}
				if (sKey.equals("trustedAuthentication")) {
					conPropertiesArray[i].trustedAuthentication = sPutValue;
				}
				if (sKey.equals("xopenStates")) {
					conPropertiesArray[i].xopenStates = sPutValue;
				}
				if (sKey.equals("enableFailover")) {
					conPropertiesArray[i].enableFailover = sPutValue;
				}
				if (sKey.equals("selectMethod")) {
					conPropertiesArray[i].selectMethod = sPutValue;
				}
				if (sKey.equals("preExecuteMetaData")) {
					conPropertiesArray[i].preExecuteMetaData = sPutValue;
				}
				if (sKey.equals("iterativeBatching")) {
					conPropertiesArray[i].iterativeBatching = sPutValue;
				}
				if (sKey.equals("connectionRetryCount")) {
					conPropertiesArray[i].connectionRetryCount = sPutValue;
				}
				if (sKey.equals("connectionRetryWait")) {
					conPropertiesArray[i].connectionRetryWait = sPutValue;
				}
				if (sKey.equals("trustedAuthenticationPort")) {
					conPropertiesArray[i].trustedAuthenticationPort = sPutValue;
				}
				if (sKey.equals("domain")) {
					conPropertiesArray[i].domain = sPutValue;
				}
				if (sKey.equals("ssl")) {
					conPropertiesArray[i].ssl = sPutValue;
				}
				if (sKey.equals("sslTrusted")) {
					conPropertiesArray[i].sslTrusted = sPutValue;
				}
				if (sKey.equals("packetSize")) {
					conPropertiesArray[i].packetSize = sPutValue;
				}
				if (sKey.equals("netLibType")) {
					conPropertiesArray[i].netLibType = sPutValue;
				}
				if (sKey.equals("autoCommit")) {
					conPropertiesArray[i].autoCommit = sPutValue;
				}
			}
		}
	}

	/**
	 * @param p
	 *            a property value
	 * @return true if the value is "1" or "true"
	 */
	private boolean booleanPropertyOn(String p) {
		// A missing property reads as off; matching is case-sensitive, so "TRUE" or "yes" are off.
		if (p == null) {
			return false;
		}
		return (p.equals("1") || p.equals("true"));
	}

	/**
	 * Fills the failover slots from props, then tries slot 0 onwards until one opens, and returns
	 * this object. All property reads happen before the loop because each attempt takes its
	 * settings only from its own slot. The license check runs after a successful open and may
	 * close the connection again.
	 */
	public Connection connect(Properties props,
			BasePooledConnection pooledConnection) throws JSQLException {

		activeConnectionProperties = props;
		pooledConnectionParent = pooledConnection;
		// A fresh slot array per call, so settings from an earlier connect on this object do not
		// carry over.
		conPropertiesArray = new ConnectionProperties[MAX_FAILOVERS];
		for (int i = 0; i < MAX_FAILOVERS; i++) {
			conPropertiesArray[i] = new ConnectionProperties();
		}

		String sPropKey = null;
		String sPropValue = null;

		sPropKey = "enableFailover";
		sPropValue = props.getProperty(sPropKey);
		// Only the exact text "true" turns on per-slot parsing here, unlike booleanPropertyOn,
		// which also accepts "1".
		boolean failoverEnabled = (sPropValue != null && sPropValue.equals("true"));

		sPropKey = "user";
		sPropValue = props.getProperty(sPropKey);
		// A missing user or password becomes "" so the logon builders can take lengths without a
		// null check.
		if (sPropValue == null) {
			sPropValue = "";
		}

		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "password";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			sPropValue = "";
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "databaseName";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			// "database" is an alias used only when "databaseName" is absent; the value can still
			// be null.
			sPropValue = props.getProperty("database");
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);
		String databaseName = sPropValue;

		sPropKey = "serverName";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			// Server name fallbacks: "serverName", then "host", then "localhost".
			sPropValue = props.getProperty("host");
		}
		if (sPropValue == null) {
			sPropValue = "localhost";
		}
		String serverName = sPropValue;
		String instancePort = null;
		// A backslash names an instance: "db1\SALES" sends "db1" to the slots and asks db1 for the
		// TCP port of instance SALES, while serverName keeps the full "db1\SALES" for the log and
		// the logon packet.
		int px = sPropValue.indexOf('\\');
		if (px >= 0) {
			String instance = sPropValue.substring(px + 1, sPropValue.length());
			sPropValue = sPropValue.substring(0, px);
			instancePort = getInstancePort(sPropValue, instance);
		} else {
			// Without a backslash, a separate instanceName property triggers the same port lookup.
			String instanceValue = props.getProperty("instanceName");
			if (instanceValue != null) {
				instancePort = getInstancePort(sPropValue, instanceValue);
			}
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "portNumber";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			sPropValue = props.getProperty("port");
		}
		// A missing or "0" port takes the instance's port when one was looked up, else 1433; any
		// other explicit port wins over the instance lookup.
		if (sPropValue == null || sPropValue.equals("0")) {
			if (instancePort == null) {
				sPropValue = "1433";
			} else {
				sPropValue = instancePort;
			}
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "sqlVersion";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			// Lower-case "sqlversion" is accepted as an alias.
			sPropValue = props.getProperty("sqlversion");
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "asciiStringParameters";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "booleanLiterals";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "applicationName";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "ssl";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "sslTrusted";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "instanceName";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "lastUpdateCount";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "disableStatementPooling";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "trustedAuthentication";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "codepage";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "loginTimeout";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "lockTimeout";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "xopenStates";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "enableFailover";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "selectMethod";
		sPropValue = props.getProperty(sPropKey);
		// Anything other than exactly "cursor", including no value, is stored as "default".
		if (sPropValue == null || sPropValue.equals("cursor") == false) {
			sPropValue = "default";
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "preExecuteMetaData";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "iterativeBatching";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "connectionRetryCount";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "connectionRetryWait";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "trustedAuthenticationPort";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "packetSize";
		sPropValue = props.getProperty(sPropKey);
		if (sPropValue == null) {
			// The "8000" default is inserted here, so every slot gets a packet size text and the
			// parse below normally sets packetSizeSpecified.
			sPropValue = "8000";
		}
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "netLibType";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "domain";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		sPropKey = "autoCommit";
		sPropValue = props.getProperty(sPropKey);
		buildConnectionProperties(sPropKey, sPropValue, failoverEnabled);

		// Now create the physical connection, trying each failover entry in
		// turn.

		prepStmtPool = new PreparedStatementPool();

		log("Starting physcial connection attempt for connection id "
				+ connectionID + " for host:" + serverName + " instance:"
				+ instanceName + " database:" + databaseName);

		// The labeled break ends this loop at the first slot that leaves bIsOpen true.
		int failoverTry=0;
		failover_loop :
		for ( failoverTry = 0; failoverTry < MAX_FAILOVERS; failoverTry++) {

			ConnectionProperties prop = conPropertiesArray[failoverTry];		

			int nPort = 0;
			try {
				// A non-numeric port is reported through makeFromDriverError.
				nPort = (new Integer(prop.portNumber)).intValue();
			} catch (NumberFormatException e) {
				JSQLException.makeFromDriverError(this, this,
						"Invalid port number:" + prop.portNumber, null, false);
			}

			// sqlVersion "6" selects the SQL Server 6.5 protocol
			if (prop.sqlVersion != null && prop.sqlVersion.equals("6")) {
				// This version picks the logon format in logon until a login ack replaces it, and
				// it stays set for later slots.
				tdsVersion = 96;
			}
			/*
			 * ASCII String Parameters tells the driver to send up ascii
			 * parameters whenever possible Can be 1/true or 0/false. Default is
			 * false/0.
			 */
			if (booleanPropertyOn(prop.asciiStringParameters)) {
				// These flags are only ever switched on inside the loop, so a value set by an
				// earlier slot stays on for later slots.
				asciiStringParameters = true;
			}
			// BooleanLiterals can be 1/true or 0/false. Default is false/0.
			if (booleanPropertyOn(prop.booleanLiterals)) {
				booleanLiterals = true;
			}
			// lastUpdateCount can be 1/true or 0/false. Default is false/0.
			if (booleanPropertyOn(prop.lastUpdateCount)) {
				lastUpdateCount = true;
			}

			// The flags from here on are reset first, so each attempt reads them from its own slot
			// only.
			disableStatementPooling = false;
			if (booleanPropertyOn(prop.disableStatementPooling)) {
				disableStatementPooling = true;
			}
			/*
			 * If set to true, the driver connects through a native
			 * authentication proxy as the current user.
			 */
			trustedAuthentication = false;
			if (booleanPropertyOn(prop.trustedAuthentication)) {
				trustedAuthentication = true;
			}

			this.xopenStates = false;
			if (booleanPropertyOn(prop.xopenStates)) {
				xopenStates = true;
			}

			enableFailover = false;
			if (booleanPropertyOn(prop.enableFailover)) {
				enableFailover = true;
			}

			sCodepage = null;
			if (prop.codepage != null && prop.codepage.length() > 0) {
				sCodepage = prop.codepage;
			}
			this.selectMethod = null;
			if (prop.selectMethod != null && prop.selectMethod.length() > 0) {
				selectMethod = prop.selectMethod;
			}

			if (booleanPropertyOn(prop.preExecuteMetaData)) {
				preExecuteMetaData = true;
			}

			if (booleanPropertyOn(prop.iterativeBatching)) {
				iterativeBatching = true;
			}

			domain = null;
			if (prop.domain != null && prop.domain.length() > 0) {
				domain = prop.domain;
			}

			sslEnabled = null;
			if (prop.ssl != null && prop.ssl.length() > 0) {
				sslEnabled = prop.ssl;
			}

			if (booleanPropertyOn(prop.sslTrusted)) {
				sslTrusted = true;
			}

			// Application name sent at logon: the driver's name and version, or "<given> [<driver
			// name and version>]" when the property is set.
			applicationName = Util.nameAndVersion(false);
			if (prop.applicationName != null
					&& prop.applicationName.length() > 0) {
				applicationName = prop.applicationName + " ["
						+ Util.nameAndVersion(false) + "]";
			}

			// default packet size depends on the protocol version
			packetSize = 8000;
			// With tdsVersion at most 112 the start value is 512 bytes; a non-negative packetSize
			// property then replaces either default, and unparsable text is ignored.
			if (tdsVersion <= 112) {
				packetSize = 512;
			}
			if (prop.packetSize != null) {
				try {
					int n = (new Integer(prop.packetSize)).intValue();
					if (n >= 0) {
						packetSizeSpecified = true;
						packetSize = n;
					}
				} catch (NumberFormatException e) {
				}
			}

			// "oledb" in any letter case selects the other netLibType value; anything else keeps
			// 2.
			netLibType = 2;
			if (prop.netLibType != null
					&& prop.netLibType.compareToIgnoreCase("oledb") == 0) {
				netLibType = 1;
			}

			// Only a non-empty autoCommit property changes the starting mode: "1" or "true" keeps
			// auto-commit, any other text turns it off.
			if (prop.autoCommit != null && prop.autoCommit.length() > 0) {
				databaseAutoCommitMode = booleanPropertyOn(prop.autoCommit);
			}

			// 0 means no login timeout, so the socket is opened on this thread; negative or
			// unparsable values also leave 0.
			int nLoginTimeout = 0;
			if (prop.loginTimeout != null) {
				try {
					int n = (new Integer(prop.loginTimeout)).intValue();
					if (n >= 0) {
						nLoginTimeout = n;
					}
				} catch (NumberFormatException e) {
				}
			}
			// default lock timeout is never
			lockTimeout = -1;
			if (prop.lockTimeout != null) {
				try {
					int n = (new Integer(prop.lockTimeout)).intValue();
					if (n >= 0) {
						lockTimeout = n;
					}
				} catch (NumberFormatException e) {
				}
			}
			// The 100 ms wait default applies only when a retry count is given. Both values are
			// parsed in one try, so a count of "3" with no wait property gives 3 retries 100 ms
			// apart: parsing the missing wait throws NumberFormatException after the default has
			// been set.
			connectionRetryCount = 0;
			if (prop.connectionRetryCount != null) {
				try {
					int n = (new Integer(prop.connectionRetryCount)).intValue();
					if (n >= 0) {
						connectionRetryCount = n;
					}
					connectionRetryWait = 100;
					n = (new Integer(prop.connectionRetryWait)).intValue();
					if (n >= 0) {
						connectionRetryWait = n;
					}

				} catch (NumberFormatException e) {
				}
			}
			// An empty value leaves trustedAuthenticationPort as it was, so 0 still selects the
			// JVM-wide port.
			if (prop.trustedAuthenticationPort != null
					&& prop.trustedAuthenticationPort.length() > 0) {
				try {
					trustedAuthenticationPort = (new Integer(
							prop.trustedAuthenticationPort)).intValue();
				} catch (NumberFormatException e) {
					JSQLException.makeFromDriverError(this, this,
							"Invalid trustedAuthenticationPort number:"
									+ prop.trustedAuthenticationPort, null,
							false);
				}
			}

			// Finally, create a connect thread and try.

			for (int connectionTry = 0; connectionTry < (connectionRetryCount + 1); connectionTry++) {

				// connectionDone marks a finished trusted connect; connectException holds a
				// non-trusted failure for the reporting below.
				boolean connectionDone = false;
				Exception connectException = null;
				// trusted authentication - java is the client and relay is
				// the database socket.
				if (trustedAuthentication == true) {
					// The lock is held for the whole trusted attempt, including the pause before a
					// retry.
					synchronized(authenticationSynchronizer) {
					try {
						AuthenticationProxy proxy = makeTrustedConnection(
								prop.serverName, nPort, prop.databaseName,
								applicationName, nLoginTimeout);
						// The trusted path sends no logon packet: protocol version, server version
						// and streams come from the proxy, which has already received the login
						// ack.
						tdsVersion = proxy.ackPacket.tdsVersion;
						if (tdsVersion > 112) {
							maxDecimalPrecision = 38;
						}
						sqlServerVersion = proxy.ackPacket.sSQLServerVersion;
						// Only records the catalog here; the "use" text it returns is not sent.
						setCatalogName(prop.databaseName);
						dbCom = new DBComms(this);
						dbCom.setTdsVersion(tdsVersion);
						dbCom.streamOut = proxy.databaseOutStream;
						dbCom.streamIn = proxy.databaseInStream;
						dbCom.setAuthenticationThreadSocket(proxy.databaseSocket);
						connectionDone = true;
						bIsOpen = true;
					} catch (JSQLException exc) {
						if (connectionTry < connectionRetryCount) {
							try {
								Thread.currentThread();
								Thread.sleep(connectionRetryWait);
							} catch (InterruptedException e1) {
							}
							// continue moves to the next connectionTry and leaves the synchronized
							// block; after the last try the JSQLException propagates out of
							// connect.
							continue;
						} else {
							JSQLException e = exc;
							throw e;
						}
					}
					// Success leaves the retry loop, and bIsOpen then ends the failover loop.
					break;
					}
				}

				if (connectionDone == false) {
					// With a login timeout the socket is opened by run on a daemon thread, so a
					// connect that hangs does not hold this thread past the timeout.
					if (nLoginTimeout != 0) {
						// starting a timed connection - do this on a spawned
						// thread
						Thread t = new Thread(this);
						t.setDaemon(true);
						// The run inputs are set before start(), and Thread.start makes earlier
						// writes visible to the new thread.
						timedServerName = prop.serverName;
						timedPort = nPort;
						timedtdsVersion = tdsVersion;
						synchronized (this) {
							timedConnectException = null;
							timedConnectThread = t;
						}
						t.start();
						// wait for the spawned thread to work away
						Thread.currentThread();
						// Polls every 100 ms for nLoginTimeout seconds, e.g. 15 seconds gives 150
						// polls; the loop stops early once run has set dbCom or an exception.
						int nLoops = (nLoginTimeout * (1000 / 100));
						for (int i = 0; i < nLoops; i++) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							synchronized (this) {
								if (dbCom != null || timedConnectException != null) {
									break;
								}
							}
						}
						synchronized (this) {
							// Clearing the owner under the lock means a run finishing from now on
							// closes its socket instead of setting dbCom.
							timedConnectThread = null;
						}
						// if this spawned thread didn't succeed - just interrupt it
						t.interrupt();
						// make sure any exception in the spawned thread is
						// rethrown
						// here, so that the connect exception reporting below
						// is applied.
						if (timedConnectException != null) {
							// A failure on the helper thread is reported exactly like a direct
							// connect failure below.
							connectException = timedConnectException;
						} else {
							// Neither a socket nor an error within the timeout becomes a timeout
							// IOException.
							if (dbCom == null) {
								connectException = new IOException(
										"Connection attempt timed out afer "
												+ nLoginTimeout + " seconds");
							}
						}
					} else {
						// No login timeout: the socket is opened on this thread.
						try {
							dbCom = new DBComms(this, prop.serverName, nPort,
									sslEnabled, sslTrusted);
							dbCom.setTdsVersion(tdsVersion);
						} catch (IOException e) {
							connectException = e;
						}
					}
					
					// no exception yet - try and logon to SQLServer
					if (connectException == null) {
						// The socket is open; log on, then send the session settings built by
						// sqlStatementForSettings.
						try {
							logon(serverName, prop.databaseName, prop.user, prop.password, 
									prop.databaseName, applicationName, domain,
									sqlStatementForSettings(prop.databaseName,
											tdsVersion), nLoginTimeout,
									packetSize);
							bIsOpen = true;
							// e.g. a version text "9.00" sets isSQL2005 and "10.50" sets
							// isSQL2008.
							isSQL2005 = (sqlServerVersion != null
									&& sqlServerVersion.length() > 0 && sqlServerVersion
									.charAt(0) == '9');
							isSQL2008 = (sqlServerVersion != null
									&& sqlServerVersion.length() > 1
									&& sqlServerVersion.charAt(0) == '1' && sqlServerVersion
									.charAt(1) == '0');
							// Leaves the retry loop; bIsOpen then ends the failover loop.
							break;
						} catch (JSQLException e) {
							connectException = e;
							// A failed logon closes the socket and nulls dbCom, so the next
							// attempt and the timed-connect poll start without a socket.
							if (dbCom != null) {
								try {
									dbCom.close();
								} catch (Exception closeErr) {
								}
								dbCom = null;
							}
						}
					}
					// While retries remain, sleep and try again; after the last try, build the
					// final message.
					if (connectException != null) {
						if (connectionTry < connectionRetryCount) {
							// connection failed, but retry attempt is
							// possible..
							try {
								Thread.currentThread();
								Thread.sleep(connectionRetryWait);
							} catch (InterruptedException e1) {
							}
							log("Connection attempt "
									+ (connectionTry + 1)
									+ " failed to host "
									+ prop.serverName
									+ ", retrying connection after "
									+ connectionRetryWait
									+ " ms..");
						} else {
							// e.g. "TCP/IP connection failed to host:db1 after 2 retries "
							// followed by the exception text.
							String s = "TCP/IP connection failed to host:"
									+ prop.serverName;
							if (connectionRetryCount > 0) {
								s = s + " after " + connectionRetryCount
										+ " retries";
							}
							s = s + " " + connectException.toString();
							// The failure is final on the last slot or when the next slot is not
							// failover-eligible; otherwise it is logged and the next slot is
							// tried.
							if (failoverTry == MAX_FAILOVERS - 1
									|| conPropertiesArray[failoverTry + 1].bFailoverEligible == false) {
								JSQLException.makeFromDriverError(this, this,
										s, "08001", false);
							}
							log("Failed connection to " + s
									+ ", trying next failover..");
						}
					}
				}
			}
			// Leaves the failover loop at the first slot that opened.
			if (bIsOpen) {
				break failover_loop;
			}
		}
		// Done - either we connected or had an exception on the last failover
		// set
		
		try {
			// Runs after the open because it queries the server; it may close this connection and
			// report the limit as exceeded.
			checkLicense(this);
		} catch (JSQLException e) {
			log(e.getMessage());
			throw e;
		}

		return this;
	}

	/**
	 * Makes a handle on top of this physical connection. notifyEventMethod is stored on this
	 * object first because clone copies it from here; the new handle has its own id but shares
	 * this object's socket and statement pool.
	 */
	public Connection getLogicalConnectionHandle(
			BasePooledConnection pooledConnection, Method notifyEventMethod)
			throws SQLException {

		JSQLConnection newCon = new JSQLConnection();
		newCon.pooledConnectionParent = pooledConnection;
		this.notifyEventMethod = notifyEventMethod;

		newCon.clone(this);
		return newCon;
	}

	/**
	 * Sends sCommand as a SQL batch and processes the reply through requestor slot 0;
	 * bHideIOExceptions only goes to sendCommand. Transaction, savepoint, isolation and
	 * holdability commands all go through here.
	 */
	protected void connectionCommand(String sCommand, String sContext,
			boolean bHideIOExceptions) throws JSQLException {
		cbufferAppendString(sCommand);
		sendCommand((byte) 1, 0, bHideIOExceptions);
		PacketRequestor r = packetRequestor[0];
		r.setType((byte) -3);
		processPackets(this, packetRequestor, 1, sContext, false);
	}

	/**
	 * Session settings sent after logon; lock_timeout is added only for a non-negative lockTimeout
	 * with tdsVersion 112 or higher, e.g. lockTimeout 5000 appends " set lock_timeout 5000".
	 */
	protected String sqlStatementToInitialize() {
		String s = "set ansi_null_dflt_on, quoted_identifier, ansi_padding on "
				+ "set textsize 2147483647";
		if (lockTimeout > -1 && tdsVersion >= 112) {
			s += " set lock_timeout " + lockTimeout;
		}
		return s;
	}

	/**
	 * Records sDB as the current catalog and returns the matching "use" command; null or empty
	 * returns "" and leaves sCatalog unchanged.
	 */
	protected String setCatalogName(String sDB) {
		if (sDB != null && sDB.length() > 0) {
			sCatalog = sDB;
			return "use " + Util.dbName(sDB);
		}
		return "";
	}

	/**
	 * Maps the JDBC level to T-SQL, e.g. TRANSACTION_SERIALIZABLE gives "set transaction isolation
	 * level  serializable "; any other value, TRANSACTION_NONE included, is reported through
	 * makeFromDriverError.
	 */
	protected String sqlStatementToSetTransactionIsolationLevel()
			throws JSQLException {
		String sql = "set transaction isolation level ";
		switch (transactionIsolationLevel) {
		case Connection.TRANSACTION_READ_UNCOMMITTED: // 0x0001
			sql += " read uncommitted ";
			break;
		case Connection.TRANSACTION_READ_COMMITTED: // 0x0002
			sql += " read committed ";
			break;
		case Connection.TRANSACTION_REPEATABLE_READ: // 0x0004
			sql += " repeatable read ";
			break;
		case Connection.TRANSACTION_SERIALIZABLE: // 0x0008
			sql += " serializable ";
			break;
		default:
			JSQLException.makeFromDriverError(this, this,
					"Invalid transaction level:" + transactionIsolationLevel,
					null, false);
			break;
		}
		return sql;
	}

	/**
	 * Auto-commit maps to implicit_transactions off; manual mode turns them on, so the server
	 * opens a transaction for the next statement.
	 */
	protected String sqlStatementToSetCommit() {
		String result;
		if (databaseAutoCommitMode == true) {
			result = "set implicit_transactions off ";
		} else {
			result = "set implicit_transactions on ";
		}
		return result;
	}

	/**
	 * thread to try and make a connection to host. This thread is interrupted
	 * by the caller.
	 */
	public void run() {
		// Body of the timed connect thread: it opens the socket with the timed* inputs, then
		// publishes the socket and any error only if connect is still waiting for this thread, and
		// otherwise closes the socket it made.
		DBComms com = null;
		Exception ex = null;
		try {
			com = new DBComms(this, timedServerName, timedPort, sslEnabled,
					sslTrusted);
			com.setTdsVersion(tdsVersion);
		} catch (IOException e) {
			// all IO errors are returned to the main thread
			ex = e;
		} catch (JSQLException e) {
			// also rethrown in the main thread
			ex = e;
		}
		synchronized (this) {
			// Checked under the same lock connect uses to clear timedConnectThread, so publishing
			// and giving up cannot interleave.
			if (Thread.currentThread() == timedConnectThread) {
				dbCom = com;
				timedConnectException = ex;
				return;
			}
		}
		if (com != null) {
			try {
				com.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Turns this new object into a logical handle over fromConnection: settings are copied and
	 * dbCom and prepStmtPool are the same object references, so statements on both objects use one
	 * socket. resetInBuffer clears this object's input buffer, and bIsOpen is set without a server
	 * round trip.
	 */
	public void clone(JSQLConnection fromConnection) {

		resetInBuffer();
		bIsOpen = true;

		this.dbCom = fromConnection.dbCom;
		this.tdsVersion = fromConnection.tdsVersion;
		this.sConnectURL = fromConnection.sConnectURL;
		this.sCatalog = fromConnection.sCatalog;
		this.sCodepage = fromConnection.sCodepage;
		this.sqlServerVersion = fromConnection.sqlServerVersion;
		this.nextSavePointId = fromConnection.nextSavePointId;
		this.disableStatementPooling = fromConnection.disableStatementPooling;
		this.trustedAuthentication = fromConnection.trustedAuthentication;
		this.asciiStringParameters = fromConnection.asciiStringParameters;
		this.lastUpdateCount = fromConnection.lastUpdateCount;
		this.booleanLiterals = fromConnection.booleanLiterals;
		this.applicationName = fromConnection.applicationName;
		this.xopenStates = fromConnection.xopenStates;
		this.instanceName = fromConnection.instanceName;
		this.prepStmtPool = fromConnection.prepStmtPool;
		this.activeConnectionProperties = fromConnection.activeConnectionProperties;
		this.lockTimeout = fromConnection.lockTimeout;
		this.enableFailover = fromConnection.enableFailover;
		this.notifyEventMethod = fromConnection.notifyEventMethod;
		this.selectMethod = fromConnection.selectMethod;
		this.preExecuteMetaData = fromConnection.preExecuteMetaData;
		this.iterativeBatching = fromConnection.iterativeBatching;
		this.connectionRetryCount = fromConnection.connectionRetryCount;
		this.connectionRetryWait = fromConnection.connectionRetryWait;
		this.trustedAuthenticationPort = fromConnection.trustedAuthenticationPort;
		this.domain = fromConnection.domain;
		this.maxDecimalPrecision = fromConnection.maxDecimalPrecision;
		this.isSQL2005 = fromConnection.isSQL2005;
		this.isSQL2008 = fromConnection.isSQL2008;
		this.sslEnabled = fromConnection.sslEnabled;
		this.sslTrusted = fromConnection.sslTrusted;
		this.packetSize = fromConnection.packetSize;
		this.netLibType = fromConnection.netLibType;
		this.databaseAutoCommitMode =fromConnection.databaseAutoCommitMode;

		log("Logical connection ID:" + connectionID
				+ " allocated from pool using physical connection ID:"
				+ fromConnection.connectionID);
	}

	/**
	 * The sqlStatement _for_ <catalog, trantype, settings> must be executed
	 * when a connection is established.
	 * 
	 * @param sDB
	 * @param tdsVersion
	 * @return string A string of statements to be executed when a connection is
	 *         established.
	 * @exception JSQLException
	 */
	protected String sqlStatementForSettings(String sDB, int tdsVersion)
			throws JSQLException {

		// Below tdsVersion 112 the "use" command goes first because build65Logon carries no
		// database; newer logons send the database in the login packet. e.g. version 112, "sales",
		// READ_COMMITTED and auto-commit give "set ansi_null_dflt_on, quoted_identifier,
		// ansi_padding on set textsize 2147483647 set transaction isolation level  read committed
		// set implicit_transactions off ".
		String command = "";
		String setDBCommand = setCatalogName(sDB);
		if (tdsVersion < 112) {
			command = command + setDBCommand + " ";
		}

		command = command + sqlStatementToInitialize() + " "
				+ sqlStatementToSetTransactionIsolationLevel() + " "
				+ sqlStatementToSetCommit();

		return (command);
	}

	public String getUrl() {
		return (sConnectURL);
	}

	/**
	 * Builds the statement object of the requested kind with this connection's options and shared
	 * socket; an unknown nType returns null.
	 */
	private Statement makeStatement(int nType, String sql, int nRSType,
			int nRSConc, boolean bForUpdate) throws JSQLException {
		Statement stmt = null;
		if (nType == STATTYPE_STATEMENT) {
			stmt = new JSQLStatement(this, dbCom, nRSType, nRSConc, sCodepage,
					lastUpdateCount, booleanLiterals, preExecuteMetaData,
					iterativeBatching, tdsVersion);
		} else if (nType == STATTYPE_PREPARED) {
			// Prepared SQL using FOR UPDATE syntax is forced to a forward-only updatable result
			// set unless the global switch turns this off.
			if (ControlSwitches.disableSupportForUpdateSyntax == false
					&& JSQLStatement.isForUpdate(sql) == true) {
				nRSType = ResultSet.TYPE_FORWARD_ONLY;
				nRSConc = ResultSet.CONCUR_UPDATABLE;
			}

			stmt = new JSQLPreparedStatement(this, dbCom, sql, nRSType, nRSConc,
					sCodepage, lastUpdateCount, booleanLiterals,
					preExecuteMetaData, iterativeBatching, tdsVersion,
					this.asciiStringParameters, false);
		} else if (nType == STATTYPE_CALLABLE) {
			stmt = new JSQLCallableStatement(this, dbCom, sql, nRSType, nRSConc,
					sCodepage, tdsVersion, this.asciiStringParameters);
		}
		return stmt;
	}

	// a result set type and concurrency of -1 leaves the choice to the driver

	public Statement createStatement() throws JSQLException {
		// With selectMethod "cursor", plain statements ask for scroll-sensitive read-only results;
		// otherwise -1/-1 leaves the choice to the driver.
		if (this.selectMethod != null && this.selectMethod.equals("cursor")) {
			return makeStatement(STATTYPE_STATEMENT, null,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY, false);
		}
		return makeStatement(STATTYPE_STATEMENT, null, -1, -1, false);
	}

	/**
	 * Internal statements never pre-execute for metadata, whatever the connection option says.
	 */
	protected Statement createInternalStatement() throws JSQLException {
		Statement stmt = makeStatement(STATTYPE_STATEMENT, null, -1, -1, false);
		((JSQLStatement) stmt).preExecuteMetaData = false;
		return stmt;
	}

	protected PreparedStatement createInternalPreparedStatement(String sql)
			throws JSQLException {
		PreparedStatement stmt = (PreparedStatement) makeStatement(
				STATTYPE_PREPARED, sql, -1, -1, false);
		((JSQLPreparedStatement) stmt).preExecuteMetaData = false;
		return stmt;
	}

	/**
	 * Same split as createStatement: "cursor" requests scroll-sensitive read-only results,
	 * anything else -1/-1.
	 */
	public PreparedStatement prepareStatement(String sql) throws JSQLException {
		if (selectMethod.equals("cursor")) {
			boolean bForUpdate = false;
			JSQLPreparedStatement pstmt = (JSQLPreparedStatement) makeStatement(
					STATTYPE_PREPARED, sql, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY, bForUpdate);
			return pstmt;
		} else {
			int rsType = -1;
			int rsConcur = -1;
			boolean bForUpdate = false;
			JSQLPreparedStatement pstmt = (JSQLPreparedStatement) makeStatement(
					STATTYPE_PREPARED, sql, rsType, rsConcur, bForUpdate);
			return pstmt;
		}
	}

	public CallableStatement prepareCall(String sql) throws JSQLException {
		return (CallableStatement) makeStatement(STATTYPE_CALLABLE, sql,
				-1, -1, false);
	}

	/**
	 * The SQL is returned unchanged; no escape translation happens here.
	 */
	public String nativeSQL(String sql) throws JSQLException {
		return sql;
	}

	public void setAutoCommit(boolean value) throws JSQLException {
		// no need to set the mode if no change
		if (value == databaseAutoCommitMode) {
			return;
		}
		// switching autocommit on commits any open transaction
		if (value == true && databaseAutoCommitMode == false) {
			sendCommit("setAutoCommit", false);
		}
		databaseAutoCommitMode = value;
		if (databaseAutoCommitMode) {
			return;
		}

		// switching autocommit off starts a transaction
		sendStartTran("setAutoCommit");
	}

	public boolean getAutoCommit() throws JSQLException {
		return (databaseAutoCommitMode);
	}

	private void showTranCount(String context) {
	}

	private String conId() {
		String conId = toString();
		int p = conId.indexOf("@");
		if (p > 0) {
			conId = "CON:" + conId.substring(p, conId.length());
		}
		return conId;
	}

	public synchronized void sendCommit(String context, boolean startAnotherTrans)
			throws JSQLException {
		String com1 = "IF @@TRANCOUNT > 0 COMMIT TRAN ";
		if (startAnotherTrans) {
			com1 = com1 + "IF @@TRANCOUNT = 0 BEGIN TRAN ";
		}
		connectionCommand(com1, context, false);
	}

	public synchronized void sendRollback(String context, boolean startAnotherTrans)
			throws JSQLException {
		String com1 = "IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
		if (startAnotherTrans) {
			com1 = com1 + "IF @@TRANCOUNT = 0 BEGIN TRAN ";
		}
		connectionCommand(com1, context, false);
	}

	/**
	 * Opens a transaction only when none is open, so repeating it does not nest transactions.
	 */
	public void sendStartTran(String context) throws JSQLException {
		connectionCommand("IF @@TRANCOUNT = 0 BEGIN TRAN ", context, false);
	}

	/**
	 * No-op in auto-commit mode; in manual mode it commits and opens the next transaction in one
	 * batch, so the session is not left outside a transaction between calls.
	 */
	public void commit() throws JSQLException {
		if (databaseAutoCommitMode) {
			return;
		}
		sendCommit("Connection.commit", true);
	}

	/**
	 * Mirrors commit, using ROLLBACK TRAN.
	 */
	public void rollback() throws JSQLException {
		if (databaseAutoCommitMode) {
			return;
		}
		sendRollback("Connection.rollback", true);
	}

	/**
	 * Later calls return at once. A logical handle rolls back any open manual-mode transaction
	 * (unless its pool parent is an XAConnection) and tells the pool through
	 * notifyPooledConnection(null) instead of closing the shared socket; a physical connection
	 * closes its socket.
	 */
	public void close() throws JSQLException {
		if (!bIsOpen) {
			return;
		}
		log("Closing connection ID:" + connectionID);
		bIsOpen = false;
		if (isLogicalConnection()) {
			if (!(databaseAutoCommitMode) && (!(pooledConnectionParent instanceof XAConnection))) {
				connectionCommand("IF @@TRANCOUNT > 0 ROLLBACK TRAN ",
						"close connection", false);
			}
			notifyPooledConnection(null);
			log("Connection closed and returned to connection pool ID:"
					+ connectionID);
		} else {
			dbCom.close();
			dbCom = null;
		}
	}

	public boolean isClosed() throws JSQLException {
		return (!bIsOpen);
	}

	/**
	 * Made lazily with the tdsVersion in force at the first call, then reused.
	 */
	public DatabaseMetaData getMetaData() throws JSQLException {
		if (databaseMetaData == null) {
			databaseMetaData = new JSQLDatabaseMetaData(this, tdsVersion);
		}
		return databaseMetaData;
	}

	/**
	 * Read-only mode is not supported: the value is ignored and isReadOnly always returns false.
	 */
	public void setReadOnly(boolean readOnly) throws JSQLException {
	}

	public boolean isReadOnly() throws JSQLException {
		return false;
	}

	/**
	 * Null is ignored. The "use" runs through an internal statement closed in finally, and
	 * sCatalog changes only after the command succeeds, so a failed switch keeps the old name.
	 */
	public void setCatalog(String catalog) throws JSQLException {
		if (catalog != null) {
			JSQLStatement s = (JSQLStatement) createInternalStatement();
			try {
				s.executeUpdate("use " + Util.dbName(catalog));
				sCatalog = catalog;
			} finally {
				s.close();
			}
		}
	}

	public String getCatalog() throws JSQLException {
		return sCatalog;
	}

	/**
	 * Returns without effect when closed, when the socket is not open, or for TRANSACTION_NONE;
	 * otherwise stores the level and sends the matching "set transaction isolation level" command.
	 */
	public void setTransactionIsolation(int level) throws JSQLException {
		if (!bIsOpen) {
			return;
		}
		if (dbCom == null || !dbCom.socketIsOpen()) {
			return;
		}
		if (level == Connection.TRANSACTION_NONE) {
			return; // not supported
		} else {
			this.transactionIsolationLevel = level;
			String sql = sqlStatementToSetTransactionIsolationLevel();
			connectionCommand(sql, "setTransactionIsolation", false);
		}

	}

	public int getTransactionIsolation() throws JSQLException {
		return transactionIsolationLevel;
	}

	/**
	 * Returns only the first entry of the inherited warning list, or null when none were
	 * collected.
	 */
	public SQLWarning getWarnings() throws JSQLException {
		if (sqlWarnings == null) {
			return null;
		}
		return (SQLWarning) (sqlWarnings.elementAt(0));
	}

	/**
	 * Drops the whole warning list.
	 */
	public void clearWarnings() throws JSQLException {
		sqlWarnings = null;
	}

	/**
	 * With selectMethod "default", a forward-only read-only request becomes -1/-1 and takes the
	 * driver's default path; other combinations pass through unchanged.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws JSQLException {
		if (selectMethod.equals("default")
				&& resultSetType == ResultSet.TYPE_FORWARD_ONLY
				&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) {
			resultSetType = -1;
			resultSetConcurrency = -1;
		}
		return makeStatement(STATTYPE_STATEMENT, null, resultSetType,
				resultSetConcurrency, false);
	}

	public PreparedStatement prepareStatement(String sSql, int resultSetType,
			int resultSetConcurrency) throws JSQLException {
		// Same mapping as createStatement(int, int), for prepared statements.
		if (selectMethod.equals("default")
				&& resultSetType == ResultSet.TYPE_FORWARD_ONLY
				&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) {
			resultSetType = -1;
			resultSetConcurrency = -1;
		}
		return (PreparedStatement) makeStatement(STATTYPE_PREPARED, sSql,
				resultSetType, resultSetConcurrency, false);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws JSQLException {
		// Callable statements pass type and concurrency through unchanged, whatever selectMethod
		// is.
		return (CallableStatement) makeStatement(STATTYPE_CALLABLE, sql,
				resultSetType, resultSetConcurrency, false);
	}

	/**
	 * setTypeMap is refused; getTypeMap always returns a new empty map.
	 */
	public void setTypeMap(Map map) throws JSQLException {
		NotImplemented();
	}

	public Map getTypeMap() throws JSQLException {
		return new HashMap();
	}

	// refuses the connection when the licensed number of connections is
	// exceeded
	final static synchronized void checkLicense(JSQLConnection con) throws JSQLException {
		// Synchronized on the class, so license reads and session counts from concurrent connects
		// run one at a time; a limit of 0 skips the count.
		String sMsg = null;
		nMaxConnects = getMaxConnects(con);
		if (nMaxConnects == 0) {
			return;
		}
		int nConnects = 0;
		try {
			JSQLStatement s = (JSQLStatement) con.createInternalStatement();
			// Counts server sessions whose program name contains the driver name and version; the
			// count includes this new connection.
			JSQLResultSet rs = (JSQLResultSet) s
					.executeQuery("select count(program_name) from master.dbo.sysprocesses where program_name like '%"
							+ Util.nameAndVersion(false) + "%'");
			if (rs.next()) {
				nConnects = rs.getInt(1);
			}
			// e.g. a limit of 5 and a count of 6 closes this connection and reports "maximum of 5
			// connections and 5 are already connected".
			if (nConnects > nMaxConnects) {
				con.close();
				sMsg = "This license allows a maximum of " + nMaxConnects
						+ " connections and " + (nConnects - 1)
						+ " are already connected";
				JSQLException.makeFromDriverError(null, null, sMsg, null, false);
			}
		} catch (JSQLException e) {
			throw e;
		}
	}

	/**
	 * Turns each pair of upper-case hex digits into one char, XOR-ing it with a mask that starts
	 * at 0x0d and grows by 3 per char (0x0d, 0x10, 0x13, ...); an odd trailing char is ignored.
	 */
	private static String decodeLicenseString(String in) {
		StringBuffer sb = new StringBuffer();
		int mask = 0x0d;
		int hexOffset = 'A';
		for (int i = 0; i < in.length() / 2; i++) {
			int c1 = in.charAt(i * 2 + 0);
			int c2 = in.charAt(i * 2 + 1);
			if (c1 > '9') {
				c1 -= (hexOffset - 10);
			} else {
				c1 -= '0';
			}
			if (c2 > '9') {
				c2 -= (hexOffset - 10);
			} else {
				c2 -= '0';
			}
			int code = (c1 * 16) + c2;
			code = code ^ mask;
			mask = mask + 3;
			char c = (char) code;
			sb.append(c);
		}
		return new String(sb);
	}

	/**
	 * Wraps s in square brackets.
	 */
	private static String wrapLicenseString(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(s);
		sb.append(']');
		return new String(sb);
	}

	/**
	 * Searches the text collected in os for three data source class names in order and returns the
	 * first found, or null.
	 */
	private static String checkCallerHasAccess() {
		Throwable t = new Throwable();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		byte[] stack = os.toByteArray();
		String stackStr = new String(stack);

		String className = "com.zallevia.jsql.JSQLConnectionPoolDataSource";
		if (stackStr.indexOf(className) >= 0) {
			return className;
		}
		className = "com.zallevia.jsql.JSQLPoolingDataSource";
		if (stackStr.indexOf(className) >= 0) {
			return className;
		}
		className = "com.zallevia.jsql.JSQLXADataSource";
		if (stackStr.indexOf(className) >= 0) {
			return className;
		}
		return null;
	}


	/**
	 * Reads the license once and caches the limit in nMaxConnects; a non-negative cached value
	 * returns at once. Any exception inside the try ends in the catch, which sets
	 * MAXCONNECTS_INVALID_LICENSE and reports a "license error:" message.
	 */
	private final static synchronized int getMaxConnects(JSQLConnection con)
			throws JSQLException {
		if (nMaxConnects >= 0) {
			return nMaxConnects;
		}
		String sExpire = null;
		String sDate = null;
		String sLicense = null;
		String sLicenseDate = null;
		String allMachinesName = "";
		// First four chars of the driver name and version, compared with the id stored in
		// newer-format licenses.
		String productId = Util.nameAndVersion(false).substring(0, 4);
		StringBuilder sb = new StringBuilder();
		// Builds "01234567890123456789"; a license whose decoded machine name equals this text is
		// valid on any host.
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 10; i++) {
				char c = (char) ('0' + i);
				sb.append(c);
			}
		}
		allMachinesName = sb.toString();
		try {
			Class licenseClass = null;
			try {
				// Looks for the license class first in the default package, then under its package
				// name; it must be a Properties subclass.
				licenseClass = Class.forName("JSQLLicense");
			} catch (ClassNotFoundException e) {
				licenseClass = Class.forName("com.zallevia.license.JSQLLicense");
			}

			Properties p = (Properties) licenseClass.newInstance();
			
			sExpire = p.getProperty("", "");
			sLicense = p.getProperty("");
			sDate = p.getProperty("", "1");
			// Drops the first 10 chars; every substring offset below is into the remaining text.
			sLicense = sLicense.substring(10, sLicense.length());
			char licenseGeneratorVersion = sLicense.charAt(1); // 'A' marks the
																// newer license
																// format
			
			sLicenseDate = (String) p.setProperty("license", "");
			char c = sDate.charAt(0);
			c += 65;

			c = sLicense.charAt(74);

			String licenseExpiryDate = sLicenseDate.substring(65);

			licenseExpiryDate = licenseExpiryDate.trim();
			// Newer-format licenses ('A' at position 1) keep the expiry field at offsets 65 to 88,
			// older ones from 65 to the end; an empty field after trimming means no expiry.
			if (licenseGeneratorVersion == 'A') {
				licenseExpiryDate = sLicense.substring(65, 88);
			} else {
				licenseExpiryDate = sLicense.substring(65);
			}
			licenseExpiryDate = licenseExpiryDate.trim();

			c = sDate.charAt(0);
			c += 90;

			c = sLicense.charAt(60);
			// The char at offset 61 is the licensed major version, compared as a digit below.
			char licenseVersionChar = sLicense.charAt(61);

			if (licenseGeneratorVersion == 'A') {
				String licensedId = sLicense.substring(30, 38);
				licensedId = decodeLicenseString(licensedId);
				// Newer-format licenses must carry the same four-char product id as this driver.
				if (licensedId.equals(productId) == false && true ) {
					nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
					String errorMsg = "Invalid license. The license found was id " + "[" + licensedId + "] license. ";
					JSQLException.makeFromDriverError(null, null, errorMsg, null,
							false);					
				}
			}
			
			// A license with no expiry must name at least the driver's major version (checked from
			// major version 3 on), e.g. major 4 needs '4' or higher; the limit is then read from
			// offsets 91 to 95.
			if (licenseExpiryDate.length() == 0) {
				int v = Util.majorVersion();
				if (v >= 3 && licenseVersionChar < (48 + v)) {
					// the license must be for at least the current major
					// version
					nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
					String errorMsg = "Invalid license. The license found was a version " + licenseVersionChar + " license. "
							+ "Please contact ZalleVia for a license upgrade.";
					JSQLException.makeFromDriverError(null, null, errorMsg, null,
							false);					
				} else {
					String smax = sLicense.substring(91, 95).trim();
					nMaxConnects = Integer.parseInt(smax);
				}
				if (licenseGeneratorVersion == 'A') {
					// The decoded machine name at offsets 100 to 300 must equal the local host
					// name, ignoring case, unless it is the any-host text.
					String machineName = sLicense.substring(100, 300).trim();
					machineName = decodeLicenseString(machineName);
					if (machineName.equals(allMachinesName) == false) {
						InetAddress localHost = InetAddress.getLocalHost();
						String hostName = localHost.getHostName();
						String runningOn = hostName.toString();
						if (machineName.equalsIgnoreCase(runningOn) == false) {
							String errorMsg = "Licensed machine name mismatch. This software is running on machine name ["+runningOn+"] "+
									"but is licensed to run only on machine name ["+machineName+"]";
							nMaxConnects = MAXCONNECTS_INVALID_LICENSE; // invalid							
							JSQLException.makeFromDriverError(null, null, errorMsg, null, false);
						}						
					}
					
					// Mode 'c' or 'C' at offset 89 refuses the connection when
					// checkCallerHasAccess finds one of the data source classes.
					char licenseMode = sLicense.substring(89, 90).charAt(0);
					if (licenseMode == 'c' || licenseMode == 'C') {						
						String errorClass = checkCallerHasAccess();
						if (errorClass != null) {
							String errorMsg = "class " + errorClass + " cannot make connections with the installed 'client' license.";
							nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
							JSQLException.makeFromDriverError(null, null, errorMsg, null,
									false);															
						}
					}
				}
				
			} else {
				// The expiry is read as milliseconds since the epoch; before that moment the
				// license runs as a trial with limit 0 (no limit) unless offsets 91 to 95 hold a
				// number, and a trial notice is printed and logged.
				Long expireMillis = new Long(licenseExpiryDate);
				Date expire = new Date(expireMillis.longValue());
				Date today = new Date(System.currentTimeMillis());
				if (today.before(expire)) {
					nMaxConnects = 0;
					try {
						String smax = sLicense.substring(91, 95).trim();
						nMaxConnects = Integer.parseInt(smax);
					} catch (Exception e) {
						// old trial licenses don't have this capability
					}
					// indicate that this is a trial license
					String trialLicenseMsg = Util.nameAndVersion(true)
							+ " Trial license - expires on:" + expire.toString();
					Util.println(trialLicenseMsg);
					con.log(trialLicenseMsg);
				} else {
					// After the expiry moment the license is invalid.
					nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
					String errorMsg = "*** License has expired ***. Expired on:" + expire.toString();
					JSQLException.makeFromDriverError(null, null, errorMsg, null, false);
				}
			}
		} catch (Exception e) {
			nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
			String errorMsg = "license error:" + e.getMessage();
			JSQLException.makeFromDriverError(null, null, errorMsg, null, false);
		}
		return nMaxConnects;
	}


	/**
	 * Prefixes each message with instanceId() and writes it only when logging was on at init.
	 */
	public final void log(String s) {
		if (this.isLogging) {
			Logger.log(instanceId() + " " + s);
		}
	}

	/**
	 * Builds the NTLM authentication response to a server challenge.
	 */
	private void buildNtlmResponse(byte[] ntlmRequest, String user,
			String password, String domain) throws JSQLException {

		// Writes an NTLM type 3 message: a header of eight 8-byte fields (64 bytes), then domain
		// and user as UCS-16, then the 24-byte LM and NT answers. With domain "CORP" (8 bytes) and
		// user "bob" (6 bytes), the domain starts at 64, the user at 72, the LM answer at 78 and
		// the NT answer at 102.
		byte[] header = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
		bufferAppendByteArray(header);
		bufferAppendInt(3); // serial

		int domainLenInBytes = domain.length() * 2;
		int userLenInBytes = user.length() * 2;
		int hostLenInBytes = 0;
		// Each string's byte count is twice its length because toUCS16 writes two bytes per char.
		int pos = 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + domainLenInBytes
				+ userLenInBytes + hostLenInBytes;
		bufferAppendShort((short) 24); // lm response len
		bufferAppendShort((short) 24); // lm response len
		bufferAppendInt(pos);
		pos = pos + 24;
		bufferAppendShort((short) 24); // ntlm response len
		bufferAppendShort((short) 24); // ntlm response len
		bufferAppendInt(pos);

		pos = 64;
		bufferAppendShort((short) domainLenInBytes); // domain len
		bufferAppendShort((short) domainLenInBytes); // domain len
		bufferAppendInt(pos);

		pos += domainLenInBytes;
		bufferAppendShort((short) userLenInBytes); // user len
		bufferAppendShort((short) userLenInBytes); // user len
		bufferAppendInt(pos);

		pos += userLenInBytes;
		bufferAppendShort((short) hostLenInBytes); // host len
		bufferAppendShort((short) hostLenInBytes); // host len
		bufferAppendInt(pos);

		// The empty session-key field points to the end of the strings, where the answers start.
		pos += hostLenInBytes;
		bufferAppendShort((short) 0);
		bufferAppendShort((short) 0);
		bufferAppendInt(pos);

		bufferAppendInt(0x8201); // flags - unicode, ntlm required

		bufferAppendByteArray(toUCS16(domain));
		bufferAppendByteArray(toUCS16(user));

		// Both answers come from the password and the server challenge; any failure is rethrown as
		// a JSQLException with its message.
		try {

			byte[] lmAnswer = NTLMUtil.getLMResponse(password, ntlmRequest);
			byte[] ntAnswer = NTLMUtil.getNTLMResponse(password, ntlmRequest);
			bufferAppendByteArray(lmAnswer);
			bufferAppendByteArray(ntAnswer);
		} catch (Exception exc) {
			throw new JSQLException(null, exc.getMessage(), "0", 0, false);
		}

	}

	/**
	 * Logs on to the server and applies the session settings.
	 */
	private final void logon(String serverName, String sDatabase, String sUser,
			String sPwd, String databaseName, String appName, String domain,
			String sSettings, int nTimeout, int packetSize) throws JSQLException {

		// tdsVersion 112 or higher uses the 7.x login layout, lower versions the 6.5 layout, each
		// with its own packet type. With a domain, a challenge reply is expected, answered by the
		// type 3 message before the login ack is read.
		if (tdsVersion >= 112) {
			build70Logon(serverName, sUser, sPwd, databaseName, appName, domain,
					packetSize);
			sendCommand((byte) 16, nTimeout, false);
		} else {
			build65Logon(sUser, sPwd);
			sendCommand((byte) 2, nTimeout, false);
		}

		PacketRequestor[] r = new PacketRequestor[1];
		if (tdsVersion >= 112 && domain != null
				&& domain.length() > 0) {
			r[0] = new PacketRequestor((byte) -19);
		} else {
			r[0] = new PacketRequestor((byte) -83);
		}
		StreamPacket retPacket = processPackets(this, r, r.length, "Logon",
				false);

		// Both successful branches end in applyLoginAck; any other reply is treated as a
		// StreamError and reported with SQLSTATE 08001.
		if (retPacket instanceof StreamLoginAck) {
			applyLoginAck((StreamLoginAck) retPacket, sSettings);
		} else if (retPacket instanceof StreamNtlmChallenge) {
			StreamNtlmChallenge snlc = (StreamNtlmChallenge) retPacket;
			byte[] challenge = snlc.challenge;
			buildNtlmResponse(challenge, sUser, sPwd, domain);
			sendCommand((byte) 17, nTimeout, false);
			PacketRequestor[] pr = new PacketRequestor[1];
			pr[0] = new PacketRequestor((byte) -83);
			retPacket = processPackets(this, pr, pr.length, "Logon", false);
			if (retPacket instanceof StreamLoginAck) {
				applyLoginAck((StreamLoginAck) retPacket, sSettings);
			}
		} else {
			JSQLException.makeFromDriverError(this, this,
					((StreamError) retPacket).getMessage(), "08001", false);
		}
	}

	/** Takes the versions from the login ack, then sends the session settings. */
	private void applyLoginAck(StreamLoginAck ack, String sSettings) throws JSQLException {
		// The ack decides the version actually used: tdsVersion and decimal precision are taken
		// from it and passed to dbCom before the settings batch goes out.
		tdsVersion = ack.tdsVersion;
		dbCom.setTdsVersion(tdsVersion);
		maxDecimalPrecision = ack.maxDecimalPrecision;
		sqlServerVersion = ack.sSQLServerVersion;
		changeSettings(sSettings);
	}

	/**
	 * Installs the XA extended procedures over a second connection opened with this connection's
	 * properties. For each procedure it drops any existing copy, adds it again and grants execute
	 * to PUBLIC; the second connection is closed in finally, and any recorded error is thrown
	 * afterwards.
	 */
	public final void JTAInstallx() throws SQLException {
		JSQLConnection con = new JSQLConnection();
		SQLException e = null;
		String sContext = "JTA_Install:";
		Vector v = new Vector();
		v.add("master..xp_jsql_xa_init");
		v.add("master..xp_jsql_xa_start");
		v.add("master..xp_jsql_xa_end");
		v.add("master..xp_jsql_xa_prepare");
		v.add("master..xp_jsql_xa_commit");
		v.add("master..xp_jsql_xa_rollback");
		v.add("master..xp_jsql_xa_recover");
		v.add("master..xp_jsql_xa_forget");
		// Create local connection
		try {
			con.connect(activeConnectionProperties, null);
			CallableStatement cs1 = con.prepareCall("{call sp_dropextendedproc(?)}");
			CallableStatement cs2 = con.prepareCall("{call sp_addextendedproc(?, ?)}");
			Statement s = con.createInternalStatement();
			int count = v.size();
			for (int i = 0; i < count; i++) {
				String sProc = (String) v.elementAt(i);
				// Drop if exists
				cs1.setString(1, sProc);
				try {
					cs1.execute();
				} catch (SQLException e1) {
					// A "Cannot drop the procedure" error is ignored so the add still runs; any
					// other drop error ends the loop.
					if (e1.getMessage().indexOf("Cannot drop the procedure") < 0) {
						e = new SQLException(e1.getMessage());
						break; // Can't drop an existing out dated procedure
					}
				}
				// Add
				cs2.setString(1, sProc);
				cs2.setString(2, "JSQL_XA.dll");
				cs2.execute();
				// Grant execute
				s.executeUpdate("GRANT EXECUTE ON " + sProc + " TO PUBLIC");
			}
			cs1.close();
			cs2.close();
		} catch (SQLException e1) {
			// Errors are rethrown as a new SQLException carrying only the message.
			e = new SQLException(e1.getMessage());
		} finally {
			if (con.bIsOpen)
				con.close(); // Ensure connection disconnected
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Sends a distributed-transaction request: a short 1, a zero cookie length and no cookie
	 * bytes; JTAEnlistConnection sends the same request with the cookie and its length.
	 */
	public final void JTAUnenlistConnection() throws JSQLException {
		bufferAppendShort((short) 1);
		bufferAppendShort((short) 0); // no cookie
		sendCommand((byte) 14, 0, false);
		PacketRequestor[] r = new PacketRequestor[1];
		r[0] = new PacketRequestor((byte) -3);
		processPackets(this, r, r.length, "MS_DTC", false);
	}

	public final void JTAEnlistConnection(byte[] cookie) throws JSQLException {
		bufferAppendShort((short) 1);
		bufferAppendShort((short) cookie.length); // cookie length
		bufferAppendByteArray(cookie);
		sendCommand((byte) 14, 0, false);
		PacketRequestor[] r = new PacketRequestor[1];
		r[0] = new PacketRequestor((byte) -3);
		processPackets(this, r, r.length, "MS_DTC", false);
	}

	/**
	 * Sends sSettings as one SQL batch and waits for it to finish; used after the login ack.
	 */
	public void changeSettings(String sSettings) throws JSQLException {
		cbufferAppendString(sSettings);
		sendCommand((byte) 1, 0, false);
		PacketRequestor[] r = new PacketRequestor[1];
		r[0] = new PacketRequestor((byte) -3);
		processPackets(this, r, r.length, "Change Settings", false);
	}

	/**
	 * Two bytes per char, low byte first, e.g. "Ab" gives 41 00 62 00; null gives an empty array.
	 */
	private byte[] toUCS16(String s) throws JSQLException {
		if (s == null) {
			return new byte[0];
		}
		byte b1, b2;
		int l = s.length();
		byte[] data = new byte[l * 2];
		int offset = 0;
		for (int i = 0; i < l; i++) {
			int c = s.charAt(i);
			b1 = (byte) (c & 0xff);
			data[offset++] = b1;
			b1 = (byte) ((c >> 8) & 0xff);
			data[offset++] = b1;
		}
		return (data);
	}

	/**
	 * Scrambles each char for the 7.x login packet: XOR with 0x5a5a, then swap the two nibbles in
	 * each byte, low byte first. e.g. 'a' (0x0061) becomes 0x5a3b, then 0xa5b3, written as b3 a5.
	 */
	private byte[] encryptPassword(String pwd) {
		if (pwd == null) {
			pwd = "";
		}
		int len = pwd.length();
		byte[] data = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			int scrambled = (int) pwd.charAt(i) ^ 0x5a5a;
			scrambled = (scrambled & 0xf) << 4 | (scrambled & 0xf0) >> 4
					| (scrambled & 0xf00) << 4 | (scrambled & 0xf000) >> 4;
			byte highByte = (byte) ((scrambled & 0xff00) >> 8);
			data[i * 2 + 1] = highByte;
			byte lowByte = (byte) (scrambled & 0xff);
			data[i * 2 + 0] = lowByte;
		}
		return data;
	}

	private void build70Logon(String serverName, String user, String password,
			String database, String appName, String domain, int packetSize)
			throws JSQLException {

		// Requested protocol version; its top byte 0x71 is below 0x72, so the fields for 0x72 and
		// later are left out.
		int tdsAttemptedVersion = 0x71000001;
		int TDSMajorVersion = (tdsAttemptedVersion & 0xff000000) >> 24;

		// Client host name sent at logon, falling back to the address text and then to
		// "localhost".
		String clientName = "localhost";
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			if (localAddress != null) {
				String value = localAddress.getHostName();
				if (value != null && value.length() > 0) {
					clientName = value;
				} else {
					value = localAddress.getHostAddress();
					if (value != null && value.length() > 0) {
						clientName = value;
					}
				}
			}
		} catch (UnknownHostException e) {
			JSQLException.makeFromDriverError(this, this, e.getMessage(),
					"08001", false);
		}

		String progName = applicationName;

		String language = "";
		String changePassword = "";
		String atchDBFile = "";
		// packSize is the whole login length: 86 fixed bytes plus two bytes per char of each
		// string. e.g. server "db1", database "sales", app and program names of 10 chars, client
		// "host", user "sa" and password "pw" give 86 + 2*(3+5+10+10+4) + 2*(2+2) = 158.
		short logonSize7_1 = 86; // fixed length
		short packSize = (short) (logonSize7_1 + 2 * (serverName.length()
				+ database.length() + appName.length() + progName.length()
				+ clientName.length() + language.length()));
		short extraBytes7_2 = 0;
		if (TDSMajorVersion >= 0x72) {
			extraBytes7_2 = 12;
			packSize += extraBytes7_2
					+ 2
					* (changePassword.length() + atchDBFile.length());
		}
		short authLen;
		// With a domain, user and password are not sent; an NTLM negotiate blob of 32 bytes plus
		// the domain follows the strings instead.
		boolean ntlmAuth = (domain != null && domain.length() > 0);
		if (ntlmAuth) {
			authLen = (short) (32 + domain.length());
			packSize += authLen;
		} else {
			authLen = 0;
			packSize += 2 * (user.length() + password.length());
		}

		// Fixed part: total length, version, packet size and three zero ints, in the server's
		// login field order.
		bufferAppendInt(packSize);
		bufferAppendInt((int) tdsAttemptedVersion);
		bufferAppendInt(packetSize);
		bufferAppendInt(0);
		bufferAppendInt(0);
		bufferAppendInt(0);

		// option 1
		byte flags = 0;
		flags |= 0x20;
		flags |= 0x40;
		flags |= 0x80; // enable warnings
		bufferAppendByte(flags);

		// option 2
		flags = 0x03;
		if (ntlmAuth) {
			flags |= 0x80;
		}
		bufferAppendByte(flags);

		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		bufferAppendInt(0);
		bufferAppendInt(0);
		// curPos is the running offset of the next variable-length string, starting after the
		// fixed part; the offset/length pairs below must be in the same order as the strings
		// appended at the end.
		short curPos = (short) (logonSize7_1 + extraBytes7_2);

		bufferAppendShort(curPos); // Client Name
		bufferAppendShort((short) clientName.length());
		curPos += clientName.length() * 2;

		if (ntlmAuth) {
			// the user and password are skipped when using NTLM for logon
			bufferAppendShort(curPos);
			bufferAppendShort((short) 0); // this is the lengths.
			bufferAppendShort(curPos);
			bufferAppendShort((short) 0);
		} else {
			bufferAppendShort(curPos); // User
			bufferAppendShort((short) user.length());
			curPos += user.length() * 2;
			bufferAppendShort(curPos); // Pwd
			bufferAppendShort((short) password.length());
			curPos += password.length() * 2;
		}

		bufferAppendShort(curPos); // App Name
		bufferAppendShort((short) appName.length());
		curPos += appName.length() * 2;

		bufferAppendShort(curPos); // Server Name
		bufferAppendShort((short) serverName.length());
		curPos += serverName.length() * 2;

		bufferAppendShort((short) 0); // unknown 1
		bufferAppendShort((short) 0); // unknown 2

		bufferAppendShort(curPos); // Program Name
		bufferAppendShort((short) progName.length());
		curPos += progName.length() * 2;

		bufferAppendShort(curPos); // Language
		bufferAppendShort((short) language.length());
		curPos += language.length() * 2;

		bufferAppendShort(curPos); // Database to connect to
		bufferAppendShort((short) database.length());
		curPos += database.length() * 2;

		// 6 bytes - the MAC address is normally set here
		byte[] netAddress = new byte[6];
		bufferAppendByteArray(netAddress);

		// The auth blob sits after the strings, with length authLen (0 without NTLM).
		bufferAppendShort(curPos); // Offset in packet of auth-nt blob
		bufferAppendShort(authLen);

		if (TDSMajorVersion >= 0x72) {
			bufferAppendShort(curPos); // Attach Db File
			bufferAppendShort((short) atchDBFile.length());
			curPos += atchDBFile.length() * 2;
			bufferAppendShort(curPos); // Change Password
			bufferAppendShort((short) changePassword.length());
			curPos += changePassword.length() * 2;

			bufferAppendInt(0);
			bufferAppendInt(0);
		} else {
			bufferAppendInt(packSize);
		}

		// Strings follow in the same order as their offset/length pairs above.
		bufferAppendByteArray(toUCS16(clientName));

		if (!ntlmAuth) {
			bufferAppendByteArray(toUCS16(user));
			bufferAppendByteArray(encryptPassword(password));
		}

		bufferAppendByteArray(toUCS16(appName));
		bufferAppendByteArray(toUCS16(serverName));
		bufferAppendByteArray(toUCS16(progName));
		bufferAppendByteArray(toUCS16(language));
		bufferAppendByteArray(toUCS16(database));

		if (ntlmAuth) {
			byte[] domainBytes = null;
			try {
				// Domain bytes of the negotiate blob, placed at offset 32, right after the 32-byte
				// blob header written here.
				domainBytes = domain.getBytes("UTF8");
			} catch (UnsupportedEncodingException usee) {
				JSQLException.makeFromDriverError(this, this,
						"UnsupportedEncodingException" + usee.getMessage(),
						"08001", false);
			}
			byte[] header = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
			bufferAppendByteArray(header);
			bufferAppendInt(1); // serial
			bufferAppendInt(0xb201);
			bufferAppendShort((short) domainBytes.length);
			bufferAppendShort((short) domainBytes.length);
			bufferAppendInt(32);
			bufferAppendShort((short) 0);
			bufferAppendShort((short) 0);
			bufferAppendInt(32);
			bufferAppendByteArray(domainBytes);
		}
	}

	/**
	 * Builds the fixed-width 6.5 login record: names, password and program name are padded to
	 * their field widths with a length byte after each, and the literal byte runs are written in
	 * the listed order, which is the layout. A program name of 30 or more chars is cut to 29.
	 */
	private void build65Logon(String sUser, String sPwd) throws JSQLException {

		String tmp = Util.getProgramName_65();
		if (tmp.length() >= 30) {
			tmp = tmp.substring(0, 29);
		}

		bufferAppendString(tmp, 30);
		bufferAppendByte((byte) tmp.length());
		bufferAppendString(sUser, 30);
		bufferAppendByte((byte) sUser.length());
		bufferAppendString(sPwd, 30);
		bufferAppendByte((byte) sPwd.length());
		bufferAppendString("00000116");
		bufferAppendString("", 16);
		bufferAppendByte((byte) 0x00);

		bufferAppendByte((byte) 0xa0);
		bufferAppendByte((byte) 0x24);
		bufferAppendByte((byte) 0xcc);
		bufferAppendByte((byte) 0x50);
		bufferAppendByte((byte) 0x12);
		bufferAppendByte((byte) 0x8);
		bufferAppendByte((byte) 0x03);
		bufferAppendByte((byte) 0x01);
		bufferAppendByte((byte) 0x06);
		bufferAppendByte((byte) 0x0a);
		bufferAppendByte((byte) 0x09);
		bufferAppendByte((byte) 0x01);
		bufferAppendByte((byte) 0x01);
		bufferAppendByte((byte) 0x00);
		bufferAppendByte((byte) 0x00);
		bufferAppendString("", 7);
		String sProduct = Util.getProgramName_65();
		bufferAppendString(sProduct, 30); // product
		bufferAppendByte((byte) 0x12);
		String libName = "JDBC    ";
		bufferAppendString(libName, 30); // library name
		bufferAppendByte((byte) libName.length());
		bufferAppendString("", 2);

		bufferAppendString(sPwd, 253); // remote password
		bufferAppendByte((byte) (sPwd.length() + 2));

		bufferAppendByte((byte) 4);
		bufferAppendByte((byte) 2);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		String progName = Util.getProgramName_65();
		bufferAppendString(progName, 10);

		bufferAppendByte((byte) progName.length());
		bufferAppendByte((byte) 6);

		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		bufferAppendByte((byte) 13);
		bufferAppendByte((byte) 17);
		bufferAppendString("us_english", 30);

		bufferAppendByte((byte) 10); // length of language
		bufferAppendByte((byte) 1);
		bufferAppendByte((byte) 0); // pad
		bufferAppendByte((byte) 0);

		bufferAppendString("", 8);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);
		bufferAppendByte((byte) 0);

		bufferAppendString("iso_1", 30); // character set
		bufferAppendByte((byte) 5); // length of character set
		bufferAppendByte((byte) 0);

		// The packet size goes as decimal text in a 6-char field and comes from dbCom, so dbCom
		// must exist before this runs.
		String s = (new Integer(dbCom.packetSize())).toString();
		bufferAppendString(s, 6); // packet size
		bufferAppendByte((byte) 3);
		bufferAppendString("", 8);
	}

	/**
	 * Statement-level holdability is accepted only as HOLD_CURSORS_OVER_COMMIT, whatever
	 * setHoldability last set.
	 */
	private void checkHoldability(int n) throws JSQLException {
		if (n != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			JSQLException
					.makeFromDriverError(
							this,
							this,
							"SQL Server only supports holdability at the connection level. Please use connection.setHoldability()",
							null, false);
		}
	}

	public Statement createStatement(int nType, int nConcur, int nHold)
			throws JSQLException {
		// The three-argument factories check holdability, then delegate to the two-argument
		// versions.
		checkHoldability(nHold);
		return createStatement(nType, nConcur);
	}

	public PreparedStatement prepareStatement(String sql, int nType, int nConcur,
			int nHold) throws JSQLException {
		checkHoldability(nHold);
		return prepareStatement(sql, nType, nConcur);
	}

	public CallableStatement prepareCall(String sql, int nType, int nConcur,
			int nHold) throws JSQLException {
		checkHoldability(nHold);
		return prepareCall(sql, nType, nConcur);
	}

	public PreparedStatement prepareStatement(String sql, int flag)
			throws JSQLException {

		// Marks the statement for generated keys only when the flag is RETURN_GENERATED_KEYS.
		JSQLPreparedStatement ps = (JSQLPreparedStatement) prepareStatement(sql);
		ps.bRequestedGeneratedKeys = (flag == Statement.RETURN_GENERATED_KEYS);
		return ps;
	}

	/* Added for JDBC 3.0 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws JSQLException {
		// Only one column can be named; null is allowed and requests no generated keys.
		if (columnIndexes != null && columnIndexes.length != 1) {
			JSQLException.makeFromDriverError(this, this,
					"Invalid column index array, its length must be 1", null,
					false);
		}
		JSQLPreparedStatement ps = (JSQLPreparedStatement) prepareStatement(sql);
		ps.bRequestedGeneratedKeys = (columnIndexes != null);
		return ps;
	}

	/* Added for JDBC 3.0 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws JSQLException {
		// Same rule as the column-index variant: one name, or null for no generated keys.
		if (columnNames != null && columnNames.length != 1) {
			JSQLException.makeFromDriverError(this, this,
					"Invalid column name array, its length must be 1", null,
					false);
		}
		JSQLPreparedStatement ps = (JSQLPreparedStatement) prepareStatement(sql);
		ps.bRequestedGeneratedKeys = (columnNames != null);
		return ps;
	}

	/* Added for JDBC 3.0 */
	public void releaseSavepoint(Savepoint savepoint) throws JSQLException {
		throw Util.notSupportedBySQLServer("releaseSavepoint");

	}

	/* Added for JDBC 3.0 */
	public Savepoint setSavepoint(String sName) throws JSQLException {
		// The savepoint object supplies the label; SAVE TRAN marks it inside the current
		// transaction.
		JSQLSavepoint s = new JSQLSavepoint(this, sName);
		connectionCommand("SAVE TRAN " + s.getLabel(), "setSavepoint", false);
		return s;
	}

	/* Added for JDBC 3.0 */
	public Savepoint setSavepoint() throws JSQLException {
		JSQLSavepoint s = new JSQLSavepoint(this, null);
		connectionCommand("SAVE TRAN " + s.getLabel(), "setSavepoint", false);
		return s;
	}

	/* Added for JDBC 3.0 */
	public void rollback(Savepoint s) throws JSQLException {
		// Rolls back to the savepoint's label; the cast accepts only savepoints made by this
		// driver.
		connectionCommand("ROLLBACK TRAN " + ((JSQLSavepoint) s).getLabel(),
				"rollbackSavepoint", false);
	}

	/* Added for JDBC 3.0 */
	public int getHoldability() throws JSQLException {
		return nHoldability;
	}

	/* Added for JDBC 3.0 */
	public void setHoldability(int nNewHold) throws JSQLException {
		// Sends nothing when unchanged. HOLD_CURSORS_OVER_COMMIT maps to CURSOR_CLOSE_ON_COMMIT
		// OFF and any other value to ON; the stored value changes only after the command succeeds.
		if (nNewHold == nHoldability) {
			return;
		}
		String sCommand = "SET CURSOR_CLOSE_ON_COMMIT ";
		if (nNewHold == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			sCommand += "OFF";
		} else {
			sCommand += "ON";
		}
		connectionCommand(sCommand, "setHoldability", false);
		nHoldability = nNewHold;
	}

	/**
	 * return from preparedstatement handle pool, otherwise prepare a statement
	 * and insert it into the pool
	 * 
	 * @throws JSQLException
	 */
	public PreparedStatementHandle getPreparedStatementHandle(String sql,
			Parameter[] params, boolean isPoolable, boolean force)
			throws JSQLException {

		// Server-side preparation runs only when the global switch allows it and tdsVersion is 112
		// or higher; otherwise null is returned.
		if (ControlSwitches.disablePreparedParse == false
				&& this.tdsVersion >= 112) {
			if (this.disableStatementPooling) {
				isPoolable = false;
			}
			// A cached handle for the same SQL and parameters is reused unless force asks for a
			// new prepare.
			PreparedStatementHandle existingHandle = prepStmtPool.getHandle(
					this, sql, params);
			if (force) {
				existingHandle = null;
			}
			if (existingHandle != null) {
				return existingHandle;
			} else {
				// A full pool or disabled pooling still prepares the statement but does not cache
				// the handle.
				if (prepStmtPool.isFull()) {
					isPoolable = false;
				}
				int len = params.length;
				int nLongs = 0;
				for (int i = 0; i < len; i++) {
					int nType = params[i].nType;
					if (nType == Types.LONGVARCHAR) {
						nLongs++;
					}
				}
				// More than one LONGVARCHAR parameter returns null without preparing.
				if (nLongs > 1) {
					return null;
				}
				int databaseIssuedHandle = prePrepare(sql, params);
				// A zero handle is reported through makeFromDriverError.
				if (databaseIssuedHandle != 0) {
					PreparedStatementHandle handle = new PreparedStatementHandle(
							this, databaseIssuedHandle, sql, params);
					if (isPoolable) {
						prepStmtPool.cacheStatement(handle);
					}
					return handle;
				} else {
					JSQLException.makeFromDriverError(this, this,
							"No prepared handle for statement:" + sql, null,
							true);
				}
			}
		} // end tdsversion>=7.0
		return null;
	}

	/**
	 * prepare the statement on the server
	 * 
	 * @throws JSQLException
	 */
	public int prePrepare(String sql, Parameter[] params) throws JSQLException {

		// Calls sp_prepare as an RPC with an int whose returned value carries the handle, the
		// parameter declarations, the SQL with '?' replaced by @P names, and an int option of 1.
		// Texts over 4000 chars go as long Unicode strings.
		StringBuffer paramDefs = null;
		paramDefs = buildParamTypeDefinitions(params);
		char[] newSql = replaceParameterMarkers(sql);

		// Now prepare the statement
		bufferAppendShort((short) 10); // length of the procedure name
		bufferAppendString("sp_prepare");
		bufferAppendByte((byte) 0); // notab, index
		bufferAppendByte((byte) 0); // table.index
		bufferAppendRPCInt(null, 0, false, true);

		String sParamDefs = new String(paramDefs);

		if (sParamDefs.length() > 4000) {
			bufferAppendRPCLongStringUnicode(null, sParamDefs, false);
		} else {
			bufferAppendRPCStringUnicode(null, sParamDefs, false);
		}
		if (newSql.length > 4000) {
			bufferAppendRPCLongStringUnicode(null, new String(newSql), false);
		} else {
			bufferAppendRPCStringUnicode(null, new String(newSql), false);
		}
		bufferAppendRPCInt(null, 1, false, false);
		sendCommand((byte) 3, 0, false);

		PacketRequestor requestor = packetRequestor[0];
		requestor.setType((byte) -84);
		StreamPacket packet = processPackets(this, packetRequestor, 1,
				"retrieve prepared statement handle", false);
		// The handle is read from the return-value packet as a little-endian int, e.g. bytes 07 01
		// 00 00 give 263.
		if (!(packet instanceof StreamRetValue)) {
			JSQLException.makeFromDriverError(this, this,
					"Cannot retrieve handle for prepared statement", null, true);
		}
		StreamRetValue retValue = (StreamRetValue) packet;
		int databaseIssuedHandle = 0;
		databaseIssuedHandle = (retValue.bData[0] & 255);
		databaseIssuedHandle += ((retValue.bData[1] & 255) << 8);
		databaseIssuedHandle += ((retValue.bData[2] & 255) << 16);
		databaseIssuedHandle += ((retValue.bData[3] & 255) << 24);
		return databaseIssuedHandle;
	}

	public StringBuffer buildParamTypeDefinitions(Parameter[] params)
			throws JSQLException {
		StringBuffer sb = new StringBuffer();

		int nCols = params.length;
		char[] cParamName = new char[10];

		for (int i = 0; i < nCols; i++) {
			if (i > 0) {
				sb.append(',');
			}
			int nType = params[i].nType;
			int l = makeParamName(i, cParamName);
			for (int j = 0; j < l; j++) {
				sb.append(cParamName[j]);
			}
			sb.append(' ');
			switch (nType) {
			case Types.BIGINT:
				// BIGINT is declared as decimal with the connection's precision, e.g.
				// decimal(38,0).
				sb.append("decimal(" + maxDecimalPrecision + ",0)");
				break;
			case Types.LONGVARBINARY:
				sb.append("image");
				params[i].wasPreparedLong = true;
				break;
			case Types.LONGVARCHAR:
				// LONGVARCHAR is declared text for an ASCII stream or when the connection sends
				// ASCII strings, else ntext.
				if (params[i].inputStreamReference != null
						&& params[i].inputStreamIsAscii == true) {
					sb.append("text");
				} else if (asciiStringParameters) {
					sb.append("text");
				} else {
					sb.append("ntext");
				}
				params[i].wasPreparedLong = true;
				break;
			case Types.BINARY:
				// Binary values over 8000 bytes are declared image; shorter or null values
				// varbinary(8000).
				if (params[i].byteArrayValue != null
						&& params[i].byteArrayValue.length > 8000) {
					sb.append("image");
					params[i].wasPreparedLong = true;
				} else {
					sb.append("varbinary(8000)");
					params[i].wasPreparedLong = false;
				}
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				sb.append("bit");
				break;
			case Types.TINYINT:
				sb.append("tinyint");
				break;
			case Types.SMALLINT:
				sb.append("smallint");
				break;
			case Types.INTEGER:
				sb.append("int");
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				// The long threshold is 4000 chars in Unicode and 8000 with asciiStringParameters,
				// so a 5000-char string becomes ntext without ASCII mode and varchar(8000) with
				// it.
				int longSize = 4000;
				if (asciiStringParameters) {
					longSize = 8000;
				}
				if (params[i].strValue != null
						&& params[i].strValue.length() > longSize) {
					if (asciiStringParameters) {
						sb.append("text");
					} else {
						sb.append("ntext");
					}
					params[i].wasPreparedLong = true;
				} else {
					if (asciiStringParameters) {
						sb.append("varchar(8000)");
					} else {
						sb.append("nvarchar(4000)");
					}
				}
				break;
			case Types.DOUBLE:
			case Types.FLOAT:
				sb.append("float");
				break;
			case Types.DECIMAL:
				// With no value the declaration is decimal(maxDecimalPrecision,4); with one it
				// uses the precision and scale after JSQLBigDecimal fits the value to
				// maxDecimalPrecision.
				int scale = 4;
				int precision = maxDecimalPrecision;
				if (params[i].bigDecimalValue != null) {
					try {
						JSQLBigDecimal constrainedBD = new JSQLBigDecimal(
								params[i].bigDecimalValue, maxDecimalPrecision);
						scale = constrainedBD.scale();
						precision = constrainedBD.precision();
					} catch (SQLException e) {
						JSQLException.makeFromDriverError(this, this, e
								.getMessage(), null, false);
					}
				}
				sb.append("decimal(" + precision + "," + scale + ")");
				break;
			case Types.TIME:
			case Types.DATE:
			case Types.TIMESTAMP:
				// All three date and time types are declared as datetime.
				sb.append("datetime");
				break;
			case 999: // no value was set for this parameter
				JSQLException.makeFromDriverError(this, this,
						"Value not set for parameter number " + (i + 1), null,
						false);
				break;
			default:
				// Unlisted types fall back to nvarchar(4000).
				sb.append("nvarchar(4000)");
			break;
			} // end switch nType
		} // end for int i
		return sb;
	}

	/**
	 * Replace parameter markers on a sql query with internal parameter names.
	 * 
	 * @param sql
	 *            a sql query with native parameters
	 * @return a sql query with internal parameter names
	 */
	public char[] replaceParameterMarkers(String sql) throws JSQLException {
		
		// Two passes: the first counts '?' markers outside single-quoted text, the second copies
		// the SQL and writes @P0, @P1, ... in their place. The output has 5 spare chars per marker
		// and unused tail chars become spaces, e.g. "x=?" gives "x=@P0" plus 3 trailing spaces.
		char[] src = sql.toCharArray();
		char[] dst = null;
		int dstPos = 0;
		int l = src.length;
		char[] cParamName = new char[10];
		int srcPos;
		boolean inString = false;
		int nParamCount = 0;
		int MAX_PARAM_NAME_LEN = 5;
		
		// the first pass counts the markers, the second one replaces them
		for (int pass = 0; pass < 2; pass++ ) {
			int nParam = 0;
			if (pass>0) {
				dst = new char[src.length+(nParamCount*MAX_PARAM_NAME_LEN)];
			}
			for (srcPos = 0; srcPos < l; srcPos++) {
				char c = src[srcPos];
				// Each quote flips inString, so a doubled '' inside a literal flips twice and
				// leaves the state unchanged.
				if (c == '\'')
				{
					if (pass > 0) {
						dst[dstPos++] = c;
					}
					inString = !inString;
				} else if (c == '?' && (!inString)) {
					if (pass==0) {
						nParamCount++;
					} else {
						int ln = makeParamName(nParam, cParamName);
						for (int j = 0; j < ln; j++) {
							dst[dstPos++] = cParamName[j];
						}
						nParam++;
					}
				} else {
					if (pass > 0) {
						dst[dstPos++] = c;
					}
				}
			} // end for int srcPos
		} // end for int pass
		l = dst.length;
		for (int i = 0; i < l; i++) {
			if (dst[i] == 0) {
				dst[i] = ' ';
			}
		}

		return dst;
	}

	/**
	 * Close the specified prepared statement handle on the server.
	 * 
	 * @param handle
	 *            to close
	 * @throws JSQLException
	 */
	private void closePreparedHandle(int handle) throws JSQLException {		
		// Calls sp_unprepare with the handle as its only argument and drains the reply through
		// requestor slot 0.
		bufferAppendShort((short) 12); // length of the procedure name
		bufferAppendString("sp_unprepare");
		bufferAppendByte((byte) 0); // notab, index
		bufferAppendByte((byte) 0); // table.index
		bufferAppendRPCInt(null, handle, false, false);

		sendCommand((byte) 3, 0, false);
		packetRequestor[0].setType((byte) -2);
		processPackets(this, packetRequestor, 1,
				"closePreparedHandle", false);		
	}

	/**
	 * Every parameter has some sort of name attached. Parameters are named
	 * ordinally by java.
	 * 
	 * @param nParam
	 *            The desired parameter index
	 * @param name
	 *            A char array to be updated with the name of the parameter
	 * @return the length of the name
	 */
	private int makeParamName(int nParam, char[] name) {
		// Names are "@P" plus the decimal index: 0 to 9 take one digit, 10 to 99 search for the
		// tens digit (37 stops at nBase 4 and gives "@P37"), and 100 and up use the String form,
		// e.g. "@P100". name must hold 2 chars plus the digits.
		name[0] = '@';
		name[1] = 'P';
		if (nParam < 10) {
			name[2] = (char) ('0' + nParam);
			return 3;
		} else if (nParam < 100) {
			int nBase = 2;
			while (true) {
				if (nParam < (nBase * 10)) {
					name[2] = (char) ('0' + (nBase - 1));
					name[3] = (char) ('0' + (nParam - (nBase - 1) * 10));
					return 4;
				}
				nBase++;
			}

		} else {
			String sParam = "" + nParam;
			sParam.getChars(0, sParam.length(), name, 2);
			return 2 + sParam.length();
		}
	}

	/**
	 * Calls the pool's event method with null for a normal close, or with an SQLException carrying
	 * e's message; reflection failures are ignored, and nothing happens without a method.
	 */
	public void notifyPooledConnection(Exception e) {
		if (notifyEventMethod != null) {
			try {
				Object[] p = new Object[1];
				if (e != null) {
					p[0] = new SQLException(e.getMessage());
				}
				notifyEventMethod.invoke(pooledConnectionParent, p);
			} catch (InvocationTargetException ex) {
				// ignored
			} catch (IllegalAccessException ex) {
				// ignored
			}
		}
	}
	
	/**
	 * Asks the resolution service on UDP port 1434 of server for instanceName's TCP port: the
	 * request is the name after a leading byte 4, and the reply is awaited for up to 5 seconds.
	 * The port is the text after "tcp;" up to the next ';', e.g. "...;tcp;1500;..." gives "1500".
	 */
	private String getInstancePort(String server, String instanceName) throws JSQLException {
		DatagramSocket datagramsocket = null;
		byte sendBuffer[];
		byte receiveBuffer[] = new byte[4096];
		int port = 1434;
		try {
			datagramsocket = new DatagramSocket();
			sendBuffer = (" " + instanceName).getBytes();
			sendBuffer[0] = 4; // request for a single instance
			DatagramPacket datagrampacket = new DatagramPacket(sendBuffer, sendBuffer.length, InetAddress.getByName(server), port);
			datagramsocket.send(datagrampacket);
			datagramsocket.setSoTimeout(5000);
			datagrampacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			datagramsocket.receive(datagrampacket);
			receiveBuffer = datagrampacket.getData();
		} catch (Exception e) {
			JSQLException.makeFromDriverError(this, this, "Failed connection to named instance ["
					+ instanceName + "] [" + e.toString() + "]", "08001", false);
		} finally {
			if (datagramsocket != null) {
				datagramsocket.close();
			}
		}
		
		// The first three reply bytes are skipped before the text is searched; a reply without
		// "tcp;" is reported as not listening on TCP/IP.
		String recvString = new String(receiveBuffer, 3, receiveBuffer.length - 3);
		int p = recvString.indexOf("tcp;");
		if (p==-1) {
			JSQLException.makeFromDriverError(this, this, "Instance ["
					+ instanceName + "] is not configured to listen with TCP/IP", "08001", false);
			return null;
		}
		int p1= p + 4;
		int p2 = recvString.indexOf(';', p1);
		String sPort = recvString.substring(p1, p2);
		
        return sPort;
    }
	
	
	/**
	 * Opens a trusted connection through native code and a local listener thread: it picks the
	 * listener port, starts an AuthenticationProcessor on it, asks native code to connect through
	 * that port and waits for the result. The returned proxy holds the login ack and the database
	 * streams connect uses.
	 */
	private AuthenticationProxy makeTrustedConnection(String dbServer, int dbPort, String catalog, String appName, int timeout) throws JSQLException {
		if (AuthenticationJNI.enabled  == false) {
			 JSQLException.makeFromDriverError(this, this, //
					"TrustedAuthentication mode is not enabled.", "08001", false);
		}
		
		// The JVM-wide port is fetched once from native code and released by a shutdown hook; if
		// the native library is missing, 1534 is used. An explicit trustedAuthenticationPort skips
		// all of this.
		if (this.trustedAuthenticationPort == 0) {
			if (trustedListenerPortForThisJVM == 0) {
				try {
					trustedListenerPortForThisJVM = AuthenticationJNI.getProxyPortForThisJVM();
					Runtime.getRuntime().addShutdownHook(new Thread() {
						public void run() {
							AuthenticationJNI.releaseProxyPortForThisJVM(trustedListenerPortForThisJVM);
						}
					});
				} catch (UnsatisfiedLinkError e) {
					trustedListenerPortForThisJVM = 1534;
				}
			}
			trustedAuthenticationPort = trustedListenerPortForThisJVM;
		}

		AuthenticationProxy proxy = new AuthenticationProxy();
		AuthenticationProcessor proxyListener = new AuthenticationProcessor(trustedAuthenticationPort, 
				 dbServer, dbPort, proxy);
		Thread proxyListenerThread = new Thread(proxyListener);
		AuthenticationProcessor.log("Starting listener on new thread:"
				+ proxyListenerThread.toString());
		proxyListenerThread.setDaemon(true);
		
		String returnStatus = null;
		log("Application thread: start calling database connect.." + dbServer
				+ " " + dbPort + " Cat:[" + catalog + "]");
		// The listener starts while this thread holds the proxy monitor, so any notify on proxy
		// from the listener has to wait until wait() releases the monitor and cannot be missed;
		// the wait ends after 5 seconds at most.
		synchronized (proxy) {
		boolean loggingEnabled = com.zallevia.jsql.ControlSwitches.trustedAuthenticationLoggingEnabled;
		proxyListenerThread.start();
		
		returnStatus = AuthenticationJNI.nativeConnect(dbServer, dbPort,
				catalog==null?"":catalog, appName, timeout, 
				trustedAuthenticationPort, "", loggingEnabled ? 1 : 0, 
				packetSizeSpecified?packetSize:0, 1);
		
		try {
			proxy.wait(5000);
		} catch (InterruptedException e) {
			returnStatus = "Wait Exception:" + e.getMessage();
		}
		}
		// Errors are checked in order (proxy exception, non-empty native status, missing login
		// ack), and the first found is reported with SQLSTATE 08001.
		String connectErr = null;
		if (proxyListener.authenticationProxy.exception != null) {
			connectErr = "Proxy Error:"
					+ proxyListener.authenticationProxy.exception.toString();
		} else if (returnStatus != null && returnStatus.length()>0) {
			connectErr = returnStatus;
		} else if (proxyListener.authenticationProxy.ackPacket == null) {
			connectErr = ("Connection failed, no login ack received");
		}
		if (connectErr != null) {
			JSQLException.makeFromDriverError(this, this, connectErr, "08001",
					false);
		} else {
			AuthenticationProcessor.log("Connection succeeded");
		}
		return proxyListener.authenticationProxy;
	}
	

	/**
	 * Increments before returning, so ids on this object start at 10001 and do not repeat.
	 */
	public int getNextSavepointId() {
		nextSavePointId++;
		return nextSavePointId;
	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public NClob createNClob() throws JSQLException {
		// Returns a DataClob viewed as an NClob.
		Clob  newClob = (Clob) new DataClob(this, null);
		NClob newNClob = (NClob) newClob;
		return newNClob;
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * No wrapping is supported, so unwrap always throws.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface)) {
			return this;
		}
		throw new SQLException("com.zallevia.jsql.JSQLConnection" + " is not a Wrapper for " + iface.toString());
	}
	
	public SQLXML createSQLXML() throws SQLException {
		try {
			JSQLXML jxml = new JSQLXML();
			return jxml;
		} catch (XMLStreamException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Validity is the result of connectionVerifyMethod, i.e. whether a SELECT 0 round trip
	 * succeeds.
	 */
	public boolean isValid(int timeout) throws SQLException {
		boolean result=this.connectionVerifyMethod(null);
		return result;
	}

	public Clob createClob() throws SQLException {
		return (Clob) new DataClob(this, null);
	}

	public Blob createBlob() throws SQLException {
		return (Blob) new DataBlob(this, null);
	}


	/**
	 * Only "ApplicationName" is recognised, and it only updates the stored name; no command is
	 * sent. Empty names or values are ignored, and other names throw SQLClientInfoException.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (name==null || name.length()==0) {
			return;
		}
		if (value==null || value.length()==0) {
			return;
		}		
		
		if (name.equals("ApplicationName"))	{
			this.applicationName = value;
			return;
		}
		SQLClientInfoException e = new SQLClientInfoException("Invalid property name:"+name,
				null);
		throw e;
	}

	/**
	 * Applies each property in turn, so an unknown name stops the loop after earlier names were
	 * already applied.
	 */
	public void setClientInfo(Properties props) throws SQLClientInfoException {
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = (String) props.get(name);
			setClientInfo(name, value);
		}
	}

	/**
	 * Only ApplicationName is reported; other names give null.
	 */
	public String getClientInfo(String name) throws SQLException {
		if (name.equals("ApplicationName")) {
			return this.applicationName;
		}
		return null;
	}

	public Properties getClientInfo() throws SQLException {
		// A fresh Properties holding only ApplicationName.
		Properties p = new Properties();
		p.put("ApplicationName", this.applicationName);
		return p;		
	}


}
