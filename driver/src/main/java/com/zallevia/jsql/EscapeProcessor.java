/*
 * Rewrites JDBC escape syntax in a SQL string into the server's native form. translateSql hands
 * the stored statement to processEscapes, a character-by-character state machine. It copies plain
 * text and quoted literals, rewrites pattern escapes inside literals, and gathers each
 * brace-delimited body for translateEscape. translateEscape dispatches on the body's keyword to
 * the date, time or timestamp translators, the built-in function map or the subclass's
 * resolveFunction, and rejects call and outer-join escapes. A trailing escape clause makes
 * processEscapes reparse the text before it with the declared escape character.
 */
package com.zallevia.jsql;

abstract public class EscapeProcessor
	{
		/**
		 * Used only to attach errors to the JSQLException values this class throws.
		 */
		private JSQLConnection connection;
	    /**
	     * Statement that translateSql processes; set once by the constructor.
	     */
	    String sql;
		public EscapeProcessor(JSQLConnection connection, String sql)
		{
			this.connection = connection;
			this.sql = sql;
		}
		/**
		 * Returns the native text for a built-in function, or null so that translateEscape falls
		 * back to resolveFunction. Only "user()" is matched, case-insensitively, and its
		 * replacement is padded with spaces so it does not run into neighbouring tokens.
		 */
		public
		String mapBuiltinFunction(String fname)
		{
			String fnNative = null;
			if (fname.equalsIgnoreCase("user()"))
			{
				fnNative =  " user_name() ";
			}
			return fnNative;
		}
	    public abstract String resolveFunction(String fname)
	      throws JSQLException;
		/**
		 * Receives the text between the braces without them. The keyword checks run on the trimmed
		 * copy, but the error message quotes the untrimmed argument.
		 */
		public String translateEscape(String sql)
	    throws JSQLException
		{
			String text = new String(sql);
			String fname;
			text = text.trim();
			if (text.startsWith("fn "))
			{
				fname = text.substring(3);
				String fnNative = mapBuiltinFunction(fname);
				if (fnNative == null)
					fnNative = resolveFunction(fname);
				return fnNative;
			}
			// Covers both "call p" and "?= call p"; the && binds tighter than ||, so the second
			// form needs the "?=" prefix.
			if (text.startsWith("call ") || text.startsWith("?=") && text.substring(2).trim().startsWith("call "))
			{
				throw new JSQLException(this.connection, "Not supported", false);
			}
			if (text.startsWith("d "))
			{
				// The date and time translators start scanning at index 2, just past "d " or "t ".
				// For "ts " index 2 is the space, which skipWhitespace then passes over.
				return translateDate(text);
			}
			if (text.startsWith("t "))
			{
				return translateTime(text);
			}
			if (text.startsWith("ts "))
			{
				return translateTimestamp(text);
			}
			if (text.startsWith("oj "))
			{
				throw new JSQLException(this.connection, "Not supported", false);
			}
			throw new JSQLException(this.connection, "Escape:: Invalid escape sequence-\n" + sql, false);
		}

		/**
		 * Receives the statement from the '{' of the escape clause to its end. For "{escape '#'}"
		 * the braces are stripped, "escape" is removed, and "'#'" remains, so '#' is returned.
		 * Anything other than exactly quote, character, quote after the keyword is rejected.
		 */
		char
		parseEscapeChar(String sql)
		throws JSQLException
		{
			String text = new String(sql).trim();
			if (text.charAt(0) != '{' || text.charAt(text.length() - 1) != '}')
				throw new JSQLException(this.connection, "Escape::Internal Error", true);

			// Twelve is the length of the shortest valid clause, "{escape '_'}".
			if (text.length() < 12) // "{escape '_'}"
				throw new JSQLException(this.connection, "Escape::Internal Error", true);

			text = text.substring(1, text.length() - 1).trim();
			if (!text.startsWith("escape"))
					throw new JSQLException(this.connection, "Escape::Internal Error", true);
			text = text.substring(6).trim();
			if (text.length() != 3 || text.charAt(0) != '\'' || text.charAt(2) != '\'')
				throw new JSQLException(this.connection, "Escape::Invalid escape - |" + sql + "|", false);
			return text.charAt(1);
		}
	    /**
	     * The opening and closing quotes are optional and may be single or double. From the start
	     * of the value, year, month and day sit at offsets 0, 5 and 8, so ten characters must
	     * remain. 'YYYY-MM-DD' becomes 'YYYYMMDD'.
	     */
	    private String translateDate(String sql)
	    throws JSQLException
	    {
			String year,mon,day;
			int pos = 2;
			pos = skipWhitespace(sql, pos);
			pos = skipQuote(sql, pos);
			if (sql.length() - pos < 10 || sql.charAt(pos + 4) != '-' || sql.charAt(pos + 7) != '-')
				throw new JSQLException(this.connection, "Escape::Date Invalid date format", false);
			year = sql.substring(pos, pos + 4);
			pos+=5;
			mon = sql.substring(pos, pos+2);
			pos+=3;
			day = sql.substring(pos, pos+2);
			if (!isDigits(year) || !isDigits(mon) || !isDigits(day))
				throw new JSQLException(this.connection, "Escape::Date Invalid date format", false);
			pos+=2;
			pos = skipWhitespace(sql, pos);
			pos = skipQuote(sql, pos);
			pos = skipWhitespace(sql, pos);
			if (pos < sql.length())
				throw new JSQLException(this.connection, "Escape::Date Invalid date format", false);
			return "\'" + year + mon + day + "\'";
		}

		/**
		 * Hour, minute and second sit at offsets 0, 3 and 6, so eight characters must remain. The
		 * colons are kept in the output.
		 */
		private String translateTime(String sql)
		throws JSQLException
		{
				String hour,min,sec;
				int pos = 2;
		    	pos = skipWhitespace(sql, pos);
		    	pos = skipQuote(sql, pos);
				if (sql.length() - pos < 8 || (sql.charAt(pos + 2) != ':' || sql.charAt(pos + 5) != ':'))
					throw new JSQLException(this.connection, "Escape::Time Invalid time format", false);
				hour = sql.substring(pos, pos+2);
				pos+=3;
				min = sql.substring(pos, pos+2);
				pos+=3;
				sec = sql.substring(pos, pos+2);
				if (!isDigits(hour) || !isDigits(min) || !isDigits(sec))
					throw new JSQLException(this.connection, "Escape::Time Invalid time format", false);
				pos+=2;
				pos = skipWhitespace(sql, pos);
				pos = skipQuote(sql, pos);
				pos = skipWhitespace(sql, pos);
				if (pos < sql.length())
					throw new JSQLException(this.connection, "Escape::Time Invalid time format", false);

				return "\'" + hour +  ":" + min + ":" + sec + "\'";
		}

	    private String translateTimestamp(String sql)
	    throws JSQLException
	    {

	    	String year,mon,day;
	    	String hour,min,sec,mil;
	    	int pos = 2;
	    	pos = skipWhitespace(sql, pos);
	    	pos = skipQuote(sql, pos);
	    	if (sql.length() - pos < 19 || sql.charAt(pos + 4) != '-' || sql.charAt(pos + 7) != '-')
	    		throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);
	        year = sql.substring(pos, pos+4);
	        pos+=5;
	        mon = sql.substring(pos, pos+2);
	        pos+=3;
	        day = sql.substring(pos, pos+2);
	        if (!isDigits(year) || !isDigits(mon) || !isDigits(day))
	        	throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);
	        pos+=2;
	        // The length check above guarantees this index exists. At least one whitespace
	        // character must separate the date from the time.
	        if(!Character.isWhitespace(sql.charAt(pos)))
	        	throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);

	        pos = skipWhitespace(sql, pos);
	        if (sql.length() - pos < 8 || sql.charAt(pos + 2) != ':' || sql.charAt(pos + 5) != ':')
	        	throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);
	        hour = sql.substring(pos, pos+2);
	        pos+=3;
	        min = sql.substring(pos, pos+2);
	        pos+=3;
	        sec = sql.substring(pos, pos+2);
	        if (!isDigits(hour) || !isDigits(min) || !isDigits(sec))
	        	throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);

	        // The default when no fraction is given.
	        mil = "000";
	        pos+=2;
	        if (sql.length() > pos && sql.charAt(pos) == '.')
	        {
	        	mil = "";
	        	pos++;
	        	while (sql.length() > pos && isDigits(sql.substring(pos,pos+1)))
	        	{
	        		mil += sql.substring(pos, pos+1);
	        		pos++;
	        	}
	        	// The fraction is padded or cut to exactly three digits: ".5" gives "500", and
	        	// ".123456" gives "123".
	        	if (mil.length() <= 3)
	        	{
	        		while (mil.length() < 3)
	        			mil+="0";
	        	}
	        	else
	        		mil = mil.substring(0, 3);

	        }
	    	pos = skipWhitespace(sql, pos);
	    	pos = skipQuote(sql, pos);
	    	pos = skipWhitespace(sql, pos);
	    	if (pos < sql.length())
	    		throw new JSQLException(this.connection, "Escape::Timestamp Invalid timestamp format", false);

			return "\'" + year + mon + day + " " + hour +  ":" + min + ":" + sec + "." + mil + "\'";
	    }

    public String translateSql() throws JSQLException
    {
    	// Starting with backslash as the escape character means \_ and \% inside literals come out
    	// unchanged.
    	return processEscapes(sql, '\\');
    }
    /**
     * States 0 to 5 match the local constants NULL, INQUOTES, ESC, BRACE, INSQUOTES2 and
     * ESCQUOTES, which the switch labels use as literals.
     */
    private String
    processEscapes(String query, char escapeChar) throws JSQLException
    {
		String result="";

	    int state=0;
	    int NULL=0;
	    int INQUOTES=1;
	    int ESC=2;
	    int BRACE=3;
	    int INSQUOTES2=4;
	    int ESCQUOTES=5;

	    String escapeScan=""; // contents of escape
	    int escapeIndex=-1;       // index of the initial '{' of the escape sequence

	    for (int i=0; i<query.length(); i++)
	    {
			char c = query.charAt(i);
			switch (state)
			{
				case 0:	// plain SQL
				{
					if (c=='{') // offset of candidate escape sequence
					{
						escapeIndex=i;
						state = BRACE;
						escapeScan="";
					}
					else
					{
						result += c;
						if (c=='\'')
							state = INQUOTES;
					}
				}
				break;
				case 1: // inside a quoted literal
				// A backslash puts the scanner in ESC so the next character is copied without
				// being tested, and an escaped quote does not end the literal.
				case 2: // after a backslash inside a quoted literal
				{
					// The current escape character followed by _ or % is emitted as a backslash
					// plus that character.
					if (i+1<query.length() && (c==escapeChar && (query.charAt(i+1)=='_' || query.charAt(i+1)=='%')))
					{
						++i;
						c=query.charAt(i);
						result += "" + '\\' + c;
					}
					else
					{
						result += c;
						if (state == ESC)
						{
							state = INQUOTES;
							break;
						}

						if (c=='\\')
							state = ESC;
						if (c=='\'')
							state = NULL;
					}
				}
				break;
				case 3:	// inside an escape sequence
				{
					// found a } that is not inside a string
					if (c=='}')
					{
							// An escape clause must end the statement. The text before its '{' is
							// translated again with the declared character, and that output
							// replaces everything built so far.
							if (escapeScan.startsWith("escape "))
							{
								if (i+1 != query.length())
									throw new JSQLException(this.connection, "Escape - Invalid statement syntax  ", false);

								escapeChar = parseEscapeChar(query.substring(escapeIndex));
		                        result = processEscapes(query.substring(0,escapeIndex),escapeChar);
								state = 0;
							}
							else
							{
								state = 0;
								result += translateEscape(escapeScan);
								escapeIndex=-1;
							}
					}
					else
					{
						escapeScan += c;
						// Quotes inside an escape body are tracked so that a '}' within a literal
						// does not end the escape.
						if (c=='\'')
						{
							state = INSQUOTES2;
						}
					}
				}
				break;
				case 4: // quoted literal inside an escape sequence
				case 5: // after a backslash in a quoted literal inside an escape sequence
				{
					escapeScan += c;
					if (state == ESCQUOTES)
					{
						state = INSQUOTES2;
						break;
					}
					if (c=='\\')
						state = ESCQUOTES;
					if (c=='\'')
						state = BRACE;
				}
				break;
				default: throw new JSQLException(this.connection, "Escape::Parsing error", true);
	        }
    	}
		// An unclosed brace, or input ending right after a backslash inside a literal, leaves the
		// scanner in some state other than 0 or 1 and is rejected.
		if (state != NULL && state != INQUOTES)
			throw new JSQLException(this.connection, "Escape::Syntax violation", false);
    	return result;
	}

	/**
	 * Steps over at most one single or double quote. At the end of the string it returns pos
	 * unchanged.
	 */
	private static int skipQuote(String sql, int pos)
	{
		if (pos < sql.length())
		{
			if (sql.charAt(pos) == '\'' || sql.charAt(pos) == '\"')
					++pos;
		}
		return pos;
	}
   private static int
   skipWhitespace(String sql, int pos)
   {
		while (pos < sql.length())
		{
		   char ch = sql.charAt(pos);
		   if (!Character.isWhitespace(ch))
			   break;
		   ++pos;
		}
		return pos;

   }
   /**
    * Returns true for an empty string. Character.isDigit also accepts Unicode digits outside
    * ASCII.
    */
   private static boolean
   isDigits(String s)
   {
   		boolean ret = true;
	    for (int i=0; ret && i<s.length(); i++)
	    {
	        ret = ret && Character.isDigit(s.charAt(i));
	    }
	    return ret;
   }

}
