/*
 * Seeds a two-row TEST_TABLE on a local TdsServer at port 1433, shows ExampleApplet through
 * ExampleAppletHost, and checks two things: nothing printed to standard output during startup
 * contains the password, and the applet's AWT List holds both rows. A second test runs
 * MachineName.main and compares the file it writes with this host's name.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.List;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.zallevia.jsql.TestSupport;

import standin.tds.TdsServer;

/** ExampleApplet in its host (it needs a display: CI runs the tests under Xvfb), and MachineName. */
class ExampleAppletTest {

    @Test
    void appletShowsTheTableRowsReadFromTheDatabase() throws Exception {
        TestSupport.licensed(true);
        // the applet connects to its code base host on the default port
        try (TdsServer server = TdsServer.start(1433, "sa", "secret")) {
            try (Connection c = DriverManager.getConnection("jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret");
                 Statement s = c.createStatement()) {
                // The table and rows exist before the applet is shown, so the items checked below
                // can only come from what the applet read from the server.
                s.executeUpdate("CREATE TABLE TEST_TABLE (COL1 INTEGER, COL2 VARCHAR(10))");
                s.executeUpdate("INSERT INTO TEST_TABLE (COL1, COL2) VALUES (1, 'VALUE1')");
                s.executeUpdate("INSERT INTO TEST_TABLE (COL1, COL2) VALUES (2, 'VALUE2')");
            }
            ExampleApplet applet = new ExampleApplet();
            PrintStream console = System.out;
            ByteArrayOutputStream logged = new ByteArrayOutputStream();   // the log field's messages are printed too
            // Standard output is redirected only while show runs and is restored in finally, so a
            // failure there does not leave later tests printing into the buffer; autoflush puts
            // each println into logged at once.
            System.setOut(new PrintStream(logged, true));
            Frame frame;
            try {
                frame = ExampleAppletHost.show(applet, "localhost");
            } finally {
                System.setOut(console);
            }
            // The captured text doubles as the failure message, so a leak shows the exact output.
            assertFalse(logged.toString().contains("secret"), logged.toString());
            try {
                List rows = null;
                for (Component c : applet.getComponents())
                    if (c instanceof List)
                        rows = (List) c;
                // Each expected item is the ID and the text value, each followed by three spaces,
                // for example 1 and VALUE1 give "1   VALUE1   ".
                assertArrayEquals(new String[] {"1   VALUE1   ", "2   VALUE2   "}, rows.getItems());
            } finally {
                // The frame and applet are released even when the assertion fails, before
                // try-with-resources stops the server.
                frame.dispose();
                applet.destroy();
            }
        }
    }

    @Test
    void machineNameWritesThisHostsName() throws Exception {
        // The relative path resolves against the working directory; finally deletes the file so a
        // rerun does not read an old one.
        Path file = Paths.get("MachineName.txt");
        try {
            MachineName.main(new String[0]);
            // The file must hold exactly a header line ending in "\n" and then the host name with
            // no trailing newline, decoded as UTF-8.
            assertEquals("Machine Name:\n" + InetAddress.getLocalHost().getHostName(),
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
