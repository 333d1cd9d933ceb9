/*
 * XA data source that creates a new JSQLXAConnection for each request and copies the auto-commit
 * setting to its physical connection. It also turns the dtcEnabled and dtcLoggingEnabled string
 * properties into the connection's boolean flags. The no-argument form reuses the configured user
 * and password.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JSQLXADataSource extends JSQLConnectionPoolDataSource implements XADataSource {

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        JSQLXAConnection xaCon = new JSQLXAConnection(this,user,password);
		JSQLConnection con=(JSQLConnection)xaCon.getPhysicalConnection();
		// getAutoCommit returns an int, and only 1 turns auto-commit on; any other value leaves it
		// off.
		con.databaseAutoCommitMode = (this.getAutoCommit()==1);
		// parse the DTC properties; the connection hands them to its XA resource
		xaCon.dtcEnabled=false;
		// A missing property keeps the flag false, and only the exact strings "true" or "1" set
		// it, so "TRUE" or "yes" leave it off.
		String sValue=this.getDtcEnabled();
		if (sValue!=null){
			xaCon.dtcEnabled = (sValue.equals("true") || sValue.equals("1"));
		}
		xaCon.dtcLoggingEnabled=false;
		sValue= this.getDtcLoggingEnabled();
		if (sValue!=null){
			xaCon.dtcLoggingEnabled = (sValue.equals("true") || sValue.equals("1"));
		}
		return xaCon;
    }

    public XAConnection getXAConnection() throws SQLException {
        XAConnection xacon=getXAConnection(getUser(),getPassword());
        return xacon;
    }
    
    public void setDtcEnabled(String way){
    	this.setProperty("dtcEnabled",way);
    }

    public String getDtcEnabled(){
    	return this.getPropertyValue("dtcEnabled");
    }
    
    public void setDtcLoggingEnabled(String way){
    	this.setProperty("dtcLoggingEnabled",way);
    }

    public String getDtcLoggingEnabled(){
    	return this.getPropertyValue("dtcLoggingEnabled");
    }
    
    public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}
    public Object unwrap (Class iface)
    throws SQLException {
      if (isWrapperFor(iface))
        return this;
      throw new SQLException("com.zallevia.jsql.JSQLXADataSource is not a Wrapper for " +
        iface.toString());
    }
}
