package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * This handles end-user edits to adjust matching occcupied and unoccupied setpoints if they overlap.
 * The specific scenarios are as follows:
 *
 * -- if the occupied heat set point is set to X  and the occupied cool setpoint is less than X, raise the cool setpoint
 * -- if the occupied cool setpoint is set to X and the occupied heat setpoint is greater than X, lower the heat setpoint
 * -- repeat the previous two rules for the unoccupied setpoints
 */
public class SetpointAdjustPostWriteHandler implements PostWriteHandler
{
    /**
     * With a zero gap, equal heat and cool setpoints are allowed; only a crossover is corrected.
     * Example: heat 72 and cool 70 with adjustCool true sets cool to 72.0.
     */
    private final static float MIN_SETPOINT_DIFF = (float)0.0;

    // This method doesn't do anything dangerous with sessions
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {

        try
        {
            // Keys are not checked: any node named one of these four setpoints is adjusted, and
            // other names are left alone.
            String ref = node.getReferenceName();
            if (ref.equals("occupied_heating"))
            {
                CoreNode pair = node.getParent().getChild("occupied_cooling");
                adjustIfNecessary((CoreRealNode) node, (CoreRealNode) pair, true);
            }
            else if (ref.equals("unoccupied_heating"))
            {
                CoreNode pair = node.getParent().getChild("unoccupied_cooling");
                adjustIfNecessary((CoreRealNode) node, (CoreRealNode) pair, true);
            }
            else if (ref.equals("occupied_cooling"))
            {
                CoreNode pair = node.getParent().getChild("occupied_heating");
                adjustIfNecessary((CoreRealNode) pair, (CoreRealNode) node, false);
            }
            else if (ref.equals("unoccupied_cooling"))
            {
                CoreNode pair = node.getParent().getChild("unoccupied_heating");
                adjustIfNecessary((CoreRealNode) pair, (CoreRealNode) node, false);
            }
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Could not find matched pair for setpoint", e);
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Adjusted setpoint to invalid value", e);
        }
    }

    private boolean adjustIfNecessary(CoreRealNode heatNode, CoreRealNode coolNode, boolean adjustCool) throws CJDataValueException
    {
        float heatSP = heatNode.getValue();
        float coolSP = coolNode.getValue();
        // The setpoint just written always wins; only its partner is moved.
        if ((coolSP - heatSP) < MIN_SETPOINT_DIFF)
        {
            if (adjustCool)
                coolNode.setRawValueString(String.valueOf(heatSP+MIN_SETPOINT_DIFF));
            else
                heatNode.setRawValueString(String.valueOf(coolSP-MIN_SETPOINT_DIFF));
            return true;
        }
        return false;
    }

}
