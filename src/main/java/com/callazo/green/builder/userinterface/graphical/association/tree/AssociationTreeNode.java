package com.callazo.green.builder.userinterface.graphical.association.tree;

import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node using string values.<br>
 * No default implementation is delivered with this interface. it has to be
 * provided by sub classes as this interface will change as DefaultTreeNode
 * does.
 */
public interface AssociationTreeNode extends MutableTreeNode
{
	/**
	 * Gets the alias of this node
	 * @return a String
	 */
	String getAlias();

	/**
	 * Gets a label.
	 * Use this label for display ONLY.
	 * This is rarely a representation of the path.
	 *
	 * @return the label
	 */
	String getLabel();

	/**
	 * @see Object#toString()
	 * @return a String that is identical to getLabel().
	 */
	String toString();

	/**
	 * access the path to the node associated with
	 * this association tree node
	 *
	 * @return the path
	 */
	String getValue();

	/**
	 * Get the icon to represent this node.
	 *
	 * @return the icon to represent this node.
	 */
	ImageIcon getIcon();

	/**
	 * return true if this node can have a variable color in the graphics
	 */
	boolean canHaveVariableColor();

	/**
	 * Returns the path to this node from root</br> Implemented in the
	 * interface to allow users to implement the methods they need only.
	 */
	TreeNode[] getPath();

	// MUTABLE TREE NODE METHODS
	/**
	 * Returns an enumeration that will iterate over nodes under this node in a
	 * breadth-first manner.
	 */
	Enumeration breadthFirstEnumeration();
	/**
	 * Adds a child
	 */
	void add(MutableTreeNode child);
	/**
	 * Removes every child from this node
	 */
	void removeAllChildren();
}
