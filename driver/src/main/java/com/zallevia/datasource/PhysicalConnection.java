package com.zallevia.datasource;

/**
 *  This contains a physical connection obtained along with its usage information
 */
class PhysicalConnection
{
    /**
     * Wraps one pooled connection. The other fields stay zero or null until filled in.
     */
    BasePooledConnection con;
    int nStatus;
    String sUser;
    String sPwd;
    long lCreatedAtOrLastUsedAt;

    PhysicalConnection(BasePooledConnection pooled)
    {
        con = pooled;
    }
}
