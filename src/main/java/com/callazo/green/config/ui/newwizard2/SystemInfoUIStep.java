/*
 * Builds the first page of the new database wizard from a SystemInfoStep. initialize stores the
 * step, lays out the panel once and then binds each Swing field to the matching editor field of
 * the step, so values flow straight into the step as they are typed. The three starting number
 * fields are bound and placed on the page only when the step allows editing them. The page
 * observes the step's errors and has the dialog refresh its buttons on each change. When shown, it
 * also moves focus to the system name.
 */
package com.callazo.green.config.ui.newwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.newdatabase.SystemInfoStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * First page of the new database wizard: system name, folder and path, database type, the
 * administrator account, the starting numbers and whether the new system becomes the default.
 */
class SystemInfoUIStep implements SwingWizardDialog.WizardStep, EditorFieldErrorObserverLord.ErrorObserver
{
    private final SwingWizardDialog wizardDialog;
    private SystemInfoStep systemInfoStep;
    /**
     * Built once by setupPanel; its rows depend on the step that was current at that time.
     */
    private JPanel mainPanel;

    private final TextSwingEditorField systemNameField = new TextSwingEditorField("System Name:", 'N');
    private final TextSwingEditorField systemDirectoryField = new TextSwingEditorField("System Folder:", 'F');
    private final TextSwingEditorField systemPathField = new TextSwingEditorField("Location:");
    private final EnumerationSwingEditorField databaseTypeField = new EnumerationSwingEditorField("Database Type:", true);
    private final TextSwingEditorField administratorUserNameField = new TextSwingEditorField("Administrator Login:");
    private final PasswordTextSwingEditorField administratorPasswordField = new PasswordTextSwingEditorField("Password:");
    private final PasswordTextSwingEditorField administratorConfirmPasswordField = new PasswordTextSwingEditorField("Confirm Password:");
    /**
     * These three fields stay unbound and off the page when the step does not allow editing the
     * starting numbers.
     */
    private final TextSwingEditorField startingBaseNetworkNumberField = new TextSwingEditorField("Starting Network Number:");
    private final TextSwingEditorField startingBaseDeviceInstanceNumberField = new TextSwingEditorField("Starting Device Instance:");
    private final TextSwingEditorField serverBACnetDeviceInstanceNumberField = new TextSwingEditorField("Server Device Instance:");
    private final BooleanSwingEditorField makeDefaultSystemField = new BooleanSwingEditorField("Make this the default system");

    SystemInfoUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
    }

    @SuppressWarnings("unchecked")
    void initialize(SystemInfoStep systemInfoStep)
    {
        // Must be set before setupPanel, which asks the step whether the starting numbers are
        // editable.
        this.systemInfoStep = systemInfoStep;
        setupPanel();

        systemNameField.setTextEditorField(systemInfoStep.getSystemNameField());
        systemDirectoryField.setTextEditorField(systemInfoStep.getSystemDirectoryField());
        systemPathField.setTextEditorField(systemInfoStep.getSystemPathField());
        databaseTypeField.setEnumerationEditorField(systemInfoStep.getDatabaseTypeEditorField());
        administratorUserNameField.setTextEditorField(systemInfoStep.getAdministratorUserNameEditorField());
        administratorPasswordField.setTextEditorField(systemInfoStep.getAdministratorPasswordEditorField());
        administratorConfirmPasswordField.setTextEditorField(systemInfoStep.getAdministratorConfirmPasswordEditorField());
        makeDefaultSystemField.setBooleanEditorField(systemInfoStep.getMakeDefaultSystemEditorField());
        // Same test setupPanel uses, so on the first initialize the bound fields match the ones
        // laid out.
        if (systemInfoStep.canEditStartingNumbers())
        {
            startingBaseNetworkNumberField.setTextEditorField(systemInfoStep.getStartingBaseNetworkNumberEditorField());
            startingBaseDeviceInstanceNumberField.setTextEditorField(systemInfoStep.getStartingBaseDeviceInstanceNumberEditorField());
            serverBACnetDeviceInstanceNumberField.setTextEditorField(systemInfoStep.getServerBACnetDeviceInstanceNumberEditorField());
        }

        // Registered after every field is bound, so later error changes of the step reach
        // errorStateChanged.
        systemInfoStep.getErrorObserverLord().addErrorObserver(this, true);
    }

    private void setupPanel()
    {
        // A repeat initialize keeps the panel built the first time, including whether it shows the
        // starting numbers row.
        if (mainPanel != null)
            return;

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        // Rows from top to bottom: name and folder, then location and database type, then the
        // administrator login with both password fields.
        mainPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(systemNameField, systemDirectoryField));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(systemPathField, databaseTypeField));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(administratorUserNameField, administratorPasswordField, administratorConfirmPasswordField));
        // The row of starting network number, starting device instance and server device instance,
        // with a 10-pixel gap before it, appears only when the step lets them be edited.
        if (systemInfoStep.canEditStartingNumbers())
        {
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(startingBaseNetworkNumberField, startingBaseDeviceInstanceNumberField, serverBACnetDeviceInstanceNumberField));
        }
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(PropertiesUtility.createLeftJustifiedComponent(makeDefaultSystemField.getComponent()));

        // Vertical glue at the end takes up the spare height so the rows stay at the top.
        JPanel pushUpPanel = new JPanel(new BorderLayout());
        pushUpPanel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        mainPanel.add(pushUpPanel);
    }

    public void aboutToBeDisplayed()
    {
        // Refreshes the dialog's buttons so they reflect the step's current errors before the page
        // shows.
        errorStateChanged();
        // Deferred so focus is requested after the page has been placed in the dialog; Swing does
        // not give focus to a component that is not yet displayable.
        SwingUtilities.invokeLater(systemNameField::requestFocus);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return systemInfoStep;
    }

    public void saveCurrentStepValues()
    {
        // the Swing fields write their values into the editor fields as they change
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_1.toString();
    }

    public void errorStateChanged()
    {
        // This page has no error label of its own; it only updates the dialog's buttons.
        wizardDialog.enableButtonsAppropriately();
    }
}
