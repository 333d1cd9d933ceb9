package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * This is JSQL implementation for a JDBC Data Source. The class is able to
 * connect to a MS Sql Server provided the name of the server and instance
 * (optional) and port number. It uses the user credentials i.e. userName and
 * password to establish the connection.
 */


public class JSQLDataSource	extends BaseDatasource implements javax.sql.DataSource  {
	
	/**
	 * The name of the concrete class corresponding to 
	 * DriverManger based connection 		
	 */
	 
	private static final String CON_CLASS = "com.zallevia.jsql.JSQLConnection";

	
	/**
	 * The Default Constructor a DataSource
	 */
	public JSQLDataSource(){
		// The base receives this class's name and the connection class name as strings. Subclasses
		// pass their own name through the protected constructor instead.
		super("com.zallevia.jsql.JSQLDataSource",CON_CLASS);
	}
	
	/**
	 * A constructor that takes in name for the class name. Useful while creating sub classes. 
	 */
	protected JSQLDataSource(String className){
		super(className,CON_CLASS);
	}
	
	/**
	 * Creates a Connection to MS Sql Server. 
	 * 
	 * @param userName The user name to be used for the creation of a Connection
	 * @param password THe password for the corresponding User Name
	 * @return A connection to MS Sql Server is returned ready to be used 
	 * @throws SQLException This exception is thrown if the connection to 
	 * 						the server cannot be established
	 */
	
	public Connection getConnection( String userName, String password ) 
		throws SQLException{
		// Connection creation is left entirely to the base class; this override only makes the
		// method public here.
		return super.getConnection(userName, password );
	}

	/**
	 * Creates a Connection to MS Sql Server. 
	 * 
	 * @return A connection to MS Sql Server is returned ready to be used 
	 * @throws SQLException This exception is thrown if the connection to 
	 * 						the server cannot be established
	 */
	public Connection getConnection() throws SQLException {
		return super.getConnection();
    }
	
	
	/********* Various Property Setter And Getters ***********************************************************/
	
	/**
	 * Sets a flag that prevents the Driver from using server prepared statements.
	 * 
	 * @param way "true" indicates that the driver should not use Server prepared statements
	 * 			  whereas "false" indicates the driver can use Server prepared statements
	 */
	 
	public void setDisableStatementPooling( String way ){
		// Each setter and getter pair must use the same key string. An unset key comes back from
		// getPropertyValue as null, which the numeric getters below test for.
		super.setProperty("disableStatementPooling",way);
	}
	
	/**
	 * Returns a Flag value indicating whether the Server prepared statements are allowed
	 * or not.
	 * 
	 * @return "true" indicates that the driver should not use Server prepared statements
	 * 			 whereas "false" indicates the driver can use Server prepared statements
	 */
	
	public String getDisableStatementPooling( ){
		return super.getPropertyValue("disableStatementPooling");
	}
	
	/**
	 * Sets a Flag indicating whether the user wants to use Windows Integrated Security or MS Sql 
	 * Server Security mechanism.
	 * 
	 * @param way "true" indicates that the driver should use Windows Integrated Security whereas 
	 * 			   "false" indicates the driver should use Server Security
	 */
	
	public void setTrustedAuthentication( String way ){
		super.setProperty("trustedAuthentication",way);
	}
	
	/**
	 * Returns a Flag value indicating whether the user wants to use Windows Integrated Security or 
	 * SQL Server Security mechanism.
	 * 
	 * @return "true" indicates that the driver will use Windows Integrated Security whereas 
	 *          "false" indicates the driver will use Server Security
	 */
	
	public String getTrustedAuthentication( ){
		return super.getPropertyValue("trustedAuthentication");
	}
	
	/**
	 * Sets the end user's preference for streaming or non streaming retrieval of
	 * result sets.
	 * 
	 * @param way "cursor" indicates to JSQL to fetch lazily from the server.  
	 * 				   "Direct" indicates to JSQL to read the whole ResultSet into  memory.  
	 */
	
	public void setSelectMethod( String way ){
		super.setProperty("selectMethod",way);
	}
	
	/**
	 * Returns the information about the end user's preference for streaming or
	 * non streaming retrieval of result set
	 * 
	 * @return "cursor" indicates to JSQL to fetch lazily from the server.  
	 * 				   "Direct" indicates to JSQL to read the whole ResultSet into  memory.  
	 */
	
	public String getSelectMethod( ){
		return super.getPropertyValue("selectMethod");
	}
	
	/**
	 * Sets the preExecuteMetaData property.
	 * 
	 * @param way "true" indicates to JSQL that when executing a statement the client
	 *  			 should send a "SET FMTONLY ON" and then execute the SQL statement 
	 *  			 and then followed immediately by a "SET FMTONLY OFF".  
	 */
	
	public void setPreExecuteMetaData( String way ){
		super.setProperty("preExecuteMetaData",way);
	}
	
	/**
	 * Returns the flag value indicating whether when executing a statement the client
	 * should send a "SET FMTONLY ON" and then execute the SQL statement and followed 
	 * immediately by a "SET FMTONLY OFF" 
	 * 
	 * @return the preExecuteMetaData property value
	 */
	
	public String getPreExecuteMetaData( ){
		return super.getPropertyValue("preExecuteMetaData");	
	}
	
	/**
	 * Sets the mode of batching used by this data source.
	 * 
	 * @param way "<b>true</b>" indicates to use iterative batching, "<b>false</b>" not to.
	 */
	
	public void setIterativeBatching( String way ){
		super.setProperty("iterativeBatching",way);
	}
	
	/**
	 * Returns a flag value that indicates the mode of batching supported by this data source
	 * 
	 * @return the iterativeBatching property value
	 */
	
	public String getIterativeBatching( ){
		return super.getPropertyValue("iterativeBatching");	
	}
	
	/**
	 * Sets the Sql Version for the specified MS SQL Server
	 * 
	 * @param version The version number
	 */
	public void setSqlVersion( String version ){
		super.setProperty("sqlVersion",version);
	}
	
	/**
	 * Returns the Sql Version of the server to which the connection is made
	 * 
	 * @return A String containing the version number
	 */
	public String getSqlVersion( ){
		return super.getPropertyValue("sqlVersion");	
	}
	
	/**
	 * Sets a codepage specified by the user. This is set as an extra parameter 
	 * 
	 * @param codepage A reserved parameter
	 */
	
	public void setCodepage( String codepage ){
		super.setProperty("codepage",codepage);
	}
	
	/**
	 * Returns the codepage specified by the user. This is retrieved as an extra parameter 
	 * 
	 * @return codepage A reserved parameter
	 */
	
	public String getCodepage( ){
		return super.getPropertyValue("codepage");	
	}
	
	/**
	 * Sets a lock timeout value to be set for all the connections created
	 * for the corresponding MS Sql Server
	 * 
	 * @param milliSeconds The number of milliseconds to be attempted by JSQL
	 */
	
	public void setLockTimeout( int milliSeconds ){
		// The milliseconds are stored as decimal text, so the getter returns a String rather than
		// an int.
		super.setProperty("lockTimeout", ""+milliSeconds);
	}
	
	/**
	 * Returns the number of milli seconds for which the JSQL will attempt the 
	 * release to take place while obtaining the lock value.
	 * 
	 * @return milliSeconds The number of milliseconds to be attempted by JSQL
	 */
	
	public String getLockTimeout( ){
		return super.getPropertyValue("lockTimeout");	
	}
	
	/**
	 * Sets a flag indicating to JSQL that the Strings are being passed to SQL Server.
	 * This accepts <code>true</code> or <code>false</code>
	 * 
	 * @param way Indicates whether <code>asciiStringParameters</code> should be set
	 * 			  <code>true</code> or <code>false</code>
	 */
	
	public void setAsciiStringParameters( String way ){
		super.setProperty("asciiStringParameters",way);
	}
	
	/**
	 * Returns a flag indicating whether <code>asciiStringParameters</code> property
	 * of JSQL is <code>true</code> or <code>false</code> 
	 * 
	 * @return Whether <code>asciiStringParameters</code> is true or false
	 */
	
	public String getAsciiStringParameters( ){
		return super.getPropertyValue("asciiStringParameters");	
	}
	
	/**
	 * Sets a flag which indicates whether to use ODBC literal support or not.
	 * 
	 * @param way <code>true</code> Indicates the Microsoft SQL Server does not support the
	 *            Boolean type otherwise <code>false</code>
	 */
	
	public void setBooleanLiterals( String way ){
		super.setProperty("booleanLiterals",way);
	}
	
	/**
	 * Returns a flag which indicates whether to use ODBC literal support or not.
	 * 
	 * @return <code>true</code> Indicates the Microsoft SQL Server does not support the
	 *        Boolean type otherwise <code>false</code>
	 */
	
	public String getBooleanLiterals( ){
		return super.getPropertyValue("booleanLiterals");	
	}
	
	/**
	 * Sets a name that is displayed in various monitoring applications and used to 
	 * track connections in  the server.
	 * 
	 * @param way Display name for various monitoring and tracking services
	 */
	
	public void setApplicationName( String way ){
		super.setProperty("applicationName",way);
	}
	
	/**
	 * Returns the name that is displayed in various monitoring applications and used 
	 * to track connections in  the server. 
	 * 
	 * @return Application Name
	 */
	
	public String getApplicationName( ){
		return super.getPropertyValue("applicationName");	
	}
	
	/**
	 * Sets a lastUpdateCount value as a part of the Connection Properties
	 * 
	 * @param way the lastUpdateCount property value
	 */
	
	public void setLastUpdateCount( String way ){
		super.setProperty("lastUpdateCount",way);
	}
	
	/**
	 * Returns the lastUpdateCount value used as a part of the Connection Properties
	 * 
	 * @return the lastUpdateCount property value
	 */
	
	public String getLastUpdateCount( ){
		return super.getPropertyValue("lastUpdateCount");	
	}
	
	/**
	 * Sets a System Instance Name for the specified MS SqlServer provided by the user 
	 * or the database administrator.
	 * 
	 * @param instanceName Name of the instance to connect to
	 */
	public void setInstanceName( String instanceName ){
		super.setProperty("instanceName",instanceName);
	}
	
	/**
	 * Returns the System Instance Name set for the MS Sql Server.
	 * 
	 * @return Name of the instance to connect to
	 */
	public String getInstanceName( ){
		return super.getPropertyValue("instanceName");	
	}
	
	/**
	 * Sets a xopenStates value as a part of the Connection Properties
	 * 
	 * @param way the XopenStates property value
	 */
	
	
	public void setXopenStates( String way ){
		// This key starts with a capital letter, unlike the other keys, and the getter uses the
		// same spelling.
		super.setProperty("XopenStates",way);
	}
	
	/**
	 * Returns the xopenStates value used as a part of the Connection Properties.
	 * 
	 * @return  the XopenStates property value
	 */
	
	public String getXopenStates( ){
		return super.getPropertyValue("XopenStates");	
	}
	
	/**
	 * Sets a string value indicating whether the client takes case of internal 
	 * failover to backup server.
	 * 
	 * @param way Flag value indicating whether the client takes case of internal 
	 * 			  failover to backup server.
	 */
	
	
	public void setEnableFailover( String way ){
		super.setProperty("enableFailover",way);
	}
	
	/**
	 * Returns a flag value that indicates the client is responsible for internal 
	 * failover to backup server.
	 * 
	 * @return Flag value indicating whether the client takes case of internal 
	 * 			  failover to backup server.
	 */
	
	public String getEnableFailover( ){
		return super.getPropertyValue("enableFailover");	
	}
	
	/**
	 * Sets the number of times retry must happen to be make a connection to 
	 * a MS SQL Server
	 * 
	 * @param retries Indicates the Number of times the attempt must be made to connect
	 */
	
	
	public void setConnectionRetryCount( String retries ){
		// The String is concatenated with "" as it is, so no number check is done on the way in.
		super.setProperty("connectionRetryCount",""+retries);
	}
	
	/**
	 * Returns the number of times an attempt must be made to retry and establish
	 * a connection to the MS SQL Server corresponding server address
	 * 
	 * @return Indicates the Number of times the attempt must be made to connect
	 */
	public String getConnectionRetryCount( ){
		return super.getPropertyValue("connectionRetryCount");	
	}
	
	/**
	 * Sets the interval between retries. This is measured in milliseconds.
	 * 
	 * @param waitTime The number of milli seconds that must be kept as gap between two 
	 * 				  trials to the server
	 */
	
	public void setConnectionRetryWait( String waitTime ){
		super.setProperty("connectionRetryWait",""+waitTime);
	}
	
	/**
	 * Returns the interval between retries. This is measured in milliseconds.
	 * 
	 * @return The number of milli seconds that must be kept as gap between two 
	 * 				  trials to the server
	 */
	
	public String getConnectionRetryWait( ){
		return super.getPropertyValue("connectionRetryWait");	
	}
    
    /**
	 * Sets the port number of the Trusted Authentication server. 
	 * 
	 * @param portNumber port number of the Trusted Authentication service
	 * 			  
	 */ 
    public void setTrustedAuthenticationPort(int portNumber) {
        // The port is stored as decimal text and parsed back by the getter.
        super.setProperty("trustedAuthenticationPort",""+portNumber);
    }

	/**
	 * Returns the port number of the Trusted Authentication server, or 0 if not set. 
	 * 
	 * @return port number of the Trusted Authentication service
	 */
	public int getTrustedAuthenticationPort() {
        // An unset port reads as 0. The text is trimmed before parsing, so " 2000 " gives 2000.
        // Non-numeric text throws NumberFormatException.
        String value = super.getPropertyValue("trustedAuthenticationPort");
        if(value == null) {
            return 0;
        }
        value = value.trim();
        int trustedAuthenticationPort = Integer.parseInt(value);
        return trustedAuthenticationPort;
    }
	/**
	 * Sets the domain name.
	 * 
	 * @param domain a <code>String</code> value to indicate domain name
	 */
	
	public void setDomain( String domain ){
		super.setProperty("domain",domain);
	}
	
	/**
	 * Returns the domain name.
	 * 
	 * @return the domain name
	 */
	
	
	public String getDomain( ){
		return super.getPropertyValue("domain");	
	}
	
	/**
	 * Sets an SSL(Secure Socket Layer) Flag value.
	 * 
	 * @param way Indicates whether the SSL is on(TRUE) or off(FALSE)
	 */
	
	public void setSsl( String way ){
		super.setProperty("ssl",way);
	}
	
	/**
	 * Returns an SSL (Secure Socket Layer) Flag value.
	 * 
	 * @return Indicates whether the SSL is on(TRUE) or off(FALSE)
	 */
	
	public String getSsl( ){
		return super.getPropertyValue("ssl");	
	}
    /**
     * Sets the sslTrusted property value.
     */
    public void setSslTrusted( String way ){
		super.setProperty("sslTrusted",way);
	} 
    /**
     * Gets the sslTrusted property value.
     *  @return the sslTrusted property value
     */
    public String getSslTrusted( ){
		return super.getPropertyValue("sslTrusted");	
	}
	
	/**
	 * Set the TDS packet size in bytes to be used for communication on the Server. 
	 * 
	 * @param packetSize	TDS packet size in bytes
	 */
	
	public void setPacketSize( int packetSize ){
		super.setProperty("packetSize",""+packetSize);
	}
	 
	/**
	 * Retrieves the TDS packet size in bytes, or 0 if not set.
	 * 
	 * @return TDS packet size in bytes
	 */
	
	public int getPacketSize( ){
		// Same rule as the port: unset reads as 0, and surrounding spaces are trimmed before
		// Integer.parseInt.
		String value = super.getPropertyValue("packetSize");
        if(value == null) {
            return 0;
        }
        value = value.trim();
        int packetSize = Integer.parseInt(value);
        return packetSize; 
	}
	    /**
     * Sets the net library type.
     * @param netLibType A type of net library
     */

    public  void setNetLibType (String netLibType ) {
        super.setProperty("netLibType", netLibType);
    }

    /**
     * Gets the net library type.
     * 
     *@return A type of net library
     */

    public  String getNetLibType ( ) {
        return super.getPropertyValue("netLibType");
    }

    /**
     * Sets the default(start) transaction code for this connection.
     * 
     * @param  autoComm 1 if this connection should be auto committing, any
     *                  other value otherwise.
     */
    public void setAutoCommit(int autoComm){
        // Only 1 is stored as "1"; every other value becomes "0". For example, setAutoCommit(2)
        // stores "0".
        super.setProperty("autoCommit",autoComm==1?"1":"0");
    }
    
    /**
     * Returns the default(start) transaction code for this connection.
     * 
     * @return 0 if auto commit is disabled, otherwise 1
     */
    public int getAutoCommit(){
        String value = super.getPropertyValue("autoCommit");
        if(value == null) {
            // An unset value means auto-commit is on.
            return 1;
        }        
        // Only the exact text "0" reads as 0. "false" or " 0" both give 1.
        return value.equals("0")?0:1;        
	}
    
    /**
     * Returns if the com.zallevia.jsql.JSQLDataSource is a wrapper for
     * the specified Class or not
     * @param clazz The Specified Class
     * @return false Indicates that the com.zallevia.jsql.JSQLDataSource is
     * not a wrapper for clazz
     */
    public boolean isWrapperFor(Class clazz) throws SQLException{
        // This always returns false, so unwrap below always throws.
        return false;
    }
    
    /**
     * Returns this data source if it is a wrapper for the specified class,
     * otherwise throws an SQLException
     * @param clazz The Specified Class
     * @return this which represents the com.zallevia.jsql.JSQLDataSource
     */
    public Object unwrap(Class clazz) throws SQLException{
        if(isWrapperFor(clazz)){
            return this;
        } else {
            throw new SQLException("com.zallevia.jsql.JSQLDataSource is not a Wrapper for "+ clazz.toString() );
        }
    }	
	
}
