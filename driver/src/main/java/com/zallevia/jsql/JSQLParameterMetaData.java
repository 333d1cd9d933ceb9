/*
 * Answers JDBC parameter metadata for a prepared or callable statement. For a callable statement
 * the constructor runs sp_sproc_columns for the procedure, and each getter moves to one row of
 * that result through verifyParameterPosition. For other statements it parses the SQL text for the
 * table and for the column that each '?' is compared with or assigned to. It then runs that column
 * list under SET FMTONLY ON and keeps the result's metadata in md, so parameter n reads column n.
 * In every getter, a null rsProcedureMeta selects the parsed path, and any SQLException is
 * rethrown through makeFromDriverError.
 */
package com.zallevia.jsql;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
*
* @see java.sql.ParameterMetaData
* @see com.zallevia.jsql.JSQLPreparedStatement
*/
public class JSQLParameterMetaData implements java.sql.ParameterMetaData
	{
	/**
	 * The statement being described, and it is passed as the IO buffer in every error, so log
	 * lines name its instance.
	 */
	private JSQLPreparedStatement       stmtParent;
	private JSQLConnection              con;
	private Statement                   stmtRegular;
	/**
	 * This metadata comes from the FMTONLY query. It stays null when the query fails, when the '?'
	 * count does not match the parse, or when no column was found, and then every parsed-path
	 * getter except the count reports "No meta data".
	 */
	private ResultSetMetaData           md;
	private CallableStatement           stmtCall;
	/**
	 * This is non-null only for callable statements, and its presence decides which path each
	 * getter takes.
	 */
	private ResultSet                   rsProcedureMeta;
	private String                      sMetaTable;
	/**
	 * Comma-separated columns in parameter order, one entry for each '?' the parser matched, such
	 * as "x, y".
	 */
	private String                      sMetaFields;
	/**
	 * This is the number of parameters matched to a column while parsing, or, when that disagrees
	 * with the real '?' count, the real count itself.
	 */
	private int                         paramsCount = 0;   

	/**
	* Used by internal classes only
	*/
	public JSQLParameterMetaData( JSQLPreparedStatement    st, String sProcString) throws JSQLException
		{
		stmtParent = st;
		con = (JSQLConnection) st.getConnection();

		try
			{
			if(st instanceof JSQLCallableStatement)
				{
				String  sProc = null;
				
				// When no SQL text is given, the name stored on the callable statement is used
				// instead.
				if(sProcString == null)
					sProc = ((JSQLCallableStatement) st).procedureName;
				else // skip the 8-character command prefix to get at the procedure name
					sProc = sProcString.substring(8);
				
				int p = sProc.indexOf(" "); 
				// Anything after the first space is dropped, so "proc ?, ?" leaves just "proc".
				if(p >= 0) sProc = sProc.substring(0, p);	
				
				stmtCall = con.prepareCall("{call sp_sproc_columns (?)}");
				
				stmtCall.setString(1, sProc.trim());
				
				rsProcedureMeta = stmtCall.executeQuery();
				}
			else
				{
				parseStatement(sProcString);
				
				// makeFromDriverError always throws, so a statement with no table found goes no
				// further.
				if(sMetaTable == null)
					JSQLException.makeFromDriverError(con, stmtParent, "Cant identify table for meta data:" + sProcString, null, false);
				
				int params = getParametersCount(sProcString);
				// For example, "SELECT a FROM t WHERE x = f(?, ?)" finds two '?' but matches only
				// one column, so the count becomes 2 and md stays null.
				if(params != paramsCount)
					{
					paramsCount = params;
					return;
					}
				
				if(sMetaFields != null)
					{        
					stmtRegular = con.createInternalStatement();
					
					// SET FMTONLY ON makes the server return only column metadata and no rows, so
					// the columns come back in the same order as the parameters.
					String  sCom = "SET FMTONLY ON SELECT " + sMetaFields + " FROM " + sMetaTable + " SET FMTONLY OFF";
					
					try
						{
						ResultSet   rs = stmtRegular.executeQuery(sCom);                    
						this.md = rs.getMetaData(); 
						}
					catch(SQLException e)
						{
						this.md = null;
						}
					}
				}
			}
		catch(SQLException e)
				{
				JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false);
				}
		}

	private static int	getParametersCount(String sql)
		{
		int	count = 0;

		// Every '?' is counted, including any inside string literals or comments.
		for(int i = 0; i < sql.length(); i++)
			{
			if(sql.charAt(i) == '?') count++;
			}

		return count;
		}

	/**
	* Retrieves the fully-qualified name of the Java class whose instances
	* should be passed to the method PreparedStatement.setObject.
	*
	*/
	@Override
	public String getParameterClassName(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
				return this.md.getColumnClassName(param);
				}
				
			// This moves rsProcedureMeta to the parameter's row, so the getInt call that follows
			// reads that row.
			verifyParameterPosition(param);
						
			int nJdbcType = rsProcedureMeta.getInt("DATA_TYPE");
			
			return DataTypes.classNameFromJDBCType(nJdbcType);
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			// This return is never reached because makeFromDriverError always throws, but Java
			// requires a return on this path.
			return null;
			}			            
		}

	/**
	* Retrieves the number of parameters in the PreparedStatement object for which this
	* ParameterMetaData object contains information.
	*
	*/
	@Override
	public int getParameterCount() throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{            
				return paramsCount;
				}
			
			// Row numbers start at 1, so the last row number minus one leaves out one row; for
			// example, 3 rows give 2 parameters. This matches verifyParameterPosition, which reads
			// parameter n from row n+1.
			rsProcedureMeta.last();
			
			int nCount = rsProcedureMeta.getRow() - 1;
			
			if(nCount < 0) nCount = 0;
							
			return nCount;
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}		
		}

	/**
	* Retrieves the designated parameter's mode.
	*
	*/
	@Override
	public int getParameterMode(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
				
				// On the parsed path the mode is not known, and 0 is the value of
				// ParameterMetaData.parameterModeUnknown.
				return 0;
				}
				
			verifyParameterPosition(param);
						
			int n = rsProcedureMeta.getInt("COLUMN_TYPE");
			
			// COLUMN_TYPE 1 maps to IN and 2 maps to OUT, and any other value is reported as
			// unknown.
			switch(n)
				{
				case 1: return ParameterMetaData.parameterModeIn;

				case 2: return ParameterMetaData.parameterModeOut;    
				
				default:  return ParameterMetaData.parameterModeUnknown;    
				}            
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}		
		}

	/**
	* Retrieves the designated parameter's SQL type.
	*
	*/
	@Override
	public int getParameterType(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
				return this.md.getColumnType(param);
				}		            
					
			verifyParameterPosition(param);
						
			return rsProcedureMeta.getInt("DATA_TYPE");	            
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}		            
		}

	/**
	* Retrieves the designated parameter's database-specific type name.
	*
	*/
	@Override
	public String getParameterTypeName(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
				return this.md.getColumnTypeName(param);
				}
					
			verifyParameterPosition(param);
						
			int	jdbcType = rsProcedureMeta.getInt("DATA_TYPE");
			return DataTypes.dataTypeNameFromJDBCType(jdbcType);	            
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return null;
			}
		}

	/**
	* Retrieves the designated parameter's number of decimal digits.
	*
	*/
	@Override
	public int getPrecision(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
						
				return	this.md.getPrecision(param);
				}
					
			verifyParameterPosition(param);
						
			return rsProcedureMeta.getInt("PRECISION");	            
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}
		}

	/**
	* Retrieves the designated parameter's number of digits right of the decimal point.
	*
	*/
	@Override
	public int getScale(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
					
				return this.md.getScale(param);
				}            
					
			verifyParameterPosition(param);
						
			return rsProcedureMeta.getInt("SCALE");   
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}		
		}

	/**
	* Retrieves whether null values are allowed in the designated parameter.
	*
	*/
	@Override
	public int isNullable(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
				
				return this.md.isNullable(param);
				}           
					
			verifyParameterPosition(param);
						
			// NULLABLE is read as 1 for nullable and 0 for not nullable, and any other value is
			// reported as unknown.
			int nNull = rsProcedureMeta.getInt("NULLABLE");
			
			if(nNull == 1) return ParameterMetaData.parameterNullable;
			
			if(nNull == 0) return ParameterMetaData.parameterNoNulls;
			
			return ParameterMetaData.parameterNullableUnknown;
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return 0;
			}			            
		}

	/**
	* Retrieves whether values for the designated parameter can be signed numbers.
	*
	*/
	@Override
	public boolean isSigned(int param) throws JSQLException
		{
		try
			{
			if(rsProcedureMeta == null)
				{
				checkParam(param);
					
				return this.md.isSigned(param);
				}
					
			verifyParameterPosition(param);
						
			int	nJdbcType = rsProcedureMeta.getInt("DATA_TYPE"); 
			// The JDBC type is first converted to the driver's own type code, because
			// DataTypes.isSigned works on that code.
			int dataType = DataTypes.dataTypeFromJDBCType(nJdbcType);
			
			return DataTypes.isSigned(dataType);
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, e.toString(), null, false); 
			return false;
			}
		}

	/**
	 * 
	 * @param iface
	 * @return false
	 * @throws SQLException
	 */
	@Override
	public boolean isWrapperFor(Class iface) throws SQLException
		{
		// Since this always returns false, unwrap always throws.
		return false;
		}

	/**
	 * 
	 * @param iface
	 * @return this object
	 * @throws SQLException
	 */
	@Override
	public Object unwrap(Class iface) throws SQLException
		{
		if(isWrapperFor(iface)) 
			return this;
		else 
			throw new SQLException("com.zallevia.jsql.JSQLParameterMetaData is not a Wrapper for " + iface.toString());
		}

	private	void verifyParameterPosition(int param) throws JSQLException
		{
		boolean	bFound = false;
		try
			{
			// Parameter n lives on row n+1. For example, absolute(2) serves parameter 1, and a row
			// that does not exist returns false.
			bFound = rsProcedureMeta.absolute(param + 1);    
			}
		catch(SQLException e)
			{
			JSQLException.makeFromDriverError(con, stmtParent, "Meta data error for parameter:" + param + " " + e.toString(), null, false);
			}
			
		if(!bFound)
			JSQLException.makeFromDriverError(con, stmtParent, "Invalid parameter number:" + param, null, false);
		}    

	private void checkParam(int n) throws JSQLException
		{
		// Only md's presence is checked. The index goes on to md, whose columns line up one-to-one
		// with the parsed parameter fields.
		if(md == null)
			JSQLException.makeFromDriverError(con, stmtParent, "No meta data", null, false);
		}     
		
	private void parseStatement(String sql) throws JSQLException
		{
		sMetaFields = null; 
		sMetaTable = null;
		
		// Tokens are split only on spaces, CR and LF. The first of INSERT, UPDATE, SELECT or
		// DELETE picks the word that marks the table name.
		StringTokenizer st = new StringTokenizer(sql, " \r\n");
		
		while(st.hasMoreTokens())
			{
			String  sToken = st.nextToken().trim();
		
			if(sToken.equalsIgnoreCase("INSERT"))
				{
				parseStatement(sql, "INTO");
				break;
				}
		
			if(sToken.equalsIgnoreCase("UPDATE"))
				{
				parseStatement(sql, "UPDATE");
				break;
				}
		
			if(sToken.equalsIgnoreCase("SELECT") || sToken.equalsIgnoreCase("DELETE"))
				{
				parseStatement(sql, "FROM");
				break;
				}
			}
		}    

	private	void parseStatement(String sql, String sTableMarker)
		{
		StringTokenizer st = new StringTokenizer(sql, " \r\n");
			
		while(st.hasMoreTokens())
			{
			String  sToken = st.nextToken().trim();    
			
			// The table is the token right after the first occurrence of the marker word, so "FROM
			// t" gives "t".
			if(sToken.equalsIgnoreCase(sTableMarker))
					if(st.hasMoreTokens())
						{
							sMetaTable = st.nextToken().trim();
							break;
						}
			}        
		
		// With no table, the columns are not parsed and the constructor reports the error.
		if(sMetaTable == null) return;

		// An UPDATE reads its columns from the SET list, an INSERT from its column list, and a
		// SELECT or DELETE from the WHERE clause.
		if(sTableMarker.equalsIgnoreCase("UPDATE"))
				parseColumns(sql, "SET");  
		else
				if(sTableMarker.equalsIgnoreCase("INTO"))
				{
				parseInsertColumns(sql, "(");
				}
				else    
				parseColumns(sql, "WHERE");  
		}

	private	void	parseColumns(String columnSet, String columnStartToken)
		{
		// The delimiters are returned as tokens too, so spaces and commas are kept inside each
		// collected condition.
		StringTokenizer st = new StringTokenizer(columnSet, " \r\n,", true);

		boolean isSetList = columnStartToken.equalsIgnoreCase("SET");
		boolean isColumnStartTokenFound = false;
		StringBuilder	sb = new StringBuilder();
		StringBuilder   metafields = new StringBuilder();

		while(st.hasMoreTokens())
			{
			// Get token
			String  sToken = st.nextToken();

			if(!isColumnStartTokenFound)
				{
				// Check for columnStartToken
				if(sToken.equalsIgnoreCase(columnStartToken) && st.hasMoreTokens())
				isColumnStartTokenFound = true;
				continue;
				}

			// Collect chars for one condition
			if((sToken.equalsIgnoreCase("AND") || sToken.equalsIgnoreCase("OR")) || (isSetList && (sToken.equals(",") || sToken.equalsIgnoreCase("WHERE"))) || !st.hasMoreTokens())
				{
				if(!st.hasMoreTokens())
						// add last token
								sb.append(sToken);

				String	condition = sb.toString().trim();
				String  left = null;
				String  right = null;

				// Separate columns name and parameter value
				for(int i = 0; i < condition.length(); i++)
						if(condition.charAt(i) == '=' || condition.charAt(i) == '<' || condition.charAt(i) == '>')
							{
							left = condition.substring(0, i).trim();

							// For "<=" or ">=" the index moves past the '=', so "y <= ?" splits
							// into "y" and "?".
							if(!(condition.charAt(i) == '=') && i + 1 <= condition.length() - 1 && condition.charAt(i + 1) == '=')
									i++;

							right = condition.substring(i + 1).trim();
							break;
							}

				if(left != null)
					{
					int		parametersCount = 0;
					String  param = null;

					// Detect parameter
					if(left.contains("?") && !right.contains("?"))
							{
							parametersCount = getParametersCount(left);
							paramsCount += parametersCount;
							
							param = right;
							}
					else if(right.contains("?") && !left.contains("?"))
							{
							parametersCount = getParametersCount(right);
							paramsCount += parametersCount;
							param = left;
							}

					// Construct fields
						for(int i = 0; i < parametersCount; i++)
								metafields.append(param).append(", ");
					}

				sb.setLength(0);
				continue;
				}

			sb.append(sToken);
			}

		if(metafields.length() > 0)
			{
			// This removes the trailing ", ", so "x, y, " becomes "x, y".
			metafields.setLength(metafields.length() - 2);
			sMetaFields = metafields.toString();
			}
		}

		private	void parseInsertColumns(String sql, String columnMarker)
		{
		// INSERT INTO t1 SET A=1,B=2,C=3,D=4
		// insert into t1 (D,C,B,A) as values (1,2,3,4)
	 
		sql = sql.toUpperCase();    
		// The text is upper-cased first, so the stored column names are upper case. The delimiters
		// come back as tokens.
		StringTokenizer st = new StringTokenizer(sql, " (),", true);

		int nState = 0;
		String  sLastField = null;

		while(st.hasMoreTokens())
			{
			String  sToken = st.nextToken();

				if(sToken.equals(columnMarker))
					{
					// State 1 records column names after the opening parenthesis, and tokens
					// before it are ignored.
					nState = 1;
					continue;
					}

				if(nState == 0) continue;

			if(sToken.charAt(0) == '=')
					{
					nState = 2; // start storing values
					continue;
					}

				// A comma, a space or ')' flushes the pending name. For example, "(a, b)" appends
				// "A" at the comma and "B" at ')', and paramsCount rises to 2.
				if(sToken.charAt(0) == ',' || sToken.charAt(0) == ')' || sToken.charAt(0) == ' ')
					if(sLastField != null)
						{
						if(sMetaFields == null)
							sMetaFields = "";
						else
							sMetaFields += ", ";
			
						sMetaFields += sLastField;
						paramsCount++;
						
							nState = 1;
							sLastField = null;
						}

			// The first ')' ends the scan, so the VALUES list is never read.
			if(sToken.charAt(0) == ')') { nState = 0; break; }

				if(nState == 1)
						if(sToken.trim().length() > 0)
					if(sToken.charAt(0) != ',')    
								sLastField = sToken; 
			}               
		}

	}
