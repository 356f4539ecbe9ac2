/*
 * A Choice whose resource key doubles as its display text; both toString forms return the key
 * without localizing, and the reference name is always null. The one-argument constructor also
 * uses the key as the value and leaves visible false, while the filtered isVisible overload
 * returns true whatever that flag holds.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;

public class UserDefinedChoice implements Choice {

    private String value;
    private String resourceKey;
    private boolean visible;


    public UserDefinedChoice(String resourceKey)
    {
        this.resourceKey = resourceKey;
        this.value = resourceKey;
    }

    public UserDefinedChoice(String resourceKey, String value, boolean visible)
    {
        this.value = value;
        this.resourceKey = resourceKey;
        this.visible = visible;
    }

    @Override
    public String getReferenceName() {
        return null;
    }

    @Override
    public String getResourceKey() {
        return resourceKey;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString(LanguageInfo languageInfo) {
        return resourceKey;
    }

    @Override
    public String toString() {
        return resourceKey;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isVisible(String filterKey) {
        return true;
    }
}
