/*
 * Connects the foundation open-database wizard to Swing. Each goTo method builds a fresh UI step,
 * initializes it and installs it on the single SwingWizardDialog. The inform, report and prompt
 * methods show JOptionPane dialogs and turn the user's choice into a boolean or a result.
 * beginWizard has to run first, because it creates the dialog that the goTo methods, helpInvoked,
 * close and saveCurrentStepValues all use. Message boxes are parented to the wizard dialog while
 * it is visible and to the main window otherwise.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseConnectionStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseErrorStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseLoginStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizard;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizardInteraction;
import com.callazo.green.config.foundation.services.opendatabase.OpeningDatabaseStep;
import com.callazo.green.config.foundation.services.opendatabase.SelectDatabaseToOpenStep;
import com.callazo.green.config.foundation.services.opendatabase.TrendUpgradeWarningStep;
import com.callazo.green.config.foundation.services.opendatabase.UpdateDriversPreStep;
import com.callazo.green.config.foundation.services.opendatabase.UpdateDriversStep;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeProgressStep;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeRequiredStep;
import com.callazo.green.config.ui.ConfigConfirmSaveDialog;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingOpenDatabaseInteraction implements OpenDatabaseWizardInteraction, SwingWizardDialog.WizardInteraction, WizardFoundationStep.WizardUIInteraction
{
    private ConfigMainFrame configMainFrame;
    /**
     * Created lazily by setupUI and stays null until beginWizard has run.
     */
    private SwingWizardDialog wizardDialog;
    private OpenDatabaseWizard wizard;

    public SwingOpenDatabaseInteraction(ConfigMainFrame configMainFrame, OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
        this.configMainFrame = configMainFrame;
    }

    public void helpInvoked()
    {
        // Returns quietly when no step has been installed yet, since there is no help ID to look
        // up.
        if (wizardDialog.getCurrentStep() == null)
        {
            return;
        }

        String helpID = wizardDialog.getCurrentStep().getHelpID();

        HTMLViewer.runViewer(helpID, wizardDialog.getDialog());
    }

    @Override
    public boolean informUserNoSystemsAreAvailable()
    {
        JOptionPane.showMessageDialog(configMainFrame.getWindow(),
                "There are no systems available", "Error opening database", JOptionPane.ERROR_MESSAGE);
        // Always answers false after the user dismisses the message.
        return false;
    }

    @Override
    public boolean promptToOverrideLockedDatabase()
    {
        // showConfirmDialog returns 0 for Yes. Choosing No (1) or closing the box (-1) both mean
        // the lock is not overridden.
        return JOptionPane.showConfirmDialog(getAppropriateParent(), ConfigResource.IDS_DATABASE_LOCK_OVERRIDE,
                "Override Lock?",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0;
    }

    @Override
    public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace, boolean isSubVersionMismatch, String versionNumber)
    {
    }

    @Override
    public void reportError(String error, String title)
    {
        // Substitutes defaults for a missing title or text, so the length check below never sees
        // null.
        if (title == null)
            title = "Error";
        if (error == null)
            error = "[Unknown]";

        // Text longer than 150 characters goes to the long-message dialog, for example a
        // 200-character stack message. Text of exactly 150 characters still uses the plain box.
        if (error.length() > 150)
        {
            ConfigUtility.showLongMessageDialog(getAppropriateParent(), error, title, JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            JOptionPane.showMessageDialog(getAppropriateParent(), error, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        final ConfigConfirmSaveDialog dlg = new ConfigConfirmSaveDialog(getAppropriateParent());
        return dlg.showDialog();
    }

    @Override
    public boolean informUserServerPropertiesIsReadOnly()
    {
        // showOptionDialog returns the index of the chosen button, so 0 is "Continue Anyway" and 1
        // is "Retry". Closing the box returns -1.
        String[] options = new String[] {"Continue Anyway", "Retry"};
        int result = JOptionPane.showOptionDialog(getAppropriateParent(), ConfigResource.IDS_ERROR_SETTING_DEFAULT_SYSTEM,
                "Error Setting Default System",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                options, null);

        // Answers true only when the user chooses Retry. Both Continue Anyway and closing the box
        // give false.
        return result == 1;
    }

    private Window getAppropriateParent()
    {
        // Falls back to the main window before the dialog exists, and also after it has been
        // hidden, so no message box is parented to an invisible window.
        if (wizardDialog != null && wizardDialog.getDialog() != null && wizardDialog.getDialog().isVisible())
        {
            return wizardDialog.getDialog();
        }
        else
        {
            return configMainFrame.getWindow();
        }
    }

    @Override
    public void beginWizard()
    {
        // The dialog is created synchronously so that the goTo calls made right after beginWizard
        // have a dialog to install steps on. Showing it at 700 by 500 is deferred to the event
        // thread.
        setupUI();

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                wizardDialog.show(700, 500);
            }
        });
    }

    @Override
    public void reportInvalidUserNameAndOrPassword(boolean passwordLockout, int lockoutDuration)
    {
        String message;
        // The duration is passed as a string so that MessageFormat inserts it without number
        // grouping, for example 1500 appears as "1500" rather than "1,500".
        if (passwordLockout)
            message = MessageFormat.format("Login retry attempts exceeded. Operator has been locked out for {0} minutes.",
                    Integer.toString(lockoutDuration));
        else
            message = "Invalid password entered. Passwords are case-sensitive.";

        JOptionPane.showMessageDialog(getAppropriateParent(), message, "Error Logging In", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void close()
    {
        wizardDialog.close();
    }

    private void setupUI()
    {
        // Repeated beginWizard calls reuse the existing dialog.
        if (wizardDialog != null)
            return;

        wizardDialog = new SwingWizardDialog(configMainFrame.getWindow(), this, "Open Database");
    }

    @Override
    public void goToSelectDatabaseStep(SelectDatabaseToOpenStep selectDatabaseToOpenStep)
    {
        // A new UI step is built on every visit, sharing the INI file held by the site builder
        // controller. initialize reads the step from the wizard rather than from the parameter.
        SelectDatabaseToOpenUIStep selectDatabaseToOpenUIStep = new SelectDatabaseToOpenUIStep(wizardDialog,
                configMainFrame.getSiteBuilderController().getINIFile());
        selectDatabaseToOpenUIStep.initialize(wizard);
        wizardDialog.setStep(selectDatabaseToOpenUIStep);
    }

    @Override
    public void goToLoginStep(OpenDatabaseLoginStep openDatabaseLoginStep)
    {
        LoginUIStep loginUIStep = new LoginUIStep(wizardDialog, configMainFrame.getSiteBuilderController().getINIFile());
        loginUIStep.initialize(wizard);
        wizardDialog.setStep(loginUIStep);
    }

    @Override
    public void goToDatabaseConnectionStep(OpenDatabaseConnectionStep databaseConnectionStep)
    {
        DatabaseConnectionUIStep connectionUIStep = new DatabaseConnectionUIStep(wizardDialog);
        connectionUIStep.initialize(databaseConnectionStep);
        wizardDialog.setStep(connectionUIStep);
    }

    @Override
    public void goToErrorStep(OpenDatabaseErrorStep openDatabaseErrorStep)
    {
        ErrorUIStep errorUIStep = new ErrorUIStep(wizardDialog);
        errorUIStep.initialize(wizard);
        wizardDialog.setStep(errorUIStep);
    }

    @Override
    public void goToUpgradeRequiredStep(UpgradeRequiredStep upgradeRequiredStep)
    {
        UpgradeRequiredUIStep upgradeRequiredUIStep = new UpgradeRequiredUIStep(wizardDialog);
        upgradeRequiredUIStep.initialize(upgradeRequiredStep);
        // Only this step registers its UI as the foundation step's interaction, which lets the
        // foundation step call back into the page.
        upgradeRequiredStep.setInteraction(upgradeRequiredUIStep);
        wizardDialog.setStep(upgradeRequiredUIStep);
    }

    @Override
    public void goToTrendUpgradeWarningStep(TrendUpgradeWarningStep trendUpgradeWarningStep)
    {
        TrendUpgradeWarningUIStep trendUpgradeWarningUIStep = new TrendUpgradeWarningUIStep(wizardDialog);
        trendUpgradeWarningUIStep.initialize(trendUpgradeWarningStep);
        wizardDialog.setStep(trendUpgradeWarningUIStep);
    }

    @Override
    public void goToUpgradeProgressStep(UpgradeProgressStep upgradeProgressStep)
    {
        UpgradeProgressUIStep upgradeProgressUIStep = new UpgradeProgressUIStep(wizardDialog);
        upgradeProgressUIStep.initialize(upgradeProgressStep);
        wizardDialog.setStep(upgradeProgressUIStep);
    }

    @Override
    public void goToPreScanForNewDriversStep(UpdateDriversPreStep updateDriversPreStep)
    {
        UpdateDriversPreUIStep updateDriversPreUIStep = new UpdateDriversPreUIStep(wizardDialog);
        updateDriversPreUIStep.initialize(updateDriversPreStep);
        wizardDialog.setStep(updateDriversPreUIStep);
    }

    @Override
    public void goToScanForNewDriversStep(UpdateDriversStep updateDriversStep)
    {
        UpdateDriversUIStep updateDriversUIStep = new UpdateDriversUIStep(wizardDialog);
        updateDriversUIStep.initialize(updateDriversStep);
        wizardDialog.setStep(updateDriversUIStep);
    }

    @Override
    public boolean informUserDatabaseRequiresUpgrade(OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo)
    {
        // Always answers false and shows nothing.
        return false;
    }

    @Override
    public void displayMessage(String message)
    {
        // Unlike the other message methods, this one is always parented to the main window, even
        // while the wizard dialog is visible.
        JOptionPane.showMessageDialog(configMainFrame.getWindow(), message);

    }

    @Override
    public void informUserLanguagePacksAreMissing(String message)
    {
        ConfigUtility.showLongMessageDialog(getAppropriateParent(), message, "Missing Language Packs", JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void goToOpeningSystemStep(OpeningDatabaseStep openingDatabaseStep)
    {
        WaitForOpenStep waitForOpenStep = new WaitForOpenStep(wizardDialog);
        // The step is taken from wizard.getOpeningDatabaseStep() rather than from the
        // openingDatabaseStep argument.
        waitForOpenStep.initialize(wizard.getOpeningDatabaseStep());
        wizardDialog.setStep(waitForOpenStep);
    }

    @Override
    public void saveCurrentStepValues()
    {
        // Delegates to whichever UI step is installed, so each page persists its own values.
        // Nothing is saved when no step is current.
        SwingWizardDialog.WizardStep currentStep = wizardDialog.getCurrentStep();
        if (currentStep != null)
            currentStep.saveCurrentStepValues();
    }

}
