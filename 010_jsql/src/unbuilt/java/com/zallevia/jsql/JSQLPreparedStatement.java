package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * JSQLPreparedStatement holds an SQL statement with parameter placeholders.
 * The parameter values are substituted into the SQL text each time the
 * statement is executed.
 * */

public class JSQLPreparedStatement extends CursorStatement implements PreparedStatement {


final boolean sendUnicode = false;
final boolean scrollable = false;

/**
 * The SQL statement used to create this PreparedStatement.
 **/
public String sql;

private int outputCount;
private String savedSql;
protected String[] paramNames;
protected boolean hasReturnValue;
private StringBuffer expandBuffer;


  public JSQLPreparedStatement(JSQLConnection c, PacketSocket s, String sqlString, int resultSetType, int resultSetConcurrency, boolean ssCursor) throws JSQLException {

    // Callable text is rewritten before counting, so the parameter array matches the placeholders
    // of the execute form.
    super(c, s, resultSetType, resultSetConcurrency, ssCursor);
    if (this instanceof CallableStatement) {
        sql = toExecuteSyntax(sqlString);
    } else {
        sql = sqlString;
    }
    allocateParameters(ParameterUtils.countParameters(connection, sql));
  }


    public JSQLPreparedStatement(String sqlString) throws JSQLException {
        sql = sqlString;
        allocateParameters(ParameterUtils.countParameters(connection, sqlString));
    }

  /**
   * Adds a set of parameters to this PreparedStatement object's
   * batch of commands.
   **/

  public void addBatch() throws JSQLException {
	// For callable statements, the first batch entry keeps the SQL text and later entries restore
	// it, so every entry expands from the same template.
	if (this instanceof CallableStatement) {
		if (batch == null)
			savedSql = sql;
		else
			sql = savedSql;
	}
    super.addBatch(expandSql(connection, parameters, sql, useSetSyntax, hasReturnValue));
  }

  // Turns a JDBC call escape into an "execute" statement
  private String toExecuteSyntax(String sql) throws JSQLException {

    // Turns "{? = call sp_x(?, ?)}" into "execute ? =  sp_x ?, ?" and sets hasReturnValue. Braces
    // and parentheses are blanked everywhere, including inside quoted literals. Only the first
    // "call", in any letter case, is removed. An escape that is blank after
    // trimming makes charAt(0) throw.
    StringBuffer sb = new StringBuffer(sql.trim());
    for (int i = 0; i < sb.length(); i++) {
        char c = sb.charAt(i);
        if (c == '(') sb.setCharAt(i, ' ');
        if (c == ')') sb.setCharAt(i, ' ');
        if (c == '{') sb.setCharAt(i, ' ');
        if (c == '}') sb.setCharAt(i, ' ');
    }
    String clean = new String(sb).trim();
    hasReturnValue = clean.charAt(0) == '?';
    int callIndex = -1;
    for (int j = 0; j + 4 <= clean.length() && callIndex < 0; j++) {
        if (clean.regionMatches(true, j, "CALL", 0, 4)) callIndex = j;
    }
    if (callIndex >= 0) {
        String s1 = clean.substring(0, callIndex);
        String s2 = clean.substring(callIndex +4);
        clean = s1 + s2;
    }

    clean=clean.trim();
    return "execute " + clean;
  }

  /**
   * Clears the current parameter values immediately. Clears the
   * current parameter values in a PreparedStatement object so that they
   * may be reused.
   **/

  public void clearParameters() throws JSQLException {

    // Values are reset in place; the number of parameters never changes after allocation.
    for (int i=0; i<parameters.length; i++) {
      parameters[i].reset();
    }

  }

  /**
   * Both statements then share the same SessionState objects; a value set or cleared on one is
   * seen by the other.
   */
  public void copyParameters(JSQLPreparedStatement ps) {

    parameters = ps.parameters;

  }

  /**
   * Runs this PreparedStatement.
   * @return boolean If the first element is a ResultSet, then TRUE; otherwise FALSE
   * */

  public boolean execute() throws JSQLException {

    return super.execute(expandSql(connection, parameters, sql, useSetSyntax, hasReturnValue));

  }


  /**
   * Runs this PreparedStatement and returns its ResultSet.
   * @return resultSet.
   **/

  public ResultSet executeQuery() throws JSQLException {


    return super.executeQuery(expandSql(connection, parameters, sql, useSetSyntax, hasReturnValue));

  }

  public int executeUpdate() throws JSQLException {
    return super.executeUpdate(expandSql(connection, parameters, sql, useSetSyntax, hasReturnValue));
  }

  //Change question marks to parameter values
  public String expandSql(JSQLConnection connection, SessionState[] parameters2, String sql, boolean useSetSyntax, boolean hasReturnValue) throws JSQLException {
    // Validates every parameter before any SQL is built; the message gives the 1-based position.
    // Flagged parameters are numbered 0, 1, 2 in placeholder order through count.
    int resultParams = 0;
    int i;
    for (i = 0; i < parameters2.length; i++) {
      if (parameters2[i].maxFieldSize == 999) {
        throw new JSQLException(connection, "Parameter " + (i + 1) + " not set or registered for output", false);
      }
      if (parameters2[i].flag) {
        parameters2[i].count = resultParams;
        resultParams++;
      }
    }

    // Only the tokenizing path below recognizes quoted literals, so it is used whenever any quote
    // appears or any output parameter exists. Otherwise substituteParams replaces every '?' in the
    // text, which is correct only because the SQL then has no literal that could hold one.
    if (resultParams > 0 || sql.indexOf("'") >= 0) {
        StringBuffer expandBuf = new StringBuffer();
        return expandParamPlaceHolders(connection, parameters2, sql, useSetSyntax, hasReturnValue, expandBuf);
    }

    return substituteParams(parameters2, sql, useSetSyntax);
  }

  private String expandParamPlaceHolders(JSQLConnection connection, SessionState[] parameters2, String sql, boolean useSetSyntax, boolean hasReturnValue, StringBuffer b) throws JSQLException {
	String preamble = "";
	String invoke = "";
 	String select = "";
    if (sql == null) {
        throw new JSQLException(connection, "PreparedStatement::expandParamPlaceHolders", true);
    }
	// The delimiters are returned as tokens, so each '?' and each quote arrives on its own and the
	// state machine can tell placeholders from literal text. A doubled quote inside a literal
	// closes and reopens it, leaving it intact.
	StringTokenizer st = new StringTokenizer(sql, "'?", true);
	final int OUTSIDE_STRING = 1;
	final int INSIDE_STRING = 2;
	final int ESCAPED_SQUOTE = 3;
	String tok;
	int state = OUTSIDE_STRING;
	int ptr = 0;
	while (st.hasMoreTokens()) {
		tok = st.nextToken();
		switch(state) {
			case OUTSIDE_STRING:
				if (tok.equals("?")) {
                    if (parameters2[ptr].flag) {
			            preamble += "DECLARE @P" + ptr + " " + 
                            DataTypes.getSqlTypeNameForSize(parameters2[ptr].maxFieldSize, useSetSyntax) + "\n";

       			        // The variable is only assigned when a value was set; otherwise it is
       			        // declared and passed uninitialized.
       			        if (parameters2[ptr].value != null) {
					if (useSetSyntax) {
						preamble += "SET ";
					}
					else {
		       			      preamble += "SELECT ";
					}
                    preamble += "@P" + ptr + "=";
                    b.setLength(0);
                    ParameterUtils.appendValue(b, parameters2[ptr], useSetSyntax);
                    preamble += b + "\n";
               	        }
		                invoke += "@P" + ptr;
       		        // With a return value, the leading "?" becomes "@P0 = proc ...", and that
       		        // position must not carry OUTPUT; every other output variable does.
       		        if (!hasReturnValue || ptr > 0) {
                			invoke += " OUTPUT";
               		}
			            if (select.length() > 0) select += ", ";
                        select += "@P" + ptr;
		            }
		            else {
        	        b.setLength(0);
                    ParameterUtils.appendValue(b, parameters2[ptr], useSetSyntax);
                    invoke += b;
		            }
			        ++ptr;
			    }

				else if (tok.equals("'")) {
					state = INSIDE_STRING;
					invoke += tok;
				}
				else {
					invoke += tok;
				}
				break;
			case INSIDE_STRING:
				if (tok.equals("'")) {
					state = OUTSIDE_STRING;
					invoke += tok;
				}
				else {
					invoke += tok;
				}
				break;
			case ESCAPED_SQUOTE:
				state = INSIDE_STRING;
				break;
			default:
				throw new JSQLException(connection, "PreparedStatement::ExpandSQL error " + state + " " + sql, true);
		}
	}
   	String invokeLine = "";
	if (preamble.length() > 0) invokeLine += preamble;
    invokeLine += invoke;
	if (select.length() > 0) {
        invokeLine += "\nSELECT "; 
        invokeLine += select;
    }
	return invokeLine;
    
  }

  /**
   * Replaces each '?' in order with the next parameter value, with no regard to quotes. The buffer
   * belongs to this statement and is reused by each call; capacity is estimated as the SQL length
   * plus 16 characters per parameter.
   */
  public String substituteParams(SessionState[] tp2, String sql, boolean useSetSyntax) throws JSQLException {
    final int sqlLen = sql.length();

    if (expandBuffer == null) expandBuffer = new StringBuffer();

    expandBuffer.setLength(0);
    expandBuffer.ensureCapacity(sqlLen + (tp2.length * 16));

    int tpCount = 0;

    for (int i = 0; i < sqlLen; i++) {
      char thisChar = sql.charAt(i);

      if (thisChar == '?') {
            ParameterUtils.appendValue(expandBuffer, tp2[tpCount], useSetSyntax);
            tpCount++;
      } else {
	    expandBuffer.append(thisChar);
      }
    }
    return expandBuffer.toString();
  }

  /**
   * Gets the number, types and properties of a ResultSet's columns.
   * @return resultSetMetdata.
   **/

  public ResultSetMetaData getMetaData() throws JSQLException {
    // Returns null until an execution has produced a result set.
    if (resultSet==null) return null;
    return ((JdbcResultSet)resultSet).getMetaData();

  }



  /**
   * The array length is fixed by the placeholder count, and every slot starts with a fresh
   * SessionState so no entry is null.
   */
  protected void allocateParameters(int len){

    parameters = new SessionState[len];
    for (int i=0; i<len; i++) {
      parameters[i] = new SessionState();
    }

  }

  public void prepareWithStoredProc() throws JSQLException {
        String prepareProc;
        final String sql = "INSERT INTO PrepareWithStoredProc VALUES (@P1,@P2,@P3,@P4,@P5,@P6,@P7,@P8,@P9,@P10,@P11,@P12,@P13,@P14,@P15,@P16,@P17,@P18,@P19,@P20,@P21,@P22,@P23,@P24,@P25,@P26,@P27,@P28,@P29,@P30,@P31,@P32,@P33,@P34,@P35,@P36,@P37,@P38,@P39,@P40,@P41,@P42,@P43,@P44,@P45,@P46,@P47,@P48,@P49,@P50)";
        {
        // The INSERT text is embedded inside an N'' literal and declared with 50 int parameters,
        // @P1 to @P50.
        prepareProc = "declare @P1 int set @P1=NULL exec sp_prepare @P1 output, N'@P1 int,@P2 int,@P3 int,@P4 int,@P5 int,@P6 int,@P7 int,@P8 int,@P9 int,@P10 int,@P11 int,@P12 int,@P13 int,@P14 int,@P15 int,@P16 int,@P17 int,@P18 int,@P19 int,@P20 int,@P21 int,@P22 int,@P23 int,@P24 int,@P25 int,@P26 int,@P27 int,@P28 int,@P29 int,@P30 int,@P31 int,@P32 int,@P33 int,@P34 int,@P35 int,@P36 int,@P37 int,@P38 int,@P39 int,@P40 int,@P41 int,@P42 int,@P43 int,@P44 int,@P45 int,@P46 int,@P47 int,@P48 int,@P49 int,@P50 int', N'" + sql + "', 1";
        }
        executeOther(prepareProc, queryTimeout);
  }


/**
 * Not supported.
 **/

    public void setArray(int parameterIndex, Array x) throws JSQLException {

        throwNotSupported();
    }

/**
 * Sets the designated parameter to the given input stream, which will
 * have the specified number of bytes.
 **/

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws JSQLException {

        // Reads until a buffer of exactly length bytes is filled or the stream ends; it is decoded
        // with the platform default charset.
        byte buf[] = new byte[length];
        try {x.readNBytes(buf, 0, length);} catch (IOException e) {throw new JSQLException(connection, e.toString(),true);}
        String y = new String(buf);
        setParameter(parameterIndex, y, -1, Types.CHAR);

    }

/**
 * Sets the designated parameter to java.lang.BigDecimal value.
 **/

   public void setBigDecimal(int parameterIndex, BigDecimal x) throws JSQLException {

        setParameter(parameterIndex, x, -1, Types.DECIMAL);

   }





/**
 * Sets the designated parameter to the given input stream, which will
 * have the specified number of bytes.
 **/

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws JSQLException {

        // Reads until a buffer of exactly length bytes is filled or the stream ends, stored as binary.
        byte buf[] = new byte[length];
        try {x.readNBytes(buf, 0, length);} catch (IOException e) {throw new JSQLException(connection, e.toString(), true);}
        setParameter(parameterIndex, buf, -1, Types.BINARY);

    }

    /**
     * Sets the designated parameter to the bytes of the given Blob value.
     **/

    public void setBlob(int parameterIndex, Blob x) throws JSQLException {

        // A null Blob becomes SQL NULL typed LONGVARBINARY.
        if (x == null) {
            setNull(parameterIndex, Types.LONGVARBINARY);
        } else {
            try {
                // The whole Blob is fetched as one array, so its length is narrowed to int.
                setBytes(parameterIndex, x.getBytes(1L, (int)x.length()));
            } catch (SQLException e) {
                throw new JSQLException(connection, e.toString(), false);
            }
        }

    }



/**
 * Sets the designated parameter to the given Java boolean value.
 **/

    public void setBoolean(int parameterIndex, boolean x) throws JSQLException {

        setParameter(parameterIndex, new Boolean(x), -1, Types.BIT);

    }

/**
 * Sets the designated parameter to the given Java byte value.
 **/

   public void setByte(int parameterIndex, byte x) throws JSQLException {

        setParameter(parameterIndex, new Byte(x), -1, Types.TINYINT);

   }



/**
 * Sets the designated parameter to the given Java array of bytes.
 **/

    public void setBytes(int parameterIndex, byte x[]) throws JSQLException {

        setParameter(parameterIndex, x, -1, Types.BINARY);

    }

/**
 * Sets the designated parameter to the given number of characters
 * read from the given Reader.
 **/

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws JSQLException {
	// Reads until exactly length characters are collected; a stream that ends early throws. A
	// length of zero sets an empty string without reading.
	try {
	    char[] chars = new char[length];
	    int offset = 0;
	    for(;;) {
		if (offset >= length) {
		    String value = new String(chars);
		    setParameter(parameterIndex, value, value.length(), Types.CHAR);

		    return;
		}
		int read = reader.read(chars, offset, length-offset);
		if (read < 0) break;
		offset += read;
	    }
	    throw new JSQLException(connection, "End of stream before " + length + " characters read", true);
	} catch (IOException e) {
	    throw new JSQLException(connection, e.toString(), true);
	}
    }


    /**
     * Sets the designated parameter to the contents of the given Clob value.
     **/

    public void setClob(int parameterIndex, Clob x) throws JSQLException {
        if (x == null) {
            setNull(parameterIndex, Types.LONGVARCHAR);
        } else {
            try {
                // The whole Clob is fetched as one string, so its length is narrowed to int.
                setString(parameterIndex, x.getSubString(1L, (int)x.length()));
            } catch (SQLException e) {
                throw new JSQLException(connection, e.toString(), false);
            }
        }

    }




    public void setDate(int parameterIndex, java.sql.Date x) throws JSQLException {

        setParameter(parameterIndex, x, 0, Types.DATE);

    }
/**
 * Not supported.
 **/

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws JSQLException {

        throwNotSupported();

    }


/**
 * Sets the designated parameter to the given Java double value.
 **/

    public void setDouble(int parameterIndex, double x) throws JSQLException {

        setParameter(parameterIndex, new Double(x), -1, Types.DOUBLE);

    }

/**
 * Sets the designated parameter to the given Java float value.
 **/

    public void setFloat(int parameterIndex, float x) throws JSQLException {

        setParameter(parameterIndex, new Float(x), -1, Types.FLOAT);

    }

/**
 * Sets the designated parameter to the given Java int value.
 **/

    public void setInt(int parameterIndex, int x) throws JSQLException {

        setParameter(parameterIndex, new Integer(x), -1, Types.INTEGER);

    }

/**
 * Sets the designated parameter to the given Java long value.
 **/

    public void setLong(int parameterIndex, long x) throws JSQLException {

        setParameter(parameterIndex, new Long(x), -1, Types.BIGINT);

    }

/**
 * Sets the designated parameter to SQL NULL.
 **/

    public void setNull(int parameterIndex, int sqlType) throws JSQLException {

        setParameter(parameterIndex, null, 0, sqlType);

    }

/**
 * Sets the designated parameter to SQL NULL.
 * This version of setNull should be used for user defined types and
 * REF type parameters. This driver ignores the name of the type.
 **/

    public void setNull(int parameterIndex, int sqlType, String typeName) throws JSQLException {

       setNull(parameterIndex, sqlType);

    }

/**
 * Sets the value of a parameter using an object; use the
 * java.lang equivalent objects for integral values.
 **/

    public void setObject(int parameterIndex, Object x) throws JSQLException {

        setParameter(parameterIndex, x, -1, Types.JAVA_OBJECT);

    }

/**
 * Sets the value of a parameter using an object; use the
 * java.lang equivalent objects for integral values.
 * This driver ignores the targetSqlType and scaleOrlength parameters.
 */

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws JSQLException {

        // targetSqlType is ignored; the value is sent as JAVA_OBJECT.
        setParameter(parameterIndex, x, -1, Types.JAVA_OBJECT);

    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrlength) throws JSQLException {

        // targetSqlType and scaleOrlength are ignored.
        setParameter(parameterIndex, x, -1, Types.JAVA_OBJECT);

    }

/**
 * Not supported.
 **/

    public void setRef(int parameterIndex, Ref x) throws JSQLException {

        throwNotSupported();
    }


/**
 * Sets the designated parameter to the given Java short value.
 **/

    public void setShort(int parameterIndex, short x) throws JSQLException {

        // A short is widened and sent as an INTEGER.
        setParameter(parameterIndex, new Integer(x), -1, Types.INTEGER);

    }

/**
 * Sets the designated parameter to the given Java String value.
 **/

    public void setString(int parameterIndex, String x) throws JSQLException {

        // Null becomes SQL NULL typed CHAR; otherwise the string length is passed as the size.
        if (x==null) {
            setNull(parameterIndex, Types.CHAR);
        } else {
            setParameter(parameterIndex, x, x.length(), Types.CHAR);
        }
    }

/**
 * Sets the designated parameter to the given java.sql.Time value.
 **/

    public void setTime(int parameterIndex, java.sql.Time x) throws JSQLException {

        setParameter(parameterIndex, x, 0, Types.TIME);

    }

/**
 * Not supported.
 **/

    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws JSQLException {

        throwNotSupported();

    }


/**
 * Sets the designated parameter to the given java.sql.Timestamp value.
 **/

    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws JSQLException {

        setParameter(parameterIndex, x, -1, Types.TIMESTAMP);

    }
/**
 * Not supported.
 **/

    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws JSQLException {

        throwNotSupported();

    }



/**
 * Sets the designated parameter to a string built from the given
 * number of bytes of the input stream.
 */

    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws JSQLException {

        // Same read loop as setAsciiStream; the bytes are decoded as Java UTF-8.
        byte buf[] = new byte[length];
        String y;
        try { x.readNBytes(buf, 0, length); y = new String(buf, "UTF-8");} catch (java.io.IOException e) {throw new JSQLException(connection, e.toString(), true);}
        setParameter(parameterIndex,y,-1,Types.CHAR);

    }


}
