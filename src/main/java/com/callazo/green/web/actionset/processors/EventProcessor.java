/*
 * Decides whether event facets appear for a location, then leaves the actual category building to
 * StaticProcessor. createActionCategories needs location privilege 11 and builds categories at
 * once for node types 256, 269, 270, 272 and 277; otherwise it reads the location's
 * ~event_is_alarm_source flag into isAlarmSource and registers that node's value with the action
 * set. showFacet reads isAlarmSource, so it depends on createActionCategories having run first on
 * the same instance.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.CentralValueUtil;
import com.callazo.green.web.actionset.Action;

import java.util.HashSet;
import java.util.Set;

public class EventProcessor extends StaticProcessor
{
    /**
     * Keeps its false default if createActionCategories returns before reading the flag.
     */
    boolean isAlarmSource = false;

    private static final CJTrace trace = new CJTrace(EventProcessor.class);


    public EventProcessor()
    {
    }

    public void createActionCategories( ActionSetFileManager fileManager,
                                        CoreNode actionDefNode,
                                        Action action)
    {
        try
        {
            CoreNode loc = fileManager.getLocationCoreNode();
            if (actionDefNode.getSession().getOperator().hasLocationPriv(loc, 11))
            {
                CoreNode equipNode = loc.findMyEquipment();
                try
                {
                    // For CMNET equipment the node checked is the equipment child named after the
                    // location's reference name, not the location itself.
                    if (equipNode.isInCategory(NodeType.PROTOCOL_CMNET))
                    {
                        String refName = loc.getReferenceName();
                        loc = equipNode.getChild(refName);
                    }

                    CoreNode isAlarmSourceNode = null;
                    if ((loc.getNodeType() == 256) || (loc.getNodeType() == 269) || (loc.getNodeType() == 272) || (loc.getNodeType() == 270) || (loc.getNodeType() == 277))
                    {
                        super.createActionCategories(fileManager, actionDefNode, action);
                        return;
                    }

                    // A central value location is swapped for its alarm node before the flag
                    // lookup.
                    if (CentralValueUtil.isCentralValue(loc))
                    {
                        loc = CentralValueUtil.getCentralValueAlarm(loc);
                    }
                    isAlarmSourceNode = loc.getChild("~event_is_alarm_source");
                    isAlarmSource = isAlarmSourceNode.getBooleanAttribute(CoreNode.VALUE);

                    // With no event_enable child, no alarm source and no CMNET equipment, the
                    // location gets no event categories at all.
                    if ((!loc.hasChild("event_enable")) && (!isAlarmSource) && (!equipNode.isInCategory(NodeType.PROTOCOL_CMNET)))
                        return;

                    Set attr = new HashSet(1);
                    attr.add(CoreNode.VALUE);
                    action.getParentActionSet().register(isAlarmSourceNode, attr, false);
                }
                catch ( CoreNotFoundException e )
                {
                    // A missing node here means the point is not an event source, so no categories
                    // are made; it is logged at info level, not as an error.
                    trace.info("The point " + loc.getReferenceName() + " is not an event source.", e);
                    return;
                }

                super.createActionCategories(fileManager, actionDefNode, action);
            }
        }
        catch (CoreNotFoundException e) {
            trace.error("Failed to find the location for this ActionSet so not creating event actioncategories", e);
        }
    }

    protected boolean showFacet(CoreNode facetDefNode, Action action)
    {
        // check to see if we need to look for alarm source
        try
        {
            CoreNode loc = action.getParentActionSet().getLocationNode(facetDefNode.getSession());
            if ((loc.getNodeType() == 256) || (loc.getNodeType() == 269) || (loc.getNodeType() == 272) || (loc.getNodeType() == 270) || (loc.getNodeType() == 277))
                return super.showFacet(facetDefNode, action);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }

        // In the lvl5 UI a location that is not an alarm source shows only the enable_disable
        // facet; every other case falls through to the parent check.
        if ((action.getParentActionSet().getUiType().equalsIgnoreCase("lvl5")) &&
            (!isAlarmSource) && (! facetDefNode.getReferenceName().equalsIgnoreCase("enable_disable")))
            return false;
        else
            return super.showFacet(facetDefNode, action);
    }
}
