package com.callazo.green.builder.foundation.association;

/**
 * Told when the selection in the system tree of the association editor changes: whether anything
 * is selected and whether the selected object has a colour.
 */
public interface AssociationalObjectSelectionObserver
{
    /**
     * ActivityWarehouse stores the two flags as node-selected and node-has-color.
     */
    void selectedChanged(boolean hasSelection, boolean selectionHasColor);
}
