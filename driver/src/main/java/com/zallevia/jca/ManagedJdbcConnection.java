package com.zallevia.jca;

import com.zallevia.jsql.JSQLConnection;
import com.zallevia.jsql.JSQLException;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

/**
 * A connection that looks and behaves like a regular {@link JSQLConnection},
 * but notifies its managed connection of close events.
 */

@SuppressWarnings("deprecation")
public class ManagedJdbcConnection extends JSQLConnection {

	private ManagedConnectionImpl managedConnection;

	/**
	 * Creates a new connection handle associated with the given managed connection.
	 * @param managedConnection an active, valid managed connection
	 */
	
	public ManagedJdbcConnection(ManagedConnectionImpl managedConnection) {
		this.managedConnection = managedConnection;
		init();
	}

	/**
	 * Re-associate with the given managed connection.
	 * @param managedConnection managed connection to which this handle
	 * should be reassociated
	 * @throws ResourceException if this handle is no longer valid
	 */
	
    public void associate(ManagedConnectionImpl managedConnection) throws ResourceException {
    	try {
    		// A handle that is already closed or invalidated cannot be moved.
    		checkValid();
    	}
    	catch (SQLException ex) {
    		throw new javax.resource.spi.IllegalStateException("Connection is invalid");
    	}
		// The old owner must be updated before the field is overwritten, because it is reached
		// through that field.
		this.managedConnection.removeHandle(this);
    	managedConnection.addHandle(this);
    	this.managedConnection = managedConnection;
	}
	
	/**
	 * Indicates if the connection's already been closed. In this
	 * case, we're closed if we lack a valid managed connection.
	 * @return true if this connection has been closed
	 * @throws JSQLException if an error occurs
	 */
	
	@Override
	public boolean isClosed() throws JSQLException {
		// A handle counts as closed exactly when it has no managed connection.
		return managedConnection == null;
	}

	/**
	 * Closes and invalidates this connection handle and notifies the
	 * associated managed connection that this has occurred.
	 * @throws JSQLException if an error occurs
	 */
	
	@Override
	public synchronized void close() throws JSQLException {
		// Together these guards make a repeated close a no-op, so CONNECTION_CLOSED fires at most
		// once per association.
		if (super.isClosed())
			return;
		if (managedConnection == null)
			return;
		// The handle leaves the owner's set before listeners are notified, so they never see it as
		// live.
		managedConnection.removeHandle(this);
		managedConnection.fireEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
		managedConnection = null;
	}
	
	/**
	 * Invalidates this connection handle but does not notify the associated 
	 * managed connection.
	 */
	
	public void invalidate() {
		// No removeHandle call is made here. destroy and cleanup call this while iterating their
		// handle set, and removing from it there would throw ConcurrentModificationException.
		managedConnection = null;
	}
	
	/**
	 * Ensures this connection handle still has an associated managed connection.
	 * @throws SQLException if the connection's invalid in some way
	 */
	
	void checkValid() throws SQLException  {
		if (managedConnection == null)
			throw new SQLException("Connection has no managed connection");
    }
	
}
