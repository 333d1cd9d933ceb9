package com.zallevia.jsql;

/**
 * value starts at 0 until a caller assigns it.
 */
public class IntHolder {

	/* Mutable int holder, usable as an in/out parameter */

	public int value;
}
