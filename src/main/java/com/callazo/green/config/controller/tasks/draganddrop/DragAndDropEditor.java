/*
 * Holds the state of one drag gesture: the dragged nodes, fixed at construction, and the current
 * candidate destination. As the pointer moves, setPotentialDestination finds the node under the
 * point and asks the factory for the DragOperation that matches the two trees and the copy
 * request. It then caches whether DragAndDropTask accepts that drop. completeDrop rebuilds the
 * operation for the final destination and hands the drop to DragAndDropTask.performDrop. The first
 * dragged node alone decides which operation is chosen and whether hovering is valid.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeType;

import java.awt.Point;
import java.util.List;

public class DragAndDropEditor
{
	private DragAndDropTask dragAndDropTask;
	private DragOperationFactory dragOperationFactory;
	private List<CoreNode> nodesBeingDragged;

	/**
	 * Both values are taken from element 0 in the constructor, so the list must be non-empty;
	 * DragAndDropTask only builds editors from non-empty lists.
	 */
	private CoreNode firstNodeBeingDragged;
	private CoreNode targetOfFirstNodeBeingDragged;

	private CoreNode destinationOfDrag;
	private CoreNode targetOfDestinationOfDrag;

	/**
	 * Starts as a no-op so that getDragType and toString work before any destination has been set.
	 */
	private DragOperation dragOperation = new NoOpDragOperation();
	private boolean requestCopy;
	private boolean isValidDestination = false;

	private static final CJTrace trace = new CJTrace(DragAndDropEditor.class);

	public DragAndDropEditor(DragAndDropTask dragAndDropTask, DragOperationFactory dragOperationFactory, List<CoreNode> nodesBeingDragged)
	{
		this.dragAndDropTask = dragAndDropTask;
		this.dragOperationFactory = dragOperationFactory;
		this.nodesBeingDragged = nodesBeingDragged;

		firstNodeBeingDragged = nodesBeingDragged.get(0);
		targetOfFirstNodeBeingDragged = CoreNodeUtility.getTargetCoreNode(firstNodeBeingDragged);
	}

	public boolean isValidDestination()
	{
		return isValidDestination;
	}

	public void setRequestCopy(boolean requestCopy)
	{
		this.requestCopy = requestCopy;
		setPotentialDestination(destinationOfDrag);
	}

	public DragType getDragType()
	{
		return dragOperation.getDragType();
	}

	/**
	 * If no tree node lies under the point, this returns false and leaves the cached destination,
	 * operation and validity as they were.
	 */
	public boolean setPotentialDestination(TreeView destinationTree, Point point, boolean forceCopy)
	{
		TreeViewNode viewNode = destinationTree.getNodeAt(point.x, point.y);
		if (trace.general)
			trace.info("Node at (" + point.x + ", " + point.y + ") = " + viewNode);
		if (viewNode == null)
			return false;

		// The node under the pointer is selected in the tree, and the copy flag is set before the
		// destination is resolved, so a new operation is built with the current copy request.
		destinationTree.setSelectedCoreNode(viewNode.getCoreNode());
		setRequestCopy(forceCopy);
		return setPotentialDestination(viewNode.getCoreNode());
	}

	public boolean setPotentialDestination(CoreNode destinationOfDrag)
	{

		// Identity comparison: repeated pointer events over the same node reuse the cached
		// operation and validity instead of asking the factory and the task again.
		if (this.destinationOfDrag != destinationOfDrag)
		{
			this.destinationOfDrag = destinationOfDrag;
			targetOfDestinationOfDrag = CoreNodeUtility.getTargetCoreNode(destinationOfDrag);

			dragOperation = dragOperationFactory.create(requestCopy, firstNodeBeingDragged, targetOfFirstNodeBeingDragged, destinationOfDrag);
			isValidDestination = dragAndDropTask.isValidDrop(dragOperation, firstNodeBeingDragged, targetOfFirstNodeBeingDragged, destinationOfDrag, targetOfDestinationOfDrag);
		}

		if (trace.general)
			trace.info("returning isValid: " + isValidDestination);

		return isValidDestination;
	}

	public boolean completeDrop(TreeView treeView, Point point, boolean forceCopy, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// If the point is over no node, the drop goes to the last destination that was set while
		// hovering, or fails if there never was one.
		setPotentialDestination(treeView, point, forceCopy);
		return completeDrop(destinationOfDrag, dragAndDropInteraction);
	}

	public boolean completeDrop(CoreNode destinationOfDrag, DragAndDropTask.DragAndDropInteraction dragAndDropInteraction)
	{
		// A null destination occurs when no destination was ever set, for example when the drop
		// happens before the pointer passed over any node.
		if (destinationOfDrag == null)
			return false;

		this.destinationOfDrag = destinationOfDrag;
		targetOfDestinationOfDrag = CoreNodeUtility.getTargetCoreNode(destinationOfDrag);

		// The operation is rebuilt even when the destination has not changed, and the cached
		// validity is not consulted here because performDrop revalidates every dragged node
		// itself.
		dragOperation = dragOperationFactory.create(requestCopy, firstNodeBeingDragged, targetOfFirstNodeBeingDragged, destinationOfDrag);
		return dragAndDropTask.performDrop(dragOperation, nodesBeingDragged, destinationOfDrag, targetOfDestinationOfDrag, dragAndDropInteraction);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DragType: ").append(dragOperation);
		builder.append("  Force Copy: ").append(requestCopy);
		builder.append("  Is Valid: ").append(isValidDestination);

		builder.append("  First: (").append(NodeType.toString(firstNodeBeingDragged.getNodeType())).append(") ").append(firstNodeBeingDragged);

		if (destinationOfDrag == null)
			builder.append("  No Destination");
		else
		{
			builder.append("  Destination Target: (").append(NodeType.toString(targetOfDestinationOfDrag.getNodeType())).append(") ").append(targetOfDestinationOfDrag);
			// The specific destination is shown only when it differs from its target node, for
			// example when the drop lands on a node whose target is another node.
			if (destinationOfDrag != targetOfDestinationOfDrag)
				builder.append("  Specific Destination: ").append(destinationOfDrag);
		}

		return builder.toString();
	}
}
