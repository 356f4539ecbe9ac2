/*
 * Login page, reached after the database opens. Its user-name and password fields come from the
 * wizard's shared editor, so values typed here live in the editor. Next closes the wizard, not as
 * canceled, only when the editor's login succeeds. Previous goes back to whichever page led toward
 * opening the database.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserPasswordEditorField;

public class OpenDatabaseLoginStep implements WizardFoundationStep
{
    private OpenDatabaseWizard openDatabaseWizard;

    public OpenDatabaseLoginStep(OpenDatabaseWizard openDatabaseWizard)
    {
        this.openDatabaseWizard = openDatabaseWizard;
    }

    public BasicUserNameEditorField getUserNameEditorField()
    {
        return openDatabaseWizard.getEditor().getUserNameEditorField();
    }

    public UserPasswordEditorField getUserPasswordEditorField()
    {
        return openDatabaseWizard.getEditor().getUserPasswordEditorField();
    }

    public void beginStep()
    {
    }

    @Override
    public void next()
    {
        // On a failed login nothing is navigated, so the user stays on this page.
        if (openDatabaseWizard.getEditor().login())
            openDatabaseWizard.close(false);
    }

    public boolean isNextEnabled()
    {
        return true;
    }

    public boolean isPreviousEnabled()
    {
        return true;
    }

    public boolean isCancelEnabled()
    {
        return true;
    }

    /**
     * Errors are routed through the wizard's interaction so the UI decides how to present them.
     */
    protected void reportError(String message, String title)
    {
        openDatabaseWizard.getInteraction().reportError(message, title);
    }

    @Override
    public void previous()
    {
        // Mirrors the routing in SelectDatabaseToOpenStep.next. If the change-connection-settings
        // box is ticked, Back returns to the connection page; otherwise it returns to the system
        // selection page.
        if (openDatabaseWizard.getSelectDatabaseStep().getChangeConnectionSettingsEditorField().getValue())
            openDatabaseWizard.goToDatabaseConnectionStep();
        else
            openDatabaseWizard.goToSelectDatabaseToOpenStep();
    }

    @Override
    public void cancel()
    {
        openDatabaseWizard.close(true);
    }
}
