/*
 * Splits SQL text around ? placeholders, skipping those inside single-quoted literals, and renders
 * bound values as SQL literal text. countParameters and decomposeSql scan with a StringTokenizer
 * that returns its delimiters as tokens. A small state machine flips on each single quote.
 * appendValue writes one value by the java.sql.Types code in maxFieldSize, using escapeQuotes for
 * strings and the hexDigits table for binary.
 */
package com.zallevia.jsql;

import java.util.StringTokenizer;

/**
 * Utilities to decode SQL statements into pieces containing substitution parameters
 * and reassemble the pieces into SQL
 */
public class ParameterUtils {
	/**
	 * The static block fills this table with 0-9 then A-F, so index 10 gives 'A'.
	 */
	static char[] hexDigits = new char[16];

	/**
	 * count the substitution parameters in an SQL statement
	 */
	public static int countParameters(JSQLConnection channel, String sql) throws JSQLException {
		int state;		// 1=idle, 2=in string, 3=escape in string
		int ct = 0;	// parameter count

		if (sql == null)
			throw new JSQLException(channel, "ParameterUtils::count null statement", true);

		// With returnDelims true, each quote and ? comes back as its own token.
		StringTokenizer st = new StringTokenizer(sql, "'?", true);
		state = 1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			switch (state) {
				case 1 :
					if (token.equals("?"))
						++ct;
					else
						if (token.equals("'"))
							state = 2;
					break;
				case 2 :
					// A doubled quote inside a literal leaves and re-enters state 2, so in 'it''s
					// ?' the ? is not counted.
					if (token.equals("'"))	
						state = 1;
					break;
				case 3 :
					state = 2;
					break;
				default :
					throw new JSQLException(channel, "ParameterUtils::CountParameters Internal error " + state + " " + sql, true);
			}
		}
		return ct;
	}

	/**
	 * decompose an SQL statement into pieces surrounding substitution parameters
	 */
	public static String[] decomposeSql(JSQLConnection channel, String sql) throws JSQLException {
		int state;
		int ix = 0;
		// Each piece takes at least one character of sql, so sql.length() bounds the count; the
		// array is trimmed to ix at the end.
		String[] pieces = new String[sql.length()];
		StringBuffer quoted = new StringBuffer("");
		String substitution = "?";
		StringTokenizer st = new StringTokenizer(sql, "'?\\", true);
		state = 1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			switch (state) {
				case 1 :
					if (token.equals("?"))
						pieces[ix++] = substitution;
					else
						if (token.equals("'")) {
							quoted.append(token);
							state = 2;
						} else
							pieces[ix++] = token;
					break;
				case 2 :
					quoted.append(token);
					if (token.equals("'")) {
						// A whole literal, quotes included, becomes one piece. For example, a=?
						// and b='x?y' gives "a=", "?", " and b=", "'x?y'".
						pieces[ix++] = quoted.toString();
						quoted.setLength(0);
						state = 1;
					}
					break;
				case 3 :
					state = 2;
					break;
				default :
					throw new JSQLException(channel, "ParameterUtils::DecomposeSQL error " + state + " " + sql, true);
			}
		}

		// Text of a literal still open when the tokens run out stays in quoted and is not part of
		// the result.
		String[] result = new String[ix];
		System.arraycopy(pieces, 0, result, 0, ix);
		return result;
	}

	/**
	 * double every single quote character
	 */
	public static String escapeQuotes(String s) {
		// Each quote is copied, then followed by another: it's becomes it''s.
		String out = "";
		int pos = 0;
		for (;;) {
			int ix = s.indexOf("'", pos);
			if (ix < 0)
				return out + s.substring(pos);
			out = out + s.substring(pos, ix + 1);
			out = out + "'";
			pos = ix + 1;
		}
	}

	/**
	 * append the substitution value to "buffer"
	 */
	public static void appendValue(StringBuffer buffer, SessionState param, boolean isPreparedStatement) throws JSQLException {
		boolean isQuoted = false;

		if (param.value == null)
			buffer.append("NULL");
		else {
			// The cast requires a String for CHAR, VARCHAR and LONGVARCHAR. Only strings of at
			// most 4000 characters get the N prefix.
			if (isPreparedStatement && (param.maxFieldSize == 1 || param.maxFieldSize == 12 || param.maxFieldSize == -1)) // if string
				if (((String) param.value).length() <= 4000)
					buffer.append('N');
			if (DataTypes.isCharacterType(param.maxFieldSize)) {
				buffer.append("'");
				isQuoted = true;
			}

			int i;

			switch (param.maxFieldSize) {
				case 1 : // char
					if (((String) param.value).indexOf("'") < 0)
						buffer.append((String) param.value);
					else
						buffer.append(escapeQuotes((String) param.value));
					break;
				case -1 : // long string
					if (((String) param.value).indexOf("'") < 0)
						buffer.append((String) param.value);
					else
						buffer.append(escapeQuotes((String) param.value));
					break;
				case 12 : // varchar
					if (((String) param.value).indexOf("'") < 0)
						buffer.append((String) param.value);
					else
						buffer.append(escapeQuotes((String) param.value));
					break;
				case 93 : // datetime
				case 91 : // date
					buffer.append(DataTypes.compactDateTime(param.value.toString()));
					break;
				case -2 : // "binary" hex data 
					byte[] binParam = (byte[]) (param.value);
					int len = binParam.length;
					// The estimate is two hex digits per byte plus 16, with 1024 more above 1024
					// bytes: 3 bytes give 22.
					int max = 2 * len + 16;
					if (len > 1024)				// just an estimate.  It will grow if required 
						max += 1024;
					buffer.ensureCapacity(max);
					buffer.append("0x");
					for (i = 0; i < len; ++i) {
						// The & 0xFF mask keeps negative bytes in range: -1 gives index 15 twice,
						// so the output is FF.
						int x = binParam[i] & 0xFF;
						buffer.append(hexDigits[(x & 0xF0) >> 4]);
						buffer.append(hexDigits[x & 0xF]);
					}
					break;
				case -7 : // bit
					if (((Boolean) param.value).booleanValue())
						buffer.append('1');
					else
						buffer.append('0');
					break;
				case 92 : // time 
				default :
					// TIME and any unlisted code use toString, which is quoted only when
					// isCharacterType accepts the code.
					buffer.append(param.value.toString());
					break;
			}
			if (isQuoted)
				buffer.append("'");
		}
	}

	/**
	 * Turn quotes into double quotes 
	 */
	public static String quotesToDoubleQuotes(String in) {
		String out = "";
		int pos = 0;
		for (;;) {
			int ix = in.indexOf("'", pos);
			if (ix < 0)
				return out + in.substring(pos);
			out = out + in.substring(pos, ix);
			// char 34 is the double quote, so 'a' becomes "a".
			out = out + (char)34;
			pos = ix + 1;
		}
	}
	
	static
	{
		int h = 0;
		for(int d = 0; d < 10; d++)
			hexDigits[h++] = (char) ('0' + d);

		for(int d = 0; d < 6; d++)
			hexDigits[h++] = (char) ('A' + d);
	}
}
