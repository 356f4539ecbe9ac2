package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A string cell with an indent fixed width spacer on its left.
 *
 *
 */
class IndentedStringCell extends StringCell
{
	/*
	 * Fields
	 */

	private static final int INDENT_WIDTH = 20;

	/*
	 * Constructors
	 */

	/**
	 * Constructor.
	 *
	 * @param string The string to display.
	 */
	IndentedStringCell(String string)
	{
		super(string);
	}

	/*
	 * Public methods
	 */

	@Override
	public void paint(Graphics2D graphics, int xOffset, float baseline, Dimension resultingSize, HighlightType highlightType)
	{
		// The text is drawn INDENT_WIDTH pixels to the right, and the width is then extended to
		// include the indent. For example, text 50 wide reports 70.
		super.paint(graphics, xOffset + INDENT_WIDTH, baseline, resultingSize,highlightType);
		resultingSize.width += INDENT_WIDTH;
	}
}
