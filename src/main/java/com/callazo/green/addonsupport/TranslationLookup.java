package com.callazo.green.addonsupport;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for obtaining translations.
 * 
 * Translations are based on a bundle name, a Locale, and key string related to the
 * sought after string. Locale and key are described in {{@link java.util.ResourceBundle}}.
 *
 */
public interface TranslationLookup
{
	/**
	 * Returns a Map of translations from the specified bundleName and the specified Locale
	 * from key to non-formatted String.
	 *
	 * @param bundleName the bundle name of the translation map, which is generally the englishPage of a ClarioNet technology file.
	 * @param locale the locale of the translations
	 * @return a Map of translations from the specified bundleName for the specified Locale from key to non-formatted String.
	 */
	public @NotNull Map<String, String> getTranslations(@NotNull String bundleName, @NotNull Locale locale);

	/**
	 * Returns an unformatted (raw) value specified by key, bundleName, and the specified locale.
	 *
	 * @param bundleName the bundle name of the string, which is generally the englishPage of a ClarioNet technology file.
	 * @param key the key in the bundle for which the raw string is to be returned.
	 * @param locale the locale of the language that the string is to be returned
	 * @return the non-formatted/raw string
	 */
	public @NotNull String lookup(@NotNull String bundleName, @NotNull Locale locale, @NotNull String key);

	/**
	 * Performs a lookup and formats the result with the given parameters.
	 *
	 * @param bundleName the bundle name of the string
	 * @param key the key in the bundle
	 * @param locale the locale of the language that the string is to be returned
	 * @param params the formatting parameters
	 * @return a formatted string
	 */
	public @NotNull String lookup(@NotNull String bundleName, @NotNull Locale locale, @NotNull String key, @NotNull Object... params);

        /**
         * Returns the system default locale
         *
         * @return the system default Locale object
         */

        public @NotNull Locale getSystemLocale();
}
