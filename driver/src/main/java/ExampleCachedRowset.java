import com.zallevia.jsql.CachedRowSet;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ExampleCachedRowset {
	
	final String USER_NAME = "sa";

	final String URL = "jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret";
		
	final String ROWSET_POPULATE_COMMAND = "SELECT * FROM TEST_TABLE"; 

	final String CHAR_VALUE_ORG = "CHAR_VALUE_ORG";
	Date DATE_VALUE_ORG = new Date(System.currentTimeMillis());
	final String CHAR_VALUE_UPD = "CHAR_VALUE_UPD";
	final String CHAR_VALUE_INS = "CHAR_VALUE_INS";  
	Driver drv;
	
	/**
	 * With 5 rows, nDeletes is 2 and nInserts is 3, so the cached row set ends with 3 updated rows
	 * plus 3 inserted rows, 6 in all.
	 */
	int nRows = 5;
	int nDeletes = nRows / 2;
	int nInserts = (nRows / 2) + 1;

	public static void main(String[] args) {
		ExampleCachedRowset app = new ExampleCachedRowset();
		app.run();

	}
	void run() {
		try {
			loadDriver();	// Load JDBC driver class
			// The table is rebuilt on every pass, so each population method starts from the same 5
			// original rows.
			for (int connectionType = 0; connectionType < 3; connectionType++) {
				createTableData();

				CachedRowSet cs = null;
				if (connectionType == 0)
					cs = populateWithProperties();	// Uses a URL set on the row set
				if (connectionType == 1)
					cs = populateWithConnection();	// Uses an open database connection
				if (connectionType == 2)
					cs = populateWithResultSet();	// Uses an open result set

				displayRowSet(cs, "from database rows");
				updateRowset(cs);
				displayRowSet(cs, "after cached updates");
				databaseUpdate(cs);
				// A new row set reads back what acceptChanges actually wrote, rather than the
				// cached copy.
				CachedRowSet cs1 = populateWithConnection();	// Reads changes back from database
				displayRowSet(cs1, "from database after upate");

			}
		} catch (SQLException e) {
			error("SQL Exception:" + e.toString());
		}
	}
	/*
	 *  Deletes the first nDeletes rows, updates the remaining rows,
	 * and inserts nInserts rows in the row set, this update
	 * only takes place in cache on the client.
	 */
	private void updateRowset(CachedRowSet cs)
		throws SQLException {
		// The cursor is rewound because displayRowSet leaves it after the last row.
		cs.beforeFirst();
		int nFound = 0;
		int nDelDone = 0;
		while (cs.next()) {
			// The first nDeletes rows visited are deleted, and every later row gets COL_CHAR
			// updated.
			if (nDelDone < nDeletes) {
				cs.deleteRow();
				nDelDone++;
			} else {
				cs.updateString("COL_CHAR", CHAR_VALUE_UPD);
				cs.updateRow();
			}
			nFound++;
		}
		//	Insert a range of new values at end of the table
		// these values are outside the original range so we can predict
		// the values in the table for later comparison
		for (int i = 0; i < nInserts; i++) {
			cs.moveToInsertRow();
			// Keys start at nRows, giving 5, 6 and 7, so they never collide with the original
			// primary keys 0 to 4.
			cs.updateInt("COL_INT", i + nRows);	// unique value for primary
			cs.updateString("COL_CHAR", CHAR_VALUE_INS);
			cs.insertRow();
		}
		// This leaves insert mode so later cursor moves act on real rows.
		cs.moveToCurrentRow();

	}
	// Flushes the cache back to the database
	private void databaseUpdate(CachedRowSet cs)
		throws SQLException {
		Connection con = getConnection();
		// A new connection carries the write and is closed once the changes are applied.
		try {
		cs.acceptChanges(con);	// Use an independent connection
		} finally {
			con.close();
		}

	}
	void createTableData() throws SQLException {
		Connection con = getConnection();
		try {
		Statement s = con.createStatement();
		// Build table		
		try {
			s.executeUpdate("DROP TABLE TEST_TABLE");
		} catch (SQLException e) {
		} // Drop table may error if not present

		// COL_INT is the primary key, so inserted keys must be unique.
		s.executeUpdate("CREATE TABLE TEST_TABLE (COL_INT INT PRIMARY KEY, " + "COL_CHAR CHAR(32), "
				+ "COL_VARCHAR CHAR(32)" + ")");
		// Populate table 	
		// For insert use a slightly better way using the inserted parameter approach
		PreparedStatement ps = con.prepareStatement("INSERT INTO TEST_TABLE " + "(COL_INT, COL_CHAR, COL_VARCHAR) "
				+ "VALUES (?,?,?)");

		for (int i = 0; i < nRows; i++) {
			int x = 1;
			// x steps through 1, 2 and 3 in the same order as the column list.
			ps.setInt(x++, i);	// Index of first column is 1
			ps.setString(x++, CHAR_VALUE_ORG);
			ps.setString(x++, CHAR_VALUE_ORG);
			ps.executeUpdate();
		}
		} finally {
			con.close();
		}

	}

	// Utility, display the contents of the row set
	private void displayRowSet(CachedRowSet cs, String sContext)
		throws SQLException {
		ResultSetMetaData md = cs.getMetaData();
		int cols = md.getColumnCount();

		// The cursor is rewound because an earlier call may have left it at the end.
		cs.beforeFirst();
		// This local nRows shadows the field and counts only the rows displayed.
		int nRows = 0;
			System.out.println("\nRowset contents (" + sContext + ") :-");
			System.out.print("Column names ");
			for (int i = 0; i < cols; i++) {
				System.out.print(md.getColumnName(i + 1) + "  ");
			}
			System.out.println();
			while (cs.next()) {
				for (int i = 0; i < cols; i++) {
					System.out.print(cs.getString(i + 1) + "  ");
				}
				System.out.println();
				nRows++;
			}
		System.out.println("Row count:" + nRows);
	}

	// Easiest to setup, provides all the credentials in a single URL string
	private CachedRowSet populateWithProperties() throws SQLException {
			System.out.println("\n----- Populating rowset using properties -----");
			CachedRowSet cs = new CachedRowSet();
			// The URL holds the host, database and credentials, so execute opens its own
			// connection.
			cs.setUrl(URL);
			cs.setCommand(ROWSET_POPULATE_COMMAND);
			cs.execute();
			return cs;
	}
	// Uses an open Connection object to do a query	
	private CachedRowSet populateWithConnection() throws SQLException {
		System.out.println("\n----- Populating rowset using a connection -----");
			CachedRowSet cs = new CachedRowSet();
			Connection c = getConnection();
			try {
			cs.setCommand(ROWSET_POPULATE_COMMAND);
			cs.execute(c);
			} finally {
				c.close();
			}
			return cs;

	}
	//	Uses a registered DataSource, used to get a connection
	private CachedRowSet populateWithDataSource() throws SQLException {
			CachedRowSet cs = new CachedRowSet();
			cs.setUsername(USER_NAME);
			cs.setDataSourceName("Databases/Datasource");
			cs.setCommand(ROWSET_POPULATE_COMMAND);
			cs.execute();
			return cs;
	}
	private CachedRowSet populateWithResultSet() throws SQLException {
		System.out.println("\n----- Populating rowset using a result set -----");
		Connection con = getConnection();
		CachedRowSet cs = new CachedRowSet();
		try {
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery(ROWSET_POPULATE_COMMAND);
		cs.populate(rs);	// Extract all the data from the result set
		// The result set, statement and connection can be closed here because populate has already
		// copied the rows into the row set.
		rs.close();
		s.close();
		} finally {
			con.close();
		}
		return cs;

	}
	private void error(String s) {
		System.out.println(s);
	}
	
	Connection getConnection() throws SQLException {
		return drv.connect(URL, new Properties());
	}
	
	/*
	 * Load driver class
	 */
	void loadDriver() throws SQLException {
		try {
			drv = (Driver)  Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
		} catch (Exception e) {
			throw new SQLException("Failed to load driver, probably the classpath is not set correctly. " + e.toString());
		}
	}
}
