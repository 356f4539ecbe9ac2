package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Dialog helpers.
 */
public class DialogUtility
{
    private static final int MAXIMUM_LINES = 20;

    private DialogUtility()
    {
    }

    /**
     * Shows a message like JOptionPane.showMessageDialog; a message of many lines is shown in a
     * scrollable text area instead of growing past the screen.
     */
    public static void showLongMessageDialog(Component parent, String message, String title, int messageType)
    {
        // A null message shows as empty.
        String text = message == null ? "" : message;
        Object shown = text;
        // The -1 limit keeps trailing empty lines, so "a\n\n" counts as 3 lines. Above 20 lines,
        // the text goes into a scroll area.
        if (text.split("\n", -1).length > MAXIMUM_LINES)
        {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            // Caret at 0, so the area opens scrolled to the top.
            area.setCaretPosition(0);
            JScrollPane scrollPane = new JScrollPane(area);
            scrollPane.setPreferredSize(new Dimension(500, 300));
            shown = scrollPane;
        }
        JOptionPane.showMessageDialog(parent, shown, title, messageType);
    }

    /**
     * @return the component itself if it is a window, else the window holding it, or null
     */
    public static Window getWindowAncestor(Component component)
    {
        if (component == null)
            return null;
        // SwingUtilities.getWindowAncestor would look above a window rather than return it.
        if (component instanceof Window)
            return (Window) component;
        return SwingUtilities.getWindowAncestor(component);
    }
}
