/*
 * Pairs a font and locale, handed to the LanguageFontRelation base class, with the
 * SupportedLanguage they came from, so the relation prints as that language's display name, such
 * as "Chinese (Simplified)".
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;

import java.awt.Font;
import java.util.Locale;

public class TouchViewLanguageFontRelation extends LanguageFontRelation {
    private SupportedLanguage supportedLanguage;

    public TouchViewLanguageFontRelation(Font font, Locale locale, SupportedLanguage supportedLanguage) {
        super(font, locale);
        this.supportedLanguage = supportedLanguage;
    }

    @Override
    public String toString() {
        return supportedLanguage.displayLanguage();
    }
}
