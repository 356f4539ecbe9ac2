/*
 * Copies dragged nodes beneath the drop destination. isValidDrop refuses copies across protocols
 * and copies into the dragged node's own subtree, and otherwise defers to AttachEquipmentHelper's
 * paste check. performDrop copies the nodes one at a time through a DuplicateNodeHelper, commits
 * the destination's session and refreshes the destination in the tree view after each copy, and
 * stops at the first failure.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.common.CJException;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.config.utility.DuplicateNodeHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.util.List;

public class CopyDragOperation implements DragOperation
{
	private SiteBuilderController siteBuilderController;
	private AttachEquipmentHelper attachEquipmentHelper;

	public CopyDragOperation(SiteBuilderController siteBuilderController, AttachEquipmentHelper attachEquipmentHelper)
	{
		this.siteBuilderController = siteBuilderController;
		this.attachEquipmentHelper = attachEquipmentHelper;
	}

	@Override
	public DragType getDragType()
	{
		return DragType.Copy;
	}

	@Override
	public boolean isValidDrop(CoreNode firstNodeBeingDragged, CoreNode targetOfFirstNodeBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag)
	{
		// Don't copy between protocols.
		if (! NodeChildrenRules.isSameProtocol(targetOfFirstNodeBeingDragged.getNodeType(), targetOfDestinationOfDrag.getNodeType()))
			return false;

		// Don't allow copying nodes into their own or a child's children
		if (firstNodeBeingDragged.isAncestorOf(destinationOfDrag))
			return false;

		return attachEquipmentHelper.isValidPasteOperation(targetOfFirstNodeBeingDragged, destinationOfDrag, false);
	}

	@Override
	public boolean performDrop(List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		for (CoreNode nodeBeingDragged : nodesBeingDragged)
		{
			// Copies made before a failing node are already committed and stay in place, while
			// later nodes are not attempted.
			if (! performCopyInternal(nodeBeingDragged, destinationOfDrag))
				return false;
		}

		return true;
	}

	private boolean performCopyInternal(CoreNode nodeBeingDragged, CoreNode destinationOfDrag)
	{
		boolean result = false;

		siteBuilderController.getStatusBar().beginWaitCursor();

		// A new helper is created for each node, so nothing prepared for one copy carries over to
		// the next.
		DuplicateNodeHelper duplicateHelper = new DuplicateNodeHelper();
		try
		{
			// prepareCopy must run before executeCopy, because executeCopy places whatever was
			// prepared under the destination.
			duplicateHelper.prepareCopy(nodeBeingDragged);
			duplicateHelper.executeCopy(destinationOfDrag);
			// The session is committed only once both copy steps have succeeded; on a CJException
			// the commit and the tree refresh are skipped and false is returned.
			destinationOfDrag.getSession().commit();

			siteBuilderController.getTreeViewLord().updateNode(destinationOfDrag);
			result = true;
		}
		catch (CJException exception)
		{
			exception.printStackTrace();
		}

		// This runs on both the success path and the CJException path, so the wait cursor begun
		// above is always matched for those outcomes.
		siteBuilderController.getStatusBar().endWaitCursor();

		return result;
	}
}
