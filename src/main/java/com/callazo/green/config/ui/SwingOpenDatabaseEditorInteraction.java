/*
 * Presents the open-database and new-database prompts as Swing dialogs: errors, plain messages,
 * the lock-override question, the confirm-save dialog and the read-only server-properties choice.
 * The dialogs' parent window is either given directly or found on first use from an owner
 * component through updateParent, which every method that shows a dialog calls first. The
 * version-mismatch and upgrade callbacks show nothing; the upgrade one returns false.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.ConfigUtility;

import java.awt.Component;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingOpenDatabaseEditorInteraction implements OpenDatabaseEditor.OpenDatabaseInteraction, DatabaseLord.NewDatabaseInteraction
{
    private Window parent;
    private Component owner;

    public SwingOpenDatabaseEditorInteraction(Window parent)
    {
        this.parent = parent;
    }

    public SwingOpenDatabaseEditorInteraction(Component owner)
    {
        this.owner = owner;
    }

    /**
     * Once a parent is known it is kept. When the object was built from an owner component, the
     * window is looked up lazily, so the owner only needs to be inside a window when the first
     * dialog appears; a null result is looked up again on the next call.
     */
    private void updateParent()
    {
        if (parent != null)
            return;
        
        parent = SwingUtilities.getWindowAncestor(owner);
    }

    public boolean informUserNoSystemsAreAvailable()
    {
        updateParent();
        
        JOptionPane.showMessageDialog(parent, "There are no systems available", "Error opening database", JOptionPane.ERROR_MESSAGE);

        // Always returns false after showing the message.
        return false;
    }

    public void displayMessage(String message)
    {
        updateParent();
        JOptionPane.showMessageDialog(parent, message);
    }

    public void informUserLanguagePacksAreMissing(String message)
    {
        updateParent();
        ConfigUtility.showLongMessageDialog(parent, message, "Missing Language Packs", JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber)
    {
        // nothing currently done here w/ swing editor
    }

    public void reportInvalidUserNameAndOrPassword(boolean passwordLockout, int lockoutDuration)
    {
        updateParent();
        String message;
        // The lockout duration is passed to the message as a plain string, so 1000 appears as
        // "1000", not "1,000" as MessageFormat's number formatting would show it.
        if (passwordLockout)
            message = MessageFormat.format("Login retry attempts exceeded. Operator has been locked out for {0} minutes.",
                                           Integer.toString(lockoutDuration));
        else
            message = "Invalid password entered. Passwords are case-sensitive.";

        JOptionPane.showMessageDialog(parent, message, "Error Logging In", JOptionPane.ERROR_MESSAGE);
    }

    public boolean informUserDatabaseRequiresUpgrade(OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo)
    {
        return false;
    }

    public boolean promptToOverrideLockedDatabase()
    {
        updateParent();
        return JOptionPane.showConfirmDialog(parent, ConfigResource.IDS_DATABASE_LOCK_OVERRIDE,
                                             "Override Lock?", JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    public void reportError(String error, String title)
    {
        updateParent();
        if (title == null)
            title = "Error";

        // Messages over 150 characters go to the long-message dialog; shorter ones get a plain
        // error box.
        if (error.length() > 150)
            ConfigUtility.showLongMessageDialog(parent, error, title, JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(parent, error, title, JOptionPane.ERROR_MESSAGE);
    }

    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        updateParent();
        ConfigConfirmSaveDialog dlg = new ConfigConfirmSaveDialog(parent);
        return dlg.showDialog();
    }

    public boolean informUserServerPropertiesIsReadOnly()
    {
        updateParent();
        // With custom options the dialog returns the chosen index: 0 for "Continue Anyway" (equal
        // to YES_OPTION), 1 for "Retry" (equal to NO_OPTION), or CLOSED_OPTION when dismissed. So
        // true means Retry, and continuing or closing returns false.
        String[] options = new String[] {"Continue Anyway", "Retry"};
        int result = JOptionPane.showOptionDialog(parent, ConfigResource.IDS_ERROR_SETTING_DEFAULT_SYSTEM,
                                                  "Error Setting Default System",
                                                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                                  null, options, null);

        return (result == JOptionPane.NO_OPTION);
    }
}
