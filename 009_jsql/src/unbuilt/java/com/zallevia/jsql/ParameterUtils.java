/*
 * Scans SQL text for '?' placeholders that lie outside single-quoted literals, either counting
 * them or splitting the text into pieces around them, and rewrites single quotes in strings. Both
 * scanners tokenize on the delimiters themselves and run a small state machine that ignores
 * anything between quotes. A hex digit table is also built once at class load.
 */
package com.zallevia.jsql;

import java.util.Arrays;
import java.util.StringTokenizer;

public final class ParameterUtils {

	/**
	 * The 16 digits are '0'-'9' followed by uppercase 'A'-'F'.
	 */
	static final char[] HEX_DIGITS = new char[16];
	
	static {
		{
			int c=0;
			
			// Fills 0-9 first and then A-F, so HEX_DIGITS[10] is 'A'.
			for (int i=0; i<10; i++) HEX_DIGITS[c++]=(char)('0'+i);
			for (int i=0; i<6; i++) HEX_DIGITS[c++]=(char)('A'+i);

		}
	}

	/**
	 * count the parameter tokens in a sql statement
	 * @param S statement text
	 * @return parameter count
	 */
	public static int countParameters(JSQLConnection cnx,String S)
	throws JSQLException {
		int count=0;
		if (S==null)
			throw new JSQLException(cnx,
				"ParameterUtils::count null statement",true);
		final int SCANNING_FOR_PARAM=1;
		final int SKIP_TO_QUOTE=2;
		final int SKIPPING_ESC=3;
		// Delimiters come back as one-character tokens, so charAt(0) tells a '?' or quote from a
		// text run; for "a=? and b='?'" the second '?' arrives while skipping a literal, giving a
		// count of 1.
		StringTokenizer ST=new StringTokenizer(S,"'?",true);
		int STATE=SCANNING_FOR_PARAM;
		while (ST.hasMoreTokens()) {
			String t=ST.nextToken();
			switch (STATE) {
				case SCANNING_FOR_PARAM:
					if (t.charAt(0)=='?') {
						count++;
					}
					else
					if (t.charAt(0)=='\'') STATE=SKIP_TO_QUOTE;
					break;
				case SKIP_TO_QUOTE:
					if (t.charAt(0)=='\'') STATE=SCANNING_FOR_PARAM;
					break;
				case SKIPPING_ESC:
					STATE=SKIP_TO_QUOTE;
					break;
				default:
					throw new JSQLException(cnx,
						"ParameterUtils::CountParameters Internal error "
						+STATE+" "+S, true);
			}
		}
		return count;
	}
	/**
	 * Each single quote is doubled, so "it's" becomes "it''s".
	 */
	public static String doubleQuotes(String data) {
		String newData="";
		int i=0;
		int p;
		// Copies through each quote, then adds another; for "it's", p=2 copies "it'" and appends
		// "'".
		while ((p=data.indexOf("'",i))>=0) {
			newData+=data.substring(i,p+1);
			newData+="'";
			i=p+1;
		}
		newData+=data.substring(i);
		return newData;
	}
	/**
	 * Each single quote is replaced by a double quote, so 'a' becomes "a".
	 */
	public static String convertQuotes(String data) {
		String newData="";
		int i=0;
		int p;
		char normal='"';
		// The quote itself is not copied, only the double quote replacing it.
		while ((p=data.indexOf("'",i))>=0) {
			newData+=data.substring(i,p);
			newData+=normal;
			i=p+1;
		}
		newData+=data.substring(i);
		return newData;
	}
	public static String[] splitParameters(JSQLConnection cnx,String S) 
	throws JSQLException {
		String[] p=null;
		final String PLACEHOLDER = "?";
		{
			final int SCANNING_FOR_PARAM=1;
			final int SKIP_TO_QUOTE=2;
			final int SKIPPING_ESC=3;
			StringBuffer text=new StringBuffer("");
			// Token count bounds the pieces, since a literal's tokens merge into one piece; an
			// unclosed literal at the end is never stored.
			StringTokenizer ST=new StringTokenizer(S,"'?\\",true);
			p=new String[ST.countTokens()];
			int STATE=SCANNING_FOR_PARAM;
			int pn=0;
			while (ST.hasMoreTokens()) {
				String t=ST.nextToken();
				switch (STATE) {
					case SCANNING_FOR_PARAM:
						if (t.equals("?")) {
							// For "x=? ", the pieces are "x=", "?" and " ".
							p[pn++]=PLACEHOLDER;
						}
						else
						if (t.equals("'")) { STATE=SKIP_TO_QUOTE; text.setLength(0); text.append(t); }
						else p[pn++]=t;
						break;
					case SKIP_TO_QUOTE:
						// The literal is kept whole, quotes included, so the pieces join back into S.
						text.append(t);
						if (t.equals("'")) { p[pn++]=text.toString(); STATE=SCANNING_FOR_PARAM; }
						break;
					case SKIPPING_ESC:
						STATE=SKIP_TO_QUOTE;
						break;
					default:
						throw new JSQLException(
							cnx,
							"ParameterUtils::DecomposeSQL error "+STATE+" "+S,
							true);
				}
			}
			// Drops the unused slots left by merged literal tokens.
			p=Arrays.copyOf(p,pn);
		}
		return p;
	}	
}
