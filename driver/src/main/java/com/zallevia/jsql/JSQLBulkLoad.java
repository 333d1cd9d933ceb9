package com.zallevia.jsql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that implements bulk load data from delimited file. 
 * <p> The file should be the delimited file format, fields are delimited by ';' by default. Fields can be optionally enclosed by double quote.
 * <p>Example: "ABC";123
 * <p>Batch size is set to 512 rows by default
 */
public class JSQLBulkLoad {

    private JSQLConnection connection;
    private Charset fileCharSet=Charset.defaultCharset();
    private Charset sqlServerCharSet;
    private String table;
    private char fieldTerminator=';';
    private int batchSize=512;
    private boolean skipFirstRow=true;
    
    /**
     * Constructs JSQLBulkLoad object
     * @param connection This object represents the connection to Microsoft SQL Server 
     * @param table Destination table
     * @throws SQLException If connection parameter is null or has unknown type
     */
    public JSQLBulkLoad(Connection connection, String table) throws SQLException {
        // Only this driver's own connection type is accepted, because load() needs the bulk-load
        // settings on its prepared statements. The instanceof test is also false for null.
        if (connection==null || !(connection instanceof JSQLConnection))
            throw new SQLException("Invalid connection.");
        this.connection=(JSQLConnection)connection;
        // The connection's charset is the default for sending values to the server.
        // setSqlServerCharSet can override it before load().
        sqlServerCharSet = ((JSQLConnection)connection).getCharset();
        this.table=table;
    }
    
    /**
     * Sets the charset for the source file (default is Charset.defaultCharset())
     * @param charSet The charset of the source file
     * @return this JSQLBulkLoad object
     */
    public JSQLBulkLoad setFileCharSet(Charset charSet) {
        fileCharSet=charSet;
        return this;
    }
    
    /**
     * Sets charset the same as for the columns in the destination table
     * @param charSet The charset of the destination columns
     * @return this JSQLBulkLoad object
     */
    public JSQLBulkLoad setSqlServerCharSet(Charset charSet) {
        sqlServerCharSet=charSet;
        return this;
    }
    /**
     * Sets the a field delimiter character (default is ';')
     * @param c The field terminator character
     * @return this JSQLBulkLoad object
     */
    public JSQLBulkLoad setFieldTerminator(char c) {
        fieldTerminator=c;
        return this;
    }
    
    /**
     * Sets the number of rows in a single batch (default is 512)
     * @param size The number of rows in a batch
     * @return this JSQLBulkLoad object
     */
    public JSQLBulkLoad setBatchSize(int size) {
        batchSize=size;
        return this;
    }
    
    /**
     * Decides should the first row of the input source be treated as column names (default is true)
     * @param flag true to skip the first row
     * @return this JSQLBulkLoad object
     */
    public JSQLBulkLoad setSkipFirstRow(boolean flag) {
        skipFirstRow=flag;
        return this;
    }
    
    /**
     * Initiate the bulk load process
     * @param srcFileName The source file
     * @throws IOException If an I/O error occurs
     * @throws SQLException If an SQL error occurs
     */
    public void load(String srcFileName) throws IOException, SQLException {
        load(new File(srcFileName));
    }
    
    /**
     * Initiate the bulk load process
     * @param srcFile The source file
     * @throws IOException If an I/O error occurs
     * @throws SQLException If an SQL error occurs
     */
    public void load(File srcFile) throws IOException, SQLException {
        InputStream is = null;
        InputStreamReader isr=null;
        BufferedReader reader=null;
        JSQLPreparedStatement pstm=null;
        try {
            is=new FileInputStream(srcFile);
            isr=new InputStreamReader(is, fileCharSet);
            reader=new BufferedReader(isr);
            // The first line always sets the column count for every later row, even when it is
            // skipped as a header. "a;b" gives two columns. "a;" gives one, because a terminator
            // at the end of the line adds no empty field.
            List<StringBuilder> row=initFirstRow(reader);
            String sql=initSQL(row.size());
            // The cast is needed to reach the bulk-load setters, which the plain PreparedStatement
            // interface lacks.
            pstm=(JSQLPreparedStatement)connection.prepareStatement(sql);
            pstm.setUseBulkLoad(true);
            pstm.setBulkMaxSize(batchSize);
            pstm.setCharset(sqlServerCharSet);
            int batchCount=0;
            // When the first line is data, it is queued as the first row of the first batch.
            if (!skipFirstRow) {
                setValues(pstm, row);
                batchCount++;
            }
            // nextRow refills the same builders each time. This works only because setValues
            // copies them into strings before the next line is read.
            while(nextRow(reader, row)) {
                setValues(pstm, row);
                batchCount++;
                // A batch is sent every batchSize rows. For example, 1000 data rows with the
                // default 512 are sent as a batch of 512 and then, below, a batch of 488.
                if (batchCount==batchSize) {
                    pstm.executeBatch();
                    batchCount=0;
                }
            }
            // This sends the rows left over after the last full batch.
            if (batchCount!=0) {
                pstm.executeBatch();
            }
        } finally {
            if (pstm!=null) pstm.close();
            if (is!=null) is.close();
            if (isr!=null) isr.close();
            if (reader!=null) reader.close();
        }
    }
    
    private void setValues(PreparedStatement pstm, List<StringBuilder> row) throws SQLException {
        for(int i=0;i<row.size();i++) {
            // JDBC parameter indexes start at 1.
            pstm.setString(i+1, row.get(i).toString());
        }
        pstm.addBatch();
    }
    
    /**
     * For three columns this builds "INSERT INTO t VALUES(?,?,?)". The table name goes in as
     * given, and with no column list the fields map to the table's columns in table order.
     */
    private String initSQL(int numColumns) {
        StringBuilder sb=new StringBuilder("INSERT INTO ");
        sb.append(table);
        sb.append(" VALUES(");
        for(int i=0;i<numColumns;i++) {
            sb.append('?');
            if (i==numColumns-1)
                sb.append(')');
            else sb.append(',');
        }
        
        return sb.toString();
    }
    
    /**
     * A line with fewer fields than the first leaves the remaining columns as empty strings. A
     * line with more fields returns false, which ends the load at that line.
     */
    private boolean nextRow(BufferedReader reader, List<StringBuilder> row) throws IOException {
        resetRow(row);
        String line=reader.readLine();
        if (line!=null) {
            int offset=0;
            int index=0;
            StringBuilder sb=row.get(0);
            while (true) {
                int newOffset=nextValue(line, offset, sb);
                if (newOffset==line.length())
                    return true;
                offset=newOffset;
                index++;
                if (index<row.size()) sb=row.get(index);
                else return false;
            }
        }
        return false;
    }
    
    private List<StringBuilder> initFirstRow(BufferedReader reader) throws IOException {
        List<StringBuilder> result=new ArrayList<StringBuilder>();
        String line=reader.readLine();
        if (line!=null) {
            int offset=0;
            while(true) {
                StringBuilder sb=new StringBuilder();
                int newOffset=nextValue(line, offset, sb);
                result.add(sb);
                if (newOffset==line.length()) 
                    return result;
                offset=newOffset;
            }
        } 
        return result;
    }
    
    /**
     * Returns the offset just past this value's terminator, or line.length() at the end of the
     * line. A quote opens a field only as its first character. For "A""B";12 the output is A"B and
     * the return value is 7, the offset of 12.
     */
    private int nextValue(String line, int offset, StringBuilder output) {
        boolean isQuoted=false;
        for(int i=offset;i<line.length();i++) {
            char ch=line.charAt(i);
            if (i==offset && ch=='\"') {
                isQuoted=true;
                continue;
            }
            else if (ch==fieldTerminator && !isQuoted)
                return i+1;
            else 
                if (ch=='\"' && isQuoted) {
                    // A closing quote as the last character ends the line's last field.
                    if (i+1>=line.length())
                        return line.length();
                    char nextCh=line.charAt(i+1);
                    if (nextCh=='\"') {
                        i++;
                        output.append(nextCh);
                        continue;
                    }
                    else if (nextCh==fieldTerminator) return i+2;
                }
            output.append(ch);
        }
        return line.length();
    }
    
    /**
     * The builders are cleared, not replaced, so the row keeps one builder per column.
     */
    private void resetRow(List<StringBuilder> row) {
        for(StringBuilder sb:row)
            sb.setLength(0);
    }
}
