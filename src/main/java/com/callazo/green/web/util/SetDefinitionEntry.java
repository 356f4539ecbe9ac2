/*
 * Holds a key with its display value, plus a comparator that orders entries by value alone, using
 * a StringWithNumbersComparator built for a given locale.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.StringWithNumbersComparator;

import java.util.Comparator;
import java.util.Locale;

public class SetDefinitionEntry
{
    private String key;
    private String value;

    public SetDefinitionEntry(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }   
	
	public static class SetDefinitionEntryComparator implements Comparator
	{
		Comparator<String> comparator;
		
		public SetDefinitionEntryComparator(Locale locale)
		{
			comparator = new StringWithNumbersComparator(locale);
		}
		
		public int compare(Object o1, Object o2)
		{
			SetDefinitionEntry one = (SetDefinitionEntry)o1;
			SetDefinitionEntry two = (SetDefinitionEntry)o2;
			
			// Keys are ignored, so entries with equal values compare equal; Collections.sort is
			// stable and keeps them in insertion order.
			return comparator.compare(one.getValue(), two.getValue());
		}
	}
}
