package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

/**
 * Data source for JSQL connections. Its settings are kept as named properties of the base data source.
 */
public class JSQLDataSource extends BaseDatasource implements javax.sql.DataSource {

	/**
	 * Passed to the base class, together with the data source class name, by both constructors.
	 */
	private static final String CONNECTION_CLASS_NAME = "com.zallevia.jsql.JSQLConnection";

	public JSQLDataSource() {
		super("com.zallevia.jsql.JSQLDataSource", CONNECTION_CLASS_NAME);
	}

	/**
	 * For subclasses, which name their own data source class but keep the same connection class.
	 */
	protected JSQLDataSource(String dataSourceClassName) {
		super(dataSourceClassName, CONNECTION_CLASS_NAME);
	}

	/**
	 * Implementation of getConnection() as required by the data source contract.
	 *
	 * @returns JSQLConnection
	 * @throws SQLException
	 */
	public java.sql.Connection getConnection()
			throws java.sql.SQLException {
		// Delegates unchanged to the base data source.
		return super.getConnection();
	}

	/**
	 * Creates an implementation of sql Connection.
	 *
	 * @param user
	 * @param password
	 * @returns JSQLConnection
	 * @throws SQLException
	 */
	public java.sql.Connection getConnection(String user, String password)
			throws java.sql.SQLException {
		return super.getConnection(user, password);
	}

	/**
	 * disableStatementPooling : disables statement pooling
	 */
	public void setDisableStatementPooling(String disableStatementPooling) {
		// Each setting is a named string property of the base data source. The name string is the
		// key it is stored and read under, so the setter and getter must use the same one.
		super.putProperty("disableStatementPooling", disableStatementPooling);
	}

	public String getDisableStatementPooling() {
		return super.getProperty("disableStatementPooling");
	}

	/**
	 * sqlVersion : the SQL version of the server
	 */
	public void setSqlVersion(String sqlVersion) {
		super.putProperty("sqlVersion", sqlVersion);
	}

	public String getSqlVersion() {
		return super.getProperty("sqlVersion");
	}

	/**
	 * codepage : the codepage the driver uses for character data
	 */
	public void setCodepage(String codepage) {
		super.putProperty("codepage", codepage);
	}

	public String getCodepage() {
		return super.getProperty("codepage");
	}

	/**
	 * lockTimeout : the time the driver waits for a lock to be removed; stored as a string property
	 */
	public void setLockTimeout(int lockTimeout) {
		// Stored as decimal text, e.g. 30 becomes "30", and read back as a String.
		super.putProperty("lockTimeout", ("" + lockTimeout));
	}

	public String getLockTimeout() {
		return super.getProperty("lockTimeout");
	}

	/**
	 * asciiStringParameters : whether string parameters are passed as ASCII strings
	 */
	public void setAsciiStringParameters(String asciiStringParameters) {
		super.putProperty("asciiStringParameters", asciiStringParameters);
	}

	public String getAsciiStringParameters() {
		return super.getProperty("asciiStringParameters");
	}
	
	/**
	 * booleanLiterals : whether Boolean parameters are sent as literals
	 */
	public void setBooleanLiterals(String booleanLiterals){
		super.putProperty("booleanLiterals", booleanLiterals);
	}
	
	public String getBooleanLiterals(){
		return super.getProperty("booleanLiterals");
	}
	
	/**
	 * lastUpdateCount : whether only the last update count is reported
	 */		
	public void setLastUpdateCount(String lastUpdateCount){
		super.putProperty("lastUpdateCount", lastUpdateCount);
	}
	
	public String getLastUpdateCount(){
		return super.getProperty("lastUpdateCount");
	}

}
