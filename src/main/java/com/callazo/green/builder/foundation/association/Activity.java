package com.callazo.green.builder.foundation.association;

import org.jdom.Element;

/**
 * Something the user can do in the association editor (usually an action) whose enabled state an
 * ActivityWarehouse sets from the rules element it carries.
 */
public interface Activity
{
    /**
     * The rules deciding when the activity is enabled, or null when it always is.
     */
    Element getEnableRulesElement();

    /**
     * The warehouse calls this on every state change, even when the value stays the same.
     */
    void setEnabled(boolean enabled);
}
