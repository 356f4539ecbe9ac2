/*
 * Page that runs the database upgrade and reports whether it worked. The UI calls beginUpgrade
 * with a progress reporter, and the upgrade runs to completion inside that call. Next and Cancel
 * stay disabled until the upgrade finishes. Next marks the wizard as needing a driver scan and
 * reopens the database with a driver pre-scan.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;

public class UpgradeProgressStep implements WizardFoundationStep
{
    private OpenDatabaseWizard wizard;
    /**
     * Both flags start false, and the UI reads them to enable buttons and show the outcome.
     */
    private boolean upgradeSuccessful = false;
    private boolean isUpgradeComplete = false;

    public UpgradeProgressStep(OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    public String getSystemBeingUpgraded()
    {
        return wizard.getEditor().getSelectedSystemsEditorField().getValue();
    }


    public void beginStep()
    {
    }

    public void beginUpgrade(UpgradeProgressReporter upgradeProgressReporter)
    {
        // Both flags are reset before the call, so if the upgrade is run again, Next and Cancel
        // read as disabled until the editor's upgrade returns.
        isUpgradeComplete = false;
        upgradeSuccessful = false;

        upgradeSuccessful = wizard.getEditor().upgrade(upgradeProgressReporter);

        isUpgradeComplete = true;
    }

    public boolean wasUpgradeSuccessful()
    {
        return upgradeSuccessful;
    }

    @Override
    public void next()
    {
        // The flag is set before reopening, so it is already true when the opening step goes on to
        // the driver pre-scan.
        wizard.setRequiresScanningForNewDrivers();

        wizard.goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase.PreScanForDrivers);
    }

    @Override
    public void previous()
    {
    }

    public void cancel()
    {
        // A cancel request that arrives while the upgrade is still running is ignored.
        if (isUpgradeComplete)
        {
            wizard.close(true);
        }
    }

    public boolean isNextEnabled()
    {
        return isUpgradeComplete;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        return isUpgradeComplete;
    }
}
