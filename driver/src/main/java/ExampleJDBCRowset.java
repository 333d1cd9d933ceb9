/*
 * Recreates a ten-row test table through a data source, then reads it back with a connected rowset
 * and prints the first column of each row. populateTable must run first so that the rowset's
 * SELECT finds the table. The rowset gets its own URL, login and a listener that logs events while
 * next() walks the rows. An SQLException from either phase ends in a printed stack trace.
 */
import com.zallevia.jsql.JSQLDataSource;
import com.zallevia.jsql.JSQLJDBCRowset;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ExampleJDBCRowset {

      /**
       * The create, drop and insert statements all use this name, but the rowset's command spells
       * the same name literally, so both must change together.
       */
      private final String TABLE_NAME = "TEST_TABLE";

      public static void main(String[] args) {
            ExampleJDBCRowset eg = new ExampleJDBCRowset();
            eg.run();
      }

      private void run() {

            try {
                  populateTable();

                  JSQLJDBCRowset jrs = new JSQLJDBCRowset();
                  jrs.setUrl("jdbc:JSQLConnect://localhost/database=master");
                  jrs.setUsername("sa");
                  jrs.setPassword("secret");
                  jrs.setCommand("SELECT * FROM TEST_TABLE");

                  // Add a RowSet listener
                  RowsetListener l = new RowsetListener();
                  jrs.addRowSetListener(l);

                  // Executes the query
                  try {
                  // execute() opens a connection from the URL, user and password set above and
                  // runs the command; the listener registered above is notified as the rowset
                  // changes and as the cursor moves.
                  jrs.execute();

                  while (jrs.next()) {
                        // Column 1 is COL1, so this prints one of the integers 0 to 9 per row.
                        System.out.println(jrs.getString(1));
                  }

                  } finally {
                        jrs.close();
                  }
            } catch (SQLException e) {
                  e.printStackTrace();
            }

      }

      //Populate some test rows
      private void populateTable() throws SQLException {
            JSQLDataSource ds = new JSQLDataSource();
            ds.setServerName("localhost");
            ds.setDatabase("master");
            ds.setUser("sa");
            ds.setPassword("secret");

            log("Creating table ..");
            Connection con = ds.getConnection();
            try {
            Statement s = con.createStatement();
            try {
                  // Dropping first lets repeated runs start from an empty table; on a first run
                  // the table is absent, the drop fails and the error is swallowed.
                  s.executeUpdate("DROP TABLE " + TABLE_NAME);
            } catch (SQLException sqle) {
                  /* ignoring drop errors */
            }
            s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10))");
            log("Populating table rows ..");
            for (int i = 0; i < 10; i++) {
                  // For i = 3 this runs INSERT INTO TEST_TABLE (COL1, COL2) VALUES (3, 'VALUE3').
                  s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) VALUES (" + i + ", " + "'VALUE" + i + "')");
            }
            } finally {
                  // The connection is closed even when CREATE or an INSERT throws; that exception
                  // then propagates to run().
                  con.close();
            }

      }

      private void log(String str) {
            System.out.println(str);
      }

}
