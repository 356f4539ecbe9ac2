package com.callazo.green.builder.foundation.search;

public class SearchUtils
{
	/**
	 * Replaces every occurrence while keeping the case of the untouched text; matching is done on
	 * a lower-cased copy, so both strings must stay the same length.
	 */
	public static String replace(String value, String replaceWhat,
								 String replaceWith, boolean matchCase)
	{
		String lowerCaseValue = value;
		if (!matchCase)
		{
			lowerCaseValue = lowerCaseValue.toLowerCase();
			replaceWhat = replaceWhat.toLowerCase();
		}

		// An empty replaceWhat matches at every index, and the search still moves forward because
		// it resumes one character past the inserted text, and stops past the end.
		int startingIndex = lowerCaseValue.indexOf(replaceWhat);
		while (startingIndex != -1)
		{
			String newValue = value.substring(0, startingIndex);

			newValue += replaceWith;

			newValue += value.substring(startingIndex + replaceWhat.length());

			value = newValue;

			lowerCaseValue = value;

			if (!matchCase) lowerCaseValue = lowerCaseValue.toLowerCase();

			// Resuming after the inserted text stops a replacement that contains replaceWhat from
			// being matched again, e.g. "a"->"aa" on "aa" gives "aaaa" rather than looping
			// forever.
			int skipOverLastSearchIndex = startingIndex + replaceWith.length()
										  + (replaceWhat.length() == 0 ? 1 : 0);

			startingIndex = skipOverLastSearchIndex > lowerCaseValue.length() ? -1
							: lowerCaseValue.indexOf(replaceWhat, skipOverLastSearchIndex);
		}

		return (value);
	}

	public static boolean isMatch(String source, String forWhat,
								  boolean matchCase)
	{
		// A null source matches only a null or empty search string.
		if (source == null)
			return (forWhat == null || forWhat.equals(""));
		if (!matchCase)
		{
			source = source.toLowerCase();
			forWhat = forWhat.toLowerCase();
		}
		return (source.contains(forWhat));
	}
}
