/*
 * Logs each exception to its connection when one is given. When autoReport is true, construction
 * also prints the stack trace and hands the exception to ErrorReporter. The two constructors
 * differ only in whether SQLState and a vendor code are set.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

/**
 * SQLException for JSQL. Uses ErrorReporter
 */
public class JSQLException    
    extends SQLException
{
    public JSQLException(JSQLConnection connection, 
        String msg, String sqlState, int errorCode, boolean autoReport)
    {
    	super(msg, sqlState, errorCode);
        if (connection!=null) 
            connection.log("*** SQLException:"+this.toString()+" "+msg);
        if (autoReport)
        {
            printStackTrace();
            ErrorReporter.report(this);
        }
    }

    public JSQLException(JSQLConnection connection, 
                         String msg, boolean autoReport)
    {
	super(msg);
        if (connection!=null) 
            connection.log("*** SQLException:"+this.toString()+" "+msg);
        if (autoReport)
        {
            printStackTrace();
            ErrorReporter.report(this);
        }
    }
}
