/*
 * Answers the connector's metadata questions from the JDBC DatabaseMetaData of the managed
 * connection, fetched afresh on every call. The four getters share one lookup keyed by a small
 * selector and cast its result back.
 */
package com.zallevia.jca;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Describes the database behind a managed connection, read from its JDBC metadata.
 */

public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData {
    private ManagedConnectionImpl mc;

    ManagedConnectionMetaDataImpl(ManagedConnectionImpl mc) {
        this.mc = mc;
    }

    public String getEISProductName() throws ResourceException {
        return (String)get(0);
    }

    public String getEISProductVersion() throws ResourceException {
        return (String)get(1);
    }

    public int getMaxConnections() throws ResourceException {
        // Unboxes the Integer from get; under JDBC, 0 means there is no known limit.
        return (Integer)get(2);
    }

    public String getUserName() throws ResourceException {
        return (String)get(3);
    }

    private Object get(int item) throws ResourceException {
        try {
            // Each getter needs a live connection: the metadata is read on every call, and a
            // failure becomes a ResourceException with the SQLException linked to it.
            DatabaseMetaData md = mc.getSqlConnection().getMetaData();
            switch (item) {
                case 0: return md.getDatabaseProductName();
                case 1: return md.getDatabaseProductVersion();
                case 2: return md.getMaxConnections();
                // Selector 3 and any other value land here.
                default: return md.getUserName();
            }
        } catch (SQLException e) {
            ResourceException ex = new ResourceException("SQLException: " + e.getMessage());
            ex.setLinkedException(e);
            throw ex;
        }
    }
}
