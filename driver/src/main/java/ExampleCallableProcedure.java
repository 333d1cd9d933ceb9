import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/*
 * This class shows how to use complex and simple procedures from JDBC 1.0
 * 
 */

public class ExampleCallableProcedure {
	private Driver driver;
	private final String SIMPLE_PROCEDURE = "SIMPLE_PROCEDURE";
	private final String COMPLEX_PROCEDURE = "COMPLEX_PROCEDURE";
	public void run() {
		try {
			loadJDBCDriver();	// Load the JDBC driver
			Connection con = connectToDatabase();	// Connect to the database
			// Both calls share one connection, which run closes once both have run.
			try {
			executeSimpleProcedure(con);	// Show a simple procedure, one that returns only a resultset with data
			executeComplexProcedure(con);	// Show a complex procedure, which has a return value, an update count
			// an output parameter and some result sets
			} finally {
			con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/*
	 *  Example of a procedure which is simple, it is basically a
	 * query with parameters, called with the JDBC call escape syntax.
	 */

	private void executeSimpleProcedure(Connection con) throws SQLException {

		// Parameter 1 is the single input argument, set to 5.
		CallableStatement cs = con.prepareCall("{call " + SIMPLE_PROCEDURE + " ?");
		cs.setInt(1, 5);
		ResultSet rs = cs.executeQuery();
		displayResultSet(rs, "SimpleProcedure");

	}
	// Example of using a more complicated procedure, which returns a result code
	//multiple results sets and an update count as well as a single output parameter
	private void executeComplexProcedure(Connection con) throws SQLException {
		// With the ?= form, index 1 is the return value, 2 is the input and 3 is the output
		// parameter.
		CallableStatement cs = con.prepareCall("{? = call " + COMPLEX_PROCEDURE + " ?, ?");
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, 5);	// Some argument
		cs.registerOutParameter(3, Types.INTEGER);

		// Execute until no more results, returns first result flag
		boolean resultSetGenerated = cs.execute();	// result true if next is a resultset, false for update count
			// Result sets are numbered from 1 in the display label.
			int resultSetNumber = 0;
			while (true) {
				if (resultSetGenerated) {
					ResultSet rs = cs.getResultSet();
					resultSetNumber++;	// Increment the result set
					displayResultSet(rs, "ComplexProcedure, Resultset# " + resultSetNumber);
				} else {
					int updateCount = cs.getUpdateCount();
					log("update count generated:" + updateCount);
					// An update count of -1 while no result set is pending is the JDBC signal for
					// no more results. Counts of 0 or more are logged and the loop continues, and
					// getMoreResults closes any current result set before moving on.
					if (updateCount == -1)	// No more updates or results
						break;
				}

				// Move to the next result
				resultSetGenerated = cs.getMoreResults();
			}
		// Now show the return value and output parameter value, these should
		// only be accessed once the procedure has been exhausted of all results
		log("return value:" + cs.getInt(1));
		// Index 3 was registered as an INTEGER output, so it is read with getInt.
		log("output value:" + cs.getInt(3));

	}
	// Displays the whole result set
	private void displayResultSet(ResultSet rs, String context) throws SQLException {
		ResultSetMetaData rsMeta = rs.getMetaData();
		int columns = rsMeta.getColumnCount();
		log("------ Begin resultSet display (" + context + ")------");
		for (int i = 0; i < columns; i++) {
			log("ColumnName " + i + " " + rsMeta.getColumnName(i + 1));
		}
		int row = 0;
		while (rs.next()) {
			String rowData = "";
			for (int i = 0; i < columns; i++) {
				// Columns are 1-based, hence i + 1.
				rowData = rowData + rs.getString(i + 1) + "   ";
			}
			log("RowData " + row + ":" + rowData);
			row++;
		}
		log("------ End resultSet display ------");
	}
	//Loads the JDBC driver
	private boolean loadJDBCDriver() throws SQLException {
		try {
			driver = (Driver) Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
			log("Loaded driver OK");
		} catch (Exception e) {
			log("Cannot load the driver, reason:" + e.toString()
					+ "Probably the JSQLConnect.jar is not in the classpath");
			throw new SQLException(e.toString());
		}
		return true;
	}

	private Connection connectToDatabase() throws SQLException {
		Connection con = null;
		String connectStr = "jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret";

		//Driver connect
		log("Starting connection to " + connectStr);
		try {
			con = driver.connect(connectStr, new Properties());
		} catch (SQLException e) {
			log("Cannot connect to database, reason:" + e.toString());
			throw e;
		}
		log("Connected to database OK");
		return con;
	}

	private void log(String s) {
		System.out.println(s);
	}		public static void main(String[] args) {
			ExampleCallableProcedure app = new ExampleCallableProcedure();
			app.run();

		}
}
