package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection that also supplies an XAResource for its physical connection.
 */
public class JSQLXAConnection extends BasePooledConnection implements XAConnection {
    public boolean dtcEnabled;
    public boolean dtcLoggingEnabled;
    private JSQLXAResource XAResource;

    public JSQLXAConnection(BaseDatasource ds, String user, String pwd) throws SQLException {
        super(ds, user, pwd);

    }

    /**
     * The resource is created on the first call and reused after that. It takes the DTC flags as
     * they are at that moment, so later changes to the fields do not reach it.
     */
    @Override
    public XAResource getXAResource() throws SQLException {
        if (XAResource == null) {
            XAResource = new JSQLXAResource((JSQLConnection) getPhysicalConnection(), dtcEnabled, dtcLoggingEnabled);
        }
        return XAResource;
    }

    /**
     * The resource's control connection, if it opened one, is closed with the physical connection.
     */
    @Override
    public void close() throws SQLException {
        if (XAResource != null)
            XAResource.closeControlConnection();
        super.close();
    }
}
