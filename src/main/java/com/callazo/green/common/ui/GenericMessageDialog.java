package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows an information message over a window, titled in the language of the application; a
 * blocking parent is blocked while the message is shown.
 */
public class GenericMessageDialog
{
    private static final String TITLE_KEY = "message-title";

    private GenericMessageDialog()
    {
    }

    public static void displayMessage(BlockingParent blockingParent, LanguageInfo languageInfo, String message)
    {
        if (blockingParent == null)
        {
            // With no blocking parent, the dialog has no owner and nothing is blocked.
            displayMessage((Component) null, languageInfo, message);
            return;
        }
        // showMessageDialog returns only when the dialog closes, so the parent stays blocked for
        // exactly that time. The finally unblocks it even if showing the dialog throws.
        blockingParent.block(true);
        try
        {
            displayMessage(blockingParent.getWindow(), languageInfo, message);
        }
        finally
        {
            blockingParent.block(false);
        }
    }

    public static void displayMessage(Component parent, LanguageInfo languageInfo, String message)
    {
        String title = languageInfo == null ? null : languageInfo.getText(TITLE_KEY);
        // A lookup that returns the key itself is taken as untranslated, as is a missing or empty
        // text.
        if (title == null || title.isEmpty() || title.equals(TITLE_KEY))
            title = "Message";
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the message under the given title; a null or empty title gives the usual one.
     */
    public static void displayMessage(Component parent, LanguageInfo languageInfo, String message, String title)
    {
        if (title == null || title.isEmpty())
        {
            displayMessage(parent, languageInfo, message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
