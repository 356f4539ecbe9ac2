/*
 * Exposes heating and cooling setpoint adjust values for equipment that has a setpoint-adjust
 * microblock. makeAspect finds the first child whose microblock definition matches one of two
 * names and stores it. Each getter then lazily builds and caches a FloatValue over three real
 * nodes of that microblock: the present-value status, the momentary adjust that writes go to, and
 * a limit that bounds the range in both directions. Reads refresh a node before returning it,
 * writes reach the momentary node only after access and range checks, and heating and cooling are
 * reported as unlinked.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.aspect.SetPointAdjust;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.impl.AbstractFloatValue;
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

import org.jetbrains.annotations.Nullable;

public class ZsSetPointAdjustImpl extends AspectBase implements SetPointAdjust {

    private LocationBase setPointAdjustMB;
    private FloatValue coolSetpointAdjust;
    private FloatValue heatSetpointAdjust;

    public ZsSetPointAdjustImpl() {
    }

    private ZsSetPointAdjustImpl(Context context, LocationBase location, LocationBase setPointAdjustMB) {
        super(context, location);
        this.setPointAdjustMB = setPointAdjustMB;
    }

    public LocationBase getSetPointAdjustMB_forTest() {
        return setPointAdjustMB;
    }

    @Override
    @Nullable
    public ZsSetPointAdjustImpl makeAspect(Context context, LocationBase fromLocation) {
        final CoreNode node = fromLocation.getNode();
        // Nodes in category 524288 are excluded, and if no matching microblock is found the
        // equipment gets no aspect.
        if (isVisible(node) && !node.isInCategory(524288)) {
            final Location mb = findSetpointMicroblock(fromLocation);
            return mb == null ? null : new ZsSetPointAdjustImpl(context, fromLocation, (LocationBase)mb);
        }
        return null;
    }

    @Override
    public ZsSetPointAdjustImpl cloneFor(EquipmentImpl newEquipment) {
        // Both locations are translated; the cached values are not carried over and are rebuilt
        // lazily on the clone.
        return new ZsSetPointAdjustImpl(context, location.translateToNewEquipment(newEquipment), setPointAdjustMB.translateToNewEquipment(newEquipment));
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private Location findSetpointMicroblock(LocationBase fromLocation) {
        for (Location mb : fromLocation.getChildren()) {
            final CoreNode mbNode = ((LocationBase) mb).getNode();
            final String mbDef = CoreEquipmentHelper.getMicroblockDefinition(mbNode);
            // Definitions are matched ignoring case, and the first child in getChildren order that
            // matches is returned.
            if (mbDef != null && "m$bsptcs".equalsIgnoreCase(mbDef) || "m$ccnsptcs".equalsIgnoreCase(mbDef)) {
                return mb;
            }
        }
        return null;
    }

    /**
     * @return heating setpoint adjust
     */
    @Override
    public FloatValue getHeatingSetpointAdjust() {
        // Built on first use and then reused; if building throws, the field stays null and the
        // next call tries again.
        if (heatSetpointAdjust == null) {
            heatSetpointAdjust = getSetpointAdjust(false);
        }
        return heatSetpointAdjust;
    }

    @Override
    public FloatValue getCoolingSetpointAdjust() {
        if (coolSetpointAdjust == null) {
            coolSetpointAdjust = getSetpointAdjust(true);
        }
        return coolSetpointAdjust;
    }

    @Override
    public boolean isHeatingAndCoolingLinked() {
        return false;
    }

    private FloatValue getSetpointAdjust(boolean isCool) {
        final CoreNode mbNode = setPointAdjustMB.getNode();

        // For cooling this gives "cool_setpoint_adjust/present_value" and
        // "common_cs_pars/momentary_setpt_adj_c"; heating uses the "heat" and "_h" forms.
        String statusPath = (isCool ? "cool_setpoint_adjust" : "heat_setpoint_adjust") + "/present_value";
        String momentaryPath = "common_cs_pars/momentary_setpt_adj_" + (isCool ? "c" : "h");
        try {
            CoreRealNode status = (CoreRealNode) mbNode.evalToNode(statusPath);
            CoreRealNode momentary = (CoreRealNode) mbNode.evalToNode(momentaryPath);
            CoreRealNode limit = determineSetpointAdjustNode(mbNode);

            FloatValue setpointAdjust = new FloatValueImpl(
                    new RealCoreNodeWrapper(context, status),
                    new RealCoreNodeWrapper(context, momentary),
                    new RealCoreNodeWrapper(context, limit)
            );
            return setpointAdjust;
        } catch (CoreExpressionException ex) {
            throw new CoreIntegrityException("Can't find necessary structure in microblock", ex);
        } catch (ClassCastException ex) {
            throw new CoreIntegrityException("Can't find necessary structure in microblock", ex);
        }
    }

    private CoreRealNode determineSetpointAdjustNode(CoreNode mbNode) throws CoreExpressionException {
        // When the microblock has an input_spadj_limit child, the active limit
        // act_setpt_adjust_lim is used; otherwise the limit comes from
        // common_cs_pars/setpt_adj_limit.
        if (mbNode.hasChild("input_spadj_limit")) {
            CoreRealNode act_setpt_adjust_lim = (CoreRealNode) mbNode.evalToNode("act_setpt_adjust_lim");
            return act_setpt_adjust_lim;
        }
        return (CoreRealNode) mbNode.evalToNode("common_cs_pars/setpt_adj_limit");
    }


    private static class FloatValueImpl extends AbstractFloatValue {
        private RealCoreNodeWrapper status;
        private RealCoreNodeWrapper momentary;
        private RealCoreNodeWrapper limit;

        /**
         * possiblyWritable is fixed at construction from the momentary node. writable stays null
         * until the first isWritable call and then caches the final answer.
         */
        private boolean possiblyWritable;
        private Boolean writable;

        public FloatValueImpl(RealCoreNodeWrapper status, RealCoreNodeWrapper momentary, RealCoreNodeWrapper limit) {
            this.status = status;
            this.momentary = momentary;
            this.limit = limit;

            writable = null;
            possiblyWritable = false;
            if (isWritable(momentary)) {
                possiblyWritable = true;
            }
        }

        private boolean isWritableFieldDevice() {
            // Always true, so isWritable reduces to possiblyWritable.
            return true;
        }

        @Override
        public float getValue() throws InvalidValueException {
            // Status reads need a field data session; without one, StaleValueException is thrown
            // before any refresh.
            if (!status.getSession().hasFieldDataSession())
                throw new StaleValueException("Cannot get status value without FieldAccess");

            makeFresh(status);
            return getValue(status);
        }

        @Override
        public float getMaximum() {
            try {
                // The limit is a magnitude applied in both directions: a limit of 5 gives a
                // maximum of 5 and a minimum of -5. If the limit cannot be read, the range is left
                // open at plus or minus Float.MAX_VALUE.
                return resolveLimitValue(1f);
            } catch (StaleValueException | CJDataValueException e) {
                return Float.MAX_VALUE;
            }
        }

        @Override
        public float getMinimum() {
            try {
                return resolveLimitValue(-1f);
            } catch (StaleValueException | CJDataValueException e) {
                return -Float.MAX_VALUE;
            }
        }

        protected float resolveLimitValue(Float mulitplier) throws StaleValueException, CJDataValueException {
            makeFresh(limit);
            return limit.getFloatValue() * mulitplier;
        }

        @Override
        public void set(float newValue) throws InvalidValueException {
            // Write preparation and the access check run first, then the writability and
            // validation checks. The momentary node is written only after all of them pass, and
            // the status node is not written here.
            momentary.ensureWrite();

            checkWriteAccess(momentary);

            if (!isWritable())
                throw new ReadOnlyException("SetpointAdjust at '" + momentary.getPath() + "' is not writable");

            validate(newValue);
            momentary.setFloatValue(newValue);
        }

        @Override
        public String getValueAsString() throws InvalidValueException {
            // Returns the refreshed status node, not the momentary value that was last written.
            makeFresh(status);
            return status.getValueString();
        }

        @Override
        public boolean isWritable() {
            if (writable == null) {
                writable = possiblyWritable && isWritableFieldDevice();
            }
            return writable;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            com.callazo.green.addonsupport.access.aspect.impl.ZsSetPointAdjustImpl.FloatValueImpl that = (com.callazo.green.addonsupport.access.aspect.impl.ZsSetPointAdjustImpl.FloatValueImpl) o;

            // Equality depends only on the three wrapped nodes; the writability flags are ignored.
            if (!limit.equals(that.limit)) return false;
            if (!momentary.equals(that.momentary)) return false;
            if (!status.equals(that.status)) return false;

            return true;
        }

    }
}
