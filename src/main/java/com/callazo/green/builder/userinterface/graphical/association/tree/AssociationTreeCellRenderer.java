/*
 * Renders every cell of an association tree with one reused panel that holds a single label, so
 * each call overwrites the previous cell's state. The text is the node's label, with its alias
 * added when alias display is on. The icon comes from the node. The foreground is magenta when the
 * static indicateAssigned flag is on and the overlord's image map has an association for the
 * node's value. Background and border follow the selected and focus flags. Because
 * indicateAssigned is static, changing it affects every renderer instance.
 */
package com.callazo.green.builder.userinterface.graphical.association.tree;

import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

public class AssociationTreeCellRenderer implements TreeCellRenderer
{
	public static final boolean SHOW_ALIAS = false;
	private JPanel panel;
	private JLabel label;

	private ImageAssociationOverlord overlord;

	/**
	 * Starts from SHOW_ALIAS, which is false; showAlias(true) turns on the "label - alias" text
	 * form.
	 */
	private boolean showAlias = SHOW_ALIAS;

	public void showAlias(boolean showAlias)
	{
		this.showAlias = showAlias;
	}

	/** If this is true the links to be indicated */
	private static boolean indicateAssigned = true;

	private Color indicationColor = Color.magenta;
	private Color textForegroundColor = UIManager.getColor("Tree.textForground");
	private Color selectedTextForegroundColor = UIManager.getColor("Tree.selectionForeground");
	private Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
	private Color selectedButNoFocusBackgroundColor = new Color(179, 202, 237);
	private Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBackground");
	/**
	 * Every state draws a one-pixel line border, so a cell keeps the same size whether it is
	 * selected, focused or neither.
	 */
	private Border selectedHasFocusBorder = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor, 1);
	private Border selectedButNoFocusBorder = BorderFactory.createLineBorder(selectedButNoFocusBackgroundColor, 1);
	private Border notSelectedBorder = BorderFactory.createLineBorder(textBackgroundColor, 1);

	public AssociationTreeCellRenderer(ImageAssociationOverlord overlord)
	{
		this.overlord = overlord;
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		label = new JLabel();
		panel.add(label);
		panel.setBackground(textBackgroundColor);
	}

	/**
	 * @param tree
	 * @param value
	 * @param selected
	 * @param expanded
	 * @param leaf
	 * @param row
	 * @param hasFocus
	 * @return the renderer
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		final AssociationTreeNode node = (AssociationTreeNode) value;
		// The alias is appended only when it is non-null, so a label "Pump" with alias "A1" shows
		// "Pump - A1", and a node without an alias shows just "Pump".
		if(showAlias && node.getAlias() != null)
			label.setText(node.getLabel() + " - " + node.getAlias());
		else
			label.setText(node.getLabel());
		label.setIcon(node.getIcon());

		// The assignment colour takes precedence over the selected text colour; the image map is
		// null-checked before it is queried.
		if(indicateAssigned && overlord.getImageMap() != null && overlord.getImageMap().hasAssociation(node.getValue()))
		{
			label.setForeground(indicationColor);
		}
		else
		{
			label.setForeground(textForegroundColor);
			if(selected && hasFocus)
			{
				label.setForeground(selectedTextForegroundColor);
			}
		}

		if(selected)
		{
			if(hasFocus)
			{
				panel.setBackground(selectedHasFocusBackgroundColor);
				panel.setBorder(selectedHasFocusBorder);
			}
			else
			{
				panel.setBackground(selectedButNoFocusBackgroundColor);
				panel.setBorder(selectedButNoFocusBorder);
			}
		}
		else
		{
			panel.setBackground(textBackgroundColor);
			// An unselected cell that holds focus still gets the focus border, but keeps the plain
			// background.
			if(hasFocus)
			{
				panel.setBorder(selectedHasFocusBorder);
			}
			else
			{
				panel.setBorder(notSelectedBorder);
			}
		}
		// The same panel is returned for every cell, so it is revalidated after the label's text,
		// icon and font may have changed size.
		panel.revalidate();
		return panel;
	}

	/**
	 * Set to show indication of
	 * links.
	 *
	 * @param newIndicateAssigned
	 */
	public static void indicateAssigned(boolean newIndicateAssigned)
	{
		AssociationTreeCellRenderer.indicateAssigned = newIndicateAssigned;
	}

	public static boolean indicateAssigned()
	{
		return AssociationTreeCellRenderer.indicateAssigned;
	}

	/**
	 * Sets the label on this renderer to
	 * new style with the size of the old one.
	 *
	 * @param suggestedFont the suggest style
	 */
	public void setFont(Font suggestedFont)
	{
		// Only the style of the suggested font is kept; a 12-point label given a 16-point bold
		// font becomes 12-point bold.
		float size = label.getFont().getSize();
		Font f = suggestedFont.deriveFont(size);
		label.setFont(f);
	}

}
