/*
 * Network IO aspect for microblocks that collect analog values by polling. The microblock
 * definition name picks one Operation: total, average, min or max. It exposes the present and
 * default values, the list of polled addresses, and one status per address, which is read fresh
 * from the field. Every instance is created as an input.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.AnalogNetworkIOCollector;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.network.AnalogNetworkIOStatus;
import com.callazo.green.addonsupport.access.network.AnalogNetworkIOStatusImpl;
import com.callazo.green.addonsupport.access.network.NetworkIOAddress;
import com.callazo.green.addonsupport.access.network.NetworkIOAddressImpl;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.FloatValueImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnalogNetworkIOCollectorImpl extends NetworkIOBase implements AnalogNetworkIOCollector 
{
    /**
     * These four definition names map to the four Operations. They are matched without regard to
     * case.
     */
    private static final String TOT_NAME = "m$polltot";
    private static final String AVG_NAME = "m$pollavg";
    private static final String MIN_NAME = "m$pollmin";
    private static final String MAX_NAME = "m$pollmax";
    private static final String RN_STATUS = "item_status";
    private static final String RN_ADDRESS = "avsaddress";

    /**
     * This is null only on the no-argument instance, which serves just to call makeAspect.
     */
    private final Operation op;

    public AnalogNetworkIOCollectorImpl()
    {
        op = null;
    }
    
    private AnalogNetworkIOCollectorImpl(Context context, LocationBase location, Operation op)
    {
        // The true flag marks every collector as an input, so ensureInput passes and isInput
        // reports true.
        super(context, location, true);
        this.op = op;
    }

    @NotNull
    public Operation getOperation()
    {
        return op;
    }

    @Override
    @NotNull
    public FloatValue getInputDefaultValue() throws IllegalStateException
    {
        ensureInput();
        // ensureInput always passes for instances built by makeAspect, because they are
        // constructed as inputs.
        return new FloatValueImpl(getRealWrappedChild("default_value"));
    }

    @Override
    @NotNull
    public FloatValue getPresentValue()
    {
        // present_value is preferred; nodes without it fall back to current_value.
        if (location.getNode().hasChild("present_value")){
            return new FloatValueImpl(getRealWrappedChild("present_value"));
        } else
            return new FloatValueImpl(getRealWrappedChild("current_value"));
    }

    @NotNull
    public List<NetworkIOAddress> getAllAddresses()
    {
        final CoreNode addressNode = getExpectedChild(RN_ADDRESS);

        // The address children are kept in sorted order, and the list returned is unmodifiable.
        final List<CoreNode> children = addressNode.getSortedChildren();
        final ArrayList<NetworkIOAddress> results = new ArrayList<NetworkIOAddress>(children.size());
        for (final CoreNode child : children) {
            results.add(new NetworkIOAddressImpl(context, child));
        }

        return Collections.unmodifiableList(results);
    }

    @NotNull
    public List<AnalogNetworkIOStatus> getAllStatuses() throws InvalidValueException
    {
        // Field values need field access, so this fails early when field access is disabled.
        if (!context.getFieldAccess().isEnabled())
            throw new InvalidValueException("No field access, so we can't get values from the field", null);

        final ArrayList<AnalogNetworkIOStatus> result = new ArrayList<AnalogNetworkIOStatus>(10);

        final CoreNode statusNode = getExpectedChild(RN_STATUS);
        final CoreNode addressNode = getExpectedChild(RN_ADDRESS);

        try {
            // makeFresh returning false is turned into InvalidValueException, and the CJException
            // it can throw is wrapped the same way in the catch below.
            if (!statusNode.makeFresh(1))
            {
                throw new InvalidValueException("Error reading value from the field", null);
            }

            final List<CoreNode> statusChildren = statusNode.getSortedChildren();
            final List<CoreNode> addressChildren = addressNode.getSortedChildren();

            // Each address child is paired with the status child at the same position in the
            // sorted order. For example, the third address is paired with the third status child.
            for (int i=0; i<addressChildren.size(); i++){
                result.add(new AnalogNetworkIOStatusImpl(new NetworkIOAddressImpl(context, addressChildren.get(i)),
                                                         statusChildren.get(i),
                                                         isInput(),
                                                         true));
            }

            return Collections.unmodifiableList(result);
        } catch (CJException e){
            throw new InvalidValueException(e);
        }
    }

    @Override
    public AspectBase makeAspect(Context context, LocationBase fromLocation)
    {
        final CoreNode node = fromLocation.getNode();
        // The node must be visible, be of type 506, and have a definition attribute before its
        // microblock definition is checked.
        if (isVisible(node) && node.getNodeType() == 506 && node.hasAttribute(CoreNode.DEFINITION))
        {
            String mbDef = CoreEquipmentHelper.getMicroblockDefinition(node);
            Operation op = getOperationTypeFromDefName(mbDef);
            // A definition outside the four collector names gives null here, so makeAspect returns
            // null for that node.
            if (op != null)
                return new AnalogNetworkIOCollectorImpl(context, fromLocation, op);
        }
        return null;
    }

    @Override
    public AnalogNetworkIOCollectorImpl cloneFor(EquipmentImpl impl)
    {
        // The Operation is carried over unchanged; only the location is translated.
        return new AnalogNetworkIOCollectorImpl(context, location.translateToNewEquipment(impl), op);
    }

    @Nullable
    private Operation getOperationTypeFromDefName(String refName)
    {
        if (refName.equalsIgnoreCase(TOT_NAME))
            return Operation.total;
        if (refName.equalsIgnoreCase(AVG_NAME))
            return Operation.average;
        if (refName.equalsIgnoreCase(MIN_NAME))
            return Operation.min;
        if (refName.equalsIgnoreCase(MAX_NAME))
            return Operation.max;
        return null;
    }
}
