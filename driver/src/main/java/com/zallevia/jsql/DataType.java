/*
 * Holds one row of the driver's type table: SQL-92 and server type names, Java class name, JDBC
 * type code and a searchable flag.
 */
package com.zallevia.jsql;

class DataType
{
	public String		sTypeNameSQL92;
	public String		sTypeNameSQLServer;
	public String		sClassName;
	public int			nJdbcType;
	public boolean 		bSearchable;
	
	/**
	 * Blank row that DataTypes.getDataType returns for unmapped type codes, with JDBC type 0.
	 */
	public DataType()
	{
		sTypeNameSQL92 = "";
		sTypeNameSQLServer = "";
		sClassName = "";
		nJdbcType = 0;
		bSearchable = false;
	}
	
	public DataType(String sql92Name, String typeName, String className, int jdbcType)
	{
		sTypeNameSQL92 = sql92Name;
		sTypeNameSQLServer = typeName;
		sClassName = className;
		nJdbcType = jdbcType;
		// DataTypes clears this flag for image.
		bSearchable = true;
	}
}
