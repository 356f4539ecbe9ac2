/*
 * Menu action that rebuilds the microblock libraries on a SwingWorker. It passes the service the
 * current definition editor, the librarian and a nested reporter. The reporter extends the
 * rebuild-resources reporter and answers the service's questions with modal dialogs: whether to
 * save the modified definition, whether to publish pending definitions, which library an unplaced
 * definition belongs in, and whether to retry a read-only file. Choosing Cancel in the read-only
 * prompt sets a flag that the service can poll through hasCanceled, and the flag also changes the
 * wording of the final summary.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class GenerateMicroblockLibraries extends AbstractAction {
    private Window parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    public GenerateMicroblockLibraries(Window parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super("Rebuild Microblock Libraries...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }

    public void actionPerformed(ActionEvent e) {
        // The rebuild runs in doInBackground, off the event dispatch thread, so any reporter
        // callback the service makes synchronously runs on the worker thread. The current editor
        // is read when the worker starts, not when the action fires.
        SwingWorker swingWorker = new SwingWorker() {
            protected Object doInBackground() throws Exception {
                MicroblockDefinitionEditorService.generateMicroblockLibraries(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor(), librarian, new SwingProcessReporter(parent, "Rebuild Microblock Libraries"));

                return null;
            }
        };

        swingWorker.execute();
    }

    /**
     * Keeps its own parent reference for the dialogs below. hasCanceled starts false and is only
     * ever set, never cleared; a new reporter is created for each rebuild, so the flag covers
     * exactly one run.
     */
    public static class SwingProcessReporter extends RebuildPropertyResourcesAction.SwingProcessReporter
            implements MicroblockDefinitionEditorService.GenerateMicroblockLibrariesInteraction
    {
        private boolean hasCanceled = false;
        private Window parent;

        public SwingProcessReporter(Window parent, String title) {
            super(parent, title);
            this.parent = parent;
        }

        public boolean promptToSaveCurrentMicroblock() {
            int result = JOptionPane.showConfirmDialog(parent, "The current definition has been modified. Would you like to save it now? If not, it will not be included in the library.", "Save?", JOptionPane.YES_NO_OPTION);

            // Only an explicit Yes returns true; No or closing the dialog returns false, which the
            // prompt text says leaves the definition out.
            return result == JOptionPane.YES_OPTION;
        }


        public boolean promptToPublishDefinitions() {
            int result = JOptionPane.showConfirmDialog(parent, "There are unpublished definitions. Would you like to publish them now? If not, these will not be included in the library.", "Publish?", JOptionPane.YES_NO_OPTION);
            return result == JOptionPane.YES_OPTION;
        }

        public void complete(int attempted, int successful) {
            String message;
            int messageType;
            // For example, 5 attempted and 5 successful gives a plain "Published 5 definitions
            // successfully.", while 5 attempted and 3 successful gives an error dialog reporting 2
            // failures.
            if (attempted == successful) {
                message = "Published " + successful + " definitions successfully.";
                messageType = JOptionPane.PLAIN_MESSAGE;
            } else {
                message = "Complete. Attempted " + attempted + " but had " + (attempted - successful) + " failures.";
                messageType = JOptionPane.ERROR_MESSAGE;
            }
            // The cancel prefix is added after either message is chosen, so a cancelled run still
            // reports the counts reached before it stopped.
            if (hasCanceled) {
                message = "Option was canceled. Before cancelation occured: " + message;
            }
            JOptionPane.showMessageDialog(parent, message, "Publish Definitions", messageType);
        }

        public String promptForLibrary(Definition definition, String[] availableLibraries) {
            JComboBox comboBox = new JComboBox<String>(availableLibraries);
            comboBox.setEditable(false);
            comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            panel.add(new MultilineLabel("Could not automatically determine where '" + definition.getDefinitionName() + "' goes. Please select a library:"));
            panel.add(Box.createVerticalStrut(5));
            panel.add(comboBox);
            // YES_OPTION and OK_OPTION share the value 0, so only OK passes; Cancel or closing the
            // dialog gives null. Null options make the pane use its default OK/Cancel buttons.
            if (JOptionPane.showOptionDialog(parent, panel, "Select a Library", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                return null;
            }

            // The combo box is non-editable and built from availableLibraries, so the result is
            // one of those entries, or null if the array was empty.
            return (String) comboBox.getSelectedItem();
        }

        public void reportError(String error) {
            JOptionPane.showMessageDialog(parent, error);
        }

        /**
         * Throwables go only to the console, with the message on standard output and the stack
         * trace on standard error; no dialog is shown.
         */
        public void reportError(Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        public void writing(String definitionName) {
            System.out.println("Writing " + definitionName);
        }

        public boolean fileIsReadOnly(File file) {
            String[] options = new String[]{"Retry", "Skip", "Cancel"};

            // The returned index is the position in options: 0 for Retry, 1 for Skip, 2 for
            // Cancel, or CLOSED_OPTION (-1) if the dialog is dismissed.
            int result = JOptionPane.showOptionDialog(parent, "The file " + file.getAbsolutePath() + " is read only.", "Read Only File", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

            // Cancel records the cancellation and then falls through to return false, like Skip. A
            // dismissed dialog also returns false but leaves the flag unset.
            if (result == 2) {
                hasCanceled = true;
            }

            if (result == 0) {
                return true;
            }

            return false;
        }

        public boolean hasCanceled() {
            return hasCanceled;
        }
    }
}
