/*
 * Keeps a query result in memory so it can be read, edited and written back without holding a
 * connection open. execute opens or takes a connection, binds the command parameters and hands the
 * result to populate. Getters and updates then act on row(), which is either the row under the
 * cursor or the insert buffer. acceptChanges finally turns the deleted list, the inserted set and
 * each row's cached changes into SQL through writeBack, where and write. The cursor, the
 * insert-row flag and wasNull are shared by all these calls; populate must run before any getter,
 * update or moveToInsertRow, and nothing reaches the database before acceptChanges.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.BaseRowSet;
import javax.sql.rowset.RowSetWarning;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.spi.SyncProvider;
import javax.sql.rowset.spi.SyncProviderException;

/**
 * Disconnected row set. execute or populate copies every row of the result into RowBuffers
 * (origVals keep the values read, updates the cached changes) and the column descriptions into a
 * CRSRowSetMetaDataImpl; Blobs and Clobs become serial copies. The properties, command parameters
 * and listeners come from BaseRowSet: populate fires rowSetChanged, updateRow, insertRow and
 * deleteRow fire rowChanged, and a cursor move that lands on a row fires cursorMoved.
 * <p>
 * A deleted row leaves the row set at once (deleted rows are never shown) and the cursor is left
 * before the row that followed it; inserted rows are added at the end.
 * <p>
 * acceptChanges writes the changes back in one transaction with parameterised DELETE, UPDATE and
 * INSERT statements on the table set by setTableName, else the one the metadata names, else the
 * one after FROM in the query text. Rows are found by their original values (every column but
 * Blob and Clob values), since that is what the rows keep: a row changed or deleted in the
 * database since it was read matches nothing, and acceptChanges then rolls back and throws
 * SyncProviderException, leaving the cached changes in place. Key columns are not used.
 * <p>
 * The members nothing here calls throw SQLFeatureNotSupportedException.
 */
public class CachedRowSet extends BaseRowSet implements javax.sql.rowset.CachedRowSet {

    /**
     * Null until populate runs; column, findColumn and moveToInsertRow depend on it, and each
     * populate replaces it with a new object.
     */
    private CRSRowSetMetaDataImpl meta;
    /**
     * The visible rows in cursor order: the rows read by populate, then those added by insertRow;
     * deleteRow takes a row out of here at once.
     */
    private Vector<RowBuffer> rows = new Vector<RowBuffer>();
    /**
     * Rows removed by deleteRow, kept only so writeBack can send a DELETE for each; emptied after
     * a successful write-back or a new populate.
     */
    private List<RowBuffer> deleted = new ArrayList<RowBuffer>();
    /**
     * Marks the rows that came from insertRow, so writeBack sends an INSERT for them rather than
     * an UPDATE, and no DELETE if one was deleted later.
     */
    private HashSet<RowBuffer> inserted = new HashSet<RowBuffer>();
    /**
     * The buffer that updates write to while onInsertRow is set; insertRow moves it into rows and
     * puts a new one here.
     */
    private RowBuffer insertBuffer;
    /** 0 is before the first row, rows.size() + 1 after the last. */
    private int cursor;
    /**
     * Set by moveToInsertRow and cleared by moveToCurrentRow or by any cursor move; while it is
     * set, row() returns the insert buffer and the cursor is left as it was.
     */
    private boolean onInsertRow;
    /**
     * Whether the last value read through get was null; number() turns null into 0, so callers of
     * the numeric getters need this to tell the two apart.
     */
    private boolean wasNull;
    /**
     * The table named by setTableName; when non-null it takes precedence over sourceTable.
     */
    private String tableName;
    /**
     * The table populate found, from the metadata or from the query text.
     */
    private String sourceTable;

    public CachedRowSet() {
        // initParams from BaseRowSet sets up the parameter store that the parameter setters fill
        // and that getParams reads in execute.
        initParams();
    }

    public void execute() throws SQLException {
        // The connection exists for this call only and is closed even if the query or populate
        // fails, so the row set holds no connection afterwards.
        Connection con = connect();
        try {
            execute(con);
        } finally {
            con.close();
        }
    }

    /**
     * Uses the caller's connection and leaves it open; the caller closes it.
     */
    public void execute(Connection con) throws SQLException {
        if (getCommand() == null)
            throw new SQLException("No select command specified");
        PreparedStatement ps = con.prepareStatement(getCommand());
        try {
            Object[] params = getParams();
            // JDBC parameters are 1-based, so array slot i binds parameter i + 1; setObject leaves
            // the SQL type to the driver, judged from each Java value.
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            // populate copies every row before the finally block closes the statement, which is
            // what lets the data outlive the result set.
            populate(ps.executeQuery());
        } finally {
            ps.close();
        }
    }

    /**
     * Opens a connection from the JNDI data source name, else from the url, with the username and
     * password if they are set.
     */
    private Connection connect() throws SQLException {
        // A data source name takes precedence; the url is used only when no name is set.
        if (getDataSourceName() != null) {
            try {
                DataSource ds = (DataSource) new InitialContext().lookup(getDataSourceName());
                // Without a username, the data source's own default login is used.
                return getUsername() == null ? ds.getConnection() : ds.getConnection(getUsername(), getPassword());
            } catch (NamingException e) {
                throw new SQLException("JNDI NamingException:" + e, e);
            }
        }
        if (getUrl() == null)
            throw new SQLException("No data Source or URL specified to connect with");
        // The user and password are passed as driver properties, each only when it is set.
        Properties props = new Properties();
        if (getUsername() != null)
            props.put("user", getUsername());
        if (getPassword() != null)
            props.put("password", getPassword());
        // The url goes straight to this package's JSQLDriver, not through DriverManager.
        return new JSQLDriver().connect(getUrl(), props);
    }

    public void populate(ResultSet rs) throws SQLException {
        // The column descriptions are copied first, so meta is valid even for a result with no
        // rows.
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        meta = new CRSRowSetMetaDataImpl();
        meta.setColumnCount(n);
        for (int c = 1; c <= n; c++) {
            // text() turns null names into empty strings before they are stored; the table name is
            // stored as returned.
            meta.setColumnName(c, text(md.getColumnName(c)));
            meta.setColumnLabel(c, text(md.getColumnLabel(c)));
            meta.setColumnType(c, md.getColumnType(c));
            meta.setColumnTypeName(c, text(md.getColumnTypeName(c)));
            meta.setTableName(c, md.getTableName(c));
            meta.setSchemaName(c, text(md.getSchemaName(c)));
            meta.setCatalogName(c, text(md.getCatalogName(c)));
            meta.setPrecision(c, md.getPrecision(c));
            meta.setScale(c, md.getScale(c));
            meta.setColumnDisplaySize(c, md.getColumnDisplaySize(c));
            meta.setNullable(c, md.isNullable(c));
            meta.setAutoIncrement(c, md.isAutoIncrement(c));
            meta.setCaseSensitive(c, md.isCaseSensitive(c));
            meta.setCurrency(c, md.isCurrency(c));
            meta.setSigned(c, md.isSigned(c));
            meta.setSearchable(c, md.isSearchable(c));
        }
        // A new populate discards every earlier row, deletion and insertion, and leaves the cursor
        // before the first row and off the insert row.
        rows.clear();
        deleted.clear();
        inserted.clear();
        // The insert buffer is sized to the new column count.
        insertBuffer = new RowBuffer(n);
        cursor = 0;
        onInsertRow = false;
        // One value array is filled for each row and handed to a new RowBuffer.
        Object[] values = new Object[n];
        while (rs.next()) {
            for (int c = 0; c < n; c++) {
                // getObject is 1-based while values is 0-based.
                values[c] = rs.getObject(c + 1);
                // Blobs and Clobs are replaced by serial copies so their content stays readable
                // after the result set and connection are closed; other values are kept as the
                // driver returned them.
                if (values[c] instanceof Blob)
                    values[c] = new CRSSerialBlob((Blob) values[c]);
                else if (values[c] instanceof Clob)
                    values[c] = new SerialClob((Clob) values[c]);
            }
            rows.add(new RowBuffer(n, values));
        }
        // The table to write back to: the metadata's, else the text after FROM in the query
        Statement st = rs.getStatement();
        // The SQL text comes from the statement behind the result when it is this driver's
        // JSQLStatement and has userSQL recorded; otherwise it comes from the row set's command.
        String sql = st instanceof JSQLStatement && ((JSQLStatement) st).userSQL != null ? ((JSQLStatement) st).userSQL : getCommand();
        // The first column's table name stands for the whole row set; with no columns there is
        // none.
        sourceTable = n > 0 ? md.getTableName(1) : null;
        // Searches the lower-cased text for the first "from ", so any letter case matches; the
        // result is -1 when there is no SQL.
        int from = sql == null ? -1 : sql.toLowerCase().indexOf("from ");
        if ((sourceTable == null || sourceTable.length() == 0) && from >= 0)
            sourceTable = sql.substring(from + 5).trim().split("[\\s;]+")[0];
        // Listeners hear rowSetChanged only once the rows and the source table are both in place.
        notifyRowSetChanged();
    }

    private static String text(String s) {
        // Null becomes the empty string; anything else is returned as it is.
        return s == null ? "" : s;
    }

    public void acceptChanges() throws SyncProviderException {
        try {
            // Opens its own connection through connect, so it needs the same data source name or
            // url, username and password that execute used; the connection is closed whether or
            // not the write-back succeeds.
            Connection con = connect();
            try {
                writeBack(con);
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw syncError(e);
        }
    }

    /**
     * Writes through the caller's connection and leaves it open.
     */
    public void acceptChanges(Connection con) throws SyncProviderException {
        try {
            writeBack(con);
        } catch (SQLException e) {
            throw syncError(e);
        }
    }

    private static SyncProviderException syncError(SQLException e) {
        // A SyncProviderException thrown by write passes through unchanged; any other
        // SQLException, such as a failed connect, is wrapped with itself as the cause, so both
        // acceptChanges forms report failures as SyncProviderException.
        return e instanceof SyncProviderException ? (SyncProviderException) e : (SyncProviderException) new SyncProviderException(e.toString()).initCause(e);
    }

    private void writeBack(Connection con) throws SQLException {
        String table = getTableName();
        // Fails before the connection is touched when neither setTableName nor populate has
        // supplied a table.
        if (table == null || table.length() == 0)
            throw new SQLException("No table to write the changes to: call setTableName");
        int n = meta.getColumnCount();
        // The connection's auto-commit setting is saved here and restored in the finally block, so
        // a shared connection comes back as it was.
        boolean autoCommit = con.getAutoCommit();
        // Every statement runs in one transaction: either all the changes reach the database, or
        // after the first failure none of them do.
        con.setAutoCommit(false);
        try {
            // Deletes go first, then inserts and updates in row order; a row that was inserted and
            // then deleted is skipped, because it never reached the database.
            for (RowBuffer r : deleted) {
                if (inserted.contains(r))
                    continue;
                List<Object[]> args = new ArrayList<Object[]>();
                write(con, where(new StringBuilder("DELETE FROM " + table), r, args), args);
            }
            for (RowBuffer r : rows) {
                List<Object[]> args = new ArrayList<Object[]>();
                StringBuilder sql = new StringBuilder();
                // Inserted rows are checked before pending updates, so a row that is changed after
                // insertRow is still sent as one INSERT carrying its current values.
                if (inserted.contains(r)) {
                    StringBuilder marks = new StringBuilder();
                    for (int c = 1; c <= n; c++) {
                        // Auto-increment columns are left out so the database assigns them; for
                        // example, columns ID (auto-increment), NAME and QTY give "INSERT INTO t
                        // (NAME, QTY) VALUES (?, ?)" with two arguments.
                        if (meta.isAutoIncrement(c))
                            continue;
                        sql.append(sql.length() == 0 ? "INSERT INTO " + table + " (" : ", ").append(meta.getColumnName(c));
                        marks.append(marks.length() == 0 ? "?" : ", ?");
                        // Each argument keeps its column's SQL type so that write can call setNull
                        // when the value is null.
                        args.add(new Object[] {r.getColumnObject(c), meta.getColumnType(c)});
                    }
                    write(con, sql.append(") VALUES (").append(marks).append(")"), args);
                } else if (r.hasPendingUpdates()) {
                    for (int c = 1; c <= n; c++) {
                        // isColumnSet takes a 0-based index, hence c - 1, while getColumnObject
                        // takes the 1-based column; only the columns set by an update appear in
                        // SET.
                        if (!r.isColumnSet(c - 1))
                            continue;
                        // Example: updating NAME and QTY gives "UPDATE t SET NAME = ?, QTY = ?",
                        // and where then appends the clause that finds the row; the SET arguments
                        // come first in args, matching the order of their marks.
                        sql.append(sql.length() == 0 ? "UPDATE " + table + " SET " : ", ").append(meta.getColumnName(c)).append(" = ?");
                        args.add(new Object[] {r.getColumnObject(c), meta.getColumnType(c)});
                    }
                    write(con, where(sql, r, args), args);
                }
            }
            // The commit is reached only after every statement has affected at least one row.
            con.commit();
        } catch (SQLException e) {
            // The rollback undoes the statements already run in this call, and the exception is
            // rethrown so that acceptChanges reports it.
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(autoCommit);
        }
        // This point is reached only after a successful commit, so a failed write-back leaves the
        // cached changes, the deleted list and the inserted set as they were for another attempt;
        // here RowBuffer.commit is called on every visible row.
        for (RowBuffer r : rows)
            r.commit();
        deleted.clear();
        inserted.clear();
    }

    /** Appends the WHERE clause that finds the row by its original values. */
    private StringBuilder where(StringBuilder sql, RowBuffer r, List<Object[]> args) throws SQLException {
        // The first column opens the clause and each later one joins with AND; for example,
        // original values (7, null, "a") for ID, NAME and CODE give " WHERE ID = ? AND NAME IS
        // NULL AND CODE = ?" with arguments 7 and "a", because = ? never matches a null.
        String and = " WHERE ";
        for (int c = 1; c <= meta.getColumnCount(); c++) {
            // The values read by populate are used rather than the cached changes, so the row is
            // looked up as it was when it was read.
            Object v = r.getOrigRow()[c - 1];
            if (v instanceof Blob || v instanceof Clob)
                continue;
            sql.append(and).append(meta.getColumnName(c)).append(v == null ? " IS NULL" : " = ?");
            // Only non-null values get an argument, which keeps args in step with the ? marks.
            if (v != null)
                args.add(new Object[] {v, meta.getColumnType(c)});
            and = " AND ";
        }
        return sql;
    }

    private void write(Connection con, StringBuilder sql, List<Object[]> args) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < args.size(); i++) {
                // A null goes through setNull with the column's SQL type, since setObject has no
                // type to work from for a null.
                if (args.get(i)[0] == null)
                    ps.setNull(i + 1, (Integer) args.get(i)[1]);
                else
                    ps.setObject(i + 1, args.get(i)[0]);
            }
            // A count below 1 means no row matched the original values; the exception thrown here
            // makes writeBack roll back the whole transaction.
            if (ps.executeUpdate() < 1)
                throw new SyncProviderException("The row was changed in the database since it was read: " + sql);
        } finally {
            ps.close();
        }
    }

    public String getTableName() throws SQLException {
        // After setTableName(null), the table populate found is used again.
        return tableName != null ? tableName : sourceTable;
    }

    public void setTableName(String tabName) throws SQLException {
        tableName = tabName;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Null before the first populate.
        return meta;
    }

    public int size() {
        return rows.size();
    }

    public void release() throws SQLException {
        // Drops the rows and the pending deletions and insertions but keeps meta, the insert
        // buffer and both table names; listeners hear rowSetChanged.
        rows.clear();
        deleted.clear();
        inserted.clear();
        cursor = 0;
        notifyRowSetChanged();
    }

    public void close() throws SQLException {
        // Closing only releases the rows, so a later execute or populate can fill the row set
        // again.
        release();
    }

    // Cursor

    private boolean move(int row) throws SQLException {
        // Any move leaves the insert row.
        onInsertRow = false;
        // The target is clamped to 0..size+1; for example, with 3 rows, relative(10) from row 1
        // asks for 11 and stops at 4 (after the last row), and previous() from row 1 goes to 0.
        cursor = Math.max(0, Math.min(row, rows.size() + 1));
        // True only on a real row, and only then do listeners hear cursorMoved.
        boolean onRow = cursor >= 1 && cursor <= rows.size();
        if (onRow)
            notifyCursorMoved();
        return onRow;
    }

    public boolean next() throws SQLException { return move(cursor + 1); }
    public boolean previous() throws SQLException { return move(cursor - 1); }
    public boolean first() throws SQLException { return move(1); }
    public boolean last() throws SQLException { return move(rows.size()); }
    public void beforeFirst() throws SQLException { move(0); }
    public void afterLast() throws SQLException { move(rows.size() + 1); }
    /**
     * A negative row counts from the end: with 3 rows, absolute(-1) gives 3 + 1 - 1 = 3, the last
     * row, while absolute(-5) gives -1, which is clamped to 0, before the first row; absolute(0)
     * also means before the first row.
     */
    public boolean absolute(int row) throws SQLException { return move(row >= 0 ? row : rows.size() + 1 + row); }
    public boolean relative(int n) throws SQLException { return move(cursor + n); }
    /**
     * On an empty row set each of these four checks answers false.
     */
    public boolean isBeforeFirst() throws SQLException { return cursor == 0 && rows.size() > 0; }
    public boolean isAfterLast() throws SQLException { return cursor > rows.size() && rows.size() > 0; }
    public boolean isFirst() throws SQLException { return cursor == 1 && rows.size() > 0; }
    public boolean isLast() throws SQLException { return cursor == rows.size() && rows.size() > 0; }
    /**
     * After the last row there is no row number, so 0 is returned, just as before the first row.
     */
    public int getRow() throws SQLException { return cursor <= rows.size() ? cursor : 0; }

    private RowBuffer row() throws SQLException {
        // The insert row wins over the cursor, so getters and updates made after moveToInsertRow
        // act on the insert buffer.
        if (onInsertRow)
            return insertBuffer;
        // Before the first row or after the last one there is nothing to read or change.
        if (cursor < 1 || cursor > rows.size())
            throw new SQLException("Invalid cursor position");
        return rows.get(cursor - 1);
    }

    private int column(int c) throws SQLException {
        // Also rejects every index until populate has set meta.
        if (meta == null || c < 1 || c > meta.getColumnCount())
            throw new SQLException("Invalid column index");
        return c;
    }

    public int findColumn(String columnName) throws SQLException {
        // Matches column names, not labels, ignoring case; when names repeat, the lowest index
        // wins.
        for (int c = 1; meta != null && c <= meta.getColumnCount(); c++)
            if (meta.getColumnName(c).equalsIgnoreCase(columnName))
                return c;
        throw new SQLException("Invalid column name: " + columnName);
    }

    // Getters: the cached change if there is one, else the value read

    private Object get(int c) throws SQLException {
        Object v = row().getColumnObject(column(c));
        // Every supported getter passes through here, so wasNull describes the most recent read,
        // even one whose conversion then fails.
        wasNull = v == null;
        return v;
    }

    private Number number(int c) throws SQLException {
        Object v = get(c);
        // A null reads as 0 in the numeric getters, while wasNull stays true.
        if (v == null || v instanceof Number)
            return v == null ? 0 : (Number) v;
        // Booleans map to 1 and 0, so getInt on true gives 1.
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        try {
            // Other values, such as strings, are parsed after trimming: " 12.7 " becomes 12.7,
            // which getInt truncates to 12, while "0.5" has intValue 0 and so makes getBoolean
            // return false.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            // 22018 is the standard SQLState for an invalid character value in a cast.
            throw new SQLException("Cannot convert " + v + " to a number", "22018");
        }
    }

    public boolean wasNull() throws SQLException { return wasNull; }
    public Object getObject(int c) throws SQLException { return get(c); }
    public String getString(int c) throws SQLException { Object v = get(c); return v == null ? null : v.toString(); }
    public boolean getBoolean(int c) throws SQLException { return number(c).intValue() != 0; }
    /**
     * byteValue and shortValue narrow the way Java does, so 300 read with getByte gives 44.
     */
    public byte getByte(int c) throws SQLException { return number(c).byteValue(); }
    public short getShort(int c) throws SQLException { return number(c).shortValue(); }
    public int getInt(int c) throws SQLException { return number(c).intValue(); }
    public long getLong(int c) throws SQLException { return number(c).longValue(); }
    public float getFloat(int c) throws SQLException { return number(c).floatValue(); }
    public double getDouble(int c) throws SQLException { return number(c).doubleValue(); }
    /**
     * Null stays null because wasNull is checked; other Numbers go through toString, so a Double
     * 0.1 becomes BigDecimal 0.1 rather than its exact binary value.
     */
    public BigDecimal getBigDecimal(int c) throws SQLException { Number v = number(c); return wasNull ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()); }
    /**
     * These casts throw ClassCastException when the stored value is of another type; the Blobs and
     * Clobs read by populate come back as their serial copies.
     */
    public byte[] getBytes(int c) throws SQLException { return (byte[]) get(c); }
    public Blob getBlob(int c) throws SQLException { return (Blob) get(c); }
    public Clob getClob(int c) throws SQLException { return (Clob) get(c); }
    /**
     * Any java.util.Date, Timestamp included, is copied by its milliseconds; other values are
     * parsed from their trimmed text with Date.valueOf, which expects yyyy-[m]m-[d]d and throws
     * IllegalArgumentException otherwise.
     */
    public Date getDate(int c) throws SQLException { Object v = get(c); return v == null ? null : v instanceof java.util.Date ? new Date(((java.util.Date) v).getTime()) : Date.valueOf(v.toString().trim()); }
    public Time getTime(int c) throws SQLException { Object v = get(c); return v == null ? null : v instanceof java.util.Date ? new Time(((java.util.Date) v).getTime()) : Time.valueOf(v.toString().trim()); }
    /**
     * A Timestamp is returned as stored, keeping its nanoseconds; other dates are copied by
     * milliseconds, and text is parsed with Timestamp.valueOf.
     */
    public Timestamp getTimestamp(int c) throws SQLException { Object v = get(c); return v == null || v instanceof Timestamp ? (Timestamp) v : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : Timestamp.valueOf(v.toString().trim()); }
    /**
     * The name forms find the index with findColumn and then behave exactly like the index forms.
     */
    public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
    public String getString(String c) throws SQLException { return getString(findColumn(c)); }
    public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
    public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
    public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
    public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
    public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
    public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
    public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
    public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
    public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
    public Blob getBlob(String c) throws SQLException { return getBlob(findColumn(c)); }
    public Clob getClob(String c) throws SQLException { return getClob(findColumn(c)); }
    public Date getDate(String c) throws SQLException { return getDate(findColumn(c)); }
    public Time getTime(String c) throws SQLException { return getTime(findColumn(c)); }
    public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c)); }

    // Updates: cached on the current row (or the insert row) until acceptChanges

    private void update(int c, Object x) throws SQLException {
        // Writes into the buffer that row() returns, so the cursor must be on a row or on the
        // insert row; nothing reaches the database until acceptChanges.
        row().setUpdate(column(c), x);
    }

    public void updateNull(int c) throws SQLException { update(c, null); }
    public void updateObject(int c, Object x) throws SQLException { update(c, x); }
    /**
     * The scale is ignored and the value is stored as given.
     */
    public void updateObject(int c, Object x, int scale) throws SQLException { update(c, x); }
    public void updateString(int c, String x) throws SQLException { update(c, x); }
    /**
     * Primitive values are boxed before they are stored.
     */
    public void updateBoolean(int c, boolean x) throws SQLException { update(c, x); }
    public void updateByte(int c, byte x) throws SQLException { update(c, x); }
    public void updateShort(int c, short x) throws SQLException { update(c, x); }
    public void updateInt(int c, int x) throws SQLException { update(c, x); }
    public void updateLong(int c, long x) throws SQLException { update(c, x); }
    public void updateFloat(int c, float x) throws SQLException { update(c, x); }
    public void updateDouble(int c, double x) throws SQLException { update(c, x); }
    public void updateBigDecimal(int c, BigDecimal x) throws SQLException { update(c, x); }
    public void updateBytes(int c, byte[] x) throws SQLException { update(c, x); }
    public void updateDate(int c, Date x) throws SQLException { update(c, x); }
    public void updateTime(int c, Time x) throws SQLException { update(c, x); }
    public void updateTimestamp(int c, Timestamp x) throws SQLException { update(c, x); }
    public void updateNull(String c) throws SQLException { update(findColumn(c), null); }
    public void updateObject(String c, Object x) throws SQLException { update(findColumn(c), x); }
    public void updateObject(String c, Object x, int scale) throws SQLException { update(findColumn(c), x); }
    public void updateString(String c, String x) throws SQLException { update(findColumn(c), x); }
    public void updateBoolean(String c, boolean x) throws SQLException { update(findColumn(c), x); }
    public void updateByte(String c, byte x) throws SQLException { update(findColumn(c), x); }
    public void updateShort(String c, short x) throws SQLException { update(findColumn(c), x); }
    public void updateInt(String c, int x) throws SQLException { update(findColumn(c), x); }
    public void updateLong(String c, long x) throws SQLException { update(findColumn(c), x); }
    public void updateFloat(String c, float x) throws SQLException { update(findColumn(c), x); }
    public void updateDouble(String c, double x) throws SQLException { update(findColumn(c), x); }
    public void updateBigDecimal(String c, BigDecimal x) throws SQLException { update(findColumn(c), x); }
    public void updateBytes(String c, byte[] x) throws SQLException { update(findColumn(c), x); }
    public void updateDate(String c, Date x) throws SQLException { update(findColumn(c), x); }
    public void updateTime(String c, Time x) throws SQLException { update(findColumn(c), x); }
    public void updateTimestamp(String c, Timestamp x) throws SQLException { update(findColumn(c), x); }

    public void updateRow() throws SQLException {
        // The insert row is finished with insertRow, not updateRow.
        if (onInsertRow)
            throw new SQLException("updateRow is not allowed on the insert row");
        row().checkPending();
        // Only the listeners are told; the change remains cached until acceptChanges.
        notifyRowChanged();
    }

    /** Drops the updates not yet confirmed by updateRow. */
    public void cancelRowUpdates() throws SQLException {
        if (!row().hasPendingUpdates())
            row().reset();
    }

    public void deleteRow() throws SQLException {
        if (onInsertRow)
            throw new SQLException("deleteRow is not allowed on the insert row");
        // row() throws before anything changes when the cursor is not on a row, so a failed delete
        // leaves rows and deleted as they were.
        deleted.add(row());
        // The pre-decrement turns the 1-based position into the 0-based index to remove and leaves
        // the cursor on the row before it; for example, with 5 rows, deleting at 3 removes index 2
        // and sets the cursor to 2, so next() lands on the row that was 4th, and deleting row 1
        // leaves the cursor at 0, before the first row.
        rows.remove(--cursor);
        notifyRowChanged();
    }

    public void moveToInsertRow() throws SQLException {
        // Needs populate first, because the insert buffer is sized from its column count.
        if (meta == null)
            throw new SQLException("The row set is not populated");
        // The cursor is kept, so moveToCurrentRow returns to the same row.
        onInsertRow = true;
    }

    public void moveToCurrentRow() throws SQLException {
        onInsertRow = false;
    }

    public void insertRow() throws SQLException {
        if (!onInsertRow)
            throw new SQLException("insertRow is allowed only on the insert row");
        // RowBuffer.commit is called on the buffer before it joins rows.
        insertBuffer.commit();
        // The new row goes to the end; the cursor does not move, and the row set stays on the
        // insert row.
        rows.add(insertBuffer);
        inserted.add(insertBuffer);
        // A new buffer means later updates on the insert row do not change the row just added.
        insertBuffer = new RowBuffer(meta.getColumnCount());
        notifyRowChanged();
    }

    public boolean rowUpdated() throws SQLException { return row().hasPendingUpdates(); }
    public boolean rowInserted() throws SQLException { return inserted.contains(row()); }
    /**
     * Deleted rows leave rows at once, so the row under the cursor is never a deleted one.
     */
    public boolean rowDeleted() throws SQLException { return false; }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    /**
     * No statement is kept open behind this row set once it is filled.
     */
    public Statement getStatement() throws SQLException { return null; }

    // Not supported: the members nothing here calls (copies, originals, undo, paging, sync provider,
    // key and match columns, streams, calendars, JDBC 4 types, wrapper)
    public boolean columnUpdated(String c) throws SQLException { throw new SQLFeatureNotSupportedException("columnUpdated"); }
    public boolean columnUpdated(int c) throws SQLException { throw new SQLFeatureNotSupportedException("columnUpdated"); }
    public void commit() throws SQLException { throw new SQLFeatureNotSupportedException("commit"); }
    public javax.sql.rowset.CachedRowSet createCopy() throws SQLException { throw new SQLFeatureNotSupportedException("createCopy"); }
    public javax.sql.rowset.CachedRowSet createCopyNoConstraints() throws SQLException { throw new SQLFeatureNotSupportedException("createCopyNoConstraints"); }
    public javax.sql.rowset.CachedRowSet createCopySchema() throws SQLException { throw new SQLFeatureNotSupportedException("createCopySchema"); }
    public RowSet createShared() throws SQLException { throw new SQLFeatureNotSupportedException("createShared"); }
    public int[] getKeyColumns() throws SQLException { throw new SQLFeatureNotSupportedException("getKeyColumns"); }
    public ResultSet getOriginal() throws SQLException { throw new SQLFeatureNotSupportedException("getOriginal"); }
    public ResultSet getOriginalRow() throws SQLException { throw new SQLFeatureNotSupportedException("getOriginalRow"); }
    /**
     * The one member in this block that answers instead of throwing: 0 means no paging.
     */
    public int getPageSize() { return 0; }
    public RowSetWarning getRowSetWarnings() throws SQLException { throw new SQLFeatureNotSupportedException("getRowSetWarnings"); }
    public SyncProvider getSyncProvider() throws SQLException { throw new SQLFeatureNotSupportedException("getSyncProvider"); }
    public boolean nextPage() throws SQLException { throw new SQLFeatureNotSupportedException("nextPage"); }
    public void populate(ResultSet c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("populate"); }
    public boolean previousPage() throws SQLException { throw new SQLFeatureNotSupportedException("previousPage"); }
    public void restoreOriginal() throws SQLException { throw new SQLFeatureNotSupportedException("restoreOriginal"); }
    public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException("rollback"); }
    public void rollback(Savepoint c) throws SQLException { throw new SQLFeatureNotSupportedException("rollback"); }
    public void rowSetPopulated(RowSetEvent c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("rowSetPopulated"); }
    public void setKeyColumns(int[] c) throws SQLException { throw new SQLFeatureNotSupportedException("setKeyColumns"); }
    public void setMetaData(RowSetMetaData c) throws SQLException { throw new SQLFeatureNotSupportedException("setMetaData"); }
    public void setOriginalRow() throws SQLException { throw new SQLFeatureNotSupportedException("setOriginalRow"); }
    public void setPageSize(int c) throws SQLException { throw new SQLFeatureNotSupportedException("setPageSize"); }
    public void setSyncProvider(String c) throws SQLException { throw new SQLFeatureNotSupportedException("setSyncProvider"); }
    public Collection<?> toCollection() throws SQLException { throw new SQLFeatureNotSupportedException("toCollection"); }
    public Collection<?> toCollection(String c) throws SQLException { throw new SQLFeatureNotSupportedException("toCollection"); }
    public Collection<?> toCollection(int c) throws SQLException { throw new SQLFeatureNotSupportedException("toCollection"); }
    public void undoDelete() throws SQLException { throw new SQLFeatureNotSupportedException("undoDelete"); }
    public void undoInsert() throws SQLException { throw new SQLFeatureNotSupportedException("undoInsert"); }
    public void undoUpdate() throws SQLException { throw new SQLFeatureNotSupportedException("undoUpdate"); }
    public int[] getMatchColumnIndexes() throws SQLException { throw new SQLFeatureNotSupportedException("getMatchColumnIndexes"); }
    public String[] getMatchColumnNames() throws SQLException { throw new SQLFeatureNotSupportedException("getMatchColumnNames"); }
    public void setMatchColumn(String c) throws SQLException { throw new SQLFeatureNotSupportedException("setMatchColumn"); }
    public void setMatchColumn(String[] c) throws SQLException { throw new SQLFeatureNotSupportedException("setMatchColumn"); }
    public void setMatchColumn(int c) throws SQLException { throw new SQLFeatureNotSupportedException("setMatchColumn"); }
    public void setMatchColumn(int[] c) throws SQLException { throw new SQLFeatureNotSupportedException("setMatchColumn"); }
    public void unsetMatchColumn(String c) throws SQLException { throw new SQLFeatureNotSupportedException("unsetMatchColumn"); }
    public void unsetMatchColumn(String[] c) throws SQLException { throw new SQLFeatureNotSupportedException("unsetMatchColumn"); }
    public void unsetMatchColumn(int c) throws SQLException { throw new SQLFeatureNotSupportedException("unsetMatchColumn"); }
    public void unsetMatchColumn(int[] c) throws SQLException { throw new SQLFeatureNotSupportedException("unsetMatchColumn"); }
    public Array getArray(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
    public Array getArray(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
    public InputStream getAsciiStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
    public InputStream getAsciiStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
    public BigDecimal getBigDecimal(String c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    public BigDecimal getBigDecimal(int c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    public InputStream getBinaryStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
    public InputStream getBinaryStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
    public Reader getCharacterStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
    public Reader getCharacterStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException("getCursorName"); }
    public Date getDate(String c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    public Date getDate(int c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getHoldability"); }
    public Reader getNCharacterStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    public Reader getNCharacterStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    public NClob getNClob(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    public NClob getNClob(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    public String getNString(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    public String getNString(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    public <T> T getObject(String c, Class<T> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public <T> T getObject(int c, Class<T> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public Object getObject(String c, Map<String, Class<?>> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public Object getObject(int c, Map<String, Class<?>> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public Ref getRef(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
    public Ref getRef(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
    public RowId getRowId(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    public RowId getRowId(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    public SQLXML getSQLXML(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    public SQLXML getSQLXML(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    public Time getTime(String c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    public Time getTime(int c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    public Timestamp getTimestamp(String c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    public Timestamp getTimestamp(int c, Calendar x) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    public URL getURL(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    public URL getURL(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    public InputStream getUnicodeStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
    public InputStream getUnicodeStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
    public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException("isClosed"); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException("refreshRow"); }
    public void updateArray(String c, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateArray(int c, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateAsciiStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateBinaryStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBlob(String c, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateCharacterStream(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String c, Reader x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateClob(String c, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int c, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateClob(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    public void updateNCharacterStream(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNCharacterStream(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    public void updateNClob(String c, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int c, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNClob(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    public void updateNString(String c, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateNString(int c, String x) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    public void updateRef(String c, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRef(int c, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    public void updateRowId(String c, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateRowId(int c, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    public void updateSQLXML(String c, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public void updateSQLXML(int c, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    public boolean isWrapperFor(Class<?> c) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }
    public <T> T unwrap(Class<T> c) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
}
