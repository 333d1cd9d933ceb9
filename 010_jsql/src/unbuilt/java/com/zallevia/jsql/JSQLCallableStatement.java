/*
 * Serves CallableStatement output parameters on top of the prepared-statement machinery.
 * registerOutParameter marks a parameter slot and stores its JDBC type. Each typed getter then
 * calls outputParamIndex, which checks that mark and, on the first such call, moves the statement
 * onto the row that holds the output values. The getter then fetches that column through
 * getColumnObject with a JDBC type hint. Several getters build on others: byte and short narrow
 * getInt, Date and Time convert getTimestamp, and Blob and Clob wrap getBytes and getString.
 */
package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Implementation of callable statement, based on prepared statement
 *
 */
public class JSQLCallableStatement extends JSQLPreparedStatement implements CallableStatement
{   
    private String  cursorName=null;

    public JSQLCallableStatement(JSQLConnection parentConnection, PacketSocket socket, String parse,
        int resultSetType, int resultSetConcurrency, boolean extParsing) throws JSQLException
    {
        super(parentConnection, socket, parse,resultSetType,resultSetConcurrency,extParsing);
        // The slot count comes from the statement's SQL text, so registerOutParameter and
        // outputParamIndex accept indexes 1 to that count.
        int params=ParameterUtils.countParameters(connection, sql);
        allocateParameters(params);
    }
   
    public boolean execute() throws JSQLException
    {
        return super.execute();
    }
    
    public ResultSet executeQuery() throws JSQLException
    {
        return super.executeQuery();
    }
    
    public Array getArray(int i) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    public BigDecimal getBigDecimal(int i) throws JSQLException
    {
        return (BigDecimal)getColumnObject(outputParamIndex(i),(int)Types.DECIMAL);
    }

    public BigDecimal getBigDecimal(int i, int i1) throws JSQLException
    {
        return (BigDecimal)getColumnObject(outputParamIndex(i),(int)Types.DECIMAL);
    }

    public Blob getBlob(int i) throws JSQLException
    {
        // Wraps whatever getBytes returns, so a SQL NULL gives a JSQLBlob holding null data
        // (length 0), not a null Blob.
        return new JSQLBlob(connection, (byte[])getBytes(i));
    }

    public boolean getBoolean(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.BIT);
        if (o==null) return false;
	return ((Boolean)o).booleanValue();
    }

    public byte getByte(int i) throws JSQLException
    {
        // Narrowing keeps only the low eight bits, so an output value of 300 reads back as 44.
        return (byte) getInt(i);
    }

    public byte[] getBytes(int i) throws JSQLException
    {
        return (byte[])getColumnObject(outputParamIndex(i), (int) Types.BINARY);
    }

    public Clob getClob(int i) throws JSQLException
    {
        return new ClobImpl(connection, (String)getString(i));
    }

    public Date getDate(int i) throws JSQLException
    {
        // Both date types reuse the timestamp fetch and keep its milliseconds; a null timestamp
        // gives null.
        java.util.Date d=getTimestamp(i);
        return d==null ? null : new java.sql.Date( d.getTime());
    }

    public Date getDate(int i, Calendar calendar) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    public double getDouble(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.DOUBLE);
        if (o==null) return 0.0;
	return ((Double)o).doubleValue();
    }

    public float getFloat(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.FLOAT);
        if (o==null) return 0.0f;
	return ((Float)o).floatValue();
    }

    public int getInt(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.INTEGER);
        // When the column object is null this returns the inherited rawInt rather than zero,
        // unlike the other numeric getters.
        return o==null ? rawInt : ((Integer)o).intValue();
    }

    public long getLong(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.BIGINT);
        if (o==null) return 0;
        // The BIGINT column object is cast to BigInteger, and longValue keeps only its low 64
        // bits.
        return ((BigInteger)o).longValue();
    }

    public Object getObject(int i) throws JSQLException
    {
	Object o=getColumnObject(outputParamIndex(i),(int)Types.NULL);

        if (o==null) return null;

        switch (columns.columns[outputParamIndex(i)-1].jdbcType)
    	{
    	    case 35:
	    case 99:
	    case 167:
	    case 175:
	    case 231:
	    case 239:
		return o;
    	}
        return o;
    }

    public Object getObject(int i, Map map) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    /**
     * Maps a 1-based parameter number to the 1-based column index of its value in the output row,
     * which is the slot's count field plus one.
     */
    protected final int outputParamIndex(int i) throws JSQLException {
	if (parameters!=null && i>0 && i<=parameters.length)
	{
	   if (!parameters[i-1].flag)
	    throw new JSQLException(
		connection,
		"Output parameter "+i+" was not registered for output",
		true);

            // resultPending stays true afterwards, so this positioning runs once per pending
            // result. The four calls run in this order to reach the output row, and any failure is
            // rethrown with auto-report.
            if (!resultPending)
            {
                try
                {
                    moveToEnd();
                    readColumnDescriptions();
                    requestNextRowset();
                    moveRelative(1);
                    resultPending=true;
                }
                catch (JSQLException e)
                {
                    throw new JSQLException(connection,
                        "CheckIndex Cannot build result set of output parameters:"+
                        e.toString(),
                        true);
                }
            }
	    return parameters[i-1].count+1;
	}

	// Reached when no parameters are allocated or i falls outside 1 to parameters.length.
	throw new JSQLException(connection,"Index "+i+" invalid for output parameter",false);
    }

    public Ref getRef(int i) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    public short getShort(int i) throws JSQLException
    {
        return (short) getInt(i);
    }

    public String getString(int i) throws JSQLException
    {
        Object o=getColumnObject(outputParamIndex(i), (int)Types.CHAR);
        return o==null ? null : (String)o;
    }

    public Time getTime(int i) throws JSQLException
    {
        java.util.Date d=getTimestamp(i);
        return d==null ? null : new java.sql.Time( d.getTime());
    }

    public Time getTime(int i, Calendar calendar) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    public Timestamp getTimestamp(int i) throws JSQLException
    {
	return (Timestamp)getColumnObject(outputParamIndex(i),(int)Types.TIMESTAMP);
    }

    public Timestamp getTimestamp(int i, Calendar calendar) throws JSQLException
    {
        throwNotSupported();
        return null;
    }

    public void registerOutParameter(int parameter, int jdbcType) throws JSQLException
    {
	// The pre-decrement turns the 1-based index into an array offset before the range check; the
	// message adds one back to show the caller's number.
	if (--parameter<0 || parameter>=parameters.length)
	  throw new JSQLException(connection,
		  "Invalid parameter index:"+(parameter+1)+
    		  " Valid range is 1 to "+(parameters.length),false);
    
	if (parameters[parameter]==null) parameters[parameter]=new SessionState();

	// CHAR is recorded as VARCHAR, so both register the same way.
	if (jdbcType==Types.CHAR) jdbcType=Types.VARCHAR;

	// The JDBC type is kept in maxFieldSize, and flag marks the slot as output, which
	// outputParamIndex requires.
	parameters[parameter].maxFieldSize=jdbcType;
	parameters[parameter].flag=true;
    }

    public void registerOutParameter(int i, int i1, int i2) throws JSQLException
    {
        // The extra argument is dropped, and registration is by type alone.
        registerOutParameter(i, i1);
    }

    public void registerOutParameter(int parameter, int jdbcType, String scaleOrName) throws JSQLException
    {
        registerOutParameter(parameter, jdbcType);
    }

    public boolean wasNull() throws JSQLException
    {
	return wasNull;
    }
}
