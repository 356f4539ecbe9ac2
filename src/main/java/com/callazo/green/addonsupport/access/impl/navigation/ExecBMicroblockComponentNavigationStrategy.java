package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Components are leaves: getChildNode always throws and getChildrenNodes always returns an empty
 * list.
 */
public class ExecBMicroblockComponentNavigationStrategy extends NormalCoreNodeNavigationStrategy {
	public ExecBMicroblockComponentNavigationStrategy() {
		// Not a tree node navigation strategy
	}

	@Override
	public @NotNull
	CoreNode getChildNode(@NotNull CoreNode node, String referenceName)
			throws CoreNotFoundException {
		// MicroBlock Components have no children
		throw new CoreNotFoundException("Child of " + node + " with reference name '" + referenceName + "' not found");
	}

	@Override
	public @NotNull
	CoreNode getParentNode(@NotNull CoreNode node)
			throws CoreNotFoundException {

		//Component nodes on MicroBlocks don't strictly have references to their source FieldBus Parameter,
		// To get around this, we provide an expression string to get to the source parameters.

		if (node.getReferenceName().equals(ExecBMicroblockNavigationStrategy.FLOW_EXCEPTION_MBC_NAME)){
			// This component sits one level deeper, under the flow input
			return node.getParent().getParent();
		} else {
			// The parent is what was expected
			return super.getParentNode(node);
		}
	}

	@Override @NotNull
	public List<CoreNode> getChildrenNodes(@NotNull CoreNode node) {
		// MicroBlock Components will have no children
		return Collections.emptyList();
	}
}
