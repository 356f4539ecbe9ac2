/*
 * Connects the shared login page to the upgrade database wizard's login step, supplying that
 * step's user-name and password editor fields and the wizard's help link.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseLoginStep;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseWizard;
import com.callazo.green.config.ui.BasicLoginUIStep;
import com.callazo.green.config.ui.HelpLinks;

/**
 * Login UI step. Access user name and password fields on upgrade database wizard {@link UpgradeDatabaseLoginStep}.
 */
public class LoginUIStep extends BasicLoginUIStep {

    public LoginUIStep(SwingWizardDialog wizardDialog)  {
        super(wizardDialog);
    }

    public void initialize(UpgradeDatabaseWizard wizard) {
        UpgradeDatabaseLoginStep upgradeDatabaseLoginStep = wizard.getLoginStep();
        // The login step is read from the wizard each time, so initialize must be called before
        // the page is shown.
        super.initialize(upgradeDatabaseLoginStep, upgradeDatabaseLoginStep.getUserNameEditorField(),
                upgradeDatabaseLoginStep.getUserPasswordEditorField(), HelpLinks.HELP_LINK_3);
    }
}
