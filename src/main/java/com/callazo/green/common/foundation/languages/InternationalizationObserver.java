package com.callazo.green.common.foundation.languages;

/**
 * Told when the application's language changes, so it can redo its texts, images and fonts.
 */
public interface InternationalizationObserver
{
    /**
     * Called with the new current info. It runs on the Swing event queue when the observer was
     * added that way.
     */
    public void languageInfoChanged(LanguageInfo languageInfo);
}
