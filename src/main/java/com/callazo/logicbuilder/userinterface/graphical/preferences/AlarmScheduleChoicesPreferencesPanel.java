/*
 * Builds the preferences tab for editing user choices: an optional legacy INI import section on
 * top, a tabbed pane with one sub-panel per choice type, and import/export buttons at the bottom.
 * Every action runs through the ChoiceEditor handed in by setChoiceEditor, so that call must come
 * before preDisplay or any button press. preDisplay passes the editor to each sub-panel.
 * postDisplay lets each sub-panel finish, saves if asked, then clears the editor here and in every
 * sub-panel.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.Feature;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportChoicesFromINIAction;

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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

public class AlarmScheduleChoicesPreferencesPanel implements PreferencesDialog.PreferencesPanel {
    /**
     * Owner window for the file chooser and the INI import interaction; it is also passed to every
     * sub-panel.
     */
    private Dialog parent;
    private ChoiceLord choiceLord;
    private ServiceDirector serviceDirector;

    private JPanel mainPanel;

    /**
     * Tab index i shows preferencesPanels index i; languageInfoChanged depends on this when it
     * sets the titles.
     */
    private JTabbedPane tabbedPane;
    private LanguageInfo languageInfo;

    /** List of preferences panels: one per type */
    private List<LogicBuilderCustomTypePanel> preferencesPanels;
    /**
     * These three import-section fields are created only when the import section is built, so they
     * stay null while the feature suppresses it.
     */
    private InternationalizedButton importINIButton;
    private MultilineLabel importINIInstructions;
    private InternationalizedTitledBorder importINITitledBorder;

    private InternationalizedButton importChoicesButton;
    private InternationalizedButton exportChoicesButton;
    private InternationalizedTitledBorder importExportTitledBorder;
    /**
     * Supplied from outside through setChoiceEditor, and set back to null by postDisplay.
     */
    private ChoiceEditor choiceEditor;


    public AlarmScheduleChoicesPreferencesPanel(Dialog parent, ActionLord actionLord,
                                                ChoiceLord choiceLord, ServiceDirector serviceDirector,
                                                InternationalizationLord internationalizationLord) {
        this.parent = parent;
        this.choiceLord = choiceLord;
        this.serviceDirector = serviceDirector;
        // The language info is read before setupUI because the borders, labels and buttons take
        // their text and font from it.
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        setupUI(actionLord, internationalizationLord);
    }

    private void setupUI(ActionLord actionLord, InternationalizationLord internationalizationLord) {
        mainPanel = new JPanel();

        // BorderLayout puts the optional import section at the top, the tabs in the centre and the
        // import/export buttons at the bottom.
        mainPanel.setLayout(new BorderLayout());

        // Import EMS INI panel
        if (!Feature.SuppressImportFromLegacyEIKON.isSupported()) {
            // This feature check must match the one in languageInfoChanged; otherwise that method
            // would touch fields that were never created.
            mainPanel.add(getImportPanel(actionLord), BorderLayout.NORTH);
        }

        mainPanel.add(getTabPanel(internationalizationLord), BorderLayout.CENTER);
        mainPanel.add(getImportExportButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    }

    /**
     * The border, instructions label and button are kept in fields so that languageInfoChanged can
     * localise them again later.
     */
    private Component getImportPanel(ActionLord actionLord) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        importINITitledBorder = new InternationalizedTitledBorder("import-ems-ini-header", languageInfo);
        // The compound border puts 10 pixels of padding inside the titled border on the left,
        // right and bottom, with none at the top.
        panel.setBorder(BorderFactory.createCompoundBorder(importINITitledBorder,
                BorderFactory.createEmptyBorder(0,10,10,10)));

        importINIInstructions = new MultilineLabel(languageInfo.getText("import-ems-ini-instructions"));
        importINIInstructions.setFont(languageInfo.getFont());
        // TODO: Calculate Instruction size

        importINIButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                "import-from-ini") {
            // Starts the legacy INI import through the current choice editor.
            public void actionPerformed(ActionEvent actionEvent) {
                importEMSIni();
            }
        }, languageInfo, 1);

        panel.add(importINIInstructions);
        panel.add(Box.createVerticalStrut(10));
        panel.add(importINIButton);

        return panel;
    }

    /**
     * JTabbedPane.add(Component) takes the tab title from the component's name;
     * languageInfoChanged later replaces it with localised text.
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
     * Creates five sub-panels in a fixed order: Template, Category, BinaryScheduleCategories,
     * MultistateScheduleCategories, ModeledSchedule. This order decides the tab order.
     */
    private void instantiateTabs(InternationalizationLord internationalizationLord) {
        preferencesPanels = new ArrayList<LogicBuilderCustomTypePanel>();
        preferencesPanels.add(new LogicBuilderCustomTypePanel(parent, ChoiceEditor.UserChoice.Template,
                internationalizationLord));
        preferencesPanels.add(new LogicBuilderCustomTypePanel(parent, ChoiceEditor.UserChoice.Category,
                internationalizationLord));
        preferencesPanels.add(new LogicBuilderCustomTypePanel(parent, ChoiceEditor.UserChoice.BinaryScheduleCategories,
                internationalizationLord));
        preferencesPanels.add(new LogicBuilderCustomTypePanel(parent,
                ChoiceEditor.UserChoice.MultistateScheduleCategories, internationalizationLord));
        preferencesPanels.add(new LogicBuilderCustomTypePanel(parent, ChoiceEditor.UserChoice.ModeledSchedule,
                internationalizationLord));
    }

    private JPanel getImportExportButtonPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        importExportTitledBorder = new InternationalizedTitledBorder("import-export-category-choices-header", languageInfo);

        panel.setBorder(BorderFactory.createCompoundBorder(importExportTitledBorder,
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        importChoicesButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                "import", "import.png", null, "import-category-choices-tooltip", null) {
            public void actionPerformed(ActionEvent actionEvent) {
                importChoices();
            }
        }, languageInfo);

        exportChoicesButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,
                "export", "export.png", null, "export-category-choices-tooltip", null) {
            public void actionPerformed(ActionEvent actionEvent) {
                exportChoices();
            }
        }, languageInfo);

        buttonPanel.add(importChoicesButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(exportChoicesButton);
        // Horizontal glue takes up the spare width, which keeps both buttons on the left.
        buttonPanel.add(Box.createHorizontalGlue());

        panel.add(buttonPanel);

        return panel;
    }

    /**
     * The editor decides what to do with the file. The interaction only supplies the prompt, which
     * returns null when the user does not confirm a file.
     */
    private void importChoices() {
        choiceEditor.importChoices(new ChoiceEditor.ImportChoicesInteraction() {
            public File promptForFile() {
                return promptForFileGeneral();
            }
        });
    }

    /**
     * Used by both import and export; both use an open dialog whose default filter is the
     * "choices" extension. Any result other than APPROVE_OPTION, whether cancel or error, gives
     * null.
     */
    private File promptForFileGeneral() {
        final JFileChooser chooser = new JFileChooser();
        FileFilter extensionFileFilter = new ExtensionFileFilter("Choices", "choices");
        chooser.addChoosableFileFilter(extensionFileFilter);
        chooser.setFileFilter(extensionFileFilter);

        int returnVal = chooser.showOpenDialog(parent);

        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        return chooser.getSelectedFile();
    }

    /**
     * Export uses the same open-style prompt as import; the editor receives null if the dialog is
     * dismissed.
     */
    private void exportChoices() {
        choiceEditor.exportChoices(new ChoiceEditor.ExportChoicesInteraction() {
            public File promptForFile() {
                return promptForFileGeneral();
            }
        });
    }

    public Component getComponent() {
        return mainPanel;
    }

    /**
     * Resource key that the preferences dialog uses to title this tab.
     */
    public String getTabNameResourceKey() {
        return "edit-category-choices";
    }

    /**
     * Copies the current editor into each sub-panel, so setChoiceEditor has to run first.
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
     * Sub-panels run their postDisplay before any save, so the write comes after they finish.
     * Clearing the editor and pushing null to the sub-panels means the next showing needs a fresh
     * setChoiceEditor.
     */
    public void postDisplay(boolean save) {
        for (LogicBuilderCustomTypePanel logicBuilderCustomTypePanel : preferencesPanels) {
            logicBuilderCustomTypePanel.postDisplay();
        }

        if (save)
            choiceEditor.saveAndWriteToFile();

        choiceEditor = null;
        updateSubPanelsOfChoiceEditor();
    }


    /**
     * Texts and fonts are updated in place instead of rebuilding components. The INI fields are
     * updated only under the same feature check that decided whether they were created.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        if (!Feature.SuppressImportFromLegacyEIKON.isSupported()) {
            importINIButton.languageInfoChanged(languageInfo);
            importINITitledBorder.languageInfoChanged(languageInfo);
            importINIInstructions.setFont(languageInfo.getFont());
            importINIInstructions.setText(languageInfo.getText("import-ems-ini-instructions"));
        }
        importExportTitledBorder.languageInfoChanged(languageInfo);
        importChoicesButton.languageInfoChanged(languageInfo);
        exportChoicesButton.languageInfoChanged(languageInfo);
        
        // Matches list position to tab position. For example, index 2 gets the title for the
        // BinaryScheduleCategories panel.
        for (int index = 0; index < preferencesPanels.size(); index++) {
            LogicBuilderCustomTypePanel preferencesPanel = preferencesPanels.get(index);
            String tabTitle = languageInfo.getText(preferencesPanel.getTabNameResourceKey());
            // When the language has no text for the key, a message is printed and the raw key
            // becomes the tab title.
            if (tabTitle == null) {
                System.out.println("No resource for " + preferencesPanel.getTabNameResourceKey());
                tabTitle = preferencesPanel.getTabNameResourceKey();
            }
            tabbedPane.setTitleAt(index, tabTitle);
            preferencesPanel.languageInfoChanged(languageInfo);
        }
        tabbedPane.setFont(languageInfo.getFont());
    }

    /**
     * The interaction collects what happens during the editor's import. Results are reported only
     * after importEMSIni returns.
     */
    private void importEMSIni() {
        ImportChoicesFromINIAction.SwingImportInteraction importInteraction =
                new ImportChoicesFromINIAction.SwingImportInteraction(parent, languageInfo);
        choiceEditor.importEMSIni(importInteraction);
        importInteraction.reportResults();
    }

    /**
     * Help topic identifier for this tab.
     */
    public String getHelpID() {
        return "preferences_alarm_sched_categories";
    }
}
