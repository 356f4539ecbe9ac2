/*
 * Delegates to one wrapped StringWithNumbersComparator, passing it each object's toString() text.
 */
package com.callazo.green.common;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders any objects by their toString() text, as {@link StringWithNumbersComparator} does.
 */
public class ToStringWithNumbersComparator implements Comparator<Object>
{
    private final StringWithNumbersComparator comparator;

    public ToStringWithNumbersComparator(Locale locale)
    {
        comparator = new StringWithNumbersComparator(locale);
    }

    public int compare(Object o1, Object o2)
    {
        // A null object becomes a null string, which the wrapped comparator orders before every
        // non-null value.
        return comparator.compare(o1 == null ? null : o1.toString(), o2 == null ? null : o2.toString());
    }
}
