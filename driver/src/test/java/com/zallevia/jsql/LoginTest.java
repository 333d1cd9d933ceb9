package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.tds.SqlBrowser;
import standin.tds.TdsServer;

/** The ways of logging in: NTLM, TLS, instance lookup, failover and retry, trusted authentication. */
class LoginTest {

    @BeforeAll
    static void licence() {
        TestSupport.licensed(true);
    }

    private static void assertQueries(String url) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT 42")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    private static String ntlm(String password, boolean v2) {
        return "jdbc:JSQLConnect://localhost:" + TestSupport.server().getPort() + "/database=master/user=sa/password="
                + password + "/domain=STANDIN/useNTLMv2=" + v2;
    }

    @Test
    void ntlmLoginsAndAWrongPasswordRefused() throws SQLException {
        assertQueries(ntlm("secret", true));
        assertQueries(ntlm("secret", false));
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(ntlm("wrong", true)));
        assertTrue(e.getMessage().contains("Login failed for user 'STANDIN\\sa'"), e.getMessage());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(ntlm("wrong", false)));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void tlsLoginFullAndLoginOnly() throws SQLException {
        assertQueries(TestSupport.url("/ssl=mandatory"));   // ENCRYPT_ON: the whole session over TLS
        assertQueries(TestSupport.url("/ssl=auto"));        // ENCRYPT_OFF: the LOGIN7 alone
        assertQueries(TestSupport.url("/ssl=mandatory/domain=STANDIN"));
        // sslTrusted: only certificates the JDK trusts, so not the stand-in's self-signed one
        assertThrows(SQLException.class, () -> DriverManager.getConnection(TestSupport.url("/ssl=mandatory/sslTrusted=true")));
    }

    @Test
    void sslMandatoryRefusedByAServerWithoutTls() throws Exception {
        try (TdsServer plain = TdsServer.start(0, "sa", "secret")) {
            plain.tls = false;
            String url = "jdbc:JSQLConnect://localhost:" + plain.getPort() + "/database=master/user=sa/password=secret/ssl=";
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "mandatory"));
            assertTrue(e.getMessage().contains("requests SSL but the database instance does not support it"), e.getMessage());
            assertQueries(url + "auto");                    // not mandatory: stays in plain text
        }
    }

    @Test
    void instanceNameLookedUpOverUdp() throws Exception {
        try (SqlBrowser browser = SqlBrowser.start(1434, "STANDIN", TestSupport.server())) {
            assertQueries("jdbc:JSQLConnect://localhost/instanceName=STANDIN/database=master/user=sa/password=secret");
        }
    }

    @Test
    void failoverToTheSecondServerAndRetriesOfADeadOne() throws Exception {
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        try (TdsServer live = TdsServer.start(0, "sa", "secret")) {
            assertQueries("jdbc:JSQLConnect://localhost/enableFailover=true/portNumber=%0" + dead + "%1" + live.getPort()
                    + "/database=master/user=sa/password=secret");
        }
        // only the two named sites are tried, not the default port 1433 for the other eight
        SQLException none = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:JSQLConnect://localhost/enableFailover=true/portNumber=%0" + dead + "%1" + dead + "/user=sa/password=secret"));
        assertTrue(none.getMessage().contains("port:" + dead), none.getMessage());
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:JSQLConnect://localhost:" + dead + "/user=sa/password=secret/connectionRetryCount=2/connectionRetryWait=10"));
        assertTrue(e.getMessage().contains("after 2 retries"), e.getMessage());
    }

    @Test
    void trustedAuthenticationEndsInTheDriversErrorOffWindows() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:JSQLConnect://localhost:" + TestSupport.server().getPort() + "/database=master/trustedAuthentication=true"));
        assertTrue(e.getMessage().contains("TrustedAuthentication mode is not enabled"), e.getMessage());
    }
}
