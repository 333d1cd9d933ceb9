/*
 * Hands out a new driver row set object on every call to the cached and JDBC factory methods, so
 * callers never share row set state.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.rowset.FilteredRowSet;
import javax.sql.rowset.JdbcRowSet;
import javax.sql.rowset.JoinRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.WebRowSet;

/**
 * Builds only cached and JDBC row sets. The filtered, join and web kinds throw
 * UnsupportedOperationException, which is unchecked, not SQLException.
 */
public class JSQLRowsetFactory implements RowSetFactory {

    /**
     * The return type is written in full because the unqualified CachedRowSet, built on the next
     * line, names the class in this package, which must implement the javax.sql.rowset interface.
     */
    public javax.sql.rowset.CachedRowSet createCachedRowSet() throws SQLException {
        return new CachedRowSet();
    }

    public JdbcRowSet createJdbcRowSet() throws SQLException {
        return new JSQLJDBCRowset();
    }

    public FilteredRowSet createFilteredRowSet() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public JoinRowSet createJoinRowSet() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public WebRowSet createWebRowSet() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
