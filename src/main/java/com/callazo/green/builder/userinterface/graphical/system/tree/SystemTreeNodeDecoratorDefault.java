/*
 * Describes a node with four segments: its icon, a gap 3 wide and 0 high, the label from the
 * node's toString, and a second identical gap. Each call to initialize replaces the array.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import java.awt.Dimension;

public class SystemTreeNodeDecoratorDefault extends SystemTreeNodeDecoratorAbstract {

	public void initialize(SystemTreeNode treeNode, SystemTree systemTree) {
		segments = new SystemTreeNodeSegment[4];
		SystemTreeNodeSegment segment = null;

		segment = new SystemTreeNodeSegment(treeNode.getIcon(), 2);
		segments[0] = segment;

		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segments[1] = segment;

		segment = new SystemTreeNodeSegment(treeNode.toString(), 1);
		segments[2] = segment;

		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segments[3] = segment;
	}

}
