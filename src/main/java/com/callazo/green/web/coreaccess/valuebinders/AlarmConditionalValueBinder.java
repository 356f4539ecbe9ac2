/*
 * Computes an alarm status image index for a primitive association by combining two flags: whether
 * the associated value is active, read through the session's default value binder, and whether
 * alarming is enabled on the equipment. The enable flag is read from other nodes, by relative
 * paths that differ for BACnet and other equipment. Each such path is registered with the
 * session's primitive binder on first use, so that its later updates reach the original node.
 * Writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.AlarmConditionalUpdater;

public class AlarmConditionalValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(AlarmConditionalValueBinder.class);
    
    public AlarmConditionalValueBinder() {
    }

    /**
     * The active value and each enable value count as true only when the string is exactly "true"
     * or "1"; any other text, including "TRUE", or null counts as false. A CoreNotFoundException
     * is logged and yields null, while a CoreExpressionException propagates to the caller.
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        try {
            PrimitiveAssociation realAssoc = (PrimitiveAssociation) assoc;
            PrimitiveBinder binder = (PrimitiveBinder)((PlatformUserSession)realAssoc.getNode().getSession().getUserSession()).getAssociator();
            String valString = binder.getDefaultValueBinder().getValue(assoc);
            boolean active = valString != null && (valString.equals("true") || valString.equals("1"));

            CoreEquipmentNode eqNode = (CoreEquipmentNode) realAssoc.getNode().findMyEquipment();
            boolean enabled = false;
            // category 256 marks BACnet equipment
            if(eqNode.isInCategory(NodeType.PROTOCOL_BACNET)) {
                enabled = isBACnetAlarmEnabled(realAssoc);
            } else {
                enabled = isCMnetAlarmEnabled(realAssoc);
            }

            return getImageIndex(active, enabled);
        } catch (CoreNotFoundException e) {
            trace.error("equipment node not found for " + ((PrimitiveAssociation) assoc).getNode().getFullPath());
            return null;
        }
    }

    public void setValue(Association assoc, String val) {
    }
    
    /**
     * Disabled always gives "2" whatever the active flag is; enabled gives "1" when active and "0"
     * otherwise, so active=true with enabled=false traces to "2".
     */
    public String getImageIndex(boolean active, boolean enabled) {
        if(enabled) {
            if(active) return "1";
            else return "0";
        } else return "2";
    }

    /**
     * Enabled only if both network_visible and event_enable/to_offnormal under the node's parent
     * read as true; the second is not looked up when the first is false.
     */
    private boolean isBACnetAlarmEnabled(PrimitiveAssociation assoc) {
        String mbFullPath = assoc.getNode().getParent().getFullPath();
        return getAssociatedValue(mbFullPath + "/network_visible", assoc) &&
               getAssociatedValue(mbFullPath + "/event_enable/to_offnormal", assoc);
    }

    private boolean isCMnetAlarmEnabled(PrimitiveAssociation assoc) throws CoreExpressionException {
        // The nabl parameter is found relative to the grandparent of the associated node, and its
        // resolved full path is what gets registered.
        CoreNode mbStatus = assoc.getNode().getParent().getParent();
        String fullPath = mbStatus.evalToNode("~parameters/nabl").getFullPath();
        return getAssociatedValue(fullPath, assoc);
    }

    private boolean getAssociatedValue(String expression, PrimitiveAssociation originalAssoc) {
        String valString;
        PrimitiveAssociation retAssoc = null;
        PrimitiveBinder binder = (PrimitiveBinder)((PlatformUserSession)originalAssoc.getNode().getSession().getUserSession()).getAssociator();
        // An updater is attached only when this call does the registering; an expression that is
        // already registered keeps whatever updaters it had.
        if (binder.isRegisteredExpression(expression)) {
            retAssoc = (PrimitiveAssociation) binder.getAssociationByExpression(expression);
        } else {
            try {
                retAssoc = (PrimitiveAssociation) binder.register(expression);
                // updates of this value are forwarded to the original node
                retAssoc.addUpdater(new AlarmConditionalUpdater(originalAssoc.getNode().getFullPath()));
            } catch (CoreExpressionException e) {
                trace.error("invalid path for " + expression);
            } catch (PrimitiveAssociator.DuplicateId duplicateId) {
                trace.error("duplicated primitive id for " + expression);
            } catch (PrimitiveAssociator.NotAccessible notAccessible) {
                trace.error(expression + "node not accessible");
            } catch (PrimitiveAssociator.SkipExpression skipExpression) {
                // skipped expression; keep null result
            }
        }
        // Any registration failure leaves retAssoc null, which counts as disabled.
        if(retAssoc == null) return false;
        if (trace.detail) trace.info("getting value for " + retAssoc.getExpression());
        valString = null;
        try {
            if (retAssoc.getNode() != null) {
                valString = retAssoc.getLatestValue();
            }
        } catch (CoreExpressionException ex) {
            trace.error("Cannot get attribute \"" + retAssoc.getAttribute() + "\" for node " +
                    retAssoc.getExpression() + ":" + ex);
            valString = null;
        }
        return valString != null && (valString.equals("true") || valString.equals("1"));
    }
}
