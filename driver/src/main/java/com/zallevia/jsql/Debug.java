package com.zallevia.jsql;

/*
 * Holds static boolean values that can determine what information is logged (if any). This
 * logging is intended for development/debugging only and is not intended to be used during
 * normal operation of the driver.
 */
public final class Debug
{
	/**
	 * These are compile-time constants, so changing one requires recompiling every class that
	 * reads it.
	 */
	public static final boolean streamDebug = false;
	public static final boolean preparedDebug = false;
    public static final boolean ioPacketDebug = false;
    public static final boolean ioCommsDebug = false;
    public static final boolean disablePreparedParse = false;
    public static final boolean trustedAuthenticationLoggingEnabled = false;
    public static final boolean disableSupportForUpdateSyntax = false;
}
