/*
 * Gathers grouped displayed fields into one DisplayedFieldGroup per key string, and creates the
 * group the first time a key appears.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import java.util.HashMap;

public class DisplayedFieldLinker
{
    /**
     * List of all the button groups and their respective displayed fields
     */
    private HashMap buttonGroups = new HashMap();


    public void addToButtonGroup(GroupedDisplayedField radioButtonBookRadioButtonDisplayedFieldUI)
    {
        String groupForField = radioButtonBookRadioButtonDisplayedFieldUI.getKey();
        DisplayedFieldGroup buttonGroup = (DisplayedFieldGroup)this.buttonGroups.get(groupForField);
        // A later field with the same key joins the existing group. HashMap also accepts a null
        // key, so null-keyed fields share one group.
        if (buttonGroup == null)
        {
            buttonGroup = new DisplayedFieldGroup();
            this.buttonGroups.put(groupForField, buttonGroup);
        }
        buttonGroup.add(radioButtonBookRadioButtonDisplayedFieldUI);

    }
}
