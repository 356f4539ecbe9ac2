/*
 * Draws a checkbox image followed by a screen option's name, and flips the option's selection when
 * a click lands in that drawn span. paint stores the span's right edge in checkboxAndTextWidth,
 * and handleClick reads it. Until the first paint that edge is 0, so no click toggles anything.
 */
package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import com.callazo.green.toolscommon.utility.foundation.ImageUtility;
import com.callazo.logicbuilder.foundation.services.RnetMenuOrderEditor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * A cell that represents whether a single option is selected or not, and allows the
 * user to change that. Also has the option text to the right.
 *
 */
class OptionCheckboxCell implements Cell
{
	/*
	 * Fields
	 */

	private RnetMenuOrderEditor.ScreenOption option;
	private int checkboxAndTextWidth;
	
	private static final int PRE_CHECKBOX_BUFFER = 8;
	private static final int CHECKBOX_TO_TEXT_BUFFER = 3;
	
	/**
	 * Loaded once when the class initializes and shared by every cell.
	 */
	private static final Image checkboxCheckedImage = ImageUtility.loadImageResource("general/checkbox-checked.png").getImage();
	private static final Image checkboxUncheckedImage = ImageUtility.loadImageResource("general/checkbox-unchecked.png").getImage();
	
	/*
	 * Constructors
	 */

	/**
	 * Constructor.
	 *
	 * @param option The option.
	 */
	OptionCheckboxCell(RnetMenuOrderEditor.ScreenOption option)
	{
		this.option = option;
	}

	/*
	 * Public methods
	 */

	@Override
	public void paint(Graphics2D graphics, int xOffset, float baseline, Dimension resultingSize, HighlightType highlightType)
	{
		// With no option, resultingSize is left exactly as the caller passed it.
		if(option == null)
			return;

		Image image;
		if(option.isSelected())
			image = checkboxCheckedImage;
		else
			image = checkboxUncheckedImage;
		
		int checkboxWidth = PRE_CHECKBOX_BUFFER;
		graphics.drawImage(image, xOffset+checkboxWidth, 0, null);
		checkboxWidth += image.getWidth(null) + CHECKBOX_TO_TEXT_BUFFER;
		
		// With image width 16 and xOffset 0, the image is drawn at x=8 and the text starts at
		// 8+16+3=27.
		StringCell.paintString(graphics, option.getScreen().getText(), xOffset+checkboxWidth, baseline, resultingSize, highlightType);
		// Adds the checkbox span to the text width that paintString wrote, so text 40 wide gives
		// 27+40=67, stored in both places.
		checkboxAndTextWidth = resultingSize.width += checkboxWidth;
		
		resultingSize.width = checkboxAndTextWidth;
		// The height is the text height or the image height, whichever is larger.
		resultingSize.height = Math.max(resultingSize.height, image.getHeight(null));
	}

	@Override
	public void handleClick(int x)
	{
		if(option == null)
			return;
		// x is compared with offsets from the cell's left side, with no xOffset added. In the
		// example, clicks from 8 to 67 toggle.
		if(x >= PRE_CHECKBOX_BUFFER && x <= checkboxAndTextWidth)
			option.setSelected(! option.isSelected());
	}

	/*
	 * Overridden methods
	 */

	@Override
	public String toString()
	{
		return "OptionCheckboxCell " + option;
	}
}
