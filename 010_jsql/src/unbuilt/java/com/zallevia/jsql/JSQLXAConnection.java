package com.zallevia.jsql;

import javax.sql.XAConnection;

/**
 * A pooled connection that also hands out an XA resource for its physical connection
 */
public class JSQLXAConnection extends com.zallevia.jsql.JSQLPooledConnection implements XAConnection {
    private JSQLXAResource xaResource;

    /**
     * Gets an XA resource
     *
     * @exception java.sql.SQLException
     *                if an error occurs
     */
    public javax.transaction.xa.XAResource getXAResource() throws java.sql.SQLException {
        // Created on the first request and reused afterwards, so every call returns the same
        // resource, bound to the inherited physical connection.
        if (xaResource == null)
            xaResource = new JSQLXAResource(physicalConnection);
        return xaResource;
    }

}
