/*
 * Wizard step that renders the browse page and sets the navigation buttons by whether the current
 * user holds the clipping lock. When an error is already flagged on the wizard's library
 * container, start() and displayed() return true without touching the buttons or consulting the
 * base class. Cancelling closes the wizard window.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

public class ClippingBrowseStep extends WebWizardStep
{
    public ClippingBrowseStep(WebWizard wiz)
    {
        super(wiz);
        titleKey = "Browse_Step";
    }

    public boolean start()
    {
        if(((ClippingImportWebWizard)wizard).libraryContainer.hasErrorOccurred())
            return true;
        // Without the lock only cancel is usable and next is hidden, so the user cannot proceed
        // past this page.
        if(!((ClippingImportWebWizard)wizard).isClippingLockedByMe())
        {
            wizard.enableCancelButton(true);
            wizard.enableNextButton(false);
            wizard.enablePreviousButton(false);
            wizard.showNextButton(false);
            wizard.showPreviousButton(false);
        }
        else
        {
            // With the lock, next is enabled and shown; previous stays hidden because this is the
            // entry page.
            wizard.enableCancelButton(true);
            wizard.enableNextButton(true);
            wizard.enablePreviousButton(false);
            wizard.showNextButton(true);
            wizard.showPreviousButton(false);
        }
        wizard.getWbs().navigated();
        return true;
    }

    public boolean finish()
    {
        return true;
    }

    public boolean displayed()
    {
        if(((ClippingImportWebWizard)wizard).libraryContainer.hasErrorOccurred())
            return true;

        return super.displayed();
    }

    public boolean cancel()
    {
        // Cancelling ends the wizard by closing its window, and that call's result is returned.
        return ((ClippingImportWebWizard)wizard).closeWindow();
    }

    public Object getUI()
    {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("browse.jsp?wbs=");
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
        return "import_clipping_browse";
    }

    public boolean isCancelable() 
    {
        return true;
    }

    public void close() 
    {
        super.closeStep();
    }

}
