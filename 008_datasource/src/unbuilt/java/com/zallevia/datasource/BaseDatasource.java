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

import com.zallevia.logging.Log;

/** 
 *	Base datasource implementation. Connection attributes are kept as properties and passed to the
 *  "connect" method of the configured connection class, which is invoked reflectively.
*/
public class BaseDatasource  implements Referenceable, Serializable {

	/**
	 * All connection attributes are stored here as strings, and this same object is passed to the
	 * connect method, so anything put here applies to every later connection.
	 */
	protected Properties properties = new Properties();
	private String	connectionClassName;
	private String	dataSourceClassName;
	/**
	 * Null until the first connection attempt; connectInternal resolves the connect method lazily,
	 * again whenever connectMethod is still null.
	 */
	private Class connectionClass;

	private transient Method connectMethod;
	protected static final boolean defaultLogEnabled = false;
	protected boolean logEnabled;

	static Class propertiesClass;
	static Class pooledConnectionClass;

	protected BaseDatasource( String dataSourceClassName, String connectionClassName )
	{
		this.connectionClassName = connectionClassName;
		this.dataSourceClassName = dataSourceClassName;
	}

	/**
	 * Resolves connect(Properties, BasePooledConnection) on the connection class by reflection; a
	 * missing class or method surfaces as an SQLException carrying the cause's text.
	 */
	private void loadConnectMethod() throws SQLException
	{
		try
		{
			connectionClass = Class.forName( connectionClassName );

	    		// Parameter classes are cached in static fields after the first load; their order
	    		// must match the args array built in connectInternal, properties first.
	    		final Class availableClasses[] = 
					{ 
					( propertiesClass == null ? propertiesClass = loadClass( "java.util.Properties" ) : propertiesClass ),
					( pooledConnectionClass == null ? pooledConnectionClass = loadClass( "com.zallevia.datasource.BasePooledConnection" ) : pooledConnectionClass ),
					};

			connectMethod = connectionClass.getMethod( "connect", availableClasses );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new SQLException( e.toString() );
		}

	}
	protected void putProperty( String name, String value )
	{
		// A null name or value is ignored rather than removing the entry, so calling a setter with
		// null keeps any earlier value.
		if ( name == null || value == null )
			return;
	
		properties.setProperty( name, value);

	}

	protected String getProperty( String name)
	{
		if ( name == null )
			return null;

		return properties.getProperty( name );
	}
	/**
	 * A missing property reads as 0; surrounding whitespace is trimmed, but a non-numeric value
	 * throws NumberFormatException.
	 */
	protected int getIntProperty( String name )
	{
		String s = getProperty( name );
		if ( s == null )
			return 0;

		return Integer.parseInt( s.trim() );
	}

	/**
	 * Credentials are written into the shared properties, so they stay in effect for later
	 * getConnection() calls; a null argument keeps the value already set.
	 */
	protected Connection connectWithCredentials( String user, String password, BasePooledConnection pcon ) throws SQLException
	{
		if ( user != null )
			properties.put( "user", user );

		if ( password != null )
			properties.put( "password", password );
	
		return connectInternal( pcon );
	}

	protected void logMessage( Class cl, String message )
	{
		if ( logEnabled )
		{
			Log.log( cl + " " + message );
		}
	}
	
	protected Connection connectInternal( BasePooledConnection pcon ) throws SQLException
	{
		// The first call also samples Log.isEnabled(); later changes to the log setting are not
		// seen by this instance.
		if ( connectMethod == null )
		{
			loadConnectMethod();
				
			logEnabled = Log.isEnabled();
		}

		try
		{
			// A new connection object is created on every call, so the connection class needs an
			// accessible no-argument constructor.
			Object con = connectionClass.newInstance();
			
    		// pcon is null for a plain getConnection, and the connect method then receives null as
    		// its second argument.
    		final Object args[] = { properties, pcon };
			
			if ( logEnabled )
				logMessage( getClass(), "Creating java.sql.Connection" );
					
			return (Connection) connectMethod.invoke( con, args );
		}
		catch( InvocationTargetException e )
		{
			if ( e.getTargetException() instanceof SQLException )
				throw (SQLException) e.getTargetException();
			throw new SQLException( e.toString() );
		}
		catch( Exception e )
		{
			throw new SQLException( e.toString() );
		}
	}

	/**
		Open a logical connection to the database with connection attributes named in the datasource
	*/
	public Connection getConnection() throws SQLException
	{
		return connectInternal( null );

	}

	/**
		Open a logical connection to the database with connection attributes named in the datasource, plus 
		the user name and password parameters specified
	@param user	Logon user id
	@param password Logon password
	*/
	public Connection getConnection( String user, String password ) throws SQLException
	{
		return connectWithCredentials( user, password, null );

	}

	/*
		Helper method to set a named parameter to a value
	*/
	public void setParameterValue( String param, String value )
	{
		putProperty( param, value );
	}

	public void setParameterValue( Properties props )
	{
		if ( props == null )
			return;

		Enumeration names = props.propertyNames();
		while( names.hasMoreElements())
		{
			Object name = names.nextElement();
			if ( name != null )
			{
				Object value = props.get( name );
				if ( value != null )
					putProperty( name.toString(), value.toString());
			}
		}
	}

	public void setServerName( String serverName )
	{
		putProperty( "serverName", serverName );
	}

	public String getServerName()
	{
		return getProperty( "serverName" );
	}
	public void setPortNumber( int portNumber )
	{
		// Stored as a decimal string, e.g. 5000 becomes "5000", and parsed back by getPortNumber.
		putProperty( "portNumber", ""+portNumber );
	}
	public int getPortNumber()
	{
		String s = getProperty( "portNumber" );
		if ( s == null )
			return 0;

		return Integer.parseInt( s.trim() );
	}
	public void setDatabaseName( String databaseName )
	{
		putProperty( "databaseName", databaseName );
	}
	public String getDatabaseName()
	{
		return getProperty( "databaseName" );
	}
	/**
		Set the database name to connect to. Same as setDatabaseName
	*/
	public void setDatabase( String  database)
	{
		setDatabaseName( database );
	}
	/**
		Get the database name to connect to. Same as getDatabaseName
	*/
	public String getDatabase()
	{
		return getDatabaseName();
	}

	/**
		Set the user name to connect with.
	@param user	user name
	*/
	public void setUser( String user)
	{
		putProperty( "user", user );
	}
	/**
		Get the user name.
		@return the user name
	*/
	public String getUser()
	{
		return getProperty( "user" );

	}
	public void setPassword( String password )
	{
		putProperty( "password", password );
	}
	public String getPassword()
	{
		return getProperty( "password" );
	}
	public void setDescription( String s )
	{
		putProperty( "description", s );
	}
	public String getDescription()
	{
		return getProperty( "description" );
	}
	public void setLoginTimeout( int timeoutSecs )
	{
		putProperty( "loginTimeout", ""+timeoutSecs);
	}
	public int getLoginTimeout()
	{
		return getIntProperty( "loginTimeout" );
	}
	public void setLogWriter( PrintWriter writer )
	{
		// The writer is held by Log, and getLogWriter reads Log's field rather than a value kept
		// by this data source.
		Log.setLogWriter( this, writer );
	}
	public PrintWriter getLogWriter()
	{
		return Log.logWriter;
	}
	public void setLogfile( String filename )
	{
		// Kept as a property so getReference carries it, and also applied to Log immediately.
		putProperty( "logfile", filename );
		Log.setLogFile( this, filename );
	}
	public String getLogfile()
	{
		return getProperty( "logfile" );
	}
	/**
		Set the maximum number of connections allowed in the pool. If the number of connections requested exceeds this number, an exception will 
		be raised
		@param connections max connections in pool
	*/
	public void setMaxPoolSize( int connections )
	{
		putProperty( "maxPoolSize", ""+connections );
	}
	public int getMaxPoolSize()
	{
		return getIntProperty( "maxPoolSize" );
	}
	/**
		Specify the minimum number of connections for the connection pool. If connections requested fall below this number, this may
		cause more connections to be created in the background.
		@param connections min connections in pool
	*/
	public void setMinPoolSize( int connections )
	{
		putProperty( "minPoolSize", ""+connections );
	}
	public int getMinPoolSize()
	{
		return getIntProperty( "minPoolSize" );
	}
	/**
		Set the maximum time, in seconds, a connection may stay idle in the pool before it is closed.
		@param gracePeriod the idle time allowed before a connection is closed
	*/
	public void setMaxIdleTime( int gracePeriod )
	{
		putProperty( "maxIdleTime", ""+gracePeriod );
	}
	public int getMaxIdleTime()
	{
		return getIntProperty( "maxIdleTime" );
	}
	/**
		Set the initial number of connections in the pool.
	@param size the number of connections to make when the pool is created
	*/
	public void setInitialPoolSize( int size )
	{
		putProperty( "initialPoolSize", ""+size );
	}
	public int getInitialPoolSize()
	{
		return getIntProperty( "initialPoolSize" );
	}
	public void setPropertyCycle( int seconds )
	{

		putProperty( "propertyCycle", ""+seconds );

	}

	public int getPropertyCycle()
	{
		return getIntProperty( "propertyCycle" );
	}
	/**
	 * Alias stored under "propertyCycle".
	 */
	public void setManagementCycleTime( int seconds )
	{
		setPropertyCycle( seconds );
	}
	public int getManagementCycleTime()
	{
		return getPropertyCycle();
	}
	public void setConnectionVerifyTable( String tableName )
	{
		putProperty( "connectionVerifyTable", tableName );
	}
	public String getConnectionVerifyTable()
	{
		return getProperty( "connectionVerifyTable" );
	}
	/**
	 * Builds the reference by reflection. For each public setX on the data source class with a
	 * no-argument getX, the getter is invoked on this object and a non-null result is added as address "X".
	 * Any exception silently ends the scan, keeping the addresses already added.
	 */
	public Reference getReference() 
	{
		Reference ref = new Reference( getClass().getName(), "com.zallevia.datasource.BaseDataSourceObjectFactory", null );

		// Records the concrete data source class name for the object factory.
		ref.add( new StringRefAddr( "class", dataSourceClassName ));

		// add the value of every property that has both a setter and a getter
		try
		{
			final Method ms[] = Class.forName( dataSourceClassName).getMethods();
			
			for( int i = 0; i < ms.length; i ++ )
			{
				final String name = ms[i].getName();
				if ( !name.startsWith( "set" ))
					continue;

				// e.g. "setServerName" gives "ServerName", which is looked up as "getServerName".
				final String propValue = name.substring( 3, name.length() );
				final String getMethod = "get" + propValue;
				Method foundMethod = null;

				// The first no-argument method with the matching name wins.
				for( int j = 0; j < ms.length; j ++ )
				{
					if ( ms[j].getName().equals( getMethod ) && ms[j].getParameterTypes().length == 0 )
					{
						foundMethod = ms[j];
						break;
					}
				}

				if ( foundMethod != null )
				{
					final Object value = foundMethod.invoke( this );
					if ( value != null )
						ref.add( new StringRefAddr( propValue, value.toString()));

				}



			}
		}		
		catch( Exception e )
		{
		}

		return ref;

	}	

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so a catch(Exception) in the
	 * caller does not intercept it.
	 */
	static Class loadClass( String classname )
	{
		try
		{
			return Class.forName( classname );
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage());
		}
	}

}
