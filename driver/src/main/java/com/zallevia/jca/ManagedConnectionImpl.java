package com.zallevia.jca;

import com.zallevia.jsql.JSQLConnection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Managed connection wrapping a physical XA connection and tracking
 * the application handles allocated from it.
 * 
 */

public class ManagedConnectionImpl implements ManagedConnection {
    private PrintWriter logWriter;
    private ManagedConnectionFactory factory;
    private String userName;
    /**
     * xaConnection may be null. The constructor then registers no listener, and cleanup takes the
     * non-XA path.
     */
    private XAConnection xaConnection;
    /**
     * Logical connection. cleanup replaces it when xaConnection is set.
     */
    private Connection connection;
    private boolean xaSupported;
    private boolean localTxSupported;
    private boolean closed;
    private ConnectionEventSupport eventSupport;
    /**
     * Live ManagedJdbcConnection handles. Being a HashSet, adding the same handle twice keeps one
     * entry.
     */
    private Set handles;
    
    /**
     * Creates a new managed connection given an actual JDBC connection
     * allocated via a data source,
     * @param factory the factory that constructed this
     * @param userName the username under which this connection exists
     * @param xaConnection the XA connection the connection was obtained from
     * @param connection the connection represented by this
     * @param xaSupported true if XA is supported
     * @param localTxSupported true if local transactions are supported
     */

    public ManagedConnectionImpl(ManagedConnectionFactory factory, String userName, XAConnection xaConnection,
    		Connection connection, boolean xaSupported, boolean localTxSupported) {
        this.factory = factory;
        this.userName = userName;
        this.xaConnection = xaConnection;
        this.connection = connection;
        this.xaSupported = xaSupported;
        this.localTxSupported = localTxSupported;
        handles = new HashSet();
		eventSupport = new ConnectionEventSupport(this);
		// Lets physical connection errors reach the JCA listeners through eventSupport.
		if (xaConnection != null)
			xaConnection.addConnectionEventListener(eventSupport);
    }
    
    /**
     * Transforms an exception into a resource exception with same text
     * and indicates the original exception as the cause.
     * @param ex the exception to wrap
     * @throws ResourceException always
     */
    
    private void wrapSqlException(SQLException ex) throws ResourceException {
    	// Always throws. Callers' code after a call to this is never reached.
    	ResourceException res = new ResourceException("SQLException: " + ex.getMessage());
    	res.setLinkedException(ex);
		throw res;
    }
    
    /**
     * Returns a new connection object given the specified subject and info.
     * If a connection's already associated with another subject, then we throw an exception,
     * otherwise we return an application-level connection instance for this connection.
     * 
     * @param subject the subject under which reauthentication is to occur
     * @param info the requesting info object
     * @return a new connection handle
     * @throws ResourceException  
     */

    public Object getConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException  {
        PasswordCredential credential = CredentialResolver.resolve(this.factory, subject, info);
        // Reauthentication is refused. A missing credential is accepted only if this was created
        // without a user name; otherwise the user name must equal the one fixed at creation.
        if (credential == null) {
            if (userName != null)
                throw new javax.resource.spi.SecurityException("Principal does not match. Reauthentication not supported");
        } else {
            if (!credential.getUserName().equals(userName)) 
                throw new javax.resource.spi.SecurityException("Principal does not match. Reauthentication not supported");
        }
		// Authentication is checked before the closed state, so a mismatch is reported even on a
		// destroyed connection.
		checkNotClosed();
		ManagedJdbcConnection coreConnection = new ManagedJdbcConnection(this);
		// The handle copies its state from the physical connection, which must be a JSQLConnection
		// or the cast throws.
		coreConnection.clone((JSQLConnection)this.connection);
		this.addHandle(coreConnection);
		return coreConnection;
    }

    /**
     * Destroy the physical connection.
     */

    public void destroy() throws ResourceException {
        try {
			// Idempotent. closed is set before anything can fail, so a later call returns at once
			// even if closing threw.
			if (closed)
				return;
			closed = true;
			for (Iterator iter = handles.iterator(); iter.hasNext(); ) {
				((ManagedJdbcConnection)iter.next()).invalidate();
			}
			handles.clear();
			try {
				connection.close();
			} finally {
	        	if (xaConnection != null)
	        		xaConnection.close();
			}
        } catch (SQLException e) {
        	wrapSqlException(e);
        }
    }

    /**
     * Invalidates all application handles and resets the physical connection.
     */

    public void cleanup() throws ResourceException {
        try {
        	// Unlike destroy, this keeps the physical connection for reuse and refuses to run
        	// after destroy.
        	checkNotClosed();
			for (Iterator iter = handles.iterator(); iter.hasNext(); ) {
				((ManagedJdbcConnection)iter.next()).invalidate();
			}
			handles.clear();
			if (xaConnection != null) {
				connection.close();
				// A fresh logical connection from the same XA connection replaces the old one for
				// the next user.
				connection = xaConnection.getConnection();
			}
			else {
				// Restores auto-commit for the next user when no XA connection is present.
				connection.setAutoCommit(true);
			}
        } catch (SQLException e) {
        	wrapSqlException(e);
        }
    }

    /**
     * Associates the given connection handle with this managed connection.
     */

    public void associateConnection(Object handle) throws ResourceException {
    	checkNotClosed();
    	// Only handles of this type can move. The handle leaves its current owner and joins this
    	// one.
    	if (handle instanceof ManagedJdbcConnection) {
    		((ManagedJdbcConnection)handle).associate(this);
    	}
    	else {
    		throw new javax.resource.spi.IllegalStateException("Invalid connection object: " + handle);
    	}
    }

    /**
     * Adds a new connection event listener.
     */
    
    public void addConnectionEventListener(ConnectionEventListener listener) {
        this.eventSupport.addListener(listener);
    }

    /**
     * Removes the given connection event listener.
     */
    
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        this.eventSupport.removeListener(listener);
    }

    /** 
     * Returns the XA resource needed by the transaction manager to take
     * this connection through the two-phase commit protocol. 
     */
    
    public XAResource getXAResource() throws ResourceException {
    	// Checked before the closed state, so an unsupported request reports NotSupportedException
    	// even after destroy.
    	if (!xaSupported)
    		throw new NotSupportedException("XA transaction not supported");
    	try {
	        checkNotClosed();
    		return xaConnection.getXAResource();
    	} catch (SQLException e) {
    		wrapSqlException(e);
    		return null;
    	}
    }

    /** 
     * Returns a local transaction by returning a new one taking action on this connection.
     */
    
    public LocalTransaction getLocalTransaction() throws ResourceException {
    	if (!localTxSupported)
    		throw new NotSupportedException("Local transaction not supported");
    	checkNotClosed();
        // Each call returns a new transaction object bound to this connection.
        return new LocalTransactionImpl(this);
    }

    /**
     * Returns the metadata instance describing this connection.
     */
    
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        checkNotClosed();
        return new ManagedConnectionMetaDataImpl(this);
    }

    /**
     * Sets the log writer.
     */
    
    public void setLogWriter(PrintWriter writer) throws ResourceException {
		this.logWriter = writer;
    }

    /**
     * Returns the log writer.
     */
    
    public PrintWriter getLogWriter() throws ResourceException {
		return logWriter;
    }

    /**
     * Gets the actual JDBC connection.
     */
    
    Connection getSqlConnection() throws ResourceException {
    	// cleanup may replace the returned connection, so callers should not hold it across a
    	// cleanup.
    	checkNotClosed();
    	return connection;
    }
    
    /**
     * Checks if the managed connection has been destroyed.
     * @return true if this is closed
     */
    
    boolean isClosed() {
    	return this.closed;
    }

    /**
     * Returns the user name associated.
     */
    
    public String getUserName() {
        return userName;
    }

    /**
     * Causes the connection event listeners to be notified of the given event.
     */
    
    public void fireEvent(int type, Exception exception) {
        eventSupport.fireEvent(type, exception, null);
    }

    /**
     * Causes the connection event listeners to be notified of the given event
     * specifying the involved handle.
     */
     
    public void fireEvent(int type, Exception exception, Object handle) {
        eventSupport.fireEvent(type, exception, handle);
    }
    
    /**
     * Notifies this that the given connection has been closed.
     */
    
    public void removeHandle(ManagedJdbcConnection conn) {
    	// No effect if the handle is absent.
    	handles.remove(conn);
    }

    /**
     * Notifies this that the given handle has been allocated.
     */
    
    public void addHandle(ManagedJdbcConnection conn) {
    	handles.add(conn);
    }

	/**
	 * Checks that this isn't closed.
	 * @throws ResourceException if it is closed
	 */
	
	private void checkNotClosed() throws ResourceException {
		if (closed)
			throw new javax.resource.spi.IllegalStateException("Managed connection is closed");
	}
    
    /**
     * Returns the factory used to construct this managed connection.
     */
    
    public ManagedConnectionFactory getFactory() {
    	return this.factory;
    }

}
