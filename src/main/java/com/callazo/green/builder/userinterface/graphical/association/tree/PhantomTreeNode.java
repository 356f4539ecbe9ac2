package com.callazo.green.builder.userinterface.graphical.association.tree;

import com.callazo.green.builder.userinterface.graphical.system.SystemIcon;
import com.callazo.green.common.ui.VirtualChildrenTreeNode;

import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

/*
 * A tree node that does not come from the database.
 */
public class PhantomTreeNode extends VirtualChildrenTreeNode implements AssociationTreeNode
{
	private ImageIcon icon = null;
	private String labelText = null;
	private String aliasName = null;
	private String value = null;

	/**
	 * Creates a new instance of PhantomTreeNode
	 *
	 * @param value the path this node represents
	 * @param labelText the label to display
	 */
	public PhantomTreeNode(String value, String labelText)
	{
		// There is no user object. The identity lives in value, which getTreeNode matches against.
		super( null );
		this.value = value;
		this.labelText = labelText;
		icon = SystemIcon.ICON_UNKNOWN.getIcon();
	}

	/**
	 * Determines if this node is expandable.<br>
	 *
	 * @return true if there are children, false otherwise
	 */
	public boolean isExpandable()
	{
		return getChildCount() > 0;
	}

	/**
	 * Always returns no children, so a phantom node stays a leaf.
	 */
	protected List loadChildren()
	{
		return new Vector();
	}
	
	public boolean canHaveVariableColor()
	{
		// this node may represent spaces etc, so allow colors
		return true;
	}

	// *********************
	// Overrides
	/**
	 * Get the icon to represent this node.
	 *
	 * @return the icon to represent this node.
	 */
	public ImageIcon getIcon()
	{
		return icon;
	}

	/**
	 * Nothing sets this field, so the alias is always null and the renderer never shows one for
	 * phantom nodes.
	 */
	public String getAlias()
	{
		return aliasName;
	}

	public String getLabel()
	{
		return labelText;
	}

	public void setLabel( String label )
	{
		this.labelText = label;
	}

	public String toString()
	{
		return getLabel();
	}

	public String getValue()
	{
		return value;
	}
}
