package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * This command runs an alarm simulation at the current location
 */
public class RunAlarmSim extends AbstractCommand
{
    public void execute()
    {
        CoreNode potentialAlarmNode = webBrowserSession.getCurrentLocation();
        try
        {
            // Only equipment in the CMnet protocol category moves the alarm to a child of the
            // equipment. Other locations simulate at themselves.
            CoreNode equipmentNode = potentialAlarmNode.findMyEquipment();
            if (equipmentNode.isInCategory(NodeType.PROTOCOL_CMNET))
            {
                potentialAlarmNode = findCMnetAlarmNode(potentialAlarmNode);
            }
        }
        catch(CoreNotFoundException e)
        {
            // With no equipment above it, the simulation runs at the location itself.
            potentialAlarmNode = webBrowserSession.getCurrentLocation();
        }
        SimulateEvent.doRunAlarmSimulate(potentialAlarmNode);
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishRunSimulateNow()" ));
    }

    /**
     * Looks up the child of the location's equipment that has the location's reference name.
     *
     * @param location - current location
     * @return the node to have an alarm on, or the location itself if none is found
     */
    private CoreNode findCMnetAlarmNode(CoreNode location)
    {
        // Any CoreNotFoundException from the reference name, equipment or child lookup leaves the
        // location as the result.
        CoreNode result = location;
        try
        {
            String refName = location.getReferenceName();
            CoreNode equip = location.findMyEquipment();
            result = equip.getChild(refName);
        }
        catch (CoreNotFoundException e)
        {
            // fall back to the location itself
            result = location;
        }
        return result;
    }
}
