package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeDatabaseErrorStep;
import com.callazo.green.config.ui.BasicErrorUIStep;
import com.callazo.green.config.ui.HelpLinks;

/**
 * Error UI step. Shows the error message of the upgrade database wizard's {@link UpgradeDatabaseErrorStep}.
 */
class ErrorUIStep extends BasicErrorUIStep {

    /**
     * Shows the upgrade error using the shared error layout.
     */
    public ErrorUIStep(SwingWizardDialog wizardDialog) {
        super(wizardDialog);
    }

    public void initialize(UpgradeDatabaseErrorStep errorStep) {
        // The message is read once here, so later changes on the error step are not shown.
        initialize(errorStep, errorStep.getErrorMessage(), HelpLinks.HELP_LINK_3);
    }
}
