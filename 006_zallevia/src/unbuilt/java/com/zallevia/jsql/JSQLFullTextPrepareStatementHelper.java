package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamPacket;
import com.zallevia.jsql.tokenstream.StreamReturnValue;

import java.sql.SQLException;

//
// Helper statement used to prepare a statement on the server
// and obtain its prepared statement handle.
//
class JSQLFullTextPrepareStatementHelper extends JSQLStatement {
    JSQLFullTextPrepareStatementHelper(JSQLConnection con, DBComms comms, int nType, int nConcur, int tdsVersion) throws JSQLException {
        super(con, comms, nType, nConcur, tdsVersion);
    }


    // ****************************************************************************************************************************************************
    // prePrepare
    // Calls sp_prepexec in order to get a handle on the prepared statement.
    // ****************************************************************************************************************************************************

    int prePrepare(SQLExpression sql, Parameter[] params, String paramDefs) throws SQLException {
        // Build the RPC request
        bufferAppendShort((short) 11);

        // The short 11 written just before is the character length of "sp_prepexec"; the two must
        // change together.
        bufferAppendString("sp_prepexec");
        bufferAppendByte((byte) 0);    // RPC Procedure Options
        bufferAppendByte((byte) 0);

        // Output parameter that receives the prepared handle; it is sent as 0.
        bufferAppendRPCInt(0, true);        // Return Param Handle
        bufferAppendRPCString(paramDefs);    // Define Parameter string
        bufferAppendRPCString(sql.replaceParameterMarkers());    // Statement

        sendParamsByRPC(params, null);

        sendCommand((byte) 3, 0);

        // All rows of the execution are read to the end first, so that the next packet requested
        // is the return value.
        getColumns();
        resultSet = new JSQLResultSet(this);
        buildNextRowset();
        try {
            // Read through all rows returned by the execution
            while (resultSet.next() == true)
                ;
        } catch (SQLException e) {
            throw e;
        }

        // Request the return value token holding the handle
        packetRequestor[0].setType((byte) -84);

        StreamPacket p = processPackets(connection, packetRequestor, 1, "retrieve prepared statement handle", false, getStartRowOffset());

        if (!(p instanceof StreamReturnValue))
            throw new JSQLException("Cannot retrieve handle for prepared statement", this);
        // The handle is the int read from offset 0 of the returned value.
        return Util.readInt(((StreamReturnValue) p).getValue(), 0);
    }
}
