package com.callazo.green.toolscommon.utility.foundation;

/**
 * Makes a reference name from a text such as a display name: lower case, spaces and other
 * characters not allowed in reference names become underscores (runs collapse into one), leading
 * digits are prefixed with an underscore, and the result is cut to the maximum length. A global
 * name starts with '#'.
 */
public class ReferenceNameGenerator
{
	private static final String DEFAULT_NAME = "name";

	private final String text;
	private final boolean isGlobalReferenceName;
	private final String additionalValidCharacters;

	public ReferenceNameGenerator(String text, boolean isGlobalReferenceName)
	{
		this(text, isGlobalReferenceName, "");
	}

	/**
	 * @param additionalValidCharacters characters kept as they are besides letters, digits, '_' and
	 *                                  '-' (e.g. "*" for a wildcard)
	 */
	public ReferenceNameGenerator(String text, boolean isGlobalReferenceName, String additionalValidCharacters)
	{
		this.text = text == null ? "" : text;
		this.isGlobalReferenceName = isGlobalReferenceName;
		this.additionalValidCharacters = additionalValidCharacters == null ? "" : additionalValidCharacters;
	}

	public String generate()
	{
		StringBuilder builder = new StringBuilder();
		String lowerCase = text.trim().toLowerCase();
		boolean lastWasReplaced = false;
		for (int i = 0; i < lowerCase.length(); i++)
		{
			char ch = lowerCase.charAt(i);
			// Only ASCII letters and digits are kept, so "é" becomes an underscore.
			boolean valid = (ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_' || ch == '-'
					|| additionalValidCharacters.indexOf(ch) != -1;
			if (valid)
			{
				builder.append(ch);
				lastWasReplaced = false;
			}
			else if (!lastWasReplaced && builder.length() > 0)
			{
				builder.append('_');
				lastWasReplaced = true;
			}
		}
		// drop a trailing replacement (runs are collapsed, so there is at most one)
		if (lastWasReplaced)
		{
			builder.setLength(builder.length() - 1);
		}
		if (builder.length() == 0)
		{
			// Text with nothing valid, including empty or null text, gives "name".
			builder.append(DEFAULT_NAME);
		}
		// "2nd item" gives "_2nd_item". The added underscore counts toward the length.
		if (Character.isDigit(builder.charAt(0)))
		{
			builder.insert(0, '_');
		}
		String prefix = isGlobalReferenceName ? ReferenceNameValidator.GLOBAL_REFERENCE_NAME_CHARACTER_STRING : "";
		// The '#' of a global name counts toward the maximum length.
		int maximumLength = ReferenceNameValidator.REFERENCE_NAME_MAXIMUM_LENGTH - prefix.length();
		if (builder.length() > maximumLength)
		{
			builder.setLength(maximumLength);
		}
		return prefix + builder;
	}
}
