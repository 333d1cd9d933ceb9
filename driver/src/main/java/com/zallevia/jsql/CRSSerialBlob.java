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
    	ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    	return bais;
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
		Object array1 = buf;
        Class klass = array1.getClass();
        Class ctype = klass.getComponentType();
    	Object array2 = Array.newInstance(ctype, len);
		System.arraycopy(buf, (int)(pos - 1), array2, 0, len);
		return (byte[])((byte[])array2);
    }

    public long length() throws SQLException
    {
    	CheckClosed();
    	return len;
    }

    public long position(Blob blb, long lng) throws SQLException
    {
    	CheckClosed();
    	return position(blb.getBytes(1, (int)blb.length()), lng);
    }

    /**
     * Returns the 1-based offset of the first match at or after lng, or -1. Example: {3,4} in
     * {1,2,3,4} from 1 gives 3.
     */
    public long position(byte bt[], long lng) throws SQLException
    {
    	CheckClosed();
    	int jdx = (int)(lng - 1);
    	int idx;
    	boolean match = false;
    	long patternLength = bt.length;
    	if(lng < 0 || lng > len){
    		return -1;
    	}
	    while(jdx < len){
		    idx = 0;
		    long lastMatch = jdx + 1;
		    // check match at this location
		    while(jdx < len && bt[idx++] == buf[jdx++]){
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
	 * l is 1-based and the range must end inside the data. Example: with len 10, l 3 and l1 8
	 * pass; l1 9 throws.
	 */
	public InputStream getBinaryStream(long l, long l1)throws SQLException
	{
		CheckClosed();
		if(l <= 0)
			throw new SQLException("Position should be greater than 0.");
		if(l1 < 0)
			throw new SQLException("Length is invalid.");
		if((l + l1) - (long)1 > len)
			throw new SQLException("Position and length specified is greater than the actual data length :" + len);
		// position is 1-based
		ByteArrayInputStream bais = new ByteArrayInputStream(buf, (int)(l - 1), (int)l1);
		return bais;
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
