package com.zallevia.jsql;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import standin.tds.TdsServer;

/**
 * Test helper: starts the TDS stand-in (stubs module) in-process on a free port once per JVM, and
 * puts the driver into the state a valid licence leaves (the static connection limit set to 0, so
 * getMaxConnects returns at once). The licence check itself is unchanged.
 */
public final class TestSupport {
    private static TdsServer server;

    private TestSupport() {
    }

    public static synchronized TdsServer server() {
        if (server == null) {
            try {
                Class.forName("com.zallevia.jsql.JSQLDriver");
                server = TdsServer.start(0, "sa", "secret");
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the TDS stand-in", e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        }
        return server;
    }

    /** jdbc:JSQLConnect://localhost:PORT/database=master/user=sa/password=secret plus extra "/name=value" parts. */
    public static String url(String extra) {
        return "jdbc:JSQLConnect://localhost:" + server().getPort() + "/database=master/user=sa/password=secret" + extra;
    }

    /** A licensed connection to master on the stand-in. */
    public static Connection connect() throws SQLException {
        licensed(true);
        return DriverManager.getConnection(url(""));
    }

    /** true: the state a valid unlimited licence leaves (nMaxConnects 0); false: no licence read yet (-1). */
    public static void licensed(boolean yes) {
        server();
        try {
            Field f = JSQLConnection.class.getDeclaredField("nMaxConnects");
            f.setAccessible(true);
            f.setInt(null, yes ? 0 : -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
