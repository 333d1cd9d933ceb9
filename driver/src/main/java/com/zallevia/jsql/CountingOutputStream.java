/*
 * Buffered stream whose getCount gives the bytes held since the last flush, not a running total of
 * bytes written.
 */
package com.zallevia.jsql;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

final class CountingOutputStream extends BufferedOutputStream {

	public CountingOutputStream(OutputStream ostream) {
		super(ostream);
	}

	public int getCount() {
		return count;
	}

}
