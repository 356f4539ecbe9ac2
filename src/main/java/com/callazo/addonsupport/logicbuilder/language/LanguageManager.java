package com.callazo.addonsupport.logicbuilder.language;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The <code>LanguageManager</code> can be accessed from the {@link LogicBuilder} and provides
 * access to language and translation related aspects of the Logic Builder interface.
 */
public interface LanguageManager
{
    /**
     * Gets a list containing all the locales which have already been translated on this
     * machine for at least one of the add-ons. The list is sorted alphabetically based on the string returned
     * by {@link Locale#getDisplayName()}. This list will not include any locales that Logic Builder does
     * not know how to translate strings to; e.g. locales for languages not officially supported.
     *
     * @return a non-null but possibly empty {@link List}.
     */
    @NotNull
    List<Locale> getAvailableLocales();
}
