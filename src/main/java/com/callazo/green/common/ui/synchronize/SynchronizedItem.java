package com.callazo.green.common.ui.synchronize;

/**
 * A control or model that follows the selections made in its synchronization group.
 */
public interface SynchronizedItem
{
    /**
     * Told that the thing identified by selectionID was selected or deselected.
     */
    void select(Object selectionID, boolean isSelected);
}
