/*
 * Pairs a column name with a table name, set once in the constructor and read through two getters.
 */
package com.zallevia.jsql;

class ColumnTablePair
{
	
	private String columnName =null;
	private String tableName =null;

	public ColumnTablePair(String i_columnName,String i_tableName)
	{
		this.columnName = i_columnName;
		this.tableName = i_tableName;
	}
	
	public String getColumn()
	{
		return columnName;
	}

	public String getTable()
	{
		return tableName;
	}
}
