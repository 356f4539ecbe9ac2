/*
 * Confirmation page before an upgrade. It shows the target version and the mismatch message from
 * the editor. Next, which leads to the progress page, stays disabled until the user confirms a
 * backup exists. A UI callback keeps the Next button in step with that checkbox. Back returns to
 * the trend warning when that page applies, otherwise to system selection.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;

public class UpgradeRequiredStep implements WizardFoundationStep
{
    private OpenDatabaseWizard wizard;
    /**
     * Reset to false in beginStep, so each visit starts without the backup confirmed.
     */
    private boolean confirmBackupCreated = false;
    /**
     * Optional UI callback; it stays null until setInteraction is called.
     */
    private StepInteraction stepInteraction;
    
    public UpgradeRequiredStep(OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    public String getVersion()
    {
        // Both getters return null when the editor holds no mismatch information.
        OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo = wizard.getEditor().getVersionMismatchInfo();

        if (versionMismatchInfo == null)
            return null;

        return versionMismatchInfo.getVersion();
    }

    public String getMessage()
    {
        OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo = wizard.getEditor().getVersionMismatchInfo();

        if (versionMismatchInfo == null)
            return null;

        return versionMismatchInfo.getMessage();
    }

    public boolean isConfirmBackupCreated()
    {
        return confirmBackupCreated;
    }

    public void setConfirmBackupCreated(boolean confirmBackupCreated)
    {
        this.confirmBackupCreated = confirmBackupCreated;

        // The UI is told to recompute Next's state after each change. Without a registered
        // interaction, only the stored flag changes.
        if (stepInteraction != null)
            stepInteraction.enableNextButtonAppropriately();
    }

    public void beginStep()
    {
        confirmBackupCreated = false;
    }

    @Override
    public void next()
    {
        wizard.goToUpgradeProgressStep();
    }

    @Override
    public void previous()
    {
        // Retraces the forward path from OpeningDatabaseStep, asking the editor the same question
        // it asked there.
        if (wizard.getEditor().shouldShowTrendUpgradeWarning())
            wizard.goToTrendUpgradeWarningStep();
        else
            wizard.goToSelectDatabaseToOpenStep();
    }

    @Override
    public void cancel()
    {
        wizard.close(true);
    }

    public boolean isNextEnabled()
    {
        return confirmBackupCreated;
    }

    public boolean isPreviousEnabled()
    {
        return true;
    }

    public boolean isCancelEnabled()
    {
        return true;
    }

    public void setInteraction(StepInteraction stepInteraction)
    {
        this.stepInteraction = stepInteraction;
    }

    /**
     * Lets the step ask the UI to re-read isNextEnabled.
     */
    public interface StepInteraction
    {
        void enableNextButtonAppropriately();
    }
}
