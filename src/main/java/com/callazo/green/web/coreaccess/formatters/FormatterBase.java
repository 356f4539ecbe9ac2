package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

public abstract class FormatterBase implements ValueFormatter
{
	/**
	 * A forceWidth of zero or less turns off fixed-width padding and truncation.
	 */
	int forceWidth = -1;
	String forceWidthFiller = null;
	String displayIfNull = null;

	public abstract String fromDisplayString(String display) throws CJDataValueException;

	public abstract String toDisplayString(String value);

	public void setForceWidth(int width)
	{
		forceWidth = width;
	}

	public int getForceWidth()
	{
		return forceWidth;
	}

	public void setForceWidthFiller(String filler)
	{
		forceWidthFiller = filler;
	}

	public String getForceWidthFiller()
	{
		return forceWidthFiller;
	}

	public void setDisplayIfValueNull(String display)
	{
		displayIfNull = display;
	}

	public String getDisplayIfValueNull()
	{
		return displayIfNull;
	}

	// if the given text is not null and a positive width is specified, returns a new string that is
	// padded or truncated to the given width, with spaces replaced by the filler.
	protected String forceStringWidth(String text, int width, String filler, boolean padLeft)
	{
		if(text == null || width <= 0)
			return text;
		if(filler == null)
			filler = "\u00a0";			// non-breaking space

		StringBuilder newStr = new StringBuilder();
		// Pads on the left only when the text is shorter than width. Longer text is always cut
		// from the right, and short text without padLeft is padded on the right. For example, "ab"
		// at width 4 with padLeft gives filler, filler, "a", "b".
		if(padLeft && text.length() < width)
		{
			int amountOfPadding = width - text.length();
			for (int i = 0; i < width; i++)
			{
				if (i >= amountOfPadding)
				{
					char c = text.charAt(i - amountOfPadding);
					// Spaces inside the text are also replaced by the filler, so the width
					// survives whitespace collapsing in HTML.
					if (c == ' ')
						newStr.append(filler);
					else
						newStr.append(c);
				}
				else
					newStr.append(filler);
			}
		}
		else
		{
			for (int i = 0; i < width; i++)
			{
				if (i < text.length() && text.charAt(i) != ' ')
					newStr.append(text.charAt(i));
				else
					newStr.append(filler);
			}
		}
		return newStr.toString();
	}

	// most-common forceStringWidth call - uses this formatter's configured width and filler
	protected String forceStringWidth(String text, boolean padLeft)
	{
		return forceStringWidth(text, getForceWidth(), getForceWidthFiller(), padLeft);
	}

	protected String removeForcedWidth(String text, boolean keepWhitespace)
	{
		if(text == null || getForceWidth() <= 0)
			return text;

		String filler = getForceWidthFiller();
		if(filler == null)
			filler = "\u00A0";		// nbsp
		// With a filler of " ", real spaces can't be told apart from padding, so the text is left
		// as it is.
		if(filler.equals(" "))		// the rest of this won't work with these settings, so just return
			return text;

		int start = 0;
		int end = text.indexOf(filler);

		if(end < 0)
			return text;

		StringBuffer newStr = new StringBuffer();

		while(end >= 0)
		{
			newStr.append(text.substring(start, end));
			// Each filler becomes a space when keepWhitespace is set, and is dropped otherwise.
			// This does not restore the original spaces and padding exactly.
			if(keepWhitespace)
				newStr.append(' ');
			start = end + filler.length();
			end = text.indexOf(filler, start);
		}
		if(start < text.length())
			newStr.append(text.substring(start));
		return newStr.toString();
	}
}
