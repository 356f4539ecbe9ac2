/*
 * Adds group membership to a DisplayedField: a settable DisplayedFieldGroup, a group-change
 * callback, and a key.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

public interface GroupedDisplayedField extends DisplayedField {

    public void setDisplayedFieldGroup(DisplayedFieldGroup displayedFieldGroup);

    public void groupChangeOccurred();

    public String getKey();
}
