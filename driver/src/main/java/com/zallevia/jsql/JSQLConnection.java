package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;
import com.zallevia.jsql.tokenstream.EnvChange;
import com.zallevia.jsql.tokenstream.EnvChangePacketSize;
import com.zallevia.jsql.tokenstream.EnvChangeRouting;
import com.zallevia.jsql.tokenstream.StreamLoginAck;
import com.zallevia.jsql.tokenstream.StreamMessage;
import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;
import com.zallevia.jsql.tokenstream.StreamSSPI;
import com.zallevia.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.sql.Array;
import java.util.concurrent.Executor;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.xml.stream.XMLStreamException;

/**
 * They aren't really logical connections, they are different Java objects that point 
 * to the internal physical connection
 */
public class JSQLConnection extends IOBuffer implements Connection, Serializable { 
	public static final int TRANSACTION_SNAPSHOT = 0x10;
	private static final int STATTYPE_STATEMENT = 0; 
	private static final int STATTYPE_PREPARED = 1;
	private static final int STATTYPE_CALLABLE= 2;

	private static final int MAXCONNECTS_INVALID_LICENSE = -1;
	private static int nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
	private static int baseConnectionID = 0;

	
	// settings		

	private String applicationName; 

	private boolean asciiStringParameters;

	private boolean autoCommitMode; 
	private boolean booleanLiterals; 
	private int bulkMaxSize; 
	private int bulkMinSize; 
	private Charset charset;
	private boolean disableStatementPooling; 
	private boolean iterativeBatching;
	private boolean lastUpdateCount;
	private int lockTimeout;
	private int packetSize;
	private boolean preExecuteMetaData;
	private boolean readOnlyIntent;
	private String selectMethod; 
	private boolean sslTrusted;
	private String sslEnabled; 
	
	private boolean traceActivity;
	
	private boolean trustedAuthentication;
	private boolean useBulkLoad; 
	private boolean useNTLMv2;
	private boolean useTimeAsSQLDateTime;
	private boolean useTransactionSnapshotMode;
	
	private boolean xopenStates; 

	private boolean opened;

	private Properties activeConnectionProperties;
	private int connectionID = 0; 
	private boolean isLogging; 

	private StreamLoginAck loginAck;
	private PreparedStatementPool prepStmtPool = new PreparedStatementPool(); 
	private String sCatalog;

	// these are only used for pooled connections and logical handles
	private BasePooledConnection pooledConnectionParent; 

	private Method notifyEventMethod;
	// end only for pooled connections

	// created when needed
	private DatabaseMetaData databaseMetaData; 
	
	// savepoint labels are generated from this counter
	private int nextSavePointId = 10000;
	
	// the requested level; when auto-commit is off it takes effect on the next commit or rollback
	private int transactionIsolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
	private int nextTransactionIsolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
	
	private int nHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT; 

	// used internally for quick access to request types
	private PacketRequestor packetRequestor[];

	private class FreeConnection implements Runnable { 
		private JSQLConnection conn; 
		
		FreeConnection(JSQLConnection con) { 
			conn = con; 
		} 
		
		public void run() {
			try { 
				conn.free();
			} 
			catch (JSQLException e) { 
			
			}  
		} 
	}
	
	public JSQLConnection() {
		super(8000, false); 
		init();
	}

	private static synchronized void checkLicense(JSQLConnection con) throws JSQLException {
		// check to see if they are allowed more connections
		if ((nMaxConnects=getMaxConnects(con))==0) {
			return;
		}

		JSQLStatement s = (JSQLStatement)con.createInternalStatement();
		JSQLResultSet rs = (JSQLResultSet)s.executeQuery("SELECT count(program_name) FROM master.dbo.sysprocesses WHERE program_name LIKE '%JSQLConnect%'");
		int nConnects = 0;
		if (rs.next()) {
			nConnects = rs.getInt(1);
		}

		if (nConnects>nMaxConnects) {
			con.close();
			JSQLException.makeFromDriverError(null, null, "This license allows a maximum of " + nMaxConnects + " connections and " + (nConnects -1) + " are already connected", null, false);
		}
	}


	private synchronized static int nextConnectionID() { 
		baseConnectionID++;
		return baseConnectionID;
	}


	private static String decodeLicenseString(String in) { 
		StringBuffer sb = new StringBuffer();
		int mask=0x0d;
		int hexOffset = 0x41;
		for (int i=0;i<in.length()/2;i++) {
			int c1 = in.charAt(i*2);
			int c2 = in.charAt(i*2+1);
			if (c1>0x39)
				c1-=(hexOffset-10);
			else
				c1-=0x30;
			if (c2>0x39)
				c2-=(hexOffset-10);
			else
				c2-=0x30;
			int ci = c1*16+c2;
			ci=ci^mask; mask+=3;
			char c = (char)ci;
			sb.append(c);
		}
		return new String(sb);
	}

	private static String checkCallerHasAccess() {
		Throwable t = new Throwable();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		byte stack[] = os.toByteArray();
		String stackStr = new String(stack);
		String className = JSQLConnectionPoolDataSource.class.getName();
		if (stackStr.contains(className))
			return className;
		className = JSQLPoolingDataSource.class.getName();
		if (stackStr.contains(className))
			return className;
		className = JSQLXADataSource.class.getName();
		if (stackStr.contains(className)) 
			return className;
		return null;
	}

	private static synchronized int getMaxConnects(JSQLConnection con) throws JSQLException {
		if (nMaxConnects>=0) 
			return nMaxConnects;
		try { 
			Class licenseClass;
			try { 
				licenseClass =  Class.forName("JSQLLicense");
			}
			catch (ClassNotFoundException e) {
				licenseClass = Class.forName("com.zallevia.license.JSQLLicense");
			}
			catch (NoClassDefFoundError e) { 
				licenseClass = Class.forName("com.zallevia.license.JSQLLicense");
			}
			Properties licenseProps = (Properties)licenseClass.newInstance();
			String sLicense = licenseProps.getProperty("");
			sLicense = sLicense.substring(10, sLicense.length());
			char licenseGeneratorVersion = sLicense.charAt(1);
			String licenseExpiryDate = licenseGeneratorVersion=='A'?sLicense.substring(65, 88).trim():sLicense.substring(65).trim();

			if (licenseGeneratorVersion=='A') {
				String licensedId = decodeLicenseString(sLicense.substring(30,38));
				if (!licensedId.equals("JSQL")) { 
					nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
					JSQLException.makeFromDriverError(null, null, "Invalid license. The license found was id [" + licensedId + "] license. ", null, false);
				}
			}

			if (licenseExpiryDate.length()==0) { // licensed & no expiry date
				nMaxConnects = Integer.parseInt(sLicense.substring(91,95).trim());
				if (licenseGeneratorVersion=='A') {
					String machineName = decodeLicenseString(sLicense.substring(100,300).trim());
					StringBuilder allMachinesName = new StringBuilder();
					for (int j=0;j<2;j++) 
						for (int i=0;i<10;i++)
							allMachinesName.append((char)('0'+i));
					if (!machineName.equals(allMachinesName.toString())) { 
						String hostName=InetAddress.getLocalHost().getHostName();
						if (!machineName.equalsIgnoreCase(hostName)) {
							nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
							JSQLException.makeFromDriverError(null, null, "Licensed machine name mismatch. This software is running on machine name [" + hostName + "] but is licensed to run only on machine name [" + machineName + "]", null, false);
						}
					}
					// a client license may not be used from the pooling data sources
					char licenseMode = sLicense.substring(89,90).charAt(0);
					if (licenseMode == 'c' || licenseMode == 'C') {
						String errorClass= checkCallerHasAccess();
						if (errorClass!=null) {
							nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
							JSQLException.makeFromDriverError(null, null, "class " + errorClass + " cannot make connections with the installed 'client' license." ,null, false);
						}
					}
				}
			}
			else { 
				Date expire = new Date(Long.parseLong(licenseExpiryDate));
				Date today = new Date(System.currentTimeMillis());
				if (today.before(expire)) {  
					nMaxConnects = 0;
					try { 
						String smax = sLicense.substring(91,95).trim();
						nMaxConnects = Integer.parseInt(smax);
					}
					catch (Exception e) { 
						// ignore
					}
					String trialLicenseMsg = "JSQLConnect Trial license - expires on:" + expire.toString();
					Util.println(trialLicenseMsg);
					con.log(trialLicenseMsg);
				}
				else {
					nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
					JSQLException.makeFromDriverError(null, null, "*** License has expired ***. Expired on:" + expire.toString(), null, false);
				}
			}
		}
		catch (Exception e) {  
			nMaxConnects = MAXCONNECTS_INVALID_LICENSE;
			JSQLException.makeFromDriverError(null, null, "license error:" + e.getMessage(), null, false);
		}
		return nMaxConnects;
	}

	public Statement createStatement() throws JSQLException {
		if (selectMethod!=null && selectMethod.equals("cursor"))
			return makeStatement(STATTYPE_STATEMENT, null, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,false);
		return makeStatement(STATTYPE_STATEMENT, null, -1, -1, false);
	}

	/**
	 * @param    sql an SQL statement that may contain one or more '?' IN  parameter placeholders (may contain escape syntax)
	 */

	public CallableStatement prepareCall(String sql) throws JSQLException {
		return (CallableStatement)makeStatement(STATTYPE_CALLABLE, sql, -1, -1, false);
	}

	public String nativeSQL(String sql) throws JSQLException {
		return EscapeSyntaxProcessor.processEscapeSyntax(sql);
	}

	public boolean getAutoCommit() throws JSQLException  {
		return autoCommitMode;
	}
	public void setAutoCommit(boolean value) throws JSQLException  { 
		if (value==autoCommitMode)
			return;
		if (value && (!autoCommitMode)) // commit off when changing
			sendCommit("setAutoCommit",false);
		autoCommitMode=value;
		if (autoCommitMode) 
			return; 
		sendStartTran("setAutoCommit");
	}

	public void commit() throws SQLException {
		if (!opened) {
			JSQLException.makeFromDriverError(this, this, "Connection is closed", "HY010", false);
		}
		if (autoCommitMode) {
			return; 
		} 
		sendCommit("Connection.commit", true);
	}

	public void rollback() throws SQLException {
		if (!opened) {
			JSQLException.makeFromDriverError(this, this, "Connection is closed", "HY010", false);
		}
		if (autoCommitMode) {
			return; 
		} 
		sendRollback("Connection.rollback",true);  
	}

	public void close() throws JSQLException {
		if (!opened)
			return;
		opened = false;
		free();
	}

	public boolean isClosed() throws JSQLException {
		return !opened;
	}


	public DatabaseMetaData getMetaData() throws SQLException {
		if (databaseMetaData == null) {
			databaseMetaData = new JSQLDatabaseMetaData(this, tdsVersion);
		}
		return databaseMetaData;
	}

	public boolean isReadOnly() throws JSQLException {
		return readOnlyIntent;
	}

	/**
	 * Stored as advice only; it is accepted at any time, not just at the start of a transaction.
	 */
	public void setReadOnly(boolean readOnly) throws JSQLException {
		readOnlyIntent = readOnly; 
	}

	public String getCatalog() throws JSQLException {
		return sCatalog;
	}
	public void setCatalog(String catalog) throws JSQLException {
		if (catalog != null) {
			JSQLStatement s = (JSQLStatement) this.createInternalStatement();
			try {
				s.executeUpdate("use "+ Util.dbName(catalog));
				sCatalog = catalog; 
			} finally {
				s.close();
			}
		}
	}

	@Override
	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface))
			return this;
		throw new SQLException("com.zallevia.jsql.JSQLConnection is not a Wrapper for " + iface.toString());
	}

	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	public int getTransactionIsolation() throws JSQLException {
		return transactionIsolationLevel;
	}

	public synchronized void setTransactionIsolation(int level) throws JSQLException {
		if (!opened)
			return;
		if (dbCom==null || !dbCom.socketIsOpen())
			return;
		if (level==TRANSACTION_NONE)
			return;
		nextTransactionIsolationLevel = level;
		if (autoCommitMode) { // else take affect on next commit
			int tmpTransactionIsolationLevel = nextTransactionIsolationLevel;
			if (tmpTransactionIsolationLevel!=transactionIsolationLevel) { // don't even send it if ain't changing
				String com = sqlStatementToSetTransactionIsolationLevel(tmpTransactionIsolationLevel);
				connectionCommand(com,"Connection.setTransactionIsolation", false);
				transactionIsolationLevel = tmpTransactionIsolationLevel;
			}
		}
	}

	public SQLWarning getWarnings() throws JSQLException {
		if (sqlWarnings == null)
			return null;

		return (SQLWarning) sqlWarnings.elementAt(0);
	}

	public void clearWarnings() throws JSQLException {
		sqlWarnings = null; 
	}

	public Map getTypeMap() throws JSQLException {
		return new HashMap();
	}

	public void setTypeMap(Map map) throws JSQLException {
		JSQLException.makeFromDriverError(this, this, "Not Supported", null, false);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException { 
		checkHoldability(resultSetHoldability);
		return createStatement(resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency ) throws JSQLException { 
		if (selectMethod.equals("default")) {
			if (resultSetType==ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency==ResultSet.CONCUR_READ_ONLY) {
				resultSetType = -1;
				resultSetConcurrency = -1;
			}
		}
		return makeStatement(STATTYPE_STATEMENT, null, resultSetType, resultSetConcurrency,false); 
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { 
		checkHoldability(resultSetHoldability);
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * 
	 * @param    sSql a SQL statement that may contain one or more '?' IN  parameter placeholders (may contain escape syntax)
	 */

	public PreparedStatement prepareStatement(String sSql, int resultSetType, int resultSetConcurrency) throws JSQLException { 
		if (selectMethod.equals("default")) {
			if (resultSetType==ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency==ResultSet.CONCUR_READ_ONLY) {
				resultSetType = -1;
				resultSetConcurrency = -1;
			}
		}
		return (PreparedStatement)makeStatement(STATTYPE_PREPARED, sSql, resultSetType, resultSetConcurrency, false);
	}

	/**
	 * 
	 * Create a JDBC CallableStatement.
	 * 
	 * @param    sql an SQL statement that may contain one or more '?' IN  parameter placeholders (may contain escape syntax)
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkHoldability(resultSetHoldability);
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws JSQLException {
		return (CallableStatement)makeStatement(STATTYPE_CALLABLE, sql, resultSetType, resultSetConcurrency, false);
	}


	/**
	 * @param    autoGeneratedKeys a flag indicating if auto-generated keys should be returned; one of
	 *       <code>Statement.RETURN_GENERATED_KEYS</code>
	 *       or <code>Statement.NO_GENERATED_KEYS</code>.
	 * @param    sql an SQL statement that may contain one or more '?' IN  parameter placeholders (may contain escape syntax)
	 */

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException  {
		JSQLPreparedStatement ps = (JSQLPreparedStatement)prepareStatement(sql);
		ps.bRequestedGeneratedKeys = autoGeneratedKeys==Statement.RETURN_GENERATED_KEYS;
		return ps;
	}

	public PreparedStatement prepareStatement(String sql) throws JSQLException { 
		return selectMethod.equals("cursor")?(JSQLPreparedStatement)makeStatement(STATTYPE_PREPARED, sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, false):(JSQLPreparedStatement)makeStatement(STATTYPE_PREPARED, sql, -1, -1, false);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { 
		if (columnIndexes!=null && columnIndexes.length!=1) 
			JSQLException.makeFromDriverError(this, this, "Invalid column index array, its length must be 1", null, false);
		JSQLPreparedStatement ps = (JSQLPreparedStatement)prepareStatement(sql);
		ps.bRequestedGeneratedKeys = columnIndexes != null;
		return ps;
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { 
		if (columnNames!=null && columnNames.length!=1) 
			JSQLException.makeFromDriverError(this, this, "Invalid column name array, its length must be 1", null, false);
		JSQLPreparedStatement ps = (JSQLPreparedStatement)prepareStatement(sql);
		ps.bRequestedGeneratedKeys = columnNames != null;
		return ps;
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException  { 
		throw Util.notSupportedBySQLServer("releaseSavepoint");
	}

	public Savepoint setSavepoint(String name) throws SQLException  { 
		JSQLSavepoint s = new JSQLSavepoint(this, name);

		connectionCommand("SAVE TRAN "+s.getLabel(), "setSavepoint",false);
		return s;
	}

	public Savepoint setSavepoint() throws SQLException { 
		JSQLSavepoint s = new JSQLSavepoint(this, null);
		connectionCommand("SAVE TRAN "+s.getLabel(), "setSavepoint",false);
		return s;
	}

	public void rollback(Savepoint s) throws SQLException  { 
		connectionCommand("ROLLBACK TRAN "+((JSQLSavepoint)s).getLabel(), "rollbackSavepoint",false);
	}

	public int getHoldability() throws SQLException {
		return nHoldability;
	}

	public void setHoldability(int holdability) throws SQLException {
		if(holdability == nHoldability) {
			return;
		}
		String sCommand = "SET CURSOR_CLOSE_ON_COMMIT ";
		if(holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			sCommand += "OFF";
		} else { // has to be one of the two things
			sCommand += "ON";
		}
		connectionCommand(sCommand, "setHoldability", false);
		nHoldability = holdability;
	}


	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public NClob createNClob() throws SQLException {
		return new DataClob(this, null);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		try {
			return new JSQLXML();
		} catch (XMLStreamException e) {
			throw new SQLException(e.getMessage());
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return connectionVerifyMethod();
	}

	@Override
	public Clob createClob() throws SQLException {
		return new DataClob(this, null);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return new DataBlob(this, null);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		if(name.equals("ApplicationName")) {
			return this.applicationName;
		} else { 
			return null;
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		Properties p = new Properties();
		p.put("ApplicationName", this.applicationName);
		return p;
	}

	@Override
	public void setClientInfo(Properties props) throws SQLClientInfoException {
		Enumeration names = props.propertyNames();
		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = (String) props.get(name);
			setClientInfo(name, value);
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if(name == null || name.length() == 0) {
			return;
		}
		if(value == null || value.length() == 0) {
			return;
		}
		
		if(!name.equals("ApplicationName")) {
			throw new SQLClientInfoException("Invalid property name:" + name, null);
		} else {
			this.applicationName = value;
		}
	}

	// Methods specific to JSQLConnect

	public boolean isLogging() {
		return isLogging;
	}

	public int getPacketSize() {		
		return packetSize;
	}

	public boolean isLogicalConnection() {
		if (pooledConnectionParent==null) 
			return false; // if it is not pooled, it is never a logical connection
		Connection c = pooledConnectionParent.getPhysicalConnection();
		return c!=this;
	}

	public Connection connect(Properties props, BasePooledConnection pooledConnection) throws JSQLException { 
		activeConnectionProperties = props;
		pooledConnectionParent = pooledConnection;
		
		List<ConnectionProperties> connectionPropertiesList = buildConnectionProperties ( props ); 
		
		for(int failoverTry = 0; failoverTry < connectionPropertiesList.size(); failoverTry++) { 
			ConnectionProperties prop = connectionPropertiesList.get( failoverTry );
			
			parseConnectionProperties ( prop );

			// now finally parse the properties
			int lockTimeout = prop.getUInteger( ConnectionProperty.LOCK_TIMEOUT );
			int loginTimeout = prop.getUInteger( ConnectionProperty.LOGIN_TIMEOUT );

			int connectionRetryCount = prop.getUInteger(ConnectionProperty.CONNECTION_RETRY_COUNT);
			int connectionRetryWait = prop.getUInteger(ConnectionProperty.CONNECTION_RETRY_WAIT);
			String serverName = prop.getString( ConnectionProperty.SERVER_NAME );

			String user = prop.getString( ConnectionProperty.USER );
			String password = prop.getString( ConnectionProperty.PASSWORD );
			String dbName = prop.getString( ConnectionProperty.DATABASE_NAME );
			String domain = prop.getString( ConnectionProperty.DOMAIN );
	
	
			boolean readOnlyIntent = prop.getBoolean( ConnectionProperty.READ_ONLY_INTENT );
			int port;
			try {
				// port 0 (what a data source rebuilt from a JNDI reference holds when no port was set) means the default
				port = prop.containsKey(ConnectionProperty.PORT_NUMBER) && prop.getUInteger(ConnectionProperty.PORT_NUMBER) != 0
						? prop.getUInteger(ConnectionProperty.PORT_NUMBER)
						: prop.containsKey(ConnectionProperty.INSTANCE_NAME)
						? getInstancePort(serverName, prop.get(ConnectionProperty.INSTANCE_NAME))
						: Integer.parseInt( ConnectionProperty.PORT_NUMBER.getDefaultValue() );
			}
			catch (JSQLException e) { 
				if(failoverTry + 1 !=  connectionPropertiesList.size() 
						&& connectionPropertiesList.get(failoverTry + 1).isFailoverEligible()) { 
					// we ignore this one and try the next
					continue;
				} 
				else 
				{ 
					throw e;
				}
			}
			
			retryLoop:for(int i = 0; i <= connectionRetryCount; i++) {
				EnvChangeRouting routingInfo = new EnvChangeRouting(serverName, port);
				Exception connectException = null;
				
				while(true) {
					dbCom = null;
					try {
						dbCom = new DBComms(this, routingInfo.getAlternateServer(), routingInfo.getProtocolProperty(), sslEnabled, sslTrusted, loginTimeout);
					} catch (IOException e) {
						connectException = new IOException("Connection attempt timed out afer " + loginTimeout + " seconds");
					}
		
					if(connectException != null) {
						break;
					}
					try { 
						routingInfo = logon(
								serverName, 
								routingInfo.getAlternateServer(), 
								routingInfo.getProtocolProperty(), 
								user, 
								password, 
								dbName, 
								applicationName, 
								domain, 
								sqlStatementForSettings(lockTimeout), 
								0, 
								packetSize, 
								readOnlyIntent
								);
						// connection successful
						if(routingInfo == null) { 
							setCatalogName ( dbName );
							opened = true;
							break retryLoop;
						}
						if(dbCom != null) {
							dbCom.close();
						}							
					}
					catch (JSQLException e) { 
						if(dbCom != null) {
							dbCom.close();
						}
						connectException = e;
						break;
					}
					// the server routed us elsewhere: follow at once if asked to, else start the next attempt
					if(!routingInfo.isEatPacket()) {
						continue retryLoop;
					}
				}
		
				// If we get here, the login failed for one reason or one other.  Check to see if we should 
				// retry.
				if(i < connectionRetryCount) {
					try {
						Thread.currentThread().sleep(connectionRetryWait);
					} catch (InterruptedException e) {
						// oh well
					}
					log("Connection attempt " + (i+1) + " failed to host " + serverName + ", retrying connection after " + connectionRetryWait + " ms..");
				} else {
					// we have retried as often as was asked to, let's give up now
					String s = "TCP/IP connection failed to host:" + routingInfo.getAlternateServer() + " port:" + routingInfo.getProtocolProperty();
		
					if(connectionRetryCount > 0) {
						s += " after " + connectionRetryCount + " retries";
					}
					
					s += " " + connectException.toString();
					
					if(failoverTry + 1 ==  connectionPropertiesList.size() 
							|| !connectionPropertiesList.get(failoverTry + 1).isFailoverEligible()){
						JSQLException.makeFromDriverError(this, this, s, "08001", false);
					}
					log("Failed connection to " + s + ", trying next failover..");
				}
			}
			
			if(opened) { 
				break;
			}
		}

		try {
			checkLicense ( this );
			return this;
		} catch (JSQLException e) {
			log ( e.getMessage () );
			throw e; 
		}
	}

	public Connection getLogicalConnectionHandle(BasePooledConnection pooledConnection, Method notifyEventMethod) throws SQLException { 
		JSQLConnection newCon = new JSQLConnection();
		newCon.pooledConnectionParent = pooledConnection;
		this.notifyEventMethod = notifyEventMethod;
		newCon.clone(this);

		return newCon;
	}

	public void clone(JSQLConnection fromConnection) { 
		resetInBuffer();
		opened = true;
		dbCom = fromConnection.dbCom;
		tdsVersion = fromConnection.tdsVersion;
		sCatalog = fromConnection.sCatalog;
		charset = fromConnection.charset;
		loginAck = fromConnection.loginAck;
		nextSavePointId = fromConnection.nextSavePointId;
		disableStatementPooling = fromConnection.disableStatementPooling;
		trustedAuthentication = fromConnection.trustedAuthentication;
		asciiStringParameters = fromConnection.asciiStringParameters;
		lastUpdateCount = fromConnection.lastUpdateCount;
		booleanLiterals = fromConnection.booleanLiterals;
		applicationName = fromConnection.applicationName;
		xopenStates = fromConnection.xopenStates;
		prepStmtPool = fromConnection.prepStmtPool;
		activeConnectionProperties = fromConnection.activeConnectionProperties;
		lockTimeout = fromConnection.lockTimeout;
		notifyEventMethod = fromConnection.notifyEventMethod;
		selectMethod = fromConnection.selectMethod;
		preExecuteMetaData = fromConnection.preExecuteMetaData;
		iterativeBatching = fromConnection.iterativeBatching;
		sslEnabled = fromConnection.sslEnabled;
		sslTrusted = fromConnection.sslTrusted;
		packetSize = fromConnection.packetSize;
		useBulkLoad = fromConnection.useBulkLoad;
		useNTLMv2 = fromConnection.useNTLMv2;
		bulkMinSize = fromConnection.bulkMinSize;
		bulkMaxSize = fromConnection.bulkMaxSize;
		traceActivity = fromConnection.traceActivity;
		useTimeAsSQLDateTime = fromConnection.useTimeAsSQLDateTime;		
		autoCommitMode = fromConnection.autoCommitMode;
		useTransactionSnapshotMode = fromConnection.useTransactionSnapshotMode;
		transactionIsolationLevel = fromConnection.transactionIsolationLevel;
		nextTransactionIsolationLevel = fromConnection.nextTransactionIsolationLevel;
		log("Logical connection ID:" + connectionID + " allocated from pool using physical connection ID:" + fromConnection.connectionID);
	}


	public final void log(String s) { 
		if (isLogging) {
			Logger.log(instanceId() + " " + s);
		}
	}   

	public synchronized void sendCommit(String context, boolean startAnotherTrans) throws JSQLException { 
		String com = "IF @@TRANCOUNT > 0 COMMIT TRAN ";			 
		if (startAnotherTrans) {
			int tmpTransactionIsolationLevel = nextTransactionIsolationLevel;
			if (tmpTransactionIsolationLevel!=transactionIsolationLevel){
				com=com + sqlStatementToSetTransactionIsolationLevel(tmpTransactionIsolationLevel);
				transactionIsolationLevel = tmpTransactionIsolationLevel;
			}
			com = com + "IF @@TRANCOUNT = 0 BEGIN TRAN ";
		}
		connectionCommand(com, context, false);
	}

	public void sendStartTran(String context) throws JSQLException { 
		String tran = "IF @@TRANCOUNT = 0 BEGIN TRAN ";
		connectionCommand(tran,context, false);  
	}


	public void free() throws JSQLException { 
		log("Closing connection ID:" + connectionID);
		if (isLogicalConnection()) {
			if (!autoCommitMode && !(pooledConnectionParent instanceof XAConnection)) { // roll back so the connection is not handed out again inside an open transaction
				connectionCommand("IF @@TRANCOUNT > 0 ROLLBACK TRAN ","close connection",false);
			}
			Connection physical = pooledConnectionParent.getPhysicalConnection();
			if (physical instanceof JSQLConnection) {
				((JSQLConnection)physical).transactionIsolationLevel = transactionIsolationLevel;
				((JSQLConnection)physical).nextTransactionIsolationLevel = transactionIsolationLevel;
			}
			notifyPooledConnection(null);
			log("Connection closed and returned to connection pool ID:" + connectionID);
		}
		else { 
			dbCom.close();
			dbCom = null;
		}
	}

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
		try {
			con.connect(activeConnectionProperties, null);
			CallableStatement cs1 = con.prepareCall("{call sp_dropextendedproc(?)}");
			CallableStatement cs2 = con.prepareCall("{call sp_addextendedproc(?, ?)}");
			Statement s = con.createInternalStatement();
			int procCount = v.size();
			for (int i=0;i<procCount;i++) {
				String sProc = (String)v.elementAt(i);
				cs1.setString(1, sProc);
				try {
					cs1.execute();
				} catch (SQLException e1) {
					// a procedure that is not installed yet is fine, anything else stops the install
					if (!e1.getMessage().contains("Cannot drop the procedure")) {
						e = new SQLException(e1.getMessage());
						break;
					}
				}
				cs2.setString(1, sProc);
				cs2.setString(2, "JSQL_XA.dll");
				cs2.execute();
				s.executeUpdate("GRANT EXECUTE ON " + sProc + " TO PUBLIC");
			}
			cs1.close();
			cs2.close();
		} catch (SQLException e1) {
			e = new SQLException(e1.getMessage());
		} finally {
			if (con.opened) {
				con.close();
			}
		}
		if (e != null) {
			throw e;
		}
	}

	public final void JTAUnenlistConnection() throws JSQLException {
		bufferAppendShort((short)1);
		bufferAppendShort((short)0);
		sendCommand((byte)14, 0, false);
		PacketRequestor r[] = new PacketRequestor[1];
		r[0] = new PacketRequestor(DBComms.TDS_DONE);
		processPackets(this, r, r.length, "MS_DTC", false);
	}

	public final void JTAEnlistConnection(byte[] cookie) throws JSQLException {
		bufferAppendShort((short)1);
		bufferAppendShort((short)cookie.length);
		bufferAppendByteArray(cookie);
		sendCommand((byte)14, 0, false);
		PacketRequestor r[] = new PacketRequestor[1];
		r[0] = new PacketRequestor(DBComms.TDS_DONE);
		processPackets(this, r, r.length, "MS_DTC", false);
	}

	public void changeSettings(String sSettings) throws JSQLException {
		cbufferAppendString(sSettings);
		sendCommand(DBComms.PKT_QUERY, 0, false);
		PacketRequestor r[] = new PacketRequestor[1];
		r[0] = new PacketRequestor(DBComms.TDS_DONE);
		processPackets(this, r, r.length, "Change Settings", false);
	}

	public synchronized void sendRollback(String context, boolean startAnotherTrans) throws JSQLException {
		String com = "IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
		int tmpTransactionIsolationLevel = nextTransactionIsolationLevel;
		if (tmpTransactionIsolationLevel!=transactionIsolationLevel){
			com=com + sqlStatementToSetTransactionIsolationLevel(tmpTransactionIsolationLevel);
			transactionIsolationLevel = tmpTransactionIsolationLevel;
		}
		if (startAnotherTrans) {
			com = com + "IF @@TRANCOUNT = 0 BEGIN TRAN ";
		}
		connectionCommand(com, context, false);
	}

	public PreparedStatementHandle getPreparedStatementHandle(String sql, Parameter params[], boolean isPoolable, boolean force) throws JSQLException {
		if (ControlSwitches.disablePreparedParse)
			return null;
		if (disableStatementPooling)
			isPoolable = false;
		PreparedStatementHandle existingHandle = prepStmtPool.getHandle(this, sql, params);
		if (force)
			existingHandle = null;
		if (existingHandle != null)
			return existingHandle;
		int databaseIssuedHandle = prePrepare(sql, params);
		if (databaseIssuedHandle != 0) {
			PreparedStatementHandle handle = new PreparedStatementHandle(this, databaseIssuedHandle, sql, params);
			if (isPoolable)
				prepStmtPool.cacheStatement(handle);
			return handle;
		}
		JSQLException.makeFromDriverError(this, this, "No prepared handle for statement:" + sql, null, true);
		return null;
	}

	public boolean connectionVerifyMethod() {
		try {
			cbufferAppendString("SELECT 0");
			sendCommand(DBComms.PKT_QUERY, 0, true);
			packetRequestor[0].setType(DBComms.TDS_COL_METADATA);
			processPackets(this, packetRequestor, 1, "ConnectionVerify", false);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}


	protected void init() {
		isLogging = Logger.isLogging();
		connectionID = nextConnectionID();
		sCatalog = "master"; // this is not used on the server, but is returned to user
		int nTypes = 5; 
		packetRequestor = new PacketRequestor[nTypes];
		for (int i=0;i<nTypes;i++) { 
			packetRequestor[i] = new PacketRequestor();
		}
	}



	protected PreparedStatement createInternalPreparedStatement(String sql) throws JSQLException {
		PreparedStatement stmt = (PreparedStatement)makeStatement(STATTYPE_PREPARED, sql, -1,-1, false);
		((JSQLPreparedStatement) stmt).preExecuteMetaData = false;
		return stmt;
	}   

	protected void connectionCommand(String sCommand, String sContext, boolean bHideIOExceptions) throws JSQLException {   
		cbufferAppendString(sCommand);
		sendCommand(DBComms.PKT_QUERY, 0, bHideIOExceptions);	
		packetRequestor[0].setType(DBComms.TDS_DONE);
		processPackets(this, packetRequestor, 1, sContext, false);       
	}

	protected Statement createInternalStatement() throws JSQLException {
		Statement stmt = makeStatement(STATTYPE_STATEMENT, null, -1,-1, false);
		((JSQLStatement) stmt).preExecuteMetaData = false;
		return stmt;
	}   


	// methods for Datablobs, databases, etc. 

	Properties getConnectionProperties() { 
		return activeConnectionProperties;
	}

	int getConnectionId() { 
		return connectionID;
	}

	// For KeyCache (Always Encrypted): the server named at connect, and the key store the
	// keyStoreProvider, keyStoreLocation and keyStorePassword properties name (null for any other name)
	public String getAlwaysEncryptedServerName() {
		return ConnectionProperty.SERVER_NAME.getValue( activeConnectionProperties );
	}

	public com.zallevia.jsql.tokenstream.encryption.security.provider.EncryptionKeyStoreProvider getSystemEncryptionKeyStoreProvider( String name ) {
		Properties p = activeConnectionProperties;
		return name.equals( ConnectionProperty.KEY_STORE_PROVIDER.getValue( p ) )
			? new com.zallevia.jsql.tokenstream.encryption.security.provider.SimpleStoreProvider( name,
				ConnectionProperty.KEY_STORE_LOCATION.getValue( p ), ConnectionProperty.KEY_STORE_PASSWORD.getValue( p ) )
			: null;
	}

	StreamLoginAck getLoginAck() {
		return loginAck;
	}

	boolean isTraceActivity() { 
		return traceActivity;
	}

	boolean useTimeAsSQLDateTime() { 
		return useTimeAsSQLDateTime;
	}

	Charset getCharset() {
		return charset;
	}

	boolean isXopenStates() { 
		return xopenStates;
	}

	void setAutoCommitMode(boolean autoCommitMode) { 
		this.autoCommitMode = autoCommitMode;
	}


	StringBuilder buildParamTypeDefinitions(Parameter params[]) throws JSQLException {  
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<params.length;i++) {
			if (i>0) sb.append(',');
			char cParamName[] = new char[10];
			int nameLength = makeParamName(i, cParamName);
			for (int j=0;j<nameLength;j++) 
				sb.append(cParamName[j]);

			sb.append(' ');
			switch(params[i].nType) {
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				sb.append(asciiStringParameters ? "varchar(max)" : "nvarchar(max)");
				break;
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				if ( asciiStringParameters ) { 
					sb.append("varchar(").append(params[i].strValue != null && params[i].strValue.length() > 8000 ? "max" : "8000").append( ")" ); 
				}
				else { 
					/* SQL string literals are N'xx' (nvarchar) and not 'xx' (varchar) so we must use nvarchar here else 'xx' = cast(0x1234 as nvarchar) works but not cast(0x1234 as varchar) = cast(0x1234 as varchar) means the =  tries to do a conversion (on the varchar) and gives an error
					 */
					sb.append("nvarchar(").append(params[i].strValue != null && params[i].strValue.length() > 4000 ? "max" : "4000").append( ")" ); 
				}
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				sb.append("bit");
				break;
			case Types.TINYINT:
				sb.append("tinyint");
				break;
			case Types.BIGINT:
				sb.append("bigint");
				break;
			case Types.LONGVARBINARY:
			case Types.BLOB:
				sb.append("varbinary(max)");
				break;
			case Types.VARBINARY:
			case Types.BINARY:
				sb.append("varbinary(").append(params[i].byteArrayValue != null && params[i].byteArrayValue.length > 8000 ? "max" : "8000").append(")");
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				int scale = 4;
				int precision = 38;
				if (params[i].bigDecimalValue != null) { 
					try {
						JSQLBigDecimal constrainedBD = new JSQLBigDecimal(params[i].bigDecimalValue, 38);
						scale = constrainedBD.scale();
						precision = constrainedBD.precision();
					} catch (SQLException e) {
						JSQLException.makeFromDriverError(this,this,e.getMessage(),null,false);
					}   
				}

				sb.append("decimal(").append(precision).append(",").append(scale).append(")");
				break;
			case Types.INTEGER:
				sb.append("int");
				break;
			case Types.SMALLINT:
				sb.append("smallint");
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				sb.append("float");
				break;
			case Types.REAL:
				sb.append("real");
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:

				sb.append( tdsVersion > TdsVersion.TDS_72 ? "datetime2" : "datetime" );
				break;
			default:
				// 999 marks a parameter whose value was never set
				if (params[i].nType == Parameter.PARAM_NOT_SET) {
					JSQLException.makeFromDriverError(this, this, "Value not set for parameter number " + (i + 1), null, false);
					break;
				}
				// other - we use nvarchar
				sb.append("nvarchar(4000)");
				break;
			}
		}       
		return sb;
	}

	char[] replaceParameterMarkers(String sql) throws JSQLException {
		char sourceChars[] = sql.toCharArray();
		char outputChars[] = null;
		int outIndex = 0;
		int length = sourceChars.length;
		// do two passes
		char cParamName[] = new char[10]; 
		boolean inString = false;
		int nParamCount = 0;
		final int MAX_PARAM_NAME_LEN=5;

		for (int pass=0;pass<2;pass++) {
			int nParam=0;
			if (pass>0)
				outputChars = new char[sourceChars.length+nParamCount*MAX_PARAM_NAME_LEN];

			for (int srcIndex=0;srcIndex<length;srcIndex++) {
				char c = sourceChars[srcIndex];

				if (c == '\'') {
					if (pass>0) outputChars[outIndex++] = c;
					inString = !inString;
				}
				else if (c=='?' && !inString) {
					if (pass==0)
						nParamCount++;
					else {
						int nameLength = makeParamName(nParam,cParamName);
						for (int j=0;j<nameLength;j++) 
							outputChars[outIndex++] = cParamName[j];
						nParam++;
					}
				}
				else {
					if (pass>0) 
						outputChars[outIndex++] = c;
				}
			}
		}

		length = outputChars.length; 
		for (int i=0;i<length;i++) { 
			if (outputChars[i]=='\u0000')  // unused slots at the end of the buffer become blanks
				outputChars[i] = ' ';
		}
		return outputChars;     
	}



	void notifyPooledConnection(Exception e) { 
		if (notifyEventMethod!=null) { 
			try { 
				Object p[] = new Object[1];
				if (e!=null) 
					p[0] = new SQLException(e.getMessage());
				notifyEventMethod.invoke(pooledConnectionParent, p);
			} catch (InvocationTargetException e1) {
			} catch (IllegalAccessException e2) {
			}
		}
	}

	int getNextSavepointId() { 
		nextSavePointId++;
		return nextSavePointId;
	}

	private List<ConnectionProperties> buildConnectionProperties ( Properties properties ) throws JSQLException 
	{
		
		// try to setup failovers and see if we are eligible for one 
		// has failover properties
		boolean failoverEnabled = ConnectionProperty.ENABLE_FAILOVER.getBooleanValue( properties );
		int maxFailovers = failoverEnabled ? 10 : 1; 
		List<ConnectionProperties> conPropertiesList = new ArrayList<ConnectionProperties>(maxFailovers);
		
		for(int i = 0; i < maxFailovers; i++) { 
			conPropertiesList.add(new ConnectionProperties());
		}
		
		// set up the property maps and see if we are failover eligible
		for(ConnectionProperty connectionProperty : ConnectionProperty.values()) {
			
			String value = connectionProperty.getValue( properties );
			

			if(value != null) {
				// used to set the value for all failover properties -> need to check if it contains any % variables
				boolean copyToAll = true;
				if(failoverEnabled) { 
					// a "%n" marker (n a digit) holds a separate value per failover site

					int pos = value.indexOf( "%" );
					if( pos >= 0 && pos + 1 < value.length() ) {
						char c = value.charAt( pos + 1 );
						if(c >= '0' && c <= '9') {
							copyToAll = false;
						} 
					}
				}
				// now you can do the copy to the other property sets 
				for(int i = 0; i < maxFailovers; i++) { 
					if(copyToAll) {
						conPropertiesList.get(i).put(connectionProperty, value);
					} else { 
						// fill in properties from this list
						int p1 = value.indexOf ( "%" + i );
						if ( p1 >= 0 ) 
						{ 
							int p2 = value.indexOf( "%", p1 + 1 );
							conPropertiesList.get(i).put(connectionProperty, value.substring( p1 + 2, p2 >= 0 ? p2 : value.length() ) );
							// you have at least one set of failover info
							conPropertiesList.get(i).setFailoverEligible(true);
						}
					} 
				}
			}
		}
		
		return conPropertiesList;
	}
	
	private void parseConnectionProperties( ConnectionProperties prop ) throws JSQLException 
	{
		applicationName = 
			 prop.containsKey(ConnectionProperty.APPLICATION_NAME )
					 ? prop.get(ConnectionProperty.APPLICATION_NAME) + " [" + ConnectionProperty.APPLICATION_NAME.getDefaultValue() + "]"
				     : ConnectionProperty.APPLICATION_NAME.getDefaultValue();
		
		asciiStringParameters = prop.getBoolean( ConnectionProperty.ASCII_STRING_PARAMETERS);
		autoCommitMode = prop.getBoolean( ConnectionProperty.AUTO_COMMIT );
		booleanLiterals = prop.getBoolean( ConnectionProperty.BOOLEAN_LITERALS );
		bulkMinSize = prop.getInteger( ConnectionProperty.BULK_MIN_SIZE );
		bulkMaxSize = prop.getInteger( ConnectionProperty.BULK_MAX_SIZE );
		charset = Charset.forName( prop.getString( ConnectionProperty.CODEPAGE) );
		disableStatementPooling = prop.getBoolean( ConnectionProperty.DISABLE_STATEMENT_POOLING);
		iterativeBatching = prop.getBoolean( ConnectionProperty.ITERATIVE_BATCHING );
		lastUpdateCount = prop.getBoolean( ConnectionProperty.LAST_UPDATE_COUNT );
		preExecuteMetaData = prop.getBoolean( ConnectionProperty.PRE_EXECUTE_METADATA );
		readOnlyIntent = prop.getBoolean( ConnectionProperty.READ_ONLY_INTENT );
		selectMethod = prop.getString( ConnectionProperty.SELECT_METHOD );
		sslEnabled = prop.getString( ConnectionProperty.SSL );
		sslTrusted = prop.getBoolean( ConnectionProperty.SSL_TRUSTED );
		traceActivity = prop.getBoolean( ConnectionProperty.TRACE_ACTIVITY ); 
		trustedAuthentication = prop.getBoolean( ConnectionProperty.TRUSTED_AUTHENTICATION );
		useBulkLoad =  prop.getBoolean( ConnectionProperty.USE_BULK_LOAD );
		useNTLMv2 = prop.getBoolean( ConnectionProperty.USE_NTLMV2 );
		useTimeAsSQLDateTime = prop.getBoolean( ConnectionProperty.USE_TIME_AS_SQL_DATE_TIME );
		useTransactionSnapshotMode = prop.getBoolean( ConnectionProperty.USE_TRANSACTION_SNAPSHOT_MODE );
		xopenStates = prop.getBoolean( ConnectionProperty.XOPEN_STATES );
		int packetSize = prop.getUInteger( ConnectionProperty.PACKET_SIZE );
		this.packetSize = packetSize == 0 ? 32767 : 
				  packetSize < 512 ? 512 :
				  packetSize > 32767 ? 32767 : packetSize;
	}
	
	private String sqlStatementForSettings ( int lockTimeout ) throws JSQLException
	{
		return "SET ANSI_NULL_DFLT_ON, QUOTED_IDENTIFIER, ANSI_PADDING ON SET TEXTSIZE 2147483647" + 
		( lockTimeout > -1 ? " SET LOCK_TIMEOUT " + lockTimeout : " " ) +
		sqlStatementToSetTransactionIsolationLevel( transactionIsolationLevel ) + 
		"SET IMPLICIT_TRANSACTIONS" + ( autoCommitMode ? " OFF" : " ON");
	}
	
	private Statement makeStatement(final int nType, String sql, int nRSType, int nRSConc, boolean bForUpdate) throws JSQLException {
		if (nType == STATTYPE_STATEMENT) {
			return new JSQLStatement(this, dbCom, nRSType, nRSConc, charset, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion)
					.setUseBulkLoad( useBulkLoad )
					.setBulkMinSize( bulkMinSize)
					.setBulkMaxSize( bulkMaxSize);
		}
		if (nType == STATTYPE_PREPARED) {
			if(!ControlSwitches.disableSupportForUpdateSyntax) {
				if (JSQLStatement.isForUpdate(sql)) {
					nRSType = ResultSet.TYPE_FORWARD_ONLY;
					nRSConc = ResultSet.CONCUR_UPDATABLE;
				}
			}
			return new JSQLPreparedStatement(this, dbCom, sql, nRSType, nRSConc, charset, lastUpdateCount,
						booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion, asciiStringParameters, false)
					.setUseBulkLoad( useBulkLoad )
					.setBulkMinSize( bulkMinSize)
					.setBulkMaxSize( bulkMaxSize);
		}
		if (nType == STATTYPE_CALLABLE) {
			return new JSQLCallableStatement(this, dbCom, sql, nRSType, nRSConc, charset, tdsVersion, asciiStringParameters)
					.setUseBulkLoad( useBulkLoad )
					.setBulkMinSize( bulkMinSize)
					.setBulkMaxSize( bulkMaxSize);
		}

		return null;
	}

	private String sqlStatementToSetTransactionIsolationLevel(int transactionIsolationLevel)  throws JSQLException {
		String sql = "SET TRANSACTION ISOLATION LEVEL ";
		if (transactionIsolationLevel==java.sql.Connection.TRANSACTION_REPEATABLE_READ && useTransactionSnapshotMode) 
			transactionIsolationLevel = TRANSACTION_SNAPSHOT;
		switch(transactionIsolationLevel) {
		case java.sql.Connection.TRANSACTION_SERIALIZABLE:  sql +=  "SERIALIZABLE ";                                          break; 
		case java.sql.Connection.TRANSACTION_REPEATABLE_READ: sql +=  "REPEATABLE READ ";                                        break; 
		case java.sql.Connection.TRANSACTION_READ_COMMITTED:  sql +=  "READ COMMITTED ";                                         break;
		case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: sql +=  "READ UNCOMMITTED ";                                       break;
		case TRANSACTION_SNAPSHOT: sql +=  "SNAPSHOT ";                                                                           break;
		default : JSQLException.makeFromDriverError(this, this, "Invalid transaction level:"+transactionIsolationLevel, null, false);
		}
		return sql;
	} 

	private void buildNtlmResponse(String user, String password, String domain, byte[] ntlmRequest, byte[] ntlmTarget) throws JSQLException { 
		byte lmAnswer[], ntAnswer[];
		try {
			if (useNTLMv2) { 
				byte clientNonce[] = new byte[8];
				new SecureRandom().nextBytes(clientNonce);
				lmAnswer = NTLMUtil.getLMv2Response(domain, user, password, ntlmRequest, clientNonce);
				ntAnswer = NTLMUtil.getNTLMv2Response(domain, user, password, ntlmRequest, ntlmTarget, clientNonce);
			}
			else { 
				lmAnswer = NTLMUtil.getLMResponse(password, ntlmRequest);
				ntAnswer = NTLMUtil.getNTLMResponse(password, ntlmRequest);
			}
		} catch (Exception e) { 
			throw new JSQLException(null,e.getMessage(),"0",0,false);
		}

		// now create the client response

		byte header[] = new byte[] {(byte)'N',(byte)'T',(byte)'L',(byte)'M',(byte)'S',(byte)'S',(byte)'P',0};    // signature
		bufferAppendByteArray(header);
		bufferAppendInt(3);  // msgtype

		int domainLenInBytes = domain.length()*2;
		int userLenInBytes = user.length()*2;
		int hostLenInBytes = 0;

		// payload starts after the 64 byte fixed header
		int pos = 64+domainLenInBytes+userLenInBytes+hostLenInBytes;

		// LM response
		bufferAppendShort((short)lmAnswer.length);
		bufferAppendShort((short)lmAnswer.length); 
		bufferAppendInt(pos); 
		pos += lmAnswer.length;

		// NT response
		bufferAppendShort((short)ntAnswer.length); 
		bufferAppendShort((short)ntAnswer.length); 
		bufferAppendInt(pos);
		pos = 64;

		// domain
		bufferAppendShort((short)domainLenInBytes);   
		bufferAppendShort((short)domainLenInBytes);
		bufferAppendInt(pos); 
		pos += domainLenInBytes;

		// user
		bufferAppendShort((short)userLenInBytes);  
		bufferAppendShort((short)userLenInBytes);
		bufferAppendInt(pos);  
		pos += userLenInBytes;

		// workstation
		bufferAppendShort((short)hostLenInBytes);     
		bufferAppendShort((short)hostLenInBytes);
		bufferAppendInt(pos); 
		pos += hostLenInBytes;

		// session key (empty)
		bufferAppendShort((short)0);      
		bufferAppendShort((short)0);   
		bufferAppendInt(pos);

		// negotiate flags
		if (useNTLMv2) {
			bufferAppendInt(0x88201);
		}
		else 
			bufferAppendInt(0x8201);

		bufferAppendString(domain);
		bufferAppendString(user);
		bufferAppendByteArray(lmAnswer);
		bufferAppendByteArray(ntAnswer);
	}

	/**
	 * @return routing information should the server inform us to connect to a different location, else null
	 * @throws JSQLException If an error occurred.
	 */

	private EnvChangeRouting logon(String serverName, String hostName, int port, String sUser, String sPwd, String databaseName, String appName, String domain, String sSettings, int nTimeout, 
			int packetSize, boolean isReadOnlyIntent) throws JSQLException { 
		JsqlSspiJni jsqlSspiJni = new JsqlSspiJni(this,hostName,port);

		try { 
			buildLogon7(serverName, sUser, sPwd, databaseName, appName, domain, jsqlSspiJni, packetSize, isReadOnlyIntent);

			if (dbCom.streamOut instanceof TdsAutoOutputStream) { 
				TdsAutoOutputStream out = (TdsAutoOutputStream)dbCom.streamOut;
				out.switchToRow();
			}

			sendCommand(DBComms.PKT_LOGON70, nTimeout, false);

			PacketRequestor requestors[] = trustedAuthentication || (domain!=null && domain.length()>0) ? // NTLM logins also expect an SSPI token
					new PacketRequestor[] {new PacketRequestor(DBComms.TDS_NTLM_CHALLENGE), new PacketRequestor(DBComms.TDS_LOGIN_ACK), new PacketRequestor(DBComms.TDS_ENV_CHG), new PacketRequestor(DBComms.TDS_DONE)} :
						new PacketRequestor[] {new PacketRequestor(DBComms.TDS_LOGIN_ACK), new PacketRequestor(DBComms.TDS_ENV_CHG), new PacketRequestor(DBComms.TDS_DONE)};

			StreamPacket packet;

			do { 
				packet = processPackets(this, requestors, requestors.length, "Logon", false);
				if (packet.getPacketType() != -19) {
					jsqlSspiJni.invokeCleanup(); 
				}
				switch(packet.getPacketType()) {
				case DBComms.TDS_ERR : // error message
					JSQLException.makeFromDriverError(this, this, ((StreamMessage)packet).getMessage(), "08001", false); 
					break;
				case DBComms.TDS_LOGIN_ACK : // login ack
					loginAck = (StreamLoginAck)packet;
					tdsVersion=loginAck.getTdsVersion(); 
					break;
				case DBComms.TDS_ENV_CHG : // environment change
					switch (((EnvChange)packet).getType()) {
					case DBComms.TDS_ENV_TOKEN_ROUTING : // routing
						return (EnvChangeRouting)packet;
					case DBComms.TDS_ENV_TOKEN_PACK_SIZE: // packet size
						this.packetSize = ((EnvChangePacketSize)packet).getPacketSize();
					}
					break;
				case DBComms.TDS_NTLM_CHALLENGE : // SSPI
					if (trustedAuthentication) { 
						byte[] ntlmMessage = jsqlSspiJni.invokeSspiSubmit(((StreamSSPI)packet).getSSPIBuffer());
						bufferAppendByteArray(ntlmMessage);
						sendCommand(DBComms.PKT_NTLM_RESPONSE, nTimeout, false);
					}
					else { 
						byte challenge[] = ((StreamSSPI)packet).getChallenge();
						byte target[] = ((StreamSSPI)packet).getTarget();
						buildNtlmResponse(sUser, sPwd, domain, challenge, target);
						sendCommand(DBComms.PKT_NTLM_RESPONSE, nTimeout, false);
					}
					break;
				}
			} while(packet.getPacketType() != DBComms.TDS_DONE); 
			changeSettings(sSettings);  // set to our initial defaults
			return null; // no new sites to connect to
		}
		finally { 
			jsqlSspiJni.invokeCleanup();
		}
	}

	private byte[] encryptPassword(String pwd) {
		if (pwd==null) 
			pwd = "";
		int len = pwd.length();
		byte data[] = new byte[len*2];
		for (int i=0;i<len;i++) {
			int code = pwd.charAt(i)^0x5a5a;
			code = ((code & 0x0f) << 4) | ((code & 0xf0) >> 4) | ((code & 0x0f00) << 4) | ((code & 0xf000) >> 4);
			byte highByte = (byte)((code&0xff00)>>8);
			data[i*2+1] = highByte;
			byte lowByte = (byte)(code&0x00ff);
			data[i*2] = lowByte;
		}	        
		return data;
	}


	private void buildLogon7(String serverName, String user, String password, String database, String appName, String domain, JsqlSspiJni jsqlSspiJni,
			int packetSize, boolean isReadOnlyIntent) throws JSQLException {
		// Variable section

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
			// ignore
		}
		String progName = applicationName;
		String language = "";
		String changePassword = "";
		String atchDBFile = "";

		short logonSize7_1 = 86;

		// add up lengths, offset of data = logonSize7_1 + extraBytes7_2
		short packSize = (short)(logonSize7_1 + 2 * (serverName.length()+ database.length() + appName.length() + progName.length() + clientName.length() + language.length()));

		short extraBytes7_2 = 12;		
		packSize += extraBytes7_2 + 2 * (changePassword.length()+ atchDBFile.length()); 

		
		boolean ntlmAuth =  trustedAuthentication || (domain != null && domain.length() > 0); 
		
		short authLen;
		byte ntlmMessage[] = null;
		if (ntlmAuth) {
			// 32: domain length + 32 for the type 1 message header
			if (trustedAuthentication) {
				ntlmMessage = jsqlSspiJni.invokeSspiRequest();
				authLen = (short)ntlmMessage.length;
			}
			else  
				authLen = (short)(8+8+16+domain.length());
			packSize += authLen;
		}
		else {
			authLen = 0;
			packSize += 2 * (user.length()+ password.length());
		}
		

		// build packet header
		bufferAppendInt(packSize);

		// now the data which is same for all packet types

		bufferAppendInt(TdsVersion.TDS_74);
		bufferAppendInt(packetSize);
		bufferAppendInt(0); // client progver
		bufferAppendInt(0); // procid
		bufferAppendInt(0); // connid

		byte flags = 0;
		flags |= 0x20;
		flags |= 0x40;
		flags |= 0x80;
		bufferAppendByte(flags);

		flags = 0x03;
		if (ntlmAuth) {
			flags |= 0x80;
		}
		bufferAppendByte(flags);

		// type flags (read-only intent)
		flags = 0;
		if (isReadOnlyIntent)
			flags |= 040;
		bufferAppendByte(flags);

		// option flags 3
		bufferAppendByte((byte) 0);
		// DWORD client time zone
		bufferAppendInt(0);
		// DWORD client LCID
		bufferAppendInt(0);

		short curPos = (short)(logonSize7_1 + extraBytes7_2);

		// variable section

		// IbHostName	2
		// CbHostName	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)clientName.length());
		curPos += clientName.length()*2;

		if (ntlmAuth) {
			// IbUserName	2
			// CbUserName	2
			// IbPassword	2
			// CbPassword	2
			bufferAppendShort(curPos);
			bufferAppendShort((short)0);
			bufferAppendShort(curPos);
			bufferAppendShort((short)0);
		}
		else {
			// IbUserName	2
			// CbUserName	2
			bufferAppendShort(curPos);
			bufferAppendShort((short)user.length());
			curPos += user.length()*2;
			// IbPassword	2
			// CbPassword	2
			bufferAppendShort(curPos);
			bufferAppendShort((short)password.length());
			curPos += password.length()*2;
		}

		// IbAppName	2
		// CbAppName	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)appName.length());
		curPos += appName.length()*2;

		// IbServerName	2
		// CbServerName	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)serverName.length());
		curPos += serverName.length()*2;

		// IbExtension	2
		// CbExtension	2
		bufferAppendShort((short)0);
		bufferAppendShort((short)0);

		// IbCltIntName	2
		// CbCltIntName	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)progName.length());
		curPos += progName.length()*2;

		// IbLanguage	2
		// CbLanguage	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)language.length());
		curPos += language.length()*2;

		// IbDatabase	2
		// CbDatabase	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)database.length());
		curPos += database.length()*2;

		// client id	6
		byte[] netAddress = new byte[6];
		bufferAppendByteArray(netAddress);

		// Nt Auth/Sspi	2
		// RGB		2
		bufferAppendShort(curPos);
		bufferAppendShort(authLen);

		// IbAtchDBFile	2
		// CbAtchDBFile	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)atchDBFile.length());
		curPos += atchDBFile.length() * 2;

		// IbChangePassword	2
		// CbChangePassword	2
		bufferAppendShort(curPos);
		bufferAppendShort((short)changePassword.length());
		curPos += changePassword.length() * 2;
		// cbSSPILong 4
		bufferAppendInt(0);
		// rgbExtension 4
		bufferAppendInt(0);

		bufferAppendString(clientName);

		// NT authentication sends no separate user and password
		if (!ntlmAuth) {
			bufferAppendString(user);
			bufferAppendByteArray(encryptPassword(password));
		}
		bufferAppendString(appName);
		bufferAppendString(serverName);
		bufferAppendString(progName);
		bufferAppendString(language);
		bufferAppendString(database);

		if (ntlmAuth) {
			if (trustedAuthentication) { 
				bufferAppendByteArray(ntlmMessage);
			} 
			else { 
				// RGB 
				// signature
				byte header[] = new byte[] {(byte)'N',(byte)'T',(byte)'L',(byte)'M',(byte)'S',(byte)'S',(byte)'P',0};
				bufferAppendByteArray(header);
				bufferAppendInt(1);
				if (useNTLMv2) { 
					bufferAppendInt(0x8B205);
				}
				else 
					bufferAppendInt(0xB201); 
				// domain
				byte domainBytes[] = domain.getBytes(Charset.forName("UTF8"));
				bufferAppendShort( (short) domainBytes.length );
				bufferAppendShort( (short)domainBytes.length );
				bufferAppendInt(32);  // start of domain bytes

				// workstation
				bufferAppendShort( (short)0 );
				bufferAppendShort( (short)0 );
				bufferAppendInt(32); 
				bufferAppendByteArray(domainBytes);
			}
		}
	}


	private int prePrepare(String sql, Parameter params[]) throws JSQLException {
		if (sql.matches(".*[Cc][Oo][Nn][Tt][Aa][Ii][Nn][Ss]\\s*\\([^\\)]*\\?[^\\)]*\\).*")) // if contains at least one param marker inside a CONTAINS call
			return fullTestPrePrepare(sql, params);
		StringBuilder paramDefs = buildParamTypeDefinitions(params);
		char newSql[] = replaceParameterMarkers(sql); 

		// construct the SP_Prepare call

		// ProcName
		bufferAppendShort((short)-1);
		bufferAppendShort((short)11);
		bufferAppendByte((byte)0);
		// Option flags
		bufferAppendByte((byte)0);

		// OUT (@Handle)
		bufferAppendRPCInt(null, 0, false, true);  // value is ignored
		String sParamDefs = new String(paramDefs);
		bufferAppendRPCString(null, sParamDefs, false);
		bufferAppendRPCString(null,new String(newSql),false);
		bufferAppendRPCInt(null, 1, false, false);  

		sendCommand(DBComms.PKT_RPC, 0, false); 

		packetRequestor[0].setType(DBComms.TDS_RETURN_VALUE);    
		StreamPacket p = processPackets(this, packetRequestor, 1, "retrieve prepared statement handle", false);
		if (!(p instanceof StreamReturnValue)) {
			JSQLException.makeFromDriverError(this,this,"Cannot retrieve handle for prepared statement", null, true);
		}
		return Util.readInt(((StreamReturnValue)p).getValue(),0);     
	} 

	private int fullTestPrePrepare(String sql, Parameter params[]) throws JSQLException {

		// statements with CONTAINS are prepared through the full-text helper

		JSQLFullTextPrepareStatementHelper helper = new JSQLFullTextPrepareStatementHelper(this, dbCom, -1,-1, charset, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVersion);
		return helper.prePrepare(sql, params);

	}

	private int makeParamName(int nParam, char[] name) { 
		name[0] = '@';
		name[1] = 'P';

		if (nParam<10) {
			name[2] = (char)('0'+nParam);
			return 3;       
		}
		if (nParam<100) {
			int nBase = 2;
			while(true) {
				if (nParam<nBase*10) {
					name[2] = (char)('0'+(nBase-1));
					name[3] = (char)('0'+(nParam-(nBase-1)*10));
					return 4;
				}
				nBase++;
			}
		}

		String sParam = ""+nParam;
		sParam.getChars(0, sParam.length(), name, 2);
		return 2+sParam.length();
	}

	private int getInstancePort(String server, String instanceName) throws JSQLException { 
		DatagramSocket datagramsocket = null;
		byte[] receiveBuffer = new byte[4096];

		// get port for instance name from SSRP (SQL Server Resolution Protocol)
		try {
			datagramsocket = new DatagramSocket();
			byte[] sendBuffer = (" " + instanceName).getBytes();
			sendBuffer[0] = 0x04;
			DatagramPacket datagrampacket = new DatagramPacket(sendBuffer, sendBuffer.length, InetAddress.getByName(server), 1434);
			datagramsocket.send(datagrampacket);
			datagramsocket.setSoTimeout(5000);
			datagrampacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			datagramsocket.receive(datagrampacket);
			receiveBuffer = datagrampacket.getData();
		} catch (Exception e) {
			JSQLException.makeFromDriverError(this, this, "Failed connection to named instance [" + instanceName + "] [" + e.toString() + "]. Please verify that the SQL Server Browser Service is running on the host." , "08001", false);
		} finally {
			if (datagramsocket != null) {
				datagramsocket.close();
			}
		}

		String  recvString = new String(receiveBuffer, 3, receiveBuffer.length - 3);
		
		// search for the first tcp;n; where n is the port number
		int p = recvString.indexOf("tcp;");
		if (p == -1) { 
			JSQLException.makeFromDriverError(this, this, "Instance [" + instanceName + "] is not configured to listen with TCP/IP", "08001", false);
			return -1;
		}
		int p1 = p + 4;
		int p2 = recvString.indexOf(';', p1);
		return Integer.parseInt(recvString.substring(p1, p2));
	} 
	private void setCatalogName(String sDB) {
		if (sDB!=null && sDB.length() > 0) {
			sCatalog = sDB;
		}
	}

	private void checkHoldability(int holdability) throws JSQLException { 
		// holdability can only be changed for the whole connection
		if (holdability!=ResultSet.HOLD_CURSORS_OVER_COMMIT) 
			JSQLException.makeFromDriverError(this, this, "SQL Server only supports holdability at the connection level. Please use connection.setHoldability()", null, false);
	}

	// JDBC 4.1

	@Override
	public void setSchema(String schema) throws SQLException {
		// SQL Server has no current schema for a connection: the request is ignored
	}

	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		close();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw Util.notSupportedBySQLServer("setNetworkTimeout");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}
}
