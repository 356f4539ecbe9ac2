/*
 * Answers DatabaseLord's close-database prompts with Swing dialogs over a given parent window: a
 * confirm-save dialog whose result is returned, and error messages.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.utility.ConfigUtility;

import java.awt.Window;

import javax.swing.JOptionPane;

public class SwingCloseDatabaseInteraction implements DatabaseLord.CloseDatabaseInteraction
{
    private Window parent;

    public SwingCloseDatabaseInteraction(Window parent)
    {
        this.parent = parent;
    }

    public Window getParent()
    {
        return parent;
    }

    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        ConfigConfirmSaveDialog dlg = new ConfigConfirmSaveDialog(parent);
        return dlg.showDialog();
    }

    public void reportError(String error, String title)
    {
        if (title == null)
            title = "Error";

        // Errors longer than 150 characters use the long-message dialog: a 200-character error
        // goes there, while a 100-character one gets a plain message box.
        if (error.length() > 150)
            ConfigUtility.showLongMessageDialog(parent, error, title, JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(parent, error, title, JOptionPane.ERROR_MESSAGE);
    }
}
