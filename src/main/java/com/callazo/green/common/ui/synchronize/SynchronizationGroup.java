package com.callazo.green.common.ui.synchronize;

/**
 * Keeps several controls showing the same selection (for example a menu item and a tool bar button
 * of one option, or the radio items of a zoom menu): a selection made in one is passed to all.
 */
public interface SynchronizationGroup
{
    /**
     * An item belongs to a group once; the radio menu item adds itself when it is built with a
     * group.
     */
    void addSynchronizedItem(SynchronizedItem synchronizedItem);

    void removeSynchronizedItem(SynchronizedItem synchronizedItem);

    /**
     * Tells every item of the group that the thing identified by selectionID was selected or
     * deselected.
     */
    void notifySelectionChange(Object selectionID, boolean isSelected);
}
