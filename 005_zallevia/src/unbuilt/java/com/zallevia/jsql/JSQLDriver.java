/*
 * Registers itself with DriverManager when the class loads and opens SQL Server connections from a
 * URL plus a Properties object. connect first attaches DriverManager's log writer, then parses the
 * URL into properties, which yields null for foreign URLs. It merges a fixed set of option names
 * from the caller's properties and then hands the merged set to a new JSQLConnection. acceptsURL
 * uses the same parse, and getPropertyInfo returns a fixed list of property descriptions.
 */
package com.zallevia.jsql;

import com.zallevia.log.Log;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
* JSQLDriver is the implementation of <b>java.sql.Driver</b>
* for the JSQL for SQL Server driver.<br>
*
*/
public final class JSQLDriver implements Driver {

    static {
        // Runs once on class load, so loading the class is enough to register it; a registration
        // failure is only printed and the class still loads.
        try {
            DriverManager.registerDriver(new JSQLDriver());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fails with a JSQLException that wraps the logon SQLException, keeping its SQLState and error
     * code and adding the URL to the message.
     */
    public Connection connect(String sConnectURL, Properties info) throws JSQLException {
        

        java.io.PrintWriter pwCheckLogWriter = null;
        try {
            pwCheckLogWriter = DriverManager.getLogWriter();
            Log.attachWriter(this, pwCheckLogWriter);
        } catch (NoSuchMethodError ex) {
            System.out.println("This version of JSQLConnect needs the JVM to support level 1.2 or higher");
            System.out.println("JVMs before 1.2 do not support JDBC 2.0");
            System.out.println("The current JVM level is:" + JSQLConfig.jvmVersion);
            System.out.println("Please contact Acme Data to obtain a version of JSQLConnect for older JVM's");
            try {
                java.io.PrintStream psCheckLogStream = DriverManager.getLogStream();
                Log.attachStream(this, psCheckLogStream);
            } catch (Exception ex1) {

            }
        }


        JSQLConnection conn = null;
        Properties propertiesFromUrl = JSQLConfig.parseUrl(sConnectURL);
        // Returning null, rather than throwing, is the JDBC convention that lets DriverManager try
        // the next registered driver for a URL this parser does not recognise.
        if (propertiesFromUrl == null)
            return null;
        String option = null;
        String sVal = null;
        int loginTimeout = DriverManager.getLoginTimeout();
        // Written before the merge and with put, so a positive DriverManager timeout replaces any
        // loginTimeout in the URL and blocks the one in info; with a timeout of 30 and info
        // loginTimeout=10, 30 is used.
        if (loginTimeout > 0) {
            propertiesFromUrl.put("loginTimeout", new Integer(loginTimeout).toString());
        }
        // Each pass picks one of fifteen option names by index; adding an option means raising the
        // bound and adding a branch.
        for (int i = 0; i < 15; i++) { // this should really be done using introspection
            if (i == 0) {
                option = "database";
            }
            if (i == 1) {
                option = "databaseName";
            }
            if (i == 2) {
                option = "user";
            }
            if (i == 3) {
                option = "password";
            }
            if (i == 4) {
                option = "sqlVersion";
            }
            if (i == 5) {
                option = "serverName";
            }
            if (i == 6) {
                option = "logfile";
            }
            if (i == 7) {
                option = "portNumber";
            }
            if (i == 8) {
                option = "codepage";
            }
            if (i == 9) {
                option = "disableStatementPooling";
            }
            if (i == 10) {
                option = "loginTimeout";
            }
            if (i == 11) {
                option = "lockTimeout";
            }
            if (i == 12) {
                option = "asciiStringParameters";
            }
            if (i == 13) {
                option = "lastUpdateCount";
            }
            if (i == 14) {
                option = "booleanLiterals";
            }

            // A value from info is copied only when the URL did not set that option, so URL user=a
            // with info user=b connects as a.
            if (propertiesFromUrl.getProperty(option) == null) { // url has precedence
                sVal = info.getProperty(option);
                if (sVal != null) {
                    propertiesFromUrl.put(option, sVal);
                }
            }

        }
        // The log file named by the merged properties is opened before the connection attempt.
        sVal = propertiesFromUrl.getProperty("logfile");
        if (sVal != null) {
            Log.openLogFile(this, sVal);
        }

        conn = new JSQLConnection();
        // The connection is given the raw URL as passed in, not the parsed form.
        conn.sConnectURL = sConnectURL;
        try {
            conn.connect(propertiesFromUrl, null);
        } catch (SQLException ex) {
            throw new JSQLException(conn, null, "Failed Logon:" + ex.toString() + " url:" + sConnectURL, ex.getSQLState(), ex.getErrorCode(), false);
        }
        return conn;

    } // end method connect

    public boolean acceptsURL(String url) throws JSQLException {
        // True exactly when the URL parses, matching the case in which connect goes past its null
        // return.
        Properties propertiesFromUrl = JSQLConfig.parseUrl(url);
        return propertiesFromUrl != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url,
            Properties properties) throws JSQLException {
        String s = null;
        int index = 0;
        // Sized for the thirteen entries below; adding an entry needs a larger array, or the index
        // overruns it.
        DriverPropertyInfo dpiParams[] = new DriverPropertyInfo[13];

        // Every entry starts with a null value, so the url and properties arguments do not affect
        // the result.
        DriverPropertyInfo oDpi = new DriverPropertyInfo("user", null);
        oDpi.required = true;
        oDpi.description = "User name";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("password", null);
        oDpi.required = true;
        oDpi.description = "Password";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("databaseName", null);
        oDpi.required = true;
        oDpi.description = "Database to connect to";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("serverName", null);
        oDpi.required = true;
        oDpi.description = "The host to connect to";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("portNumber", null);
        oDpi.required = false;
        oDpi.description = "The SQL Server port";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("logfile", null);
        oDpi.required = false;
        oDpi.description = "The name of a file to log driver operation to";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("codepage", null);
        oDpi.required = false;
        oDpi.description = "The name of the codepage to use for single byte character types";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("sqlVersion", null);
        oDpi.required = false;
        oDpi.description = "SQL version - set to 6 to connect with SQL Server 6.5";
        dpiParams[index++] = oDpi;
        
        oDpi = new DriverPropertyInfo("asciiStringParameters", null);
        oDpi.required = false;
        oDpi.description = "Send prepared string parameters as ascii rather than Unicode";
        dpiParams[index++] = oDpi;
        
        oDpi = new DriverPropertyInfo("booleanLiterals", null);
        oDpi.required = false;
        oDpi.description = "Translate boolean literals true and false to 1 and 0";
        dpiParams[index++] = oDpi;
        
        oDpi = new DriverPropertyInfo("lastUpdateCount", null);
        oDpi.required = false;
        oDpi.description = "Ensure that only the last update count from an update or insert is returned";
        dpiParams[index++] = oDpi;
        
        oDpi = new DriverPropertyInfo("disableStatementPooling", null);
        oDpi.required = false;
        oDpi.description = "Disable statement pooling";
        dpiParams[index++] = oDpi;

        oDpi = new DriverPropertyInfo("lockTimeout", null);
        oDpi.required = false;
        oDpi.description = "Set the lock timeout";
        dpiParams[index++] = oDpi;

        return dpiParams;
    }

    public int getMajorVersion() {
        return JSQLConfig.getMajorVersion();
    }

    public int getMinorVersion() {
        int l = 0;
        try {
            // Any exception while converting the configured minor version to an int yields 0
            // instead of propagating.
            l = new Integer(JSQLConfig.getMinorVersion()).intValue();
        } catch (Exception ex) {
            return 0;
        }
        return l;
    }

    public boolean jdbcCompliant() {
        return true;
    }

}
