/*
 * Choice visible for a filter key only when that key is among its allowed keys; the no-argument
 * isVisible still returns true.
 */
package com.callazo.logicbuilder.foundation.choice;

import java.util.List;

public class FilteredChoiceInstance extends ChoiceInstance {
    private List<String> allowedFilterKeys;

    public FilteredChoiceInstance(String referenceName, String resourceKey, String value, List<String> allowedFilterKeys) {
        super(referenceName, resourceKey, value);
        this.allowedFilterKeys = allowedFilterKeys;
    }

    public boolean isVisible(String filterKey) {
        return allowedFilterKeys.contains(filterKey);

    }
}
