package com.zallevia.jsql;

/**
 * Holds a single byte array that can only be enlarged, never shrunk.
 */
public class GrowableBuffer {
	public byte[] bytes;
	
	public GrowableBuffer(int newSize) {
		resize(newSize);
	}

	/**
	 * grow the buffer by "extraSize" bytes, keeping the existing contents
	 */
	public void resize(int extraSize) {
		byte[] byteTmp;
		int len;
		if (bytes != null)
			len = bytes.length;
		else
			len = 0;

		byteTmp = new byte[len + extraSize];
		if (len > 0) {
			System.arraycopy(bytes, 0, byteTmp, 0, len);
			bytes = null;
		}
		bytes = null;
		bytes = byteTmp;
		byteTmp = null;
	}
}
