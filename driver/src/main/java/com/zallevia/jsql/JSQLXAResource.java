/*
 * Carries out XA operations for one connection in one of two modes chosen at construction. With
 * DTC enabled, every operation goes through DTC_XA_Interface, which runs a matching stored
 * procedure in master over a separate control connection opened on first use, enlists or unenlists
 * the user connection, and turns an error string into an exception. Without DTC, start, commit and
 * rollback become plain begin, commit and rollback on the connection, while end, forget and
 * prepare do nothing beyond returning. The lock and the init flag are static, so stored-procedure
 * calls are serialised across all resources and the init procedure runs only once.
 */
package com.zallevia.jsql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A class to implement JDBC-XA capability, either through DTC stored procedures or
 * through plain transactions on the connection.
 */
public class JSQLXAResource implements XAResource {

    // Types of XA operation passed to DTC_XA_Interface()
    private static final int XA_START = 0;
    /**
     * These values only select a case in DTC_XA_Interface; the stored procedures never receive
     * them.
     */
    private static final int XA_END = 1;
    private static final int XA_PREPARE = 2;
    private static final int XA_COMMIT = 3;
    private static final int XA_ROLLBACK = 4;
    private static final int XA_FORGET = 5;
    private static final int XA_RECOVER = 6;

    /**
     * Being static, this lock serialises stored-procedure calls across every resource instance,
     * not just this one.
     */
    private static Integer dllCallLock = 0;    // Serialises calls to DTC_XA_Interface()
    /**
     * Static, so once any resource has run the init procedure, later control connections skip it.
     */
    private static boolean initDone = false;    // Set once the XA init procedure has been called

    private JSQLConnection con;
    /**
     * Only stored by setTransactionTimeout and returned by getTransactionTimeout.
     */
    private int nTimeout;
    private JSQLConnection controlConnection;    // Control the transactions, using stored procs

    private boolean dtcEnabled;            // Assume we are connected using DTC
    private boolean dtcLoggingEnabled;     // DTC logging requested
    private boolean bIsSQL7;               // Is back-end SQL7?
    private String sResourceManagerId;        // Used to test if XAResources are part of the same RM.
    /**
     * Incremented on each successful enlist after XA start and decremented on each successful
     * unenlist.
     */
    private int enlistedTransactionCount;     // Number of currently enlisted transactions

    public JSQLXAResource(JSQLConnection c, boolean dtcEnabled, boolean dtcLoggingEnabled) {
        con = c;
        this.dtcEnabled = dtcEnabled;
        this.dtcLoggingEnabled = dtcLoggingEnabled;

        // We need a unique ID for comparing XAResources from this connection. This includes the host, port, databaseName
        // of the connection
        Properties p = c.getConnectionProperties();
        // Without connection properties the id is empty, so any two such resources count as the
        // same resource manager.
        if (p == null)
            sResourceManagerId = "";
        else
            sResourceManagerId = p.getProperty("serverName") + "." + p.getProperty("databaseName") + "." +
                    p.getProperty("portNumber");
    }

    public void start(Xid xid, int flags) throws XAException {
        try {
            if (dtcEnabled)
                DTC_XA_Interface(XA_START, xid, flags);
            else if (flags == TMNOFLAGS)
                con.sendStartTran("XAResource.start");
        } catch (SQLException e) {
            // Any SQL failure is rethrown as an XAException carrying the SQLException's text.
            throw new XAException(e.toString());
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        try {
            // A non-DTC end is a no-op; with DTC on a non-SQL7 server this call also unenlists the
            // connection.
            if (dtcEnabled)
                DTC_XA_Interface(XA_END, xid, flags);
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
    }

    public int prepare(Xid xid) throws XAException {
        // Without DTC there is no prepare step and XA_OK is always returned.
        int nStatus = XA_OK;
        try {
            if (dtcEnabled) {
                XAReturnValue r = DTC_XA_Interface(XA_PREPARE, xid, 0);
                nStatus = r.nStatus;
            }
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
        return (nStatus);
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            if (dtcEnabled) {
                // For a one-phase commit the prepare procedure runs first; if it reports an error
                // string, an exception is thrown and commit is never attempted.
                if (onePhase)
                    DTC_XA_Interface(XA_PREPARE, xid, 0);
                DTC_XA_Interface(XA_COMMIT, xid, 0);
            } else
                con.sendCommit("XAResource.commit", false);
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            if (dtcEnabled)
                DTC_XA_Interface(XA_ROLLBACK, xid, 0);
            else
                con.sendRollback("XAResource.rollback", false);
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
    }

    public void forget(Xid xid) throws XAException {
        try {
            if (dtcEnabled)
                DTC_XA_Interface(XA_FORGET, xid, 0);
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
    }

    public Xid[] recover(int flags) throws XAException {
        try {
            if (dtcEnabled) {
                // The flags go straight to the recover procedure, and the reply is a packed byte
                // array of XID records.
                XAReturnValue r = DTC_XA_Interface(XA_RECOVER, null, flags);
                int offset = 0;
                Vector v = new Vector();
                // Each record is a 4-byte formatId, one byte of global-id length, one byte of
                // branch length, then the two id byte arrays.
                while (offset < r.bData.length) {
                    // get formatId
                    int power = 1;
                    int formatId = 0;
                    // The formatId is little-endian: bytes 01 02 00 00 give 1 + 2*256 = 513, and
                    // FF FF FF FF overflows to -1.
                    for (int i = 0; i < 4; i++) {
                        int x = ((int) r.bData[offset + i] & 0xFF);
                        x *= power;
                        formatId += x;
                        power *= 256;    // unsigned * 2^n
                    }
                    offset += 4;

                    // get data
                    int gid_len = (int) r.bData[offset++] & 0xFF;
                    int bid_len = (int) r.bData[offset++] & 0xFF;
                    byte[] gid = new byte[gid_len];
                    byte[] bid = new byte[bid_len];
                    System.arraycopy(r.bData, offset, gid, 0, gid_len);
                    offset += gid_len;
                    System.arraycopy(r.bData, offset, bid, 0, bid_len);
                    offset += bid_len;

                    XidImpl xid = new XidImpl(formatId, gid, bid);
                    v.add(xid);
                }

                XidImpl[] xids = new XidImpl[v.size()];
                for (int i = 0; i < v.size(); i++)
                    xids[i] = (XidImpl) v.elementAt(i);

                return (xids);
            }
        } catch (SQLException e) {
            throw new XAException(e.toString());
        }
        // Without DTC there is nothing to recover and an empty array is returned.
        return (new Xid[0]);
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        // Only another resource of this class can share a resource manager.
        if (!(xares instanceof JSQLXAResource))
            return (false);
        JSQLXAResource jxa = (JSQLXAResource) xares;

        // We need to know if the 2 XAResources are different connections to the same database.
        return (jxa.sResourceManagerId.equals(sResourceManagerId));
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        nTimeout = seconds;
        return true;
    }

    public int getTransactionTimeout() throws XAException {
        return (nTimeout);
    }

    private String xidDisplay(Xid xid, boolean full) {
        byte[] b = xid.getGlobalTransactionId();
        String s = "";
        // The full form lists every global-id byte as index=value, with bytes shown signed.
        if (full) {
            s = "Full:";
            for (int i = 0; i < b.length; i++)
                s += ("" + i + "=" + b[i] + " ");
        } else {
            // The short form joins the first six bytes, " .. ", then the last six in reverse
            // order, so the global id must be at least six bytes long.
            for (int i = 0; i < 6; i++)
                s += b[i];
            s += " .. ";
            for (int i = 0; i < 6; i++)
                s += b[b.length - i - 1];
        }
        return ("Xid gblId:" + s);
    }


    // Close the control connection, if one was opened; the XA connection calls this as it closes
    void closeControlConnection() throws SQLException {
        // Clearing the field makes the next DTC call open a new control connection; initDone stays
        // set, so init is not run again.
        if (controlConnection != null) {
            controlConnection.close();
            controlConnection = null;
        }
    }

    // Call the XA init stored procedure in master, passing the DTC logging flag
    private void initControlConnection(Connection con) throws SQLException {
        CallableStatement cs1 = null;
        CallableStatement cs2 = null;

        // Runs over the control connection field, which must already be open.
        cs1 = controlConnection.prepareCall("{call master..xp_jsql_xa_init(?, ?, ?)}");
        cs1.registerOutParameter(1, Types.INTEGER);
        cs1.registerOutParameter(2, Types.CHAR);
        // Parameter 3 is a 10-byte block whose first byte is 1 when DTC logging is requested and 0
        // otherwise, with the rest left zero.
        byte[] params = new byte[10];
        if (dtcLoggingEnabled)
            params[0] = 1;
        cs1.setBytes(3, params);
        try {
            cs1.execute();
        } finally {
            cs1.close();
        }
    }


    private void showXID(byte[] gid, byte[] bid) {
        Util.print("gid: ");
        for (int i = 0; i < gid.length; i++)
            Util.print(gid[i] + ", ");
        Util.print("\nbid: ");
        for (int i = 0; i < bid.length; i++)
            Util.print(bid[i] + ", ");
        Util.println("");
    }

    // Use this to 'hash' a global transaction ID, to convert it to a small hash
    private final int hash(byte[] b) throws SQLException {
        if (b == null)
            return (0);
        int len = b.length;
        int res = 0;
        for (int i = 0; i < len; i++) {
            res += b[i];
        }
        return (res);
    }


    /**
     * Common XA interface code. Calls the matching XA stored procedure over a control connection,
     * created on first use, and passes back its status or an exception built from its error string.
     *
     * @param nType   What type of transaction operation is being requested (XA_xxx constants)
     * @param xid     A Java Xid transaction object, containing global-id and branch-id byte arrays
     * @param xaFlags A Java XA flag: XAResource.TMxxx constants
     */
    private final XAReturnValue DTC_XA_Interface(int nType, Xid xid, int xaFlags) throws SQLException {
        XAReturnValue returnStatus;
        // The whole call, including creating the control connection, runs under the shared static
        // lock.
        synchronized (dllCallLock) {
            byte[] gid = null;
            byte[] bid = null;
            // Recover passes a null xid, so both id arrays stay null for it.
            if (xid != null) {
                gid = xid.getGlobalTransactionId();
                bid = xid.getBranchQualifier();
            }

            SQLException e = null;
            String sContext = "DTC_XA_";
            // Parameter position counter; every procedure has the status at position 1 and the
            // error string at 2, which is why they are read later by fixed index.
            int n = 1;
            int nStatus = XA_OK;
            CallableStatement cs = null;
            returnStatus = new XAReturnValue();

            try {
                // Create the control connection on first use
                if (controlConnection == null) {
                    try {
                        controlConnection = new JSQLConnection();
                        // The control connection reuses the user connection's properties, so it
                        // reaches the same server and database.
                        controlConnection.connect(con.getConnectionProperties(), null);

                        DatabaseMetaData md = controlConnection.getMetaData();
                        String sVersion = md.getDatabaseProductVersion();
                        bIsSQL7 = false;
                        if (sVersion != null && sVersion.length() > 0)
                            bIsSQL7 = sVersion.charAt(0) == '7';
                    }
                    catch (SQLException e1) {
                        try {
                            // A half-opened control connection is closed, and any close error is
                            // ignored, so the original failure is the one reported.
                            controlConnection.close();
                        }
                        catch (SQLException e2) {
                        }
                        controlConnection = null;
                        throw new SQLException("Failed to create XA control connection:" + e1);
                    }
                    // If the init procedure throws, initDone stays false, and the error is caught
                    // by the outer handler and rethrown.
                    if (!initDone) {
                        initControlConnection(controlConnection);
                        initDone = true;
                    }
                }

                // Set up the stored procedure call for the requested operation
                switch (nType) {
                    case XA_START:
                        sContext += "START:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_start(?, ?, ?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        cs.setInt(n++, xaFlags);
                        // Start returns the transaction cookie in parameter 6, which is read back
                        // after a successful call.
                        cs.registerOutParameter(n++, Types.BINARY);    // Transaction cookie output param
                        break;
                    case XA_END:
                        sContext += "END:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_end(?, ?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        cs.setInt(n++, xaFlags);
                        break;
                    case XA_PREPARE:
                        sContext += "PREPARE:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_prepare(?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        break;
                    case XA_COMMIT:
                        sContext += "COMMIT:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_commit(?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        break;
                    case XA_ROLLBACK:
                        sContext += "ROLLBACK:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_rollback(?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        break;
                    case XA_FORGET:
                        sContext += "FORGET:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_forget(?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        cs.setBytes(n++, gid);
                        cs.setBytes(n++, bid);
                        break;
                    case XA_RECOVER:
                        sContext += "RECOVER:";
                        cs = controlConnection.prepareCall("{call master..xp_jsql_xa_recover(?, ?, ?, ?)}");
                        cs.registerOutParameter(n++, Types.INTEGER);
                        cs.registerOutParameter(n++, Types.CHAR);
                        // Recover takes the flags at position 3 and returns the packed XID array
                        // at position 4.
                        cs.setInt(n++, xaFlags);        // Java2 Xid iteration flag
                        cs.registerOutParameter(n++, Types.BINARY);    // Array of XIDs
                        break;
                }

                // Run the XA stored procedure
                cs.execute();

                // Read the status and error message output parameters
                nStatus = cs.getInt(1);
                String sErr = cs.getString(2);    // See if we have an error string

                // An error string of more than one character means failure; an empty or
                // one-character string counts as success.
                if (sErr.length() > 1) {
                    e = new SQLException(sContext + "Status:" + nStatus + " msg:" + sErr);
                } else {
                    // Successful XA_START - enlist the connection in the transaction
                    if (nType == XA_START) {
                        // The cookie from the start procedure is what lets the user connection
                        // join the distributed transaction; a null cookie is treated as an error.
                        byte[] transactionCookie = cs.getBytes(6);    // Get transaction cookie from output parm [6]
                        if (transactionCookie == null)
                            e = new SQLException(sContext + "No transaction cookie returned");
                        else
                            try {
                                con.JTAEnlistConnection(transactionCookie);
                                enlistedTransactionCount++;
                            }
                            catch (SQLException e1) {
                                e = new SQLException("Failed to enlist:" + e1.getMessage());
                            }
                    }

                    // Unenlist on commit or rollback for SQL7, on end otherwise
                    if (((nType == XA_COMMIT || nType == XA_ROLLBACK) && bIsSQL7) ||
                        (nType == XA_END && !bIsSQL7)) {
                        try {
                            con.JTAUnenlistConnection();
                            enlistedTransactionCount--;
                        }
                        catch (SQLException e1) {
                            e = new SQLException("Failed to unenlist:" + e1.getMessage());
                        }
                    }

                    // Successful XA_RECOVER - read data
                    if (nType == XA_RECOVER)
                        try {
                            // These bytes are what recover() unpacks into XidImpl records.
                            returnStatus.bData = cs.getBytes(4);
                        }
                        catch (SQLException e1) {
                            e = new SQLException("Failed to read recovery XIDs:" + e1.getMessage());
                        }
                }
            }
            catch (SQLException e1) {
                // Every SQL failure above, including control-connection creation, is rewrapped
                // keeping only its message.
                e = new SQLException(e1.getMessage());
            }
            finally {
                if (cs != null)
                    try {
                        // Closing the statement happens before any error is thrown, and close
                        // failures are ignored.
                        cs.close();
                    }
                    catch (SQLException e1) {
                    }
            }

            // Throw any error collected above
            if (e != null)
                throw e;

            // The status is recorded only when no error was collected; on failure it appears only
            // inside the exception message.
            returnStatus.nStatus = nStatus;
        }
        return returnStatus;
    }
}
