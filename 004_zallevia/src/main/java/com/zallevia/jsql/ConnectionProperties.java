package com.zallevia.jsql;

/**
 * Support class to hold connection properties.
 */
class ConnectionProperties
{
   /**
    * All settings are kept as strings, including numeric and on/off values such as ports, timeouts
    * and retry counts.
    */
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
   public String preExecuteMetaData;
   public String iterativeBatching;
   public String connectionRetryCount;
   public String connectionRetryWait;
   public String trustedAuthenticationPort;
   public String domain;
   public String ssl;
   public String sslTrusted;

   public boolean bFailoverEligible;

   /**
    * Sets every string property to an empty string, so none of them is null after construction.
    * bFailoverEligible keeps Java's default of false.
    */
   ConnectionProperties()
   {
      iterativeBatching = "";
      preExecuteMetaData = "";
      enableFailover = "";
      xopenStates = "";
      instanceName = "";
      trustedAuthentication = "";
      applicationName = "";
      selectMethod = "";
      lastUpdateCount = "";
      booleanLiterals = "";
      asciiStringParameters = "";
      lockTimeout = "";
      loginTimeout = "";
      disableStatementPooling = "";
      codepage = "";
      logfile = "";
      sqlVersion = "";
      password = "";
      user = "";
      databaseName = "";
      portNumber = "";
      serverName = "";
      sslTrusted = "";
      ssl = "";
      domain = "";
      trustedAuthenticationPort = "";
      connectionRetryWait = "";
      connectionRetryCount = "";
   }
}
