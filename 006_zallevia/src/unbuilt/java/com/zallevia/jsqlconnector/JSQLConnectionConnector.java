/*
 * Wraps a JdbcManagedConnection in an ordinary JSQLConnection handle that can be closed, moved to
 * another managed connection, or detached. The mc field is the handle's only state: non-null means
 * open and attached, and close or invalidate sets it to null, after which isClosed reports true
 * and checkIfValid throws.
 */
package com.zallevia.jsqlconnector;

import com.zallevia.jsql.JSQLConnection;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

/**
 * Specialized connection connector.<BR>
 * Connector calls this class convert transparently connector layer into
 * an ordinary JSQLConnection
 */
public class JSQLConnectionConnector extends JSQLConnection {
    private JdbcManagedConnection mc;

    JSQLConnectionConnector(JdbcManagedConnection mc) {
        this.mc = mc;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return mc == null;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (isClosed())
            return;
        if (mc == null)
            return;
        // Leaves the managed connection's list and then sends CONNECTION_CLOSED with this handle;
        // clearing mc last makes a second close return early.
        mc.removeJdbcConnection(this);
        mc.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
        mc = null;
    }

    public void associateConnection(JdbcManagedConnection mc) throws ResourceException {
        try {
            // Validity is checked first so the old this.mc is non-null when the handle is taken
            // off its list.
            checkIfValid();
        } catch (SQLException ex) {
            throw new javax.resource.spi.IllegalStateException("Connection is invalid");
        }

        this.mc.removeJdbcConnection(this);
        // Here mc is the parameter, so the handle joins the new managed connection's list before
        // the field is switched to it.
        mc.addJdbcConnection(this);
        this.mc = mc;
    }

    public void invalidate() {
        // Unlike close, this only cuts the link: no list removal and no event.
        this.mc = null;
    }

    void checkIfValid() throws SQLException {
        if (mc == null)
            throw new SQLException("Connection has no managed connection");
    }
}
