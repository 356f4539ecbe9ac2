package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CMnetPointUtility;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.field.WireTracer;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/*
 * StateStyleUpdater used for changing the display style for certain state associated elements
 */
public class StateStyleUpdater extends AbstractUpdater {
    private String controlid;

    /**
     * One strategy per state type: whether a node can show the state, its current server-side
     * value, the hover text, and a client expression that recomputes the state.
     */
    public interface Details {
        boolean isMicroblockStateable(CoreNode.ExpInfo expression);

        boolean getMicroblockState(CoreNode.ExpInfo expression);

        @NotNull
        String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource);

        String createMicroblockExpression(CoreNode.ExpInfo expression);
    }

    private static class ForcedDetails implements Details {
        private CoreNode getForceStatusNode(final CoreNode microblock) {
            CoreNode forceStatusNode = null;
            if (microblock.hasChild("force_status")) {
                forceStatusNode = microblock.getExpectedChild("force_status");
            }
            return forceStatusNode;
        }

        public boolean getMicroblockState(CoreNode.ExpInfo expression) {
            boolean retVal = false;

            final CoreNode microblock = expression.node.getParent();
            final CoreNode forceStatusNode = getForceStatusNode(microblock);
            if (forceStatusNode != null) {
                final String value = forceStatusNode.getValueString();
                final String error = microblock.getExpectedChild("error").getValueString();
                // Forced means force_status is none of 0, 255 or 254 and the error child is 0.
                // This must match the expression built in createMicroblockExpression.
                if (!"0".equals(value) && !"255".equals(value) && !"254".equals(value) && "0".equals(error)) {
                    retVal = true;
                }
            }
            return retVal;
        }

        @Override
        public String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource) {
            return hoverTextResource.lookup("Value_is_forced");
        }

        @Override
        public String createMicroblockExpression(CoreNode.ExpInfo expression) {
            final CoreNode microblock = expression.node.getParent();
            final String pointPath = microblock.getPath();
            return
                "$" + pointPath + "/force_status$!=0 && " +
                    "$" + pointPath + "/force_status$!=255 && " +
                    "$" + pointPath + "/force_status$!=254 && " +
                    "$" + pointPath + "/error$==0";
        }

        public boolean isMicroblockStateable(CoreNode.ExpInfo expression) {
            final CoreNode microblock = expression.node.getParent();
            // Only present_value or current_value nodes whose parent microblock has a force_status
            // child are tracked.
            return isBacNetValue(expression) && getForceStatusNode(microblock) != null;
        }
    }

    private static class LockedDetails implements Details {

        /**
         * Node types 243 and 244 keep locked under an input child; other types without a direct
         * locked child have none.
         */
        private CoreNode getLockedNode(final CoreNode microblock) {
            if (microblock.hasChild("locked"))
                return microblock.getExpectedChild("locked");
            if (microblock.getNodeType() != 243 && microblock.getNodeType() != 244)
                return null;
            else
                return microblock.getExpectedChild("input").getExpectedChild("locked");
        }

        /**
         * For fsp the microblock is found from the parent through ~parameters/fsp. Otherwise it
         * walks up to the ancestor named status and evaluates ~parameters on the node just below
         * it. If there is no status ancestor it returns null.
         */
        private CoreNode getCMnetMicroblock(final CoreNode.ExpInfo expression) throws CoreExpressionException {
            if (expression.node.getReferenceName().equals("fsp")) {
                CoreNode fspNode = expression.node.getParent();
                return fspNode.evalToNode("~parameters/fsp");
            } else {
                CoreNode statusNode = expression.node.getParent();
                CoreNode prevNode = expression.node;
                while (statusNode != null && !statusNode.getReferenceName().equals("status")) {
                    prevNode = statusNode;
                    statusNode = statusNode.getParent();
                }
                if (statusNode != null)
                    return prevNode.evalToNode("~parameters");
                
            }
            return null;
        }

        private boolean isCMnetEquipment(final CoreNode.ExpInfo expression) {
            CoreEquipmentNode equipment = null;
            boolean CMEquipment = false;
            try {
                equipment = (CoreEquipmentNode) expression.node.findMyEquipment();
                if (equipment instanceof CoreCMnetEquipmentNode)
                    CMEquipment = true;
            } catch (CoreNotFoundException e) {
                // do nothing.
            }
            return CMEquipment;

        }

        private MicroblockAdapter getCmnetAdpater(final CoreNode.ExpInfo expression) {
            try {
                List<MicroblockAdapter> adapters = null;
                final CoreNode microblock = getCMnetMicroblock(expression);
                // Any CJException while finding the adapter is swallowed and gives null, as does a
                // null microblock.
                if (microblock == null)
                    return null;
                adapters = CMnetPointUtility.findCMnetPointsAndAlerts((CoreCMnetEquipmentNode) microblock.findMyEquipment());
                for (MicroblockAdapter adapter : adapters) {
                    if (microblock.equals(adapter.getNode())) {
                        return adapter;
                    }
                }
            } catch (CJException e) {
                //do nothing
            }
            return null;
        }

        public boolean isMicroblockStateable(CoreNode.ExpInfo expression) {
            if (isCMnetEquipment(expression)) {
                if (isCMnetValue(expression)) {
                    final MicroblockAdapter adp = getCmnetAdpater(expression);
                    // A CMnet point is lockable only when its adapter exposes a locked value.
                    if (adp != null)
                        return adp.getLockedValue() != null;
                }
                return false;
            } else {
                final CoreNode microblock = expression.node.getParent();
                return isBacNetValue(expression) && isLockedSupported(microblock) && getLockedNode(microblock) != null;
            }
        }

        /**
         * An explicit locked_support child decides, and an unreadable value counts as unsupported.
         * Without that child, support follows from having a direct locked child.
         */
        private boolean isLockedSupported(final CoreNode microblock) {
            boolean retVal = false;
            if (microblock.hasChild("locked_support")) {
                final CoreNode lockedSupportNode = microblock.getExpectedChild("locked_support");
                try {
                    retVal = lockedSupportNode.asBoolean().getValue();
                } catch (CJDataValueException dve) {
                    // no-op
                    retVal = false;
                }
            } else {
                retVal = microblock.hasChild("locked");
            }
            return retVal;
        }

        public boolean getMicroblockState(CoreNode.ExpInfo expression) {
            boolean retVal = false;
            if (isCMnetEquipment(expression)) {
                if (isCMnetValue(expression)) {
                    final MicroblockAdapter adp = getCmnetAdpater(expression);
                    // getCmnetAdpater can return null. isMicroblockStateable only admits nodes
                    // whose adapter was found when they were added.
                    retVal = adp.getLocked();
                }
            } else {
                final CoreNode microblock = expression.node.getParent();
                final CoreNode lockedNode = getLockedNode(microblock);
                if (isLockedSupported(microblock)) {
                    final CoreNode lockedSupportNode = microblock.hasChild("locked_support") ? microblock.getExpectedChild("locked_support") : null;
                    if (lockedSupportNode == null) {
                        // We don't have an explicit locked_support entry. In this case, the only thing we need to test for is the value of
                        // locked.
                        retVal = lockedNode != null && "true".equals(lockedNode.getValueString());
                    } else {
                        try {
                            final boolean hasLockedSupport = lockedSupportNode.asBoolean().getValue();
                            if (hasLockedSupport) {
                                retVal = lockedNode != null && "true".equals(lockedNode.getValueString());
                            } else {
                                retVal = false;
                            }
                        } catch (CJDataValueException dve) {
                            // no-op
                            retVal = false;
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        public String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource) {
            return hoverTextResource.lookup("Value_is_locked");
        }

        @Override
        public String createMicroblockExpression(CoreNode.ExpInfo expression) {
            // CMnet locked state is not recomputed by the client, so a single blank is returned in
            // place of an expression.
            if (isCMnetEquipment(expression)) {
                // CMnet equipment has no locked expression
                return " ";
            } else {
                final CoreNode microblock = expression.node.getParent();
                final String pointPath = microblock.getPath();
                // getLockedNode is concatenated directly, so the expression holds that node's
                // string form rather than pointPath.
                if (microblock.getNodeType() != 243 && microblock.getNodeType() != 244) {
                    return
                        "$" + getLockedNode(microblock) + "$==true";
                } else {
                    return
                        "$" + pointPath + "/input/locked$==true";
                }
            }
        }
    }

    private static class AlarmedDetails implements Details {

        public boolean isMicroblockStateable(CoreNode.ExpInfo expression) {
            final CoreNode microblock = expression.node.getParent();
            return isBacNetValue(expression) && microblock.hasChild("status_flags");
        }

        public boolean getMicroblockState(CoreNode.ExpInfo expression) {
            final CoreNode microblock = expression.node.getParent();
            final CoreNode offNormal;
            final CoreNode inAlarm;
            final CoreNode inFault;
            try {
                offNormal = microblock.evalToNode("event_enable/to_offnormal");
                inAlarm = microblock.evalToNode("status_flags/in_alarm");
                inFault = microblock.evalToNode("status_flags/fault");
                // Alarmed means in alarm with to_offnormal enabled, or in fault. A missing node
                // gives false.
                return ("true".equals(inAlarm.getValueString()) && "true".equals(offNormal.getValueString())) || "true".equals(inFault.getValueString());
            } catch (CoreExpressionException e) {
                return false;
            }
        }

        @Override
        public String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource) {
            return "";
        }

        @Override
        public String createMicroblockExpression(CoreNode.ExpInfo expression) {
            final CoreNode microblock = expression.node.getParent();
            final String pointPath = microblock.getPath();

            try {
                // Only checks that the to_offnormal node exists
                microblock.evalToNode("event_enable/to_offnormal");
                return
                    "(" +
                        "$" + pointPath + "/event_enable/to_offnormal$==true&&" +
                        "$" + pointPath + "/status_flags/in_alarm$==true" +
                        ")||$" + pointPath + "/status_flags/fault$==true";
            } catch (CoreExpressionException e) {
                return
                    "$" + pointPath + "/status_flags/fault$==true";
            }
        }
    }

    private static class FadedDetails implements Details {

        public boolean isMicroblockStateable(CoreNode.ExpInfo expression) {
            return expression.attribute == CoreNode.VALUE;
        }

        /**
         * Returns true when the node should not be faded: parameter nodes, nodes with no access
         * string, and nodes where no relevant trend is found. A units node of type 409 is judged
         * by its sibling present_value when one exists.
         */
        public boolean getMicroblockState(CoreNode.ExpInfo expression) {
            CoreNode node = expression.node;
            if (node.getNodeType() == 409 && node.getReferenceName().equals("units")) {
                try {
                    CoreNode pv = node.getParent().getChild("present_value");
                    node = pv;
                } catch (CoreNotFoundException e) {
                    // go with units node
                }
            }
            final String access = node.getAccessString();
            if (access == null || access.contains("par")) {
                // Do not gray out parameter/property nodes.
                return true;
            }
            try {
                final WireTracer tracer = WireTracer.createWireTracer(node);
                tracer.findRelevantTrend(node);
            } catch (CJException e) {
                return true;
            }
            return false;
        }

        @Override
        public String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource) {
            return "";
        }

        @Override
        public String createMicroblockExpression(CoreNode.ExpInfo expression) {
            return "";
        }
    }

    private static class ParMismatchDetails implements Details {
        @Override
        public String createMicroblockExpression(CoreNode.ExpInfo expression) {
            final CoreNode node = expression.node;
            // Combines the attribute of the node with the par-needs-writing flag of the nearest
            // ancestor that is not a sub access.
            return "$" + node.getPath() + "." + expression.attribute + "$ && $" + getParNeedsWritingPath(node) + "$";
        }

        private String getParNeedsWritingPath(CoreNode node) {
            if (node.isSubAccess()) {
                return getParNeedsWritingPath(node.getParent());
            } else {
                return node.getPath() + "." + CoreNode.PAR_NEEDS_WRITING;
            }
        }

        public boolean isMicroblockStateable(CoreNode.ExpInfo expression) {
            if (expression.attribute == CoreNode.VALUE) {
                final CoreNode node = expression.node;
                return node.getIsDownloaded();
            } else {
                return false;
            }
        }

        /**
         * Mismatch is never reported for uploaded or momentary nodes. A pending write counts as a
         * mismatch. Otherwise only a temporary field value that differs from the database value
         * counts; a null database value counts only when the field value is non-null.
         */
        public boolean getMicroblockState(CoreNode.ExpInfo expression) {
            try {
                final CoreNode node = expression.node;
                if (node.getIsUploaded() || node.getIsMomentary())
                    return false;
                final boolean needsWriting = CoreNode.getParOrPropGroupNeedsWriting(node);
                if (needsWriting)
                    return true;
                if (!node.hasTempValue()) {
                    return false;
                }
                final String dbVal = node.getDbCanonicalValueString();
                final String fieldVal = node.getCanonicalValueString();
                if (dbVal != null)
                    return !dbVal.equals(fieldVal);
                return fieldVal != null;
            } catch (CJException e) {
                return false;
            }
        }

        @Override
        public String getMicroblockHover(CoreNode.ExpInfo expression, PropertyResource hoverTextResource) {
            final CoreNode node = expression.node;
            final boolean needsWriting = CoreNode.getParOrPropGroupNeedsWriting(node);
            if (needsWriting)
                return hoverTextResource.lookup("Parameter_needs_downloading");
            return
                hoverTextResource.lookup("Database_Par", node.getDbDisplayValueString()) + '\n' +
                    hoverTextResource.lookup("Controller_Par", node.getDisplayValueString());
        }
    }

    /**
     * Each constant holds one shared Details instance, and these hold no state.
     */
    public enum StateType {
        locked(new LockedDetails()),
        forced(new ForcedDetails()),
        alarmed(new AlarmedDetails()),
        faded(new FadedDetails()),
        mismatch(new ParMismatchDetails());

        protected Details details;

        StateType(Details details) {
            this.details = details;
        }

        public Details getDetails() {
            return details;
        }
    }

    private StateType stateType = StateType.locked;
    private PropertyResource hoverTextResource;

    /**
     * A set, so adding the same expression info twice tracks it once; iteration order is
     * unspecified.
     */
    private Set<CoreNode.ExpInfo> infoList = new HashSet<CoreNode.ExpInfo>();

    /**
     * Constructor that sets the type of state this control represents (typically alarmed, forced or locked).
     *
     * @param controlid the id of the control whose state this updater represents.
     * @param stateType the type of state this updater represents.
     * @param hoverTextResource the resource to look up any hover text.
     */
    public StateStyleUpdater(final String controlid, StateType stateType, PropertyResource hoverTextResource) {
        this.controlid = controlid;
        this.stateType = stateType;
        this.hoverTextResource = hoverTextResource;
    }

    /**
     * Gets the control id associated with this updater.
     *
     * @return the control id associated with this updater.
     */
    public String getControlId() {
        return controlid;
    }

    /**
     * Generates code to be sent to the client. The generated code in this updater
     * is a function call <code>window.updateControlState(controlid, stateType, on, hoverText)</code>,
     * where the controlid is the given control id that this control state represents, the stateType is one
     * of this controls state types, and on is 'true' or 'false' depending on whether the state is on and,
     * finally, the hover text is the text to display to the user (this text is only used if on is true).
     *
     * @param assoc the association which has the updated value.
     * @param writer the output writer.
     * @throws CJDataValueException if it cannot write to the output writer.
     */

    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
        try {
            // Writes the state as a bare true or false. Only the hover text is escaped; the
            // control id and state name are written raw.
            writer.write("\n\r" + "window.updateControlState(\"");
            writer.write(controlid);
            writer.write("\", \"");
            writer.write(stateType.toString());
            writer.write("\", ");
            final boolean state = getState();
            writer.write(String.valueOf(state));
            writer.write(", \"");
            writer.write(CJIO.js(getHover(state)));
            writer.write("\");");
        } catch (IOException ex) {
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }


    /**
     * Returns the given value (no formatting needed at core).
     *
     * @param value the value to format.
     * @return the given value (no formatting needed at core).
     * @throws CJDataValueException if the formattedValue cannot be converted to a local value.
     */
    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }

    /**
     * Adds the microblock associated with the given association.
     * @param primAssociation the association whose microblock should be added to this updater.
     * @param primBinder the prim binder used to find the associations for expressions.
     */
    public void addAssociationMicroblocks(final Association primAssociation, PrimitiveBinder primBinder) {
        if (primAssociation instanceof PrimitiveAssociation) {
            addMicroblock((PrimitiveAssociation) primAssociation);
        } else if (primAssociation instanceof ExpressionAssociation) {
            // For an expression, each dependant id is resolved through the binder. Ids that do not
            // resolve to a PrimitiveAssociation are skipped.
            Iterator iterator = ((ExpressionAssociation) primAssociation).getDependants().iterator();
            while (iterator.hasNext()) {
                String primId = (String) iterator.next();
                Association assoc = primBinder.getAssociationById(primId);
                if (assoc instanceof PrimitiveAssociation) {
                    addMicroblock((PrimitiveAssociation) assoc);
                }
            }
        }
    }

    /**
     * Adds the given prim association to this updater if it has a microblock that can be
     * exposed to the appropriate state.
     *
     * @param primAssoc the association to add to this updater.
     */
    private void addMicroblock(final PrimitiveAssociation primAssoc) {
        if (stateType.details.isMicroblockStateable(primAssoc.getExpInfo())) {
            infoList.add(primAssoc.getExpInfo());
        }
    }

    /**
     * Returns true if at least one of the points in this updater's set of points has a state we care about.
     * @return true if at least one of the points in this updater's set of points has a state we care about.
     */
    public boolean hasState() {
        return !infoList.isEmpty();
    }

    /**
     * Returns true if any of the points in this updaters set of points has this updater's type set to true.
     * @return true if any of the points in this updaters set of points has this updater's type set to true.
     */
    public boolean getState() {
        // The state is on if any tracked point is on. Every point is still evaluated, because |=
        // does not short-circuit. With no points the result is false.
        boolean state = false;
        for (CoreNode.ExpInfo expInfo : infoList) {
            state |= stateType.details.getMicroblockState(expInfo);
        }
        return state;
    }

    /**
     * Gets the hover text, if any, that should be displayed on the client for this state.
     * @param state whether the state is on.
     * @return the hover text, if any, that should be displayed on the client for this state.
     */
    public String getHover(boolean state) {
        if (!state) return "";
        // Returns the first non-empty hover text. Because the set has no fixed order, the text
        // chosen can vary between points.
        for (CoreNode.ExpInfo expInfo : infoList) {
            final String text = stateType.details.getMicroblockHover(expInfo, hoverTextResource);
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /**
     * Creates an expression string that can be used by the client to test the state. This string
     * is created using the state type specific expressions and, if there is more than one, strung
     * together with "||".
     *
     * @return an expression string that can be used by the client to test the state.
     */
    public String createExpressionString() {
        final StringBuffer expression = new StringBuffer();
        // Each part is parenthesized and the parts are joined with ||, for example (a)||(b). With
        // no points the result is an empty string.
        for (CoreNode.ExpInfo expInfo : infoList) {
            if (expression.length() > 0) {
                expression.append("||");
            }
            expression.append("(");
            expression.append(stateType.details.createMicroblockExpression(expInfo));
            expression.append(")");
        }
        return expression.toString();
    }

    private static boolean isBacNetValue(final CoreNode.ExpInfo expression) {
        final String referenceName = expression.node.getReferenceName();
        return expression.attribute == CoreNode.VALUE && (referenceName.equals("present_value") || referenceName.equals("current_value"));
    }

    private static boolean isCMnetValue(final CoreNode.ExpInfo expression) {
        final String referenceName = expression.node.getReferenceName();
        return expression.attribute == CoreNode.VALUE && (referenceName.equals("val") || referenceName.equals("onof") || referenceName.equals("disp") || referenceName.equals("zone") || referenceName.equals("sadj") || referenceName.equals("timr") || referenceName.equals("fsp"));
    }

}
