package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Finds the locale of a resource file name. With the file extension removed, each part of the
 * name that follows an underscore and runs to the end of the name is compared, longest first,
 * with the language extensions of the available languages:
 * <ul>
 * <li>foo_en.xml</li>
 * <li>foo_zh_CN.xml</li>
 * </ul>
 * A name without a matching suffix, such as foo.xml, has no locale.
 */
public class LocaleSuffixHelper {

    private static List<LanguageManager.LangInfo> availableLocales = null;

    /**
     * Suffixes are tried from the first underscore onward, so foo_zh_CN tries "zh_CN" before "CN".
     * Returns null when no suffix matches or the name has no underscore.
     */
    public static Locale getLocale(String originalFileName) {
        Locale locale;
        buildAvailableLocales();
        originalFileName = getFileNameMinusExtension(originalFileName);
        int indexOfUnderscore = originalFileName.indexOf('_');
        locale = null;
        while (locale == null && indexOfUnderscore != -1) {
            String suffix = originalFileName.substring(indexOfUnderscore + 1);
            locale = getLocaleFromPartialFileName(suffix);
            if (locale == null) {
                indexOfUnderscore = originalFileName.indexOf('_', indexOfUnderscore + 1);
            }
        }
        return locale;
    }

    private static Locale getLocaleFromPartialFileName(String soughtLocaleCode) {
        Iterator<LanguageManager.LangInfo> iterator = availableLocales.iterator();
        while (iterator.hasNext()) {
            LanguageManager.LangInfo langInfo = iterator.next();
            String extension = langInfo.getLangExt();
            if (extension.equals(soughtLocaleCode)) {
                return langInfo.getLangLocale();
            }
        }
        return null;
    }

    /**
     * The list is built on first use and cached, so languages that become available later are not
     * seen.
     */
    private static void buildAvailableLocales() {
        if (availableLocales == null) {
            List<LanguageManager.LangInfo> tempLocales = new ArrayList<LanguageManager.LangInfo>();
            tempLocales.addAll(LanguageManager.getLanguageManager().getAvailableLanguages());
            availableLocales = tempLocales;
        }
    }


    /**
     * A dot at index 0 is kept, so ".xml" stays whole, and a name with no dot is returned
     * unchanged.
     */
    public static String getFileNameMinusExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0) {
            result = fileName.substring(0, indexOfDot);
        }
        return result;
    }

    /**
     * Returns null when the locale is not one of the available languages.
     */
    public String getLocaleSuffix(Locale locale) {
        buildAvailableLocales();
        Iterator<LanguageManager.LangInfo> iterator = availableLocales.iterator();
        while (iterator.hasNext()) {
            LanguageManager.LangInfo langInfo = iterator.next();
            if (langInfo.getLangLocale().equals(locale)) {
                return langInfo.getLangExt();
            }
        }
        return null;
    }
}
