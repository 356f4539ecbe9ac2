package com.callazo.green.common.ui;

import java.awt.Image;
import java.awt.Window;

/**
 * A window that dialogs are shown over, and that can be blocked (input refused, wait cursor) while
 * long work runs.
 */
public interface BlockingParent
{
    /**
     * The window used as owner of dialogs shown over it.
     */
    public Window getWindow();

    /**
     * @return the icon for dialogs shown over this window, may be null
     */
    public Image getIconImage();

    /**
     * @param block true to refuse user input until called again with false
     */
    public void block(boolean block);
}
