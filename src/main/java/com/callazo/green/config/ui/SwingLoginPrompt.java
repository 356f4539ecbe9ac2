/*
 * Shows a modal login dialog with a user name choice and a password field, both bound to fields of
 * an OpenDatabaseEditor. Each promptForLogin call first resets the fields and preselects the user
 * remembered in the INI file, then shows the dialog and blocks until it is hidden. Pressing OK
 * asks the editor to log in and, only if that succeeds, stores the chosen user in the INI file for
 * next time. Cancel, Escape and the window close box all hide the dialog without logging in.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.ini.INIFile;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SwingLoginPrompt
{
    /**
     * Key, within the Configurator section of the INI file, that holds the reference name of the
     * last user who logged in successfully.
     */
    private static final String LAST_USER = "last-user";
    
    private JDialog dialog;
    private EnumerationSwingEditorField userNameField = new EnumerationSwingEditorField("Name: ", false);
    private PasswordTextSwingEditorField passwordField = new PasswordTextSwingEditorField("Password: ");

    private INIFile iniFile;
    private OpenDatabaseEditor openDatabaseEditor;

    /**
     * Outcome of the latest prompt; true once OK was pressed.
     */
    private boolean saveSettings = false;
    private JButton okButton;

    public SwingLoginPrompt(OpenDatabaseEditor openDatabaseEditor, INIFile iniFile, Window parent)
    {
        this.openDatabaseEditor = openDatabaseEditor;
        this.iniFile = iniFile;

        setupUI(parent);
    }

    /**
     * The dialog is built once in the constructor and reused, so this method can be called again;
     * it returns true when the dialog was closed with OK.
     */
    public boolean promptForLogin()
    {
        initialize();
        
        // Queued so the focus request runs on the event thread once the modal dialog is showing,
        // which puts the caret in the password field next to the preselected user name.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                passwordField.requestFocus();
            }
        });
        
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.setLocationRelativeTo(dialog.getParent());

        dialog.setVisible(true);

        return saveSettings;
    }

    private void initialize()
    {
        saveSettings = false;

        userNameField.setEnumerationEditorField(openDatabaseEditor.getUserNameEditorField());
        passwordField.setTextEditorField(openDatabaseEditor.getUserPasswordEditorField());

        // A stored name is selected only if it matches a choice exactly; if it matches none, the
        // field keeps its current value. With no stored name the first choice is selected, and a
        // null or empty choice list leaves the field untouched.
        String lastUserReferenceName = iniFile.getString("Configurator", LAST_USER, null);
        if (lastUserReferenceName != null)
        {
            EnumerationEditorField.EnumerationChoice choice = userNameField.getEditorField().getExactChoice(lastUserReferenceName);
            if (choice != null)
            {
                userNameField.getEditorField().setValue(choice);
            }
        }
        else
        {
            List<EnumerationEditorField.EnumerationChoice> choices = userNameField.getEditorField().getChoices();
            if (choices != null && !choices.isEmpty())
            {
                userNameField.getEditorField().setValue(choices.get(0));
            }
        }

        // Refreshes the Swing component so it shows the value that was set directly on the editor
        // field.
        userNameField.updateState();
    }

    private void saveCurrentStepValues()
    {
        // Nothing is written when there is no current choice, so a previously stored user stays.
        String loginReferenceName = openDatabaseEditor.getUserNameEditorField().getValueOfCurrentChoice();
        if (loginReferenceName != null)
            iniFile.setString("Configurator", LAST_USER, loginReferenceName);
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_3.toString();
    }

    private void setupUI(Window parent)
    {
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setSize(500, 200);
        // The close box is routed to close(false), so it acts like Cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });
        dialog.setTitle("Login");

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        Component fieldsPanel = createFieldsPanel();
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);

        Component buttonPanel = createButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private Component createFieldsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(userNameField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(passwordField.getComponent());

        panel.add(Box.createVerticalGlue());

        return panel;
    }

    private Component createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        Action action = new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        };
        okButton = new JButton(action);

        action = new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        };
        JButton cancelButton = new JButton(action);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0,0,0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }
    
    /**
     * After OK the dialog hides whether or not login succeeds; the INI file is updated only when
     * login returns true.
     */
    private void close(boolean saveSettings)
    {
        this.saveSettings = saveSettings;
        if (saveSettings)
        {
            if (openDatabaseEditor.login())
                saveCurrentStepValues();
        }
        dialog.setVisible(false);
    }
}
