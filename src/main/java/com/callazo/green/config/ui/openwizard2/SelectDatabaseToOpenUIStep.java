/*
 * Builds the first page of the open-database wizard: a path field for picking a system folder, a
 * check box for making it the default system, and a check box for changing connection parameters.
 * The constructor only lays out the panel. initialize then binds each Swing field to the matching
 * editor field of the wizard's select-database step. It must be called before
 * saveCurrentStepValues or getWizardFoundationStep give a usable result, since both go through
 * selectDatabaseToOpenStep. A change to the selected system, a loss of focus on the path field,
 * and the page being shown each ask the dialog to recompute which buttons are enabled. On save,
 * the selected value is written to the INI file as "lastDatabase" in the "Configurator" section.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.FileChooserHelper;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ini.INIFile;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizard;
import com.callazo.green.config.foundation.services.opendatabase.SelectDatabaseToOpenStep;
import com.callazo.green.config.foundation.services.opendatabase.fields.SelectedSystemEditorField;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.FileSwingEditorField;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class SelectDatabaseToOpenUIStep implements SwingWizardDialog.WizardStep
{

    private static final String SHOW_COMBO_BOX_PREFERENCE = "show-combo-box";
    private FileSwingEditorField systemDirText = new FileSwingEditorField("Select Database:", null);
    private BooleanSwingEditorField changeConnectionParametersCheckBox = new BooleanSwingEditorField("Modify database connection parameters");
    private BooleanSwingEditorField defaultSystemCheckBox = new BooleanSwingEditorField(ConfigResource.IDS_MESSAGE_DEFAULT_SYSTEM_CHANGE);
    private SwingWizardDialog wizardDialog;
    private INIFile iniFile;
    private boolean showComboBox;
    private JPanel mainPanel;
    /**
     * Stays null until initialize assigns it from the wizard.
     */
    private SelectDatabaseToOpenStep selectDatabaseToOpenStep;

    public SelectDatabaseToOpenUIStep(SwingWizardDialog wizardDialog, INIFile iniFile)
    {
        this.wizardDialog = wizardDialog;

        this.iniFile = iniFile;

        setupPanel();
    }

    public void initialize(OpenDatabaseWizard wizard)
    {
        selectDatabaseToOpenStep = wizard.getSelectDatabaseStep();
        changeConnectionParametersCheckBox.setBooleanEditorField(selectDatabaseToOpenStep.getChangeConnectionSettingsEditorField());
        defaultSystemCheckBox.setBooleanEditorField(selectDatabaseToOpenStep.getMakeDefaultSystemEditorField());

        SelectedSystemEditorField selectedSystemsEditorField = selectDatabaseToOpenStep.getSelectedSystemsEditorField();
        // Every change to the selected system makes the dialog re-evaluate its buttons, so
        // navigation follows the field as the user types or browses.
        selectedSystemsEditorField.addEditorFieldValueChangeObserver(() -> wizardDialog.enableButtonsAppropriately());

        systemDirText.setTextEditorField(selectedSystemsEditorField);

        // The same DatabaseProperties predicate drives both the chooser's folder view and the
        // validity check, so the folders the chooser presents as systems are exactly the ones the
        // field accepts.
        systemDirText.setFileView(FileChooserHelper.getSystemFolderFileView(DatabaseProperties::doesFileRepresentSystem));
        systemDirText.setValidFilePredicate(DatabaseProperties::doesFileRepresentSystem);
        // The chooser opens in the product's systems directory when it is first used.
        systemDirText.setDefaultDir(CJProductDirectories.getSystemsDir().getPath());
    }

    @Override
    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_3.toString();
    }

    @Override
    public void aboutToBeDisplayed() {
        // Recomputes the buttons for whatever value the field holds when the page appears,
        // including a value carried over from earlier.
        wizardDialog.enableButtonsAppropriately();
    }

    private void setupPanel()
    {
        // Makes setupPanel idempotent, so the components are added to the panel only once.
        if (mainPanel != null)
            return;

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        mainPanel.add(systemDirText.getComponent());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(defaultSystemCheckBox.getComponent());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(changeConnectionParametersCheckBox.getComponent());

        // This listener adds a second refresh trigger to the value observer above. When the path
        // field loses focus it refreshes the buttons, but only if the field's component reports
        // isValid.
        systemDirText.addFocusListener(new FocusAdapter(){
            @Override
            public void focusLost(FocusEvent e) {
                if (systemDirText.getComponent().isValid())
                    wizardDialog.enableButtonsAppropriately();
            }
        });
    }

    @Override
    public void saveCurrentStepValues()
    {
        // Stores the raw selected-system value under "lastDatabase", in the same "Configurator"
        // section that LoginUIStep uses for the last user.
        iniFile.setString("Configurator", "lastDatabase", selectDatabaseToOpenStep.getSelectedSystemsEditorField().getValue());
    }

    @Override
    public Component getComponent()
    {
        return mainPanel;
    }

    @Override
    public WizardFoundationStep getWizardFoundationStep()
    {
        return selectDatabaseToOpenStep;
    }
}
