package com.callazo.green.common.foundation.languages;

/**
 * A text that is resolved in the language of the LanguageInfo it is given.
 */
public interface InternationalizedText
{
    /**
     * The text is resolved on each call, so one instance gives the text of whichever language it
     * is passed.
     */
    public String getText(LanguageInfo languageInfo);
}
