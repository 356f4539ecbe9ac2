package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * This command runs a return-to-normal simulation at the current location, the counterpart of
 * RunAlarmSim: the same alarm source is chosen (for CMnet equipment, the equipment's child with the
 * location's reference name).
 */
public class RunRTNSim extends AbstractCommand
{
    public void execute()
    {
        CoreNode potentialAlarmNode = webBrowserSession.getCurrentLocation();
        try
        {
            // For CMnet equipment the alarm source is the equipment's child named with the
            // location's reference name.
            CoreNode equipmentNode = potentialAlarmNode.findMyEquipment();
            if (equipmentNode.isInCategory(NodeType.PROTOCOL_CMNET))
            {
                potentialAlarmNode = equipmentNode.getChild(potentialAlarmNode.getReferenceName());
            }
        }
        catch(CoreNotFoundException e)
        {
            // Any CoreNotFoundException from these look-ups falls back to the current location,
            // undoing a partly done change.
            potentialAlarmNode = webBrowserSession.getCurrentLocation();
        }
        SimulateEvent.doRunRTNSimulate(potentialAlarmNode);
        // finishRunSimulateNow is queued for the page only after the simulation call returns.
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishRunSimulateNow()" ));
    }
}
