/*
 * Holds one column's table name, type name, column name and SQL type code; the constructor always
 * marks it resolved.
 */
package com.zallevia.jsql;

class ColumnInfo2

{
	public String tableName;
	public String typeName;
	public String columnName;
	public int sqlType;
	public boolean resolved;

	public ColumnInfo2(String atableName, String atypeName, String acolumnName, int asqlType)
	{
		tableName = atableName;
		typeName = atypeName;
		columnName = acolumnName;
		sqlType = asqlType;
		resolved = true;
	}
}
