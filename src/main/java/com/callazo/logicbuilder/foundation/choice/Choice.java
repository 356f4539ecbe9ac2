/*
 * Contract for one selectable entry: stored value, display resource key, reference name, and
 * visibility checks, optionally per filter key.
 */
package com.callazo.logicbuilder.foundation.choice;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public interface Choice {

    public String getResourceKey();

    public String getReferenceName();


    public String getValue();


    public String toString(LanguageInfo language);


    public boolean isVisible();

    public boolean isVisible(String filterKey);
}
