/*
 * Runs the database upgrade as a wizard step and turns the upgrade engine's progress callbacks
 * into calls on a StepInteraction, which drives the display. beginStep resets the flags and hands
 * editor.performUpgrade an inner reporter. That reporter forwards begin, end, message and progress
 * events, converts step counts into percentages and maps numeric states to text. The three flags
 * are shared between the step and the reporter: a cancel request reaches the engine through
 * hasCancelled, and the engine's confirmation or a successful endUpgrade decides which buttons are
 * enabled. setInteraction must be called before beginStep, since every callback goes through
 * stepInteraction.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;

import java.awt.Color;
import java.io.File;

public class UpgradeProgressStep implements WizardFoundationStep
{

    /**
     * Receiver for everything the upgrade reports; the reporter below calls it for each event, and
     * beginStep calls upgradeFailed when performUpgrade throws.
     */
    public interface StepInteraction
    {
        public void updateNextPreviousAndCancelStates();
        public void upgradeFailed(Exception e);
        public void upgradeCanceled();
        public void upgradeSuccessful();
        public void beginUpgrade( String fromAppVer, String toAppVer );
        public void endUpgrade();
        public void beginVersionUpgrade(boolean schemaChange, boolean minorChange, String fromVer, String toVer );
        public void endVersionUpgrade();
        public void beginImportData();
        public void endImportData();
        public void reportMessage( String msg );
        public void reportMessage( String msg, Color color );
        public void reportStateChange( String msg );
        public void reportProgress();
        public void reportPercentComplete(int percentComplete);
    }

    private UpgradeDatabaseWizard editor;
    private StepInteraction stepInteraction;

    /**
     * Set by the first cancel press and polled by the engine through hasCancelled;
     * hasActuallyCanceled is set only when the engine confirms through operationHasBeenCanceled.
     */
    private boolean hasRequestedCancel;
    private boolean hasActuallyCanceled;
    private boolean hasCompletedUpgrade = false;

    public UpgradeProgressStep(UpgradeDatabaseWizard editor)
    {
        this.editor = editor;
    }

    public void beginStep()
    {
        // Resetting the flags lets the step be entered again with no leftover cancel or completion
        // state.
        hasCompletedUpgrade = false;
        hasRequestedCancel = false;
        hasActuallyCanceled = false;
        try
        {
            editor.performUpgrade(new UpgradeProgressReporterDelegator());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The failure is reported to the interaction first, then the wizard is moved to its
            // error step with the same exception.
            stepInteraction.upgradeFailed(e);
            editor.goToErrorStep(e);
        }
    }

    public void setInteraction(StepInteraction stepInteraction)
    {
        this.stepInteraction = stepInteraction;
    }

    public void next()
    {
        // Next does nothing until endUpgrade has recorded a successful finish.
        if (hasCompletedUpgrade)
            editor.goToPreScanForNewDriversStep();
    }

    public void previous()
    {

    }

    /**
     * Cancel works in two stages: the first press only records the request for the engine to
     * notice, later presses are ignored until the engine confirms it stopped, and after that a
     * press cancels the whole wizard.
     */
    public void cancel()
    {
        if (hasRequestedCancel)
        {
            if (hasActuallyCanceled)
                editor.cancel();
            return;
        }

        hasRequestedCancel = true;
    }

    public boolean isNextEnabled()
    {
        return hasCompletedUpgrade;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        // Enabled before any request and again once the engine confirms the cancel, disabled while
        // a request is pending, and always disabled after a successful upgrade.
        return (!hasRequestedCancel || hasActuallyCanceled) && !hasCompletedUpgrade;
    }

    public File getUpgradedSystem()
    {
        return editor.getSelectDatabaseStep().getSystemDirectoryToUpgrade();
    }


    /**
     * Adapter passed to the upgrade engine; as an inner class it reads and writes the step's flags
     * directly.
     */
    private class UpgradeProgressReporterDelegator implements UpgradeProgressReporter
    {

        public void beginUpgrade( String fromAppVer, String toAppVer )
        {
            stepInteraction.beginUpgrade( fromAppVer, toAppVer );
        }

        public void endUpgrade()
        {
            // A confirmed cancel leaves hasCompletedUpgrade false so next stays disabled;
            // endUpgrade on the interaction is called in both cases.
            if (hasActuallyCanceled)
                stepInteraction.upgradeCanceled();
            else
            {
                hasCompletedUpgrade = true;
                stepInteraction.upgradeSuccessful();
            }
            stepInteraction.endUpgrade();
        }

        public void beginVersionUpgrade(boolean schemaChange, boolean minorChange, String fromVer, String toVer )
        {
            stepInteraction.beginVersionUpgrade(schemaChange, minorChange, fromVer, toVer);
        }

        public void endVersionUpgrade()
        {
            stepInteraction.endVersionUpgrade();
        }

        public void beginImportData()
        {
            stepInteraction.beginImportData();
        }

        public void endImportData()
        {
            stepInteraction.endImportData();
        }

        /**
         * Floats so the ratio in stepComplete is not integer division.
         */
        private float totalNumberOfSteps;
        private float currentStep;

        /**
         * Sets the total and restarts the count at zero rather than adding to an earlier total,
         * and shows 0 percent.
         */
        public void addSteps(int numberOfSteps)
        {
            totalNumberOfSteps = numberOfSteps;
            currentStep = 0;
            stepInteraction.reportPercentComplete( 0 );
        }

        public void stepComplete()
        {
            ++currentStep;
            // Example: after addSteps(3), the first call gives 1/3*100 = 33.33, truncated to 33,
            // and the third gives 100.
            float percentComplete = (currentStep / totalNumberOfSteps) * 100.0F;
            stepInteraction.reportPercentComplete((int) percentComplete);
        }

        public void endingOperation()
        {
            // Nothing to do.
        }

        public void reportMessage(String msg)
        {
            stepInteraction.reportMessage(msg);
        }

        public void reportMessage(String msg, Color color)
        {
            stepInteraction.reportMessage(msg, color);
        }

        public void reportStateChange(int state )
        {
            String message;
            // Numeric states 0 to 4 become fixed text; any other value is passed on as an empty
            // string.
            switch ( state )
            {
                case 0:
                    message = "Copying files...";
                    break;
                case 1:
                    message = "Creating database...";
                    break;
                case 2:
                    message = "Importing data...";
                    break;
                case 3:
                    message = "Upgrading data...";
                    break;
                case 4:
                    message = "Upgrade complete";
                    break;
                default:
                    message = "";
                    break;
            }

            stepInteraction.reportStateChange( message );
        }

        /**
         * String state changes from the engine are not forwarded to the interaction.
         */
        public void reportStateChange(String msg)
        {
            // Nothing to do.
        }

        public void reportProgress()
        {
            stepInteraction.reportProgress();
        }

        public boolean hasCancelled()
        {
            // The engine polls this to learn that the user pressed cancel once.
            return hasRequestedCancel;
        }

        public void operationHasBeenCanceled()
        {
            hasActuallyCanceled = true;
        }
    }
}
