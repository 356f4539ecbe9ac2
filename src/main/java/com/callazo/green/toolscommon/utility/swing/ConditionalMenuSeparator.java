/*
 * Adds a separator to a menu only just before an item is added after a mark, so several marks in a
 * row still add just one separator.
 */
package com.callazo.green.toolscommon.utility.swing;

import javax.swing.JMenu;

public class ConditionalMenuSeparator
{
    /**
     * Starts false, so the first aboutToAddMenuItem on a new instance also adds a separator.
     */
    private boolean hasAddedSeparator;
    private JMenu menu;

    public ConditionalMenuSeparator(JMenu menu)
    {
        this.menu = menu;
    }

    public void aboutToAddMenuItem()
    {
        if (!hasAddedSeparator)
        {
            hasAddedSeparator = true;
            menu.addSeparator();
        }
    }

    public void markToAddSeparatorBeforeNextMenuItem()
    {
        hasAddedSeparator = false;
    }
}
