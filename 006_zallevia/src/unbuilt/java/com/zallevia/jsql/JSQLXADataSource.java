/*
 * Produces XA connections from the pooled data-source settings. Each call builds a new
 * JSQLXAConnection and applies the configured auto-commit mode to its physical connection. It also
 * copies the dtcEnabled and dtcLoggingEnabled string properties onto the connection as booleans.
 * The setters store raw strings and parsing happens only when a connection is created, so a
 * changed property affects later connections, not ones already handed out.
 */
package com.zallevia.jsql;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JSQLXADataSource extends JSQLConnectionPoolDataSource implements
        XADataSource {

    public XAConnection getXAConnection() throws SQLException {
        logger.entering(loggingClassName, "getXAConnection");
        // The no-argument form uses the user and password stored on the data source.
        XAConnection result = getXAConnection(getUser(), getPassword());
        logger.exiting(loggingClassName, "getXAConnection", result);
        return result;
    }

    public XAConnection getXAConnection(String user, String password)
            throws SQLException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(loggingClassName, "getXAConnection", new Object[]{
                    user, "****"});
        JSQLXAConnection xaConnection = new JSQLXAConnection(this, user,
                password);
        JSQLConnection con = (JSQLConnection) xaConnection
                .getPhysicalConnection();
        // Auto-commit is switched on only when getAutoCommit() returns 1; any other value turns it
        // off.
        con.setAutoCommitMode(getAutoCommit() == 1);
        xaConnection.dtcEnabled = false;
        String sValue = getPropertyValue("dtcEnabled");
        if (sValue != null) {
            // Only the exact strings "true" or "1" enable the flag; a missing property, "TRUE",
            // "yes" or any other text leaves it false.
            xaConnection.dtcEnabled = (sValue.equals("true") || sValue
                    .equals("1"));
        }
        xaConnection.dtcLoggingEnabled = false;
        sValue = getPropertyValue("dtcLoggingEnabled");
        if (sValue != null) {
            xaConnection.dtcLoggingEnabled = (sValue.equals("true") || sValue
                    .equals("1"));
        }
        logger.exiting(loggingClassName, "getXAConnection", xaConnection);
        return xaConnection;
    }

    public String getDtcEnabled() {
        logger.entering(loggingClassName, "getDtcEnabled");
        String result = getPropertyValue("dtcEnabled");
        logger.exiting(loggingClassName, "getDtcEnabled", result);
        return result;
    }

    public void setDtcEnabled(String way) {
        logger.entering(loggingClassName, "setDtcEnabled", way);
        // The value is stored unvalidated and is returned unchanged by getDtcEnabled; it is
        // interpreted only in getXAConnection.
        setProperty("dtcEnabled", way);
        logger.exiting(loggingClassName, "setDtcEnabled");
    }

    public String getDtcLoggingEnabled() {
        logger.entering(loggingClassName, "getDtcLoggingEnabled");
        String result = getPropertyValue("dtcLoggingEnabled");
        logger.exiting(loggingClassName, "getDtcLoggingEnabled", result);
        return result;
    }

    public void setDtcLoggingEnabled(String way) {
        logger.entering(loggingClassName, "setDtcLoggingEnabled", way);
        setProperty("dtcLoggingEnabled", way);
        logger.exiting(loggingClassName, "setDtcLoggingEnabled");
    }
}
