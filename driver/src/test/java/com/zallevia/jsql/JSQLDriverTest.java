/*
 * Checks JSQLDriver's URL handling: which URLs it accepts, and how getPropertyInfo merges a URL's
 * host, instance, port and name=value pairs with a Properties object and the driver's defaults.
 * The info helper turns the returned property array into a name-to-value map, so each test looks
 * values up by property name.
 */
package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The driver's URL handling as DriverManager and tools call it. */
class JSQLDriverTest {

    /**
     * If two entries share a name, the later one replaces the earlier in the map.
     */
    private static Map<String, String> info(String url, Properties props) throws SQLException {
        Map<String, String> m = new HashMap<>();
        for (DriverPropertyInfo p : new JSQLDriver().getPropertyInfo(url, props))
            m.put(p.name, p.value);
        return m;
    }

    @Test
    void acceptsOnlyItsOwnUrls() throws SQLException {
        JSQLDriver driver = new JSQLDriver();
        assertTrue(driver.acceptsURL("jdbc:JSQLConnect://localhost/database=master"));
        // A backslash adds an instance name after the host, and ';' as well as '/' can start the
        // property pairs.
        assertTrue(driver.acceptsURL("jdbc:JSQLConnect://host\\inst:1500;user=sa"));
        assertFalse(driver.acceptsURL("jdbc:h2:mem:test"));
        // connect returns null, not an exception, for a URL another driver owns, as DriverManager
        // expects when it offers the URL to each driver.
        assertNull(driver.connect("jdbc:h2:mem:test", new Properties()));
    }

    @Test
    void propertiesFromHostInstancePortAndNameValuePairs() throws SQLException {
        // The short name database is stored as databaseName.
        Map<String, String> m = info("jdbc:JSQLConnect://dbhost\\SQLEXPRESS:1500/database=sales/user=sa/selectMethod=cursor", null);
        assertEquals("dbhost", m.get("serverName"));
        assertEquals("SQLEXPRESS", m.get("instanceName"));
        assertEquals("1500", m.get("portNumber"));
        assertEquals("sales", m.get("databaseName"));
        assertEquals("sa", m.get("user"));
        assertEquals("cursor", m.get("selectMethod"));
        // defaults of the properties the URL leaves out
        assertEquals("8000", m.get("packetSize"));
        assertEquals("true", m.get("autoCommit"));
    }

    @Test
    void infoOverridesTheUrlAndUnknownNamesAreDropped() throws SQLException {
        Properties props = new Properties();
        props.setProperty("password", "secret");
        props.setProperty("database", "other");
        props.setProperty("noSuchProperty", "x");
        // The bracketed host yields dbhost. The password and database from props replace the URL's
        // values, and database is stored as databaseName.
        Map<String, String> m = info("jdbc:JSQLConnect://[dbhost];databaseName=sales;password={a;b}", props);
        assertEquals("dbhost", m.get("serverName"));
        assertEquals("secret", m.get("password"));
        assertEquals("other", m.get("databaseName"));
        assertFalse(m.containsKey("noSuchProperty"));
        Properties withDefaults = new Properties(props);   // the values now stand in the defaults
        // Values found only through the Properties defaults still override the URL, so the driver
        // reads them in a way that sees defaults, as getProperty does.
        assertEquals("other", info("jdbc:JSQLConnect://dbhost", withDefaults).get("databaseName"));
    }
}
