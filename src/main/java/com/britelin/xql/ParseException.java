/*
 * Parse error whose message is either a plain string or, when built from a token and expected
 * sequences, a generated report. In the second case getMessage shows the tokens after
 * currentToken, their line and column, and every expected sequence, with token text passed through
 * escapeString.
 */
package com.britelin.xql;

public class ParseException extends Exception
{

	public Token currentToken;
	public int[][] expectedTokenSequences;
	public String[] tokenImage;
	protected String lineSeparator;
	protected boolean detailed;

	public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal)
	{
		super("");
		lineSeparator = System.getProperty("line.separator", "\n");
		detailed = true;
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}

	public ParseException()
	{
		lineSeparator = System.getProperty("line.separator", "\n");
		detailed = false;
	}

	public ParseException(String message)
	{
		super(message);
		lineSeparator = System.getProperty("line.separator", "\n");
		detailed = false;
	}

	public String getMessage()
	{
		// Only the token-based constructor sets detailed, so only that form has the fields
		// getMessage reads below.
		if (!detailed) return super.getMessage();
		String expected = "";
		int maxLen = 0;
		
		for (int i = 0; i < expectedTokenSequences.length; i++)
		{
			if (maxLen < expectedTokenSequences[i].length) maxLen = expectedTokenSequences[i].length;

			for (int j = 0; j < expectedTokenSequences[i].length; j++)
				expected += tokenImage[expectedTokenSequences[i][j]] + " ";

			// Kind 0 counts as end of input, and a sequence that does not end with it gets "..."
			// appended.
			if (expectedTokenSequences[i][ expectedTokenSequences[i].length - 1 ] != 0)
				expected += "...";

			expected += lineSeparator + "    ";
		}

		String error = "Encountered \"";
		Token token = currentToken.next;

		// Shows as many upcoming tokens as the longest expected sequence, stopping early at the
		// end-of-input token.
		for (int i = 0; i < maxLen; i++)
		{
			if (i != 0)
				error += " ";

			if (token.kind == 0)
			{
				error += tokenImage[0];
				break;
			}

			error += escapeString(token.image);
			token = token.next;
		}

		error += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
		error += "." + lineSeparator;

		if (expectedTokenSequences.length == 1)
			error += "Was expecting:" + lineSeparator + "    ";
		else
			error += "Was expecting one of:" + lineSeparator + "    ";

		error += expected;

		return error;
	}

	protected String escapeString(String s)
	{
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			switch (s.charAt(i))
			{
			// NUL is dropped; the other control characters are written as escapes.
			case '\0':
				break;

			case '\b':
				buf.append("\\b");
				break;

			case '\t':
				buf.append("\\t");
				break;

			case '\n':
				buf.append("\\n");
				break;

			case '\f':
				buf.append("\\f");
				break;

			case '\r':
				buf.append("\\r");
				break;

			case '"':
				buf.append("\\\"");
				break;

			case '\'':
				buf.append("\\'");
				break;

			case '\\':
				buf.append("\\\\");
				break;

			default:
				char c;
				// Characters outside space..'~' become a backslash-u escape of the last four hex
				// digits, so 0x7F gives "00007f", which is cut to 007f.
				if ((c = s.charAt(i)) < ' ' || c > '~')
				{
					String hex = "0000" + Integer.toString(c, 16);
					buf.append("\\u").append(hex.substring(hex.length() - 4, hex.length()));
				}
				else
				{
					buf.append(c);
				}
				break;
			}
		}

		return buf.toString();
	}
}
