/*
 * Runs a local transaction on the JDBC connection that the managed connection holds, and reports
 * each step back through that managed connection. Each step changes auto-commit or ends the
 * transaction, then fires its event. An SQLException stops the step before the event is fired and
 * is rethrown as a LocalTransactionException with the SQLException linked to it.
 */
package com.zallevia.jca;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;

/**
 * A local transaction on the connection of a managed connection: begin turns auto-commit off,
 * commit and rollback end the transaction and turn it back on. Listeners are told of each step.
 */

public class LocalTransactionImpl implements LocalTransaction {
    private ManagedConnectionImpl mc;

    LocalTransactionImpl(ManagedConnectionImpl mc) {
        this.mc = mc;
    }

    public void begin() throws ResourceException {
        try {
            // Turning auto-commit off is what opens the transaction, so the started event is fired
            // only after this succeeds.
            mc.getSqlConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw wrap(e);
        }
        mc.fireEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, null);
    }

    public void commit() throws ResourceException {
        end(true);
    }

    public void rollback() throws ResourceException {
        end(false);
    }

    private void end(boolean commit) throws ResourceException {
        try {
            Connection connection = mc.getSqlConnection();
            if (commit)
                connection.commit();
            else
                connection.rollback();
            // Auto-commit is restored only after the commit or rollback succeeds; if either
            // throws, it stays off and no event is fired.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw wrap(e);
        }
        mc.fireEvent(commit ? ConnectionEvent.LOCAL_TRANSACTION_COMMITTED : ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, null);
    }

    private LocalTransactionException wrap(SQLException e) {
        LocalTransactionException ex = new LocalTransactionException("SQLException: " + e.getMessage());
        ex.setLinkedException(e);
        return ex;
    }
}
