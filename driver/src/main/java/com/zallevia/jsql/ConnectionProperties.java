/*
 * Holds the settings of one connection or failover site in two separate forms: public string
 * fields, which the constructor sets to empty, and a map keyed by ConnectionProperty that is
 * filled through put. The typed readers getString, getBoolean, getInteger and getUInteger look
 * only at the map, fall back to the property's default, and turn bad text into a JSQLException. No
 * method here copies values between the public fields and the map.
 */
package com.zallevia.jsql;

import java.util.EnumMap;
import java.util.Map;

/**
 * Support class to hold connection properties.
 */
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
   public String preExecuteMetaData;
   public String iterativeBatching;
   public String connectionRetryCount;
   public String connectionRetryWait;
   public String trustedAuthenticationPort;
   public String domain;
   public String ssl;
   public String sslTrusted;

   /**
    * Starts false and changes only through setFailoverEligible or direct assignment; it has no
    * link to the map.
    */
   public boolean bFailoverEligible;

   /**
    * The values given for this connection (or failover site), by property. A property not given
    * reads as the default of its ConnectionProperty entry.
    */
   private final Map<ConnectionProperty, String> values = new EnumMap<ConnectionProperty, String>(ConnectionProperty.class);

   /**
    * Every public string field starts as "" rather than null, while the map starts empty, so each
    * typed reader returns defaults until put is called.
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

   void put(ConnectionProperty property, String value)
   {
      // A later put for the same property replaces the earlier value; putting null makes
      // containsKey true, yet getString still returns the default.
      values.put(property, value);
   }

   boolean containsKey(ConnectionProperty property)
   {
      // True only for properties that were put, never for those that merely have a default.
      return values.containsKey(property);
   }

   String get(ConnectionProperty property)
   {
      // Unlike getString, this returns null for a property that was never put.
      return values.get(property);
   }

   boolean isFailoverEligible()
   {
      return bFailoverEligible;
   }

   void setFailoverEligible(boolean failoverEligible)
   {
      bFailoverEligible = failoverEligible;
   }

   /**
    * The given value, or the default of the property when none was given.
    */
   String getString(ConnectionProperty property)
   {
      String value = values.get(property);
      return value != null ? value : property.getDefaultValue();
   }

   /**
    * "1"/"true" and "0"/"false" in any case; an empty value is false. Anything else throws.
    */
   boolean getBoolean(ConnectionProperty property) throws JSQLException
   {
      // Trimming lets " TRUE " read as true; a default value goes through the same checks.
      String value = getString(property).trim();
      if (value.length() == 0 || value.equals("0") || value.equalsIgnoreCase("false"))
         return false;
      if (value.equals("1") || value.equalsIgnoreCase("true"))
         return true;
      throw new JSQLException("Invalid parameter " + property.getName() + ", value: " + value);
   }

   int getInteger(ConnectionProperty property) throws JSQLException
   {
      String value = getString(property).trim();
      try {
         // " 30 " trims to 30, but "30s", "" or a number outside the int range throws.
         return Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
         throw new JSQLException("Invalid parameter " + property.getName() + ", value: " + value);
      }
   }

   /**
    * As getInteger, but a negative value is only accepted where it is the property's default
    * (lockTimeout -1 means no lock time-out).
    */
   int getUInteger(ConnectionProperty property) throws JSQLException
   {
      int value = getInteger(property);
      // The test compares trimmed text, not numbers: given a default of "-1", the value "-1"
      // passes, while "-01" parses to -1 yet throws, and so does "-5".
      if (value < 0 && !getString(property).trim().equals(property.getDefaultValue()))
         throw new JSQLException("Invalid parameter " + property.getName() + ", value: " + value);
      return value;
   }
}
