package com.callazo.logicbuilder.foundation.pmt;

public class SelfDocStringFormatter
{
	/**
	 * Produces "prefix:value", quoted as a CSV field when the value has a comma or a quote. For
	 * example, a"b gives "p:a""b".
	 */
	public static String formatForOutput(String prefix, String selfDocString)
	{
		selfDocString = doubleEmbeddedQuotes(selfDocString);		
		if (selfDocString.contains(",") || selfDocString.contains("\""))
		{
			return "\"" + prefix + ":" + selfDocString + "\"";
		}
		else
		{
			return prefix + ":" + selfDocString;
		}
	}

	public static String formatFromInput(String selfDocStringInput)
	{
		// Reverses formatForOutput in this order: trailing commas, then outer quotes, then doubled
		// quotes, then the prefix up to the first colon.
		return stripOffPrefix(undoubleEmbeddedQuotes(removeSurroundingQuotes(trimTrailingCommas(selfDocStringInput))));
	}

	private static String doubleEmbeddedQuotes(String selfDocString)
	{
		//Double any quotes that are internal to the string so the value stays a single CSV field
		return selfDocString.replaceAll("\"", "\"\"");
	}

	private static String undoubleEmbeddedQuotes(String selfDocString)
	{
		//Collapse doubled quotes back into single quotes
		return selfDocString.replaceAll("\"\"", "\"");
	}

	private static String stripOffPrefix(String selfDocString)
	{
		// With no colon, indexOf gives -1 and the whole string is kept.
		return selfDocString.substring(selfDocString.indexOf(":") + 1);
	}

	private static String removeSurroundingQuotes(String selfDocString)
	{
		//Remove any surrounding quotes that might be around the string; if they are present, we put them there when we exported
		if (selfDocString.startsWith("\"") && selfDocString.endsWith("\""))
		{
			selfDocString = selfDocString.substring(1, selfDocString.length()-1);
		}
		return selfDocString;
	}

	private static String trimTrailingCommas(String selfDocString)
	{
		//Trim off any trailing commas
		while (selfDocString.endsWith(","))
		{
			selfDocString = selfDocString.substring(0, selfDocString.length()-1);
		}
		return selfDocString;
	}
}
