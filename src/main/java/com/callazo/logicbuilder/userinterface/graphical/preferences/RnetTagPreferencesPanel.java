/*
 * The Rnet tag tab of the preferences dialog. It stacks an instruction label, an inner tabbed pane
 * of three custom-type sub-panels (binary, analog, multistate) and a row of import/export buttons.
 * The ChoiceEditor arrives through setChoiceEditor before preDisplay, which passes it to every
 * sub-panel. postDisplay finishes each sub-panel, writes the edits to file when saved, and then
 * clears the editor here and in the sub-panels. Import and export hand the work to the editor and
 * give it a callback that opens a file chooser.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

public class RnetTagPreferencesPanel implements PreferencesDialog.PreferencesPanel {

    private Dialog parent;
    private ChoiceLord choiceLord;
    private ServiceDirector serviceDirector;
    private JPanel mainPanel;
    private JTabbedPane tabbedPane;
    private LanguageInfo languageInfo;
    private List<LogicBuilderCustomTypePanel> preferencesPanels;
    private InternationalizedButton importChoicesButton;
    private InternationalizedButton exportChoicesButton;
    private InternationalizedTitledBorder importExportTitledBorder;
    /**
     * Holds the editor only while the dialog is open; it is null before the first setChoiceEditor
     * and after each postDisplay. Import and export call it directly, so they depend on the dialog
     * having set it.
     */
    private ChoiceEditor choiceEditor;

    /**
     * Builds the whole UI at once, using the language current at construction time. Later language
     * changes arrive through languageInfoChanged.
     */
    public RnetTagPreferencesPanel(Dialog parent, ChoiceLord choiceLord,
                                          ServiceDirector serviceDirector,
                                          InternationalizationLord internationalizationLord) {
        this.parent = parent;
        this.choiceLord = choiceLord;
        this.serviceDirector = serviceDirector;
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        setupUI(internationalizationLord);
    }

    private void setupUI(InternationalizationLord internationalizationLord) {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(createInstructionsPanel(), BorderLayout.NORTH);
        mainPanel.add(getTabPanel(internationalizationLord), BorderLayout.CENTER);
        mainPanel.add(getImportExportButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    }

    private Component createInstructionsPanel() {
        // The instruction text is a literal, so languageInfoChanged leaves it unchanged.
        String text = "Here you can add/remove custom Rnet tags for use in ZS or WS sensors.";
        MultilineLabel instructions = new MultilineLabel(text);
        instructions.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
        return instructions;

    }

    /**
     * Sub-panels are added in list order, so list index i is inner tab i, which
     * languageInfoChanged relies on.
     */
    private JComponent getTabPanel(InternationalizationLord internationalizationLord) {
        tabbedPane = new JTabbedPane();
        instantiateTabs(internationalizationLord);
        for (LogicBuilderCustomTypePanel logicBuilderCustomTypePanel : preferencesPanels) {
            tabbedPane.add(logicBuilderCustomTypePanel.getComponent());
        }
        return tabbedPane;
    }

    /**
     * One sub-panel per Rnet tag kind, each editing the ChoiceEditor.UserChoice passed to it.
     */
    private void instantiateTabs(InternationalizationLord internationalizationLord) {
        preferencesPanels = new ArrayList<LogicBuilderCustomTypePanel>();
        preferencesPanels.add(new LogicBuilderRnetCustomTypePanel(parent, ChoiceEditor.UserChoice.BinaryRnetTag, internationalizationLord));
        preferencesPanels.add(new LogicBuilderRnetCustomTypePanel(parent, ChoiceEditor.UserChoice.AnalogRnetTag, internationalizationLord));
        preferencesPanels.add(new LogicBuilderRnetCustomTypePanel(parent, ChoiceEditor.UserChoice.MultistateRnetTag, internationalizationLord));
    }

    private JPanel getImportExportButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The title comes from a resource key and is refreshed in languageInfoChanged.
        importExportTitledBorder = new InternationalizedTitledBorder("Import/Export_all_custom_Rnet_Tags", languageInfo);
        panel.setBorder(BorderFactory.createCompoundBorder(importExportTitledBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        importChoicesButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "import",
                "import.png", null, "import-category-choices-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                importChoices();
            }
        }, languageInfo);
        exportChoicesButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "export",
                "export.png", null, "export-category-choices-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                exportChoices();
            }
        }, languageInfo);
        buttonPanel.add(importChoicesButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(exportChoicesButton);
        buttonPanel.add(Box.createHorizontalGlue());
        panel.add(buttonPanel);
        return panel;
    }

    /**
     * The editor drives the import and asks this callback for the file. Export uses the same
     * chooser.
     */
    private void importChoices() {
        choiceEditor.importChoices(new ChoiceEditor.ImportChoicesInteraction() {
            @Override
            public File promptForFile() {
                return promptForFileGeneral();
            }
        });
    }

    /**
     * Offers the "choices" extension filter preselected and opens modally over the preferences
     * dialog. Returns null when the user does not approve a file, for example on Cancel.
     */
    private File promptForFileGeneral() {
        JFileChooser chooser = new JFileChooser();
        FileFilter extensionFileFilter = new ExtensionFileFilter("Choices", "choices");
        chooser.addChoosableFileFilter(extensionFileFilter);
        chooser.setFileFilter(extensionFileFilter);
        int returnVal = chooser.showOpenDialog(parent);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }


    private void exportChoices() {
        choiceEditor.exportChoices(new ChoiceEditor.ExportChoicesInteraction() {
            @Override
            public File promptForFile() {
                return promptForFileGeneral();
            }
        });
    }

    public Component getComponent() {
        return mainPanel;
    }

    public String getTabNameResourceKey() {
        return "edit-rnet-tags";
    }

    /**
     * PreferencesDialog.show calls setChoiceEditor before this, so the sub-panels receive that
     * dialog opening's editor.
     */
    public void preDisplay() {
        updateSubPanelsOfChoiceEditor();
    }

    public void setChoiceEditor(ChoiceEditor choiceEditor) {
        this.choiceEditor = choiceEditor;
    }

    private void updateSubPanelsOfChoiceEditor() {
        for (LogicBuilderCustomTypePanel logicBuilderCustomTypePanel : preferencesPanels) {
            logicBuilderCustomTypePanel.setChoiceEditor(choiceEditor);
        }
    }

    /**
     * Sub-panels finish first so their pending edits are in the editor before it is written. The
     * write happens only on save.
     */
    public void postDisplay(boolean save) {
        for (LogicBuilderCustomTypePanel logicBuilderCustomTypePanel : preferencesPanels) {
            logicBuilderCustomTypePanel.postDisplay();
        }
        if (save) {
            choiceEditor.saveAndWriteToFile();
        }
        // Clearing the editor and then pushing null to the sub-panels leaves no stale editor in
        // any of them; the next show supplies a new one.
        choiceEditor = null;
        updateSubPanelsOfChoiceEditor();
    }

    /**
     * Missing tab texts fall back to the raw resource key, with a message printed to standard
     * output.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        importExportTitledBorder.languageInfoChanged(languageInfo);
        importChoicesButton.languageInfoChanged(languageInfo);
        exportChoicesButton.languageInfoChanged(languageInfo);
        for (int index = 0; index < preferencesPanels.size(); index++) {
            LogicBuilderCustomTypePanel preferencesPanel = preferencesPanels.get(index);
            String tabTitle = languageInfo.getText(preferencesPanel.getTabNameResourceKey());
            if (tabTitle == null) {
                System.out.println("No resource for " + preferencesPanel.getTabNameResourceKey());
                tabTitle = preferencesPanel.getTabNameResourceKey();
            }
            tabbedPane.setTitleAt(index, tabTitle);
            preferencesPanel.languageInfoChanged(languageInfo);
        }
        tabbedPane.setFont(languageInfo.getFont());
    }

    private class LogicBuilderRnetCustomTypePanel extends LogicBuilderCustomTypePanel {

        private LogicBuilderRnetCustomTypePanel(Dialog parent, ChoiceEditor.UserChoice editedChoiceType,
                                                InternationalizationLord internationalizationLord) {
            super(parent, editedChoiceType, internationalizationLord);
        }

        /**
         * The inner tab's title key comes from the UserChoice this panel edits.
         */
        @Override
        public String getTabNameResourceKey() {
            return editedChoiceType.getDisplayNameKey();
        }

        @Override
        protected void setupUI() {
            super.setupUI();
            // Shows each entry as its resource key followed by its value in parentheses. For
            // example, key k with value 3 renders as "k (3)". The cast expects every list element
            // to be a Choice.
            choiceList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    final Choice choice = (Choice) value;
                    value = choice.getResourceKey() + " (" + choice.getValue() + ")";
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
        }
    }

    /**
     * Used by the dialog's Help button when this tab is selected.
     */
    @Override
    public String getHelpID() {
        return "preferences_rnet_tags";
    }
}
