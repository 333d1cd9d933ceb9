package com.zallevia.datasource;

import com.zallevia.jsql.Util;
import com.zallevia.logging.Logger;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 *  This is the base class for JSQLConnectionPoolDatasource and JSQLDataSource. It contains
 *  connection properties and general properties such as url, user and password
 *  as well as properties for connection pooling. It implements Referenceable
 *  interface for storing this class in JNDI registry. The class is used to create
 *  connections to database.
 */
public class BaseDatasource implements Referenceable, Serializable
{
	/**
	 *  Debugging flag
	 */
	public final static boolean debugLog = false;

	/**
	 *  The java.util.logging logger of the data sources, and the name they log under
	 */
	protected final static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zallevia.jsql.DataSource");
	protected final String loggingClassName = getClass().getName() + "@" + Integer.toHexString(hashCode());

	/**
	 *  A list of connection properties to be set by the user
	 */
	protected Properties properties = new Properties();

	/**
	 *  A flag to indicate whether JSQLDriver is logging data
	 */
	protected boolean isLogging;

	/**
	 *  Classes required by reflection to create JSQLConnection
	 */
	private final String connectionClassString;
	/**
	 * Stored as the reference's "class" address so the factory rebuilds this exact subclass.
	 * Neither class is loaded here, so a bad name only shows up in getReference or
	 * getDBConnection.
	 */
	private final String datasourceClassString;
	private Class connectionClass;
	private Method connectionMethod;
	/**
	 * Counts connection creations in progress. It is volatile so polling threads see releases, and
	 * it is changed only through the synchronized incrementConnectionBacklogged.
	 */
	private volatile int connectionsBacklogged;
	/**
	 * 0 turns off backlog limiting. It is kept in sync with the "maxConnectionBacklog" property
	 * only by that property's getter and setter.
	 */
	private int maxConnectionBacklog;

	protected BaseDatasource(String datasourceClassString,
			String connectionClassString)
	{
		this.connectionClassString = connectionClassString;
		this.datasourceClassString = datasourceClassString;
	}

	/**
	 *  This method returns a reference object needed for storing this datasource in JNDI registry.
	 *
	 *@return    Reference created from this datasource
	 */
	@Override
	public Reference getReference()
	{
		// Every public setter that has a getter of the same suffix becomes a string address, e.g.
		// setPortNumber/getPortNumber gives "PortNumber" = "5000". Getters that return null are
		// left out. BaseDataSourceObjectFactory rebuilds the object from these addresses.
		Reference ref = new Reference(getClass().getName(), 
				BaseDataSourceObjectFactory.class.getName(), null);

		ref.add(new StringRefAddr("class", datasourceClassString));

		Class dsClass = null;
		try
		{
			dsClass = Class.forName(datasourceClassString);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			// If the datasource class cannot be loaded, no reference is returned at all.
			return null;
		}

		Method[] methods = dsClass.getMethods();

		for (Method m : methods)
		{
			String prop = m.getName();

			if (prop.startsWith("set"))
				prop = prop.substring(3, prop.length());
			else
				continue;

			// The getter is matched by name alone, and the first match in getMethods order is
			// used.
			String getName = "get" + prop;
			Method getMeth = null;

			for (Method method : methods)
			{
				String name = method.getName();
				if (name.equals(getName))
				{
					getMeth = method;
					break;
				}

			}

			if (getMeth == null)
				continue;

			try
			{
				Object val = getMeth.invoke(this);
				if (val != null)
				{
					// Values are kept only as text. On rebuild they can come back only through an
					// int or String setter.
					ref.add(new StringRefAddr(prop, val.toString()));
				}
			}
			catch (InvocationTargetException e)
			{
				System.out.println("InvocationTargetException Method:"
						+ getMeth.toString());
				e.getTargetException().printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				System.out.println("IllegalAccessException Method:"
						+ getMeth.toString());
				e.printStackTrace();
			}
		}

		return ref;
	}

	//
	// Standard JDBC methods
	//

	/**
	 *  Gets a connection from this datasource
	 *
	 *@return                 The connection value
	 *@exception  SQLException  Thrown if connection cannot be created
	 */
	public Connection getConnection() throws SQLException
	{
		return getDBConnection(null);
	}

	/**
	 *  Gets a connection from this datasource for the given user
	 *
	 *@param  username  User name for connection
	 *@param  password  Password for connection
	 *@return           The connection value
	 *@exception  SQLException
	 */
	public Connection getConnection(String username, String password)
			throws SQLException
	{
		// The credentials given here replace the stored user and password in the shared
		// properties.
		return getDBConnection(username, password, null);
	}

	//
	//   Setter for all properties. Pre: property parameter names are case sensitive
	//   Currently supported property names:
	//   url:      URL
	//   user:      Connection user
	//   password:   Connection password
	//   logfile:   File for logging on the server program
	//   propertyCycle: The frequency in seconds that the cleanup thread kicks
	//                  into action. This flag is used for cleaning up connections
	//                  that are unusued and for reconnecting errorneous connections
	//   connectionVerifyTable: This is a table name that this JSQLDriver will use
	//   to verify that a connection is viable.
	//

	/**
	 *  Sets a particular property of this datasource. Latter overrides the former if
	 *  properties file already set a former property
	 *
	 *@param  propertyName   Description of the Parameter
	 *@param  propertyValue  Description of the Parameter
	 */

	public void setProperty(String propertyName, String propertyValue)
	{
		// "logfile" redirects the logger before the value is stored.
		if (propertyName != null && propertyName.equals("logfile")
				&& propertyValue != null)
			Logger.setCustomLogFile(this, propertyValue);

		setPropertyValue(propertyName, propertyValue);
	}

	/**
	 *  Gets the current url of the datasource
	 *
	 *@return    Current url
	 */
	public String getUrl()
	{
		return this.getPropertyValue("url");
	}

	/**
	 *  Sets the url which forms the basis of the connection
	 *
	 *@param  url  url string of the connection
	 */
	public void setUrl(String url)
	{
		// Properties parsed from the URL are applied first, then the URL itself is stored. A null
		// or unparsable URL is ignored and earlier values stay.
		if (url == null)
			return;

		try
		{
			Properties props = Util.parseUrl(url);
			setProperties(props);
		}
		catch (ParseException e)
		{
			return;
		}
		setProperty("url", url);
	}

	/**
	 *  Gets the current url value of this datasource
	 *
	 *@return    Current URL property
	 */
	public String getURL()
	{
		return this.getUrl();
	}

	/**
	 *  Sets the url for the datasource
	 *
	 *@param  url  New url
	 */
	public void setURL(String url)
	{
		this.setUrl(url);
	}

	/**
	 *  Gets the properties which forms the basis of connection to database
	 *
	 *@return    Properties which forms the basis of the connection
	 */
	public Properties getProperties()
	{
		// Returns the live Properties object. Changes to it affect every later connection.
		return this.properties;
	}

	/**
	 *  Sets all the properties of this datasource
	 *
	 *@param  properties  Properties of this datafsource
	 */
	public void setProperties(Properties properties)
	{
		if (properties == null)
			return;

		// propertyNames also lists the defaults of the given Properties. Each entry goes through
		// setProperty, so a "logfile" key also reaches the logger.
		Enumeration en = properties.propertyNames();

		while (en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			if (key == null)
				continue;

			String value = properties.getProperty(key);
			if (value == null)
				continue;

			setProperty(key, value);
		}
	}

	/**
	 *  Gets the server name for the datasource
	 *
	 *@return    Current server name
	 */
	public String getServerName()
	{
		return this.getPropertyValue("serverName");
	}

	/**
	 *  Sets the server name part of the JDBC URL for the connection
	 *
	 *@param  serverName  Server name
	 */
	public void setServerName(String serverName)
	{
		setProperty("serverName", serverName);
	}

	/**
	 *  Gets the current port number for server
	 *
	 *@return    Current port number
	 */
	public int getPortNumber()
	{
		// Unset gives 0. Non-numeric text throws NumberFormatException.
		String s = this.getPropertyValue("portNumber");
		if (s == null)
			return 0;
		return Integer.parseInt(s.trim());
	}

	/**
	 *  Sets the port number for the server
	 *
	 *@param  portNumber  Port number for server
	 */
	public void setPortNumber(int portNumber)
	{
		this.setProperty("portNumber", "" + portNumber);
	}

	/**
	 *  Gets the current database name
	 *
	 *@return    Current database name
	 */
	public String getDatabaseName()
	{
		return this.getPropertyValue("databaseName");
	}

	/**
	 *  Sets the database for this datasource
	 *
	 *@param  databaseName  Database name
	 */
	public void setDatabaseName(String databaseName)
	{
		this.setProperty("databaseName", databaseName);
	}

	/**
	 *  Gets the current database name
	 *
	 *@return    Current database name
	 */
	public String getDatabase()
	{
		return this.getDatabaseName();
	}

	/**
	 *  Sets the database name for the datasource
	 *
	 *@param  databaseName  Database name
	 */
	public void setDatabase(String databaseName)
	{
		this.setDatabaseName(databaseName);
	}

	/**
	 *  Gets the user for this datasource
	 *
	 *@return    User
	 */
	public String getUser()
	{
		return this.getPropertyValue("user");
	}

	/**
	 *  Sets the user for this datasource
	 *
	 *@param  user  New user
	 */
	public void setUser(String user)
	{
		this.setProperty("user", user);
	}

	/**
	 *  Gets the current password for this datasource
	 *
	 *@return    Current password
	 */
	public String getPassword()
	{
		return this.getPropertyValue("password");
	}

	/**
	 *  Sets the password for this datasource
	 *
	 *@param  password  Password
	 */
	public void setPassword(String password)
	{
		this.setProperty("password", password);
	}

	/**
	 *  Gets the current description of the datasource
	 *
	 *@return    Current description
	 */
	public String getDescription()
	{
		return this.getPropertyValue("description");
	}

	/**
	 *  Sets the description of the datasource
	 *
	 *@param  description  Description
	 */
	public void setDescription(String description)
	{
		this.setProperty("description", description);
	}

	/**
	 *  Gets the login timeout when getting a connection
	 *
	 *@return    Login timeout in seconds
	 */
	public int getLoginTimeout()
	{
		return this.getPropertyValueInt("loginTimeout");
	}

	/**
	 *  Sets the login timeout when trying to connect to server
	 *
	 *@param  seconds  Login timeout in seconds
	 */
	public void setLoginTimeout(int seconds)
	{
		this.setProperty("loginTimeout", seconds + "");
	}

	public java.util.logging.Logger getParentLogger()
	{
		return java.util.logging.Logger.getLogger("com.zallevia.jsql");
	}

	/**
	 *  Gets the log writer for this datasource
	 *
	 *@return    Log writer for this datasource
	 */
	public PrintWriter getLogWriter()
	{
		// Comes from Logger's shared state, not from this datasource.
		return Logger.logWriter;
	}

	/**
	 *  Sets the log writer for the datasource
	 *
	 *@param  out  Output object to which log writer is set to
	 */
	public void setLogWriter(PrintWriter out)
	{
		Logger.setLogWriter(this, out);
	}

	/**
	 *  Gets the filename to which this JDBC driver logs current activity
	 *
	 *@return    Name of the logfile
	 */
	public String getLogfile()
	{
		return this.getPropertyValue("logfile");
	}

	/**
	 *  Sets the filename to which logging will be done
	 *
	 *@param  file  Filename
	 */
	public void setLogfile(String file)
	{
		// setProperty already tells the logger about a non-null file. This call also runs when
		// file is null.
		this.setProperty("logfile", file);
		Logger.setCustomLogFile(this, file);
	}

	/**
	 *  Gets the max number of connections allowed in this datasource pool
	 *
	 *@return    Max number of connections allowed in this pool
	 */
	public int getMaxPoolSize()
	{
		return this.getPropertyValueInt("maxPoolSize");
	}

	/**
	 *  Sets the max number of connections for the datasource pool
	 *
	 *@param  maxConnections  Max number of connections in the pool
	 */
	public void setMaxPoolSize(int maxConnections)
	{
		this.setProperty("maxPoolSize", maxConnections + "");
	}

	/**
	 *  Gets the minimum number of connections expected in the datasource pool
	 *
	 *@return    Minimum number of connections
	 */
	public int getMinPoolSize()
	{
		return this.getPropertyValueInt("minPoolSize");
	}

	/**
	 *  Sets the number of minimum connections expected of datasource pool
	 *
	 *@param  minSize  Min size of connections
	 */
	public void setMinPoolSize(int minSize)
	{
		this.setProperty("minPoolSize", minSize + "");
	}

	/**
	 *  Gets the maximum number of seconds that connections will be allowed to
	 *  remain unused before they are moved from the active to the idle pool.
	 *
	 *@return    The maximum idle time in seconds
	 */
	public int getMaxIdleTime()
	{
		return this.getPropertyValueInt("maxIdleTime");
	}

	/**
	 *  Sets the the maximum number of seconds that connections will be allowed to
	 *  remain unused before they are moved from the active to the idle pool.
	 *
	 *@param  seconds  Seconds
	 */
	public void setMaxIdleTime(int seconds)
	{
		this.setProperty("maxIdleTime", seconds + "");
	}

	/**
	 *  Gets the initial number of connections in the pool when it is first created.
	 *
	 *@return    Initial pool size
	 */
	public int getInitialPoolSize()
	{
		return this.getPropertyValueInt("initialPoolSize");
	}

	/**
	 *  Sets the initial number of connections in the pool when it is created
	 *
	 *@param  size  Size of initial pool
	 */
	public void setInitialPoolSize(int size)
	{
		this.setProperty("initialPoolSize", size + "");
	}

	/**
	 *  Gets the number of seconds between times when the datasouce tries to read
	 *  properties from URL, maintains the connection pool and pings each connection.
	 *
	 *@return    Number of seconds between property cycles
	 */
	public int getPropertyCycle()
	{
		return this.getPropertyValueInt("propertyCycle");
	}

	/**
	 *  Sets the number of seconds between property cycles. propertyCycle also
	 *  controls the frequency of running connection pool cleanups and pings to connections
	 *
	 *@param  seconds  Number of seconds between cycles
	 */
	public void setPropertyCycle(int seconds)
	{
		this.setProperty("propertyCycle", seconds + "");
	}

	/**
	 *  Gets the number of seconds between datasource property cyles. Property cycles
	 *  do a high variety of reading and installing property cycles from the datasource
	 *  url to the datasource itself, perfomring maintenance on its connection pool
	 *  and so on.
	 *
	 *@return    Number of seconds between datasource maintenance cycles
	 */
	public int getManagementCycleTime()
	{
		return getPropertyCycle();
	}

	/**
	 *  Sets the number of seconds between datasource property cyles. Property cycles
	 *  do a high variety of reading and installing property cycles from the datasource
	 *  url to the datasource itself, perfomring maintenance on its connection pool
	 *  and so on.
	 *
	 *@param  seconds  Number of seconds between datasource management cycle
	 */
	public void setManagementCycleTime(int seconds)
	{
		setPropertyCycle(seconds);
	}

	/**
	 *  Gets the table used for pinging connections
	 *
	 *@return    Table name for pinging connections
	 */
	public String getConnectionVerifyTable()
	{
		return this.getPropertyValue("connectionVerifyTable");
	}

	/**
	 *  Sets the table for pinging each connection with a SELECT * FROM table.
	 *  Informs the datasource what table to use to ping connection
	 *
	 *@param  table  Table name for pinging connections
	 */
	public void setConnectionVerifyTable(String table)
	{
		this.setProperty("connectionVerifyTable", table);
	}

	/**
	 *  Gets the setting for the maximum number of connections that may be waiting in the connection
	 *  backlog at any given time. If the backlog stays exhausted, subsequent requests for connections will
	 *  result in exceptions being thrown. If maxConnectionBacklog is set to '0', backlog is turned off and
	 *  requests for connections are processed based on available connections.
	 *
	 *@return    Maximum connection backlog length
	 */
	public String getMaxConnectionBacklog()
	{
		// Reading this also reloads the cached int limit from the stored text. A value that
		// arrived through a URL or setProperties only takes effect once this getter or the setter
		// runs.
		String value = this.getPropertyValue("maxConnectionBacklog");
		setMaxConnectionBacklogValue(value);
		return value;
	}

	/**
	 *  Sets the maximum number of connections that may be waiting in the connection backlog at any given time.
	 *  If the backlog stays exhausted, subsequent requests for connections will result in
	 *  an exception being thrown. If maxConnectionBacklog is set to "0", backlog is turned off and requests for
	 *  connections are processed based on available connections.
	 *
	 *@param  number  Length of maximum connection backlog
	 */
	public void setMaxConnectionBacklog(String number)
	{
		// A null argument is stored as the text "null" because of the string concatenation. Its
		// parse fails, so the limit becomes 0.
		this.setProperty("maxConnectionBacklog", number + "");
		setMaxConnectionBacklogValue(number);
	}

	//
	// User utility methods for properties. This allows the class to
	// delegate the container of properties, allowing subclasses to choose different
	// ways of storage like XML, a hashtable or any other sorted order. Null parameters
	// are ignored. A null return value is returned if the property was not found
	//

	/*
	 *   Sets a property into the properties container
	 */
	protected void setPropertyValue(String propKey, String propValue)
	{
		// Null keys or values are dropped, so a setter can never clear a property.
		if (propKey == null || propValue == null)
			return;

		properties.setProperty(propKey, propValue);
	}

	//
	// This is a utility method for getting a particular property. If a property
	// is not set, it returns a null
	//
	protected String getPropertyValue(String propKey)
	{
		if (propKey == null)
			return null;

		return properties.getProperty(propKey);
	}

	//
	//   Same as above, except it converts the value of the property to int.
	//
	protected int getPropertyValueInt(String propKey)
	{
		String s = getPropertyValue(propKey);
		if (s == null)
			return 0;
		// Unset gives 0. Surrounding whitespace is ignored, and non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	//
	// This is the
	// heart of this class. This method creates the connection for this datasource
	// by calling connect() on the connection class through reflection.
	//

	/**
	 *  This method returns a java.sql.Connection object. If the username and password
	 *  are not null, then username and password properties are changed before
	 *  creating a connection
	 *
	 *@param  username         Username of connection
	 *@param  password         Password of connection
	 *@param  pooledConnection	BasePooledConnection object to get pooled connection
	 *@return                 java.sql.Connection object
	 *@exception  SQLException  Thrown if a connection cannot be created
	 */
	protected Connection getDBConnection(String username, String password, BasePooledConnection pooledConnection)
			throws SQLException
	{
		// Non-null credentials overwrite the stored user and password, so they also apply to every
		// later connection from this datasource. The lock keeps another caller's credentials from
		// replacing them before this connection has been made with them.
		synchronized (BaseDatasource.class)
		{
		if (username != null)
			properties.put("user", username);

		if (password != null)
			properties.put("password", password);

		return getDBConnection(pooledConnection);
		}
	}

	protected void log(Class c, String s)
	{
		if (isLogging)
		{
		    Logger.log(c + " " + s);
		}
	}

	protected Connection getDBConnection(BasePooledConnection pooledConnection)
		throws SQLException	
	{
		// The connect method and the logging flag are resolved once, on the first connection.
		// Later changes to Logger's state are not seen here.
		synchronized (this)
		{
			if (connectionClass == null)
			{
				loadConnectionClass();
				isLogging = Logger.isLogging();
			}
		}

		// Polls every 10 ms up to 6000 times, so a caller can wait about 60 seconds plus sleep
		// overhead before failing. An interrupt ends the wait with a failure and keeps the
		// thread's interrupt status.
		boolean backlogged = false;
		if (maxConnectionBacklog > 0)
		{
			// wait up to about 60 seconds for room in the backlog
			int retries = 6000;
			boolean proceed = false;
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < retries; i++)
			{
				synchronized (this)
				{
					if (connectionsBacklogged < maxConnectionBacklog)
					{
						// Takes a backlog slot for this creation. The finally block below gives it
						// back whether connect succeeds or fails.
						incrementConnectionBacklogged(true);
						backlogged = true;
						proceed = true;
						break;
					}
				}

				try
				{
					Thread.currentThread().sleep(10);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		
			if (!proceed)
			{
				long time = System.currentTimeMillis() - startTime;
				throw new SQLException("Maximum connection backlog length "
						+ maxConnectionBacklog + " exceeded after waiting " + time + " ms.");
			}
			
		}


		try
		{
			// Each call creates a new connection object. connect gets the live properties and the
			// pooled wrapper, which is null for a plain getConnection.
			Object obj = connectionClass.newInstance();
			Object[] params = new Object[2];
			params[0] = properties;
			params[1] = pooledConnection;
			Object oRet;

			if (isLogging)
			{
			    log(this.getClass(), "Creating java.sql.Connection");
			}

			oRet = connectionMethod.invoke(obj, params);

			return (Connection)oRet;
		}
		catch (InvocationTargetException ie)
		{
			// Unwraps the reflection wrapper: the connect failure itself, or its text.
			if (ie.getTargetException() instanceof SQLException)
				throw (SQLException)ie.getTargetException();
			throw new SQLException(ie.getTargetException().toString());
		}
		catch (Exception e)
		{
			String msg = e.toString();
			if (msg == null)
				throw new SQLException(e.getClass().toString());

			throw new SQLException("Message:" + msg);

		}
		finally
		{
			if (backlogged)
				incrementConnectionBacklogged(false);
		}
	}

	private void loadConnectionClass()
		throws SQLException
	{
		try
		{
			connectionClass = Class.forName(connectionClassString);

			Class[] paramClasses = new Class[]{Properties.class, BasePooledConnection.class};
			// The connection class must have a public connect(Properties, BasePooledConnection)
			// with exactly these parameter types.
			connectionMethod = connectionClass.getMethod("connect", paramClasses);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new SQLException(e.toString());
		}

	}

	/**
	 * Synchronized so that concurrent increments and decrements of the counter are not lost.
	 */
	private synchronized void incrementConnectionBacklogged(boolean add)
	{
		int incr = 1;
		if (!add)
			incr = -1;
		connectionsBacklogged += incr;
	}

	private void setMaxConnectionBacklogValue(String number)
	{
		// Resets the limit first, so null or non-numeric text turns the backlog limit off (0)
		// instead of keeping the old limit.
		maxConnectionBacklog = 0;
		try
		{
			maxConnectionBacklog = Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The reflection fields are written as null so they are loaded again on the next connection.
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("loggingClassName", loggingClassName);
		fields.put("properties", properties);
		fields.put("isLogging", isLogging);
		fields.put("connectionClassString", connectionClassString);
		fields.put("datasourceClassString", datasourceClassString);
		fields.put("connectionsBacklogged", connectionsBacklogged);
		fields.put("maxConnectionBacklog", maxConnectionBacklog);
		out.writeFields();
	}

}
