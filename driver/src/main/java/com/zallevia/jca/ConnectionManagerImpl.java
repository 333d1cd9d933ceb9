package com.zallevia.jca;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Implementation of a basic connection manager that always allocates a new managed connection and calls that
 * to get a connection.
 */

public class ConnectionManagerImpl implements ConnectionManager, Serializable {
   /**
    * Creates a new managed connection and returns a connection handle from it.
    * @see javax.resource.spi.ConnectionManager#allocateConnection(javax.resource.spi.ManagedConnectionFactory, javax.resource.spi.ConnectionRequestInfo)
    */

   public Object allocateConnection(ManagedConnectionFactory connectionFactory, ConnectionRequestInfo info) throws ResourceException {
	   // There is no pooling or matching: every call opens a new physical connection with a null
	   // subject and returns one handle from it.
	   ManagedConnection mc = connectionFactory.createManagedConnection(null, info);
	   return mc.getConnection(null, info);
   }

}
