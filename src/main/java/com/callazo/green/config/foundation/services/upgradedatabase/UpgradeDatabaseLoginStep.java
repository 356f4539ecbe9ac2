/*
 * The last wizard step, where the user logs in to the upgraded system. It shows the user-name and
 * password fields of the wizard's UpgradeDatabaseEditor. next tries to log in and closes the
 * wizard only on success. On failure the step stays open for another try, and errors reach the
 * user through the editor's interaction. cancel closes the wizard as cancelled, which also cancels
 * the editor.
 */
package com.callazo.green.config.foundation.services.upgradedatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.config.foundation.services.opendatabase.fields.UserPasswordEditorField;

public class UpgradeDatabaseLoginStep implements WizardFoundationStep
{
    private UpgradeDatabaseWizard upgradeDatabaseWizard;

    public UpgradeDatabaseLoginStep(UpgradeDatabaseWizard upgradeDatabaseWizard)
    {
        this.upgradeDatabaseWizard = upgradeDatabaseWizard;
    }

    public BasicUserNameEditorField getUserNameEditorField()
    {
        return upgradeDatabaseWizard.getEditor().getUserNameEditorField();
    }

    public UserPasswordEditorField getUserPasswordEditorField()
    {
        return upgradeDatabaseWizard.getEditor().getUserPasswordEditorField();
    }

    public void beginStep()
    {

    }

    public void next()
    {
        // login first re-applies the system name; a false result from either stage keeps the user
        // on this step.
        if (upgradeDatabaseWizard.getEditor().login())
        {
            upgradeDatabaseWizard.close(false);
        }
    }

    public void previous()
    {
        // can't go back here.
    }

    public void cancel()
    {
        // Passing true makes the wizard cancel the editor before it closes the interaction.
        upgradeDatabaseWizard.close(true);
    }

    public boolean isNextEnabled()
    {
        return true;
    }

    public boolean isPreviousEnabled()
    {
        return false;
    }

    public boolean isCancelEnabled()
    {
        return true;
    }
    protected void reportError(String errorMessage, String errorTitle)
    {
        upgradeDatabaseWizard.getInteraction().reportError(errorMessage, errorTitle);
    }

}
