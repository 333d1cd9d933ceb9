/*
 * Public mutable settings read by PoolingEngine; its init may rewrite user, password and
 * nMinPoolSize.
 */
package com.zallevia.datasource;

/**
 * Configuration values for a PoolingEngine.
 */
public class PoolingEngineParams
{
    public int nPropertyCycle;
    public int nInitialPoolSize;
    public int nMaxPoolSize;
    public int nMinPoolSize;
    public int nMaxIdleTime;
	public String user;
	public String password;
	public int autoCommit;
	public String connectionVerifyTable;
}
