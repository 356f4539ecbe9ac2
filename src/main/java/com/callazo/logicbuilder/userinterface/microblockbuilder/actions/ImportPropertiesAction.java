/*
 * Menu action that asks the current definition editor to import properties and also serves as that
 * editor's import interaction, supplying the dialogs the import needs. When there is no current
 * editor, the action does nothing. The editor calls back to choose the import source, to pick an
 * XML file and to report each kind of failure. The source can be a lookup by definition name in
 * the cbs files, a single XML file, no import, or cancel. A small inner panel of three grouped
 * radio buttons maps the selection to an Answer.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

public class ImportPropertiesAction extends AbstractAction implements MicroblockDefinitionEditor.ImportInteraction {
    private Component parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    public ImportPropertiesAction(Component parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super("Import...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }

    public void actionPerformed(ActionEvent e) {
        // Without an open editor there is nothing to import into, so the click is ignored
        // silently.
        if (this.currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null) {
            this.currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor().importProperties(this);
        }
    }

    public Answer whichTypeOfImport(String definitionName) {
        String prompt = "MicroblockBuilder needs the property structure. ";
        ImportPropertiesOptionsPanel importPropertiesOptionsPanel = new ImportPropertiesOptionsPanel(definitionName);
        // Passing the panel as the message puts the radio buttons inside the standard OK/Cancel
        // dialog; null options keep the default buttons.
        int result = JOptionPane.showOptionDialog(parent, importPropertiesOptionsPanel.mainPanel, "Import Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

        // YES_OPTION equals OK_OPTION, so the radio buttons are read only on OK; Cancel or closing
        // the window returns Answer.Cancel.
        if (result == JOptionPane.YES_OPTION) {
            return importPropertiesOptionsPanel.getResult();
        }

        return Answer.Cancel;
    }

    /**
     * Holds the panel and its buttons so the selection can still be read after the modal dialog
     * returns. cbsRadioButton is built in setupUI because its label includes the definition name;
     * the other two buttons are built by field initializers before the constructor body runs.
     */
    private class ImportPropertiesOptionsPanel {
        JPanel mainPanel = new JPanel();
        private JRadioButton cbsRadioButton;
        private JRadioButton xmlRadioButton = new JRadioButton("I'll specify an xml file.");
        private JRadioButton noneRadioButton = new JRadioButton("I don't have the properties yet. This seriously limits what you can do.");

        public ImportPropertiesOptionsPanel(String microblockDefinition)
        {
            setupUI(microblockDefinition);
        }

        private void setupUI(String microblockDefinition) {
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            cbsRadioButton = new JRadioButton("Find the microblock in cbs.xml or mcbs.xml (" + microblockDefinition + "). This ultimately comes from mb.xml and mmb.xml.");

            mainPanel.add(new JLabel("Where should MicroblockBuilder get the properties for this microblock?"));
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(cbsRadioButton);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(xmlRadioButton);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(noneRadioButton);

            // Grouping makes the buttons mutually exclusive. Because the first one is selected by
            // default, the group then keeps exactly one button selected.
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(cbsRadioButton);
            buttonGroup.add(xmlRadioButton);
            buttonGroup.add(noneRadioButton);

            cbsRadioButton.setSelected(true);
        }

        /**
         * For example, choosing the XML option maps to Answer.SingleDefinition. The final branch
         * returns Cancel if no button is selected.
         */
        public Answer getResult() {
            if (cbsRadioButton.isSelected()) {
                return Answer.CBS;
            } else if (xmlRadioButton.isSelected()) {
                return Answer.SingleDefinition;
            } else if (noneRadioButton.isSelected()) {
                return Answer.NoImport;
            } else {
                return Answer.Cancel;
            }
        }
    }

    public File promptForSingleDefinitionFile() {
        // The chooser starts in the working directory every time; unlike the help-ID import, no
        // previous location is remembered.
        JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));

        // The filter is added next to the default accept-all filter rather than replacing it.
        // Directories always pass so the user can navigate into them; other files pass only with a
        // case-insensitive .xml ending, so DEF.XML matches.
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }

                return file.getName().toLowerCase().endsWith(".xml");
            }

            public String getDescription() {
                return "XML Files";
            }
        });

        fileChooser.setMultiSelectionEnabled(false);

        int result = fileChooser.showOpenDialog(parent);
        // Any result other than approve returns null to the editor.
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File selectedFile = fileChooser.getSelectedFile();
        return selectedFile;
    }

    public void errorEncountered(String message) {
        JOptionPane.showMessageDialog(parent, "Failed to import properties: \n" + message);
    }

    public void xmlDefinitionFileNotFound(File expectedLocation) {
        // Shows the file name and its folder separately, so a missing /defs/a.xml is reported as
        // a.xml expected at /defs.
        JOptionPane.showMessageDialog(parent, expectedLocation.getName() + " is missing. Expected it at '" + expectedLocation.getParentFile().getAbsolutePath() + "'");
    }

    public void mustHaveAValidDefinitionNameForCBSImport() {
        JOptionPane.showMessageDialog(parent, "You must have a valid definition name before we can locate the definition in cbs.xml.");
    }

    public void definitionNotFound(String definitionName, File cbsFile) {
        JOptionPane.showMessageDialog(parent, "Definition '" + definitionName + "' not found in cbs.xml or mcbs.xml (" + cbsFile.getAbsolutePath() + ")");
    }
}
