package com.zallevia.jsql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Represents metadata for a result set.
 */
public final class JSQLResultSetMetaData implements ResultSetMetaData {

	private JSQLConnection con;
	private JSQLResultSet rs; // needed to get at the Statement object that has
	// all the information about this result set.
	public int nBeforeExecuteCols; /*
									 * Number of metadata columns retrieved
									 * before the statement was executed.
									 */

	public JSQLResultSetMetaData(JSQLConnection con, JSQLResultSet rs) {
		this.con = con;
		this.rs = rs;
	}

	/**
	 * Validates that the given index corresponds to a real column.
	 */
	private void checkIndex(int n) throws JSQLException {
		// JDBC column indexes start at 1, so the valid range is 1..length. The bound is the full
		// array length, which includes the extra column that getColumnCount hides for server-side
		// cursors.
		if (n <= 0 || n > rs.stmt.columns.column.length){
			JSQLException.makeFromDriverError(con, null, "ResultSetMetaData.checkIndex Index out of range:"+n, null, false);
		}
	}

	/**
	 * Returns the metadata for the column corresponding to the index.
	 */
	private Column getColumn(int column)
			throws JSQLException {
		// Takes a 0-based array slot, not the 1-based JDBC index, so callers pass column - 1.
		JSQLStatement s = (JSQLStatement) rs.getStatement();
		Column c = s.columns.column[column];
		return c;
	}

	/**
	 * Returns the TDS catalog name of the column.
	 */
	public String getCatalogName(int column)
			throws JSQLException {
		checkIndex(column);
		// After the index check this always returns an empty string for every column.
		return "";
	}

	/**
	 * Returns the number of columns in the result set.
	 */
	public int getColumnCount() throws JSQLException {
		/*
		 * A server-side cursor carries one extra column that is not reported.
		 */
		if (rs == null || rs.stmt == null || rs.stmt.columns == null) {
			// Reports no columns when there is no result set, no statement or no column data.
			return 0;
		} else {
			int nCols = rs.stmt.columns.column.length;
			if (rs.stmt.isServerSideCursor) {
				// For example, a server-side cursor holding 4 columns in the array reports 3.
				nCols--;
			}
			return nCols;
		}
	}

	/**
	 * Returns the maximum number of characters needed to display the data in
	 * the column.
	 */
	public int getColumnDisplaySize(int column)
			throws JSQLException {
		checkIndex(column);
		// column - 1 maps the 1-based JDBC index to the array slot, so column 1 reads slot 0.
		return rs.stmt.columns.column[column - 1].displaySize;
	}

	/**
	 * Returns the recommended label for the column.
	 */
	public String getColumnLabel(int column)
			throws JSQLException {
		checkIndex(column);
		return rs.stmt.columns.column[column - 1].name;
	}

	/**
	 * Returns the name of the column.
	 */
	public String getColumnName(int column) throws JSQLException {
		checkIndex(column);
		return rs.stmt.columns.column[column - 1].name;
	}

	/**
	 * Returns the SQL type of the column. 
	 * Needs to take the precision of numeric/decimals into account
	 */
	public int getColumnType(int column) throws JSQLException {
		checkIndex(column);
		int dataType = rs.stmt.columns.column[column - 1].dataType;
		int prec = rs.stmt.columns.column[column - 1].precision;
		return DataTypes.nativeTypeToJdbcType(con, dataType, prec);
	}

	/**
	 * Returns the type name used by the sql server for the column.  
	 */
	public String getColumnTypeName(int column)
			throws JSQLException {
		checkIndex(column);
		int dataType=rs.stmt.columns.column[column - 1].dataType;
		int prec=rs.stmt.columns.column[column - 1].precision;
		return DataTypes.getDataType(dataType,prec).sTypeNameSQLServer;
	}

	/**
	 * Returns the precision of the column.
	 */
	public int getPrecision(int column) throws JSQLException {
		checkIndex(column);
		return rs.stmt.columns.column[column - 1].precision;
	}

	/**
	 * Returns the scale of the column.
	 */
	public int getScale(int column) throws JSQLException {
		checkIndex(column);
		return rs.stmt.columns.column[column - 1].scale;
	}

	/**
	 * Returns the TDS schema name of the column.
	 */
	public String getSchemaName(int column)
			throws JSQLException {

		checkIndex(column);
		return "";

	}

	/**
	 * Returns the name of the table from which the column was generated.
	 */
	public String getTableName(int column)
			throws JSQLException {

		checkIndex(column);
		return rs.stmt.columns.column[column - 1].tableName;

	}

	/**
	 * Returns whether the column is identity.
	 */
	public boolean isAutoIncrement(int column)
			throws JSQLException {
		checkIndex(column);
		boolean b = rs.stmt.columns.column[column - 1].autoIncrement;
		return b;
	}

	/**
	 * Returns whether the column is case sensitive.
	 */
	public boolean isCaseSensitive(int column)
			throws JSQLException {
		checkIndex(column);
		// Always false for every valid column.
		return false;
	}

	/**
	 * Returns whether the column holds a currency.
	 */
	public boolean isCurrency(int column) throws JSQLException {
		checkIndex(column);
		int t = rs.stmt.columns.column[column - 1].dataType;
		switch (t) {
		// Only these two native type codes count as currency, and every other type returns false.
		case 14:
		case 110:
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the column could be written safely.
	 */
	public boolean isDefinitelyWritable(int column) throws JSQLException {
		checkIndex(column);
		// Always true, even for identity columns that isWritable reports as not writable.
		return true;
	}

	/**
	 * Returns whether the column accepts null or not.
	 */
	public int isNullable(int column) throws JSQLException {
		checkIndex(column);
		return rs.stmt.columns.column[column - 1].nullable;
	}

	/**
	 * Returns whether the column is read-only (i.e. is cannot be changed).
	 */
	public boolean isReadOnly(int column) throws JSQLException {
		checkIndex(column);
		// The column - 1 is required because getColumn indexes the array directly.
		Column c = getColumn(column - 1);
		// Only identity columns are read-only. isWritable returns the inverse of this.
		if (c.autoIncrement)
			return true;
		else
			return false;
	}

	/**
	 * Returns whether the column is searchable.
	 */
	public boolean isSearchable(int column) throws JSQLException {
		checkIndex(column);
		int dataType=rs.stmt.columns.column[column - 1].dataType;
		// Precision is passed as 0, so searchability is looked up by type code alone.
		return DataTypes.getDataType(dataType,0).bSearchable;
	}

	/**
	 * Returns whether the column has a signed value.
	 */
	public boolean isSigned(int column) throws JSQLException {
		checkIndex(column);
		int t = rs.stmt.columns.column[column - 1].dataType;
		return DataTypes.isSigned(t);
	}

	/**
	 * Returns whether the column value could be changed or not safely.
	 */
	public boolean isWritable(int column) throws JSQLException {
		checkIndex(column);
		Column c = getColumn(column - 1);
		if (c.autoIncrement)
			return false;

		return true;
	}

	/**
	 * Returns the class name used by JDBC.
	 */
	public String getColumnClassName(int column)
			throws JSQLException {
        checkIndex(column);
		int dataType=rs.stmt.columns.column[column - 1].dataType;
		int prec=rs.stmt.columns.column[column - 1].precision;
        return DataTypes.getDataType(dataType,prec).sClassName;
	}

    /**
     * @param iface - A Class defining an interface that the result must
     * implement.
     * @return true if this implements the interface or directly or indirectly
     * wraps an object that does.
     * @throws java.sql.SQLException if an error occurs while determining whether
     * this is a wrapper for an object with the given interface.
     */
		public boolean isWrapperFor(Class iface) throws SQLException {
			// No wrapped interface is reported, so unwrap always throws.
			return false;
		}

    /**
     * @param iface - A Class defining an interface that the result must
         * implement.
     * @return an object that implements the interface. May be a proxy for the
     * actual implementing object.
     * @throws java.sql.SQLException if no object if found that implements the
     * interface
     */
    public Object unwrap (Class iface)
    throws SQLException {
	      if (isWrapperFor(iface))
	        return this;
	      throw new SQLException("com.zallevia.jsql.JSQLResultSetMetaData is not a Wrapper for " +
	        iface.toString());
    }

} // ResultSetMetaData
