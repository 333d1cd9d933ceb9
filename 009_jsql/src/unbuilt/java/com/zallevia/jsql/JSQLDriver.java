package com.zallevia.jsql;

import java.sql.SQLException;
import java.util.Properties;

// /**
// @memo JDBC Driver class. Allows JDBC access to Microsoft SQL Server.
// */
public final class JSQLDriver extends DriverLog implements java.sql.Driver {
        // Static initializer method gets run when the class is loaded
        static {
                // Runs once when the class is loaded, so loading this class registers it with
                // DriverManager. A registration failure is only printed, and the class still
                // loads.
                try {
                        java.sql.DriverManager.registerDriver(new JSQLDriver());
                } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Obtain a connection to the specified URL.
         * 
         * @param sConnectURL The URL
         * @param info The Properties
         * @return The connection, if successful
         * @throws JSQLException
         */
        public java.sql.Connection connect(String sConnectURL, java.util.Properties info)
                        throws JSQLException {

                // JVMs before 1.2 lack DriverManager.getLogWriter and throw NoSuchMethodError. The
                // old log stream is tried instead, and any failure there leaves logging unset.
                try {
                        setLogWriter(java.sql.DriverManager.getLogWriter());
                } catch (NoSuchMethodError e) {
                        System.out.println("JSQLConnect needs the JVM to support level 1.2 or higher");
                        System.out.println("JVMs before 1.2 do not support JDBC 2.0");
                        System.out.println("The current JVM level is:" + System.getProperties().getProperty("java.version"));
                        try {
                                setLogStream(java.sql.DriverManager.getLogStream());
                        } catch (Exception eNoLog) {
                                // fail silently
                        }
                }

                java.util.Properties props = null;
                java.sql.Connection con = null;
                // parseUrl returns null for a URL this driver does not handle. connect then
                // returns null, so DriverManager can try other drivers.
                props = DataTypes.parseUrl(sConnectURL); // populate the list of properties

                if (props == null) {
                        return con;
                }
                String key = null;

                // JDBC2 adds login timeout to the DriverManager object
                // Can be used optionally to override any values set for this connection
                int nLoginTimeout = java.sql.DriverManager.getLoginTimeout();
                // A positive DriverManager login timeout replaces any loginTimeout from the URL; 0
                // leaves the URL value.
                if (nLoginTimeout > 0) {
                        props.put("loginTimeout", new Integer(nLoginTimeout).toString());
                }

                // Values in the URL win. info only fills the keys the URL lacks, so a URL with
                // user=a and info with user=b connects as a. loginTimeout is not in this list, so
                // info cannot supply it.
                for (int i = 0; i < 9; i++) {
                        if (i == 0) {
                                key = "database";
                        }
                        if (i == 1) {
                                key = "databaseName";
                        }
                        if (i == 2) {
                                key = "user";
                        }
                        if (i == 3) {
                                key = "password";
                        }
                        if (i == 4) {
                                key = "sqlVersion";
                        }
                        if (i == 5) {
                                key = "serverName";
                        }
                        if (i == 6) {
                                key = "logfile";
                        }
                        if (i == 7) {
                                key = "portNumber";
                        }
                        if (i == 8) {
                                key = "codepage";
                        }

                        // Pass through any setting from the given properties that
                        // was not included in the URL
                        if (props.getProperty(key) == null) {
                                String sValue = info.getProperty(key);
                                if (sValue != null) {
                                        props.put(key, sValue);
                                }
                        }
                }
                // Opened before the logging check below, which decides whether the connection gets
                // this driver as its log target.
                String logfileName = props.getProperty("logfile");
                if (logfileName != null) {
                        openLogFile(logfileName);
                }

                JSQLConnection connection = null;
                if (DriverLog.isLogging()) {
                        connection = new JSQLConnection(this);
                } else {
                        connection = new JSQLConnection(null);
                }
                // The URL is recorded on the connection before connect runs.
                connection.sConnectURL = sConnectURL;
                try {
                        connection.connect(props);
                } catch (SQLException e) {
                        // The rethrown message keeps the original error text but not the URL.
                        throw new JSQLException(connection, "Failed Logon:" + e.toString(), false);
                }
                con = connection;
                return con;
        }
        /**
         * Called to determine whether a JSQL driver can connect to a URL.
         * 
         * @exclude
         * @param url The URL to check against
         * @return If the driver can connect
         * @throws JSQLException
         */
        public boolean acceptsURL(String url) throws JSQLException {
                // Uses the same parser as connect, so connect returns null exactly when this
                // returns false.
                Properties props = DataTypes.parseUrl(url);
                return props != null;
        }
        /**
         * Get information about properties of the driver which can be set on a particular URL
         * 
         * @param url The URL to check against
         * @param info The Properties
         * @return The list of Property statuses
         * @throws JSQLException
         */
        public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info)
                        throws JSQLException {
                java.sql.DriverPropertyInfo[] driverList = null;
                int i = 0;
                java.sql.DriverPropertyInfo dp = null;

                // The size must equal the number of entries filled in below; one more entry
                // without a larger array throws ArrayIndexOutOfBoundsException.
                driverList = new java.sql.DriverPropertyInfo[8];

                dp = new java.sql.DriverPropertyInfo("user", null);
                dp.required = true;
                dp.description = "User name";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("password", null);
                dp.required = true;
                dp.description = "Password";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("databaseName", null);
                dp.required = true;
                dp.description = "Database to connect to";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("serverName", null);
                dp.required = true;
                dp.description = "The host to connect to";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("portNumber", null);
                dp.required = false;
                dp.description = "The SQL Server port";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("logfile", null);
                dp.required = false;
                dp.description = "The name of a file to log driver operation to";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("codepage", null);
                dp.required = false;
                dp.description = "The name of the codepage to use for single byte character types";
                driverList[i++] = dp;
                dp = new java.sql.DriverPropertyInfo("sqlVersion", null);
                dp.required = false;
                dp.description = "SQL version - set to 6 to connect with SQL Server 6.5";
                driverList[i++] = dp;
                return driverList;
        }

        /**
         * Get the major version number of the driver
         * 
         * @exclude
         * @return The major version number
         */
        public int getMajorVersion() {
                return DataTypes.getMajorVersion();
        }

        /**
         * Get the minor version number of the driver
         * 
         * @exclude
         * @return The minor version number
         */
        public int getMinorVersion() {
                try {
                        // Any failure converting the build number gives 0.
                        Integer ver = new Integer(DataTypes.getBuildNumber());
                        return ver.intValue();
                } catch (Exception e) {
                        return 0;
                }
        }

        /**
         * true if JDBC 1.0 compliant
         * 
         * @exclude
         * @return true if driver is JDBC 1.0 or greater compliant
         */
        public boolean jdbcCompliant() {
                return true;
        }



}
