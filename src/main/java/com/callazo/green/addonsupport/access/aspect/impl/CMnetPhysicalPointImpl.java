/*
 * Exposes a CMnet microblock as a physical-point aspect, but only when its node is visible, its
 * equipment is in the required category and the microblock reports itself as a physical point. An
 * instance made with the public constructor acts as a factory: makeAspect builds a bound instance
 * through the private constructor and returns it. The other accessors read the channel and
 * parameter-info nodes kept by the base class. cloneFor rebinds the same aspect to another piece
 * of equipment.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.PhysicalPoint;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.impl.IntValueImpl;
import com.callazo.green.addonsupport.access.value.impl.OctetStringIntValueImpl;
import com.callazo.green.addonsupport.access.value.impl.UnsignedIntCoreNodeWrapper;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;

import org.jetbrains.annotations.NotNull;

public class CMnetPhysicalPointImpl extends CMnetMicroblockBase implements PhysicalPoint
{
	public CMnetPhysicalPointImpl()
	{
	}

	private CMnetPhysicalPointImpl(Context context, LocationBase location)
	{
		super(context, location);
	}

	@Override
	public AspectBase makeAspect(Context context, LocationBase fromLocation)
	{
		CoreNode node = fromLocation.getNode();
		if (isVisible(node) && isVisible(node))
		{
            try
            {
                // Lookup or integrity failures while finding the owning equipment are caught
                // below; like a failed category test, they yield no aspect rather than an
                // exception.
                if (!node.findMyEquipment().isInCategory(524288))
                {
					return null;
                }
                final CMnetPhysicalPointImpl instance = new CMnetPhysicalPointImpl(context, fromLocation);
				// The instance has to exist before isPhysicalPoint can be asked, because that
				// check reads the node through the bound context and location.
				return instance.isPhysicalPoint() ? instance : null;
            }
            catch (CoreNotFoundException e)
            {
                return null;
            }
            catch (CoreIntegrityException e)
            {
				return null;
            }
        }
		return null;
	}

	@Override
	public CMnetPhysicalPointImpl cloneFor(EquipmentImpl equipment)
	{
		// Keeps the same context but translates the location, so the clone points at the matching
		// node under the given equipment.
		return new CMnetPhysicalPointImpl(context, location.translateToNewEquipment(equipment));
	}

	public boolean isInput()
	{
		String mbType = getMicroblockType();

		// Compares case-insensitively against four microblock type codes. Any other type,
		// including an empty string, counts as not an input.
		return mbType.equalsIgnoreCase("M$AI")
				|| mbType.equalsIgnoreCase("M$BAI")
				|| mbType.equalsIgnoreCase("M$BBI")
				|| mbType.equalsIgnoreCase("M$DI");
	}

	public boolean isEnabled()
	{
		// Reads the channel node as an integer: zero means disabled, and any other value, negative
		// included, means enabled.
		return getIntValue(chanNode, 0) != 0;
	}

	@NotNull
	public IntValue getIONumber()
	{
		// The channel node must be an octet-string node, otherwise the cast throws
		// ClassCastException.
		return new OctetStringIntValueImpl(context, (CoreOctetStringNode)chanNode);
	}

	@NotNull
	public IntValue getExpander()
	{
		// Reads the xad0 child of the parameter-info node and treats its value as unsigned through
		// the wrapper.
		return new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, parameterInfoNode.getExpectedChild("xad0")));
	}
}
