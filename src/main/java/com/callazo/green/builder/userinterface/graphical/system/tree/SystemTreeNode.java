/*
 * Swing tree node that wraps a CoreNode or MicroblockAdapter and builds its children lazily. The
 * first call to getChildCount, children or getChildAt asks the filter for the wrapped CoreNode's
 * children. Each child is wrapped in a new node that shares the same filter and points back to
 * this node as its parent. reloadChildren rebuilds the list on demand.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.builder.userinterface.graphical.system.SystemIcon;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;
import com.callazo.green.core.data.MicroblockAdapter;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class SystemTreeNode extends DefaultMutableTreeNode {

	private CoreNodeFilter treeFilter;

	/**
	 * This creates a system tree node with the provided user object and filter. The icon
	 * is automatically derived from the node type of the user object.
	 */
	public SystemTreeNode(Object coreNode, CoreNodeFilter treeFilter) {
		// The icon is chosen after delegating with a null icon. Any user object that is not a
		// MicroblockAdapter is cast to CoreNode, so other types fail with a ClassCastException.
		this(coreNode, treeFilter, null);

		if (coreNode instanceof MicroblockAdapter) {
			icon = SystemIcon.getIconForNodeType(((MicroblockAdapter) coreNode).getValueNodeType());
		}
		else {
			icon = SystemIcon.getIconForNodeType((CoreNode) coreNode);
		}
	}


	/**
	 * Creates a system tree node with the provided user object, filter, and icon for this
	 * node.
	 */
	public SystemTreeNode(Object coreNode, CoreNodeFilter treeFilter, ImageIcon icon) {
		super(coreNode);
		this.icon = icon;
		this.treeFilter = treeFilter;
		// Starting with an empty Vector lets the child accessors below read children without a
		// null check.
		children = new Vector();
	}


	/**
	 * Prefers the display name and falls back to the reference name. For a user object that is
	 * neither a CoreNode nor a MicroblockAdapter, both stay null and null is returned.
	 */
	public String toString() {
		String displayName = null;
		String referenceName = null;

		if (getUserObject() instanceof CoreNode) {
			CoreNode coreNode = (CoreNode) getUserObject();
			displayName = coreNode.getDisplayName();
			referenceName = coreNode.getReferenceName();
		}
		else if (getUserObject() instanceof MicroblockAdapter) {
			MicroblockAdapter microblockAdapter = (MicroblockAdapter) getUserObject();
			displayName = microblockAdapter.getDisplayName();
			referenceName = microblockAdapter.getReferenceName();
		}

		if (displayName != null) {
			return displayName;
		}
		else {
			return referenceName;
		}
	}

	/**
	 * Set by either wrapChildren variant. Until it is set, any child accessor triggers the first
	 * load.
	 */
	private boolean areChildrenLoaded = false;


	public int getChildCount() {
		if (!areChildrenLoaded) {
			wrapChildren();
		}
		return children.size();
	}


	public Enumeration children() {
		if (!areChildrenLoaded) {
			wrapChildren();
		}
		return children.elements();
	}


	public TreeNode getChildAt(int index) {
		if (!areChildrenLoaded) {
			wrapChildren();
		}
		return children.get(index);
	}


	/**
	 * Rebuilds regardless of the loaded flag and passes the extra names through to the filter. The
	 * previous child nodes are discarded and replaced by new ones.
	 */
	public void reloadChildren(String[] extraKeptMBs) {
		wrapChildren(extraKeptMBs);
	}


	public void reloadChildren() {
		wrapChildren();
	}


	private void wrapChildren(String[] extraKeptMBs) {

		Object treeObject = getUserObject();

		Vector systemTreeNodeChildren = new Vector();
		SystemTreeNode childSystemTreeNode = null;
		// Only a CoreNode can have children. An adapter node always ends up with an empty, but
		// loaded, child list.
		if (treeObject instanceof CoreNode) {
			List coreNodeChildren = treeFilter.getFilteredChildren((CoreNode) treeObject, extraKeptMBs);
			for (int index = 0; index < coreNodeChildren.size(); index++) {
				childSystemTreeNode = new SystemTreeNode(coreNodeChildren.get(index), treeFilter);
				// Linking the parent lets getPath on the child climb to the root, which TreePath
				// construction and parent-walking expansion in the tree rely on.
				childSystemTreeNode.setParent(this);
				systemTreeNodeChildren.add(childSystemTreeNode);
			}
		}
		children = systemTreeNodeChildren;
		areChildrenLoaded = true;
	}


	private void wrapChildren() {

		Object treeObject = getUserObject();

		Vector systemTreeNodeChildren = new Vector();
		SystemTreeNode childSystemTreeNode = null;
		if (treeObject instanceof CoreNode) {
			List coreNodeChildren = treeFilter.getFilteredChildren((CoreNode) treeObject);
			for (int index = 0; index < coreNodeChildren.size(); index++) {
				childSystemTreeNode = new SystemTreeNode(coreNodeChildren.get(index), treeFilter);
				childSystemTreeNode.setParent(this);
				systemTreeNodeChildren.add(childSystemTreeNode);
			}
		}
		children = systemTreeNodeChildren;
		areChildrenLoaded = true;
	}

	private ImageIcon icon = null;


	public ImageIcon getIcon() {
		return icon;
	}


	/**
	 * Expects the user object to be a CoreNode; the cast fails for any other type.
	 */
	public CoreNode getCoreNode() {
		return (CoreNode) getUserObject();
	}

}
