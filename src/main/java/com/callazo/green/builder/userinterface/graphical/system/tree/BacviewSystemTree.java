/*
 * Extends the system tree for nodes that wrap MicroblockAdapter objects. It reports whether the
 * selection holds such an adapter and which name to show for it.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.core.data.MicroblockAdapter;

public class BacviewSystemTree extends SystemTree {

	public BacviewSystemTree(SystemTreeType systemTreeType) {
		super(systemTreeType);
	}

	/**
	 * Returns false when nothing is selected, or when the selected object is not a
	 * MicroblockAdapter.
	 */
	public boolean isObjectSelected() {
		SystemTreeNode systemTreeNode = getSelectedNode();
		if (systemTreeNode == null) {
			return false;
		}
		Object treeObject = systemTreeNode.getUserObject();
		if (!(treeObject instanceof MicroblockAdapter)) {
			return false;
		}
		return true;
	}

	
	public String getObjectName() {
		SystemTreeNode systemTreeNode = getSelectedNode();
		Object treeObject = systemTreeNode.getUserObject();
		String objectName = null;
		// BACnet adapters report their object name and CMnet adapters their display name. BACnet
		// is tested first, so an adapter flagged both ways yields the object name. One flagged
		// neither way, or a selection that is not an adapter, yields null.
		if (treeObject instanceof MicroblockAdapter) {
			MicroblockAdapter mbAdaptor = (MicroblockAdapter) treeObject;
			if (mbAdaptor.isBacnet()) {
				objectName = mbAdaptor.getObjectName();
			}
			else if (mbAdaptor.isCMnet()) {
				objectName = mbAdaptor.getDisplayName();
			}
		}
		return objectName;
	}

}
