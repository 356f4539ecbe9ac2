/*
 * Lets a control hold the key of its language value and check whether a given string is valid for
 * it.
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.callazo.viewbuilder.touchview.foundation.view.ResourceUser;

public interface LanguageValueUser extends ResourceUser {

    public LanguageValueKey getLanguageValueKey();
    public void setLanguageValueKey(LanguageValueKey languageValueKey);

    public boolean validateLanguageValue(String value);
}
