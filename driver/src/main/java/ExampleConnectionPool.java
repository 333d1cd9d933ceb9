import com.zallevia.jsql.JSQLPoolingDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/*
	Demonstrates using JSQL's connection pooling DataSource.
	One-off creation using a JSQLPoolingDataSource.
  */

public class ExampleConnectionPool {

	private final String TABLE_NAME = "TEST_TABLE";
	
	/**
 	Main program entry point
	 @param args The command line parameters for this run.
	 */
	public static void main(String[] args) {
		new ExampleConnectionPool().runExample();
	}

	/**
	 Main program logic.
	 */
	void runExample() {
		try {
			JSQLPoolingDataSource poolingDS = makePoolingDataSource();
			useConnectionPool(poolingDS);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private JSQLPoolingDataSource makePoolingDataSource() {
		JSQLPoolingDataSource ds = new JSQLPoolingDataSource();
		ds.setServerName("localhost");
		ds.setDatabaseName("master");
		ds.setUser("sa");
		ds.setPassword("secret");
		ds.setApplicationName("ExampleApplication");
		// The pool keeps between 2 and 10 connections.
		ds.setMinPoolSize(2);
		ds.setMaxPoolSize(10);
		ds.setMaxIdleTime(60);	// Max time before dropping idle connections
		ds.setManagementCycleTime(2);	// Management cycle for pool administration
		return ds;
	}

	//	Uses the pooled connections by doing a couple of repeated
	// queries.
	private void useConnectionPool(DataSource pooledDS) throws SQLException {
		// -1 means no count is recorded yet. The first pass records the count, every later pass
		// must match it, and a mismatch ends the loop with an exception.
		int nExpectedRows = -1;	// Must be the same value at the end
		for (int i = 0; i < 30; i++) {	// Now lets use a number of pooled connections
			// Establish a connections with the data source
			try (Connection c0 = pooledDS.getConnection();
			// c1 is never used, but holding two connections at once makes the pool hand out two
			// separate connections on every one of the 30 passes.
			Connection c1 = pooledDS.getConnection()) {
			// Use the connections

			// Display the contents of the table
			try (Statement s = c0.createStatement();
			// TEST_TABLE must already exist, because this example does not create it.
			ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME)) {
			int nRows = 0;
			//	Usually here do something more realistic, like insert, update
			// or delete, or query other tables
			while (rs.next()) {
				rs.getString(1);
				nRows++;
			}
			if (nExpectedRows < 0)
				nExpectedRows = nRows;
			else if (nRows != nExpectedRows)
				throw new SQLException("Wrong row count, got:" + nRows + " expected:" + nExpectedRows);
			}
			// Closing a pooled connection returns it to the pool for the next pass.
			c0.close();
			c1.close();
			}
		}
		// This cast holds only because runExample passes a JSQLPoolingDataSource.
		System.out.println(((JSQLPoolingDataSource)pooledDS).getStatus());
	}	void log(String s)   { System.out.println(s); }

}
