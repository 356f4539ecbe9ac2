package com.callazo.green.builder.userinterface.graphical.system.bacview;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;
import com.callazo.green.core.data.MicroblockAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BacviewGeoCoreNodeFilter implements CoreNodeFilter {
	// ----------------------------------------------> PUBLIC <----
	/**
	 * Given the specified node, returns its filtered children.
	 *
	 * @param node the parent CoreNode to filter the children from
	 * @return a modified List of children.
	 */
	@Override
	public List getFilteredChildren(CoreNode node) {
		List children;

		// Equipment nodes show only their microblocks that have an object id; every other node
		// shows its category-2 children, sorted.
		if (node.isInCategory(8192)) {
			CoreEquipmentNode equipmentNode = (CoreEquipmentNode)node;
			children = getApplicableMicroblocks(equipmentNode);
		} else {
			children = node.getChildrenByCategory(2);		
			children = CoreNode.sort(children);	
		}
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
		// The filterInfo overload is not supported by this filter, so callers must use the
		// single-argument form.
		throw new RuntimeException("Method not yet implemented!");
	}
	
	// ---------------------------------------------> PRIVATE <----
	private List getApplicableMicroblocks(CoreEquipmentNode equipmentNode) {

		// Only the microblocks are kept in the result, so an equipment node whose microblocks all
		// lack an object id yields an empty list, not null.
		List mdAdapterList = equipmentNode.getAllMicroblocks();
		List applicableList = new ArrayList();
		// only return the microblocks that have an object id
		for (Iterator iter = mdAdapterList.iterator(); iter.hasNext();) {
			MicroblockAdapter mdAdapter = (MicroblockAdapter)iter.next();
			if (mdAdapter.getObjectId() != null) {
				applicableList.add(mdAdapter);
			}

		}
		return applicableList;

	}
}
