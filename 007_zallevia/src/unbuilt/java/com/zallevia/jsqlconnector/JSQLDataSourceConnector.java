/*
 * Hands out JDBC connections by delegating each request to a connector ConnectionManager, together
 * with the managed connection factory and, optionally, per-call credentials. Any exception raised
 * during allocation, including a failed cast of the result, comes back wrapped in an SQLException.
 * Method entry and exit are logged through the inherited logger.
 */
package com.zallevia.jsqlconnector;

import com.zallevia.jsql.JSQLDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class JSQLDataSourceConnector extends JSQLDataSource
        implements Referenceable
{
    private ManagedConnectionFactory mcf;
    private ConnectionManager cm;
    private Reference reference;

    public JSQLDataSourceConnector(
            ManagedConnectionFactory mcf, ConnectionManager cm)
    {
        this.mcf = mcf;
        // A null manager falls back to a JdbcConnectionManager, so cm is never null after
        // construction and neither getConnection method needs to check it.
        if (cm == null) {
            cm = new JdbcConnectionManager();
        }
        this.cm = cm;
    }

    public Connection getConnection()
            throws SQLException
    {
        logger.entering(loggingClassName, "getConnection");

        Connection connection;
        try {
            // Null request info asks the manager for a connection without per-call credentials.
            connection = (Connection)cm.allocateConnection(mcf, null);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }

        logger.exiting(loggingClassName, "getConnection", connection);
        return connection;
    }

    public Connection getConnection(String username, String password)
            throws SQLException
    {
        // The argument array is built only when FINER logging is enabled.
        if (logger.isLoggable(Level.FINER)) {
            // the password itself is never logged
            logger.entering(loggingClassName, "getConnection",
                    new Object[]{username, password == null ? null : "****"});
        }

        Connection connection;
	
        try {
            connection = (Connection)cm.allocateConnection(mcf,
                    new JdbcConnectionRequestInfo(username, password));
        } catch (Exception ex) {
            throw new SQLException(ex);
        }

        logger.exiting(loggingClassName, "getConnection", connection);
        return connection;
    }

    public void setReference(Reference reference)
    {
        this.reference = reference;
    }
}
