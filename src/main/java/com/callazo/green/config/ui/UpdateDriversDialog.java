/*
 * Drives the Reload Drivers dialog. show loads driver updates into the panel on a worker thread
 * under a wait cursor. Back on the Swing thread it then reports a failure, says all drivers are
 * current, or opens the document-modal dialog. OK saves through the panel on another worker and
 * refreshes the tree with the edited nodes, while Cancel or closing the window discards changes.
 * The dialog and its buttons are built once in the constructor and reused by later show calls.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class UpdateDriversDialog {
    private JDialog dialog;
    private SiteBuilderController siteBuilderController;
    private Window parent;
    /**
     * Shared by both workers: the editor fills it in show, and its edits are read back when the
     * dialog closes.
     */
    private UpdateDriversPanel updateDriversPanel;
    private JButton okButton;
    private JButton cancelButton;

    public UpdateDriversDialog(SiteBuilderController siteBuilderController, Window parent) {
        this.siteBuilderController = siteBuilderController;
        this.parent = parent;

        setupUI();
    }

    public void show(final ReloadDriversEditor editor) {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                editor.initialize(updateDriversPanel);
                return null;
            }

            @Override
            protected void done() {
                // The wait cursor ends before the result is checked, so it is cleared on failure
                // too.
                siteBuilderController.getStatusBar().endWaitCursor();

                // get rethrows any exception from editor.initialize, wrapped, so it lands in the
                // catch below.
                try {
                    get();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(parent, "Unable to load driver updates.", "Reload Drivers",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                //if there are no driver updates to apply, display an information dialog window
                if (editor.getSize() == 0) {
                    JOptionPane.showMessageDialog(parent, "All drivers are up-to-date.");
                } else {
                    updateDriversPanel.show(editor);
                    // Buttons may still be disabled from an earlier save, so they are re-enabled
                    // before each display.
                    setEnabled(true);
                    // For a modal dialog this call blocks until close hides the dialog.
                    dialog.setVisible(true);
                }
            }
        };


        siteBuilderController.getStatusBar().beginWaitCursor();
        // execute returns at once, so the UI stays responsive while initialize runs.
        worker.execute();
    }

    private void setupUI() {
        // Guards against building the UI twice.
        if (dialog != null) {
            return;
        }

        // Document modality blocks input to the parent and other windows in its document, while
        // unrelated top-level windows stay usable.
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);

        // Closing the window behaves like Cancel.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                UpdateDriversDialog.this.close(false);
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);

        panel.add(createUpdateDriversPanel(), BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Pressing Enter in the dialog triggers OK and so saves.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.setSize(500, 500);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setTitle("Reload Drivers");
    }

    private Component createUpdateDriversPanel() {
        updateDriversPanel = new UpdateDriversPanel(dialog, true);
        return updateDriversPanel.asComponent();
    }

    //create the "OK" and "Cancel" button panel
    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        okButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                UpdateDriversDialog.this.close(true);
            }
        });

        cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                UpdateDriversDialog.this.close(false);
            }
        });


        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    /**
     * true saves on a worker and hides the dialog when that finishes; false discards the panel's
     * edits and hides it at once.
     */
    private void close(boolean saveChanges) {
        if (saveChanges) {
            saveChangesAndCloseDialog();
        } else {
            updateDriversPanel.close(false);   //false indicates to not save any changes made
            dialog.setVisible(false);
        }
    }

    private void saveChangesAndCloseDialog() {
        SwingWorker<List<CoreNode>, Void> worker = new SwingWorker<List<CoreNode>, Void>() {
            @Override
            protected List<CoreNode> doInBackground() throws Exception {
                setEnabled(false);
                // The panel returns the equipment nodes it changed, which done() checks for null.
                List<CoreNode> allUpdatedEquipmentInstances = updateDriversPanel.close(true);   //true indicates to save the changes made while the dialog was open
                setEnabled(true);
                return allUpdatedEquipmentInstances;
            }

            @Override
            protected void done() {
                try {
                    //Update the tree view with the nodes that were edited.
                    List<CoreNode> allUpdatedEquipmentInstances = get();
                    if (allUpdatedEquipmentInstances != null) {
                        siteBuilderController.getTreeViewLord().updateNodes(allUpdatedEquipmentInstances);    //must update tree nodes on swing thread
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(dialog, "Unable to save driver changes.", "Reload Drivers",
                            JOptionPane.ERROR_MESSAGE);
                }

                // The dialog is hidden whether or not the save succeeded.
                dialog.setVisible(false);
            }
        };

        worker.execute();
    }

    /**
     * Toggles both buttons together so neither can start another close while one is running.
     */
    private void setEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }
}
