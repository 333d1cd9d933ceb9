package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

// Data source used to connect to databases.
public class JSQLDataSource extends DriverLog
                implements DataSource, javax.naming.Referenceable, Serializable {
        /*
         * Connection properties
         */
        private String databaseName = ""; // Default to none
        /**
         * getConnection puts these values into a Properties table, which throws
         * NullPointerException on null values. The empty defaults keep them non-null until a
         * setter is given null.
         */
        private String user = ""; // default to No user
        private String password = ""; // default to no password
        /**
         * 1433 is the default SQL Server port.
         */
        private int portNumber = 1433; // Default to the standard SQL server port
        private String serverName = ""; // default to none
        private String logFile = ""; // default to none
        private String codePage = ""; // default to none
        private String sqlVersion = "";
        private String description = "JSQLConnect Data Source";
        private String url = ""; // default to none

        private int unusedCaseValue;
        private int unusedIntValue;
        private int unusedVoidValue;

        /**
         * Connection properties
         */
        private int loginTimeout;

        private int unusedCValue;

        private int unusedFValue;

        private int unusedBValue;

        private int unusedGotoValue;

        private String formatInt(int value) {
                Integer intValue = new Integer(value);
                String stringValue = intValue.toString();
                return stringValue;
        }

        /**
         * convert an integer to a string
         * 
         * @param val the integer
         * @return the resulting string.
         */
        public String intToString(int val) {
                // getReference stores integers as decimal text, for example 1433 becomes "1433".
                // The object factory's stringToInt turns the text back into a number.
                Integer intValue = new Integer(val);
                return intValue.toString();
        }

        /** @memo Constructor for the DataSource */
        public JSQLDataSource() {
                // Resets the same defaults as the field initializers. portNumber stays 1433 and
                // loginTimeout stays 0.
                databaseName = "";
                serverName = "";
                logFile = "";
                codePage = "";
                sqlVersion = "";
                url = "";
                description = "JSQLConnect Data Source";
        }

        /**
         * called after instancing has happened.
         * 
         * @throws SQLException
         */
        public void notifyInstanced() throws java.sql.SQLException
        {

        }

/***************** WARNING WARNING WARNING ****************************************
        *
        * The interface and function of what belongs in the reference must be exactly
        * the same as that in JSQLDataSourceObjectFactory.
        *
        * If you change this you also have to change what happens on the getObjectInstance
        * function
        ***********************************************************************************/

        /** @memo Structure method, loads ALL properties
         @return the reference to the created object */

        public Reference getReference() {
                // The factory reads these entries by name, including the spellings "logfile",
                // "codepage" and "uRL". A name changed on one side only is lost silently, because
                // the factory turns a missing entry into "". The description is not stored, so a
                // restored data source has the default description.
                Reference ref =
                                new Reference(this.getClass().getName(),
                                                "com.zallevia.jsql.JSQLDataSourceObjectFactory", null);
                ref.add(new StringRefAddr("user", getUser()));
                ref.add(new StringRefAddr("password", getPassword()));
                ref.add(new StringRefAddr("portNumber", intToString(getPortNumber())));
                ref.add(new StringRefAddr("databaseName", getDatabaseName()));
                ref.add(new StringRefAddr("serverName", getServerName()));
                ref.add(new StringRefAddr("logfile", getLogfile()));
                ref.add(new StringRefAddr("codepage", getCodepage()));
                ref.add(new StringRefAddr("sqlVersion", getSqlVersion()));
                ref.add(new StringRefAddr("uRL", getURL()));
                ref.add(new StringRefAddr("loginTimeout", intToString(getLoginTimeout())));
                return ref;
        }

        /**
        * @memo get a java.sql.Connection and throw a java.sql.SQLException if there is an error
        * @return the connection
        */
        public Connection getConnection() throws SQLException {
                // Uses the user and password configured on this data source.
                return getConnection(getUser(), getPassword());
        }


        /**
        * @memo get a connection using a user name and password and throw a SQLException if there is an error
        * @param username the username
        * @param password the password
        * @return the connection
        */
        public Connection getConnection(String username, String password) throws SQLException {
                // This check skips only null. The default "" still reaches openLogFile.
                if (logFile != null) {
                  openLogFile(logFile);
                }
                // Null credentials become empty strings, since Properties cannot hold null values.
                if (username == null) username = "";
                if (password == null) password = "";

                JSQLConnection connection = null;
                // The connection gets this data source as its log target only while DriverLog
                // logging is on.
                if (DriverLog.isLogging()) {
                        connection = new JSQLConnection(this);
                } else {
                        connection = new JSQLConnection(null);
                }
                Properties connectionProps = null;
                connectionProps = new Properties();

                // When a URL is set, the server, port, database, log file, code page and SQL
                // version come from the URL alone. User, password and loginTimeout from here
                // replace any values in the URL.
                if (url != null && url.length() > 0) {
                        connectionProps = DataTypes.parseUrl(url); // populate the list of properties
                        connectionProps.put("user", username);
                        connectionProps.put("password", password);
                        // Passed as decimal text; the default is "0".
                        connectionProps.put("loginTimeout", new Integer(loginTimeout).toString());
                } else {
                        connectionProps.put("user", username);
                        connectionProps.put("password", password);
                        connectionProps.put("portNumber", new Integer(portNumber).toString());
                        connectionProps.put("databaseName", databaseName);
                        connectionProps.put("serverName", serverName);
                        connectionProps.put("logfile", logFile);
                        connectionProps.put("codepage", codePage);
                        connectionProps.put("sqlVersion", sqlVersion);
                        connectionProps.put("loginTimeout", new Integer(loginTimeout).toString());
                }
                // On failure, connect throws SQLException and the new connection object is
                // dropped.
                connection.connect(connectionProps);
                return connection;
        }

        /**
         * Set the user for making a connection
         */
        public void setUser(String user) {
                this.user = user;
        }

        /**
         * get the user for making a connection
         */
        public String getUser() {
                return user;
        }

        /**
         * Set the password for making a connection
         */
        public void setPassword(String password) {
                this.password = password;
        }

        /**
         * get the password for making a connection
         */
        public String getPassword() {
                return password;
        }

        /**
         * Set the port for making a connection
         */
        public void setPortNumber(int portNumber) {
                this.portNumber = portNumber;
        }

        /**
         * get the port for making a connection
         */
        public int getPortNumber() {
                return portNumber;
        }

        /**
         * Set the database for making a connection
         */
        public void setDatabaseName(String database) {
                this.databaseName = database;
        }

        /**
         * get the database for making a connection
         */
        public String getDatabaseName() {
                return databaseName;
        }
 
        /**
         * Set the database for making a connection
         */
        public void setDatabase(String database) {
                // setDatabase and getDatabase are aliases that share the databaseName field with
                // setDatabaseName and getDatabaseName.
                this.databaseName = database;
        }

        /**
         * get the database for making a connection
         */
        public String getDatabase() {
                return databaseName;
        }

        /**
         * Set the url for making a connection
         */
        public void setURL(String url) {
                this.url = url;
        }

        /**
         * Set the url for making a connection
         */
        public void setUrl(String url) {
                // Goes through setURL, so an override of setURL also applies here.
                this.setURL(url);
        }

        /**
         * get the url for making a connection
         */
        public String getURL() {
                return url;
        }

        /**
         * get the url for making a connection
         */
        public String getUrl() {
                return this.getURL();
        }      
        /**
         * Set the server name for making a connection
         */
        public void setServerName(String serverName) {
                this.serverName = serverName;
        }

        /**
         * get the server name for making a connection
         */
        public String getServerName() {
                return serverName;
        }

        /**
         * Set the log file for making a connection
         */
        public void setLogfile(String logfile) {
                this.logFile = logfile;
        }

        /**
         * get the log file for making a connection
         */
        public String getLogfile() {
                return logFile;
        }

        /**
         * Set the codePage for making a connection
         */
        public void setCodepage(String codepage) {
                this.codePage = codepage;
        }

        /**
         * get the codePage for making a connection
         */
        public String getCodepage() {
                return codePage;
        }

        /**
         * Set the sqlVersion for making a connection
         */
        public void setSqlVersion(String sqlVersion) {
                this.sqlVersion = sqlVersion;
        }

        /**
         * get the sqlVersion for making a connection
         */
        public String getSqlVersion() {
                return sqlVersion;
        }
        /**
         * Set the loginTimeout for making a connection
         */
        public void setLoginTimeout(int loginTimeout) {
                this.loginTimeout = loginTimeout;
        }

        /**
         * get the loginTimeout for making a connection
         */
        public int getLoginTimeout() {
                return loginTimeout;
        }

        /**
         * Set the LogWriter for making a connection
         */
        public void setLogWriter(java.io.PrintWriter logWriter) {
        }

        /**
         * get the LogWriter for making a connection
         */
        public java.io.PrintWriter getLogWriter() {
                return null;
        }

        /**
         * Set the description for making a connection
         */
        public void setDescription(String description) {
                this.description = description;
        }

        /**
         * get the description for making a connection
         */
        public String getDescription() {
                return description;
        }
}
