/*
 * Shows a choice field as a combo box whose drop-down holds a tree of choice categories and
 * choices, built from the field's Choices the first time the drop-down opens. Each tree node wraps
 * a GenericTreeNodeInfo: category nodes list their subcategories and then their choices as
 * children, render gray and never appear selected, while choice nodes render black. Clicking a
 * choice writes its value to the displayed field, shows its translated text in the combo and
 * closes the drop-down. Before each opening the current choice is looked up in the tree, its
 * parent expanded and its node selected, and the drop-down closes when the tree loses focus.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.components.ComboBoxEx;
import com.callazo.green.toolscommon.utility.swing.tree.IntelligentTreeNode;
import com.callazo.green.toolscommon.utility.swing.tree.TreeUtility;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceCategory;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The component for a choice tree-style field in the property editor
 * 
 */
public class ChoiceTreeFieldUIComponent extends AbstractDisplayedFieldUIComponent {
	/**
	 * Holds the text field and the drop-down, whose content is scrollPane; the tree is placed in
	 * scrollPane once it is created.
	 */
	private ComboBoxEx comboBoxEx;
	/**
	 * Stays null until createTree runs, so setFocus checks it, while highlightSelectedItem is only
	 * reached after createTree.
	 */
	private JTree tree;
	private JScrollPane scrollPane;
	/**
	 * Choice matching the field's stored value, or null when no choice matches; it decides the
	 * combo text and which node is selected when the drop-down opens.
	 */
	private Choice currentChoice;
	private MouseAdapter treeMouseListener;
	private MouseListener textFieldMouseListener;
	private MouseListener selectionMouseListener;
	private FocusListener treeFocusListener;

	public ChoiceTreeFieldUIComponent(LanguageInfo applicationLanguageInfo,
			FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupUI() {

		comboBoxEx = new ComboBoxEx(new ComboBoxEx.DropDownInteraction() {

			public void dropDownAboutToBeDisplayed() {
				// The tree is built only on first drop-down, so tree stays null until then.
				if (tree == null) {
					createTree();
				}
				// Sets the drop-down width to the combo's current width on every opening, keeping
				// the scroll pane's own preferred height.
				scrollPane.setPreferredSize(new Dimension(comboBoxEx.getComponent().getSize().width, scrollPane.getPreferredSize().height));
				highlightSelectedItem();

				// Focus is requested later, after the pending events that show the drop-down, so
				// the tree holds focus while open and its focus-lost listener can close it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tree.requestFocus();
					}
				});
			}

			public void dropDownAboutToBeHidden() {
			}

			public void setFont(Font font) {
			}
		});

		// tree is still null at this point, so the scroll pane starts empty and createTree adds
		// the tree to its viewport later.
		scrollPane = new JScrollPane(tree);
		comboBoxEx.setMenuComponent(scrollPane);

		textFieldMouseListener = new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// Only a single right-button release on the text field opens the popup, at the
				// click point.
				if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
					showPopup(comboBoxEx.getTextField(), e.getPoint());
				}
			}
		};
		comboBoxEx.getTextField().addMouseListener(textFieldMouseListener);
	}

	@Override
	protected JComponent getComponentToAugment() {
		return comboBoxEx.getComponent();
	}

	@Override
	public void setFocus() {
		// Before the first drop-down there is no tree, so focus goes to the combo component
		// instead.
		if (tree != null) {
			tree.requestFocus();
		} else {
			comboBoxEx.getComponent().requestFocus();
		}
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(comboBoxEx.getTextField(), isHighlighted, highlightColor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		// In definition mode the combo is disabled and a click on its text field only reports this
		// field to the selection listener, passing false when Control is held.
		comboBoxEx.setEnabled(false);
		// Removes the listener from any earlier call so repeated calls leave only one; on the
		// first call it is null, which AWT ignores.
		comboBoxEx.getTextField().removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField, ChoiceTreeFieldUIComponent.this, !e.isControlDown());
			}
		};
		comboBoxEx.getTextField().addMouseListener(selectionMouseListener);
	}

	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		Choices choices = displayedField.getChoices();
		// If no choice matches the stored value, choice is null and setCurrentChoice shows the raw
		// value instead of a label.
		Choice choice = choices.getChoice(displayedField.getValue());
		setCurrentChoice(choice);
		// The text is drawn in the control program language's font, while labels come from the
		// application language.
		comboBoxEx.getTextField().setFont(displayedField.getControlProgramLanguageInfo().getFont());
	}

	private void setCurrentChoice(Choice choice) {
		currentChoice = choice;
		if (choice != null) {
			comboBoxEx.setText(getApplicationLanguageInfo().getText(choice.getResourceKey()));
		} else {
			comboBoxEx.setText(displayedField.getValue());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finished() {
		// do absolutely nothing
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		comboBoxEx.setEnabled(editable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getActualUIObject() {
		return getComponent();
	}

	private void createTree() {
		// The field's Choices acts as the root category; the root is hidden below, so its
		// subcategories and choices form the top rows.
		ChoiceCategoryTreeNodeInfo choiceCategoryTreeNodeInfo = new ChoiceCategoryTreeNodeInfo(displayedField.getChoices());
		tree = new JTree(new MyTreeNode(choiceCategoryTreeNodeInfo));
		tree.setCellRenderer(new MyTreeRenderer());
		scrollPane.getViewport().add(tree);

		treeMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				handleTreeMouseClick(e);
			}
		};

		// Closing on focus loss lets a click outside the tree dismiss the drop-down.
		treeFocusListener = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				comboBoxEx.setDropDownVisible(false);
			}
		};

		tree.addMouseListener(treeMouseListener);
		tree.addFocusListener(treeFocusListener);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		TreeUtility.setTreePlusMinusImages(tree);
	}

	private void handleTreeMouseClick(MouseEvent e) {
		if (e.getClickCount() == 1) {
			// getClosestPathForLocation returns the nearest row even for a click below the last
			// one, so such a click acts on that row; category nodes ignore the click and choice
			// nodes commit it.
			TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
			if (path != null) {
				MyTreeNode myTreeNode = (MyTreeNode) path.getLastPathComponent();
				myTreeNode.getData().handleClick();
			}
		}
	}

	private void highlightSelectedItem() {
		if (currentChoice == null) {
			tree.clearSelection();
		} else {
			MyTreeNode rootTreeNode = (MyTreeNode) tree.getModel().getRoot();
			// Searches the nodes breadth-first against a fresh ChoiceTreeNodeInfo; the comparator
			// gives 0 only when equals holds, which for choice nodes means the same choice value,
			// and a category node never equals a choice node.
			MyTreeNode selectedNode = (MyTreeNode) rootTreeNode.getNode(new ChoiceTreeNodeInfo(currentChoice), rootTreeNode
					.breadthFirstEnumeration(), new Comparator() {

				public int compare(Object o1, Object o2) {
					GenericTreeNodeInfo node1 = (GenericTreeNodeInfo) o1;
					GenericTreeNodeInfo node2 = (GenericTreeNodeInfo) o2;
					if (node1.equals(node2)) {
						return 0;
					} else {
						return -1;
					}
				}
			});
			handleSelectionInTree(selectedNode);
		}
	}

	private void handleSelectionInTree(MyTreeNode selectedNode) {
		if (selectedNode != null) {
			MyTreeNode parentNode;
			parentNode = (MyTreeNode) selectedNode.getParent();
			// The parent is expanded first so the selected row exists and can be scrolled into
			// view.
			TreePath parentPath = new TreePath(parentNode.getPath());
			tree.expandPath(parentPath);
			TreePath selectedPath = new TreePath(selectedNode.getPath());
			tree.setSelectionPath(selectedPath);
			tree.scrollPathToVisible(selectedPath);
		} else {
			tree.clearSelection();
		}
	}

	// Interface for all the data that goes in the tree.
	private interface GenericTreeNodeInfo {
		/**
		 * Adds this node's child infos to the given list; choice nodes add none.
		 */
		void loadChildrenData(List<GenericTreeNodeInfo> childrenData);

		void handleClick();

		boolean isSelectable();

		Color getTextColor();
	}

	/**
	 * Data for one choice node, labelled with the choice's translated resource text.
	 */
	private class ChoiceTreeNodeInfo implements GenericTreeNodeInfo {
		private Choice choice;

		public ChoiceTreeNodeInfo(Choice choice) {
			this.choice = choice;
		}

		public void loadChildrenData(List<GenericTreeNodeInfo> childrenData) {

		}

		public String toString() {
			return getApplicationLanguageInfo().getText(choice.getResourceKey());
		}

		public void handleClick() {
			displayedField.setValue(choice.getValue());
			setCurrentChoice(choice);
			comboBoxEx.setDropDownVisible(false);
		}

		/**
		 * Equality by choice value lets the info built from currentChoice match the node already
		 * in the tree, though they are different objects.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ChoiceTreeNodeInfo) {
				ChoiceTreeNodeInfo compareToNodeInfo = (ChoiceTreeNodeInfo) obj;
				return compareToNodeInfo.choice.getValue().equals(choice.getValue());
			} else {
				return false;
			}
		}

		public Color getTextColor() {
			return Color.BLACK;
		}

		public boolean isSelectable() {
			return true;
		}
	}

	private class ChoiceCategoryTreeNodeInfo implements GenericTreeNodeInfo {
		private ChoiceCategory category;

		public ChoiceCategoryTreeNodeInfo(ChoiceCategory category) {
			this.category = category;
		}

		/**
		 * Subcategories are added before choices, so they are listed above the category's own
		 * choices.
		 */
		public void loadChildrenData(List<GenericTreeNodeInfo> childrenData) {
			Iterator iterator = category.getSubChoiceCategories().iterator();
			while (iterator.hasNext()) {
				ChoiceCategory subCategory = (ChoiceCategory) iterator.next();
				childrenData.add(new ChoiceCategoryTreeNodeInfo(subCategory));
			}

			iterator = category.getChoices().iterator();
			while (iterator.hasNext()) {
				Choice choice = (Choice) iterator.next();
				childrenData.add(new ChoiceTreeNodeInfo(choice));
			}
		}

		public String toString() {
			return getApplicationLanguageInfo().getText(category.getResourceKey());
		}

		/**
		 * Categories only group choices, so a click on one changes nothing.
		 */
		public void handleClick() {

		}

		public Color getTextColor() {
			return Color.GRAY;
		}

		public boolean isSelectable() {
			return false;
		}
	}

	/**
	 * Tree node holding a GenericTreeNodeInfo; its children come from that info and each child
	 * info is wrapped in a new MyTreeNode.
	 */
	private class MyTreeNode extends IntelligentTreeNode<GenericTreeNodeInfo, GenericTreeNodeInfo> {
		private MyTreeNode(GenericTreeNodeInfo data) {
			super(data);
		}

		protected void loadChildrenData(List<GenericTreeNodeInfo> childrenData) {
			getData().loadChildrenData(childrenData);
		}

		protected IntelligentTreeNode createChildTreeNode(GenericTreeNodeInfo childData) {
			return new MyTreeNode(childData);
		}
	}

	private class MyTreeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			MyTreeNode myTreeNode = (MyTreeNode) value;
			GenericTreeNodeInfo nodeInfo = myTreeNode.getData();

			// Forcing isSelected false keeps category rows unhighlighted even when the tree
			// selects them.
			if (!nodeInfo.isSelectable()) {
				isSelected = false;
			}

			super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);
			setForeground(nodeInfo.getTextColor());
			// Drops the default folder and leaf icons so each row shows only its text.
			setIcon(null);
			return this;
		}
	}
}
