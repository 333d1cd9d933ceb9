package com.zallevia.jsqlconnector;

import com.zallevia.jca.CredentialResolver;
import com.zallevia.jca.ManagedConnectionImpl;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Opens physical connections through DriverManager for a single URL. Factories are equal when
 * their URLs are equal, and connection matching relies on that.
 */
public class LocalTxManagedConnectionFactory implements
        ManagedConnectionFactory, Serializable {
    private String url;

    /**
     * The data source keeps this factory and the container's manager; a null manager is replaced
     * with a default one there.
     */
    public Object createConnectionFactory(ConnectionManager cxManager) throws
            ResourceException {
        return new JSQLDataSourceConnector(this, cxManager);
    }

    /**
     * For use without a container: no manager is passed, so the data source supplies its own.
     */
    public Object createConnectionFactory() throws ResourceException {
        return new JSQLDataSourceConnector(this, null);
    }

    /**
     * Creates a new physical connection to the underlying EIS
     * resource manager.
     *
     * @param subject      caller's security information
     * @param info         additional resource adapter specific connection request information
     * @throws ResourceException       if the JDBC connection cannot be opened
     */
    @Override
    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo
                                                             info)
            throws ResourceException {
        try {
            String userName = null;
            PasswordCredential pc = CredentialResolver.resolve(this,
                    subject, info);
            Connection con;
            // Without a credential the URL alone must carry any login, and the user name stays
            // null. That null is what later matching compares against.
            if (pc == null)
                con = DriverManager.getConnection(url);
            else {
                userName = pc.getUserName();
                String password = new String(pc.getPassword());
                con = DriverManager.getConnection(url, userName, new
                        String(pc.getPassword()));
            }
            // The user name is stored so that matchManagedConnections hands this connection only
            // to requests resolving to the same user.
            return new ManagedConnectionImpl(this,
                    userName,
                    null,
                    con,
                    false,
                    true);
        } catch (SQLException ex) {
            // The SQLException is linked to the EISSystemException, so its cause stays available
            // to the container.
            ResourceException re =
                    new EISSystemException("SQLException: " + ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        }
    }

    /**
     * Returns a matched connection from the candidate set of
     * connections.
     *
     * @param connectionSet candidate connection set
     * @param subject       caller's security information
     * @param info          additional resource adapter specific connection request information
     * @return the matching connection, or null if none matches
     * @throws ResourceException                          generic exception if operation fails
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
                                                     Subject subject,
                                                     ConnectionRequestInfo
                                                             info)
            throws ResourceException {
        // Credentials are resolved the same way as in createManagedConnection, so the same subject
        // or info yields the same user name.
        PasswordCredential pc = CredentialResolver.resolve(this,
                subject, info);
        String userName = null;
        if (pc != null)
            userName = pc.getUserName();
        Iterator it = connectionSet.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Other kinds of managed connection in the set are skipped.
            if (obj instanceof ManagedConnectionImpl) {
                ManagedConnectionImpl mc = (ManagedConnectionImpl) obj;
                ManagedConnectionFactory mcf =
                        mc.getFactory();
                // Both the user name and the factory must match. The first match in the set's
                // iteration order is returned.
                if (CredentialResolver.matches(mc.getUserName(), userName) &&
                        mcf.equals(this)) {
                    return mc;
                }
            }
        }
        // Returning null tells the container that no existing connection fits, so a new one is
        // needed.
        return null;
    }

    /**
     * Get the log writer for this <code>ManagedConnectionFactory</code>
     * instance, which is the <code>DriverManager</code> log writer.
     *
     * @return the <code>DriverManager</code> log writer
     * @throws ResourceException generic exception if operation fails
     * @see #setLogWriter
     */
    public PrintWriter getLogWriter() throws ResourceException {
        // This is the DriverManager log writer, shared by the whole JVM, not one owned by this
        // factory.
        return DriverManager.getLogWriter();
    }

    /**
     * Set the log writer for this <code>ManagedConnectionFactory</code>
     * instance by setting the <code>DriverManager</code> log writer.
     *
     * @param out Character Output stream to be associated
     * @throws ResourceException generic exception if operation fails
     * @see #getLogWriter
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        // Replaces the JVM-wide DriverManager log writer, which affects every driver, not just
        // this factory.
        DriverManager.setLogWriter(out);
    }

    /**
     * Equality uses the URL only. Two factories whose URLs are both null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof LocalTxManagedConnectionFactory) {
            String otherUrl = ((LocalTxManagedConnectionFactory) obj).url;
            String thisUrl = this.url;
            return otherUrl == null ? (thisUrl == null) : otherUrl.equals(thisUrl);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // A null URL hashes like the empty string so that hashCode stays consistent with equals.
        if (url == null)
            return "".hashCode();
        return url.hashCode();
    }

    public String getConnectionURL() {
        return url;
    }

    public void setConnectionURL(String url) {
        this.url = url;
    }
}
