/*
 * Adapts equipment assignment to drag-and-drop by passing both validation and the drop itself to
 * the AssignEquipmentTask given at construction. Validation always uses the Assign assignment
 * type.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.sourcetree.CoreNodeActionValidationInteraction;

import java.util.List;

public class AssignDragOperation implements DragOperation
{
	private AssignEquipmentTask assignEquipmentTask;

	public AssignDragOperation(AssignEquipmentTask assignEquipmentTask)
	{
		this.assignEquipmentTask = assignEquipmentTask;
	}

	@Override
	public DragType getDragType()
	{
		return DragType.Assign;
	}

	@Override
	public boolean isValidDrop(CoreNode firstNodeBeingDragged, CoreNode targetOfFirstNodeBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag)
	{
		return assignEquipmentTask.isValidAssignment(AssignEquipmentTask.AssignmentType.Assign,
				  firstNodeBeingDragged,
				  targetOfFirstNodeBeingDragged,
				  destinationOfDrag,
				  targetOfDestinationOfDrag,
				  new CoreNodeActionValidationInteraction()
				  {
					  @Override
					  public void validationFailed(CoreNode nodeBeingAssigned, String reasonForFailure)
					  {
					  }
				  });
	}

	@Override
	public boolean performDrop(List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// The whole dragged list is passed on in one call, together with the caller's interaction,
		// so that method handles every node and any user prompts.
		return assignEquipmentTask.performAttachInternal(nodesBeingDragged, destinationOfDrag, targetOfDestinationOfDrag, dragAndDropInteraction);
	}
}
