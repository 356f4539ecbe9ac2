package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.commissioningtree.utility.MoveNodeHelper;
import com.callazo.green.commissioningtree.utility.MoveNodeReferenceNameException;
import com.callazo.green.common.CJException;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.sourcetree.AssignSourceEquipmentHelper;

import java.util.List;

/**
 * Drag operation that moves the dragged nodes under the drop destination within the same tree,
 * as a cut and paste does, and commits once all of them are moved.
 */
public class MoveDragOperation implements DragOperation
{
	private AssignEquipmentTask assignEquipmentTask;
	private SiteBuilderController siteBuilderController;
	private AttachEquipmentHelper attachEquipmentHelper;
	private AssignSourceEquipmentHelper assignSourceEquipmentHelper;

	public MoveDragOperation(AssignEquipmentTask assignEquipmentTask, SiteBuilderController siteBuilderController,
							 AttachEquipmentHelper attachEquipmentHelper, AssignSourceEquipmentHelper assignSourceEquipmentHelper)
	{
		this.assignEquipmentTask = assignEquipmentTask;
		this.siteBuilderController = siteBuilderController;
		this.attachEquipmentHelper = attachEquipmentHelper;
		this.assignSourceEquipmentHelper = assignSourceEquipmentHelper;
	}

	@Override
	public DragType getDragType()
	{
		return DragType.Move;
	}

	/**
	 * Only the first dragged node is checked. performDrop still stops at any later node that
	 * fails.
	 */
	@Override
	public boolean isValidDrop(CoreNode firstNodeBeingDragged, CoreNode targetOfFirstNodeBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag)
	{
		// In read-only run mode nothing can be moved.
		if (siteBuilderController.getFoundation().getRunMode().isReadOnly())
			return false;

		// Dropping on the node itself or on its present parent moves nothing.
		if (firstNodeBeingDragged.getDbid() == destinationOfDrag.getDbid())
			return false;
		// A root node has no parent to compare with.
		CoreNode currentParent = firstNodeBeingDragged.getParent();
		if (currentParent != null && currentParent.getDbid() == destinationOfDrag.getDbid())
			return false;

		// Don't move between protocols.
		if (! NodeChildrenRules.isSameProtocol(targetOfFirstNodeBeingDragged.getNodeType(), targetOfDestinationOfDrag.getNodeType()))
			return false;

		// Don't move nodes into their own or a child's children
		if (firstNodeBeingDragged.isAncestorOf(destinationOfDrag))
			return false;

		// A move is a cut followed by a paste.
		return attachEquipmentHelper.isValidPasteOperation(targetOfFirstNodeBeingDragged, destinationOfDrag, true);
	}

	/**
	 * Stops at the first node that cannot be moved; the nodes moved before it are committed with
	 * the rest of the session only when all moves succeed.
	 */
	@Override
	public boolean performDrop(List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// One helper serves every node of the drop.
		MoveNodeHelper moveHelper = new MoveNodeHelper();
		// Paired with endWaitCursor in the finally block, so the begin and end calls stay balanced
		// on failure.
		siteBuilderController.getStatusBar().beginWaitCursor();
		try
		{
			siteBuilderController.getStatusBar().setStatusText("Moving Node(s)...");
			// Nodes move in list order; after a failure, the remaining nodes are left where they
			// are.
			for (CoreNode nodeBeingDragged : nodesBeingDragged)
			{
				moveHelper.execute(nodeBeingDragged, destinationOfDrag);
				// The moved node left its old place; the destination is refreshed below.
				siteBuilderController.getTreeViewLord().nodeDeleted(nodeBeingDragged);
			}
			destinationOfDrag.getSession().commit();
			return true;
		}
		catch (MoveNodeReferenceNameException exception)
		{
			// Reported with a fixed message instead of the exception's own message.
			dragAndDropInteraction.reportError("Duplicate reference name found at the node's new location. Cannot move node(s).");
			return false;
		}
		catch (CJException exception)
		{
			// Any other CJException reports its own message; other exceptions pass through after
			// the finally block.
			dragAndDropInteraction.reportError(exception.getMessage());
			return false;
		}
		finally
		{
			// Runs whatever the outcome, so the destination shows any node that was moved before a
			// failure.
			siteBuilderController.getTreeViewLord().updateNode(destinationOfDrag);
			siteBuilderController.getStatusBar().displayIdleStatusText();
			siteBuilderController.getStatusBar().endWaitCursor();
		}
	}
}
