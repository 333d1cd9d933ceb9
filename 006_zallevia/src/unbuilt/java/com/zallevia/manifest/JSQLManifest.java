package com.zallevia.manifest;

/**
 * Holds the driver's version, JDBC version, vendor and title information.
 */
public final class JSQLManifest
{
	/**
	 * The NON-NLS markers keep these literals out of translation, since they are fixed identifiers
	 * that never vary by locale.
	 */
	private static final String IMPLEMENTATION_VERSION = "8.5"; // $NON-NLS-1$

	private static final String JDBC_VERSION = "4.1"; // $NON-NLS-1$

	private static final String IMPLEMENTATION_VENDOR = "ZalleVia"; // $NON-NLS-1$

	private static final String IMPLEMENTATION_TITLE = "JSQLConnect"; // $NON-NLS-1$

	/**
	 * This function allows an application developer to determine the version
	 * of the driver that is being used.
	 * 
	 * @return A <code>String</code> object containing driver version
	 * information.
	 */
	public static String getImplementationVersion()
	{
		return IMPLEMENTATION_VERSION;
	}

	/**
	 * Callers read values only through these getters, so changing a constant needs just this class
	 * recompiled.
	 */
	public static String getJdbcVersion()
	{
		return JDBC_VERSION;
	}

	public static String getImplementationVendor()
	{
		return IMPLEMENTATION_VENDOR;
	}

	public static String getImplementationTitle()
	{
		return IMPLEMENTATION_TITLE;
	}
}
