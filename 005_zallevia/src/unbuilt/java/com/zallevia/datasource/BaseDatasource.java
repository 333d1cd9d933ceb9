package com.zallevia.datasource;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import com.zallevia.log.Log;

/**
 * Datasource class
 */
public class BaseDatasource implements Referenceable, Serializable {
	/**
	 * All bean settings are kept here as strings and handed as-is to the driver's connect. Keys
	 * are bean property names such as "serverName" and "portNumber".
	 */
	protected Properties properties = new Properties();
	private String driverClassName;
	private String implClassName;
	private Class driverClass;
	private Method connectMethod;
	protected static final boolean DEBUG = false;
	protected boolean logEnabled;
	/**
	 * driverClassName must name a class with a public no-arg constructor and a public
	 * connect(Properties, BasePooledConnection). implClassName is the class recorded in JNDI
	 * references.
	 */
	protected BaseDatasource(String implClassName, String driverClassName) {
		this.driverClassName = driverClassName;
		this.implClassName = implClassName;
	}
	/**
	 * Resolves the driver and its connect method. It runs once, lazily, from createConnection.
	 */
	private void loadDriver() throws SQLException {
		try {
			driverClass = Class.forName(driverClassName);
			Class[] args;
			// These class caches are static and shared by all instances.
			if (propertiesClass == null) propertiesClass = loadClass("java.util.Properties");
			if (pooledConnectionClass == null) pooledConnectionClass = loadClass("com.zallevia.datasource.BasePooledConnection");
			args = new Class[] { propertiesClass, pooledConnectionClass };
			connectMethod = driverClass.getMethod("connect", args);
		} catch (Exception ex) { 
			ex.printStackTrace();  throw new SQLException(ex.toString()); }
	}
	/**
	 * Creates a property that is passed to the driver when connecting
	 * 
	 * @param key
	 *        property keyword
	 * @param value
	 *        property value
	 */
	protected void putProperty(String key, String value) {
		// A null key or value is ignored, so calling a setter with null keeps the earlier value
		// rather than clearing it.
		if (key == null) return;
		if (value == null) return;
		properties.setProperty(key, value);
	}
	/**
	 * Returns a value of a connection property
	 * 
	 * @param key
	 *        property keyword
	 * @return value
	 */
	protected String getProperty(String key) {
		if (key == null) return null;
		String value = properties.getProperty(key);
		return value;
	}
	/**
	 * Returns an integer value of a connection property
	 * 
	 * @param key
	 *        property keyword
	 * @return value
	 */
	protected int getIntProperty(String key) {
		// An unset key reads as 0. A non-numeric stored value throws NumberFormatException.
		String par = getProperty(key);
		if (par == null) return 0;
		int val = Integer.parseInt(par.trim());
		return val;
	}

	static Class propertiesClass;
	static Class pooledConnectionClass;

	/**
	 * Credentials are written into the shared properties, so they stay in effect for later
	 * getConnection() calls on this instance. A null keeps the previous value.
	 */
	protected synchronized Connection connectWithCredentials(String user, String password,
		BasePooledConnection pc)
		throws SQLException {
		if (user != null) properties.put("user", user);
		if (password != null) properties.put("password", password);
		return createConnection(pc);
	}

	/** write a message to the log if logging is enabled */
	protected void logMessage(Class clazz, String s) {
		if (!logEnabled) return;
		Log.log(clazz + " " + s);
	}

	/** called from getConnection to do the work */
	protected synchronized Connection createConnection(BasePooledConnection pc) throws SQLException {
		// driverClass is null only before the first connection. logEnabled is sampled only then,
		// so a sink attached afterwards is not seen by logMessage on this instance.
		if (driverClass == null) {
			loadDriver();
			logEnabled = Log.isEnabled();
		}
		try {
			// A new driver instance is created for every connection.
			Object conn = driverClass.newInstance();
			Object[] args = new Object[2];
			args[0] = properties;
			// pc is null for unpooled connections.
			args[1] = pc; // may be null
			if (logEnabled) logMessage(getClass(), "Creating java.sql.Connection");
			Connection connect = (Connection) connectMethod.invoke(conn, args);
			return connect;
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the caller sees the driver's own message.
			throw new SQLException(e.getTargetException().toString());
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	/** Returns a java.sql.Connection */
	public Connection getConnection() throws SQLException {
		return createConnection(null);
	}

	/** Returns a java.sql.Connection */
	public Connection getConnection(String username, String password) throws SQLException {
		return connectWithCredentials(username, password, null);
	}

	/** Define generic connection parameters */
	public void setParameterValue(String keyword, String value) {
		putProperty(keyword, value);
	}

	/** Define generic connection parameters */
	public void setParameterValue(Properties values) {
		if (values == null) return;
		Enumeration enu = values.propertyNames();
		while (enu.hasMoreElements()) {
			Object key = enu.nextElement();
			if (key == null) continue;
			Object value = values.get(key);
			if (value == null) continue;
			putProperty(key.toString(), value.toString());
		}
	}

	// The JavaBean methods.

	/** Defines the IP Address or DNS name of the server to connect to */
	public void setServerName(String newServerName) {
		putProperty("serverName", newServerName);
	}

	/** Returns the IP Address of the server to connect to */
	public String getServerName() {
		return getProperty("serverName");
	}

	/** Defines the server TCP port. */
	public void setPortNumber(int newPort) {
		// Stored as a decimal string, for example 5000 becomes "5000", and parsed back by
		// getPortNumber.
		putProperty("portNumber", "" + newPort);
	}

	/** Returns the server TCP port, or 0 if not set. */
	public int getPortNumber() {
		String val = getProperty("portNumber");
		if (val == null) return 0;
		return Integer.parseInt(val.trim());
	}

	/** Database Name to connect to */
	public void setDatabaseName(String newDbname) {
		putProperty("databaseName", newDbname);
	}

	/** Database Name to connect to */
	public String getDatabaseName() {
		return getProperty("databaseName");
	}

	/** Database Name to connect to */
	public void setDatabase(String newDbname) {
		setDatabaseName(newDbname);
	}

	/** Database Name to connect to */
	public String getDatabase() {
		return getDatabaseName();
	}

	/** The user name to connect with */
	public void setUser(String newUser) {
		putProperty("user", newUser);
	}

	/** The user name to connect with */
	public String getUser() {
		return getProperty("user");
	}

	/**
	 * Defines the password for the given user account. The password itself is
	 * stored in clear text.
	 */
	public void setPassword(String newPassword) {
		putProperty("password", newPassword);
	}

	/** Returns the password */
	public String getPassword() {
		return getProperty("password");
	}

	/** Plain description of the datasource */
	public void setDescription(String newDescription) {
		putProperty("description", newDescription);
	}

	/** Plain description of the datasource */
	public String getDescription() {
		return getProperty("description");
	}

	/** Defines the maximum timeout of a login attempt */
	public void setLoginTimeout(int newTimeout) {
		putProperty("loginTimeout", "" + newTimeout);
	}

	/** Returns the maximum timeout of a login attempt */
	public int getLoginTimeout() {
		return getIntProperty("loginTimeout");
	}

	/** Associates a printwriter with the datasource for driver logging. */
	public void setLogWriter(PrintWriter out) {
		// Log.writer is static, so this replaces the writer for every datasource in the JVM. null
		// leaves it unchanged.
		Log.attachWriter(this, out);
	}

	/**
	 * Returns the log writer used for driver logging.
	 */
	public PrintWriter getLogWriter() {
		// May return a writer attached through another instance.
		return Log.writer;
	}

	/**
	 * Log to a File.
	 */
	public void setLogfile(String str) {
		// The path is always stored, but only the first log file opened in the JVM is actually
		// used.
		putProperty("logfile", str);
		Log.openLogFile(this, str);
	}

	/**
	 * Return logfile name
	 */
	public java.lang.String getLogfile() {
		return getProperty("logfile");
	}

	/**
	 * Defines the maximum number of Connections inside the connection pool.
	 */
	public void setMaxPoolSize(int newInt) {
		putProperty("maxPoolSize", "" + newInt);
	}

	/**
	 * Returns the maximum number of Connections being pooled at one time.
	 */
	public int getMaxPoolSize() {
		return getIntProperty("maxPoolSize");
	}

	/**
	 * Defines the minimum pool size.
	 */
	public void setMinPoolSize(int newInt) {
		putProperty("minPoolSize", "" + newInt);
	}

	/**
	 * Returns the minimum pool size
	 */
	public int getMinPoolSize() {
		return getIntProperty("minPoolSize");
	}

	/**
	 * The maximum time that a Connection may exist unused inside the pool.
	 */
	public void setMaxIdleTime(int newInt) {
		putProperty("maxIdleTime", "" + newInt);
	}

	/** Returns the maximum idle time */
	public int getMaxIdleTime() {
		return getIntProperty("maxIdleTime");
	}

	public void setInitialPoolSize(int newInt) {
		putProperty("initialPoolSize", "" + newInt);
	}

	public int getInitialPoolSize() {
		return getIntProperty("initialPoolSize");
	}

	/**
	 * Sets the property cycle.
	 */
	public void setPropertyCycle(int newInt) {
		putProperty("propertyCycle", "" + newInt);
	}

	/**
	 * Gets the property cycle.
	 */
	public int getPropertyCycle() {
		return getIntProperty("propertyCycle");
	}

	/**
	 * Same as setPropertyCycle
	 */
	public void setManagementCycleTime(int newInt) {
		// Shares the "propertyCycle" key with setPropertyCycle.
		setPropertyCycle(newInt);
	}

	/**
	 * Same as getPropertyCycle
	 */
	public int getManagementCycleTime() {
		return getPropertyCycle();
	}

	/**
	 * Sets the table used to verify connections.
	 */
	public void setConnectionVerifyTable(String newString) {
		putProperty("connectionVerifyTable", newString);
	}

	/**
	 * Gets the table used to verify connections.
	 */
	public String getConnectionVerifyTable() {
		return getProperty("connectionVerifyTable");
	}

	/**
	 * Each public setX on the implementation class that has a matching getX with a non-null value
	 * becomes an address named X. For example, getPortNumber() returning 5000 adds
	 * "PortNumber"="5000". The factory turns each address back into a call to "set"+X.
	 */
	public Reference getReference() {
		Object tis = this;
		Reference ref = new Reference(tis.getClass().getName(), "com.zallevia.datasource."
				+ "BaseDataSourceObjectFactory", null);
		ref.add(new javax.naming.StringRefAddr("class", implClassName));
		try {
			// Getters are invoked on this object, so implClassName must name this object's class
			// or a supertype of it. Any failure returns the reference with the addresses added so
			// far.
			Method[] allMethods = Class.forName(implClassName).getMethods();
			for (int i = 0; i < allMethods.length; i++) {
				Method met = allMethods[i];
				String mname = met.getName();
				if (mname.startsWith("set") == false) continue;
				String pname = mname.substring(3, mname.length());
				String getname = "get" + pname;
				Method gm = null;
				for (int j = 0; j < allMethods.length; j++) {
					Method gm1 = allMethods[j];
					if (gm1.getName().equals(getname) && gm1.getParameterTypes().length == 0) {
						gm = gm1;
						break;
					}
				}
				if (gm == null) continue;
				// Int getters return 0 when unset, and that 0 is still added.
				Object ret = gm.invoke(tis);
				if (ret == null) continue;
				String sval = ret.toString();
				ref.add(new StringRefAddr(pname, sval));
			}
		} catch (Exception ex) {
		}
		return ref;
	}

	/**
	 * A missing class becomes an Error, not an SQLException.
	 */
	static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
