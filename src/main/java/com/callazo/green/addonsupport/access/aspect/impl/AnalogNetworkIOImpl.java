/*
 * Network IO aspect for single analog network points. Exact matches on the microblock definition
 * name decide whether a point is an input or an output. A point may have one address, or a primary
 * and a secondary address held under child nodes. Status reads refresh the node from the field
 * first, and they require field access to be enabled. The no-argument instance exists only to call
 * makeAspect.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.AnalogNetworkIO;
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
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.core.data.CoreNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnalogNetworkIOImpl extends NetworkIOBase implements AnalogNetworkIO 
{
    /**
     * The first two names mark inputs and the last two mark outputs. Unlike the collector, they
     * are compared case-sensitively with equals.
     */
    protected static final String ANI_NAME = "m$gaix1";
    protected static final String ANI2_NAME = "m$gai2x1";
    protected static final String ANO_NAME = "m$anox1";
    protected static final String ANO2_NAME = "m$ano2x1";

    public AnalogNetworkIOImpl()
    {
    }

    private AnalogNetworkIOImpl(Context context, LocationBase location, boolean isInput)
        {
        super(context, location, isInput);
    }

    @Override
    @NotNull
    public FloatValue getInputDefaultValue() throws IllegalStateException 
    {
        // This throws IllegalStateException on an output point.
        ensureInput();

        final RealCoreNodeWrapper defaultValue = getRealWrappedChild("default_value");
        return new FloatValueImpl(defaultValue);
    }

    @Override
    @NotNull
    public FloatValue getPresentValue()
    {
        // Unlike the collector, there is no current_value fallback; present_value must exist.
        final RealCoreNodeWrapper presentValue = getRealWrappedChild("present_value");
        return new FloatValueImpl(presentValue);
    }

    @NotNull
    public FloatValue getOutputCOVIncrement()
    {
        // This throws IllegalStateException on an input point, since only outputs expose a COV
        // increment.
        ensureOutput();
        final RealCoreNodeWrapper covValue = getRealWrappedChild("cov_increment");
        return new FloatValueImpl(covValue);
    }

    public boolean hasSecondaryInput()
        {
        // A point is treated as dual-address only when it has a child named secondary.
        return location.getNode().hasChild("secondary");
    }

    @NotNull
    public NetworkIOAddress getPrimaryAddress()
    {
        final CoreNode addressNode;
        // When a primary child exists, the address is read from under it. Otherwise the address
        // child is read from the point node directly.
        if (location.getNode().hasChild("primary"))
            addressNode = getExpectedChild("primary").getExpectedChild("address");
        else
            addressNode = getExpectedChild("address");
        return new NetworkIOAddressImpl(context, addressNode);
    }

    @NotNull
    public NetworkIOAddress getSecondaryAddress() throws IllegalStateException
    {
        // Callers should check hasSecondaryInput first, because this throws on single-address
        // points.
        if(!hasSecondaryInput())
            throw new IllegalStateException("network point does not have a secondary address");
        return new NetworkIOAddressImpl(context,
                                        getExpectedChild("secondary").getExpectedChild("address"));
    }

    @NotNull
     public AnalogNetworkIOStatus getPrimaryStatus() throws InvalidValueException
     {
        // The field-access check comes before any refresh, so a disabled setup never touches the
        // field.
        if (!context.getFieldAccess().isEnabled())
            throw new InvalidValueException("No field access, so we can't get values from the field", null);

        CoreNode statusNode = location.getNode();

        // The node that is refreshed and read is the primary child when there is one, otherwise
        // the point node itself.
        if (statusNode.hasChild("primary"))
            statusNode = getExpectedChild("primary");

        try{
            // A false result and a CJException both become InvalidValueException.
            if (!statusNode.makeFresh(9))
            {
                throw new InvalidValueException("Error reading value from the field", null);
            }
        } catch (CJException e){
            throw new InvalidValueException(e);
        }

        final CoreNode addressNode = statusNode.getExpectedChild("address");

        // The final false flag differs from the collector, which passes true for its statuses.
        return new AnalogNetworkIOStatusImpl(new NetworkIOAddressImpl(context, addressNode),
                                             statusNode,
                                             isInput(),
                                             false);
    }

    @NotNull
    public AnalogNetworkIOStatus getSecondaryStatus() throws IllegalStateException, InvalidValueException {
        // The secondary check runs before the field-access check, so a single-address point gets
        // IllegalStateException even when field access is off.
        if(!hasSecondaryInput())
            throw new IllegalStateException("network point does not have a secondary address");
        if (!context.getFieldAccess().isEnabled())
            throw new InvalidValueException("No field access, so we can't get values from the field", null);

        CoreNode statusNode = getExpectedChild("secondary");

        try {
            if (!statusNode.makeFresh(9))
            {
                throw new InvalidValueException("Error reading value from the field", null);
            }
        } catch (CJException e){
            throw new InvalidValueException(e);
        }

        CoreNode addressNode = statusNode.getExpectedChild("address");

        return new AnalogNetworkIOStatusImpl(new NetworkIOAddressImpl(context, addressNode),
                                             statusNode,
                                             isInput(),
                                             false);
    }

    @NotNull
    public List<NetworkIOAddress> getAllAddresses()
    {
        // The list holds one address or two, with the primary always first. Arrays.asList gives a
        // fixed-size list.
        if (hasSecondaryInput())
            return Arrays.asList(getPrimaryAddress(), getSecondaryAddress());
        else
            return Collections.singletonList(getPrimaryAddress());
    }

    @NotNull
    public List<AnalogNetworkIOStatus> getAllStatuses() throws InvalidValueException
    {
        // The primary status is read first, so if it fails, no secondary read is attempted.
        if (hasSecondaryInput())
            return Arrays.asList(getPrimaryStatus(), getSecondaryStatus());
        else
            return Collections.singletonList(getPrimaryStatus());
    }

    @Override
    public AspectBase makeAspect(Context context, LocationBase fromLocation)
    {
        final CoreNode node = fromLocation.getNode();
        // The visibility, node type and definition checks are the same as the collector's. Only
        // the accepted definition names differ.
        if (isVisible(node) && node.getNodeType() == 506 && node.hasAttribute(CoreNode.DEFINITION))
            {
            // the microblock definition tells inputs from outputs
            final String mbDef = CoreEquipmentHelper.getMicroblockDefinition(node);
            if (ANI_NAME.equals(mbDef) || ANI2_NAME.equals(mbDef))
                return new AnalogNetworkIOImpl(context, fromLocation, true);
            if (ANO_NAME.equals(mbDef) || ANO2_NAME.equals(mbDef))
                return new AnalogNetworkIOImpl(context, fromLocation, false);
        }
        return null;
    }

    @Override
    public AnalogNetworkIOImpl cloneFor(EquipmentImpl impl)
    {
        // The input or output direction is copied from this instance, so the clone keeps the same
        // ensureInput and ensureOutput behaviour.
        return new AnalogNetworkIOImpl(context, location.translateToNewEquipment(impl), isInput());
    }

}
