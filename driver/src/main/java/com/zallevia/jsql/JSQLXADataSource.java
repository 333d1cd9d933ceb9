/*
 * Hands out XA connections built on the connection-pool data source's stored properties. Each XA
 * connection gets its physical connection's auto-commit mode and its two DTC flags from this data
 * source's properties when it is created, so later property changes affect only new connections.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * A data source that hands out XA connections.
 */
public class JSQLXADataSource extends JSQLConnectionPoolDataSource implements XADataSource {

    /** Passes its own class name, so a JNDI reference rebuilds a JSQLXADataSource. */
    public JSQLXADataSource() {
        // Passes its own class name to the parent constructor.
        super(JSQLXADataSource.class.getName());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        JSQLXAConnection pooledXAConnection = new JSQLXAConnection(this, user, password);
        JSQLConnection physicalConnection = (JSQLConnection) pooledXAConnection.getPhysicalConnection();
        // Auto-commit is on only when the stored setting equals 1.
        physicalConnection.setAutoCommitMode(getAutoCommit() == 1);

        String sValue;
        // Both flags default to false and stay false when the property is unset.
        pooledXAConnection.dtcEnabled = false;
        sValue = getDtcEnabled();
        if (sValue != null)
            pooledXAConnection.dtcEnabled = sValue.equals("true") || sValue.equals("1");

        pooledXAConnection.dtcLoggingEnabled = false;
        sValue = getDtcLoggingEnabled();
        if (sValue != null)
            pooledXAConnection.dtcLoggingEnabled = sValue.equals("true") || sValue.equals("1");

        return pooledXAConnection;
    }

    public XAConnection getXAConnection() throws SQLException {
        // Uses the user and password stored on the data source.
        return getXAConnection(getUser(), getPassword());
    }

    // not supported
    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        return false;
    }

    @Override
    public Object unwrap(Class iface) throws SQLException {
        if (isWrapperFor(iface)) return this;
        else throw new SQLException(
                "com.zallevia.jsql.JSQLXADataSource is not a Wrapper for " + iface.toString()
        );
    }

    // Datasource properties

    // Use DTC for XA transactions (default = false)
    public String getDtcEnabled() {
        // Property values are kept as strings under the "dtcEnabled" key and parsed only in
        // getXAConnection.
        return getPropertyValue("dtcEnabled");
    }

    public void setDtcEnabled(String way) {
        setProperty("dtcEnabled", way);
    }

    // Enable DTC logging (default = false)
    public String getDtcLoggingEnabled() {
        return getPropertyValue("dtcLoggingEnabled");
    }

    public void setDtcLoggingEnabled(String way) {
        setProperty("dtcLoggingEnabled", way);
    }
}
