/*
 * Captures a structured SQL value as an array of attribute objects plus its type name, and exposes
 * it through Struct. It can be built from SQLData, which writes itself into a Vector through
 * CRSSQLOutputImpl. It can also be built from another Struct, whose attributes are then converted
 * by mapToSerial. Both getAttributes overloads return the same stored array and ignore the map.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;
import java.util.Vector;

class CRSSerialStruct implements Struct, Serializable, Cloneable {

	private Object attribs[];
	private String SQLTypeName;

	CRSSerialStruct(SQLData sqldata, Map map)throws SQLException{
	  SQLTypeName = new String(sqldata.getSQLTypeName());
		Vector vtmp = new Vector();
		CRSSQLOutputImpl sqlOutput = new CRSSQLOutputImpl(vtmp, map);
		sqldata.writeSQL(sqlOutput);

		attribs = vtmp.toArray();
	}

	CRSSerialStruct(Struct stData, Map map) throws SQLException {
		SQLTypeName = new String(stData.getSQLTypeName());
	  attribs = stData.getAttributes(map);
		mapToSerial(map);
	}
	public Object[] getAttributes() throws SQLException{
		return attribs;
	}

	public Object[] getAttributes(Map map) throws SQLException{
		return attribs;
	}

	public String getSQLTypeName() throws SQLException{
		return SQLTypeName;
	}

	/**
	 * Replaces nested Struct and SQLData attributes with new CRSSerialStruct objects, recursing
	 * through nested types. Blob and Clob attributes become serial copies, and other values stay
	 * as they are.
	 */
	private void mapToSerial(Map map)throws SQLException {
		for(int i = 0; i< attribs.length; i++){
			if(attribs[i] instanceof Struct){
			attribs[i] = new CRSSerialStruct((Struct)attribs[i], map);
			} else if(attribs[i] instanceof SQLData){
			attribs[i] = new CRSSerialStruct((SQLData)attribs[i], map);
			}else if(attribs[i] instanceof Blob){
			attribs[i] = new CRSSerialBlob((Blob)attribs[i]);
			}else if(attribs[i] instanceof Clob){
			attribs[i] = new javax.sql.rowset.serial.SerialClob((Clob)attribs[i]);
			}
		}
	}
}
