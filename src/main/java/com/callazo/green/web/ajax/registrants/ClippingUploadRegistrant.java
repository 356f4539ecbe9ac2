/*
 * Reports the progress of a clipping file upload as a status payload for polling clients. It does
 * not look at the wizard's current step but at the step that follows it, and it reports only when
 * that following step is an upload step whose file upload statistics have a known status.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;
import com.callazo.green.web.wizards.clipping.ClippingUploadStatus;
import com.callazo.green.web.wizards.clipping.ClippingUploadStep;

import java.util.ArrayList;
import java.util.List;

public class ClippingUploadRegistrant extends Registrant {

    ClippingImportWebWizard wizard;
    ClippingUploadStep step;

    public ClippingUploadRegistrant(WebBrowserSession wbs) {
        super(wbs);
        wizard = (ClippingImportWebWizard) ClippingImportWebWizard.getInstance(wbs);
    }


    public List process(MessagePayload requestPayload){

        List messagePayloads = new ArrayList();

        // The next step is looked up twice, once for the type test and once for the cast. The list
        // stays empty when that step is not an upload step, or when its status is none of reading,
        // done or error, compared ignoring case.
        if (wizard.getNextStep(wizard.getCurrentStep()) instanceof ClippingUploadStep){

            step = (ClippingUploadStep)wizard.getNextStep(wizard.getCurrentStep());
            if ("reading".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())) {

                // While reading, the payload carries bytes read, total size and elapsed seconds,
                // for example 512 bytes read of 2048 total.
                ClippingUploadStatus status = new ClippingUploadStatus();
                status.setBytesProcessed(step.getFileUploadStats().getBytesRead());
                status.setBytesTotal(step.getFileUploadStats().getTotalSize());
                status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                status.setElapsedTime(step.getFileUploadStats().getElapsedTimeInSeconds());
                messagePayloads.add(status);

            } else if ("done".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())) {

                 // Done and error states send only the status text.
                 ClippingUploadStatus status = new ClippingUploadStatus();
                 status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                 messagePayloads.add(status);

            } else if ("error".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())){

                ClippingUploadStatus status = new ClippingUploadStatus();
                status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                messagePayloads.add(status);
            }
        }

        return messagePayloads;
    }
}
