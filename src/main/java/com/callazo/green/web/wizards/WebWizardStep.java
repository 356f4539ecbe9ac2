/*
 * Base for a wizard step whose UI is the path of a page: displayed forwards the wizard's current
 * request and response to that path, except in test mode, and returns true when no dispatch error
 * occurs. Steps are cancelable by default, and previous always refuses.
 */
package com.callazo.green.web.wizards;

import com.callazo.green.common.wizard.Step;

import java.io.IOException;

import javax.servlet.ServletException;

public abstract class WebWizardStep implements Step
{
    protected WebWizard wizard;

    protected String titleKey;

    public WebWizardStep(WebWizard wiz)
    {
        this.wizard = wiz;
        // The title key starts empty rather than null; closeStep sets it to null.
        this.titleKey = "";
    }

    public abstract boolean start();

    public abstract boolean finish();

    public abstract Object getUI();

    public boolean previous()
    {
        return false;
    }

    public boolean displayed()
    {
        boolean retVal = false;
        try
        {
            if (!wizard.isInTestMode())
            {
                // getUI must return a String path here; the cast fails for any other object.
                wizard.getCurrentRequest().getRequestDispatcher((String) getUI()).forward(wizard.getCurrentRequest(),
                        wizard.getCurrentResponse());
            }
            retVal = true;
        }
        catch (ServletException e)
        {
            // Dispatch errors of either kind are reported with code 3000 and leave the result
            // false.
            wizard.getWbs().notifyUserOfError(3000, e.getMessage());
        }
        catch (IOException e)
        {
            wizard.getWbs().notifyUserOfError(3000, e.getMessage());
        }
        return retVal;
    }

    public abstract String getHelpID();

    public boolean isCancelable()
    {
        return true;
    }

    public boolean cancel()
    {
        return true;
    }

    public String getTitleKey()
    {
        return titleKey;
    }

    public void setTitleKey(String titleKey)
    {
        this.titleKey = titleKey;
    }

    public abstract void close();

    protected void closeStep()
    {
        wizard = null;
        titleKey = null;
    }
}
