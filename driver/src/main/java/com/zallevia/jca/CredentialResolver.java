package com.zallevia.jca;

import com.zallevia.jsqlconnector.JdbcConnectionRequestInfo;

import java.util.Iterator;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Finds the credential of a connection request and compares user names, for both managed
 * connection factories of the adapter.
 */

public class CredentialResolver {
    /**
     * Returns the credential for the given factory: with a subject, its private PasswordCredential
     * for that factory; without one, the user and password of the request info. Null when there is
     * none, so the data source's own login is used.
     */
    public static PasswordCredential resolve(ManagedConnectionFactory factory, Subject subject, ConnectionRequestInfo info) {
        if (subject == null) {
            if (!(info instanceof JdbcConnectionRequestInfo))
                return null;
            JdbcConnectionRequestInfo request = (JdbcConnectionRequestInfo)info;
            PasswordCredential credential = new PasswordCredential(request.getUser(), request.getPassword().toCharArray());
            credential.setManagedConnectionFactory(factory);
            return credential;
        }
        for (Iterator iter = subject.getPrivateCredentials(PasswordCredential.class).iterator(); iter.hasNext(); ) {
            PasswordCredential credential = (PasswordCredential)iter.next();
            if (factory.equals(credential.getManagedConnectionFactory()))
                return credential;
        }
        return null;
    }

    /**
     * Two user names match when both are null or both are equal.
     */
    public static boolean matches(String userName, String otherUserName) {
        return userName == null ? otherUserName == null : userName.equals(otherUserName);
    }
}
