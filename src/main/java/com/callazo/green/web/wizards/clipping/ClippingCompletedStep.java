/*
 * Final step that reports the import outcome and, on finish, commits the wizard session. start()
 * picks a message key for failed, completed with conflicts, or completed, and sets the buttons;
 * after a failure next appears only when retry is allowed, and the session is closed at once when
 * it is not. finish() either clears the error for a retry or, with no error and an open session,
 * commits it inside an audit transaction, closes it and removes uploaded files. Both cancel() and
 * non-retry finish() chain to the import step's cancel.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

public class ClippingCompletedStep extends WebWizardStep
{
    private ClippingImportWebWizard clippingWizard;
    /**
     * Message key read by the page through getMessage(); empty until start() sets it.
     */
    private String message;

    public ClippingCompletedStep(WebWizard wiz)
    {
        super(wiz);
        clippingWizard = (ClippingImportWebWizard)wizard;
        titleKey = "Completed_Step";
        message = "";
    }

    public boolean start()
    {
        clippingWizard.getWbs().navigated();

        if(clippingWizard. libraryContainer.hasErrorOccurred())
        {
            clippingWizard.enableNextButton(clippingWizard.isAllowRetry());
            clippingWizard.showNextButton(clippingWizard.isAllowRetry());
            clippingWizard.enablePreviousButton(false);
            clippingWizard.showPreviousButton(false);
            clippingWizard.setCancelButtonText("Cancel");
            if(!clippingWizard.isAllowRetry())
                clippingWizard.closeSession();
            message = "Import_Failed";
        }
        else
        {
            if(clippingWizard.libraryContainer.hasConflicts())
            {
                message = "Import_Completed_with_Conflicts";
            }
            else
            {
                message = "Import_Completed";
            }
            clippingWizard.getStepManager().enablePreviousButton(false);
            clippingWizard.getStepManager().enableCancelButton(isCancelable());
            clippingWizard.showNextButton(true);
            clippingWizard.setNextButtonText("Finish");
            clippingWizard.showPreviousButton(false);
        }
        return true;
    }

    public boolean isCancelable()
    {
        return true;
    }

    public boolean cancel()
    {
        // Retry is turned off before closing, so isAllowRetry() reports false from here on.
        clippingWizard.setAllowRetry(false);
        if(isCancelable())
        {
            clippingWizard.closeSession();
            return clippingWizard.importStep.cancel();
        }
        return false;
    }

    public boolean finish()
    {
        // On retry only the error is cleared and true returned, leaving the session open and
        // nothing committed.
        if(clippingWizard.isAllowRetry())
        {
            clippingWizard.libraryContainer.clearError();
            return true;
        }

        if(!clippingWizard.libraryContainer.hasErrorOccurred() && clippingWizard.getSession() != null)
        {
            // The audit entry names the clipping file; the first detail is flushed before commit,
            // so it is written even if the commit throws.
            AuditLog log = AuditLog.beginTransaction(clippingWizard.getWbs().getOperator(), null, "committing import clipping from " + clippingWizard.getClippingFileName());
            log.addDetail("beginning commit");
            log.flush();
            clippingWizard.getSession().commit();
            log.addDetail("ending commit and cleaning up files");
            log.flush();
            log.close();
            clippingWizard.closeSession();
            // Uploaded files are removed only after the commit and session close have run.
            clippingWizard.uploadStep.cleanUpFiles();
        }
        // Whether or not anything was committed, the import step's cancel decides the return
        // value.
        return clippingWizard.importStep.cancel();
    }

    public Object getUI()
    {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        // An error flagged on the container switches the page to the error view.
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            buff.append("error.jsp?wbs=");
        else
            buff.append("completed.jsp?wbs=");
        buff.append(wizard.getWbs().getId());
        buff.append("&pageCount=");
        buff.append(wizard.getWbs().get("com.callazo.pageCount"));
        return buff.toString();
    }

    public boolean previous()
    {
        return false;
    }

    public String getHelpID()
    {
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            return "import_clipping_error";
        return "import_clipping_browse";
    }

    public String getMessage() 
    {
        return message;
    }

    public void close() 
    {
        message = null;
        clippingWizard = null;
        super.closeStep();
    }

}
