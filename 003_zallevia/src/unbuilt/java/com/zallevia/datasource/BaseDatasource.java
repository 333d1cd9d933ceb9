package com.zallevia.datasource;

import com.zallevia.logging.Logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * logging database connection pool datasource base class
 *  <table>
 *  <tr><td valign="top">
 *  <pre>                   
 *  BasicDataSource ds= new BasicDataSource();
 *  ds.setUser("user");
 *  ds.setPassword("pwd");
 *  ds.setLogfile("test.log");
 *  ds.setUrl("jdbc:mysql:primes://db.example/test");
 *  ds.setLoginTimeout(50);
 *  ds.setMaxPoolSize(25);
 *  ds.setMinPoolSize(3);
 *  ds.setMaxIdleTime(300000);
 *  ds.setInitialPoolSize(5);
 *  ds.setManagementCycleTime(30000);
 *  ds.setDescription("test");
 *  ds.getConnection().close();
 *  ds.getConnection().close();
 *  System.out.println(ds.getProperties());
 *  ds.getConnection().close();
 *  </pre>
 *  </td><td valign="top">
 *  <table>
 *  <caption>properties</caption>
 *  <tr>
 *  <td>propertyName</td>
 *  <td>description</td>
 *  </tr> 
 *  <tr>
 *  <td>user</td>
 *  <td>jdbc user for server connections </td>
 *  </tr> 
 *  <tr>
 *  <td>password</td>
 *  <td>jdbc password for server connections</td>
 *  </tr> 
 *  <tr>
 *  <td>logfile</td>
 *  <td>log file for connections and connection pools to be logged to</td>
 *  </tr> 
 *  <tr>
 *  <td>loginTimeout</td>
 *  <td>jdbc connection login timeout</td>
 *  </tr> 
 *  <tr>
 *  <td>maxPoolSize</td>
 *  <td>maximum number of pooled connections allowed</td>
 *  </tr> 
 *  <tr>
 *  <td>minPoolSize</td>
 *  <td>minimum number of pooled connections allowed</td>
 *  </tr> 
 *  <tr>
 *  <td>maxIdleTime</td>
 *  <td>they maximum time a connection may be idle in a pool before being closed, [milliseconds] </td>
 *  </tr> 
 *  <tr>
 *  <td>initialPoolSize</td>
 *  <td>the number of connections created in a pool initially</td>
 *  </tr> 
 *  <tr>
 *  <td>propertyCycle</td>
 *  <td>number of milliseconds the automanagement cycle takes to mange connections</td>
 *  </tr> 
 *  <tr>
 *  <td>connectionVerifyTable</td>
 *  <td>the connections verification query table in the database</td>
 *  </tr> 
 *  <tr>
 *  <td>description</td>
 *  <td>a description of this resource</td>
 *  </tr> 
 *  </table>
 *  </td></tr>
 *  </table>
 */
public class BaseDatasource implements Referenceable, Serializable {

    /**
     * This object holds every setting. The same instance is returned by getProperties and passed
     * to each connect call, so changes made through either are seen by later connections.
     */
    protected Properties properties = new Properties();

    private String connectionClassString, datasourceClassString;
    private volatile Class connectionClass;
    private Method connectionMethod;

    protected boolean isLogging;

    public static final boolean debugLog = false;

    /**
     * Written only under the lock in the synchronized backlog helpers and read without it
     * elsewhere. volatile lets readers see updates.
     */
    private volatile int connectionsBacklogged;
    private int maxConnectionBacklog;

    /**
     * Held while a caller's user and password are in the shared properties and its connect runs.
     * An empty array so that the datasource stays serializable.
     */
    private final Object credentialsLock = new Object[0];

    /**
     * Create a new data source.
     *
     * @param datasourceClass the fully qualified class name of the
     * datasource, used when the datasource is rebuilt from a reference
     * @param logType the fully qualified class name of the connection
     * class used to connect to the database
     */
    protected BaseDatasource(String datasourceClass, String logType) {
        this.connectionClassString = logType;
        this.datasourceClassString = datasourceClass;
    }

    /**
     * The connection class must have a public no-arg constructor and a public connect(Properties,
     * BasePooledConnection).
     */
    private void loadConnectionClass() throws SQLException {
        try {
            Class c = Class.forName(connectionClassString);
            Class[] params = new Class[] { Properties.class, BasePooledConnection.class };
            this.connectionMethod = c.getMethod("connect", params);
            this.connectionClass = c;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.toString());
        }
    }

    /**
     * set a property value
     * @param key the property to set
     * @param value the property value to set
     */
    protected void setPropertyValue(String key, String value) {
        // A null key or value is ignored, so a property can never be cleared through this path.
        if (key == null || value == null) {
            return;
        }
        properties.setProperty(key, value);
    }

    /**
     * get a property value
     * @param key the property value to get
     * @return the property value
     */
    protected String getPropertyValue(String key) {
        if (key == null) {
            return null;
        }
        String value = properties.getProperty(key);
        return value;
    }

    /**
     * get a property value as an int
     * @param key the property value to get
     * @return the property value, or 0 if it is not set
     */
    protected int getPropertyValueInt(String key) {
        // Returns 0 when the property is unset. A value that is not a number throws
        // NumberFormatException.
        String s = getPropertyValue(key);
        if (s == null) {
            return 0;
        }
        return Integer.parseInt(s.trim());
    }

    /**
     * get a connection from the database with an extra set of options
     * @param user the database user
     * @param password the database password
     * @param cpds the pooled connection datasource
     * @return the physical connection relating to this pooled
     * connection
     */
    protected Connection getDBConnection(String user, String password, BasePooledConnection cpds) throws SQLException {
        // The user and password are written into the shared properties and stay there. A later
        // getConnection() without arguments logs in with them.
        synchronized (credentialsLock) {
            if (user != null) {
                properties.put("user", user);
            }
            if (password != null) {
                properties.put("password", password);
            }

            return getDBConnection(cpds);
        }
    }

    protected void log(Class c, String msg) {
        if (isLogging) {
            Logger.log(c + " " + msg);
        }
    }

    private synchronized void incrementConnectionBacklogged(boolean b) {
        if (b) {
            connectionsBacklogged++;
        } else {
            connectionsBacklogged--;
        }
    }

    private synchronized boolean tryIncrementConnectionBacklogged(int limit) {
        if (connectionsBacklogged < limit) {
            connectionsBacklogged++;
            return true;
        }
        return false;
    }

    /**
     * get a connection from the database with an extra set of options
     * @param cpds the pooled connection datasource
     * @return the physical connection relating to this pooled
     * connection
     */
    protected Connection getDBConnection(BasePooledConnection cpds) throws SQLException {
        // The class is loaded lazily on the first connection. isLogging is read from Logger only
        // at that moment.
        if (this.connectionClass == null) {
            this.isLogging = Logger.isLogging();
            loadConnectionClass();
        }

        // The backlog limit applies only when it is positive. The loop waits at most 6000 cycles
        // of 10 ms, about 60 s, for the number of in-progress connects to drop below the limit.
        // Interrupts are ignored and the wait continues.
        int backlogLimit = maxConnectionBacklog;
        if (backlogLimit > 0) {
            int maxWaitCycles = 6000;// wait cycles of 10 ms each before giving up
            boolean canConnect = false;
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < maxWaitCycles; i++) {
                if (tryIncrementConnectionBacklogged(backlogLimit)) {
                    canConnect = true;
                    break;
                } else {
                    try {
                        Thread.currentThread().sleep(10);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            if (!canConnect) {
                String mesg = "Maximum connection backlog length " + maxConnectionBacklog
                        + " exceeded after waiting "
                        + (System.currentTimeMillis() - startTime)
                        + " ms.";
                // This throw is outside the try, so the finally block below does not decrement a
                // count that was never incremented.
                throw new SQLException(mesg);
            }
        }

        try {
            // Each call creates a fresh connection-class instance. cpds is null when the call
            // comes from getConnection().
            Object o = connectionClass.newInstance();
            Object[] params = new Object[] { properties, cpds };

            if (this.isLogging) {
                log(this.getClass(), "Creating java.sql.Connection");
            }

            return (Connection) connectionMethod.invoke(o, params);

        } catch (InvocationTargetException ite) {
            // The reflection wrapper is dropped so the caller sees the connect failure's own text.
            throw new SQLException(ite.getTargetException().toString());
        } catch (Exception e) {
            String s = e.toString();
            if (s == null) {
                throw new SQLException(e.getClass().toString());
            }
            throw new SQLException("Message:" + s);
        } finally {
            // Pairs with the increment at the end of the wait. A connect counts as finished once
            // it returns or throws.
            if (backlogLimit > 0) {
                incrementConnectionBacklogged(false);
            }
        }
    }

    /**
     * get a connection from the database, using the default
     * database username and password for the datasource
     * @return the pooled connection to the database
     */
    public Connection getConnection() throws SQLException {
        return getDBConnection(null);
    }

    /**
     * get a connection from the database, using the passed in (as
     * notthe default) database user and password
     * @param user the user username to login with
     * @param password the user password to login with
     * @return the pooled connection to the database
     */
    public Connection getConnection(String user, String password) throws SQLException {
        return getDBConnection(user, password, null);
    }

    /**
     * set the pooled connections data source property
     * <table>
     *  <caption>properties</caption>
     *  <tr>
     *  <td>propertyName</td>
     *  <td>description</td>
     *  </tr> 
     *  <tr>
     *  <td>user</td>
     *  <td>jdbc user for server connections </td>
     *  </tr> 
     *  <tr>
     *  <td>password</td>
     *  <td>jdbc password for server connections</td>
     *  </tr> 
     *  <tr>
     *  <td>logfile</td>
     *  <td>log file for connections and connection pools to be logged to</td>
     *  </tr> 
     *  <tr>
     *  <td>loginTimeout</td>
     *  <td>jdbc connection login timeout</td>
     *  </tr> 
     *  <tr>
     *  <td>maxPoolSize</td>
     *  <td>maximum number of pooled connections allowed</td>
     *  </tr> 
     *  <tr>
     *  <td>minPoolSize</td>
     *  <td>minimum number of pooled connections allowed</td>
     *  </tr> 
     *  <tr>
     *  <td>maxIdleTime</td>
     *  <td>they maximum time a connection may be idle in a pool before being closed, [milliseconds] </td>
     *  </tr> 
     *  <tr>
     *  <td>initialPoolSize</td>
     *  <td>the number of connections created in a pool initially</td>
     *  </tr> 
     *  <tr>
     *  <td>propertyCycle</td>
     *  <td>number of milliseconds the automanagement cycle takes to mange connections</td>
     *  </tr> 
     *  <tr>
     *  <td>connectionVerifyTable</td>
     *  <td>the connections verification query table in the database</td>
     *  </tr> 
     *  <tr>
     *  <td>description</td>
     *  <td>a description of this resource</td>
     *  </tr> 
     *  </table>
     */
    public void setProperty(String name, String value) {
        // A "logfile" entry also redirects logging for this datasource before it is stored. This
        // includes one arriving through setProperties or setUrl.
        if (name != null && name.equals("logfile")) {
            if (value != null) {
                Logger.setCustomLogFile(this, value);
            }
        }
        setPropertyValue(name, value);
    }

    /**
     * set the pooled connections data source properties
     * <table>
     *  <caption>properties</caption>
     *  <tr>
     *  <td>propertyName</td>
     *  <td>description</td>
     *  </tr> 
     *  <tr>
     *  <td>user</td>
     *  <td>jdbc user for server connections </td>
     *  </tr> 
     *  <tr>
     *  <td>password</td>
     *  <td>jdbc password for server connections</td>
     *  </tr> 
     *  <tr>
     *  <td>logfile</td>
     *  <td>log file for connections and connection pools to be logged to</td>
     *  </tr> 
     *  <tr>
     *  <td>loginTimeout</td>
     *  <td>jdbc connection login timeout</td>
     *  </tr> 
     *  <tr>
     *  <td>maxPoolSize</td>
     *  <td>maximum number of pooled connections allowed</td>
     *  </tr> 
     *  <tr>
     *  <td>minPoolSize</td>
     *  <td>minimum number of pooled connections allowed</td>
     *  </tr> 
     *  <tr>
     *  <td>maxIdleTime</td>
     *  <td>they maximum time a connection may be idle in a pool before being closed, [milliseconds] </td>
     *  </tr> 
     *  <tr>
     *  <td>initialPoolSize</td>
     *  <td>the number of connections created in a pool initially</td>
     *  </tr> 
     *  <tr>
     *  <td>propertyCycle</td>
     *  <td>number of milliseconds the automanagement cycle takes to mange connections</td>
     *  </tr> 
     *  <tr>
     *  <td>connectionVerifyTable</td>
     *  <td>the connections verification query table in the database</td>
     *  </tr> 
     *  <tr>
     *  <td>description</td>
     *  <td>a description of this resource</td>
     *  </tr> 
     *  </table>
     */
    public void setProperties(Properties p) {
        if (p == null) {
            return;
        }
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name != null) {
                String value = p.getProperty(name);
                if (value != null) {
                    setProperty(name, value);
                }
            }
        }
    }

    /**
     * set the datasource url
     * eg: /mypooledconnections,_
     *     description=test_
     *     &amp;_
     *     loginTimeout=5_
     *     &amp;_
     *     user=moo
     * @param urlString the datasource url
     */
    public void setUrl(String urlString) {
        if (urlString == null) {
            return;
        }

        setProperty("url", urlString);

        StringTokenizer st = new StringTokenizer(urlString, "/&", false);
        int tokenNum = 0;
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            if (part != null) {
                if (tokenNum > 0) {
                    String key = null, value = null;
                    if (tokenNum == 1) {
                        // the first part after the scheme is the server name, with an optional port
                        key = "serverName";

                        // Split at the first ':'. A port that is not a number is ignored, but the
                        // host part is still stored.
                        int index = part.indexOf(':');
                        if (index >= 0) {
                            try {
                                setPortNumber(Integer.parseInt(part.substring(index + 1, part.length())));
                            } catch (NumberFormatException nfe) {
                            }
                            value = part.substring(0, index);
                        } else {
                            value = part;
                        }
                    } else {
                        int index = part.indexOf('=');
                        // index > 0 drops tokens with no '=' and tokens that start with '='.
                        if (index > 0) {
                            key = part.substring(0, index);
                            value = part.substring(index + 1, part.length());
                        }
                    }
                    if (key != null && value != null) {
                        setProperty(key, value);
                    }
                }
                tokenNum++;
            }
        }
    }

    /**
     * get the datasource url
     * @return the url as a string
     */
    public String getUrl() {
        return getPropertyValue("url");
    }

   /**
     * set the datasource url
     * eg: /mypooledconnections,_
     *     description=test_
     *     &amp;_
     *     loginTimeout=5_
     *     &amp;_
     *     user=moo
     * @param urlString the datasource url
     */
    public void setURL(String urlString) {
        setUrl(urlString); 
    }

    /**
     * get the datasource url
     * @return the url as a string
     */
    public String getURL() {
        return getUrl();
    }

    /**
     * get the properties
     * @return the properties
     */
    public Properties getProperties() {
        // This is the live object, not a copy.
        return properties;
    }

/**
 *
 * set the servername for the datasource
 */
public void setServerName(String key) {
    setProperty("serverName",key);
}
 
public String getServerName() {
    return getPropertyValue("serverName");
}

/**
 *
 * set the port number for the datasource
 */
public void setPortNumber(int key) {
    setProperty("portNumber",""+key);
}
 
public int getPortNumber() {
    String portNumber = getPropertyValue("portNumber");
    if (portNumber == null) {
        return 0;
    }
    return Integer.parseInt(portNumber.trim());
}

/**
 *
 * set the databasename for the datasource
 */
public void setDatabaseName(String key) {
    setProperty("databaseName",key);
}
 
public String getDatabaseName() {
    return getPropertyValue("databaseName");
}

public void setDatabase(String name) {
    setDatabaseName(name);
}

public String getDatabase() {
    return     getDatabaseName(); 
}
 
/**
 *
 * set the user name or for the pooled datasourceto log into the database with
 */
public void setUser(String key) {
    setProperty("user",key);
}
 
public String getUser() {
    return getPropertyValue("user");
}

/**
 *
 * set the password for the pooled datasource to log into the database with
 */
public void setPassword(String key) {
    setProperty("password",key);
}
 
public String getPassword() {
    return getPropertyValue("password");
}

/**
 *
 * set the description of the datasource in string type format
 */
public void setDescription(String key) {
    setProperty("description",key);
}
 
public String getDescription() {
    return getPropertyValue("description");
}
 
/**
 *
 * set the login timeout of the datasource in int type format
 */
public void setLoginTimeout(int key) {
    setProperty("loginTimeout",""+key);
}
 
public int getLoginTimeout() {
    return getPropertyValueInt("loginTimeout");
}

    public void setLogWriter(PrintWriter logWriter) {
        Logger.setLogWriter(this, logWriter);
    }

    /**
     * Returns Logger's shared writer, not one kept per datasource.
     */
    public PrintWriter getLogWriter() {
        return Logger.logWriter;
    }

    /**
     * set the log file for the datasource in string type format
     */
    public void setLogfile(String key) {
        // Unlike setProperty, this always calls Logger.setCustomLogFile, even with null. With a
        // non-null value the logger is set twice.
        setProperty("logfile", key);
        Logger.setCustomLogFile(this, key);
    }

    public String getLogfile() {
        return getPropertyValue("logfile");
    }
 
/**
 *
 * set the maxPoolSize of the datasource in int type format
 */
public void setMaxPoolSize(int key) {
    setProperty("maxPoolSize",""+key);
}
 
public int getMaxPoolSize() {
    return getPropertyValueInt("maxPoolSize");
}
 
/**
 *
 * set the minPoolSize of the datasource in int type format
 */
public void setMinPoolSize(int key) {
    setProperty("minPoolSize",""+key);
}
 
public int getMinPoolSize() {
    return getPropertyValueInt("minPoolSize");
}
 
/**
 *
 * set the maxIdleTime of the datasource in int type format
 */
public void setMaxIdleTime(int key) {
    setProperty("maxIdleTime",""+key);
}
 
public int getMaxIdleTime() {
    return getPropertyValueInt("maxIdleTime");
}
 
/**
 *
 * set the initialPoolSize of the datasource in int type format
 */
public void setInitialPoolSize(int key) {
    setProperty("initialPoolSize",""+key);
}
 
public int getInitialPoolSize() {
    return getPropertyValueInt("initialPoolSize");
}
 
/**
 *
 * set the propertyCycle or maangement cycle of the datasource in int type format
 */
public void setPropertyCycle(int key) {
    setProperty("propertyCycle",""+key);
}
 
public int getPropertyCycle() {
    return getPropertyValueInt("propertyCycle");
}

public void setManagementCycleTime(int value) {
setPropertyCycle(value);
}

public int getManagementCycleTime() {
return getPropertyCycle();
}

/**
 *
 * set the connectionVerifyTable of the datasource, the table used to verify connections.
 * @param addresses the name of the verification table
 */
public void setConnectionVerifyTable(String addresses) {
    setProperty("connectionVerifyTable",addresses);
}
 
public String getConnectionVerifyTable() {
    return getPropertyValue("connectionVerifyTable");
}

    /**
     *
     * set the maxConnectionBacklog of the datasource in int type format. This is the maximum
     * number of connections that can be in connection state at any time when creating a
     * physical connection to the database. A connection is only deemed finished when the
     * physical connection is created. If it generates an exception then the exception
     * still needs to be thrown.
     */
    public void setMaxConnectionBacklog(String value) {
        // A null value is stored as the text "null", and the limit becomes 0.
        setProperty("maxConnectionBacklog", "" + value);
        setMaxConnectionBacklogValue(value);
    }

    /**
     * Set the connection backlog property value, 0 if it is not a number
     * @param value the backlog value as a string
     */
    private void setMaxConnectionBacklogValue(String value) {
        // Reset first so that null or unparseable input leaves the limit at 0, which disables the
        // backlog wait.
        maxConnectionBacklog = 0;
        try {
            maxConnectionBacklog = Integer.parseInt(value);
        } catch (NumberFormatException ne) {

        }
    }

    /**
     *
     * get the maxConnectionBacklog of the datasource. This is the maximum
     * number of connections that can be in connection state at
     * any time when creating a physical connection to the
     * database.
     */
    public String getMaxConnectionBacklog() {
        // The int limit is re-read from the stored property. A value set through setProperty or
        // setProperties only takes effect after this getter runs; getReference calls it.
        String connectionBacklogValue = getPropertyValue("maxConnectionBacklog");
        setMaxConnectionBacklogValue(connectionBacklogValue);
        return connectionBacklogValue;
    }

    @Override
    public Reference getReference() {

        // The factory is named by string. It rebuilds the datasource from the "class" address plus
        // one address per property.
        Reference ref = new Reference(this.getClass().getName(),
                "com.zallevia.datasource.BaseDataSourceObjectFactory",
                null);

        ref.add(new StringRefAddr("class", this.datasourceClassString));

        Object[] o = null;

        Class c = null;
        try {
            // Uses the class name passed to the constructor, not getClass(). If that class cannot
            // be loaded, null is returned instead of a Reference.
            c = Class.forName(datasourceClassString);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Method[] methods = c.getMethods();

        int last = methods.length;
        for (int i = 0; i < last; i++) {
            Method m = methods[i];
            String methodName = m.getName();
            // Every public setX with a getX of the same name is stored under the type "X". Aliases
            // such as Url/URL and DatabaseName/Database each produce their own entry. Entries with
            // no int or String setter, such as Properties or LogWriter, are later skipped by the
            // factory.
            if (methodName.startsWith("set")) {
                String setMethodName = methodName.substring(3, methodName.length());
                String getMethodName = "get" + setMethodName;

                // store every property that has both a setter and a getter
                Method getMethod = null;
                for (int j = 0; j < last; j++) {
                    if (methods[j].getName().equals(getMethodName)) {
                        getMethod = methods[j];
                        break;
                    }
                }
                if (getMethod != null) {
                    try {
                        // o is null, so the getter is invoked with no arguments. Values are stored
                        // as toString() text, which lets int values round-trip through the
                        // factory's int setter.
                        Object value = getMethod.invoke(this, o);
                        if (value != null) {
                            ref.add(new StringRefAddr(setMethodName, value.toString()));
                        }
                    } catch (InvocationTargetException e) {
                        // A failing getter is printed and its property is left out; the reference
                        // is still returned.
                        System.out.println("InvocationTargetException Method:"+getMethod.toString());
                        e.getTargetException().printStackTrace();
                    } catch (IllegalAccessException iae) {
                        System.out.println("IllegalAccessException Method:"+getMethod.toString());
                        iae.printStackTrace();
                    }
                }
            }
        }
        return ref;
    }
}
