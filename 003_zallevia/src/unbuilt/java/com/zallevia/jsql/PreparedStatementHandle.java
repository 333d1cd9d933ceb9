package com.zallevia.jsql;

import java.sql.Types;

/**

	The PreparedStatementHandle class wraps up the handle to a PreparedStatement
	as well as any parameter information needed to make up a TDS command to execute this 
	instance.
	
	Preparing a statement consists of a prepare step and an execute step. 
*/
public class PreparedStatementHandle
	{
	public int databaseIssuedHandle; // the value the server returned when we prepared this statement.
	public String stmtSql;          // sql tied to this prep
	public Parameter[] stmtParams;  // copies of the parameters tied to this prep.
	public long nParamHash;         // a long int that hashes our param types, so prepared statements
	                                // can be told apart by their parameter types.

	/*
	*********************************************************************

		Stores the server handle, the sql, the parameter type hash and
		copies of the parameters.

	*********************************************************************
	*/
	public PreparedStatementHandle(JSQLConnection con, int databaseHandle, String stmtSql, Parameter[] params)
		{
		databaseIssuedHandle = databaseHandle;
		this.stmtSql = stmtSql;
		// con must be non-null. A null params array gives hash 0 and leaves stmtParams null.
		nParamHash = hashParams(params,con.asciiStringParameters);
		if (params != null )
			{
			stmtParams = new Parameter[params.length];
			for (int j=0;j<params.length;j++)
				{
				// Every element must be non-null. copy is shallow, so values such as byte arrays
				// stay shared with the caller's parameters.
				stmtParams[j] = params[j].copy();
				}
			}
		}

	/*
	*********************************************************************

		The hash is the sum of each parameter's type times 10 to the
		power of its position.
		For decimals, we add the scale times 10000 to the type num.

	*********************************************************************
	*/
    public static long hashParams(Parameter[] params, boolean asciiPreparedParameters)
        {
        if (params == null)
            return 0;
        long nHash = 0;
        long mult = 1;
        int maxStrLen = 4000;

        if (asciiPreparedParameters)
        	{
		    maxStrLen *= 2;   // ascii strings may be twice as long
        	}

        for (int ii = 0;ii < params.length;ii++)
			{
			int nParamType = params[ii].nType;
			if (params[ii].nType == Types.DECIMAL )
				{
                int decPlaces = 0;
                if (params[ii].bigDecimalValue == null)
                    {
                    decPlaces = 4; // null defaults to 4 decimal places. arbitrary, but consistent
                    }
                else
                    {
                    decPlaces = params[ii].bigDecimalValue.scale();
                    }
				// DECIMAL (3) with scale 2 hashes as 20003. A null value uses scale 4 and hashes as 40003.
				nParamType += decPlaces * 10000;
				}
			// long strings and byte arrays hash as their long types
			if( params[ii].nType == Types.CHAR )
				{
				// Only CHAR is checked here, not VARCHAR. A string longer than maxStrLen, such as
				// 4001 characters with ascii off, hashes as LONGVARCHAR (-1).
				boolean bLongString = params[ii].strValue != null &&
									  params[ii].strValue.length() > maxStrLen;
				if (bLongString) 
					{
					nParamType = Types.LONGVARCHAR;
					}
				}
			if( params[ii].nType == Types.BINARY )
				{
				// Over 8000 bytes hashes as LONGVARBINARY (-4); exactly 8000 stays BINARY.
				boolean bLongBytes = params[ii].byteArrayValue != null &&
									  params[ii].byteArrayValue.length > 8000;
				if (bLongBytes)
					{
					nParamType = Types.LONGVARBINARY;
					}
				}
			// Each position gets its own power of ten, so order matters. INTEGER (4) then VARCHAR
			// (12) gives 4 + 120 = 124, and the reverse gives 12 + 40 = 52.
			nHash += nParamType*mult;
			mult *= 10;
			}
		return nHash;
        }



	}
