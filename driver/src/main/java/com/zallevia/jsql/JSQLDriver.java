package com.zallevia.jsql;

import com.zallevia.logging.Logger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * {@link com.zallevia.jsql.JSQLDriver} is an implementation of the java.sql.Driver interface. It is this 
 * class' responsibility to bootstrap connections and extract configuration properties to the driver.
 * 
 */
public final class JSQLDriver implements Driver {
   /**
    * Runs once on class load, so loading the class registers the driver. A registration failure is
    * printed, not rethrown, so the class still loads.
    */
   static
   {
      try
      {
         DriverManager.registerDriver(new JSQLDriver());
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
    */
   public Connection connect(String url, Properties info) throws SQLException {
      if (url == null || !url.startsWith("jdbc:JSQLConnect://")) {
         return null;
      }
      // Later sources win: login timeout, then URL properties, then known keys from info.
      Properties connectProperties = parseAndMergeProperties(url, info);

      String logFile = connectProperties.getProperty(ConnectionProperty.LOGFILE.getName());
      // The log file is set before connecting, so the logon attempt itself goes to that file.
      if (logFile != null) {
         Logger.setCustomLogFile(this, logFile);
      }

      JSQLConnection connection = new JSQLConnection();
      try {
         connection.connect(connectProperties, null);
         return connection;
      } catch (SQLException e) {
         // Keeps the original SQLState and error code; the URL, which may hold the password, is
         // left out of the message.
         throw new JSQLException(connection, "Failed Logon:" + 
               e.toString(), e.getSQLState(), e.getErrorCode(), false);
      }
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.sql.Driver#acceptsURL(java.lang.String)
    */
   public boolean acceptsURL(String url) throws SQLException {
      try {
         // A parse failure and a null parse result both mean the URL is not accepted.
         return Util.parseUrl(url) != null;
      } catch (ParseException e) {
         return false;
      }
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
    */
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
      // Every known property is listed first, so each one appears even when the URL and info leave
      // it unset.
      Properties connectProperties = ConnectionProperty.toProperties();
      connectProperties.putAll(parseAndMergeProperties(url, info));
      List<DriverPropertyInfo> propertyInfo = new ArrayList<DriverPropertyInfo>(connectProperties.size());

      for (Map.Entry<Object, Object> propertyEntry : connectProperties.entrySet()) {
         DriverPropertyInfo dpi = new DriverPropertyInfo(propertyEntry.getKey().toString(), propertyEntry.getValue().toString());

         ConnectionProperty property = ConnectionProperty.getValue(dpi.name);

         // URL keys with no known property get no description or required flag.
         if (property != null) {
            dpi.description = property.getDescription();
            dpi.required = property.isRequired();
         }

         propertyInfo.add(dpi);         
      }

      return propertyInfo.toArray(new DriverPropertyInfo[propertyInfo.size()]);
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.sql.Driver#getMajorVersion()
    */
   public int getMajorVersion() {
      // Takes the text before the first dot: "3.2.1" gives major 3, minor 2.
      return Integer.parseInt(Util.getImplementationVersion().split("\\.")[0]);
  }

  /**
    * {@inheritDoc}
    * 
    * @see java.sql.Driver#getMinorVersion()
    */
   public int getMinorVersion() {
      return Integer.parseInt(Util.getImplementationVersion().split("\\.")[1]);
   }

   /**
    * Always returns true.
    * 
    * @see java.sql.Driver#jdbcCompliant()
    */
   public boolean jdbcCompliant() {
       return true;
   }

   private Properties parseAndMergeProperties(String url, Properties info) throws SQLException {
      Properties connectProperties = new Properties();

      try {
         // set the default login timeout, if one is set
         int timeout = DriverManager.getLoginTimeout();
         // Only a positive DriverManager timeout is copied; 0 keeps the driver's own default.
         if (timeout > 0) {
            connectProperties.put(ConnectionProperty.LOGIN_TIMEOUT.getName(), Integer.valueOf(timeout).toString());
         }

         // set properties parsed from url on top of default values
         connectProperties.putAll(Util.parseUrl(url));

         // set properties from info object on top of default and url properties
         if (info != null) {
            for (String propertyName : info.stringPropertyNames()) {
               // Unknown keys in info are dropped silently; known ones are stored under the
               // property's own name.
               ConnectionProperty property = ConnectionProperty.getValue(propertyName);  
               if (property != null) {
                  connectProperties.put(property.getName(), info.getProperty(propertyName));
               }
            }
         }
      } catch (ParseException e) {
         throw new SQLException(e);
      }

      return connectProperties;
   }

   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException("getParentLogger");
   }
}
