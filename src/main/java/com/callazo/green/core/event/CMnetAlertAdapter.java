/*
 * Adapts a CMnet alert source node to EventAdapter, keeping its alarm, return and critical flags
 * in the nabl, retn and crit parameters reached through the ~parameters path. Sources whose parent
 * has the reference name eventpars are treated as fixed: their flags report as not configurable
 * and a missing parameter reads as true. Event values are decoded as latched data by
 * CMnetBaseTypeDecoder into a node under /tmp.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class CMnetAlertAdapter extends EventAdapter {
    private final static CJTrace trace = new CJTrace(CMnetAlertAdapter.class);

    protected CMnetAlertAdapter(CoreDataSession session, CoreEventRecord eventRecord) {
        super(session, eventRecord);
    }

    protected CMnetAlertAdapter(CoreNode alarmSource) {
        super(alarmSource);
    }

    @Override
    public String getDefaultTemplate() {
        return "cmnet_unknown";
    }

    @Override
    public String getSourceName() {
        // The alert id carried by the event record takes precedence; the binding utility is
        // consulted only when the record has none.
        if(eventRecord != null && eventRecord.getAlertId() != null){
            return eventRecord.getAlertId();
        }
        if (alarmSource != null) {
            return CMnetBindingUtility.getAlertId(alarmSource);
        }
        return null;
    }

    @Override
    public CoreNode getEventValuesNode(CoreEventRecord event) {
        byte[] baEventValues = event.getEventValues();
        if ( (baEventValues != null) && (baEventValues.length != 0) ) {
            int eventType = event.getEventType();
            CoreNode tmp = session.getExpectedNode("/tmp");
            // The eventValues node carries the event type as its value and receives the decoded
            // latchedData children.
            CoreNode parentNode = tmp.createChild((short) 501, "eventValues", false, "" );
            parentNode.setIntAttribute(CoreNode.VALUE, eventType);

            try {
                CMnetBuffer bufferCMNet = new CMnetBuffer( baEventValues );
                CMnetBaseTypeDecoder.decodeLatchedData( parentNode, bufferCMNet);
            } catch (CommException e) {
                // A decode failure is only logged; the node is returned with whatever children
                // were added before it.
                CJProduct.logFault("Cannot decode event values:", e);
            }

            return parentNode;

        } else return null;
    }

    @Override
    public String getDesignerAlarmNotes() {
        String notes = "";
        if (alarmSource != null) {
            notes = alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_ALARM_NOTES).getValueString();
        }
        // An empty note, or no alarm source at all, is replaced by the $FIELD_MESSAGE$
        // placeholder, so the result is never empty.
        if (notes.length() == 0) {
            return "$FIELD_MESSAGE$";
        }
        return notes;
    }

    @Override
    public String getDesignerReturnNotes() {
        String notes = "";
        if (alarmSource != null) {
            notes = alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_RETURN_NOTES).getValueString();
        }
        if (notes.length() == 0) {
            return "$FIELD_MESSAGE$";
        }
        return notes;
    }

    // Event Enable methods
    @Override
    public boolean isAlarmEnabledConfigurable() {
        // Sources directly under an eventpars parent cannot be configured; the same parent test
        // governs the return and critical flags below.
        return !alarmSource.getParent().getReferenceName().equals("eventpars");
    }

    @Override
    public boolean isAlarmEnabled() {
        if (trace.verbose) {
            trace.info("get Return for "+alarmSource);
        }
        CoreNode toOffnormal;
        try {
            toOffnormal = alarmSource.evalToNode("~parameters/nabl");
            return toOffnormal.getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreExpressionException e) {
            // A missing nabl parameter reads as true under eventpars and as false, with a logged
            // fault, anywhere else.
            if (alarmSource.getParent().getReferenceName().equals("eventpars")) {
                return true;
            } else {
                CJProduct.logFault("Node " + alarmSource + " does not have parameter \"nabl\". Defaulting to false.", e);
                return false;
            }
        }
    }

    @Override
    public boolean isReturnEnabledConfigurable() {
        return !alarmSource.getParent().getReferenceName().equals("eventpars");
    }


    @Override
    public boolean isReturnEnabled() {
        if (trace.verbose) {
            trace.info("get Return for "+alarmSource);
        }
        try {
            CoreNode returnNode = alarmSource.evalToNode("~parameters/retn");
            return returnNode.getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreExpressionException e) {
            // Same fallback as isAlarmEnabled, applied to the retn parameter.
            if (alarmSource.getParent().getReferenceName().equals("eventpars")) {
                return true;
            } else {
                CJProduct.logFault("Node " + alarmSource + " does not have parameter \"retn\". Defaulting to false.", e);
                return false;
            }
        }
    }

    @Override
    public boolean isCriticalConfigurable() {
        return !alarmSource.getParent().getReferenceName().equals("eventpars");
    }

    @Override
    public boolean isCritical() {
        if (trace.verbose) {
            trace.info("get Critical for "+alarmSource);
        }
        try {
            CoreNode criticalNode = alarmSource.evalToNode("~parameters/crit");
            return criticalNode.getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreExpressionException e) {
            // Both branches return true, so a missing crit parameter always reads as critical; the
            // branch only decides whether a fault is logged.
            if (alarmSource.getParent().getReferenceName().equals("eventpars")) {
                return true;
            } else {
                CJProduct.logFault("Node " + alarmSource + " does not have parameter \"crit\". Defaulting to true.", e);
                return true;
            }
        }
    }

    @Override
    public void setAlarmEnabled(boolean value) {
        CoreNode toOffnormal;
        try {
            // The setters do not apply the eventpars test; a missing parameter is logged and the
            // value is dropped.
            toOffnormal = alarmSource.evalToNode("~parameters/nabl");
            toOffnormal.setBooleanAttribute(CoreNode.VALUE, value);
        } catch (CoreExpressionException e) {
            CJProduct.logFault("Cannot set \"nabl\" for " + alarmSource, e);
        }
    }

    @Override
    public void setReturnEnabled(boolean value) {
        try {
            CoreNode returnNode = alarmSource.evalToNode("~parameters/retn");
            returnNode.setBooleanAttribute(CoreNode.VALUE, value);
        } catch (CoreExpressionException e) {
            CJProduct.logFault("Cannot set \"retn\" for " + alarmSource, e);
        }
    }

    @Override
    public boolean setCritical(boolean value) {
        try {
            CoreNode criticalNode = alarmSource.evalToNode("~parameters/crit");
            criticalNode.setBooleanAttribute(CoreNode.VALUE, value);
            // Returns true once crit is written and false when the parameter cannot be found, so
            // the result never depends on a template.
            return true;
        } catch (CoreExpressionException e) {
            CJProduct.logFault("Cannot set \"crit\" for " + alarmSource, e);
            return false;
        }
    }
}
