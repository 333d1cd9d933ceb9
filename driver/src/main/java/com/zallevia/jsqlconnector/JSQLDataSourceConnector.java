/*
 * Hands out JDBC connections by asking a ConnectionManager to allocate them from the
 * ManagedConnectionFactory given at construction, rather than opening them directly. Both
 * getConnection forms pass that same factory; the one with credentials wraps them in a
 * JdbcConnectionRequestInfo, the other passes no request info. Any exception from allocation comes
 * back as an SQLException whose cause is that exception.
 */
package com.zallevia.jsqlconnector;

import com.zallevia.jca.ConnectionManagerImpl;
import com.zallevia.jsql.JSQLDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class JSQLDataSourceConnector extends JSQLDataSource implements
        Referenceable {
    private ManagedConnectionFactory mcf;
    private ConnectionManager cm;
    private Reference reference;

    public JSQLDataSourceConnector(ManagedConnectionFactory mcf,
                                   ConnectionManager cm) {
        this.mcf = mcf;
        // With no manager supplied, a ConnectionManagerImpl is used, so cm is never null
        // afterwards.
        this.cm = cm == null ? new
                ConnectionManagerImpl() : cm;
    }

    @Override
    public Connection getConnection() throws SQLException {
        logger.entering(loggingClassName, "getConnection");
        Connection connection;
        try {
            // The result is cast to Connection inside the try, so a ClassCastException is wrapped
            // like any allocation failure.
            connection = (Connection) cm.allocateConnection(mcf, null);
        } catch (Exception e) {
            // On failure the method leaves without the matching exiting log entry.
            throw new SQLException(e);
        }
        logger.exiting(loggingClassName, "getConnection", connection);
        return connection;
    }

    @Override
    public Connection getConnection(final String username, final String
            password) throws SQLException {
        // the password itself is never written to the log
        if (logger.isLoggable(Level.FINER))
            logger.entering(loggingClassName, "getConnection", new Object[]{username, "****"});
        Connection connection;
        try {
            // The username and password travel to the factory through the request info, where the
            // manager can use them to pick or create a matching connection.
            connection = (Connection) cm.allocateConnection(mcf, new
                    JdbcConnectionRequestInfo(username, password));
        } catch (Exception e) {
            throw new SQLException(e);
        }
        logger.exiting(loggingClassName, "getConnection", connection);
        return connection;
    }

    public void setReference(Reference reference) {
        // Stores the Reference handed in through the Referenceable contract.
        this.reference = reference;
    }
}
