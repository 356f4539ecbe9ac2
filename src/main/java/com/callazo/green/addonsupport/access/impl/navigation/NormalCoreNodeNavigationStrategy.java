package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

public class NormalCoreNodeNavigationStrategy implements CoreNodeNavigationStrategy {
	
	/**
	 * When set, hardware devices also expose their equipment as children, and equipment nodes
	 * report their device as the parent.
	 */
	protected final boolean isNetTree;
	
	public NormalCoreNodeNavigationStrategy() {
		this(false);
	}
	
	public NormalCoreNodeNavigationStrategy(boolean isNetTree) {
		this.isNetTree = isNetTree;
	}
	
	@Override
	public @NotNull CoreNode getChildNode(@NotNull CoreNode node, String referenceName) throws CoreNotFoundException {
		CoreNode child;
		
		try {
			child = node.getChild(referenceName);
		} catch (CoreNotFoundException e) {
			// If not a net tree, the failure is final (4096: hardware device category):
			if (!isNetTree || !node.isInCategory(4096))
				throw(e);
			// Else, try the hard way:
			child = getChildByRef(((CoreHWDevice)node).getEquipment(true), referenceName);
		}

		if (child.getIsInvisible())
			// This is bizarre, wanted the specific component, but it is invisible, throw not found
			throw new CoreNotFoundException("Child of "+node+ " with reference name '"+referenceName+"' is invisible");
		return child;
	}

	private CoreNode getChildByRef(List<? extends CoreNode> nodes, String referenceName) throws  CoreNotFoundException{
		for (CoreNode node : nodes) {
			if (node.getReferenceName().equals(referenceName))
				return node;
		}
		// if reached here, not found in child nodes
		throw new CoreNotFoundException("Child named "+referenceName+" does not exist");
	}

	@Override
	public @NotNull CoreNode getParentNode(@NotNull CoreNode node) throws CoreNotFoundException {
		// Type 5 is the top of the net tree; this stops upward navigation there instead of
		// returning a node outside it.
		if (node.getNodeType() == 5) // Special case if came up the tree to the top of the NetTree
			throw new CoreNotFoundException("No parent of tree root:" + node);
		if (isNetTree && node.isInCategory(2105344)) // equipment categories
			return node.findMyDevice();
		else
			return node.getParent();
	}

	@Override
	public @NotNull List<CoreNode> getChildrenNodes(@NotNull CoreNode node) {
		// Invisible nodes are removed afterwards, so accessibility and visibility are both
		// enforced.
		List<CoreNode> children = CoreNode.accessibleNodes(node.getChildren());
		// The list is assumed to be mutable here, since addAll and remove are called on it.
		if (isNetTree && node.isInCategory(4096)) {
			List<CoreEquipmentNode> equipmentNodes = ((CoreHWDevice)node).getEquipment(false);
			// because trees only want to return nodes that will be useable in the tree,
			// we only want to return the unassigned equipment nodes. This also may present a
			// race condition with another tree, however the 1:1 relationship between a Device
			// and Unassigned Equipment may be enough to mitigate that risk
			children.addAll(CoreNode.accessibleNodes(equipmentNodes));
		}
		// Kind of backwards--it would be better to just not get the invisible nodes--but here we go.
		for (ListIterator<CoreNode> it = children.listIterator(); it.hasNext();) {
			CoreNode next = it.next(); // have to call this, so don't check for locked node in conditional below
			if (next.getIsInvisible())
				it.remove();
		}
		return children;
	}

}
