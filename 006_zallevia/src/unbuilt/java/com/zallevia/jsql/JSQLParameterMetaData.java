/*
 * Answers ParameterMetaData queries in one of two modes, chosen at construction. For a stored
 * procedure call it runs sp_sproc_columns and reads each parameter from its own row, and
 * verifyParameterPosition moves the cursor to that row before every read. Otherwise it scans the
 * SQL text for the table and for the column paired with each '?'. It then runs a SET FMTONLY query
 * over those columns, so that their ResultSetMetaData stands in for parameter metadata. Every
 * getter picks its mode by checking whether rsProcedureMeta is null.
 */
package com.zallevia.jsql;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.logging.Logger;

class JSQLParameterMetaData implements ParameterMetaData {

    private static final Logger logger = Logger.getLogger(JSQLParameterMetaData.class.getPackage().getName() + "." + ParameterMetaData.class.getSimpleName());
    private final String loggingClassName = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode());


    private JSQLPreparedStatement stmtParent;
    private JSQLConnection con;
    /**
     * Column metadata from the FMTONLY query, with column n describing parameter n; it stays null
     * when no query ran or the query failed, and checkParam then throws.
     */
    private ResultSetMetaData md;
    /**
     * Non-null only in procedure mode; each getter repositions its cursor, so getters read the row
     * of whichever parameter was last verified.
     */
    private ResultSet rsProcedureMeta;
    /**
     * The raw token after the table marker, placed verbatim after FROM in the metadata query.
     */
    private String sMetaTable;
    /**
     * Comma-separated column list with one entry per matched parameter; a column is repeated when
     * one side of a condition holds several '?'.
     */
    private String sMetaFields;
    /**
     * Incremented by parsing for each matched '?', and replaced by the expression's own count when
     * the two disagree.
     */
    private int paramsCount = 0;

    /*
   * JSQLParameterMetaData
   * Holds on to the parent prepared statement so that thrown
   * JSQLException's can reference its IOBuffer.
   * */
    JSQLParameterMetaData(JSQLPreparedStatement st, SQLExpression sqlExpression) throws SQLException {

        // A procedure name switches the whole object to procedure mode and skips text parsing.
        if (sqlExpression.getProcedureName() != null) {
            initProcedureMetaData(st, sqlExpression);
            return;
        }

        stmtParent = st;
        con = (JSQLConnection) st.getConnection();

        parseStatement(sqlExpression.toString());
        if (sMetaTable == null) {
            // Thrown when none of INSERT, UPDATE, SELECT or DELETE is found, or when no token
            // follows the table marker.
            throw new JSQLException("Cant identify table for meta data:" + sqlExpression, stmtParent);
        }

        int params = sqlExpression.getCountParameters();
        // When parsing matched a different number of parameters than the expression holds, the
        // expression's count is kept and md stays null. getParameterCount still answers, but the
        // type getters throw "No meta data".
        if (params != paramsCount) {
            paramsCount = params;
            return;
        }

        // No column could be paired with a parameter, so md stays null.
        if (sMetaFields == null)
            return;
        Statement stmtRegular = con.createInternalStatement();
        ResultSet rs = null;
        try {
            // With FMTONLY ON, SQL Server returns the result's column metadata without rows; the
            // columns are listed in parameter order, so column n matches parameter n.
            rs = stmtRegular.executeQuery("SET FMTONLY ON\nSELECT " + sMetaFields + " FROM " + sMetaTable + "\nSET FMTONLY OFF");
            md = rs.getMetaData();
        } catch (SQLException e) {
            // A failing metadata query is swallowed here; the error only surfaces later as "No
            // meta data".
            md = null;
        } finally {
            // md keeps reading the statement's columns, so only the result set is closed then.
            if (rs != null)
                rs.close();
            else
                stmtRegular.close();
        }
    }

    /*
   * initProcedureMetaData
   * Loads the procedure's parameter descriptions via sp_sproc_columns.
   * */
    private void initProcedureMetaData(JSQLPreparedStatement st, SQLExpression sqlExpression) throws SQLException {
        stmtParent = st;
        con = (JSQLConnection) st.getConnection();
        // The connection's current catalog is the default when the name has fewer than three
        // parts.
        String catalog = con.getCatalog();
        String procedure = sqlExpression.getProcedureName();
        String schema = null;

        // Strips double quotes and brackets, then splits on dots and reads the parts from the
        // right, e.g. [sales].[dbo].[getOrders] gives catalog sales, schema dbo and procedure
        // getOrders.
        String[] parts = sqlExpression.getProcedureName().replaceAll("[\"\\[\\]]", "").split("\\.");
        int index = parts.length - 1;

        if (index >= 0)
            procedure = parts[index];
        if (index >= 1)
            schema = parts[index - 1];
        if (index >= 2)
            catalog = parts[index - 2];

        String s = "@procedure_qualifier = '" + escapeLiteral(catalog) + "'";

        if (schema != null)
            s += ", @procedure_owner = '" + escapeLiteral(schema) + "'";

        s += ", @procedure_name = '" + escapeLiteral(procedure) + "'";

        JSQLStatement stmt = con.createInternalStatement();
        // The rows of this result are read later with last, getRow and absolute.
        rsProcedureMeta = stmt.executeQuery("exec sp_sproc_columns " + s + ", @ODBCVer=3");
    }

    // Doubles single quotes so the value can be embedded in a string literal
    private static String escapeLiteral(String value) {
        // Example: O'Neil becomes O''Neil; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * A callable statement always uses procedure mode, without first checking for a procedure
     * name.
     */
    JSQLParameterMetaData(JSQLCallableStatement st, SQLExpression sqlExpression) throws SQLException {
        initProcedureMetaData(st, sqlExpression);
    }

    public int getParameterCount() throws SQLException {
        logger.entering(loggingClassName, "getParameterCount");

        int result;
        if (rsProcedureMeta == null) {
            result = paramsCount;
        } else {
            // The parameter count comes from the last row's number minus one, because the first
            // row is skipped just as in verifyParameterPosition. For example, 3 rows give 2; an
            // empty result gives row 0, so -1, which is raised to 0.
            rsProcedureMeta.last();
            result = rsProcedureMeta.getRow() - 1;
            if (result < 0) result = 0;
        }

        logger.exiting(loggingClassName, "getParameterCount", result);
        return result;
    }

    public int isNullable(int param) throws SQLException {
        logger.entering(loggingClassName, "isNullable", param);

        int result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.isNullable(param);
        } else {
            verifyParameterPosition(param);
            // Maps the procedure nullability constants onto the ResultSetMetaData ones, and any
            // other value becomes unknown.
            switch (rsProcedureMeta.getInt("NULLABLE")) {
                case DatabaseMetaData.procedureNoNulls:
                    result = ResultSetMetaData.columnNoNulls;
                    break;
                case DatabaseMetaData.procedureNullable:
                    result = ResultSetMetaData.columnNullable;
                    break;
                default:
                    result = ResultSetMetaData.columnNullableUnknown;
                    break;
            }
        }

        logger.exiting(loggingClassName, "isNullable", result);
        return result;
    }

    public boolean isSigned(int param) throws SQLException {
        logger.entering(loggingClassName, "isSigned", param);

        boolean result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.isSigned(param);
        } else {
            verifyParameterPosition(param);
            // The JDBC type code from DATA_TYPE is converted to the driver's own type code before
            // the sign check.
            int dataType = DataTypes.dataTypeFromJDBCType(rsProcedureMeta.getInt("DATA_TYPE"));
            result = DataTypes.isSigned(dataType);
        }

        logger.exiting(loggingClassName, "isSigned", result);
        return result;
    }

    public int getPrecision(int param) throws SQLException {
        logger.entering(loggingClassName, "getPrecision", param);

        int result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.getPrecision(param);
        } else {
            verifyParameterPosition(param);
            result = rsProcedureMeta.getInt("PRECISION");
        }

        logger.exiting(loggingClassName, "getPrecision", result);
        return result;
    }

    public int getScale(int param) throws SQLException {
        logger.entering(loggingClassName, "getScale", param);

        int result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.getScale(param);
        } else {
            verifyParameterPosition(param);
            result = rsProcedureMeta.getInt("SCALE");
        }

        logger.exiting(loggingClassName, "getScale", result);
        return result;
    }

    public int getParameterType(int param) throws SQLException {
        logger.entering(loggingClassName, "getParameterType", param);

        int result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.getColumnType(param);
        } else {
            verifyParameterPosition(param);
            result = rsProcedureMeta.getInt("DATA_TYPE");
        }

        logger.exiting(loggingClassName, "getParameterType", result);
        return result;
    }

    public String getParameterTypeName(int param) throws SQLException {
        logger.entering(loggingClassName, "getParameterTypeName", param);

        String result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.getColumnTypeName(param);
        } else {
            verifyParameterPosition(param);
            result = rsProcedureMeta.getString("TYPE_NAME");
        }

        logger.exiting(loggingClassName, "getParameterTypeName", result);
        return result;
    }

    public String getParameterClassName(int param) throws SQLException {
        logger.entering(loggingClassName, "getParameterClassName", param);

        String result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            result = md.getColumnClassName(param);
        } else {
            verifyParameterPosition(param);
            result = DataTypes.classNameFromJDBCType(rsProcedureMeta.getInt("DATA_TYPE"));
        }

        logger.exiting(loggingClassName, "getParameterClassName", result);
        return result;
    }

    public int getParameterMode(int param) throws SQLException {
        logger.entering(loggingClassName, "getParameterMode", param);

        int result;
        if (rsProcedureMeta == null) {
            checkParam(param);
            // Text mode cannot tell a parameter's direction, so it only checks that metadata
            // exists.
            result = ParameterMetaData.parameterModeUnknown;
        } else {
            verifyParameterPosition(param);
            switch (rsProcedureMeta.getInt("COLUMN_TYPE")) {
                case DatabaseMetaData.procedureColumnIn:
                    result = ParameterMetaData.parameterModeIn;
                    break;
                // In-out parameters are reported as plain out.
                case DatabaseMetaData.procedureColumnInOut:
                case DatabaseMetaData.procedureColumnOut:
                    result = ParameterMetaData.parameterModeOut;
                    break;
                default:
                    result = ParameterMetaData.parameterModeUnknown;
                    break;
            }
        }

        logger.exiting(loggingClassName, "getParameterMode", result);
        return result;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        logger.entering(loggingClassName, "unwrap", iface);

        T result;
        try {
            // A failed cast is rethrown as an SQLException that wraps the ClassCastException.
            result = iface.cast(this);
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage(), e);
        }

        logger.exiting(loggingClassName, "unwrap", result);
        return result;
    }

    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        logger.entering(loggingClassName, "isWrapperFor", iface);

        boolean result;
        result = iface.isInstance(this);

        logger.exiting(loggingClassName, "isWrapperFor", result);
        return result;
    }

    // *********************************************************
    // Private workers
    // **********************************************************

    private int getParametersCount(String sql) {
        // Counts every '?' character in the text, with no regard for quoting.
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?')
                count++;
        }
        return count;
    }

    private void verifyParameterPosition(int param) throws JSQLException {
        boolean bFound;
        try {
            // Parameter n sits on row n + 1, e.g. parameter 1 is row 2; absolute returns false
            // once that row lies past the last row.
            bFound = rsProcedureMeta.absolute(param + 1);
        } catch (SQLException e) {
            throw new JSQLException("Meta data error for parameter:" + param, e, stmtParent);
        }

        if (!bFound)
            throw new JSQLException("Invalid parameter number:" + param, stmtParent);
    }

    private void checkParam(int n) throws JSQLException {
        // Only checks that metadata exists; the index n is not checked here, so md's own range
        // check applies.
        if (md == null)
            throw new JSQLException("No meta data", stmtParent);
    }

    // Parse the statement for table name and column names
    //
    private void parseStatement(String sql) {
        sMetaFields = null;
        sMetaTable = null;

        // The first of the four keywords to appear decides the statement kind; any tokens before
        // it, and other keywords, are skipped.
        StringTokenizer st = new StringTokenizer(sql, " \r\n");
        while (st.hasMoreTokens()) {
            String sToken = st.nextToken().trim();

            if (sToken.equalsIgnoreCase("INSERT")) {
                parseStatement(sql, "INTO");
                break;
            }

            if (sToken.equalsIgnoreCase("UPDATE")) {
                parseStatement(sql, "UPDATE");
                break;
            }

            if (sToken.equalsIgnoreCase("SELECT") || sToken.equalsIgnoreCase("DELETE")) {
                parseStatement(sql, "FROM");
                break;
            }
        }
    }

    // Finds the table following the marker, then parses its columns
    private void parseStatement(String sql, String sTableMarker) {
        // Rescans from the start, and the token after the first case-insensitive match of the
        // marker is the table. For UPDATE the marker is the keyword itself, e.g. "DELETE FROM t
        // WHERE a = ?" gives t.
        StringTokenizer st = new StringTokenizer(sql, " \r\n");
        while (st.hasMoreTokens()) {
            String sToken = st.nextToken().trim();
            if (sToken.equalsIgnoreCase(sTableMarker)) {
                if (st.hasMoreTokens()) {
                    sMetaTable = st.nextToken().trim();
                    break;
                }
            }
        }

        if (sMetaTable == null)
            return;

        if (sTableMarker.equalsIgnoreCase("UPDATE")) {
            parseColumns(sql, "SET");
        } else if (sTableMarker.equalsIgnoreCase("INTO")) {
            parseInsertColumns(sql, "(");
        } else {
            parseColumns(sql, "WHERE");
        }
    }

    // ParseColumns
    // Grab the COLUMN =, COLUMN <, COLUMN>, and in the case of < or >, check for =
    private void parseColumns(String columnSet, String columnStartToken) {
        // Delimiters come back as tokens, so spaces are kept in sb and trimmed later. Example:
        // "WHERE a = ? AND b <= ?" ends the condition "a = ?" at AND, giving a; the last token
        // completes "b <= ?", giving b. The result is sMetaFields "a, b" and paramsCount raised by
        // 2.
        StringTokenizer st = new StringTokenizer(columnSet, " \r\n,", true);
        // In a SET list, commas and WHERE also end a condition, so "SET a = ?, b = ? WHERE c = ?"
        // yields a, b, c.
        boolean isSetList = columnStartToken.equalsIgnoreCase("SET");

        boolean isColumnStartTokenFound = false;
        StringBuilder sb = new StringBuilder();
        StringBuilder metafields = new StringBuilder();
        while (st.hasMoreTokens()) {
            String sToken = st.nextToken();

            if (!isColumnStartTokenFound) {
                if (sToken.equalsIgnoreCase(columnStartToken)) {
                    // A start token that is the very last token does not start a column list.
                    if (st.hasMoreTokens()) {
                        isColumnStartTokenFound = true;
                    }
                }
            } else {
                // A condition ends at AND, at OR, in a SET list also at a comma or WHERE, or at the
                // last token.
                if (sToken.equalsIgnoreCase("AND") || sToken.equalsIgnoreCase("OR")
                        || (isSetList && (sToken.equals(",") || sToken.equalsIgnoreCase("WHERE")))
                        || !st.hasMoreTokens()) {
                    if (!st.hasMoreTokens()) { // Don't forget the last token!
                        sb.append(sToken);
                    }

                    String condition = sb.toString().trim();
                    String left = null;
                    String right = null;

                    // Find the index of the comparison operator so that left and right can be set
                    for (int i = 0; i < condition.length(); i++) {
                        if (condition.charAt(i) == '=' || condition.charAt(i) == '<' || condition.charAt(i) == '>') {
                            left = condition.substring(0, i).trim();
                            if (condition.charAt(i) != '=') {
                                // The '=' of a two-character operator is skipped, so in "b <= ?"
                                // left is "b" and right is "?"; in "a <> ?" right becomes "> ?",
                                // which still holds the '?'.
                                if (i + 1 <= condition.length() - 1 && condition.charAt(i + 1) == '=') {
                                    i++; // Skip the equal sign of operators like '<='
                                }

                            }

                            right = condition.substring(i + 1).trim();
                            break;
                        }
                    }

                    if (left != null) {
                        int parametersCount = 0;
                        String param = null;

                        // Exactly one side must hold a '?', and the other side is taken as the
                        // column; when both or neither side holds one, e.g. "? = ?", nothing is
                        // counted.
                        if (left.contains("?") && !right.contains("?")) {
                            parametersCount = getParametersCount(left);
                            paramsCount += parametersCount;
                            param = right;
                        } else if (right.contains("?") && !left.contains("?")) {
                            parametersCount = getParametersCount(right);
                            paramsCount += parametersCount;
                            param = left;
                        }

                        // The column is added once per '?' on the other side.
                        for (int i = 0; i < parametersCount; i++) {
                            metafields.append(param).append(", ");
                        }
                    }
                    // The delimiter that ended the condition, such as AND or a comma, is not
                    // carried into the next one.
                    sb.setLength(0);
                } else {
                    sb.append(sToken);
                }
            }
        }


        if (metafields.length() > 0) {
            // Drops the trailing ", " left after the last column.
            metafields.setLength(metafields.length() - 2);
            sMetaFields = metafields.toString();
        }
    }

    // Collects the column names listed after the column marker of an INSERT
    private void parseInsertColumns(String sql, String columnMarker) {
        // Upper-cased before scanning, so the collected column names come out in upper case.
        sql = sql.toUpperCase();
        StringTokenizer st = new StringTokenizer(sql, " (),", true);
        // State 0 is before the column marker, 1 is collecting names, and 2 follows a token that
        // starts with '='.
        int nState = 0;
        String sLastField = null;

        while (st.hasMoreTokens()) {
            String sToken = st.nextToken();

            // Each marker token switches collection back on; scanning always stops at the first
            // ')'.
            if (sToken.equals(columnMarker)) {
                nState = 1;
                continue;
            } else {
                if (nState == 0)
                    continue;
            }

            // After a token starting with '=', names are no longer captured, and a later comma
            // does not restore state 1 because no name is pending.
            if (sToken.charAt(0) == '=') {
                nState = 2;
                continue;
            }

            // A delimiter completes the pending name and adds one parameter. Example: "INSERT INTO
            // T (A, B) VALUES (?, ?)" gives "A, B" and paramsCount 2.
            if ((sToken.charAt(0) == ',') || (sToken.charAt(0) == ')') || (sToken.charAt(0) == ' ')) {
                if (sLastField != null) {
                    if (sMetaFields == null) {
                        sMetaFields = "";
                    } else {
                        sMetaFields += ", ";
                    }

                    sMetaFields += sLastField;
                    paramsCount++;
                    nState = 1;
                    sLastField = null;
                }
            }


            // The first ')' closes the column list, and the VALUES part is never scanned.
            if (sToken.charAt(0) == ')') {
                nState = 0;
                break;
            }

            if (nState == 1) {
                if ((sToken.trim().length() > 0) && (sToken.charAt(0) != ',')) {
                    sLastField = sToken;
                }
            }
        }
    }

}
