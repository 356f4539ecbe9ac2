/*
 * Connects the new database wizard's foundation steps to Swing. startWizard creates a single
 * SwingWizardDialog, which later calls reuse, and shows it on the event dispatch thread. Each goTo
 * method then wraps its foundation step in a matching page, initializes it and makes it the
 * dialog's current step. The same object answers the creating step's prompts. Each message box is
 * parented on the wizard while it is visible and on the main window otherwise. Once the new system
 * is created and opened, its directory is stored in the INI file as the last database.
 */
package com.callazo.green.config.ui.newwizard2;

import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.newdatabase.CreatingDatabaseStep;
import com.callazo.green.config.foundation.services.newdatabase.LanguageOptionsStep;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseConnectionStep;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseWizard;
import com.callazo.green.config.foundation.services.newdatabase.SystemInfoStep;
import com.callazo.green.config.ui.ConfigConfirmSaveDialog;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.openwizard2.DatabaseConnectionUIStep;
import com.callazo.green.config.ui.openwizard2.WaitForOpenStep;
import com.callazo.green.config.utility.ConfigConstants;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing side of the new database wizard: turns each foundation step into a page of one wizard
 * dialog and shows the prompts and errors the creation asks for. The system that was created and
 * opened is remembered as the last database.
 */
public class SwingNewDatabaseInteraction implements NewDatabaseWizard.NewDatabaseWizardInteraction, SwingWizardDialog.WizardInteraction,
        CreatingDatabaseStep.CreatingDatabaseStepInteraction
{
    private final ConfigMainFrame configMainFrame;
    /**
     * Created by the first startWizard; the goTo methods and helpInvoked use it without a null
     * check, so they need startWizard to have run first.
     */
    private SwingWizardDialog wizardDialog;

    public SwingNewDatabaseInteraction(ConfigMainFrame configMainFrame)
    {
        this.configMainFrame = configMainFrame;
    }

    // ==== NewDatabaseWizardInteraction ======================================================

    public void startWizard(NewDatabaseWizard wizard)
    {
        if (wizardDialog == null)
            wizardDialog = new SwingWizardDialog(configMainFrame.getWindow(), this, "New Database");
        // Shown through invokeLater, so the dialog opens on the event dispatch thread after the
        // current event finishes.
        SwingUtilities.invokeLater(() -> wizardDialog.show(700, 500));
    }

    public void goToSystemInfoStep(SystemInfoStep systemInfoStep)
    {
        SystemInfoUIStep systemInfoUIStep = new SystemInfoUIStep(wizardDialog);
        systemInfoUIStep.initialize(systemInfoStep);
        wizardDialog.setStep(systemInfoUIStep);
    }

    public void goToLanguageOptionsStep(LanguageOptionsStep languageOptionsStep)
    {
        LanguageOptionsUIStep languageOptionsUIStep = new LanguageOptionsUIStep(wizardDialog);
        languageOptionsUIStep.initialize(languageOptionsStep);
        wizardDialog.setStep(languageOptionsUIStep);
    }

    public void goToDatabaseConnectionStep(NewDatabaseConnectionStep connectionStep)
    {
        DatabaseConnectionUIStep connectionUIStep = new DatabaseConnectionUIStep(wizardDialog);
        connectionUIStep.initialize(connectionStep);
        wizardDialog.setStep(connectionUIStep);
    }

    public CreatingDatabaseStep.CreatingDatabaseStepInteraction getCreatingDatabaseStepInteraction()
    {
        // This object also implements CreatingDatabaseStepInteraction, so it serves as its own
        // creating step interaction.
        return this;
    }

    public void goToCreatingDatabaseStep(CreatingDatabaseStep creatingDatabaseStep)
    {
        WaitForOpenStep waitStep = new WaitForOpenStep(wizardDialog);
        waitStep.initialize(creatingDatabaseStep);
        wizardDialog.setStep(waitStep);
    }

    public void close()
    {
        // Does nothing when the wizard was never started.
        if (wizardDialog != null)
            wizardDialog.close();
    }

    // ==== SwingWizardDialog.WizardInteraction ===============================================

    public void helpInvoked()
    {
        // With no page set yet there is no help ID to show.
        if (wizardDialog.getCurrentStep() == null)
            return;
        HTMLViewer.runViewer(wizardDialog.getCurrentStep().getHelpID(), wizardDialog.getDialog());
    }

    // ==== CreatingDatabaseStepInteraction ===================================================

    public boolean promptUserToConfirmOverwritingExistingDatabase()
    {
        return JOptionPane.showConfirmDialog(getAppropriateParent(),
                "A system with this name already exists. Do you want to overwrite it?", "Overwrite System?",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    public void databaseCreatedAndOpened(String databaseDirectory)
    {
        // Stored with the LAST_DATABASE key under the Configurator section of the site builder
        // controller's INI file.
        configMainFrame.getSiteBuilderController().getINIFile().setString("Configurator", ConfigConstants.LAST_DATABASE, databaseDirectory);
    }

    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        return new ConfigConfirmSaveDialog(getAppropriateParent()).showDialog();
    }

    /**
     * @return true to retry making the new system the default, false to continue without
     */
    public boolean informUserServerPropertiesIsReadOnly()
    {
        // The chosen button's index is returned: 0 is Continue Anyway and 1 is Retry. Closing the
        // box gives -1, which also counts as continuing.
        String[] options = new String[] {"Continue Anyway", "Retry"};
        int result = JOptionPane.showOptionDialog(getAppropriateParent(), ConfigResource.IDS_ERROR_SETTING_DEFAULT_SYSTEM,
                "Error Setting Default System", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                options, null);
        return result == 1;
    }

    public void reportError(String error, String title)
    {
        // A null title or error gets a default, so the message box always has text.
        if (title == null)
            title = "Error";
        if (error == null)
            error = "[Unknown]";
        // Messages over 150 characters use the long message dialog; a message of exactly 150
        // characters still goes to a plain JOptionPane.
        if (error.length() > 150)
            ConfigUtility.showLongMessageDialog(getAppropriateParent(), error, title, JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(getAppropriateParent(), error, title, JOptionPane.ERROR_MESSAGE);
    }

    private Window getAppropriateParent()
    {
        // The wizard dialog is the parent only while it is visible, so prompts stay in front of
        // the wizard. When it is hidden or not yet created, they attach to the main window.
        if (wizardDialog != null && wizardDialog.getDialog() != null && wizardDialog.getDialog().isVisible())
            return wizardDialog.getDialog();
        return configMainFrame.getWindow();
    }
}
