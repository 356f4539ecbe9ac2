/*
 * Driver update step that plugs the upgrade wizard into the shared base class. The base opens the
 * database through the wizard's editor and hands control back by moving to the opening-database
 * step.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.config.foundation.services.AbstractUpdateDriversStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;

public class UpdateDriversStep extends AbstractUpdateDriversStep
{
    private UpgradeDatabaseWizard wizard;
    public UpdateDriversStep(UpgradeDatabaseWizard wizard, ReloadDriversEditor reloadDriversEditor)
    {
        super(reloadDriversEditor);
        this.wizard = wizard;
    }

    @Override
    protected OpenDatabaseEditor.OpenResults openDatabase()
    {
        return wizard.getEditor().open();
    }

    @Override
    protected void goToOpeningDatabaseStep()
    {
        wizard.goToOpeningDatabaseStep();
    }
}
