/*
 * Parses one or more SQL INSERT ... VALUES statements into rows of raw value strings and requires
 * every statement to name the same table and the same column list. It then asks the server for the
 * target columns' metadata with an empty SELECT and pairs each row's values with those columns as
 * Ceil objects. The batch constructor instead repeats the parsed rows once per parameter set,
 * binding each "?" value to the next parameter. Parsing must come before the metadata query,
 * because that query is built from the parsed table and column names. Iterating yields the rows in
 * chunks of at most bulkMaxSize, and buildBulkSql produces the matching INSERT BULK header.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.bulk.Ceil;
import com.zallevia.jsql.tokenstream.ColumnData;
import com.zallevia.jsql.tokenstream.StreamColMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Holds the parsed target, the chosen column metadata and the converted rows; instances are built
 * once and then only read.
 */
class InsertExpressionList implements Iterable<List<List<Ceil>>> {
    /**
     * Database, schema and table are taken from the first parsed statement, and each later
     * statement is checked against them.
     */
    private String databaseName;
    private String schemaName;
    private String tableName;
    //Empty when the insert statement doesn't list its columns
    private List<String> columnNameList;
    /**
     * Raw value strings per row, with quoted values keeping their quotes, accumulated across all
     * parsed statements in order.
     */
    private List<List<String>> rowList;

    /**
     * Columns that will receive values, in the same order as each row's values.
     */
    private StreamColMetadata colMetadata;

    private List<List<Ceil>> insertData = new ArrayList<>();
    /**
     * Row count of each statement, in list order; it stays null when the batch constructor is
     * used.
     */
    private int[] rowsInStatement = null;

    private List<Parameter[]> batchParameters;

    private int bulkMaxSize;

    /**
     * Each statement is parsed in turn, so rowsInStatement[i] is the row count of xpl.get(i); at
     * least one statement is needed because parsing sets the table and column names the metadata
     * query uses.
     */
    InsertExpressionList(List<String> xpl, JSQLStatement st, int bulkMaxSize) throws SQLException {
        rowsInStatement = new int[xpl.size()];
        for (int i = 0; i < xpl.size(); i++) {
            rowsInStatement[i] = parseExpression(xpl.get(i));
        }
        colMetadata = getColMetadata(st);
        this.bulkMaxSize = bulkMaxSize;
        // The first statement is passed only for error messages; getRows converts the rows of
        // every statement.
        getRows(xpl.get(0));
    }

    /**
     * The single statement is parsed once, and getRowsPS then builds a copy of its rows for every
     * parameter set.
     */
    InsertExpressionList(String xpl, List<Parameter[]> batchParameters, JSQLStatement st, int bulkMaxSize)
            throws SQLException {
        parseExpression(xpl);
        colMetadata = getColMetadata(st);
        this.bulkMaxSize = bulkMaxSize;
        this.batchParameters = batchParameters;
        getRowsPS(xpl);
    }

    @Override
    public Iterator<List<List<Ceil>>> iterator() {
        // Each call to next returns the next run of rows, so the caller can send them as separate
        // bulk batches.
        return new Iterator<List<List<Ceil>>>() {
            private int position = 0;

            @Override
            public boolean hasNext() {
                return position < insertData.size();
            }

            @Override
            public List<List<Ceil>> next() {
                if (hasNext()) {
                    // When all rows fit in one batch, the backing list itself is returned and
                    // position jumps to the end, so hasNext turns false.
                    if (insertData.size() <= bulkMaxSize) {
                        position = insertData.size();
                        return insertData;
                    }
                    // With 250 rows and bulkMaxSize 100, successive calls return rows 0-99,
                    // 100-199 and 200-249; each chunk is a subList view backed by insertData.
                    List<List<Ceil>> subList = insertData.subList(position,
                            Math.min(position + bulkMaxSize, insertData.size()));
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

    /**
     * Builds the column list of the bulk header from colMetadata, so the columns and their order
     * match each Ceil row.
     */
    String buildBulkSql() {
        StringBuilder sb = new StringBuilder("INSERT BULK ");
        sb.append(getFullTableName()).append(" (");
        boolean isFirst = true;
        for (ColumnData columnData : colMetadata) {
            if (!isFirst) {
                sb.append(", ");
            }
            sb.append("[").append(columnData.getColName()).append("] ");

            // A few type codes are written as fixed max-length types; every other column uses its
            // type name and, where needed, a size suffix.
            switch (columnData.getTypeInfo().getType()) {
                case 34:
                case 240:
                    sb.append("varbinary(max)");
                    break;
                case 99:
                case 241:
                    sb.append("nvarchar(max)");
                    break;
                case 35:
                    sb.append("varchar(max)");
                    break;
                default:
                    sb.append(columnData.getTypeName());
                    boolean precisionRequired = columnData.getTypeInfo().precisionRequired();
                    boolean scaleRequired = columnData.getTypeInfo().scaleRequired();
                    // With precision 10 and scale 2 both required this writes "(10,2)"; with only
                    // scale required it writes "(2)".
                    if (precisionRequired || scaleRequired) {
                        sb.append("(");
                        if (precisionRequired) {
                            // A length of 0xFFFF is written as MAX instead of the precision.
                            sb.append(columnData.getTypeInfo().getLength() == 0xFFFF ? "MAX"
                                    : columnData.getTypeInfo().getPrecision());
                        }
                        if (precisionRequired && scaleRequired) {
                            sb.append(",");
                        }
                        if (scaleRequired) {
                            sb.append(columnData.getTypeInfo().getScale());
                        }
                        sb.append(")");
                    }
            }
            isFirst = false;
        }
        // Nulls in the data are sent as nulls instead of being replaced by column defaults.
        sb.append(") WITH (KEEP_NULLS)");
        return sb.toString();
    }

    /**
     * Returns the field itself rather than a copy, so callers share the array.
     */
    int[] getRowsInStatement() {
        return rowsInStatement;
    }

    StreamColMetadata getColMetadata() {
        return colMetadata;
    }

    /*
     * Returns number of rows in expression
     */
    private int parseExpression(String xpl) throws JSQLException {
        // Collapses every whitespace run to one space, so "INSERT\n  INTO t" becomes "INSERT INTO
        // t" and later checks can rely on single spaces.
        String expr = xpl.replaceAll("\\s+", " ").trim();
        if (!(expr.toLowerCase().startsWith("insert "))) {
            throw new JSQLException("Invalid insert expression");
        }
        expr = expr.substring("insert ".length());
        if (expr.toLowerCase().startsWith("top")) {
            throw new JSQLException("'insert top ..' is not supported yet");
        }
        // The INTO keyword is optional; it is stripped when present.
        if (expr.toLowerCase().startsWith("into")) {
            expr = expr.substring("into".length()).trim();
        }
        //Find end index of destination table name (ended with space or '(' character)
        int dstEndIdx = 0;
        // If neither a space nor '(' follows the name, dstEndIdx stays 0 and the empty name is
        // rejected below.
        for (int i = 0; i < expr.length(); i++) {
            if (expr.charAt(i) == ' ' || expr.charAt(i) == '(') {
                dstEndIdx = i;
                break;
            }
        }
        // Spaces and quote characters are removed from the name before it is split.
        String insertDst = expr.substring(0, dstEndIdx)
                .replaceAll(" ", "")
                .replaceAll("'", "")
                .replaceAll("\"", "")
                .replaceAll("`", "");

        if (insertDst.toLowerCase().startsWith("openquery") || insertDst.toLowerCase().startsWith("openrowset")) {
            throw new JSQLException("openquery and openrowset aren't supported yet");
        }

        if (insertDst.length() == 0) {
            throw new JSQLException(String.format("Invalid format of %s: table name missed", xpl));
        }
        //Check that table name(Insert destination) the same in all expressions
        String[] dstAsArray = insertDst.split("\\.");

        String tableName = Util.removeSquareBrackets(dstAsArray[dstAsArray.length - 1]);
        if (this.tableName == null) {
            this.tableName = tableName.trim();
        } else if (!this.tableName.equals(tableName)) {
            throw new JSQLException(String.format("Tried to insert into different tables: '%s' and '%s'",
                    this.tableName, tableName));
        }

        String schemaName = Util.removeSquareBrackets(
                (dstAsArray.length > 1) ? dstAsArray[dstAsArray.length - 2] : null);
        if (this.schemaName == null) {
            this.schemaName = schemaName != null ? schemaName.trim() : null;
        } else if (!this.schemaName.equals(schemaName)) {
            throw new JSQLException(String.format("Tried to insert into different schemas: '%s' and '%s'",
                    this.schemaName, schemaName));
        }

        String databaseName = Util.removeSquareBrackets(
                (dstAsArray.length > 2) ? dstAsArray[dstAsArray.length - 3] : null);
        if (this.databaseName == null) {
            this.databaseName = databaseName != null ? databaseName.trim() : null;
        } else if (!this.databaseName.equals(databaseName)) {
            throw new JSQLException(String.format("Tried to insert into different databases: '%s' and  '%s'",
                    this.databaseName, databaseName));
        }

        // What remains is an optional column list followed by the VALUES clause.
        expr = expr.substring(dstEndIdx).trim();
        if (expr.startsWith("(")) {
            if (!expr.contains(")")) {
                throw new JSQLException(String.format("Invalid format of %s. ')' misssed in column list", xpl));
            }
            int colNamesEndIdx = expr.indexOf(")");
            // Spaces are removed before splitting, so "(a, [b])" gives the names a and b once
            // brackets are stripped.
            String colNameString = expr.substring(1, colNamesEndIdx).replaceAll(" ", "");
            String[] columnNames = colNameString.split(",");
            expr = expr.substring(colNamesEndIdx + 1).trim();
            // The first statement fixes the list, and later ones must repeat the same names in the
            // same order, compared case-sensitively.
            if (columnNameList == null) {
                columnNameList = new ArrayList<>(columnNames.length);
                for (String columnName : columnNames) {
                    columnNameList.add(Util.removeSquareBrackets(columnName));
                }
            } else {
                if (columnNameList.size() != columnNames.length) {
                    throw new JSQLException("Tried to insert into different colunns.");
                }
                for (int i = 0; i < columnNames.length; i++) {
                    if (!columnNameList.get(i).equals(Util.removeSquareBrackets(columnNames[i]))) {
                        throw new JSQLException("Tried to insert into different colunns.");
                    }
                }
            }
        } else {
            // An empty list means no columns were named, and then later statements must not name
            // any either.
            if (columnNameList == null) {
                columnNameList = new ArrayList<>();
            } else if (columnNameList.size() != 0) {
                throw new JSQLException("Tried to insert into different colunns.");
            }
        }
        return parseRows(expr);
    }

    /**
     * Returns number of parsed rows from expression
     */
    private int parseRows(String xpl) throws JSQLException {
        // Only the text after the first occurrence of "values", in any letter case, is parsed.
        String expr = xpl.substring(xpl.toLowerCase().indexOf("values") + "values".length(), xpl.length()).trim();
        if (!expr.startsWith("(")) {
            throw new JSQLException(String.format("Invalid format of '%s'. ( after values expected.", xpl));
        }

        if (rowList == null) {
            rowList = new ArrayList<>();
        }

        int count = 0;
        // Cursor starts just after the first '('; after each ')' the outer increment steps past
        // it, and the inner loop skips the separating comma, spaces and the next '(', so "(1,2),
        // (3,4)" gives two rows.
        for (int cursor = 1; cursor < expr.length(); cursor++) {
            List<String> values = new ArrayList<>();
            boolean isAfterValue = false; //Control behaviour
            boolean closeBraceFound = false;
            for (; cursor < expr.length(); cursor++) {
                char c = expr.charAt(cursor);
                if (c == ')') {
                    closeBraceFound = true;
                    break;
                } else if (c == ' ' || (c == '(' && values.isEmpty())) {
                    continue;
                } else if (c == ',') {
                    // A comma is accepted only after a value, so "(1,,2)" fails on the second
                    // comma; a comma before the row's first value is skipped.
                    if (!isAfterValue && !values.isEmpty()) {
                        throw new JSQLException("Unexpected commma in expression: " + expr);
                    }
                    isAfterValue = false;
                } else {
                    String value;
                    if (c == '"' || c == '\'') { //Quotes
                        // Reads up to the next matching quote and moves cursor onto that closing
                        // quote; for 'ab', value is "ab" and cursor advances by 3.
                        value = getNextValueInExpression(expr, cursor + 1, new char[]{c});
                        cursor += value.length() + 1;
                        // A doubled quote stands for one quote inside the value.
                        while (cursor + 1 < expr.length() && expr.charAt(cursor + 1) == c) {
                            String part = getNextValueInExpression(expr, cursor + 2, new char[]{c});
                            value += String.valueOf(c) + part;
                            cursor += part.length() + 2;
                        }
                        // The value keeps its surrounding quotes, while a doubled quote inside it
                        // is reduced to one.
                        value = c + value + c;
                        isAfterValue = true;
                    } else { //Number or NULL or "default"
                        // Reading to the next top-level ',' or ')' keeps a call such as f(a, b)
                        // together as one value.
                        value = getNextNestedValue(expr, cursor);
                        // Cursor lands on the value's last character, so the next step sees the
                        // delimiter or the spaces before it.
                        cursor += value.length() - 1;
                        isAfterValue = true;
                    }
                    values.add(value);
                }
            }

            // A row with no closing ')' is rejected rather than added.
            if (!closeBraceFound) {
                throw new JSQLException("Close brace not met in expression: " + expr);
            }

            rowList.add(values);
            count++;
        }
        return count;
    }

    /**
     * Collects characters from pos up to a ',' or ')' that is outside quotes and parentheses,
     * trimmed, and throws if none follows.
     */
    private String getNextNestedValue(String expr, int pos) throws JSQLException {
        // Depth counts open parentheses, and quote holds the quote character while inside a quoted
        // span, so commas and parentheses there are ignored.
        int depth = 0;
        char quote = 0;
        for (int i = pos; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if ((ch == ',' || ch == ')') && depth == 0) {
                return expr.substring(pos, i).trim();
            } else if (ch == ')') {
                depth--;
            }
        }
        throw new JSQLException("End symbol not met for expression: " + expr);
    }

    /**
     * Returns the characters from pos up to, but not including, the first end symbol, and throws
     * if none follows.
     */
    private String getNextValueInExpression(String expr, int pos, char[] endSymbols) throws JSQLException {
        StringBuilder result = new StringBuilder();
        boolean endSymbolFound = false;
        String endSymbolsStr = new String(endSymbols);
        for (int i = pos; i < expr.length(); i++) {
            if ((endSymbolsStr).indexOf(expr.charAt(i)) != -1) {
                endSymbolFound = true;
                break;
            }
            result.append(expr.charAt(i));
        }
        if (!endSymbolFound) {
            throw new JSQLException("End symbol not met for expression: " + expr);
        }
        //trim() need only between 2 values(commas) so ignore it for rest of syntax
        return (endSymbolsStr).indexOf(',') != -1 ? result.toString().trim() : result.toString();
    }

    /**
     * Runs an empty SELECT on the target so the server returns column metadata without any rows,
     * then keeps only the columns the insert will fill.
     */
    private StreamColMetadata getColMetadata(JSQLStatement st)
            throws SQLException {
        // The query text is buffered first and then sent as one command; the reply is read as a
        // single metadata result.
        st.cbufferAppendString(buildSelectSql());
        st.sendCommand((byte) 1, 0, true);
        StreamColMetadata colMetadata = (StreamColMetadata) st.processPackets((JSQLConnection) st.getConnection(),
                new PacketRequestor[]{
                        new PacketRequestor((byte) -127)},
                1, "ConnectionVerify", false);
        StreamColMetadata columnDataList = new StreamColMetadata();
        //If no column names are listed - use all updatable columns
        if (columnNameList.size() == 0) {
            for (ColumnData cd : colMetadata) {
                if (cd.updatable() != 0) { //Skip non-updatable columns
                    columnDataList.add(cd);
                }
            }
        } else {
            // Listed names are matched case-insensitively in list order; a name that is missing or
            // not updatable throws, and a name listed twice adds its column twice.
            for (String columnName : columnNameList) {
                boolean isColumnDefined = false;
                for (ColumnData cd : colMetadata) {
                    if (columnName.equalsIgnoreCase(cd.getColName())) {
                        isColumnDefined = cd.updatable() != 0;
                        if (isColumnDefined) {
                            columnDataList.add(cd);
                        }
                        break;
                    }
                }
                if (!isColumnDefined) {
                    throw new JSQLException("Can't use column name " + columnName
                            + " in insert statement since it's not defined in columnDefinitions parameter.");
                }
            }
        }
        return columnDataList;
    }

    /**
     * Joins the bracketed parts with dots, so db.dbo.t gives "[db].[dbo].[t]" and t alone gives
     * "[t]"; an empty part leaves only its dot.
     */
    private String getFullTableName() {
        StringBuilder sb = new StringBuilder();
        if (databaseName != null) {
            sb.append(databaseName.isEmpty() ? "" : "[");
            sb.append(databaseName);
            sb.append(databaseName.isEmpty() ? "" : "]").append(".");
        }
        if (schemaName != null) {
            sb.append(schemaName.isEmpty() ? "" : "[");
            sb.append(schemaName);
            sb.append(schemaName.isEmpty() ? "" : "]").append(".");
        }
        if (tableName != null && !tableName.isEmpty()) {
            sb.append("[").append(tableName).append("]");
        }
        return sb.toString();
    }

    /**
     * For columns a and b on dbo.t this builds "SELECT [a],[b] FROM [dbo].[t] WHERE 1=0"; the
     * always-false condition returns no rows.
     */
    private String buildSelectSql() {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (columnNameList.size() == 0) {
            sb.append("*");
        } else {
            boolean isFirst = true;
            for (String columnName : columnNameList) {
                if (!isFirst) {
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
     * Each row must have exactly one value per chosen column; value i is paired with column i
     * after trimming.
     */
    private int getRows(String xpl) throws JSQLException {
        int addedRows = 0;
        for (List<String> row : rowList) {
            if (colMetadata.size() != row.size()) {
                throw new JSQLException(String.format(
                        "Number of values and number of columns don't correspond to each other in '%s'", xpl));
            }
            List<Ceil> ceilList = new ArrayList<>();
            for (int i = 0; i < colMetadata.size(); i++) {
                Ceil ceil = new Ceil(colMetadata.get(i), row.get(i).trim());
                ceilList.add(ceil);
            }
            insertData.add(ceilList);
            addedRows++;
        }
        return addedRows;
    }

    /**
     * Every parameter set gets its own copy of all parsed rows, so the output is ordered by set
     * first and then by row.
     */
    private int getRowsPS(String xpl) throws JSQLException {
        int addedRows = 0;
        for (Parameter[] parameters : batchParameters) {
            // The index resets for each set but runs on across rows, so rows (?,?) and (?,5) use
            // three parameters per set.
            int parInd = 0;
            for (List<String> row : rowList) {
                if (colMetadata.size() != row.size()) {
                    throw new JSQLException(String.format(
                            "Number of values and number of columns don't correspond to each other in '%s'", xpl));
                }

                List<Ceil> ceilList = new ArrayList<>();
                for (int i = 0; i < colMetadata.size(); i++) {
                    String value = row.get(i).trim();
                    // Only a value that is exactly "?" takes the next parameter; every other value
                    // is kept as its literal text.
                    Ceil ceil = new Ceil(colMetadata.get(i), value, "?".equals(value) ? (parameters[parInd++]) : null);
                    ceilList.add(ceil);
                }
                insertData.add(ceilList);
                addedRows++;
            }
        }
        return addedRows;
    }
}
