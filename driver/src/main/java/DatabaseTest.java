/*
 * Manual test harness for the JSQL driver: each method exercises one feature against a live server
 * and prints timings, counts or values to standard output. main runs only poolTest. The other
 * methods take a connection as a parameter, except connectAndQuery, which opens its own through
 * the driver and stores it in the static connection field before querying and closing it. Nothing
 * is asserted; results are judged by reading the console.
 */
import com.zallevia.jsql.JSQLBlob;
import com.zallevia.jsql.JSQLPoolingDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.transaction.xa.XAException;

public class DatabaseTest {
    /**
     * Set by connectAndQuery from the reflectively loaded driver class and used for all of its
     * connect calls.
     */
    static Driver driver;
    static Connection connection;

    public void querySysFiles (Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        System.out.println("waiting1..");
        ResultSet resultSet = statement.executeQuery("SELECT * FROM SYSFILES");
        while (resultSet.next()) {
            // Prints the eighth column of every SYSFILES row; getString(8) throws if the result
            // has fewer than eight columns.
            System.out.println(resultSet.getString(8));
        }
        statement.close();
        System.out.println("waiting2..");
    }

    public void insertBatch (Connection connection) throws SQLException {
        // Both parameter sets are queued with addBatch and sent together by executeBatch,
        // inserting two rows, 100 and 200, through the single-parameter TEST insert.
        PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO TEST VALUES (?)");
        preparedStatement.setInt(1, 100);
        preparedStatement.addBatch();
        preparedStatement.setInt(1, 200);
        preparedStatement.addBatch();
        preparedStatement.executeBatch();
        preparedStatement.close();
    }


    public static void blobTest (Connection connection) throws SQLException {
        connection.setAutoCommit(false);
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery("SELECT * FROM TEST");
        // Only the first row is read; if TEST is empty, next() returns false and the following
        // getBlob call fails.
        resultSet.next();
        // The cast requires the driver to return its own JSQLBlob type; any other Blob
        // implementation raises ClassCastException.
        JSQLBlob blob = (JSQLBlob) resultSet.getBlob(1);
        System.out.println(blob.getClass());
        int len = (int) blob.length();
        blob.getBinaryStream();
        statement.close();
    }

    public static void timeQueries (Connection connection) throws SQLException {
        int loops = 5;
        long totalTime = 0;
        System.out.println("Starting test with connection:" + connection.getClass());

        // Runs the same join five times; each pass prepares a fresh statement before starting the
        // clock, so only executeQuery time is added to totalTime, while row traversal is timed and
        // printed separately.
        for (int n = 0; n < loops; n++) {
            final StringBuffer buf = new StringBuffer(400);
            buf.append("SELECT dt.conceptid, dt.termid, ");
            buf.append("dt.supportedlanguageid, dt.defining, ");
            buf.append("lt.supportedlanguageid, lt.id, lt.defining, lt.text ");
            buf.append("FROM DisplayTerms dt, LocalizedText lt ");
            buf.append("WHERE dt.termid = lt.objectid ");
            buf.append("AND lt.typeid = ? ");
            buf.append("AND dt.conceptid IN (?, ?)");
            PreparedStatement	preparedStatement = connection.prepareStatement(buf.toString());

            preparedStatement.setString(1, "AEsiLwDl8xmgR4Agqf5lmA");
            preparedStatement.setString(2, "AA5DTQD0/7VvpYAA2I5Xew");
            preparedStatement.setString(3, "AAAAAAAAAAAAAAAAAAAAAQ");
            long ms = System.currentTimeMillis();
            ResultSet resultSet = preparedStatement.executeQuery();
            long queryT = (System.currentTimeMillis() - ms);
            System.out.println("Loop:" + n + " ExecuteQuery ms:" + queryT);
            totalTime = totalTime + queryT;
            ms = System.currentTimeMillis();
            String pt2;
            int rows = 0;
            // Reads every column of each row with its matching getter so traversal time covers
            // value decoding; the values themselves are discarded.
            while (resultSet.next()) {
                rows++;
                pt2 = resultSet.getString(1);
                pt2 = resultSet.getString(2);
                pt2 = resultSet.getString(3);
                boolean b = resultSet.getBoolean(4);
                pt2 = resultSet.getString(5);
                pt2 = resultSet.getString(6);
                b = resultSet.getBoolean(7);
                pt2 = resultSet.getString(8);
            }
            long st = System.currentTimeMillis() - ms;
            preparedStatement.close();
            System.out.println("Loop:" + n + " Rows returned from query:" + rows);
            System.out.println("Loop:" + n + " ResultSet Traversal ms:" + st);
        }
        // Integer division: a total of 23 ms over 5 loops prints 4.
        System.out.println("===>Average execute ms:" + totalTime/loops);
    }


    public static void poolTest () throws Exception {
        JSQLPoolingDataSource jdbcPool = new JSQLPoolingDataSource ();
        jdbcPool.setUser("sa");
        jdbcPool.setPassword("<password>");
        jdbcPool.setURL("jdbc:JSQLConnect://localhost/database=master");
        jdbcPool.setInitialPoolSize(2);
        jdbcPool.setProperty("logfile", "logfile.txt");
        jdbcPool.setMaxConnectionBacklog("2");
        // Asks for seven connections from a pool created with two initial connections and a
        // backlog setting of 2, closing none of them, so the printed available count shows the
        // pool's state as open connections accumulate.
        for (int n = 0; n < 7; n++) {
            Connection connection = jdbcPool.getConnection();
            ResultSet 	resultSet = connection.createStatement().executeQuery
                   ("SELECT * FROM SYSDATABASES");
            System.out.println("Avail:" + jdbcPool.getAvailableConnectionCount());
        }
    }

    public void connectAndQuery() throws SQLException, XAException {
        String url = null;
        String host = "localhost";

        try {
            String driverClassName = null;

            // Simple test to load a driver & establish connection
            driverClassName = "com.zallevia.jsql.JSQLDriver";
            driver = (Driver) Class.forName(driverClassName).newInstance();
            System.out.println("=============> Driver is:"+ driver.getClass());

            // Only branches whose marker appears in driverClassName after its first character set
            // url; with the JSQL class name, indexOf("jsql") returns 13, so only the last branch
            // applies and url becomes the JSQLConnect form with logfile, user, password and retry
            // options joined by slashes.
            if (driverClassName.indexOf("jtds") > 0)
                url = "jdbc:jtds:sqlserver://" + host + ":1433/cyberle40defaultdom;user=sa;password=<password>";
            if (driverClassName.indexOf("microsoft") > 0)
                url = "jdbc:microsoft:sqlserver://" + host + ":1433;user=sa;password=<password>";
            if (driverClassName.indexOf("ddtek") > 0)
                url = "jdbc:datadirect:sqlserver://" + host + ";User=dbuser;Password=<password>";
            if (driverClassName.indexOf("inet") > 0) {
                url = "jdbc:inetdae7:" + host;
                url = url + "?database=master";
                url = url + "&user=sa";
                url = url + "&secureLevel=2";
            }
            if (driverClassName.indexOf("jsql") > 0) {
                url = "jdbc:JSQLConnect://" + host;
                url = url + "/"+"logfile=logfile.txt";
                url = url + "/"+"user=sa";
                url = url + "/"+"password=<password>";
                url = url + "/"+"connectionRetryCount=2";
                url = url + "/"+"connectionRetryWait=500";
            }

            // the password is masked before the URL is printed
            System.out.println(url == null ? null : url.replaceAll("(?i)(password=)[^;/&]*", "$1***"));
            // Each pass closes the previous attempt's connection and overwrites the static field,
            // so only the connection from the twelfth attempt is kept.
            for (int i=0; i<12; i++) {
                if (i > 0 && connection != null)
                    connection.close();
                connection = driver.connect(url, new Properties());
            }
            System.out.println(connection.getMetaData().getDriverVersion());
            System.out.println("Connected..");
        } catch (Exception e) {
            e.printStackTrace();
            // Exits the JVM on any setup failure so the query loop never runs with a null
            // connection.
            System.exit(1);
        }

        // Runs a single pass that queries SYSFILES and then closes the connection.
        for (int j = 0; j < 1; j++) {
            System.out.println("==>" + (url == null ? null : url.replaceAll("(?i)(password=)[^;/&]*", "$1***")));
            querySysFiles(connection);

            if (connection != null)
                connection.close();
        }
        System.out.println("----FINISHED---");
    }

    public static void pause(String s) {
        try {
            System.out.println(s);
            // Blocks until one byte arrives on standard input; read errors are ignored so callers
            // just continue.
            System.in.read();
        } catch (Exception e) {}
    }

    public static void main (String[] args) {
        try {
            DatabaseTest databaseTest = new DatabaseTest();
            poolTest ();
        } catch (SQLException sql) {
            System.out.println("Code:" +  sql.getErrorCode());
            System.out.println("State:"+  sql.getSQLState());
            System.out.println("Text:" +  sql.getMessage());
            sql.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
