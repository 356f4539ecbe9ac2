/*
 * Provides the login page of the open-database wizard by binding the wizard login step's user name
 * and password editor fields to the inherited login UI. It remembers the chosen user name in the
 * INI file under the "Configurator" section, key "last-user". initialize must run before
 * saveCurrentStepValues, because it sets openDatabaseLoginStep. On initialize it preselects the
 * remembered user if that name still matches a choice; if no name was stored, it preselects the
 * first available choice.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.ini.INIFile;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseLoginStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizard;
import com.callazo.green.config.ui.BasicLoginUIStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.List;

@SuppressWarnings("WeakerAccess")
class LoginUIStep extends BasicLoginUIStep
{
    private INIFile iniFile;
    private static final String LAST_USER = "last-user";
    /**
     * Set by initialize and read again by saveCurrentStepValues, so the value that is saved comes
     * from the same foundation step the page was bound to.
     */
    private OpenDatabaseLoginStep openDatabaseLoginStep;

    public LoginUIStep(SwingWizardDialog wizardDialog, INIFile iniFile)
    {
        super(wizardDialog);

        this.iniFile = iniFile;
    }

    public void initialize(OpenDatabaseWizard wizard)
    {
        openDatabaseLoginStep = wizard.getLoginStep();

        super.initialize(openDatabaseLoginStep,
                openDatabaseLoginStep.getUserNameEditorField(),
                openDatabaseLoginStep.getUserPasswordEditorField(),
                HelpLinks.HELP_LINK_3);

        // Passing null as the default makes a missing key come back as null, which selects the
        // first-choice branch below.
        String lastUserReferenceName = iniFile.getString("Configurator", LAST_USER, null);

        if (lastUserReferenceName != null)
        {
            // getExactChoice returns null for a name with no matching choice, for example a user
            // that has since been removed. In that case the field is left as it is, and the
            // first-choice fallback is not used.
            EnumerationEditorField.EnumerationChoice choice = userNameField.getEditorField().getExactChoice(lastUserReferenceName);
            if (choice != null)
                userNameField.getEditorField().setValue(choice);
        }
        else
        {
            List<EnumerationEditorField.EnumerationChoice> choices = userNameField.getEditorField().getChoices();
            if (choices != null && !choices.isEmpty())
                userNameField.getEditorField().setValue(choices.get(0));
        }
        // Runs on every path, so the inherited field refreshes whether the value came from the INI
        // file, from the first choice, or was left unchanged.
        userNameField.updateState();
    }

    @Override
    public void saveCurrentStepValues()
    {
        // A null value means no choice is current, and then the previously stored user name stays
        // in the INI file.
        String loginReferenceName = openDatabaseLoginStep.getUserNameEditorField().getValueOfCurrentChoice();
        if (loginReferenceName != null)
            iniFile.setString("Configurator", LAST_USER, loginReferenceName);
    }
}
