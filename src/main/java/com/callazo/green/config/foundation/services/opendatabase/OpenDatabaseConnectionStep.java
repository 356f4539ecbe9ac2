/*
 * One wizard step for editing connection settings while opening a database, driven by the wizard's
 * shared ConnectionInfo. next moves to opening the database and then logging in, previous returns
 * to database selection, and cancel closes the wizard.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.config.foundation.services.AbstractDatabaseConnectionStep;

public class OpenDatabaseConnectionStep extends AbstractDatabaseConnectionStep
{
    private OpenDatabaseWizard wizard;

    public OpenDatabaseConnectionStep(OpenDatabaseWizard wizard)
    {
        // The base step works on the editor's ConnectionInfo, so edits made here are those the
        // opening step uses.
        super(wizard.getEditor().getConnectionInfo());
        this.wizard = wizard;
    }

    @Override
    public void next()
    {
        wizard.goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase.Login);
    }

    @Override
    public void previous()
    {
        wizard.goToSelectDatabaseToOpenStep();
    }

    @Override
    public void cancel()
    {
        wizard.close(true);
    }
}
