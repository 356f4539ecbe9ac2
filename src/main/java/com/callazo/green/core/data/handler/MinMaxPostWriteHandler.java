/*
 * Propagates a newly written minimum or maximum limit to the value-holding nodes of the enclosing
 * microblock, so those nodes carry the same limit attribute. The written node's reference name
 * picks which attribute, the microblock's node type picks which nodes, and errors from lookups or
 * from individual attribute writes are reported to the user session instead of being thrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the case where a value for minimum or maximum attributes of some
 * node have changed. Adjusting minimum or maximum limits in some microblocks
 * has an effect on other nodes, whose attributes are updated as well.
 */
public class MinMaxPostWriteHandler implements PostWriteHandler
{
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute attribute, String oldValue, String arg)
    {
        NodeAttribute whichAttr = CoreNode.MINIMUM;

        // The test is case-sensitive: a name like cs_max selects MAXIMUM, while Max_limit stays
        // MINIMUM.
        if(node.getReferenceName().indexOf("max") > -1)
            whichAttr =  CoreNode.MAXIMUM;

        // The written node's own value string becomes the new limit on every collected node; an
        // empty list writes nothing.
        setAttributes(whichAttr, node.getValueString(), getApplicableNodes(node));


    }

    private void setAttributes(NodeAttribute attr, String value, List<CoreNode> list)
    {
        // A failed write on one node is reported with code 3010 and the loop goes on, so the other
        // nodes still receive the new limit.
        for(CoreNode node : list)
        {
            try
            {
                node.setAttribute(attr, value);
            }
            catch (CJDataValueException e)
            {
                node.getSession().getUserSession().notifyUserOfError(3010, e.getMessage());
            }
        }
    }

    private List<CoreNode> getApplicableNodes(CoreNode node)
    {
        List<CoreNode> list = new ArrayList<CoreNode>();

        try
        {
            CoreNode mb = node.findMyMicroblock();


            // Only two microblock types have dependent nodes; any other type returns the empty
            // list.
            switch (mb.getNodeType())
            {
                case 213:
                    list = handleAVPCS(list, mb);
                    break;
                case 289:
                    // The written node is passed along because its parent's name decides which of
                    // the four setpoints is affected.
                    list = handleBSPTCS(list, mb, node);
                    break;
                default:
                    // do nothing, min/max attributes do not apply.
                    break;
            }
        }
        catch(CoreNotFoundException e)
        {
            // After code 3038 is sent to the user the list is still returned; since the handle
            // methods fill the list passed in, it holds any nodes added before the failure.
            node.getSession().getUserSession().notifyUserOfError(3038, e.getMessage());
        }

        return list;
    }

    private List<CoreNode> handleAVPCS(List<CoreNode> list, CoreNode mb)
    {
        // the locked value, the relinquish default and every priority array entry
        list.add(mb.getExpectedChild("locked_value"));
        list.add(mb.getExpectedChild("relinquish_default"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority1"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority2"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority3"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority4"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority5"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority6"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority7"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority8"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority9"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority10"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority11"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority12"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority13"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority14"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority15"));
        list.add(mb.getExpectedChild("priority_array").getExpectedChild("priority16"));

        // Returns 18 nodes: locked_value, relinquish_default and priority1 through priority16.
        return list;
    }

    private List<CoreNode> handleBSPTCS(List<CoreNode> list, CoreNode mb, CoreNode node)
    {
        // there can be 4 value sources to consider. one for each setpoint.

        CoreNode parsParent = node.getParent(); // the parameters node of one of the setpoints
        CoreNode parameter = null;

        // Parameter-node names are compared ignoring case, so COSP_CS_PARS also maps to the
        // occupied cool setpoint.
        if("cosp_cs_pars".equalsIgnoreCase(parsParent.getReferenceName()))
        {
            parameter = mb.getExpectedChild("occupied_cool_setpoint");
        }
        else if("hosp_cs_pars".equalsIgnoreCase(parsParent.getReferenceName()))
        {
            parameter = mb.getExpectedChild("occupied_heat_setpoint");
        }
        else if("cusp_cs_pars".equalsIgnoreCase(parsParent.getReferenceName()))
        {
            parameter = mb.getExpectedChild("unoccupied_cool_setpoint");
        }
        else // any other parameters node is treated as the unoccupied heat setpoint
        {
            parameter = mb.getExpectedChild("unoccupied_heat_setpoint");
        }

        // Only the chosen setpoint's locked_value receives the limit, so the list grows by exactly
        // one node.
        list.add(parameter.getExpectedChild("locked_value"));

        return list;
    }
}
