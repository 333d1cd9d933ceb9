/*
 * Loads the driver class reflectively at init, opens one connection, rebuilds a ten-row test
 * table, and then renders that table as HTML on each GET. The one connection lives in con for the
 * servlet's lifetime, is reused by every request and is closed in destroy. Setup failures are not
 * thrown: init stores a message in lastErr and returns early, and doGet prints that message
 * instead of querying. Errors inside populateTable are only printed to the console, so lastErr
 * stays null in that case.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: ExampleServlet.
 */
public class ExampleServlet extends HttpServlet {
      /**
       * Opened once in init and shared by every request; it stays null if loading the driver or
       * connecting fails.
       */
      private Connection con;
      private Driver driver;
      /**
       * A non-null value means init stopped early; doGet checks it before touching con, which is
       * null in both of those cases.
       */
      private String lastErr;
      private final String TABLE_NAME = "TEST_TABLE";

      /* (non-Java-doc)
       * @see javax.servlet.http.HttpServlet#HttpServlet()
       */
      public ExampleServlet() {
            super();
      }

      /* (non-Java-doc)
       * @see javax.servlet.GenericServlet#init(ServletConfig config)
       */
      public void init(ServletConfig c) throws ServletException {
            try {
                  // instantiate and load the JSQLConnect driver
                  driver = (Driver)Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
            } catch (Exception e) {
                  // Returning instead of throwing keeps the servlet in service, so doGet can
                  // report the failure in the page.
                  lastErr = "Cannot load the driver, reason:" + e.toString() + "Probably JSQLConnect.jar is not in the servlet engine classpath";
                  return;
            }

            // create JDBC connection, specify database server, the user name and password
            String connectStr = "jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret";

            // the password is masked before the URL is printed
            logMsg("Starting connection to " + connectStr.replaceAll("(?i)(password=)[^;/&]*", "$1***"));
            try {
                  // Connects through the Driver instance directly, with user and password carried
                  // in the URL and an empty Properties.
                  con = driver.connect(connectStr, new Properties());
            } catch (SQLException e) {
                  // This message repeats the URL without the user and password parts.
                  lastErr = "Cannot connect to jdbc:JSQLConnect://localhost/database=master, reason:" + e.toString();
                  return;
            }

            // populate our table with some rows
            populateTable();
      }

      private void populateTable() {

            logMsg("Creating table ..");
            try {
                  Statement s = con.createStatement();
                  try {
                        // A failure here, as when the table does not exist yet, is ignored so that
                        // the CREATE below still runs.
                        s.executeUpdate("DROP TABLE " + TABLE_NAME);
                  } catch (SQLException sqle) {
                        /* ignoring drop errors */
                  }
                  s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10))");
                  logMsg("Populating table rows ..");
                  for (int i = 0; i < 10; i++) {
                        // Inserts ten rows: COL1 runs from 0 to 9 and COL2 from 'VALUE0' to
                        // 'VALUE9'.
                        s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) VALUES (" + i + ", " + "'VALUE" + i + "')");
                  }
            } catch (SQLException e) {
                  e.printStackTrace();
            }

      }

      public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();

            String sHead = "JSQLConnect ExampleServlet";

            out.println("<html>");
            out.println("<head><title>" + sHead + "</title></head>");
            out.println("<body>");
            out.println("<hr><font size='5'>" + sHead + "</font><hr>");
            out.println("DriverClass:com.zallevia.jsql.JSQLDriver<br>");
            out.println("Driver URL:jdbc:JSQLConnect://localhost/database=master<br>");
            out.println("<br>Table rows display:-<br>");

            // Display table rows
            int nRows = 0;
            // This guard keeps doGet off the null connection that a failed init leaves behind.
            if (lastErr != null) {
                  out.println(lastErr);
            } else {
                  // execute SELECT statement
                  try (Statement s = con.createStatement();
                              ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME)) {
                        // The statement and result set opened above close when this block exits,
                        // but con stays open because every request shares it.
                        ResultSetMetaData dbMeta = rs.getMetaData();
                        int nColumns = dbMeta.getColumnCount(); // get column count

                        // walk the result set
                        while (rs.next()) {
                              String sRow = ""; // build a result string
                              for (int i = 0; i < nColumns; i++) {
                                    // JDBC columns are 1-based, hence i + 1; each value, with a
                                    // SQL NULL concatenated as the text "null", is followed by
                                    // three spaces.
                                    sRow += rs.getString(i + 1) + "   ";
                              }
                              out.println(sRow + "<br>");
                              // Only rows already printed are counted, so if the query fails
                              // partway the total matches the rows written before the error.
                              nRows++; // total rows
                        }
                  } catch (SQLException e) {
                        out.println("SQL Error, reason:" + e.toString());
                  }
            }
            // This line prints in every branch, so the page shows Rows:0 when lastErr is set or
            // the query fails at once.
            out.println("Rows:" + nRows + "<hr>");
            out.println("</body></html>");
      }

      /* (non-Java-doc)
       * @see javax.servlet.http.HttpServlet#getServletInfo()
       */
      public String getServletInfo() {
            return "ExampleServlet - JSQLConnect";
      }

      /**
       * Closes the shared connection when the container takes the servlet out of service; the null
       * check covers an init that never connected.
       */
      public void destroy() {
            // close SQL connection
            if (con != null)
                  try {
                        con.close();
                  } catch (SQLException e) {
                        logMsg("Failed to close connection:" + e.toString());
                  }
      }

      private void logMsg(String str) {
            System.out.println(str);
      }

}
