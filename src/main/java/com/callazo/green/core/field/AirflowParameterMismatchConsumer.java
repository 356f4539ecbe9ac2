/*
 * Gathers the mismatches passed to process() and afterwards tells whether they all sit under nodes
 * of the types listed in types. A "_VERSION_" expression sets foundMismatch, and any other
 * mismatch whose node has no ancestor of those types clears shouldCommit. isAirflowMismatchesOnly
 * combines the two flags, so it is called after processing.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * An object to help determine if a ParameterMismatch was only over AirFlow controllers. 
 */
public class AirflowParameterMismatchConsumer implements ParameterUpload.ParameterMismatchConsumer
{
    private static short[] types = {270, 256, 274, 277};
    private boolean foundMismatch = false;
    private boolean shouldCommit = true;
    private Exception exception = null;

    public boolean containsBafs(CoreEquipmentNode eq)
    {
        // Only check 'attached' nodes that are also not just 'discovery' nodes.
        if (eq.isAttached() && !eq.isDiscovered() && !eq.isPhantom()) 
        {
            // Returns true when at least one child has one of those types; equipment that is
            // detached, discovered or phantom gives false.
            List bafs = eq.getChildrenByType(types);
            return !bafs.isEmpty();
        }
        return false;
    }

    @Override
    public void process(CoreNode node, String expression, String dbValue, String fieldValue) throws Exception
    {
        if (expression.equals("_VERSION_"))
            foundMismatch = true;
        else
        {
            try
            {
                // The returned ancestor is ignored; only the not-found exception matters, and one
                // such node clears shouldCommit for good.
                node.findAncestorOfType(types);
            }
            catch (CoreNotFoundException e)
            {
                shouldCommit = false;
            }
        }
    }

    /**
     * @return false - never commit.
     */
    @Override
    public boolean doCommit()
    {
        return false;
    }

    public boolean isAirflowMismatchesOnly()
    {
        // Without a "_VERSION_" mismatch this is false, even if shouldCommit stayed true.
        if (foundMismatch)
            return shouldCommit;
        else
            return false;
    }

    @Override
    public void setError(Exception e)
    {
        exception = e;
    }
}
