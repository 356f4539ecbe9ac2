/*
 * Connects the shared driver pre-scan step to this wizard. It supplies the wizard's user session
 * to the base class. When the base class finishes, it skips the scan page if there is nothing to
 * reload, or moves on to it otherwise.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.services.AbstractUpdateDriversPreStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;

public class UpdateDriversPreStep extends AbstractUpdateDriversPreStep
{
    private OpenDatabaseWizard wizard;

    public UpdateDriversPreStep(OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    @Override
    protected ConfigUserSession getUserSession()
    {
        return wizard.getUserSession();
    }

    @Override
    protected void stepComplete(ReloadDriversEditor reloadDriversEditor)
    {
        // A size of zero means there are no drivers to reload, so the wizard reopens the database
        // and goes to login instead of showing the scan page.
        if (reloadDriversEditor.getSize() == 0)
        {
            wizard.goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase.Login);
        }
        else
        {
            // Go to the scan step "UpdateDriversStep"
            wizard.goToScanForNewDriversStep();
        }
    }
}
