package com.callazo.green.toolscommon.utility.swing;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Message and option dialogs that stay above other windows, for tools whose main window is
 * itself always on top.
 */
public class AlwaysOnTopOptionPane
{
    private AlwaysOnTopOptionPane()
    {
    }

    public static void showMessageDialog(Component parent, String title, Object message, int messageType)
    {
        JOptionPane pane = new JOptionPane(message, messageType);
        show(pane, parent, title);
    }

    /**
     * @return the option chosen (JOptionPane.OK_OPTION...), or JOptionPane.CLOSED_OPTION
     */
    public static int showOptionPane(Component parent, Object message, String title, int optionType, int messageType)
    {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        show(pane, parent, title);
        Object value = pane.getValue();
        // A pressed button leaves an Integer as the value. A dialog closed without one leaves
        // null, which gives CLOSED_OPTION.
        return value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
    }

    private static void show(JOptionPane pane, Component parent, String title)
    {
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setAlwaysOnTop(true);
        // The dialog from createDialog is modal, so this blocks until it closes. Only after that
        // is it disposed.
        dialog.setVisible(true);
        dialog.dispose();
    }
}
