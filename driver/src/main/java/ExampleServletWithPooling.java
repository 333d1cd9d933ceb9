/*
 * Builds a pooling data source from explicit server, database, user and application settings, and
 * uses one of its connections at init to rebuild a ten-row test table. Each GET renders the table
 * followed by the pool's status. Each request borrows a connection, and the finally block closes
 * both the statement and the connection. An SQLException while configuring the source or getting
 * the init connection is rethrown as ServletException.
 */
import com.zallevia.jsql.JSQLPoolingDataSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExampleServletWithPooling extends HttpServlet {

      private final String TABLE_NAME = "TEST_TABLE";

      /**
       * Created once in init and shared by every request; doGet takes connections from it and
       * reports its status.
       */
      private JSQLPoolingDataSource poolingDataSource;

      public void init(ServletConfig c) throws ServletException {

            try {
                  poolingDataSource = new JSQLPoolingDataSource();
                  poolingDataSource.setServerName("localhost");
                  poolingDataSource.setDatabase("master");
                  poolingDataSource.setUser("sa");
                  poolingDataSource.setPassword("secret");
                  poolingDataSource.setApplicationName("ExampleApplication");

                  Connection con = poolingDataSource.getConnection();    //we need a connection to populate the table
                  populateTable(con);
                  // populateTable catches its own SQLExceptions, so those do not skip this close.
                  con.close();

            } catch (SQLException e) {
                  throw new ServletException(e.toString());
            }
      }

      private void populateTable(Connection con) {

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
                        // Inserts ten rows: COL1 from 0 to 9 and COL2 from 'VALUE0' to 'VALUE9'.
                        s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) VALUES (" + i + ", " + "'VALUE" + i + "')");
                  }
            } catch (SQLException e) {
                  e.printStackTrace();
            }

      }

      public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();

            String sHead = "JSQLConnect ExampleServlet With Connection Pooling";

            out.println("<html>");
            out.println("<head><title>" + sHead + "</title></head>");
            out.println("<body>");
            out.println("<hr><font size='5'>" + sHead + "</font><hr>");
            out.println("DataSource:JSQLPoolingDataSource<br>");
            out.println("<br>Table rows display:-<br>");

            // Display table rows
            int nRows = 0;
            Connection con = null;
            Statement s = null;
            try {

                  // A connection is taken for each request rather than kept between requests.
                  con = poolingDataSource.getConnection();

                  s = con.createStatement();
                  ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME);
                  ResultSetMetaData dbMeta = rs.getMetaData();
                  int nColumns = dbMeta.getColumnCount(); // get column count

                  // walk the result set
                  while (rs.next()) {
                        String sRow = ""; // build a result string
                        for (int i = 0; i < nColumns; i++) {
                              // JDBC columns are 1-based, hence i + 1; for a two-column row the
                              // line reads like "4   VALUE4   ".
                              sRow += rs.getString(i + 1) + "   ";
                        }
                        out.println(sRow + "<br>");
                        nRows++; // total rows
                  }
            } catch (SQLException e) {
                  out.println("SQL Error, reason:" + e.toString());
            } finally {
                  // The statement is closed before its connection, and each close has its own try,
                  // so a failure on the first still lets the second run; errors from both closes
                  // are dropped.
                  try {
                        if (s != null)
                              s.close();
                  }
                  catch (SQLException e2) {
                  }
                  try {
                        if (con != null)
                              con.close();
                  }
                  catch (SQLException e1) {
                  }
            }
            out.println("Rows:" + nRows + "<hr>");
            // The status is printed after the finally block, whether or not the query succeeded.
            out.println("<b>Pool Status:</b><br>" + poolingDataSource.getStatus() + "<hr>");
            out.println("</body></html>");
      }

      /* (non-Java-doc)
       * @see javax.servlet.http.HttpServlet#getServletInfo()
       */
      public String getServletInfo() {
            return "ExampleServlet - JSQLConnect";
      }

      private void logMsg(String str) {
            System.out.println(str);
      }

}
