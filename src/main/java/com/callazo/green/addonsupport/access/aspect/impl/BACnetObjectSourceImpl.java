/*
 * Collects the object nodes exposed at a location and returns them as BACnetObject wrappers. The
 * constructor builds the list once. For nodes in category 4352 it takes every object node under
 * the driver child. Otherwise it takes the node itself if it is in category 16384, plus its
 * children of that category. makeAspect builds an instance only for visible nodes that are objects
 * or hold them.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.aspect.BACnetObjectSource;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import com.callazo.green.addonsupport.access.bacnet.impl.BACnetObjectImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BACnetObjectSourceImpl extends AspectBase implements BACnetObjectSource
{
	/**
	 * Null only for instances made by the no-argument constructor, in which case getObjects
	 * returns an empty list.
	 */
	private List<CoreNode> objectNodes;
	private static final String FLOW_MBDEF = "m$flowx1";

	public BACnetObjectSourceImpl() { }

	public BACnetObjectSourceImpl(Context context, LocationBase location)
	{
		super(context, location);

		CoreNode node = location.getNode();
		objectNodes = new ArrayList<>();
		if (node.isInCategory(4352))
		{ // in this special case, get all objects under the driver node
			try
			{
				// get the driver node and collect all objects under it
				CoreNode driver = node.getChildByType((short) 253);
				// Treats the child of type 253 as a CoreEquipmentNode; if there is no such child,
				// the list stays empty.
				List<CoreNode> objects = ((CoreEquipmentNode) driver).getAllObjectNodes();
				objectNodes.addAll(objects);
			}
			catch (CoreNotFoundException ignored) { }
		}
		else
		{
			if (node.isInCategory(16384))
				objectNodes.add(node);

			if (node.hasChildrenOfCategory(16384))
			{
				boolean isFlowException = false;
				// Only a component whose parent microblock definition equals FLOW_MBDEF skips the
				// child named percent_of_max_trend; every other child of category 16384 is added.
				if (location.getType() == LocationType.MicroblockComponent)
				{
					// components of the flow microblock are handled specially
					String parentDef = CoreEquipmentHelper.getMicroblockDefinition(node.getParent());
					isFlowException = parentDef != null && parentDef.equals(FLOW_MBDEF);
				}
				List<CoreNode> nodes = node.getChildrenByCategory(16384);
				for (CoreNode nextNode : nodes)
				{
					if (isFlowException && nextNode.getReferenceName().equals("percent_of_max_trend"))
						continue; // the flow microblock does not expose this child as an object

				    objectNodes.add(nextNode);
				}
			}
		}
	}

	@Override
	public BACnetObjectSourceImpl makeAspect(Context context, LocationBase fromLocation)
	{
		final CoreNode node = fromLocation.getNode();
		// Only visible nodes that are objects, are in category 4352, or have children in category
		// 16640 get an aspect.
		if (isVisible(node) && isOrHasObjectNodes(node))
			return new BACnetObjectSourceImpl(context, fromLocation);

		return null;
	}

	private boolean isOrHasObjectNodes(CoreNode node)
	{
		return (BACnetObjectImpl.isNodeAnObject(node)
				|| node.isInCategory(4352)
		        || node.hasChildrenOfCategory(16640));
	}

	@Override
	public BACnetObjectSourceImpl cloneFor(EquipmentImpl impl)
	{
		// The list is rebuilt from the translated location, not copied from this instance.
		return new BACnetObjectSourceImpl(context, location.translateToNewEquipment(impl));
	}

	@NotNull
	public List<BACnetObject> getObjects()
	{
		if (objectNodes != null)
		{
			// A new list with new wrappers is made on each call, so changing the result does not
			// affect the stored nodes.
			List<BACnetObject> result = new ArrayList<>();
			for (CoreNode node : objectNodes)
				result.add(new BACnetObjectImpl(context, node));

			return result;
		}
		else
			return Collections.emptyList();
	}
}
