/*
 * Parses one or more INSERT ... VALUES statements that target a single table into rows of Ceil
 * values and hands them out in chunks for a bulk load. Each constructor first parses the
 * statements, which fills in the table name parts, the column list and the raw value strings. It
 * then asks the server for the table's column metadata with a SELECT that returns no rows, and
 * pairs each raw value with its column to build insertData. The literal constructor reads values
 * as text, while the prepared one fills each ? from every parameter set. iterator serves
 * insertData in slices of at most bulkMaxSize rows, and buildBulkSql declares the same columns for
 * the INSERT BULK command.
 */
package com.zallevia.jsql.bulk;

import com.zallevia.jsql.JSQLConnection;
import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.JSQLStatement;
import com.zallevia.jsql.PacketRequestor;
import com.zallevia.jsql.Parameter;
import com.zallevia.jsql.Util;
import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.StreamColMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class InsertExpressionList implements Iterable<List<List<Ceil>>> {

    private String databaseName;
    private String schemaName;
    private String tableName;
    private List<String> columnNameList;
    /**
     * Raw value strings per row, gathered across all parsed statements; quoted values keep their
     * quote characters.
     */
    private List<List<String>> rowList;
    private StreamColMetadata colMetadata;
    private List<List<Ceil>> insertData = new ArrayList<>();
    /**
     * Row count of each statement, in input order; filled only by the literal constructor and left
     * null by the prepared one.
     */
    private int[] rowsInStatement = null;
    private List<Parameter[]> batchParameters;
    private int bulkMaxSize;

    /**
     * @param expressionList example: {"insert into tableName values ('value1', 'value2'), ('value3', 'value4')",
     *                                 "insert into tableName (col1, col2) values ('value5', 'value6')"}
     * @param bulkMaxSize    maximum number of rows in each iteration
     */
    public InsertExpressionList(List<String> expressionList, JSQLStatement statement, int bulkMaxSize) throws SQLException {
        // Every statement is parsed before the metadata query, because that query needs the table
        // name and column list that parsing sets.
        this.rowsInStatement = new int[expressionList.size()];
        for(int i = 0; i < expressionList.size(); i++) {
            this.rowsInStatement[i] = parseExpression(expressionList.get(i));
        }
        this.colMetadata = getColMetadata(statement);
        this.bulkMaxSize = bulkMaxSize;
        // rowList already holds the rows of every statement; the first expression is passed only
        // for use in error messages.
        getRows(expressionList.get(0));
    }

    public InsertExpressionList(String expression, List<Parameter[]> batchParameters, JSQLStatement statement, int bulkMaxSize) throws SQLException {
        this.parseExpression(expression);
        this.colMetadata = getColMetadata(statement);
        this.bulkMaxSize = bulkMaxSize;
        this.batchParameters = batchParameters;
        this.getRowsPS(expression);
    }


    @Override
    public Iterator<List<List<Ceil>>> iterator() {
        return new Iterator<List<List<Ceil>>>() {

            private int position = 0;

            @Override
            public boolean hasNext() {
                return position < insertData.size();
            }

            @Override
            public List<List<Ceil>> next() {
                if (hasNext()) {
                    // When every row fits in one chunk, the backing list itself is returned;
                    // otherwise each chunk is a subList view. With 25 rows and bulkMaxSize 10,
                    // next returns rows 0-9, 10-19, then 20-24.
                    if(insertData.size() <= bulkMaxSize) {
                        position = insertData.size();
                        return insertData;
                    }
                    List<List<Ceil>> subList = insertData.subList(position, Math.min(position + bulkMaxSize, insertData.size()));
                    position += subList.size();
                    return subList;
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    public String buildBulkSql() {
        StringBuilder sb = new StringBuilder("INSERT BULK ");
        sb.append(getFullTableName()).append(" (");
        boolean isFirst = true;
        for(ColumnData columnData : colMetadata) {
            if(!isFirst) {
                sb.append(", ");
            }
            sb.append("[").append(columnData.getColName()).append("] ");
            // The listed type codes are declared as max-length types. Any other type uses its
            // server type name plus precision and/or scale, so a type needing both, with precision
            // 10 and scale 2, becomes name(10,2).
            switch(columnData.getTypeInfo().getType()) {
                case 34:
                case 240:
                    sb.append("varbinary(max)");
                    break;
                case 35:
                    sb.append("varchar(max)");
                    break;
                case 99:
                case 241:
                    sb.append("nvarchar(max)");
                    break;
                default:
                    sb.append(columnData.getTypeName());
                    boolean precisionRequired = columnData.getTypeInfo().precisionRequired();
                    boolean scaleRequired = columnData.getTypeInfo().scaleRequired();
                    if (precisionRequired || scaleRequired) {
                        sb.append("(");
                        if(precisionRequired) {
                            // A length of 0xFFFF is written as MAX in place of the precision.
                            sb.append(columnData.getTypeInfo().getLength() == 0xFFFF ? "MAX" : columnData.getTypeInfo().getPrecision());
                        }
                        if(precisionRequired && scaleRequired) {
                            sb.append(",");
                        }
                        if(scaleRequired) {
                            sb.append(columnData.getTypeInfo().getScale());
                        }
                        sb.append(")");
                    }
                    break;
            }
            isFirst = false;
        }
        // KEEP_NULLS makes the server store nulls as sent instead of applying column defaults.
        sb.append(") WITH (KEEP_NULLS)");
        return sb.toString();
    }

    public int[] getRowsInStatement() {
        return rowsInStatement;
    }

    public StreamColMetadata getColMetadata() {
        return colMetadata;
    }

    private int parseExpression(String expression) throws JSQLException {
        // Collapsing whitespace runs lets the keyword checks below match single spaces. Row values
        // are later read from the original text, so their spacing is kept.
        String expr = expression.replaceAll("\\s+", " ").trim();
        if (!expr.toLowerCase().startsWith("insert ")) {
            JSQLException.makeFromDriverError("Invalid insert expression");
        }
        expr = expr.substring("insert ".length());

        if (expr.toLowerCase().startsWith("top")) {
            JSQLException.makeFromDriverError("'insert top ..' is not supported yet");
        }

        if (expr.toLowerCase().startsWith("into")) {
            expr = expr.substring("into".length()).trim();
        }
        // The destination ends at the first ( or at values, whichever comes first: in t (a,b)
        // values (1,2) it ends at (.
        int dstEndIdx = Math.min(expr.indexOf("("), expr.toLowerCase().indexOf("values"));
        if (dstEndIdx == -1) {
            JSQLException.makeFromDriverError(String.format("Unexpected syntax in %s", expression));
        }
        // Spaces and the characters ', " and ` are removed from the destination name before it is
        // split.
        String insertDst = expr.substring(0, dstEndIdx).replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "").replaceAll("`", "");
        if (insertDst.toLowerCase().startsWith("openquery") || insertDst.toLowerCase().startsWith("openrowset")) {
            JSQLException.makeFromDriverError("openquery and openrowset aren't supported yet");
        }
        if (insertDst.length() == 0) {
            JSQLException.makeFromDriverError(String.format("Invalid format of %s: table name missed", expression));
        }
        // Parts are taken from the right: table last, then schema, then database, so db.dbo.[t]
        // gives database db, schema dbo, table t.
        String[] dstAsArray = insertDst.split("\\.");

        String tableName = Util.removeSquareBrackets(dstAsArray[dstAsArray.length - 1]);
        // The first statement fixes the table, and each later statement is checked against it;
        // schema and database below follow the same rule.
        if (this.tableName == null) {
            this.tableName = tableName.trim();
        } else if (!this.tableName.equals(tableName)) {
            JSQLException.makeFromDriverError(String.format("Tried to insert into different tables: '%s' and '%s'", this.tableName, tableName));
        }

        String schemaName = Util.removeSquareBrackets(dstAsArray.length > 1 ? dstAsArray[dstAsArray.length - 2] : null);
        if (this.schemaName == null) {
            this.schemaName = schemaName != null ? schemaName.trim() : null;
        } else if (!this.schemaName.equals(schemaName)) {
            JSQLException.makeFromDriverError(String.format("Tried to insert into different schemas: '%s' and '%s'", this.schemaName, schemaName));
        }

        String databaseName = Util.removeSquareBrackets(dstAsArray.length > 2 ? dstAsArray[dstAsArray.length - 3] : null);
        if (this.databaseName == null) {
            this.databaseName = databaseName != null ? databaseName.trim() : null;
        } else if (!this.databaseName.equals(databaseName)) {
            JSQLException.makeFromDriverError(String.format("Tried to insert into different databases: '%s' and  '%s'", this.databaseName, databaseName));
        }

        expr = expr.substring(dstEndIdx).trim();
        if (expr.startsWith("(")) { // columns defined
            if(!expr.contains(")")) {
                JSQLException.makeFromDriverError(String.format("Invalid format of %s. ')' misssed in column list", expression));
            }
            {
                // The column list is the text between the first ( and the first ), with spaces
                // removed, split on commas. Later statements must name the same columns in the
                // same order.
                String[] columnNames = expr.substring(1,expr.indexOf(")")).replaceAll(" ", "").split(",");
                if (this.columnNameList == null) {
                    this.columnNameList = new ArrayList<>(columnNames.length);
                    for(String columnName : columnNames) {
                        this.columnNameList.add(Util.removeSquareBrackets(columnName));
                    }
                } else if (this.columnNameList.size() == columnNames.length) {
                    for(int i = 0; i < columnNames.length; i++) {
                        if(!this.columnNameList.get(i).equals(Util.removeSquareBrackets(columnNames[i]))) {
                            JSQLException.makeFromDriverError("Tried to insert into different colunns.");
                        }
                    }
                } else {
                    JSQLException.makeFromDriverError("Tried to insert into different colunns.");
                }
            }
        } else {
            // A statement with no column list is accepted only if earlier statements had none. The
            // empty list later stands for all updatable columns.
            if(this.columnNameList == null) {
                this.columnNameList = new ArrayList<>();
            } else if(this.columnNameList.size() != 0) {
                JSQLException.makeFromDriverError("Tried to insert into different colunns.");
            }
        }
        return this.parseRows(expression);
    }

    /**
     *
     * @param expression whole insert expression; rows are read after its 'values' keyword
     * @return number of rows
     */
    private int parseRows(String expression) throws JSQLException {
        // Rows are read from the original statement text after its first values keyword.
        String expr = expression.substring(expression.toLowerCase().indexOf("values") + "values".length(), expression.length()).trim();
        if (!expr.startsWith("(")) {
            JSQLException.makeFromDriverError(String.format("Invalid format of '%s'. ( after values expected.", expression));
        }
        if (rowList == null) {
            rowList = new ArrayList<>();
        }

        int count = 0;
        // Each outer pass reads one row up to its ). Starting at 1 skips the opening (. Between
        // rows, the separating comma and the next ( are skipped because values is still empty.
        for(int cursor = 1; cursor < expr.length(); cursor++) { //because of we check for '(' at first sybol which will be always true
            List<String> values = new ArrayList<>();
            char c;
            char checkSymbol = 0;
            boolean isAfterValue = false;
            boolean closeBraceFound = false;
            for(; cursor < expr.length(); cursor++) {
                String value = null;
                c = expr.charAt(cursor);
                if(c == ')') {
                    closeBraceFound = true;
                    break;
                }
                if(c == ' ' || (c == '(' && values.isEmpty())) {
                    continue;
                } else if(c == ',') {
                    // A comma is accepted after a value or before any value of the row, which
                    // covers the comma between rows.
                    if(isAfterValue || values.isEmpty()) {
                        isAfterValue = false;
                        continue;
                    } else {
                        JSQLException.makeFromDriverError(String.format("Unexpected commma in %s", expr));
                    }
                } else if (c == '"' || c == '\'') {
                    checkSymbol = c;
                    value = getNextValueInExpression(expr, cursor + 1, new char[]{checkSymbol});
                    cursor += value.length() + 1;
                    while (cursor + 1 < expr.length() && expr.charAt(cursor + 1) == checkSymbol) {
                        String part = getNextValueInExpression(expr, cursor + 2, new char[]{checkSymbol});
                        value = value + checkSymbol + part;
                        cursor += part.length() + 2;
                    }
                    value = "" + checkSymbol + value + checkSymbol;
                    isAfterValue = true;
                } else {
                    // An unquoted value runs to the next , or ) and is trimmed. The cursor is left
                    // on its last character so that the loop increment reaches the terminator.
                    value = getNextValueInExpression(expr, cursor, new char[]{',', ')'});
                    cursor += value.length() - 1;
                    isAfterValue = true;
                }
                values.add(value);
            }
            if(!closeBraceFound) {
                JSQLException.makeFromDriverError(String.format("Close brace not met in expression: %s", expr));
            }
            rowList.add(values);
            count++;
        }
        return count;
    }

    /**
     * Collects characters from pos up to the first end symbol. The text is trimmed only when a
     * comma is among the end symbols, so quoted text keeps its inner spaces.
     */
    private String getNextValueInExpression(String expression, int pos, char[] endSymbols) throws JSQLException {
        StringBuilder result = new StringBuilder();
        boolean endSymbolFound = false;
        for(int i = pos; i < expression.length(); i++) {
            if(new String(endSymbols).indexOf(expression.charAt(i)) != -1) {
                endSymbolFound = true;
                break;
            }
            result.append(expression.charAt(i));
        }
        if(!endSymbolFound) {
            JSQLException.makeFromDriverError(String.format("End symbol not met for expression: %s", expression));
        }
        return new String(endSymbols).indexOf(',') != -1 ? result.toString().trim() : result.toString();
    }

    private StreamColMetadata getColMetadata(JSQLStatement statement) throws JSQLException {
        // The SELECT ... WHERE 1=0 returns no rows, only the column metadata that is read back
        // here.
        statement.cbufferAppendString(buildSelectSql());
        statement.sendCommand((byte) 1, 0, true);
        PacketRequestor[] requestors = new PacketRequestor[1];
        requestors[0] = new PacketRequestor((byte) -127);
        StreamColMetadata colMetadata = (StreamColMetadata) statement.processPackets((JSQLConnection) statement.getConnection(), requestors,
                1, "ConnectionVerify", false);
        // Only columns whose updatable() is not 0 are kept. Without a column list they follow
        // table order. With a list they follow list order, matched case-insensitively, and a name
        // that is absent or not updatable is reported.
        StreamColMetadata columnDataList = new StreamColMetadata();
        if(this.columnNameList.size() == 0) {
            for(ColumnData cd : colMetadata) {
                if(cd.updatable() != 0) {
                    columnDataList.add(cd);
                }
            }
        } else {
            for(String columnName : this.columnNameList) {
                boolean isColumnDefined = false;
                for(ColumnData cd : colMetadata) {
                    if(columnName.equalsIgnoreCase(cd.getColName())) {
                        isColumnDefined = cd.updatable() != 0;
                        if(isColumnDefined) {
                            columnDataList.add(cd);
                        }
                        break;
                    }
                }
                if(!isColumnDefined) {
                    JSQLException.makeFromDriverError("Can't use column name " + columnName + " in insert statement since it's not "+
                            "defined in columnDefinitions parameter.");
                }
            }
        }
        return columnDataList;
    }

    /**
     * Empty name parts still get their dot, so database db with an empty schema gives [db]..[t].
     */
    private String getFullTableName() {
        StringBuilder sb = new StringBuilder();
        if (this.databaseName != null) {
            sb.append(this.databaseName.isEmpty() ? "" : "[").append(this.databaseName).append(this.databaseName.isEmpty() ? "" : "]").append(".");
        }
        if (this.schemaName != null) {
            sb.append(this.schemaName.isEmpty() ? "" : "[").append(this.schemaName).append(this.schemaName.isEmpty() ? "" : "]").append(".");
        }
        if (this.tableName != null && !this.tableName.isEmpty()) {
            sb.append("[").append(this.tableName).append("]");
        }
        return sb.toString();
    }

    /**
     * For example, SELECT [a],[b] FROM [dbo].[t] WHERE 1=0, or SELECT * when no columns were
     * listed.
     */
    private String buildSelectSql() {
        StringBuilder sb = new StringBuilder("SELECT ");
        if(columnNameList.size() == 0) {
            sb.append("*");
        } else {
            boolean isFirst = true;
            for(String columnName : columnNameList) {
                if(!isFirst) {
                    sb.append(",");
                }
                sb.append("[").append(columnName).append("]");
                isFirst = false;
            }
        }
        sb.append(" FROM ").append(getFullTableName()).append(" WHERE 1=0");
        return sb.toString();
    }

    /**
     * Each raw row must have exactly one value per metadata column; values are paired with columns
     * by position.
     */
    private int getRows(String expression) throws JSQLException {
        int addedRows = 0;
        for(List<String> row : this.rowList) {
            if (colMetadata.size() != row.size()) {
                JSQLException.makeFromDriverError(String.format("Number of values and number of columns don't correspond to each other in '%s'", expression));
            }
            List<Ceil> ceilList = new ArrayList<>();
            for(int i = 0; i < colMetadata.size(); i++) {
                Ceil ceil = new Ceil(colMetadata.get(i), row.get(i).trim());
                ceilList.add(ceil);
            }
            insertData.add(ceilList);
            addedRows++;
        }
        return addedRows;
    }

    /**
     * The parsed rows are emitted once per parameter set, so 2 sets over values (?, 'x'), (?, ?)
     * give 4 rows. parInd restarts for each set, and each bare ? takes the next parameter from
     * left to right across all rows, 3 per set here. A quoted '?' is not bare and stays literal
     * text.
     */
    private int getRowsPS(String expression) throws JSQLException {
        int addedRows = 0;
        for(Parameter[] parameters : batchParameters) {
            int parInd = 0;
            for(List<String> row : this.rowList) {
                if (colMetadata.size() != row.size()) {
                    JSQLException.makeFromDriverError(String.format("Number of values and number of columns don't correspond to each other in '%s'", expression));
                }
                List<Ceil> ceilList = new ArrayList<>();
                for(int i = 0; i < colMetadata.size(); i++) {
                    String value = row.get(i).trim();
                    Ceil ceil = new Ceil(colMetadata.get(i), value, "?".equals(value) ? parameters[parInd++] : null );
                    ceilList.add(ceil);
                }
                insertData.add(ceilList);
                addedRows++;
            }
        }
        return addedRows;
    }
}
