/*
 * Builds a Swing panel that shows two JDOM element trees side by side: the control elements on the
 * left and the experimental elements on the right. It has a tab of trees, a tab of flat lists
 * holding only elements that lack a partner or carry an error, and a details text area underneath.
 * populate stores both roots and the list of ElementAssociation objects, and each tree node and
 * list entry is tied to the association found for its element by identity in that list. Selecting
 * an element in any of the four views goes through handleSelection, which fills the details area
 * and selects the partner elements in the other views. Splitter positions and the chosen tab are
 * read from user Preferences at construction and written back only when closing is called.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonResults;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.DifferenceLevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The constructor builds every component, so the trees, lists and labels exist before populate is
 * called. populate must run before any code that calls getAssociatedElement, because that method
 * iterates elementAssociations.
 */
public class DOMComparatorPane {
	public static final String TREE_SPLITTER_PREF = "_tree-splitter";
	public static final String DETAILS_SPLITTER_PREF = "_details-splitter";
	public static final String LIST_SPLITTER_PREF = "_list-splitter";
	/**
	 * The renderers use these foreground colors only while the matching hide flag is false; a
	 * hidden ignored difference is drawn in the normal text color.
	 */
	public static final Color KNOWN_DIFFERENCE = Color.green.darker();
	public static final Color KNOWN_CASE_DIFFERENCE = Color.magenta;
	/**
	 * ERROR_COLOR marks elements whose association has an error, or whose partner is missing.
	 * NO_ASSOCIATION_COLOR marks elements that have no association at all.
	 */
	private final Color ERROR_COLOR = Color.red;
	private final Color NO_ASSOCIATION_COLOR = Color.cyan.darker();

	private JPanel mainPanel;
	private JSplitPane treeSplitter;
	private JSplitPane detailsSplitter;
	private JSplitPane listSplitter;
	private ElementRenderer elementRenderer = new ElementRenderer();
	private JTabbedPane tabbedPane;

	private JTree leftTree;
	private ElementTreeNode leftRoot;
	private JLabel leftTreeLabel;
	private JLabel leftListLabel;
	private JButton leftNextButton;
	private JButton leftPreviousButton;
	private JButton leftOpenButton;
	private JTree rightTree;
	private ElementTreeNode rightRoot;
	private JLabel rightTreeLabel;
	private JLabel rightListLabel;
	private JButton rightNextButton;
	private JButton rightPreviousButton;
	private JButton rightOpenButton;
	private JList leftList;
	private JList rightList;
	private JTextArea detailsTextArea;

	/**
	 * Prefix for every Preferences key, so several panes with different IDs keep separate layouts.
	 * For example, the ID "cmp" gives the key "cmp_tree-splitter".
	 */
	private String preferencesID;
	/**
	 * Asked once, during construction, whether each tree gets an open button; it also receives the
	 * clicks from those buttons.
	 */
	private DomComparatorPaneInteraction interaction;

	private String leftTreeText;
	private Element leftRootElement;
	private String rightTreeText;
	private Element rightRootElement;
	/**
	 * Raw list of EquipmentComparisonResults.ElementAssociation. Lookups compare elements with ==,
	 * so it must hold the same Element instances that were passed to populate.
	 */
	private List elementAssociations;
	/**
	 * Cleared while one view's selection is copied to the other views, so the selection listeners
	 * ignore the events those programmatic selections fire.
	 */
	private boolean enableSelectionSynchronization = true;
	private JPopupMenu treePopup;
	private String lastSearchedReferenceName = null;
	private boolean lastSearchMatchPartialAttribute = true;
	private boolean lastSearchFromRoot = false;
	/**
	 * Depth-first enumeration kept between calls, so a repeated search resumes after the previous
	 * match instead of starting again from the top.
	 */
	private Enumeration lastSearchEnumeration;
	private JTree lastSearchTree;
	/**
	 * Both flags start true, so ignored differences are hidden by default: they are left out of
	 * the lists, skipped by next and previous, and drawn uncolored.
	 */
	private boolean hideIgnoredDifferences = true;
	private boolean hideIgnoredCaseDifferences = true;
	/**
	 * The tree last clicked with any mouse button; the popup menu and the keyboard shortcuts act
	 * on it.
	 */
	private JTree activeTree;
	public static final String SELECTED_TAB_PREF = "_selected-tab";

	/**
	 * setupUI must come before restoreSettings, because the defaults for each preference are the
	 * divider locations and tab index that setupUI has just set.
	 */
	public DOMComparatorPane(LanguageInfo languageInfo, String preferencesID, DomComparatorPaneInteraction interaction) {
		this.preferencesID = preferencesID;
		this.interaction = interaction;
		setupUI(languageInfo);
		restoreSettings();
	}

	/**
	 * This is the only place settings are saved, so the owner must call it when the pane goes
	 * away, or layout changes are lost.
	 */
	public void closing() {
		saveSettings();
	}

	/**
	 * Stores all inputs and then rebuilds both trees and both lists from scratch. The labels above
	 * the trees and the lists both show the texts given here.
	 */
	public void populate(String leftTreeText, Element leftRootElement, String rightTreeText, Element rightRootElement, List elementAssociations) {
		this.leftTreeText = leftTreeText;
		this.leftRootElement = leftRootElement;
		this.rightTreeText = rightTreeText;
		this.rightRootElement = rightRootElement;
		this.elementAssociations = elementAssociations;
		repopulate();
	}

	/**
	 * Both visible roots are hidden ElementTreeNode placeholders; each receives one child node for
	 * its root element, so each real document starts one level below the invisible root.
	 */
	private void repopulate() {
		leftTreeLabel.setText(leftTreeText);
		rightTreeLabel.setText(rightTreeText);
		leftListLabel.setText(leftTreeText);
		rightListLabel.setText(rightTreeText);

		// Children are removed and the model is notified before the rebuild, so the tree does not
		// keep rows for nodes that no longer exist.
		leftRoot.removeAllChildren();
		rightRoot.removeAllChildren();
		((DefaultTreeModel)leftTree.getModel()).nodeStructureChanged(leftRoot);
		((DefaultTreeModel)rightTree.getModel()).nodeStructureChanged(rightRoot);
		populateTree(leftTree, leftRoot, leftRootElement);
		populateTree(rightTree, rightRoot, rightRootElement);
		repopulateList();
	}

	/**
	 * Rebuilds only the lists. hideDifferences uses it on its own, because the list contents
	 * depend on the hide flags and the trees do not.
	 */
	private void repopulateList() {
		((DefaultListModel)leftList.getModel()).clear();
		((DefaultListModel)rightList.getModel()).clear();
		populateList(leftRootElement, (DefaultListModel) leftList.getModel());
		populateList(rightRootElement, (DefaultListModel) rightList.getModel());
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * The details splitter has a resize weight of 1.0, so extra height goes to the tabs and the
	 * details area keeps its size. The initial 500 pixels may be overridden by restoreSettings.
	 */
	private void setupUI(LanguageInfo languageInfo) {
		mainPanel = new JPanel(new BorderLayout());
		tabbedPane = new JTabbedPane();
		tabbedPane.add("Structured Differences", getTreePane(languageInfo));
		tabbedPane.add("Listed Differences", getListPane());
		detailsSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		detailsSplitter.setResizeWeight(1.0);
		detailsSplitter.setTopComponent(tabbedPane);
		detailsSplitter.setBottomComponent(getDetailsPanel(languageInfo));
		detailsSplitter.setDividerLocation(500);
		mainPanel.add(detailsSplitter, BorderLayout.CENTER);
		setupPopup();
	}

	private Component getTreePane(LanguageInfo languageInfo) {
		treeSplitter = new JSplitPane();
		treeSplitter.setLeftComponent(getLeftTree(languageInfo));
		treeSplitter.setRightComponent(getRightTree(languageInfo));
		treeSplitter.setDividerLocation(200);
		return treeSplitter;
	}

	private Component getLeftTree(LanguageInfo languageInfo) {
		leftTreeLabel = new JLabel();
		leftRoot = new ElementTreeNode();
		leftTree = new JTree(leftRoot);
		leftNextButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-down.png", null, null, null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				next(true);
			}
		}, languageInfo, 2);
		leftPreviousButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-up.png", null, null, null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				previous(true);
			}
		}, languageInfo, 2);
		// When the interaction declines, leftOpenButton stays null; getTopPanel checks for null
		// and leaves the button out.
		if (interaction.hasLeftOpenButton()) {
			leftOpenButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/open.gif", null, "open-in-logicbuilder", null) {
				@Override
				public void actionPerformed(ActionEvent e) {
					interaction.openLeftDOM();
				}
			}, languageInfo, 2);
		}
		return createTreePanel(languageInfo, leftTree, leftTreeLabel, leftNextButton, leftPreviousButton, leftOpenButton);
	}

	private Component getRightTree(LanguageInfo languageInfo) {
		rightTreeLabel = new JLabel();
		rightRoot = new ElementTreeNode();
		rightTree = new JTree(rightRoot);
		rightNextButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-down.png", null, null, null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				next(false);
			}
		}, languageInfo, 2);
		rightPreviousButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-up.png", null, null, null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				previous(false);
			}
		}, languageInfo, 2);
		if (interaction.hasRightOpenButton()) {
			rightOpenButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/open.gif", null, "open-in-logicbuilder", null) {
				@Override
				public void actionPerformed(ActionEvent e) {
					interaction.openRightDOM();
				}
			}, languageInfo, 2);
		}
		return createTreePanel(languageInfo, rightTree, rightTreeLabel, rightNextButton, rightPreviousButton, rightOpenButton);
	}

	/**
	 * Each side's panel has its label and button row at the top and the scrolling tree below.
	 */
	private Component createTreePanel(LanguageInfo languageInfo, JTree tree, JLabel label, JButton nextButton, JButton previousButton, JButton openButton) {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(getTopPanel(label, nextButton, previousButton, openButton), BorderLayout.NORTH);
		mainPanel.add(getTreePanel(tree, languageInfo), BorderLayout.CENTER);
		return mainPanel;
	}

	/**
	 * One ElementRenderer instance is shared by both trees. The tree is registered with the
	 * ToolTipManager because JTree shows renderer tooltips only when registered.
	 */
	private Component getTreePanel(JTree tree, LanguageInfo languageInfo) {
		JScrollPane scroll = new JScrollPane(tree);
		tree.setCellRenderer(elementRenderer);
		tree.setRootVisible(false);
		ToolTipManager.sharedInstance().registerComponent(tree);

		ImageIcon collapsed = languageInfo.getImageIcon("resources/tree/collapsed.gif");
		ImageIcon expanded = languageInfo.getImageIcon("resources/tree/expanded.gif");
		DebugTreePanel.setTreeExpansionImages(tree, collapsed, expanded);

		// The association of the new lead node drives the other views. A node with no association
		// passes null, which blanks the details and clears the selection in the other three views.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (!enableSelectionSynchronization)
					return;
				// The lead path is null when the selection is cleared; that case leaves the
				// details and the other views as they are.
				TreePath newLeadSelectionPath = e.getNewLeadSelectionPath();
				if (newLeadSelectionPath == null)
					return;
				ElementTreeNode node = (ElementTreeNode) newLeadSelectionPath.getLastPathComponent();
				handleSelection(node.associatedElement, (Component) e.getSource());
			}
		});
		return scroll;
	}

	/**
	 * The text area is read-only and wraps at word boundaries. Horizontal scrolling is disabled,
	 * so long attribute lists wrap instead of widening the area.
	 */
	private Component getDetailsPanel(LanguageInfo languageInfo) {
		JPanel mainPanel = new JPanel(new BorderLayout());
		detailsTextArea = new JTextArea();
		JScrollPane scroll = new JScrollPane(detailsTextArea);
		detailsTextArea.setEditable(false);
		detailsTextArea.setWrapStyleWord(true);
		detailsTextArea.setLineWrap(true);
		// The wide preferred width lets the scroll pane take whatever width the layout offers; its
		// 200-pixel height sets the starting size of the details area.
		scroll.setPreferredSize(new Dimension(Integer.MAX_VALUE, 200));
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(scroll, BorderLayout.CENTER);
		mainPanel.add(getDetailsSidePanel(languageInfo), BorderLayout.WEST);
		return mainPanel;
	}

	private Component getDetailsSidePanel(LanguageInfo languageInfo) {
		JPanel sidePanel = new JPanel();
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
		JButton copyButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/copy.gif", null, null, null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyCurrentDetails();
			}
		}, languageInfo, 2);
		sidePanel.add(copyButton);
		sidePanel.add(Box.createVerticalGlue());
		sidePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return sidePanel;
	}

	/**
	 * The label sits above the button row: previous, next, and then the optional open button. The
	 * trailing glue keeps the buttons packed to the left.
	 */
	private Component getTopPanel(JLabel label, JButton nextButton, JButton previousButton, JButton openButton) {
		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		topPanel.add(label, BorderLayout.NORTH);
		topPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(previousButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(nextButton);
		if (openButton != null) {
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(openButton);
		}
		buttonPanel.add(Box.createHorizontalGlue());

		topPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		Insets emptyInsets = new Insets(0, 0, 0, 0);
		// The navigation buttons get empty margins and no border, so they are no larger than their
		// icons.
		nextButton.setMargin(emptyInsets);
		previousButton.setMargin(emptyInsets);
		nextButton.setBorder(null);
		previousButton.setBorder(null);
		return topPanel;
	}

	/**
	 * Both lists use DefaultListModel, which repopulateList and selectElementInList cast to.
	 * setupList then installs a renderer built from each list's own colors.
	 */
	private Component getListPane() {
		DefaultListModel leftModel = new DefaultListModel();
		DefaultListModel rightModel = new DefaultListModel();
		leftList = new JList(leftModel);
		rightList = new JList(rightModel);
		leftListLabel = new JLabel();
		rightListLabel = new JLabel();
		ListElementRenderer listElementRenderer = new ListElementRenderer(leftList);
		leftList.setCellRenderer(listElementRenderer);
		rightList.setCellRenderer(listElementRenderer);

		listSplitter = new JSplitPane();
		listSplitter.setLeftComponent(setupList(leftList, leftListLabel));
		listSplitter.setRightComponent(setupList(rightList, rightListLabel));
		listSplitter.setDividerLocation(300);
		return listSplitter;
	}

	/**
	 * The list allows only single selection, because selectElementInList and the listener each
	 * deal with one selected holder.
	 */
	private JComponent setupList(JList list, JLabel label) {
		ListElementRenderer listElementRenderer = new ListElementRenderer(list);
		list.setCellRenderer(listElementRenderer);
		list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The listener mirrors the tree listener and passes the holder's association, which may be
		// null for an unmatched element.
		ListSelectionListener listener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				if (!enableSelectionSynchronization) return;
				// Events fired while the selection is still adjusting are skipped, so the views
				// synchronize once per finished change rather than on every intermediate step.
				if (listSelectionEvent.getValueIsAdjusting())
					return;
				JList list = (JList) listSelectionEvent.getSource();
				ListElementHolder elementHolder = (ListElementHolder) list.getSelectedValue();
				if (elementHolder == null) return;
				handleSelection(elementHolder.elementAssociation, (Component) list);
			}
		};
		list.addListSelectionListener(listener);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(label, BorderLayout.NORTH);
		label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		return panel;
	}

	/**
	 * After building the nodes, every branch is expanded, so all rows exist for next, previous and
	 * the scrolling in selectNodeInTree.
	 */
	private void populateTree(JTree tree, DefaultMutableTreeNode rootTreeNode, Element rootElement) {
		rootTreeNode.removeAllChildren();
		populateSubNodes(rootTreeNode, rootElement);
		((DefaultTreeModel)tree.getModel()).nodeStructureChanged(rootTreeNode);
		expandAll(tree, rootTreeNode);
	}

	/**
	 * Recurses in document order, creating one node per element, with each element's association
	 * looked up when its node is created. Each lookup is a linear scan, so building a tree costs
	 * elements times associations.
	 */
	private void populateSubNodes(DefaultMutableTreeNode treeNodeParent, Element element) {
		EquipmentComparisonResults.ElementAssociation associatedElement = getAssociatedElement(element);
		ElementTreeNode elementTreeNode = new ElementTreeNode(element, associatedElement);
		treeNodeParent.add(elementTreeNode);
		for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext(); ) {
			Element childElement = (Element) iterator.next();
			populateSubNodes(elementTreeNode, childElement);
		}
	}

	/**
	 * Walks the elements in preorder, so list order follows document order. An element with no
	 * association is always listed. An associated element is listed when its partner is missing or
	 * it has an error, unless shouldBeAddedToList filters it out. Matched elements without an
	 * error never appear.
	 */
	private void populateList(Element element, DefaultListModel model) {
		EquipmentComparisonResults.ElementAssociation associatedElement = getAssociatedElement(element);
		if (associatedElement == null) {
			model.addElement(new ListElementHolder(element, associatedElement));
		}
		else if (associatedElement.getOtherElement(element) == null || associatedElement.hasError) {
			if (shouldBeAddedToList(associatedElement))
				model.addElement(new ListElementHolder(element, associatedElement));
		}
		for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext(); ) {
			Element childElement = (Element) iterator.next();
			populateList(childElement, model);
		}
	}

	/**
	 * Filters by difference level only. An IgnoredDifference is dropped while
	 * hideIgnoredDifferences is true, and an IgnoredCaseDifference is dropped while
	 * hideIgnoredCaseDifferences is true; any other level passes.
	 */
	private boolean shouldBeAddedToList(EquipmentComparisonResults.ElementAssociation associatedElement) {
		if (associatedElement.differenceLevel == DifferenceLevel.IgnoredDifference && hideIgnoredDifferences)
			return false;
		if (associatedElement.differenceLevel == DifferenceLevel.IgnoredCaseDifference && hideIgnoredCaseDifferences)
			return false;
		return true;
	}

	/**
	 * Expanding every node in breadth-first order opens parents before their children. JTree
	 * ignores expandPath for leaf paths, so calling it on leaves is harmless.
	 */
	public void expandAll(JTree tree, DefaultMutableTreeNode root) {
		expandBranch(tree, root);
	}

	public void expandBranch(JTree tree, DefaultMutableTreeNode node) {
		if (node == null) return;
		Enumeration enumerator = node.breadthFirstEnumeration();
		while (enumerator.hasMoreElements()) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumerator.nextElement();
			TreePath path = new TreePath(treeNode.getPath());
			tree.expandPath(path);
		}
	}

	/**
	 * Each getInt falls back to the value currently in the component, so on first use the layout
	 * from setupUI (200, 500, 300, and the first tab) is kept.
	 */
	private void restoreSettings() {
		Preferences prefs = Preferences.userRoot();
		int splitterLocation = prefs.getInt(preferencesID + TREE_SPLITTER_PREF, treeSplitter.getDividerLocation());
		treeSplitter.setDividerLocation(splitterLocation);
		splitterLocation = prefs.getInt(preferencesID + DETAILS_SPLITTER_PREF, detailsSplitter.getDividerLocation());
		detailsSplitter.setDividerLocation(splitterLocation);
		splitterLocation = prefs.getInt(preferencesID + LIST_SPLITTER_PREF, listSplitter.getDividerLocation());
		listSplitter.setDividerLocation(splitterLocation);
		int selectedTab = prefs.getInt(preferencesID + SELECTED_TAB_PREF, tabbedPane.getSelectedIndex());
		tabbedPane.setSelectedIndex(selectedTab);
	}

	/**
	 * Writes under Preferences.userRoot, using the same four keys that restoreSettings reads.
	 */
	private void saveSettings() {
		Preferences prefs = Preferences.userRoot();
		prefs.putInt(preferencesID + TREE_SPLITTER_PREF, treeSplitter.getDividerLocation());
		prefs.putInt(preferencesID + DETAILS_SPLITTER_PREF, detailsSplitter.getDividerLocation());
		prefs.putInt(preferencesID + LIST_SPLITTER_PREF, listSplitter.getDividerLocation());
		prefs.putInt(preferencesID + SELECTED_TAB_PREF, tabbedPane.getSelectedIndex());
	}

	private void clearDetails() {
		detailsTextArea.setText(" ");
	}

	/**
	 * Details and the cross-view selection are handled separately. A null association still
	 * reaches selectElementInAllLocations, where it clears the selection in the other views.
	 */
	private void handleSelection(EquipmentComparisonResults.ElementAssociation elementAssociation, Component sourceComponent) {
		if (elementAssociation == null)
			clearDetails();
		else {
			showDetails(elementAssociation);
		}
		selectElementInAllLocations(elementAssociation, sourceComponent);
	}

	/**
	 * Left and right are labelled with the texts given to populate. An absent side shows
	 * "[Missing]". The difference level and message are appended only when the trimmed message is
	 * not empty.
	 */
	private void showDetails(EquipmentComparisonResults.ElementAssociation elementAssociation) {
		String leftNodeText;
		if (elementAssociation.controlElement != null) {
			leftNodeText = createText(elementAssociation.controlElement);
		}
		else
			leftNodeText = "[Missing]";
		String rightNodeText;
		if (elementAssociation.experimentalElement != null) {
			rightNodeText = createText(elementAssociation.experimentalElement);
		}
		else
			rightNodeText = "[Missing]";
		// Gives a layout such as "Left:\n<elem ...>\n\nRight:\n[Missing]", optionally followed by
		// "\n\n<level>\nError Details:\n<message>".
		String details = leftTreeText + ":\n" + leftNodeText + "\n\n" + rightTreeText + ":\n" + rightNodeText;
		if (!elementAssociation.message.trim().equals("")) {
			details += "\n\n" + elementAssociation.differenceLevel + "\nError Details:\n" + elementAssociation.message;
		}
		detailsTextArea.setText(details);
		detailsTextArea.setCaretPosition(0);
	}

	/**
	 * The control element is selected on the left side and the experimental element on the right,
	 * in both the trees and the lists.
	 */
	private void selectElementInAllLocations(EquipmentComparisonResults.ElementAssociation elementAssociation, Component sourceComponent) {
		Element leftElement = null;
		Element rightElement = null;
		if (elementAssociation != null) {
			leftElement = elementAssociation.controlElement;
			rightElement = elementAssociation.experimentalElement;
		}
		// While the flag is false, the selection events fired by setSelectionPath and
		// setSelectedIndex return early in both listeners. Without it, each programmatic selection
		// would start another round of synchronization.
		enableSelectionSynchronization = false;
		try {
			selectElementInTree(leftTree, leftElement, sourceComponent);
			selectElementInTree(rightTree, rightElement, sourceComponent);
			selectElementInList(leftList, leftElement, sourceComponent);
			selectElementInList(rightList, rightElement, sourceComponent);
		}
		catch (Exception e) {
			// A failure in any view is printed, and the following line still runs, so
			// synchronization is not left switched off.
			e.printStackTrace();
		}
		enableSelectionSynchronization = true;
	}

	/**
	 * The view the user clicked is skipped, so its own selection is not overwritten. When the
	 * element has no node, for example a null partner, the tree's selection is cleared.
	 */
	private void selectElementInTree(JTree tree, Element element, Component sourceComponent) {
		if (sourceComponent == tree)
			return;
		ElementTreeNode treeNode = getElementTreeNode(tree, element);
		if (treeNode == null) {
			tree.clearSelection();
			return;
		}
		TreePath treePath = new TreePath(treeNode.getPath());
		selectNodeInTree(tree, treePath);
	}

	/**
	 * Setting x to 0 before scrolling keeps the left edge of the tree in view, so deep nodes do
	 * not scroll the tree sideways.
	 */
	private void selectNodeInTree(JTree tree, TreePath treePath) {
		tree.setSelectionPath(treePath);
		Rectangle pathBounds = tree.getPathBounds(treePath);
		pathBounds.x = 0;
		tree.scrollRectToVisible(pathBounds);
	}
	/**
	 * indexOf finds the exact holder returned by getElementHolder, so the index matches the row
	 * being scrolled to. As with trees, the source list is skipped and a missing element clears
	 * the selection.
	 */
	private void selectElementInList(JList list, Element element, Component sourceComponent) {
		if (sourceComponent == list)
			return;
		ListElementHolder elementHolder = getElementHolder(list, element);
		if (elementHolder == null) {
			list.clearSelection();
			return;
		}
		int index = ((DefaultListModel) list.getModel()).indexOf(elementHolder);
		list.setSelectedIndex(index);
		Rectangle cellBounds = list.getCellBounds(index, index);
		cellBounds.x = 0;
		list.scrollRectToVisible(cellBounds);
	}

	/**
	 * Returns the first association whose control or experimental element is this exact instance,
	 * or null when none matches or the element is null.
	 */
	public EquipmentComparisonResults.ElementAssociation getAssociatedElement(Element element) {
		if (element == null)
			return null;
		EquipmentComparisonResults.ElementAssociation association = null;
		// The loop assigns each candidate and then resets it to null when it does not match; the
		// non-null check in the loop condition ends the scan at the first hit.
		for (Iterator iterator = elementAssociations.iterator(); iterator.hasNext() && association == null; ) {
			association = (EquipmentComparisonResults.ElementAssociation) iterator.next();
			if (association.controlElement != element && association.experimentalElement != element)
				association = null;
		}
		return association;
	}

	/**
	 * Searches breadth-first from the model root and compares elements by identity. It returns
	 * null for a null element or when the element is not in this tree.
	 */
	public ElementTreeNode getElementTreeNode(JTree tree, Element element) {
		if (element == null) {
			return null;
		}
		ElementTreeNode root = (ElementTreeNode) tree.getModel().getRoot();
		if (element == root.getElement())
			return root;
		Enumeration enumeration = root.breadthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			ElementTreeNode childNode = (ElementTreeNode) enumeration.nextElement();
			if (element == childNode.getElement()) {
				return childNode;
			}
		}
		return null;
	}

	/**
	 * Scans the list model in order and returns the holder for this exact element instance.
	 * Filtered-out elements have no holder and yield null.
	 */
	public ListElementHolder getElementHolder(JList list, Element element) {
		if (element == null)
			return null;
		for (int index = 0; index < list.getModel().getSize(); index++)
		{
			ListElementHolder holder = (ListElementHolder) list.getModel().getElementAt(index);
			if (holder.element == element)
				return holder;
		}
		return null;
	}

	/**
	 * Supplies the pane's optional open actions: the two has methods decide at construction
	 * whether each tree gets an open button, and the open methods run when those buttons are
	 * clicked.
	 */
	public static interface DomComparatorPaneInteraction {
		boolean hasLeftOpenButton();
		boolean hasRightOpenButton();
		void openLeftDOM();
		void openRightDOM();
	}

	/**
	 * The tree node keeps the element as its user object. Its label text is computed once, and
	 * hasVisibleError marks the rows where next and previous stop.
	 */
	private class ElementTreeNode extends DefaultMutableTreeNode {
		private String text;
		private EquipmentComparisonResults.ElementAssociation associatedElement;
		public boolean hasVisibleError = false;

		/**
		 * The invisible root holds no element; it is given an association with two null elements
		 * at NoDifference rather than null.
		 */
		public ElementTreeNode() {
			text = "root";
			associatedElement = new EquipmentComparisonResults.ElementAssociation(null, null, DifferenceLevel.NoDifference);
		}

		public ElementTreeNode(Element element, EquipmentComparisonResults.ElementAssociation associatedElement) {
			super(element);
			this.associatedElement = associatedElement;
			text = createText(element);
			initializeHasError();
		}

		/**
		 * The rules: no association means visible; an association without an error means not
		 * visible; an ignored or ignored-case difference is visible only while its hide flag is
		 * false; any other erroring association is visible. hideDifferences calls this again for
		 * every node.
		 */
		private void initializeHasError() {
			if (associatedElement == null)
				hasVisibleError = true;
			else if (!associatedElement.hasError)
				hasVisibleError = false;
			else if (associatedElement.differenceLevel == DifferenceLevel.IgnoredDifference)
				hasVisibleError = !hideIgnoredDifferences;
			else if (associatedElement.differenceLevel == DifferenceLevel.IgnoredCaseDifference)
				hasVisibleError = !hideIgnoredCaseDifferences;
			else
				hasVisibleError = true;
		}

		/**
		 * Both a null association and any exception from the lookup yield null, which the renderer
		 * treats as a missing partner.
		 */
		private Element getOtherElement() {
			try {
				return associatedElement.getOtherElement(getElement());

			}
			catch (Exception e) {
				return null;
			}
		}

		public String toString() {
			return text;
		}

		public Element getElement() {
			return (Element) getUserObject();
		}

		public String getDetails() {
			if (associatedElement == null)
				return "";
			return associatedElement.message;
		}
	}

	/**
	 * A single panel and label are reused for every row. Each call therefore resets the
	 * background, foreground and border before applying the association color.
	 */
	private class ElementRenderer implements TreeCellRenderer {
		public JPanel panel = new JPanel();
		private JLabel label = new JLabel();
		private Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
		private Color textForegroundColor = UIManager.getColor("Tree.textForeground");
		private Color selectedButNoFocusBackgroundColor = new Color(207, 207, 207);
		private Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBackground");
		private Color selectedForegroundColor = UIManager.getColor("Tree.selectionForeground");
		private Border selectedBorder = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor, 1);
		private Border notSelectedBorder = BorderFactory.createLineBorder(textBackgroundColor, 1);

		public ElementRenderer() {
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.add(label);
		}

		/**
		 * The foreground is first set from the selection state and then overridden by the
		 * association state, so error and difference colors show even on selected rows.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			ElementTreeNode node = (ElementTreeNode) value;
			label.setText(node.toString());
			label.setForeground(textForegroundColor);
			if (selected) {
				if (hasFocus)
					panel.setBackground(selectedHasFocusBackgroundColor);
				else
					panel.setBackground(selectedButNoFocusBackgroundColor);
				label.setForeground(selectedForegroundColor);
				label.setBorder(selectedBorder);
			}
			else {
				panel.setBackground(textBackgroundColor);
				label.setForeground(textForegroundColor);
				if (hasFocus)
					label.setBorder(selectedBorder);
				else
					label.setBorder(notSelectedBorder);
			} if (node.associatedElement == null)
				label.setForeground(NO_ASSOCIATION_COLOR);
			else {
				// Ignored differences are colored only while they are not hidden. Otherwise a row
				// turns red when its partner is missing or its association has an error.
				if (node.associatedElement.differenceLevel == DifferenceLevel.IgnoredDifference) {
					if (hideIgnoredDifferences)
						label.setForeground(textForegroundColor);
					else
						label.setForeground(KNOWN_DIFFERENCE);
				}
				else if (node.associatedElement.differenceLevel == DifferenceLevel.IgnoredCaseDifference) {if (hideIgnoredCaseDifferences)
					label.setForeground(textForegroundColor);
				else
					label.setForeground(KNOWN_CASE_DIFFERENCE);
				}
				else if (node.getOtherElement() == null || node.associatedElement.hasError)
					label.setForeground(ERROR_COLOR);
				// The association message becomes the tooltip; the ToolTipManager registration in
				// getTreePanel makes it appear.
				label.setToolTipText(node.associatedElement.message);
			}
			// The label text and border change on every call, so the reused panel is revalidated
			// so that its layout follows the new size.
			panel.invalidate();
			panel.revalidate();
			return panel;
		}
	}

	/**
	 * Pairs an element with its association (which may be null) for a list row; the renderer and
	 * the selection code read both fields directly.
	 */
	private class ListElementHolder {
		public Element element;
		public EquipmentComparisonResults.ElementAssociation elementAssociation;

		public ListElementHolder(Element element, EquipmentComparisonResults.ElementAssociation elementAssociation) {
			this.element = element;
			this.elementAssociation = elementAssociation;
		}
	}

	/**
	 * The borders are built from the colors of the list given to the constructor, so each list
	 * needs its own renderer instance.
	 */
	private class ListElementRenderer implements ListCellRenderer {
		private JPanel panel = new JPanel();
		private JLabel label = new JLabel();
		private Border focusedBorder;
		private Border notFocusedBorder;

		public ListElementRenderer(JList list) {
			focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
			notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.add(label);
			panel.add(Box.createHorizontalGlue());
		}

		/**
		 * The same panel is reused for each row. The glue after the label keeps the text
		 * left-aligned, and the panel is validated each time so the label's new text is laid out.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			ListElementHolder holder = (ListElementHolder) value;
			label.setForeground(getLabelColor(holder));

			label.setText(createText(holder.element));
			if (isSelected) {
				panel.setBackground(list.getSelectionBackground());
			}
			else {
				panel.setBackground(list.getBackground());
			}
			if (cellHasFocus) {
				panel.setBorder(focusedBorder);
			}
			else {
				panel.setBorder(notFocusedBorder);
			}
			label.invalidate();
			panel.invalidate();
			panel.validate();
			return panel;
		}

		/**
		 * Rows with no association are cyan; NoDifference rows are black. Ignored rows that are
		 * shown take the known-difference colors, and every other level is red.
		 */
		private Color getLabelColor(ListElementHolder holder) {
			if (holder.elementAssociation == null) {
				return NO_ASSOCIATION_COLOR;
			}
			else if (holder.elementAssociation.differenceLevel == DifferenceLevel.NoDifference) {
				return Color.black;
			}
			else if (holder.elementAssociation.differenceLevel == DifferenceLevel.IgnoredDifference && !hideIgnoredDifferences) {
				return KNOWN_DIFFERENCE;
			}
			else if (holder.elementAssociation.differenceLevel == DifferenceLevel.IgnoredCaseDifference && !hideIgnoredCaseDifferences) {
				return KNOWN_CASE_DIFFERENCE;
			}
			else
				return ERROR_COLOR;
		}
	}

	/**
	 * Renders an element as an abbreviated start tag followed by its trimmed text. For example,
	 * name point, reference-name A, value 1, type t and text hello gives `<point
	 * reference-name="A"  value="1"  type="t" > hello`.
	 */
	private String createText(Element element) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<" + element.getName() + " ");
		String referenceName = element.getAttributeValue("reference-name");
		if (referenceName != null)
			buffer.append(" reference-name=\"" + referenceName + "\" ");
		String value = element.getAttributeValue("value");
		if (value != null)
			buffer.append(" value=\"" + value + "\" ");
		// reference-name and value are written first; the loop then adds the remaining attributes
		// in the order JDOM returns them.
		for (Iterator iterator = element.getAttributes().iterator(); iterator.hasNext(); ) {
			Attribute attributeObject = (Attribute) iterator.next();
			String attribute = attributeObject.getName();
			// The check ignores case, so an attribute named Value is skipped here, although the
			// exact-case lookup above does not print it either.
			if (attribute.equalsIgnoreCase("reference-name") || attribute.equalsIgnoreCase("value"))
				continue;
			String attributeValue = element.getAttributeValue(attribute);
			buffer.append(" " + attribute + "=\"" + attributeValue + "\" ");
		}
		buffer.append("> ");
		buffer.append(element.getText().trim());
		return buffer.toString();
	}
	/**
	 * Finds the first row after the selection whose node has hasVisibleError. For example, with
	 * row 3 selected and rows 4 and 5 clean, row 6 is chosen if it has an error. If no later row
	 * qualifies, the selection is left unchanged.
	 */
	private void next(boolean isLeftTree) {
		JTree tree;
		if (isLeftTree)
			tree = leftTree;
		else
			tree = rightTree;
		int[] selectionRows = tree.getSelectionRows();
		int totalRowCount = tree.getRowCount();
		// with no selection, start just before the first row
		int selection = -1;
		// Only the first entry of the selection-row array is used.
		if (selectionRows != null)
			selection = selectionRows[0];
		TreePath path = null;
		// selectNodeInTree fires the tree's selection listener while synchronization is on, so
		// stepping to a row also updates the details and the other views.
		for (int index = selection + 1; path == null && index < totalRowCount; index++) {
			path = tree.getPathForRow(index);
			ElementTreeNode node = (ElementTreeNode) path.getLastPathComponent();
			if (!node.hasVisibleError)
				path = null;
		}
		if (path != null) {
			selectNodeInTree(tree, path);
		}
	}

	/**
	 * Mirrors next, scanning upward. Without a selection, the scan starts at totalRowCount, so the
	 * first row checked is the last row.
	 */
	private void previous(boolean isLeftTree) {
		JTree tree;
		if (isLeftTree)
			tree = leftTree;
		else
			tree = rightTree;
		int[] selectionRows = tree.getSelectionRows();
		int totalRowCount = tree.getRowCount();
		int selection = totalRowCount;
		if (selectionRows != null)
			selection = selectionRows[0];
		TreePath path = null;
		for (int index = selection - 1; path == null && index >= 0; index--) {
			path = tree.getPathForRow(index);
			ElementTreeNode node = (ElementTreeNode) path.getLastPathComponent();
			if (!node.hasVisibleError)
				path = null;
		}
		if (path != null) {
			selectNodeInTree(tree, path);
		}
	}

	/**
	 * Copies whatever the details area currently holds, including the single space left by
	 * clearDetails.
	 */
	private void copyCurrentDetails() {
		String text = detailsTextArea.getText();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection selection = new StringSelection(text);
		clipboard.setContents(selection, null);
	}

	/**
	 * A single popup and a single key listener serve both trees; each works on activeTree, which
	 * the mouse listener updates.
	 */
	private void setupPopup() {
		treePopup = new JPopupMenu();
		treePopup.add(new JMenuItem(new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				copySelectedNode(activeTree);
			}
		}));
		treePopup.addSeparator();
		treePopup.add(new JMenuItem(new AbstractAction("Find...") {
			public void actionPerformed(ActionEvent e) {
				find(activeTree);
			}
		}));
		MouseAdapter popupMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Any mouse button makes the clicked tree active, so a plain click also sets the
				// target for the keyboard shortcuts.
				if (e.getSource() == leftTree)
					activeTree = leftTree;
				else if (e.getSource() == rightTree)
					activeTree = rightTree;

				// BUTTON3 is the secondary button; the popup opens at the click position inside
				// the tree.
				if (e.getButton() == MouseEvent.BUTTON3) {
					treePopup.show((Component) e.getSource(), e.getX(), e.getY());
				}
			}
		};
		KeyAdapter keyListener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// F3 or F opens the find dialog when Ctrl is held; without Ctrl, either key
				// repeats the last search.
				if (e.getKeyCode() == KeyEvent.VK_F3 || e.getKeyCode() == KeyEvent.VK_F) {
					if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
						find(activeTree);
					}
					else {
						repeatLastSearch();
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
					repeatLastSearch();
				}
			}
		};
		leftTree.addMouseListener(popupMouseAdapter);
		rightTree.addMouseListener(popupMouseAdapter);
		leftTree.addKeyListener(keyListener);
		rightTree.addKeyListener(keyListener);
	}

	/**
	 * Records the tree for repeatLastSearch, shows a modal dialog prefilled with the previous
	 * search, and on OK searches element names and all attribute values. Cancel leaves every
	 * remembered setting unchanged.
	 */
	private void find(JTree tree) {
		lastSearchTree = tree;
		ElementTreeNode root;
		if (tree == leftTree)
			root = leftRoot;
		else
			root = rightRoot;
		if (root == null)
			return;
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Enter a value to find:");
		final JTextField textField = new JTextField(lastSearchedReferenceName);
		JCheckBox partialMatchCheckBox = new JCheckBox("Match Partial Attributes", lastSearchMatchPartialAttribute);
		JCheckBox searchFromRootNodeCheckBox = new JCheckBox("Search From Root", lastSearchFromRoot);
		panel.add(label);
		panel.add(textField);
		panel.add(partialMatchCheckBox);
		panel.add(searchFromRootNodeCheckBox);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		textField.setAlignmentX(Component.LEFT_ALIGNMENT);
		partialMatchCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchFromRootNodeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		// showOptionDialog blocks until the dialog closes. The focus request is queued, so it runs
		// once the dialog is showing, with the previous text preselected so typing replaces it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textField.requestFocus();
				textField.selectAll();
			}
		});
		int result = JOptionPane.showOptionDialog(getMainPanel(), panel, "Find", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (result != JOptionPane.OK_OPTION)
			return;
		lastSearchedReferenceName = textField.getText();
		lastSearchMatchPartialAttribute = partialMatchCheckBox.isSelected();
		// "Search From Root" checked means startOver is true.
		// Keep this in mind before changing either the label or findByAttribute.
		lastSearchFromRoot = searchFromRootNodeCheckBox.isSelected();
		boolean startOver = lastSearchFromRoot;
		TreePath selectionPath = tree.getSelectionPath();
		DefaultMutableTreeNode fromNode;
		if (selectionPath == null)
			fromNode = root;
		else
			fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		// The attribute argument is null, so names and every attribute value are matched. When
		// nothing is found, the selection is cleared.
		if (!findByAttribute(tree, fromNode, null, lastSearchedReferenceName, startOver, lastSearchMatchPartialAttribute))
			tree.clearSelection();
	}

	/**
	 * Resumes the shared enumeration unless startOver is set or the enumeration is missing or used
	 * up; in those cases it restarts from the model root. startingNode is used only to skip that
	 * node. The first match is selected and scrolled into view.
	 */
	private boolean findByAttribute(JTree tree, DefaultMutableTreeNode startingNode, String soughtAttribute, String soughtValue, boolean startOver, boolean matchPartialAttribute) {
		if (soughtValue == null)
			return false;
		boolean foundAMatch = false;
		// An exhausted enumeration restarts here, so a repeated search that failed once wraps to
		// the start of the tree on the next call.
		if (startOver || lastSearchEnumeration == null || !lastSearchEnumeration.hasMoreElements()) {
			startingNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
			lastSearchEnumeration = startingNode.depthFirstEnumeration();
		}
		// DefaultMutableTreeNode.depthFirstEnumeration is post-order, so a node's children are
		// checked before the node itself.
		while (lastSearchEnumeration.hasMoreElements() && !foundAMatch) {
			Object treeNode = lastSearchEnumeration.nextElement();
			// The hidden root holds no element, so it is never tested.
			if (treeNode == tree.getModel().getRoot() || treeNode == startingNode)
				continue;
			ElementTreeNode elementTreeNode = (ElementTreeNode) treeNode;
			if (isMatchingElement(elementTreeNode.getElement(), soughtValue, soughtAttribute, matchPartialAttribute)) {
				foundAMatch = true;
				TreePath treePath = new TreePath(elementTreeNode.getPath());
				tree.setSelectionPath(treePath);
				tree.scrollPathToVisible(treePath);
			}
		}
		return foundAMatch;
	}

	/**
	 * With a named attribute, only that attribute's value is compared. With null, the element name
	 * is tried first, then each attribute value in order, and the first match wins.
	 */
	private boolean isMatchingElement(Element element, String soughtValue, String soughtAttribute, boolean matchPartialAttribute) {
		if (soughtAttribute != null) {
			String value = element.getAttributeValue(soughtAttribute);
			return areMatchingValues(value, soughtValue, matchPartialAttribute);
		}
		else {
			if (areMatchingValues(element.getName(), soughtValue, matchPartialAttribute))
				return true;
			for (Iterator iterator = element.getAttributes().iterator(); iterator.hasNext(); ) {
				Attribute attribute = (Attribute) iterator.next();
				String value = attribute.getValue();
				if (areMatchingValues(value, soughtValue, matchPartialAttribute))
					return true;
			}
			return false;
		}
	}

	/**
	 * Partial matching is a case-insensitive substring test; otherwise the values must be equal
	 * ignoring case. For example, "pump" matches "MainPump1" only when partial matching is on.
	 */
	private boolean areMatchingValues(String value, String soughtValue, boolean matchPartialAttribute) {
		if (matchPartialAttribute) {
			soughtValue = soughtValue.toLowerCase();
			value = value.toLowerCase();
			return value.indexOf(soughtValue) != -1;
		}
		else {
			return value.equalsIgnoreCase(soughtValue);
		}
	}

	/**
	 * Does nothing until find has run once. It reuses the last text, tree and partial flag, and
	 * never forces a restart, so it continues from the previous match.
	 */
	private void repeatLastSearch() {
		if (lastSearchTree == null)
			return;
		TreePath selectionPath = lastSearchTree.getSelectionPath();
		DefaultMutableTreeNode fromNode;
		if (selectionPath == null)
			fromNode = (DefaultMutableTreeNode) lastSearchTree.getModel().getRoot();
		else
			fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		if (!findByAttribute(lastSearchTree, fromNode, null, lastSearchedReferenceName, false, lastSearchMatchPartialAttribute))
			lastSearchTree.clearSelection();
	}

	/**
	 * Joins the label text of every selected node with newlines and places the result on the
	 * system clipboard; with no selection, nothing is copied.
	 */
	private void copySelectedNode(JTree activeTree) {
		TreePath[] selectionPaths = activeTree.getSelectionPaths();
		if (selectionPaths == null)
			return;
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < selectionPaths.length; index++) {
			TreePath selectionPath = selectionPaths[index];
			ElementTreeNode node = (ElementTreeNode) selectionPath.getLastPathComponent();
			if (index > 0)
				buffer.append('\n');
			buffer.append(node.toString());
		}
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection string = new StringSelection(buffer.toString());
		clipboard.setContents(string, null);
	}

	public boolean hideIgnoredCaseDifferences() {
		return hideIgnoredCaseDifferences;
	}

	public boolean hideIgnoredDifferences() {
		return hideIgnoredDifferences;
	}

	/**
	 * Acts only when a flag actually changes. The lists are rebuilt, hasVisibleError is recomputed
	 * on every node, and both trees are repainted; the tree structure itself is kept.
	 */
	public void hideDifferences(boolean hideIgnoredDifferences, boolean hideIgnoredCaseDifferences) {
		if (this.hideIgnoredDifferences != hideIgnoredDifferences || this.hideIgnoredCaseDifferences != hideIgnoredCaseDifferences) {
			this.hideIgnoredDifferences = hideIgnoredDifferences;
			this.hideIgnoredCaseDifferences = hideIgnoredCaseDifferences;
			repopulateList();
			// Without this step, next and previous would keep stopping at rows according to the
			// old flags.
			initializeErrorStatusOnTreeNodes(leftRoot);
			initializeErrorStatusOnTreeNodes(rightRoot);
			leftTree.repaint();
			rightTree.repaint();
		}
	}

	/**
	 * Visits every node, including the hidden root, and re-evaluates hasVisibleError against the
	 * current hide flags.
	 */
	private void initializeErrorStatusOnTreeNodes(ElementTreeNode root) {
		Enumeration enumeration = root.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			ElementTreeNode elementTreeNode = (ElementTreeNode) enumeration.nextElement();
			elementTreeNode.initializeHasError();
		}
	}
}
