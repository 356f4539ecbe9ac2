package com.callazo.green.builder.foundation.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

/**
 * Drives a drag gesture: update follows the pointer, isLegalDrop gates drop, and restore undoes
 * the drag feedback.
 */
public interface DragHelper
{
	public Image getDragImage(DragHelperInfo dhInfo);
	public Dimension getDragOffset();

	/**
	 * Takes screen coordinates, and the drop location getters reflect the most recent call.
	 */
	public void update(Point screenLocation);

	/**
	 * @return Point representing where to put the upper-right corner of the drag image.
	 */
	public Point getOffsetDropLocation();

	/**
	 * @return Point representing where to put the anchor-point corner of the drag image.
	 */
	public Point getActualDropLocation();

	public void drawDrag(Graphics g, DragHelperInfo dhInfo);
	public boolean isLegalDrop();
	public void drop(DragHelperInfo dhInfo);
	public void restore();
}
