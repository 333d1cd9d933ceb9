package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Base implementation of a pooled connection. It holds one physical
 * connection obtained from a BaseDatasource and hands out logical
 * connection handles for it.
 */
public class BasePooledConnection implements PooledConnection {

    private Vector listeners;
    private Connection physicalConnection;
    private Method cloneMethod;
    private Method myNotifyMethod;

    /**
     * Creates a new instance of BasePooledConnection
     * @param datasource the datasource to get a physical connection
     * given the called name and password.
     * @param user the username for the physical connection
     * @param password the password for the physical connection
     * @exception SQLException if it cannot initialize the psysical
     * connection with the given datasource.
     */
    public BasePooledConnection(BaseDatasource datasource, String user, String password) throws SQLException {
        // notifyEvent is resolved before connecting because the physical connection's handles are
        // given this Method to call back. It must stay public for getMethod to find it.
        Class c = this.getClass();
        Class[] params = new Class[] { SQLException.class };
        try {
            myNotifyMethod = c.getMethod("notifyEvent", params);
        } catch (NoSuchMethodException nsme) {
            throw new SQLException("Cannot create BasePooledConnection, cant find notify method:" + nsme.toString());
        }

        // this is passed through to connect, so the physical connection knows its pooled owner.
        physicalConnection = datasource.getDBConnection(user, password, this);

        c = physicalConnection.getClass();

        Class myClass = BasePooledConnection.class;

        params = new Class[] { myClass, Method.class };

        try {
            // The physical connection must expose a public
            // getLogicalConnectionHandle(BasePooledConnection, Method). Otherwise construction
            // fails.
            cloneMethod = c.getMethod("getLogicalConnectionHandle", params);
        } catch (NoSuchMethodException nsme) {
            physicalConnection.close();
            throw new SQLException("Cannot create BasePooledConnection, cannot clone physical connections with this connection:" + nsme.toString());
        }

        listeners = new Vector();
    }

    /**
     * Retrieve a logical connection handle for the physical connection.
     * @exception SQLException if the physical connection is closed or
     * the handle cannot be created
     */
    @Override
    public Connection getConnection() throws SQLException {
        if (cloneMethod == null) {
            throw new SQLException("Clone method is null for pooled connection:" + toString());
        }
        if (myNotifyMethod == null) {
            throw new SQLException("Notify method is null for pooled connection:" + toString());
        }
        if (physicalConnection == null) {
            throw new SQLException("Physical connection was previously closed for pooled connection:" + toString());
        }
        try {
            Object[] params = new Object[] { this, myNotifyMethod };
            // Each call produces a new logical handle over the same physical connection, wired to
            // notifyEvent.
            Connection newConn = (Connection) cloneMethod.invoke(physicalConnection, params);
            return newConn;
        } catch (InvocationTargetException ite) {
            ite.getTargetException().printStackTrace();
            throw new SQLException(ite.getTargetException().toString());
        } catch (IllegalAccessException iae) {
            throw new SQLException(iae.toString());
        }
    }

    public boolean pingConnection() {
        return true;
    }

    /**
     * Retrieve the physical connection associaed with this connection.
     * @return the physical connection, or null once closed
     */
    public Connection getPhysicalConnection() {
        return physicalConnection;
    }


    /**
     * A null exception is reported as connectionClosed and a non-null one as
     * connectionErrorOccurred. Statement listeners share the vector and are skipped by the
     * instanceof test. A copy of the listeners is taken once before the loop.
     */
    public void notifyEvent(SQLException sqle) {
        Object[] snapshot = listeners.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            Object element = snapshot[i];
            if (!(element instanceof ConnectionEventListener)) {
                continue;
            }
            ConnectionEventListener listener = (ConnectionEventListener) element;
            if (listener != null) {
                ConnectionEvent event = new ConnectionEvent(this, sqle);
                if (sqle == null) {
                    listener.connectionClosed(event );
                } else {
                    listener.connectionErrorOccurred(event);
                }
            }
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() throws SQLException {
        if (physicalConnection == null) {
            return;
        }
        physicalConnection.close();
        // Once this is null, getConnection reports the connection as closed.
        physicalConnection = null;
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        listeners.remove(listener);
    }

}
