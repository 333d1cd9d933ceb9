/*
 * Registers a JDBC driver with DriverManager when the class loads, and turns a URL plus caller
 * properties into a connection or a property listing. The methods connect, acceptsURL and
 * getPropertyInfo all depend on Util.parseUrl, and connect and getPropertyInfo both go through
 * parseAndMergeProperties. That method layers the login timeout, then the URL's properties, then
 * recognised caller properties. A URL the parser does not recognise yields null from connect,
 * false from acceptsURL and an exception from getPropertyInfo. Every method except getParentLogger
 * traces its entry and exit on a package logger, whose parent is switched off unless logging
 * configuration has set a level.
 */
package com.zallevia.jsql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JSQLDriver implements Driver {

    /**
     * Package-level logger returned by getParentLogger; child loggers such as the one below
     * inherit its level unless they have their own.
     */
    private static final Logger parentLogger = Logger.getLogger(JSQLDriver.class.getPackage().getName());
    private static final Logger logger = Logger.getLogger(JSQLDriver.class.getPackage().getName() + "." + Driver.class.getSimpleName());
    /**
     * Per-instance tag of class name and identity hash, passed as the source class in entering and
     * exiting traces so calls on different driver instances can be told apart.
     */
    private final String loggingClassName = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode());

    static {
        try {
            // A level already set by logging configuration is left alone, so tracing can be
            // enabled; otherwise OFF silences every package logger that inherits from this one.
            if (parentLogger.getLevel() == null)
                parentLogger.setLevel(Level.OFF);

            DriverManager.registerDriver(new JSQLDriver());
        } catch (SQLException e) {
            // A registration failure is only printed, so the class still finishes loading.
            e.printStackTrace();
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        logger.entering(loggingClassName, "connect");

        final JSQLConnection connection = new JSQLConnection();
        final Properties connectProperties = this.parseAndMergeProperties(url, info);
        // Null means the URL is not one this driver parses; under the JDBC Driver contract,
        // returning null lets DriverManager try other registered drivers.
        if (connectProperties == null) {
            logger.exiting(loggingClassName, "connect", null);
            return null;
        }

        try {
            connection.connect(connectProperties, null);
        } catch (SQLException e) {
            // Logs the failed logon with the URL, then rethrows the same exception unchanged.
            logger.log(Level.SEVERE, "Failed Logon. url: " + url, e);
            throw e;
        }

        logger.exiting(loggingClassName, "connect", connection);
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        logger.entering(loggingClassName, "acceptsURL", url);

        boolean result;
        try {
            // A null parse result and a ParseException both count as not accepted, whereas connect
            // turns a ParseException into a thrown JSQLException.
            result = Util.parseUrl(url) != null;
        } catch (ParseException e) {
            result = false;
        }

        logger.exiting(loggingClassName, "acceptsURL", result);
        return result;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        logger.entering(loggingClassName, "getPropertyInfo");

        // Starts from the full set of known properties so that values from the URL and the caller,
        // put in afterwards, replace the base entries with the same key.
        Properties connectProperties = ConnectionProperty.toProperties();
        Properties urlProperties = this.parseAndMergeProperties(url, info);
        if (urlProperties == null) {
            // Unlike connect, an unrecognised URL is an error here rather than a null result.
            throw new JSQLException("No suitable driver found");
        }
        connectProperties.putAll(urlProperties);

        List<DriverPropertyInfo> propertyInfo = new ArrayList<DriverPropertyInfo>(connectProperties.size());

        for (Map.Entry<Object, Object> propertyEntry : connectProperties.entrySet()) {
            DriverPropertyInfo dpi = new DriverPropertyInfo(propertyEntry.getKey().toString(), propertyEntry.getValue().toString());

            // Only names known to ConnectionProperty get a description and required flag; any
            // others keep the DriverPropertyInfo defaults of null and false.
            ConnectionProperty property = ConnectionProperty.getValue(dpi.name);
            if (property != null) {
                dpi.description = property.getDescription();
                dpi.required = property.isRequired();
            }

            propertyInfo.add(dpi);
        }

        DriverPropertyInfo[] properties = propertyInfo.toArray(new DriverPropertyInfo[propertyInfo.size()]);

        logger.exiting(loggingClassName, "getPropertyInfo");
        return properties;
    }

    @Override
    public int getMajorVersion() {
        logger.entering(loggingClassName, "getMajorVersion");

        // The first dot-separated part of the implementation version, e.g. "4.2.1" gives 4; a
        // non-numeric part fails in Integer.parseInt.
        int majorVersion = Integer.parseInt(Util.getImplementationVersion().split("\\.")[0]);

        logger.exiting(loggingClassName, "getMajorVersion", majorVersion);
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        logger.entering(loggingClassName, "getMinorVersion");

        // The second dot-separated part, e.g. "4.2.1" gives 2, so the version must contain at
        // least one dot.
        int minorVersion = Integer.parseInt(Util.getImplementationVersion().split("\\.")[1]);

        logger.exiting(loggingClassName, "getMinorVersion", minorVersion);
        return minorVersion;
    }

    @Override
    public boolean jdbcCompliant() {
        logger.entering(loggingClassName, "jdbcCompliant");
        logger.exiting(loggingClassName, "jdbcCompliant", true);
        return true;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return parentLogger;
    }

    /**
     * Merges in a fixed order where later sources overwrite earlier ones: login timeout, then URL
     * properties, then caller properties; returns null when the URL is not recognised.
     */
    private Properties parseAndMergeProperties(String url, Properties info) throws JSQLException {
        Properties connectProperties = new Properties();

        try {
            // Seeded first so that a login timeout given in the URL or in info takes precedence
            // over the DriverManager-wide value; zero or less adds nothing.
            int timeout = DriverManager.getLoginTimeout();
            if (timeout > 0) {
                connectProperties.put(ConnectionProperty.LOGIN_TIMEOUT.getName(), Integer.toString(timeout));
            }

            Properties urlProperties = Util.parseUrl(url);
            if (urlProperties == null) {
                logger.log(Level.WARNING, "No suitable driver found");
                return null;
            }

            connectProperties.putAll(urlProperties);

            // Caller properties are kept only when ConnectionProperty recognises the name, and are
            // stored under the name that property reports, so unknown keys are dropped.
            if (info != null) {
                for (String propertyName : info.stringPropertyNames()) {
                    ConnectionProperty connectionProperty = ConnectionProperty.getValue(propertyName);
                    if (connectionProperty != null) {
                        connectProperties.put(connectionProperty.getName(), info.getProperty(propertyName));
                    }
                }
            }

            return connectProperties;
        } catch (ParseException e) {
            String message = "Can not parse URL: " + url;
            logger.log(Level.SEVERE, message, e);
            // A malformed URL is logged and rethrown with the ParseException as cause.
            throw new JSQLException(message, e);
        }
    }
}
