/*
 * Builds a data source from server, database, user and password settings, then uses it twice:
 * populateTable drops and recreates the table and inserts ten rows, and showTable reads every row
 * back and prints it. Each step takes its own connection and closes it through try-with-resources,
 * so populateTable must run first for the query to find the table. Any SQLException ends run with
 * a stack trace.
 */
import com.zallevia.jsql.JSQLDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class ExampleDataSource {
	private final String TABLE_NAME = "TEST_TABLE";

	public static void main(String[] args) {
		ExampleDataSource app = new ExampleDataSource();
		app.run();

	}
	private void run() {
		try {
			// Builds the data source with its connection settings
			DataSource ds = makeDataSource();
			populateTable(ds);
			showTable(ds);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private DataSource makeDataSource() {
		JSQLDataSource ds = new JSQLDataSource();
		ds.setServerName("localhost");
		ds.setDatabase("master");
		ds.setUser("sa");
		ds.setPassword("secret");
		ds.setApplicationName("ExampleApplication");
		return ds;
	}

	private void populateTable(DataSource ds)
		throws SQLException {
		try (Connection con = ds.getConnection()) {
		// Create table
		log("Creating table ..");
		try (Statement s = con.createStatement()) {
		try {
			s.executeUpdate("DROP TABLE " + TABLE_NAME);
		} catch (SQLException e) {
		} // Drop table may error if not present

		s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10)" + ")");
		log("Populating table rows ..");
		// Insert rows
		for (int i = 0; i < 10; i++) {
			// Rows get COL1 values 0 to 9 and COL2 values 'VALUE0' to 'VALUE9'; for i = 3 the row
			// is (3, 'VALUE3').
			s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) " + "VALUES (" + i + ", 'VALUE" + i + "')");
		}
		}
		}
	}

	private void showTable(DataSource ds) throws SQLException {
		try (Connection con = ds.getConnection()) {
		// Display the contents of the table
		try (Statement s = con.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME)) {
		ResultSetMetaData dbMeta = rs.getMetaData();
		int columns = dbMeta.getColumnCount();
		int rows = 0;
		while (rs.next()) {
			String rowData = "";
			for (int i = 0; i < columns; i++) {
				// JDBC column indexes start at 1, hence i + 1; each value is followed by three
				// spaces, so the row for i = 3 prints as "3   VALUE3   ".
				rowData = rowData + rs.getString(i + 1) + "   ";
			}
			System.out.println("ROW Data:" + rowData);
			rows++;
		}	
		log("Displayed " + rows + " rows");
		}
		}
	}
	void log(String s)   { System.out.println(s); }

}
