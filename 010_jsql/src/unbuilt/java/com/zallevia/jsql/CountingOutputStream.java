package com.zallevia.jsql;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Exposes the number of bytes currently held in the buffer.
 */
class CountingOutputStream
    extends BufferedOutputStream
{
	public CountingOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * @return Number of buffered bytes not yet flushed.
	*/
	public int getCount()
	{
		// count is the inherited fill level, reset to zero whenever the buffer is flushed.
		return count;
	}
}
