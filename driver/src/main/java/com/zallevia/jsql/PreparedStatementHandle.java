/*
 * Records a prepared statement handle issued by the database together with its SQL text and a
 * private copy of its parameters. The key joins the SQL with the connection's parameter type
 * definitions, so the same SQL prepared with different parameter types gets a different key.
 */
package com.zallevia.jsql;

public class PreparedStatementHandle {
	
    public int databaseIssuedHandle;
    public String stmtSql;
    public Parameter[] stmtParams;
    public String hash;	
    
    public PreparedStatementHandle(JSQLConnection con, int databaseHandle,
            String stmtSql, Parameter[] params) throws JSQLException {
        this.databaseIssuedHandle = databaseHandle;
        this.stmtSql              = stmtSql;
        this.hash                 = hash(con, stmtSql, params);
        if (params != null) {
            this.stmtParams = new Parameter[params.length];
            for (int j=0; j < params.length;j++) {
                this.stmtParams[j] = params[j].copy();
            }
        }
    }

    /**
     * With null params the key is the SQL alone; otherwise the text returned by
     * buildParamTypeDefinitions is appended to it.
     */
    public static String hash(JSQLConnection conn, String sql, Parameter[] params) throws JSQLException {
        StringBuilder hashBuilder = new StringBuilder(sql);
        if (params == null) {
            return sql;
        }
        hashBuilder.append(conn.buildParamTypeDefinitions(params));
        return hashBuilder.toString();
    }
}
