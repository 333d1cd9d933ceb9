/*
 * Gets connections from a DataSource found by JNDI name, rebuilds a ten-row test table at init,
 * and renders that table as HTML on each GET. Instead of keeping one shared connection, each
 * request borrows a connection from the DataSource and closes it in a finally block. Lookup or
 * connection failures in init are rethrown as ServletException, which makes init fail. Errors
 * while populating the table are only printed.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Servlet implementation class for Servlet: ExampleServletJNDI.
 */
public class ExampleServletJNDI extends HttpServlet {

      private Driver driver;
      private String lastErr;
      private final String TABLE_NAME = "TEST_TABLE";

      /**
       * Set once by init and then shared by every request; each doGet asks it for a fresh
       * connection.
       */
      private DataSource ds = null;
      /* (non-Java-doc)
       * @see javax.servlet.http.HttpServlet#HttpServlet()
       */
      public ExampleServletJNDI() {
            super();
      }

      /* (non-Java-doc)
       * @see javax.servlet.GenericServlet#init(ServletConfig config)
       */
      public void init(ServletConfig c) throws ServletException {
        try {
            Context initCtx = new InitialContext();
            // java:comp/env is the standard environment naming context; the resource name looked
            // up in it must match the one the deployment configures.
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            ds = (DataSource) envCtx.lookup("jdbc/JSQLDataSource");

            //we need a connection to populate the table...
            Connection con = ds.getConnection();

            // populate our table with some rows
            try {
                  populateTable(con);
            } finally {
                  // The setup connection is closed even if populateTable throws, and it is closed
                  // before init returns.
                  con.close();
            }

        } catch (NamingException ne) {
            // Wrapping the failure makes init fail, so no request reaches doGet with a null ds.
            throw new ServletException(ne.toString());
        } catch (SQLException sqle){
            throw new ServletException(sqle.toString());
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
                        // For i = 7 this runs INSERT INTO TEST_TABLE (COL1, COL2) VALUES (7,
                        // 'VALUE7').
                        s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) VALUES (" + i + ", " + "'VALUE" + i + "')");
                  }
                  s.close();
            } catch (SQLException e) {
                  e.printStackTrace();
            }

      }

      public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();

            String sHead = "JSQLConnect ExampleServletJNDI";

            out.println("<html>");
            out.println("<head><title>" + sHead + "</title></head>");
            out.println("<body>");
            out.println("<hr><font size='5'>" + sHead + "</font><hr>");
            out.println("DataSource:jdbc/JSQLDataSource<br>");
            out.println("<br>Table rows display:-<br>");

            // Display table rows
            int nRows = 0;
            Connection con = null;
            if (lastErr != null) {
                  out.println(lastErr);
            } else {
                  try {
                      // A new connection for each request; the finally block below closes it
                      // whether the query succeeds or throws.
                      con = ds.getConnection();
                        // execute SELECT statement
                        Statement s = con.createStatement();
                        ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME);
                        ResultSetMetaData dbMeta = rs.getMetaData();
                        int nColumns = dbMeta.getColumnCount(); // get column count

                        // walk the result set
                        while (rs.next()) {
                              String sRow = ""; // build a result string
                              for (int i = 0; i < nColumns; i++) {
                                    // JDBC columns are 1-based, hence i + 1; each value is
                                    // followed by three spaces.
                                    sRow += rs.getString(i + 1) + "   ";
                              }
                              out.println(sRow + "<br>");
                              nRows++; // total rows
                        }
                  } catch (SQLException e) {
                        out.println("SQL Error, reason:" + e.toString());
                  } finally {
                        if (con != null) {
                              try {
                                    con.close();
                              } catch (SQLException e) {
                                    // A close failure is written into the page just before the row
                                    // count.
                                    out.println("SQL Error, reason:" + e.toString());
                              }
                        }
                  }
            }
            // Printed in every branch, so the page shows Rows:0 when the query fails before the
            // first row.
            out.println("Rows:" + nRows + "<hr>");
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
