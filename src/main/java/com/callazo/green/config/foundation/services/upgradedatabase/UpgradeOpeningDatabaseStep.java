/*
 * Runs automatically after the upgrade to load operators for the upgraded system, with every
 * button disabled and the navigation methods doing nothing. beginStep calls the editor's
 * fillInOperators and acts on the result. UpgradeRequired is reported and closes the wizard,
 * Failure closes it without a further message here, and any other result moves on to the login
 * step. Any exception is printed, reported with its message and closes the wizard.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;

public class UpgradeOpeningDatabaseStep implements WizardFoundationStep
{
    private UpgradeDatabaseWizard upgradeDatabaseWizard;

    public UpgradeOpeningDatabaseStep(UpgradeDatabaseWizard upgradeDatabaseWizard)
    {
        this.upgradeDatabaseWizard = upgradeDatabaseWizard;
    }

    public void beginStep()
    {
        try
        {
            // fillInOperators first re-applies the recorded system name, so this targets the
            // upgraded system.
            OpenDatabaseEditor.OpenResults openResults = upgradeDatabaseWizard.getEditor().fillInOperators();
            // UpgradeRequired after an upgrade means it did not take; this is reported and the
            // wizard closes.
            if (openResults == OpenDatabaseEditor.OpenResults.UpgradeRequired)
            {
                upgradeDatabaseWizard.getInteraction().reportError("Failed to upgrade database", "Upgrade Failure");
                upgradeDatabaseWizard.getInteraction().close();
            }
            else if (openResults == OpenDatabaseEditor.OpenResults.Failure)
            {
                // No report here: resetDatabase has already reported a rejected system name, and
                // any other failure is left to the wrapped editor.
                upgradeDatabaseWizard.getInteraction().close();
            }
            else
            {
                upgradeDatabaseWizard.goToLoginStep();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The message may be null when the exception has none; it is passed as it is.
            upgradeDatabaseWizard.getInteraction().reportError(e.getMessage(), "Unexpected Error");
            upgradeDatabaseWizard.getInteraction().close();
        }
    }

    public void next()
    {
    }

    public void previous()
    {
    }

    public void cancel()
    {
    }

    public boolean isNextEnabled()
    {
        return false;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        return false;
    }
}
