/*
 * Menu action that saves the open definition, if there is one, and then publishes definitions
 * through the service on the calling thread; for a menu click that is the event dispatch thread.
 * An inner interaction answers the service with dialogs. These cover choosing a library for
 * definitions that cannot be placed automatically, a retry/skip/cancel prompt for read-only files,
 * error messages, and a final summary of attempted versus successful counts. Its cancel flag is
 * set only from the read-only prompt and is read back by the service through hasCanceled.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PublishDefinitionsAction extends AbstractAction {
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private SaveMicroblockDefinitionAction saveMicroblockDefinitionAction;

    public PublishDefinitionsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, SaveMicroblockDefinitionAction saveMicroblockDefinitionAction, LanguageInfo languageInfo) {
        super("Publish Definitions", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.saveMicroblockDefinitionAction = saveMicroblockDefinitionAction;
    }

    public void actionPerformed(ActionEvent e) {

        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // With no open editor the save action is not called at all.
        if (editor != null) {
            // The user may have made changes to the current definition.
            saveMicroblockDefinitionAction.save();
        }

        // Publishing runs synchronously here, unlike the library rebuild, so the window stays
        // blocked until it finishes.
        MicroblockDefinitionEditorService.publishDefinitions(librarian, new MyInteraction());
    }


    /**
     * A new instance is created for each publish, so the cancel flag starts false on every run.
     */
    private class MyInteraction implements MicroblockDefinitionEditorService.PublishInteraction {
        private boolean hasCanceled = false;

        public void complete(int attempted, int successful) {
            String message;
            int messageType;
            // For example, 4 attempted and 1 successful gives an error dialog reporting 3
            // failures, while 0 attempted and 0 successful counts as success.
            if (attempted == successful) {
                message = "Published " + successful + " definitions successfully.";
                messageType = JOptionPane.PLAIN_MESSAGE;
            } else {
                message = "Complete. Attempted " + attempted + " but had " + (attempted - successful) + " failures.";
                messageType = JOptionPane.ERROR_MESSAGE;
            }
            // The prefix is added to either outcome message, so the counts reached before
            // cancelling are still shown.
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
            // OK and YES share the value 0; Cancel or closing the dialog returns null to the
            // service.
            if (JOptionPane.showOptionDialog(parent, panel, "Select a Library", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                return null;
            }

            return (String) comboBox.getSelectedItem();
        }

        public void reportError(String error) {
            JOptionPane.showMessageDialog(parent, error);
        }

        /**
         * Throwables are printed to the console only; the user sees no dialog.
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

            // The returned index means 0 for Retry, 1 for Skip, 2 for Cancel, and -1 when the
            // dialog is closed.
            int result = JOptionPane.showOptionDialog(parent, "The file " + file.getAbsolutePath() + " is read only.", "Read Only File", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

            // Cancel sets the flag and then, like Skip or a closed dialog, returns false; only
            // Retry returns true.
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
