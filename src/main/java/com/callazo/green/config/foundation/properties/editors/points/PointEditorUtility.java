package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.api.TaskSet;

import java.util.List;

/**
 * Static helpers shared by the point property editors.
 */
public class PointEditorUtility
{
	/**
	 * Check if the reference name of the target point may be edited: its equipment is a phantom and
	 * the point is not itself a point of another point.
	 *
	 * @param targetPointNode target point editing
	 * @return true if the reference name is editable
	 */
	public static boolean isPointReferenceNameEditable(CoreNode targetPointNode)
	{
		// Both checks must hold: the equipment must be a phantom, and the point must not be a
		// point of a point.
		return isPhantom(targetPointNode) && !isNodePointOfPoint(targetPointNode);
	}

	/**
	 * Check if the equipment of the given point is a phantom
	 *
	 * @param pointNode point node
	 * @return - true if the point's equipment is a phantom; false for null or when no equipment is found
	 */
	public static boolean isPhantom(CoreNode pointNode)
	{
		if (pointNode == null)
			return false;

		try
		{
			// Assumes findMyEquipment returns a CoreEquipmentNode; any other type would throw
			// ClassCastException.
			if (!((CoreEquipmentNode) pointNode.findMyEquipment()).isPhantom())
				return false;
		}
		catch (CoreNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * check if currently targeted node is point -> point, i.e. both the node and its parent are in
	 * the same point category
	 *
	 * @param targetCoreNode node to find point->point link for the parent node
	 * @return true if both the node and its parent are in that category
	 */
	public static boolean isNodePointOfPoint(CoreNode targetCoreNode)
	{
		// A NullPointerException results if the node in category 64 has no parent.
		if (NodeType.isInCategory(targetCoreNode.getNodeType(), 64))
		{
			CoreNode parent = targetCoreNode.getParent();
			if (NodeType.isInCategory(parent.getNodeType(), 64))
				return true;
		}
		return false;
	}

	/**
	 * getChildIOBranch is a "compatibility" procedure. The IO branch below the point nodes differs for
	 * diff IO types: some have an "output" child, others an "input" child, the rest are used as is.
	 *
	 * @param node source node for which the compatible io branch is needed
	 * @return compatible branch of the node, or null if the expected child is missing
	 */
	public static CoreNode getChildIOBranch(CoreNode node)
	{
		try
		{
			// Node types not listed fall through unchanged, so the node itself is returned.
			switch (node.getNodeType())
			{
				case 242:
				{
					node = node.getChild("output");
					break;
				}
				case 243:
				case 244:
				{
					node = node.getChild("input");
					break;
				}
			}
			return node;
		}
		catch (CoreNotFoundException e)
		{
			// A missing expected child is reported as null, so callers must check the result.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Marks the equipment node the point belongs to for download after editing point properties.
	 *
	 * @param pointNode     node of the point which editing source is thrown
	 * @param affectedNodes set to keep affected node of the editing which might be downloaded later
	 * @return true if no error happen
	 */
	public static boolean doPostEditingPointProcess(CoreNode pointNode, AffectedNodes affectedNodes)
	{
		try
		{
			CoreEquipmentNode equipment = (CoreEquipmentNode) pointNode.findMyEquipment();

			//
			// editing properties of a point (especially for the IO related) might affect the
			// device, thereby it need to download
			equipment.markForDownload(TaskSet.PARAM_DOWN);

			// A phantom equipment is shared by its control program, so every equipment using that
			// program is added to the affected nodes.
			if (equipment.isPhantom()) // in case change IO of the control program point
			{
				List<CoreEquipmentNode> equipmentNodes = ControlProgramService.getControlProgramUsageList(pointNode.getSession(), equipment);
				affectedNodes.addAffectedNodes(equipmentNodes);
			}
			return true;
		}
		catch (CoreNotFoundException e)
		{
			// False here means the equipment lookup failed and nothing was marked or collected.
			e.printStackTrace();
			return false;
		}
	}
}
