/*
 * Wraps one physical database connection from a BaseDatasource and hands out logical connection
 * handles over it through reflection. The constructor finds its own public notifyEvent method,
 * opens the physical connection, and requires that connection's class to expose
 * getLogicalConnectionHandle(BasePooledConnection, Method). getConnection invokes that method with
 * this object and the notify method, so a handle can call back into notifyEvent when it is closed
 * or fails. notifyEvent passes a ConnectionEvent to each registered listener, and after close
 * getConnection refuses.
 */
package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * The BasePooledConnection provides a class that implements the
 * javax.sql.PooledConnection interface.
 */
public class BasePooledConnection implements PooledConnection
{
	protected final static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zallevia.jsql."+PooledConnection.class.getSimpleName());
	/**
	 * Built per instance from the runtime class and hashCode in hex, so log records from different
	 * pooled connections can be told apart under the shared logger.
	 */
	protected final String loggingClassName = getClass().getName() + "@" + Integer.toHexString(hashCode());

	private java.util.Collection<ConnectionEventListener> listeners;
	private Connection physicalConnection;
	private Method cloneMethod;
	private Method myNotifyMethod;

	public BasePooledConnection(BaseDatasource ds, String user, String password) throws SQLException
	{
		try {
			// getClass() finds a subclass's public notifyEvent too; this lookup runs first, so if
			// it fails no physical connection is opened.
			myNotifyMethod = getClass().getMethod("notifyEvent", SQLException.class);
		} catch (NoSuchMethodException ex) {
			throw new SQLException("Cannot create BasePooledConnection, cant find notify method:" + ex.toString());
		}

		physicalConnection = ds.getDBConnection(user, password, this);

		try {
			// The handle factory is looked up on the connection's runtime class, so only
			// connection classes declaring a public method with exactly these parameter types can
			// be pooled; if it is missing, the constructor fails after the physical connection has
			// been opened.
			cloneMethod = physicalConnection.getClass().getMethod("getLogicalConnectionHandle", BasePooledConnection.class, Method.class);
		} catch (NoSuchMethodException e) {
			throw new SQLException("Cannot create BasePooledConnection, cannot clone physical connections with this connection:" + e.toString());
		}

		// notifyEvent iterates over an array copy of this Vector, so listeners may be added or
		// removed while events are being sent.
		listeners = new java.util.Vector<>();
	}

	public Connection getConnection() throws SQLException {
		logger.entering(loggingClassName, "getConnection");
		if (cloneMethod == null)
			throw new SQLException("Clone method is null for pooled connection:" + this.toString());
		if (myNotifyMethod == null)
			throw new SQLException("Notify method is null for pooled connection:" + this.toString());
		// Only close() sets this to null, so a closed pooled connection yields no further handles.
		if (physicalConnection == null)
			throw new SQLException("Physical connection was previously closed for pooled connection:" + this.toString());
		Object o;
		try {
			// Each call makes a new logical handle over the same physical connection; an exception
			// thrown inside the factory is unwrapped so the caller sees its cause.
			o = cloneMethod.invoke(physicalConnection, this, myNotifyMethod);
		} catch (InvocationTargetException e) {
			throw new SQLException(e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		}
		logger.exiting(loggingClassName, "getConnection", o);
		return (Connection)o;
	}

	public void close() throws SQLException {
		logger.entering(loggingClassName, "close");
		if (physicalConnection != null)
			physicalConnection.close();
		// Clearing the field makes a repeated close a no-op and makes later getConnection calls
		// throw.
		physicalConnection = null;
		logger.exiting(loggingClassName, "close");
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		logger.entering(loggingClassName, "addConnectionEventListener", listener);
		listeners.add(listener);
		logger.exiting(loggingClassName, "addConnectionEventListener");
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		logger.entering(loggingClassName, "removeConnectionEventListener", listener);
		listeners.remove(listener);
		logger.exiting(loggingClassName, "removeConnectionEventListener");
	}

	public void addStatementEventListener(javax.sql.StatementEventListener listener) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Reports whether the connection is alive; always true.
	 */
	public boolean pingConnection()
	{
		return true;
	}

	/**
	 * this method is for use by the pooling data source.
	 * @return the physical connection associated with the pooled connection.
	 */
	public Connection getPhysicalConnection()
	{
		return physicalConnection;
	}

	/**
	 * Invoked when a logical connection has either been closed or
	 * an error occurred on an operation of the logical connection.
	 *
	 * @param exception when not null, the event was an error
	 */
	public void notifyEvent(SQLException exception)
	{
		// Null entries are skipped because the Vector accepts a null listener.
		for (ConnectionEventListener eventListener : listeners.toArray(new ConnectionEventListener[0]))
		{
			if (eventListener == null)
				continue;

			// A null exception means a normal close and goes to connectionClosed; any other value
			// goes to connectionErrorOccurred.
			ConnectionEvent ev = new ConnectionEvent(this, exception);
			if (exception == null)
				eventListener.connectionClosed(ev);
			else
				eventListener.connectionErrorOccurred(ev);
		}
	}
}
