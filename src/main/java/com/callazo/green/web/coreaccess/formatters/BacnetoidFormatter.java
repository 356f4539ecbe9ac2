/*
 * Converts BACnet object identifiers between the core form "type:instance" and a display form
 * whose separator can be changed. Going out, the core value is split at the first ":", the type
 * part is mapped through typeFormatter and the instance is copied as is. Coming in, the display
 * text is split at the first configured separator, the type is mapped back to a key and the
 * instance must parse as an int. The display-if-null text is shared with typeFormatter, so both
 * halves fall back to the same text.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;

public class BacnetoidFormatter extends FormatterBase
{
	private static final String CORE_SEPARATOR = ":";

	private String separator = CORE_SEPARATOR;

	/**
	 * Maps type keys to their display names. Its null text is kept equal to this formatter's own
	 * by setDisplayIfValueNull.
	 */
	ListFormatter typeFormatter;
	boolean       isInstanceOnly;

	public BacnetoidFormatter(ListFormatter typeFormatter, boolean instanceonly)
	{
		this.typeFormatter = typeFormatter;
		this.isInstanceOnly = instanceonly;
	}

	// parses the given string as a type:instance sequence and returns it in the core
	// "type:instance" form
	public String fromDisplayString(String display) throws CJDataValueException
	{
		if(display == null)
			return null;

		// Both halves are parsed from the whole display string, so a display with no separator
		// throws from getTypeFromString before the instance is looked at.
		String type = getTypeFromString(display);
		String instance = getInstanceFromString(display);
		// A null from either half means the text contained the null display text, so the whole
		// value is treated as null.
		if(type != null && instance != null)
			return type + ":" + instance;
		return null;
	}

	public String toDisplayString(String value)
	{
		// A null value returns null only when no null text is set. Otherwise both halves fall back
		// to that text, e.g. null text "--" with separator ":" gives "--:--".
		if(value == null && getDisplayIfValueNull() == null)
			return null;
		return getTypeAsString(value) + separator + getInstanceAsString(value);
	}

	public String getTypeAsString(String value)
	{
		if(value == null)
			return getDisplayIfValueNull();

		int index = value.indexOf(CORE_SEPARATOR);
		if(index < 0)
			return getDisplayIfValueNull();
		return typeFormatter.toDisplayString(value.substring(0, index));
	}

	public String getTypeFromString(String display) throws CJDataValueException
	{
		if(display == null)
			return null;

		// This splits on the configurable separator, not on CORE_SEPARATOR, because the input is
		// display text.
		int index = display.indexOf(separator);
		if(index < 0)
			throw new CJDataValueException("Invalid value of \"" + display + "\"");

		String type = display.substring(0, index);
		try
		{
			type = typeFormatter.fromDisplayString(type);

		}
		catch(CJDataValueException dvex)
		{
			// If the text is not a display name but is already a key (e.g. "3" as a key), the raw
			// text is kept and returned as the type.
			if(!typeFormatter.hasKey(type))
			{
				// The text is taken as null, and no error is raised, only when the null text
				// occurs anywhere in the whole display string.
				if(getDisplayIfValueNull() == null || display.indexOf(getDisplayIfValueNull()) < 0)
					throw new CJDataValueException("The type " + type + " is not a valid type string or number");
				return null;
			}
		}
		return type;
	}

	public String getInstanceAsString(String value)
	{
		if(value == null)
			return getDisplayIfValueNull();

		int index = value.indexOf(CORE_SEPARATOR);
		if(index < 0)
			return getDisplayIfValueNull();
		// Everything after the first ":" is the instance, so "8:1:2" yields "1:2".
		return value.substring(index+CORE_SEPARATOR.length());
	}

	public String getInstanceFromString(String display) throws CJDataValueException
	{
		if(display == null)
			return null;

		int index = display.indexOf(separator);
		if(index < 0)
			throw new CJDataValueException("Invalid value of \"" + display + "\" for a BACnetOID");

		String instance = display.substring(index+separator.length());
		try
		{
			// test to see if it's a number
			Integer.parseInt(instance);
		}
		catch(NumberFormatException ex)
		{
			if(getDisplayIfValueNull() == null || display.indexOf(getDisplayIfValueNull()) < 0)
				throw new CJDataValueException("The instance " + instance + " is not a number");
			return null;
		}
		return instance;
	}

	public ListFormatter getTypeFormatter()
	{
		return typeFormatter;
	}

	public boolean isInstanceOnly()
	{
		return isInstanceOnly;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setDisplayIfValueNull(String display)
	{
		// Forwarding the text keeps typeFormatter's null fallback identical to this formatter's.
		super.setDisplayIfValueNull(display);
		typeFormatter.setDisplayIfValueNull(display);
	}
}
