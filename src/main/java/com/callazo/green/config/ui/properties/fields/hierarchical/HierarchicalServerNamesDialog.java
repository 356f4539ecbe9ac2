/*
 * Shows a modal dialog around a HierarchicalServerNamesSwingEditorField bound to the editor's
 * server list. show builds a new dialog each time and blocks until it is disposed. OK, Cancel and
 * the window's close box all end in close, which asks the editor to finish editing. When a save
 * fails, the user is told and the dialog stays open; otherwise the view and the editor are cleaned
 * up and the dialog is disposed.
 */
package com.callazo.green.config.ui.properties.fields.hierarchical;

import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Modal dialog for editing the system's list of hierarchical servers outside the system
 * properties. OK saves through the editor (a fatal error keeps the dialog open), Cancel or
 * closing the window throws the changes away.
 */
public class HierarchicalServerNamesDialog
{
    private final Window parent;
    private JDialog dialog;
    private HierarchicalServerNamesEditor editor;
    private HierarchicalServerNamesSwingEditorField serverNamesField;

    public HierarchicalServerNamesDialog(Window parent)
    {
        this.parent = parent;
    }

    /**
     * Shows the dialog and returns when it is closed.
     */
    public void show(HierarchicalServerNamesEditor editor)
    {
        this.editor = editor;
        // Document modal, so setVisible below blocks until close disposes the dialog.
        dialog = new JDialog(parent, "Hierarchical Servers", Dialog.ModalityType.DOCUMENT_MODAL);
        // The close box is routed through close(false), so it behaves like Cancel and still cleans
        // up.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

        serverNamesField = new HierarchicalServerNamesSwingEditorField();
        serverNamesField.setHierarchicalServerNamesField(editor.getHierarchicalServerNamesField());

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(true));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(false));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(serverNamesField.getComponent(), BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(mainPanel);
        // Pressing Enter triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * editingComplete is called with the caller's choice in both cases, but its result matters
     * only for OK. Example: OK with an invalid server gives false and true, so the message shows
     * and the dialog stays open; Cancel closes whatever it returns.
     */
    private void close(boolean saveChanges)
    {
        // A cancel closes even when the editor reports fatal errors.
        if (!editor.editingComplete(saveChanges) && saveChanges)
        {
            JOptionPane.showMessageDialog(dialog, "The hierarchical servers have errors that must be corrected first.",
                                          "Hierarchical Servers", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The view drops its observer on the editor's field before the editor itself is cleaned
        // up.
        serverNamesField.cleanup();
        editor.cleanup();
        dialog.dispose();
    }
}
