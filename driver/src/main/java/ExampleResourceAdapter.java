/*
 * Binds an XA data source in a file-system JNDI store, builds two managed connection factories
 * from properties, and runs the same demonstration on each. Each run first gets a connection
 * through the application-facing DataSource and counts rows. It then plays the host with one
 * managed connection: it registers itself as listener, inserts inside a local transaction and
 * rolls back, then does the same inside an XA branch, logging row counts between steps.
 */
import com.zallevia.jca.ManagedConnectionFactoryImpl;
import com.zallevia.jsql.JSQLXADataSource;
import com.zallevia.jsqlconnector.LocalTxManagedConnectionFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.sql.DataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/*
	Demonstrates the JSQL JCA resource adapter without an application server: this program does
	the host's part, and connections come through the adapter's own ConnectionManagerImpl.
	TEST_TABLE must exist (run ExampleDataSource first).
  */

public class ExampleResourceAdapter implements ConnectionEventListener {

	public static void main(String[] args) throws Exception {
		// The XA data source is bound in a file system JNDI store, as a deployment would bind it
		new File("TestJNDIFileStore").mkdir();
		// These properties make every new InitialContext use the fscontext file-system provider
		// rooted at the directory created above. rebind replaces an earlier binding, so reruns do
		// not fail on an existing name.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
		System.setProperty(Context.PROVIDER_URL, "file:TestJNDIFileStore/");
		JSQLXADataSource xaDS = new JSQLXADataSource();
		xaDS.setServerName("localhost");
		xaDS.setDatabaseName("master");
		xaDS.setUser("sa");
		xaDS.setPassword("secret");
		new InitialContext().rebind("ExampleXADataSource", xaDS);

		// Each factory is configured through its properties, as a deployment descriptor would
		ManagedConnectionFactoryImpl xaFactory = new ManagedConnectionFactoryImpl();
		// The XA factory finds its data source by this JNDI name, so it must match the name bound
		// above.
		xaFactory.setDataSourceName("ExampleXADataSource");
		LocalTxManagedConnectionFactory localFactory = new LocalTxManagedConnectionFactory();
		localFactory.setConnectionURL("jdbc:JSQLConnect://localhost/database=master/user=sa/password=secret");

		new ExampleResourceAdapter().run(xaFactory);
		new ExampleResourceAdapter().run(localFactory);
	}

	void run(ManagedConnectionFactory factory) throws Exception {
		log("== " + factory.getClass().getName());
		// What the application sees: a DataSource whose connections the adapter allocates
		DataSource ds = (DataSource) factory.createConnectionFactory();
		Connection con = ds.getConnection();
		log("Rows in TEST_TABLE: " + count(con));
		con.close();

		// The host's part: one managed connection, its listener and its transactions
		ManagedConnection mc = factory.createManagedConnection(null, null);
		mc.addConnectionEventListener(this);
		log("EIS: " + mc.getMetaData().getEISProductName() + " " + mc.getMetaData().getEISProductVersion());
		con = (Connection) mc.getConnection(null, null);
		LocalTransaction tx = mc.getLocalTransaction();
		tx.begin();
		insert(con, 100);
		log("Rows inside the local transaction: " + count(con));
		// Comparing the count inside the transaction with the count after rollback shows whether
		// the inserted row was undone.
		tx.rollback();
		log("Rows after its rollback: " + count(con));
		try {
			XAResource xa = mc.getXAResource();
			// A fixed format id and one-byte ids are enough here, because only one branch is open
			// at a time and it is rolled back before the run ends.
			Xid xid = new Xid() {
				public int getFormatId() { return 1; }
				public byte[] getGlobalTransactionId() { return new byte[] {1}; }
				public byte[] getBranchQualifier() { return new byte[] {1}; }
			};
			xa.start(xid, XAResource.TMNOFLAGS);
			insert(con, 200);
			// The branch is ended before rollback, since XA rolls back only branches that are no
			// longer associated with the connection.
			xa.end(xid, XAResource.TMSUCCESS);
			log("Rows inside the XA branch: " + count(con));
			xa.rollback(xid);
			log("Rows after its rollback: " + count(con));
		} catch (javax.resource.NotSupportedException e) {
			log("XAResource: " + e.getMessage());
		}
		// The handle is closed before cleanup and destroy release the managed connection.
		con.close();
		mc.cleanup();
		mc.destroy();
	}

	private void insert(Connection con, int value) throws SQLException {
		PreparedStatement ps = con.prepareStatement("INSERT INTO TEST_TABLE (COL1, COL2) VALUES (?, ?)");
		ps.setInt(1, value);
		ps.setString(2, "VALUE" + value);
		ps.executeUpdate();
		ps.close();
	}

	private int count(Connection con) throws SQLException {
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TEST_TABLE");
			rs.next();
			int n = rs.getInt(1);
			rs.close();
			return n;
		} finally {
			st.close();
		}
	}

	/**
	 * The listener methods only print each event the managed connection reports after
	 * addConnectionEventListener.
	 */
	public void connectionClosed(ConnectionEvent event) { log("Event: connection closed"); }
	public void localTransactionStarted(ConnectionEvent event) { log("Event: local transaction started"); }
	public void localTransactionCommitted(ConnectionEvent event) { log("Event: local transaction committed"); }
	public void localTransactionRolledback(ConnectionEvent event) { log("Event: local transaction rolled back"); }
	public void connectionErrorOccurred(ConnectionEvent event) { log("Event: error " + event.getException()); }

	void log(String s)   { System.out.println(s); }

}
