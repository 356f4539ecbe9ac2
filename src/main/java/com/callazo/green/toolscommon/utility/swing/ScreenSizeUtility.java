/*
 * Clamps a window's size and position to the usable area of its screen, without the task bars.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Keeps windows on the screen.
 */
public class ScreenSizeUtility
{
    private ScreenSizeUtility()
    {
    }

    /**
     * Shrinks the window to the usable area of its screen (without task bars) and moves it inside.
     */
    public static void ensureWindowFitsOnScreen(Window window)
    {
        GraphicsConfiguration configuration = window.getGraphicsConfiguration();
        // A window with no graphics configuration is left as it is.
        if (configuration == null)
            return;
        Rectangle screen = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        Rectangle usable = new Rectangle(screen.x + insets.left, screen.y + insets.top,
                screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom);
        Rectangle bounds = window.getBounds();
        bounds.width = Math.min(bounds.width, usable.width);
        bounds.height = Math.min(bounds.height, usable.height);
        // First the right edge is pulled inside, then the left edge is pushed back to the usable
        // start. For example, with usable x 0 and width 1000, a window at x 900 with width 300
        // moves to x 700.
        bounds.x = Math.max(usable.x, Math.min(bounds.x, usable.x + usable.width - bounds.width));
        bounds.y = Math.max(usable.y, Math.min(bounds.y, usable.y + usable.height - bounds.height));
        window.setBounds(bounds);
    }
}
