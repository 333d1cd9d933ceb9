/*
 * Holds the driver's fixed identity strings (release number, supported JDBC level, vendor and
 * title) as constants and returns them through static getters, with no runtime lookup.
 */
package com.zallevia.manifest;

public final class JSQLManifest {

	private static final String IMPLEMENTATION_VERSION = "8.5";
	/**
	 * The JDBC specification level, kept apart from the driver's own release number.
	 */
	private static final String JDBC_VERSION = "4.3";
	private static final String IMPLEMENTATION_VENDOR = "ZalleVia";
	private static final String IMPLEMENTATION_TITLE = "JSQLConnect";

	public static String getImplementationVersion() {
		return IMPLEMENTATION_VERSION;
	}

	public static String getJdbcVersion() {
		return JDBC_VERSION;
	}

	public static String getImplementationVendor() {
		return IMPLEMENTATION_VENDOR;
	}

	public static String getImplementationTitle() {
		return IMPLEMENTATION_TITLE;
	}

}
