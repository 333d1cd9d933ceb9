package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;

import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * Prepares a statement through sp_prepexec, reads its result columns, then reads the prepared
 * handle from the RPC return value.
 */
public class JSQLFullTextPrepareStatementHelper extends JSQLStatement
	{
	//---------------------------------------------------------------------------------------
	public JSQLFullTextPrepareStatementHelper(
		JSQLConnection	con,
		DBComms			comms,
		int				nType,
		int				nConcur,
		Charset         charset,
        boolean			lastUpdateCount,
        boolean			booleanLiterals,
    boolean			preExecuteMetaData,
    boolean			iterativeBatching,
    int				tdsVer)
		throws JSQLException
		{
		super(con, comms, nType, nConcur, charset, lastUpdateCount, booleanLiterals, preExecuteMetaData, iterativeBatching, tdsVer);
		}
		
	//---------------------------------------------------------------------------------------
	public int	prePrepare(String sql, Parameter[] params) throws JSQLException
		{
		// for 1 to n params, add in part of statement "@pn data_type[,...]"
		StringBuilder	paramDefs = null;
		paramDefs = connection.buildParamTypeDefinitions(params);
		char[]		newSql = connection.replaceParameterMarkers(sql);

		// 11 is the character length of "sp_prepexec", written ahead of the name.
		bufferAppendShort((short) 11);

		bufferAppendString("sp_prepexec");

		// statement options flags
		bufferAppendByte((byte) 0);

		// parameter
		bufferAppendByte((byte) 0);

		bufferAppendRPCInt(null, 0, false, true);
		// parameter end

		// parameter
		String		sParamDefs;
		sParamDefs = new String(paramDefs);
		bufferAppendRPCString(null, sParamDefs, false);
		// parameter end

		// parameter
		bufferAppendRPCString(null, new String(newSql), false);
		// parameter end

		sendParamsByRPC(params, null, false);

		sendCommand((byte) 3, 0, false);

		getColumns(); // get the returned columns

		resultSet = new JSQLResultSet(this);

		// All rows are drained so the next packet read is the return value. Errors while draining
		// are swallowed so that handle retrieval is still attempted.
		buildNextRowset();
		
		// make sure any pending rows state has fully advanced and all the row data is in memory
        try	{ while (resultSet.next()); 
            }
        catch	(SQLException e) 
                { 
                }

		// request the prepared statement handle
		PacketRequestor	requestor = packetRequestor[0];
		DBComms		dbCom = this.dbCom;
		requestor.setType((byte) -84);

		// should have already received the end or start of the return call
		StreamPacket	p = processPackets(connection, packetRequestor, 1, "retrieve prepared statement handle", false, getStartRowOffset());

		// makeFromDriverError always throws, so the cast below runs only on a StreamReturnValue.
		if(!(p instanceof StreamReturnValue))
				JSQLException.makeFromDriverError(connection, this, "Cannot retrieve handle for prepared statement", null, true);

		// The handle is the int at offset 0 of the return value.
		return Util.readInt(((StreamReturnValue) p).getValue(), 0);
		}

	//---------------------------------------------------------------------------------------
	}
