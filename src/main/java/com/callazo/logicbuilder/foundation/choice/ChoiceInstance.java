/*
 * Plain choice that is visible under every filter and renders its display text by looking up its
 * resource key in the given language.
 */
package com.callazo.logicbuilder.foundation.choice;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class ChoiceInstance implements Choice {
    private String value;
    private String resourceKey;
    private String referenceName;


    /**
     * Argument order is reference name, resource key, then value.
     */
    public ChoiceInstance(String referenceName, String resourceKey, String value) {
        this.referenceName = referenceName;
        this.resourceKey = resourceKey;
        this.value = value;
    }


    public String getReferenceName() {
        return referenceName;
    }


    public String getResourceKey() {
        return resourceKey;
    }


    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Debug form, e.g. value 7 with key k gives '7' (k).
        return "'" + value + "' (" + resourceKey + ")";
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isVisible(String filterKey) {
        return true;
    }

    public String toString(LanguageInfo languageInfo) {
        return languageInfo.getText(resourceKey);
    }
}
