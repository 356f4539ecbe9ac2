package com.callazo.green.toolscommon.utility.swing;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * A hierarchy listener told when its component becomes shown on screen or stops being shown
 * (through its own visibility or a parent's).
 */
public abstract class VisibilityHierarchyAdapter implements HierarchyListener
{
    public void hierarchyChanged(HierarchyEvent e)
    {
        // Hierarchy events also come for parent and other changes. Only a change of showing counts
        // here.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
            return;
        if (e.getComponent().isShowing())
            componentShown();
        else
            componentHidden();
    }

    /**
     * Both default to nothing, so a subclass overrides only the one it needs.
     */
    public void componentShown()
    {
    }

    public void componentHidden()
    {
    }
}
