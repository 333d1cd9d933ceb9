import java.applet.Applet;
import java.awt.List;
import java.awt.TextField;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/*
 * This applet shows how to use the JDBC driver from a web browser.
 */
public class ExampleApplet extends Applet {	// Main applet class
	private Connection con;
	private TextField txtLog;
	private List lstDisplay;
	private Driver driver;
	private final String TABLE_NAME = "TEST_TABLE";

	public void init() {
		// The UI is built before the driver loads so that load and connect messages appear in the
		// log field.
		buildUI();	// Build the user interface components

		//Following must all succeed before the table can be shown
		if (!loadJDBCDriver())
			return;
		if (!connectToDatabase())
			return;

		displayTable();
	}

	// Loads the JDBC driver
	private boolean loadJDBCDriver() {

		try {
			// Any failure here, such as a missing class or an object that is not a Driver, makes
			// init stop before connecting.
			driver = (Driver) Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
		} catch (Exception e) {
			log("Cannot load the driver, reason:" + e.toString()
					+ "Probably the JSQLConnect.jar is not in the web server root");
			return false;
		}

		log("Loaded driver OK");
		return true;

	}

	//	Uses the host of the applet's code base as the database host.
	private boolean connectToDatabase() {
		// The database host is the host that served the applet, so the database must run on that
		// same machine.
		String sHost = getCodeBase().getHost();
		String connectStr = "jdbc:JSQLConnect://" + sHost + "/database=master/user=sa/password=secret";
		// the password is masked before the URL is shown
		String shownStr = connectStr.replaceAll("(?i)(password=)[^;/&]*", "$1***");

		//Driver connect
		try {
			con = driver.connect(connectStr, new Properties());
		} catch (SQLException e) {
			log("Cannot connect to " + shownStr + ", reason:" + e.toString());
			return false;
		}
		log("Connected OK to " + shownStr);
		return true;

	}

	private void populateTable() throws SQLException {
		//Create table
		log("Creating table ..");
		Statement s = con.createStatement();
		try {
			s.executeUpdate("DROP TABLE " + TABLE_NAME);
		} catch (SQLException e) {
		} // Drop table may error if not present

		s.executeUpdate("CREATE TABLE " + TABLE_NAME + " (COL1 INTEGER, COL2 VARCHAR(10)" + ")");
		//Insert rows
		log("Populating table rows ..");
		for (int i = 0; i < 10; i++) {
			s.executeUpdate("INSERT INTO " + TABLE_NAME + " (COL1, COL2) " + "VALUES (" + i + ", 'VALUE" + i + "')");
		}
	}

	private void displayTable() {
		try {
			//	Display rows, uses a single query to read all the rows
			// and their data.
			log("Displaying table rows ..");
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM " + TABLE_NAME);
			ResultSetMetaData dbMeta = rs.getMetaData();
			int nColumns = dbMeta.getColumnCount();
			while (rs.next()) {
				String rowData = "";
				for (int i = 0; i < nColumns; i++) {
					// JDBC columns are numbered from 1, hence i + 1; a SQL NULL value shows as the
					// text "null".
					rowData = rowData + rs.getString(i + 1) + "   ";
				}
				lstDisplay.add(rowData);
			}
		} catch (SQLException e) {
			log("SQL Error, reason:" + e.toString());
		}
	}

	// Closes the database connection
	public void destroy() {
		// destroy can run after a failed connect, when con is still null.
		if (con != null) {
			try {
				con.close();
				// con is cleared only after a successful close, so a failed close leaves it set.
				con = null;
			} catch (SQLException e) {
				log("Failed to close connection:" + e.toString());
			}
		}
	}

	public void start() {
	}

	public void stop() {
	}

	// Set up the UI, note, use of absolute widgets in this example
	private void buildUI() {
		setLayout(null);
		int nWidth = (bounds().width * 95) / 100;
		int nHeight = (bounds().height * 95) / 100;
		int y = 4;
		// Widgets use absolute pixels inside a 4-pixel margin. A 400x300 applet gives a 392-wide
		// log field at y=4 and a list at y=32 that is 264 high (300 - 12 - 24).
		int w = bounds().width - 8;
		int h = bounds().height - 12;

		txtLog = new TextField();
		txtLog.resize(w, 24);
		txtLog.move(4, y);
		add(txtLog);
		// The 24-pixel field plus a 4-pixel gap puts the list at y=32.
		y += 28;
		lstDisplay = new java.awt.List();
		lstDisplay.resize(w, h - 24);
		lstDisplay.move(4, y);
		add(lstDisplay);
	}

	private void log(String s) {
		// If the field does not exist, the message still goes to the console.
		if (txtLog != null)
			txtLog.setText(s);
		System.out.println(s);
	}
}
