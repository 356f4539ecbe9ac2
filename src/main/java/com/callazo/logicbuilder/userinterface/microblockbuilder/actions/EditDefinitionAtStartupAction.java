package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.OpenFileOnStartupAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionSelectionDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class EditDefinitionAtStartupAction extends AbstractAction {

    private static final String EDIT_DEFINITION_AT_STARTUP = "edit-definition-at-startup";
    private static final String DEFINITION_TO_EDIT = "definition-to-edit";

    private JFrame parent;
    private SelectMicroblockDefinitionAction selectMicroblockDefinitionAction;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;

    public EditDefinitionAtStartupAction(JFrame parent, SelectMicroblockDefinitionAction selectMicroblockDefinitionAction,
                                         Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                         LanguageInfo languageInfo, boolean isAdvancedMode) {

        super("Edit Definition At Startup...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));

        this.parent = parent;
        this.selectMicroblockDefinitionAction = selectMicroblockDefinitionAction;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
    }


    public void actionPerformed(ActionEvent e) {
        OptionDialog optionDialog = new OptionDialog(parent);
        optionDialog.show();
    }


    public void startupComplete() {
        Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);

        boolean editDefinitionAtStartup = pref.getBoolean(EDIT_DEFINITION_AT_STARTUP, false);

        if (!editDefinitionAtStartup) {
            return;
        }

        String definitionToEdit = pref.get(DEFINITION_TO_EDIT, "");

        MicroblockDefinition definition = (MicroblockDefinition) librarian.getDefinition(definitionToEdit);

        if(definition != null) {
            selectMicroblockDefinitionAction.selectDefinition(definition);
        }
    }

    private class OptionDialog {

        private JDialog dialog;
        private JTextField definitionTextField;
        private JRadioButton editDefinitionOnStartupRadioButton;
        private JRadioButton doEditDefinitionOnStartupRadioButton;
        private JButton useCurrentFileButton;

        public OptionDialog(JFrame frame) {
            setupUI(frame);
        }

        public void show() {
            restoreSettings();

            useCurrentFileButton.setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
            dialog.setVisible(true);
        }

        private void restoreSettings() {
            Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);

            boolean editDefinitionAtStartup = pref.getBoolean(EDIT_DEFINITION_AT_STARTUP, false);
            String definitionToEdit = pref.get(DEFINITION_TO_EDIT, "");

            definitionTextField.setText(definitionToEdit);

            if (editDefinitionAtStartup) {
                editDefinitionOnStartupRadioButton.setSelected(true);
            }
        }

        private void saveSettings() {
            Preferences pref = Preferences.userNodeForPackage(OpenFileOnStartupAction.class);

            pref.putBoolean(EDIT_DEFINITION_AT_STARTUP, editDefinitionOnStartupRadioButton.isSelected());
            pref.put(DEFINITION_TO_EDIT, definitionTextField.getText());
        }

        private void setupUI(JFrame frame) {
            JPanel mainPanel = new JPanel(new BorderLayout());

            mainPanel.add(getCenterControls(), BorderLayout.CENTER);
            mainPanel.add(getCloseButton(), BorderLayout.SOUTH);

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            dialog = new JDialog(frame, "Open File On Startup");
            dialog.getContentPane().add(mainPanel);

            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });
            dialog.setSize(600, 200);
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        private Component getCenterControls() {
            JPanel panel = new JPanel();

            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            editDefinitionOnStartupRadioButton = new JRadioButton("Edit definition on startup:");
            doEditDefinitionOnStartupRadioButton = new JRadioButton("Do not edit definition on startup");


            panel.add(doEditDefinitionOnStartupRadioButton);

            panel.add(Box.createVerticalStrut(10));

            panel.add(editDefinitionOnStartupRadioButton);

            panel.add(getDefinitionPanel());

            panel.add(Box.createVerticalGlue());

            editDefinitionOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            doEditDefinitionOnStartupRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            panel.setAlignmentX(Component.LEFT_ALIGNMENT);

            return panel;
        }

        private Component getDefinitionPanel() {
            definitionTextField = new JTextField();

            JPanel panel = new JPanel();

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            useCurrentFileButton = new JButton(new AbstractAction("Use Current") {
                public void actionPerformed(ActionEvent e) {
                    useCurrentDefinition();
                }
            });

            JButton selectFileButton = new JButton(new AbstractAction("Select...") {
                public void actionPerformed(ActionEvent e) {
                    selectDefinition();
                }
            });

            ButtonGroup buttonGroup = new ButtonGroup();

            buttonGroup.add(doEditDefinitionOnStartupRadioButton);
            buttonGroup.add(editDefinitionOnStartupRadioButton);

            doEditDefinitionOnStartupRadioButton.setSelected(true);

            definitionTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

            definitionTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            selectFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            useCurrentFileButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            panel.add(Box.createHorizontalStrut(30));
            panel.add(definitionTextField);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(selectFileButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(useCurrentFileButton);

            return panel;
        }

        private Component getCloseButton() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton closeButton = new JButton(new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });

            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            return panel;
        }

        private void close() {
            dialog.setVisible(false);
            saveSettings();
        }

        private void useCurrentDefinition() {
            MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();

            if(currentMicroblockDefinitionEditor == null) {
                return;
            }

            definitionTextField.setText(currentMicroblockDefinitionEditor.getDefinitionName());
            editDefinitionOnStartupRadioButton.setSelected(true);
        }

        private void selectDefinition() {
            MicroblockDefinition definition = null;

            MicroblockDefinitionEditor currentMicroblockDefinitionEditor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();

            if(currentMicroblockDefinitionEditor != null) {
                definition = (MicroblockDefinition) librarian.getDefinition(currentMicroblockDefinitionEditor.getDefinitionName());
            }

            MicroblockDefinitionSelectionDialog mbSelectionDialog = new MicroblockDefinitionSelectionDialog(dialog, librarian, languageInfo, isAdvancedMode);
            MicroblockDefinition selectedDefinition = mbSelectionDialog.show(definition);

            if(selectedDefinition == null) {
                return;
            }

            definitionTextField.setText(selectedDefinition.getDefinitionName());
        }
    }
}
