/*
 * Callback pair that a tree notifies just before and just after its base node changes, passing the
 * node current at each moment.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

public interface BaseNodeObserver {

	public void baseNodeWillChange(SystemTreeNode baseNode);

	public void baseNodeChanged(SystemTreeNode baseNode);

}
