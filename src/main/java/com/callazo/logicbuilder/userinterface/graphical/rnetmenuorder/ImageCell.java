package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;

/**
 * An image cell represents an image that can go in a single cell.
 *
 */
class ImageCell implements Cell
{
	/*
	 * Fields
	 */

	private ImageIcon icon;

	/*
	 * Constructors
	 */

	/**
	 * Constructor.
	 *
	 * @param icon The icon in this cell.
	 */
	ImageCell(ImageIcon icon)
	{
		this.icon = icon;
	}

	/*
	 * Cell interface implementation
	 */

	@Override
	public void paint(Graphics2D graphics, int xOffset, float baseline, Dimension resultingSize, HighlightType highlightType)
	{
		// A null icon draws nothing and leaves resultingSize untouched, so the cell takes no
		// width.
		if(icon == null)
			return;
		graphics.drawImage(icon.getImage(), xOffset, 0, null);
		resultingSize.width = icon.getIconWidth();
		// The reported height is fixed at 5 rather than the icon height, so the icon adds little
		// to the row height.
		resultingSize.height = 5;
	}

	@Override
	public void handleClick(int x)
	{
	}

	@Override
	public String toString()
	{
		return "ImageCell";
	}
}
