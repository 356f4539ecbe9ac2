/*
 * Shows a debug tab with a tree of the program's structure: the root librarian, the view-info lord
 * and one node per control program. Picking a tree node prints its debug text below the tree and,
 * through paintDecorator, draws that node's decoration in magenta on the canvas. The constructor
 * registers for control-program activation and builds the Swing layout. aboutToBeDisplayed
 * attaches the decorator, fills the tree and restores the divider, and close saves the divider and
 * detaches. The buttons rebuild the tree or locate nodes for the focused selection or the current
 * control program through findTreeNode.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.tree.ControlProgramTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.ControlProgramViewInfoLordTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.DebugTreeOptions;
import com.callazo.logicbuilder.userinterface.debug.tree.GenericTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.JunctionContainerTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LibrarianTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LogicBlockTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LogicBuilderDebugTreeNode;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Serves as a canvas decorator, an observer of the active control program and a debug tab. The
 * three roles share selectedNode, selectedLogicBlock and currentLogicBlock.
 */
public class StructureViewPanel implements LogicBlockCanvas.Decorator, ActiveControlProgramObserver, DebugTab
{
	private LanguageInfo languageInfo;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	/**
	 * Block shown for the active control program, kept in step by controlProgramActivated and
	 * compared by identity in paintDecorator.
	 */
	private LogicBlock currentLogicBlock;
	private Foundation foundation;
	private JPanel mainPanel;
	private JTree tree;
	private GenericTreeNode root = null;
	private DefaultTreeModel treeModel;
	private JSplitPane splitter;
	private JTextArea debugInfo;
	/**
	 * selectedNode and selectedLogicBlock are assigned together in select, so they describe the
	 * same tree selection.
	 */
	private LogicBuilderDebugTreeNode selectedNode = null;
	private LogicBlock selectedLogicBlock;
	private LogicBlockCanvas controlProgramCanvas;
	/**
	 * One options object is passed to every tree node built here, the root included.
	 */
	private DebugTreeOptions info = new DebugTreeOptions();
	/**
	 * Preference key for the divider position, stored under the user node for this class's
	 * package; renaming it drops any saved position.
	 */
	private final static String SPLITTER_ID = "splitter divider location 1";

	public StructureViewPanel(LogicBlockCanvas controlProgramCanvas, Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo)
	{
		this.controlProgramCanvas = controlProgramCanvas;
		this.foundation = foundation;
		this.languageInfo = languageInfo;

		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		// Registering lets controlProgramActivated update currentLogicBlock later; the starting
		// value is read directly on the next line.
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
		currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		// The tree holds only its root until aboutToBeDisplayed calls populateTree.
		setupUI();
	}

	private void setupUI()
	{
		mainPanel = createMainPanel();
	}

	public JPanel getMainPanel()
	{
		return mainPanel;
	}


	public void aboutToBeClosed()
	{
		close();
	}

	/**
	 * The decorator is attached before the tree is filled, and the divider is restored after the
	 * panel exists.
	 */
	public void aboutToBeDisplayed()
	{
		controlProgramCanvas.addDecorator(this);
		populateTree();
		restoreSettings();
	}

	public String getName()
	{
		return "Structure";
	}

	private JPanel createTreePanel()
	{

		// The root is created once; populateTree replaces only its children, so treeModel and tree
		// keep this same root.
		root = new GenericTreeNode("LogicBuilder", true, this.info);
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// The lead path is null when the selection is cleared, and select(null) then
				// empties the text area; any other path's last component is cast to
				// LogicBuilderDebugTreeNode.
				TreePath path = e.getNewLeadSelectionPath();
				if (path == null)
					select(null);
				else
					select((LogicBuilderDebugTreeNode) path.getLastPathComponent());
			}
		});

		return DebugTreePanel.createLogicBuilderTreePanel(tree, languageInfo);
	}

	private JPanel createMainPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		panel.add(getButtons(), BorderLayout.NORTH);
		panel.add(splitter, BorderLayout.CENTER);

		splitter.setTopComponent(createTreePanel());
		splitter.setBottomComponent(getDebugInfoPanel());
		// Starting divider position in pixels; restoreSettings uses the current position as its
		// fallback when nothing is saved.
		splitter.setDividerLocation(300);

		return panel;
	}

	private Component getButtons()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton refreshButton = new JButton(new AbstractAction("Refresh")
		{
			public void actionPerformed(ActionEvent e)
			{
				populateTree();
			}
		});

		JButton showSelectedButton = new JButton(new AbstractAction("Show Selected Item")
		{
			public void actionPerformed(ActionEvent e)
			{
				showSelectedItem();
			}
		});

		JButton showControlProgramButton = new JButton(new AbstractAction("Show Current Control Program")
		{
			public void actionPerformed(ActionEvent e)
			{
				showCurrentControlProgram();
			}
		});

		panel.add(refreshButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(showControlProgramButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(showSelectedButton);
		// Trailing glue keeps the three buttons packed to the left.
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	private JPanel getDebugInfoPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		debugInfo = new JTextArea();
		JScrollPane scroll = new JScrollPane(debugInfo);
		debugInfo.setEditable(false);
		panel.add(scroll, BorderLayout.CENTER);

		Component optionsPanel = getDebugInfoOptionsPanel();
		panel.add(optionsPanel, BorderLayout.WEST);
		return panel;
	}

	private Component getDebugInfoOptionsPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// The action has no name, only an icon, so the tooltip is the button's only text.
		BuilderButton copyButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("resources/toolbar/copy.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				copyDebugInfo();
			}
		});
		copyButton.setToolTipText("Copy All Debug Details");
		panel.add(copyButton);
		panel.add(Box.createVerticalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return panel;
	}

	private void copyDebugInfo()
	{
		String text = debugInfo.getText();
		StringSelection stringSelection = new StringSelection(text);
		// A null owner means this panel gets no callback when other content replaces the
		// clipboard.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
	}

	/**
	 * Saves the divider before detaching, and runs from aboutToBeClosed.
	 */
	public void close()
	{
		saveSettings();
		controlProgramCanvas.removeDecorator(this);
	}

	private void select(LogicBuilderDebugTreeNode treeNode)
	{
		selectedNode = treeNode;
		// The enclosing block is found from the node's ancestors so that paintDecorator can tell
		// whether the selection belongs to the block now on screen.
		selectedLogicBlock = getLogicBlock(treeNode);
		// The repaint makes the canvas call paintDecorator again with the new selection.
		controlProgramCanvas.repaint();
		if (treeNode == null)
			debugInfo.setText("");
		else
			debugInfo.setText(treeNode.getDebugInfo());
        // Moving the caret to 0 scrolls the text area back to the top of the new text.
        debugInfo.setCaretPosition(0);
	}

	/**
	 * Walks upward starting at the parent, never the node itself. For a wire node under a
	 * LogicBlockTreeNode under a ControlProgramTreeNode, it returns that LogicBlockTreeNode's
	 * block. It returns null when no ancestor is a LogicBlockTreeNode.
	 */
	private LogicBlock getLogicBlock(TreeNode treeNode)
	{
		if (treeNode == null) return null;

		TreeNode parent = treeNode.getParent();

		while (parent != null)
		{
			if (parent instanceof LogicBlockTreeNode)
				return ((LogicBlockTreeNode) parent).getLogicBlock();
			parent = parent.getParent();
		}

		return null;
	}

	public void paintDecorator(Graphics2D g2d, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo info, ValueSetIdentifier valueSetIdentifier)
	{
		// The check is by reference, so it also passes when both values are null.
		if (selectedNode != null && selectedLogicBlock == currentLogicBlock)
			selectedNode.paintDecoration(g2d, zoomFactor, Color.magenta, info, valueSetIdentifier);
	}

	private void populateTree()
	{
		// The tree is rebuilt from scratch on each call, and nodes from the previous fill are
		// dropped.
		root.removeAllChildren();

		root.add(new LibrarianTreeNode(foundation.getRootLibrarian(), false, info));
		root.add(new ControlProgramViewInfoLordTreeNode(controlProgramViewInfoLord, false, info));

		ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		ControlProgramTreeNode currentControlProgramNode = null;
		// Adds a node for each control program in the order returned, and remembers the one that
		// is the current program by identity.
		for (Iterator iterator = foundation.getControlProgramLord().getCopyOfControlPrograms().iterator(); iterator.hasNext();)
		{
			ControlProgram controlProgram = (ControlProgram) iterator.next();
			ControlProgramTreeNode controlProgramTreeNode = new ControlProgramTreeNode(controlProgram, true, info);

			root.add(controlProgramTreeNode);

			if (controlProgram == currentControlProgram)
				currentControlProgramNode = controlProgramTreeNode;
		}

		// Tells the JTree that root's whole subtree changed; without it the view would keep
		// showing the old nodes.
		treeModel.nodeStructureChanged(root);
		DebugTreePanel.expandNode(tree, root);

		// When no control program matched, currentControlProgramNode stays null, findTreeNode then
		// returns null, and nothing below is expanded.
		if (controlProgramViewInfoLord.getCurrentLogicBlock() != null)
		{
			final ControlProgramTreeNode startingTreeNode = currentControlProgramNode;
			expandSelectedNodes(startingTreeNode, controlProgramViewInfoLord.getCurrentLogicBlock().getSelectionLord());
		}
	}

	/**
	 * The visitor sends each visited microblock, wire, label or figure to expand. Every found node
	 * is expanded and selected in turn, so the last element visited ends up selected. Afterward
	 * the tree scrolls to the focused object's node.
	 */
	private void expandSelectedNodes(final LogicBuilderDebugTreeNode startingTreeNode, SelectionLord selectionLord)
	{
		LogicListVisitor logicListVisitor = new LogicListVisitor()
		{
			public void visitingMicroblock(Microblock microblock)
			{
				expand(startingTreeNode, microblock);
			}

			public void visitingWire(Wire wire)
			{
				expand(startingTreeNode, wire);
			}

			public void visitingLabel(Label label)
			{
				expand(startingTreeNode, label);
			}

			public void visitingFigure(Figure figure)
			{
				expand(startingTreeNode, figure);
			}

		};

		selectionLord.visitElements(15, logicListVisitor);

		// Scrolls to the focused object even when the visit order left another element selected.
		LogicBuilderDebugTreeNode treeNode = findTreeNode(startingTreeNode, selectionLord.getFocusedObject(), true);
		if (treeNode != null)
			tree.scrollPathToVisible(new TreePath(treeNode.getPath()));
	}

	private void expand(LogicBuilderDebugTreeNode treeNode, Object object)
	{
		LogicBuilderDebugTreeNode childNode = findTreeNode(treeNode, object, true);

		if (childNode == null)
			return;

		expandFromParentToNode(childNode);
	}

	/**
	 * Recurses to the top first, so ancestors are expanded, scrolled to and selected from the root
	 * downward. Each setSelectionPath fires the tree listener, so select runs at every level and
	 * last for treeNode.
	 */
	private void expandFromParentToNode(LogicBuilderDebugTreeNode treeNode)
	{
		LogicBuilderDebugTreeNode parent = (LogicBuilderDebugTreeNode) treeNode.getParent();
		if (parent != null)
			expandFromParentToNode(parent);
		DebugTreePanel.expandNode(tree, treeNode);
		TreePath treePath = new TreePath(treeNode.getPath());
		tree.scrollPathToVisible(treePath);
		tree.setSelectionPath(treePath);
	}

	/**
	 * A depth-first search that matches a child's user object by reference and returns the first
	 * hit in child order; startingTreeNode itself is never compared. A non-matching
	 * JunctionContainerTreeNode is not descended into. When the flag is set, neither is a node
	 * whose searchChildrenNormally is false. For children A and B, a miss in A's subtree leaves
	 * childNode null, and the loop moves on to B.
	 */
	private LogicBuilderDebugTreeNode findTreeNode(LogicBuilderDebugTreeNode startingTreeNode, Object object, boolean obeySearchNormallyFlag)
	{
		if (startingTreeNode == null)
			return null;

		try
		{
			LogicBuilderDebugTreeNode childNode = null;

			for (Enumeration enumeration = startingTreeNode.children(); enumeration.hasMoreElements() && childNode == null; )
			{
				childNode = (LogicBuilderDebugTreeNode) enumeration.nextElement();
				if (childNode.getUserObject() != object)
				{
					if (!shouldRecursivelySearchNode(childNode))
						childNode = null;
					else if (obeySearchNormallyFlag)
					{
						if (childNode.searchChildrenNormally())
							childNode = findTreeNode(childNode, object, obeySearchNormallyFlag);
						else
							childNode = null;
					}
					else
						childNode = findTreeNode(childNode, object, obeySearchNormallyFlag);
				}
			}
			return childNode;
		}
		catch (Exception e)
		{
			// Any exception is printed and the search yields null.
			e.printStackTrace();
		}
		return null;
	}

	private boolean shouldRecursivelySearchNode(LogicBuilderDebugTreeNode treeNode)
	{
		// Junction containers can still match directly but are never searched inside.
		return !((treeNode instanceof JunctionContainerTreeNode));
	}

	private void showSelectedItem()
	{
		LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		if (logicBlock == null)
			return;
		Selectable object = logicBlock.getSelectionLord().getFocusedObject();
		if (object == null)
			return;
		// Searches from the root, so a node may be found under any control program, not only the
		// current one.
		LogicBuilderDebugTreeNode treeNode = findTreeNode(root, object, true);

		if (treeNode != null)
		{
			select(treeNode);
			// Expanding re-selects along the path through the listener, ending on treeNode.
			expandFromParentToNode(treeNode);
		}
	}

	private void showCurrentControlProgram()
	{
		ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if (controlProgram == null)
			return;
		// Matches the control program node whose user object is this program, searching from the
		// root.
		LogicBuilderDebugTreeNode treeNode = findTreeNode(root, controlProgram, true);
		if (treeNode == null)
			return;
		select(treeNode);
		expandFromParentToNode(treeNode);
	}

	private void saveSettings()
	{
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());

		prefs.putInt(SPLITTER_ID, splitter.getDividerLocation());
	}

	private void restoreSettings()
	{
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());

		// With no saved value, the position is left as it is.
		int location = prefs.getInt(SPLITTER_ID, splitter.getDividerLocation());
		splitter.setDividerLocation(location);
	}

	/**
	 * Updates only the block used by paintDecorator; the tree is not rebuilt and the canvas is not
	 * repainted here.
	 */
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
	{
		if (controlProgramViewInfo == null)
			currentLogicBlock = null;
		else
			currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
	}

	/**
	 * Does nothing; the tree changes only through Refresh or aboutToBeDisplayed.
	 */
	public void availableControlProgramsChanged()
	{
	}
}
