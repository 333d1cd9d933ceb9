/*
 * Answers JDBC column-metadata questions for a result set by reading the ColumnData array held by
 * the result set's statement. Every per-column method goes through getColumn, which checks the
 * 1-based index with checkIndex and returns the matching array entry. The method then reads a
 * flag, a name or a TypeInfo value from that entry. getColumnCount is the only method that reads
 * the columns while allowing a missing result set, statement or array, and it counts just the
 * columns not marked hidden. Each public method logs its entry with the argument and its exit with
 * the result.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.ColumnData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Logger;

final class JSQLResultSetMetaData implements ResultSetMetaData {
    /**
     * The logger is named after this package plus the JDBC interface's simple name, giving
     * com.zallevia.jsql.ResultSetMetaData, so its level is configured under that name rather than
     * under this class's own name.
     */
    private static final Logger logger = Logger.getLogger(JSQLResultSetMetaData.class
            .getPackage().getName()
            + "." + ResultSetMetaData.class.getSimpleName());
    /**
     * The class name followed by "@" and the hex object hash lets log lines from different
     * metadata objects be told apart.
     */
    private final String loggingClassName = getClass().getName() + "@"+ Integer.toHexString(hashCode());
    /**
     * All column data is read through rs.stmt.columns on each call rather than copied here, so
     * answers reflect whatever array the statement holds at that moment.
     */
    private JSQLResultSet rs;

    JSQLResultSetMetaData(JSQLResultSet rs) {
        this.rs = rs;
    }

    public int getColumnCount() throws SQLException {
        logger.entering(loggingClassName, "getColumnCount");
        int result = 0;
        // The result is 0 when the result set, its statement or the column array is absent; hidden
        // columns are skipped, so 5 entries with 1 hidden give a count of 4.
        if (rs != null && rs.stmt != null && rs.stmt.columns != null) {
            for (ColumnData column : rs.stmt.columns)
                if (!column.isColumnHidden())
                    ++result;
        }
        logger.exiting(loggingClassName, "getColumnCount", Integer
                .valueOf(result));
        return result;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        logger.entering(loggingClassName, "isAutoIncrement", Integer
                .valueOf(column));
        boolean result = getColumn(column).isIdentity();
        logger.exiting(loggingClassName, "isAutoIncrement", Boolean
                .valueOf(result));
        return result;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        logger.entering(loggingClassName, "isCaseSensitive", Integer
                .valueOf(column));
        boolean result = getColumn(column).isCaseSen();
        logger.exiting(loggingClassName, "isCaseSensitive", Boolean
                .valueOf(result));
        return result;
    }

    public boolean isSearchable(int column) throws SQLException {
        logger.entering(loggingClassName, "isSearchable", Integer
                .valueOf(column));
        // Searchable, currency, signed, display size, precision, scale and JDBC type come from the
        // column's TypeInfo, while names, table, type name and class name come from ColumnData
        // directly.
        boolean result = getColumn(column).getTypeInfo().isSearchable();
        logger.exiting(loggingClassName, "isSearchable", Boolean
                .valueOf(result));
        return result;
    }

    public boolean isCurrency(int column) throws SQLException {
        logger.entering(loggingClassName, "isCurrency", Integer.valueOf(column));
        boolean result = getColumn(column).getTypeInfo().isCurrency();
        logger.exiting(loggingClassName, "isCurrency", Boolean.valueOf(result));
        return result;
    }

    public int isNullable(int column) throws SQLException {
        logger.entering(loggingClassName, "isNullable", Integer.valueOf(column));
        ColumnData c = getColumn(column);
        // Unknown takes precedence: a column flagged both nullable-unknown and nullable reports
        // columnNullableUnknown; otherwise nullable gives columnNullable and anything else gives
        // columnNoNulls.
        int result = (c.isNullableUnknown()) ? ResultSetMetaData.columnNullableUnknown
                : ((c.isNullable()) ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls);
        logger.exiting(loggingClassName, "isNullable", Integer.valueOf(result));
        return result;
    }

    public boolean isSigned(int column) throws SQLException {
        logger.entering(loggingClassName, "isSigned", Integer.valueOf(column));
        boolean result = getColumn(column).getTypeInfo().isSigned();
        logger.exiting(loggingClassName, "isSigned", Boolean.valueOf(result));
        return result;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnDisplaySize", Integer
                .valueOf(column));
        int result = getColumn(column).getTypeInfo().getDisplaySize();
        logger.exiting(loggingClassName, "getColumnDisplaySize", Integer
                .valueOf(result));
        return result;
    }

    public String getColumnLabel(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnLabel", Integer
                .valueOf(column));
        // Label and name both come from getColName, so getColumnLabel and getColumnName return the
        // same string for a column.
        String result = getColumn(column).getColName();
        logger.exiting(loggingClassName, "getColumnLabel", result);
        return result;
    }

    public String getColumnName(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnName", Integer
                .valueOf(column));
        String result = getColumn(column).getColName();
        logger.exiting(loggingClassName, "getColumnName", result);
        return result;
    }

    /* The schema name is not reported; always empty */
    public String getSchemaName(int column) throws SQLException {
        logger.entering(loggingClassName, "getSchemaName", Integer
                .valueOf(column));
        // The index is still validated, so an out-of-range column throws rather than yielding the
        // empty string.
        checkIndex(column);
        logger.exiting(loggingClassName, "getSchemaName", "");
        return "";
    }

    public int getPrecision(int column) throws SQLException {
        logger.entering(loggingClassName, "getPrecision", Integer
                .valueOf(column));
        int result = getColumn(column).getTypeInfo().getPrecision();
        logger.exiting(loggingClassName, "getPrecision", Integer.valueOf(result));
        return result;
    }

    public int getScale(int column) throws SQLException {
        logger.entering(loggingClassName, "getScale", Integer.valueOf(column));
        int result = getColumn(column).getTypeInfo().getScale();
        logger.exiting(loggingClassName, "getScale", Integer.valueOf(result));
        return result;
    }

    public String getTableName(int column) throws SQLException {
        logger.entering(loggingClassName, "getTableName", Integer.valueOf(column));
        String result = getColumn(column).getTableName();
        logger.exiting(loggingClassName, "getTableName", result);
        return result;
    }

    /* The catalog name is not reported; always empty */
    public String getCatalogName(int column) throws SQLException {
        logger.entering(loggingClassName, "getCatalogName", Integer
                .valueOf(column));
        // Same check as in getSchemaName, so a bad index fails here too.
        checkIndex(column);
        logger.exiting(loggingClassName, "getCatalogName", "");
        return "";
    }

    public int getColumnType(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnType", Integer.valueOf(column));
        int result = getColumn(column).getTypeInfo().getJdbcType();
        logger.exiting(loggingClassName, "getColumnType", Integer.valueOf(result));
        return result;
    }

    public String getColumnTypeName(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnTypeName", Integer
                .valueOf(column));
        String result = getColumn(column).getTypeName();
        logger.exiting(loggingClassName, "getColumnTypeName", result);
        return result;
    }

    public boolean isReadOnly(int column) throws SQLException {
        logger.entering(loggingClassName, "isReadOnly", Integer.valueOf(column));
        // The three writability methods split the updatable() code: 0 gives read-only, 1 gives
        // writable and definitely writable, and 2 gives writable only; any other value, such as 3,
        // makes all three false.
        boolean result = getColumn(column).updatable() == 0;
        logger.exiting(loggingClassName, "isReadOnly", Boolean.valueOf(result));
        return result;
    }

    public boolean isWritable(int column) throws SQLException {
        logger.entering(loggingClassName, "isWritable", Integer.valueOf(column));
        int updatable = getColumn(column).updatable();
        boolean result = updatable == 1 || updatable == 2;
        logger.exiting(loggingClassName, "isWritable", Boolean.valueOf(result));
        return result;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        logger.entering(loggingClassName, "isDefinitelyWritable", Integer
                .valueOf(column));
        boolean result = getColumn(column).updatable() == 1;
        logger.exiting(loggingClassName, "isDefinitelyWritable", Boolean
                .valueOf(result));
        return result;
    }

    public String getColumnClassName(int column) throws SQLException {
        logger.entering(loggingClassName, "getColumnClassName", Integer
                .valueOf(column));
        String result = getColumn(column).getClassName();
        logger.exiting(loggingClassName, "getColumnClassName", result);
        return result;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        logger.entering(loggingClassName, "unwrap", iface);
        try {
            // This succeeds only when iface is a type this object itself implements, such as
            // ResultSetMetaData; there is no wrapped delegate to fall back on.
            T result = iface.cast(this);
            logger.exiting(loggingClassName, "unwrap", result);
            return result;
        } catch (ClassCastException e) {
            // The cast failure becomes an SQLException with the original exception kept as the
            // cause, matching the declared JDBC signature.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean isWrapperFor(Class iface) throws SQLException {
        logger.entering(loggingClassName, "isWrapperFor", iface);
        // This applies the same instance test that decides whether unwrap's cast succeeds.
        boolean result = iface.isInstance(this);
        logger.exiting(loggingClassName, "isWrapperFor", Boolean.valueOf(result));
        return result;
    }

    private void checkIndex(int n) throws JSQLException {
        // Indices are 1-based as in JDBC: with 3 columns, 1 to 3 pass, while 0 or 4 throw
        // JSQLException.
        if (n <= 0 || n > rs.stmt.columns.length)
            throw new JSQLException(
                    "ResultSetMetaData.checkIndex Index out of range:" + n);
    }

    private ColumnData getColumn(int column) throws JSQLException {
        checkIndex(column);
        // The 1-based JDBC index is shifted to the 0-based array, so column 1 reads columns[0].
        return rs.stmt.columns[column - 1];
    }
}
