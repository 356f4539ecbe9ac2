package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

/**
 * Goes through all operator groups and make sure that the members are all valid. That is,
 * members are removed if the target no longer exists.
 *
 */
public class FixOperatorGroups implements Processor
{
    private static final CJTrace trace = new CJTrace(FixOperatorGroups.class);
    @Override
    public void execute(CoreNode operatorGroupsRoot)
    {
        // Go through group objects to get a list of members (if any)
        List<CoreNode> groupsList = operatorGroupsRoot.getChildrenByType((short) 4);
        for (CoreNode group : groupsList)
        {
            List<CoreNode> membersList = null;
            try
            {
                membersList = group.getChild("members").getChildrenByType((short) 3);
            } catch (CoreNotFoundException e)
            {
                throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
            }

            for (CoreNode member : membersList)
            {
                String target = member.getAttribute(CoreNode.TARGET);
                // A member is removed only when its TARGET attribute is null. A target that is set
                // but points to nothing is kept.
                if (target == null)
                {
                    try
                    {
                        // The target is no longer valid.... remove this member
                        member.delete();
                        if (trace.on)
                            trace.info("Deleting non-existent member ("+member.getAttribute(CoreNode.TARGET)+") of " + group.getDisplayName());
                    } catch (CoreDatabaseException e)
                    {
                        throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
                    }
                }
            }
        }
    }
}
