/*
 * Rewrites JDBC brace escape clauses in an SQL string into the text the server expects.
 * processEscapes runs the character state machine in translateEscapes over the stored statement,
 * and each completed brace clause goes to convertEscape. convertEscape dispatches on the clause's
 * keyword to the date, time and timestamp parsers, or for functions to mapFunction and then the
 * subclass's lookupFunction. A trailing escape clause instead makes the text before it be
 * translated again with a new escape character. Errors are raised as JSQLException carrying the
 * stored connection.
 */
package com.zallevia.jsql;

public abstract class EscapeProcessor
{
    /**
     * Statement text that processEscapes reads; it is set once in the constructor.
     */
    String sql;
    /**
     * Passed to every JSQLException raised here and not otherwise used.
     */
    private JSQLConnection connection; 
    
    public EscapeProcessor(JSQLConnection con ,String s)
    {
        connection = con;
        sql = s;
    }

    /**
     * Called by convertEscape only when mapFunction returns null, with the text after "fn ";
     * whatever it returns, including null, becomes the replacement for the clause.
     */
    public abstract String lookupFunction(String s) throws JSQLException; 
    
    /**
     * Returns true for an empty string, since the loop never runs, and stops at the first
     * non-digit; parseTimestamp relies on it one character at a time.
     */
    private static boolean isDigits(String s)
    {
        boolean result = true;
        for (int i = 0; (result) && (i <s.length()); i++)
            result = result && Character.isDigit(s.charAt(i));
        return result;
    }
    
    // Returns the index of the first non-whitespace character at or after bottom.
    private static int skipWhitespace(String s, int bottom)
    {
        int i = bottom;
        for (;i < s.length(); i++)
        {
            if (!Character.isWhitespace(s.charAt(i)))
                break; 
        }
        return i;
    }
    
    /**
     * Steps over at most one single or double quote, so the parsers accept quoted or unquoted
     * literals; the leading and trailing quotes are checked independently of each other.
     */
    private static int skipQuote( String s, int bottom)
    {
        int i = bottom;
        if ((i < s.length()) &&
            ((s.charAt(i) == '\'') || (s.charAt(i) == '"')) )
                i++;
        return i;
    }
    
    /**
     * Expects text beginning with "d ", which convertEscape guarantees, so scanning starts at
     * index 2. It turns "d 'yyyy-mm-dd'" into "'yyyymmdd'", dropping the dashes and rejecting
     * anything after the day other than whitespace and one quote.
     */
    private String parseDate(String s) throws JSQLException
    {
    int i = 2;
    boolean correct;

            // skipping leading white space BEFORE the <quote> BEFORE year
            i = skipWhitespace(s, i);
            i = skipQuote(s, i);

            // 'xxxx-'
            correct = (s.length() - i >= 10) &&
                      (s.charAt(i + 4) == '-') &&
                      (s.charAt(i + 7) == '-');
            if (!correct)
                throw new JSQLException (connection
                	,"Escape::Date Invalid date format"
                	,false );

            // Ten characters must remain so these fixed-offset substrings cannot run past the end;
            // for "d 'yyyy-mm-dd'" i is 3 after the quote, so the dashes sit at 7 and 10.
            String yyyy = s.substring(i, i + 4);
            // Each step skips the digits plus the following dash; after the day, i points just
            // past its second digit.
            i += 5;
            String mm = s.substring(i, i + 2);
            i += 3;
            String dd = s.substring(i, i + 2);
            i += 2;

            correct = isDigits(yyyy) && isDigits(mm) && isDigits(dd);
            if (!correct)
                throw new JSQLException (connection,"Escape::Date Invalid date format",false );
            // skipping any whitespace after date.
            i = skipWhitespace(s, i);
            // skipping <quote> AFTER date
            i = skipQuote(s, i);

            i = skipWhitespace(s, i);

            // Any leftover character, such as trailing text after the closing quote, makes the
            // escape invalid.
            if (i < s.length())
                throw new JSQLException (connection,"Escape::Date Invalid date format",false );

        return "'" + yyyy + mm + dd + "'";
        }

    /**
     * Uses the same scan as parseDate for "t 'hh:mm:ss'", with colons at offsets 2 and 5 and eight
     * characters required; unlike the date form, the colons are kept in the "'hh:mm:ss'" result.
     */
    private String parseTime(String s) throws JSQLException
    {	
        int i = 2;
        boolean correct;

        // skipping leading white space BEFORE the <quote> BEFORE hour
        i = skipWhitespace(s, i);
        i = skipQuote(s, i);
        // 'xx:'
        correct = (s.length() - i >= 8) &&
                  (s.charAt(i + 2) == ':') &&
                  (s.charAt(i + 5) == ':');
        if (!correct)
            throw new  JSQLException (connection,"Escape::Time Invalid time format",false );

        String hh = s.substring(i, i + 2);
        i += 3;
        String mm = s.substring(i, i + 2);
        i += 3;
        String ss = s.substring(i, i + 2);
        i += 2;

        correct = isDigits(hh) && isDigits(mm) && isDigits(ss);
        if (!correct)
            throw new JSQLException (connection
            							,"Escape::Time Invalid time format"
            							,false );
        // skipping any whitespace after time.
        i = skipWhitespace(s, i);
        // skipping <quote> AFTER date
        i = skipQuote(s, i);
        i = skipWhitespace(s, i);

        if (i < s.length())
            throw new JSQLException (connection,"Escape::Time Invalid time format",false );

        return "'" + hh + ":" + mm + ":" + ss + "'";
    }

    /**
     * Handles "ts 'yyyy-mm-dd hh:mm:ss[.f...]'"; index 2 is the space after "ts", which
     * skipWhitespace passes over. The output is "'yyyymmdd hh:mm:ss.fff'", always with exactly
     * three fractional digits.
     */
    private String parseTimestamp(String s) throws JSQLException
    {
        int i = 2;
        boolean correct;

        // skipping leading white space BEFORE the <quote> BEFORE year
        i = skipWhitespace(s, i);
        i = skipQuote(s, i);

        // 'xxxx-'
        correct = (s.length() - i >= 19) &&
                  (s.charAt(i + 4) == '-') &&
                  (s.charAt(i + 7) == '-');
        // Nineteen characters cover the date, one separator and the time, so the charAt at the
        // separator below stays in bounds.
        if (!correct)
            throw new JSQLException (connection
            				 ,"Escape::Timestamp Invalid timestamp format"
                         , false);
            
        String yyyy = s.substring(i, i + 4);
        i += 5;

        String mm = s.substring(i, i + 2);
        i += 3;

        String dd = s.substring(i, i + 2);
        i += 2;

        correct = isDigits(yyyy) && isDigits(dd) && isDigits(mm);
        if (!correct)
            throw new JSQLException (connection
            							,"Escape::Timestamp Invalid timestamp format"
                                        ,false);

        // Date and time must be separated by at least one whitespace character; skipWhitespace
        // then allows several.
        if (!Character.isWhitespace(s.charAt(i)))
            throw new JSQLException (connection,"Escape::Timestamp Invalid timestamp format",false );

        // skipping any whitespace after date.
        i = skipWhitespace(s, i);

        correct = (s.length() - i >= 8) &&
                  (s.charAt(i + 2) == ':') &&
                  (s.charAt(i + 5) == ':');
        if (!correct)
            throw new JSQLException (connection,"Escape::Timestamp Invalid timestamp format",false);

        String hh = s.substring(i, i + 2);
        i += 3;

        String mm2 = s.substring(i, i + 2);
        i += 3;
        
        String ss2 = s.substring(i, i + 2);
        i += 2;
        if (!isDigits(hh) || !isDigits(mm2) || !isDigits(ss2))
            throw new JSQLException (connection,"Escape::Timestamp Invalid timestamp format",false);
        
        // Without a fraction, the milliseconds part defaults to "000".
        String fff = "000";

        if ((s.length() > i) && (s.charAt(i) == '.'))
        {
            fff = "";

            i++; // skipping the '.';
            // Collects digits one at a time; a dot followed by no digits leaves fff empty, which
            // the padding below turns into "000".
            while ((s.length() > i) && (isDigits(s.substring(i, i + 1))))
            {
                fff += s.substring(i, i + 1);
                i++;
            }

            // Pads short fractions on the right and cuts long ones without rounding: ".5" becomes
            // "500" and ".123456" becomes "123".
            if (fff.length() <= 3)
            {
                while (fff.length() < 3)
                    fff += "0";
            }
            else
                fff = fff.substring(0, 3);
        }

        // skipping <quote> AFTER date
        i = skipWhitespace(s, i);
        i = skipQuote(s, i);
        i = skipWhitespace(s, i);

        if (i < s.length())
	        throw new JSQLException (connection
		                             ,"Escape::Timestamp Invalid timestamp format"
        		                    , false);

        return "'" + yyyy + mm + dd + " " + hh + ":" + mm2 + ":" + ss2 + "." + fff + "'";
    }

    /**
     * Receives the clause body without its braces. Keywords are matched after trimming and need a
     * trailing space, so "ts " never satisfies the "t " test. Call escapes, with or without a
     * leading "?=", and outer-join escapes are rejected.
     */
    public String convertEscape(String s) throws JSQLException
    {
        String ss = new String(s);
        String function = null;
        String function2 = null;
    
        ss = ss.trim();
        if (ss.startsWith("fn ")) {
            String functionName = ss.substring(3);
            // The built-in mapping is tried first, and the subclass is asked only when it yields
            // null.
            function = mapFunction(functionName);
    
            if ( function==null ){
                function2 = lookupFunction(functionName);
		function = function2;
	    }
		
        }
        else if (ss.startsWith("call ") || (ss.startsWith("?=") && ss.substring(2).trim().startsWith("call ")))
	{
		throw new JSQLException(connection, "Not supported", false);
        }
        else if (ss.startsWith("d "))
        {
    	function = parseDate(ss);
        }
        else if (ss.startsWith("t "))
        {
    	function = parseTime(ss);
        }
        else if (ss.startsWith("ts "))
        {
    	function = parseTimestamp(ss);
        }
        else if( ss.startsWith("oj ")) 
    	    throw new JSQLException(connection, "Not supported", false);
        else
            throw new JSQLException ( connection,
    			           		  "Escape:: Invalid escape sequence-\n" + s,
                                  false );
        return function;
    }
    
    /**
     * Only "user()", in any letter case and with nothing around it after the "fn " prefix, is
     * translated; spaces surround the result so it can sit between tokens. Every other name
     * returns null.
     */
    public String mapFunction(String functionName) 
    {
        String sybaseFunction = null;
        if (functionName.equalsIgnoreCase("user()"))
            sybaseFunction = " user_name() ";
        else
            sybaseFunction = null;
        return sybaseFunction;
    }

    public String processEscapes() throws JSQLException
    {
        // Backslash is the starting escape character, so without an escape clause only a backslash
        // before '_' or '%' inside a literal is rewritten.
        return translateEscapes(sql, '\\');
    }

    /**
     * States: 0 plain text, 1 inside a quoted literal, 2 after a backslash in that literal, 3
     * inside a brace clause, 4 inside a quoted literal within the clause, 5 after a backslash
     * there. Braces inside quotes are therefore copied rather than treated as clauses.
     */
    private String translateEscapes(String s, char escape) throws JSQLException
    {
        int state = 0; // PLAIN_TEXT=0;

        String processedSql = "";
        String part = "";

        int startingEscape = -1;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
        switch (state)
        {
        case 0:
            if (c == '{')
            {
                // Remembered so that a trailing escape clause can cut the statement at its opening
                // brace.
                startingEscape = i;
                state = 3;
            	part = "";
            
            }
            else
            {
                processedSql += c;

                if (c == '\'')
                    state = 1;
            }
            break;
        case 1:
        case 2:

            // Inside a literal, the escape character before '_' or '%' becomes a backslash plus
            // the wildcard, and both characters are consumed; with escape '!', the literal 'a!_b'
            // is emitted as 'a\_b'.
            if ((i + 1 < s.length()) &&
                (c == escape) &&
                ((s.charAt(i + 1) == '_') || (s.charAt(i + 1) == '%')))
            {
                i++;
                c = s.charAt(i);
                processedSql += "\\" + c;
                break;
            }

            processedSql += c;

            // State 2 copies the character after a backslash without interpreting it, so an
            // escaped quote does not end the literal.
            if (state == 2)
                state = 1;
            else
            {
                if (c == '\\')
                    state = 2;

                if (c == '\'')
                    state = 0;
            }

            break;
        case 3:

            if (c == '}')
            {
            	// An escape clause must close the statement. The text before its brace is
            	// translated again with the declared character, that result replaces everything
            	// built so far, and the clause itself is not emitted.
            	if (part.startsWith("escape "))
		    {
					    
		        if ((i + 1) != s.length())
		        	throw new JSQLException (connection
		        			                 ,"Escape - Invalid statement syntax  "
		                                    ,false );
                
		        char escapeChar = parseEscapeChar(s.substring(startingEscape));
		        processedSql = translateEscapes(s.substring(0, startingEscape), escapeChar);
		        state = 0;
		    }
		    else
		    {
			    state = 0;
			    // Any other clause is replaced by convertEscape's result; part holds the text
			    // between the braces, with the braces excluded.
			    processedSql += convertEscape(part);
			    startingEscape = -1;
		    }
            }
            else
            {
        	    // A second '{' inside a clause is just collected, so braces do not nest.
        	    part += c;
        	    if (c == '\'')
        	            state = 4;
            }
            break;
        case 4:
        case 5:
        
            part += c;
    
            if (state == 5)
                state = 4;
            else
            {
                if (c == '\\')
                    state = 5;
            
                if (c == '\'')
                    state = 3;  
            }
            break;
            
        default:
        	throw new JSQLException(connection, "Escape::Parsing error", true);
        }

        } // for

        // Ending in plain text or inside an unclosed literal is accepted. Ending inside a clause,
        // inside a quoted literal within a clause, or right after a backslash in a literal raises
        // an error.
        if ((state != 0) && (state != 1))
        	throw new JSQLException(connection, "Escape::Syntax violation", false);

        return processedSql;
    }


    /**
     * Receives everything from the clause's opening brace to the end of the statement. Twelve
     * characters is the length of "{escape 'x'}", the shortest valid form. Whitespace around the
     * keyword and the quoted character is allowed, but the quoted part must be exactly three
     * characters.
     */
    char parseEscapeChar(String escap) throws JSQLException
    {
        String escape = new String(escap).trim();
        if ((escape.charAt(0) != '{') || (escape.charAt(escape.length() - 1) != '}') ||
            (escape.length() < 12))
        {
            throw new JSQLException(connection, "Escape::Internal Error", true);
        }

        escape = escape.substring(1, escape.length() - 1).trim();
        
        if (!escape.startsWith("escape"))
            throw new JSQLException(connection, "Escape::Internal Error", true);

        escape = escape.substring(6).trim();

        if ((escape.length() != 3) || (escape.charAt(0) != '\'') || (escape.charAt(2) != '\''))
            throw new JSQLException(connection, "Escape::Invalid escape - |" + escap + "|", false);

	return (char) escape.charAt(1);
    }
}
