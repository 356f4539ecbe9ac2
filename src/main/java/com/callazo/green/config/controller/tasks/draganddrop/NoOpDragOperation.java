package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Drag operation for drops that are not allowed: it is never a valid drop and dropping does
 * nothing.
 */
public class NoOpDragOperation implements DragOperation
{
	@Override
	public DragType getDragType()
	{
		// None marks a drop this operation refuses.
		return DragType.None;
	}

	@Override
	public boolean isValidDrop(CoreNode firstNodeBeingDragged, CoreNode targetOfFirstNodeBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag)
	{
		return false;
	}

	@Override
	public boolean performDrop(List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// Reports nothing through the interaction.
		return false;
	}
}
