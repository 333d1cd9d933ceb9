/*
 * Builds the driver's SQLException subtype and turns driver or server errors into thrown
 * exceptions that carry a SQLSTATE. Every constructor funnels into the five-argument one, so each
 * exception is logged exactly once, when it is created. The static make methods never return
 * normally: each works out a state and then throws. Driver errors get their state through
 * mapFromXopen unless the connection uses X/Open states. Server errors get theirs from
 * generateStateCode, which is keyed on the server message number, and the connection's X/Open
 * setting picks the table.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamMessage;
import com.zallevia.logging.Logger;

import java.io.Serializable;
import java.sql.SQLException;

public class JSQLException extends SQLException implements Serializable
    { 
    /**
     * generateStateCode also produces 08001 for a failed login in X/Open mode, and mapFromXopen
     * turns both of these codes into 08S01 when X/Open states are off.
     */
    public static final String	XOPEN_CONNECTION_FAILURE	    = "08006";
    public static final String	XOPEN_CONNECTION_CANT_ESTABLISH	= "08001";

    //-------------------------------------------------------------------------
    public JSQLException(String errText)
        {
        // With no IO buffer, no state, vendor code 0 and no stack trace, the log line has an empty
        // instance id.
        this(null, errText, null, 0, false);
        }
    
    //-------------------------------------------------------------------------
    public JSQLException(IOBuffer io, String errText, String errState, int errNum, boolean bStack)
        {
        // The superclass stores the text, state and vendor code first, so the toString written to
        // the log by the next call already includes them.
        super(errText, errState, errNum);
        logException(io, errText, bStack);
        }
    
    //-------------------------------------------------------------------------
    public JSQLException(IOBuffer io, String errText, boolean bStack)
        {
        this(io, errText, null, 0, bStack);
        }

    //-------------------------------------------------------------------------
    public JSQLException(String errText, Throwable cause)
        {
        this(errText);
        // Calling initCause works here because the delegated constructor never sets a cause, and a
        // Throwable accepts initCause only once.
        initCause(cause);
        }

    //-------------------------------------------------------------------------
    public JSQLException(Throwable cause)
        {
        // The message becomes the cause's toString, which normally holds its class name and
        // message.
        this(cause.toString(), cause);
        }

    //-------------------------------------------------------------------------
    public static void	makeFromDriverError(
        JSQLConnection	con,
        IOBuffer		io,
        String			errText,
        String			state,
        boolean			bStack)
        throws			JSQLException
        {
        String    stateCode = "";

        if (state != null) stateCode = state;

        // This overrides the state set above. When the connection is null or not using X/Open
        // states, the state goes through mapFromXopen. A null state stays null and an unmapped one
        // becomes "", so the "" default survives only with X/Open states enabled.
        if (con == null || !con.isXopenStates()) stateCode = JSQLException.mapFromXopen(state);

        // The vendor code is 0 because a driver error has no server message number.
        throw new JSQLException(io, errText, stateCode, 0, bStack);
        }
    
    //-------------------------------------------------------------------------
    public static void	makeFromDriverError(String errText) throws JSQLException
        {
        // The connection is null, so the null state goes through mapFromXopen and stays null.
        makeFromDriverError(null, null, errText, null, false);
        }
    
    //-------------------------------------------------------------------------        
    public static void makeFromDatabaseError(
        JSQLConnection	con,
        IOBuffer		io,
        String			errText,
        StreamMessage	streamMessage,
        boolean			bStack)
        throws			JSQLException
        {
        // The server's message number picks the state and also becomes the exception's vendor
        // code, so callers can read it through getErrorCode.
        String stateCode = JSQLException.generateStateCode( con, streamMessage.getNumber(), streamMessage.getState());
            
        throw new JSQLException(io, errText, stateCode, streamMessage.getNumber(), bStack);    
        }

    //-------------------------------------------------------------------------        
    public static void	makeFromDatabaseNonFatalError(
        JSQLConnection	con,
        IOBuffer		io,
        String			errText,
        StreamMessage   streamMessage,
        boolean			bStack)
        throws			JSQLException
        {
        String stateCode = JSQLException.generateStateCode( con, streamMessage.getNumber(), streamMessage.getState());
            
        // It uses the same state and code as makeFromDatabaseError, but the non-fatal subtype lets
        // callers tell the two apart by type.
        throw new JSQLNonFatalException(io, errText, stateCode, streamMessage.getNumber(), bStack);    
        }

    //-------------------------------------------------------------------------
    public static String	mapFromXopen(String state)
        {
        // Only four states are known here. For example "07009" becomes "S1093" and "HY010" is kept
        // as it is, while any other non-null state becomes "".
        if (state == null)  return null;
        if ("07009".equals(state))	return("S1093");
        if ("08001".equals(state))	return("08S01");
        if ("08006".equals(state))	return("08S01");
        if ("HY010".equals(state))	return("HY010");
        
        return "";
        }
    
    //-------------------------------------------------------------------------
    private void logException( IOBuffer io, String errText, boolean bStack)
        {
        String id = "";
    
        // When there is no IO buffer the log line carries an empty id between the prefix and the
        // exception text.
        if(io != null) id = io.instanceId();
            
        Logger.log("*** SQLException:" + id + " " + toString() + " " + errText);

        // A stack trace is printed only when the caller asks for it, and the single log line is
        // written either way.
        if(bStack) Logger.printStackTrace(this);
        }

    //-------------------------------------------------------------------------
    public static String	generateStateCode( 
        JSQLConnection	con, 
        int				msgNumber, 
        int				databaseState)
        {
        String	stateCode;
    
        // A null connection is treated as not using X/Open states, so it always falls through to
        // the second table.
        boolean	xopen = (con != null && con.isXopenStates()); 

        if (xopen)
            {
            switch(msgNumber)
                {
                case   4060:
                case  18456:
                    stateCode = "08001"; // unable to access database or login failed
                    break;
                    
                case    208:
                    stateCode = "42S02"; // invalid object name
                    break;
                    
                case    207:
                    stateCode = "42S22"; // invalid column name
                    break;
                case   2714:
                    stateCode = "42S01"; // table name already taken
                    break;
                
                // In X/Open mode every unlisted message number gives 42000, and the database state
                // is ignored.
                default:
                    stateCode = "42000";
                }
            }
        else
            {
            // Without X/Open the same numbers give older codes: 2714 gives S0001 instead of 42S01
            // and 208 gives S0002 instead of 42S02, while 1205 gives 40001.
            switch(msgNumber)
                {
                case	1205:
                    stateCode = "40001";	// deadlock
                    break;
                
                case	  515: // NOT NULL constraint violation
                case	  547: // foreign key constraint violation
                case	 2627: // duplicate key constraint violation
                    stateCode = "23000";	// integrity constraint violation
                    break;
                                    
                case	 8152:	// data truncation error
                    stateCode = "22001";
                    break;
                        
                case	 2714:	// table name already taken
                    stateCode = "S0001";
                    break;
                    
                case	  208:	// invalid object name
                    stateCode = "S0002";
                    break;
                            
                default:
                    // The state number is padded to four digits. For example, 1 gives "S0001" and
                    // 12 gives "S0012".
                    stateCode = String.format(java.util.Locale.ROOT, "S%04d", databaseState);
                    break;
                }
            }
            
        return stateCode;
        }

    //-------------------------------------------------------------------------------
    } // end class
