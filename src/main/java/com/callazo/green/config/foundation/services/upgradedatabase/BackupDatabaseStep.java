/*
 * Wizard step that lets the upgrade go on only after the user confirms a backup, and sends
 * Previous back to whichever earlier step the wizard would have shown. The confirmation flag is
 * its only state. Setting the flag asks the view, through StepInteraction, to refresh the button
 * states, so setInteraction must be called before setUserConfirmsCreatingBackup.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;

public class BackupDatabaseStep implements WizardFoundationStep
{
    private UpgradeDatabaseWizard editor;
    private boolean userConfirmsCreatingBackup;
    private StepInteraction stepInteraction;

    public BackupDatabaseStep(UpgradeDatabaseWizard editor)
    {
        this.editor = editor;
    }

    @Override
    public void beginStep()
    {

    }

    public void setInteraction(StepInteraction stepInteraction)
    {
        this.stepInteraction = stepInteraction;
    }

    public boolean hasUserConfirmsCreatingBackup()
    {
        return userConfirmsCreatingBackup;
    }

    public void setUserConfirmsCreatingBackup(boolean userConfirmsCreatingBackup)
    {
        this.userConfirmsCreatingBackup = userConfirmsCreatingBackup;
        // The buttons are refreshed here because isNextEnabled returns this same flag.
        stepInteraction.updateNextPreviousAndCancelStates();
    }

    @Override
    public void next()
    {
        // Without confirmation Next does nothing, matching the disabled Next button.
        if(userConfirmsCreatingBackup)
        {
            editor.goToUpgradeProgressStep();
        }
    }

    @Override
    public void previous()
    {
        // Follows the forward order in reverse: the trend warning comes just before this step when
        // it is shown, otherwise the connection step when required, otherwise database selection.
        if(editor.shouldShowTrendUpgradeWarning())
        {
            editor.goToTrendUpgradWarningStep();
        }
        else if(editor.doesRequireConnectStringAndDriver())
        {
            editor.goToDatabaseConnectionsStep();
        }
        else
        {
            editor.goToSelectDatabaseStep();
        }
    }

    @Override
    public void cancel()
    {
        editor.cancel();
    }

    @Override
    public boolean isNextEnabled()
    {
        return userConfirmsCreatingBackup;
    }

    @Override
    public boolean isPreviousEnabled()
    {
        return true;
    }

    @Override
    public boolean isCancelEnabled()
    {
        return true;
    }

    public interface StepInteraction
    {
        void updateNextPreviousAndCancelStates();
    }
}
