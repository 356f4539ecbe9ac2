/*
 * Draws a node with the same four segments as the default decorator: icon, a 3-wide gap, label and
 * gap. It paints the label red when the node is the tree's current base node.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import java.awt.Color;
import java.awt.Dimension;

public class SetBaseNodeTreeNodeDecorator extends SystemTreeNodeDecoratorAbstract {

	public void initialize(SystemTreeNode treeNode, SystemTree systemTree) {
		segments = new SystemTreeNodeSegment[4];
		SystemTreeNodeSegment segment = null;

		segment = new SystemTreeNodeSegment(treeNode.getIcon(), 2);
		segments[0] = segment;

		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segments[1] = segment;

		segment = new SystemTreeNodeSegment(treeNode.toString(), 1);
		if (systemTree != null) {
			// The tree must implement BaseNodeSystemTree for this cast to succeed. A null tree
			// skips the check and leaves the label uncolored.
			if (((BaseNodeSystemTree) systemTree).getBaseNode() == treeNode) {
				segment.setTextColor(Color.RED);
			}
		}
		segments[2] = segment;

		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segments[3] = segment;
	}

}
