/*
 * Hands out XA connections, each wrapping a JSQLConnection from the parent datasource with
 * auto-commit off, so commits and rollbacks come through the XA resource.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Provides XA datasource
 */
public class JSQLXADataSource extends JSQLConnectionPoolDataSource implements XADataSource {


	public XAConnection getXAConnection(String user, String password) throws SQLException{
		JSQLXAConnection c = new JSQLXAConnection();
		c.dataSource = this;
		c.connection = (JSQLConnection)super.getConnection(user,password);
		// Without this, each statement would commit on its own and XA commit or rollback would
		// have nothing left to act on.
		c.connection.setAutoCommit(false);
		return c;
	}

	public XAConnection getXAConnection() throws SQLException{
		// Uses the datasource's configured user and password.
		return getXAConnection(getUser(),getPassword());
	}


}
