/*
 * Wraps a pooled physical connection as an XA connection and hands out one JSQLXAResource, built
 * lazily on the first getXAResource call from that connection and the two dtc flags. The resource
 * takes the flags' values once, so they must be set before that first call.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

class JSQLXAConnection extends BasePooledConnection implements XAConnection {
    boolean dtcEnabled;
    boolean dtcLoggingEnabled;
    private JSQLXAResource XAResource;

    JSQLXAConnection(BaseDatasource ds, String user, String pwd)
            throws SQLException {
        super(ds, user, pwd);
    }

    public XAResource getXAResource() throws SQLException {
        logger.entering(loggingClassName, "getXAResource");
        if (XAResource == null) {
            XAResource = new JSQLXAResource(
                    (JSQLConnection) getPhysicalConnection(), dtcEnabled,
                    dtcLoggingEnabled);
        }
        logger.exiting(loggingClassName, "getXAResource", XAResource);
        return XAResource;
    }
}
