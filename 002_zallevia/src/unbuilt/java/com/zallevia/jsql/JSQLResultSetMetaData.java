/*
 * Answers JDBC column-metadata questions for one result set by reading the column descriptors of
 * the statement that produced it. Each per-column method first validates the 1-based index with
 * checkIndex and then reads element column-1 of the descriptor array. Type code and precision go
 * to TypeInfo to derive the JDBC type, type name, class name, searchability and sign. A public
 * override can force the column count, and catalog and schema names are reported as empty strings.
 */
package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

public final class JSQLResultSetMetaData implements ResultSetMetaData
{
	private JSQLConnection connection;
	private JSQLResultSet resultSet;

	// other code can set this (before using) to force column count to be reported
	// as the specified number
	public int columnCountOverride;

	public JSQLResultSetMetaData(JSQLConnection aConnection, JSQLResultSet aResultSet)
	{
		connection = aConnection;
		resultSet = aResultSet;
	}

	public String getCatalogName(int column) throws JSQLException
	{
		checkIndex(column);
		return "";
	}

	public int getColumnCount() throws JSQLException
	{
		// A positive override takes precedence over the descriptors; zero or a negative value
		// falls through to the descriptor count.
		if (columnCountOverride > 0)
			return columnCountOverride;
		else if (resultSet != null && resultSet.sourceStatement != null && resultSet.sourceStatement.columnInfo != null) {
			int count = resultSet.sourceStatement.columnInfo.columns.length;
			// Only the count is adjusted, so for example 5 descriptors with a server cursor are
			// reported as 4 columns.
			if (resultSet.sourceStatement.serverCursor)
				// the server cursor column is not reported
				count--;
			return count;
		}
		else
			return 0;
	}

	/**
	 * The accepted range is 1 to the full descriptor array length, so it includes the server
	 * cursor column that getColumnCount leaves out of its count.
	 */
	private void checkIndex(int column) throws JSQLException
	{
		if (column <= 0 || column > resultSet.sourceStatement.columnInfo.columns.length)
			JSQLException.raise(connection, (JSQLBaseStatement) null, "ResultSetMetaData.checkIndex Index out of range:" + column, (String) null, false);
	}

	/**
	 * The array is indexed directly with no -1, and it is reached through getStatement() rather
	 * than sourceStatement; callers already pass column-1, so column 1 maps to element 0.
	 */
	private ColumnDescriptor getColumnInfo(int column) throws JSQLException
	{
		return ((BaseStatement)resultSet.getStatement()).columnInfo.columns[column];
	}

	public int getColumnDisplaySize(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].displaySize;
	}

	public String getColumnLabel(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].name;
	}

	public String getColumnName(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].name;
	}

	public int getColumnType(int column) throws JSQLException
	{
		checkIndex(column);
		int colType = resultSet.sourceStatement.columnInfo.columns[column-1].type;
		int precision = resultSet.sourceStatement.columnInfo.columns[column-1].precision;
		// Precision is passed with the type code, so the JDBC type can depend on both values as
		// well as on the connection.
		return TypeInfo.getJdbcType(connection, colType, precision);
	}

	public String getColumnTypeName(int column) throws JSQLException
	{
		checkIndex(column);
		return TypeInfo.lookup(
			resultSet.sourceStatement.columnInfo.columns[column-1].type,
			resultSet.sourceStatement.columnInfo.columns[column-1].precision).typeName;
	}

	public int getPrecision(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].precision;
	}

	public int getScale(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].scale;
	}

	public String getSchemaName(int column) throws JSQLException
	{
		checkIndex(column);
		return "";
	}

	public String getTableName(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].tableName;
	}

	public boolean isAutoIncrement(int column) throws JSQLException
	{
		checkIndex(column);
		return resultSet.sourceStatement.columnInfo.columns[column-1].autoIncrement;
	}

	public boolean isCaseSensitive(int column)  throws JSQLException
	{
		checkIndex(column);
		return false;
	}

	public boolean isCurrency(int column) throws JSQLException
	{
		checkIndex(column);
		// Only the two listed type codes count as currency; every other code returns false.
		switch (resultSet.sourceStatement.columnInfo.columns[column-1].type)
		{
			case 14: case 110:
				return true;

			default:
				return false;
		}
	}

	public boolean isDefinitelyWritable(int column) throws JSQLException
	{
		checkIndex(column);
		// This gives the same answer as isWritable, so a column is definitely writable exactly
		// when it is not auto-increment.
		return isWritable(column);
	}

	public int isNullable(int column) throws JSQLException
	{
		checkIndex(column);
		// The stored int is returned unchanged, with no mapping applied.
		return resultSet.sourceStatement.columnInfo.columns[column-1].nullable;
	}

	public boolean isReadOnly(int column) throws JSQLException
	{
		checkIndex(column);
		// Auto-increment columns are read-only; every other column is reported as writable.
		if (getColumnInfo(column-1).autoIncrement)
			return true;
		else
			return false;
	}

	public boolean isSearchable(int column) throws JSQLException
	{
		checkIndex(column);
		// Precision 0 is passed here, so searchability depends on the type code alone.
		return TypeInfo.lookup(
			resultSet.sourceStatement.columnInfo.columns[column-1].type,
			0).searchable;
	}

	public boolean isSigned(int column) throws JSQLException
	{
		checkIndex(column);
		return TypeInfo.isSigned(resultSet.sourceStatement.columnInfo.columns[column-1].type);
	}

	public boolean isWritable(int column) throws JSQLException
	{
		checkIndex(column);
		if (getColumnInfo(column-1).autoIncrement)
			return false;
		else
			return true;
	}

	public String getColumnClassName(int column) throws JSQLException
	{
		checkIndex(column);
		return TypeInfo.lookup(
			resultSet.sourceStatement.columnInfo.columns[column-1].type,
			resultSet.sourceStatement.columnInfo.columns[column-1].precision).className;
	}

	// Not a wrapper for anything, so unwrap always throws.
	public boolean isWrapperFor(Class iface) throws java.sql.SQLException
	{
		return false;
	}

	public Object unwrap(Class iface) throws java.sql.SQLException
	{
		throw new java.sql.SQLException("com.zallevia.jsql.JSQLResultSetMetaData is not a Wrapper for " + iface);
	}
}
