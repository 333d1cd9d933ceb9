/*
 * Two groups of integer constants, each numbered from zero; nothing else.
 */
package com.zallevia.jsql;

public final class Encryption {

	public static final int OFF = 0,
							ON = 1,
							NOT_SUPPORTED = 2,
							REQUIRED = 3;
	
	public static final int DISABLED = 0,
							LOGIN_ONLY = 1,
							FULL = 2;

}
