/*
 * Caches prepared statement handles in an LRUMap created with capacity 100, keyed by the hash that
 * PreparedStatementHandle computes. A lookup with equal SQL and parameter types therefore finds
 * the handle that cacheStatement stored.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public class PreparedStatementPool implements Serializable {
	
	private static final int PREPSTMT_POOL_SIZE = 100;
	 
	@SuppressWarnings("serial")
	LRUMap<String, PreparedStatementHandle> handles = new LRUMap<String, PreparedStatementHandle>(PREPSTMT_POOL_SIZE);
	
    public PreparedStatementHandle getHandle(JSQLConnection con, String sql, Parameter[] params) throws JSQLException {
    	// The key is rebuilt from sql and params on every lookup, with the same method the handle
    	// used.
    	String hash = PreparedStatementHandle.hash(con, sql, params);
        // If we have a handle then return it.
        return handles.get(hash);
    }
	
    public String stats() {
    	return "Pooled statements:" + countStmts() + ", Max size:" + PREPSTMT_POOL_SIZE;
    }

	public void cacheStatement(PreparedStatementHandle handle) {
		handles.put(handle.hash, handle);
	}
	
	private int countStmts() {
		return handles.size();
	}
}
