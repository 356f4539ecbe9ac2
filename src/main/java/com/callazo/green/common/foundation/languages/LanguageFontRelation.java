/*
 * Pairs a font with a locale as a mutable value; equality and hash use both fields and treat null
 * as a value of its own.
 */
package com.callazo.green.common.foundation.languages;

import java.awt.Font;
import java.util.Locale;

/**
 * The font used to show the texts of one language.
 */
public class LanguageFontRelation
{
    private Font font;
    private Locale locale;

    public LanguageFontRelation(Font font, Locale locale)
    {
        this.font = font;
        this.locale = locale;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * @return the name of the locale, in the locale's own language
     */
    public String getLocaleDisplayName()
    {
        // Example: for Locale.GERMAN this gives "Deutsch"; a null locale throws, and toString
        // throws in that case too.
        return locale.getDisplayName(locale);
    }

    public LanguageFontRelation copy()
    {
        // The copy shares the same Font and Locale objects, but its setters leave the original
        // alone.
        return new LanguageFontRelation(font, locale);
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof LanguageFontRelation))
        {
            return false;
        }
        LanguageFontRelation relation = (LanguageFontRelation) other;
        return equal(font, relation.font) && equal(locale, relation.locale);
    }

    private static boolean equal(Object one, Object two)
    {
        return one == null ? two == null : one.equals(two);
    }

    public int hashCode()
    {
        // Nulls count as 0; because setters can change both fields, a relation changed while held
        // in a hashed set or map is no longer found.
        return (font == null ? 0 : font.hashCode()) * 31 + (locale == null ? 0 : locale.hashCode());
    }

    public String toString()
    {
        return getLocaleDisplayName();
    }
}
