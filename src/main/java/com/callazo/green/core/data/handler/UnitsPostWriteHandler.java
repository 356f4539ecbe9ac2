package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.utility.CentralValueUtil;

/**
 * Post write handler to set the units on the Central Value Alarm.
 * Only applies when the parent of the written node is an integrator point.
 */
public class UnitsPostWriteHandler implements PostWriteHandler
{
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        CoreNode integratorPoint = node.getParent();

        // 508 is the node type this handler acts on; any other parent leaves the alarm unchanged.
        if (integratorPoint.getNodeType() == 508)
        {
            CoreNode centralValueAlarm = CentralValueUtil.getCentralValueAlarm(integratorPoint);

            CoreNode alarmUnitsNode = centralValueAlarm.getExpectedChild("units");

            // The alarm units copy the written node's value.
            alarmUnitsNode.setValueString(node.getValueString());
        }
    }
}
