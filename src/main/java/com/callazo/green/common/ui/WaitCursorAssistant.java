package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor over a window, and keeps mouse clicks from reaching it, while work runs.
 * Begin and end calls nest: the cursor goes back to normal after as many ends as begins.
 */
public class WaitCursorAssistant
{
    private final Component glassPane;
    private final Window window;
    /**
     * Number of begins not yet ended.
     */
    private int cursorWaitCount;

    /**
     * @param glassPane the window's glass pane
     */
    public WaitCursorAssistant(Component glassPane, Window window)
    {
        this.glassPane = glassPane;
        this.window = window;
        // a visible glass pane takes mouse events only when it has a mouse listener
        glassPane.addMouseListener(new MouseAdapter()
        {
        });
    }

    /**
     * @return an assistant for the window that holds the component, or null if it is not in a
     * Swing window
     */
    public static WaitCursorAssistant getWaitCursorAssistant(Component component)
    {
        // Each call makes a new assistant with its own count and another mouse listener. The ends
        // must go to the same instance as the begins.
        Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        if (window instanceof RootPaneContainer)
        {
            return new WaitCursorAssistant(((RootPaneContainer) window).getGlassPane(), window);
        }
        return null;
    }

    public synchronized void beginWaitCursor()
    {
        cursorWaitCount++;
        // Only the first of nested begins changes the cursor.
        if (cursorWaitCount == 1)
        {
            glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The visible glass pane covers the content and takes its clicks.
            glassPane.setVisible(true);
            // The constructor accepts a null window.
            if (window != null)
            {
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    }

    /**
     * Ends one begin; extra ends are ignored.
     */
    public synchronized void endWaitCursor()
    {
        // Extra ends leave the count at 0 instead of making it negative.
        if (cursorWaitCount == 0)
        {
            return;
        }
        cursorWaitCount--;
        if (cursorWaitCount == 0)
        {
            glassPane.setCursor(Cursor.getDefaultCursor());
            glassPane.setVisible(false);
            if (window != null)
            {
                window.setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    public synchronized int getCursorWaitCount()
    {
        return cursorWaitCount;
    }
}
