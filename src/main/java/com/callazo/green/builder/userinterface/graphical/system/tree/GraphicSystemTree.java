package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * System tree with an optional base node. Relative paths are measured from it, and observers are
 * told when it changes.
 */
public class GraphicSystemTree extends SystemTree implements BaseNodeSystemTree {

	/**
	 * Return true only if the active base node is the isThisTheBaseNode.
	 */
	public boolean isBaseNode(SystemTreeNode isThisTheBaseNode) {
		if (isBaseNodeActive()) {
			return (isThisTheBaseNode == baseNode);
		}
		return false;
	}

	private SystemTreeNode baseNode;

	public GraphicSystemTree(SystemTreeType systemTreeType) {
		super(systemTreeType);
		baseNode = null;
	}

	/**
	 * Observers are called in the order they were added.
	 */
	private Vector systemTreeChangeObservers = new Vector();

	
	public void addSystemTreeChangeObserver(BaseNodeObserver observer) {
		systemTreeChangeObservers.add(observer);
	}


	public void removeSystemTreeChangeObserver(BaseNodeObserver observer) {
		systemTreeChangeObservers.remove(observer);
	}


	private void baseNodeWillChange() {
		for (int index = 0; index < systemTreeChangeObservers.size(); index++) {
			((BaseNodeObserver) systemTreeChangeObservers.get(index)).baseNodeWillChange(baseNode);
		}
	}


	private void baseNodeChanged() {
		for (int index = 0; index < systemTreeChangeObservers.size(); index++) {
			((BaseNodeObserver) systemTreeChangeObservers.get(index)).baseNodeChanged(baseNode);
		}
	}


	/**
	 * The will-change notice fires only on a real change, but the changed notice fires on every
	 * call. Both the old and the new node are refreshed so the old one loses its highlight and the
	 * new one gains it. The model refresh and the repaint run even when the node does not change.
	 */
	public void setBaseNode(SystemTreeNode baseNode) {
		if (this.baseNode != baseNode) {
			baseNodeWillChange();
		}

		((DefaultTreeModel) tree.getModel()).nodeChanged(this.baseNode);
		this.baseNode = baseNode;
		((DefaultTreeModel) tree.getModel()).nodeChanged(this.baseNode);

		tree.invalidate();
		tree.repaint();
		// A null base node is ignored here.
		ensureNodeIsVisible(baseNode);

		baseNodeChanged();
	}

 
 	public void setBaseNode() {
		setBaseNode(getSelectedNode());
	}


	/**
	 * Returns true if a base node is actively set.
	 */
	public boolean isBaseNodeActive() {
		return (baseNode != null);
	}


	/**
	 * Clears out the current base path, setting the base node to null.
	 */
	public void clearBasePath() {
		setBaseNode(null);
	}


	/**
	 * Returns the path to the node relative to the base node. If there is no
	 * base node set, and the node is not null, then the full path of the node is returned.
	 * If the node is null, then an empty string is returned.
	 */
	public String getNodesRelativePath(SystemTreeNode systemTreeNode) {
		String path = "";
		if (systemTreeNode != null) {
			// Assumes the user object is a CoreNode; a MicroblockAdapter here would throw a
			// ClassCastException.
			CoreNode coreNode = (CoreNode) systemTreeNode.getUserObject();
			if (baseNode != null) {
				path = coreNode.getRelativePathUsingParent(baseNode.getCoreNode());
			}
			else {
				path = coreNode.getFullPath();
			}
		}
		return path;
	}


	/**
	 * Returns the path to the selected node relative to the base node. If
	 * there is no base node and the node is not null, then the full path is returned.
	 * If the selected node is null, then an empty string is returned.
	 */
	public String getNodesRelativePath() {
		return getNodesRelativePath(getSelectedNode());
	}


	/**
	 * Returns the base node reference.
	 */
	public SystemTreeNode getBaseNode() {
		return baseNode;
	}


	/**
	 * All references to the tree and its base node must be discarded
	 * whenever a reload of the tree is performed. This will not affect
	 * the ability to set the base node to any node found, but it
	 * will clear out any previously set base node and its state.
	 */
	public void reload(CoreDataSession coreDataSession) {
		// Cleared directly, without notifying observers, because the old node belongs to the
		// discarded model.
		baseNode = null;
		super.reload(coreDataSession);
	}


}
