/*
 * Chooses the DragOperation for a drag from the tree type at each end and whether the dragged
 * node's target is equipment. One shared instance of each operation is built at construction. A
 * 3×3 matrix indexed by source and destination tree type maps equipment drags to move, assign,
 * unassign or no-op. Non-equipment drags move within one tree and do nothing across trees. A copy
 * request only turns a move into a copy, and never when the destination is a source tree.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.sourcetree.AssignSourceEquipmentHelper;

public class DragOperationFactory
{
	private enum DragTreeType
	{
		Geographic,
		Network,
		Source
	}

	/**
	 * Rows are the source tree and columns the destination tree, both indexed by DragTreeType
	 * ordinal; the size follows the enum, so any new tree type leaves its cells null until
	 * createDragMatrix fills them.
	 */
	private final DragOperation[][] equipmentDragTypeMatrix = new DragOperation[DragTreeType.values().length][DragTreeType.values().length];

	private AssignDragOperation assignDragOperation;
	private UnassignDragOperation unassignDragOperation;
	private MoveDragOperation moveDragOperation;
	private CopyDragOperation copyDragOperation;
	private NoOpDragOperation noOpDragOperation;

	public DragOperationFactory(AssignEquipmentTask assignEquipmentTask, SiteBuilderController siteBuilderController,
								AttachEquipmentHelper attachEquipmentHelper, AssignSourceEquipmentHelper assignSourceEquipmentHelper)
	{
		// The operations must exist before the matrix is filled; otherwise every cell would be
		// stored as null.
		createOperations(assignEquipmentTask, siteBuilderController, attachEquipmentHelper, assignSourceEquipmentHelper);
		createDragMatrix();
	}

	private void createDragMatrix()
	{
		equipmentDragTypeMatrix[DragTreeType.Geographic.ordinal()][DragTreeType.Geographic.ordinal()] = moveDragOperation;		// Move equipment geographic to geographic
		equipmentDragTypeMatrix[DragTreeType.Geographic.ordinal()][DragTreeType.Network.ordinal()] = assignDragOperation;		// Assign geographic equipment to network devices
		equipmentDragTypeMatrix[DragTreeType.Geographic.ordinal()][DragTreeType.Source.ordinal()] = assignDragOperation;		// Assign geographic to source

		equipmentDragTypeMatrix[DragTreeType.Network.ordinal()][DragTreeType.Geographic.ordinal()] = unassignDragOperation;		// Unassign network devices from geographic equipment
		equipmentDragTypeMatrix[DragTreeType.Network.ordinal()][DragTreeType.Network.ordinal()] = moveDragOperation;			// Move equipment network to network
		equipmentDragTypeMatrix[DragTreeType.Network.ordinal()][DragTreeType.Source.ordinal()] = noOpDragOperation;			// Do nothing for network to source

		equipmentDragTypeMatrix[DragTreeType.Source.ordinal()][DragTreeType.Geographic.ordinal()] = unassignDragOperation;		// Unassign source from geographic equipment
		equipmentDragTypeMatrix[DragTreeType.Source.ordinal()][DragTreeType.Network.ordinal()] = noOpDragOperation;			// Do nothing for source to network
		equipmentDragTypeMatrix[DragTreeType.Source.ordinal()][DragTreeType.Source.ordinal()] = assignDragOperation;			// Assign source to source
	}

	private void createOperations(AssignEquipmentTask assignEquipmentTask, SiteBuilderController siteBuilderController,
								  AttachEquipmentHelper attachEquipmentHelper, AssignSourceEquipmentHelper assignSourceEquipmentHelper)
	{
		assignDragOperation = new AssignDragOperation(assignEquipmentTask);
		unassignDragOperation = new UnassignDragOperation(assignEquipmentTask);
		moveDragOperation = new MoveDragOperation(assignEquipmentTask, siteBuilderController, attachEquipmentHelper, assignSourceEquipmentHelper);
		copyDragOperation = new CopyDragOperation(siteBuilderController, attachEquipmentHelper);
		noOpDragOperation = new NoOpDragOperation();
	}

	public DragOperation create(boolean requestCopy, CoreNode nodeBeingDragged, CoreNode targetOfNodeBeingDragged, CoreNode destinationOfDrop)
	{
		// The no-op is kept when a non-equipment node is dragged between different tree types.
		DragOperation dragOperation = noOpDragOperation;

		// getDragTreeType throws for any tree type that is not geographic, network or a source
		// tree, so an unknown tree aborts the lookup.
		DragTreeType sourceTreeType = getDragTreeType(nodeBeingDragged.getTreeType());
		DragTreeType destinationTreeType = getDragTreeType(destinationOfDrop.getTreeType());

		// 8192: equipment category
		if (targetOfNodeBeingDragged.isInCategory(8192))
		{
			// Equipment: look up the operation for this source/destination tree pair
			dragOperation = equipmentDragTypeMatrix[sourceTreeType.ordinal()][destinationTreeType.ordinal()];
		}
		else if (sourceTreeType == destinationTreeType)
		{
			// Must be moving/copying non-equipment within the same tree, so allow moving or copying.
			dragOperation = moveDragOperation;
		}

		// Identity comparison works because only one move instance exists. For example, equipment
		// dragged geographic to geographic with copy requested becomes a copy, while non-equipment
		// dragged source to source stays a move, and assign or no-op results are never changed.
		if (requestCopy && dragOperation == moveDragOperation && destinationTreeType != DragTreeType.Source)
			dragOperation = copyDragOperation;

		return dragOperation;
	}

	private DragTreeType getDragTreeType(int treeType)
	{
		// 1: geographic tree, 2: network tree
		if (treeType == TreeType.GEO) return DragTreeType.Geographic;
		// Geographic and network are tested before the source-tree check, so those two exact
		// values are never classed as source trees.
		if (treeType == TreeType.NET) return DragTreeType.Network;
		if (TreeType.isSourceTree(treeType)) return DragTreeType.Source;
		throw new RuntimeException("Unknown tree type: " + treeType);
	}
}
