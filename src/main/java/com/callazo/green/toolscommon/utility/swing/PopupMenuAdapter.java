package com.callazo.green.toolscommon.utility.swing;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A popup menu listener that does nothing, for subclasses that need only some of the events.
 */
public class PopupMenuAdapter implements PopupMenuListener
{
    /**
     * Every method is empty, so a subclass overrides only the events it needs.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
    }
}
