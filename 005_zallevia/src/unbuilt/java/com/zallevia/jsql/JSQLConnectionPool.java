/*
 * Builds a single ConnectionPool from the settings of a JSQLConnectionPoolDataSource on first use,
 * then forwards connection requests, closing and monitoring calls to it. Connection requests and
 * closeAllConnections go through requirePool, so a failure to create the pool reaches the caller.
 * Status and count getters go through ensurePool, which prints the failure and yields null.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.ConnectionPool;
import com.zallevia.datasource.PoolConfig;

public class JSQLConnectionPool {

	JSQLConnectionPoolDataSource dataSource;
	ConnectionPool pool;

	/**
	 * On failure it prints the stack trace and returns null; pool stays null, so the next call
	 * tries to create it again.
	 */
	private ConnectionPool ensurePool() {
		try {
			return requirePool();
		} catch (java.sql.SQLException sqle) {
			sqle.printStackTrace();
			return null;
		}
	}

	/** As ensurePool, but a failed creation reaches the caller as its own SQLException. */
	private synchronized ConnectionPool requirePool() throws java.sql.SQLException {
		// synchronized makes concurrent first callers share one pool; the property cycle becomes
		// the management cycle in seconds.
		if (pool == null) {
			PoolConfig config = new PoolConfig();
			config.initialPoolSize = dataSource.getInitialPoolSize();
			config.maxIdleTime = dataSource.getMaxIdleTime();
			config.maxPoolSize = dataSource.getMaxPoolSize();
			config.minPoolSize = dataSource.getMinPoolSize();
			config.managementCycleTime = dataSource.getPropertyCycle();
			config.user = dataSource.getUser();
			config.password = dataSource.getPassword();
			config.connectionVerifyTable = dataSource.getConnectionVerifyTable();
			pool = new ConnectionPool(dataSource, config);
		}
		return pool;
	}

	public JSQLConnectionPool(JSQLConnectionPoolDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public java.sql.Connection getConnection()
			throws java.sql.SQLException {
		return requirePool().getConnection();
	}

	public java.sql.Connection getConnection(String user,
			String password) throws java.sql.SQLException {
		return requirePool().getConnection(user, password);
	}

	public String getStatus() {
		return ensurePool().getStatus();
	}

	public void closeAllConnections()
			throws java.sql.SQLException {
		// On a wrapper that was never used, this first creates the pool, opening its initial
		// connections and starting its thread, and then closes them.
		requirePool().closeAllConnections();
	}

	public int getConnectionCount() {
		return ensurePool().getConnectionCount();
	}

	public int getUsedConnectionCount() {
		return ensurePool().getUsedConnectionCount();
	}

	public int getAvailableConnectionCount() {
		return ensurePool().getAvailableConnectionCount();
	}

	public int getErroredConnectionCount() {
		return ensurePool().getErroredConnectionCount();
	}

	public int getTimeOutConnectionCount() {
		return ensurePool().getTimeOutConnectionCount();
	}

	public int getLogicalOpennedCount() {
		return ensurePool().getLogicalOpenedCount();
	}
}
