/*
 * Pooled connection that also acts as an XA connection, handing out a single JSQLXAResource that
 * is built lazily over its physical connection.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class JSQLXAConnection extends BasePooledConnection implements XAConnection {

	private JSQLXAResource XAResource;
	public boolean dtcEnabled;
	public boolean dtcLoggingEnabled;
	
	public JSQLXAConnection(BaseDatasource ds, String user, String pwd) throws SQLException{
		super(ds, user,pwd);
		
	}

	/**
	 * The DTC flags are read only when the resource is first created, so changing them afterwards
	 * does not affect a resource already handed out.
	 */
	public XAResource getXAResource() throws SQLException {
		if (XAResource == null){
			XAResource = new JSQLXAResource((
					JSQLConnection) getPhysicalConnection(), this.dtcEnabled, dtcLoggingEnabled);
		}
		return XAResource;
	}

	/**
	 * The resource's control connection, if it opened one, is closed with the physical connection.
	 */
	public void close() throws SQLException {
		if (XAResource != null)
			XAResource.closeControlConnection();
		super.close();
	}
	
}
