/*
 * Shows a reusable modal dialog that asks the user for a property's internal name and returns the
 * typed text, or null when the user cancels. promptForNewName builds the dialog on first use,
 * seeds the text field with the old name, then blocks in setVisible until close hides the dialog.
 * OK, Enter, Cancel, Escape and the window's close box all end in close, which records through the
 * shared saveSettings flag whether the text should be kept. A separate error box tells the user
 * that no property is selected.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.MultilineLabel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class SwingEditPropertyExternalNameInteraction implements MicroblockDefinitionDisplayedFieldEditor.EditPropertyExternalNameInteraction {
    /**
     * Only used to find the owner window for the dialog and for the error message box.
     */
    private JComponent parent;
    /**
     * One field instance is reused for every prompt, so its text must be reset before each
     * showing.
     */
    private JTextField textField = new JTextField();
    private JDialog dialog;
    /**
     * Written by close just before the dialog hides and read after setVisible returns; true means
     * OK or Enter was used.
     */
    private boolean saveSettings = false;

    public SwingEditPropertyExternalNameInteraction(JComponent parent) {
        this.parent = parent;
    }

    /**
     * @return <code>null</code> if the operation was canceled
     */
    public String promptForNewName(String oldName) {
        setupUI();
        // The dialog is reused, so a previous OK would otherwise count as confirmation if this
        // prompt is cancelled.
        saveSettings = false;
        textField.setText(oldName);
        // For example, a user who changes "expander" to "open expander" and presses Enter gets
        // "open expander" back; pressing Escape returns null.
        if (!promptUserForNewValue())
            return null;
        return textField.getText();
    }

    private boolean promptUserForNewValue() {
        // Queued before the blocking call so the focus request runs once the modal dialog is on
        // screen rather than before it exists.
        requestFocusOnTextField();
        // Blocks here because the dialog is modal, and returns only after close has set
        // saveSettings and hidden it.
        dialog.setVisible(true);
        return saveSettings;
    }

    private void requestFocusOnTextField() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textField.requestFocus();
            }
        });
    }

    private void setupUI() {
        // Built once per instance; later prompts reuse the same dialog, listeners and text field.
        if (dialog != null)
            return;

        // Document modality blocks input to the owner window's document while the prompt is open.
        dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Internal Name", Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setSize(new Dimension(500, 250));
        dialog.setLocationRelativeTo(dialog.getParent());
        // createMainPanel must run after the dialog exists, because the button panel sets the
        // dialog's default button.
        dialog.getContentPane().add(createMainPanel());
        setupDialogCloseHandling();
        addEscapeHandler();
    }

    private void setupDialogCloseHandling() {
        // Stops the close box from hiding the dialog by itself, so windowClosing can route it
        // through close(false) and record a cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
    }

    private void addEscapeHandler() {
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape cancels whichever
        // child has the focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    close(false);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return mainPanel;
    }

    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getHeader(), BorderLayout.NORTH);
        panel.add(textField, BorderLayout.SOUTH);
        return panel;
    }

    private JComponent getHeader() {
        String instructions =
              "Enter the property's internal name. This is used in Search/Replace and the scripting tool.\n" +
              "This will likely be the name seen to the left of the field, however because this name must\n" +
              "be unique within a single microblock, it may have additional qualifiers in cases where there\n" +
              "would otherwise be duplicates.\n\n" +
              "   Example: Floating motor has two fields named 'expander', but internally one is\n" +
              "            'open expander' and the other is 'close expander'.";
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(new MultilineLabel(instructions));
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return panel;
    }

    private JComponent createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Makes Enter in the text field act as OK.
        dialog.getRootPane().setDefaultButton(okButton);

        return panel;
    }

    /**
     * Uses its own message box owned by the parent's window and does not touch the name dialog.
     */
    public void reportNoPropertySelected() {
        JOptionPane.showMessageDialog(
            SwingUtilities.windowForComponent(parent),
            "You must select a property field on the right side",
            "Error",
            JOptionPane.ERROR_MESSAGE
        );
    }

    private void close(boolean saveSettings) {
        // The flag must be set before hiding, because hiding releases the blocked setVisible call
        // that then reads it.
        this.saveSettings = saveSettings;
        dialog.setVisible(false);
    }
}
