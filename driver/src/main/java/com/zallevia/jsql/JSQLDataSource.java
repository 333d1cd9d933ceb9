package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JSQLDataSource is a factory for Connection objects from a data source.
 */

public class JSQLDataSource
    extends BaseDatasource
    implements DataSource {

	/**
     * Create a JSQL Datasource object
     */
	public JSQLDataSource(){
 		// Registers this class name and JSQLConnection as the connection class with the base
 		// datasource.
 		super(JSQLDataSource.class.getName(), JSQLConnection.class.getName());
    }
    
    /**
     * Create a new Datasource object with the specified parameter.
     *
     * @param superClassName name of the datasource class being created.
     */
    protected JSQLDataSource(String superClassName) {
    	// Subclasses pass their own class name; the connection class stays JSQLConnection.
    	super(superClassName, JSQLConnection.class.getName());
    }

    /**
     * Attempts to establish a connection to the datasource. 
     *
     * @return The JDBC Connection object representing a connection to the datasource.
     *
     * @param user the username used to access the datasource.
     * @param password the password used to authenticate the username.
     *
     * @exception SQLException there was an error creating the connection.
     */
    public Connection getConnection(String user, String password)
        throws SQLException {
            // These credentials apply to this call only; they are passed on to the base
            // datasource.
            return super.getConnection(user,password);
    }

    /**
     * Attempts to establish a connection to the datasource. 
     *
     * @return The JDBC Connection object representing a connection to the datasource.
     *
     * @exception SQLException there was an error creating the connection.
     */

    public Connection getConnection()
        throws SQLException {
        return super.getConnection();
    }

    /**
     * Always returns false; this datasource wraps no other object.
     *
     * @param iface a Class defining an interface
     * @return false
     * @exception SQLException if an error occurs while determining whether this
     *          is a wrapper for an object with the given interface
     */
	 
     public boolean isWrapperFor(java.lang.Class iface) throws SQLException {
		return false;                    
    }

	/**
     * Returns this if this is a wrapper for the interface
     *
     * @param iface a Class defining an interface
     * @return an Object that implements the interface
     * @exception SQLException if no object is found that implements the
     *          interface
     */
	
    public java.lang.Object unwrap(java.lang.Class iface) throws SQLException {		
		// isWrapperFor always returns false, so this method always throws.
		if (isWrapperFor(iface)) {
			return this;
		}
		throw new SQLException ("com.zallevia.jsql.JSQLDataSource is not a Wrapper for " + iface.toString());		
    }
	
	/**
	 * @return the disableStatementPooling property
 	 */
    public String getDisableStatementPooling () { return (super.getPropertyValue ("disableStatementPooling")); }

	/** Sets the disableStatementPooling property. */
    public void setDisableStatementPooling (String way) { super.setProperty ("disableStatementPooling", way);}

	/** @return the trustedAuthentication property */

    public String getTrustedAuthentication(){ return (super.getPropertyValue ("trustedAuthentication"));}

	 /** Enable/disable trusted authentication  */

	 public void setTrustedAuthentication(String way){ super.setProperty ("trustedAuthentication",way);}

	 /**
      * @return String the selectMethod property
      */
     public String getSelectMethod() { return (super.getPropertyValue ("selectMethod")); }


	 /**
      * @param way the selectMethod property
      */
     public void setSelectMethod(String way) { super.setProperty ("selectMethod", way); }

	 /** 
      * @return String the preExecuteMetaData property
      */
     public String getPreExecuteMetaData() { return (super.getPropertyValue ("preExecuteMetaData")); }

	 /** 
      * @param way Enables/Disables pre-execute metadata
      * 
      */
     public void setPreExecuteMetaData(String way) { super.setProperty ("preExecuteMetaData", way); }	
	
	/**
      * Enables/Disable iterative batching.
      *
      * @param way true or false
      */

     public void setIterativeBatching(String way) { super.setProperty ("iterativeBatching", way); }
	
     /**
	  * @return String the iterativeBatching property
      */

	public String getIterativeBatching () { return (super.getPropertyValue ("iterativeBatching")); }
	
	/** @return the sqlVersion property */

 	 public String getSqlVersion() { return (super.getPropertyValue ("sqlVersion")); }

 	 /**
 	  * The version string is stored as given, with no check.
 	  */
 	 public void setSqlVersion(String version) { super.setProperty ("sqlVersion", version); }
	
	
	 /**
	 * @return the codepage property
	 */	  
     public String getCodepage() { return (super.getPropertyValue ("codepage")); } 

     /**
	 * @param codePage the client side codepage
	 */	  
     public void  setCodepage(String codePage) { super.setProperty ("codepage", codePage); }

	 /**
     * @return the lockTimeout property
     */
	  
	 public String getLockTimeout ()
	 {
		 // Returned as a string although the setter takes an int.
		 return (super.getPropertyValue ("lockTimeout"));
	 }
      /** @param timeout lock timeout in milliseconds */
	   public void setLockTimeout(int timeout)
	   {
		   // Stored as a decimal string: 5000 becomes "5000".
		   super.setProperty ("lockTimeout", (new Integer (timeout).toString()));
	   }
	   
       /**
       * @return String the asciiStringParameters property
	   */
      public String getAsciiStringParameters() { return (super.getPropertyValue ("asciiStringParameters")); }
	 /**
      * @param way the asciiStringParameters property
	  */
      public void setAsciiStringParameters(String way) { super.setProperty ("asciiStringParameters",way); }

    /**
      * @return String the booleanLiterals property
      */
     public String getBooleanLiterals() { return (super.getPropertyValue ("booleanLiterals")); }

     /**
      * @param way the booleanLiterals property
      */
     public void setBooleanLiterals(String way) { super.setProperty ("booleanLiterals",way);}

     /**
      * @return String application name
      */
     public String getApplicationName() { return (super.getPropertyValue ("applicationName")); }

     /** Sets the application name reported for the connection. */
     public void setApplicationName(String way) { super.setProperty ("applicationName",way);}

	/** @return the lastUpdateCount property */
     public String getLastUpdateCount() { return (super.getPropertyValue ("lastUpdateCount")); }

     /**
      * Stored as given, with no check of the value.
      */
     public void setLastUpdateCount(String way) { super.setProperty ("lastUpdateCount",way);}

    /**
      * Specify the instance running on the server to connect.
      * @return the instance name
     */
    public String getInstanceName() { return (super.getPropertyValue ("instanceName")); }

    /**
     *@param instanceName the instance name
     */ 
    public void setInstanceName(String instanceName) { super.setProperty ("instanceName", instanceName);}

    /**
     * The key starts with a capital X; getter and setter must use the same spelling.
     */
    public String getXopenStates() { return (super.getPropertyValue ("XopenStates")); }

    /** Sets the XopenStates property. */
    public void setXopenStates(String way) { super.setProperty ("XopenStates", way);}

    /** @return the enableFailover property */
    public String getEnableFailover() { return (super.getPropertyValue ("enableFailover")); }

    /**
	 * @param way = true or false 
	  */
    public void setEnableFailover(String way){ super.setProperty("enableFailover", way); }

    /**
      * @return String the connectionRetryCount property
	  */
    public String getConnectionRetryCount(){ return (super.getPropertyValue("connectionRetryCount")); }
  
    /** 
	  * @param retries number of connection retries
	  */
    public void setConnectionRetryCount(String retries){ super.setProperty ("connectionRetryCount", ""+(retries));}

    /** 
     * @return String connectionRetryWait period
	  */
    public String getConnectionRetryWait() { return (super.getPropertyValue ("connectionRetryWait")); }
    
    /** 
     * @param waitTime period between connection retries
	  */
    public void setConnectionRetryWait(String waitTime) { super.setProperty ("connectionRetryWait", ""+(waitTime)); }

    /** 
	 * @return always 0
     * @deprecated no longer used
	  */
    @Deprecated
    public int getTrustedAuthenticationPort(){ return 0;}

    /** 
	 * Ignored.
	 * @param portNumber ignored
	  * @deprecated no longer used
	  */
    @Deprecated
    public void setTrustedAuthenticationPort(int portNumber) {  }

    /**
     * Returns null when no domain has been set.
     */
    public String getDomain(){ return (super.getPropertyValue ("domain")); }

    /** 
     * @param domain the name of the domain used for authentication
     */
    public void setDomain(String domain){ super.setProperty ("domain", domain); }
    
	 /** @return the ssl property */
	 public String getSsl(){ return (super.getPropertyValue ("ssl")); }

	 /** @param way the ssl property */
	 public void setSsl(String way){ super.setProperty ("ssl",way); }

	 /** @return the sslTrusted property */

	 public String getSslTrusted () { return (super.getPropertyValue ("sslTrusted")); }

	 /**
	  * @param way true/false
	  */

	public void setSslTrusted (String way) { super.setProperty ("sslTrusted", way);}

	 /** @return the packet size, or 0 if it is not set */
	public int getPacketSize() {
		String s = super.getPropertyValue("packetSize");
		// Unset means 0.
		if( s == null )
			return 0;
		// The value is trimmed before parsing, so " 4096 " gives 4096; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	/**
	 * @param packetSize largest acceptable packet size
	 */
	public void setPacketSize(int packetSize) {
		// Stored as a decimal string, read back through getPacketSize.
		super.setProperty("packetSize",""+packetSize);
	}	

	/** @return the netLibType property */
	public String getNetLibType() { 
	    return (super.getPropertyValue ("netLibType")); 
	}

	/**
	 * Stored as given, with no check of the value.
	 */
	public void setNetLibType(String netLibType){
		super.setProperty ("netLibType", netLibType);
	}

	/**
	 * @return 0 if autoCommit is set to "0", otherwise 1
	 */
	public int getAutoCommit(){ 
		String s = super.getPropertyValue ("autoCommit");
		// Unset gives 1, and only the exact string "0" gives 0; "false" or "off" also give 1.
		return  (s == null)? 1 : (s.equals("0") ? 0 : 1 );
	}

	public void setAutoCommit(int autoCommit){
		// Only 1 is stored as "1"; any other int, such as 2 or -1, is stored as "0".
		super.setProperty("autoCommit",(autoCommit == 1)?"1":"0");
	}
	
}
