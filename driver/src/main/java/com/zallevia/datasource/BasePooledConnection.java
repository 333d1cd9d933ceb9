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
 * This is the pooled connection returned by a connection pool
 * datasource. It wraps a physical connection created by the datasource
 * and notifies its listeners of connection events like closing and error.
 */
public class BasePooledConnection implements PooledConnection
{
    private Vector listeners;
    private Vector statementListeners = new Vector();
    private Connection physicalConnection;
    private Method cloneMethod;
    private Method myNotifyMethod;

    /**
     * The notify method is looked up before the physical connection is opened. The physical
     * connection's class must offer a public getLogicalConnectionHandle(BasePooledConnection,
     * Method).
     */
    public BasePooledConnection(BaseDatasource ds, String user, String password) throws SQLException
    {
        Class clazz = getClass();
        Class[] params = new Class[1];
        params[0] = SQLException.class;

        try
        {
            myNotifyMethod = clazz.getMethod("notifyEvent", params);
        }
        catch (NoSuchMethodException ex)
        {
            throw new SQLException("Cannot create BasePooledConnection, cant find notify method:" + ex.toString());
        }

        // Passing this lets the physical connection refer back to its pooled wrapper.
        physicalConnection = ds.getDBConnection(user, password, this);

        Class physicalConnectionClass = physicalConnection.getClass();
        params = new Class[2];
        params[0] = BasePooledConnection.class;
        params[1] = Method.class;

        try
        {
            cloneMethod = physicalConnectionClass.getMethod("getLogicalConnectionHandle", params);
        }
        catch (NoSuchMethodException e)
        {
            throw new SQLException("Cannot create BasePooledConnection, cannot clone physical connections with this connection:" + e.toString());
        }

        listeners = new Vector();
    }

    /**
     * Each call asks the physical connection for a new logical handle. The handle is given this
     * wrapper and notifyEvent. All calls fail once close has run.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        if (cloneMethod == null)
            throw new SQLException("Clone method is null for pooled connection:" + toString());

        if (myNotifyMethod == null)
            throw new SQLException("Notify method is null for pooled connection:" + toString());

        if (physicalConnection == null)
            throw new SQLException("Physical connection was previously closed for pooled connection:" + toString());

        try
        {
            Object[] params = new Object[2];
            params[0] = this;
            params[1] = myNotifyMethod;
            return (Connection)cloneMethod.invoke(physicalConnection, params);
        }
        catch (InvocationTargetException e)
        {
            e.getTargetException().printStackTrace();
            if (e.getTargetException() instanceof SQLException)
                throw (SQLException)e.getTargetException();
            throw new SQLException(e.getTargetException().toString());
        }
        catch (IllegalAccessException e1)
        {
            throw new SQLException(e1.toString());
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void close() throws SQLException
    {
        if (physicalConnection == null)
            return;	// already closed
        physicalConnection.close();
        // Null marks the wrapper as closed, so getConnection rejects later calls.
        physicalConnection = null;
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        this.statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        this.statementListeners.remove(listener);
    }

    /*
     *  This method pings the connection to see whether something is wrong
     */
    public boolean pingConnection()
    {
        return true;
    }

    /*
     *  Get the physical connection used by this pooled connection
     */
    public Connection getPhysicalConnection()
    {
        return physicalConnection;
    }

    /*
     *  This method is used to notify  pooled connection manager
     *  when the client invokes close() on the connection returned
     *  by getConnection() on this PooledConnection. This also
     *  notifies individual listeners (those who subscribed to
     *  specific pooled connections
     *  of errors that occur on this connection
     */
    public void notifyEvent(SQLException e)
    {
        // The listeners are copied once, before any listener is called.
        Object[] snapshot = listeners.toArray();
        int count = snapshot.length;

        for (int i = 0; i < count; i++)
        {
            ConnectionEventListener listener = (ConnectionEventListener)snapshot[i];
            if (listener != null)
            {
                ConnectionEvent ev = new ConnectionEvent(this, e);
                if (e == null)
                    listener.connectionClosed(ev);
                else
                    listener.connectionErrorOccurred(ev);
            }
        }
    }

}
