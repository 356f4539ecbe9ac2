/*
 * Converts comma-separated wildcard masks into one regex alternation, with each trimmed mask kept
 * in its own group.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import java.util.regex.Pattern;

public class WildcardToPatternMatcher
{
	public static Pattern getCompiledPattern(String simpleCommaSeparatedListOfWildcardedCps)
	{
		String[] wildCardMasks = simpleCommaSeparatedListOfWildcardedCps.split(",");
		StringBuilder strRegex = new StringBuilder();
		for (int i=0; i < wildCardMasks.length; i++)
		{
			if (i>0)
				strRegex.append("|");

			strRegex.append("(");
			String wildCardMask = wildCardMasks[i].trim();
			for (int j=0; j<wildCardMask.length(); j++)
			{
				char nextChar = wildCardMask.charAt(j);
				// '*' becomes ".*" and '?' becomes a single-character match, while other
				// characters are copied unescaped; for example "AB*, C?" gives "(AB.*)|(C.{1}?)".
				strRegex.append(nextChar == '*' ? ".*" : ((nextChar == '?') ? ".{1}?" : nextChar));
			}
			strRegex.append(")");
		}
		return Pattern.compile(strRegex.toString());
	}

}
