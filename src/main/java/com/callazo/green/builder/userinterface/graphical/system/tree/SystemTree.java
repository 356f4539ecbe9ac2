package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.builder.userinterface.graphical.system.SystemIcon;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing panel that wraps a JTree of lazily loaded SystemTreeNodes built from a CoreDataSession.
 */
public class SystemTree extends JPanel {

	protected JTree tree;


	public JTree getTree() {
		return tree;
	}


	private JPopupMenu popupMenu = null;

	protected SystemTreeType systemTreeType;


	/**
	 * A SystemTree is created without nodes defined (no registered tree). The nodes are
	 * added to the tree by using the reload method and passing a valid CoreDataSession.
	 */
	protected SystemTree(SystemTreeType systemTreeType) {
		this.systemTreeType = systemTreeType;
		// Starts with a null root, so the root-based methods return early or false until reload is
		// called.
		tree = new JTree(new DefaultTreeModel(null));
		// A row height of -1 lets each row use its renderer's own height, so decorated rows of
		// different heights fit.
		tree.setRowHeight(-1);
		init();
	}


	/**
	 * Returns true if this System tree belongs to the session.
	 */
	public boolean checkSession(CoreDataSession coreDataSession) {
		SystemTreeNode rootSystemTreeNode = (SystemTreeNode) tree.getModel().getRoot();
		if (rootSystemTreeNode != null) {
			CoreNode rootCoreNode = (CoreNode) rootSystemTreeNode.getUserObject();
			// Identity comparison, so an equal but distinct session returns false.
			return (coreDataSession == rootCoreNode.getSession());
		}
		return false;
	}


	/**
	 * Causes a reloading of the tree, using the provided session. This is typically
	 * called only after session changes have occurred (new session or session
	 * refresh).
	 */
	public void reload(CoreDataSession coreDataSession) {

		// Replaces the whole model and selects the root row. Old SystemTreeNode references stop
		// being part of the tree.
		CoreNode root = TreeType.getTree(coreDataSession, getSystemTreeType().getTreeType());
		SystemTreeNode rootNode = new SystemTreeNode(root, getSystemTreeType().getFilter());
		tree.setModel(new DefaultTreeModel(rootNode));
		tree.setSelectionRow(0);
	}


	public SystemTreeType getSystemTreeType() {
		return systemTreeType;
	}


	private void init() {
		// Runs before any rendering so the UIManager icon defaults are set when the tree UI is
		// built.
		initIcons();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder());

		tree.setShowsRootHandles(true);
		// Without a decorator the renderer uses its own default layout.
		if (getSystemTreeType().getDecorator() == null) {
			tree.setCellRenderer(new SystemTreeNodeRenderer());
		}
		else {
			tree.setCellRenderer(new SystemTreeNodeRenderer(getSystemTreeType().getDecorator()));
		}

		JScrollPane scrollPane = new JScrollPane(tree);
		add(scrollPane);
		tree.addMouseListener(new PopupMenuMouseListener(tree));

		// Has no effect at construction time, because the model is still empty.
		tree.setSelectionRow(0);
	}


	public void addTreeSelectionListener(TreeSelectionListener treeSelectionListener) {
		tree.addTreeSelectionListener(treeSelectionListener);
	}


	public void removeTreeSelectionListener(TreeSelectionListener treeSelectionListener) {
		tree.removeTreeSelectionListener(treeSelectionListener);
	}


	/**
	 * Set the popup menu object that is used when any node is right clicked.
	 */
	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}


	/**
	 * Returns the namespace CoreNode object for the provided path. If the path does not
	 * return a node, then null is returned.
	 */
	public CoreNode getCoreNode(String coreNodePath) {
		// Throws a NullPointerException before reload is called, because the root is still null.
		CoreNode rootCoreNode = (CoreNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject();
		CoreNode pathedCoreNode = null;
		try {
			pathedCoreNode = rootCoreNode.evalToNode(coreNodePath);
		}
		catch (CoreExpressionException coreExpressionException) { /* quietly do nothing */
		}
		return pathedCoreNode;
	}


	/**
	 * Returns the tree node that is associated with the provided core node. If no
	 * tree node is found, then null is returned.
	 * 
	 * The method searches the whole tree and should not be used unless necessary.
	 */
	public SystemTreeNode getSystemTreeNode(CoreNode coreNode) {
		SystemTreeNode rootSystemTreeNode = (SystemTreeNode) tree.getModel().getRoot();
		return getSystemTreeNode(rootSystemTreeNode, coreNode, null);
	}


	/**
	 * Depth-first search by identity that stops at the first match. Visiting children forces lazy
	 * loading of each subtree it walks, so searching a large tree loads every unexplored node.
	 */
	private SystemTreeNode getSystemTreeNode(SystemTreeNode searchSystemTreeNode, CoreNode coreNode,
			SystemTreeNode foundSystemTreeNode) {

		if (searchSystemTreeNode.getUserObject() == coreNode) {
			foundSystemTreeNode = searchSystemTreeNode;
		}
		else if (foundSystemTreeNode == null) {
			Enumeration children = searchSystemTreeNode.children();
			SystemTreeNode child;
			while (children.hasMoreElements() && foundSystemTreeNode == null) {
				child = (SystemTreeNode) children.nextElement();
				foundSystemTreeNode = getSystemTreeNode(child, coreNode, foundSystemTreeNode);
			}
		}
		return foundSystemTreeNode;
	}

 
 	/**
	 * Return the currently selected node. If no node is selected, then a null value is
	 * returned.
	 */
	public SystemTreeNode getSelectedNode() {
		// With several rows selected, this returns the lead selection rather than the first.
		return (SystemTreeNode) tree.getLastSelectedPathComponent();
	}


	public void selectNextNode() {
		int[] selected = tree.getSelectionRows();
		if (selected == null) {
			return;
		}
		// Moves from the lowest selected row. Past the last row, setSelectionRow does nothing.
		int row = selected[0];
		row++;
		tree.setSelectionRow(row);
		tree.scrollRowToVisible(row);
	}


	/**
	 * Expands down the currently selected path. If no row is selected, then nothing will
	 * happen. This method will traverse going down the tree and expanding as many
	 * levels as possible.
	 */
	public void expandBranch() {
		expandBranch(getFirstSelectedNode());
	}


	/**
	 * Expands down the branch of the provided node. If the node is null, then nothing will
	 * happen. This method will traverse going down the tree and expanding as many
	 * levels as possible.
	 */
	public void expandBranch(SystemTreeNode systemTreeNode) {
		if (systemTreeNode == null) {
			return;
		}
		// Breadth-first order expands parents before children. Because each visit loads children,
		// this walks the whole subtree.
		Enumeration enumerator = systemTreeNode.breadthFirstEnumeration();
		SystemTreeNode treeNode;
		TreePath path;
		while (enumerator.hasMoreElements()) {
			treeNode = (SystemTreeNode) enumerator.nextElement();
			path = new TreePath(treeNode.getPath());
			tree.expandPath(path);
		}
	}


	/**
	 * Expands the path all the way from the root to the node. This action will ensure
	 * that parent nodes are all shows only down this node, but will not expand the nodes
	 * below this node. 
	 */
	public void expandDownToNode(SystemTreeNode systemTreeNode) {
		// The node itself is not expanded, only its ancestors. A root node needs nothing.
		if (systemTreeNode == null || systemTreeNode.getParent() == null) {
			return;
		}
		systemTreeNode = (SystemTreeNode) systemTreeNode.getParent();
		expandNodes(systemTreeNode);
	}


	/**
	 * Recurses to the root first so every path is expanded top-down.
	 */
	private void expandNodes(SystemTreeNode systemTreeNode) {
		if (systemTreeNode.getParent() != null) {
			expandNodes((SystemTreeNode) systemTreeNode.getParent());
		}
		TreePath path = new TreePath(systemTreeNode.getPath());
		tree.expandPath(path);
	}


	/**
	 * Collapses the currently selected node, if one is selected. If no row is
	 * selected, then nothing will happen.
	 */
	public void collapseBranch() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			tree.collapsePath(path);
		}
	}


	/**
	 * Expands the tree to show as much as possible.
	 */
	public void expandTree() {
		SystemTreeNode root = (SystemTreeNode) tree.getModel().getRoot();
		if (root == null) {
			return;
		}
		expandBranch(root);
	}


	/*
	 * Collapses the tree to only show the root node.
	 */
	public void collapseTree() {
		SystemTreeNode rootNode = (SystemTreeNode) tree.getModel().getRoot();
		if (rootNode == null) {
			return;
		}
		TreePath rootPath = new TreePath(rootNode.getPath());
		// Collapsing only the root hides everything, but the expansion state of its descendants is
		// left as it was.
		tree.collapsePath(rootPath);
	}


	/**
	 * Returns the SystemTreeNode associated with the selected row, or the first row if
	 * multiple rows are selected. If no rows are selected, then a null is returned.
	 */
	public SystemTreeNode getFirstSelectedNode() {
		TreePath path = tree.getSelectionPath();
		if (path == null) {
			return null;
		}
		return (SystemTreeNode) path.getLastPathComponent();
	}


	/**
	 * Sets the selection to the provided node. If the node is null, then the selection is
	 * effectively cleared.
	 */
	public void selectNode(SystemTreeNode systemTreeNode) {
		if (systemTreeNode == null) {
			tree.clearSelection();
		}
		else {
			TreePath path = new TreePath(systemTreeNode.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}


	/**
	 * Ensures that the selection node is fully visible in the tree. This can include
	 * expanding a path then scrolling if necessary.
	 */
	public void ensureNodeIsVisible(SystemTreeNode systemTreeNode) {
		if (systemTreeNode != null) {
			expandDownToNode(systemTreeNode);
			tree.scrollPathToVisible(new TreePath(systemTreeNode.getPath()));
		}
	}


	private void initIcons() {
		ImageIcon collapsedIcon = SystemIcon.ICON_COLLAPSED.getIcon();
		ImageIcon expandedIcon = SystemIcon.ICON_EXPANDED.getIcon();

		if (collapsedIcon != null && expandedIcon != null) {
			// These are global Swing defaults and affect every JTree created afterwards. Both
			// icons must exist or neither is installed.
			UIManager.put("Tree.expandedIcon", expandedIcon);
			UIManager.put("Tree.collapsedIcon", collapsedIcon);
		}
	}


	private class PopupMenuMouseListener extends MouseAdapter {
		private JTree tree;


		public PopupMenuMouseListener(JTree tree) {
			this.tree = tree;
		}


		public void mouseReleased(MouseEvent mouseEvent) {
			// The popup opens only on a right-button release over a row, and that row is selected
			// first so menu actions apply to it.
			if ((mouseEvent.getButton() == MouseEvent.BUTTON3) && (popupMenu != null)) {
				int row = tree.getRowForLocation(mouseEvent.getPoint().x, mouseEvent.getPoint().y);
				if (row > -1) {
					tree.setSelectionRow(row);
					popupMenu.show(tree, mouseEvent.getPoint().x, mouseEvent.getPoint().y);
				}
			}
		}
	}


	public void refreshNode(SystemTreeNode systemTreeNode) {
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(systemTreeNode);
		tree.invalidate();
		tree.repaint();
		ensureNodeIsVisible(systemTreeNode);
	}


	public void addTreeMouseListener(MouseListener mouseListener) {
		tree.addMouseListener(mouseListener);
	}

}
