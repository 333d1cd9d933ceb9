package com.zallevia.jsql;

import java.io.Serializable;

/**
 * The prepared statement pool holds handles of statements that were created
 * by prepareStatement, so that a later request with the same SQL string and
 * parameter signature can re-use an existing handle.
 *
 */
public class PreparedStatementPool implements Serializable {

	/** Prepared statement pool size **/
	private static final int PREPSTMT_POOL_SIZE = 100;

	/** Prepared statement pool **/
	PreparedStatementHandle[] stmtHandles = new PreparedStatementHandle[PREPSTMT_POOL_SIZE];
	
	/** Re-issued prepared statement counter */
	private int issuedHandles;
	
	/**
	 * Fetch a handle corresponding to a previously issued prepared statement 
	 * from the pool.
	 * @param con JSQLConnection instance
	 * @param sql SQL String used in the prepareStatement method call
	 * @param p Array of parameters
	 * @return PreparedStatementHandle to the statement, otherwise null
	 */
	public PreparedStatementHandle getHandle(JSQLConnection con, String sql, Parameter[] p)
	{
		for (int inx=0; inx<PREPSTMT_POOL_SIZE; inx++ ) {
			// If we don't have memory allocated in this slot, then we haven't
			// found an existing handle
			if (stmtHandles[inx] == null) 
				break;
			// If there's something different in the sql string, then we haven't
			// found an existing handle
			if (!stmtHandles[inx].stmtSql.equals(sql)) {
				continue;
			}
			// If there's something different in the parameter signature, then we haven't 
			// found an existing handle
			long nHash = PreparedStatementHandle.hashParams(p, con.asciiStringParameters);
			if (nHash != stmtHandles[inx].nParamHash) {
				continue;
			} else {
				issuedHandles++;
				return stmtHandles[inx]; // return existing statement
			}
		}
		return null;
	}
	
    /**
     * Discover how many entries are in the statement pool 
     */
    private int countStmts() {
		for (int inx=0; inx<PREPSTMT_POOL_SIZE; inx++ ) {
			if (stmtHandles[inx] == null) 
				return inx;
		}
		return PREPSTMT_POOL_SIZE;
    }
    
    /**
     * Retrieve statement pool statistics
     * @return Statement pool count, reissued handles, max pool size
     */
    public String stats()
    {
    	return "Pooled statements:" + countStmts() + ", Re-issued handles:" + issuedHandles + ", Max size:" + PREPSTMT_POOL_SIZE;
    }
    
    /**
     * Discover whether the statement pool is full
     * @return True, if full
     */
    public boolean isFull() { return countStmts() == PREPSTMT_POOL_SIZE; }

    /**
     * Cache prepared statement information
	 * @param preparedStatement Handle to store in the first free slot
	 */
	public void cacheStatement(PreparedStatementHandle preparedStatement) {
		for (int inx=0; inx<PREPSTMT_POOL_SIZE; inx++ ) {
			if (stmtHandles[inx] == null) {
                // Store the newly created prepared statement handle               
                stmtHandles[inx] = preparedStatement; 
                break;
			}
		}
		
	}
}
