/*
 * Maps core keys to display strings through an insertion-ordered map, searched linearly in both
 * directions. Display strings are compared and produced in their padded form from FormatterBase's
 * width settings. Unknown values fall back to the display-if-null text. The map can be supplied
 * directly or loaded from a set-definition association, and updateList swaps it later.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class ListFormatter extends FormatterBase
{
	/**
	 * Keys and values are cast to String on every read, so each entry must be a String.
	 */
	LinkedHashMap keyValuePairs;

	public ListFormatter(SetDefinitionAssociation setdefAssoc) throws NoSetDefinitionException
	{
		updateList(setdefAssoc.getSetDefinitionValueBinder().getElements(setdefAssoc));
	}

	public ListFormatter(LinkedHashMap keyValuePairs)
	{
		this.keyValuePairs = keyValuePairs;
	}

	public String fromDisplayString(String display) throws CJDataValueException
	{
		if(display == null)
			return null;

		String value = null;

		Iterator iterator = keyValuePairs.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = (String) iterator.next();
			// The incoming text is compared with each display after padding. With a forced width,
			// the caller must pass the padded text.
			String testDisplay = forceStringWidth((String) keyValuePairs.get(key), false);
			if(display.equals(testDisplay))
			{
				value = key;
				break;
			}
		}

		if(value == null)
		{
			// With no null text set, forceStringWidth returns null, the comparison fails and the
			// method throws.
			String nullString = forceStringWidth(getDisplayIfValueNull(), false);
			if(display.equals(nullString))
				return null;
			throw new CJDataValueException("List formatter could not find a value that matches the displayed text");
		}
		return value;
	}

	public String toDisplayString(String value)
	{
		String display = null;

		//True if this is an integer value
		Predicate<String> IS_INTEGER_VALUE = Pattern.compile("[0-9]+").asMatchPredicate();

		if(value != null)
		{
			Iterator iterator = keyValuePairs.keySet().iterator();
			while(iterator.hasNext())
			{
				Object o = iterator.next();
				String key = (String) o;
				// The first match in map order wins. If key "3.0" comes before key "3", the value
				// "3" shows the display of "3.0".
				if(key.equals(value))
				{
					display = (String) keyValuePairs.get(key);
					break;
				}

				//Standard key values can have '.0' appended and still represent the same value
				//The value from core might be missing the '.0' or the value from core might have
				//appended but not ended up in the list, so check for that next.
				if (value != null
						&& IS_INTEGER_VALUE.test(value)
						&& key.endsWith(".0")
						&& key.equals(value + ".0"))
				{
					if(key.equals(value + ".0"))
					{
						display = (String) keyValuePairs.get(key);
						break;
					}
				}
			}
		}
		// An unknown or null value shows the null text, padded to the forced width like any other
		// display.
		if(display == null)
			display = getDisplayIfValueNull();
		return forceStringWidth(display, false);
	}

	public int getMaxDisplayLength()
	{
		// The result is never below 1, even for an empty map. A null display counts as the length
		// of the null text.
		int result = 1;
		Iterator iterator = keyValuePairs.values().iterator();
		while(iterator.hasNext())
		{
			String display = (String) iterator.next();
			if(display == null)
				display = getDisplayIfValueNull();
			if(display != null && display.length() > result)
				result = display.length();
		}
		return result;
	}

	public LinkedHashMap getElements()
	{
		return keyValuePairs;
	}

	public boolean hasKey(String key)
	{
		if(key != null)
		{
			Iterator iterator = keyValuePairs.keySet().iterator();
			while(iterator.hasNext())
			{
				String hashKey = (String) iterator.next();
				// Matching is exact and case-sensitive. A null key always gives false.
				if(hashKey.equals(key))
					return true;
			}
		}
		return false;
	}

	public boolean hasDisplay(String displayValue)
	{
		if(displayValue != null)
		{
			Iterator iterator = keyValuePairs.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = (String) iterator.next();
				// The check uses the padded display, the same comparison as fromDisplayString.
				String testDisplay = forceStringWidth((String) keyValuePairs.get(key), false);
				if(displayValue.equals(testDisplay))
					return true;
			}
		}
		return false;
	}

	public void updateList(LinkedHashMap map) throws NoSetDefinitionException
	{
		// The given map is stored as is, not copied, so later changes to it change this
		// formatter's lookups.
		keyValuePairs = map;
	}
}
