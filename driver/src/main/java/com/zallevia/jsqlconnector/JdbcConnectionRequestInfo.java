/*
 * Holds the user and password of one connection request; equality and hash code cover both fields,
 * so two requests match only when user and password are both equal, and a null field equals only
 * null.
 */
package com.zallevia.jsqlconnector;

import javax.resource.spi.ConnectionRequestInfo;
import java.util.Objects;

/**
 * The user and password of one getConnection(user, password) call, carried to the managed
 * connection factory.
 */
public class JdbcConnectionRequestInfo implements ConnectionRequestInfo {
    private String user;
    private String password;

    public JdbcConnectionRequestInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JdbcConnectionRequestInfo)) {
            return false;
        }
        JdbcConnectionRequestInfo other = (JdbcConnectionRequestInfo) obj;
        // Objects.equals treats two nulls as equal, so two requests that both lack a user or a
        // password still match each other.
        return Objects.equals(user, other.user) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, password);
    }
}
