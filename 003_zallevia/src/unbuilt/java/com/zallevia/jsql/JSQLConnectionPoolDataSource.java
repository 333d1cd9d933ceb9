package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

//
// Class:       JSQLConnectionPoolDataSource
//
//   A connection pool data source represent a pool of connections.
//
/**
 * Implements a connection pooling data source.
 * <p>
 * A connection pooling data source is a virtual class where a centralized
 * connection pool resides.
 * <p>
 * Clients generally acquire connections from respective data sources, which
 * contain a centralized collection of connections. The data source also
 * maintains the available connections and minimizes the amount of physical
 * connections being re-established by managing the pool and reusing pooled
 * connections.
 * <P>
 * The following utility properties is added in this extension:
 * <ul>
 * <li><b>propertyCycle</b> sets or gets the cycle time to reload the property
 * file. This property value is currently not used.
 * <li><b>initialPoolSize</b> sets or gets the initial number of connections
 * placed on the pool.
 * <li><b>minPoolSize</b> sets or gets the minimum number of pooled
 * connections. The pool manager attempts to keep this many pooled connections
 * in the pool.
 * <li><b>maxPoolSize</b> sets or gets the maximum number of pooled
 * connections. The pool manager closes available connections above this
 * limit.
 * <li><b>maxIdleTime</b> sets or gets the maximum time to keep unused
 * connections in the pool, in seconds. The pool manager removes connections
 * exceeding this limit.
 * <li><b>managementCycleTime</b> sets or gets the cycle time, in seconds, to
 * perform general maintenance on the pool.
 * </ul>
 * 
 * @see JSQLXADataSource
 */

public class JSQLConnectionPoolDataSource extends JSQLDataSource implements
		ConnectionPoolDataSource {

	// required methods for data source

	/**
	 * retrieves a connection using the class default user name and password
	 * properties.
	 */
	public PooledConnection getPooledConnection() throws SQLException {
		// Uses the configured user and password. The pool reaches this form when it is given no
		// explicit user.
		return getPooledConnection(getUser(), getPassword());
	}

	/**
	 * retrieves a connection using the supplied user name and password
	 * properties.
	 */
	public PooledConnection getPooledConnection(String user, String password)
			throws SQLException {
		JSQLPooledConnection pc;
		pc = new JSQLPooledConnection();
		// The links are set both ways, so the physical connection can reach its pooled wrapper and
		// the wrapper can reach this data source.
		pc.dataSource = this;
		// Opens the physical connection through JSQLDataSource, so its URL and property merging
		// applies here too.
		pc.physicalConnection = (JSQLConnection) super.getConnection(user,
				password);
		pc.physicalConnection.pooledConnection = pc;
		return pc;
	}

	// Accessor methods for pool properties.

	/**
	 * is the accessor for the initial number of connections placed on the pool.
	 */
	public void setInitialPoolSize(int number) {
		// JSQLConnectionPool copies these values once, when it is constructed. Later changes here
		// do not affect an existing pool.
		setInitialPoolSize2(number);
	}

	/**
	 * is the accessor for the initial number of connections placed on the pool.
	 */
	public int getInitialPoolSize() {
		return getInitialPoolSize2();
	}

	/**
	 * is the accessor for the minimum number of pooled connections. The pool
	 * manager attempts to keep this many pooled connections in the pool. If
	 * this property is greater that the Maximum pool size property, it can be
	 * disregarded.
	 */
	public void setMinPoolSize(int number) {
		setMinPoolSize2(number);
	}

	/**
	 * is the accessor for the minimum number of pooled connections. The pool
	 * manager attempts to keep this many pooled connections in the pool. If
	 * this property is greater that the Maximum pool size property, it can be
	 * disregarded.
	 */
	public int getMinPoolSize() {
		// The pool resets a minimum above a positive maximum to 0.
		return getMinPoolSize2();
	}

	/**
	 * is the accessor for the maximum number of pooled connections. The pool
	 * manager closes available connections above this limit.
	 */
	public void setMaxPoolSize(int number) {
		setMaxPoolSize2(number);
	}

	/**
	 * is the accessor for the maximum number of pooled connections. The pool
	 * manager closes available connections above this limit.
	 */
	public int getMaxPoolSize() {
		// A value of 0 or less means the pool trims nothing.
		return getMaxPoolSize2();
	}

	/**
	 * is the accessor for the maximum time to keep unused connections in the
	 * pool. The pool manager removes connections exceeding this limit. This
	 * property is measured in seconds.
	 */
	public void setMaxIdleTime(int number) {
		setMaxIdleTime2(number);
	}

	/**
	 * is the accessor for the maximum time to keep unused connections in the
	 * pool. The pool manager removes connections exceeding this limit. This
	 * property is measured in seconds.
	 */
	public int getMaxIdleTime() {
		// A value of 0 or less disables idle closing. Age is compared in whole seconds.
		return getMaxIdleTime2();
	}

	/**
	 * is the accessor for the cycle time to reload the property file. This
	 * property value is currently not used.
	 */
	public void setPropertyCycle(int number) {
		setPropertyCycle2(number);
	}

	/**
	 * is the accessor for the cycle time to reload the property file. This
	 * property value is currently not used.
	 */
	public int getPropertyCycle() {
		return getPropertyCycle2();
	}

	/**
	 * is the accessor for the pool manager maintenance time, in seconds. The
	 * pool manager will perform maintenance on the pool every N seconds;
	 * values below 1 use a 10 second cycle.
	 * <p>
	 * This property defines how often the pool will be checked for idle timeout,
	 * minimum size and maximum size.
	 */
	public void setManagementCycleTime(int number) {
		setManagementCycleTime2(number);
	}

	/**
	 * is the accessor for the pool manager maintenance time, in seconds. The
	 * pool manager will perform maintenance on the pool every N seconds;
	 * values below 1 use a 10 second cycle.
	 * <p>
	 * This property defines how often the pool will be checked for idle timeout,
	 * minimum size and maximum size.
	 */
	public int getManagementCycleTime() {
		return getManagementCycleTime2();
	}
}
