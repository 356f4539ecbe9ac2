/*
 * Rebinds a language value user to a new text entry in the target view during paste. The text is
 * carried over for every language that both views support. Copy is inherited and does nothing.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class LanguageValueUserCopier extends BaseResourceCopier {
    private LanguageValueUser languageValueUser;

    public LanguageValueUserCopier(LanguageValueUser languageValueUser) {
        this.languageValueUser = languageValueUser;
    }

    @Override
    public void paste(TouchView fromTouchView, TouchViewAdapter intoView, TouchViewClipboard clipboard) {
        // Stays null until the first shared language creates the entry. After that it holds the
        // entry's key for the remaining languages.
        LanguageValueKey newKey = null;
        LanguageValue languageValue = fromTouchView.retrieveLanguageValue(languageValueUser.getLanguageValueKey());
        // When the source has no value under the user's key, the user is left untouched.
        if (languageValue != null) {
            // Example: the source has English, French and German, and the target supports English
            // and German. English creates key K with the English text in all target languages.
            // German then overwrites only its own entry under K, and French is skipped.
            for (SupportedLanguage language : fromTouchView.getSupportedLanguages()) {
                if (intoView.supportsLanguage(language)) {
                    String value = fromTouchView.retrieveLanguageValue(language, languageValueUser.getLanguageValueKey()).getValue();
                    newKey = addOrUpdateValue(value, newKey, language, intoView);
                }
            }
            // No language was shared, so one entry is made in all target languages from the text
            // of the source's first listed language.
            if (newKey == null) {
                newKey = intoView.addNewValueToAllLanguages(selectDefaultLanguageValueFor(languageValueUser, fromTouchView));
            }
            languageValueUser.setLanguageValueKey(newKey);
        }
    }

    /**
     * On the first call it creates the entry in all target languages, so languages without their
     * own text still get one. On later calls it updates only the given language.
     */
    private LanguageValueKey addOrUpdateValue(String value, LanguageValueKey newKey, SupportedLanguage language, TouchViewAdapter intoView) {
        if (newKey == null) {
            newKey = intoView.addNewValueToAllLanguages(value);
        } else {
            intoView.updateLanguageValue(language, newKey, value);
        }
        return newKey;
    }

    private String selectDefaultLanguageValueFor(LanguageValueUser control, TouchView fromTouchView) {
        SupportedLanguage language = fromTouchView.getSupportedLanguages().get(0);
        if (language != null) {
            // Returns the first listed language's text under the user's source key.
            return fromTouchView.retrieveLanguageValue(language, control.getLanguageValueKey()).getValue();
        }
        return "<unset>";
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof LanguageValueUserCopier) {
            LanguageValueUserCopier other = (LanguageValueUserCopier)that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(languageValueUser, other.languageValueUser);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(languageValueUser);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
