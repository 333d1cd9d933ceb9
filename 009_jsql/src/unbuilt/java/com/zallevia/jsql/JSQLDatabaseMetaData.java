/*
 * Answers JDBC metadata questions for a connection. Some answers are fixed values; others come
 * from catalog stored procedures or from queries on system tables. A catalog-aware lookup first
 * calls switchCatalog to move the connection to the requested catalog. It then builds an exec
 * string with buildQualifierArgs and escapeLiteral, runs it on the one statement created in the
 * constructor, and renames some result columns to their JDBC labels. A finally block then switches
 * the connection back to the catalog that was current before. Every query run on the shared
 * statement is stored in the resultSet field and returned, so each such call overwrites the
 * previous one.
 */
package com.zallevia.jsql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JSQLDatabaseMetaData implements DatabaseMetaData {
   /**
    * The connection whose catalog is switched and restored around lookups; it also supplies the
    * URL, the server version string and the shared statement.
    */
   private JSQLConnection connection;
   /**
    * The one statement created in the constructor and reused by every metadata query except
    * getUserName; column renames are applied to its columns descriptors after each query.
    */
   private JSQLStatement statement;
   /**
    * Holds the most recent metadata result; each lookup overwrites it and returns that same
    * object.
    */
   private JSQLResultSet resultSet;
   /**
    * Chooses whether getSchemas tests the sid or the suid column of sysusers; set only by the
    * constructor.
    */
   private boolean useSid = true;

   /**
    * Each metadata object creates its statement once, here, and keeps it for every later lookup.
    */
   public JSQLDatabaseMetaData(JSQLConnection connection, boolean useSid) {
      this.connection = connection;
      this.useSid = useSid;

      // If createStatement throws, the exception is printed rather than rethrown and statement
      // stays null.
      try {
         this.statement = (JSQLStatement)this.connection.createStatement();
      } catch (SQLException e) {
         e.printStackTrace();
      }

   }

   public boolean allProceduresAreCallable() throws JSQLException {
      return true;
   }

   public boolean allTablesAreSelectable() throws JSQLException {
      return true;
   }

   public boolean dataDefinitionCausesTransactionCommit() throws JSQLException {
      return false;
   }

   public boolean dataDefinitionIgnoredInTransactions() throws JSQLException {
      return false;
   }

   public boolean doesMaxRowSizeIncludeBlobs() throws JSQLException {
      return false;
   }

   public ResultSet getCatalogs() throws JSQLException {
      // Reads database names from master's sysdatabases rather than from the current catalog, so
      // no catalog switch is needed; names come back upper-cased under the JDBC label TABLE_CAT,
      // ordered by their stored name.
      String sql = "SELECT UPPER(name) AS TABLE_CAT FROM master.dbo.sysdatabases order by name";
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      return this.resultSet;
   }

   public String getCatalogSeparator() throws JSQLException {
      return ".";
   }

   public String getCatalogTerm() throws JSQLException {
      return "database";
   }

   // Doubles single quotes so a value can sit inside a quoted T-SQL literal.
   private static String escapeLiteral(String value) {
      // Example: O'Brien becomes O''Brien, which the server reads back as O'Brien inside '...'.
      return value.replace("'", "''");
   }

   // Builds the "@table_qualifier = ..., @table_owner = ..." argument list for the catalog stored procedures;
   // the prefix (e.g. "pk" or "fk") is put in front of each parameter name.
   protected final String buildQualifierArgs(String prefix, String qualifier, String owner, String tableName, boolean withColumn, String columnName) {
      // Starts with a space so the result can follow the exec command directly. Example: prefix
      // "pk", qualifier "sales", owner null, table "O'Hara", withColumn false gives "
      // @pktable_qualifier = 'sales', @pktable_owner = null, @pktable_name = 'O''Hara' ".
      String args = " ";
      String paramPrefix = prefix;
      // A null prefix gives the plain parameter names used by sp_tables, sp_columns and the
      // others; getCrossReference, getExportedKeys and getImportedKeys pass "pk" or "fk" to
      // address the two sides of sp_fkeys.
      if (prefix == null) {
         paramPrefix = "";
      }

      if (qualifier != null) {
         args = args + "@" + paramPrefix + "table_qualifier = '" + escapeLiteral(qualifier) + "'";
      } else {
         // A null argument is sent as SQL null rather than left out, so each parameter is always
         // named explicitly in the call.
         args = args + "@" + paramPrefix + "table_qualifier = null";
      }

      if (owner != null) {
         args = args + ", @" + paramPrefix + "table_owner = '" + escapeLiteral(owner) + "'";
      } else {
         args = args + ", @" + paramPrefix + "table_owner = null";
      }

      if (tableName != null) {
         args = args + ", @" + paramPrefix + "table_name = '" + escapeLiteral(tableName) + "'";
      } else {
         args = args + ", @" + paramPrefix + "table_name = null";
      }

      // Only getColumnPrivileges and getColumns pass true; every other caller's procedure gets no
      // column_name argument.
      if (withColumn) {
         if (columnName != null) {
            args = args + ", @" + paramPrefix + "column_name = '" + escapeLiteral(columnName) + "'";
         } else {
            args = args + ", @" + paramPrefix + "column_name = null";
         }
      }

      // The trailing space separates the list from the extra ", @param = ..." text that several
      // callers append.
      args = args + " ";
      return args;
   }

   public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws JSQLException {
      // Stays null when no switch happened, which tells the finally block there is nothing to
      // restore.
      String previousCatalog = null;

      try {
         // If the switch throws, the method returns a new JSQLResultSet on the shared statement
         // without running the procedure, instead of passing the exception on.
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String command = "exec sp_column_privileges ";
      String args = this.buildQualifierArgs((String)null, catalog, schema, table, true, columnNamePattern);
      // Example: catalog null, schema dbo, table t, pattern c% gives "exec sp_column_privileges
      // @table_qualifier = null, @table_owner = 'dbo', @table_name = 't', @column_name = 'c%' ".
      String sql = command + args;
      try {
      // The renames must follow executeQuery because they address the columns of the query just
      // run; positions 0 and 1 get the JDBC labels TABLE_CAT and TABLE_SCHEM.
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[0].name = "TABLE_CAT";
      this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      } finally {
      // Runs whether or not the query throws, so the connection is put back in its previous
      // catalog on both paths.
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws JSQLException {
      String previousCatalog = null;

      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      // The column argument is not used here; the type filter is appended separately below.
      String args = this.buildQualifierArgs((String)null, catalog, schemaPattern, tableNamePattern, false, (String)null);
      int i;
      String sql;
      // A null types array leaves @table_type out of the call entirely; an empty array still sends
      // @table_type = ''.
      if (types != null) {
         sql = "'";

         // Builds one quoted value holding a comma-separated list of quoted type names. Example:
         // {"TABLE","VIEW"} gives '''TABLE'',''VIEW''', which the server reads as 'TABLE','VIEW'.
         // Because of the double escaping, a quote inside a type name becomes four quotes, one
         // doubling per quoting layer.
         for(i = 0; i < types.length; ++i) {
            if (i > 0) {
               sql = sql + ",";
            }

            // each type is a quoted literal nested inside the outer quoted parameter value
            sql = sql + "''" + escapeLiteral(escapeLiteral(types[i])) + "''";
         }

         sql = sql + "'";
         args = args + ", @table_type = " + sql;
      }

      // sql is reused here: the type list has already been copied into args, so the variable can
      // now hold the command.
      sql = "exec sp_tables ";
      sql = sql + args;
      try {
         this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
         this.statement.columns.descriptors[0].name = "TABLE_CAT";
         this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      } finally {
         if (previousCatalog != null) {
            this.connection.setCatalog(previousCatalog);
         }
      }

      return this.resultSet;
   }

   // Switches the connection to the given catalog and returns the previous one, or null if nothing changed.
   private String switchCatalog(String catalog) throws JSQLException {
      Object unused = null;
      // Read before the null check, so the connection is asked for its catalog even when no switch
      // is wanted.
      String current = this.connection.getCatalog();
      // A null catalog means stay in the current one: nothing is switched and null tells the
      // caller there is nothing to restore.
      if (catalog == null) {
         return null;
      } else if (current.equals(catalog)) {
         return null;
      } else {
         // The old name is returned only after setCatalog succeeds; if it throws, the caller's
         // catch handles it and no restore is attempted.
         this.connection.setCatalog(catalog);
         return current;
      }
   }

   public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws JSQLException {
      String previousCatalog = null;

      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_columns ";
      String args = "";
      args = this.buildQualifierArgs((String)null, catalog, schemaPattern, tableNamePattern, true, columnNamePattern);
      // Appended right after the trailing space of the list, giving e.g. "... @column_name = null
      // ,@ODBCVer=3".
      args = args + ",@ODBCVer=3";
      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[0].name = "TABLE_CAT";
      this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      // Positions 6 to 9 become COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS and NUM_PREC_RADIX so
      // callers can read them by JDBC name; this relies on the procedure returning its columns in
      // that order.
      this.statement.columns.descriptors[6].name = "COLUMN_SIZE";
      this.statement.columns.descriptors[7].name = "BUFFER_LENGTH";
      this.statement.columns.descriptors[8].name = "DECIMAL_DIGITS";
      this.statement.columns.descriptors[9].name = "NUM_PREC_RADIX";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      // Differs from getVersionColumns only in @col_type and in taking scope and nullable from the
      // caller.
      String sql = this.buildQualifierArgs((String)null, catalog, schema, table, false, (String)null) + ",@ODBCVer=3 ";
      sql = sql + ", @col_type = 'R'";
      // Any nonzero JDBC scope sends @scope = 'T'; bestRowTransaction (1) and bestRowSession (2)
      // send the same value, while bestRowTemporary (0) leaves the parameter out.
      if (scope != 0) {
         sql = sql + ", @scope = 'T'";
      }

      // nullable true sends 'U', false sends 'O'.
      if (nullable) {
         sql = sql + ", @nullable = 'U'";
      } else {
         sql = sql + ", @nullable = 'O'";
      }

      // The exec prefix goes on last because the argument text was built first.
      sql = "exec sp_special_columns " + sql;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      // Here positions 4 to 6 get the renames, not 6 to 8 as in getColumns.
      this.statement.columns.descriptors[4].name = "COLUMN_SIZE";
      this.statement.columns.descriptors[5].name = "BUFFER_LENGTH";
      this.statement.columns.descriptors[6].name = "DECIMAL_DIGITS";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         // Only the primary side's catalog is switched to; the foreign catalog reaches the server
         // only as @fktable_qualifier.
         previousCatalog = this.switchCatalog(primaryCatalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_fkeys ";
      String primaryArgs = "";
      primaryArgs = this.buildQualifierArgs("pk", primaryCatalog, primarySchema, primaryTable, false, (String)null);
      // The comma joins the two lists, e.g. "... @pktable_name = 'orders' , @fktable_qualifier =
      // null, @fktable_owner = null, @fktable_name = 'lines' ".
      sql = sql + primaryArgs + ",";
      sql = sql + this.buildQualifierArgs("fk", foreignCatalog, foreignSchema, foreignTable, false, (String)null);
      try {
      // Unlike the single-table lookups, no columns are renamed, so the procedure's own labels
      // come through.
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public String getDatabaseProductName() throws JSQLException {
      return "Microsoft SQL Server";
   }

   public String getDatabaseProductVersion() throws JSQLException {
      // Returns the version string held by the connection; no query is run.
      return this.connection.sSQLServerVersion;
   }

   public int getDefaultTransactionIsolation() throws JSQLException {
      // 2 is the value of Connection.TRANSACTION_READ_COMMITTED.
      return 2;
   }

   public int getDriverMajorVersion() {
      return DataTypes.getMajorVersion();
   }

   public int getDriverMinorVersion() {
      int minorVersion = 0;

      try {
         // Any exception during the conversion is swallowed, leaving the minor version at 0.
         minorVersion = (new Integer(DataTypes.getBuildNumber())).intValue();
      } catch (Exception e) {
      }

      return minorVersion;
   }

   public String getDriverName() throws JSQLException {
      return "NetDirect JSQLConnect";
   }

   public String getDriverVersion() throws JSQLException {
      // Example: major 3 and minor 7 give "3.07", and minor 15 gives "3.15"; the added zero keeps
      // two digits after the dot for minors 0 to 9.
      int minorVersion = this.getDriverMinorVersion();
      String version = this.getDriverMajorVersion() + ".";
      if (minorVersion < 10) {
         version = version + "0";
      }

      version = version + "" + minorVersion;
      return version;
   }

   public ResultSet getExportedKeys(String catalog, String schema, String table) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_fkeys ";
      String args = "";
      // The table is passed as the primary-key side of sp_fkeys, as JDBC exported keys require.
      args = this.buildQualifierArgs("pk", catalog, schema, table, false, (String)null);
      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public String getExtraNameCharacters() throws JSQLException {
      return "#@";
   }

   public String getIdentifierQuoteString() throws JSQLException {
      return "\"";
   }

   public ResultSet getImportedKeys(String catalog, String schema, String table) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_fkeys ";
      String args = "";
      // Same call as getExportedKeys, but the table goes in as the foreign-key side, giving the
      // keys it imports.
      args = this.buildQualifierArgs("fk", catalog, schema, table, false, (String)null);
      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_statistics ";
      String args = "";
      args = this.buildQualifierArgs((String)null, catalog, schema, table, false, (String)null);
      // unique true sends 'Y', false sends 'F'.
      if (unique) {
         args = args + ",@is_unique = 'Y'";
      } else {
         args = args + ",@is_unique = 'F'";
      }

      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      // Besides the two label renames, positions 7 and 9 become ORDINAL_POSITION and ASC_OR_DESC.
      this.statement.columns.descriptors[0].name = "TABLE_CAT";
      this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      this.statement.columns.descriptors[7].name = "ORDINAL_POSITION";
      this.statement.columns.descriptors[9].name = "ASC_OR_DESC";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public int getMaxBinaryLiteralLength() throws JSQLException {
      // A result of 0 follows the JDBC convention for these limits: no limit, or the limit is not
      // known.
      return 0;
   }

   public int getMaxCatalogNameLength() throws JSQLException {
      return 128;
   }

   public int getMaxCharLiteralLength() throws JSQLException {
      return 0;
   }

   public int getMaxColumnNameLength() throws JSQLException {
      return 128;
   }

   public int getMaxColumnsInGroupBy() throws JSQLException {
      return 16;
   }

   public int getMaxColumnsInIndex() throws JSQLException {
      return 16;
   }

   public int getMaxColumnsInOrderBy() throws JSQLException {
      return 16;
   }

   public int getMaxColumnsInSelect() throws JSQLException {
      return 0;
   }

   public int getMaxColumnsInTable() throws JSQLException {
      return 250;
   }

   public int getMaxConnections() throws JSQLException {
      return 0;
   }

   public int getMaxCursorNameLength() throws JSQLException {
      return 18;
   }

   public int getMaxIndexLength() throws JSQLException {
      return 0;
   }

   public int getMaxProcedureNameLength() throws JSQLException {
      return 128;
   }

   public int getMaxRowSize() throws JSQLException {
      return 1963;
   }

   public int getMaxSchemaNameLength() throws JSQLException {
      return 128;
   }

   public int getMaxStatementLength() throws JSQLException {
      return 0;
   }

   public int getMaxStatements() throws JSQLException {
      return 0;
   }

   public int getMaxTableNameLength() throws JSQLException {
      return 128;
   }

   public int getMaxTablesInSelect() throws JSQLException {
      return 0;
   }

   public int getMaxUserNameLength() throws JSQLException {
      return 128;
   }

   public String getNumericFunctions() throws JSQLException {
      return "";
   }

   public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      // Uses the plain table parameters of buildQualifierArgs; the first two columns are
      // relabelled as in the other table lookups.
      String sql = "exec sp_pkeys ";
      String args = "";
      args = this.buildQualifierArgs((String)null, catalog, schema, table, false, (String)null);
      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[0].name = "TABLE_CAT";
      this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_sproc_columns ";
      // Written out by hand because sp_sproc_columns takes @procedure_ parameter names, which
      // buildQualifierArgs cannot produce: its prefix only goes in front of table_qualifier and
      // the other fixed names.
      String args = " ";
      if (catalog != null) {
         args = args + "@procedure_qualifier = '" + escapeLiteral(catalog) + "'";
      } else {
         args = args + "@procedure_qualifier = null";
      }

      if (schemaPattern != null) {
         args = args + ", @procedure_owner = '" + escapeLiteral(schemaPattern) + "'";
      } else {
         args = args + ", @procedure_owner = null";
      }

      if (procedureNamePattern != null) {
         args = args + ", @procedure_name = '" + escapeLiteral(procedureNamePattern) + "'";
      } else {
         args = args + ", @procedure_name = null";
      }

      if (columnNamePattern != null) {
         args = args + ", @column_name = '" + escapeLiteral(columnNamePattern) + "'";
      } else {
         args = args + ", @column_name = null";
      }

      sql = sql + args;
      sql = sql + ", @ODBCVer=3";
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      // Procedure lookups use the labels PROCEDURE_CAT and PROCEDURE_SCHEM instead of the table
      // ones.
      this.statement.columns.descriptors[0].name = "PROCEDURE_CAT";
      this.statement.columns.descriptors[1].name = "PROCEDURE_SCHEM";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_stored_procedures ";
      // Same hand-built pattern with the @sp_ parameter names; sp_stored_procedures gets no column
      // argument.
      String args = " ";
      if (catalog != null) {
         args = args + "@sp_qualifier = '" + escapeLiteral(catalog) + "'";
      } else {
         args = args + "@sp_qualifier = null";
      }

      if (schemaPattern != null) {
         args = args + ", @sp_owner = '" + escapeLiteral(schemaPattern) + "'";
      } else {
         args = args + ", @sp_owner = null";
      }

      if (procedureNamePattern != null) {
         args = args + ", @sp_name = '" + escapeLiteral(procedureNamePattern) + "'";
      } else {
         args = args + ", @sp_name = null";
      }

      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[0].name = "PROCEDURE_CAT";
      this.statement.columns.descriptors[1].name = "PROCEDURE_SCHEM";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public String getProcedureTerm() throws JSQLException {
      return "stored procedure";
   }

   public ResultSet getSchemas() throws JSQLException {
      // The quoted 'TABLE_SCHEM' after the column is an alias that gives the result its JDBC
      // label; no catalog switch is made.
      String prefix = "select sysusers.name 'TABLE_SCHEM' from sysusers where not ";
      String sql;
      // useSid picks the column tested for null; useSid true produces "... where not sid is null
      // order by sysusers.name".
      if (this.useSid) {
         sql = prefix + "sid";
      } else {
         sql = prefix + "suid";
      }

      sql = sql + " is null order by sysusers.name";
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      return this.resultSet;
   }

   public String getSchemaTerm() throws JSQLException {
      return "owner";
   }

   public String getSearchStringEscape() throws JSQLException {
      return "?";
   }

   public String getSQLKeywords() throws JSQLException {
      String keywords = "arith_overflow,break,browse,bulk,char_convert,checkpoint,clustered,commit,compute,confirm,controlrow,data_pgs,database,dbcc,disk,dummy,dump,endtran,errlvl,errorexit,exit,fillfactor,holdlock,identity_insert,if,kill,lineno,load,mirror,mirrorexit,noholdlock,nonclustered,numeric_truncation,offsets,once,over,perm,permanent,plan,print,proc,processexit,raiserror,read,readtext,reconfigure,replace,reserved_pgs,return,role,rowcnt,rowcount,rule,save,setuser,shared,shutdown,some,statistics,stripe,syb_identity,syb_restree,syb_terminate,temp,textsize,tran,trigger,truncate,tsequal,used_pgs,user_option,waitfor,while,writetext";
      return keywords;
   }

   public String getStringFunctions() throws JSQLException {
      return "";
   }

   public String getSystemFunctions() throws JSQLException {
      return "";
   }

   public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "exec sp_table_privileges ";
      String args = "";
      args = this.buildQualifierArgs((String)null, catalog, schemaPattern, tableNamePattern, false, (String)null);
      sql = sql + args;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[0].name = "TABLE_CAT";
      this.statement.columns.descriptors[1].name = "TABLE_SCHEM";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public ResultSet getTableTypes() throws JSQLException {
      // Returns three literal rows; the alias on the first SELECT names the single column for the
      // whole UNION.
      String sql = "SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'";
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      return this.resultSet;
   }

   public String getTimeDateFunctions() throws JSQLException {
      return "";
   }

   public ResultSet getTypeInfo() throws JSQLException {
      // No catalog switch; only position 10 is relabelled, to FIXED_PREC_SCALE.
      String sql = "sp_datatype_info @ODBCVer=3";
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[10].name = "FIXED_PREC_SCALE";
      return this.resultSet;
   }

   public String getURL() throws JSQLException {
      return this.connection.getUrl();
   }

   public String getUserName() throws JSQLException {
      JSQLStatement userStatement = null;
      JSQLResultSet userResult = null;
      String emptyName = "";

      String userName;
      try {
         // Uses its own statement, closed in finally, so this lookup replaces neither the shared
         // statement nor the resultSet field.
         userStatement = (JSQLStatement)this.connection.createStatement();
         userResult = (JSQLResultSet)userStatement.executeQuery("select USER_NAME()");
         // Only the first row is read; when the query returns no row the method returns null.
         if (userResult.next()) {
            userName = userResult.getString(1);
            return userName;
         }

         userName = null;
         return userName;
      } finally {
         // The result is closed before its statement; each is null-checked because createStatement
         // or executeQuery may have thrown before it was assigned.
         if (userResult != null) {
            userResult.close();
         }

         if (userStatement != null) {
            userStatement.close();
         }

      }
   }

   public ResultSet getVersionColumns(String catalog, String schema, String table) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      String sql = "";
      sql = this.buildQualifierArgs((String)null, catalog, schema, table, false, (String)null);
      // Column type, scope and nullable are fixed here; only the catalog, owner and table
      // arguments vary.
      sql = sql + " ,@ODBCVer=3, @col_type= 'V', @scope ='T', @nullable = 'U'";
      sql = "exec sp_special_columns " + sql;
      try {
      this.resultSet = (JSQLResultSet)this.statement.executeQuery(sql);
      this.statement.columns.descriptors[4].name = "COLUMN_SIZE";
      this.statement.columns.descriptors[5].name = "BUFFER_LENGTH";
      this.statement.columns.descriptors[6].name = "DECIMAL_DIGITS";
      } finally {
      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }
      }

      return this.resultSet;
   }

   public boolean isCatalogAtStart() throws JSQLException {
      return true;
   }

   public boolean isReadOnly() throws JSQLException {
      return false;
   }

   public boolean nullPlusNonNullIsNull() throws JSQLException {
      return false;
   }

   public boolean nullsAreSortedAtEnd() throws JSQLException {
      return false;
   }

   public boolean nullsAreSortedAtStart() throws JSQLException {
      return false;
   }

   public boolean nullsAreSortedHigh() throws JSQLException {
      return true;
   }

   public boolean nullsAreSortedLow() throws JSQLException {
      return false;
   }

   public boolean storesLowerCaseIdentifiers() throws JSQLException {
      return false;
   }

   public boolean storesLowerCaseQuotedIdentifiers() throws JSQLException {
      return false;
   }

   public boolean storesMixedCaseIdentifiers() throws JSQLException {
      return true;
   }

   public boolean storesMixedCaseQuotedIdentifiers() throws JSQLException {
      return true;
   }

   public boolean storesUpperCaseIdentifiers() throws JSQLException {
      return false;
   }

   public boolean storesUpperCaseQuotedIdentifiers() throws JSQLException {
      return false;
   }

   public boolean supportsAlterTableWithAddColumn() throws JSQLException {
      return true;
   }

   public boolean supportsAlterTableWithDropColumn() throws JSQLException {
      return false;
   }

   public boolean supportsANSI92EntryLevelSQL() throws JSQLException {
      return true;
   }

   public boolean supportsANSI92FullSQL() throws JSQLException {
      return false;
   }

   public boolean supportsANSI92IntermediateSQL() throws JSQLException {
      return false;
   }

   public boolean supportsCatalogsInDataManipulation() throws JSQLException {
      return true;
   }

   public boolean supportsCatalogsInIndexDefinitions() throws JSQLException {
      return true;
   }

   public boolean supportsCatalogsInPrivilegeDefinitions() throws JSQLException {
      return true;
   }

   public boolean supportsCatalogsInProcedureCalls() throws JSQLException {
      return false;
   }

   public boolean supportsCatalogsInTableDefinitions() throws JSQLException {
      return false;
   }

   public boolean supportsColumnAliasing() throws JSQLException {
      return true;
   }

   public boolean supportsConvert() throws JSQLException {
      return true;
   }

   public boolean supportsConvert(int fromType, int toType) throws JSQLException {
      return true;
   }

   public boolean supportsCoreSQLGrammar() throws JSQLException {
      return true;
   }

   public boolean supportsCorrelatedSubqueries() throws JSQLException {
      return true;
   }

   public boolean supportsDataDefinitionAndDataManipulationTransactions() {
      return true;
   }

   public boolean supportsDataManipulationTransactionsOnly() throws JSQLException {
      return false;
   }

   public boolean supportsDifferentTableCorrelationNames() throws JSQLException {
      return false;
   }

   public boolean supportsExpressionsInOrderBy() throws JSQLException {
      return true;
   }

   public boolean supportsExtendedSQLGrammar() throws JSQLException {
      return false;
   }

   public boolean supportsFullOuterJoins() throws JSQLException {
      return false;
   }

   public boolean supportsGroupBy() throws JSQLException {
      return true;
   }

   public boolean supportsGroupByBeyondSelect() throws JSQLException {
      return false;
   }

   public boolean supportsGroupByUnrelated() throws JSQLException {
      return true;
   }

   public boolean supportsIntegrityEnhancementFacility() throws JSQLException {
      return true;
   }

   public boolean supportsLikeEscapeClause() throws JSQLException {
      return true;
   }

   public boolean supportsLimitedOuterJoins() throws JSQLException {
      return false;
   }

   public boolean supportsMinimumSQLGrammar() throws JSQLException {
      return true;
   }

   public boolean supportsMixedCaseIdentifiers() throws JSQLException {
      return false;
   }

   public boolean supportsMixedCaseQuotedIdentifiers() throws JSQLException {
      return false;
   }

   public boolean supportsMultipleResultSets() throws JSQLException {
      return true;
   }

   public boolean supportsMultipleTransactions() throws JSQLException {
      return true;
   }

   public boolean supportsNonNullableColumns() throws JSQLException {
      return true;
   }

   public boolean supportsOpenCursorsAcrossCommit() throws JSQLException {
      return true;
   }

   public boolean supportsOpenCursorsAcrossRollback() throws JSQLException {
      return true;
   }

   public boolean supportsOpenStatementsAcrossCommit() throws JSQLException {
      return true;
   }

   public boolean supportsOpenStatementsAcrossRollback() throws JSQLException {
      return true;
   }

   public boolean supportsOrderByUnrelated() throws JSQLException {
      return false;
   }

   public boolean supportsOuterJoins() throws JSQLException {
      return true;
   }

   public boolean supportsPositionedDelete() throws JSQLException {
      return true;
   }

   public boolean supportsPositionedUpdate() throws JSQLException {
      return true;
   }

   public boolean supportsSchemasInDataManipulation() throws JSQLException {
      return true;
   }

   public boolean supportsSchemasInIndexDefinitions() throws JSQLException {
      return true;
   }

   public boolean supportsSchemasInPrivilegeDefinitions() throws JSQLException {
      return true;
   }

   public boolean supportsSchemasInProcedureCalls() throws JSQLException {
      return true;
   }

   public boolean supportsSchemasInTableDefinitions() throws JSQLException {
      return true;
   }

   public boolean supportsSelectForUpdate() throws JSQLException {
      return true;
   }

   public boolean supportsStoredProcedures() throws JSQLException {
      return true;
   }

   public boolean supportsSubqueriesInComparisons() throws JSQLException {
      return true;
   }

   public boolean supportsSubqueriesInExists() throws JSQLException {
      return true;
   }

   public boolean supportsSubqueriesInIns() throws JSQLException {
      return true;
   }

   public boolean supportsSubqueriesInQuantifieds() throws JSQLException {
      return true;
   }

   public boolean supportsTableCorrelationNames() throws JSQLException {
      return true;
   }

   /**
    * Reports every isolation level as supported without checking the argument.
    */
   public boolean supportsTransactionIsolationLevel(int level) throws JSQLException {
      return true;
   }

   public boolean supportsTransactions() throws JSQLException {
      return true;
   }

   public boolean supportsUnion() throws JSQLException {
      return true;
   }

   public boolean supportsUnionAll() throws JSQLException {
      return true;
   }

   public boolean usesLocalFilePerTable() throws JSQLException {
      return false;
   }

   public boolean usesLocalFiles() throws JSQLException {
      return false;
   }

   /**
    * Every result set type is reported as supported.
    */
   public boolean supportsResultSetType(int type) throws JSQLException {
      return true;
   }

   public boolean supportsResultSetConcurrency(int type, int concurrency) throws JSQLException {
      return true;
   }

   public boolean ownUpdatesAreVisible(int type) throws JSQLException {
      return true;
   }

   public boolean ownDeletesAreVisible(int type) throws JSQLException {
      return true;
   }

   public boolean ownInsertsAreVisible(int type) throws JSQLException {
      return true;
   }

   public boolean othersUpdatesAreVisible(int type) throws JSQLException {
      return true;
   }

   public boolean othersDeletesAreVisible(int type) throws JSQLException {
      // 1004 is ResultSet.TYPE_SCROLL_INSENSITIVE; only for that type are others' deletes reported
      // as not visible.
      if (type == 1004) {
         return false;
      } else {
         return true;
      }
   }

   public boolean othersInsertsAreVisible(int type) throws JSQLException {
      // As for deletes, others' inserts are reported as not visible only for
      // TYPE_SCROLL_INSENSITIVE (1004).
      if (type == 1004) {
         return false;
      } else {
         return true;
      }
   }

   public boolean updatesAreDetected(int type) throws JSQLException {
      return false;
   }

   public boolean deletesAreDetected(int type) throws JSQLException {
      return true;
   }

   public boolean insertsAreDetected(int type) throws JSQLException {
      return false;
   }

   public boolean supportsBatchUpdates() throws JSQLException {
      return true;
   }

   public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws JSQLException {
      Object unused = null;

      String previousCatalog;
      try {
         previousCatalog = this.switchCatalog(catalog);
      } catch (SQLException e) {
         return new JSQLResultSet(this.statement);
      }

      if (previousCatalog != null) {
         this.connection.setCatalog(previousCatalog);
      }

      return null;
   }

   public Connection getConnection() throws JSQLException {
      // Returns the same JSQLConnection passed to the constructor, typed as a java.sql.Connection.
      return this.connection;
   }
}
