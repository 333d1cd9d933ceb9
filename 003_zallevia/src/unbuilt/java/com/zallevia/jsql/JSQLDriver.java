/*
 * Implements a JDBC Driver that registers itself with DriverManager when the class loads, accepts
 * any URL that Util.parseUrl can parse, and opens JSQLConnection objects. connect merges settings
 * from three places into one Properties object: values parsed from the URL win, listed names the
 * URL left unset are filled from the caller's Properties, and a positive DriverManager login
 * timeout is added as loginTimeout. The merged set is stored in the static connProperties before
 * logon is tried. getPropertyInfo later reads it to report current values or built-in defaults.
 * Version numbers are delegated to Util.
 */
package com.zallevia.jsql;

import com.zallevia.logging.Logger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Registration happens in the static block, which runs once per class loading, so constructing
 * further instances through the public constructor registers nothing more.
 */
public final class JSQLDriver implements Driver {
   /**
    * Names connect copies from the caller's Properties when the parsed URL did not set them; a
    * name missing from this list, such as xopenStates, is never taken from the caller's
    * Properties.
    */
   static String [] driverProperties = {"database",
                                               "databaseName",
                                               "user",
                                               "password",    
                                               "sqlVersion",     
                                               "serverName",
                                               "instanceName",
                                               "enableFailover",
                                               "logfile",
                                               "portNumber",
                                               "codepage",
                                               "disableStatementPooling",
                                               "lockTimeout",
                                               "asciiStringParameters",
                                               "lastUpdateCount",
                                               "booleanLiterals",
                                               "applicationName",
                                               "trustedAuthentication",
					       "selectMethod",
					       "preExecuteMetaData",
					       "iterativeBatching",
                                               "connectionRetryCount",
                                               "connectionRetryWait",
                                               "trustedAuthenticationPort",
                                               "domain",
			           		       "ssl",
						       "sslTrusted",
                                               "netLibType",
                                               "packetSize"
                                               };

   /**
    * Merged properties of the most recent connect, shared by all instances and threads;
    * getPropertyInfo reports from it, except user and password, which come from its own arguments.
    */
   static Properties connProperties;

   static {
   try {             
        // Initialising the class, for example through Class.forName, is enough to make
        // DriverManager offer this driver for matching URLs.
        DriverManager.registerDriver( new JSQLDriver() );
      }
      catch ( java.sql.SQLException error )
      {
         // A registration failure is only printed; class initialisation still completes, leaving
         // the driver unregistered.
         error.printStackTrace();
      }
   }

   public JSQLDriver() {
   }

   /**
    * Returns null, as JDBC expects of a driver, for a URL this driver cannot parse, so
    * DriverManager can try other drivers. props must be non-null, since it is read for each listed
    * name the URL left unset.
    */
   public Connection connect( String sURL, Properties props) throws JSQLException{ 
      JSQLConnection 	result = null; 
      Properties 	connectProperties = Util.parseUrl( sURL );
      if ( connectProperties == null )
         return null;

	   //loop through all properties setting missing values as needed

	   String sProp = null;
	   String sPropVal = null;
	   
           
	   //check for login timeout
	   
	   int nTimeout = DriverManager.getLoginTimeout();
	   
	   // Only a positive global login timeout is passed on; zero or a negative value adds no
	   // entry, while a positive one replaces any loginTimeout the URL parse produced.
	   if ( nTimeout > 0 )
	   {
	      connectProperties.put ( "loginTimeout", new Integer(nTimeout).toString() );	   
	   }
	   
	   // URL values take precedence. Example: if parsing yielded serverName a and props holds
	   // serverName b and user u, the merge keeps serverName a and adds user u.
	   for (int i = 0; i < driverProperties.length; i++)
			{
				sProp = driverProperties[i];
				if ( connectProperties.getProperty(sProp) == null )
				{
							sPropVal = props.getProperty( sProp );	
					if ( sPropVal != null )
					             connectProperties.put( sProp, sPropVal );	
				}
			}




	//update connection properties
	connProperties = connectProperties;

      // connProperties has already been replaced before logon, so even a failed connect changes
      // what getPropertyInfo reports. The custom log file is set before the connection object
      // exists.
      String sLogFile = connectProperties.getProperty( "logfile" );
      if ( sLogFile != null )
         Logger.setCustomLogFile( this, sLogFile);
      
      // The connection is created before logon so the exception built below can refer to it even
      // when logon fails.
      result = new JSQLConnection();
      result.sConnectURL = sURL;
      
      try {
	  // Logon uses the fully merged set, including loginTimeout and the values copied from props.
	  result.connect( connectProperties, null );
      }  catch( SQLException se )
      {
         // Keeps the cause's SQL state and error code; the message reads "Failed Logon:" plus the
         // cause's text, then " url:" plus the URL.
         throw new JSQLException( result, "Failed Logon:"+ se.toString() +" url:"+sURL, se.getSQLState(), se.getErrorCode(), false );
      }

      return result;
   }


    /**
     * Uses the same parse as connect, so a URL is accepted exactly when connect gets past its
     * first null check.
     */
    public boolean acceptsURL(String url) throws JSQLException { 
       boolean result = Util.parseUrl( url ) != null;
       return result;
    } 

   
    /**
     * The url argument is not read. Apart from user and password, values come from the most recent
     * connect in this class loader, or defaults when none happened; defaults filled in here are
     * only reported, never written back to connProperties.
     */
    public DriverPropertyInfo[] getPropertyInfo( String url,  Properties info )throws JSQLException {
       DriverPropertyInfo	di = null;
       int 			n = 0;
       // Sized for exactly the 27 entries added below; adding an entry without enlarging it throws
       // ArrayIndexOutOfBoundsException, and removing one leaves a null slot at the end.
       DriverPropertyInfo [] 	pi = new DriverPropertyInfo[27];
       
       //check if there are connection properties

       if ( connProperties == null )
       {
	   // With no prior connect, an empty set is stored in the shared field, so every entry below
	   // falls back to its default or null.
	   connProperties = new Properties();
       }
       
       //load defaults
       
       String propValue = info == null ? null : info.getProperty( "user" );
       
       // User stays null when info is null or lacks it, whereas password is reported as an empty
       // string in that case.
       di = new DriverPropertyInfo ( "user", propValue );
       di.required = true;
       di.description = "User name";
       pi[n++] = di;

       propValue = null;

       propValue = info == null ? null : info.getProperty( "password" );
       
       if ( propValue == null )
	         propValue = ""; 
       
       di = new DriverPropertyInfo ( "password", propValue );
       di.required  = true;
       di.description   = "Password";
       pi[n++] = di;


       propValue = null;

       // Only the databaseName key is read; a value merged under the name database is not reported
       // here.
       propValue = connProperties.getProperty( "databaseName" );
       
       di = new DriverPropertyInfo ( "databaseName", propValue );
       di.required  = false;
       di.description   = "Database to connect to";
       pi[n++] = di;

       propValue = null;
       
       propValue = connProperties.getProperty( "serverName" );

       if ( propValue == null )
       {
	   propValue = "localhost"; //default for serverName
       }
       
       di = new DriverPropertyInfo ( "serverName", propValue );
       di.required  = false;
       di.description   = "The host to connect to";
       pi[n++] = di;

       propValue = null;
       
       propValue = connProperties.getProperty( "portNumber" );

       if ( propValue == null )
       {
	   // Reported default when the merged set has no port; connect itself does not add this value.
	   propValue = "1433"; //default for portnumber
       }
       
       di = new DriverPropertyInfo ( "portNumber", propValue );
       di.required  = false;
       di.description   = "The SQL Server port";
       pi[n++] = di;

       propValue = null;
       
       propValue = connProperties.getProperty( "logfile" );
       
       di = new DriverPropertyInfo ( "logfile", propValue );
       di.required  = false;
       di.description   = "The name of a file to log driver operation to";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "codepage" );
       
       di = new DriverPropertyInfo ( "codepage", propValue );
       di.required  = false;
       di.description   = "The name of the codepage to use for single byte character types";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "sqlVersion" );
       
       di = new DriverPropertyInfo ( "sqlVersion", propValue );
       di.required  = false;
       di.description   = "SQL version - set to 6 to connect with SQL Server 6.5";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "asciiStringParameters" );
       
       if ( propValue == null )
       {
	   propValue = "false"; //default for asciiStringParameters
       }
       
       di = new DriverPropertyInfo ( "asciiStringParameters", propValue );
       di.required  = false;
       di.description   = "Send prepared string parameters as ascii rather than Unicode";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "booleanLiterals" );
     
  
       if ( propValue == null )
       {
    	   propValue = "false"; //default for booleanLiterals
       }
       
       di = new DriverPropertyInfo ( "booleanLiterals", propValue );
       di.required  = false;
       di.description   = "Translate boolean literals true and false to 1 and 0";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "applicationName" );
       
       di = new DriverPropertyInfo ( "applicationName", propValue );
       di.required  = false;
       di.description   = "Set the application name for profiling";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "lastUpdateCount" );

       if ( propValue == null )
       {
	   propValue = "false"; //default for lastUpdateCount
       }
       
       di = new DriverPropertyInfo ( "lastUpdateCount", propValue );
       di.required  = false;
       di.description   = "Ensure that only the last update count from an update or insert is returned";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "disableStatementPooling" );
       
       if ( propValue == null )
       {
	   propValue = "false"; //default for disableStatementPooling
       }
       
       di = new DriverPropertyInfo ( "disableStatementPooling", propValue );
       di.required  = false;
       di.description   = "Disable statement pooling";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "lockTimeout" );
       
       if ( propValue == null )
       {
	   propValue = "infinite"; //default for lockTimeout
       }
       
       di = new DriverPropertyInfo ( "lockTimeout", propValue );
       di.required  = false;
       di.description   = "Set the lock timeout";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "trustedAuthentication" );
     
       if ( propValue == null )
       {
	   propValue = "false"; //default for trustedAuthentication
       }
       
       di = new DriverPropertyInfo ( "trustedAuthentication", propValue );
       di.required  = false;
       di.description   = "Enabled Trusted Authentication";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "instanceName" ); 
      
       di = new DriverPropertyInfo ( "instanceName", propValue );
       di.required  = false;
       di.description   = "Set the Instance Name";
       pi[n++] = di;


       propValue = null;

       // xopenStates is not in driverProperties, so a value other than the default appears only if
       // the parsed URL itself supplied it.
       propValue = connProperties.getProperty( "xopenStates" );

       if ( propValue == null )
       {
	   propValue = "false"; //default for xopenStates
       }

       di = new DriverPropertyInfo ( "xopenStates", propValue );
       di.required  = false;
       di.description   = "Set the SQLException state to XOPEN mode";
       pi[n++] = di;

       propValue = null;

       propValue = connProperties.getProperty( "selectMethod" );
     
       di = new DriverPropertyInfo ( "selectMethod", propValue );
       di.required  = false;
       di.description   = "Enable Serverside cursors";
       pi[n++] = di;
       
       propValue = null;

       propValue = connProperties.getProperty( "preExecuteMetaData" );
       
       if ( propValue == null )
       {
	   propValue = "false"; //default for preExecuteMetaData
       }
       
       di = new DriverPropertyInfo ( "preExecuteMetaData", propValue );
       di.required  = false;
       di.description   = "Enable BLOB and CLOB Handles";
       pi[n++] = di ;
       
       propValue = null;

       propValue = connProperties.getProperty( "iterativeBatching" );
       
       if ( propValue == null )
       {
    	   propValue = "false"; //default for iterativeBatching
       }
     
       di = new DriverPropertyInfo ( "iterativeBatching", propValue );
       di.required  = false;
       di.description   = "Process each command iteratively";
       pi[n++] = di;
       
       propValue = null;

       propValue = connProperties.getProperty( "connectionRetryCount" );
       
       di = new DriverPropertyInfo ( "connectionRetryCount", propValue );
       di.required  = false;
       di.description   = "The number of times to retry a database connection";
       pi[n++] = di ;

       propValue = null;

       propValue = connProperties.getProperty( "connectionRetryWait" );
       
       di = new DriverPropertyInfo ( "connectionRetryWait", propValue );
       di.required  = false;
       di.description   = "The number of milliseconds to wait before a connection retry";
       pi[n++] = di ;

       propValue = null;

       propValue = connProperties.getProperty( "trustedAuthenticationPort" );

       if ( propValue == null )
       {
	   propValue = "1534"; //default for trustedAuthenticationPort

       }
       
       di = new DriverPropertyInfo ( "trustedAuthenticationPort", propValue );
       di.required  = false;
       di.description   = "Trusted Authentication Proxy Port.";
       pi[n++] = di ;

       propValue = null;

       propValue = connProperties.getProperty( "domain" );
       
       di = new DriverPropertyInfo ( "domain", propValue );
       di.required  = false;
       di.description   = "The domain for which windows network " +
			  "credentials are supplied and should be verified against. ";
       pi[n++] = di ;
     
       propValue = null;

       propValue = connProperties.getProperty( "ssl" );
       
       di = new DriverPropertyInfo ( "ssl", propValue );
       di.required  = false;
       di.description   = "Enable SSL database communications";
       pi[n++] = di ;

       propValue = null;

       propValue = connProperties.getProperty( "sslTrusted" );
       di = new DriverPropertyInfo ( "sslTrusted", propValue );
       di.required  = false;
       di.description   = "Enable requirement for only a trusted database SSL certificate";
      
       pi[n++] = di ;

       propValue = null;

       propValue = connProperties.getProperty( "packetSize" );

       if ( propValue == null )
       {
	   propValue = "8000";
       }
       
       di = new DriverPropertyInfo ( "packetSize", propValue );
       di.required  = false;
       di.description   = "Set network packet size";
       pi[n++] = di;

       propValue = null;

       // Entries come in a fixed order, user first and packetSize last; enableFailover, netLibType
       // and database are merged by connect but never reported.
       return pi; 
    } 

    
    public int getMajorVersion() { 
       // Delegates to Util with no fallback, unlike getMinorVersion.
       return Util.majorVersion();
    } 

   
    public int getMinorVersion() { 
      Integer ii;
      try 
      { 
         ii = new Integer( Util.minorVersion() );
      }
      catch ( Exception e ) 
      {
         // Any exception while obtaining or boxing the minor version makes the driver report 0
         // instead of failing.
         return 0;
      }

      // The Integer is unboxed back to int on return.
      return ii;
    } 

   
    public boolean jdbcCompliant() {
        // Constant true, whatever the connection or settings.
        return true;
    } 
 
}
