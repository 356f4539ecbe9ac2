package com.callazo.green.builder.userinterface.graphical.system.tree;

import java.awt.Dimension;

/**
 * The SystemTreeNodeDecorator interface defines the methods required for getting the
 * segments that define the representation of a SystemTreeNode for a renderer to display.
 */
public interface SystemTreeNodeDecorator {

	/**
	 * The initialize method must always be called before attempting to retrieve any data.
	 * Computed values are not guaranteed to have been refreshed unless this method is
	 * called.
	 */
	public void initialize(SystemTreeNode systemTreeNode, SystemTree systemTree);


	/**
	 * Returns the number of segments that represents the decorated object.
	 */
	public int getSegmentCount();


	/**
	 * Returns the total width of all the segments.
	 */
	public int getTotalWidth();


	/**
	 * Returns the total height of all the segments.
	 */
	public int getTotalHeight();


	public Dimension getTotalDimension();


	public SystemTreeNodeSegment[] getSegments();

}
