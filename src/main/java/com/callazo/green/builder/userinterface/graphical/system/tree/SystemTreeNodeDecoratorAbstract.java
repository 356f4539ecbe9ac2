/*
 * Holds the segment array that concrete decorators fill in initialize, and derives the count and
 * summed width and height from it.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import java.awt.Dimension;

public abstract class SystemTreeNodeDecoratorAbstract implements SystemTreeNodeDecorator {

	protected SystemTreeNodeSegment[] segments;

	{
		segments = new SystemTreeNodeSegment[0];
	}


	public int getSegmentCount() {
		return segments.length;
	}


	public int getTotalHeight() {
		int totalHeight = 0;
		for (int index = 0; index < segments.length; index++) {
			totalHeight += segments[index].getDimension().height;
		}
		return totalHeight;
	}


	/**
	 * Widths are summed across segments. For example, an icon 16 wide, two 3-wide gaps and a
	 * 40-wide label give 62.
	 */
	public int getTotalWidth() {
		int totalWidth = 0;
		for (int index = 0; index < segments.length; index++) {
			totalWidth += segments[index].getDimension().width;
		}
		return totalWidth;
	}


	public Dimension getTotalDimension() {
		return new Dimension(getTotalWidth(), getTotalHeight());
	}


	public SystemTreeNodeSegment[] getSegments() {
		return segments;
	}

}
