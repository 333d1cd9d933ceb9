/*
 * Opens and runs one session with a SQL Server database over a CommandChannel. connect reads the
 * properties into up to ten ParamStrings entries, one per failover target, and turns entry 0 into
 * the connection's flags. It then opens the channel and logs on, retrying and moving to the next
 * enabled entry when an attempt fails, and checks the license limit last. Statements built by
 * createStatementOfType get this connection's channel and flags. Transaction, isolation, savepoint
 * and holdability changes go through executeControlSql as plain SQL batches. A pooled logical
 * connection copies the physical connection's state in clone and shares its channel and
 * prepared-handle pool.
 */
package com.zallevia.jsql;

import com.zallevia.logging.Logger2;
import com.zallevia.datasource.BasePooledConnection;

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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;

/**
 * Implementation of {@link java.sql.Connection} providing connections to Microsoft SQL Server.
 */
public class JSQLConnection extends ConnectionBase implements java.sql.Connection, Runnable, Serializable {

  //connection types
  /**
   * Connection type for a regular connection returned from DriverManager or datasource
   */
  public static final int TYPE_REGULAR        = 0;
  /**
   * Connection type for a connection returned from connection pool
   */
  public static final int TYPE_FROM_POOLED    = 1;


  //statement types
  static final int STATEMENT_KIND_PLAIN       = 0;
  /**
   * The statement kind picks the class that createStatementOfType builds: PLAIN gives
   * JSQLStatement, PREPARED gives JdbcPreparedStatement, and CALLABLE gives
   * StoredProcedureStatement.
   */
  static final int STATEMENT_KIND_PREPARED    = 1;
  static final int STATEMENT_KIND_CALLABLE    = 2;
  /**
   * prePrepare writes this value as the leading short of the sp_prepare request. unprepareHandle
   * writes the procedure name's length in that place.
   */
  static final int PREPARE_PROC_ID            = 10;
  /**
   * This is static, so every connection in the class loader shares it. It stays 0 until the first
   * trusted connect without an explicit port fills it, and later connects reuse that value.
   */
  static int proxyPort = 0;   // port to use for Trusted Authentication

  /**
   * While nLockTimeout equals this value, sessionOptionsSql leaves out the set lock_timeout
   * clause.
   */
  private static final int NO_VALUE = -1;

  /**
   * When true, getPreparedStatementHandle returns null at once, so statements never get a
   * server-side prepared handle.
   */
  public boolean bDisableStatementPooling    = false;
  /**
   * These three flags come from settings entry 0 in connect, are passed to each statement that
   * createStatementOfType builds, and are copied by clone.
   */
  public boolean asciiStringParameters = false, booleanLiterals = false, lastUpdateCount = false;
  public boolean trustedAuthentication = false;

  /**
   * This holds NO_VALUE (-1) unless lockTimeout parses to a non-negative integer, for example
   * "5000" gives 5000.
   */
  public int nLockTimeout;
  /**
   * connect stores "default" for any value other than "cursor". Only the no-argument
   * createStatement checks for "cursor".
   */
  public String selectMethod;
  public String ssl;
  /**
   * The two ssl fields are handed to the CommandChannel constructor on both the direct connect
   * path and the threaded one.
   */
  public boolean sslTrusted;
  public boolean preExecuteMetaData;
  public boolean iterativeBatching;
  /**
   * Each settings entry gets connectionRetryCount + 1 attempts, so a value of 2 makes 3 attempts
   * before failover.
   */
  public int connectionRetryCount;      // number of retries after the first connect attempt

  // number of milliseconds to wait between retry attempts, default is 100 ( 0.1 seconds)
  public int connectionRetryWait;
  /**
   * connect stores these properties, clone copies them, and JTAInstallx opens a second connection
   * from them.
   */
  public Properties activeConnectionProperties;

  //NTLM V2
  public int trustedAuthenticationPort;
  /**
   * A non-empty domain selects the domain login: command 0xed in logon, no user or password in the
   * login record, and an auth block appended by writeLoginHeader.
   */
  public String domain;

  // Info displayed at Server
  private String hostInfo;

  /**
   * This is only copied between connections by clone.
   */
  private String clientInfo;
  private String codepage;
  public String sConnectURL;
  public String sqlServerVersion;
  public boolean xopenStates;
  public boolean databaseAutoCommitMode = true;
  /**
   * close returns at once while this is false, and setTransactionIsolation does nothing.
   */
  public boolean bIsOpen;           // true if connection is open
  public int connectionID = 0;
  public boolean isLogging;         // true if tracing to Logger2

  /**
   * clone shares this pool by reference, so logical connections over one physical channel can
   * reuse each other's prepared handles.
   */
  public PrepStmtPool prepStmtPool;

  /**
   * logon overwrites this with the precision from the server's login reply.
   * buildParamTypeDefinitions uses it as the precision of every decimal parameter.
   */
  public int maxDecimalPrecision = 28;    // 38 for Sql Server version > 7
  /**
   * This is true when the server version string begins with '9'.
   */
  public boolean isSQL2005;

  /**
   * This is changed only inside the synchronized nextConnectionId, so ids are handed out in
   * increasing order with no repeats.
   */
  private static int connectionCounter = 0;            // rolling connection id counter, for tracing

  /**
   * connect takes this static lock around each trusted-authentication attempt, so only one such
   * attempt runs at a time in the class loader.
   */
  private static Object trustedAuthLock = new Object();

  private String catalog;              // current database name (catalog)
  private int transactionIsolation     = TRANSACTION_READ_COMMITTED;
  /**
   * init fills this with five requests. connectionVerifyMethod, executeControlSql, prePrepare and
   * unprepareHandle all reuse commands[0] and set its command byte just before sendRequest.
   */
  private CommandRequest[] commands;
  private BasePooledConnection pooledConnection;
  /**
   * notifyPooledConnection invokes this method by reflection on pooledConnection.
   */
  private Method notifyMethod;     // method to invoke on pooledConnection for error notification
  private DatabaseMetaData metaData;
  /**
   * Entry 0 is the primary server and entries 1 to 9 are failover targets. parseSetting keeps each
   * setting in a ParamStrings field with an unrelated name: serverName in catalogName, portNumber
   * in schemaName, databaseName in tableName, user in columnName, password in typeName.
   */
  private ParamStrings[] connectionSettings;
  private boolean serverFlag;

  /**
   * getNextSavepointId increments this before returning it, so the first id is 10001.
   */
  private int savepointId  = 10000;
  /**
   * run() writes this on the connect thread while connect polls it on the calling thread, hence
   * volatile.
   */
  private volatile Exception connectException;   //used to allow tcp connect to be run in thread

  /**
   * connect sets these three fields before thread.start(), and run() reads them to open the
   * channel.
   */
  private String threadServerName;     //tcp connection parameters, used in thread
  private int threadPort;
  private int threadVersion;
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
  /**
   * A value of -1 means not loaded or failed, so loadLicenseLimit loads again on the next call.
   * Any value of 0 or more is cached, and 0 means checkLicenseLimit counts nothing.
   */
  static int maxLicensedConnections = -1; // max connections this license is good for.

  public JSQLConnection() {
    super(4096, false);
    // init gives each new object its own connection id and its own command array.
    init();
  }

  /**
   * Test if connection is still open.
   */
  public boolean connectionVerifyMethod(String sqlString)  {
    // The sqlString argument is not used. A fixed SELECT 0 is sent, and any SQLException while
    // sending or reading the reply makes the result false.
    try {
      String sql = "SELECT 0";

      sendQuery( sql );
      // The query text is buffered by sendQuery first, then startPacket frames it as type 1 and
      // sendRequest sends it. executeControlSql and changeSettings follow the same three-step
      // order.
      startPacket((byte) 1, 0, true);
      commands[0].setCommand( (byte) 0x81 );
      sendRequest(this, commands, 1, "ConnectionVerify",false);
    } catch (SQLException e){
      return false;
    }
    return true;
  }

  public boolean isLogicalConnection() {
    // A connection created without a pool is never logical. A pooled one is logical unless it is
    // the pool's own physical connection, and this choice decides what close does.
    if (pooledConnection==null)
      return false;
    return pooledConnection.getPhysicalConnection()!=this;
  }

  private static synchronized int nextConnectionId() {
    // Because the method is synchronized, two connections built at the same time cannot both read
    // the same counter value.
    connectionCounter++;
    return connectionCounter;
  }

  /**
   * initialization common to all constructors
   */
  public void init() {
    // Logging is decided once here, so a Logger2 enabled later does not affect connections that
    // already exist.
    isLogging = Logger2.isEnabled();
    connectionID = nextConnectionId();
    // The catalog starts as "master" and changes only through useDatabaseSql or setCatalog.
    catalog = "master";
    int commandCount=5;

    commands = new CommandRequest[commandCount];
    for (int i =0; i<commandCount; i++)
      commands[i] = new CommandRequest();

  }

  protected void throwNotSupported() throws JSQLException {
    // setTypeMap uses this, so setting a type map always raises.
    JSQLException.raise(this, this, "Not Supported",null,false);
  }

  /**
   * Stores one property value into the field mapped to settingName in the connectionSettings
   * entries. Without failover markers, a non-null value goes to all ten entries. With
   * enableFailover set, a value such as "%0hostA%1hostB" is split by marker: entry 0 gets hostA,
   * entry 1 gets hostB, and only marked entries are set enabled. A null value stores nothing.
   */
  private void parseSetting(String settingName, String connectionValue, boolean enableFailover)
    throws JSQLException {

    //without failover markers ( %0, %1 ...) the whole value applies to every entry
    boolean firstValueOnly = true;
    // The marker form is used only when the first '%' is followed directly by a digit. A value
    // like "%x" stays whole.
    if (enableFailover && connectionValue!=null) {
      final char PERCENT='%';
      int x = connectionValue.indexOf(PERCENT);
      if (x >=0 && x < connectionValue.length()) {
        char ch = connectionValue.charAt(x+1);
        if (ch>='0' && ch<='9')
          firstValueOnly=false;
      }
    }

    // The ten iterations match the ten entries allocated in connect. Entries with no value are
    // skipped.
    for (int index = 0; index<10; index++) {
      String mark =null;
      String val = null;

      if (firstValueOnly)
        val = connectionValue;

      else {

        // The marker is '%' and the index digit, for example "%3" for entry 3.
        mark = "" + ((char)'%') + index;
        int start = connectionValue.indexOf( mark );
        if (start>=0) {
          // The value runs from just after the two-character marker up to the next '%', or to the
          // end. For "%0a%1b" the value for entry 0 is "a" and for entry 1 is "b".
          int end = connectionValue.indexOf((char)'%', start+1);
          if (end >=0)
            val = connectionValue.substring(start+2, end);
          else
            val = connectionValue.substring(start+2, connectionValue.length());
          // mark all enabled index entries
          connectionSettings[index].enabled = true;
        }

      }

      if (val==null)
        continue;  // no entry in connectionValue for this index

      // connect reads the settings back from these same fields, so a change to this mapping needs
      // the matching change where connect reads p.
      if (settingName.equals("serverName"))
        connectionSettings[index].catalogName = val;

      if (settingName.equals("portNumber"))
        connectionSettings[index].schemaName = val;

      if (settingName.equals("databaseName"))
        connectionSettings[index].tableName = val;

      if (settingName.equals("user"))
        connectionSettings[index].columnName = val;

      if (settingName.equals("password"))
        connectionSettings[index].typeName = val;


      // server version values
      if (settingName.equals("sqlVersion"))
        connectionSettings[index].remarks = val;

      if (settingName.equals("logfile"))
        connectionSettings[index].dataType = val;

      if (settingName.equals("codepage"))
        connectionSettings[index].isNullable = val;

      if (settingName.equals("disableStatementPooling"))
        connectionSettings[index].defaultValue = val;

      if (settingName.equals("lockTimeout"))
        connectionSettings[index].keyName = val;

      // connection timeout in seconds
      if (settingName.equals("loginTimeout"))
        connectionSettings[index].comment = val;

      if (settingName.equals("asciiStringParameters"))
        connectionSettings[index].indexName = val;

      if (settingName.equals("booleanLiterals"))
        connectionSettings[index].filterPattern = val;

      if (settingName.equals("lastUpdateCount"))
        connectionSettings[index].procedureName = val;

      if (settingName.equals("applicationName"))
        connectionSettings[index].scope = val;

      if (settingName.equals("instanceName"))
        connectionSettings[index].url = val;

      if (settingName.equals( "trustedAuthentication" ))
        connectionSettings[index].resultType = val;

      if (settingName.equals( "xopenStates" ))
        connectionSettings[index].holdability = val;

      if (settingName.equals("enableFailover"))
        connectionSettings[index].holdability = val;

      if (settingName.equals( "selectMethod" ))
        connectionSettings[index].concurrency = val;

      if (settingName.equals("preExecuteMetaData"))
        connectionSettings[index].password = val;

      if (settingName.equals("iterativeBatching"))
        connectionSettings[index].driverName = val;

      if (settingName.equals("connectionRetryCount"))
        connectionSettings[index].dbName = val;

      if (settingName.equals("connectionRetryWait"))
        connectionSettings[index].charsetName = val;

      if (settingName.equals("trustedAuthenticationPort"))
        connectionSettings[index].encoding = val;

      if (settingName.equals("domain"))
        connectionSettings[index].label = val;

      if (settingName.equals("ssl"))
        connectionSettings[index].value = val;

      if (settingName.equals("sslTrusted"))
        connectionSettings[index].text = val;


    }
  }

  /**
   * Only the exact strings "1" and "true" count as true. "TRUE", "yes" and null give false.
   */
  private boolean isTrueValue(String val) {
    if (val==null)
      return false;
    return val.equals("1") || val.equals("true");
  }

  /**
   * @param info the connect properties
   */
  public Connection connect( Properties info, BasePooledConnection pooled )  throws JSQLException {

    // The properties are parsed once into connectionSettings, entry 0 becomes the connection's
    // flags, and a retry loop then opens the channel and logs on. The method returns this
    // connection.
    activeConnectionProperties = info;
    // A null pooled value makes isLogicalConnection return false, so close shuts the channel
    // instead of notifying a pool.
    pooledConnection = pooled;     //set to null unless called by pooled connection
    // Ten entries are allocated and filled before any parseSetting call writes into them.
    connectionSettings = new ParamStrings[10];  // Allow for failover connection, index 0 is master server
    for (int i = 0; i<10; i++)
      connectionSettings [i] = new ParamStrings();   // allocate entries

    String serverName = null;
    String instancePort = null;

    boolean enableFailover;

    //determine if more than one connection may be specified in the connection parameters
    String enableFailoverStr = (String) info.getProperty("enableFailover");
    // Marker parsing is turned on only when enableFailover is exactly "true".
    enableFailover = enableFailoverStr!=null && enableFailoverStr.equals("true");

    String key = "user";
    String fragment = (String) info.getProperty(key);
    // A missing user becomes "", so every entry holds a string and the login record writer gets a
    // length of 0 rather than null.
    if (fragment==null)
      fragment="";
    parseSetting( key, fragment,enableFailover );

    key = "password";
    fragment = (String) info.getProperty(key);
    if (fragment==null)
      fragment="";
    // A missing password is likewise stored as "".
    parseSetting( key, fragment, enableFailover );

    //databasename or dbname
    key = "databaseName";
    // The alias "database" is read only when "databaseName" is absent.
    fragment = (String) info.getProperty(key);
    if (fragment==null)
      fragment = (String) info.getProperty("database");

    parseSetting( key, fragment, enableFailover );
    // dbName is used only in the log message below.
    String dbName = fragment;

    //servername or host
    key = "serverName";
    fragment = (String) info.getProperty( key );
    if (fragment==null)
     fragment = (String) info.getProperty("host");

    // With neither serverName nor host given, the server is "localhost".
    if (fragment==null)
      fragment = "localhost";

    serverName = fragment;

    // is servername of form :  hostname\instance ?
    int slashPosition = fragment.indexOf( (char) '\\');
    // For "db1\SALES", the host becomes "db1" and "SALES" is looked up through the server's
    // browser service to find its port. The instanceName property is consulted only when the name
    // has no backslash.
    if (slashPosition>=0) {
      String namedInstance = fragment.substring( slashPosition+1, fragment.length() );
      fragment = fragment.substring( 0, slashPosition );

      instancePort = lookupNamedInstancePort(fragment,namedInstance);
    }

    else {
      // if no instance in the server name, check instanceName property
      String namedInstance = (String) info.getProperty("instanceName");
      if (namedInstance!=null)
        instancePort = lookupNamedInstancePort(fragment,namedInstance);
    }
    // The entry stores the host without the instance part. serverName keeps the full text and is
    // the server name sent in the login record.
    parseSetting( key, fragment, enableFailover);

    //if portnumber not specified, set it to default Sql Server listen port  ( 1433 )
    // ( or to the instance port if instance specified )
    key = "portNumber";
    fragment = (String) info.getProperty(key);
    if (fragment==null)
      fragment = (String) info.getProperty("port");

    // An explicit port other than "0" wins. Otherwise the looked-up instance port is used, or 1433
    // when there is none.
    if (fragment==null || fragment.equals("0")) {
      if (instancePort==null) {
        fragment= "1433";
      }
      else
        fragment = instancePort;
    }
    parseSetting( key, fragment,enableFailover );

    key = "sqlVersion";
    fragment = (String) info.getProperty(key);
    if (fragment==null) {
      fragment = (String) info.getProperty("sqlversion");   // old name
    }
    parseSetting( key, fragment,enableFailover );


    key = "asciiStringParameters";      //send parameters as char arrays instead of widechar
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "booleanLiterals";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "applicationName";
    fragment= (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "ssl";
    fragment=  (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "sslTrusted";
    fragment=  (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "instanceName";
    fragment=  (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "lastUpdateCount";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "disableStatementPooling";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "trustedAuthentication";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "codepage";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "loginTimeout";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "lockTimeout";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "xopenStates";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "enableFailover";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "selectMethod";
    fragment = (String) info.getProperty(key);
    // Any selectMethod other than "cursor", including none, is stored as "default".
    if (fragment==null || !fragment.equals("cursor"))
      fragment = "default";
    parseSetting( key, fragment,enableFailover );

    key = "preExecuteMetaData";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "iterativeBatching";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "connectionRetryCount";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );

    key = "connectionRetryWait";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "trustedAuthenticationPort";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    key = "domain";
    fragment = (String) info.getProperty(key);
    parseSetting( key, fragment,enableFailover );


    // Each physical connection gets its own prepared-handle pool, which logical connections share
    // through clone.
    prepStmtPool = new PrepStmtPool();

    log("Starting physcial connection attempt for connection id " + connectionID + " for host:"+serverName + " database:" + dbName
        + " SQL6.5:" + (this.serverVersion<0x70) );


    // the first connection setting entry is used first; a failed one passes on to the next enabled one
    int index = 0;

    // Connection starts with entry 0, and p moves forward only when all attempts for the current
    // entry have failed.
    ParamStrings p= connectionSettings[index];

    int port = 0;
    try {
      // A port that is not an integer is raised as a JSQLException before any network activity.
      port = (new Integer(p.schemaName)).intValue();
    } catch (NumberFormatException e) {
      JSQLException.raise(this, this, "Invalid port number:" + p.schemaName, null,false );
    }

    // An sqlVersion of "6" sets serverVersion to 0x60, which makes logon use writePreLogin and
    // makes buildSessionSql include the use statement.
    if (p.remarks!=null && p.remarks.equals("6"))
      serverVersion = 0x60;


    if (isTrueValue(p.indexName))
      asciiStringParameters = true;

    if (isTrueValue(p.filterPattern))
      booleanLiterals = true;

    if (isTrueValue(p.procedureName))
      lastUpdateCount = true;

    bDisableStatementPooling = false;
    bDisableStatementPooling = false;
    if (isTrueValue(p.defaultValue))
      bDisableStatementPooling = true;


    // These flags are read from entry 0 only. A later switch to a failover entry changes the host
    // and port but does not re-read them.
    trustedAuthentication = false;
    if (isTrueValue(p.resultType))
      trustedAuthentication = true;

    xopenStates = false;
    if (isTrueValue(p.holdability))
      xopenStates = true;

    serverFlag = false;
    if (isTrueValue(p.userName))
      serverFlag = true;

    codepage = null;
    if (p.isNullable!=null && p.isNullable.length()  > 0)
      codepage = p.isNullable;

    selectMethod = null;
    if (p.concurrency!=null && p.concurrency.length()  > 0)
      selectMethod = p.concurrency;


    if (isTrueValue(p.password))
      preExecuteMetaData = true;

    if (isTrueValue(p.driverName))
      iterativeBatching = true;


    domain = null;
    if (p.label!=null && p.label.length()  > 0)
      domain = p.label;

    ssl   = null;
    if (p.value!=null && p.value.length()  > 0)
      ssl = p.value;

    if (isTrueValue(p.text))
      sslTrusted = true;


    // hostInfo is passed to logon as the application name. With applicationName "Billing" it
    // becomes "Billing [" followed by the client info and "]".
    hostInfo = JSQLUtil.getClientInfo(false);

    if (p.scope!=null && p.scope.length() > 0 )
      hostInfo = p.scope + " [" + JSQLUtil.getClientInfo(false) + "]" ;


    // loginTimeout is in seconds. A negative or unparsable value leaves 0, which selects the
    // direct connect with no timeout.
    int loginTimeout = 0;   // default is no timeout
    if (p.comment!=null) {
      try {
        int userSpecified = new Integer(p.comment).intValue();
        if (userSpecified>=0)
          loginTimeout = userSpecified;
      } catch (NumberFormatException e) {
        //ignore and use default timeout
      }
    }

    // Only a non-negative integer replaces NO_VALUE. Anything else leaves the lock timeout unset.
    nLockTimeout = NO_VALUE;
    if (p.keyName!=null) {
      try {
        int userSpecified = new Integer(p.keyName).intValue();
        if (userSpecified>=0)
          nLockTimeout = userSpecified;
      } catch (NumberFormatException e) {
        //ignore and use default timeout
      }
    }


    // connectionRetryWait gets its 100 ms default only inside this block, after
    // connectionRetryCount parses. For example, count "2" with no wait property gives 3 attempts
    // 100 ms apart, because new Integer(null) throws and keeps the 100.
    connectionRetryCount = 0;
    if (p.dbName!=null) {
      try {
        int userSpecified = new Integer(p.dbName).intValue();
        if (userSpecified>=0)
          connectionRetryCount = userSpecified;
        connectionRetryWait  = 100;
        userSpecified = new Integer(p.charsetName).intValue();
        if (userSpecified>=0)
          connectionRetryWait = userSpecified;

      } catch (NumberFormatException e) {
        //ignore and use default values
      }
    }
    // Trusted authentication port for listener: 0 means use default
    if (p.encoding != null && p.encoding.length() > 0) {
      // An unparsable trustedAuthenticationPort stops the connect. An empty one leaves the field
      // as it is.
      try {
        trustedAuthenticationPort = new Integer (p.encoding).intValue();
      }
      catch (NumberFormatException e) {
        JSQLException.raise(this, this, "Invalid trustedAuthenticationPort number:" + p.encoding, null, false);
      }
    }

    // The loop variable counts attempts for the current entry. A failover move sets it to -1, so
    // the loop increment starts the new entry again at 0.
    for (int i = 0; i < connectionRetryCount+1; i++) {
      Exception ioec = null;
      boolean connectDone = false;   // true when connection ready for login

      // In the trusted path, the native layer performs the connect, and the channel is built
      // around the returned socket and streams. The break at the end leaves the retry loop, so
      // logon and changeSettings are not called on this path, and useDatabaseSql only records the
      // catalog.
      if (trustedAuthentication) {
        synchronized( trustedAuthLock ) {
          try {
            SocketConnection c  = trustedConnect (p.catalogName, port, p.tableName,hostInfo, loginTimeout );
            serverVersion = c.info.serverVersion;
            if (serverVersion > 0x70)
              maxDecimalPrecision = 38;

            sqlServerVersion = c.info.versionString;
            useDatabaseSql (p.tableName);
            channel = new CommandChannel(this, serverVersion);
            channel.outputStream = c.outputStream;
            channel.inputStream = c.inputStream;
            channel.setSocket(c.socket);
            connectDone = true;
            break;
          }
          catch (JSQLException e1) {
            // A failed trusted attempt is retried after the wait. The last failure is rethrown,
            // and this path never moves to a failover entry.
            if (i < connectionRetryCount) {
              try {
                Thread.currentThread().sleep (connectionRetryWait);
              }
              catch (InterruptedException ie) {}
              continue;
            }
            throw e1;
          }
        }
      }

      if (!connectDone) {

        // With no timeout, the channel is opened on the calling thread and an IOException is kept
        // in ioec for the retry logic below.
        if (loginTimeout == 0)  {
          //no timeout
          try {
            channel = new CommandChannel(this, p.catalogName,port, serverVersion, ssl, sslTrusted);
          } catch (IOException e1) {
            ioec=e1;
          }
        }
        else {
          //connection timeout specified, need to use separate thead for connect attempt
          Thread thread = new Thread(this);
          thread.setDaemon(true);
          threadServerName = p.catalogName;
          threadPort = port;
          threadVersion = serverVersion;
          connectException = null;
          thread.start();
          Thread self = Thread.currentThread();


          //number of 100 ms waits for connect
          int maxTime = loginTimeout * 10;

          for (int ms =0; ms <maxTime; ms++) {
            try {self.sleep(100);} catch (InterruptedException a) {}

            // Polling stops as soon as run() has set either the channel or connectException.
            if (  (channel!=null) ||  (connectException!=null))
              break;

          }

          // The connect thread is interrupted once polling ends. Being a daemon, it does not keep
          // the JVM alive if it is still blocked.
          thread.interrupt();

          if (connectException!=null)
            ioec = connectException;

          else {
            // If neither the channel nor an exception appeared within the polling window, the
            // attempt is reported as a timeout.
            if (channel==null) {
              ioec = new  IOException("Connection attempt timed out afer " + loginTimeout + " seconds");
            }
          }
        }

        // Only the network open is retried. An error raised by logon leaves connect at once, with
        // no retry and no failover.
        if (ioec==null) {
          // connection completed, do login and break out of retry loop
          logon(serverName, p.tableName, p.columnName, p.typeName, p.tableName, hostInfo, domain, buildSessionSql( p.tableName, serverVersion ),loginTimeout  );

          break;
        }
        else if (i < connectionRetryCount) {
          try {
            //wait for retry
            Thread.currentThread().sleep (connectionRetryWait);
          }
          catch (InterruptedException ie) {}

          log ( "Connection attempt " + (i+1) + " failed to host " + p.catalogName + ", retrying connection after " + connectionRetryWait + "");
        }
        else {
          //no more retries, fail the request unless a failover entry follows
          String msg = "TCP/IP connection failed to host:" + p.catalogName;
          if (connectionRetryCount > 0)
            msg += " after " + connectionRetryCount + " retries";
          msg += " " + ioec.toString();
          // Failover continues only while a next entry exists and parseSetting marked it enabled.
          // Entry 9 is always the last.
          if (index ==9 || !connectionSettings[index+1].enabled){

            JSQLException.raise(this, this, msg, "08001", false);
          }
          log("Failed connection to " + msg + ", trying next failover..");
          p = connectionSettings[++index];
          port = new Integer(p.schemaName).intValue();
          // The new entry gets its own full set of retries.
          i = -1;   // the next entry gets its own retries
        }
      }
    }

    bIsOpen = true;
    // isSQL2005 is based on the version string from the login reply, or from the native layer on
    // the trusted path.
    isSQL2005 = (sqlServerVersion!=null && sqlServerVersion.length()>0 && sqlServerVersion.charAt(0)=='9');

    try {
      // The license is checked only after the session is open. checkLicenseLimit may close this
      // connection before raising, and the error is logged before being rethrown.
      checkLicenseLimit( this );
    }
    catch (JSQLException e) {
      log(e.getMessage());
      throw e;
    }

    return this;

  }

  /**
   * Opens the tcp channel on a separate thread so that a login timeout can be applied.
   */
  public void run() {

    // This runs on the thread started by connect and reports only through the channel and
    // connectException fields, which connect polls.
    try {
        channel = new CommandChannel(this, threadServerName,threadPort, threadVersion, ssl, sslTrusted);
    }
    catch ( IOException e) {
        connectException = e;
    }
    catch ( JSQLException e) {
        connectException = e;
    }
  }

  public Connection getLogicalConnectionHandle (BasePooledConnection pooledConnection, Method notifyMethod)  throws SQLException {
    // The new object gets a fresh id and command array from its constructor, and clone then copies
    // this physical connection's state into it.
    JSQLConnection conn = new JSQLConnection();
    conn.pooledConnection = pooledConnection;

    // notifyMethod is stored on this physical connection before clone runs, because clone copies
    // it from here into the new logical connection.
    this.notifyMethod = notifyMethod;
    conn.clone(this);
    return conn;
  }


  /**
   * clone connection for use by logical connection, sharing the physical channel
   */
  public void clone( JSQLConnection conn ) {
    // The channel and prepStmtPool are shared by reference, so the logical and physical
    // connections send on the same socket. The other fields are copied values.
    // transactionIsolation, holdability and metaData are not copied and keep this object's own
    // values.
    resetState();
    bIsOpen = true;
    channel = conn.channel;
    serverVersion = conn.serverVersion;
    sConnectURL = conn.sConnectURL;
    catalog = conn.catalog;
    codepage = conn.codepage;
    sqlServerVersion  = conn.sqlServerVersion;

    savepointId = conn.savepointId;

    bDisableStatementPooling = conn.bDisableStatementPooling;
    trustedAuthentication = conn.trustedAuthentication;
    asciiStringParameters = conn.asciiStringParameters;
    lastUpdateCount       = conn.lastUpdateCount;
    booleanLiterals       = conn.booleanLiterals;
    hostInfo =  conn.hostInfo;
    xopenStates           = conn.xopenStates;
    clientInfo =  conn.clientInfo;
    prepStmtPool = conn.prepStmtPool;
    activeConnectionProperties = conn.activeConnectionProperties;
    nLockTimeout             = conn.nLockTimeout;
    serverFlag               = conn.serverFlag;
    notifyMethod = conn.notifyMethod;
    selectMethod = conn.selectMethod;
    preExecuteMetaData = conn.preExecuteMetaData;
    iterativeBatching = conn.iterativeBatching;
    connectionRetryCount = conn.connectionRetryCount;
    connectionRetryWait = conn.connectionRetryWait;
    trustedAuthenticationPort = conn.trustedAuthenticationPort;
    domain = conn.domain;

    maxDecimalPrecision = conn.maxDecimalPrecision;
    isSQL2005 = conn.isSQL2005;
    ssl    = conn.ssl;
    sslTrusted = conn.sslTrusted;

    databaseAutoCommitMode = conn.databaseAutoCommitMode;
    log ("Logical connection ID:" + connectionID + " allocated from pool using physical connection ID:" + conn.connectionID);
  }

  /**
   * Execute a control statement like "set transaction isolation..", rethrow any error as a JSQLException
   */
  protected void executeControlSql(String sControlSql, String tag, boolean dataAlreadySent) throws JSQLException {
    // All transaction, isolation, savepoint and holdability commands pass through here with
    // commands[0] set to 0xfd. Every caller in this class passes false for dataAlreadySent.
    sendQuery(sControlSql );
    startPacket((byte) 1, 0, dataAlreadySent);
    commands[0].setCommand( (byte) 0xfd );
    sendRequest(this, commands, 1, tag, false);
  }


  /**
   * sql to set session options
   * SET ANSI_NULL_DFLT_ON { ON | OFF }   <- nullable for 'create table' cols
   * SET QUOTED_IDENTIFIER { ON | OFF}
   * SET ANSI_PADDING { ON | OFF }        <- strings pad/trim
   * SET LOCK_TIMEOUT n
   * SET TEXTSIZE 2147483647              <- max size for text/image
   *
   */
  protected String sessionOptionsSql() {
    String sOptions;

    // With nLockTimeout 5000 on a 7.0 or later server, this yields "set ansi_null_dflt_on,
    // quoted_identifier, ansi_padding on set textsize 2147483647 set lock_timeout 5000".
    sOptions = "set ansi_null_dflt_on, " +
        "quoted_identifier, ansi_padding on " +
        "set textsize " + Integer.MAX_VALUE;

    // Servers below 0x70 never receive lock_timeout, even when one is configured.
    if (nLockTimeout > NO_VALUE && serverVersion >= 0x70 )
       sOptions += " set lock_timeout " + nLockTimeout;

    return sOptions;
  }

  protected String useDatabaseSql(String dbName ) {
    // This records the catalog as a side effect even when the caller does not send the returned
    // SQL. A null or empty name returns "" and leaves the catalog unchanged.
    if (dbName!=null && dbName.length() > 0) {
      this.catalog = dbName;
      return "use " + JSQLUtil.quoteIdentifier( dbName );
    }
    return "";

  }

  /**
   * sql to set session isolation level
   */
  protected String isolationLevelSql() throws JSQLException {
    String sIsolationLevel = "set transaction isolation level ";

    // Only the four standard levels map to SQL. Any other value raises, and
    // setTransactionIsolation screens out 0 before calling this.
    switch (transactionIsolation) {
      case TRANSACTION_READ_UNCOMMITTED:
        sIsolationLevel += " read uncommitted ";
        break;
      case TRANSACTION_READ_COMMITTED:
        sIsolationLevel += " read committed ";
        break;
      case TRANSACTION_REPEATABLE_READ:
        sIsolationLevel +=  " repeatable read ";
        break;
      case TRANSACTION_SERIALIZABLE:
        sIsolationLevel +=   " serializable ";
        break;
      default:
        JSQLException.raise(this, this, "Invalid transaction level:" + transactionIsolation, null, false );
    }
    return sIsolationLevel;
  }

  /**
   * sql to set session autocommit mode
   */
  protected String implicitTransactionsSql() {
    String autoCommitSql;
    // Autocommit on corresponds to implicit transactions off, and autocommit off to implicit
    // transactions on.
    if (databaseAutoCommitMode)
      autoCommitSql = "set implicit_transactions off ";
    else
      autoCommitSql = "set implicit_transactions on ";

    return autoCommitSql;
  }

  protected String buildSessionSql(String dbName, int serverVersion) throws JSQLException {
    String sessionSql = "";

    String useDbSql = useDatabaseSql(dbName);
    // The use statement is included only for servers below 7.0. Newer servers get the database in
    // the login record. For "sales" on 0x70, the result is the options, then "set transaction
    // isolation level  read committed ", then "set implicit_transactions off ".
    if (serverVersion < 0x70)
      sessionSql += useDbSql + " ";

    sessionSql += sessionOptionsSql() + " " ;
    sessionSql += isolationLevelSql() + " ";
    sessionSql += implicitTransactionsSql();

    return sessionSql;
  }

  public String getUrl() {
    return sConnectURL;
  }

  private Statement createStatementOfType (int type, String sSql, int resultType, int concurrency, boolean generatedKeys) throws JSQLException {
    Statement stmt = null;
    // Each statement receives this connection's channel, codepage and flags at creation, so later
    // changes to those fields do not reach existing statements.
    if (type ==STATEMENT_KIND_PLAIN) {
      stmt = new JSQLStatement( this, channel, resultType, concurrency, codepage, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, serverVersion );
    }
    else if (type ==STATEMENT_KIND_PREPARED) {
      // force update counts to be returned for updates and inserts
      if (JSQLStatement.isUpdateSql(sSql) ) {
        resultType = ResultSet.TYPE_FORWARD_ONLY;
        concurrency = ResultSet.CONCUR_UPDATABLE;
      }

      // A value of -1 means the caller gave no type or concurrency. A scrollable or updatable
      // request for SQL that begins with insert, update or delete, after lower-casing and
      // trimming, is changed to forward-only updatable.
      if ((resultType != ResultSet.TYPE_FORWARD_ONLY && resultType != -1) ||
          (concurrency != ResultSet.CONCUR_READ_ONLY && concurrency != -1)) {

        String sql = null;
        if (sSql != null)
          sql = sSql.toLowerCase().trim();
        if (sql!=null && sql.startsWith("insert") || sql.startsWith("update") || sql.startsWith("delete")) {
          resultType = ResultSet.TYPE_FORWARD_ONLY;
          concurrency = ResultSet.CONCUR_UPDATABLE;
        }
      }

      stmt = new JdbcPreparedStatement( this, channel, sSql, resultType, concurrency, codepage, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, serverVersion,asciiStringParameters, false);
    }
    else if (type ==STATEMENT_KIND_CALLABLE)
        stmt = new StoredProcedureStatement( this, channel, sSql, resultType,concurrency, codepage, serverVersion,asciiStringParameters  );

    return stmt;
  }


  /**
   * create simple statement, for strings that do not use rpc
   */
  public Statement createStatement() throws JSQLException {
     // Only this no-argument form applies the "cursor" select method. It gives scroll-sensitive,
     // read-only statements.
     if (selectMethod!=null && selectMethod.equals("cursor"))
       return createStatementOfType( STATEMENT_KIND_PLAIN, null
                                   , ResultSet.TYPE_SCROLL_SENSITIVE
                                   , ResultSet.CONCUR_READ_ONLY, false);
     else
         return createStatementOfType( STATEMENT_KIND_PLAIN, null, -1, -1, false);
  }

  // create a statement for running metadata, turn off prepex metadata
  protected Statement createUnpooledStatement() throws JSQLException {
    // Unpooled statements are used for LOB access, setCatalog, license counting and JTA setup.
    // preExecuteMetaData is turned off on each one whatever the connection setting.
    Statement stmt = createStatementOfType( STATEMENT_KIND_PLAIN, null, -1, -1, false);
    ((JSQLStatement)stmt).preExecuteMetaData = false;
    return stmt;
  }

  // create a prepared statement for running metadata, turn off prepex metadata
  protected PreparedStatement createUnpooledPreparedStatement(String sql) throws JSQLException {
    // This creates a prepared statement in the same way, again with preExecuteMetaData turned off.
    PreparedStatement stmt = (PreparedStatement) createStatementOfType( STATEMENT_KIND_PREPARED, sql, -1, -1, false);
    ((JdbcPreparedStatement)stmt).preExecuteMetaData = false;
    return stmt;
  }


  /**
   * create statement for strings to be prepared using rpc
   */
  public PreparedStatement prepareStatement(String p_sql) throws JSQLException {
    return (JdbcPreparedStatement) createStatementOfType( STATEMENT_KIND_PREPARED, p_sql, -1,-1,false);
  }

  public CallableStatement prepareCall(String sql) throws JSQLException   {
     return (CallableStatement) createStatementOfType( STATEMENT_KIND_CALLABLE, sql, -1, -1,false);
  }

  public String nativeSQL(String sql) throws JSQLException   {
    // The SQL is returned unchanged, with no escape translation.
    return  sql;
  }

  /**
   * set the autocommit mode.
   * @param autoCommit autocommit mode, false for server launched transactions
   */
  public void setAutoCommit( boolean autoCommit ) throws JSQLException {

    // no action needed if we are in desired autocommit mode now
    if (autoCommit == databaseAutoCommitMode)
        return;

    // changing from server transactions to autocommit=> commit the open transaction
    if (autoCommit && !databaseAutoCommitMode)
        sendCommit("setAutoCommit", false);

    // if entering server transction mode, issue
    //      IF @@TRANCOUNT=0 BEGIN TRANSACTION
    databaseAutoCommitMode = autoCommit;
    // The order of steps matters. The open transaction is committed while the flag is still false,
    // the flag is updated next, and only a switch to manual mode sends BEGIN TRAN. So false to
    // true sends only the commit, and true to false sends only the guarded BEGIN TRAN.
    if (databaseAutoCommitMode)
      return;
    sendStartTran("setAutoCommit");
  }

  public boolean getAutoCommit()  throws JSQLException {
    return databaseAutoCommitMode;
  }

  private void noOp(String description) {
  }

  private String getHostSuffix() {
    // Object.toString gives "Class@hash", so this returns the part from '@' on. A string without
    // '@' after its first character comes back whole.
    String os = toString();
    int commaOffset = os.indexOf("@");
    if (commaOffset > 0)
      os = "" + os.substring(commaOffset, os.length());
    return os;

  }

 /**
  * @exclude
  */
  public void sendCommit(String description, boolean startNewTransaction) throws JSQLException {
    // The @@TRANCOUNT guard makes the commit harmless when no transaction is open. With
    // startNewTransaction, a new transaction begins right after, so manual mode always stays
    // inside one.
    String cmd = "IF @@TRANCOUNT > 0 COMMIT TRAN";
    if (startNewTransaction)
      cmd += " IF @@TRANCOUNT = 0 BEGIN TRAN";

    executeControlSql(cmd, description,false);
  }

  public void sendRollback(String description, boolean startNewTransaction) throws JSQLException {
    // The rollback is guarded in the same way and can likewise open the next transaction.
    String cmd = "IF @@TRANCOUNT > 0 ROLLBACK TRAN";
    if (startNewTransaction)
      cmd += " IF @@TRANCOUNT = 0 BEGIN TRAN";

    executeControlSql(cmd,description,false);
  }

  public void sendStartTran(String description) throws JSQLException {
    // This sends nothing when a transaction is already open on the server, because of the
    // @@TRANCOUNT check.
    executeControlSql("IF @@TRANCOUNT = 0 BEGIN TRAN ", description,false);
  }



  /**
   * commit current tranaction
   */
  public void commit() throws JSQLException {
    // In autocommit mode commit does nothing. Otherwise it commits and starts the next transaction
    // in one batch.
    if (databaseAutoCommitMode)
      return;
    sendCommit("Connection.commit",true);
  }

  /**
   * rollback current tranaction
   */
  public void rollback() throws JSQLException {
    // In autocommit mode rollback does nothing. Otherwise it rolls back and starts the next
    // transaction.
    if (databaseAutoCommitMode)
      return;
    sendRollback("Connection.rollback",true);
  }

  /**
   * Closes the connection; a logical connection is returned to its pool.
   */
  public void close() throws JSQLException
  {
    // A second close returns at once, because bIsOpen is cleared before any server work.
    if (!bIsOpen) return;
    log ("Closing connection ID:" + connectionID);
    bIsOpen = false;
    // A logical close leaves the shared channel open. It rolls back an open manual transaction
    // unless the pool is an XAConnection, then tells the pool with a null exception that the
    // handle was closed normally.
    if (isLogicalConnection()) {
      // for logical connection, check for active transaction and rollback
      // if necessary.... Note: Xaconnection always uses server-side transactions

      if (!databaseAutoCommitMode && !XAConnection.class.isInstance(pooledConnection))
          executeControlSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN","close connection",false);

      notifyPooledConnection(null);
      log ("Connection closed and returned to connection pool ID:" + connectionID);
    } else {

      //close the physical connection

      channel.close();
      channel=null;
    }
  }

  /**
   * true if connection if closed
   */
  public boolean isClosed () throws JSQLException   {
    // This reflects only the local flag and does not contact the server.
    return !bIsOpen;
  }

  /**
    * Get the DatabaseMetaData object describing this database.
    *
    * @return  DatabaseMetaData describing Sql Server
    */
  public DatabaseMetaData getMetaData()  throws JSQLException   {
    // The metadata object is created on first use and then reused for this connection.
    if (metaData==null)
      metaData = new JSQLDatabaseMetaData(this, serverVersion);
    return metaData;
  }

  /**
   * Read-only mode is not supported here: the setter ignores its argument, and isReadOnly always
   * returns false.
   */
  public void setReadOnly(    boolean readOnly)  throws JSQLException   {
  }

  public boolean isReadOnly()  throws JSQLException   {
    return false;
  }

  /**
   * Set the specified database
   * @param databaseName  name of database to use
   */
  public void setCatalog(    String databaseName )  throws JSQLException   {
    Statement stmt;

      // A null name is ignored. The catalog field changes only after the use statement succeeds,
      // because a failing executeUpdate throws first.
      if (databaseName!=null) {
          stmt = createUnpooledStatement();
          ((JSQLStatement)stmt).executeUpdate("use " + JSQLUtil.quoteIdentifier(databaseName) );
          this.catalog = databaseName;
          stmt.close();
      }
    }

  public String getCatalog()  throws JSQLException   {
    return catalog;
  }

  /**
   * Set the transaction isolation level
   * @param level TRANSACTION_READ_UNCOMMITTED  or TRANSACTION_READ_COMMITTED or  TRANSACTION_REPEATABLE_READ or  TRANSACTION_SERIALIZABLE
   */
  public void setTransactionIsolation( int level )  throws JSQLException   {
    // The method silently does nothing when the connection or channel is closed.
    if (!bIsOpen)
      return;
    if (channel == null || channel.isOpen() == false)
      return;
    // Level 0 (TRANSACTION_NONE) is ignored, so the session keeps its current level.
    if (level == 0)
      return;    // TRANSACTION_NONE is ignored
    transactionIsolation = level;
    executeControlSql( isolationLevelSql(),  "setTransactionIsolation", false);

  }

  public int getTransactionIsolation()  throws JSQLException   {
    return transactionIsolation;
  }


  public SQLWarning getWarnings()
  throws JSQLException
  {
    // Only the first element of the warnings list is returned, or null when there is none.
    if (warnings==null)
            return null;
        return (SQLWarning) warnings.elementAt(0);
  }


  public  void clearWarnings()     throws JSQLException   {
    warnings = null;
  }


  public Statement createStatement  (    int resultSetType,    int resultSetConcurrency)

  throws JSQLException
  {
    // Unlike createStatement(), this form passes the caller's type and concurrency as given and
    // ignores the cursor select method.
    return createStatementOfType( STATEMENT_KIND_PLAIN, null, resultSetType, resultSetConcurrency,false );
  }

  public PreparedStatement prepareStatement  (  String sql,    int resultSetType,    int resultSetConcurrency)

  throws JSQLException
  {
    return (PreparedStatement)createStatementOfType( STATEMENT_KIND_PREPARED, sql, resultSetType, resultSetConcurrency,false);
  }

  public CallableStatement prepareCall (    String sql,    int resultSetType,    int resultSetConcurrency)

  throws JSQLException
  {
    return (CallableStatement)createStatementOfType( STATEMENT_KIND_CALLABLE, sql, resultSetType, resultSetConcurrency,false );
  }

  public void setTypeMap (    java.util.Map map)

  throws JSQLException
  {
    // Custom type maps are not supported, so this always raises.
    throwNotSupported();
  }

  public Map getTypeMap()
  throws JSQLException
  {
    // A new empty map is returned on each call.
    return new HashMap();
  }


  /**
   * Count the server connections whose program name matches this driver and
   * fail when the licensed connection count is exceeded.
   */
  static final synchronized void checkLicenseLimit(JSQLConnection connArg) throws JSQLException {
    Statement st = null;
    // The limit is loaded once and cached, and a limit of 0 skips the server-side count.
    maxLicensedConnections = loadLicenseLimit(connArg);
    if(maxLicensedConnections==0) return;	//no checking for a trial user;

    JSQLResultSet rs;
    int active = 0;
    // This counts every server session whose program name contains the driver's client info, this
    // session included. With a limit of 5 and 6 sessions counted, this connection is closed and
    // the message reports 5 already connected.
    final String selectString =
        "select count(program_name) from master.dbo.sysprocesses " +
        "where program_name like '%" + JSQLUtil.getClientInfo(false) +"%'";

    try {
      st = connArg.createUnpooledStatement();
      rs = (JSQLResultSet) ((JSQLStatement)st).executeQuery(selectString);
      if (rs.next())
        active = rs.getInt(1);

      if (active > maxLicensedConnections) {
        connArg.close();

        JSQLException.raise((JSQLConnection)null, (ConnectionBase)null,
            "This license allows a maximum of " + maxLicensedConnections + " connections and " + (active-1) +
            " are already connected", null,false);
      }
    }
    catch(JSQLException e) {
      // The caught exception is rethrown unchanged.
      throw e;
    }
  }

  /**
   * Decode a string of hex digit pairs whose byte values are xor-masked with a rising offset.
   */
  private static String hexToString(String str) {
    StringBuffer buf = new StringBuffer();
    int offs = 13;
    int shift = 65;

    // Each pair of characters gives one output character, and an odd final character is ignored.
    // The xor value starts at 13 and rises by 3 for each character.
    for (int i =0; i<str.length()/2; i++) {
      int high = str.charAt( i* 2 + 0);
      int low  = str.charAt( i* 2 + 1);

      // Digits at or above 'A' lose 55, so 'A' to 'F' become 10 to 15. Only uppercase hex is
      // expected here.
      if (high > 0x39)
        high-= ( shift - 10);
      else
        high -= 0x30;

      if (low  > 0x39)
        low-= ( shift - 10);
      else
        low -= 0x30;

      int val = ((high*16 + low) ^ offs);
      offs+=3;
      char c = (char) val;
      buf.append(c);
    }
    return new String(buf);
  }

  /**
   * Surround string with brackets, format as [xxx]
   */
  private static String bracketQuote ( String ident ) {
    // The identifier is inserted as is, so "sales" gives "[sales]".
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    buf.append(ident);
    buf.append(']');
    return new String (buf);
  }

  private static String detectDataSourceClass () {
    //check which data source called connection
    Throwable t = new Throwable();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream p = new PrintStream(out);
    byte[] bytes;
    bytes = out.toByteArray();
    String trace = new String(bytes);
    String cls = "com.zallevia.jsql.JSQLConnectionPoolDataSource";

    if (trace.indexOf(cls)>=0)
      return cls;
    cls = "com.zallevia.jsql.JSQLPoolingDataSource";    // backwards compat class name

    if (trace.indexOf(cls)>=0)
      return cls;
    cls = "com.zallevia.jsql.JSQLXADataSource";

    if (trace.indexOf(cls)>=0)
      return cls;
    return null;
  }

  /**
   * access to license attributes
   * @return int maxConnections for this license
   */
  private final static synchronized int loadLicenseLimit(JSQLConnection logicalConn ) throws JSQLException
  {
    // A cached non-negative value returns at once. Every failure path below sets -1 before
    // raising, so a later connect tries the load again.
    if (maxLicensedConnections>=0)
      return maxLicensedConnections;

    String baseKeyString = "";
    String progStr = JSQLUtil.getClientInfo(false).substring(0,4);
    // digit string that stands for an unrestricted machine name
    for (int j = 0; j<2; j++) {
      for (int i = 0; i<10; i++) {
        baseKeyString = baseKeyString + (char) ('0'+i);
      }
    }

    try {

      Class dllClass;
      try {
        // The license object is loaded by reflection, first from the default package and then from
        // the package path, and must be a Properties subclass.
        dllClass = Class.forName("JSQLLicense");
      } catch (ClassNotFoundException e) {
        dllClass = Class.forName("com.zallevia.license.JSQLLicense");
      }

      Properties license = (Properties) dllClass.newInstance();

      license.getProperty("","");
      String lic = license.getProperty("");
      String keyt = license.getProperty("","1");

      String hash = lic.substring(10,lic.length());

      char ch = hash.charAt(1);    // license type
      String keyFound = (String) license.setProperty("license","");
      char dbcVersion = (char) ( keyt.charAt(0) + 65);

      char oldCh = hash.charAt(74);
      keyFound.substring(65).trim();

      String tslic;
      if (ch == 'A') {
        tslic = hash.substring(65,88);
      }
      else
        tslic = hash.substring(65);

      // trial expiry time stamp, empty for a permanent license
      String timestamp = tslic.trim();
      keyt.charAt(0);
      char expiryCheck = (char) ( oldCh + 90);
      hash.charAt(60);
      char licenseVersion = (hash.charAt(61));

      if (ch == 'A') {
        String userMac = hexToString(hash.substring(30,38));
        if (!userMac.equals(progStr)) {
          maxLicensedConnections = -1;
          JSQLException.raise((JSQLConnection)null, (ConnectionBase)null,
            "Invalid license. The license found was id [" + userMac  + "] license. ",
            null,false);
        }
      }

      // An empty timestamp means a permanent license. Otherwise the text is read as epoch
      // milliseconds and compared with the current time.
      if (timestamp.length()==0) {

        int dbVersion = JSQLUtil.getMajorVersion();

        // licenseVersion is a digit character compared with '0' plus the driver's major version.
        // For example, major 4 needs '4' or higher. Majors below 3 are not checked.
        if (dbVersion >= 3 && licenseVersion < dbVersion+0x30) {
          maxLicensedConnections = -1;
          JSQLException.raise((JSQLConnection)null, (ConnectionBase)null,
              "Invalid license. The license found was a version " + licenseVersion  + " license. " +
              "Please contact Examplesoft for a license upgrade.",null,false);

        }
        else
          maxLicensedConnections = Integer.parseInt(hash.substring(91,95).trim());

        if (ch=='A') {
          //machine name the license is bound to
          String macString = hexToString(hash.substring(100,300).trim());
          if (!macString.equals(baseKeyString)) {

            String hostName = InetAddress.getLocalHost().getHostName().toString();

            // The machine name comparison ignores case.
            if (!macString.equalsIgnoreCase(hostName)) {
              String errorMsg = "Licensed machine name mismatch. This software is running on machine name [" +
                  hostName + "] but is licensed to run only on machine name [" + macString + "]";
              maxLicensedConnections = -1;           //suspend operation
              JSQLException.raise((JSQLConnection)null, (ConnectionBase)null, errorMsg,null,false);
            }
          }
          char a = hash.substring(89,90).charAt(0);
          if (a=='c' || a=='C') {

            String u = detectDataSourceClass();
            if (u!=null) {
              String errorMsg="class " + u + " cannot make connections with the installed 'client' license.";
              maxLicensedConnections = -1;
              JSQLException.raise((JSQLConnection)null, (ConnectionBase)null, errorMsg,null,false);
            }
          }

        }
      }
      else {

          //trial license
          Long expiryMillis = new Long(timestamp);
          Date expiryDate = new Date(expiryMillis.longValue());
          Date currDate = new Date(System.currentTimeMillis());
          if (  currDate.before(expiryDate) ){

              // For a trial license, a count field that fails to parse leaves the limit at 0,
              // which skips the session count.
              maxLicensedConnections = 0;
              try {
                  maxLicensedConnections = Integer.parseInt(hash.substring(91,95).trim());
              } catch (Exception e) {}
              String msg=JSQLUtil.getClientInfo(true) + " Trial license - expires on:" + expiryDate.toString() ;

              JSQLUtil.printMessage(msg);
              logicalConn.log(msg);

          }
          else {
            maxLicensedConnections = -1;
            JSQLException.raise((JSQLConnection)null, (ConnectionBase)null, "*** License has expired ***. Expired on:" + expiryDate.toString() ,null,false);
          }
        }
    }
    catch( Exception e )  {
      // Errors raised inside the try, the license errors above included, are caught here and
      // raised again with a "license error:" prefix.
      maxLicensedConnections = -1;
      JSQLException.raise((JSQLConnection)null, (ConnectionBase)null,
        "license error:" + e.getMessage() ,null,false);
    }
    return maxLicensedConnections;
  }

  /**
   * Logs messages to ConnectionID Logger2
   * @param msg
   */
  public final void log(String msg) {

    // Messages are written only when Logger2 was enabled at init, and each carries the prefix from
    // getLogPrefix.
    if (isLogging)
      Logger2.write( getLogPrefix() + " " + msg );
  }


/**
 *  writes tds logon message to packet and processes the server reply
 */
  private final void logon(String serverName, String dbName, String userName, String password, String database, String appName, String domain, String sessionStartSql, int loginTimeout) throws JSQLException {

    // Servers from 7.0 on receive the login record in a type 16 packet. Older servers receive the
    // pre-login layout in a type 2 packet.
    if (serverVersion >= 0x70) {
      writeLoginHeader(serverName, userName, password, database, appName, domain);
      startPacket((byte) 16, loginTimeout, false);
    } else {

      writePreLogin(userName, password);
      startPacket((byte) 2, loginTimeout, false);
    }


    CommandRequest[] cmds = new CommandRequest[1];
    ColumnDescriptor apiResponse;
    // A domain login on 7.0 or later uses command 0xed, and its reply can carry a challenge
    // instead of an acknowledgement.
    if (serverVersion >= 0x70 && domain != null && domain.length() > 0)
      cmds[0] = new CommandRequest((byte) 0xed);
    else
      cmds[0] = new CommandRequest((byte) 0xad);
    apiResponse = sendRequest(this, cmds, cmds.length, "Logon", false);


    // On an acknowledgement, the server's version, decimal precision and version string replace
    // the values guessed before login, and the session SQL is sent.
    if (apiResponse instanceof LoginAck) {
      LoginAck response = (LoginAck) apiResponse;
      serverVersion = response.serverVersion;
      maxDecimalPrecision = response.decimalPrecision;
      sqlServerVersion = response.versionString;

      // sets database, isolation level and implicit transactions mode
      changeSettings(sessionStartSql);
    }
    else if (apiResponse instanceof RedirectResponse) {

      // A redirect reply carries challenge bytes. They are answered by writeAuthLogin in a type 17
      // packet, and the reply is read with command 0xad.
      writeAuthLogin(( (RedirectResponse) apiResponse).bytes, userName, password, domain);

      startPacket((byte) 17, loginTimeout, false);
      CommandRequest[] authCmds = new CommandRequest[1];
      authCmds[0] = new CommandRequest((byte) 0xad);
      apiResponse = sendRequest(this, authCmds, authCmds.length, "Logon", false);
      if (apiResponse instanceof LoginAck) {
        LoginAck response = (LoginAck) apiResponse;
        serverVersion = response.serverVersion;
        maxDecimalPrecision = response.decimalPrecision;
        sqlServerVersion = response.versionString;
        changeSettings(sessionStartSql);
      }
    }
    else {
      // Any other reply is raised as a connect failure with state 08001, using the reply's name as
      // the message.
      JSQLException.raise(this, this, ( (ColumnMetadata) apiResponse).getName(), "08001", false);
    }
  }

    /**
     * Writes the NTLM authenticate message answering the server's challenge.
     */
    private void writeAuthLogin(byte[] authBytes, String username, String password, String domain) throws JSQLException {
      writeBytes(new byte[]{ });
      int opcode = 03;

      // Each field descriptor is a length, the same length again, and a 4-byte offset. For domain
      // "CORP" and user "bob", the domain starts at 64, the user at 72, the first 24-byte response
      // at 78 and the second at 102.
      int ulFlags = 33281;
      int ptrPrologLen = 64;

      // The lengths are byte counts of the UTF-16 text, 2 per character, which matches
      // toUnicodeBytes below.
      int ptrDomainLen = domain.length() * 2;
      int ptrUserLen = username.length() *2;
      int ptrWkstaLen = 0;
      int ptrSessLen = 0;
      int offset = ptrPrologLen + ptrDomainLen + ptrUserLen + ptrWkstaLen + ptrSessLen;

      int ptrAuthenLen = 24;
      int ptrDomlistLen = 24;

      writeInt(opcode);
      writeShort( (short) ptrAuthenLen );
      writeShort( (short) ptrAuthenLen );
      writeInt(offset );
      offset += ptrAuthenLen;

      writeShort( (short) ptrDomlistLen );
      writeShort( (short) ptrDomlistLen );
      writeInt(offset);

      // variable part starts right after the fixed prolog
      int dataOffset = ptrPrologLen;
      writeShort( (short) ptrDomainLen );
      writeShort( (short) ptrDomainLen );
      writeInt(dataOffset);
      dataOffset += ptrDomainLen;

      writeShort( (short) ptrUserLen );
      writeShort( (short) ptrUserLen);
      writeInt(dataOffset);
      dataOffset += ptrUserLen;

      writeShort( (short) ptrWkstaLen);
      writeShort( (short) ptrWkstaLen);
      writeInt(dataOffset);
      dataOffset += ptrWkstaLen;

      writeShort( (short) ptrSessLen);
      writeShort( (short) ptrSessLen);
      writeInt(dataOffset);

      writeInt(ulFlags);

      // The data is written in the same order as the offsets above: domain, user, then the two
      // responses.
      writeBytes(toUnicodeBytes(domain));
      writeBytes(toUnicodeBytes(username));
      try {
        // Both responses are computed by TdsCrypto from the password and the server's challenge.
        // Any failure becomes a JSQLException with state "0".
        byte [] encryptedPw = TdsCrypto.encryptPassword(password, authBytes);
        byte [] sessionDigest = TdsCrypto.hashPassword(password, authBytes);

        writeBytes(encryptedPw);
        writeBytes(sessionDigest);
      }
      catch (Exception x) {
        throw new JSQLException( null, x.getMessage(),"0",0,false);

      }

  }

  /**
   * JTA current Install
   */
  public final void JTAInstallx() throws SQLException {

    // The installation runs on a second connection opened from activeConnectionProperties, so this
    // connection's session is not used.
    JSQLConnection conn = new JSQLConnection();
    SQLException excep = null;
    String trc = "JTA_Install:";
    Vector fn = new Vector();

    fn.add(""); // prepare
    fn.add(""); // commit
    fn.add(""); // rollback
    fn.add("master..xp_jsql_xa_prepare");
    fn.add("master..xp_jsql_xa_commit");
    fn.add("master..xp_jsql_xa_rollback");
    fn.add("master..xp_jsql_xa_recover");
    fn.add("master..xp_jsql_xa_forget");


    try {
      conn.connect(activeConnectionProperties, null);

      String sdrop = "{call sp_dropextendedproc(?)}";
      CallableStatement csd = conn.prepareCall(sdrop);

      String sadd  = "{call sp_addextendedproc(?, ?)}";
      CallableStatement csa = conn.prepareCall(sadd);

      String dlltype = "";

      Statement gr = conn.createUnpooledStatement();

      String sgrant;

      int len =fn.size();
      for (int i = 0; i < len; i++) {

        String elem = (String)fn.elementAt(i);

        csd.setString(1,elem);

        // A drop error containing "Cannot drop the procedure" is ignored so that the add can still
        // run. Any other drop error stops the loop and is thrown after the second connection
        // closes.
        try {
          csd.execute();
        }
        catch (SQLException e) {
          String s = e.getMessage();
          int j = s.indexOf("Cannot drop the procedure");
          if (j < 0) {
            excep = new SQLException(e.getMessage());
            break;
          }
        }
        csa.setString(1,elem);
        csa.setString(2,dlltype);
        // Errors from the add or the grant go to the outer catch, which also ends the loop.
        csa.execute();

        sgrant = "GRANT EXECUTE ON " + elem + " TO PUBLIC";
        gr.executeUpdate(sgrant);
      }

      csd.close();
      csa.close();
    }
    catch (SQLException e) {
      excep = new SQLException(e.getMessage());
    }
    finally {
      // The second connection is closed whether or not the installation succeeded.
      if (conn.bIsOpen) {
        conn.close();
      }
    }

    if (excep != null) {
      throw excep;
    }
  }

  /**
    * @exclude
    */
   public final void JTAUnenlistConnection() throws JSQLException {
      // Unenlisting sends a type 14 packet with a zero-length id. Enlisting sends the id's length
      // followed by its bytes.
      writeShort((short) 1);
      writeShort((short) 0);
      startPacket((byte) 14, 0, false);

      CommandRequest[] cmds = new CommandRequest[1];
      cmds[0] = new CommandRequest((byte) 0xfd);
      sendRequest(this, cmds, cmds.length, "", false);
   }

   /**
    * @exclude
    */
   public final void JTAEnlistConnection(byte[] connectionID) throws JSQLException {
      writeShort((short) 1);
      writeShort((short) connectionID.length);
      writeBytes(connectionID);
      startPacket((byte) 14, 0, false);

      CommandRequest[] cmds = new CommandRequest[1];
      cmds[0] = new CommandRequest((byte) 0xfd);
      sendRequest(this, cmds, cmds.length, "", false);
   }

/**
 * change settings after connect
 * @exclude
 */
public void changeSettings (String changeSql) throws JSQLException {
    // logon uses this to send the session SQL from buildSessionSql right after the login is
    // acknowledged.
    sendQuery( changeSql );
    startPacket((byte) 1, 0, false);

    CommandRequest[] changeCmds = new CommandRequest[1];
    changeCmds[0] = new CommandRequest((byte) 0xfd);
    sendRequest(this, changeCmds, changeCmds.length, "Change Settings", false);
}



/**
 * Convert string to little endian unicode bytes
 * @exclude
 */
private byte[] toUnicodeBytes (String value) throws JSQLException {
    // Each char becomes two bytes, low byte first, so 'A' gives 0x41 then 0x00. Null gives an
    // empty array, and a surrogate pair is written as two units.
    if (value == null) return new byte[0];
    byte[] data = new byte[value.length() * 2];
    for (int i = 0, j = 0, len = value.length(); i < len; ++i) {
      char c = value.charAt(i);
      data[j++] = (byte) (c & 0xFF);
      data[j++] = (byte) ((c >> 8) & 0xFF);
    }
    return data;
  }

  /**
   * Encodes the given password string using a reversible encoding.
   *
   * @param  s  String to encode.
   *
   * @return  Encoded string.
   * @exclude
   */
  private byte[] encodePassword(String s)
  {
    // A null password is treated as "". Each char is xored with a fixed mask, the two 4-bit halves
    // of each byte are swapped, and the result is stored low byte first.
    if (s == null)
    {
      s = "";
    }
    int len = s.length();
    byte[] data = new byte[len * 2];
    int ch, xch;
    for (int i = 0; i < len; ++i)
    {
      ch = s.charAt(i);
      xch = 0x5A5A ^ ch;
      xch = ((xch & 0x000F) << 4) | ((xch & 0x00F0) >> 4) |
        ((xch & 0x0F00) << 4) | ((xch & 0xF000) >> 4);
      data[i * 2 + 1] = (byte) ((xch & 0xFF00) >> 8);
      data[i * 2 + 0] = (byte) (xch & 0x00FF);
    }
    return data;
  }

 /**
   * Write the login record.
   */
  private void writeLoginHeader( String serverName, String userName, String password, String database, String appName, String domain)
            throws JSQLException
  {
    // The client host name falls back to the host address and then to "localhost". A lookup
    // failure raises with state 08001.
    String hostname1 = "localhost";
    try {
      InetAddress localAddr = InetAddress.getLocalHost();
      if (localAddr != null) {
        String str = localAddr.getHostName();
        if (str != null && str.length() > 0)
          hostname1 = str;
        else {
          str = localAddr.getHostAddress();
          if (str != null && str.length() > 0)
            hostname1 = str;
        }
      }
    }
    catch (UnknownHostException ex) {
      JSQLException.raise(this, this, ex.getMessage(), "08001", false);
    }

    String libraryName = this.hostInfo;
    String language = "";
    // A null database is sent as an empty string.
    if (database == null)
      database = "";   // no database given: the login names none, as in writeLoginRecord
    // The record length is the 86-byte fixed part plus 2 bytes per character of each string. With
    // server 2, database 5, app 4, library 4 and host 3 characters this gives 122, and a user of 2
    // and a password of 3 characters bring it to 132.
    short fixedLength = (short) (86 + 2 * (serverName.length() + database.length() + appName.length()
                                           + libraryName.length() + hostname1.length() + language.length()));
    boolean useDomain = domain != null && domain.length() > 0;
    short authLength;
    short totalLength;
    if (useDomain) {
      authLength = (short) (32 + domain.length());
      totalLength = (short) (fixedLength + authLength);
    }
    else {
      authLength = 0;
      totalLength = (short) (fixedLength + 2 * (userName.length() + password.length()));
    }

    writeInt( totalLength );
    writeInt( 1895825409 );
    writeInt( 0 );
    writeInt( 0 );
    writeInt( 0 );
    writeInt( 0 );

    writeByte( (byte) (0x20 | 0x40 | 0x80));

    byte optionFlags = 3;
    // Bit 0x80 of the option byte is set only for a domain login.
    if (useDomain)
      optionFlags |= 0x80;
    writeByte( optionFlags );

    writeByte( (byte) 0);
    writeByte( (byte) 0);
    writeInt( 0);
    writeInt( 0);

    // offsets and lengths of the variable part
    int ptrOffset = 86;
    writeShort( (short) ptrOffset);
    writeShort( (short) hostname1.length());
    short position = (short) (ptrOffset + hostname1.length() * 2);

    // A domain login writes zero-length user and password descriptors at the same position, and
    // neither value is placed in the record.
    if (useDomain) {
      writeShort( position);
      writeShort( (short) 0);
      writeShort( position);
      writeShort( (short) 0);
    }
    else {
      writeShort( position);
      writeShort( (short) userName.length());
      short passwordPosition = (short) (position + userName.length() * 2);
      writeShort( passwordPosition);
      writeShort( (short) password.length());
      position = (short) (passwordPosition + password.length() * 2);
    }

    writeShort( position);
    writeShort( (short) appName.length());
    short serverPosition = (short) (position + appName.length() * 2);

    writeShort( serverPosition);
    writeShort( (short) serverName.length());
    short libraryPosition = (short) (serverPosition + serverName.length() * 2);

    // An empty descriptor sits between the server name and the library name.
    writeShort( (short) 0);
    writeShort( (short) 0);

    writeShort( libraryPosition);
    writeShort( (short) libraryName.length());
    short languagePosition = (short) (libraryPosition + libraryName.length() * 2);

    writeShort( languagePosition);
    writeShort( (short) language.length());
    short databasePosition = (short) (languagePosition + language.length() * 2);

    writeShort( databasePosition);
    writeShort( (short) database.length());
    short authPosition = (short) (databasePosition + database.length() * 2);

    // Six reserved bytes precede the auth block descriptor, and the total length is written again
    // after it.
    writeBytes( new byte[6]);
    writeShort( authPosition);
    writeShort( authLength);
    writeInt( totalLength);

    // The strings are written in the same order as the offsets computed above, so a change to one
    // sequence needs the same change to the other.
    writeBytes( toUnicodeBytes(hostname1));
    if (!useDomain) {
      writeBytes( toUnicodeBytes(userName));
      writeBytes( encodePassword(password));
    }
    writeBytes( toUnicodeBytes(appName));
    writeBytes( toUnicodeBytes(serverName));
    writeBytes( toUnicodeBytes(libraryName));
    writeBytes( toUnicodeBytes(language));
    writeBytes( toUnicodeBytes(database));

    if (useDomain) {
      byte[] domainBytes = null;
      try {
        // The domain is sent as UTF-8 bytes, not as UTF-16 like the other strings.
        domainBytes = domain.getBytes("UTF8");
      }
      catch (UnsupportedEncodingException e) {
        JSQLException.raise(this, this, "UnsupportedEncodingException" + e.getMessage(), "08001", false);
      }
      writeBytes( new byte[]{ });
      writeInt( 1);
      writeInt( 45569);
      writeShort( (short) domainBytes.length);
      writeShort( (short) domainBytes.length);
      writeInt( 32);
      writeShort( (short) 0);
      writeShort( (short) 0);
      writeInt( 32);
      writeBytes( domainBytes);
    }
  }

 /**
   * Write a login record without library and language entries.
   */
  private void writeLoginRecord( String serverName, String userName, String password, String database, String appName, String domain)
            throws JSQLException
  {
    // Differs from writeLoginHeader: the host name fills both the host and server slots, there are
    // no library or language strings, and null strings count as zero length.
    String hostname1 = "localhost";
    try {
      InetAddress localAddr = InetAddress.getLocalHost();
      if (localAddr != null) {
        String str = localAddr.getHostName();
        if (str != null && str.length() > 0)
          hostname1 = str;
        else {
          str = localAddr.getHostAddress();
          if (str != null && str.length() > 0)
            hostname1 = str;
        }
      }
    }
    catch (UnknownHostException ex) {
      JSQLException.raise(this, this, ex.getMessage(), "08001", false);
    }

    byte[] logHostname = toUnicodeBytes(hostname1);
    byte[] logUsername = toUnicodeBytes(userName);
    byte[] logPassword = encodePassword(password);
    int passwordLength = (logPassword != null) ? logPassword.length : 0;
    byte[] logApp = toUnicodeBytes(appName);
    byte[] logDbName = toUnicodeBytes(database);
    byte[] reserved = new byte[6];

    // The total counts logHostname twice, because it is written twice, and adds the 86-byte fixed
    // part.
    writeInt( passwordLength + logHostname.length + logUsername.length + logApp.length + logHostname.length
              + logDbName.length + 86);
    writeInt( 1895825408);
    writeInt( 0);
    writeInt( 0);
    writeInt( 0);
    writeInt( 0);
    writeByte( (byte) 0xe0);
    writeByte( (byte) 3);
    writeByte( (byte) 0);
    writeByte( (byte) 0);
    writeInt( 0);
    writeInt( 0);

    int ptrOffset = 86;
    writeShort( (short) ptrOffset);
    writeShort( (short) (hostname1 == null ? 0 : hostname1.length()));
    // Offsets here advance by byte array length, while the counts written beside them are
    // character counts.
    short userPosition = (short) (ptrOffset + logHostname.length);
    writeShort( userPosition);
    writeShort( (short) (userName == null ? 0 : userName.length()));
    short passwordPosition = (short) (userPosition + logUsername.length);
    writeShort( passwordPosition);
    writeShort( (short) (password == null ? 0 : password.length()));
    short appPosition = (short) (passwordPosition + passwordLength);
    writeShort( appPosition);
    writeShort( (short) (appName == null ? 0 : appName.length()));
    short serverPosition = (short) (appPosition + logApp.length);
    writeShort( serverPosition);
    writeShort( (short) (hostname1 == null ? 0 : hostname1.length()));
    short databasePosition = (short) (serverPosition + logHostname.length);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( databasePosition);
    writeShort( (short) (database == null ? 0 : database.length()));
    writeBytes( reserved);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);
    writeShort( (short) 0);

    writeBytes( logHostname);
    writeBytes( logUsername);
    writeBytes( logPassword);
    writeBytes( logApp);
    writeBytes( logHostname);
    writeBytes( logDbName);
  }

  /**
   * Write the login record used for servers before version 7.
   */
  private void writePreLogin(String userName, String password) throws JSQLException {
    // Each string is written with a field width followed by a byte holding its length.
    String hostname = JSQLUtil.getLocalName();

    // if it's too long then truncate it.
    if (hostname.length() >= 30)
      hostname = hostname.substring(0,29);

    writeFixedString(hostname, 30);
    writeByte((byte) hostname.length());

    writeFixedString(userName,30);
    writeByte((byte) userName.length());

    writeFixedString(password,30);
    writeByte((byte) password.length());

    writeString("");

    writeFixedString("",16);
    writeByte((byte)0);

    writeByte((byte)0xa0);
    writeByte((byte)0x24);
    writeByte((byte)0xcc);
    writeByte((byte)0x50);

    writeByte((byte)0x12);
    writeByte((byte)0x08);

    writeByte((byte)0x03);
    writeByte((byte)0x01);
    writeByte((byte)0x06);
    writeByte((byte)0x0a);

    writeByte((byte)9);

    writeByte((byte)0x01);
    writeByte((byte)0x01);
    writeByte((byte)0x00);
    writeByte((byte)0x00);

    writeFixedString("",7);

    writeFixedString(JSQLUtil.getLocalName(),   30);

    writeByte((byte)0x12);
    String newPassword = "";
    writeFixedString(newPassword,  30);
    writeByte((byte)newPassword.length());

    writeFixedString("",2);

    // The password is written a second time, in a 253 field, with a length byte of its length plus
    // 2.
    writeFixedString(password,253);
    writeByte((byte)(password.length()+2));

    writeByte((byte)0x04);
    writeByte((byte)0x02);
    writeByte((byte)0);
    writeByte((byte)0);

    String clientName = JSQLUtil.getLocalName();
    writeFixedString(clientName,  10);
    writeByte((byte)clientName.length());

    writeByte((byte)0x06);
    writeByte((byte)0x00);
    writeByte((byte)0x00);
    writeByte((byte)0x00);
    writeByte((byte)0x00);

    writeByte((byte)0x0D);
    writeByte((byte)0x11);

    writeFixedString("us_english",  30);
    writeByte((byte)0x0a);
    writeByte((byte)0x01);
    writeByte((byte)0);
    writeByte((byte)0);

    writeFixedString("",  8);
    writeByte((byte)0);
    writeByte((byte)0);
    writeByte((byte)0);

    writeFixedString("iso_1",  30);
    writeByte((byte)0x05);
    writeByte((byte)0);

    // The channel's session id is sent as decimal text.
    writeFixedString(new Integer(channel.getSessionId()).toString(),  6);
    writeByte((byte)0x03);

    writeFixedString("",  8);

  }

  private void checkHoldability(int h) throws JSQLException
  {
    // Only HOLD_CURSORS_OVER_COMMIT is accepted per statement. Other holdability values must be
    // set on the connection with setHoldability.
    if (h != ResultSet.HOLD_CURSORS_OVER_COMMIT)
    {
      JSQLException.raise(this, this, "SQL Server only supports holdability at the connection level. Please use connection.setHoldability()", (String)null, false);
    }
  }

  public Statement createStatement(int resultSetType
                  ,    int resultSetConcurrency
                  ,    int resultSetHoldability)
  throws JSQLException
  {
    // After the holdability check, the call goes to the two-argument form, so the cursor select
    // method does not apply.
    checkHoldability(resultSetHoldability);
    return createStatement(resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql
                  ,    int resultSetType
                  ,    int resultSetConcurrency
                  ,    int resultSetHoldability)
  throws JSQLException
  {
    checkHoldability(resultSetHoldability);
    return prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public CallableStatement prepareCall(  String sql
                    ,  int resultSetType
                    ,    int resultSetConcurrency
                    ,    int resultSetHoldability)
  throws JSQLException
  {
    checkHoldability(resultSetHoldability);
    return prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(  String sql
                    ,   int autoGeneratedKeys)
  throws JSQLException
  {
    JdbcPreparedStatement stmt =
        (JdbcPreparedStatement) prepareStatement(sql);
    // Only RETURN_GENERATED_KEYS turns generated keys on. Any other value leaves them off.
    stmt.returnGeneratedKeys = (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS);
    return stmt;
  }

  public PreparedStatement prepareStatement(  String sql
                    ,   int[] columnIndexes   )
  throws JSQLException
  {
    // Only a null array or an array of one element is accepted. {1} gives generated keys, {1, 2}
    // raises, and null gives none. The index value itself is not used.
    final boolean nov = ((columnIndexes != null) && (columnIndexes.length != 1));

    if (nov)
    {
      JSQLException.raise( this, this, "Invalid column index array, its length must be 1", (String)null, false );
    }
    JdbcPreparedStatement stmt =
        (JdbcPreparedStatement) prepareStatement(sql);
    stmt.returnGeneratedKeys =
      columnIndexes != null;
    return stmt;
  }

  public PreparedStatement prepareStatement(  String sql
                    ,    String[] columnNames)
  throws JSQLException
  {
    // This uses the same rule for names: a one-name array turns generated keys on, and null turns
    // them off.
    final boolean nov =
      ((columnNames != null) && (columnNames.length != 1));

    if (nov)
    {
      JSQLException.raise(this, this, "Invalid column name array, its length must be 1", (String)null, false );
    }
    JdbcPreparedStatement stmt =
        (JdbcPreparedStatement) prepareStatement(sql);
    stmt.returnGeneratedKeys =
      columnNames != null;
    return stmt;
  }

  public void releaseSavepoint(Savepoint savepoint) throws JSQLException {
    // Releasing a savepoint is not supported and always raises.
    throw JSQLUtil.notSupported("releaseSavepoint");
  }

  public Savepoint setSavepoint(String name) throws JSQLException {
    // The SAVE TRAN name is whatever JSQLSavepoint.getName returns, and rollback(Savepoint) uses
    // the same name.
    JSQLSavepoint sp = new JSQLSavepoint(this, name);
    String str = sp.getName();

    String sql = "SAVE TRAN " + str;
    executeControlSql(sql, "setSavepoint",false);
    return sp;
  }

  public Savepoint setSavepoint() throws JSQLException {
    JSQLSavepoint sp = new JSQLSavepoint(this, null);
    String str = sp.getName();
    String sql = "SAVE TRAN " + str;
    executeControlSql(sql, "setSavepoint",false);
    return sp;
  }

  public void rollback(Savepoint savepoint) throws JSQLException {
    // The cast requires a JSQLSavepoint, so a savepoint from another implementation fails with
    // ClassCastException before any SQL is sent.
    String sql = "ROLLBACK TRAN " + ((JSQLSavepoint)savepoint).getName();
    executeControlSql(sql,"rollbackSavepoint", false);
  }

  public int getHoldability() throws JSQLException
  {
    return holdability;
  }

  public void setHoldability(int holdability) throws JSQLException
  {
    // An unchanged value sends nothing. The field is updated only after the SET statement
    // succeeds, so a failed call keeps the old holdability.
    if (holdability == this.holdability) return;
    String sql = "SET CURSOR_CLOSE_ON_COMMIT ";

    if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT)
    {
      sql += "OFF";
    }
    else
    {
      sql += "ON";
    }

    executeControlSql(sql, "setHoldability", false);
    this.holdability = holdability;
  }

/**
 * @param sql statement to issue
 * @return A handle generated by sql server for the supplied sql string
 * @exclude
 */
public PreparedHandle getPreparedStatementHandle(String sql, ParamDescriptor[] param) throws JSQLException {
    // Returns a pooled or newly prepared handle, or null when the statement should run unprepared:
    // pooling disabled, a server below 7.0, a full pool on a pool miss, no parameters, or more
    // than one parameter with sqlType -1.
    PreparedHandle handle;

    // check for statement feature disabled by attribute
    if (bDisableStatementPooling)
      return null;

    // Check to see if we're on a server capable of holding prepared statements
    if (serverVersion < 0x70 )
      return null;

    //check prepared statement pool for this stmt
    handle = prepStmtPool.find(sql, param);

    //reused existing handle
    if (handle != null)
      return handle;

    //check if prepared statement pool is already exceeded
    if (prepStmtPool.isFull())
      return null;  // cannot add more statements..

    int nCount = param.length;

    if (nCount==0)
      return null;

    //check for 0 or 1 unset params in statement
    int nSetCount=0;
    // Parameters with sqlType -1 are counted, and more than one such parameter skips preparing.
    for (int i =0; i<nCount; i++)
      if (param[i].sqlType ==-1)
        nSetCount++;

    if (nSetCount > 1)
      return null;

    int handleInt = prePrepare(sql,param );
    // A handle of 0 is treated as a failure and raised after the pool check.
    if (handleInt!=0)
      return prepStmtPool.add(sql, handleInt, param);
    JSQLException.raise(this, this, "No prepared handle for statement:" + sql, (String) null,true);
    return null;
  }

  /**
   * Prepare the statement on server-side with sp_prepare
   *
   * @return the handle as an integer
   * @exclude
   */
  public int prePrepare(String sql, ParamDescriptor[] param) throws JSQLException {
    // The request holds the procedure id, the name and two flag bytes, then four parameters: an
    // output int for the handle, the parameter definitions, the SQL with @P names, and the int 1.
    // Strings over 4000 characters go as long string parameters.
    final String sp_prepare = "sp_prepare";
    int hdl = 0;

    StringBuffer pdef = buildParamTypeDefinitions( param );
    char [] sqlChars = replaceParameterMarkers(sql);

    writeShort( (short) PREPARE_PROC_ID );

    writeString( sp_prepare );
    writeByte( (byte) 0);        // option flags
    writeByte( (byte) 0);

    writeRpcIntParam( null, 0, false, true); //output param to store generated handle
    String sparams = new String( pdef );
    if( sparams.length() > 4000 )
      writeRpcLongStringParam( null, sparams, false);
    else
      writeRpcStringParam( null, sparams, false);

    if( sqlChars.length > 4000 ) {
      writeRpcLongStringParam( null, new String( sqlChars ), false);
    }
    else
      writeRpcStringParam( null, new String( sqlChars ), false);

    writeRpcIntParam( null, 1, false, false);

    startPacket((byte) 3, 0,false);

    CommandRequest cmd = commands[0];
    CommandChannel channel = this.channel;

    cmd.setCommand( (byte) 0xac );
    ColumnDescriptor apiResponse =
        sendRequest( this, commands, 1, "retrieve prepared statement handle",false);

    // A reply that is not a PrepareHandleResponse raises.
    if (apiResponse instanceof PrepareHandleResponse == false ) {
      JSQLException.raise(this, this, "Cannot retrieve handle for prepared statement", null,true);
    }

    PrepareHandleResponse r = (PrepareHandleResponse) apiResponse;

    int nData = 0;
    // The handle is four bytes, least significant first, so bytes 0x01 0x02 0x00 0x00 give 513.
    hdl = ( (r.handleBytes[0]&0xff) + ((r.handleBytes[1]&0xff)<<8) + ((r.handleBytes[2]&0xff)<<16) + ((r.handleBytes[3]&0xff)<<24) );
    return hdl;

  }

  /**
   * @exclude
   */
  public StringBuffer buildParamTypeDefinitions(ParamDescriptor[] param) throws JSQLException {
    // Produces text such as "@P0 int,@P1 nvarchar(4000)". Names come from writeParamName in the
    // same numbering that replaceParameterMarkers uses, so the definitions line up with the
    // markers.
    StringBuffer buf = new StringBuffer();

    int paramCount = param.length;
    char [] name = new char[10];
    int nam0;

    for (int i = 0; i<paramCount; i++) {
        if (i>0)
            buf.append(',');
        int sqlType = param[i].sqlType;

        nam0 =  writeParamName(i, name);
        for (int j =0; j<nam0; j++) {
            buf.append(name[j]);
        }

        buf.append(' ');
        switch( sqlType ) {
            case Types.BIT        :
            case Types.BOOLEAN :
                {
                    buf.append("bit");
                    break;
                }
            case Types.TINYINT    :
                {
                    buf.append("tinyint");
                    break;
                }
            case Types.BIGINT     :
                {
                    // BIGINT is declared as a decimal with scale 0, for example decimal(38,0) when
                    // the server reports precision 38.
                    buf.append(  "decimal("+maxDecimalPrecision+",0)");
                    break;
                }
            case Types.LONGVARBINARY:
                {
                    buf.append("image");
                    // forceLob is set to true for each parameter declared as text, ntext or image.
                    param[i].forceLob = true;
                    break;
                }
            case Types.BINARY  :
                {
                    // Binary values over 8000 bytes are declared as image instead of varbinary.
                    if( (param[i].bytes != null) && (param[i].bytes.length > 8000) ) {
                        buf.append("image");
                        param[i].forceLob = true;
                    }
                    else
                        buf.append("varbinary(8000)");
                    break;
                }
            case Types.LONGVARCHAR:
                {
                    // LONGVARCHAR is declared text for a streamed reader or in ascii mode, and
                    // ntext otherwise.
                    if (param[i].reader!=null && param[i].streamed)
                        buf.append("text");
                    else if (asciiStringParameters)
                        buf.append("text");
                    else
                        buf.append("ntext");
                    param[i].forceLob = true;
                    break;
                }
            case Types.CHAR       :
            case Types.VARCHAR    :
                {
                    // The limit is 4000 characters, or 8000 in ascii mode. A 5000-character string
                    // becomes ntext in Unicode mode but varchar(8000) in ascii mode.
                    int       maxLen = 4000;
                    if (asciiStringParameters)
                        maxLen = maxLen * 2;
                    if( (param[i].stringValue != null) && (param[i].stringValue.length() > maxLen) )
                    {
                        if (asciiStringParameters)
                            buf.append("text");
                        else
                            buf.append("ntext");

                        param[i].forceLob = true;
                    }
                    else if (asciiStringParameters )
                        buf.append("varchar(8000)");
                    else
                        buf.append("nvarchar(4000)");
                    break;
                }
            case Types.DECIMAL    :
                {
                    int scale;
                    // The scale comes from the value, 4 when there is none, and is capped at the
                    // precision. For 12.345 with precision 28, the type is decimal(28,3).
                    if (param[i].decimalValue == null)
                        scale = 4;
                    else
                        scale = param[i].decimalValue.scale();
                    if (scale > maxDecimalPrecision)
                        scale = maxDecimalPrecision;
                    buf.append(  "decimal("+maxDecimalPrecision+","+scale+")");
                    break;
                }
            case Types.INTEGER      :
                {
                    buf.append("int");
                    break;
                }
            case Types.FLOAT      :
            case Types.DOUBLE     :
                {
                    buf.append("float");
                    break;
                }
            case Types.DATE       :
            case Types.TIME       :
            case Types.TIMESTAMP  :
                {
                    buf.append("datetime");
                    break;
                }
            default :
                {
                    // 999 marks a parameter whose value was never set
                    if( sqlType == 999 )
                        JSQLException.raise(this, this, "Value not set for parameter number " + (i + 1), (String)null, false );
                    else
                        buf.append("nvarchar(4000)");
                }
                break;
        }
    }
    return buf;
}

/** @exclude
 * @param sql string with parameter markers.
 * @return a character array where each parameter marker is replaced with an "@Pnnnn" String.
 */
public char[] replaceParameterMarkers(String sql) throws JSQLException {
    // Each marker may grow by up to 5 characters. The first pass counts the markers outside
    // quotes, and the second allocates the array and writes the text. For "a=? and b=?" (11
    // chars), the array holds 21 chars: "a=@P0 and b=@P1" followed by 6 trailing blanks.
    final int substLength = 5;

    char[] paramMark = sql.toCharArray();
    char[] ret = null;
    int count = 0;
    int len = paramMark.length;
    char[] digits = new char[10];
    // Each quote flips the state, so a doubled quote inside a literal flips it twice and leaves it
    // unchanged.
    boolean insideQuotes = false;
    int totalParams = 0;

    // first pass counts the markers, second pass writes the substituted text
    for (int pass = 0; pass < 2; pass++) {
        int num = 0;
        if (pass > 0)
            ret = new char[paramMark.length + totalParams * substLength];

        for(int i = 0; i < len; i++)
        {
            char ch =  paramMark[i];
            if (ch=='\'') {
                if (pass > 0)
                    ret[count++] = ch;
                insideQuotes = !insideQuotes;
            }
            else if (ch == '?' && !insideQuotes)
            {
                if (pass == 0)
                    totalParams++;
                else {
                    int nChars = writeParamName(num, digits);

                    for (int j = 0; j<nChars; j++) {
                        ret[count++] = digits[j];
                    }
                    num++;
                }
            }
            else if (pass > 0)
                ret[count++] = ch;
        }
    }

    // replace null with blanks
    len = ret.length;
    // Slots not filled in the second pass are still '\0' and are turned into spaces.
    for (int i =0; i<len; i++) {
        char ch = ret[i];
        if (ch==0)
            ret[i] = ' ';
    }
    return ret;
}

/**
 * Unprepare a prepared statement handle server-side
 */
private void unprepareHandle(int nHandle) throws JSQLException {
    // The request carries the name's length, the name, two flag bytes and one int parameter
    // holding the handle, and is sent with command 0xfe.
    final String sp_unprepare = "sp_unprepare";

    writeShort( (short) sp_unprepare.length() );     // proc len
    writeString( sp_unprepare );        // proc name
    writeByte( (byte) 0);        // option flags
    writeByte( (byte) 0);

    writeRpcIntParam( null, nHandle,false,false);

    startPacket((byte) 3, 0, false);

    commands[0].setCommand( (byte) 0xfe );
    sendRequest( this, commands, 1, "closePreparedHandle" ,false);

}

/**
 *  Writes "@P" + index in decimal to the char array. Returns the number of characters written
 */
private int writeParamName( int index, char[] buf ) {
    // For example, 7 gives "@P7", 42 gives "@P42", and 123 gives "@P123". In the two-digit case
    // the loop stops at the first multiple of ten above the index, so 42 stops at 50 and writes
    // '4' then '2'. Callers pass a 10-char buffer.
    int num = 0;

    buf[num++] = '@';
    buf[num++] = 'P';

    if (index < 10){
        buf[num++] = (char)('0'+ index);
    }
    else if (index < 100)
    {
        for(int i = 2; i < 11; i++) {
            if(index < i * 10) {
                buf[num++] = (char)('0' + (i - 1));
                buf[num++] = (char)('0' + (index - ((i-1) * 10)));
                break;
            }
        }

    }
    else {
        String num_s = (new Integer(index)).toString();
        num_s.getChars(0, num_s.length(), buf, num);
        num += num_s.length();
    }
    return num;
}


/**
*  Notify a pooled connection that a fatal error has occured so the connection is
*  not reused from connection pool
*/
public void notifyPooledConnection(Exception exception) {
    // A null exception passes a null argument, which is how close reports a normal return to the
    // pool. Otherwise the message is wrapped in a new SQLException, and reflection errors are
    // ignored.
    if (notifyMethod!=null) {
        try {
            Object [] arg = new Object[1];

            if (exception!=null)
                arg[0] = new SQLException( exception.getMessage());
            notifyMethod.invoke(pooledConnection, arg);
        }
        catch (InvocationTargetException e) {
            //ignore
        } catch (IllegalAccessException e) {
            //ignore
        }
    }
}

/**
 * Ask the SQL Server browser service for the tcp port of a named instance.
 */
private String lookupNamedInstancePort(String server, String instanceName) throws JSQLException {
  // The request is sent over UDP to port 1434, with the first byte set to 4 and followed by the
  // instance name. The reply is awaited for up to 5 seconds.
  byte[] buffer=new byte[4096];
  int sqlBrowserPort = 1434;
  DatagramSocket client = null;
  try {
    client = new DatagramSocket();
    String msg = (char) 4 + instanceName;
    byte[] message = msg.getBytes();
    message[0] = 0x04;
    DatagramPacket send = new DatagramPacket(message, message.length, InetAddress.getByName(server), sqlBrowserPort);
    client.send(send);
    client.setSoTimeout(5000);
    DatagramPacket receive = new DatagramPacket(buffer, buffer.length);
    client.receive(receive);
    buffer = receive.getData();
  }
  catch (Exception ex) {
    // A send, receive or timeout failure raises with state 08001. The socket is closed in the
    // finally block either way.
    JSQLException.raise(this, this, "Failed connection to named instance ["+instanceName + "] [" + ex.toString() + "]", "08001", false);
  }
  finally {
    if (client != null)
      client.close();
  }
  // The reply text after its first 3 bytes is searched for "tcp;", and the port is the text up to
  // the next ';'. For "...;tcp;1435;..." the result is "1435".
  String srvData = new String(buffer, 3, buffer.length - 3);
  String tcpDsn = "tcp;";
  int idx = srvData.indexOf(tcpDsn);
  if (idx == -1) {
    JSQLException.raise(this, this, "Instance ["+instanceName + "] is not configured to listen with TCP/IP", "08001", false);
    return null;
  }
  idx += tcpDsn.length();
  int idx2 = srvData.indexOf(';', idx);
  String tcpPort = srvData.substring(idx, idx2);
  return tcpPort;
}

private SocketConnection trustedConnect (String serverName, int portNumber, String databaseName,
  String appNameStr, int loginTimeout) throws JSQLException {
  // Trusted authentication needs the native library to be loaded, otherwise the connect fails with
  // state 08001.
  if (!AuthenticationJNI.dllLoaded){
     JSQLException.raise(this, this, "TrustedAuthentication mode is not enabled.", "08001", false);
  }

  // With no port configured, the JVM's proxy port is obtained once and released by a shutdown
  // hook. If the native method is missing, a fixed port number is used instead.
  if (trustedAuthenticationPort == 0) {
    // use the proxy port assigned to this JVM
    if (JSQLConnection.proxyPort==0) {
      try{
        JSQLConnection.proxyPort  = AuthenticationJNI.getProxyPortForThisJVM();

        Runtime.getRuntime().addShutdownHook(new Thread() {
          public void run() {AuthenticationJNI.releaseProxyPortForThisJVM( JSQLConnection.proxyPort);}
        });

      }
      catch (java.lang.UnsatisfiedLinkError e) {
        JSQLConnection.proxyPort =1534;
      }
    }
    trustedAuthenticationPort =JSQLConnection.proxyPort;
  }

  SocketConnection sc = new SocketConnection();
  AuthenticationListener al = new AuthenticationListener (trustedAuthenticationPort, serverName,portNumber, sc);

   Thread t = new Thread (al);
   AuthenticationListener.logMessage("Starting listener on new thread:" + t.toString());
   t.setDaemon(true);
  String logMsg = "Application thread: start calling database connect.."  +serverName + " " + portNumber + "" + databaseName + "]";
  log(logMsg);
  String diagMsg;
  // The listener thread is started inside sc's monitor before nativeConnect runs. The wait then
  // releases the monitor for at most 5000 ms.
  synchronized (sc) {
    t.start();
    diagMsg =  AuthenticationJNI.nativeConnect (serverName, portNumber, (databaseName==null ? "" : databaseName),
                                                appNameStr, loginTimeout, trustedAuthenticationPort,
                                                "",0);
    try {
      sc.wait (5000);
    }
    catch (InterruptedException iex) {
      diagMsg = "Wait Exception:" + iex.getMessage();
    }
  }
  String errMsg =  null;

  // Errors are chosen in order: first the listener's error, then a non-empty message from the
  // native call, then a missing login reply.
  if (al.result.error != null) {
     errMsg = "Proxy Error:" + al.result.error.toString();
  }
  else {

    if (diagMsg != null && diagMsg.length () > 0 ) {
      errMsg = diagMsg ;
    }
    else if (al.result.info == null) {
      errMsg = "Connection failed, no login ack received";
    }
  }
  if (errMsg != null) {
     JSQLException.raise(this, this, errMsg , "08001", false);
  }
  return al.result;
}


public int getNextSavepointId() {
  // The increment is not synchronized. The first id is 10001, and clone copies the counter so a
  // logical connection continues from the physical connection's value.
  ++savepointId;
  return savepointId;
}

} // JSQLConnection
