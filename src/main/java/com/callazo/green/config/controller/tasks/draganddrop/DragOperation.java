/*
 * Strategy for one kind of drop. isValidDrop judges a single dragged node against a destination,
 * while performDrop applies the drop to the whole dragged list.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface DragOperation
{
	DragType getDragType();

	boolean isValidDrop(CoreNode firstNodeBeingDragged,
						CoreNode targetOfFirstNodeBeingDragged,
						CoreNode destinationOfDrag,
						CoreNode targetOfDestinationOfDrag);

	boolean performDrop(List<CoreNode> nodesBeingDragged,
						CoreNode destinationOfDrag,
						CoreNode targetOfDestinationOfDrag,
						DragAndDropTask.DragAndDropInteraction dragAndDropInteraction);
}
