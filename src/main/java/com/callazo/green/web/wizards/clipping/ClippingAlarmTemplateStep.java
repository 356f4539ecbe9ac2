/*
 * Wizard step that sorts the event templates carried by the pasted clipping against those under
 * the current session's root, keeping new ones and listing differing ones for the user to pick.
 * start() classifies the templates; when none differ it hands the new ones to the shared
 * LibraryInfo and moves on without rendering, otherwise displayed() lets the page show getList().
 * finish() merges the checked conflicting templates with the new ones and stores them on the
 * container, while cancel() and close() clear that entry. An error already flagged on the
 * container makes the step pass straight through.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.controller.proxy.EventTemplateListItem;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LibraryUtility;
import com.callazo.green.core.proxy.ProxyEventTemplate;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClippingAlarmTemplateStep extends WebWizardStep
{
    /**
     * Templates whose compare value is 1; rebuilt on each start() and extended by finish() with
     * the user's checked conflicting templates.
     */
    List<ProxyEventTemplate> newTemplates;
    /**
     * Conflicting templates shown on the page; populateList keeps it non-null until close() sets
     * it to null.
     */
    List<EventTemplateListItem> list = new ArrayList<EventTemplateListItem>();
    ClippingImportWebWizard clippingWizard;
    /**
     * True only while differing templates await the user's choice; displayed() consults it.
     */
    boolean hasConflicts = false;


    public ClippingAlarmTemplateStep(WebWizard wiz)
    {
        super(wiz);
        newTemplates = new ArrayList<ProxyEventTemplate>();
        // The cast requires this step to be built by a ClippingImportWebWizard; any other wizard
        // throws ClassCastException here.
        clippingWizard = (ClippingImportWebWizard)wizard;
        titleKey = "Alarm_Template_Step";
    }

    public boolean start()
    {
        wizard.getWbs().navigated();
        LibraryInfo libraryContainer = clippingWizard.libraryContainer;
        StepManager stepManager = clippingWizard.getStepManager();
        // A failure recorded by an earlier step skips classification entirely and advances.
        if(libraryContainer.hasErrorOccurred())
        {
            stepManager.goNext();
            return true;
        }
        try
        {
            List<ProxyEventTemplate> diffTemplates = new ArrayList<ProxyEventTemplate>();
            // Reset on every entry so that going back and forward again does not accumulate
            // duplicates from an earlier pass.
            newTemplates = new ArrayList<ProxyEventTemplate>();
            List allTemplates = libraryContainer.getPasteContext().getProxyHandle().getEventTemplates();
            for(Iterator it = allTemplates.iterator(); it.hasNext();) {
                ProxyEventTemplate template = (ProxyEventTemplate)it.next();
                // Each template is compared against the root of the session at the current
                // location; values other than 1 and 3 are ignored, so those templates are neither
                // imported nor shown.
                int compareValue = template.compareToExisting(wizard.getWbs().getCurrentLocation().getSession().getRoot());
                // 1: template is new, 3: template differs from the existing one
                if(compareValue == 1)
                {
                    newTemplates.add(template);
                }
                else if(compareValue == 3)
                {
                    diffTemplates.add(template);
                }
             }
            if(diffTemplates.isEmpty())
            {
                hasConflicts = false;
                populateList(null);
                // With no conflicts the step hides itself by continuing in the direction of
                // travel, and only forward travel commits the new templates to the container.
                if(stepManager.isGoingForward())
                {
                    libraryContainer.setEventTemplates(newTemplates);
                    stepManager.goNext();
                }
                else
                {
                    stepManager.goPrevious();
                }
            }
            else
            {
                hasConflicts = true;
                populateList(LibraryUtility.convertEventTemplateListToEventTemplateListItemList(diffTemplates, false));
            }
        }
        catch(Exception e)
        {
            // Any exception during classification just advances; no error is recorded on the
            // container here.
            stepManager.goNext();
        }
        clippingWizard.showPreviousButton(true);
        return true;
    }


    private void populateList(List<EventTemplateListItem> eventTemplateListItems)
    {
        list = eventTemplateListItems;
        if(list == null)
            list = new ArrayList<EventTemplateListItem>();
    }

    public boolean displayed()
    {
        if(hasConflicts && !clippingWizard.getLibraryContainer().hasErrorOccurred())
            return super.displayed();
        return true;
    }

    public boolean finish()
    {
        if(clippingWizard.libraryContainer.hasErrorOccurred())
            return true;
        // Only items whose isInUse is true are converted back and appended, so with 2 new
        // templates and 1 of 3 conflicts checked the container receives 3.
        List<ProxyEventTemplate> checkedTemplates = LibraryUtility.convertEventTemplateItemListToEventTemplateList(getCheckedItems());
        newTemplates.addAll(checkedTemplates);
        clippingWizard.libraryContainer.setEventTemplates(newTemplates);
        hasConflicts = false;
        return true;
    }

    public boolean cancel()
    {
        // The container's templates are cleared before cancellation is chained to the location
        // step, whose result is returned.
        clippingWizard.libraryContainer.setEventTemplates(null);
        hasConflicts = false;
        return clippingWizard.locationStep.cancel();
    }

    private List<EventTemplateListItem> getCheckedItems()
    {
        List<EventTemplateListItem> newList = new ArrayList<EventTemplateListItem>();
        for(EventTemplateListItem item : list)
        {
            if(item.isInUse())
                newList.add(item);
        }

        return newList;
    }
    
    public Object getUI()
    {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("template.jsp?wbs=");
        buff.append(wizard.getWbs().getId());
        buff.append("&pageCount=");
        // The page count stored on the wbs is appended as is, so a missing value appears as the
        // text null.
        buff.append(wizard.getWbs().get("com.callazo.pageCount"));
        return buff.toString();
    }

    public boolean previous()
    {
        return false;
    }

    public String getHelpID()
    {
        return "import_clipping_template";
    }

    public List<EventTemplateListItem> getList()
    {
        return list;
    }

    /**
     * After close the step cannot be reused: list and the wizard reference are null, so finish()
     * or getCheckedItems() would throw NullPointerException.
     */
    public void close() {
        clippingWizard.libraryContainer.setEventTemplates(null);
        hasConflicts = false;
        newTemplates = null;
        list = null;
        clippingWizard = null;
        super.closeStep();
    }

}
