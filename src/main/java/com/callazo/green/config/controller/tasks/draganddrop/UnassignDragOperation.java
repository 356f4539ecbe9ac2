package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.sourcetree.CoreNodeActionValidationInteraction;

import java.util.List;

/**
 * Drag operation that unassigns the dragged equipment (dragged out of the network or a source
 * tree onto the geographic tree) by delegating to AssignEquipmentTask.
 */
public class UnassignDragOperation implements DragOperation
{
	private AssignEquipmentTask assignEquipmentTask;

	public UnassignDragOperation(AssignEquipmentTask assignEquipmentTask)
	{
		this.assignEquipmentTask = assignEquipmentTask;
	}

	@Override
	public DragType getDragType()
	{
		return DragType.Unassign;
	}

	/**
	 * Only the first dragged node is validated.
	 */
	@Override
	public boolean isValidDrop(CoreNode firstNodeBeingDragged, CoreNode targetOfFirstNodeBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag)
	{
		// The destination and its target are passed along, although performDrop hands on only the
		// nodes.
		return assignEquipmentTask.isValidAssignment(AssignEquipmentTask.AssignmentType.Unassign,
				  firstNodeBeingDragged,
				  targetOfFirstNodeBeingDragged,
				  destinationOfDrag,
				  targetOfDestinationOfDrag,
				  new CoreNodeActionValidationInteraction()
				  {
					  // Only the boolean result matters while hovering.
					  @Override
					  public void validationFailed(CoreNode nodeBeingAssigned, String reasonForFailure)
					  {
					  }
				  });
	}

	@Override
	public boolean performDrop(List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// The destination is not passed on; the detach receives only the dragged nodes and reports
		// through the drag interaction.
		return assignEquipmentTask.performDetachInternal(nodesBeingDragged, dragAndDropInteraction);
	}
}
