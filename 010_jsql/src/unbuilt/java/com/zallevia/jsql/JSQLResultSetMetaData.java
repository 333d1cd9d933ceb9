/*
 * Answers column metadata for a result set by reading the ColumnMeta array of the statement behind
 * it. Every per-column method first passes the 1-based index through checkIndex, then reads a
 * field or looks up the column's stored type code in DataTypes2. Catalog, schema and table names
 * are always empty. The writability, read-only and case answers are fixed values.
 */
package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

public class JSQLResultSetMetaData
    implements ResultSetMetaData
{
    private JSQLConnection connection;
    private JdbcResultSet resultSet;

    public JSQLResultSetMetaData(JSQLConnection connection, 
                                 JdbcResultSet resultSet)
    {
        this.connection=connection;

        this.resultSet=resultSet;
    }

    /**
     * Accepts 1 through the length of the statement's column array and throws without auto-report
     * otherwise, so a column of 0 or one past the end is rejected.
     */
    private void checkIndex(int index)
        throws JSQLException
    {
        if (index<=0 || index>resultSet.statement.columns.columns.length)
            throw new JSQLException(
                connection, "ResultSetMetaData::checkIndex "+
                "Index out of range:"+index, false);
    }

    public String getCatalogName(int column)
        throws JSQLException
    {
        checkIndex(column);
        return "";
    }

    public String getColumnClassName(int column) throws JSQLException
    {
        String s;
        checkIndex(column);
        int t1=resultSet.statement.columns.columns[column-1].jdbcType;
        // The stored jdbcType value is used as an index into DataTypes2.nativeTypes, and the class
        // name comes from that entry's name.
        s=DataTypes2.nativeTypes[t1].name;
        return s;
    }

    public int getColumnCount()
        throws JSQLException
    {
        // When the statement reports a server cursor, the count is one less than the column array
        // length.
        int columnCount=resultSet.statement.columns.columns.length;
        // cursor tweak
        if (resultSet.statement.isServerCursor())
            columnCount--;
        return columnCount;
    }

    public int getColumnDisplaySize(int column)
        throws JSQLException
    {
        checkIndex(column);
        return resultSet.statement.columns.columns[column-1].displaySize;
    }

    public String getColumnLabel(int column)
        throws JSQLException
    {
        checkIndex(column);
        // Label and name both return the stored column name.
        return resultSet.statement.columns.columns[column-1].name;
    }

    public String getColumnName(int column)
        throws JSQLException
    {
        checkIndex(column);
        return resultSet.statement.columns.columns[column-1].name;
    }

    public int getColumnType(int column)
        throws JSQLException
    {
        checkIndex(column);
        // Unlike the other type lookups, this one converts the stored code through
        // jdbcTypeFromNative with the connection.
        return DataTypes2.jdbcTypeFromNative(connection, resultSet.statement.columns.columns[column-1].jdbcType);
    }

    public String getColumnTypeName(int column)
        throws JSQLException
    {
        String s="";
        checkIndex(column);
        int t1=resultSet.statement.columns.columns[column-1].jdbcType;
        s=DataTypes2.nativeTypes[t1].typeName;
        return s;
    }

    public int getPrecision(int column)
        throws JSQLException
    {
        checkIndex(column);
        return resultSet.statement.columns.columns[column-1].precision;
    }

    public int getScale(int column)
        throws JSQLException
    {
        checkIndex(column);
        return resultSet.statement.columns.columns[column-1].scale;
    }

    public String getSchemaName(int column)
        throws JSQLException
    {
        checkIndex(column);
        return "";
    }

    public String getTableName(int column)
        throws JSQLException
    {
        checkIndex(column);
        return "";
    }

    public boolean isAutoIncrement(int column)
        throws JSQLException
    {
        checkIndex(column);
        return resultSet.statement.columns.columns[column-1].autoIncrement;
    }

    public boolean isCaseSensitive(int column)
        throws JSQLException
    {
        checkIndex(column);
        return false;
    }

    public boolean isCurrency(int column)
        throws JSQLException
    {
        checkIndex(column);
        // Only two stored type codes count as currency; every other type returns false.
        switch (resultSet.statement.columns.columns[column-1].jdbcType)
        {
            case 14:
            case 110:
                return true;
        }
        return false;
    }

    public boolean isDefinitelyWritable(int column)
        throws JSQLException
    {
        checkIndex(column);
        return true;
    }

    public int isNullable(int column)
        throws JSQLException
    {
        checkIndex(column);
        // Returns the constant held by the ColumnMeta: columnNullableUnknown unless the full
        // ColumnMeta constructor derived it from the status byte.
        return resultSet.statement.columns.columns[column-1].nullable;
    }

    public boolean isReadOnly(int column)
        throws JSQLException
    {
        checkIndex(column);
        return false;
    }

    public boolean isSearchable(int column)
        throws JSQLException
    {
        checkIndex(column);
        int t=resultSet.statement.columns.columns[column-1].jdbcType;
        // Searchability comes from the nativeTypes entry for the stored code.
        return DataTypes2.nativeTypes[t].searchable;
    }

    public boolean isSigned(int column)
        throws JSQLException
    {
        checkIndex(column);
        int t=resultSet.statement.columns.columns[column-1].jdbcType;
        // A column counts as signed when DataTypes2.isNumericType accepts its stored code.
        return DataTypes2.isNumericType(t);
    }

    public boolean isWritable(int column)
        throws JSQLException
    {
        checkIndex(column);
        return true;            // fake it
    }
}
