/*
 * Pre-step of the driver update. It hands the wizard editor's user session to the shared base
 * class and, once the base reports completion, picks the next step.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.services.AbstractUpdateDriversPreStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;

public class UpdateDriversPreStep extends AbstractUpdateDriversPreStep
{
    private UpgradeDatabaseWizard wizard;
    public UpdateDriversPreStep(UpgradeDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    @Override
    protected ConfigUserSession getUserSession()
    {
        return wizard.getEditor().getUserSession();
    }

    @Override
    protected void stepComplete(ReloadDriversEditor reloadDriversEditor)
    {
        // With no drivers to reload, scanning is skipped and the wizard goes straight to opening
        // the database.
        if(reloadDriversEditor.getSize() == 0)
        {
            wizard.goToOpeningDatabaseStep();
        }
        else
        {
            wizard.goToScanForNewDriversStep();
        }
    }
}
