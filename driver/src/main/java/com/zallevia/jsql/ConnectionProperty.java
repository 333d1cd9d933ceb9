/*
 * Declares each supported connection setting as an enum constant that carries its property key, an
 * optional alternate key, a default string, a description and a required flag. toProperties builds
 * a Properties object holding every key with its default. getValue(String) resolves a
 * user-supplied key to a constant, ignoring case. getValue(Properties) and getBooleanValue read
 * one constant's setting from supplied properties, trying the primary key before the alternate
 * one.
 */
package com.zallevia.jsql;

import java.util.Properties;

public enum ConnectionProperty {
	/**
	 * The arguments are the key, the alternate key or null, the default, the description and the
	 * required flag. Only DATABASE_NAME, PORT_NUMBER, SERVER_NAME and USER have an alternate key,
	 * and every constant passes false for required.
	 */
	ACTIVE_DIRECTORY_AUTHENTICATION("activeDirectoryAuthentication", null, "",
			"Enable to support Azure Active Directory (AAD) authentication.", false),
	APPLICATION_NAME("applicationName", null, "JSQLConnect", "The application name.", false),
	ASCII_STRING_PARAMETERS("asciiStringParameters", null, "false", "Send prepared string parameters as ASCII rather than UNICODE.", false),
	AUTO_COMMIT("autoCommit", null, "true", "Init autoCommit mode.", false),
	BOOLEAN_LITERALS("booleanLiterals", null, "false", "Translate boolean literals 'true' and 'false' to '1' and '0'.", false),
	BULK_MAX_SIZE("bulkMaxSize", null, "2048", "The maximum number of consecutive sql insert statements in a batch to be processed via Insert Bulk.", false),
	BULK_MIN_SIZE("bulkMinSize", null, "10", "The minimal number of consecutive sql insert statements in a batch to be processed via Insert Bulk.", false),
	CODEPAGE("codepage", null, "US-ASCII", "The codepage for translating single byte column data.", false),
	CONNECTION_RETRY_COUNT("connectionRetryCount", null, "0", "The number of attempts to connect.", false),
	CONNECTION_RETRY_WAIT("connectionRetryWait", null, "100", "The number of milliseconds the driver should wait between connection attempts.", false),
	DATABASE_NAME("databaseName", "database", "", "The name of the database to connect to.", false),
	DISABLE_STATEMENT_POOLING("disableStatementPooling", null, "false", "Disable the pooling of prepared statements.", false),
	DOMAIN("domain", null, "", "Set to the name of the domain name of the client.", false),
	ENABLE_ALWAYS_ENCRYPTED("enableAlwaysEncrypted", null, "false", "Enable Always Encrypted feature.", false),
	ENABLE_FAILOVER("enableFailover", null, "false", "Enable failover operation.", false),
	ENABLE_PREPARE_ON_FIRST_PREPARED_STATEMENT_CALL("enablePrepareOnFirstPreparedStatementCall", null, "true", "Specify whether a prepared statement is prepared (sp_prepexe + sp_exec) on first use (property=true) or on second after first calling sp_executesql (property=false).", false),
	INSTANCE_NAME("instanceName", null, "", "The SQL Server instance name to connect to.", false),
	ITERATIVE_BATCHING("iterativeBatching", null, "false", "Execute a batch of statements sending each to the database separately.", false),
	KEY_STORE_PROVIDER("keyStoreProvider", null, "", "Key store provider name for Always Encrypted feature.", false),
	KEY_STORE_LOCATION("keyStoreLocation", null, "", "Key store location for Always Encrypted feature.", false),
	KEY_STORE_PASSWORD("keyStorePassword", null, "", "Key store password for Always Encrypted feature.", false),
	MAX_SIZE_PREPARED_STATEMENTS_POOL("maxSizePreparedStatementsPool", null, "100", "The max number for opened handles for prepared statements.", false),
	LAST_UPDATE_COUNT("lastUpdateCount", null, "false", "Ensure that only the last update count from an update or insert is returned.", false),
	LOCK_TIMEOUT("lockTimeout", null, "-1", "The number of milliseconds to wait before the database reports a lock time-out.", false),
	LOGFILE("logfile", null, "", "The file the driver writes its log to.", false),
	LOGIN_TIMEOUT("loginTimeout", null, "0", "The number of seconds the driver should wait before timing out a failed connection.", false),
	PACKET_SIZE("packetSize", null, "8000", "The network packet size used to communicate with SQL Server, specified in bytes.", false),
	PASSWORD("password", null, "", "The database password.", false),
	PORT_NUMBER("portNumber", "port", "1433", "The port where SQL Server is listening.", false),
	PRE_EXECUTE_METADATA("preExecuteMetaData", null, "false", "Read the metadata of a statement before it is executed.", false),
	READ_ONLY_INTENT("readOnlyIntent", null, "false", "Set ReadOnly intent instead of ReadWrite.", false),
	SELECT_METHOD("selectMethod", null, "default", "Enable Serverside cursors.", false),
	SERVER_NAME("serverName", "server", "localhost", "The computer running SQL Server.", false),
	SSL("ssl", null, "", "Enable SSL database communications.", false),
	SSL_TRUSTED("sslTrusted", null, "false", "Enable requirement for only a trusted database SSL certificate.", false),
	TRACE_ACTIVITY("traceActivity", null, "false", "Used to enable trace activity logging for SQL Server 2012 and later versions.", false),
	TRUSTED_AUTHENTICATION("trustedAuthentication", null, "", "Set to\u00A0true\u00A0to enable trusted NT authentication.", false),
	USE_BULK_LOAD("useBulkLoad", null, "false", "Use Insert Bulk instead of Batch execution when it's possible.", false),
	USE_DATE_TIME2("useDateTime2", null, "true", "Set to true to send values as datetime2 type.", false),
	USE_NTLMV2("useNTLMv2", null, "false", "Set to true to enable NTLMv2 authentication.", false),
	USE_TIME_AS_SQL_DATE_TIME("useTimeAsSQLDateTime", null, "true", "If set to true, java.sql.Time values will be used as SQL Server datetime values.", false),
	USER("user", "userName", "", "The database user.", false),
    USE_TRANSACTION_SNAPSHOT_MODE("useTransactionSnapshotMode", null, "false", "Init transaction snapshot mode.", false),
    XOPEN_STATES("xopenStates", null, "false", "Set the SQLException state to XOPEN mode.", false),
	MAX_RESULT_SET_MEMORY_SIZE("maxResultSetMemorySize", null, "0", "Maximum memory size used by the ResultSet.", false),
	RESULT_SET_FILE_DIR("resultSetFileDir", null, "", "The folder for storing ResultSets that exceed the memory limit set by the maxResultSetMemorySize option.", false),
	/**
	 * The lone semicolon ends the constant list so that fields and methods can follow.
	 */
	;
	
	final static String URL_PREFIX = "jdbc:JSQLConnect://";

	/**
	 * The primary key; toProperties writes this key and no other.
	 */
	private final String name;
	/**
	 * The alternate key accepted by both lookups; null when the setting has only one key.
	 */
	private final String synonym;

	/**
	 * Defaults are strings even for numeric and boolean settings; for boolean settings with an
	 * empty default, such as SSL, getBooleanValue reads that default as false.
	 */
	private final String defaultValue;
	private final String description;
	
	/**
	 * False for every constant declared above.
	 */
	private final boolean required;

	ConnectionProperty(String name, String synonym, String defaultValue, String description, boolean required){
		this.name = name;
		this.synonym = synonym;
		this.defaultValue = defaultValue;
		this.description = description;
		this.required = required;
	}

	public static Properties toProperties() {

		// Only primary names become keys, so alternate keys never appear; the result holds one
		// entry per constant, each set to its default string.
		Properties properties = new Properties();
		for (ConnectionProperty cpe : ConnectionProperty.values()) {
			properties.put(cpe.getName(), cpe.getDefaultValue());
		}
		return properties;
	}


	/**
	 * Returns the ConnectionProperty instance specified by name or synonym.
	 */
	static ConnectionProperty getValue(String key) {

		// Matching ignores case on both the key and the alternate key and returns the first
		// constant in declaration order, so "PORT" and "portnumber" both give PORT_NUMBER. A null
		// key matches nothing and yields null.
		for (ConnectionProperty cpe : ConnectionProperty.values()) {
			if (cpe.getName().equalsIgnoreCase(key)
                    || (cpe.getSynonym()!=null && cpe.getSynonym().equalsIgnoreCase(key))  ) {
				return cpe;
			}    
		}
		
		// An unknown key gives null rather than an exception.
		return null;
	}
	
	public String getName() {
		return name;
	}

    public String getSynonym() {
        return synonym;
    }
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public String getValue(Properties properties) {
	    // Unlike the static lookup, this read is case-sensitive. The primary key wins when both
	    // keys are set: with port=1500 and portNumber=1433 the result is 1433. The result is null
	    // when neither key is present, and the enum default is not applied here.
	    String propValue = properties.getProperty(name);
	    if (propValue == null && synonym != null) {
	        propValue = properties.getProperty(synonym);
	    }
		return propValue;
	}

	public boolean getBooleanValue(Properties properties) throws JSQLException {
		String sValue = getValue(properties);
		// A missing or empty value reads as false.
		if (null == sValue || 0 == sValue.length())
			return false;
		// "1" must match exactly, while true and false match in any letter case; surrounding
		// spaces are not trimmed, so " true" reaches the exception.
		if (sValue.equals("1") || sValue.toLowerCase().equals("true"))
			return true;
		if (sValue.equals("0") || sValue.toLowerCase().equals("false"))
			return false;
		// Any other value, for example "yes", fails with the setting's primary key and the raw
		// value in the message.
		throw new JSQLException("Invalid parameter " + name + ", value: " + sValue);

	}
}
