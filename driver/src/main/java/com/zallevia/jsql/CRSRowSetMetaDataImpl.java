/*
 * Implements RowSetMetaData over an array of CRSColumnMetaData, one entry per column, indexed from
 * 1 as JDBC column numbers are. setColumnCount must be called first, since it sizes the array and
 * creates every entry. Until then, each checked getter or setter throws because the column count
 * is 0. Each accessor checks the index with checkColRange and then reads or writes one field of
 * that column's entry.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;

import javax.sql.RowSetMetaData;

/**
 * Implementation of RowSetMetaData interface.
 */
public class CRSRowSetMetaDataImpl implements RowSetMetaData,Serializable
{
/**
 * Length colCount + 1 so column n sits at index n; index 0 stays null.
 */
private CRSColumnMetaData[] colInfo;
private int colCount;

/**
 * Accepts 1 to colCount: with three columns, 0 and 4 throw and 3 passes.
 */
private void checkColRange(int colIndex) throws SQLException
{
if ( (colIndex <= 0) || (colIndex > colCount) )
        throw new SQLException("Invalid column index");
}

public String getCatalogName(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].catName;
}

public String getColumnClassName(int colIndex) throws SQLException
{
// Returns null for every index, without checking it.
return null;
}

public int getColumnCount() throws SQLException
{
return colCount;
}

public int getColumnDisplaySize(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].columnDisplaySize;
}

public String getColumnLabel(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].columnLabel;
}

public String getColumnName(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].columnName;
}

public int getColumnType(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].colType;
}

public String getColumnTypeName(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].colTypeName;
}

public int getPrecision(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].colPrecision;
}

public int getScale(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].colScale;
}

public String getSchemaName(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].schemaName;
}

public String getTableName(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].tableName;
}

public boolean isAutoIncrement(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].autoIncrement;
}

public boolean isCaseSensitive(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].caseSensitive;
}

public boolean isCurrency(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].currency;
}

public boolean isDefinitelyWritable(int colIndex) throws SQLException
{
// Returns true for any index, unchecked.
return true;
}

public int isNullable(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].nullable;
}

public boolean isReadOnly(int colIndex) throws SQLException
{
checkColRange(colIndex);
// The index is checked but the answer is fixed here and in isWritable; no field records
// writability.
return true;
}

public boolean isSearchable(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].searchable;
}

public boolean isSigned(int colIndex) throws SQLException
{
checkColRange(colIndex);
return colInfo[colIndex].signed;
}

public boolean isWritable(int colIndex) throws SQLException
{
checkColRange(colIndex);
return false;
}

public void setAutoIncrement(int colIndex,boolean autoIncrement) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].autoIncrement = autoIncrement;
}

public void setCaseSensitive(int colIndex,boolean caseSensitive) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].caseSensitive = caseSensitive;
}

public void setCatalogName(int colIndex,String name) throws SQLException
{
checkColRange(colIndex);
// new String(name) throws NullPointerException for a null name, as in the other String setters;
// only setTableName maps null to an empty string.
colInfo[colIndex].catName = new String(name);
}

public void setColumnCount(int colCount) throws SQLException
{
// Zero or negative counts throw, so once set there is at least one column.
if (colCount <= 0)
        throw new SQLException("Invalid column count");
this.colCount = colCount;
// Replaces any earlier array, discarding metadata already set. For example, setColumnCount(3)
// fills slots 1 to 3 of a 4-slot array.
this.colInfo = new CRSColumnMetaData[colCount+1];
for (int i=1;i<=colCount;i++)
        colInfo[i] = new CRSColumnMetaData();
}

public void setColumnDisplaySize(int colIndex,int colDispSize) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].columnDisplaySize = colDispSize;
}

public void setColumnLabel(int colIndex,String colLabel) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].columnLabel = new String(colLabel);
}

public void setColumnName(int colIndex,String colName) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].columnName = new String(colName);
}

public void setColumnType(int colIndex,int colType) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].colType = colType;
}

public void setColumnTypeName(int colIndex,String colTypeName) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].colTypeName = new String(colTypeName);
}

public void setCurrency(int colIndex,boolean currency) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].currency = currency;
}

public void setNullable(int colIndex,int nullable) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].nullable = nullable;
}

public void setPrecision(int colIndex,int precision) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].colPrecision = precision;
}

public void setScale(int colIndex,int scale) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].colScale = scale;
}

public void setSchemaName(int colIndex,String schemaName) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].schemaName = new String(schemaName);
}

public void setSearchable(int colIndex,boolean searchable) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].searchable = searchable;
}

public void setSigned(int colIndex,boolean signed) throws SQLException
{
checkColRange(colIndex);
colInfo[colIndex].signed = signed;
}

public void setTableName(int colIndex,String tableName) throws SQLException
{
checkColRange(colIndex);
// A null table name is stored as "", so getTableName does not return null after this setter.
if (tableName != null)
        colInfo[colIndex].tableName = new String(tableName);
else
        colInfo[colIndex].tableName = new String("");
}

public boolean isWrapperFor(Class<?> iface) throws SQLException
{
// Only the exact RowSetMetaData class matches; asking for its super-interface ResultSetMetaData
// returns false.
return RowSetMetaData.class.equals(iface);
}

public <T> T unwrap(Class<T> iface) throws SQLException
{
// Casts this on a match; otherwise throws, naming the requested interface.
if (isWrapperFor(iface))
   return (T) this;
else
    throw new SQLException("com.zallevia.jsql.CRSRowSetMetaDataImpl is not a Wrapper for " + iface.toString());
}
}
