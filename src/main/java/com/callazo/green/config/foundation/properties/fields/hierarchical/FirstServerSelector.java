package com.callazo.green.config.foundation.properties.fields.hierarchical;

import java.util.List;

/**
 * The default implementation for Choosing an Initial Server if null is passed in.
 */
public class FirstServerSelector
{
    /**
     * Set once at construction and cleared after the first successful auto-selection, so the first
     * server is picked at most once per selector.
     */
    private boolean shouldSelectFirstItem;

    public FirstServerSelector(String serverPath, List<HierarchicalServerField.HierarchicalServerChoice> choices)
    {
        //nothing was picked and no server was available yet, so select the first one once servers appear
        shouldSelectFirstItem = (serverPath == null) && choices.isEmpty();
    }

    boolean shouldSelectFirstItem()
    {
        return shouldSelectFirstItem;
    }

    /**
     * Does nothing unless the selector was armed and the refreshed choice list has at least one
     * entry; the list is sorted by display text, so index 0 is the alphabetically first server.
     */
    public void selectFirstItem(HierarchicalServerField field)
    {
        if (shouldSelectFirstItem && !field.getChoices().isEmpty()) //if there's no choice, there's nothing to try and select.
        {
            HierarchicalServerField.HierarchicalServerChoice choice = field.getChoices().get(0);
            field.setValue(choice);
            shouldSelectFirstItem = false;
        }
    }
}
