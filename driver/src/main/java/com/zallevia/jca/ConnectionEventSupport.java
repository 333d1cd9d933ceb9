package com.zallevia.jca;

import java.util.Vector;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;
import javax.sql.ConnectionEventListener;

/**
 * Class to manage the listeners to connection related events. Typically instantiated
 * by the {@link ManagedConnectionImpl} and notified by {@link ManagedJdbcConnection}.
 */

public class ConnectionEventSupport implements ConnectionEventListener {
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and removeListener drops
     * only its first occurrence.
     */
    private Vector listeners;
    private ManagedConnection mc;
    
    /**
     * Creates a new support object and associates with the given managed connection.
     * @param conn the {@link ManagedConnection} with which we've been created.
     */
    
    public ConnectionEventSupport(ManagedConnection conn) {
        this.listeners = new Vector();
        this.mc = conn;
    }
    
    /**
     * Sends an event of the given type to all current listeners
     * 
     * @param type type of event
     * 
     * @param exception an exception representing the problem at hand
     * 
     * @param conn the provided handle, if any
     */
    
    public void fireEvent(int type, Exception exception, Object conn) {
        @SuppressWarnings("unchecked")
		Vector list = (Vector) this.listeners.clone();
        ConnectionEvent event = null;
        if (exception == null) {
            event = new ConnectionEvent(this.mc, type);
        } else {
            event = new ConnectionEvent(this.mc, type, exception);
        }
        if (conn != null) {
            event.setConnectionHandle(conn);
        }
        // An unknown type is rejected only when at least one listener exists. With an empty list
        // it is ignored silently.
        int n = list.size();
        for (int i = 0; i < n; i++) {
			javax.resource.spi.ConnectionEventListener listener = (javax.resource.spi.ConnectionEventListener)list.elementAt(i);
            switch (type) {
                case ConnectionEvent.CONNECTION_CLOSED:
                    listener.connectionClosed(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
                    listener.localTransactionStarted(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
                    listener.localTransactionCommitted(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
                    listener.localTransactionRolledback(event);
                    break;
                case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
                    listener.connectionErrorOccurred(event);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal eventType: " + type);
            }
        }
    }
    
    /**
     * Adds the given listener to the current list.
     * 
     * @param listener the new listener
     */
    
    public void addListener(javax.resource.spi.ConnectionEventListener listener) {
        this.listeners.addElement(listener);
    }
    
    /**
     * Removes the listener from the list.
     * 
     * @param listener the listener to remove
     */
    
    public void removeListener(javax.resource.spi.ConnectionEventListener listener) {
        this.listeners.removeElement(listener);
    }
    
    /**
     *  No-op
     */
    
    public void connectionClosed(javax.sql.ConnectionEvent arg0) {
    }

    /**
     * Report the given error to all listeners
     */
    
    public void connectionErrorOccurred(javax.sql.ConnectionEvent event) {
        // Bridges a JDBC-level error from the XA connection to the JCA listeners. No handle is
        // attached, and the SQLException becomes the event's exception.
        this.fireEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, event.getSQLException(), null);
    }
}
