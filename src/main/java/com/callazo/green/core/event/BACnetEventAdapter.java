/*
 * Adapts a BACnet alarm source node to the EventAdapter contract, reading and writing its enable
 * flags through the event_enable child paths to_offnormal, to_normal and to_fault. Criticality
 * comes either from the alarm source itself or from the template node, chosen by the template's
 * node type. setEventRecordParameters combines isCritical, isReturnEnabled and the
 * accept_all_alarms child into the record held by the superclass. getEventValuesNode turns the raw
 * event values bytes stored by BACnetDecodeEventNotification.decode into a node tree under /tmp.
 * Most readers log a fault and fall back to false when a path cannot be evaluated.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;

public class BACnetEventAdapter extends EventAdapter {

    protected BACnetEventAdapter(CoreDataSession session, CoreEventRecord eventRecord) {
        super(session, eventRecord);
    }

    protected BACnetEventAdapter(CoreNode alarmSource) {
        super(alarmSource);
    }

    @Override
    protected void refreshFromField(CoreDataSession session){
        // Only a modeled object source is refreshed; a null or unmodeled source returns at once
        // and leaves its values untouched.
        if (alarmSource == null || !isAlarmSourceModeled(alarmSource)) {
            return;
        }
        // The field data session must be opened before getFieldDataSession is queried, and it is
        // closed after the try block whether or not a CJException was caught.
        session.useFieldDataSession();
        try {
            // Make fresh event_enable
            if (session.getFieldDataSession() != null && alarmSource.hasVisibleChild("event_enable")) {
                // Access is deferred first so makeFresh only queues event_enable, and
                // getDeferredNodes then reads the queued nodes from the field in one pass.
                session.getFieldDataSession().deferAccess();
                CoreNode eventEnable = alarmSource.evalToNode("event_enable");
                eventEnable.makeFresh(2);
                session.getFieldDataSession().getDeferredNodes(false, true, -1, false);
            }
        } catch (CJException e) {
            CJProduct.logFault("Cannot get event_enable from field: " + alarmSource.getPath(), e);
        }
        session.closeFieldDataSession();
    }

    @Override
    public String getDefaultTemplate() {
        return "unknown";
    }

    @Override
    public String getSourceName() {
        if (alarmSource != null) {
            // The display name is taken in the system locale, not in any caller's locale.
            return alarmSource.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
        }
        return null;
    }

    @Override
    public String getReportDisplayName() {
        if (alarmSource != null) {
            String dispName = alarmSource.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
            // The name is prefixed with each ancestor's display name, up to the first ancestor
            // that passes the category test in the helper.
            return getReportDisplayNameHelper(alarmSource.getParent(), dispName );
        }
        return getSourceName();
    }

    /**
     * Recursion walks up through getParent until a node is in category 8192 or 1048576, and that
     * node's own name is not added. For example, a source "Temp" whose parent "AHU1" fails the
     * test and whose grandparent passes it yields "AHU1 / Temp".
     */
    private String getReportDisplayNameHelper(CoreNode node, String s) {
        if (node.isInCategory( 8192 ) || node.isInCategory( 1048576 )) {
            // we've been moving up the tree and have reached a device
            return s;
        }
        // keep moving up the tree
        return getReportDisplayNameHelper( node.getParent(),
            node.getDisplayName() + " / " + s );
    }

    @Override
    public void setEventRecordParameters() {
        super.setEventRecordParameters();
        boolean isCritical = isCritical();
        eventRecord.setCritical(isCritical);
        // Return is expected only when to_normal is enabled and accept_all_alarms is false. If a
        // CJException is thrown while reading accept_all_alarms, the value already taken from
        // isReturnEnabled stands.
        boolean returnExpected = false;
        if (alarmSource != null) {
            try {
                returnExpected = isReturnEnabled();
                CoreNode onePtNode = alarmSource.getChild("accept_all_alarms");
                if (onePtNode.asBoolean().getValue()) {
                    returnExpected = false;
                }
            } catch (CJException e) {
                // nothing to do
            }
        }
        eventRecord.setReturnExpected(returnExpected);
    }


    @Override
    public CoreNode getEventValuesNode(CoreEventRecord event) {
        // Returns null when the record holds no event values, so callers must check for null.
        byte[] baEventValues = event.getEventValues();
        if ( (baEventValues != null) && (baEventValues.length != 0) ) {
            int eventType = event.getEventType();
            CoreNode tmp = session.getExpectedNode("/tmp");
            // The eventValues node under /tmp carries the event type as its value and is the
            // parent for the decoded notification parameters.
            CoreNode parentNode = tmp.createChild((short) 501, "eventValues", false, "" );
            parentNode.setIntAttribute(CoreNode.VALUE, eventType);

            try {
                ASNBuffer bufferASN = new ASNBuffer( baEventValues );
                // These are the bytes that decode stored when context tag [12] EventValues was
                // present, so the decoder is told to expect tag 12.
                BACnetBaseTypeDecoder.decodeNotificationParameters( parentNode, bufferASN, 12, eventType);
            } catch (CommException e) {
                // A decode failure is only logged; the node is still returned with whatever
                // children were added before the failure.
                CJProduct.logFault("Cannot decode event values:", e);
            }

            return parentNode;

        } else return null;

    }

    @Override
    public String getDesignerAlarmNotes() {
        // No placeholder is substituted here; the stored note text is returned as it is, even when
        // empty.
        return alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_ALARM_NOTES).getValueString();
    }

    @Override
    public String getDesignerReturnNotes() {
        return alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_RETURN_NOTES).getValueString();
    }

    /**
     * A source counts as modeled only if it is in category 16384 and, cast to CoreObjectNode,
     * reports isModeledObject.
     */
    private boolean isAlarmSourceModeled(CoreNode source) {
        if (source.isInCategory(16384)) {
            CoreObjectNode obNode = (CoreObjectNode) source;
            if (obNode.isModeledObject()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setNetworkVisible(boolean val)  {
        try {
            // A missing equipment node is logged and leaves network_visible unchanged; the write
            // happens only when every condition below holds.
            CoreEquipmentNode eqNode = (CoreEquipmentNode) alarmSource.findMyEquipment();
                    // if equipment is bacnet device and source not modeled object and [alarmSource].network_visible exists
                    if (!eqNode.isProgramModeled() && eqNode.isInCategory(2105344) && !isAlarmSourceModeled(alarmSource) && alarmSource.hasChild(RefName.NETWORK_VISIBLE)) {
                        alarmSource.getExpectedChild(RefName.NETWORK_VISIBLE).setBooleanAttribute(CoreNode.VALUE, val);
                    }
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot find equipment for alarm source :" + alarmSource.getPath(), e);
        }
    }

    // Event Enable methods
    @Override
    public boolean isAlarmEnabled() throws CJDataValueException {
        if (alarmSource != null) {
            try {
                // Reads the to_offnormal flag; a null source or an unevaluable path yields false,
                // the latter with a logged fault.
                return alarmSource.evalToNode("event_enable/to_offnormal").asBoolean().getValue();
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot determine if alarm is enabled for: " + alarmSource.getPath(), e);
            }
        }
        return false;
    }

    @Override
    public Object makeFreshAlarmEnabled() throws Exception {
        CoreNode toOffnormal = null;
        if (alarmSource != null && alarmSource.hasChild("event_enable")) {
            try {
                toOffnormal = alarmSource.evalToNode("event_enable/to_offnormal");
                if (toOffnormal.getIsUploaded()) {
                    toOffnormal.makeFresh(0);
                } else {
                    toOffnormal = null;
                }
            } catch (CoreExpressionException e) {
                // nothing to do
                toOffnormal = null;
            }
        }
        return toOffnormal;
    }

    @Override
    public boolean isReturnEnabled() throws CJDataValueException {
        if (alarmSource != null) {
            try {
                // Works like isAlarmEnabled but for to_normal, which setEventRecordParameters uses
                // for the return-expected flag.
                return alarmSource.evalToNode("event_enable/to_normal").asBoolean().getValue();
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot determine if return is enabled for: " + alarmSource.getPath(), e);
            }
        }
        return false;
    }

    @Override
    public Object makeFreshReturnEnabled() throws Exception {
        CoreNode toNormal = null;
        if (alarmSource != null && alarmSource.hasChild("event_enable")) {
            try {
                toNormal = alarmSource.evalToNode("event_enable/to_normal");
                if (toNormal.getIsUploaded()) {
                    toNormal.makeFresh(0);
                } else {
                    toNormal = null;
                }
            } catch (CoreExpressionException e) {
                // nothing to do
                toNormal = null;
            }
        }
        return toNormal;
    }

    @Override
    public boolean isCritical() {
        // When the template's node type is 52 the flag lives on the alarm source's own is-critical
        // child; otherwise the template's critical child decides. A missing child is logged and
        // reads as false.
        CoreNode templateNode = getTemplateNode();
        try {
            if (templateNode.getNodeType() == 52) {
                return alarmSource.getChild(RefName.EQ_EVENT_IS_CRITICAL).getBooleanAttribute(CoreNode.VALUE);
            } else {
                return templateNode.getChild("critical").getBooleanAttribute(CoreNode.VALUE);
            }
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot determine if event is critical for: " + alarmSource.getPath(), e);
        }
        return false;
    }

    @Override
    public boolean isAlarmEnabledConfigurable() {
        // Always true, so the to_offnormal setting is offered for every BACnet source.
        return true;
    }

    @Override
    public void setAlarmEnabled(boolean value) {
        if (alarmSource != null) {
            try {
                // Writes the VALUE attribute of to_offnormal; an unevaluable path is logged and
                // the call returns normally.
                alarmSource.evalToNode("event_enable/to_offnormal").setBooleanAttribute(CoreNode.VALUE, value);
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot set alarm enabled for: " + alarmSource.getPath(), e);
            }
        }
    }

    @Override
    public boolean isReturnEnabledConfigurable() {
        return true;
    }

    @Override
    public void setReturnEnabled(boolean value) {
        if (alarmSource != null) {
            try {
                alarmSource.evalToNode("event_enable/to_normal").setBooleanAttribute(CoreNode.VALUE, value);
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot set return enabled enabled for: " + alarmSource.getPath(), e);
            }
        }
    }

    @Override
    public void setFaultEnabled(boolean value) {
        if (alarmSource != null) {
            try {
                // to_fault is handled like to_offnormal and to_normal, matching
                // doesSupportFaultEnabled returning true.
                alarmSource.evalToNode("event_enable/to_fault").setBooleanAttribute(CoreNode.VALUE, value);
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot set fault enabled for: " + alarmSource.getPath(), e);
            }
        }
    }

    @Override
    public boolean doesSupportFaultEnabled() {
        return true;
    }

    @Override
    public boolean getFaultEnabled() {
        if (alarmSource != null) {
            try {
                return alarmSource.evalToNode("event_enable/to_fault").getBooleanAttribute(CoreNode.VALUE);
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Cannot determine if fault event is enabled for: " + alarmSource.getPath(), e);
            }
        }
        return false;
    }

    @Override
    public Object makeFreshFaultEnabled() throws Exception {
        CoreNode toFault = null;
        if (alarmSource != null && alarmSource.hasChild("event_enable")) {
            try {
                toFault = alarmSource.evalToNode("event_enable/to_fault");
                if (toFault.getIsUploaded()) {
                    toFault.makeFresh(0);
                } else {
                    toFault = null;
                }
            } catch (CoreExpressionException e) {
                // nothing to do
                toFault = null;
            }
        }
        return toFault;
    }

    @Override
    public boolean isCriticalConfigurable() {
        return true;
    }

    @Override
    public boolean setCritical(boolean value) {

        // The result reports whether the event now has the requested criticality, not whether
        // anything was written.
        CoreNode templateNode = getTemplateNode();
        try {
            if (templateNode.getNodeType() == 52) {
                alarmSource.getChild( RefName.EQ_EVENT_IS_CRITICAL ).setBooleanAttribute( CoreNode.VALUE, value );
                return true; // now it will be critical for sure.
            } else {
                try {
                    // With any template other than type 52 nothing is written; the result is true
                    // only if the template already holds the requested value. For example, a
                    // template whose critical child is true gives false for setCritical(false).
                    boolean currVal = templateNode.getChild( "critical" ).getBooleanAttribute( CoreNode.VALUE );
                    return (value == currVal);
                } catch (CoreNotFoundException e1) {
                    // the template has no critical child node
                }
            }
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot determine if event is critical for: " + alarmSource.getPath(), e);
        }
        // Reached when the template has no critical child or the type-52 lookup on the alarm
        // source fails.
        return false;
    }
}
