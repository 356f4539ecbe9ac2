/*
 * Wizard step that shows the clipping's unreconciled components and lets the user choose which to
 * overwrite. start() wraps the container's unreconciled list as ZipComponent items; with none it
 * moves on in the direction of travel without rendering, otherwise displayed() lets the page show
 * getList(). finish() removes from the container's list each entry whose item is not marked for
 * overwrite, so only chosen components remain. Exceptions in start() and finish() are recorded as
 * the container's error instead of being thrown.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.ZipComponent;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.util.Iterator;
import java.util.List;

public class ClippingComponentsStep extends WebWizardStep
{
    /**
     * Wrapper items built in start(); stays null if conversion throws, and finish() then relies on
     * the error flag set in that case to return early.
     */
    private List<ZipComponent> componentList;
    ClippingImportWebWizard clippingWizard;
    boolean hasConflicts = false;

    public ClippingComponentsStep(WebWizard wiz)
    {
        super(wiz);
        clippingWizard = (ClippingImportWebWizard)wizard;
        titleKey = "Components_Step";
    }

    public boolean start()
    {
        LibraryInfo libraryContainer = clippingWizard.libraryContainer;
        wizard.getWbs().navigated();
        if(libraryContainer.hasErrorOccurred())
        {
            clippingWizard.getStepManager().goNext();
            return true;
        }
        try
        {
            componentList = ZipComponent.convertFromComponents(libraryContainer.getUnreconciledCompList());
            if(componentList.isEmpty())
            {
                hasConflicts = false;

                // An empty list leaves nothing to change on the container, so the step only moves
                // on in the current direction.
                if(clippingWizard.getStepManager().isGoingForward())
                    clippingWizard.getStepManager().goNext();
                else
                    clippingWizard.getStepManager().goPrevious();
            }
            else
            {
                hasConflicts = true;
            }
        }
        catch(Exception e)
        {
            // The exception text becomes the container error, which later steps check to pass
            // straight through.
            libraryContainer.setError(e.toString());
        }
        return true;
    }

    public List<ZipComponent> getList() 
    {
        return componentList;
    }

    public boolean displayed()
    {
        if(hasConflicts && !clippingWizard.libraryContainer.hasErrorOccurred())
            return super.displayed();
        return true;
    }

    public boolean finish()
    {
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            return true;
        LibraryInfo libraryContainer = clippingWizard.libraryContainer;
        try
        {
            // The container's list is edited in place, so these removals are what later steps see.
            List realComponentList = libraryContainer.getUnreconciledCompList();
            // components the user chose not to overwrite are dropped from the unreconciled list
            for(Iterator iter = componentList.iterator(); iter.hasNext();)
            {
                ZipComponent comp = (ZipComponent) iter.next();
                if(comp.isToOverwrite() == false)
                {
                    int idx;
                    // idx is an int, so remove(int) deletes by position; the loop repeats until
                    // indexOf finds no match, removing every copy of the entry, e.g. both of two
                    // equal entries.
                    while((idx = realComponentList.indexOf(comp.getEntry())) != -1)
                    {
                        realComponentList.remove(idx);
                    }
                }
            }
        }
        catch(Exception e)
        {
            libraryContainer.setError(e.toString());
        }

        hasConflicts = false;
        return true;
    }

    public boolean cancel()
    {
        // Local items are cleared before cancellation is chained to the alarm template step, whose
        // result is returned.
        hasConflicts = false;
        if(componentList != null)
            componentList.clear();
        return clippingWizard.alarmTemplateStep.cancel();
    }

    public Object getUI()
    {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("component.jsp?wbs=");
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
        return "import_clipping_component";
    }

    public void close() 
    {
        // Releasing the wizard reference means any later call that reads clippingWizard throws
        // NullPointerException.
        componentList = null;
        hasConflicts = false;
        clippingWizard = null;
        super.closeStep();
    }

}
