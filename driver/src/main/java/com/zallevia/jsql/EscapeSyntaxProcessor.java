package com.zallevia.jsql;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jdbc escape syntax processor.
 * 
 */
class EscapeSyntaxProcessor
{
	/**
	 * Expression chars.
	 */
	private char[] expressionChars;

	/**
	 * Current position in SQL expression chars.
	 */
	private int position;

	/**
	 * Processed expression.
	 */
	private String expression;

	/**
	 * Procedure name (if syntax is for calling one).
	 */
	private String procedureName;

	/**
	 * True if return value syntax is used.
	 */
	private boolean returnValueSyntax;

	/**
	 * True if expression contains only procedure's parameters.
	 */
	private boolean parametersOnly;

	/**
	 * Creates a new instance with specified sql and jdbc escape syntax.
	 * 
	 * @param expression SQL and escape syntax.
	 * @throws ParseException when unsupported or invalid jdbc escape syntax was used.
	 */
	EscapeSyntaxProcessor(String expression) throws ParseException
	{
		// position and expressionChars must be set before parsing starts, because the parsing
		// methods read and advance them.
		this.position = 0;
		this.expressionChars = expression.toCharArray();

		// Parsing runs once in the constructor, so an invalid escape makes construction fail with
		// a ParseException.
		this.expression = processEscapeSyntax();
	}

	/**
	 * The statement with its JDBC escapes translated; invalid escape syntax becomes a JSQLException.
	 */
	static String processEscapeSyntax(String sql) throws JSQLException
	{
		try {
			return new EscapeSyntaxProcessor(sql).getExpression();
		}
		catch (ParseException e) {
			throw new JSQLException(e.getMessage(), e);
		}
	}

	/**
	 * Returns SQL statement with processed escape syntax.
	 * 
	 * @return SQL statement.
	 */
	String getExpression()
	{
		return expression;
	}

	/**
	 * Returns procedure name used with JDBC escape syntax.
	 * Will return null if no procedure name was set.
	 * 
	 * @return procedure name or null.
	 */
	String getProcedureName()
	{
		return procedureName;
	}

	/**
	 * Returns true if return value syntax was used ("?=").
	 * @return true if return value syntax was used or false.
	 */
	boolean isReturnValueSyntax()
	{
		return returnValueSyntax;
	}

	/**
	 * Returns true if expression only contain procedure parameters.
	 * 
	 * @return true if expression only contains parameters or false otherwise.
	 */
	boolean isParametersOnly()
	{
		return parametersOnly;
	}

	/**
	 * Process sql expression and returns sql without jdbc escape syntax.
	 * 
	 * @return sql without jdbc escape syntax.
	 */
	private String processEscapeSyntax() throws ParseException
	{
		char c;

		// State machine over the characters. prevState records the state that was left when a
		// quoted or bracketed run began.
		final int normal = 0;
		final int singleQuoteEscape = 1;
		final int squareBracketEscape = 2;
		final int quotationMarkEscape = 3;
		final int checkEscapeSyntax = 4;
		final int potReturnValueSyntax = 5;
		final int storedProcedures = 6;
		final int escapeSyntax = 7;
		final int limiting = 8;
		final int exec = 9;
		final int execute = 10;

		int state = normal;
		int prevState = normal;

		StringBuilder result = new StringBuilder();

		while (position < expressionChars.length)
		{
			c = expressionChars[position];

			switch (state)
			{
				case normal:
					switch (c)
					{
						// single quote
						case '\'':
							// The contents of quotes and brackets are copied verbatim, so a '{'
							// inside a literal or a quoted name never starts an escape.
							state = singleQuoteEscape;
							prevState = normal;

							result.append(c);
							break;

						// square bracket
						case '[':
							state = squareBracketEscape;
							prevState = normal;

							result.append(c);
							break;

						// quotation mark
						case '"':
							state = quotationMarkEscape;
							prevState = normal;

							result.append(c);
							break;

						// check escape syntax
						case '{':
							// The brace is not copied here. It is re-emitted only for unknown
							// escapes.
							state = checkEscapeSyntax;
							prevState = normal;

							break;

						// check for "exec" or "execute" syntax
						case 'e':
						// Deliberate fall-through: the 'e' is still appended. The exec check only
						// starts when nothing has been appended yet, that is, for a leading
						// keyword.
						case 'E':
							if (result.length() == 0) // must be in the begining
							{
								state = exec;
								prevState = normal;
							}

						// keep strange char
						default:
							result.append(c);
							break;
					}

					break;

				case singleQuoteEscape:
					// resume to previous state
					if (c == '\'')
					{
						state = prevState;
					}

					result.append(c);
					break;

				case squareBracketEscape:
					// resume to previous state
					if (c == ']')
					{
						state = prevState;
					}

					result.append(c);
					break;

				case quotationMarkEscape:
					// resume to previous state
					if (c == '"')
					{
						state = prevState;
					}

					result.append(c);
					break;

				case checkEscapeSyntax:
					switch (c)
					{
						// check return value syntax
						case '?':
							state = potReturnValueSyntax;
							prevState = checkEscapeSyntax;
							break;

						// skip spaces
						case ' ':
							break;

						// check storedprocedures or limiting syntax
						case 'c':
						case 'C':
							state = storedProcedures;
							prevState = checkEscapeSyntax;
							// Step back so that, after the loop's increment, the keyword state
							// rereads this letter as the start of "call" or "limit".
							position--;
							break;

						case 'l':
						case 'L':
							state = limiting;
							prevState = checkEscapeSyntax;
							position--;
							break;

						// unknown syntax?
						default:
							state = escapeSyntax;
							prevState = checkEscapeSyntax;

							// An unknown escape, such as {fn ucase(x)}, is passed through with its
							// brace up to the matching '}'.
							result.append('{').append(c);
							break;
					}

					break;

				case potReturnValueSyntax:
					switch (c)
					{
						// call_statement
						case '=':
							this.returnValueSyntax = true;
							state = storedProcedures;
							prevState = potReturnValueSyntax;
							break;

						// skip spaces
						case ' ':
							break;

						// should not be present
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				case storedProcedures:
					// if no space
					if (c != ' ')
					{
						// Five characters are read at once. System.arraycopy throws
						// IndexOutOfBoundsException if fewer than five remain.
						char[] chars = new char[5];
						System.arraycopy(expressionChars, position, chars, 0, chars.length);
						this.position += chars.length;

						// matches "call "
						if ("call ".equalsIgnoreCase(new String(chars)))
						{
							// must be at the begining
							if (result.length() != 0)
							{
								throw new ParseException("Invalid JDBC escape.", position);
							}

							this.parametersOnly = true;

							state = normal;
							prevState = storedProcedures;

							// add EXEC to result
							this.procedureName = readProcedureName(false);
							result.append("EXEC ").append(procedureName);

							// add parameters to result
							String parameters = readParameters(false);
							if (parameters.length() != 0)
							{
								result.append(" ").append(parameters);
							}

							// readParameters leaves position at the end of the expression.
							// Stepping back only cancels the loop's increment, so the loop ends.
							// Any text after the closing brace has already been rejected.
							position--;
						}
						else
						{
							throw new ParseException("Invalid JDBC escape.", position);
						}
					}

					break;

				case escapeSyntax:
					switch (c)
					{
						// end syntax
						case '}':
							state = normal;
							prevState = escapeSyntax;

							result.append(c);
							break;

						// new single quote
						case '\'':
							state = singleQuoteEscape;
							prevState = escapeSyntax;

							result.append(c);
							break;

						// keep invalid chars
						default:
							result.append(c);
							break;
					}

					break;

				case limiting:
					// if no space
					if (c != ' ')
					{
						char[] chars = new char[6];
						System.arraycopy(expressionChars, position, chars, 0, chars.length);
						// Advancing past "limit " leaves position on the first character of the
						// row count.
						this.position += chars.length;

						// matches "limit "
						if ("limit ".equalsIgnoreCase(new String(chars)))
						{
							this.parametersOnly = true;

							state = normal;
							prevState = limiting;

							// parse limiting syntax
							limitProcess(result);

							// limitProcess leaves position just after '}'. Stepping back lets the
							// main loop resume on that character in the normal state.
							position--;
						}
						else
						{
							throw new ParseException("Invalid JDBC escape.", position);
						}
					}

					break;

				case exec:
				case execute:
					switch (c)
					{
						// support for exec and execute procedure name
						case ' ':
							// The keyword has already been copied into result. Here the last 4 or
							// 7 characters before this space are compared with "exec" or
							// "execute".
							int len = (state == exec) ? 4 : 7;

							char[] chars = new char[len];
							System.arraycopy(expressionChars, position - chars.length, chars, 0, chars.length);

							if ((state == exec && "exec".equalsIgnoreCase(new String(chars))) || "execute".equalsIgnoreCase(new String(chars)))
							{
								this.parametersOnly = true;

								state = normal;
								prevState = exec;

								// add procedure name to result
								this.procedureName = readProcedureName(true);
								result.append(" ").append(procedureName);

								// add parameters to result
								String parameters = readParameters(true);
								if (parameters.length() != 0)
								{
									result.append(" ").append(parameters);
								}

								position--;
							}
							else
							{
								throw new ParseException("Invalid JDBC escape.", position);
							}

							break;

						case 'u':
						case 'U':
							// Only switches to the longer keyword length. The letter itself is
							// still kept.
							state = execute;
							result.append(c);
							break;

						// keep invalid chars
						default:
							result.append(c);
							break;
					}

					break;
			}

			position++;
		}

		// Trimming drops spaces left around removed escape braces.
		return result.toString().trim();
	}

	/**
	 * Reads procedure name from sql expression.
	 * Assumes stored procedure syntax, not return value or { syntax.
	 * 
	 * @return procedure name.
	 * @throws ParseException when ending } is not last or when procedure name is not specified.
	 */
	private String readProcedureName(boolean withoutBrackets) throws ParseException
	{
		char c;

		final int normal = 0;
		final int squareBracketEscape = 1;
		final int quotationMarkEscape = 2;
		final int procedureName = 3;

		int state = normal;

		StringBuilder result = new StringBuilder();

		while (position < expressionChars.length)
		{
			c = expressionChars[position];

			switch (state)
			{
				case normal:
					switch (c)
					{
						// skip spaces
						case ' ':
							break;

						// procedure name
						default:
							state = procedureName;
							// Step back so that the first non-space character is reread in the
							// procedureName state.
							position--;

							break;
					}

					break;

				case squareBracketEscape:
					// resume to previous state
					if (c == ']')
					{
						state = procedureName;
					}

					result.append(c);
					break;

				case quotationMarkEscape:
					// resume to previous state
					if (c == '"')
					{
						state = procedureName;
					}

					result.append(c);
					break;

				case procedureName:
					switch (c)
					{
						// end of procedure name
						case '(':
						case ' ':
						case '}':
							// only spaces may follow
							if (c == '}' && !new String(expressionChars, position + 1, expressionChars.length - position - 1).matches(" *"))
							{
								throw new ParseException("Invalid JDBC escape.", position);
							}

							// The terminator is not consumed, so readParameters sees the '(' or
							// '}' first.
							return result.toString();

						// square bracket
						case '[':
							state = squareBracketEscape;
							result.append(c);
							break;

						// quotation mark
						case '"':
							state = quotationMarkEscape;
							result.append(c);
							break;

						// keep procedure chars
						default:
							result.append(c);
							break;
					}

					break;
			}

			position++;
		}

		// Running out of input without a terminator is accepted only for the exec form. "{call p"
		// throws.
		if (state == procedureName && withoutBrackets)
		{
			return result.toString();
		}
		else
		{
			throw new ParseException("Invalid JDBC escape.", position);
		}
	}

	/**
	 * Parses parameters.
	 * Assumes stored procedure syntax, not return value and not only parameters.
	 * 
	 * @return processed parameters.
	 * @throws ParseException if invalid jdbc escape syntax was used.
	 */
	private String readParameters(boolean withoutBrackets) throws ParseException
	{
		final int normal = 0;
		final int parameters = 1;
		final int space = 2;
		final int singleQuoteEscape = 3;
		final int end = 4;
		final int exit = 5;

		// normal + 1 is the parameters state. The exec form has no opening '(' to wait for.
		int state = (withoutBrackets) ? normal + 1 : normal;
		StringBuilder result = new StringBuilder();

		StringBuilder buffer = new StringBuilder();

		char c;

		while (position < expressionChars.length)
		{
			c = expressionChars[position];

			switch (state)
			{
				case normal:
					switch (c)
					{
						// skip spaces
						case ' ':
							break;

						// start parameters
						case '(':
							state = parameters;
							break;

						// no parameters
						case '}':
							state = exit;
							break;

						// invalid chars
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				case parameters:
					switch (c)
					{
						// skip spaces
						case ' ':
							// A space ends a parameter only after it has some text, so leading
							// spaces are dropped. In the space state only ',', ')', '=' or more
							// spaces may follow, so "a b" throws.
							if (buffer.length() != 0)
							{
								state = space;
							}

							break;

						// start of single quote escape
						case '\'':
							state = singleQuoteEscape;
							// parametersOnly stays true only while every parameter is exactly "?".
							// "(?, ?)" keeps it, while "(?, 5)", a literal or a named parameter
							// clears it.
							this.parametersOnly = false;

							buffer.append(c);
							break;

						// end of parameters
						case ')':
							state = end;
							String parameter = buffer.toString();

							// there are additional chars beside parameters
							if (parametersOnly)
							{
								parametersOnly = "?".equals(parameter);
							}

							result.append(parameter);
							buffer.setLength(0);

							break;

						// next parameter
						case ',':
							parameter = buffer.toString();

							// there are additional chars beside parameters
							if (parametersOnly)
							{
								parametersOnly = "?".equals(parameter);
							}

							result.append(parameter).append(c);
							buffer.setLength(0);

							break;

						// named parameter
						case '=':
							result.append(buffer.toString()).append(c);
							buffer.setLength(0);

							// there are additional chars beside parameters (e.g. "name = ?")
							this.parametersOnly = false;
							break;

						// In the bracketed form ';' is ordinary parameter text. In the exec form
						// it separates parameters.
						case ';':
							// ';' separates parameters only without brackets
							if (!withoutBrackets)
							{
								buffer.append(c);
							}
							else
							{
								parameter = buffer.toString();

								// there are additional chars beside parameters
								if (parametersOnly)
								{
									parametersOnly = "?".equals(parameter);
								}

								result.append(parameter).append(c);
								buffer.setLength(0);
							}

							break;

						// question mark
						case '?':
							// '?' must stand alone in its parameter; "a?" throws.
							if (buffer.length() == 0)
							{
								buffer.append(c);
							}
							else
							{
								// invalid chars
								throw new ParseException("Invalid JDBC escape.", position);
							}

							break;

						// invalid chars
						case '(':
						case '{':
							throw new ParseException("Invalid JDBC escape.", position);

						// everything else directly moved to output
						default:
							buffer.append(c);
							break;
					}

					break;

				case singleQuoteEscape:
					// new single quote
					if (c == '\'')
					{
						state = parameters;
					}

					buffer.append(c);
					break;

				case space:
					switch (c)
					{
						// more parameters
						case ',':
							state = parameters;
							String parameter = buffer.toString();

							// there are additional chars beside parameters
							if (parametersOnly)
							{
								parametersOnly = "?".equals(parameter);
							}

							result.append(parameter).append(c);
							buffer.setLength(0);

							break;

						// end of parameters
						case ')':
							state = end;
							parameter = buffer.toString();

							// there are additional chars beside parameters
							if (parametersOnly)
							{
								parametersOnly = "?".equals(parameter);
							}

							result.append(parameter);
							buffer.setLength(0);

							break;

						// skip spaces
						case ' ':
							break;

						// named parameter
						case '=':
							state = parameters;

							result.append(buffer.toString()).append(c);
							buffer.setLength(0);

							// there are additional chars beside parameters (e.g. "name = ?")
							this.parametersOnly = false;
							break;

						// invalid chars
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				// skip spaces or end syntax
				case end:
					// After ')' only spaces and then '}' may follow, and after '}' only spaces.
					// The call escape must therefore end the statement.
					switch (c)
					{
						case ' ':
							break;

						case '}':
							state = exit;
							break;

						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				// skip only spaces
				case exit:
					switch (c)
					{
						case ' ':
							break;

						// invalid chars
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

			}

			position++;
		}

		// The exec form has no ')', so the last buffered parameter is flushed here.
		if ((state == space || state == parameters) && withoutBrackets)
		{
			// there are additional chars beside parameters
			if (parametersOnly && buffer.length() != 0)
			{
				parametersOnly = "?".equals(buffer.toString());
			}

			result.append(buffer);
		}

		return result.toString();
	}

	/**
	 * Process jdbc limit escape syntax and converts it into Sql Server syntax.
	 * 
	 * @param result string builder to write limit escape syntax.
	 * @throws ParseException if invalid jdbc escape syntax was used.
	 */
	private void limitProcess(StringBuilder result) throws ParseException
	{
		char c;

		final int normal = 0;
		final int rows = 1;
		final int end = 2;
		final int exit = 3;

		int state = normal;
		StringBuilder buffer = new StringBuilder();

		while (position < expressionChars.length)
		{
			if (state == exit)
			{
				break;
			}

			c = expressionChars[position];

			switch (state)
			{
				// Only digits are accepted, so "{limit 10}" collects "10" in buffer.
				case normal:
					switch (c)
					{
						// skip spaces
						case ' ':
							break;

						// digits
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							state = rows;
							buffer.append(c);

							break;

						// everything else is invalid
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				case rows:
					switch (c)
					{
						// digits
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							buffer.append(c);
							break;

						// skip spaces
						case ' ':
							state = end;
							break;

						// end
						case '}':
							state = exit;
							break;

						// everything else is invalid
						default:
							throw new ParseException("Invalid JDBC escape.", position);
					}

					break;

				case end:
					switch (c)
					{
						// skip spaces
						case ' ':
							break;

						// end
						case '}':
							state = exit;
							break;

						// everything else is invalid
						default:
							// Any second token after the row count, such as an offset, is
							// rejected.
							throw new ParseException("Unsupported JDBC escape.", position);

					}

					break;

			}

			position++;
		}

		if (state == exit)
		{
			// insert TOP after the last top-level SELECT keyword (and its DISTINCT, if any)
			Pattern pattern = Pattern.compile("\\s?SELECT\\s(?:\\s*DISTINCT\\s)?", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(result);

			int index = 0;
			int topLevelIndex = -1;
			while (matcher.find())
			{
				index = matcher.end();
				if (isTopLevel(result, matcher.start()))
				{
					topLevelIndex = matcher.end();
				}
			}

			if (topLevelIndex >= 0)
			{
				index = topLevelIndex;
			}

			result.insert(index, buffer.insert(0, "TOP (").append(") "));
		}
		else
		{
			// Reaching the end of the expression without '}' is invalid.
			throw new ParseException("Invalid JDBC escape.", position);
		}
	}

	/**
	 * Returns true if the given offset lies outside quotes and brackets and at parenthesis depth 0.
	 */
	private static boolean isTopLevel(CharSequence sql, int end)
	{
		int depth = 0;
		char quote = 0;

		for (int i = 0; i < end; i++)
		{
			char c = sql.charAt(i);

			if (quote != 0)
			{
				if (c == quote)
				{
					quote = 0;
				}
			}
			else if (c == '\'' || c == '"')
			{
				quote = c;
			}
			else if (c == '[')
			{
				quote = ']';
			}
			else if (c == '(')
			{
				depth++;
			}
			else if (c == ')')
			{
				depth--;
			}
		}

		return depth == 0 && quote == 0;
	}

}
