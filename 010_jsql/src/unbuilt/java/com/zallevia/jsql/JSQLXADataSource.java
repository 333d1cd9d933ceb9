package com.zallevia.jsql;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * JSQLXADataSource - creates XA connections over physical connections with auto-commit turned off
 */
public class JSQLXADataSource extends com.zallevia.jsql.JSQLConnectionPoolDataSource implements XADataSource {

    /**
     * Gets an XA connection
     *
     * @exception java.sql.SQLException
     *                if an error occurs
     */
    public XAConnection getXAConnection() throws java.sql.SQLException {
        // Uses the user and password configured on this data source.
        return getXAConnection(getUser(), getPassword());
    }

    /**
     * Gets an XA connection
     *
     * @exception java.sql.SQLException
     *                if an error occurs
     */
    public XAConnection getXAConnection(String user, String password) throws java.sql.SQLException {
        JSQLXAConnection connection = new JSQLXAConnection();
        connection.dataSource = this;
        // The cast requires the inherited getConnection to return a JSQLConnection.
        connection.physicalConnection = (JSQLConnection) super.getConnection(user, password);
        // Auto-commit is off so that work on this connection stays inside the transaction
        // controlled through its XA resource.
        connection.physicalConnection.setAutoCommit(false);
        return connection;
    }

}
