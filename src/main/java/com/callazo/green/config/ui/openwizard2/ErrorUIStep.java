/*
 * Shows the open-database wizard's error step by passing that step, its error message and
 * HELP_LINK_3 to BasicErrorUIStep.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseWizard;
import com.callazo.green.config.ui.BasicErrorUIStep;
import com.callazo.green.config.ui.HelpLinks;

/** User interface for displaying results of open database wizard operation. */
class ErrorUIStep extends BasicErrorUIStep
{
    public ErrorUIStep(SwingWizardDialog wizardDialog)
    {
        super(wizardDialog);
    }

    public void initialize(OpenDatabaseWizard editor)
    {
        // getErrorStep is called twice, so both calls must return the step whose message is shown.
        initialize(editor.getErrorStep(), editor.getErrorStep().getErrorMessage(), HelpLinks.HELP_LINK_3);
    }
 }
