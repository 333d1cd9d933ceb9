package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.ColumnData;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

/**
 *  Provides meta information for the database connection.
 */
public class JSQLDatabaseMetaData
implements DatabaseMetaData, Serializable 
{
	private JSQLConnection connection;
	/**
	 * Always points to the statement of the most recent query or empty result set. Callers rename
	 * its columns by position right after getResultSet, so nothing may run another query in
	 * between.
	 */
	private JSQLStatement stmt;
	private int tdsVersion;
	
	/**
	 * tdsVersion is used only to choose the catalog query in getCatalogs.
	 */
	public JSQLDatabaseMetaData ( JSQLConnection con, int tdsVersion)
	{
		connection = con;
		this.tdsVersion = tdsVersion;
	}
	
	/**
	 * Answer YES to the question can the current user call allProcedures.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean allProceduresAreCallable() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer YES to the question can the current user select from all tables.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean allTablesAreSelectable() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer false to the question does a data definition statement in
	 *  a transaction force the transaction to commit.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean dataDefinitionCausesTransactionCommit () throws JSQLException
	{
		return false;
	}

	/**
	 *  Answer false to the question does DDL within a transaction cause that
	 *  transaction to be ignored.
	 *   
	 * @return
	 * @throws SQLException
	 */
	public boolean dataDefinitionIgnoredInTransactions  () throws JSQLException
	{
		return false;
	}

	/**
	 *  Answer false to the question is each row size defined to included the size of
	 *  BLOB's and CLOB's.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean doesMaxRowSizeIncludeBlobs () throws JSQLException
	{
		return false;
	}

	/**
	 *   Answer a ResultSet which lists the catalog names available 
	 *   See ResultSet description for result columns
	 *   
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getCatalogs () throws JSQLException
	{
		String s;

		// The catalog view is chosen by TDS version, unlike getSchemas, which decides by server
		// major version.
		if (tdsVersion>= TdsVersion.TDS_72 )
		{
			s = "SELECT name AS TABLE_CAT FROM sys.databases order by name";
		}
		else
		{
			s = "SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name";
		}

		return getResultSet (s);
	}

	/**
	 * Answer the separator between a catalog name and the rest of a name.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String	getCatalogSeparator () throws JSQLException
	{
		return ".";
	}

	/**
	 * Answer the database vendor's preferred term for "catalog".
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String	getCatalogTerm () throws JSQLException
	{
		return "database";
	}

	/**
	 * Aswer a description of the access rights for a table's columns.
	 * See ResultSet description for result columns.
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @param col
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getColumnPrivileges (String catalog, String schema, String table, String col)
	throws JSQLException 
	{
		String sOrgCat = null;

		try
		{
			// A failed switch is not thrown to the caller. It produces a result set with no rows
			// instead.
			sOrgCat = switchCatalogs (catalog);
		}
		catch(SQLException e)
		{
			return emptyResultSet();
		}

		String s = "exec sp_column_privileges " + paramString (null,catalog,schema,table,true,col,true,false);
		ResultSet rs;
		try
		{
		rs = getResultSet (s);
		// Column positions follow the output order of the stored procedure. These renames turn its
		// qualifier and owner names into the JDBC names.
		stmt.columns[0].setColName("TABLE_CAT");
		stmt.columns[1].setColName("TABLE_SCHEM");

		}
		finally
		{
		// The original catalog is restored only after the query has run, because the procedure
		// resolves names in the current database.
		if(sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 * Answer tables information.
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @param types
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getTables (String catalog, String schema, String table, String[] types)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		String s = paramString (null,catalog,schema,table,false,null,true,false);
		// A null types array sends no @table_type at all. An empty array sends an empty string
		// literal.
		if (types != null)
		{
			StringBuilder sTables = new StringBuilder ("'");
			for (int i = 0; i < types.length; i++)
			{
				if (i > 0)
				{
					sTables.append (",");
				}
				// each type is quoted inside an already quoted literal
				sTables.append ("''").append (escapeQuotes (escapeQuotes (types[i]))).append ("''");
			}
			sTables.append ("'");
			s += ", @table_type = " + sTables;
		}

		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_tables " + s);
		JSQLStatement statement = stmt;

		// Only this method checks the column array and entries for null before renaming; the other
		// callers index stmt.columns directly.
		if(statement != null && statement.columns != null)
		{
			if(statement.columns[0] != null)
				statement.columns[0].setColName("TABLE_CAT");
			if(statement.columns[1] != null)
				statement.columns[1].setColName("TABLE_SCHEM");
		}

		}
		finally
		{
		if(sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		
		return rs;
	}
	/**
	 * Answer table column information.
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @param column
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getColumns (String catalog, String schema, String table, String column)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		// A name starting with '#' is looked up in tempdb to get its full stored name. If that
		// lookup fails it gives null, and the query falls back to the caller's name without the
		// "tempdb.." prefix.
		String tempTableFullName = (null != table && table.startsWith("#")) ?
		getTempTableFullName(table) : null;

		// Builds "catalog.schema.table", leaving a part empty when it is null. For example, a null
		// catalog, "dbo" and "t" give ".dbo.t", and all nulls give "..". Both separators are
		// always appended.
		StringBuilder tableObjectId = new StringBuilder();
		if (null != catalog)
		{
			tableObjectId.append(catalog);
		}
		tableObjectId.append(getCatalogSeparator());
		if (null != schema)
		{
			tableObjectId.append(schema); 
		}
		tableObjectId.append(getCatalogSeparator());
		if (null != table)
		{
			tableObjectId.append(table);
		}    

		StringBuilder query = new StringBuilder();
		// INSERT ... EXEC fills the table variable by position, so these columns must stay in the
		// same order and number as the sp_columns result set. Reordering or dropping one shifts
		// every value after it.
		query.append("DECLARE @Columns TABLE ([TABLE_QUALIFIER] SYSNAME,")
		.append("[TABLE_OWNER] SYSNAME,")
		.append("[TABLE_NAME] SYSNAME,")
		.append("[COLUMN_NAME] SYSNAME,")
		.append("[DATA_TYPE] SMALLINT,")
		.append("[TYPE_NAME] SYSNAME,")
		.append("[PRECISION] INT,")
		.append("[LENGTH] INT,")
		.append("[SCALE] SMALLINT,")
		.append("[RADIX] SMALLINT,")
		.append("[NULLABLE] SMALLINT,")
		.append("[REMARKS] VARCHAR(254),")
		.append("[COLUMN_DEF] NVARCHAR(4000),")
		.append("[SQL_DATA_TYPE] SMALLINT,")
		.append("[SQL_DATETIME_SUB] SMALLINT,")
		.append("[CHAR_OCTET_LENGTH] INT,")
		.append("[ORDINAL_POSITION] INT,")
		.append("[IS_NULLABLE] VARCHAR(254),")
		.append("[SS_DATA_TYPE] TINYINT);");
		query.append("INSERT INTO @Columns EXEC ");
		if (null != tempTableFullName)
		{
			query.append("tempdb..");
		}
		query.append("sp_columns");
		// paramString output starts with a space, so "sp_columns" and the first parameter stay
		// separate. Its trailing space comes before ",@ODBCVer=3".
		query.append(paramString(null, catalog, schema, tempTableFullName != null ? tempTableFullName : table, true, column, true, false));
		query.append(",@ODBCVer=3;");
		// For a temp table, TABLE_NAME is replaced by the caller's own name as a quoted literal,
		// not the full tempdb name that sp_columns reports.
		query.append("SELECT [t].[TABLE_QUALIFIER] AS [TABLE_CAT],")
		.append("[t].[TABLE_OWNER] AS [TABLE_SCHEM],")
		.append((tempTableFullName != null ? "'" + escapeQuotes(table) + "' AS " : "[t]."))
		.append("[TABLE_NAME],")
		.append("[t].[COLUMN_NAME],");
		// The first WHEN that matches wins, so the order of these branches matters. Rows matching
		// no branch keep the DATA_TYPE that sp_columns reported.
		query.append("CASE")
		.append(" WHEN [t].[TYPE_NAME] = 'text' and [t].[SS_DATA_TYPE] = 39 THEN ").append(Types.CLOB)
		.append(" WHEN [t].[TYPE_NAME] = 'ntext' and [t].[SS_DATA_TYPE] = 39 THEN ").append(Types.NCLOB)
		.append(" WHEN [t].[TYPE_NAME] = 'image' and [t].[SS_DATA_TYPE] = 37 THEN ").append(Types.BLOB)
		.append(" WHEN [t].[DATA_TYPE] = -11 and [t].[TYPE_NAME] = 'uniqueidentifier' THEN ").append(Types.CHAR)
		.append(" WHEN [t].[DATA_TYPE] = -9 and [t].[TYPE_NAME] = 'date' THEN ").append(Types.DATE)
		.append(" WHEN [t].[DATA_TYPE] = -9 and [t].[TYPE_NAME] = 'time' THEN ").append(Types.TIME)
		.append(" WHEN [t].[DATA_TYPE] = -9 and [t].[TYPE_NAME] = 'datetime2' THEN ").append(Types.TIMESTAMP)
		.append(" WHEN [t].[DATA_TYPE] = -9 and [t].[TYPE_NAME] = 'datetimeoffset' THEN ").append(Types.TIMESTAMP)
		.append(" WHEN [t].[DATA_TYPE] = -8 and [t].[TYPE_NAME] = 'nchar' THEN ").append(Types.NCHAR)
		.append(" WHEN [t].[DATA_TYPE] = -10 and [t].[SS_DATA_TYPE] = 0 THEN ").append(Types.SQLXML)
		.append(" WHEN [t].[DATA_TYPE] = -10 and [t].[SS_DATA_TYPE] = 35 THEN ").append(Types.LONGNVARCHAR)
		.append(" ELSE [t].[DATA_TYPE] ")
		.append("END AS [DATA_TYPE],");
		// This must stay in step with the DATA_TYPE CASE above: a row that gets a LOB type code
		// there gets a non-LOB type name here.
		query.append("CASE")
		.append(" WHEN [t].[TYPE_NAME] = 'text' and [t].[SS_DATA_TYPE] = 39 THEN 'varchar'")
		.append(" WHEN [t].[TYPE_NAME] = 'ntext' and [t].[SS_DATA_TYPE] = 39 THEN 'nvarchar'")
		.append(" WHEN [t].[TYPE_NAME] = 'image' and [t].[SS_DATA_TYPE] = 37 THEN 'varbinary'")
		.append(" ELSE [t].[TYPE_NAME] ")
		.append("END AS [TYPE_NAME],");
		query.append("[t].[PRECISION] AS [COLUMN_SIZE],")
		.append("[t].[LENGTH] AS [BUFFER_LENGTH],")
		.append("[t].[SCALE] AS [DECIMAL_DIGITS],")
		.append("[t].[RADIX] AS [NUM_PREC_RADIX],")
		.append("[t].[NULLABLE],")
		.append("[t].[REMARKS],")
		.append("[t].[COLUMN_DEF],")
		.append("[t].[SQL_DATA_TYPE],")
		.append("[t].[SQL_DATETIME_SUB],")
		.append("[t].[CHAR_OCTET_LENGTH],")
		.append("[t].[ORDINAL_POSITION],")
		.append("[t].[IS_NULLABLE],");
		// The object name is placed in a string literal, so its quotes are doubled. A missing
		// object makes COLUMNPROPERTY yield null, which falls to 'NO'.
		query.append("CASE COLUMNPROPERTY(OBJECT_ID('")
			.append(escapeQuotes(tableObjectId.toString()))
			.append("'), [t].[COLUMN_NAME], 'IsIdentity')")
			.append(" WHEN 1 THEN 'YES' ELSE 'NO' ")
			.append("END AS [IS_AUTOINCREMENT],");
		query.append("CASE COLUMNPROPERTY(OBJECT_ID('")
			.append(escapeQuotes(tableObjectId.toString()))
			.append("'), [t].[COLUMN_NAME], 'IsComputed')")
			.append(" WHEN 1 THEN 'YES' ELSE 'NO' ")
			.append("END AS [IS_GENERATEDCOLUMN] ");
		// Results are sorted here, so callers see the JDBC column order no matter how the
		// procedure ordered its rows.
		query.append("FROM @Columns as [t] ");
		query.append("ORDER BY [TABLE_CAT], [TABLE_SCHEM], [TABLE_NAME], [ORDINAL_POSITION];");
		ResultSet rs;
		try
		{
		rs = getResultSet (query.toString());
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		return rs;
	}

	/**
	 *   Answer a description of a table's optimal set of columns that define
	 *   a row identifier.
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @param scope
	 * @param nullable
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getBestRowIdentifier (
			String catalog,
			String schema,
			String table,
			int scope,
			boolean nullable) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		String s = paramString (null,catalog,schema,table,false,null,true,false) + ",@ODBCVer=3 ";

		// 'R' asks for row identifier columns. getVersionColumns sends 'V' to the same procedure
		// instead.
		s += (", @col_type = 'R'");

		// A scope of 0 leaves @scope out, so the procedure's default applies. Any other value
		// sends 'T'.
		if (scope != 0 )
		{
			s += (", @scope = 'T'");
		}

		if (nullable)
		{
			s += (", @nullable = 'U'");
		}
		else
		{
			s += (", @nullable = 'O'");
		}

		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_special_columns " + s);

		// Renames the size, length and scale columns of sp_special_columns to the JDBC names at
		// these positions.
		stmt.columns[4].setColName("COLUMN_SIZE");
		stmt.columns[5].setColName("BUFFER_LENGTH");
		stmt.columns[6].setColName("DECIMAL_DIGITS");

		}
		finally
		{
		if(sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 *  Answer a cross reference for two tables.
	 *  
	 * @param cat1
	 * @param schem1
	 * @param tab1
	 * @param cat2
	 * @param schem2
	 * @param tab2
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getCrossReference (
			String cat1,
			String schem1,
			String tab1,
			String cat2,
			String schem2,
			String tab2) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			// Only the primary key catalog is made current. The foreign key catalog is passed as
			// @fktable_qualifier.
			sOrgCat = switchCatalogs (cat1);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		// The same helper builds both sides. The "pk" and "fk" prefixes give @pktable_... and
		// @fktable_... parameters in one call.
		String pkParams = paramString ("pk",cat1,schem1,tab1,false,null,true,false);
		String fkParams = paramString ("fk",cat2,schem2,tab2,false,null,true,false);

		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_fkeys " + pkParams + "," + fkParams);

		}
		finally
		{
		if(sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		
		// The renames run after the catalog is restored. This is fine because setCatalog does not
		// touch stmt.
		stmt.columns[0].setColName("PKTABLE_CAT");
		stmt.columns[1].setColName("PKTABLE_SCHEM");
		stmt.columns[4].setColName("FKTABLE_CAT");
		stmt.columns[5].setColName("FKTABLE_SCHEM");
    
		return rs;
	}

	/**
	 * Answer the name of the database vendor for the connected to database
	 *   
	 * @return
	 * @throws SQLException  if a database access error occurs
	 */
	public String getDatabaseProductName() throws SQLException
	{
		return connection.getLoginAck().getProgName().trim();
	}

	/**
	 *  Answer the database version string of the connected database
	 *   
	 * @return
	 * @throws SQLException
	 */
	public String getDatabaseProductVersion() throws SQLException
	{
		// Joins the three login acknowledgement parts with dots. For example, major 1, minor 2 and
		// build 3 give "1.2.3".
		return connection.getLoginAck().getMajorVer() + "." +
					 connection.getLoginAck().getMinorVer() + "." + 
				   connection.getLoginAck().getBuildNum();
	}

	/**
	 *  Answer the default transaction isolation level
	 *  
	 * @return
	 * @throws SQLException
	 */
	public int getDefaultTransactionIsolation () throws JSQLException 
	{
		// unless we change it set IsolationLevel = READ COMMITTED
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Answer the ZalleVia jSQLConnect major version
	 *  
	 * @return  the ZalleVia jSQL major version
	 */
	public int getDriverMajorVersion()
	{
		// Takes the first dot-separated part of the implementation version. For example, "3.1.2"
		// gives 3. A non-numeric part throws NumberFormatException.
		return Integer.parseInt (Util.getImplementationVersion().split ("\\.")[0]);
	}

	/**
	 *   the ZalleVia jSQL minor version
	 * @return
	 */
	public int getDriverMinorVersion()
	{
		// Takes the second part. For example, "3.1.2" gives 1. A version with no dot throws
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt (Util.getImplementationVersion().split ("\\.")[1]);
	}

	/**
	 * Answer the ZalleVia jSQLConnect name
	 *   
	 * @return the ZalleVia jSQL name
	 * @throws SQLException
	 */
	public String getDriverName() throws SQLException 
	{
		Attributes attributes;
		
		try
		{
			attributes = Util.getManifestAttributes();
		}
		catch (IOException e)
		{
			throw new SQLException (e);
		}
		
		// Without manifest attributes the name cannot be built, so a bare SQLException is thrown.
		if (attributes == null)
		{
			throw new SQLException();
		}

		return attributes.getValue (Attributes.Name.IMPLEMENTATION_VENDOR) + " " +
					 attributes.getValue (Attributes.Name.IMPLEMENTATION_TITLE) + " - JDBC " +
					 attributes.getValue ("JDBC-Version");
	}

	/**
	 * Answer the ZalleVia jSQLConnect version number
	 *   
	 * @return the ZalleVia jSQL version number
	 * @throws SQLException
	 */
	public String getDriverVersion() throws SQLException 
	{
		return Util.getImplementationVersion();
	}

	/**
	 *  Answer a description of a table's columns which are referenced
	 *  				by foreign keys in another table.
	 *  
	 * @param cat
	 * @param schema
	 * @param table
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getExportedKeys (String cat, String schema, String table)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (cat);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		String pkParams = paramString ("pk",cat,schema,table,false,null,true,false);
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_fkeys " + pkParams);
		
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}

		stmt.columns[0].setColName ("PKTABLE_CAT");
		stmt.columns[1].setColName ("PKTABLE_SCHEM");
		stmt.columns[4].setColName ("FKTABLE_CAT");
		stmt.columns[5].setColName ("FKTABLE_SCHEM");

		return rs;
	}

	/**
	 * Answer a list of additional characters that can be used in identifiers
	 * beyond those allowed by a-z,A-Z,0-9 and _
	 *   
	 * @return  a string containing the additional characters
	 * @throws SQLException
	 */
	public String getExtraNameCharacters() throws JSQLException
	{
		return "#@";
	}

	/**
	 *   Answer the quite string of identifiers
	 *  
	 * @return string used to quote identifiers, or null if quoted identifers aren't supported
	 * @throws SQLException
	 */
	public String getIdentifierQuoteString() throws JSQLException
	{
		return "\"";
	}

	/**
	 * Answer the primary keys referenced by a table's foreign keys.
	 *  
	 * @param cat
	 * @param schema
	 * @param table
	 * @throws SQLException
	 */
	public ResultSet getImportedKeys (String cat, String schema, String table)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (cat);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		String fkParams = paramString ("fk",cat,schema,table,false,null,true,false);
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_fkeys " + fkParams);
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}

		stmt.columns[0].setColName("PKTABLE_CAT");
		stmt.columns[1].setColName("PKTABLE_SCHEM");
		stmt.columns[4].setColName("FKTABLE_CAT");
		stmt.columns[5].setColName("FKTABLE_SCHEM");

		return rs;
	}

	/**
	 *  Answer indexes and statistics for the parameters given.
	 *  
	 * @param cat  catalog name
	 * @param schema  owner name
	 * @param table  table name
	 * @param unique  if true, only answer indexes with unique values
	 * @param approximate  if true, accuracy can be traded off for time
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getIndexInfo (String cat,
			String schema,
			String table,
			boolean unique,
			boolean approximate) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (cat);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}
    
		String s = paramString (null,cat,schema,table,false,null,true,false);
    
		// The unique flag sends 'Y' when true and 'N' otherwise.
		if (unique)
		{
			s += ",@is_unique = 'Y'";
		}
		else
		{
			s += ",@is_unique = 'N'";
		}
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_statistics " + s);
		stmt.columns[0].setColName("TABLE_CAT");
		stmt.columns[1].setColName("TABLE_SCHEM");
		// Positions 7 and 9 of the sp_statistics output are renamed to the JDBC ordinal and
		// sort-order names.
		stmt.columns[7].setColName("ORDINAL_POSITION");
		stmt.columns[9].setColName("ASC_OR_DESC");

		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 * Answer the maximum number of hex characters in an inline binary literal.
	 * 
	 * @return  max number of hex characters.  Zero, if no limit
	 * @throws SQLException
	 */
	public int getMaxBinaryLiteralLength() throws JSQLException 
	{
		return 0; // no limit
	}

	/**
	 * Answer the maximum catalog name length for this database.
	 * 
	 * @return  the max number of characters in a catalog name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxCatalogNameLength() throws JSQLException 
	{
		return 128; // taken from sysname sql type def
	}

	/**
	 * Answer the maximum number of characters for a character literal.
	 *   
	 * @return the maximum number of characters that are allowed for a character literal.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxCharLiteralLength() throws JSQLException
	{
		return 0;
	}

	/**
	 * Answer the maximum length of a single column name in this database
	 * 
	 * @return the maximum number of characters in a column name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnNameLength()throws JSQLException
	{
		return 128;
	}

	/**
	 *  Answer the maximum number of columns allowed in a GROUP BY clause
	 *  
	 * @return  the maximum number of columns allowed in a GROUP BY clause
	 *        Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnsInGroupBy() throws JSQLException 
	{
		return 16;
	}

	/**
	 * Answer the maximum number of columns allowed in an index.
	 * 
	 * @return  the maximum number of columns allowed in an index.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnsInIndex() throws JSQLException 
	{
		return 16;
	}

	/**
	 *  Answer the maximum number of columns allowed in an ORDER BY clause.
	 *  
	 * @return  the maximum number of columns allowed in an ORDER BY clause.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnsInOrderBy() throws JSQLException 
	{
		return 16;
	}

	/**
	 *  Answer the maximum number of columns allowed in a SELECT list.
	 *  
	 * @return  the maximum number of columns allowed in a SELECT list.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnsInSelect() throws JSQLException
	{
		return 0;
	}

	/**
	 * Answer the maximum number of columns allowed in a table.
	 * 
	 * @return the maximum number of columns allowed in a table.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxColumnsInTable() throws JSQLException 
	{
		return 250;
	}

	/**
	 * Answer the maximum number of concurrent connections to this database.
	 * 
	 * @return the maximum number of simultaneous connections.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxConnections()throws JSQLException
	{
		return 0; // no limit
	}

	/**
	 * Answer the maximum length of a cursor name
	 * 
	 * @return the maximum number of characters in a cursor name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxCursorNameLength()throws JSQLException
	{
		return 18;
	}

	/**
	 *  Answer the maximum number of bytes allowed for an index, including all of the
	 *  parts of the index.
	 *  
	 * @return the maximum number of bytes allowed.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxIndexLength()throws JSQLException
	{
		return 0;
	}

	/**
	 *   Answer the maximum length of a procedure name in this database.
	 *  
	 * @return maximum number of characters in a procedure name
	 * @throws SQLException
	 */
	public int getMaxProcedureNameLength()throws JSQLException
	{
		return 128;
	}

	/**
	 * Answer the maximum number of bytes in a single row in this database
	 * 
	 * @return  the maximum number of bytes in a single row in this database.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxRowSize() throws JSQLException 
	{
		return 1963;
	}

	/**
	 *  Answer the maximum length of a schema name in this database.
	 *   
	 * @return the maximum number of characters in a schema name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxSchemaNameLength()throws JSQLException
	{
		return 128;
	}

	/**
	 * Answer the maximum length of a SQL statement.
	 * 
	 * @return the maximum number of characters in a single SQL statement.  Zero if no limit.
	 * @throws SQLException
	 */
	public int getMaxStatementLength()throws JSQLException
	{
		return 0;	
	}

	/**
	 * Answer the maximum number of active Statement objects available
	 * 
	 * @return the maximum number of simultaneously open statements.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxStatements()throws JSQLException
	{
		return 0; // no limit
	}

	/**
	 *   Answer the maximum length of a table name for the database.
	 *   
	 * @return the maximum number of characters in a table name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxTableNameLength()throws JSQLException
	{
		return 128;
	}

	/**
	 * Answer the maximum number of tables which can be in a SELECT statement.
	 *  
	 * @return the maximum number of tables.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxTablesInSelect()throws JSQLException
	{
		return 0; // no limit
	}

	/**
	 *   Answer the maximum number of characters in a user name.
	 *  
	 * @return the maximum number of characters in a user name.  Zero if no limit
	 * @throws SQLException
	 */
	public int getMaxUserNameLength()throws JSQLException
	{
		return 128;
	}

	/**
	 *   Answer the math functions.
	 *     
	 * @return a list of numeric functions that this database supports
	 * @throws SQLException
	 */
	public String getNumericFunctions()throws JSQLException
	{
		return "";
	}

	/**
	 *  Answer ResultSet describing the primary key columns.
	 * @param cat  PKCatalog or null
	 * @param schema  PKschema (owner
	 * @param table  PKtable
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getPrimaryKeys (String cat, String schema, String table)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (cat);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}

		String s = paramString (null,cat,schema,table,false,null,true,false);
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_pkeys " + s);
		stmt.columns[0].setColName("TABLE_CAT");
		stmt.columns[1].setColName("TABLE_SCHEM");

		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog(sOrgCat);
		}
		}
	
		return rs;
	}

	/**
	 *  Answer a ResultSet describing the parameters and result columns of
	 *  a procedure.
	 *  
	 * @param sCatalog  catalog name.  null == all catalogs
	 * @param sSchema  schema.  Null == all schemas
	 * @param proc  proc name.  Null == all procs
	 * @param col  column name.  Null == all columns
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getProcedureColumns (String sCatalog,
			String sSchema,
			String proc,
			String col) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (sCatalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}
    
		// sp_stored_procedures and sp_sproc_columns use @sp_ and @procedure_ parameter names,
		// which paramString cannot produce, so the string is built here.
		String s = " ";
    
		if (sCatalog != null)
		{
			s += "@procedure_qualifier = '" + escapeQuotes (sCatalog) + "'";
		}
		else
		{
			s += "@procedure_qualifier = null";
		}
    
		if (sSchema != null)
		{
			s += ", @procedure_owner = '" + escapeQuotes (sSchema) + "'";
		}
		else
		{
			s += ", @procedure_owner = null";
		}
    
		if (proc != null)
		{
			s += ", @procedure_name = '" + escapeQuotes (proc) + "'";
		}
		else
		{
			s += ", @procedure_name = null";
		}
    
		if (col != null)
		{
			s += ", @column_name = '" + escapeQuotes (col) + "'";
		}
		else
		{
			s += ", @column_name = null";
		}
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_sproc_columns " + s + ", @ODBCVer=3");
		stmt.columns[0].setColName("PROCEDURE_CAT");
		stmt.columns[1].setColName("PROCEDURE_SCHEM");
    
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog (sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 *  Answer a description of stored procedures available in the database.
	 *  
	 * @param sCatalog  name.  Search by catalog name.  Null == all catalogs
	 * @param sSchema  pattern.  Search by schema name.  Null == all schemas
	 * @param proc  pattern.  Search by procedure name.  Null == all procedures
	 * @return
	 * @throws SQLException  if database access error occurs
	 */
	public ResultSet getProcedures (String sCatalog,
			String sSchema,
			String proc) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (sCatalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}
    
    
		String s = " ";
    
		if (sCatalog != null)
		{
			s += "@sp_qualifier = '" + escapeQuotes (sCatalog) + "'";
		}
		else
		{
			s += "@sp_qualifier = null";
		}
    
		if (sSchema != null)
		{
			s += ", @sp_owner = '" + escapeQuotes (sSchema) + "'";
		}
		else
		{
			s += ", @sp_owner = null";
		}
    
		if (proc != null)
		{
			s += ", @sp_name = '" + escapeQuotes (proc) + "'";
		}
		else
		{
			s += ", @sp_name = null";
		}
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_stored_procedures " + s);
		stmt.columns[0].setColName("PROCEDURE_CAT");
		stmt.columns[1].setColName("PROCEDURE_SCHEM");
		
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog (sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 * Answer the database vendor's perferred term for "stored procedure"
	 * 
	 * @return  the native term for procedure
	 * @throws SQLException
	 */
	public String getProcedureTerm() throws JSQLException 
	{
		return "stored procedure";
	}

	/**
	 *  Answer the schema names available in this database
	 *   
	 * @return a ResultSet with name TABLE_SCHEM 
	 * @throws SQLException  if database access error occurs
	 */
	public ResultSet getSchemas () throws SQLException
	{
		String sql = "SELECT name AS TABLE_SCHEM, NULL as TABLE_CATALOG FROM ";

		// The schema source depends on the server major version: 9 and above read sys.schemas,
		// older ones read logins from dbo.sysusers.
		if (getDatabaseMajorVersion() >= 9)
			sql += "sys.schemas";
		else
			sql += "dbo.sysusers WHERE islogin = 1";

		sql += " ORDER BY TABLE_SCHEM";

		return getResultSet (sql);
	}

	/**
	 *  Answer the database vendor's preferred term for schema
	 *  
	 * @return  a string like "owner"
	 * @throws SQLException
	 */
	public String getSchemaTerm()throws JSQLException
	{
		return "owner";
	}

	/**
	 *   Answer the SQL wildcard escape character
	 *   
	 * @return  the character used to escape wildcarts
	 * @throws SQLException
	 */
	public String getSearchStringEscape() throws JSQLException 
	{
		return "?";
	}

	/**
	 * Answer the reserved SQL words.  Not the same as core SQL words
	 * 
	 * @return  a string containing the reserved words
	 * @throws SQLException
	 */
	public String getSQLKeywords() throws JSQLException 
	{
		return "arith_overflow,break,browse,bulk,char_convert,checkpoint,clustered,commit," +
		 "compute,confirm,controlrow,data_pgs,database,dbcc,disk,dummy," +
		 "dump,endtran,errlvl,errorexit,exit,fillfactor,holdlock," +
		 "identity_insert,if,kill,lineno,load,mirror,mirrorexit," +
		 "noholdlock,nonclustered,numeric_truncation,offsets,once,over," +
		 "perm,permanent,plan,print,proc,processexit,raiserror," +
		 "read,readtext,reconfigure,replace,reserved_pgs,return,role," +
		 "rowcnt,rowcount,rule,save,setuser,shared,shutdown,some," +
		 "statistics,stripe,syb_identity,syb_restree,syb_terminate,temp," +
		 "textsize,tran,trigger,truncate,tsequal,used_pgs,user_option," +
		 "waitfor,while,writetext";
	}

	/**
	 *  Answer the string functions.
	 *  
	 * @return a list of string functions supported by this database
	 * @throws SQLException
	 */
	public String getStringFunctions() throws JSQLException 
	{
		return "";
	}

	/**
	 *  Answer the system functions.
	 *  
	 * @return a list of system functions supported by this database
	 * @throws SQLException
	 */
	public String getSystemFunctions() throws JSQLException
	{
		return "";
	}

	/**
	 *   Answer a description of access rights for each table available in this database.
	 *   
	 * @param catalog  the catalog name.  Null == all catalogs
	 * @param schema  the schema name.  Null == all schemas
	 * @param table  the table name.  Null == all tables
	 * @return  ResultSet by sp_table_privileges
	 * @throws SQLException  if database error occurs
	 */
	public ResultSet getTablePrivileges (String catalog,
			String schema,
			String table) throws JSQLException
			{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}
    
		String s = "exec sp_table_privileges " + paramString (null,catalog,schema,table,false,null,true,false);
		
		ResultSet rs;
		try
		{
		rs = getResultSet (s);
		stmt.columns[0].setColName("TABLE_CAT");
		stmt.columns[1].setColName("TABLE_SCHEM");
    
		}
		finally
		{
		if ( sOrgCat != null)
		{
			connection.setCatalog (sOrgCat);
		}
		}
		
		return rs;
			}

	/**
	 *  Answer the table types available in this database.
	 *  
	 * @return a description of table types:
	 * 	TABLE,
	 * 	VIEW,
	 * 	SYSTEM TABLE
	 * @throws SQLException
	 */
	public ResultSet getTableTypes() throws JSQLException 
	{
		String s;
		// The alias on the first SELECT names the single column for the whole UNION.
		s = "SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'"; 

		return getResultSet (s);
	}

	/**
	 *   Answer the date and time functions.
	 *  
	 * @return  a list of time and date functions supported by this database
	 * @throws SQLException
	 */
	public String getTimeDateFunctions() throws JSQLException
	{
		return "";
	}

	/**
	 * Answer description of standard SQL types supported by this database.
	 * See ResultSet description for details
	 * 
	 * @return a ResultSet for each SQL type.  Ordered by DATA_TYPE first, then best match
	 * @throws SQLException
	 */
	public ResultSet getTypeInfo () throws JSQLException 
	{
		ResultSet rs = getResultSet ("sp_datatype_info @ODBCVer=3");
		// Only position 10 needs a new name to match the JDBC type info columns.
		stmt.columns[10].setColName("FIXED_PREC_SCALE");
		return rs;
	}

	/**
	 * Answer the database URL associated with this database connection.
	 * 
	 * @return  the URL
	 * @throws SQLException  if a database error occurs
	 */
	public String getURL() throws SQLException
	{
		if (null == connection.getConnectionProperties())
		{
			return "jdbc:JSQLConnect://";
		}
		
		StringBuilder url = new StringBuilder ("jdbc:JSQLConnect://");
		// A clone is used so removing keys here does not change the connection's own properties.
		// "url" is dropped so it is not repeated as a suffix.
		Properties properties = (Properties) connection.getConnectionProperties().clone();
		properties.remove ("url");
		
		Object serverName = properties.remove (ConnectionProperty.SERVER_NAME.getName());
		Object instanceName = properties.remove (ConnectionProperty.INSTANCE_NAME.getName());
		Object portNumber = properties.remove (ConnectionProperty.PORT_NUMBER.getName());
		
		// Without a server name, only the prefix is returned, even if other properties are set.
		if (serverName == null)
		{
			return url.toString();
		}
		
		url.append (serverName);
		
		if (instanceName != null)
		{
			url.append ("\\").append (instanceName);
		}
		
		if (portNumber != null)
		{
			url.append (":").append (portNumber);
		}
		
		// The remaining properties follow the hash order of Properties, not the order they were
		// set.
		for (Map.Entry<Object, Object> el : properties.entrySet()) 
		{
			url.append ("/").append (el.getKey()).append ("=").append (el.getValue());
		}

		return url.toString();
	}

	/**
	 *  Answer database user as known by this database
	 *  
	 * @return  the database user name
	 * @throws SQLException  if a database error occurs
	 */
	public String getUserName() throws JSQLException 
	{
		JSQLStatement s = null;
		JSQLResultSet rs = null;
		String result = "";

		try
		{
			s = (JSQLStatement)connection.createInternalStatement();
			rs = (JSQLResultSet) s.executeQuery ("SELECT system_user;");

			// With no row, null is returned, not the empty default.
			if(!rs.next())
			{
				return null;
			}

			result = rs.getString (1);
		}
		catch (Exception e ) 
		{
			// Any failure, including a cast or a query error, is rethrown as JSQLException with
			// only the message kept.
			throw new JSQLException(null, e.getMessage(), null, 0, false);
		}
		finally
		{
			// Both are closed on every path, including the early null return.
			if(rs != null)
			{
				rs.close();            
			}
			if(s != null)
			{
				s.close();            
			}
		}

		return result;
	}

	/**
	 *  Answer a description of a table's columns that are automatically
	 *  updated when any value in a row is updated.
	 *  
	 * @param catalog
	 * @param schema
	 * @param table
	 * @throws SQLException
	 */
	public ResultSet getVersionColumns (String catalog, String schema, String table)
	throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch(SQLException e )
		{
			return emptyResultSet();
		}

		String s = paramString (null,catalog,schema,table,false,null,true,false);

		s += " ,@ODBCVer=3, @col_type= 'V', @scope ='T', @nullable = 'U'";
    
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_special_columns " + s);
		stmt.columns[4].setColName("COLUMN_SIZE");
		stmt.columns[5].setColName("BUFFER_LENGTH");
		stmt.columns[6].setColName("DECIMAL_DIGITS");

		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog (sOrgCat);
		}
		}
		
		return rs;
	}

	/**
	 * Answer YES to the question is the catalog name at the
	 * start of the fully qualified name.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean isCatalogAtStart() throws JSQLException
	{
		return true;
	}

	/**
	 * Answer NO to the question is the database in readonly mode
	 * @return
	 * @throws SQLException
	 */
	public boolean isReadOnly() throws JSQLException
	{
		return false;
	}

	/**
	 *   Answer YES to the question is null + nonnull = NULL
	 * @return
	 * @throws SQLException
	 */
	public boolean nullPlusNonNullIsNull() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer NO to the question are nulls are sorted at the end regardless of
	 *  sort order
	 *   
	 * @return
	 * @throws SQLException
	 */
	public boolean nullsAreSortedAtEnd() throws JSQLException 
	{
		return false;
	}

	/**
	 *   Answer NO to the question are nulls are sorted at the beginning regardless of
	 *   sort order
	 *   
	 * @return
	 * @throws SQLException
	 */
	public boolean nullsAreSortedAtStart() throws JSQLException 
	{
		return false;
	}

	/**
	 *  Answer YES to the question are nulls sorted as if the are higher
	 *  than other values.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean nullsAreSortedHigh () throws JSQLException 
	{
		return true;
	}

	/**
	 *  Answer NO to questions are nulls sorted as if they are lower than
	 *  other values.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean nullsAreSortedLow() throws JSQLException
	{
		return false;
	}

	/**
	 * Answer NO to the question are unquoted identifiers stored in lower case
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean storesLowerCaseIdentifiers () throws JSQLException
	{
		return false;
	}

	/**
	 * Answer NO to the question are quoted identifiers stored in lower case
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean storesLowerCaseQuotedIdentifiers () throws JSQLException
	{
		return false;
	}

	/**
	 * Answer YES to the question are unquoted identifiers stored in mixed case
	 *   
	 * @return
	 * @throws SQLException
	 */
	public boolean storesMixedCaseIdentifiers () throws JSQLException
	{
		return true;
	}

	/**
	 * Answer YES to the question are quoted identifiers stored in mixed case
	 * @return
	 * @throws SQLException
	 */
	public boolean storesMixedCaseQuotedIdentifiers () throws JSQLException
	{
		return true;
	}

	/**
	 * Answer NO to the question are unquoted identifiers stored in upper case
	 * @return
	 * @throws SQLException
	 */
	public boolean storesUpperCaseIdentifiers () throws JSQLException
	{
		return false;
	}

	/**
	 * Answer NO to the question are quoted identifiers stored in upper case
	 * @return
	 * @throws SQLException
	 */
	public boolean storesUpperCaseQuotedIdentifiers () throws JSQLException
	{
		return false;
	}

	/**
	 * Answer YES to question supports ALTER TABLE add columnName
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsAlterTableWithAddColumn() throws JSQLException
	{
		return true;
	}

	/**
	 *   Answer false to question supports ALTER TABLE drop column
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsAlterTableWithDropColumn() throws JSQLException
	{
		return false;
	}

	/**
	 * Answer YES to question supports ANSI92 entry level SQL
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsANSI92EntryLevelSQL() throws JSQLException
	{
		return true;
	}

	/**
	 *   Answer NO to question supports ANSI92 full SQL
	 *   @return
	 * @throws SQLException
	 */
	public boolean supportsANSI92FullSQL() throws JSQLException
	{
		return false;
	}

	/**
	 *  Answer False if database does not supprt ANSI92 intermediate SQL
	 *  @return
	 * @throws SQLException
	 */
	public boolean supportsANSI92IntermediateSQL() throws JSQLException 
	{
		return false;
	}

	/**
	 *   Answer YES to the question does the database support catalogs in Data manipulation statements
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCatalogsInDataManipulation() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer YES to the question does the database support catalogs in index definitions.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCatalogsInIndexDefinitions() throws JSQLException
	{
		return true; // create index catalog.ownmer.tablename..		
	}

	/**
	 *  Answer YES to question support catalogs in privilege definitions
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCatalogsInPrivilegeDefinitions() throws JSQLException
	{
		return true; //  grant select on catalog.owner.tablename to user...
	}

	/**
	 *   Answer NO to question does the database support catalogs in prodecure calls.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCatalogsInProcedureCalls() throws JSQLException
	{
		return false; 
	}

	/**
	 *  Answer NO to question does the database support catalogs in table definitions.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCatalogsInTableDefinitions() throws JSQLException
	{
		return false;
	}

	/**
	 *  Answer YES to the question does the database support column aliasing.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsColumnAliasing() throws JSQLException
	{
		return true; // SELECT total = list_price - (list_price * discount_original)
	}

	/**
	 * Answer YES to the question does the database supports the CONVERT function
	 * between SQL types.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsConvert () throws JSQLException 
	{
		return true;
	}

	/**
	 * Answer YES to the question does the database support the given CONVERT function between
	 * the sqlTypes passed in.
	 * 
	 * @param fromType
	 * @param toType
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsConvert (int fromType, int toType) 
	throws JSQLException 
	{
		return true;
	}

	/**
	 *  Answer YES to the question does the database support Core SQL grammar
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCoreSQLGrammar() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer YES to the question does the database support correlated subqueries.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsCorrelatedSubqueries() throws JSQLException
	{
		return true;
	}

	/**
	 *  Answer YES to the question does the databse support both DDL and DML in
	 *   a transaction.
	 * @return
	 */
	public boolean supportsDataDefinitionAndDataManipulationTransactions()
    {
		return true;
    }

	/**
	 * Answer NO to the question are only data manipulation statements supported in a transaction
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsDataManipulationTransactionsOnly() throws JSQLException
	{
		return false;
	}

	/**
	 * Answer false to question does the database support diff table names
	 * in correlation names.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsDifferentTableCorrelationNames() throws JSQLException
	{
		return false;
	}

	/**
	 * Answer YES to the question does the database support expressions in
	 * ORDER BY statements.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsExpressionsInOrderBy() throws JSQLException
	{
		return true;
	}

	/**
	 * Answer false.  does the database support the extended SQL grammar.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsExtendedSQLGrammar() throws JSQLException
	{
		return false;
	}

	/**
	 *   false.  does the databse support SQL Full Outer Joins
	 *   
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsFullOuterJoins () throws JSQLException 
	{
		return false;
	}

	/**
	 * YES  does the database support GROUP BY statements in SQL
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsGroupBy() throws JSQLException
	{
		return true;
	}

	/**
	 *   NO  does the database support using columns not in the SELECT
     *   statement in a GROUP BY clause, provided that all SELECT columns are included.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsGroupByBeyondSelect() throws JSQLException
	{
		return false;
	}

	/**
	 *  YES does the database support using a column that is not SELECTed
     *  in a GROUP BY clause.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsGroupByUnrelated() throws JSQLException
	{
		return true;
	}

	/**
	 *   YES does the databse support the SQL Integrity enhancement facility
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsIntegrityEnhancementFacility() throws JSQLException
	{
		return true;
	}

	/**
	 * true    does the databse support SQL LIKE escape clauses
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsLikeEscapeClause() throws JSQLException
	{
		return true;
	}

	/**
	 * false  does the DB support some SQL grammare OUTER JOIN grammar (restricted)
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsLimitedOuterJoins() throws JSQLException
	{
		return false;
	}

	/**
	 *  YES  does the database support the minimum SQL grammar
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsMinimumSQLGrammar() throws JSQLException
	{
		return true;
	}

	/**
	 *   does the database support mixed caase unquoted identifier treatment.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsMixedCaseIdentifiers() throws JSQLException
	{
		return false;
	}

	/**
	 *   does the databse support mixed case quoted  identifiers
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsMixedCaseQuotedIdentifiers () throws JSQLException 
	{
		return false;
	}

	/**
	 * true   does the databse support multiple ResultSets returned from a callable statement.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsMultipleResultSets () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the databse support multiple transactions over one connection.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsMultipleTransactions () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the database support non-nullable columns
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsNonNullableColumns() throws JSQLException
	{
		return true;
	}

	/**
	 * true     does the database support cursors that are kept open after a Transaction.commit is performed.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOpenCursorsAcrossCommit () throws JSQLException 
	{
		return true;
	}

	/**
	 * true    does the database support cursors that are kept open after a Transaction.rollback is performed
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOpenCursorsAcrossRollback () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the databse support keeping a statement open across a commit
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOpenStatementsAcrossCommit () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support keeping a statement open across a rollback.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOpenStatementsAcrossRollback () throws JSQLException 
	{
		return true;
	}

	/**
	 * false  does the database support using ORDER BY on columns that are not part of the SELECT lest
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOrderByUnrelated() throws JSQLException
	{
		return false;
	}

	/**
	 *   true  does the database support some form outer join
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsOuterJoins () throws JSQLException 
	{
		return true;
	}

	/**
	 *   true  does the database support positioned DELETE statements.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsPositionedDelete () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support positioned UPDATE.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsPositionedUpdate () throws JSQLException 
	{
		return true;
	}

	/**
	 *   true   does the database support schemas in Data manipulation statements.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSchemasInDataManipulation () throws JSQLException 
	{
		return true;
	}

	/**
	 * true    does the database support schemans in Indes definition statments.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSchemasInIndexDefinitions () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the data support schemes in privileges definition statements.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSchemasInPrivilegeDefinitions () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true  does the database support schemas in procedure calls
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSchemasInProcedureCalls () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the databse support schemas in table definitions.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSchemasInTableDefinitions () throws JSQLException 
	{
		return true;
	}

	/**
	 * true     does the databse support SELECT for UPDATE statements.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSelectForUpdate () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support stored procedure calls
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsStoredProcedures () throws JSQLException
	{
		return true;	
	}

	/**
	 *  true       does the database support subqueries in comparison expressions.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSubqueriesInComparisons () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the database support subqueries in EXISTS expressions.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSubqueriesInExists () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support subqueries in IN statements.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSubqueriesInIns () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support subqueries in quantified expression
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsSubqueriesInQuantifieds () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the database support table correlation names.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsTableCorrelationNames () throws JSQLException 
	{
		return true;
	}

	/**
	 * true    does the database support transactions at a specified isolation level
	 * @param level the specified isolation level
	 * @return  true if the specific isolation level is supported
	 * @throws SQLException
	 */
	public boolean supportsTransactionIsolationLevel(int level)throws JSQLException
	{
		// Only these four levels return true. TRANSACTION_NONE and any other value return false.
		return (level == Connection.TRANSACTION_REPEATABLE_READ ||
						level == Connection.TRANSACTION_READ_COMMITTED ||
						level == Connection.TRANSACTION_SERIALIZABLE ||
						level == Connection.TRANSACTION_READ_UNCOMMITTED);							
	}

	/**
	 * true     does the database support transactions.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsTransactions () throws JSQLException 
	{
		return true;
	}

	/**
	 * true   does the database support SQL UNION
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsUnion () throws JSQLException 
	{
		return true;
	}

	/**
	 *  true   does the databse support SQL UNION ALL.
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsUnionAll () throws JSQLException 
	{
		return true;
	}

	/**
	 *  false     does the database use a file for each table.
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean usesLocalFilePerTable () throws JSQLException 
	{
		return false;
	}

	/**
	 * false   does the database store tables in a local file
	 * @return
	 * @throws SQLException
	 */
	public boolean usesLocalFiles () throws JSQLException 
	{
		return false;
	}

	/**
	 * does the database support the given resultset type, options:
	 *   TYPE_SCROLL_INSENSITIVE
	 *   TYPE_SCROLL_SENSITIVE
	 *   TYPE_FORWARD_ONLY
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsResultSetType (int type) throws JSQLException
	{
		return true;
	}

	/**
	 * does the database support concurrencey in combination with given type
	 * options:
	 * CONCUR_READ_ONLY
	 * CONCUR_UPDATABLE
	 * @param type
	 * @param concurrency
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsResultSetConcurrency (int type,int concurrency)
	throws JSQLException
	{
		return true;							
	}

	/**
	 * true     are updates made by the cureent user visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean ownUpdatesAreVisible (int type) throws JSQLException
	{
		return true;
	}

	/**
	 * true     are deletes made by the current user visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean ownDeletesAreVisible (int type) throws JSQLException
	{
		return true;
	}
	
	/**
	 * true     are inserts made by the current user visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean ownInsertsAreVisible (int type) throws JSQLException
	{
		return true;
	}

	/**
	 * false    are updates made by others visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean othersUpdatesAreVisible (int type) throws JSQLException
	{
		return false;
	}

	/**
	 * false    are deletes made by others visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean othersDeletesAreVisible (int type)throws JSQLException
	{
		return false;
	}

	/**
	 * false    are inserts made by others visible?
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean othersInsertsAreVisible (int type)throws JSQLException
	{
		return false;							
	}

	/**
	 * can a visible row update be detected by calling ResultSet.rowUpdated
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean updatesAreDetected (int type)throws JSQLException
	{
		return true;
	}

	/**
	 * can a visible row delete be detected by calling ResultSet.rowDeleted
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean deletesAreDetected (int type)throws JSQLException
	{
		return true;							
	}

	/**
	 * can a visible row insert be detected by calling ResultSet.rowInserted
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public boolean insertsAreDetected (int type)throws JSQLException
	{
		return true;										
	}

	/**
	 *  This driver supports batch updates
	 *  
	 * @return
	 * @throws SQLException
	 */
	public boolean supportsBatchUpdates () throws JSQLException 
	{
		return true;										
	}

	/**
	 *   Answer a description of User Defined Types defined in a particular schema.
	 *   
	 * @param catalog
	 * @param schemaPattern
	 * @param typeNamePattern
	 * @param types
	 * @return
	 * @throws SQLException
	 */
	public ResultSet getUDTs (String catalog,
			String schemaPattern,
			String typeNamePattern,
			int[] types) throws JSQLException 
	{
		String sOrgCat = null;
		try
		{
			sOrgCat = switchCatalogs (catalog);
		}
		catch (SQLException e)
		{
			return emptyResultSet();
		}
    
		// This query is used only to get a statement and result set. The column descriptions are
		// then replaced by the seven UDT columns below.
		ResultSet rs;
		try
		{
		rs = getResultSet ("exec sp_tables @table_qualifier = null, "
			+ "@table_owner = null, "
			+ "@table_name = 'getUDTDummy'");

		int nCols;
		nCols = 7;
		ColumnData c[] = new ColumnData[nCols];
		c[0] = new ColumnData("TYPE_CAT");
		c[1] = new ColumnData("TYPE_SCHEM");
		c[2] = new ColumnData("TYPE_NAME");
		c[3] = new ColumnData("CLASS_NAME");
		c[4] = new ColumnData("DATA_TYPE");
		c[5] = new ColumnData("REMARKS");
		c[6] = new ColumnData("BASE_TYPE");

		// This replaces the column descriptions the query reported; the rows come from the
		// sp_tables call above.
		stmt.columns = c;
		
		}
		finally
		{
		if (sOrgCat != null)
		{
			connection.setCatalog (sOrgCat);
		}
		}
		
		return rs;
  }

	/**
	 * Answer the connection that produced the meta data
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection () throws JSQLException
	{
		return connection;
	}

	/**
	 * Answer the SQLSTATE type: X/Open or SQL99
	 * 
	 */
	public int getSQLStateType() throws JSQLException 
	{
		// A null connection gives the SQL99 state type.
		return	(connection != null && connection.isXopenStates())
						? DatabaseMetaData.sqlStateXOpen : DatabaseMetaData.sqlStateSQL99;
	}

	/**
	 *     Answer major database version
	 * @return
	 * @throws SQLException
	 */
	public int getDatabaseMajorVersion() throws SQLException
	{
		return connection.getLoginAck().getMajorVer();
	}

	/**
	 *     Answer minor database version
	 * @return
	 * @throws SQLException
	 */
	public int getDatabaseMinorVersion() throws SQLException
	{
		return connection.getLoginAck().getMinorVer();
	}

	/**
	 *     Answer major JDBC version
	 * @return
	 * @throws SQLException
	 */
	public int getJDBCMajorVersion() throws SQLException 
	{
		Attributes attributes;

		try
		{
			attributes = Util.getManifestAttributes();
		}
		catch (IOException e)
		{
			throw new SQLException (e);
		}

		if (attributes == null)
		{
			throw new SQLException();
		}

		// Reads JDBC-Version from the manifest. For example, "4.0" gives 4. The attribute must be
		// present and numeric.
		return Integer.parseInt (attributes.getValue ("JDBC-Version").split ("\\.")[0]);
	}

	/**
	 *     Answer minor JDBC version
	 * @return
	 * @throws SQLException
	 */
	public int getJDBCMinorVersion() throws SQLException 
	{
		Attributes attributes;

		try
		{
			attributes = Util.getManifestAttributes();
		}
		catch (IOException e)
		{
			throw new SQLException (e);
		}

		if (attributes == null)
		{
			throw new SQLException();
		}

		// For example, "4.0" gives 0. A value with no dot throws ArrayIndexOutOfBoundsException.
		return Integer.parseInt (attributes.getValue ("JDBC-Version").split ("\\.")[1]);
	}

	public int getResultSetHoldability() throws JSQLException
	{
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public boolean supportsResultSetHoldability(int holdability) throws JSQLException
	{
		return true;
	}

	public ResultSet getAttributes(
			String catalog,
			String schemaPattern,
			String typeNamePattern,
			String attributeNamePattern) throws JSQLException
	{
		return emptyResultSet();
	}

	public ResultSet getSuperTables(String catalog,
			String schemaPattern,
			String tableNamePattern) throws JSQLException
	{
		return emptyResultSet();
	}

	public ResultSet getSuperTypes(String catalog,
			String schemaPattern,
			String typeNamePattern) throws JSQLException
	{
		return this.emptyResultSet();
	}

	public boolean supportsGetGeneratedKeys() throws JSQLException
	{
		return true;
	}

	public boolean supportsMultipleOpenResults() throws JSQLException
	{
		return true;
	}

	public boolean supportsNamedParameters() throws JSQLException
	{
		return true;
	}

	public boolean supportsSavepoints() throws JSQLException
	{
		return true;
	}

	public boolean supportsStatementPooling() throws SQLException
	{
		return true;
	}

	public boolean locatorsUpdateCopy() throws SQLException
	{
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public ResultSet getClientInfoProperties() throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public ResultSet getFunctionColumns(String catalog,
			String schemaPattern,
			String functionNamePattern,
			String columnNamePattern) throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public ResultSet getFunctions(String catalog,
			String schemaPattern,
			String functionNamePattern) throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// isWrapperFor always returns false, so this always throws.
		if (isWrapperFor (iface))
		{
			return (T) this;
		}
		throw new SQLException ("com.zallevia.jsql.JSQLDatabaseMetaData is not a Wrapper for " + iface.toString());
	}

	/**
	 * Create and return a ResultSet with no rows
	 * @return
	 * @throws SQLException
	 */
	private ResultSet emptyResultSet ()
	throws JSQLException 
	{
		// This also replaces stmt, so stmt never points to an earlier query's statement once an
		// empty result has been returned.
		stmt = (JSQLStatement) connection.createInternalStatement();
		return new JSQLResultSet(stmt);
	}

	/**
	 * Run the SQL statement on a newly created internal statement
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	private ResultSet getResultSet (String sql)
	throws JSQLException 
	{
		// Every call makes a new internal statement and replaces stmt. Column renames done after
		// the next call would land on the wrong result set.
		stmt = (JSQLStatement) connection.createInternalStatement();
		return stmt.executeQuery (sql);
	}

	/**
	 * Double single quotes so the value can be placed inside a SQL string literal
	 * @param value
	 * @return
	 */
	private static String escapeQuotes (String value)
	{
		// Doubling quotes keeps a value inside its literal. For example, O'Brien becomes O''Brien.
		// Null stays null, and callers check for null before using the result.
		return (value == null) ? null : value.replace ("'", "''");
	}

	/**
	 * Build SP parameter string
	 * @param sPrefix
	 * @param sCatalog
	 * @param sSchema
	 * @param sTable
	 * @param bCol
	 * @param sCol
	 * @return
	 */
	private String paramString (String sPrefix,
			String sCatalog,
			String sSchema,
			String sTable,
			boolean bCol,
			String sCol,
			boolean addTablePrefix,
			boolean addPatternSuffix)
	{
		// Builds stored procedure arguments. Null values become the SQL keyword null, and non-null
		// values become quoted literals. For example, ("pk","db",null,"T",false,null,true,false)
		// gives " @pktable_qualifier = 'db', @pktable_owner = null, @pktable_name = 'T' ".
		String s = " ";
		String p = (sPrefix == null) ? "" : sPrefix;
		String tablePrefix = (addTablePrefix) ? "table_" : "";
		// With addPatternSuffix the owner and name parameters become, for example,
		// @table_owner_pattern. The qualifier parameter never gets the suffix.
		String patternSuffix = (addPatternSuffix) ? "_pattern" : "";

		if (sCatalog != null)
		{
			s += ("@" + p + tablePrefix + "qualifier = '" + escapeQuotes (sCatalog) + "'");
		}
		else
		{
			s += ("@" + p + tablePrefix + "qualifier = null");
		}

		if (sSchema != null)
		{
			s += (", @" + p + tablePrefix + "owner" + patternSuffix + " = '" + escapeQuotes (sSchema) + "'");
		}
		else
		{
			s += (", @" + p + tablePrefix + "owner" + patternSuffix + " = null");
		}

		if (sTable != null)
		{
			s += (", @" + p + tablePrefix + "name" + patternSuffix + " = '" + escapeQuotes (sTable) + "'");
		}
		else
		{
			s += (", @" + p + tablePrefix + "name" + patternSuffix + " = null");
		}

		if (bCol)
		{
			// The column parameter takes the prefix but never "table_". With prefix "pk" it is
			// @pkcolumn_name.
			if (sCol != null)
			{
				s += (", @" + p + "column_name = '" + escapeQuotes (sCol) + "'");
			}
			else
			{
				s += (", @" + p + "column_name = null");
			}
		}

		return s + " ";
	}

	/**
	 * Switch the current database to the given catalog.  Return the
	 * previous database to restore afterwards, or null if the catalog
	 * is null, unchanged, or there was no previous database.
	 * @param catalog
	 * @return
	 * @throws SQLException
	 */
	private String switchCatalogs (String catalog)
	throws JSQLException 
	{
		// Returns the catalog to restore later, or null when no restore is needed. That is the
		// case for a null catalog, a catalog equal to the current one after trimming both, or a
		// current catalog that was empty.
		if (catalog == null)
		{
			return null;
		}

		String sCurr = connection.getCatalog().trim();
		String sNew = catalog.trim();

		if (sCurr.equals (sNew))
		{
			return null;
		}
		else
		{
			// The switch happens before the empty-current check, so an empty current catalog still
			// gets switched but is never restored.
			connection.setCatalog (sNew);
			if (sCurr.length() == 0)
			{
				return null;
			}
		}
		return sCurr;
	}

	private String getTempTableFullName (String table)
	{
		Statement statement = null;
		ResultSet rs = null;

		try
		{
			try
			{
				statement = connection.createInternalStatement();
				rs = statement.executeQuery ("EXEC tempdb..sp_help '" + escapeQuotes (table) + "'");
				// The result of next() is not checked. With no row, getString throws, and the
				// catch turns that into null.
				rs.next();
				return rs.getString ("Name");
			}
			finally
			{
				if (statement != null)
				{
					statement.close();
				}
				if (rs != null)
				{
					rs.close();
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// JDBC 4.1

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
	throws SQLException
	{
		return emptyResultSet();
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return false;
	}
}
