/*
 * Exposes a single setpoint-adjust value for a location, taken from the first child microblock
 * whose definition is in a fixed set of three. Both heating and cooling getters return the same
 * lazily built FloatValueImpl, which wraps four child nodes of that microblock: the status, the
 * momentary value, the limit and the device type. Reads come from the status node, and writes go
 * to the momentary node, but only for three device type numbers. makeAspect finds the microblock,
 * and cloneFor moves both the location and the microblock to new equipment.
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
import com.callazo.green.addonsupport.access.value.impl.IntCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public class SetPointAdjustImpl extends AspectBase implements SetPointAdjust {
    /**
     * Microblock found by findSetpointMicroblock; it is null only in instances made with the
     * no-argument constructor.
     */
    private LocationBase setPointAdjustMB;
    /**
     * Built on first use by getSetpointAdjust and then reused for the life of this aspect.
     */
    private FloatValue setpointAdjust;

    /**
     * An instance made this way has no microblock, so only makeAspect is meant to be called on it.
     */
    public SetPointAdjustImpl() {}

    private SetPointAdjustImpl(final Context context, final LocationBase location, final LocationBase setPointAdjustMB)
    {
        super(context, location);
        this.setPointAdjustMB = setPointAdjustMB;
    }

    public FloatValue getHeatingSetpointAdjust()
    {
        return getSetpointAdjust();
    }

    public FloatValue getCoolingSetpointAdjust()
    {
        return getSetpointAdjust();
    }
    
    /**
     * Always true, because both the heating and cooling getters return one shared value.
     */
    public boolean isHeatingAndCoolingLinked()
    {
        return true;
    }
    
    private FloatValue getSetpointAdjust()
    {
        // Values are built once; later calls return the same object, even after changes to the
        // microblock's children.
        if (setpointAdjust == null)
        {
            CoreNode mbNode = setPointAdjustMB.getNode();
            try
            {
                CoreRealNode status             = (CoreRealNode)mbNode.getExpectedChild("Setpt_Adj");
                CoreRealNode momentary          = (CoreRealNode)mbNode.getExpectedChild("Momentary_Setpt_Adj");
                CoreRealNode limit              = (CoreRealNode)mbNode.getExpectedChild("Setpt_Adj_Limit");
                CoreIntegerNode type            = (CoreIntegerNode)mbNode.getExpectedChild("type");
                setpointAdjust = new FloatValueImpl(new RealCoreNodeWrapper(context, status),
                                                    new RealCoreNodeWrapper(context, momentary),
                                                    new RealCoreNodeWrapper(context, limit),
                                                    new IntCoreNodeWrapper (context, type));
            }
            catch(ClassCastException ex)
            {
                // A child of the wrong node type shows up as a ClassCastException and is reported
                // as a broken microblock structure.
                throw new CoreIntegrityException("Can't find necessary structure in microblock", ex);
            }
        }
        return setpointAdjust;
    }


    /**
     * Holds the microblock definitions accepted as setpoint-adjust blocks; only membership is
     * tested.
     */
    private static final Set<String> setPointDefinitions = new TreeSet<>(Arrays.asList("m$lstatx1", "m$rs", "m$rsf"));

    @Nullable
    public SetPointAdjustImpl makeAspect(Context context, LocationBase fromLocation) {
        CoreNode node = fromLocation.getNode();
        // Nodes in category 524288 never get this aspect, even when they have a matching
        // microblock.
        if (!isVisible(node) || node.isInCategory(524288))
            return null;
        Location mb = findSetpointMicroblock(fromLocation);
        return mb == null ? null : new SetPointAdjustImpl(context, fromLocation, ((LocationBase) mb));
    }

    public SetPointAdjustImpl cloneFor(EquipmentImpl impl) {
        return new SetPointAdjustImpl(context, location.translateToNewEquipment(impl),
                setPointAdjustMB.translateToNewEquipment(impl));
    }

    @Nullable
    private Location findSetpointMicroblock(LocationBase fromLocation) {
        // Children are scanned in the order getChildren returns them, and the first match wins; a
        // child with no definition is skipped.
        for (Location mb: fromLocation.getChildren()) {
            CoreNode mbNode = ((LocationBase) mb).getNode();
            String mbDef = CoreEquipmentHelper.getMicroblockDefinition(mbNode);
            if (mbDef != null && setPointDefinitions.contains(mbDef)) {
                return mb;
            }
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public LocationBase getSetPointAdjustMB_forTest() {
        return setPointAdjustMB;
    }

    private static class FloatValueImpl extends AbstractFloatValue {
        /**
         * Device type numbers read from the type node; only these three make the value writable.
         */
        private static final int TYPE_LS_PRO = 1;
        private static final int TYPE_RS_PRO = 2;
        private static final int TYPE_RS_FAN = 5;

        private RealCoreNodeWrapper status;
        private RealCoreNodeWrapper momentary;
        private RealCoreNodeWrapper limit;
        private IntCoreNodeWrapper  type;
        /**
         * Set once in the constructor from the momentary node's writability; if false, the device
         * type is never read.
         */
        private boolean possiblyWritable;
        /**
         * Null until the device type is read successfully, then holds the cached result.
         */
        private Boolean writable;

        @SuppressWarnings("SameParameterValue")
        public FloatValueImpl(RealCoreNodeWrapper status, RealCoreNodeWrapper momentary,
                              RealCoreNodeWrapper limit, IntCoreNodeWrapper type) {

            this.status = status;
            this.momentary = momentary;
            this.limit = limit;
            this.type = type;
            this.writable = null;

            possiblyWritable = false;
            if (isWritable(momentary))
                possiblyWritable = true;
        }

        //Only LS Pro, RS Pro and RS Fan device types accept a momentary setpoint adjust
        private boolean isWritableFieldDevice()
        {
            // The result is cached only when the type read succeeds; on a stale or data error it
            // returns false and leaves writable null, so the next isWritable call tries again. For
            // example, type 2 caches true and type 3 caches false.
            boolean fieldWritable = false;
            try
            {
                makeFresh(type);
                int typeNumber = type.getIntValue();
                fieldWritable =  typeNumber == TYPE_LS_PRO || typeNumber == TYPE_RS_PRO || typeNumber == TYPE_RS_FAN;
                writable = fieldWritable;
            } catch (StaleValueException e)
            {
            } catch (CJDataValueException e) {
            }

            return fieldWritable;
        }

        public float getValue()
                throws InvalidValueException {
            // A value read needs a field data session, or it throws StaleValueException.
            if (!status.getSession().hasFieldDataSession())
                throw new StaleValueException("Cannot get status value without FieldAccess");
            makeFresh(status);
            return getValue(status);
        }

        public float getMaximum() {
            try {
                // The limit is symmetric: a limit of 5 gives a maximum of 5 and a minimum of -5.
                return limit.getFloatValue();
            } catch (CJDataValueException e) {
                // On a read error the maximum is Float.MIN_VALUE and the minimum is
                // Float.MAX_VALUE.
                return Float.MIN_VALUE;
            }
        }

        public float getMinimum() {
            try {
                return limit.getFloatValue() * -1;
            } catch (CJDataValueException e) {
                return Float.MAX_VALUE;
            }
        }

        public void set(float newValue) throws InvalidValueException {
            // The steps run in this order: write access is checked on the momentary node before
            // writability, validation and the write itself.
            momentary.ensureWrite();
            checkWriteAccess(momentary);
            if (!isWritable())
                throw new ReadOnlyException("SetpointAdjust at '" + momentary.getPath() + "' is not writable");
            validate(newValue);
            momentary.setFloatValue(newValue);
        }

        public String getValueAsString()
                throws InvalidValueException {
            // Unlike getValue, this path doesn't require a field data session.
            makeFresh(status);
            return status.getValueString();
        }
        
        public boolean isWritable()
        {
            // Cached once the device type has been read, so a later change of device type isn't picked up.
            if (writable == null)
                return possiblyWritable && isWritableFieldDevice();
            return writable;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FloatValueImpl that = (FloatValueImpl) o;

            // The type node isn't compared, so two values over the same status, momentary and
            // limit nodes are equal.
            if (!limit.equals(that.limit)) return false;
            if (!momentary.equals(that.momentary)) return false;
            if (!status.equals(that.status)) return false;

            return true;
        }
    }


}
