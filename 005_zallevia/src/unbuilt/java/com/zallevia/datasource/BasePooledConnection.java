/*
 * Wraps one physical connection obtained through BaseDatasource and hands out logical connections
 * for it. The constructor connects, passing this object to the driver, and looks up the driver's
 * getLogicalConnectionHandle method by reflection. getConnection calls that method on the physical
 * connection to get each logical handle. notifyEvent reports close or error events to the
 * registered listeners.
 */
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

public class BasePooledConnection implements PooledConnection {
	private Vector listeners;
	private Connection physicalConnection;
	private Method logicalHandleMethod;

	public BasePooledConnection(BaseDatasource bds, String user, String password)
			throws SQLException {
		// Passing this lets the driver's connect method link the physical connection to this pool
		// entry; non-null credentials are also stored in the datasource's shared properties.
		physicalConnection = bds.connectWithCredentials(user, password, this);
		Class clazz = physicalConnection.getClass();
		Class[] args;
		// The lookup needs the exact BasePooledConnection parameter type, so the class is loaded
		// once and cached in a static field.
		if (pooledConnectionClass == null) pooledConnectionClass = loadClass("com.zallevia.datasource.BasePooledConnection");
		args = new Class[] {pooledConnectionClass};
		try {
			logicalHandleMethod = clazz.getMethod("getLogicalConnectionHandle", args);
		} catch (NoSuchMethodException ex) {
			// A driver connection without the handle method makes construction fail here rather
			// than on the first getConnection.
			throw new SQLException("Cannot issue logical connection:" + ex.toString());
		}
		listeners = new Vector();
	}

	public Connection getConnection() throws SQLException {
		try {
			Object[] args = new Object[1];
			args[0] = this;
			Connection cc = (Connection) logicalHandleMethod.invoke(physicalConnection, args);
			return cc;
		} catch (InvocationTargetException ex) {
			Throwable target = ex.getTargetException();
			// An SQLException thrown by the driver is rethrown as is, so callers see its original
			// state; any other cause is wrapped.
			if (target instanceof SQLException) throw (SQLException) target;
			throw new SQLException(ex.toString());
		} catch (IllegalAccessException ex) {
			throw new SQLException(ex.toString());
		}
	}
	
	/**
	 * @return false, since no XA here
	 */
	public boolean isXA() {
		return false;
	}

	/**
	 * Always returns true; the server is not pinged.
	 */
	public boolean pingConnection() {
		return true;
	}

	public Connection getPhysicalConnection() {
		return physicalConnection;
	}

	public void notifyEvent(SQLException ex) {
		// Iterating a copy lets listeners add or remove themselves during a callback without
		// disturbing the loop.
		Object[] snapshot = listeners.toArray();
		int size = snapshot.length;
		for (int i = 0; i < size; i++) {
			ConnectionEventListener s = (ConnectionEventListener) snapshot[i];
			if (s == null) continue;
			ConnectionEvent evt = new ConnectionEvent(this, ex);
			// A null exception signals a normal close; any other value signals an error.
			if (ex == null) {
				s.connectionClosed(evt);
			} else {
				s.connectionErrorOccurred(evt);
			}
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	public void close() throws SQLException {
		physicalConnection.close();
		// Once closed, no further logical connections can be issued from this object.
		physicalConnection = null;
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	/** Statement events are not supported. */
	public void addStatementEventListener(StatementEventListener listener) {
	}

	/** Statement events are not supported. */
	public void removeStatementEventListener(StatementEventListener listener) {
	}
	
	static Class pooledConnectionClass;
	
	static Class loadClass(String classname) {
		try { return Class.forName(classname); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}


}
