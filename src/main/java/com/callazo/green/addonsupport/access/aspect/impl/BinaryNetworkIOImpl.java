/*
 * Wraps a network microblock of node type 506 whose definition names it as a binary network input
 * or output. It gives access to the point's present value, default value, addresses and field
 * status. A point keeps either one address directly on its node, or primary and secondary groups
 * that each hold an address, and hasSecondaryInput decides which layout the getters use. Status
 * getters first require field access from the context, then refresh the status node from the field
 * before reading its address, and report refresh failures as InvalidValueException. The list
 * getters always put the primary entry before the secondary one.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.BinaryNetworkIO;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.network.BinaryNetworkIOStatus;
import com.callazo.green.addonsupport.access.network.BinaryNetworkIOStatusImpl;
import com.callazo.green.addonsupport.access.network.NetworkIOAddress;
import com.callazo.green.addonsupport.access.network.NetworkIOAddressImpl;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.BoolValueImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BinaryNetworkIOImpl extends NetworkIOBase implements BinaryNetworkIO 
{
	/**
	 * These are the definition names matched by makeAspect: the first two create input aspects and
	 * the last two create output aspects.
	 */
	protected static final String BNI_NAME = "m$gbix1";
	protected static final String BNI2_NAME = "m$gbi2x1";
	protected static final String BNO_NAME = "m$bnox1";
	protected static final String BNO2_NAME = "m$bno2x1";

	public BinaryNetworkIOImpl()
	{
	}

	private BinaryNetworkIOImpl(Context context, LocationBase location, boolean isInput)
	{
		super(context, location, isInput);
	}

    @Override
    @NotNull
    public BoolValue getInputDefaultValue() throws IllegalStateException
    {
        // The direction check runs before default_value is looked up.
        ensureInput();
        return new BoolValueImpl(getBinaryWrappedChild("default_value"));
    }

	@Override
	@NotNull
	public BoolValue getPresentValue()
	{
		// present_value is read the same way for inputs and outputs.
		return new BoolValueImpl(getBinaryWrappedChild("present_value"));
	}

	public boolean hasSecondaryInput() 
	{
		return (location.getNode().hasChild("secondary"));
	}

	@NotNull
	public NetworkIOAddress getPrimaryAddress()
	{
		CoreNode addressNode;
		// With a primary group the address is nested under it; without one the address child sits
		// directly on the point node.
		if (location.getNode().hasChild("primary")) {
			addressNode = getExpectedChild("primary").getExpectedChild("address");
		}
		else {
			addressNode = getExpectedChild("address");
		}
		return new NetworkIOAddressImpl(context, addressNode);
	}

	@NotNull
	public NetworkIOAddress getSecondaryAddress() throws IllegalStateException
	{
		// A point without a secondary group is rejected here with IllegalStateException before any
		// child lookup.
		if (!hasSecondaryInput()) throw new IllegalStateException("network point does not have a secondary address");
		return new NetworkIOAddressImpl(context, getExpectedChild("secondary").getExpectedChild("address"));
	}

	@NotNull
	public BinaryNetworkIOStatus getPrimaryStatus() throws InvalidValueException
	{
		// Field access is checked before any refresh, so with access disabled no field read is
		// attempted.
		if (!context.getFieldAccess().isEnabled()) {
		    throw new InvalidValueException("No field access, so we can't get values from the field", null);
		}
		CoreNode statusNode = location.getNode();
		if (statusNode.hasChild("primary")) {
		    statusNode = getExpectedChild("primary");
		}
        try
        {
            // The node is refreshed before its address child is read, so the status built below
            // uses the refreshed node. A false result and a CJException both surface as
            // InvalidValueException.
            if (!statusNode.makeFresh(9)) {
                throw new InvalidValueException("Error reading value from the field", null);
            }
        }
        catch (CJException e)
        {
            throw new InvalidValueException(e);
        }
		CoreNode addressNode = statusNode.getExpectedChild("address");

		return new BinaryNetworkIOStatusImpl(new NetworkIOAddressImpl(context, addressNode), statusNode, isInput());
	}

	@NotNull
	public BinaryNetworkIOStatus getSecondaryStatus() throws IllegalStateException, InvalidValueException
	{
		// The secondary check comes before the field-access check. A point without a secondary
		// group therefore fails with IllegalStateException even when field access is off.
		if (!hasSecondaryInput()) throw new IllegalStateException("network point does not have a secondary address");
		if (!context.getFieldAccess().isEnabled()) {
            throw new InvalidValueException("No field access, so we can't get values from the field", null);
        }
		CoreNode statusNode = getExpectedChild("secondary");
        try
        {
            if (!statusNode.makeFresh(9)) {
                throw new InvalidValueException("Error reading value from the field", null);
            }
        }
        catch (CJException e)
        {
            throw new InvalidValueException(e);
        }
        CoreNode addressNode = statusNode.getExpectedChild("address");
		return new BinaryNetworkIOStatusImpl(new NetworkIOAddressImpl(context, addressNode), statusNode, isInput());
	}

	@NotNull
	public List<NetworkIOAddress> getAllAddresses() 
	{
		if (hasSecondaryInput()) {
			// Arrays.asList gives a fixed-size list and singletonList an immutable one, so callers
			// cannot add to the result.
			return Arrays.asList(getPrimaryAddress(), getSecondaryAddress());
		}
		else {
			return Collections.singletonList(getPrimaryAddress());
		}
	}

	@NotNull
	public List<BinaryNetworkIOStatus >getAllStatuses() throws InvalidValueException
	{
		if (hasSecondaryInput()) {
			// getPrimaryStatus runs first, so if it throws, the secondary status is never read.
			return Arrays.asList(getPrimaryStatus(), getSecondaryStatus());
		}
		else {
			return Collections.singletonList(getPrimaryStatus());
		}
	}

	// ********************************** Aspect Methods ************************************

	@Override
	public AspectBase makeAspect(Context context, LocationBase fromLocation)
	{
		// Only node type 506 with a definition attribute naming one of the four definitions yields
		// an aspect, and the name picks the direction. Anything else returns null.
		CoreNode node = fromLocation.getNode();
		if (!isVisible(node)) return null;
		if (node.getNodeType() == 506) {
			if (node.hasAttribute(CoreNode.DEFINITION)) {
				String mbDef = CoreEquipmentHelper.getMicroblockDefinition(node);
				if (BNI_NAME.equals(mbDef) || BNI2_NAME.equals(mbDef)) {
					return new BinaryNetworkIOImpl(context, fromLocation, true);
				}
				else if (BNO_NAME.equals(mbDef) || BNO2_NAME.equals(mbDef)) {
					return new BinaryNetworkIOImpl(context, fromLocation, false);
				}
			}
		}
		return null;
	}

	@Override
	public BinaryNetworkIOImpl cloneFor(EquipmentImpl impl) {
		// The direction is carried over explicitly because the copy is built directly rather than
		// through makeAspect.
		return new BinaryNetworkIOImpl(context, location.translateToNewEquipment(impl), isInput());
	}

}
