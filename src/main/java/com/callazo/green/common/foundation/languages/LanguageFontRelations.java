/*
 * Keeps a font for each available language and saves those choices to a properties file. When the
 * class loads, it gathers three things: the installed fonts from a fixed list of supported
 * families, the languages from the language manager, and the saved properties. Each new instance
 * builds a sorted relation array from these, using a default font where nothing usable was saved.
 * Lookups by Locale or by locale string fall back to a default relation. Replacing the whole set
 * notifies registered listeners only when the contents differ.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LanguageManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class LanguageFontRelations {
    /**
     * Saved assignments live under the resources directory. This file is read once at class load
     * and rewritten by storeLanguageFontProperties.
     */
    private static final File fontFile = new File(CJProductDirectories.getResourcesDir(), "fonts/font.properties");
    /**
     * Only installed families whose names appear in this list become choosable fonts; a listed
     * family missing from the system is left out.
     */
    private static final List<String> WEBCTRL_SUPPORTED_FONTS = Arrays.asList("Nimbus Mono L", "Courier New", "Courier", "Arial", "Helvetica Neue",
            "Liberation Sans", "Microsoft Sans Serif", "Geneva", "Arial Unicode MS");
    /**
     * Preferred default font. The next name is the fallback, and the logical family below is the
     * last resort when neither is installed.
     */
    private static final String DEFAULT_FONT_NAME_1 = "Arial Unicode MS";
    private static final String DEFAULT_FONT_NAME_2 = "Arial";

    private static final String DEFAULT_LOGICAL_FONT = "SansSerif";
    /**
     * Suffix for the property holding a language's point size, e.g. key "English_size" next to
     * "English".
     */
    private static final String SIZE = "_size";

    /**
     * Static order matters here: fonts must be loaded before FONT_DEFAULT is chosen, and
     * fontProperties before any relation reads its saved font.
     */
    private static final List<Font> fonts = loadFonts();
    private static final List<Locale> languages = loadLanguages();
    private static final Properties fontProperties = loadLanguageFontProperties();

    /**
     * Keeps country and variant only for Chinese and French. For example, en_US becomes en, while
     * zh_CN stays zh_CN.
     */
    private static Locale getDefaultLocale() {
        Locale defaultLocale = Locale.getDefault();
        String defaultLanguageText = defaultLocale.getLanguage();
        if (defaultLanguageText.equals("zh") || defaultLanguageText.equals("fr")) {
            return defaultLocale;
        } else {
            return new Locale(defaultLocale.getLanguage());
        }
    }

    /**
     * Orders relations by the locale's display name in the default locale; the loaded array is
     * kept in this order.
     */
    private static class LanguageFontRelationComparator implements Comparator<LanguageFontRelation> {
        public int compare(LanguageFontRelation o1, LanguageFontRelation o2) {
            return o1.getLocale().getDisplayName().compareTo(o2.getLocale().getDisplayName());
        }
    }

    private static class FontComparator implements Comparator<Font> {
        public int compare(Font o1, Font o2) {
            return o1.getFontName().compareTo(o2.getFontName());
        }
    }

    /**
     * Called with the changed instance after setLanguageFontRelations stores a differing set.
     */
    public static interface LanguageFontRelationChangeListener {
        public void languageFontRelationChange(LanguageFontRelations source);
    }

    /**
     * Instance fields initialize in textual order, so relations must be built before
     * defaultLanguageFontRelation, whose lookup scans this array.
     */
    private LanguageFontRelation[] relations = loadLanguageFontRelations();
    /**
     * Static despite its position, so it is set during class initialization after fonts and before
     * any instance field runs.
     */
    public static final Font FONT_DEFAULT = determineDefaultFont();
    private LanguageFontRelation defaultLanguageFontRelation = determineDefaultLanguageFontRelation();
    /**
     * Stays null until setDefaultLanguageFontRelationForApplication finds a relation; until then
     * the getter falls back through the system locale.
     */
    private LanguageFontRelation defaultLanguageFontRelationForApplication = null;

    /**
     * Returns the loaded relation whose locale string equals the trimmed default locale. Otherwise
     * it returns a new relation pairing FONT_DEFAULT with that locale; e.g. en_US with no "en"
     * relation gives (FONT_DEFAULT, en).
     */
    private LanguageFontRelation determineDefaultLanguageFontRelation() {
        Locale defaultLocale = getDefaultLocale();
        LanguageFontRelation languageFontRelation = new LanguageFontRelation(FONT_DEFAULT, defaultLocale);
        return getLanguageFontRelation(defaultLocale.toString(), languageFontRelation);
    }

    /**
     * Tries the two preferred names among the installed supported fonts, then builds plain 12
     * point SansSerif, so the result is never null.
     */
    private static Font determineDefaultFont() {
        Font font = getFontByName(DEFAULT_FONT_NAME_1);
        if (font == null) {
            font = getFontByName(DEFAULT_FONT_NAME_2);
        }
        if (font == null) {
            font = new Font(DEFAULT_LOGICAL_FONT, Font.PLAIN, 12);
        }
        return font;
    }
    public LanguageFontRelations() {
    }

    public LanguageFontRelations(LanguageFontRelation[] relations) {
        this();
        setLanguageFontRelations(relations);
    }

    /**
     * Returns a new array filled with each relation's copy() result; the held array itself is not
     * handed out.
     */
    public LanguageFontRelation[] getLanguageFontRelations() {
        LanguageFontRelation[] copy = new LanguageFontRelation[relations.length];
        for (int index = 0; index < copy.length; index = index + 1) {
            copy[index] = relations[index].copy();
        }
        return copy;
    }

    /**
     * The passed array, sorted in place by the check below, becomes the held array. Listeners are
     * told only when its contents differ from the current set.
     */
    public void setLanguageFontRelations(LanguageFontRelation[] relations) {
        if (didLanguageFontRelationsChange(relations)) {
            this.relations = relations;
            notifyLanguagefontRelationChangeListeners();
        }
    }

    // Sorts both arrays in place so they can be compared element by element.
    private boolean didLanguageFontRelationsChange(LanguageFontRelation[] relations) {
        Comparator<LanguageFontRelation> sortingComparator = new LanguageFontRelationComparator();
        Arrays.sort(this.relations, sortingComparator);
        Arrays.sort(relations, sortingComparator);
        // Both sides are now in display-name order, so Arrays.equals compares relations pairwise
        // with their equals. A difference in length also counts as a change.
        return !Arrays.equals(this.relations, relations);
    }

    /**
     * Matches by Locale.equals, so language, country and variant must all agree. No match gives
     * defaultLanguageFontRelation rather than null.
     */
    public LanguageFontRelation getLanguageFontRelation(Locale locale) {
        for (LanguageFontRelation relation : relations) {
            if (relation.getLocale().equals(locale)) {
                return relation;
            }
        }
        return defaultLanguageFontRelation;
    }

    public Font getLanguagesFont(Locale locale) {
        LanguageFontRelation languageFontRelation = getLanguageFontRelation(locale);
        if (languageFontRelation != null) {
            return languageFontRelation.getFont();
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the shared properties from the current relations, keyed by locale display name with
     * a parallel "_size" entry. It then writes the file, creating its directory first. Write
     * failures are only printed, and the in-memory properties stay replaced.
     */
    public void storeLanguageFontProperties() {
        try {
            fontProperties.clear();
            for (LanguageFontRelation languageFontRelation : relations) {
                // Display names depend on the JVM's default locale, so these keys match saved ones
                // only when loading runs under the same default.
                String languageKey = languageFontRelation.getLocale().getDisplayName();
                fontProperties.put(languageKey, languageFontRelation.getFont().getName());
                fontProperties.put(languageKey + SIZE, Integer.toString(languageFontRelation.getFont().getSize()));
            }
            fontFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(fontFile);
            fontProperties.store(out, "Language Font Assignments");
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unreadable or absent file yields empty properties, so every language then gets
     * FONT_DEFAULT.
     */
    private static Properties loadLanguageFontProperties() {
        Properties fontProperties = new Properties();
        if (fontFile.canRead()) {
            try {
                FileInputStream in = new FileInputStream(fontFile);
                fontProperties.load(in);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fontProperties;
    }

    /**
     * Builds one relation per available language, in display-name order, each with its saved font
     * or FONT_DEFAULT.
     */
    private static LanguageFontRelation[] loadLanguageFontRelations() {
        List<LanguageFontRelation> languageFontRelations = new ArrayList<LanguageFontRelation>();
        for (Locale language : languages) {
            Font assignedFont = getLanguagesAssignedFont(language);
            LanguageFontRelation languageFontRelation = new LanguageFontRelation(assignedFont, language);
            languageFontRelations.add(languageFontRelation);
        }
        LanguageFontRelation[] relations = new LanguageFontRelation[languageFontRelations.size()];
        languageFontRelations.toArray(relations);
        Arrays.sort(relations, new LanguageFontRelationComparator());
        return relations;
    }

    public LanguageFontRelation getLanguageFontRelation(String languageCode) {
        return getLanguageFontRelation(languageCode, defaultLanguageFontRelation);
    }

    /**
     * Matches by Locale.toString, e.g. "zh_CN". When no relation matches, it returns the given
     * fallback, which may be null.
     */
    private LanguageFontRelation getLanguageFontRelation(String languageCode, LanguageFontRelation defaultLanguageFontRelation) {
        LanguageFontRelation languageFontRelation = defaultLanguageFontRelation;
        boolean found = false;
        for (int index = 0; index < relations.length && !found; index = index + 1) {
            // The assignment records the match, and the loop condition then stops at the first
            // matching relation.
            if (found = relations[index].getLocale().toString().equals(languageCode)) {
                languageFontRelation = relations[index];
            }
        }
        return languageFontRelation;
    }

    /**
     * Uses the saved family only if it is among the installed supported fonts; otherwise it
     * returns FONT_DEFAULT. For example, English=Arial with English_size=14 gives Arial derived to
     * 14.0f points. An unparsable size is printed, and the 12 point font is kept.
     */
    private static Font getLanguagesAssignedFont(Locale locale) {
        String languageName = locale.getDisplayName();
        String assignedFontString = fontProperties.getProperty(languageName);
        String assignedFontSize = fontProperties.getProperty(languageName + SIZE);
        Font assignedFont = FONT_DEFAULT;
        if (assignedFontString != null) {
            Font fontFound = getFontByName(assignedFontString);
            if (fontFound != null) {
                if (assignedFontSize != null) {
                    try {
                        fontFound = fontFound.deriveFont(Float.parseFloat(assignedFontSize));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                assignedFont = fontFound;
            }
        }
        return assignedFont;
    }

    /**
     * Compares against the names the 12 point fonts were created with; null means the font is not
     * installed or not in the supported list.
     */
    private static Font getFontByName(String fontName) {
        for (Font font : fonts) {
            if (font.getName().equals(fontName)) {
                return font;
            }
        }
        return null;
    }

    /**
     * Creates a plain 12 point font for each installed family that is also in the supported list,
     * sorted by font name. The list is empty on a system with none of them.
     */
    private static List<Font> loadFonts() {
        List<Font> fonts = new ArrayList<Font>();
        String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String fontFamilyName : fontFamilyNames) {
            if (WEBCTRL_SUPPORTED_FONTS.contains(fontFamilyName)) {
                fonts.add(new Font(fontFamilyName, Font.PLAIN, 12));
            }
        }
        Collections.sort(fonts, new FontComparator());
        return fonts;
    }

    /**
     * Collects the locale of each language the language manager reports, in its order, casting
     * each element to LangInfo.
     */
    private static List<Locale> loadLanguages() {
        List<Locale> locales = new ArrayList<Locale>();
        List langInfos = LanguageManager.getLanguageManager().getAvailableLanguages();
        for (Object langInfo1 : langInfos) {
            LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)langInfo1;
            locales.add(langInfo.getLangLocale());
        }
        return locales;
    }

    public LanguageFontRelation getDefaultLanguageFontRelation() {
        return defaultLanguageFontRelation;
    }

    /**
     * Read-only view of the shared static font list.
     */
    public static Collection<Font> getFonts() {
        return Collections.unmodifiableCollection(fonts);
    }

    public static Collection<Locale> getLanguages() {
        return Collections.unmodifiableCollection(languages);
    }

    private Vector languagefontRelationChangeListener = new Vector();

    public void addLanguagefontRelationChangeListener(LanguageFontRelationChangeListener listener) {
        languagefontRelationChangeListener.add(listener);
    }

    public void removeLanguagefontRelationChangeListener(LanguageFontRelationChangeListener listener) {
        languagefontRelationChangeListener.remove(listener);
    }

    /**
     * Listeners run in the order they were added, on the calling thread.
     */
    private void notifyLanguagefontRelationChangeListeners() {
        for (Object aLanguagefontRelationChangeListener : languagefontRelationChangeListener) {
            LanguageFontRelationChangeListener listener = (LanguageFontRelationChangeListener) aLanguagefontRelationChangeListener;
            listener.languageFontRelationChange(this);
        }
    }

    /**
     * The Locale lookup already falls back to defaultLanguageFontRelation. Only a null result
     * moves on to the system locale string, and when both are null the previous choice is kept.
     */
    public void setDefaultLanguageFontRelationForApplication(Locale newDefaultLocale) {
        LanguageFontRelation newDefaultLanguageFontRelation = getLanguageFontRelation(newDefaultLocale);
        if (newDefaultLanguageFontRelation != null) {
            defaultLanguageFontRelationForApplication = newDefaultLanguageFontRelation;
        } else {
            newDefaultLanguageFontRelation = getLanguageFontRelation(Locale.getDefault().toString());
            if (newDefaultLanguageFontRelation != null) {
                defaultLanguageFontRelationForApplication = newDefaultLanguageFontRelation;
            }
        }
    }


    /**
     * Resolution order: the explicit choice, then the relation for the system Locale, then its
     * string form, then defaultLanguageFontRelation.
     */
    public LanguageFontRelation getDefaultLanguageFontRelationForApplication() {
        if (defaultLanguageFontRelationForApplication != null) {
            return defaultLanguageFontRelationForApplication;
        }
        LanguageFontRelation systemLanguageFontRelation = getLanguageFontRelation(Locale.getDefault());
        if (systemLanguageFontRelation != null) {
            return systemLanguageFontRelation;
        }
        systemLanguageFontRelation = getLanguageFontRelation(Locale.getDefault().toString());
        if (systemLanguageFontRelation != null) {
            return systemLanguageFontRelation;
        }
        return defaultLanguageFontRelation;
    }


    /**
     * A new relation is appended when no relation has the locale; otherwise the font of the
     * matching relation is changed. Listeners are not notified here.
     */
    public void setLanguageFont(Font font, Locale locale) {
        // Passing null as the fallback makes a missing locale show up as null instead of the
        // default relation.
        LanguageFontRelation relation = getLanguageFontRelation(locale.toString(), null);
        if (relation==null){
            // The new relation goes at the end, so the array is out of display-name order until a
            // later sort.
            relations = Arrays.copyOf(relations, relations.length+1);
            relations[relations.length-1] =  new LanguageFontRelation(font, locale);
        } else {
            relation.setFont(font);
        }


    }
}
