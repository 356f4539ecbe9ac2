package com.callazo.green.builder.userinterface.graphical.association.tree;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.userinterface.graphical.system.SystemIcon;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*
* A widget containing the a tree, with root at the value specificed.
* It is assumed that root represents the the root of an area of the database.
*/
public class AssociationTree extends JPanel
{
	static {
  		//Use the two arrow icons of the java implementation.
  		//Replace the plus and minus icons of the metal look and feel.
  		ImageIcon collapsed = SystemIcon.ICON_COLLAPSED.getIcon();
  		// The icons are replaced only when both load, so the tree never mixes arrow and plus/minus
  		// handles.
  		ImageIcon expanded = SystemIcon.ICON_EXPANDED.getIcon();
  		if ((collapsed != null) && (expanded != null)) {
      		UIManager.put("Tree.expandedIcon", expanded);
     		UIManager.put("Tree.collapsedIcon", collapsed);
  		}
	}
	private JTree tree;      // Widget Tree
	private String name;
	private Locale currentLocale;
	private String rootPath;

	/**
	 * Creates a new AssociationTree
	 *
	 * @param name
	 * @param root
	 * @param rootPath
	 * @param renderer
	 */
	public AssociationTree(String name, AssociationTreeNode root, String rootPath, TreeCellRenderer renderer)
	{
		this.name = name;
		this.rootPath = rootPath;
		initalizeTree(root, renderer);
		setupUI();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Gets the model of the JTree
	 *
	 * @return DefaultTreeModel
	 */
	private DefaultTreeModel getModel()
	{
		return (DefaultTreeModel) tree.getModel();
	}

	/**
	 * @param systemRoot
	 * @param renderer
	 */
	private void initalizeTree(AssociationTreeNode systemRoot, TreeCellRenderer renderer)
	{
		// The root is expanded right away so its first level is visible without a click.
		tree = new JTree(systemRoot);

		TreePath path = new TreePath(systemRoot.getPath());
		tree.expandPath(path);

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(renderer);
		tree.setShowsRootHandles(true);
		tree.setRowHeight(18);

		tree.addMouseListener( new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// A right click selects the row under the pointer first, so popup listeners
					// act on that row. Clicking empty space gives row -1, which clears the
					// selection.
					if(e.getButton() == MouseEvent.BUTTON3)
					{
						int row = tree.getRowForLocation(e.getX(), e.getY());
						tree.setSelectionRow(row);
					}
				}
			});
	}

	/**
	 * Tries to find the tree node associated with the given path.
	 *
	 * @param path
	 * @return AssociationTreeNode
	 */
	public AssociationTreeNode getTreeNode(String path)
	{
		if(path == null)
		{
			return null;
		}
		// The search is breadth-first and compares the path against getValue(), so the shallowest
		// match wins. It reaches every node in the model, whether expanded or not.
		Enumeration enumerator = ((AssociationTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration();
		AssociationTreeNode node = null;
		while(enumerator.hasMoreElements() && (node == null))
		{
			node = (AssociationTreeNode)enumerator.nextElement();
			if(!path.equals(node.getValue()))
			{
				node = null;
			}
		}
		return node;
	}

	/**
	 * Sets up the user interface of the widget
	 */
	private void setupUI()
	{
		setLayout(new BorderLayout());

		JScrollPane scroll = new  JScrollPane(tree);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Adds a TreeSelectionListener to the AssociationTree
	 *
	 * @param listener
	 */
	public void addTreeSelectionListener(TreeSelectionListener listener)
	{
		tree.addTreeSelectionListener(listener);
	}

	/**
	 * Adds a MouseListener to the AssociationTree
	 *
	 * @param listener
	 */
	public void addTreeMouseListener(MouseListener listener)
	{
		tree.addMouseListener(listener);
	}

	/**
	 * Removes the given listener from the AssociationTree
	 *
	 * @param listener
	 */
	public void removeTreeSelectionListener(TreeSelectionListener listener)
	{
		tree.removeTreeSelectionListener(listener);
	}

	/**
	 * Removes the given listener from the AssociationTree
	 *
	 * @param listener
	 */
	public void removeTreeMouseListener(MouseListener listener)
	{
		tree.removeMouseListener(listener);
	}

	/**
	 * Get the first selected AssociationTree node
	 *
	 * @return
	 */
	public AssociationTreeNode getFirstSelectedNode()
	{
		TreePath path = tree.getSelectionPath();
		if(path == null )
		{
			return null;
		}
		return (AssociationTreeNode) path.getLastPathComponent();
	}

	public int getFirstSelectedAssociationRowIndex()
	{
		return tree.getLeadSelectionRow();
	}

	/**
	 * Gets the path to the selected node of this tree.<br>
	 * If nothing was selected this will return null.
	 *
	 * @return the TreePath
	 */
	public TreePath getLeadSelectionPath()
	{
		return tree.getLeadSelectionPath();
	}



	/**
	 * Selects the association at the index number specificed.
	 * Index 0 selects the top visible node.
	 * If the index number is larger than the number of rendered nodes
	 * it will select the last node.
	 * If the index number is negative it will do nothing.
	 *
	 * @param i the index to select
	 */
	public void selectAssociationAvailableRowIndex(int i)
	{
		// Lowers the index until it is below the visible row count. With no rows, i falls to -1
		// and nothing is selected.
		while(tree.getRowCount() <= i)
		{
			--i;
		}
		if (i > -1)
			tree.setSelectionInterval(i,i);
	}

	/**
	 * Select the given node
	 *
	 * @param node
	 */
	public void selectNode(AssociationTreeNode node)
	{
		if(node == null)
		{
			tree.clearSelection();
		}
		else
		{
			final TreePath path = new TreePath(node.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}

	/**
	 * Scroll the given node into view
	 *
	 * @param node
	 */
	public void ensureNodeIsVisible(AssociationTreeNode node)
	{
		final TreePath path = new TreePath(node.getPath());
		tree.scrollPathToVisible(path);
	}

	/**
	 * Get the tree node
	 *
	 * @return
	 */
	private AssociationTreeNode getDatabaseRootTreeNode()
	{
		return (AssociationTreeNode) tree.getModel().getRoot();
	}

	/**
	 * Add a new Tree node to root that is not from the database.
	 * It is presumed that all tree nodes on level 1 are non-database nodes.
	 *
	 * @param newAssociation the net node to add
	 */
	public void addNonDatabaseTreeNode(ImageAssociation newAssociation)
	{
		AssociationTreeNode parent = (AssociationTreeNode) tree.getModel().getRoot();
		// The label uses currentLocale, which stays null until setLocale is called on this widget.
		PhantomTreeNode newChild = new PhantomTreeNode(newAssociation.getKey(), newAssociation.getLabelText(currentLocale));

		// Insert the child.
		// This assumes that all non-database nodes are appended to the end of the list.
		int newIndex = parent.getChildCount();
		parent.add(newChild);
		int[] addChangedIndices = {newIndex};
		getModel().nodesWereInserted(parent, addChangedIndices);

		// Be sure that the new child is selected
		selectNode(newChild);
	}

	/**
	 * Remove given node from tree
	 *
	 * @param node
	 */
	public void removeNode(AssociationTreeNode node)
	{
		AssociationTreeNode parent = (AssociationTreeNode) node.getParent();
		// The index must be read before remove, since afterwards the node is no longer among the
		// children and the index is lost.
		int index = parent.getIndex(node);
		parent.remove(node);
		int[] remChangedIndices = {index};
		Object[] remKids = {node};
		getModel().nodesWereRemoved(parent, remChangedIndices, remKids);
	}

	/**
	 * Remove all entrees
	 */
	public void removeAll()
	{
		AssociationTreeNode root = (AssociationTreeNode) getModel().getRoot();
		root.removeAllChildren();
		// A structure-changed event is fired because removed indices aren't tracked one by one
		// here.
		getModel().nodeStructureChanged(root);
	}

	/**
	 * Selects the next node after the first selected node
	 */
	public void selectNextNode()
	{
		int[] selected = tree.getSelectionRows();
		if(selected == null)
		{
			return;
		}
		// Moves from the first selected row. On the last row the new row is past the end, and
		// JTree then leaves the selection unchanged.
		int row = selected[0] + 1;
		tree.setSelectionRow(row);
		tree.scrollRowToVisible(row);
	}

	/**
	 * Expands the first selected node
	 */
	public void expandBranch()
	{
		expandBranch(getFirstSelectedNode());
	}

	/**
	 * Expands the given node
	 *
	 * @param node a node in this tree
	 */
	public void expandBranch(AssociationTreeNode node)
	{
		if(node == null)
		{
			return;
		}
		// Expands every descendant path, not only direct children, so the whole subtree opens.
		Enumeration enumerator = node.breadthFirstEnumeration();
		while(enumerator.hasMoreElements())
		{
			final AssociationTreeNode treeNode = (AssociationTreeNode) enumerator.nextElement();
			final TreePath path = new TreePath(treeNode.getPath());
			tree.expandPath(path);
		}
	}

	/**
	 * Collapses the first selected node
	 */
	public void collapseBranch()
	{
		TreePath path = tree.getSelectionPath();
		if(path != null)
		{
			tree.collapsePath(path);
		}
	}

	/**
	 * Expands the entire tree
	 */
	public void expandTree()
	{
		AssociationTreeNode root = (AssociationTreeNode) getModel().getRoot();
		if(root == null)
		{
			return;
		}
		expandBranch(root);
	}

	/**
	 * Collapses the entire tree
	 */
	public void collapseTree()
	{
		AssociationTreeNode rootNode = getDatabaseRootTreeNode();
		TreePath rootPath = new TreePath(rootNode.getPath());
		tree.collapsePath(rootPath);
	}

	// Overridden
	public void setLocale(Locale newLocale)
	{
		super.setLocale(newLocale);
		currentLocale = newLocale;
	}

	/**
	 * Indicate that a label associated with the given path has changed to newName.
	 * <p/>
	 * Will only do something if the the given path is representing a non-database node.
	 * In this case the label of the non-database noded will be changed.
	 * All other labels will be unchanged.
	 *
	 * @param path    the key of the changed association
	 * @param newName the new label text
	 * @return true if the change indication was handled, false otherwise
	 */
	public boolean handleNonDatabaseLabelChange(String path, String newName)
	{
		if(path == null)
		{
			return false;
		}
		final AssociationTreeNode node = getTreeNode(path);
		// Only phantom nodes carry editable labels. Database-backed labels come from their
		// CoreNode and are left alone.
		if(node == null || !(node instanceof PhantomTreeNode))
		{
			return false;
		}

		((PhantomTreeNode)node).setLabel(newName);
		((DefaultTreeModel)tree.getModel()).nodeChanged(node);

		return true;
	}

	/**
	 * Set the first line to be selected.
	 */
	public void selectRoot()
	{
		tree.setSelectionRow(0);
	}

	public String getRootPath()
	{
		return rootPath;
	}

	/**
	 * Update all nodes so the label can be updated.
	 */
	public void updateNodes()
	{
		// Only visible rows are refreshed. Nodes under collapsed branches pick up the new label
		// when they are next laid out.
		int rowCount = tree.getRowCount();
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		for(int row = 0; row < rowCount; row++)
		{
			TreePath path = tree.getPathForRow(row);
			// nodeChanged makes the tree re-measure the row, so a longer label isn't clipped.
			AssociationTreeNode n = (AssociationTreeNode)path.getLastPathComponent();
			model.nodeChanged(n);
		}
	}
}
