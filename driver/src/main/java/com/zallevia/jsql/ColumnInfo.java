/*
 * Holds a column's flag bits, type code and maximum length. readFrom takes these from a byte array
 * as two 16-bit values and then a 32-bit one, starting at currentPos. The boolean accessors each
 * test one flag bit, and setScale records a scale and marks it as present.
 */
package com.zallevia.jsql;

public class ColumnInfo
    implements StreamPacket
{
    private boolean hasScale;
    private int scale;
    private short flags;

    private int typeCode;
    private int maxLength;

    public ColumnInfo(byte token)
    {
    }

    public final int getScale()
    {
	return scale;
    }

    public final int getLength()
    {
	return maxLength;
    }

    public final boolean isIdentity()
    {
      // Type code 0xc1 is never reported as identity, whatever bit 0x10 says.
      if (typeCode==0xc1) return false;
	return (flags&0x10) !=0 ;
    }

    public final boolean hasScaleSet()
    {
	return hasScale;
    }

    public final boolean isNotNullable()
    {
	return (flags&0x01)==0;
    }

    public final boolean isNullable()
    {
	return (flags&0x01)!=0 ;
    }

    public void readFrom(final byte flags,
                       final byte[] data,
                       int currentPos)
    {
	int pos=currentPos;
	this.flags=Util.readShort(data, pos); pos+=2;
	typeCode=Util.readShort(data, pos);  pos+=2;
	maxLength=Util.readInt(data, pos);
    }

    public final void setScale(int scale)
    {
	this.scale=scale;
	hasScale=true;
    }

    public final boolean isUpdatable()
    {
	return (flags&0x20)!=0;
    }
}
