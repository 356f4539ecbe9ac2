/*
 * Wraps a PermissionsPanel in an application-modal dialog with OK and Cancel, and reports which
 * one closed it. The panel writes each change straight into the editor while the dialog is open.
 * The caller therefore reads the result from the editor once showDialog returns true.
 */
package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog around a PermissionsPanel with OK and Cancel.
 */
public class PermissionsDialog<E extends PermissionsEditor> extends JDialog
{
    /**
     * Shows the help about permissions.
     */
    public static interface HelpInteraction
    {
        public void showHelp(Component parent, LanguageInfo lookup);
    }

    /**
     * Set only by the OK button; showDialog resets it before each showing.
     */
    private boolean accepted;

    public PermissionsDialog(Window parent, LanguageInfo languageInfo, E editor, HelpInteraction helpInteraction)
    {
        this(parent, languageInfo, editor, helpInteraction, false);
    }

    /**
     * @param readOnly whether the permissions are only shown
     */
    public PermissionsDialog(Window parent, LanguageInfo languageInfo, E editor, HelpInteraction helpInteraction, boolean readOnly)
    {
        // Application modality makes setVisible(true) in showDialog block until dispose is called,
        // which is what lets showDialog return the outcome.
        super(parent, ModalityType.APPLICATION_MODAL);
        String title = languageInfo == null ? null : languageInfo.getText("permissions.dialog.title");
        setTitle(title == null ? "Permissions" : title);
        PermissionsPanel<E> panel = new PermissionsPanel<E>(languageInfo, readOnly);
        // The editor is loaded before pack, so the preferred size covers the vendor boxes the
        // panel builds from it.
        panel.load(editor, helpInteraction);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton okButton = new JButton(getText(languageInfo, "permissions.ok", "OK"));
        JButton cancelButton = new JButton(getText(languageInfo, "permissions.cancel", "Cancel"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel and the window's close button leave this false, so only OK counts as
                // accepting.
                accepted = true;
                dispose();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK and accepts the current settings.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    private static String getText(LanguageInfo languageInfo, String key, String fallback)
    {
        String text = languageInfo == null ? null : languageInfo.getText(key);
        return text == null ? fallback : text;
    }

    /**
     * Shows the dialog until it is closed.
     *
     * @return whether the user pressed OK
     */
    public boolean showDialog()
    {
        // Reset so a dialog shown again does not report an earlier OK.
        accepted = false;
        setVisible(true);
        return accepted;
    }
}
