/*
 * Answers JDBC column-metadata queries for a result set by indexing into the ColumnData array held
 * by the result set's statement, with 1-based column numbers mapped to array slots from 0. Each
 * per-column method goes through getColumn, which first runs checkIndex, so an out-of-range number
 * is handed to JSQLException.makeFromDriverError. Most answers come from the column's type info,
 * catalog and schema are always empty strings, and the class never acts as a wrapper.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.ColumnData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Describes the columns of a {@link JSQLResultSet}, using the column data held by its statement.
 */
public final class JSQLResultSetMetaData implements ResultSetMetaData {
    /**
     * Used only when reporting a bad column index in checkIndex.
     */
    private JSQLConnection con;
    /**
     * Source of the column array, reached as rs.stmt.columns.
     */
    private JSQLResultSet rs;

    public JSQLResultSetMetaData(JSQLConnection con, JSQLResultSet rs) {
        this.con = con;
        this.rs = rs;
    }

    /**
     * The index is still checked, but the catalog is always reported as an empty string.
     */
    public String getCatalogName(int column) throws SQLException {
        checkIndex(column);
        return "";
    }

    public int getColumnCount() throws SQLException {
        // A missing result set, statement or column array counts as zero columns rather than an
        // error.
        if (rs == null || rs.stmt == null || rs.stmt.columns == null)
            return 0;
        int nCols = rs.stmt.columns.length;
        // With a server-side cursor the count is one less than the array length, so 5 entries
        // report 4 columns.
        if (rs.stmt.isServerSideCursor)
            nCols--;
        return nCols;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return getColumn(column).getTypeInfo().getDisplaySize();
    }

    /**
     * Label and name read the same field, so both return the same string.
     */
    public String getColumnLabel(int column) throws SQLException {
        return getColumn(column).getColName();
    }

    public String getColumnName(int column) throws SQLException {
        return getColumn(column).getColName();
    }

    public int getColumnType(int column) throws SQLException {
        return getColumn(column).getTypeInfo().getJdbcType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return getColumn(column).getTypeName();
    }

    public int getPrecision(int column) throws SQLException {
        return getColumn(column).getTypeInfo().getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return getColumn(column).getTypeInfo().getScale();
    }

    public String getSchemaName(int column) throws SQLException {
        checkIndex(column);
        return "";
    }

    public String getTableName(int column) throws SQLException {
        return getColumn(column).getTableName();
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return getColumn(column).isIdentity();
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return getColumn(column).isCaseSen();
    }

    public boolean isCurrency(int column) throws SQLException {
        return getColumn(column).getTypeInfo().isCurrency();
    }

    /**
     * Uses the column's updatable code: 1 is definitely writable, 0 is read-only, and isWritable
     * accepts 1 or 2.
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return getColumn(column).updatable() == 1;
    }

    public int isNullable(int column) throws SQLException {
        ColumnData c = getColumn(column);
        // The unknown flag is tested first and wins over isNullable().
        return c.isNullableUnknown() ? ResultSetMetaData.columnNullableUnknown :
                (c.isNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls);
    }

    public boolean isReadOnly(int column) throws SQLException {
        return getColumn(column).updatable() == 0;
    }

    public boolean isSearchable(int column) throws SQLException {
        return getColumn(column).getTypeInfo().isSearchable();
    }

    public boolean isSigned(int column) throws SQLException {
        return getColumn(column).getTypeInfo().isSigned();
    }

    public boolean isWritable(int column) throws SQLException {
        int updatable = getColumn(column).updatable();
        return updatable == 1 || updatable == 2;
    }

    public String getColumnClassName(int column) throws SQLException {
        ColumnData c = getColumn(column);
        // The Java class name is looked up in DataTypes by the column's server type together with
        // its precision.
        return DataTypes.getDataType(c.getTypeInfo().getType(), c.getTypeInfo().getPrecision()).sClassName;
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return false;
    }

    public Object unwrap(Class iface) throws SQLException {
        // isWrapperFor always returns false here, so unwrap always throws with the requested
        // interface in the message.
        if (isWrapperFor(iface)) return this;
        else throw new SQLException(
                "com.zallevia.jsql.JSQLResultSetMetaData is not a Wrapper for " + iface.toString()
        );
    }

    // Utility routines for this class:-

    // Throw an exception if column index out of range
    private void checkIndex(int n) throws SQLException {
        // The valid range is 1 to columns.length inclusive, so with 3 columns the indexes 1, 2 and
        // 3 pass and 0 or 4 do not.
        if (n > 0 && n <= rs.stmt.columns.length)
            return;
        JSQLException.makeFromDriverError(con, null, "ResultSetMetaData.checkIndex Index out of range:" + n, null, false);
    }

    private ColumnData getColumn(int column) throws SQLException {
        checkIndex(column);
        // Converts the 1-based JDBC index to the array slot, so column 1 reads slot 0.
        return rs.stmt.columns[column - 1];
    }
}
