package com.zallevia.logging;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * A class to LOG messages that automatically prefixes LOG messages with a
 * timestamp.
 */
public class Logger {
	/** user custom logger */
	public static PrintWriter logWriter;
	/** user custom print stream */
	public static PrintStream stream;
	/** internal filewriter as opened by setCustomLogFile */
	public static PrintWriter fileWriter;
	
	
	/**
	 * Defines the file name to be used as LOG. Passing null or an empty path
	 * does nothing. Multiple calls to setCustomLogFile do not reopen the file.
	 * 
	 * @param calling
	 * 		object that opens the log
	 * @param path
	 *        where the file will be created
	 */
	public static void setCustomLogFile(Object calling, String path) {
		if (path == null) return;
		if (path.trim().length() == 0) return;
		// Only the first successful open creates a file. While fileWriter is set, later calls are
		// ignored even with another path. If opening fails, fileWriter stays null, so a later call
		// tries again.
		if (fileWriter == null) {
			try {
				fileWriter = new PrintWriter(new FileOutputStream(path));
				// The header goes through log(), so it also reaches logWriter and stream if they are
				// already attached.
				writeHeader(calling);
				fileWriter.flush();
			} catch (Exception ex) {
				System.out
						.println("setCustomLogger cannot create log file:" + path + " " + ex.toString());
			}
		}
	}

	/**
	 * calling must not be null because its class is logged first. The header goes to every
	 * attached sink, not only the new one.
	 */
	private static void writeHeader(Object calling) {
		log("Logfile: created by:" + calling.getClass());
		log("-------- RUNTIME --------");
		String prop1 = "java.vm.version";
		String prop2 = "file.encoding";
		String prop3 = "java.version";
		String prop4 = "os.name";
		String prop5 = "os.version";
		String prop6 = "user.timezone";
		String prop7 = "java.class.path";
		String prop8 = "java.class.path";
		log(prop1 + ":" + System.getProperty(prop1));
		log(prop2 + ":" + System.getProperty(prop2));
		log(prop3 + ":" + System.getProperty(prop3));
		log(prop4 + ":" + System.getProperty(prop4));
		log(prop5 + ":" + System.getProperty(prop5));
		log(prop6 + ":" + System.getProperty(prop6));
		log(prop7 + ":" + System.getProperty(prop7));
		log(prop8 + ":" + System.getProperty(prop8));
		log("runtime.totalMemory" + ":" + Runtime.getRuntime().totalMemory());
		log("runtime.freeMemory" + ":" + Runtime.getRuntime().freeMemory());
		log("-------- START OF LOG --------");
	}

	/**
	 * Stack traces go to fileWriter and logWriter only, never to stream. Any exception thrown while
	 * printing is dropped.
	 */
	public static void printStackTrace(Exception ex) {
		try {
			if (fileWriter != null) {
				ex.printStackTrace(fileWriter);
				fileWriter.flush();
			}
			if (logWriter != null) {
				ex.printStackTrace(logWriter);
				logWriter.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @return true, if a logWriter, a stream or a log file is attached.
	 */
	public final static boolean isLogging() {
		return (Logger.logWriter != null || Logger.stream != null || Logger.fileWriter != null);
	}

	public final static void log(Class className, String s) {
		log(className + " " + s);
	}

	/**
	 * Synchronized on the Log class so concurrent lines are not interleaved. Each line is the
	 * Timestamp text, one space, then the message, flushed to every sink.
	 */
	public final static synchronized void log(String s) {
	
		// Avoids building a timestamp when no sink is attached.
		if (isLogging() == false) return;
		String spaces = " ";
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		if (Logger.logWriter != null) {
			Logger.logWriter.println(ts + spaces + s);
			Logger.logWriter.flush();
		}
		if (Logger.stream != null) {
			Logger.stream.println(ts + spaces + s);
			Logger.stream.flush();
		}
		if (Logger.fileWriter != null) {
			Logger.fileWriter.println(ts + spaces + s);
			Logger.fileWriter.flush();
		}
	}

	/**
	 * null keeps the current logWriter. A new logWriter replaces the old one without closing it.
	 */
	public static void setLogWriter(Object calling, java.io.PrintWriter usLog) {
		if(usLog==null) return;
		logWriter = usLog;
		writeHeader(calling);
	}

	public static void attachStream(Object calling, PrintStream out) {
		if(out==null) return;
		stream = out;
		writeHeader(calling);
	}
}
