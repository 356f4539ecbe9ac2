package com.callazo.salamander.api.logic;

import java.util.Locale;

/**
 * A named set of property values of a control program (for example one per language or unit
 * system); exactly one set of a program is its default.
 */
public interface ValueSet
{
    String getName();

    String getDescription();

    Locale getLocale();

    boolean isDefault();

    /**
     * Unit system of this set's values. Each set carries its own flag.
     */
    boolean isMetric();

    void setMetric(boolean metric);
}
