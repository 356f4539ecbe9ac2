/*
 * First page of the wizard, where the user picks a system. It exposes three fields from the shared
 * editor. Next is enabled only while the selected-system field reports no error. Next goes to the
 * connection settings page when that box is ticked, and otherwise straight to opening the database
 * and then login. There is no Back. Cancel closes the wizard as canceled.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.fields.ChangeConnectionSettingsEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.MakeDefaultSystemEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.SelectedSystemEditorField;

public class SelectDatabaseToOpenStep implements WizardFoundationStep
{
    private OpenDatabaseWizard wizard;

    public SelectDatabaseToOpenStep(OpenDatabaseWizard wizard)
    {
        this.wizard = wizard;
    }

    public void beginStep()
    {
    }

    @Override
    public void next()
    {
        // OpenDatabaseLoginStep.previous reads the same box, so going back retraces the path taken
        // here.
        if (getChangeConnectionSettingsEditorField().getValue())
            wizard.goToDatabaseConnectionStep();
        else
            wizard.goToOpeningDatabaseStep(OpeningDatabaseStep.StepAfterOpeningDatabase.Login);
    }

    @Override
    public void previous()
    {
    }

    @Override
    public void cancel()
    {
        wizard.close(true);
    }

    public boolean isNextEnabled()
    {
        // A null error from the field is treated as a valid selection.
        return wizard.getEditor().getSelectedSystemsEditorField().getError() == null;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        return true;
    }

    public SelectedSystemEditorField getSelectedSystemsEditorField()
    {
        return wizard.getEditor().getSelectedSystemsEditorField();
    }

    public MakeDefaultSystemEditorField getMakeDefaultSystemEditorField()
    {
        return wizard.getEditor().getMakeDefaultSystemEditorField();
    }

    public ChangeConnectionSettingsEditorField getChangeConnectionSettingsEditorField()
    {
        return wizard.getEditor().getChangeConnectionSettingsEditorField();
    }
}
