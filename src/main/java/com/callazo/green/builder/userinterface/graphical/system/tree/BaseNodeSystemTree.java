/*
 * Declares the operations a tree offers for setting, querying, testing and clearing its base node.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

public interface BaseNodeSystemTree {

	public boolean isBaseNode(SystemTreeNode baseNode);

	public void setBaseNode(SystemTreeNode baseNode);

	public void setBaseNode();

	public boolean isBaseNodeActive();

	public void clearBasePath();

	public SystemTreeNode getBaseNode();

}
