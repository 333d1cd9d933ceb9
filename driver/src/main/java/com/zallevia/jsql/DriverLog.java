/*
 * Sends timestamped trace lines to up to three sinks kept in static fields: a caller-supplied
 * PrintWriter, a PrintStream, and a file opened by openLogFile. Each sink is set at most once,
 * later attempts while it is set are ignored, and each new sink gets a header line. log writes to
 * every sink that is set and flushes it, and does nothing when none is, so all instances and
 * connections share the same output.
 */
package com.zallevia.jsql;

import com.zallevia.manifest.JSQLManifest;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;

public class DriverLog 
{
	public static PrintWriter logWriter = null; 
	private static PrintStream logStream = null;  
	private static PrintWriter fileWriter = null; 
	
    
    /**
     * If opening the file fails, the exception is swallowed and fileWriter stays null, so file
     * logging remains off.
     */
    public final void openLogFile(String s)
    {
        if (fileWriter != null)
            return;
        try
        {
            fileWriter = new PrintWriter(new FileOutputStream(s));
            fileWriter.println(buildHeader());
            fileWriter.flush();
        }
        catch(Exception exception) { }
    }
    
    /**
     * Stack traces go only to the file sink, not to the writer or stream.
     */
    public static final void logException(JSQLException thisException)
    {
        try
        {   if (fileWriter != null)
            	 thisException.printStackTrace(fileWriter);
        }
        catch(Exception ae) {}
    }
    
    public static final boolean isLogging()
    {
        return (logWriter != null) || (logStream != null) || (fileWriter != null);
    }
    
    /**
     * Synchronized on the class so lines from concurrent connections do not interleave. Each line
     * is the timestamp, then the connection id in parentheses when a connection is given, then the
     * text.
     */
    public static final synchronized void log(JSQLConnection c, String text)
    {   if (!isLogging()) 
        	return;

        String connectionNo = " ";
        if (c != null)
        	connectionNo = " ("+c.getConnectionId()+") ";

        Timestamp ts = new Timestamp(System.currentTimeMillis());
        if (logWriter != null)
        {   logWriter.println(ts + connectionNo + text);
        	logWriter.flush();
        }
        if (logStream != null)
        {	logStream.println(ts + connectionNo + text);
	    logStream.flush();
        }
        if (fileWriter != null)
        {   fileWriter.println(ts + connectionNo + text);
        	fileWriter.flush();
        }
    }

    
    
    /**
     * A null writer is ignored, and the first writer set stays in place; the header goes through
     * log, so it also reaches sinks that are already open.
     */
    public void setLogWriter(PrintWriter writer) throws JSQLException
    {   if (writer == null) {return;}
        if (logWriter == null)
        {   logWriter = writer;
            log(null, buildHeader());
        }
    }
        		
    public final void setLogStream(PrintStream s) throws JSQLException
    {   if (s == null) { return;}
        if (logStream == null)
        {	logStream = s;
	    log(null, buildHeader());
        }
    }
        		
    private static final String buildHeader()
    {
        String s = JSQLManifest.getImplementationTitle() +
                " Version:" + JSQLManifest.getImplementationVersion();
        return "--------" + s + "--------";
    }
        	
}
