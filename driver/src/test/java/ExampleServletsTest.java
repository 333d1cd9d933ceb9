/*
 * Starts a local TdsServer at port 1433 and an embedded Jetty web app built from src/main/webapp
 * on a free port, then requests three servlets in turn. Each page must list rows 0 through 9,
 * report Rows:10 and show no "password=" text. Everything printed to standard output while the
 * pages are served is captured, and it must not contain the password.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.Test;

import com.zallevia.jsql.TestSupport;

import standin.tds.TdsServer;

/** The three example servlets in Jetty, deployed from src/main/webapp as `mvn jetty:run` does. */
class ExampleServletsTest {

    /**
     * Fails the test unless the status is 200, then returns the whole body decoded as UTF-8.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void eachServletShowsTheTableRows() throws Exception {
        TestSupport.licensed(true);
        // the servlets and the container's data source use the local server's default port
        try (TdsServer db = TdsServer.start(1433, "sa", "secret")) {
            // Port 0 lets Jetty pick a free port, which is read back from the first connector
            // after start.
            Server jetty = new Server(0);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            // EnvConfiguration and PlusConfiguration process JNDI environment entries and resource
            // references from the web app descriptors, which the JNDI servlet needs for its data
            // source.
            webapp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
                    new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration()});
            // Parent loader priority makes the web app load classes from the test class path
            // first, so the servlets run the driver classes of this build.
            webapp.setParentLoaderPriority(true);
            jetty.setHandler(webapp);
            jetty.start();
            PrintStream console = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Capture begins after jetty.start, so only output printed while the requests are
            // served is checked.
            System.setOut(new PrintStream(printed, true));
            try {
                String base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
                for (String servlet : new String[] {"ExampleServlet", "ExampleServletJNDI", "ExampleServletWithPooling"}) {
                    String page = get(base + servlet);
                    // Only the first and last rows are checked; each row line is the number and
                    // VALUE plus that number, each followed by three spaces, and then <br>.
                    assertTrue(page.contains("0   VALUE0   <br>") && page.contains("9   VALUE9   <br>"), servlet + ": " + page);
                    assertTrue(page.contains("Rows:10"), servlet + ": " + page);
                    assertFalse(page.contains("password="), servlet + " shows the login: " + page);
                }
            } finally {
                System.setOut(console);
                // Output is restored and Jetty stopped even when a page check fails, before the
                // database server closes.
                jetty.stop();
            }
            // Checked after restoring System.out, so a failing message goes to the real console.
            assertFalse(printed.toString().contains("secret"), printed.toString());
        }
    }
}
