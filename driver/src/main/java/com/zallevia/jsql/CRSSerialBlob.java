package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Detached copy of a Blob: the whole value is read into buf when built, so later reads never go
 * back to the source.
 */
class CRSSerialBlob implements Blob, Serializable, Cloneable{
	byte[] buf;
	long len;
	private boolean bIsClosed;

	CRSSerialBlob(Blob blb) throws SQLException {
		len = blb.length();
		buf = blb.getBytes(1, (int)len);
		bIsClosed = false;
	}

    public OutputStream setBinaryStream(long lng) throws SQLException
    {
    	CheckClosed();
    	return null;
    }

    public void setBytes(byte[] bt) throws SQLException
    {
    	CheckClosed();
    }

    public int setBytes(long lng, byte[] bt, int i, int j) throws SQLException
    {
    	CheckClosed();
    	return 0;
    }

    public int setBytes(long lng, byte[] bt) throws SQLException
    {
    	CheckClosed();
    	return 0;
    }

    public InputStream getBinaryStream() throws SQLException
    {
    	CheckClosed();
    	return new ByteArrayInputStream(buf);
    }

    /**
     * Positions start at 1, as in every Blob. len is capped at the bytes left from pos. Example:
     * pos 2, len 5 on 10 bytes returns bytes 2 to 6.
     */
    public byte[] getBytes(long pos, int len) throws SQLException
    {
    	CheckClosed();
    	if(pos < 1 || len < 0 || pos - 1 > this.len){
			throw new SQLException("Invalid Arguments");
		}
    	if(len > this.len - (pos - 1)){
    		len = (int)(this.len - (pos - 1));
    	}
		// The new array takes buf's component type, so the cast below always holds.
        Class ctype = buf.getClass().getComponentType();
    	Object copy = Array.newInstance(ctype, len);
		System.arraycopy(buf, (int)(pos - 1), copy, 0, len);
		return (byte[])copy;
    }

    public long length() throws SQLException
    {
    	CheckClosed();
    	return len;
    }

    public long position(Blob pattern, long start) throws SQLException
    {
    	CheckClosed();
    	return position(pattern.getBytes(1, (int)pattern.length()), start);
    }

    /**
     * Returns the 1-based offset of the first match at or after start, or -1. Example: {3,4} in
     * {1,2,3,4} from 1 gives 3.
     */
    public long position(byte pattern[], long start) throws SQLException
    {
    	CheckClosed();
    	int jdx = (int)(start - 1);
    	int idx;
    	boolean match = false;
    	long patternLength = pattern.length;
    	if(start < 0 || start > len){
    		return -1;
    	}
	    while(jdx < len){
		    idx = 0;
		    long lastMatch = jdx + 1;
		    // check match at this location
		    while(jdx < len && pattern[idx++] == buf[jdx++]){
				if(idx == patternLength){
					return lastMatch;
				}
			}
		    // continue with the next start position
		    jdx = (int)lastMatch;
	    }
	    return -1;
    }

    public void truncate(long lng) throws SQLException
    {
    	CheckClosed();
    }

	/**
	 * Every public method except free calls this first.
	 */
	protected void CheckClosed() throws SQLException
	{
		if(bIsClosed)
		{
			throw new SQLException("Blob is closed");
		}
	}

	/**
	 * pos is 1-based and the range must end inside the data. Example: with len 10, pos 3 and length 8
	 * pass; length 9 throws.
	 */
	public InputStream getBinaryStream(long pos, long length)throws SQLException
	{
		CheckClosed();
		if(pos <= 0)
			throw new SQLException("Position should be greater than 0.");
		if(length < 0)
			throw new SQLException("Length is invalid.");
		if((pos + length) - 1 > len)
			throw new SQLException("Position and length specified is greater than the actual data length :" + len);
		// position is 1-based
		return new ByteArrayInputStream(buf, (int)(pos - 1), (int)length);
	}


	/**
	 * After this, every call except free throws; calling free again is harmless.
	 */
	public void free()throws JSQLException
	{
			bIsClosed = true;
			buf = null;
			len = 0;

	}
}
