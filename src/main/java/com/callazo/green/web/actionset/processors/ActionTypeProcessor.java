package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.RequireHelper;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.util.CategoryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  An implementation of this Class known as a "Processor" is associated with an
 *  ActionSet type keyword.
 *
 *  When a user accesses an action instance and the system loads the corresponding action instance definition
 *  this type of information helps the system to know which type of processor should take over.
 *
 *  A processor key word (like "Trends") is associated with a specific action instance definition.
 *  Processors typically use the information in the action instance definition to work.
 *
 */
public abstract class ActionTypeProcessor
{
    //Keywords
    public static final String TYPE_LIST            = "actioncategorylist";
    public static final String TYPE_OLDACTION       = "oldaction";
    public static final String TYPE_SCHEDULES       = "schedules";
    public static final String TYPE_TRENDS          = "trends";
    public static final String TYPE_STATIC          = "static";
    public static final String TYPE_SECURITY        = "security";
    public static final String TYPE_REPORTS         = "reports";
    public static final String TYPE_EVENTS          = "events";
    public static final String TYPE_PROTOCOL_MAP    = "protocolmapping";
    public static final String TYPE_PROTOCOL_MAP_REPORT    = "protocolmappingreport";
    public static final String TYPE_WELCOME         = "welcome";
    //end Keywords


    private static final CJTrace trace = new CJTrace(ActionTypeProcessor.class);


    public ActionTypeProcessor()
    {

    }

    /**
     * Maps a type keyword to the processor class. TYPE_LIST's "actioncategorylist",
     * TYPE_PROTOCOL_MAP_REPORT and ReportProcessor share a class, and TYPE_WELCOME has no entry.
     */
    private static HashMap actionProcessorClasses = new HashMap();

    static {
        actionProcessorClasses.put(TYPE_LIST,          ListProcessor.class );
        actionProcessorClasses.put(TYPE_OLDACTION,     OldActionProcessor.class );
        actionProcessorClasses.put(TYPE_SCHEDULES,     ScheduleProcessor.class );
        actionProcessorClasses.put(TYPE_TRENDS,        TrendProcessor.class );
        actionProcessorClasses.put(TYPE_STATIC,        StaticProcessor.class );
        actionProcessorClasses.put(TYPE_SECURITY,     SecurityProcessor.class );
        actionProcessorClasses.put(TYPE_REPORTS,     ReportProcessor.class );
        actionProcessorClasses.put(TYPE_EVENTS,     EventProcessor.class );
        actionProcessorClasses.put(TYPE_PROTOCOL_MAP, ProtocolProcessor.class);
        actionProcessorClasses.put(TYPE_PROTOCOL_MAP_REPORT, ReportProcessor.class);
    }

    /**
     * This method links keywords for ActionSets to a class that implements this abstract class
     * From this class actual actioncategory objects will be created
     */
    public static ActionTypeProcessor getProcessor(String keyword)
    {
        Class ret = null;
        try {
            // An unmapped keyword gives a null class, and the resulting exception is reported as
            // an unknown action type, as is any failure while creating the instance.
            ret = (Class) actionProcessorClasses.get(keyword);
            ActionTypeProcessor p = (ActionTypeProcessor) ret.newInstance();
            return p;
        }
        catch (Exception e) {
            throw new CJRuntimeException("Unknown action type : \"" + keyword + "\"");
        }
    }

    /**
    *
    * This method creates actioncategory objects for a certain actionSet which are displayed as
    * facet panels for a specific action/Action Instance definition
    *
    * @param actionDefNode i.e. The default action definition
    * @param action the action object as part of an instance for this action definition
    */
    public abstract void createActionCategories(
    ActionSetFileManager actExt,
    CoreNode actionDefNode,
    Action action);

    /**
     * This stays true until a non-empty, enabled category is added, so a processor with no
     * categories counts as all-disabled.
     */
    private boolean disabled = true;

    /**
     * A Action facet will be hidden in Graphic if each istance belonging to
     * it is disabled.
     */
    public boolean allCategoriesAreDisabled()
    {
        return disabled;
    }

    boolean	addCategory( ActionCategory actCat )
    {
        // Empty categories are dropped and do not affect the disabled flag.
        if (!actCat.isEmpty())
        {
            if (!actCat.isDisabled())
                disabled = false;
            actionCategoryList.add( actCat );
            return true;
        }
        else
            return false;
    }

    /**
     * Goes through values() in the map's own order, so the category order follows the map type the
     * caller passes.
     */
    void addCategories(Map mapOfCategories)
    {
        Iterator actionCatIter = mapOfCategories.values().iterator();
        while (actionCatIter.hasNext())
        {
            ActionCategory actCat = (ActionCategory) actionCatIter.next();
            addCategory(actCat);
        }
    }

    protected boolean showCategory(CoreNode categoryDefNode, Action action)
    {
        try {
            // An operator privilege check and the location requirements must both pass; if the
            // location cannot be found, the category is hidden.
            CoreNode location = action.getParentActionSet().getLocationNode(categoryDefNode.getSession());
            return CategoryHelper.isOperatorPriviledgedForCategory(categoryDefNode, location)
                && doChecks(categoryDefNode, location);
        }
        catch (CoreNotFoundException e) {
            if (trace.on)
                trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden", e);
            return false;
        }
    }

    public static boolean doChecks(CoreNode categoryDefNode, CoreNode location)
    {
        return RequireHelper.checkLocationRequires(categoryDefNode, location);
    }

    protected boolean showInstance(CoreNode actionInstanceDefNode, ActionCategory actCat)
    {
        try {
            CoreNode location = actCat.getParentAction().getParentActionSet()
                .getLocationNode(actionInstanceDefNode.getSession());
            return doChecks(actionInstanceDefNode, location);
        }
        catch (CoreNotFoundException e) {
            if (trace.on)
                trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden", e);
            return false;
        }
    }

    protected boolean showFacet(CoreNode facetDefNode, Action action)
    {
        CoreDataSession session = facetDefNode.getSession();
        CoreNode loc = null;
        try {
            // Unlike showCategory and showInstance, a missing location here does not hide the
            // facet on its own; the checks still run with a null location.
            loc = action.getParentActionSet().getLocationNode(session);
        }
        catch (CoreNotFoundException e) {
            trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden", e);
        }
        if (doChecks(facetDefNode, loc))
            return true;
        else
            return false;
    }

    protected List actionCategoryList = new ArrayList(0);

    public List getActionCategoryList()
    {
        return actionCategoryList;
    }
}
