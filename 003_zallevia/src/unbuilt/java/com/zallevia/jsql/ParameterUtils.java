/*
 * Static helpers for SQL text: counting '?' placeholders that lie outside single-quoted literals,
 * and two rewrites of single quotes.
 */
package com.zallevia.jsql;

import java.util.StringTokenizer;

/***********************************************************

	Static class for parameter utilities and tools

*************************************************************/

public final class ParameterUtils
	{
	// hex digits 0-9, A-F
	static char[]  hex = null;

	static
		{
		// hex[0..9] get '0'..'9' and hex[10..15] get 'A'..'F', so hex[10] is 'A'.
		hex = new char[16];
		int j=0;
		for( int i=0;i<10;i++) hex[j++] = (char) ('0' +i);
		for( int i=0;i<6;i++) hex[j++] = (char) ('A' +i);
		}
	/**

	* count parameters.
	* skips '?' inside quoted strings.
	* does not look for escape character "\"
	*/
	public static int countParameters(JSQLConnection c, String sql) throws JSQLException
		{
		int result = 0;

		if( sql == null )
			JSQLException.makeFromDriverError(c,null,"ParameterUtils::count null statement",null,true);

		// With returnDelims true, each quote and each '?' comes back as its own token and other
		// text comes back as whole runs. StringTokenizer never returns an empty token, so
		// charAt(0) is always valid. For a='?' and b=? the tokens are a=, ', ?, ', " and b=", ?,
		// and only the last ? is counted, giving 1.
		StringTokenizer st = new StringTokenizer(sql,"'?",true);
		final int normal = 1;
		final int inString = 2;
		final int inEscape = 3;
		int state = normal;

		while(st.hasMoreTokens())
			{
			String current = st.nextToken();
			switch( state )
				{
				case normal: // normal state
					if( current.charAt(0) == '?')
							result++;
					else if( current.charAt(0) == '\'')
							{
							state = inString;
							}
					break;
				// Inside a literal only a quote token returns to normal. A doubled quote such as
				// 'it''s ?' closes and then reopens the literal, so that ? is still skipped. An
				// unclosed quote hides every later '?'.
				case inString:
					if( current.charAt(0) == '\'' )
						state = normal;
					else if( current.equals("\\"))
						;
					break;
				case inEscape:
					state = inString;
					break;
				default: JSQLException.makeFromDriverError(c,null,"ParameterUtils.CountParameters Internal error "+state+" "+sql,null,true);
				}
				
			}
		return result;
		}

	/*
	*********************************************************************

		Description

			Replace all ' with "

	*********************************************************************
	*/
	public static String replaceQuoteWithDouble(String sIn)
		{
    // Copies the text between quotes and emits a double quote for each single quote, so it's
    // becomes it"s.
    String sResult = "";
    int nPos;
    int nInPos = 0;
    char d = '"';

    while(true)
        {
        nPos = sIn.indexOf("'",nInPos);
        if (nPos < 0)
            {
            sResult += sIn.substring(nInPos);
            break;
            }
        sResult += sIn.substring(nInPos,nPos);
        sResult += d;
        nInPos = nPos+1;
        }

    return sResult;
		}

	/*
	*********************************************************************

		Description

			Double every ' in the string

	*********************************************************************
	*/
	public static String insertQuotes(String sIn)
		{
    String sResult = "";
    int nPos;
    int nInPos = 0;

    while(true)
        {
        nPos = sIn.indexOf("'",nInPos);
        if (nPos < 0)
            {
            sResult += sIn.substring(nInPos);
            break;
            }
        // Copies up to and including the quote and then adds a second one, so it's becomes it''s;
        // text with no quotes comes back unchanged.
        sResult += sIn.substring(nInPos,nPos+1);
        sResult += '\'';
        nInPos = nPos+1;
        }

    return sResult;
		}
	}
