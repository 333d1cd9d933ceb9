/*
 * Exposes a data source whose connections come from a PoolingEngine that is created on first use.
 * Every public method except the wrapper pair goes through initEngine, which builds the engine
 * once and then forwards the call to it. The pool sizes, idle time, property cycle, credentials
 * and auto-commit value are copied into the engine parameters only at that first call, so they
 * should be set before any connection, status or count request.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class JSQLPoolingDataSource extends JSQLConnectionPoolDataSource {

	private PoolingEngine poolingEngine;

	public JSQLPoolingDataSource() {
		super("com.zallevia.jsql.JSQLPoolingDataSource");
	}

	/**
	 * Synchronized so that concurrent first callers build a single engine; every later call just
	 * returns the stored instance.
	 */
	private synchronized PoolingEngine initEngine() {
		if (poolingEngine == null) {
			PoolingEngineParams params = new PoolingEngineParams();
			params.nInitialPoolSize = getInitialPoolSize();
			params.nMaxIdleTime = getMaxIdleTime();
			params.nMaxPoolSize = getMaxPoolSize();
			params.nMinPoolSize = getMinPoolSize();
			params.nPropertyCycle = getPropertyCycle();
			params.user = getUser();
			params.password = getPassword();
			params.connectionVerifyTable = "true";
			params.autoCommit = getAutoCommit();

			// The engine receives this data source as well as the copied parameters.
			poolingEngine = new PoolingEngine(this, params);
		}
		return poolingEngine;
	}

	public Connection getConnection() throws SQLException {
		return initEngine().getConnection();
	}

	public Connection getConnection(String user, String password)
			throws SQLException {
		return initEngine().getConnection(user, password);
	}

	public String getStatus() {
		return initEngine().getStatus();
	}

	public void closeAllConnections() throws SQLException {
		// The return value is ignored, but the call still matters: it assigns poolingEngine, which
		// would otherwise be null on first use.
		initEngine();
		poolingEngine.closeAllConnections();
	}

	public int getConnectionCount() {
		return initEngine().getConnectionCount();
	}

	public int getUsedConnectionCount() {
		return initEngine().getUsedConnectionCount();
	}

	public int getAvailableConnectionCount() {
		return initEngine().getAvailableConnectionCount();
	}

	public int getErroredConnectionCount() {
		return initEngine().getErroredConnectionCount();
	}

	public int getTimeOutConnectionCount() {
		return initEngine().getTimeOutConnectionCount();
	}

	public int getLogicalOpennedCount() {
		return initEngine().getLogicalOpennedCount();
	}

	public Exception getLastPhysicalException() {
		return initEngine().getLastPhysicalException();
	}

	public Date getLastPhysicalExceptionDate() {
		return initEngine().getLastPhysicalExceptionDate();
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	/**
	 * isWrapperFor always answers false, so this always throws an SQLException naming the
	 * requested interface.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface))
			return this;
		throw new SQLException(
				"com.zallevia.jsql.JSQLPoolingDataSource is not a Wrapper for "
						+ iface.toString());
	}

}
