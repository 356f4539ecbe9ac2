package com.callazo.green.builder.userinterface.graphical.system.bacview;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;

import java.util.Collections;
import java.util.List;

public class BacviewNetCoreNodeFilter implements CoreNodeFilter {
	// ----------------------------------------------> PUBLIC <----
	/**
	 * Given the specified node, returns its filtered and sorted children.
	 *
	 * @param node the parent CoreNode to filter the children from
	 * @return a modified List of children.
	 */
	@Override
	public List getFilteredChildren(CoreNode node) {
		List children;
		List list;

		// The true flag is passed through to getChildrenByCategory along with the combined
		// category mask.
		if (node.isInCategory(4096)) {
			list = node.getChildrenByCategory(1081344,
                                              true);
			children = list;
		} else if (node.isInCategory(1048576)) { // end point
			// End points have no children, so the fixed shared empty list is returned; callers
			// must not modify it.
			children = Collections.EMPTY_LIST;
		} else {
			list = node.getChildrenByCategory(4);
			children = list;
		}
		// Every branch, including the empty one, is sorted, so the result is always the list
		// returned by CoreNode.sort.
		children = CoreNode.sort(children);
		return children;
	}
	/**
	 * Not implemented; always throws.
	 *
	 * @param node the parent CoreNode to filter the children from
	 * @param filterInfo an array of filter keys to determine which additional branches need to be selected
	 * @return never returns normally.
	 */
	@Override
	public List getFilteredChildren(CoreNode node, String[] filterInfo) {
		throw new RuntimeException("Method not yet implemented!");
	}
}
