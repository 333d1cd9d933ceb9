/*
 * Records a parameter's type code and three flags. Every constructor and set call resets
 * registered and flagged to false, and enabled is true unless a false flag is passed. Byte type
 * codes widen with their sign, so (byte)0x80 is stored as -128.
 */
package com.zallevia.jsql;

public class ParamDescriptor
{
    public int sqlType;
    public boolean enabled;
    public boolean registered;
    public boolean flagged;

    public ParamDescriptor()
    {
	sqlType=0;
	enabled=true;
        registered=false;
        flagged=false;
    }

    public ParamDescriptor(byte dataType)
    {
	this.sqlType=dataType;
	enabled=true;
        registered=false;
        flagged=false;
    }

    public ParamDescriptor(byte dataType, boolean flag)
    {
	this.sqlType=dataType;
	enabled=flag;
        registered=false;
        flagged=false;
    }

    public void set(byte dataType)
    {
	this.sqlType=dataType;
	enabled=true;
        flagged=false;
        registered=false;
    }

    public void set(byte dataType, boolean flag)
    {
	this.sqlType=dataType;
	enabled=flag;
        registered=false;
        flagged=false;
    }
}
