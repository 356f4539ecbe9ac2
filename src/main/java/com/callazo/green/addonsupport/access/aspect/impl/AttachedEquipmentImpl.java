/*
 * Gives access to equipment attached to a device: its device aspect, its definition, its color and
 * its prime value, each read from the equipment node at this aspect's location. Color and prime
 * come from nodes found through the equipment node, and reading them needs a field data session.
 * deferAccess asks both nodes to refresh ahead of time, and testDeferIsReady reports when their
 * values are known, so callers can request first and poll before reading. makeAspect creates an
 * instance only for visible nodes in category 2105344 whose equipment node reports it is attached,
 * and cloneFor rebuilds one for other equipment.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.EquipmentColor;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;
import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinition;
import com.callazo.green.addonsupport.access.eqdef.impl.EquipmentDefinitionImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.NetTree;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.impl.AbstractValue;
import com.callazo.green.addonsupport.access.value.impl.EnumCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.FloatValueImpl;
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public class AttachedEquipmentImpl extends AspectBase implements AttachedEquipment
{
	/**
	 * Nodes captured by deferAccess. They stay null until it runs, or if it fails partway, and
	 * testDeferIsReady skips a null node.
	 */
	private CoreNode myDeferredColor;
	private CoreNode myDeferredPrime;

	public AttachedEquipmentImpl()
	{
	}

	public AttachedEquipmentImpl(Context context, LocationBase location)
	{
		super(context, location);
	}

	@NotNull
	public Device getDevice()
	{
		try
		{
			NetTree netTree = new NetTree(context);
			// The device node is turned into a Location in the network tree and then into a Device
			// aspect through the registry.
			CoreNode deviceNode = getEqNode().findMyDevice();
			Location devLocation = LocationDefinition.toLocation(context, netTree, deviceNode, LocationDefinition.deviceType);

			Device device = RegistrySingleton.getAspectRegistry().makeAspect(Device.class, context, (LocationBase) devLocation);
			// A missing device aspect becomes a runtime exception instead of a null return, which
			// keeps the NotNull contract.
			if (device == null)
				throw new SystemRuntimeException("Cannot find device aspect for attached equipment when device location is " + devLocation);
			return device;
		}
		catch (CoreNotFoundException | UnresolvableException e)
		{
			// Lookup failures are rethrown unchecked with the original exception as the cause.
			throw new SystemRuntimeException(e.getMessage(), e);
		}
	}

	@NotNull
	public EquipmentDefinition getDefinition()
	{
		try
		{
			return new EquipmentDefinitionImpl(context, getEqNode().getCoreNodeAttribute(CoreNode.DEFINITION));
		}
		catch (CoreNotFoundException e)
		{
			throw new SystemRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void deferAccess()
	{
		try
		{
			myDeferredColor = getEqNode().findMyColor();
			// Refreshes are requested without waiting. Both lookups share one try, so if finding
			// the color fails, the prime node is never requested.
			myDeferredColor.makeFresh(0);

			myDeferredPrime = getEqNode().findMyPrime();
			myDeferredPrime.makeFresh(0);
		}
		catch (CJException ignored) { }
	}

	@Override
	public boolean testDeferIsReady()
	{
		CoreDataSession session = context.getSession();
		// When communication is not possible there is nothing to wait for, so the deferred access
		// reports ready at once.
		if (session != null && !session.getFieldDataSession().areCommsPossible())
			return true;

		if (myDeferredColor != null && !myDeferredColor.isKnown())
			return false;
		if (myDeferredPrime != null && !myDeferredPrime.isKnown())
			return false;

		return true;
	}

	@NotNull
	public EquipmentColor getColor() throws InvalidValueException
	{
		try
		{
			CoreNode colorNode = getEqNode().findMyColor();
			// Without a field data session the color cannot be read, so StaleValueException is
			// thrown before any wrapper is built.
			if (!colorNode.getSession().hasFieldDataSession())
				throw new StaleValueException("Cannot get equipment color without FieldAccess");
			return new EquipmentColorValue(context, colorNode).getValue();
		}
		catch (CoreNotFoundException e)
		{
			throw new SystemRuntimeException(e.getMessage(), e);
		}
	}

	private static class EquipmentColorValue extends AbstractValue
	{
		private EnumCoreNodeWrapper nodeWrapper;

		private EquipmentColorValue(Context context, CoreNode colorNode)
		{
			nodeWrapper = new EnumCoreNodeWrapper(context, colorNode);
		}

		public EquipmentColor getValue() throws InvalidValueException
		{
			// Refreshes the node through AbstractValue before its integer value is read.
			makeFresh(nodeWrapper);

			try
			{
				int value = nodeWrapper.getIntValue();

				// A raw number with no matching EquipmentColor makes lookup return null; it is
				// then reported as an InvalidValueException that includes the number.
				EquipmentColor color = EquipmentColor.lookup(value);
				if (color == null)
					throw new InvalidValueException("Read invalid color value (" + value + ") from the field", null);

				return color;
			}
			catch (CJDataValueException e)
			{
				// A data value error from the node is wrapped, so callers only ever see
				// InvalidValueException.
				throw new InvalidValueException(e);
			}
		}
	}

	public float getPrime() throws InvalidValueException
	{
		try
		{
			CoreNode primeNode = getEqNode().findMyPrime();
			if (!primeNode.getSession().hasFieldDataSession())
				throw new StaleValueException("Cannot get equipment prime value without FieldAccess");
			return new FloatValueImpl(new RealCoreNodeWrapper(context, primeNode)).getValue();
		}
		catch (CoreNotFoundException e)
		{
			throw new SystemRuntimeException(e.getMessage(), e);
		}
	}

	public boolean getRequiresChangeReason()
	{
		return location.getNode().getRequiresChangeReason();
	}

	private CoreEquipmentNode getEqNode()
	{
		// The cast relies on the location holding an equipment node, which makeAspect requires
		// through its category test before it creates an instance.
		return (CoreEquipmentNode) location.getNode();
	}

	@Override
	public AspectBase makeAspect(Context context, LocationBase fromLocation)
	{
		CoreNode node = fromLocation.getNode();

		if (isVisible(node) && node.isInCategory(2105344))
		{
			CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
			// Equipment in the category that is not attached gets no aspect.
			if (eqNode.isAttached())
				return new AttachedEquipmentImpl(context, fromLocation);
		}
		return null;
	}

	@Override
	public AttachedEquipmentImpl cloneFor(EquipmentImpl impl)
	{
		// Keeps the user context and translates the location to the given equipment.
		return new AttachedEquipmentImpl(context, location.translateToNewEquipment(impl));
	}
}
