package com.zallevia.jca;

import com.zallevia.jsqlconnector.JSQLDataSourceConnector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Configuration of a physical connection. This class gets configured by the
 * container with the JNDI name of the data source to use.  From this, it can
 * allocate out pooled connections to clients either in a managed or
 * non-managed environment.
 * 
 */

public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory,  Serializable {
    /**
     * Not serialized. lookupDataSource recreates it on first use, including after deserialization.
     */
    private transient Context initialContext;
    /**
     * The only field compared by equals and hashCode, so it defines which factories are
     * interchangeable.
     */
    private String dataSourceName;

    /**
     * Creates a Connection Factory instance. 
     * 
     * @param cxManager the connection manager
     * @return Connection Factory instance
     */

    public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
        return new JSQLDataSourceConnector(this, cxManager);
    }

    /** 
     * Creates a Connection Factory instance. 
     * 
     * @return Connection Factory instance
     */

    public Object createConnectionFactory() throws ResourceException {
        return new JSQLDataSourceConnector(this, null);
    }

    /** 
     * Creates a new physical connection to the underlying EIS resource 
     * manager. 
     * 
     * @param subject caller's security information
     * @param cxRequestInfo additional resource adapter specific connection request information
     * @return ManagedConnection instance
     */

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        try {
            Connection connection = null;
            XAConnection xaConnection;
            String userName = null;
            PasswordCredential credential = CredentialResolver.resolve(this, subject, cxRequestInfo);
            // Without a credential, the data source's default login is used and userName stays
            // null. Connections made this way later accept only requests without a credential.
            if (credential == null) {
                xaConnection = lookupDataSource().getXAConnection();
            } else {
                userName = credential.getUserName();
                // The password char array is converted to a String for the XADataSource call.
                xaConnection = lookupDataSource().getXAConnection(userName, new String(credential.getPassword()));
            }
            try {
                connection = xaConnection.getConnection();
            } catch (SQLException getEx) {
                try {
                    xaConnection.close();
                } catch (SQLException closeEx) {
                    // Keep the original error.
                }
                throw getEx;
            }
            // XA and local transactions are always declared supported for connections made here.
            return new ManagedConnectionImpl(this, userName, xaConnection, connection, true, true);
        } catch (SQLException e) {
            // Lookup failures arrive as a ResourceException from lookupDataSource. Only SQL errors
            // from the data source are wrapped here.
            ResourceException ex = new EISSystemException("SQLException: " + e.getMessage());
            ex.setLinkedException(e);
            throw ex;
        }
    }

    /** 
     * Returns a matched ManagedConnection from the candidate set of
     * ManagedConnection objects.
     * <p> ManagedConnectionFactory uses the security info and information
     * provided through ConnectionRequestInfo to test the equality of a
     * ManagedConnection instance with the given resource adapter specific
     * connection request information.</p>
     * <p> A MC instance is returned only if a ManagedConnection instance 
     * is found that matches all the criterion, otherwise null is returned.</p>
     * 
     * @param connectionSet candidate connection set
     * @param subject caller's security information
     * @param cxRequestInfo additional resource adapter specific connection request information
     * @return ManagedConnection if resource adapter finds an acceptable match otherwise null 
     */

    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        // Returns the first candidate with a matching user and an equal factory. Entries of other
        // classes are skipped. An empty set or no match gives null.
        PasswordCredential credential = CredentialResolver.resolve(this, subject, cxRequestInfo);
        String userName = null;
        if (credential != null) {
            userName = credential.getUserName();
        }
    	for (Iterator iter = connectionSet.iterator(); iter.hasNext(); ) {
    		Object obj = iter.next();
    		if (obj instanceof ManagedConnectionImpl) {
    			ManagedConnectionImpl managedConnection = (ManagedConnectionImpl)obj;
    			ManagedConnectionFactory factory = managedConnection.getFactory();
    			if (CredentialResolver.matches(managedConnection.getUserName(), userName)) {
	    			// Equality compares data source names, so connections made by another factory
	    			// instance with the same name also match.
	    			if (factory.equals(this)) 
	    				return managedConnection;
    			}
    		}
    	}
		return null;
    }

    /**
     * Sets the log writer for this manager.
     * 
     * @param writer log writer
     */

    public void setLogWriter(PrintWriter writer) throws ResourceException {
        try {
	        // Each call does a JNDI lookup and applies the writer to the data source, not to this
	        // factory.
	        lookupDataSource().setLogWriter(writer);
        } catch (SQLException e) {
            ResourceException ex = new ResourceException("SQLException");
            ex.setLinkedException(e);
            throw ex;
        }
    }

    /**
     * Gets the log writer for this manager.
     * 
     * @return log writer
     */

    public PrintWriter getLogWriter() throws ResourceException {
        try {
        	return lookupDataSource().getLogWriter();
        } catch (SQLException e) {
            ResourceException ex = new ResourceException("SQLException");
            ex.setLinkedException(e);
            throw ex;
        }
    }

    /**
     * Returns the name of the datasource's JNDI lookup name.
     * @return a name capable of identifying a database
     */
    
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Sets the source name for this factory.
	 * @param name source name
	 */
	
	public void setDataSourceName(String name) {
		dataSourceName = name;
	}
	
	/**
	 * Attempts to find the data source using JNDI mechanisms.
	 * @return a valid data source
	 * @throws ResourceException if an error occurs
	 */
	
	private XADataSource lookupDataSource() throws ResourceException {
		try {
			if (initialContext == null)
				initialContext = new InitialContext();
			// Any failure is wrapped with an empty message, with the original kept as the linked
			// exception. This includes a naming error, a null name, or a bound object that is not
			// an XADataSource.
			return (XADataSource)initialContext.lookup(dataSourceName);
		}
		catch (Exception ex) {
            ResourceException resEx = new ResourceException ("");
            resEx.setLinkedException(ex);
            throw resEx;
		}
	}
	
	/**
	 * Compares two factories for equality in terms of the data source
	 * being associated with each.
	 */
	
	public boolean equals(Object obj) {
		// Only dataSourceName is compared. Two factories with null names are equal.
		if (obj == null)
			return false;
		if (obj instanceof ManagedConnectionFactoryImpl) {
    		String name = ((ManagedConnectionFactoryImpl)obj).dataSourceName;
    		String ownName = this.dataSourceName;
    		return name == null ? ownName == null : name.equals(ownName);
		}
		return false;
	}

	/**
	 * Answers for the hash code associated with the name; should there
	 * be no name, then for the hash code of an empty string itself.
	 */
	
	public int hashCode() {
		// A null name hashes like an empty string, consistent with equals treating two null names
		// as equal.
		return dataSourceName == null ? new String("").hashCode() : dataSourceName.hashCode();
	}



}
