import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/*
 * This class shows how to use the JDBC 1.0 API from a stand-alone application
 * It sets up the driver, connects to the database, populates a test
 * table and displays the contents.
 * 
 */

public class ExampleApplication {
	private Connection con;
	private Driver driver;
	private final String TABLE_NAME = "TEST_TABLE";

	public void run() {

		try {
			loadJDBCDriver();	// Load the JDBC driver
			connectToDatabase();	// Connect to the database
			try {
				populateTable();	// Add some sample rows
				displayTable();	// Log these rows
			} finally {
				// This close is reached once the connection is open, even if a later step fails.
				con.close(); // Close the database connection
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//Loads the JDBC driver
	private boolean loadJDBCDriver() throws SQLException {
		try {
			driver = (Driver) Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
			log("Loaded driver OK");
		} catch (Exception e) {
			log("Cannot load the driver, reason:" + e.toString()
					+ "Probably the JSQLConnect.jar is not in the classpath");
			// Every kind of load failure is rethrown as an SQLException, so run needs only one
			// catch.
			throw new SQLException(e.toString());
		}
		return true;
	}

	private boolean connectToDatabase() throws SQLException {
		String connectStr = "jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret";

		//Driver connect
		log("Starting connection to " + connectStr);
		try {
			con = driver.connect(connectStr, new Properties());
		} catch (SQLException e) {
			log("Cannot connect to database, reason:" + e.toString());
			// The exception is rethrown after logging so run stops before populateTable uses a
			// null connection.
			throw e;
		}
		log("Connected to database OK");
		return true;
	}

	private void populateTable() throws SQLException {
		//Create table
		log("Creating table ..");
		Statement s = con.createStatement();
		try {
			// On the first run there is no table to drop. Any drop error is ignored, and a real
			// problem shows up at the CREATE instead.
			s.executeUpdate("DROP TABLE " + TABLE_NAME);
		} catch (SQLException e) {
		} // Drop table may error if not present

		s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10)" + ")");
		//Insert rows
		log("Populating table rows ..");
		for (int i = 0; i < 10; i++) {
			// For i = 3 this inserts (3, 'VALUE3'). Keys run from 0 to 9, and each text value has
			// 6 characters, which fits VARCHAR(10).
			s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) " + "VALUES (" + i + ", 'VALUE" + i + "')");
		}
	}

	private void displayTable() throws SQLException {
		//	Displays table rows, uses a single query to display
		// columns and row data.
		log("Displaying table rows ..");
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME);
		ResultSetMetaData rsMeta = rs.getMetaData();
		int columns = rsMeta.getColumnCount();

			for (int i = 0; i < columns; i++) {
				// The printed index starts at 0, while getColumnName takes i + 1.
				log("ColumnName " + i + " " + rsMeta.getColumnName(i + 1));
			}

		int row = 0;
			while (rs.next()) {
				String rowData = "";
				for (int i = 0; i < columns; i++) {
					rowData = rowData + rs.getString(i + 1) + "   ";
				}
				log("RowData " + row + ":" + rowData);
				row++;
			}
		// After populateTable this is 10.
		log("Total rows:" + row);
	}
	//Helper method
	private void log(String s) {
		System.out.println("Log:" + s);
	}		public static void main(String[] args) {
			ExampleApplication app = new ExampleApplication();
			app.run();
		}
}
