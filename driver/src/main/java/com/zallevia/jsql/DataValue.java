/*
 * Mutable holder for one value, with a public field for each representation and a status that
 * starts at UNSET_VALUE. reset restores status, objectValue and wasNull to their constructor
 * values; the other fields keep what they last held.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;

public final class DataValue implements Cloneable
{
    public boolean wasNull;
    public int status;
	public int countValue;
    
    public String stringValue;
	public long longValue;
	public int intValue; 
	public boolean booleanValue;
	
	public int newCount;
	public int sizeValue;
		
	public double doubleValue; 
	public byte[] bytesValue;
	
	public InputStream streamValue;
	public Reader readerValue; 
	
	public BigDecimal decimalValue;
	
	public Object objectValue;
    
	 /**
	  * Status marker meaning no value has been stored yet.
	  */
	 public static final int UNSET_VALUE = 999; 
     public long	timeValue;
   
    /**
     *  Creates a DataValue object
     *
     */
    public DataValue() 
    {   status = UNSET_VALUE; 
        objectValue = null;
        wasNull =false;
    }
   
    /**
     * 
     * Resets the status of this DataValue
     */
    public void reset()
    {
        status = UNSET_VALUE;
        objectValue = null;
        wasNull =false;
    }
}
