package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * This class is an implementation of the <code>DataSource</code> interface.
 * 
 *
 */
public class JSQLDataSource extends com.zallevia.datasource.BaseDatasource implements DataSource {
	
    /**
     * The class name of the Connection object to be returned.
     */    
	private static final String connectionClassName = "com.zallevia.jsql.JSQLConnection";	
	
    /**
     * Creates a data source that returns <code>JSQLConnection</code> objects.
     */    
    public JSQLDataSource() {
		// The base class receives this class name and the connection class name, and builds
		// JSQLConnection objects from them.
		super("com.zallevia.jsql.JSQLDataSource", connectionClassName);
	}			

    /**
     * Creates a data source that returns <code>JSQLConnection</code> objects and sets the 
     * name of the data source class.
	 * 
     * @param s name of the class of this data source.
     */    
	protected JSQLDataSource(String s) {
		// Subclasses pass their own class name but still get JSQLConnection objects.
		super(s, connectionClassName);
	}

    /**
     * Attempts to establish a connection with the data source that this data source represents.
     * @return the <code>Connection</code>
     * @throws SQLException if a database access error occurs
     */	
	public java.sql.Connection getConnection() throws SQLException {
		return super.getConnection();	
	}
	
    /**
     * Attempts to establish a connection with the data source that this data source represents.
     * @param user users name to use for logging into the database server
     * @param password password to be used for logging into the database server
     * @return the <code>Connection</code>
     * @throws SQLException if a database access error occurs
     */		
	public java.sql.Connection getConnection(String user, String password) throws SQLException {
		return super.getConnection(user, password);	
	}
	
	/**
	 * Every property below is stored as a string in the base class under the exact key shown, and
	 * the getters return that string unparsed.
	 */
	public void setDisableStatementPooling(String val) {
		super.setProperty("disableStatementPooling", val);
	}
	
	public String getDisableStatementPooling() {
		return super.getPropertyValue("disableStatementPooling");
	}
	
	public void setTrustedAuthentication(String val) {
		super.setProperty("trustedAuthentication", val);
	}
	
	public String getTrustedAuthentication() {
		return super.getPropertyValue("trustedAuthentication");
	}
	
	public void setSelectMethod(String val) {
		super.setProperty("selectMethod", val);
	}
	
	public String getSelectMethod() {
		return super.getPropertyValue("selectMethod");
	}
	
	public void setPreExecuteMetaData(String val) {
		super.setProperty("preExecuteMetaData", val);
	}
	
	public String getPreExecuteMetaData() {
		return super.getPropertyValue("preExecuteMetaData");
	}
	
	public void setIterativeBatching(String val) {
		super.setProperty("iterativeBatching", val);
	}	
	
	public String getIterativeBatching() {
		return super.getPropertyValue("iterativeBatching");
	}
	
	public void setSqlVersion(String val) {
		super.setProperty("sqlVersion", val);
	}	
	
	public String getSqlVersion() {
		return super.getPropertyValue("sqlVersion");
	}
	
	public void setCodepage(String val) {
		super.setProperty("codepage", val);
	}	
	
	public String getCodepage() {
		return super.getPropertyValue("codepage");
	}
	
	/**
	 * The int is stored as its decimal string, so getLockTimeout returns a String, not an int.
	 */
	public void setLockTimeout(int val) {
		super.setProperty("lockTimeout", val+"");
	}
	
	public String getLockTimeout() {
		return super.getPropertyValue("lockTimeout");
	}
	
	public void setAsciiStringParameters(String val) {
		super.setProperty("asciiStringParameters", val);
	}
	
	public String getAsciiStringParameters() {
		return super.getPropertyValue("asciiStringParameters");
	}
	
	public void setBooleanLiterals(String val) {
		super.setProperty("booleanLiterals", val);
	}
	
	public String getBooleanLiterals() {
		return super.getPropertyValue("booleanLiterals");
	}
	
	public void setApplicationName(String val) {
		super.setProperty("applicationName", val);
	}
	
	public String getApplicationName() {
		return super.getPropertyValue("applicationName");
	}
	
	public void setLastUpdateCount(String val) {
		super.setProperty("lastUpdateCount", val);
	}	
	
	public String getLastUpdateCount() {
		return super.getPropertyValue("lastUpdateCount");
	}
	
	public void setInstanceName(String val) {
		super.setProperty("instanceName", val);
	}
	
	public String getInstanceName() {
		return super.getPropertyValue("instanceName");
	}
	
	/**
	 * This key starts with a capital X, unlike the others, so lookups must use this exact
	 * spelling.
	 */
	public void setXopenStates(String val) {
		super.setProperty("XopenStates", val);
	}
	
	public String getXopenStates() {
		return super.getPropertyValue("XopenStates");
	}
	
	public void setEnableFailover(String val) {
		super.setProperty("enableFailover", val);
	}
	
	public String getEnableFailover() {
		return super.getPropertyValue("enableFailover");
	}
	
	/**
	 * Appending "" to a String argument turns null into the text "null" rather than storing null.
	 */
	public void setConnectionRetryCount(String val) {
		super.setProperty("connectionRetryCount", val+"");
	}
	
	public String getConnectionRetryCount() {
		return super.getPropertyValue("connectionRetryCount");
	}
	
	public void setConnectionRetryWait(String val) {
		super.setProperty("connectionRetryWait", val+"");
	}
	
	public String getConnectionRetryWait() {
		return super.getPropertyValue("connectionRetryWait");
	}	
	
	/**
	 * The port is stored as a string and parsed back into an int by the getter.
	 */
	public void setTrustedAuthenticationPort(int val) {
		super.setProperty("trustedAuthenticationPort", val+"");
		
	}		
	
	/**
	 * An unset value gives 0. Whitespace is trimmed, and non-numeric text throws
	 * NumberFormatException.
	 */
	public int getTrustedAuthenticationPort() {
		String value = super.getPropertyValue("trustedAuthenticationPort");
		if (value == null)
			return 0;
		return Integer.parseInt(value.trim());
	}
	
	/**
	 * The domain accessors are private, so domain cannot be set as a bean property on this class.
	 */
	private void setDomain(String val) {
		super.setProperty("domain", val);
	}
	
	private String getDomain() {
		return super.getPropertyValue("domain");
	}
    
    /**
    * Set true to support SSL connection encryption.
    * 
    * @param val true to specify SSL connection encryption support.
    */
   public void setSsl(String val){
	   // The value is stored exactly as given, and the base class keeps it unchecked.
	   super.setProperty("ssl", val);
   }
   
   /**
    * Returns the value of ssl
    *
    * @return the ssl property value
    */
   public String getSsl(){
		return super.getPropertyValue("ssl");	
   }
   
   /**
    * Set true to support Trusted SSL connection encryption.
    * 
    * @param val true to specify Trusted SSL connection encryption support.
    */   
   public void setSslTrusted(String val){
	   super.setProperty("sslTrusted", val);
   }
   
   /**
    * Returns the value of sslTrusted
    *
    * @return the sslTrusted property value
    */
   public String getSslTrusted(){
		return super.getPropertyValue("sslTrusted");	
   }   
}
