/*
 * Holds constant log-level switches and a method that writes prefixed lines to standard output.
 */
package com.zallevia.jsql;

public final class XaLog {

	/* Compile-time log level switches, all disabled */
	static public final boolean TRACE = false;
	static public final boolean DEBUG = false;
	static public final boolean INFO = false;
	static public final boolean WARN = false;
	static public final boolean ERROR = false;
	static public final boolean FINE = false;
	static public final boolean VERBOSE = false;
	static public final boolean DUMP = false;
	
	/**
	 * Prints on every call; checking a switch is up to the caller, and because the switches are
	 * constants, javac drops guarded code and callers must be recompiled after a change.
	 */
	static public void log(String lg) {
		System.out.println("JSQLConnect.xaLog " + lg);
	} 
	
}
