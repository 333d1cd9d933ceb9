/*
 * Holds connection settings as public String fields, one per option, plus a single boolean
 * failover flag. The constructor sets every String field to an empty string, so readers can test
 * for "" rather than null. autoCommit alone starts as "1".
 */
package com.zallevia.jsql;

class ConnectionProperties
{
	public String serverName;
	public String portNumber;
	public String databaseName;
	public String user;
	public String password;
	public String sqlVersion;
	public String logfile;
	public String codepage;
	public String disableStatementPooling;
	public String loginTimeout;
	public String lockTimeout;
	public String asciiStringParameters;
	public String booleanLiterals;
	public String lastUpdateCount;
	public String applicationName;
	public String trustedAuthentication;
	public String selectMethod;
	public String xopenStates;
	public String instanceName;
	public String enableFailover;
	public String preExecuteMetaData="";
	public String iterativeBatching;
	public String connectionRetryCount;
	public String connectionRetryWait;
	/**
	 * The constructor does not set this, so it starts false, the Java default for a boolean field.
	 */
	public boolean bFailoverEligible;
	public String trustedAuthenticationPort;
	public String domain;
	public String ssl;
	public String sslTrusted;
	public String packetSize;
	public String netLibType;
	public String autoCommit;

	/**
	 * Package-private, so only code in com.zallevia.jsql can create instances.
	 */
	ConnectionProperties()
	{
		this.iterativeBatching = "";
		this.preExecuteMetaData = "";
		this.enableFailover = "";
		this.xopenStates = "";
		this.instanceName = "";
		this.trustedAuthentication = "";
		this.applicationName = "";
		this.selectMethod = "";
		this.lastUpdateCount = "";
		this.booleanLiterals = "";
		this.asciiStringParameters = "";
		this.lockTimeout = "";
		this.loginTimeout = "";
		this.disableStatementPooling = "";
		this.codepage = "";
		this.logfile = "";
		this.sqlVersion = "";
		this.password = "";
		this.user = "";
		this.databaseName = "";
		this.portNumber = "";
		this.serverName = "";
		this.netLibType = "";
		this.packetSize = "";
		this.sslTrusted = "";
		this.ssl = "";
		this.domain = "";
		this.trustedAuthenticationPort = "";
		this.connectionRetryWait = "";
		this.connectionRetryCount = "";
		// This is the only non-empty default, and it stays a String like every other setting.
		this.autoCommit = "1";
	}
}
