package com.zallevia.jsqlconnector;

import javax.resource.spi.ConnectionRequestInfo;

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
}
