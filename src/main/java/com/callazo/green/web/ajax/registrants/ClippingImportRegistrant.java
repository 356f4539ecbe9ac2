/*
 * Reports the progress of the clipping import wizard's import step as a status payload for polling
 * clients. The wizard is looked up once from the browser session when the registrant is built, and
 * each process call reads whichever step the wizard's step manager holds at that moment.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportStatus;
import com.callazo.green.web.wizards.clipping.ClippingImportStep;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;

import java.util.ArrayList;
import java.util.List;

public class ClippingImportRegistrant extends Registrant {

    ClippingImportWebWizard wizard;
    ClippingImportStep step;

    public ClippingImportRegistrant(WebBrowserSession wbs) {
        super(wbs);
        wizard = (ClippingImportWebWizard) ClippingImportWebWizard.getInstance(wbs);
    }

    public List process(MessagePayload requestPayload){

        List messagePayloads = new ArrayList();

        // The returned list is empty when the current step is not an import step, or when its
        // status is none of importing, finished or error, compared ignoring case.
        if (wizard.getStepManager().getCurrentStep() instanceof ClippingImportStep){

            step = (ClippingImportStep) wizard.getStepManager().getCurrentStep();

            if ("importing".equalsIgnoreCase(step.getStatus())){

                ClippingImportStatus status = new ClippingImportStatus();

                int completedSteps = step.getCurrent_step_number();
                int totalSteps = step.getTotal_steps();

                // Clamps the reported count so progress never exceeds the total; for example, step
                // number 12 with 10 total steps is reported as 10 of 10.
                if (completedSteps > totalSteps)
                   completedSteps = totalSteps;

                status.setCompletedSteps(completedSteps);
                status.setTotalSteps(totalSteps);
                status.setStatus(step.getStatus());
                status.setElapsedTime(step.getElapsedTime());
                messagePayloads.add(status);

            } else if ("finished".equalsIgnoreCase(step.getStatus())){

                 // Finished and error states carry only the status text, with no counts or elapsed
                 // time.
                 ClippingImportStatus status = new ClippingImportStatus();
                 status.setStatus(step.getStatus());
                 messagePayloads.add(status);

            } else if ("error".equalsIgnoreCase(step.getStatus())){
                ClippingImportStatus status = new ClippingImportStatus();
                status.setStatus(step.getStatus());
                messagePayloads.add(status);
            }
        }

        return messagePayloads;
    }
}
