/*
 * Connects the upgrade wizard to Swing by holding one SwingWizardDialog that every page is shown
 * in. Each goTo method builds the matching UI step, initializes it from its foundation step and
 * installs it as the dialog's current step, and some return that UI step so the foundation step
 * can update it later. beginWizard creates the dialog, and most other methods use it without a
 * null check, so beginWizard has to be called first. The class also answers default-system and
 * login prompts with JOptionPane dialogs, parented on the wizard dialog once it exists and
 * otherwise on the main frame window.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.upgradedatabase.BackupDatabaseStep;
import com.callazo.green.config.foundation.services.upgradedatabase.SelectDatabaseToUpgradeStep;
import com.callazo.green.config.foundation.services.upgradedatabase.TrendUpgradeWarningStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpdateDriversPreStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpdateDriversStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseConnectionStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseErrorStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseLoginStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseWizard;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeOpeningDatabaseStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeProgressStep;
import com.callazo.green.config.ui.ConfigConfirmSaveDialog;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.openwizard2.DatabaseConnectionUIStepOld;
import com.callazo.green.config.ui.openwizard2.UpdateDriversPreUIStep;
import com.callazo.green.config.ui.openwizard2.UpdateDriversUIStep;
import com.callazo.green.config.ui.openwizard2.WaitForOpenStep;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingUpgradeDatabaseInteraction implements UpgradeDatabaseWizard.UpgradeDatabaseInteraction, SwingWizardDialog.WizardInteraction, DatabaseLord.DefaultSystemInteraction
{
    private ConfigMainFrame configMainFrame;
    private SwingWizardDialog wizardDialog;
    private UpgradeDatabaseWizard wizard;

    public SwingUpgradeDatabaseInteraction(ConfigMainFrame configMainFrame, UpgradeDatabaseWizard wizard)
    {
        this.configMainFrame = configMainFrame;
        this.wizard = wizard;
    }

    /**
     * Idempotent: once the dialog exists, later calls keep it.
     */
    private void setupUI()
    {
        if (wizardDialog != null)
            return;

        wizardDialog = new SwingWizardDialog(configMainFrame.getWindow(), this, "Open Database");
    }

    public void helpInvoked()
    {
        // With no page installed yet there is no help ID to look up, so the request is ignored.
        if (wizardDialog.getCurrentStep() == null)
            return;

        String helpID = wizardDialog.getCurrentStep().getHelpID();

        HTMLViewer.runViewer(helpID, wizardDialog.getDialog());
    }

    /**
     * begin the wizard dialog
     */
    public void beginWizard()
    {
        setupUI();

        // Showing the dialog at 500 by 500 is queued on the event thread rather than done during
        // this call.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                wizardDialog.show(500, 500);
            }
        });
    }

    /**
     * close the wizard dialog
     */
    public void close()
    {
        wizardDialog.close();
    }

    /**
     * report an error
     * @param errorMsg the error message
     * @param errorTitle the error title
     */
    public void reportError(String errorMsg, String errorTitle)
    {
        JOptionPane.showMessageDialog(wizardDialog.getDialog(), errorMsg, errorTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Save the current step's values if on the current UI panel
     */
    public void saveCurrentStepValues()
    {
        SwingWizardDialog.WizardStep wizardStep = wizardDialog.getCurrentStep();

        // Null before any page has been set, in which case there is nothing to save.
        if (wizardStep != null)
            wizardStep.saveCurrentStepValues();
    }


    @Override
    public SelectDatabaseToUpgradeStep.StepInteraction goToSelectDatabaseStep(SelectDatabaseToUpgradeStep selectDatabaseToUpgradeStep)
    {
        // This UI step is initialized from the whole wizard and reads the select-database step
        // from it, then it is returned so the step can push the name, database type and directory
        // back into the page.
        SelectDatabaseToUpgradeUIStep selectDatabaseToUpgradeUIStep = new SelectDatabaseToUpgradeUIStep(wizardDialog);
        selectDatabaseToUpgradeUIStep.initialize(wizard);
        wizardDialog.setStep(selectDatabaseToUpgradeUIStep);

        return selectDatabaseToUpgradeUIStep;
    }

    /**
     * go to the upgrade database connection settings step
     * @param upgradeDatabaseConnectionStep the step
     */
    public void goToUpgradeDatabaseConnectionStep(UpgradeDatabaseConnectionStep upgradeDatabaseConnectionStep)
    {
        DatabaseConnectionUIStepOld databaseConnectionUIStep = new DatabaseConnectionUIStepOld(wizardDialog);
        databaseConnectionUIStep.initialize(upgradeDatabaseConnectionStep);
        wizardDialog.setStep(databaseConnectionUIStep);
    }

    /**
     * go to the backup database step
     * @param backupDatabaseStep the step
     */
    public BackupDatabaseStep.StepInteraction goToBackupDatabaseStep(BackupDatabaseStep backupDatabaseStep)
    {
        BackupDatabaseUIStep backupDatabaseUIStep = new BackupDatabaseUIStep(wizardDialog);
        backupDatabaseUIStep.initialize(backupDatabaseStep);
        wizardDialog.setStep(backupDatabaseUIStep);

        return backupDatabaseUIStep;
    }

    /**
     * go to the step where user should decide whether trends should be upgraded
     * @param stepWarning the step
     */
    public void goToTrendUpgradeWarningStep(TrendUpgradeWarningStep stepWarning)
    {
        TrendUpgradeWarningUIStep trendUpgradeWarningUIStep = new TrendUpgradeWarningUIStep(wizardDialog);
        trendUpgradeWarningUIStep.initialize(stepWarning);
        wizardDialog.setStep(trendUpgradeWarningUIStep);
    }

    /**
     * go to the upgrade status step
     * @param upgradeStatusStep the step
     */
    public UpgradeProgressStep.StepInteraction goToUpgradeProgressStep(UpgradeProgressStep upgradeStatusStep)
    {
        UpgradeProgressUIStep upgradeStatusUIStep = new UpgradeProgressUIStep(wizardDialog);
        upgradeStatusUIStep.initialize(upgradeStatusStep);
        wizardDialog.setStep(upgradeStatusUIStep);

        return upgradeStatusUIStep;
    }

    /**
     * go to the opening database step
     * @param openingDatabaseStep the step
     */
    public void goToOpeningDatabaseStep(UpgradeOpeningDatabaseStep openingDatabaseStep)
    {
        WaitForOpenStep waitForOpenStep = new WaitForOpenStep(wizardDialog);
        waitForOpenStep.initialize(openingDatabaseStep);
        wizardDialog.setStep(waitForOpenStep);
    }

    /**
     * go to the error step
     * @param errorStep the step
     */
    public void goToErrorStep(UpgradeDatabaseErrorStep errorStep)
    {
        ErrorUIStep errorUIStep = new ErrorUIStep(wizardDialog);
        errorUIStep.initialize(errorStep);
        wizardDialog.setStep(errorUIStep);
    }

    /**
     * go to the login step
     * @param loginStep the step
     */
    public void goToLoginStep(UpgradeDatabaseLoginStep loginStep)
    {
        LoginUIStep loginUIStep = new LoginUIStep(wizardDialog);
        // Besides the step, the login page gets the step's user name and password editor fields
        // and the same help link the select-database page uses.
        loginUIStep.initialize(loginStep, loginStep.getUserNameEditorField(), loginStep.getUserPasswordEditorField(), HelpLinks.HELP_LINK_4);
        wizardDialog.setStep(loginUIStep);
    }


    /**
     * go to the pre-scan for new drivers step
     * @param updateDriversPreStep the step
     */
    public void goToPreScanForNewDriversStep(UpdateDriversPreStep updateDriversPreStep)
    {
        UpdateDriversPreUIStep updateDriversPreUIStep = new UpdateDriversPreUIStep(wizardDialog);
        updateDriversPreUIStep.initialize(updateDriversPreStep);
        wizardDialog.setStep(updateDriversPreUIStep);
    }

    /**
     * go to the scan for new drivers step
     * @param updateDriversStep the step
     */
    public void goToScanForNewDriversStep(UpdateDriversStep updateDriversStep)
    {
        UpdateDriversUIStep updateDriversUIStep = new UpdateDriversUIStep(wizardDialog);
        updateDriversUIStep.initialize(updateDriversStep);
        wizardDialog.setStep(updateDriversUIStep);
    }

    /**
     * Prompts raised before beginWizard, when the dialog is still null, fall back to the main
     * frame window.
     */
    private Window getAppropriateParent()
    {
        if (wizardDialog != null)
            return wizardDialog.getDialog();
        else
            return configMainFrame.getWindow();
    }

    @Override
    public boolean informUserServerPropertiesIsReadOnly()
    {
        // With custom options, showOptionDialog returns the chosen index: Continue Anyway is 0,
        // which equals YES_OPTION, and Retry is 1, which equals NO_OPTION.
        final String[] options = {"Continue Anyway", "Retry"};

        final int result = JOptionPane.showOptionDialog(getAppropriateParent(), ConfigResource.IDS_ERROR_SETTING_DEFAULT_SYSTEM,
                "Error Setting Default System", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);

        // True only for Retry; Continue Anyway, or closing the dialog, which returns
        // CLOSED_OPTION, gives false.
        return result == JOptionPane.NO_OPTION;
    }

    @Override
    public void reportInvalidUserNameAndOrPassword(boolean userLockedOut, int lockoutDuration)
    {
        String msg;
        if (userLockedOut)
            msg = MessageFormat.format("Login retry attempts exceeded. Operator has been locked out for {0} minutes.", Integer.toString(lockoutDuration));
        else
            msg = "Invalid password entered. Passwords are case-sensitive.";


        JOptionPane.showMessageDialog(getAppropriateParent(), msg, "Error Logging In", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void displayMessage(String message)
    {
        // Unlike the other prompts, this always uses the main frame window as parent, even while
        // the wizard dialog is open.
        JOptionPane.showMessageDialog(configMainFrame.getWindow(), message); // adds "Message" as the title
    }

    @Override
    public void informUserLanguagePacksAreMissing(String errorMsg)
    {
        // Uses the long-message dialog, parented like the other prompts, as a warning rather than
        // an error.
        ConfigUtility.showLongMessageDialog(getAppropriateParent(), errorMsg, "Missing Language Packs", JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        // The save dialog's choice is returned unchanged for DatabaseLord to act on.
        ConfigConfirmSaveDialog dlg = new ConfigConfirmSaveDialog(getAppropriateParent());
        return dlg.showDialog();
    }
}
