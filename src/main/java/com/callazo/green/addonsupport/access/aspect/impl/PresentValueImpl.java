/*
 * Exposes a point's present value and its engineering units. makeAspect picks the present_value
 * child, or current_value when that is absent, plus an optional units sibling. The constructor
 * also looks for a relinquish_default sibling of the value node. getValue pairs the value with
 * relinquish_default when that sibling exists, and getUnits maps the units string to a localized
 * display name. deferAccess and testDeferIsReady support a deferred read: the first requests fresh
 * data, and the second reports when the nodes are known or when waiting cannot help.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.aspect.helper.Units;
import com.callazo.green.addonsupport.access.aspect.impl.helper.UnitsImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.addonsupport.access.value.impl.ValueFactory;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;

import java.util.Locale;

public class PresentValueImpl extends AspectBase implements PresentValue
{
    private static final String PRESENT_VALUE = "present_value";
    private static final String CURRENT_VALUE = "current_value";
    private static final String UNITS = "units";

    private static final CJTrace trace = new CJTrace(PresentValueImpl.class);

    /**
     * getDisplayValue replaces this with the result of ensureReadAndConvert, so later calls use
     * the converted node.
     */
    private CoreNode presentValueNode;
    private CoreNode unitsNode;
    /**
     * Null when the value node's parent has no relinquish_default child.
     */
    private CoreNode relinquishDefaultNode;

    public PresentValueImpl()
    {
    }

    private PresentValueImpl(Context context, LocationBase location, CoreNode presentValueNode, CoreNode unitsNode)
    {
        super(context, location);
        this.presentValueNode = presentValueNode;
        this.unitsNode = unitsNode;
        try
        {
            // A missing relinquish_default is normal and simply leaves the field null.
            relinquishDefaultNode = presentValueNode.getParent().getChild("relinquish_default");
        }
        catch (CoreNotFoundException ignore)
        {}
    }

    @Override
    public String getDisplayValue()
    {
        presentValueNode = context.ensureReadAndConvert(presentValueNode);
        return presentValueNode.getDisplayValueString();
    }

    @Override
    public Value getValue()
    {
        // Uses the two-node ValueFactory form only when a relinquish default exists.
        if (relinquishDefaultNode == null)
            return ValueFactory.createValue(context, presentValueNode);
        else
            return ValueFactory.createValue(context, presentValueNode, relinquishDefaultNode);
    }

    public Units getUnits() throws InvalidValueException
    {
        if (unitsNode != null)
        {
            // Only uploaded units are refreshed with makeFresh before reading; a refresh failure
            // is logged and rethrown as InvalidValueException.
            if ( unitsNode.getBooleanAttribute(CoreNodeConstants.IS_UPLOADED))
            {
                try
                {
                    unitsNode.makeFresh(1);
                }
                catch (CJException e)
                {
                    trace.error("Failed to retrieve units for "+ unitsNode, e);
                    throw new InvalidValueException(e);
                }
            }

            // A units string that BACnetEngineeringUnits does not match gives null, as does a
            // missing units node.
            BACnetEngineeringUnits unit = BACnetEngineeringUnits.getUnits(unitsNode.getValueString());
            if (unit != null)
            {
                Locale userLocale = context.getUserSession().getOperator().getUserLocale();

                // The display name is looked up by the unit's display key in the database resource
                // in the operator's locale, and it is paired with unit.getValue().
                PropertyResource propertyResource = new PropertyResource(userLocale, "database");
                return new UnitsImpl(propertyResource.lookup(unit.getDisplayKey()), unit.getValue());
            }
        }
        return null;
    }

    @Override
    public PresentValueImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode parent = fromLocation.getNode();
        if (!isVisible(parent))
            return null;

        CoreNode presentValueNodeTarget = null;
        CoreNode unitsNodeTarget = null;

        if (parent.hasChild(PRESENT_VALUE))
            presentValueNodeTarget = parent.getExpectedChild(PRESENT_VALUE);
        // Example: a node with both present_value and current_value uses present_value, and one
        // with only current_value uses that. One with neither gets no aspect, even if it has
        // units.
        if (presentValueNodeTarget == null && parent.hasChild(CURRENT_VALUE))
            presentValueNodeTarget = parent.getExpectedChild(CURRENT_VALUE);
        if (parent.hasChild(UNITS))
            unitsNodeTarget = parent.getExpectedChild(UNITS);
        if (presentValueNodeTarget != null)
            return new PresentValueImpl(context, fromLocation, presentValueNodeTarget, unitsNodeTarget);

        return null;
    }

    @Override
    public PresentValueImpl cloneFor(EquipmentImpl impl)
    {
        // The units node is translated only when present; relinquish_default is found again by the
        // constructor from the translated value node's parent.
        return new PresentValueImpl(context, location.translateToNewEquipment(impl), context.translateNodeToEquipment(presentValueNode, impl),
                unitsNode != null ? context.translateNodeToEquipment(unitsNode, impl) : null);
    }

    @Override
    public void deferAccess()
    {
        try
        {
            // Failures are ignored here; testDeferIsReady later decides whether waiting is over.
            context.ensureReadAndConvert(presentValueNode).makeFresh(0);
            if (unitsNode != null)
                context.ensureReadAndConvert(unitsNode).makeFresh(0);
        }
        catch (CJException ignore)
        {
        }
    }

    @Override
    public boolean testDeferIsReady()
    {
        final CoreDataSession session = context.getSession();
        // When field comms are not possible, or the equipment is unattached, waiting ends at once.
        // A null session skips the comms check. Otherwise the read is ready only when the value,
        // and the units if present, are known.
        if (session != null && !session.getFieldDataSession().areCommsPossible())
            return true;

        if (isEqUnattached())
            return true;

        return presentValueNode.isKnown() && (unitsNode == null || unitsNode.isKnown());
    }

    /**
     * True when the value node has no equipment ancestor or its equipment is not attached; the
     * cast expects findMyEquipment to return a CoreEquipmentNode.
     */
    private boolean isEqUnattached()
    {
        try
        {
            final CoreNode myEquipment = presentValueNode.findMyEquipment();
            if (!((CoreEquipmentNode) myEquipment).isAttached())
                return true;
        }
        catch (CoreNotFoundException ignore)
        {
            return true;
        }
        return false;
    }

    public boolean isFromField()
    {
        return presentValueNode.getBooleanAttribute(CoreNodeConstants.IS_UPLOADED);
    }
}
