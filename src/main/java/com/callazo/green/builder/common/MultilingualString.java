package com.callazo.green.builder.common;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/** 
 * MultilingualString contains a String array and a shared HashMap translating Locale objects to location in the array.
 * Therefore, if you have n languages n String objects will be used, no more no less!
 *
 */
public class MultilingualString
{
	// Map of string array element index values for Locales.  Example: ENGLISH=0, SPANISH=1, etc.
	private static HashMap<Locale, Integer> localeIndexMap = generateDefaultHashMap();

    // Array stores Strings at index location as specified in the localeIndexMap
	private String[] textArray;

	public MultilingualString()
	{
        // the String array which stores all of the multilingual strings
        textArray = new String[localeIndexMap.size()];
    }

    public MultilingualString(String newText, Locale locale)
    {
        this();
        setText(newText, locale);
    }

    public void setText(String newText, Locale locale)
    {
        // Locale lookup uses Locale.equals, so Locale("en", "US") gets its own slot apart from
        // Locale.ENGLISH.
        Integer integer = localeIndexMap.get(locale);

        // If no index exists then create an index for the specified locale
        int index = 0;

        if (integer == null)
        {
            index = addLocale(locale);
        }
        else
        {
            index = integer;
        }

        // Grows the array when the shared map assigned an index after this instance was created.
        if (index >= textArray.length)
            addLocaleLocally(index);

        textArray[index] = newText;
    }

    public String getText(Locale locale)
    {
        Integer integer = localeIndexMap.get(locale);
        // A locale known globally but beyond this instance's array reads as null, the same as an
        // unset string.
        if (integer == null || integer >= textArray.length)
            return null;
        else
            return textArray[integer];
    }

    public boolean isEmpty()
    {
        for (int index = 0; index < textArray.length; index++)
        {
            // Null and "" both count as empty; anything else, even whitespace, does not.
            if (textArray[index] == null || textArray[index].length() <= 0)
            {
                // a null or 0 length text string
            }
            else
            {
                // a regular string with at least one character in it, so not empty
                return false;
            }
        }
        return true;
    }

    private void addLocaleLocally(int neededIndex)
    {
        // Grows to exactly neededIndex+1. With length 1 and index 2, the new length is 3 and slot
        // 1 stays null.
        String[] newText = new String[neededIndex+1];
        for (int index = 0; index < textArray.length; index++)
        {
            newText[index] = textArray[index];
        }
        textArray = newText;
    }

    public static int addLocale(Locale locale)
    {
        Integer integer = localeIndexMap.get(locale);

        if (integer != null)
        {
            return integer;
        }

        // doesn't have an index yet so create a new one that is the next number
        // in the list (using the list size as the number works because the default
        // map is already set up as '0'; therefore, size of '1' will be the next
        // index available.
        int size = localeIndexMap.size();
        // Indices are handed out in order of first use and never removed, so each locale keeps its
        // slot for the life of the class.
        localeIndexMap.put(locale, size);
        return size;
    }

	private static HashMap<Locale, Integer> generateDefaultHashMap()
	{
		HashMap<Locale, Integer> map = new HashMap<Locale, Integer>(1);
		map.put(Locale.ENGLISH, 0);
		return map;
	}

	// EQUALS

	public boolean equals(Object that)
	{
		// Compares the text arrays element by element. Instances with arrays of different lengths
		// are unequal even when their texts match.
		return EqualsBuilder.reflectionEquals(this, that);
	}

	// HASH CODE

	public int hashCode()
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}

	// TO STRING

	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
