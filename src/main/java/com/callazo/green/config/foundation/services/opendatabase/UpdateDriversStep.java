/*
 * Connects the shared driver-update step to this wizard. The base class receives the
 * reload-drivers editor from the pre-step. It calls back here to open the database through the
 * shared editor and then to continue to the opening step, which leads to login.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.config.foundation.services.AbstractUpdateDriversStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;

public class UpdateDriversStep extends AbstractUpdateDriversStep
{
    private OpenDatabaseWizard wizard;

    public UpdateDriversStep(OpenDatabaseWizard wizard, ReloadDriversEditor reloadDriversEditor)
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
        wizard.goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase.Login);
    }
}
