/*
 * Runs one global well-known-property pass from the menu. It shows fixed instructions, asks the
 * user to pick a property from WellKnownPropertyConstants, and saves the open editor if it has
 * unsaved changes. It then calls SetWellKnownPropertyGloballyService.confirmEmpty on a SwingWorker
 * thread. A modal ProgressDialog is handed to that call as its progress interaction and blocks the
 * triggering event handler until the worker's finished callback disposes it. The constructor's
 * arguments are stored unchanged and mostly forwarded to the service call.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SetWellKnownPropertyGloballyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SetWellKnownPropertyGloballyAction extends AbstractAction {
    /**
     * All fields are assigned once in the constructor and none is changed afterwards.
     */
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private MicroblockDefinitionEditor.SaveInteraction saveInteraction;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public SetWellKnownPropertyGloballyAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, MicroblockDefinitionEditor.SaveInteraction saveInteraction, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super("Set Well Known Property Globally", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.saveInteraction = saveInteraction;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    /**
     * Cancelling the property choice is the only early exit; the instructions dialog is always
     * shown first and cannot abort.
     */
    public void actionPerformed(ActionEvent e) {
        displayInstructions();        
        final WellKnownProperty wellKnownProperty = selectWellKnownProperty();
        if (wellKnownProperty == null) {
            return;
        }


        // With no open editor there is nothing to save, and the pass still runs.
        MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        if (currentMicroblockDefinitionEditor != null) {
            if (currentMicroblockDefinitionEditor.isModified()) {
                // Only modified editors are saved, so an unchanged editor triggers no save
                // interaction.
                currentMicroblockDefinitionEditor.save(saveInteraction);
            }
        }

        // Built before the worker because the worker's call receives it as the service's progress
        // interaction.
        final ProgressDialog progressDialog = new ProgressDialog(parent);
        final SwingWorker worker = new SwingWorker() {
            // Runs on the worker thread; finished ignores the result, so null is returned.
            public Object construct() {
                // A default ValidationOptions is passed, so no options are customized for this
                // pass.
                MicroblockDefinitionEditorService.ValidationOptions validationOptions = new MicroblockDefinitionEditorService.ValidationOptions();
                // The dummy interaction turns any request from the service to bring an editor
                // forward into a no-op.
                SetWellKnownPropertyGloballyService.confirmEmpty(wellKnownProperty, new DummyEditDefinitionInteraction(), librarian, isAdvancedMode, validationOptions, frameParentHTMLViewer, allHelpIDs, progressDialog, defaultValueSetIdentifier);
                return null;
            }

            public void finished() {
                // Disposing the modal dialog is what lets progressDialog.show() return in
                // actionPerformed.
                progressDialog.close();
            }
        };
        // The worker must start before show, because showing a modal dialog blocks this thread
        // until close disposes it; in the reverse order the work would not begin until the dialog
        // was closed by hand.
        worker.start();
        progressDialog.show();
    }

    /**
     * Progress interaction shown as a modal dialog with a status line, a percentage line and a
     * Cancel button; the button only records a flag, which hasCanceled reports to whoever polls
     * it.
     */
    private class ProgressDialog implements SetWellKnownPropertyGloballyService.ProgressInteraction {
        private JDialog dialog;
        private JLabel statusLabel;
        private JLabel percentageCompleteLabel;
        private JButton cancelButton;
        private boolean hasCanceled = false;

        public ProgressDialog(final JFrame parent) {
            setupUI(parent);
        }

        private void setupUI(final JFrame parent) {
            // Modal, so show() blocks the caller until close() disposes the dialog.
            dialog = new JDialog(parent, true);

            // A single space keeps the empty labels at text height before the first progress
            // report.
            percentageCompleteLabel = new JLabel(" ");
            statusLabel = new JLabel(" ");
            cancelButton = new JButton(new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getStatusPanel(), BorderLayout.CENTER);
            panel.add(getCancelPanel(), BorderLayout.EAST);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            dialog.setTitle("Progress");
            dialog.getContentPane().add(panel);
            dialog.setSize(400, 130);
            // Centers the dialog on the parent frame passed to the constructor.
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        public void show() {
            dialog.setVisible(true);
        }

        private Component getStatusPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(statusLabel);
            panel.add(percentageCompleteLabel);
            panel.add(Box.createVerticalStrut(10));
            return panel;
        }

        private Component getCancelPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(cancelButton);
            panel.add(Box.createVerticalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            return panel;
        }

        private void cancel() {
            // Only sets the flag; nothing in this class stops the running work or closes the
            // dialog.
            hasCanceled = true;
        }

        /**
         * Shows the definition's name and the number as given; for example, 40 becomes "40 %
         * Complete.".
         */
        public void reportProgress(MicroblockDefinition definition, int percentageComplete) {
            statusLabel.setText(definition.getDefinitionName());
            percentageCompleteLabel.setText(percentageComplete + " % Complete.");
        }

        public void close() {
            dialog.dispose();
        }

        public boolean hasCanceled() {
            return hasCanceled;
        }
    }

    /**
     * Informational only: a plain message dialog whose result is ignored, so closing it continues
     * to property selection.
     */
    private void displayInstructions() {
        // The constants class name is taken from the class object, so the text follows a rename.
        final String instructions = "This allows you to mark all microblocks as 'not' using a specific well-known propery.\n\nThis is ONLY used after you add a new well-known property where only a few microblocks use it.\nThis makes it so you can get all the microblocks to validate. This is because if you add a new well-known\nproperty all microblocks will fail validation until you explicitly mark this new well-known property as used\nor not used. This is intentionally done as an integrity check.\n\nThis function won't alter definitions that already have this propertry set (wether empty or not).\n\nBefore you can use this, you must add the new well-known property to\n" + WellKnownPropertyConstants.class.getName() + 
            ".\nYou will be prompted for which well-known property to use after this dialog.";
        JOptionPane.showMessageDialog(parent, new MultilineLabel(instructions), "Instructions/Explainations", JOptionPane.PLAIN_MESSAGE);

    }

    private WellKnownProperty selectWellKnownProperty() {
        // The combo holds every property listed by WellKnownPropertyConstants; with a non-empty
        // list the first one is preselected, and with an empty list the selection is null.
        JComboBox combo = new JComboBox(WellKnownPropertyConstants.listAllWellKnownProperties().toArray());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Select a constant:"), BorderLayout.NORTH);
        panel.add(combo, BorderLayout.SOUTH);
        int result = JOptionPane.showOptionDialog(parent, panel, "Select a constant", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        // Cancel or closing the window yields a non-OK result, which the caller treats as an
        // abort.
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        // Null when nothing is selected, which the caller treats like Cancel.
        return (WellKnownProperty) combo.getSelectedItem();
    }

    /**
     * Passed to confirmEmpty with an empty makeEditorCurrent, so the global pass never switches
     * the visible editor.
     */
    private class DummyEditDefinitionInteraction implements MicroblockDefinitionEditorService.EditDefinitionInteraction {
        public void makeEditorCurrent(MicroblockDefinitionEditor editor) {

        }
    }

}
