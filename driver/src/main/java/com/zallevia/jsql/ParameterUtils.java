package com.zallevia.jsql;

import java.util.StringTokenizer;

/*
 * class with static methods related to SQL parameters.
 */
public final class ParameterUtils {

	  /**
	   * Uppercase hex digits indexed by nibble value, e.g. hex[10] is 'A'.
	   */
	  static char[] hex = null;

	  static
	  {
	    int i, j = 0;
	    hex = new char[16];
	    for (i = 0; i < 10; i++)
	      hex[j++] = (char)('0' + i);
	    for (i = 0; i < 6; i++)
	      hex[j++] = (char)('A' + i);
	  }
	
    /**
     * Replace every question mark <code>?</code> that lies inside a double dash
     * comment or a C like comment (and outside single quoted strings) of
     * <code>sIn</code> with a space.
     *
     * @param sIn SQL text to process.
     * @return new <code>String</code> copy of <code>sIn</code> parameter
     *         with question marks in comments replaced, or null if
     *         <code>sIn</code> is null.
     */
    public static String replaceQuestionCharInComments(final String sIn) {
        // Each ? is replaced by one space, so the result is the same length as the input and
        // character positions are unchanged.
        if (sIn == null) {
            return null;
        }
        final int length = sIn.length();
        boolean inString = false;
        int commentDepth = 0;
        boolean inComment = false;
        char c;
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            c = sIn.charAt(i);
            // 'string' - question char replacement not needed
            if (c == '\'' && commentDepth == 0 && !inComment) {
                inString = !inString;
            }
            if (!inString) {
                // sql comment with --
                if (commentDepth == 0 && ((i + 1) < length) && c == '-' && sIn.charAt(i + 1) == '-') {
                    inComment = true;
                }
                if (inComment && c == '\n') {
                    inComment = false;
                }
                // sql comment with /* */
                if (!inComment) {
                    if (((i + 1) < length) && c == '/' && sIn.charAt(i + 1) == '*') {
                        commentDepth++;
                    }
                    if (commentDepth != 0 && ((i + 1) < length) && c == '*' && sIn.charAt(i + 1) == '/') {
                        commentDepth--;
                    }
                }
                if (c == '?' && (inComment || commentDepth != 0)) {
                    c = ' ';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Static utility method to count the number of ? that are outside
     * single quoted strings.
     *
     * @param c the JSQLConnection
     * @param sql the string to count parms in.
     * @return number of parms.
     * @throws JSQLException
     */
    public static int countParameters(final JSQLConnection c, final String sql) throws JSQLException {
        // Comments are not skipped here, so a ? inside a comment is counted.
        int result = 0;
        if (sql == null) {
            JSQLException.makeFromDriverError(c, null, "ParameterUtils::count null statement", null, true);
        }
        // With returnDelims set, every ' and ? comes back as its own token, so the first char of
        // each token decides. "a=? and b='?'" counts 1.
        final StringTokenizer st = new StringTokenizer(sql, "'?", true);
        final int normal = 1;
        final int inString = 2;
        final int inEscape = 3;
        int state = normal;
        String current;
        while (st.hasMoreTokens()) {
            current = st.nextToken();
            switch (state) {
                case normal:
                    if (current.charAt(0) == '?') {
                        result++;
                    } else if (current.charAt(0) == '\'') {
                        state = inString;
                    }
                    break;
                case inString:
                    if (current.charAt(0) == '\'') {
                        state = normal;
                    } else if (current.equals("\\")) {
                        // backslash escapes are not treated specially
                    }
                    break;
                case inEscape:
                    state = inString;
                    break;
                default:
                    JSQLException.makeFromDriverError(c, null,
                            "ParameterUtils.CountParameters Internal error " + state + " " + sql, null, true);
            }
        }
        return result;
    }

    /**
     * Replace every single quote with a double quote character.
     *
     * @param sIn the string to be processed
     * @return the string with single quotes replaced
     */
    public static String replaceQuoteWithDouble(final String sIn) {
        // Each single quote becomes one double quote, e.g. it's gives it"s. A null argument
        // throws.
        final StringBuffer sResult = new StringBuffer("");
        int nInPos = 0;
        final String s = "'";
        final char d = '"';
        int nPos;
        while (true) {
            nPos = sIn.indexOf(s, nInPos);
            if (nPos < 0) {
                sResult.append(sIn.substring(nInPos));
                return sResult.toString();
            }
            sResult.append(sIn.substring(nInPos, nPos)).append(d);
            nInPos = nPos + 1;
        }
    }

    /**
     * Insert extra quotes into a string to make it safe for sql.
     *
     * @param sIn the string to be parsed
     * @return The string with quotes inserted
     */
    public static String insertQuotes(final String sIn) {
        // Doubles each single quote, e.g. O'Brien gives O''Brien. No surrounding quotes are added.
        final StringBuffer sResult = new StringBuffer("");
        int nInPos = 0;
        final String s = "'";
        int nPos;
        while (true) {
            nPos = sIn.indexOf(s, nInPos);
            if (nPos < 0) {
                sResult.append(sIn.substring(nInPos));
                return sResult.toString();
            }
            sResult.append(sIn.substring(nInPos, nPos + 1)).append("'");
        	nInPos = nPos + 1;
        }
    }
}
