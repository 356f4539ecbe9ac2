/*
 * Lists the languages a touch view can be translated into, each with a short code, a display name,
 * a Locale and a Font read from a classpath resource while the enum class initializes. Each
 * constant is tagged Standard or Extension, and filteredValues keeps only the constants whose tag
 * the given TouchView reports as supported. getLanguageSupportedStyleAspects removes FontSize from
 * a style aspect list when the view's active language is in FONT_SIZE_LIMITED_LANGUAGES and the
 * view lacks Extension support. forName resolves a constant for Jackson by its exact enum name,
 * and toString yields the display name for presentation.
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.callazo.viewbuilder.touchview.foundation.FeatureType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.awt.Font;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public enum SupportedLanguage {
    /**
     * Arguments are code, display name, classpath font resource, point size and Locale; constants
     * given only these five go through the five-argument constructor, which tags them
     * FeatureType.Standard.
     */
    english ("en", "English", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("en", "English")),
    french ("fr", "French", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("fr", "French")),
    german ("de", "German", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("de", "German")),
    italian ("it", "Italian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("it", "Italian")),
    russian ("ru", "Russian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("ru", "Russian")),
    spanish ("es", "Spanish", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("es", "Spanish")),
    portuguese ("pt", "Portuguese", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("pt", "Portuguese")),
    swedish ("sv", "Swedish", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("sv", "Swedish")),
    korean ("ko", "Korean", "/fonts/SmplCJK_wqy-zenhei.ttc", 5.0f, new Locale("ko", "Korean")),
    japanese ("ja", "Japanese", "/fonts/SmplCJK_wqy-zenhei.ttc", 5.0f, new Locale("ja", "Japanese")),
    simplifiedChinese ("szh", "Chinese (Simplified)", "/fonts/SmplCJK_wqy-zenhei.ttc", 5.0f, new Locale("szh", "Chinese (Simplified)")),
    traditionalChinese ("tzh", "Chinese (Traditional)", "/fonts/SmplCJK_wqy-zenhei.ttc", 5.0f, new Locale("tzh", "Chinese (Traditional)")),
    thai ("th", "Thai", "/fonts/Garuda.ttf", 5.0f, new Locale("th", "Thai")),

    // Applicable with Touch View Language Extension
    greek ("el", "Greek", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("el", "Greek"), FeatureType.Extension),
    polish ("pl", "Polish", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("pl", "Polish"), FeatureType.Extension),
    turkish ("tr", "Turkish", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("tr", "Turkish"), FeatureType.Extension),
    romanian ("ro", "Romanian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("ro", "Romanian"), FeatureType.Extension),
    czech ("cs", "Czech", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("cs", "Czech"), FeatureType.Extension),
    dutch ("nl", "Dutch", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("nl", "Dutch"), FeatureType.Extension),
    ukrainian ("uk", "Ukrainian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("uk", "Ukrainian"), FeatureType.Extension),
    croatian ("hr", "Croatian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("hr", "Croatian"), FeatureType.Extension),
    serbian ("sr", "Serbian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("sr", "Serbian"), FeatureType.Extension),
    bulgarian ("bg", "Bulgarian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("bg", "Bulgarian"), FeatureType.Extension),
    norwegian ("nn", "Norwegian", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("nn", "Norwegian"), FeatureType.Extension),
    danish ("da", "Danish", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("da", "Danish"), FeatureType.Extension),

    // Applicable with Touch View Language Extension
    custom1 ("c1", "Custom 1", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("c1", "Custom1"), FeatureType.Extension),
    custom2 ("c2", "Custom 2", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("c2", "Custom2"), FeatureType.Extension),
    custom3 ("c3", "Custom 3", "/fonts/LiberationSans-Regular.ttf", 5.0f, new Locale("c3", "Custom3"), FeatureType.Extension),
    ;

    private String code;
    private String displayLanguage;
    private Font font;
    private Locale locale;
    /**
     * Both constructors end up assigning this field, so the Standard initializer is always
     * overwritten; five-argument constants get Standard because that constructor passes it
     * explicitly.
     */
    private FeatureType featureType = FeatureType.Standard;

    SupportedLanguage(String code, String displayLanguage, String fontName, float fontSize, Locale locale) {
        this(code, displayLanguage, fontName, fontSize, locale, FeatureType.Standard);
    }

    /**
     * Runs once for each constant during class initialization, so a missing or unreadable font
     * resource makes the whole enum fail to load instead of leaving a constant without a font.
     */
    SupportedLanguage(String code, String displayLanguage, String fontName, float fontSize, Locale locale, FeatureType featureType) {
        this.code = code;
        this.displayLanguage = displayLanguage;
        this.locale = locale;
        this.featureType = featureType;

        loadFontFromResource(fontName, fontSize);
    }

    private void loadFontFromResource(String fontName, float fontSize) {
        // getResource returns null when the resource is absent; the NullPointerException from
        // openStream happens inside the try and is handled by the catch below like any other
        // failure.
        URL url = getClass().getResource(fontName);

        try (InputStream stream = url.openStream()) {
            Font loadedFont = Font.createFont(Font.TRUETYPE_FONT, stream);
            // Font.createFont returns a 1-point font, and deriveFont(float) rescales it to the
            // requested size, which is 5.0 for every constant here.
            this.font = loadedFont.deriveFont(fontSize);

        } catch (Exception e) {
            // Wraps every failure, whether I/O or font format, in an unchecked exception, so it
            // propagates out of enum initialization.
            throw new RuntimeException("Could not load font resources needed for Touchscreen Suppored Languages!");
        }
    }

    public String getCode() {
        return this.code;
    }

    public String displayLanguage() {
        return displayLanguage;
    }

    public Font getFont() {
        return font;
    }

    public Locale getLocale() { return locale; }

    @Override
    public String toString() {
        return displayLanguage;
    }

    @JsonCreator
    public static SupportedLanguage forName(String name) {
        for (SupportedLanguage language : values()) {
            if (language.name().equals(name)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Fetch a list of the supported languages for the given TouchView, based on the TouchView's feature type.
     * @param touchView TouchView to approve languages by
     * @return Array of the translation language values supported by the given Touch View
     */
    public static SupportedLanguage[] filteredValues(TouchView touchView) {
        List<SupportedLanguage> filteredLanguages = new ArrayList<>();

        // values() keeps declaration order, so the result lists Standard languages before
        // Extension ones. If the view supports no tag used here, the array is empty.
        for (SupportedLanguage language : values()) {
            if (touchView.isSupportedFeatureType(language.featureType)) {
                filteredLanguages.add(language);
            }
        }

        return filteredLanguages.toArray(new SupportedLanguage[filteredLanguages.size()]);
    }

    // Languages whose font size can't be changed without the language extension
    private static final Set<SupportedLanguage> FONT_SIZE_LIMITED_LANGUAGES =
            new HashSet<>(Arrays.asList(korean, japanese, simplifiedChinese, traditionalChinese, thai));

    /**
     * Always works on a new copy of supportedStyleAspects, so the caller's list is never changed.
     * For example, a view without Extension support whose active language is japanese gets the
     * input minus FontSize. The same view showing english, or an Extension-capable view showing
     * japanese, gets an unchanged copy.
     */
    public static List<StyleUser.StyleAspect> getLanguageSupportedStyleAspects(List<StyleUser.StyleAspect> supportedStyleAspects, TouchView touchView) {
        List<StyleUser.StyleAspect> languageSupportedStyleAspects = new ArrayList<>(supportedStyleAspects);

        if (!touchView.isSupportedFeatureType(FeatureType.Extension) && FONT_SIZE_LIMITED_LANGUAGES.contains(touchView.getActiveLanguage())) {
            // List.remove(Object) drops only the first FontSize entry if the input holds
            // duplicates.
            languageSupportedStyleAspects.remove(StyleUser.StyleAspect.FontSize);
        }

        return languageSupportedStyleAspects;
    }
}
