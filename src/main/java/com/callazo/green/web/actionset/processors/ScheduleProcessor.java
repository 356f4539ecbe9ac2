package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionSetFactory;

import java.util.Iterator;
import java.util.List;

/**
 *
 * A processor that adds schedule action categories to an action set.
 * Each category defined under the schedule category list of the action
 * definition becomes an action category.
 *
 */
public class ScheduleProcessor extends ActionTypeProcessor
{
    private static final CJTrace trace = new CJTrace(ScheduleProcessor.class);

    private static final String PATH_TO_ACTIONCATEGORYLIST_DEF = "#scheduleCategories";
    
    /**
     * identify that hierarchical scheduling is active on the local system
     */
    public static final String HIER_SCHEDULES_FEATURE = "doesHierSchedules";
    
    /**
     * Static, so the last read value is shared by all instances and threads; it is reassigned on
     * every call before use.
     */
    private static boolean nodeValue = false;

    /**
     * @param fileManager
     *            The file manager to use when looking for page and resource
     *            definitions.
     * @param actionDefNode
     *            The schedule action definition node that is
     *            associated with this location
     * @param action
     *            the parent action definition
     */
    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
    {
        try
        {
            boolean hasSchedulingHere = false;
            
            // get the current location
            CoreNode currentLocation = fileManager.getLocationCoreNode();
            
            //Before creating the Categories check if Schedule View is disabled using the UI setting.
            nodeValue = currentLocation.getSession().getRoot().evalToNode("/trees/config/system/uisettings/disable_schedule_view").getBooleanAttribute(CoreNode.VALUE);
            // The UI setting overrides everything else; when set, no schedule categories are built
            // at this location.
            if(nodeValue == true)
            	return;
            // determine if schedules are allowed at this location
            if (currentLocation != null && (currentLocation.isInCategory(8192) || currentLocation.getNodeType() == 31))
            {
                hasSchedulingHere = true;
            }
            else
            {
                // otherwise it depends on whether the product does hierarchical schedules
                hasSchedulingHere = CoreProduct.doesHierSchedules();
            }

            if (!hasSchedulingHere)
                return; // no schedule category here

            List actionCategoryDefList = actionDefNode.evalToNode(PATH_TO_ACTIONCATEGORYLIST_DEF).getSortedChildren();
            CoreNode actionCategoryDefNode;
            CoreNode actionInstanceDefNode = null;
            try
            {
                // Every category shares this one default instance definition; without it no
                // schedule category is built at all.
                actionInstanceDefNode = actionDefNode.getChild("default").getChild("default");
            }
            catch (CoreNotFoundException e)
            {
                trace.error("Failed to find the default instance node for Schedules");
                return;
            }
            ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
            ActionCategory actCat;
            Iterator iterator = actionCategoryDefList.iterator();
            while (iterator.hasNext())
            {
                actionCategoryDefNode = (CoreNode)iterator.next();

                //see if the object has any schedulables for this category
                if (currentLocation.isInCategory(8192))
                {
                    if (!ScheduleUtility.SchedCatCache.hasSchedulableNodes(currentLocation, actionCategoryDefNode.getReferenceName()))
                        continue;
                }

                actCat = factory.addActionCategory(actionCategoryDefNode.getReferenceName(), actionCategoryDefNode.getDisplayName(), action, actionCategoryDefNode);
                // Each category gets a fresh instance built from the same definition, pointed at
                // the current location path.
                factory.addActionInstance(actionInstanceDefNode.getReferenceName(), actionInstanceDefNode.getDisplayName(), action.getParentActionSet().getLocationPath(), fileManager, actionInstanceDefNode.getSortedChildren(), actCat);
                addCategory(actCat);
            }
        }
        catch (CoreExpressionException e)
        {
            trace.error("Could not create action categories for action def node " + actionDefNode.getFullPath(), e);
            throw new CJRuntimeException("Could not create action categories for action def node " + actionDefNode.getFullPath());
        }
    }
}
