package com.zallevia.jsqlconnector;

import com.zallevia.jsql.JSQLConnection;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

/**
 * A connection counts as open exactly while it holds a managed connection; a null mc means closed.
 */
public class JSQLConnectionConnector extends JSQLConnection {
    private JdbcManagedConnection mc;

    JSQLConnectionConnector(JdbcManagedConnection mc)
    {
        this.mc = mc;
    }

    public boolean isClosed() throws SQLException
    {
        return mc == null;
    }

    /**
     * Close the connection
     *
     * @throws SQLException if something goes wrong while closing
     */
    public synchronized void close() throws SQLException
    {
        if (isClosed()) {
            return;
        }
        JdbcManagedConnection mc = this.mc;
        if (mc == null) {
            return; // the managed connection has already been released
        }
	// Detach from the managed connection before announcing CONNECTION_CLOSED, then clear the link
	// so later calls see it closed.
	mc.removeJdbcConnection(this);
        mc.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
        this.mc = null;
    }

    /**
     * Associate this connection with <code>newMc</code>, detaching it
     * from its current managed connection.
     */
    public void associateConnection(JdbcManagedConnection newMc) throws ResourceException
    {
	// if this conn is invalid, then we should throw an error
	//
	try{ checkIfValid(); }
	catch (SQLException ex){
	    throw new javax.resource.spi.IllegalStateException("Connection is invalid");
	}

	// checkIfValid guarantees mc is non-null here; the old managed connection releases this handle
	// before the new one takes it.
	mc.removeJdbcConnection(this);
	newMc.addJdbcConnection(this);
        mc = newMc;
    }

    /**
     * Detaches this connection from its managed connection, which
     * marks it as closed.
     */
    public void invalidate()
    {
        mc = null;
    }

    void checkIfValid() throws SQLException
    {
        if (mc == null) {
            throw new SQLException("Connection has no managed connection");
        }
    }
}
