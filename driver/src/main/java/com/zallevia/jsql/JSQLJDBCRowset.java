package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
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
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;
import javax.sql.rowset.JdbcRowSet;
import javax.sql.rowset.RowSetWarning;

/**
 * A connected JDBC RowSet. It runs its command as a prepared statement over a connection obtained from a JNDI data source
 * or a connection url, delegates to the resulting result set and notifies registered listeners of cursor moves and row changes.
 */

public class JSQLJDBCRowset implements JdbcRowSet, Serializable
{
    /**
     * Opened lazily by connect and reused by every later execute. Only close releases it and sets
     * it back to null. Url, data source name and credentials changed after the first execute
     * therefore take effect only after close.
     */
    private Connection connection;
    /**
     * Statement that produced resultSet. runSelect prepares it again from command on the live
     * connection each time, after closing the previous one.
     */
    private PreparedStatement queryStatement;
    /**
     * Holds the command's bound parameters and is built by setCommand without any connection.
     * Every set* parameter method, addBatch and clearParameters write here, so setCommand must run
     * before them or they throw NullPointerException. Its values are shared with queryStatement on
     * each execute.
     */
    private PreparedStatement parameterStatement;
    /**
     * Null until execute succeeds, and null again after close. All cursor, column getter, update
     * and row methods delegate to it, so calling them before execute throws NullPointerException.
     */
    private ResultSet resultSet;
    private String username;
    private String password;
    private String dataSourceName;
    private String command;
    private String url;
    private int concurrency;
    private int type;
    private int transactionIsolation;
    private int queryTimeout;
    private int maxRows;
    private int maxFieldSize;
    private boolean readOnly;
    private boolean escapeProcessing;
    private Map typeMap;
    /**
     * Private codes for fireEvent. They choose which listener callbacks run and are never handed
     * to listeners.
     */
    private final int CURSOR_MOVED_EVENT = 1;
    private final int ROW_CHANGED_EVENT = 2;
    /**
     * Registered listeners in registration order. Duplicates and null entries are accepted;
     * fireEvent skips nulls and notifies a duplicate once per entry.
     */
    private Vector listeners;

    /**
     * Constructor; initialize member variables
     */
    public JSQLJDBCRowset() {
        // The string properties start empty rather than null so the length checks in execute,
        // connect and runSelect can run before any setter has been called.
        this.username = new String("");
        this.password = new String("");
        this.dataSourceName = new String("");
        this.command = new String("");
        this.url = new String("");
        this.concurrency = ResultSet.CONCUR_READ_ONLY;
        this.type = ResultSet.TYPE_FORWARD_ONLY;
        this.transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
        this.readOnly = false;
        this.connection = null;
        // Vector synchronizes add, remove and the copy taken in fireEvent on the list itself.
        this.listeners = new Vector();
    }

    /**
     * Move the current cursor to the specified row
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public boolean absolute(int row) throws SQLException {
        // Listeners hear about the move only when the cursor lands on a row. A target outside the
        // rows returns false and fires nothing.
        boolean result = resultSet.absolute(row);
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * Add the current bind data to the batch
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void addBatch() throws SQLException {
        // The batch accumulates on the connectionless parameter holder, not on the statement that
        // execute prepares.
        parameterStatement.addBatch();
    }

    /**
     * Add a RowSet Listener to this class
     *
     */
    public void addRowSetListener(RowSetListener listener) {
        // Adding the same listener twice registers it twice, and it is then notified twice per
        // event.
        listeners.add(listener);
    }

    /**
     * Move the cursor to the end of the data set
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void afterLast() throws SQLException {
        // Unlike the moves that return a result, this fires unconditionally, once the cursor has
        // moved. Listeners reading the row set during the callback see the new position.
        resultSet.afterLast();
        fireEvent(CURSOR_MOVED_EVENT);
    }

    /**
     * Move the cursor to the beginning of the data set
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void beforeFirst() throws SQLException {
        // Same order as afterLast: the cursor goes before the first row, then listeners are
        // notified.
        resultSet.beforeFirst();
        fireEvent(CURSOR_MOVED_EVENT);
    }

    /**
     * Cancel the updates made to the current row
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void cancelRowUpdates() throws SQLException {
        resultSet.cancelRowUpdates();
    }

    /**
     * Clear the bind data
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void clearParameters() throws SQLException {
        // Clears only the parameter holder. Values already copied into queryStatement by an
        // earlier execute stay with that statement until the next execute replaces it.
        parameterStatement.clearParameters();
    }

    /**
     * @exception SQLException
     *                            if an error occurs
     */
    public void clearWarnings() throws SQLException {
        // Clears warnings on the current result set only, not on the statement or connection, and
        // needs a prior execute.
        resultSet.clearWarnings();
    }

    /**
     * Close all the resources of the RowSet
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void close() throws SQLException {
        // Resources are released in dependency order: result set, then its statement, then the
        // connection. Each field is set to null, so a second close does nothing and a later
        // execute opens a fresh connection.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        if (queryStatement != null) {
            queryStatement.close();
            queryStatement = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Connect to the data source specified by the JNDI name or to the connection url
     *
     * @exception SQLException
     *                            if an error occurs
     */
    private void connect() throws SQLException {
        // An open connection is reused as it is. Credentials, url or data source name changed
        // since it was opened are not applied until close has set it to null.
        if (connection != null) {
            return;
        }

        try {
            boolean isDataSource = false;
            // A non-empty data source name takes precedence; the url is consulted only when no
            // name is set.
            if (this.dataSourceName != null && this.dataSourceName.length() > 0) {
                // The JNDI initial context takes its environment from the system properties, so
                // the naming provider must be configured there. A bound object that is not a
                // DataSource fails the cast with ClassCastException, which is not turned into an
                // SQLException.
                Object o = new InitialContext(System.getProperties()).lookup(dataSourceName);
                DataSource dataSource = (DataSource) o;
                // The row set's own username and password are always passed, even when connecting
                // through a data source.
                connection = dataSource.getConnection(username, password);
                isDataSource = true;
            }
            // Reached with connection still null only when no data source was used. With both name
            // and url empty nothing is opened here; execute rejects that case before calling
            // connect.
            if (isDataSource== false && url.length() > 0) {
                Driver driver = null;
                try {
                    // Any failure to load or instantiate the driver class becomes an SQLException
                    // with the cause text. The outer handler below catches that exception again,
                    // so its message gains a second prefix, for example
                    // "SQLException:java.sql.SQLException: Cannot load the driver, reason:...".
                    driver = (Driver)Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
                } catch (Exception e) {
                    throw new SQLException("Cannot load the driver, reason:" + e.toString());
                }
                // DriverManager reads the standard "user" and "password" keys from these
                // properties.
                Properties props = new Properties();
                props.put("user", username);
                props.put("password", password);
                connection = DriverManager.getConnection(url, props);
            }
        } catch (SQLException e) {
            // The rethrown exception carries only the text of the original, prefixed with
            // "SQLException:". SQLState, vendor code and chained exceptions are not carried over.
            throw new SQLException("SQLException:" + e);
        } catch (javax.naming.NamingException e) {
            // Naming failures, including a name that is not bound in the context, surface as
            // SQLException, so callers handle a single exception type.
            throw new SQLException("JNDI NamingException:" + e.toString());
        }
    }

    /**
     * Delete the current row
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void deleteRow() throws SQLException {
        // Listeners are told only after the delete succeeds. If deleteRow throws, no event is
        // fired.
        resultSet.deleteRow();
        // A row change fires both rowChanged and rowSetChanged on every listener.
        fireEvent(ROW_CHANGED_EVENT);
    }

    /**
     * Execute the current command
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public void execute() throws SQLException {
        // At least one connection source must be set before executing. Whether it actually works
        // is discovered only in connect.
        if (url.length() == 0 && dataSourceName.length() == 0) {
            throw new SQLException("No data Source or URL specified to connect with");
        }
        // Every execute after the first reuses the open connection and only reruns the query with
        // the parameters bound at that moment.
        connect();
        runSelect();
    }

    /**
     * run the sql that was set by setCommand(), using the parameters bound so far.
     *
     * @exception SQLException
     *                            if an error occurs
     */
    private void runSelect() throws SQLException {
        // Checked only here, so an empty command is reported after the connection has already been
        // opened.
        if (command.length() == 0) {
            throw new SQLException("No select command specified");
        }

        // The previous result set is closed before its statement, and both before the new query is
        // prepared, so a re-execute does not leave an earlier cursor open on the connection.
        if (resultSet != null) {
            resultSet.close();
        }

        if (queryStatement != null) {
            queryStatement.close();
        }

        // parameterStatement was created without a connection, so the statement that runs is
        // always prepared here from the current command.
        connection.setTransactionIsolation(transactionIsolation);
        // The defaults keep the connection's own choice (a scrollable cursor under selectMethod=cursor).
        queryStatement = (type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY)
                ? connection.prepareStatement(command)
                : connection.prepareStatement(command, type, concurrency);
        queryStatement.setMaxRows(maxRows);
        queryStatement.setQueryTimeout(queryTimeout);
        ((JSQLPreparedStatement) queryStatement).cloneParameters((JSQLPreparedStatement) parameterStatement);
        // Parameters bound so far are shared with queryStatement just above, so values set after
        // this call affect only the next execute. Both casts above require the connection to
        // return a JSQLPreparedStatement; any other type fails with ClassCastException.
        resultSet = queryStatement.executeQuery();
    }


    /**
     * called by the garbage collector on an object when garbage collection determines that there are no more references to the object
     */

    protected void finalize() {
        // Garbage collection may run this on a row set that is already closed. close then does
        // nothing, because every field it checks is null. Errors are dropped because finalize has
        // no caller to report them to.
        try {
            close();
        } catch (SQLException e) {
        }
    }

    /**
     * Find the numeric column number for the specified columnName.
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public int findColumn(String columnName) throws SQLException {
        return resultSet.findColumn(columnName);
    }

    /**
     * Move the cursor to the first row of the Rowset
     *
     * @exception SQLException
     *                            if an error occurs
     */
    public boolean first() throws SQLException {
        // An empty result makes first return false, and no event is fired.
        boolean result = resultSet.first();
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * Get the value of a column in the current row as an <code>Array</code> object.
     *
     * @param i
     *            the first column is 1, the second is 2, ...
     * @return an <code>Array</code> object holding the SQL <code>ARRAY</code>value in the specified column
     * @exception SQLException
     *                on a database access error.
     */
    public java.sql.Array getArray(int i) throws SQLException {
        return resultSet.getArray(i);
    }

    /**
     * Get the value of a column in the current row as an <code>Array</code> object.
     *
     * @param colName
     *            the SQL name of the column
     * @return an <code>Array</code> object holding the SQL <code>ARRAY</code>value in the specified column
     * @exception SQLException
     *                on a database access error.
     */
    public java.sql.Array getArray(String colName) throws SQLException {
        return resultSet.getArray(colName);
    }

    /**
     * Get the value of a column in the current row as a stream of ASCII characters.
     *
     * @param columnIndex
     *            the column number
     * @return a stream value in the specified column; if the value is SQL <code>NULL</code> the value returned is <code>null</code>
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        return resultSet.getAsciiStream(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a stream of ASCII characters.
     *
     * @param columnName
     *            is the SQL Name of the column
     * @return a stream value in the specified column; if the value is SQL <code>NULL</code> the value returned is <code>null</code>
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
        return resultSet.getAsciiStream(columnName);
    }

    /**
     * Get the value of a column in the current row as a java.math.BigDecimal
     *
     * @param columnIndex
     *            the column number
     * @return the column value; if the value is SQL <code>NULL</code>, returns <code>null</code>
     * @exception SQLException
     *                if an error occurs
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return resultSet.getBigDecimal(columnIndex);
    }

    /**
     * @deprecated use getBigDecimal(int columnIndex)
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return resultSet.getBigDecimal(columnIndex, scale);

    }

    /**
     * Get the value of a column in the current row as a java.math.BigDecimal
     *
     * @param columnName
     *            is the SQL Name of the column
     * @return the column value; if the value is SQL <code>NULL</code>, returns <code>null</code>
     * @exception SQLException
     *                if an error occurs
     */
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return resultSet.getBigDecimal(columnName);
    }

    /**
     * @deprecated use getBigDecimal(String columnName)
     */
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return resultSet.getBigDecimal(columnName, scale);
    }

    /**
     * Get the <code>java.io.InputStream</code>object that contains the binary data of the specified column.
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        return resultSet.getBinaryStream(columnIndex);
    }

    /**
     * Get the <code>java.io.InputStream</code>object that contains the binary data of the column identified by the <code>ColumnName</code>.
     *
     * @param columnName
     *            the name of the column
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
        return resultSet.getBinaryStream(columnName);
    }

    /**
     * Returns the value of a <code>SQL BLOB</code>as a <code>java.sql.Blob</code>object
     *
     * @param columnIndex
     *            the target column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        return resultSet.getBlob(columnIndex);
    }

    /**
     * Returns the value of a <code>SQL BLOB</code>as a <code>java.sql.Blob</code>object
     *
     * @param columnName
     *            the target column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Blob getBlob(String columnName) throws SQLException {
        return resultSet.getBlob(columnName);
    }

    /**
     * @param columnIndex
     *            the target column number
     * @exception SQLException
     *                if an error occurs
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        return resultSet.getBoolean(columnIndex);
    }

    /**
     * @param columnName
     *            the target column name
     * @exception SQLException
     *                if an error occurs
     */
    public boolean getBoolean(String columnName) throws SQLException {
        return resultSet.getBoolean(columnName);
    }

    /**
     * @param columnIndex
     *            the target column number
     * @exception SQLException
     *                if an error occurs
     */
    public byte getByte(int columnIndex) throws SQLException {
        return resultSet.getByte(columnIndex);
    }

    /**
     * @param columnName
     *            the target column name
     * @exception SQLException
     *                if an error occurs
     */
    public byte getByte(String columnName) throws SQLException {
        return resultSet.getByte(columnName);
    }

    /**
     * @param columnIndex
     *            the target column number
     * @exception SQLException
     *                if an error occurs
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        return resultSet.getBytes(columnIndex);
    }

    /**
     * @param columnName
     *            the target column name
     * @exception SQLException
     *                if an error occurs
     */
    public byte[] getBytes(String columnName) throws SQLException {
        return resultSet.getBytes(columnName);
    }

    /**
     * Get the value of a column in the current row as a <code>java.io.Reader</code>.
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        return resultSet.getCharacterStream(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a <code>java.io.Reader</code>.
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.io.Reader getCharacterStream(String columnName) throws SQLException {
        return resultSet.getCharacterStream(columnName);
    }

    /**
     * Get the value of a column in the current row as a Clob
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        return resultSet.getClob(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a Clob
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Clob getClob(String columnName) throws SQLException {
        return resultSet.getClob(columnName);
    }

    /**
     * Get the command string
     *
     */
    public String getCommand() {
        // Returns the last sql accepted by setCommand. A command whose parameter holder could not
        // be built is never stored here.
        return command;
    }

    /**
     * Get the concurrency value
     *
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Get the cursor name
     *
     * @exception SQLException
     *                if an error occurs
     */
    public String getCursorName() throws SQLException {
        return resultSet.getCursorName();
    }

    /**
     * Gets the data source name
     *
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Gets a column value as a date, using the default time zone
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return resultSet.getDate(columnIndex);
    }

    /**
     * Gets a column value as a date, using the specified calendar
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        return resultSet.getDate(columnIndex, calendar);
    }

    /**
     * Gets a column value as a date, using the default time zone
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Date getDate(String columnName) throws SQLException {
        return resultSet.getDate(columnName);
    }

    /**
     * Get a column value as a date, using the specified calendar
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Date getDate(String columnName, Calendar calendar) throws SQLException {
        return resultSet.getDate(columnName, calendar);
    }

    /**
     * Gets the value of a column as a Java double
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public double getDouble(int columnIndex) throws SQLException {
        return resultSet.getDouble(columnIndex);
    }

    /**
     * Gets the value of a column as a Java double
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public double getDouble(String columnName) throws SQLException {
        return resultSet.getDouble(columnName);
    }

    /**
     * Get escape processing
     *
     */
    public boolean getEscapeProcessing() {
        return escapeProcessing;
    }

    /**
     * Get direction
     *
     * @exception SQLException
     *                if an error occurs
     */
    public int getFetchDirection() throws SQLException {
        // Read from the current result set, so it needs a prior execute.
        return resultSet.getFetchDirection();
    }

    /**
     * Get fetch size
     *
     * @exception SQLException
     *                if an error occurs
     */
    public int getFetchSize() throws SQLException {
        return resultSet.getFetchSize();
    }

    /**
     * Get the value of a column in the current row as a Java float
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public float getFloat(int columnIndex) throws SQLException {
        return resultSet.getFloat(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a Java float
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public float getFloat(String columnName) throws SQLException {
        return resultSet.getFloat(columnName);
    }

    /**
     * Get the value of a column in the current row as a Java int
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public int getInt(int columnIndex) throws SQLException {
        return resultSet.getInt(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a Java int
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public int getInt(String columnName) throws SQLException {
        return resultSet.getInt(columnName);
    }

    /**
     * Get the value of a column in the current row as a Java long
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public long getLong(int columnIndex) throws SQLException {
        return resultSet.getLong(columnIndex);
    }

    /**
     * Get the value of a column in the current row as a Java long
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public long getLong(String columnName) throws SQLException {
        return resultSet.getLong(columnName);
    }

    /**
     * Get the maximum number of bytes in a column
     *
     */
    public int getMaxFieldSize() {
        // Zero until setMaxFieldSize is called, since the constructor leaves this field at its
        // default.
        return maxFieldSize;
    }

    /**
     * Get the maximum number of rows
     *
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Get the meta data associated with the current row
     *
     * @exception SQLException
     *                if an error occurs
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return resultSet.getMetaData();
    }

    /**
     * Get a column as an object
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public Object getObject(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    /**
     * @param i
     *            the column number
     * @param map
     *            the type map
     * @exception SQLException
     *                if an error occurs
     */
    public Object getObject(int i, Map map) throws SQLException {
        return resultSet.getObject(i, map);
    }

    /**
     * Get a column as an object
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public Object getObject(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    /**
     * @param colName
     *            the column name
     * @param map
     *            the type map
     * @exception SQLException
     *                if an error occurs
     */
    public Object getObject(String colName, Map map) throws SQLException {
        return resultSet.getObject(colName, map);
    }

    /**
     * Get the password
     *
     */
    public String getPassword() {
        return password;
    }

    /**
     * Get the statement's query time out
     *
     */
    public int getQueryTimeout() {
        return queryTimeout;
    }

    /**
     * Get the readOnly state flag
     *
     */
    public boolean getReadOnly() {
        return readOnly;
    }

    /**
     * @param i
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public Ref getRef(int i) throws SQLException {
        return resultSet.getRef(i);
    }

    /**
     * @param colName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public Ref getRef(String colName) throws SQLException {
        return resultSet.getRef(colName);
    }

    /**
     * Get the current row number
     *
     * @exception SQLException
     *                if an error occurs
     */
    public int getRow() throws SQLException {
        return resultSet.getRow();
    }

    /**
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public short getShort(int columnIndex) throws SQLException {
        return resultSet.getShort(columnIndex);
    }

    /**
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public short getShort(String columnName) throws SQLException {
        return resultSet.getShort(columnName);
    }

    /**
     * Get the statement
     *
     * @exception SQLException
     *                if an error occurs
     */
    public Statement getStatement() throws SQLException {
        // Comes from the current result set, so it is the statement prepared by the last execute,
        // not the parameter holder created by setCommand.
        return resultSet.getStatement();
    }

    /**
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    /**
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public String getString(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    /**
     * Gets a column value as a Time using the default time zone
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        return resultSet.getTime(columnIndex);
    }

    /**
     * Get a column value as a Time using the specified calendar
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        return resultSet.getTime(columnIndex, calendar);
    }

    /**
     * Gets a column value as a Time using the default time zone
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Time getTime(String columnName) throws SQLException {
        return resultSet.getTime(columnName);
    }

    /**
     * Get a column value as a Time using the specified calendar
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Time getTime(String columnName, Calendar calendar) throws SQLException {
        return resultSet.getTime(columnName, calendar);
    }

    /**
     * Gets a column value as a Timestamp using the default time zone
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        return resultSet.getTimestamp(columnIndex);
    }

    /**
     * Gets a column value as a Timestamp using the specified calendar
     *
     * @param columnIndex
     *            the column number
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        return resultSet.getTimestamp(columnIndex, calendar);
    }

    /**
     * Gets a column value as a Timestamp using the default time zone
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        return resultSet.getTimestamp(columnName);
    }

    /**
     * Gets a column value as a Timestamp using the specified calendar
     *
     * @param columnName
     *            the column name
     * @exception SQLException
     *                if an error occurs
     */
    public java.sql.Timestamp getTimestamp(String columnName, Calendar calendar) throws SQLException {
        return resultSet.getTimestamp(columnName, calendar);
    }

    /**
     * Get the transaction isolation setting
     *
     */
    public int getTransactionIsolation() {
        return transactionIsolation;
    }

    /**
     * Get the RowSet type
     *
     */
    public int getType() {
        return type;
    }

    /**
     * Get the Type Map
     *
     */
    public Map getTypeMap() {
        // Null until setTypeMap is called. The map is stored and returned as the same reference.
        return typeMap;
    }

    /**
     * Get a stream of Unicode characters
     *
     */
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return resultSet.getUnicodeStream(columnIndex);
    }

    /**
     * Get a stream of Unicode characters
     *
     */
    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
        return resultSet.getUnicodeStream(columnName);
    }

    /**
     * Get the connection url
     *
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the connection username
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public SQLWarning getWarnings() throws SQLException {
        // Warnings come from the current result set only; connection warnings are not included.
        return resultSet.getWarnings();
    }

    /**
     * Insert the current result set data into the underlying database
     *
     * @exception SQLException
     *                if an error occurs
     */
    public void insertRow() throws SQLException {
        // Fires only after a successful insert. Neither moveToInsertRow nor moveToCurrentRow fires
        // an event.
        resultSet.insertRow();
        fireEvent(ROW_CHANGED_EVENT);
    }

    /**
     * Check to see if the cursor is at the end of the RowSet
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean isAfterLast() throws SQLException {
        return resultSet.isAfterLast();
    }

    /**
     * Check to see if the cursor is at the beginning of the RowSet
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean isBeforeFirst() throws SQLException {
        return resultSet.isBeforeFirst();
    }

    /**
     * Check to see if the cursor is at the first row in the RowSet
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean isFirst() throws SQLException {
        return resultSet.isFirst();
    }

    /**
     * Check to see if the cursor is at the last row in the RowSet
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean isLast() throws SQLException {
        return resultSet.isLast();
    }

    /**
     * Always reports the RowSet as read only
     *
     */
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Move the cursor to the last row
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean last() throws SQLException {
        // An empty result makes last return false without notifying listeners.
        boolean result = resultSet.last();
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void moveToCurrentRow() throws SQLException {
        // No cursorMoved event is fired here, even though the cursor leaves the insert row.
        resultSet.moveToCurrentRow();
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void moveToInsertRow() throws SQLException {
        resultSet.moveToInsertRow();
    }

    /**
     * Move the cursour to the next row in the RowSet
     *
     * @exception SQLException
     *                if an error occurs
     */
    public boolean next() throws SQLException {
        // Stepping past the last row returns false without an event, so listeners never see that
        // final step.
        boolean result = resultSet.next();
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * Action handler for moving to the next row; does nothing
     *
     * @param event
     *            the action event that fired this method call
     */
    public synchronized void next(java.awt.event.ActionEvent event) {
    }

    /**
     * fire the RowSet events that the listeners care about
     *
     * @param eventType
     *            the event that happened
     */
    private void fireEvent(int eventType) throws SQLException {
        // The list is copied once, so a listener added or removed during a callback is first
        // affected on the next event.
        Object[] snapshot = listeners.toArray();
        int l = snapshot.length;
        for (int i = 0; i < l; i++) {
            // Vector accepts null, so null entries registered through addRowSetListener are
            // skipped below.
            RowSetListener listener = (RowSetListener) snapshot[i];
            if (listener != null) {
                // Each listener receives its own event object, all with this row set as source.
                RowSetEvent rowEvent = new RowSetEvent(this);
                // The two checks are independent. A code matching neither constant notifies
                // nobody.
                if (eventType == CURSOR_MOVED_EVENT) {
                    listener.cursorMoved(rowEvent);
                }
                if (eventType == ROW_CHANGED_EVENT) {
                    // rowChanged is always followed by rowSetChanged, so a listener handling both
                    // sees two callbacks for each delete, insert or update.
                    listener.rowChanged(rowEvent);
                    listener.rowSetChanged(rowEvent);
                }
            }
        }
    }

    /**
     * populate the row set with data
     *
     * @param event
     *            the action event that fired this method call
     */
    public synchronized void populate(java.awt.event.ActionEvent event) {
        try {
            // ActionEvent handlers cannot throw checked exceptions, so failures are printed to
            // standard output. The row set keeps whatever state execute left behind.
            execute();
        } catch (SQLException e) {
            System.out.println("SQLException:" + e.toString());
        }
    }

    /**
     * Move the cursor to the previous row in this RowSet. Listeners are notified when the cursor lands on a row.
     *
     * @return <code>true</code>if cursor is on a row again; <code>false</code>if the cursor falls on the row before the first row
     */

    public boolean previous() throws SQLException {
        boolean result = resultSet.previous();
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * Action handler for moving to the previous row; does nothing
     *
     * @param event
     *            the action event that fired this method call
     */
    public synchronized void previous(java.awt.event.ActionEvent event) {
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void refreshRow() throws SQLException {
        // No event is fired, even when the refreshed values differ from those read before.
        resultSet.refreshRow();
    }

    /**
     * @param rows
     *            the number of rows to move by positive values are forward, negative values are backward
     * @exception SQLException
     *                if an error occurs
     */
    public boolean relative(int rows) throws SQLException {
        // relative(0) while on a row returns true and still fires cursorMoved, although the
        // position has not changed.
        boolean result = resultSet.relative(rows);
        if (result) {
            fireEvent(CURSOR_MOVED_EVENT);
        }
        return result;
    }

    /**
     * remove a row set listener
     *
     * @param listener
     *            the RowSetListener to remove
     */
    public void removeRowSetListener(RowSetListener listener) {
        // Vector.remove drops only the first matching entry, so a listener added twice remains
        // registered once.
        listeners.remove(listener);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public boolean rowDeleted() throws SQLException {
        return resultSet.rowDeleted();
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public boolean rowInserted() throws SQLException {
        return resultSet.rowInserted();
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public boolean rowUpdated() throws SQLException {
        return resultSet.rowUpdated();
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void setArray(int i, java.sql.Array x) throws SQLException {
        // Parameter setters write to the holder built by setCommand. Each value takes effect at
        // the next execute, which copies it into the statement it prepares.
        parameterStatement.setArray(i, x);
    }

    /**
     * Sets the designated parameter to the given input stream, which will have the specified number of bytes. When a very large ASCII value is input to a <code>LONGVARCHAR</code>parameter, it may be more practical to send it via a <code>java.io.InputStream</code>. Data will be read from the stream as needed until end-of-file is reached. The JDBC driver will do any necessary conversion from ASCII to the database char format.
     * <P>
     * <B>Note:</B> This stream object can either be a standard Java stream object or your own subclass that implements the standard interface.
     * </P>
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the Java input stream which contains the ASCII parameter value
     * @param length
     *            the number of bytes in the stream
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        parameterStatement.setAsciiStream(parameterIndex, x, length);
    }

    /**
     * Sets the designated parameter to a java.math.BigDecimal value. The driver converts this to an SQL <code>NUMERIC</code>value when it sends it to the database.
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the parameter value
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
        parameterStatement.setBigDecimal(parameterIndex, x);
    }

    /**
     * Sets the designated parameter to the given input stream, which will have the specified number of bytes. When a very large binary value is input to a <code>LONGVARBINARY</code>parameter, it may be more practical to send it via a <code>java.io.InputStream</code>object. The data will be read from the stream as needed until end-of-file is reached.
     * <P>
     * <B>Note:</B> This stream object can either be a standard Java stream object or your own subclass that implements the standard interface.
     * </P>
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the java input stream which contains the binary parameter value
     * @param length
     *            the number of bytes in the stream
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        parameterStatement.setBinaryStream(parameterIndex, x, length);
    }

    /**
     * @param i
     *            the first parameter is 1...
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setBlob(int i, java.sql.Blob x) throws SQLException {
        parameterStatement.setBlob(i, x);
    }

    /**
     * Sets the designated parameter to a Java boolean value. The driver converts this to an SQL <code>BIT</code>or <code>BOOLEAN</code>value when it sends it to the database.
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the parameter value
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        parameterStatement.setBoolean(parameterIndex, x);
    }

    /**
     * Sets the designated parameter to a Java byte value. The driver converts this to an SQL <code>TINYINT</code>value when it sends it to the database.
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the parameter value
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setByte(int parameterIndex, byte x) throws SQLException {
        parameterStatement.setByte(parameterIndex, x);
    }

    /**
     * Sets the designated parameter to a Java array of bytes. The driver converts this to an SQL <code>VARBINARY</code>or <code>LONGVARBINARY</code> (depending on the argument's size relative to the driver's limits on <code>VARBINARY</code>values) when it sends it to the database.
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the parameter value
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setBytes(int parameterIndex, byte x[]) throws SQLException {
        parameterStatement.setBytes(parameterIndex, x);
    }

    /**
     * Sets the designated parameter to the given <code>java.io.Reader</code>object, which is the given number of characters long. When a very large UNICODE value is input to a <code>LONGVARCHAR</code>parameter, it may be more practical to send it via a <code>java.io.Reader</code>object. The data will be read from the stream as needed until end-of-file is reached. The JDBC driver will do any necessary conversion from UNICODE to the database char format.
     * <P>
     * <B>Note:</B> This stream object can either be a standard Java stream object or your own subclass that implements the standard interface.
     * </P>
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param reader
     *            the <code>java.io.Reader</code>object that contains the UNICODE data used as the designated parameter
     * @param length
     *            the number of characters in the stream
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
        parameterStatement.setCharacterStream(parameterIndex, reader, length);
    }

    /**
     * @param i
     *            the first parameter is 1...
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setClob(int i, java.sql.Clob x) throws SQLException {
        parameterStatement.setClob(i, x);
    }

    /**
     * Sets the command string and prepares a statement to hold its parameters.
     *
     * @param sql
     *            a sql string
     * @exception SQLException
     *                if no parameter holder can be built for it, as for a null command
     */
    public void setCommand(String sql) throws SQLException {
        // The holder is built before command is assigned. If construction throws, both keep their
        // previous values and the error reaches the caller.
        parameterStatement = new JSQLPreparedStatement(sql);
        // A new holder replaces the old one, discarding every parameter and any batch bound for
        // the previous command.
        command = sql;
    }

    /**
     * Sets the concurrency.
     *
     * @param concurrency
     *            the concurrency
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Sets the data source name.
     *
     * @param name
     *            the name of the data source
     */
    public void setDataSourceName(String name) {
        // Takes effect only when connect next opens a connection, which happens after close.
        dataSourceName = name;
    }

    /**
     * Sets a parameter value as a date, using the default time zone
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the date to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
        parameterStatement.setDate(parameterIndex, x);
    }

    /**
     * Sets a parameter value as a date, using the specified calendar
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the date to set the parameter to
     * @param calendar
     *            the calendar with the correct time zone
     * @exception SQLException
     *                if an error occurs
     */
    public void setDate(int parameterIndex, java.sql.Date x, Calendar calendar) throws SQLException {
        parameterStatement.setDate(parameterIndex, x, calendar);
    }

    /**
     * Sets a parameter value as a Java double
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the double value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        parameterStatement.setDouble(parameterIndex, x);
    }

    /**
     * Sets the escape processing flag.
     *
     * @param processing
     *            true if escape processing in on
     */
    public void setEscapeProcessing(boolean processing) {
        escapeProcessing = processing;
    }

    /**
     * Let the driver know which direction the cursor will be headed. This can be a hint to the driver to allow for hints for caching optimizations
     *
     * @param direction
     *            the new direction that the cursor will be going
     * @exception SQLException
     *                if an error occurs
     */
    public void setFetchDirection(int direction) throws SQLException {
        // Applies only to the current result set. The next execute creates a new one that does not
        // carry this hint.
        resultSet.setFetchDirection(direction);
    }

    /**
     * Sets the number of rows to fetch from the server at a time
     *
     * @param rows
     *            number of rows to fetch at a time
     * @exception SQLException
     *                if an error occurs
     */
    public void setFetchSize(int rows) throws SQLException {
        // Like the fetch direction, the fetch size is lost when execute replaces the result set.
        resultSet.setFetchSize(rows);
    }

    /**
     * Sets the parameter value as a Java float
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setFloat(int parameterIndex, float x) throws SQLException {
        parameterStatement.setFloat(parameterIndex, x);
    }

    /**
     * Sets the parameter value as a Java int
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        parameterStatement.setInt(parameterIndex, x);
    }

    /**
     * Sets the parameter value as Java long
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setLong(int parameterIndex, long x) throws SQLException {
        parameterStatement.setLong(parameterIndex, x);
    }

    /**
     * Sets the maximum number bytes to fetch for a column
     *
     * @param max
     *            number of maximum bytes to fetch for a column
     */
    public void setMaxFieldSize(int max) {
        // Stored for getMaxFieldSize without any check of sign or range.
        maxFieldSize = max;
    }

    /**
     * Sets the maximum number of rows
     *
     * @param max
     *            number of maximum rows
     */
    public void setMaxRows(int max) {
        maxRows = max;
    }

    /**
     * Sets a parameter value to SQL NULL
     *
     * @param parameterIndex
     *            the parameter index
     * @param sqlType
     *            the sql type
     * @exception SQLException
     *                if an error occurs
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        parameterStatement.setNull(parameterIndex, sqlType);
    }

    /**
     * @param paramIndex
     *            the parameter index
     * @param sqlType
     *            the sql type
     * @param typeName
     *            the user named type
     * @exception SQLException
     *                if an error occurs
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        parameterStatement.setNull(paramIndex, sqlType, typeName);
    }

    /**
     * @param parameterIndex
     *            the parameter index
     * @param object
     *            the value to store in the parameter
     * @exception SQLException
     *                if an error occurs
     */
    public void setObject(int parameterIndex, Object object) throws SQLException {
        parameterStatement.setObject(parameterIndex, object);
    }

    /**
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the value to store in the parameter
     * @param targetSqlType
     *            the jdbc type to try and store this as
     * @exception SQLException
     *                if an error occurs
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        parameterStatement.setObject(parameterIndex, x, targetSqlType);
    }

    /**
     * Sets the designated parameter to an <code>Object</code>, converted to the given SQL type.
     * <P>
     * For <code>java.math.BigDecimal</code>object, the value of <code>scale</code>specifies the number of digits to the right of the decimal point.
     * </P>
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param object
     *            the object containing the parameter value
     * @param sqlType
     *            the target SQL type to be sent to the database. The scale argument may further qualify this type.
     * @param scale
     *            for <code>java.sql.Types.DECIMAL</code>or <code>java.sql.Types.NUMERIC</code>types this is the number of digits to the right of the decimal point.
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setObject(int parameterIndex, Object object, int sqlType, int scale) throws SQLException {
        parameterStatement.setObject(parameterIndex, object, sqlType, scale);
    }

    /**
     * Sets the password
     *
     * @param passwd
     *            the password
     */
    public void setPassword(String passwd) {
        // Read only when connect opens a new connection.
        password = passwd;
    }

    /**
     * Sets the query timeout
     *
     * @param seconds
     *            the new query timeout
     */
    public void setQueryTimeout(int seconds) {
        queryTimeout = seconds;
    }

    /**
     * Sets the read-only property for the RowSet
     *
     * @param value
     *            true is read-only
     */
    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    /**
     * Sets the designated parameter to the given <code>Ref</code>value.
     *
     * @param i
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            a <code>Ref</code>value
     * @exception SQLException
     *                if a database access error occurs
     */
    public void setRef(int i, Ref x) throws SQLException {
        parameterStatement.setRef(i, x);
    }

    /**
     * Sets the parameter value as a Java short
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setShort(int parameterIndex, short x) throws SQLException {
        parameterStatement.setShort(parameterIndex, x);
    }

    /**
     * Sets the parameter value as a Java String
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        parameterStatement.setString(parameterIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
        parameterStatement.setTime(parameterIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void setTime(int parameterIndex, java.sql.Time x, Calendar calendar) throws SQLException {
        parameterStatement.setTime(parameterIndex, x, calendar);
    }

    /**
     * Sets a parameter value as a <code>java.sql.Timestamp</code>
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
        parameterStatement.setTimestamp(parameterIndex, x);
    }

    /**
     * Sets a parameter value as a Timestamp using the specified calendar
     *
     * @param parameterIndex
     *            the parameter index
     * @param x
     *            the value to set the parameter to
     * @exception SQLException
     *                if an error occurs
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar calendar) throws SQLException {
        parameterStatement.setTimestamp(parameterIndex, x, calendar);
    }

    /**
     * Sets the transaction isolation property of the RowSet
     *
     * @param value
     *            the transaction isolation property
     */
    public void setTransactionIsolation(int value) {
        transactionIsolation = value;
    }

    /**
     * Sets the type property for the RowSet
     *
     * @param type
     *            the type of resultset
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the type map
     *
     * @param typeMap
     *            a <code>java.util.Map</code>object
     */
    public void setTypeMap(Map typeMap) {
        this.typeMap = typeMap;
    }

    /**
     * Sets the designated parameter to the given input stream, which will have the specified number of bytes. A Unicode character has two bytes, with the first byte being the high byte, and the second being the low byte.
     * <P>
     * When a very large Unicode value is input to a <code>LONGVARCHAR</code>parameter, it may be more practical to send it via a <code>java.io.InputStream</code>. Data will be read from the stream as needed until end-of-file is reached. The JDBC driver will do any necessary conversion from Unicode to the database char format.
     * </P>
     * <P>
     * <B>Note:</B> This stream object can either be a standard Java stream object or your own subclass that implements the standard interface.
     * </P>
     *
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the <code>java.io.InputStream</code>object that contains the UNICODE parameter value
     * @param length
     *            the number of bytes in the stream
     * @exception SQLException
     *                if a database access error occurs
     * @deprecated use <code>setCharacterStream</code>
     */
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        parameterStatement.setUnicodeStream(parameterIndex, x, length);
    }

    /**
     * Sets the connection url
     *
     * @param value
     *            the url to connect to
     */
    public void setUrl(String value) {
        // Used only when no data source name is set and no connection is open.
        url = value;
    }

    /**
     * Sets the username
     *
     * @param value
     *            the username
     */
    public void setUsername(String value) {
        // Sent as the "user" property or to the data source the next time connect opens a
        // connection.
        username = value;
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        // Column updates change only the current row held by the result set. They reach the
        // database, and fire an event, only through updateRow or insertRow.
        resultSet.updateAsciiStream(columnIndex, x, length);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        resultSet.updateAsciiStream(columnName, x, length);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        resultSet.updateBigDecimal(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        resultSet.updateBigDecimal(columnName, x);
    }

    /**
     * Update the value of the specified column with a binary stream value. The update will be reflected in the result set, but will not be reflected in the database until the <code>updateRow()</code>method has been called.
     *
     * @param columnIndex
     *            the column number
     * @param x
     *            the java input stream which contains the binary parameter value
     * @param length
     *            the number of bytes in the stream
     * @exception SQLException
     *                if a database access error occurs
     */
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        resultSet.updateBinaryStream(columnIndex, x, length);
    }

    /**
     * Update the value of the specified column with a binary stream value. The update will be reflected in the result set, but will not be reflected in the database until the <code>updateRow()</code>method has been called.
     *
     * @param columnName
     *            the SQL Name of the column
     * @param x
     *            the java input stream which contains the binary parameter value
     * @param length
     *            the number of bytes in the stream
     * @exception SQLException
     *                if a database access error occurs
     */
    public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        resultSet.updateBinaryStream(columnName, x, length);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        resultSet.updateBoolean(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBoolean(String columnName, boolean x) throws SQLException {
        resultSet.updateBoolean(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateByte(int columnIndex, byte x) throws SQLException {
        resultSet.updateByte(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateByte(String columnName, byte x) throws SQLException {
        resultSet.updateByte(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBytes(int columnIndex, byte x[]) throws SQLException {
        resultSet.updateBytes(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateBytes(String columnName, byte x[]) throws SQLException {
        resultSet.updateBytes(columnName, x);
    }

    /**
     * Update the value of the specified column with a character stream value. The update will be reflected in the result set, but will not be reflected in the database until the <code>updateRow()</code>method has been called.
     *
     * @param reader
     *            the character stream value
     * @param length
     *            the number of characters in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void updateCharacterStream(int columnIndex, java.io.Reader reader, int length) throws SQLException {
        resultSet.updateCharacterStream(columnIndex, reader, length);
    }

    /**
     * Update the value of the specified column with a character stream value. The update will be reflected in the result set, but will not be reflected in the database until the <code>updateRow()</code>method has been called.
     *
     * @param reader
     *            the character stream value
     * @param length
     *            the number of characters in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void updateCharacterStream(String columnName, java.io.Reader reader, int length) throws SQLException {
        resultSet.updateCharacterStream(columnName, reader, length);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        resultSet.updateDate(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        resultSet.updateDate(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateDouble(int columnIndex, double x) throws SQLException {
        resultSet.updateDouble(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateDouble(String columnName, double x) throws SQLException {
        resultSet.updateDouble(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateFloat(int columnIndex, float x) throws SQLException {
        resultSet.updateFloat(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateFloat(String columnName, float x) throws SQLException {
        resultSet.updateFloat(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        resultSet.updateInt(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateInt(String columnName, int x) throws SQLException {
        resultSet.updateInt(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        resultSet.updateLong(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateLong(String columnName, long x) throws SQLException {
        resultSet.updateLong(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateNull(int columnIndex) throws SQLException {
        resultSet.updateNull(columnIndex);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateNull(String columnName) throws SQLException {
        resultSet.updateNull(columnName);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateObject(int columnIndex, Object x) throws SQLException {
        resultSet.updateObject(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        resultSet.updateObject(columnIndex, x, scale);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateObject(String columnName, Object x) throws SQLException {
        resultSet.updateObject(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        resultSet.updateObject(columnName, x, scale);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateRow() throws SQLException {
        // The event fires only after the database update succeeds. The update calls that precede
        // it fire nothing.
        resultSet.updateRow();
        fireEvent(ROW_CHANGED_EVENT);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateShort(int columnIndex, short x) throws SQLException {
        resultSet.updateShort(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateShort(String columnName, short x) throws SQLException {
        resultSet.updateShort(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        resultSet.updateString(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateString(String columnName, String x) throws SQLException {
        resultSet.updateString(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        resultSet.updateTime(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateTime(String columnName, java.sql.Time x) throws SQLException {
        resultSet.updateTime(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        resultSet.updateTimestamp(columnIndex, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
        resultSet.updateTimestamp(columnName, x);
    }

    /**
     * @exception SQLException
     *                if an error occurs
     */
    public boolean wasNull() throws SQLException {
        // Refers to the last column read through any getter of this row set, since every getter
        // reads from the same result set.
        return resultSet.wasNull();
    }

    // JdbcRowSet and Joinable members, the JDBC 4 ResultSet members, the named and JDBC 4 RowSet
    // parameter setters and Wrapper: not supported, nothing calls them.
    public void commit() throws SQLException { throw new SQLFeatureNotSupportedException("commit"); }
    public boolean getAutoCommit() throws SQLException { throw new SQLFeatureNotSupportedException("getAutoCommit"); }
    public RowSetWarning getRowSetWarnings() throws SQLException { throw new SQLFeatureNotSupportedException("getRowSetWarnings"); }
    public boolean getShowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException("getShowDeleted"); }
    public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException("rollback"); }
    public void rollback(Savepoint c) throws SQLException { throw new SQLFeatureNotSupportedException("rollback"); }
    public void setAutoCommit(boolean c) throws SQLException { throw new SQLFeatureNotSupportedException("setAutoCommit"); }
    public void setShowDeleted(boolean c) throws SQLException { throw new SQLFeatureNotSupportedException("setShowDeleted"); }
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
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getHoldability"); }
    public Reader getNCharacterStream(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    public Reader getNCharacterStream(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    public NClob getNClob(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    public NClob getNClob(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    public String getNString(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    public String getNString(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    public <T> T getObject(String c, Class<T> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public <T> T getObject(int c, Class<T> x) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    public RowId getRowId(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    public RowId getRowId(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    public SQLXML getSQLXML(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    public SQLXML getSQLXML(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    public URL getURL(String c) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    public URL getURL(int c) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException("isClosed"); }
    public void updateArray(String c, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateArray(int c, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    public void updateAsciiStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateAsciiStream(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    public void updateBinaryStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBinaryStream(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    public void updateBlob(String c, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateBlob(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    public void updateCharacterStream(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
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
    public void setAsciiStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
    public void setAsciiStream(String c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
    public void setAsciiStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
    public void setBigDecimal(String c, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
    public void setBinaryStream(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
    public void setBinaryStream(String c, InputStream x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
    public void setBinaryStream(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
    public void setBlob(String c, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(String c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(String c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(int c, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBlob(int c, InputStream x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
    public void setBoolean(String c, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("setBoolean"); }
    public void setByte(String c, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
    public void setBytes(String c, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
    public void setCharacterStream(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
    public void setCharacterStream(String c, Reader x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
    public void setCharacterStream(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
    public void setClob(String c, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setClob(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
    public void setDate(String c, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
    public void setDate(String c, Date x, Calendar y) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
    public void setDouble(String c, double x) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
    public void setFloat(String c, float x) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
    public void setInt(String c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("setInt"); }
    public void setLong(String c, long x) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
    public void setNCharacterStream(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
    public void setNCharacterStream(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
    public void setNCharacterStream(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
    public void setNCharacterStream(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
    public void setNClob(String c, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(String c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(String c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(int c, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(int c, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNClob(int c, Reader x, long y) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
    public void setNString(String c, String x) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
    public void setNString(int c, String x) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
    public void setNull(String c, int x) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
    public void setNull(String c, int x, String y) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
    public void setObject(String c, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
    public void setObject(String c, Object x, int y) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
    public void setObject(String c, Object x, int y, int z) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
    public void setRowId(String c, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
    public void setRowId(int c, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
    public void setSQLXML(String c, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
    public void setSQLXML(int c, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
    public void setShort(String c, short x) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
    public void setString(String c, String x) throws SQLException { throw new SQLFeatureNotSupportedException("setString"); }
    public void setTime(String c, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
    public void setTime(String c, Time x, Calendar y) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
    public void setTimestamp(String c, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
    public void setTimestamp(String c, Timestamp x, Calendar y) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
    public void setURL(int c, URL x) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
    public boolean isWrapperFor(Class<?> c) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }
    public <T> T unwrap(Class<T> c) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
}
