/*
 * Swing tree cell renderer that reuses one panel and one label for every cell. It sets the text
 * from the node's toString and the colours from the node's validity and the cell's selection and
 * focus. Theme colours are read from UIManager once, when the renderer is created.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapetree;

import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

public class ShapeTreeRenderer implements TreeCellRenderer
{
	private JPanel panel;
	private JLabel label;

	private Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
	private Color validTextForegroundColor = UIManager.getColor("Tree.textForeground");
	/**
	 * Fixed light grey for a cell that is selected but does not have focus.
	 */
	private Color selectedButNoFocusBackgroundColor = new Color(207,207,207);
	private Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBackground");
	private Border selectedBorder = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor , 1);
	private Border notSelectedBorder = BorderFactory.createLineBorder(textBackgroundColor , 1);
	private Color textHighlightColor =UIManager.getColor ("textHighlightText");

	public ShapeTreeRenderer()
	{
		panel = new JPanel();
		label = new JLabel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(label);
	}

	/**
	 * The value must be a ShapeTreeNode, or the cast fails.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		ShapeTreeNode node = (ShapeTreeNode)value;

		label.setText(node.toString());

		if (node.isValid( ))
			label.setForeground(validTextForegroundColor);
		else
			label.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);

		// When the cell is selected and has focus, the highlight text colour replaces the error
		// colour, so an invalid node then looks like a valid one; in every other case the validity
		// colour stays.
		if (selected)
		{
			if (hasFocus)
			{
				panel.setBackground(selectedHasFocusBackgroundColor);
				label.setForeground(textHighlightColor);
			}
			else
				panel.setBackground(selectedButNoFocusBackgroundColor);

			label.setBorder(selectedBorder);
		}
		else
		{
			// A cell that has focus but is not selected still gets the selection-coloured border.
			panel.setBackground(textBackgroundColor);
			if (hasFocus)
				label.setBorder(selectedBorder);
			else
				label.setBorder(notSelectedBorder);
		}

		panel.invalidate();
		panel.revalidate();
		return panel;
	}
}
