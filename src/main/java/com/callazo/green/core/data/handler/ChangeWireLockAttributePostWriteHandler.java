package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Handles certain updating of attributes when a microblock wire should contain a lock.
 * The lock can be described in two ways: by the lock type, and by the Dated and Timed flags.
 * This handler keeps both in step when either is changed.
 */
public class ChangeWireLockAttributePostWriteHandler implements PostWriteHandler {

    /**
     * The lock type values are "0" continuous, "1" dated and "2" timed; timed also sets Dated.
     */
    private static final CJTrace trace = new CJTrace(ChangeWireLockAttributePostWriteHandler.class);
    private static String ENABLED = "enabled";
    private static String TYPE_CHANGED = "type";
    private static String TIMEOUT_CHANGED = "timeout";
    private static String TIMED_DATED_CHANGED = "timed_dated";
    private static String LOCK_TYPE_CONTINUOUS = "0";
    private static String LOCK_TYPE_DATED= "1";
    private static String LOCK_TYPE_TIMED = "2";

    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // Only the handle_lock key is handled; arg chooses which field changed.
        if (handlerKey.equalsIgnoreCase("handle_lock")) {
            CoreNode parentNode = node.getParent();
            // Walks up to the first ancestor of node type 106, treated here as the wire lock node;
            // it assumes such an ancestor exists.
            while (parentNode.getNodeType() != 106) {
                parentNode = parentNode.getParent();
            }
            if (ENABLED.equalsIgnoreCase(arg)) {
                // the lock was enabled or disabled
                try {
                    // Enabling or disabling the lock replays the current type so that the flags
                    // match it.
                    CoreNode typeNode = parentNode.getChild("lock_type");
                    handleAlteredType(parentNode, typeNode);
                } catch (CoreNotFoundException e) {
                    if (trace.general) trace.info("Error occurred after lock enabled/disabled, " + e);
                }
            } else if (TYPE_CHANGED.equalsIgnoreCase(arg)) {
                handleAlteredType(parentNode, node);
            } else if (TIMEOUT_CHANGED.equalsIgnoreCase(arg)) {
                handleAlteredTimeout(parentNode, node);
            } else if (TIMED_DATED_CHANGED.equalsIgnoreCase(arg)) {
                handleAlteredTimedDated(parentNode, node);
            }
        }
    }



    /**
     * @param wireLockNode the wire lock node holding the Dated and Timed flags.
     * @param lockTypeNode this is the node that was changed when the type dropdown was changed.
     */
    private void handleAlteredType(CoreNode wireLockNode, CoreNode lockTypeNode) {
        try {
            CoreNode datedBooleanNode = wireLockNode.getChild("Par_Flags").getChild("Dated");
            // Timed is a direct child, while Dated sits under Par_Flags.
            CoreNode timedBooleanNode = wireLockNode.getChild("Timed");

            String lockType = lockTypeNode.getValueString();

            if (LOCK_TYPE_CONTINUOUS.equals(lockType)) {
                // Raw value writes are used for the flags and the type.
                datedBooleanNode.setRawValueString("false");
                timedBooleanNode.setRawValueString("false");
            } else if (LOCK_TYPE_DATED.equals(lockType)) {
                datedBooleanNode.setRawValueString("true");
                timedBooleanNode.setRawValueString("false");
            } else if (LOCK_TYPE_TIMED.equals(lockType)) {
                datedBooleanNode.setRawValueString("true");
                timedBooleanNode.setRawValueString("true");
                // Setting the timed type starts a new timeout window from now.
                handleAlteredTimeout(wireLockNode, wireLockNode.getChild("Lock_Time"));
            }
        } catch(CJException ex){
            if(trace.general) trace.info("Error occurred after type changed, " + ex);
        }
    }

    /**
     * Clears the begin date and time and sets the end date and time to now plus the lock timeout.
     * @param wireLockNode parent of the timeout node.
     * @param lockTimeoutNode this is the node that is manipulated by the timeout part of the green app.
     */
    private void handleAlteredTimeout(CoreNode wireLockNode, CoreNode lockTimeoutNode) {
        try {
            // Begin date and time are cleared, so the lock counts from the moment of the change.
            wireLockNode.getChild("Begin_Date").setValueString(null);
            wireLockNode.getChild("Begin_Time").setValueString(null);
            // set the end date and time to the current date and time plus the lock duration
            CoreSiteNode site = (CoreSiteNode) lockTimeoutNode.findMySite();
            // The end time is computed in the site's time zone, so the stored date and time are
            // site-local.
            TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
            Calendar calTime = Calendar.getInstance(tz);
            // The timeout is read as milliseconds; for example, 3600000 adds one hour.
            int millis = ((CoreUnsignedNode)lockTimeoutNode).getValue();
            calTime.add(Calendar.MILLISECOND, millis);
            CJDateContent timeoutDate = CJDateContent.fromCalendar(calTime);
            CoreDateNode endDateNode = (CoreDateNode) wireLockNode.getChild("End_Date");
            endDateNode.setValue(timeoutDate);
            CJTimeContent timeoutTime = CJTimeContent.fromCalendar(calTime);
            CoreTimeNode endTimeNode = (CoreTimeNode) wireLockNode.getChild("End_Time");
            endTimeNode.setValue(timeoutTime);
        } catch(CJException ex){
            if(trace.general) trace.info("Error occurred after timeout changed, " + ex);
        }
    }

    private void handleAlteredTimedDated(CoreNode wireLockNode, CoreNode alteredNode) {
        try {
            CoreBooleanNode datedNode = (CoreBooleanNode) wireLockNode.getChild("Par_Flags").getChild("Dated");
            CoreBooleanNode timedNode = (CoreBooleanNode) wireLockNode.getChild("Timed");
            // This child is named Lock_Type here, while the enabled path above looks up lock_type.
            CoreNode lockTypeNode = wireLockNode.getChild("Lock_Type");
            // Dated off always means continuous and forces Timed off, since timed requires Dated.
            if (!datedNode.getValue()) {
                lockTypeNode.setRawValueString(LOCK_TYPE_CONTINUOUS);
                if (timedNode.getValue()) {
                    timedNode.setRawValueString("false");
                }
            } else if (timedNode.getValue()) {
                lockTypeNode.setRawValueString(LOCK_TYPE_TIMED);
                // The timeout is refreshed only when Timed itself was switched on, not when Dated
                // changes while Timed is already on.
                if (alteredNode.equals(timedNode)) {
                    handleAlteredTimeout(wireLockNode, wireLockNode.getChild("Lock_Time"));
                }
            } else {
                lockTypeNode.setRawValueString(LOCK_TYPE_DATED);
            }
        } catch(Exception ex){
            if(trace.general) trace.info("Error occurred after timed/dated changed, " + ex );
        }
    }
}
