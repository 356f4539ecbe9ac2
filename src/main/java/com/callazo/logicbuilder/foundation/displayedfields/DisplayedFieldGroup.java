package com.callazo.logicbuilder.foundation.displayedfields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Displayed Field Group collects displayed fields that belong together, for example
 * Radio Buttons sharing the same group key.  When a change occurs in the group, every
 * displayed field in the group is notified so it can update its own state.
 */
public class DisplayedFieldGroup
{
    /**
     * Holds GroupedDisplayedField entries only; the raw list is cast back when notifying.
     */
    private List groupedDisplayedField = new ArrayList();

    public DisplayedFieldGroup()
    {
    }

	public DisplayedFieldGroup(GroupedDisplayedField displayedField)
	{
		// Goes through add so the field's back-reference to this group is set as well.
		this.add(displayedField);
	}

    public void notifyDisplayedFieldGroupOfChange()
    {
        Iterator iterator = this.groupedDisplayedField.iterator();
        while (iterator.hasNext())
        {
            GroupedDisplayedField displayedField = (GroupedDisplayedField)iterator.next();
            // Every member, including the one whose change started the notification, is told;
            // members must not add to this group during the call or the iterator will fail.
            displayedField.groupChangeOccurred();
        }
    }

    public void add(GroupedDisplayedField displayedField)
    {
        this.groupedDisplayedField.add(displayedField);
        // Keeps the two-way link; a field added to a second group points only to the last one.
        displayedField.setDisplayedFieldGroup(this);
    }
}
