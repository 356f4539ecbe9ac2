/*
 * Shows or hides groups of sibling nodes when a modeled-support boolean is written: the locked key
 * toggles the locked and locked_value siblings, and the schedule key toggles the
 * schedule_descriptions, next_transition_time and seconds_remaining siblings. Each group is
 * touched only when its first named sibling exists, and any failure is traced rather than thrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * PostWriteHandler for setting display flags of the locked and schedule sub-nodes
 * whenever the corresponding support attribute is changed.
 *
 */
public class ModeledSupportPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(ModeledSupportPostWriteHandler.class);

    @SuppressWarnings({"UNUSED_SYMBOL"})
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute attribute, String oldValue, String arg)
    {
        // Keys are matched ignoring case, and the two checks are independent rather than
        // exclusive.
        if(handlerKey.equalsIgnoreCase("modeled_locked_info"))
            handleLockedEnable(node);

        if(handlerKey.equalsIgnoreCase("schedule_addon_support"))
            handleScheduleEnable(node);
    }

    private void handleLockedEnable(CoreNode node)
    {
        try
        {
            CoreNode myMb = node.getParent();
            boolean val = node.asBoolean().getValue();

            // Only locked is checked here; locked_value is then fetched with getExpectedChild, and
            // a failure there lands in the Throwable catch before any flag is set.
            if(myMb.hasChild("locked"))
            {
                CoreNode lockedNode = myMb.getExpectedChild("locked");
                CoreNode lockedValueNode = myMb.getExpectedChild("locked_value");

                // IS_INVISIBLE gets the inverse of the boolean, so true shows both nodes and false
                // hides them.
                lockedNode.setFlag(CoreNode.IS_INVISIBLE, !val);
                lockedValueNode.setFlag(CoreNode.IS_INVISIBLE, !val);
            }
        }
        catch(Throwable e)
        {
            // should never happen. ONLY used for TRACE file debugging.
            trace.error("could not process change to enable/disable locked support. ", e);
        }
    }

    private void handleScheduleEnable(CoreNode node)
    {
        try
        {
            CoreNode myMb = node.getParent();
            boolean val = node.asBoolean().getValue();

            // The other two nodes are fetched as expected once schedule_descriptions exists; as in
            // the locked branch, true makes all three visible.
            if(myMb.hasChild("schedule_descriptions"))
            {

                CoreNode scheduleDescriptionsNode = myMb.getExpectedChild("schedule_descriptions");
                CoreNode nextTransitionTimeNode = myMb.getExpectedChild("next_transition_time");
                CoreNode secondsRemainingNode = myMb.getExpectedChild("seconds_remaining");

                scheduleDescriptionsNode.setFlag(CoreNode.IS_INVISIBLE, !val);
                nextTransitionTimeNode.setFlag(CoreNode.IS_INVISIBLE, !val);
                secondsRemainingNode.setFlag(CoreNode.IS_INVISIBLE, !val);
            }
        }
        catch(Throwable e)
        {
            // should never happen. ONLY used for TRACE file debugging.
            trace.error("could not process change to enable/disable schedule addon support. ", e);
        }
    }
}
