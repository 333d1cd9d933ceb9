/*
 * Stores a data source in a file-system JNDI directory, reads it back by name and then uses it.
 * run calls initJNDI, which creates the store directory and opens the context kept in ctx, then
 * registerDataSource, which binds a new data source under sDSName, then getJNDIDataSource, which
 * looks it up through a fresh InitialContext. populateTable then recreates and fills the table and
 * showTable prints it, each using its own connection closed in finally. Naming failures are
 * rethrown as SQLException so run's single catch handles them.
 */
import com.zallevia.jsql.JSQLDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ExampleDataSourceJNDI {
	private String sFileStore = "TestJNDIFileStore";	// JNDI directory store
	private String sDSName = "MyDataSource";	// Name to register the data source with
	private Context ctx;
	private final String TABLE_NAME = "TEST_TABLE";

	public static void main(String[] args) {
		ExampleDataSourceJNDI app = new ExampleDataSourceJNDI();
		app.run();

	}
	private void run() {
		try {
			initJNDI();	// Initializes the JNDI store
			registerDataSource();	// Stores the datasource in the JNDI store
			DataSource ds = getJNDIDataSource();
			populateTable(ds);
			showTable(ds);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private DataSource makeDynamicDataSource() {
		JSQLDataSource ds = new JSQLDataSource();
		ds.setServerName("localhost");
		ds.setDatabase("master");
		ds.setUser("sa");
		ds.setPassword("secret");
		ds.setApplicationName("ExampleApplication");
		return ds;
	}

	private void registerDataSource() throws SQLException {
		try {
			DataSource ds = makeDynamicDataSource();
			// rebind replaces any entry already stored under the name, so a rerun does not fail on
			// an existing binding; if initJNDI failed, ctx is null and the resulting exception is
			// also rethrown as SQLException.
			ctx.rebind(sDSName, ds);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	// Gets the data source out of the JNDI store
	private DataSource getJNDIDataSource() throws SQLException {
		try {
			Context ctx = new InitialContext(System.getProperties());
			return (DataSource) ctx.lookup(sDSName);
		} catch (NamingException e) {
			throw new SQLException(e.toString());
		}
	}

	private void populateTable(DataSource ds)
		throws SQLException {
		Connection con = ds.getConnection();
		try {
		// Create table
		log("Creating table ..");
		Statement s = con.createStatement();
		try {
			s.executeUpdate("DROP TABLE " + TABLE_NAME);
		} catch (SQLException e) {
		} // Drop table may error if not present

		s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10)" + ")");
		log("Populating table rows ..");
		// Insert rows
		for (int i = 0; i < 10; i++) {
			s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) " + "VALUES (" + i + ", 'VALUE" + i + "')");
		}
		} finally {
			con.close();
		}
	}

	private void showTable(DataSource ds) throws SQLException {
		Connection con = ds.getConnection();
		int rows = 0;
		try {
		// Display the contents of the table
		Statement s = con.createStatement();
		ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME);
		ResultSetMetaData dbMeta = rs.getMetaData();
		int columns = dbMeta.getColumnCount();
		while (rs.next()) {
			String rowData = "";
			for (int i = 0; i < columns; i++) {
				rowData = rowData + rs.getString(i + 1) + "   ";
			}
			System.out.println("ROW Data:" + rowData);
			rows++;
		}	
		} finally {
			con.close();
		}
		// rows is declared outside the try so the count is still in scope after finally has closed
		// the connection.
		log("Displayed " + rows + " rows");
	}

	private void initJNDI() {
		File root = new File(sFileStore);
		if (!root.exists())
			root.mkdir();
		// System.getProperties returns the live system property table, so the two puts below also
		// reach the InitialContext built in getJNDIDataSource.
		Hashtable env = System.getProperties();
		// File system JNDI environment
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
		env.put(Context.PROVIDER_URL, "file:" + sFileStore + "/");
		try {
			ctx = new InitialContext(env);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		}
		void log(String s)   { System.out.println(s); }

}
