/*
 * Defines navigation over core nodes: fetch a child by reference name, fetch a parent, or list
 * children; single-node lookups signal absence with CoreNotFoundException rather than null.
 */
package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CoreNodeNavigationStrategy {

	@NotNull
	CoreNode getChildNode(@NotNull CoreNode node, String referenceName) throws CoreNotFoundException;

	@NotNull
	CoreNode getParentNode(@NotNull CoreNode node) throws CoreNotFoundException;

	@NotNull
	List<CoreNode> getChildrenNodes(@NotNull CoreNode node);

}
