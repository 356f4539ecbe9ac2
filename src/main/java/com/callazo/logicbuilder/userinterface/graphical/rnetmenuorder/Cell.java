package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A cell represents a single UI component in a row.
 *
 */
interface Cell
{
	/**
	 * Paint the cell, or other activity. The x offset for this cell is given, and (optimization) the vertical
	 * position of the text baseline, which all textual content components should line up with. Return the
	 * total height and width of this cell's component when done.
	 *
	 * @param graphics The graphics context to paint with.
	 * @param xOffset The x location to draw at.
	 * @param baseline The baseline of the font to use.
	 * @param resultingSize (return value) The dimension of the painted component.
	 * @param highlightType The highlight type in use.
	 */
	public void paint(Graphics2D graphics, int xOffset, float baseline, Dimension resultingSize, HighlightType highlightType);

	/**
	 * A mouse click occurred on this line. Handle it.
	 *
	 * @param x Click x coordinate.
	 */
	public void handleClick(int x);
}
