/*
 * Translates short field names used in page expressions into full node expressions, and tests
 * whether a string is one node expression. map looks names up in a static table that its first
 * call fills, and falls back to the name under an optional block prefix. isNodeExpression feeds a
 * shared precompiled pattern to ExpressionParser.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.ExpressionParser;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class GqlExpression
{
	// Maps short expression names to their full expressions
	private static HashMap expressionMap = new HashMap();

	/**
	 * Matches a run of letters, digits, slash, underscore, tilde, hash and dot between two dollar
	 * signs; the backreference makes the closing delimiter the same character as the opening one.
	 */
	private static final String EXPR_REGEXPR = "([$])[a-zA-Z0-9/_~#\\.]+\\1";

	private static Pattern compiledRegex = ExpressionParser.regexProgramFactory(EXPR_REGEXPR);

	private GqlExpression()
	{
	}

	public static String map(String srcExpression, String blockPrefix)
	{
		if (expressionMap.size() == 0)
		{
			synchronized (expressionMap)
			{
				if (expressionMap.size() == 0)
				{
					expressionMap.put("node_name", "~equipment/.display-name");
					expressionMap.put("site", ".sitenumber");
					expressionMap.put("gateway", ".gatewaynumber");
					expressionMap.put("module", ".modulenumber");
					expressionMap.put("equipment", ".programnumber");
					expressionMap.put("flags", ".downloadflags");
					expressionMap.put("node_id", "~equipment/.reference-name");
					expressionMap.put("telephone", ".telephone");
				}
			}
		}

		// A table hit ignores the prefix, so map("site", "blk") gives ".sitenumber", while
		// map("temp", "blk") gives "blk/temp" and map("temp", "") gives "temp".
		String retVal = (String) expressionMap.get(srcExpression);
		if (retVal == null)
		{
			if (blockPrefix != null && blockPrefix.length() > 0)
			{
				retVal = blockPrefix + "/" + srcExpression;
			}
			else
			{
				retVal = srcExpression;
			}
		}

		return retVal;
	}

	public static final boolean isNodeExpression(String expression)
	{
		ExpressionParser parser = new ExpressionParser(expression, compiledRegex);

		try
		{
			// True only when the parser skipped no characters and found exactly one token, and
			// that token is primitive; running out of tokens counts as false.
			return  parser.getMissedCharacterCount() == 0
					&& parser.hasNext()
					&& parser.next() != null
					&& !parser.hasNext()
					&& parser.currentIsPrimitive();
		}
		catch (NoSuchElementException ex)
		{
			return false;
		}
	}


	//testdummy
	public static void main(String[] args)
	{
		System.out.println("Running testdummy for GqlExpression");

		String nodeExpr = "$#id7/~color$";
		System.out.println(nodeExpr + (isNodeExpression(nodeExpr) ? " is " : " is not ") + "a node expression");
	}

}
