/*
 * Builds a Swing panel around a single-selection JTree whose hidden root holds debug nodes, and
 * lets callers fill, clear, expand and read that tree. The constructor runs setupUI, which creates
 * the root, model and tree, then hands the tree to the static helpers that wrap it in a scroll
 * pane and set its renderer and expand/collapse icons. addRootChildren and removeAllRootChildren
 * change the root's children and then notify the model so the view rebuilds. Selected nodes can be
 * copied to the system clipboard as text.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.debug.tree.DebugTreeOptions;
import com.callazo.logicbuilder.userinterface.debug.tree.GenericTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LogicBuilderDebugTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LogicBuilderTreeCellRenderer;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DebugTreePanel
{
	private JPanel mainPanel;
	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	protected JTree tree;
	protected DefaultTreeModel treeModel;
	protected GenericTreeNode root;
	private LanguageInfo languageInfo;

	protected DebugTreeOptions info = new DebugTreeOptions();

	public DebugTreePanel(LanguageInfo languageInfo)
	{
		this.languageInfo = languageInfo;
		setupUI();
	}

	private void setupUI()
	{
		mainPanel = new JPanel(new BorderLayout());

		JPanel treePanel = createTreePanel();

		mainPanel.add(treePanel, BorderLayout.CENTER);
	}

	private JPanel createTreePanel()
	{
		// The label is never displayed because the root row is hidden just below.
		root = new GenericTreeNode(
				"You shouldn't see me",
				true, info);
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		tree.setRootVisible(false);
		// createTreePanel later sets this back to true, so handles end up shown.
		tree.setShowsRootHandles(false);

		return createLogicBuilderTreePanel(tree, languageInfo);
	}

	public static JPanel createLogicBuilderTreePanel(JTree tree, LanguageInfo languageInfo)
	{
		JPanel panel = createTreePanel(tree, languageInfo);
		LogicBuilderTreeCellRenderer renderer = new LogicBuilderTreeCellRenderer(languageInfo);
		tree.setCellRenderer(renderer);
		return panel;
	}

	public static JPanel createTreePanel(JTree tree, LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(tree);
		panel.add(scroll, BorderLayout.CENTER);
		// With this mode, getSelectionPaths yields at most one path unless the mode is changed
		// through getTree.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setRowHeight(21);
		ImageIcon collapsed = languageInfo.getImageIcon("resources/tree/collapsed.gif");
		ImageIcon expanded = languageInfo.getImageIcon("resources/tree/expanded.gif");
		setTreeExpansionImages(tree, collapsed, expanded);
		return panel;
	}

	public static void setTreeExpansionImages(JTree tree, ImageIcon collapsed, ImageIcon expanded)
	{
		// The cast runs before the null check, so a tree UI that is not a BasicTreeUI fails here
		// even when no icons were found.
		BasicTreeUI basicTreeUI = (BasicTreeUI) tree.getUI();
		// If either image is missing, both icons keep the look-and-feel defaults.
		if (collapsed != null && expanded != null)
		{
			// UIManager defaults are global, so tree UIs installed afterwards also pick up these
			// icons.
			UIManager.put("Tree.expandedIcon", expanded);
			UIManager.put("Tree.collapsedIcon", collapsed);
			basicTreeUI.setCollapsedIcon(collapsed);
			basicTreeUI.setExpandedIcon(expanded);
		}
	}

	/**
	 * The path runs from the tree root down to the node; expandPath has no effect when that node
	 * is a leaf.
	 */
	public static void expandNode(JTree tree, DefaultMutableTreeNode treeNode)
	{
		TreePath path = new TreePath(treeNode.getPath());
		tree.expandPath(path);
	}

	public void addTreeSelectionListener(TreeSelectionListener treeSelectionListener)
	{
		tree.addTreeSelectionListener(treeSelectionListener);
	}

	public void addRootChildren(List children)
	{
		// Every element must be a LogicBuilderDebugTreeNode, or the cast throws partway through
		// and leaves earlier nodes attached.
		for (Iterator iterator = children.iterator(); iterator.hasNext(); )
		{
			LogicBuilderDebugTreeNode node = (LogicBuilderDebugTreeNode) iterator.next();
			root.add(node);
		}
		// The model must be told after the adds, otherwise the JTree keeps showing the old child
		// list.
		treeModel.nodeStructureChanged(root);
		// Expanding the hidden root first makes the children visible as rows; the second loop then
		// opens each child one level, e.g. children A and B show their own direct children.
		expandNode(root);
		for (Iterator iterator = children.iterator(); iterator.hasNext(); )
		{
			LogicBuilderDebugTreeNode node = (LogicBuilderDebugTreeNode) iterator.next();
			expandNode(node);
		}
	}

	public void removeAllRootChildren()
	{
		root.removeAllChildren();
		treeModel.nodeStructureChanged(root);
		// Clears every node under the hidden root; the root itself stays, so addRootChildren can
		// refill it.
		tree.repaint();
	}

	public DebugTreeOptions getInfo()
	{
		return info;
	}

	public void expandNode(LogicBuilderDebugTreeNode treeNode)
	{
		TreePath path = new TreePath(treeNode.getPath());
		tree.expandPath(path);
	}

	public LogicBuilderDebugTreeNode getSelectedNode()
	{
		// Null when nothing is selected; callers must handle that case.
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return null;
		return (LogicBuilderDebugTreeNode) path.getLastPathComponent();
	}

	public List<LogicBuilderDebugTreeNode> getSelectedNodes()
	{
		List<LogicBuilderDebugTreeNode> nodes = new ArrayList<LogicBuilderDebugTreeNode>();
		TreePath paths[] = tree.getSelectionPaths();
		if (paths != null)
		{
			for (int index = 0; index < paths.length; index++)
			{
				TreePath path = paths[index];
				LogicBuilderDebugTreeNode node = (LogicBuilderDebugTreeNode) path.getLastPathComponent();
				nodes.add(node);
			}
		}
		return nodes;
	}

	public void expandAll()
	{
		expandBranch(root);
	}

	public void expandBranch(LogicBuilderDebugTreeNode node)
	{
		if (node == null)
			return;
		// Breadth-first order expands each parent before its descendants, and every descendant
		// must be a LogicBuilderDebugTreeNode for the cast to succeed.
		for (Enumeration enumerator = node.breadthFirstEnumeration(); enumerator.hasMoreElements(); )
		{
			LogicBuilderDebugTreeNode treeNode = (LogicBuilderDebugTreeNode) enumerator.nextElement();
			TreePath path = new TreePath(treeNode.getPath());
			tree.expandPath(path);
		}
	}

	public void copySelectedNodesToClipboard()
	{
		List<LogicBuilderDebugTreeNode> selectedNodes = getSelectedNodes();
		// With no selection the clipboard is left untouched.
		if (selectedNodes.isEmpty())
			return;

		StringBuffer buffer = new StringBuffer();
		for (Iterator<LogicBuilderDebugTreeNode> iterator = selectedNodes.iterator(); iterator.hasNext(); )
		{
			LogicBuilderDebugTreeNode logicBuilderDebugTreeNode = iterator.next();
			buffer.append(logicBuilderDebugTreeNode.toString(languageInfo));
			// The newline goes only between entries, so two nodes give "first\nsecond" with no
			// trailing newline.
			if (iterator.hasNext())
				buffer.append('\n');
		}

		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection text = new StringSelection(buffer.toString());
		// A null owner means no callback when another program replaces the contents.
		systemClipboard.setContents(text, null);
	}

	public JTree getTree()
	{
		return tree;
	}

	public GenericTreeNode getRoot()
	{
		return root;
	}
}
