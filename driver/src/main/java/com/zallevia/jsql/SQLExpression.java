/*
 * Holds one SQL statement and prepares it for sending. The full constructor can rewrite true/false
 * to 1/0 and count '?' markers in the text with comments removed. It can also pass that text, with
 * whitespace collapsed, through EscapeSyntaxProcessor and keep the processor's text and call
 * details. Later methods read the stored text: they inline parameter values or null for markers,
 * rename markers to @P names, classify the statement with case-insensitive regexes cached in
 * Boolean fields, and build an INSERT target prefix. Each character scanner tracks single-quoted,
 * bracketed and double-quoted runs and leaves markers and comment marks inside them alone.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class SQLExpression {
    private String expression;
    /**
     * Stays 0 unless the private constructor runs with counting on, which only the two-argument
     * constructor requests.
     */
    private int countParameters = 0;
    private String procedureName = null;
    /**
     * Filled from EscapeSyntaxProcessor; it stays false, like parametersOnly and a null
     * procedureName, when escape processing is off.
     */
    private boolean returnValueSyntax;
    private boolean parametersOnly;

    /**
     * Lazy caches for the is* checks below; null means the pattern has not run yet. expression is
     * only assigned in constructors, so a cached answer stays valid.
     */
    private Boolean isSelect = null;
    private Boolean isInsert = null;
    private Boolean isUpdate = null;
    private Boolean isContainsDefault = null;
    private Boolean isFullTextPrePrepare = null;

    /**
     * Stores the text as given, with no null check, boolean translation, marker counting or escape
     * processing.
     */
    SQLExpression(String expression) {
        this.expression = expression;
    }
    /**
     * Always counts markers and runs escape processing; only the boolean translation is optional.
     */
    SQLExpression(String expression, boolean translateBooleanLiterals) throws JSQLException {
        this(expression, translateBooleanLiterals, true, true);
    }
    /**
     * No marker counting, so getCountParameters returns 0 for objects built this way.
     */
    SQLExpression(String expression, boolean translateBooleanLiterals, boolean escapeProcessing) throws JSQLException {
        this(expression, translateBooleanLiterals, escapeProcessing, false);
    }

    /**
     * A null expression is rejected before any step runs. The steps run in a fixed order: boolean
     * translation, counting, then escape processing. Each later step sees the output of the
     * earlier ones.
     */
    private SQLExpression(String expression, boolean translateBooleanLiterals, boolean escapeProcessing, boolean countParameters) throws JSQLException {
        if (expression != null) {
            try {
                // An empty statement becomes one space so that later steps see a non-empty string.
                this.expression = expression.isEmpty() ? " " : expression;
                // Booleans are translated first, so the counted and escape-processed text already
                // carries 1 and 0.
                if (translateBooleanLiterals)
                    this.expression = translateBooleanLiteral(this.expression);
                //To count parameter
                if (countParameters)
                    this.countParameters = countParameters(this.removeComments(this.expression));
                //To handle escaped syntax
                if (escapeProcessing) {
                    // The processor gets the text with comments removed and whitespace collapsed,
                    // so '?' or braces inside comments never reach it. Its output then replaces
                    // the stored text that every later method reads.
                    EscapeSyntaxProcessor processor = new EscapeSyntaxProcessor(this.replaceSpaces(this.removeComments(this.expression)));
                    this.expression = processor.getExpression();
                    procedureName = processor.getProcedureName();
                    returnValueSyntax = processor.isReturnValueSyntax();
                    parametersOnly = processor.isParametersOnly();
                }
            } catch (ParseException e) {
                // Parse errors reach callers as JSQLException with the ParseException as cause.
                throw new JSQLException(e);
            }
        } else {
            throw new JSQLException("Expression can not be null.");
        }
    }

    /**
     * Needs whitespace before UPDATE and allows only whitespace after it. So "SELECT a FROM t FOR
     * UPDATE " matches, while "UPDATE" alone, with nothing before it, does not.
     */
    static boolean isForUpdate(String sql) {
        return sql != null && Pattern.compile("\\sUPDATE\\s*$", Pattern.CASE_INSENSITIVE).matcher(sql).find();
    }

    @Override
    public String toString() {
        return expression;
    }

    String getProcedureName() {
        return procedureName;
    }

    int getCountParameters() {
        return countParameters;
    }

    boolean isParametersOnly() {
        return parametersOnly;
    }

    boolean isReturnValueSyntax() {
        return returnValueSyntax;
    }

    /**
     * Replaces each '?' outside quotes and brackets with the word null. For example, "a = ? AND b
     * = '?'" becomes "a = null AND b = '?'". A doubled quote as in 'it''s' closes and reopens the
     * literal, so its contents stay protected.
     */
    String replaceMarkersWithNull() {
        final int normal = 0, singleQuoteEscape = 1, squareBracketEscape = 2, quotationMarkEscape = 3;
        int state = normal;

        StringBuilder result = new StringBuilder();
        for (char c : expression.toCharArray()) {
            switch (state) {
                case normal:
                    switch (c) {
                        case '?':
                            result.append("null");
                            break;
                        case '\'':
                            state = singleQuoteEscape;
                            result.append(c);
                            break;
                        case '[':
                            state = squareBracketEscape;
                            result.append(c);
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            result.append(c);
                            break;
                        default:
                            result.append(c);
                    }
                    break;
                case singleQuoteEscape:
                    if (c == '\'') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case squareBracketEscape:
                    if (c == ']') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case quotationMarkEscape:
                    if (c == '"') {
                        state = normal;
                    }
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    /**
     * index is the array position used for the first marker and advances by one per marker. The
     * array must therefore hold an entry for every marker outside quoted text, counted from index.
     * Inside quotes, brackets and double quotes, text is copied unchanged.
     */
    String replaceMarkersWithParameters(Parameter[] parameters, int index, boolean asciiPreparedParameters) throws JSQLException {
        final int normal = 0, singleQuoteEscape = 1, squareBracketEscape = 2, quotationMarkEscape = 3;
        int state = normal;

        StringBuilder result = new StringBuilder();
        for (char c : expression.toCharArray()) {
            switch (state) {
                case normal:
                    switch (c) {
                        case '?':
                            // A null parameter becomes the keyword null whatever its declared
                            // type.
                            if (parameters[index].bNull) {
                                result.append("null");
                            } else {
                                switch (parameters[index].nType) {
                                    case Types.VARCHAR:
                                    case Types.CHAR:
                                    case Types.LONGVARCHAR:
                                        // Character types get the N national prefix unless
                                        // asciiPreparedParameters is set. N-types always get it.
                                        if (!asciiPreparedParameters) {
                                            result.append('N');
                                        }
                                        // The value is wrapped in single quotes after each
                                        // embedded quote is doubled: O'Brien becomes 'O''Brien'
                                        // (N'O''Brien' without the ascii flag).
                                        result.append('\'').append(quoteLiteral(parameters[index].strValue)).append('\'');
                                        break;
                                    case Types.NVARCHAR:
                                    case Types.NCHAR:
                                    case Types.LONGNVARCHAR:
                                        result.append('N').append('\'').append(quoteLiteral(parameters[index].strValue)).append('\'');
                                        break;
                                    case Types.BINARY:
                                        byte[] buf = parameters[index].byteArrayValue;
                                        result.append("0x");
                                        // Byte arrays are written as a 0x-prefixed hex literal
                                        // built by Util.printHexBinary.
                                        Util.printHexBinary(buf, 0, buf.length, result);
                                        break;
                                    case Types.LONGVARBINARY:
                                        result.append("0x");
                                        InputStream input = parameters[index].toInputStream();
                                        long length = parameters[index].getInputStreamLength();
                                        byte[] bbuf = new byte[4096];
                                        long numRead = 0;
                                        while (true) {
                                            // A negative length means unknown, so every read asks
                                            // for a full 4096-byte buffer. Otherwise it asks only
                                            // for what remains. For example, length 10000 reads
                                            // 4096, 4096 and 1808 bytes, then toRead is 0 and the
                                            // loop ends.
                                            int toRead = length < 0 ? bbuf.length : (int) Math.min(bbuf.length, length - numRead);
                                            if (toRead == 0)
                                                break;

                                            int count;
                                            try {
                                                count = input.read(bbuf, 0, toRead);
                                            } catch (IOException e) {
                                                throw new JSQLException(e);
                                            }
                                            // End of stream ends an unknown-length read normally.
                                            // With a declared length, running out before numRead
                                            // reaches it raises JSQLException.
                                            if (count < 0) {
                                                if (length < 0) //unknown length => end of stream reached
                                                    break;
                                                else if (numRead != length) {
                                                    throw new JSQLException("Premature end of binary stream, specified length was: " + length);
                                                }
                                            }
                                            numRead += count;
                                            Util.printHexBinary(bbuf, 0, count, result);
                                        }
                                        break;
                                    case Types.DATE:
                                    case Types.TIME:
                                    case Types.TIMESTAMP:
                                    case Types.TIMESTAMP_WITH_TIMEZONE:
                                        // Date and time values are sent as the quoted result of
                                        // their toString, with quotes doubled.
                                        result.append('\'').append(quoteLiteral(parameters[index].dateAndTimeValue.toString())).append('\'');
                                        break;
                                    default:
                                        // Remaining types go through BigDecimal.toPlainString, so
                                        // a value of 1E+3 is written as 1000 with no exponent.
                                        result.append(parameters[index].toBigDecimal().toPlainString());
                                }
                            }
                            // Moves to the next parameter only after a marker is consumed, whether
                            // it was null or not.
                            index++;
                            break;
                        case '\'':
                            state = singleQuoteEscape;
                            result.append(c);
                            break;
                        case '[':
                            state = squareBracketEscape;
                            result.append(c);
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            result.append(c);
                            break;
                        default:
                            result.append(c);
                    }
                    break;
                case singleQuoteEscape:
                    if (c == '\'') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case squareBracketEscape:
                    if (c == ']') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case quotationMarkEscape:
                    if (c == '"') {
                        state = normal;
                    }
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    boolean isSelect() {
        if (isSelect == null) {
            // Anchored at the start and needs a space, '[', '"', '(' or a quote right after
            // SELECT. So "SELECT*" and text with leading blanks give false.
            isSelect = Pattern.compile("^SELECT[\\s\\[\"(']",Pattern.CASE_INSENSITIVE).matcher(expression).find();
        }
        return isSelect;
    }

    boolean isInsert() {
        if (isInsert == null) {
            // Like isSelect, but '(' and a single quote after the keyword do not count, so
            // "INSERT(" gives false.
            isInsert = Pattern.compile("^INSERT[\\s\\[\"]",Pattern.CASE_INSENSITIVE).matcher(expression).find();
        }
        return isInsert;
    }

    boolean isUpdate() {
        if (isUpdate == null) {
            isUpdate = Pattern.compile("^UPDATE[\\s\\[\"]",Pattern.CASE_INSENSITIVE).matcher(expression).find();
        }
        return isUpdate;
    }

    boolean isContainsDefault() {
        if (isContainsDefault == null) {
            // DEFAULT must sit between '(', ',' or whitespace on both sides, as in "VALUES (1,
            // DEFAULT)". A DEFAULT at the very start or end of the text does not match.
            isContainsDefault = Pattern.compile("[(,\\s]DEFAULT[),\\s]",Pattern.CASE_INSENSITIVE).matcher(expression).find();
        }
        return isContainsDefault;
    }

    boolean isFullTextPrePrepare() {
        if (isFullTextPrePrepare == null) {
            // Uses matches() on the whole text. CONTAINS must follow whitespace or '(' and have
            // parentheses that hold a '?' before the first ')'. "WHERE CONTAINS(col, ?)" matches.
            // Without DOTALL, the outer .* parts do not cross line breaks.
            isFullTextPrePrepare = Pattern.compile(".*[\\s(]CONTAINS\\s*\\([^)]*\\?[^)]*\\).*", Pattern.CASE_INSENSITIVE).matcher(expression).matches();
        }
        return isFullTextPrePrepare;
    }

    boolean isCursorFetch() {
        // Not cached: the pattern is compiled on each call. It needs "{call sp_cursorfetch"
        // followed by whitespace, with optional blanks after '{' and after call.
        return Pattern.compile("^\\{\\s*call\\s*sp_cursorfetch\\s", Pattern.CASE_INSENSITIVE).matcher(expression).find();
    }

    boolean isCursorOpen() {
        return Pattern.compile("^\\{\\s*call\\s*sp_cursoropen\\s", Pattern.CASE_INSENSITIVE).matcher(expression).find();
    }

    /**
     * Returns the uppercased first word. For INSERT it may also return a normalised target. For
     * example, "insert into dbo.t (a, b) values (?, ?)" gives "INSERT INTO .DBO.T(A,B)", with an
     * empty database part. Only a space, not a tab or newline, ends the first word.
     */
    String getPrefix() {
        // The keyword ends at the first space, or at the end of the text when there is none.
        String action = (expression.indexOf(" ") < 0 ? expression : expression.substring(0, expression.indexOf(" "))).trim().toUpperCase();
        if (!"INSERT".equals(action)) {
            return action;
        }

        try {
            // Takes the uppercased text before the first VALUES. With no VALUES, indexOf returns
            // -1, substring throws, and the catch below returns just the keyword.
            String prefix = expression.substring(0, expression.toUpperCase().indexOf("VALUES")).toUpperCase();
            prefix = prefix.substring("INSERT".length()).trim();
            // INSERT TOP statements are reported only by their keyword.
            if (prefix.startsWith("TOP")) {
                return action;
            }
            if (prefix.startsWith("INTO")) {
                prefix = prefix.substring("INTO".length()).trim();
            }
            //check without column names
            int dstEndIdx = prefix.indexOf("(");
            // Without a column list, the target runs to the end of the prefix.
            if (dstEndIdx == -1) {
                dstEndIdx = prefix.length();
            }
            // Spaces, single and double quotes and backticks are dropped from the target before it
            // is split into parts.
            String insertDst = prefix.substring(0, dstEndIdx).replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "").replaceAll("`", "");
            // Targets that are OPENQUERY or OPENROWSET calls, or an empty target, fall back to the
            // keyword.
            if (insertDst.startsWith("OPENQUERY") || insertDst.startsWith("OPENROWSET")) {
                return action;
            }
            if (insertDst.length() == 0) {
                return action;
            }
            // Splitting on dots gives up to three parts read from the right: table, then schema,
            // then database. Missing parts stay null.
            String[] dstAsArray = insertDst.split("\\.");
            String tableName = Util.removeSquareBrackets(dstAsArray[dstAsArray.length - 1]);
            String schemaName = Util.removeSquareBrackets(dstAsArray.length > 1 ? dstAsArray[dstAsArray.length - 2] : null);
            String databaseName = Util.removeSquareBrackets(dstAsArray.length > 2 ? dstAsArray[dstAsArray.length - 3] : null);
            String[] columnNamesAsArray = null;
            // After this, prefix holds whatever follows the target, normally the column list.
            prefix = prefix.substring(dstEndIdx).trim();
            List<String> columnNameList = null;
            if (prefix.startsWith("(")) {
                // An unclosed column list falls back to the keyword.
                if (!prefix.contains(")")) {
                    return action;
                }
                // Columns are the text up to the first ')', with spaces removed and split on
                // commas; each then goes through Util.removeSquareBrackets.
                columnNamesAsArray = prefix.substring(1, prefix.indexOf(")")).replaceAll(" ", "").split(",");
                columnNameList = new ArrayList<String>(columnNamesAsArray.length);
                for (String columnName : columnNamesAsArray) {
                    columnNameList.add(Util.removeSquareBrackets(columnName));
                }
            }
            // Always writes both dots, even when database or schema is absent, so a bare table t
            // becomes "INSERT INTO ..T".
            StringBuilder sb = new StringBuilder(action);
            sb.append(" INTO ");
            sb.append(databaseName != null ? databaseName : "").append(".");
            sb.append(schemaName != null ? schemaName : "").append(".");
            sb.append(tableName != null ? tableName : "");
            if (columnNameList != null) {
                sb.append("(");
                boolean isFirst = true;
                for (String cd : columnNameList) {
                    if (!isFirst) {
                        sb.append(",");
                    }
                    sb.append(cd);
                    isFirst = false;
                }
                sb.append(")");
            }
            return sb.toString();
        } catch (Exception e) {
            return action;
        }
    }

    /**
     * Replaces parameter markers '?' with parameter names.
     * The literal string is skipped.
     */
    String replaceParameterMarkers() {
        char[] inChars = expression.toCharArray();
        char[] outChars = null;
        int outIndex = 0;
        char[] cParamName = new char[10];       // enough for parameter names up to @P9999;
        boolean inString = false;
        int nParamCount = 0;

        final int MAX_PARAM_NAME_LEN = 5;       // maximum length for parameter of @Pxxx type
        // The first pass counts markers outside single-quoted literals. The second copies the text
        // into a buffer sized from that count and writes @P names in place of the markers,
        // numbered from 0. For example, "a=? AND b='?' AND c=?" becomes "a=@P0 AND b='?' AND
        // c=@P1".
        for (int pass = 0; pass < 2; pass++) // two passes: 1) count parameters, 2) replace
        {
            int nParam = 0;
            char identEnd = 0;
            if (pass > 0) {
                // Each one-character marker grows by at most five characters, which is enough for
                // names up to @P99999. So the buffer never runs short for that range.
                outChars = new char[inChars.length + (nParamCount * MAX_PARAM_NAME_LEN)];
            }
            for (char c : inChars) {
                // identEnd holds the closing character of an open [..] or ".." identifier. It is
                // only entered outside a string literal, and while it is set every character is
                // copied verbatim.
                if (identEnd != 0 || (!inString && (c == '[' || c == '"'))) {
                    if (pass > 0) {
                        outChars[outIndex++] = c;
                    }
                    identEnd = identEnd != 0 ? (c == identEnd ? 0 : identEnd) : (c == '[' ? ']' : '"');
                } else if (c == '\'') {
                    if (pass > 0) {
                        outChars[outIndex++] = c;
                    }
                    // A doubled quote inside a literal toggles inString twice, so the literal
                    // stays protected after it.
                    inString = !inString;
                } else if (c == '?' && !inString) {
                    if (pass == 0) {
                        nParamCount++;
                    } else {
                        int ln = makeParamName(nParam, cParamName);
                        for (int j = 0; j < ln; j++) {
                            outChars[outIndex++] = cParamName[j];
                        }
                        nParam++;
                    }
                } else if (pass > 0) {
                    outChars[outIndex++] = c;
                }
            }
        }
        // The unused tail of the buffer, and any NUL characters in the input, become spaces, so
        // the result may end in padding.
        for (int i = 0; i < outChars.length; i++) {
            if (outChars[i] == 0) {
                outChars[i] = ' ';
            }
        }
        return new String(outChars);
    }

    /**
     * Removes line and (nested) block comments from sql, leaving quoted and bracketed text untouched.
     */
    private String removeComments(String expression) {
        final int normal = 0, singleQuoteEscape = 1, squareBracketEscape = 2, quotationMarkEscape = 3, lineComment = 4, blockComment = 5, potentialLineComment = 6, potentialBlockComment = 7, potentialOutBlockComment = 8;
        int state = normal, blockCommentLevel = 0;

        StringBuilder result = new StringBuilder();
        for (char c : expression.toCharArray()) {
            switch (state) {
                case normal:
                    switch (c) {
                        case '\'':
                            state = singleQuoteEscape;
                            result.append(c);
                            break;
                        case '[':
                            state = squareBracketEscape;
                            result.append(c);
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            result.append(c);
                            break;
                        case '-':
                            state = potentialLineComment;
                            break;
                        case '/':
                            state = potentialBlockComment;
                            break;
                        default:
                            result.append(c);
                    }
                    break;
                case singleQuoteEscape:
                    if (c == '\'') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case squareBracketEscape:
                    if (c == ']') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case quotationMarkEscape:
                    if (c == '"') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case potentialLineComment:
                    if (c == '-') {
                        //line comment begin
                        state = lineComment;
                    } else {
                        // A lone '-' was not a comment, so both it and the held character are
                        // emitted.
                        result.append('-').append(c);
                        state = normal;
                    }
                    break;
                case lineComment:
                    // A line comment runs up to the newline, which is kept.
                    if (c == '\n') {
                        // The newline that ends a line comment is kept, so line separation
                        // survives.
                        result.append(c);
                        state = normal;
                    }
                    break;
                case potentialBlockComment:
                    if (c == '*') {
                        state = blockComment;
                        blockCommentLevel++;
                    } else {
                        if (blockCommentLevel == 0) {
                            result.append('/').append(c);
                            state = normal;
                        } else {
                            // Inside a block, a '/' not followed by '*' is ordinary comment text.
                            state = blockComment;
                        }
                    }
                    break;
                case blockComment:
                    switch (c) {
                        case '*':
                            state = potentialOutBlockComment;
                            break;
                        case '/':
                            state = potentialBlockComment;
                            break;
                        default:
                    }
                    break;
                case potentialOutBlockComment:
                    if (c == '/') {
                        blockCommentLevel--;
                        if (blockCommentLevel == 0) {
                            state = normal;
                        } else {
                            state = blockComment;
                        }
                    } else if (c != '*') {
                        state = blockComment;
                    }
                    break;
            }
        }
        // Raising here, rather than returning, stops an unclosed comment from silently swallowing
        // the rest of the statement.
        if (blockCommentLevel > 0) {
            throw new IllegalStateException("Missing end comment mark '*/'.");
        }
        return result.toString();
    }

    /**
     * Collapses each run of tab, newline, carriage return and space outside quotes and brackets
     * into one space, dropping leading and trailing runs. For example, "  SELECT\t\n a " becomes
     * "SELECT a".
     */
    private String replaceSpaces(String expression) {
        final int normal = 0, singleQuoteEscape = 1, squareBracketEscape = 2, quotationMarkEscape = 3, space = 4;
        // Starting in the space state drops any leading whitespace.
        int state = space;

        StringBuilder result = new StringBuilder();
        for (char c : expression.toCharArray()) {
            switch (state) {
                case normal:
                    switch (c) {
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            state = space;
                            result.append(' ');
                            break;
                        case '\'':
                            state = singleQuoteEscape;
                            result.append(c);
                            break;
                        case '[':
                            state = squareBracketEscape;
                            result.append(c);
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            result.append(c);
                            break;
                        default:
                            result.append(c);
                    }
                    break;
                case singleQuoteEscape:
                    if (c == '\'') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case squareBracketEscape:
                    if (c == ']') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case quotationMarkEscape:
                    if (c == '"') {
                        state = normal;
                    }
                    result.append(c);
                    break;
                case space:
                    switch (c) {
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            //do nothing
                            break;
                        case '\'':
                            state = singleQuoteEscape;
                            result.append(c);
                            break;
                        case '[':
                            state = squareBracketEscape;
                            result.append(c);
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            result.append(c);
                            break;
                        default:
                            state = normal;
                            result.append(c);
                    }
            }
        }
        //remove last space
        if (state == space && result.length() > 0) {
            // Collapsing guarantees at most one trailing space, so deleting one character is
            // enough.
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    //Translates true/false literals outside quoted text to 1/0
    private String translateBooleanLiteral(String expression) {
        StringBuilder result = new StringBuilder();

        // The delimiters are returned as tokens, so only a whole word bounded by a comma, space,
        // parenthesis or quote is replaced. "a = true" becomes "a = 1", but "a=true" is one token
        // and is kept.
        StringTokenizer st = new StringTokenizer(expression, ", ()\'", true);
        int state = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("'")) {
                // State 1 means inside a single-quoted literal, whose tokens are copied unchanged;
                // 'true' keeps its text.
                state = state == 0 ? 1 : 0;
                result.append(token);
                continue;
            }
            if (state == 1) {
                result.append(token);
                continue;
            }
            if (token.equalsIgnoreCase("true")) {
                result.append("1");
            } else if (token.equalsIgnoreCase("false")){
                result.append("0");
            } else {
                result.append(token);
            }
        }
        return result.toString();
    }

    /**
     * Counts '?' outside single quotes, brackets and double quotes. The constructor passes it text
     * with comments already removed, so markers inside comments are not counted.
     */
    private int countParameters(String expression) {
        final int normal = 0, singleQuoteEscape = 1, squareBracketEscape = 2, quotationMarkEscape = 3;
        int state = normal;

        int result = 0;
        for (char c : expression.toCharArray()) {
            switch (state) {
                case normal:
                    switch (c) {
                        case '?':
                            result++;
                            break;
                        case '\'':
                            state = singleQuoteEscape;
                            break;
                        case '[':
                            state = squareBracketEscape;
                            break;
                        case '"':
                            state = quotationMarkEscape;
                            break;
                    }
                    break;
                case singleQuoteEscape:
                    if (c == '\'') {
                        state = normal;
                    }
                    break;
                case squareBracketEscape:
                    if (c == ']') {
                        state = normal;
                    }
                    break;
                case quotationMarkEscape:
                    if (c == '"') {
                        state = normal;
                    }
                    break;
            }
        }
        return result;
    }

    //Doubles single quotes so that the value stays inside a quoted literal
    private static String quoteLiteral(String value) {
        // A null value stays null; otherwise O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    private int makeParamName(int nParam, char[] name) {
        name[0] = '@';
        name[1] = 'P';

        if (nParam < 10) {
            name[2] = (char) ('0' + nParam);
            return 3;
        } else
            if (nParam < 100) {
                // Finds the tens digit as the first i where nParam < 10*i. For example, 42 stops
                // at i=5, giving '4' and then 42-40, so '2'.
                for (int i = 2; i < 11; i++) {
                    if (nParam < 10 * i) {
                        name[2] = (char) ('0' + (i - 1));
                        name[3] = (char) ('0' + (nParam - 10 * (i - 1)));
                        break;
                    }
                }
                return 4;
            } else {
                // Numbers of 100 and above are converted with string conversion and copied from
                // position 2, so 123 gives "@P123" and a length of 5.
                String sParam = "" + nParam;
                sParam.getChars(0, sParam.length(), name, 2);
                return 2 + sParam.length();
            }
    }

}
