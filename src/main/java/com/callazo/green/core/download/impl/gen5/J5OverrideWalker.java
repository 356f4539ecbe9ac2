package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;

import java.util.Objects;

/**
 * A two-tree walker that is used to filter out equipment instance parameters that are set to their default values.
 * This utility is intended to compare an instance to its definition and only remember those parameters in the
 * instance that differed from the definition.
 */
public class J5OverrideWalker extends CoreNodeUtility.TwoTreeWalker
{
	private final J5InstanceInfo equipmentInfo;

	public J5OverrideWalker(J5InstanceInfo equipmentInfo)
	{
		this.equipmentInfo = equipmentInfo;
	}


	@Override
	public CoreNode nodeInBoth(final CoreNode definitionParent, final CoreNode definitionNode, final CoreNode instanceParent, final CoreNode instanceNode)
	{
		if (isParameter(instanceNode))
		{
			// G5 list parameters are sent whole: every child is recorded as an override and
			// returning null stops the walk from descending into them.
			if (AccessType.ACCESS_TYPE_G5LIST.equals(instanceNode.getAccess().getTypeAsEnum()))
			{
				for (CoreNode child: instanceNode.getSortedChildren())
					equipmentInfo.addOverridenPropertyByCoreNode(child);
				return null;
			}
			else
			{
				String instanceValue = instanceNode.getValueString();
				String definitionValue = definitionNode.getValueString();

				// String comparison: a value that differs only in formatting still counts as an
				// override.
				if (!Objects.equals(instanceValue, definitionValue) || isSpecialCase(instanceNode))
				{
					equipmentInfo.addOverridenPropertyByCoreNode(instanceNode);
				}
			}
		}

		// Returning the node lets the walk continue into its children.
		return instanceNode;
	}

	@Override
	public void onlyInTarget(final CoreNode definitionParent, final CoreNode instanceParent, final CoreNode instanceNode)
	{
		// A parameter missing from the definition is always an override.
		if (isParameter(instanceNode))
		{
			equipmentInfo.addOverridenPropertyByCoreNode(instanceNode);
		}
	}

	/**
	 * Returns true if this override should be considered even if it has the same value as its
	 * parameter is in the definition.
	 *
	 * A node of type 7 is an override only when its value is an expression.
	 *
	 * Other nodes are always overrides if they are pidout/units or input/units, or if their path
	 * contains program/instance_of. Otherwise they have to match the definition to not be in the
	 * list of overrides.
	 *
	 * @param instanceNode node to class evaluate
	 * @return true when this is a special case otherwise false
	 */
	private boolean isSpecialCase(CoreNode instanceNode)
	{
		// Node type 7: included only when its value is an expression
		if (instanceNode.getNodeType() == 7)
			return instanceNode.getAttribute(CoreNode.VALUE,"").startsWith("exp:");

		// Always include pidout/units and input/units
		if (instanceNode.getPath().endsWith("pidout/units") || instanceNode.getPath().endsWith("input/units"))
			return true;

		// Always include anything below program/instance_of
		return instanceNode.getPath().contains("program/instance_of");
	}

	private boolean isParameter(CoreNode node)
	{
		// Only downloaded nodes with a Gen5 access type count as parameters; everything else is
		// walked but never recorded.
		return node.getIsDownloaded() && node.getAccess().isGen5AccessType();
	}
}
