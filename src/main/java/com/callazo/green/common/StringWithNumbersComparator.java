package com.callazo.green.common;

import java.math.BigInteger;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders strings the way people read them: runs of digits compare as numbers ("ahu2" before
 * "ahu10", "7.2" before "7.10"), the text between them in the locale's collation order. When
 * everything compares equal that way ("a01" and "a1"), the plain string order decides, so the
 * order is total. Nulls come first.
 */
public class StringWithNumbersComparator implements Comparator<String>
{
    private final Collator collator;

    public StringWithNumbersComparator(Locale locale)
    {
        collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    public int compare(String s1, String s2)
    {
        // Null sorts before every string, and two nulls are equal.
        if (s1 == null || s2 == null)
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length())
        {
            // Character.isDigit also accepts non-ASCII digits, and BigInteger parses those as
            // well. BigInteger means runs of any length never overflow.
            boolean digit1 = Character.isDigit(s1.charAt(i1));
            boolean digit2 = Character.isDigit(s2.charAt(i2));
            // When one string is at a digit run and the other at text, the collator compares the
            // two runs, as in "1a" against "a1".
            int end1 = runEnd(s1, i1, digit1);
            int end2 = runEnd(s2, i2, digit2);
            int result;
            // Leading zeros make no difference here: "01" equals "1".
            if (digit1 && digit2)
                result = new BigInteger(s1.substring(i1, end1)).compareTo(new BigInteger(s2.substring(i2, end2)));
            else
                result = collator.compare(s1.substring(i1, end1), s2.substring(i2, end2));
            if (result != 0)
                return result;
            i1 = end1;
            i2 = end2;
        }
        // All runs matched, but one string is longer. The longer string goes after, so "ahu" comes
        // before "ahu1".
        if (i1 < s1.length())
            return 1;
        if (i2 < s2.length())
            return -1;
        // The tie-break makes the order total. "a01" comes before "a1" because '0' is less than
        // '1'.
        return s1.compareTo(s2);
    }

    private static int runEnd(String s, int start, boolean digits)
    {
        int i = start;
        while (i < s.length() && Character.isDigit(s.charAt(i)) == digits)
            i++;
        return i;
    }
}
