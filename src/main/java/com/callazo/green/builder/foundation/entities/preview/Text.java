package com.callazo.green.builder.foundation.entities.preview;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.jdom.Element;

/**
 * A part that contains text.
 */
public class Text extends SegmentPartAbstract
{

	private String text = null;
	private Color originalColor = null;
	private Font originalfont = null;

	public Text(Element partDefinition, HashMap previewValues, boolean oldStyling)
	{
		super(partDefinition, previewValues);
		init(oldStyling);
	}

	protected void init(boolean oldStyling)
	{
		// A missing repeat gives 0, which leaves the text empty apart from any sign.
		int textRepeat = getRepetitions(this.partDefinition);
		String textValue = SegmentHelper.getStringValue(this.partDefinition, this.previewValues, Preview.KEY_VALUE_ATTRIBUTE, Preview.VALUE_ATTRIBUTE);
		boolean showSign = getShowSign(this.partDefinition);

		StringBuffer buffer = new StringBuffer();
		if (showSign)
				buffer.append("+");

		for (int index = 0; index < textRepeat; index++)
		{
			buffer.append(textValue);
		}
		this.text = buffer.toString();
		// Sizing needs the finished text, so it must run last.
		calculateActualSize(oldStyling);
	}

    private boolean getShowSign(Element element)
    {
        boolean showSign = SegmentHelper.getBooleanValue(element, previewValues, Preview.KEY_SHOW_SIGN_ATTRIBUTE, Preview.SHOW_SIGN_ATTRIBUTE);
		return showSign;
    }

    private int getRepetitions(Element element)
    {
        int textRepeat = 0;
		Element repeatBranch = element.getChild(Preview.REPEAT_ELEMENT);
        Element mathChild = null;

        if (repeatBranch != null &&
        	(mathChild = getMathChild(repeatBranch)) != null)
        {
			String repeatStringValue = getMathOperationValue(mathChild);
			if (repeatStringValue != null && repeatStringValue.length() > 0)
				textRepeat = new Float(repeatStringValue).intValue();
        }
		else
		{
			Integer repeatInteger = SegmentHelper.getIntegerValue(element, previewValues, Preview.KEY_REPEAT_ATTRIBUTE, Preview.REPEAT_ATTRIBUTE);
        	if (repeatInteger != null)
				textRepeat = repeatInteger;
		}

        return textRepeat;
    }

	/**
	 * This method will render this part onto the <code>Graphics2D</code> object passed into it.
	 * @param g2D The <code>Graphics2D</code> object to draw on
	 */
	@Override
	public void renderPreview(Graphics2D g2D)
	{
		// The style must be applied first so that the font metrics below use the styled font.
		applyStyle(g2D);
		// Offset the graphics object
		g2D.translate(this.offset.width, this.offset.height);

		FontMetrics fontMetrics = g2D.getFontMetrics();
		int physicalFontHeight = (fontMetrics.getAscent() + fontMetrics.getDescent());
		// Centres the glyph box vertically in actualSize.height; with the old fixed height of 20
		// and a 14-pixel font, topBuffer is 3.
		int topBuffer = (this.actualSize.height - physicalFontHeight)/2;

		g2D.getFont();
		g2D.drawString(this.text, 0, fontMetrics.getAscent() + topBuffer);
		g2D.translate((this.actualSize.width), 0);
		unapplyStyle(g2D);
	}

	/**
	 * This method is used to make sure the part is properly sized and is a standard part of
	 * the preview/part process.
	 */
	public void calculateActualSize(boolean oldStyling)
	{
		// Do offsets first
		super.initOffsets();

		BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = (Graphics2D) tempImage.getGraphics();
		applyStyle(g2D);
		FontMetrics fontMetrics = g2D.getFontMetrics();

		this.actualSize.width = fontMetrics.stringWidth(this.text);
		if(oldStyling)
		{
			// Under old styling the height is fixed at 20 pixels whatever the font.
			this.actualSize.height = 20;
		}
		else
		{
			//Determine height of the string
			this.actualSize.height =
				fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
		}
		tempImage.flush();
		g2D.dispose();
	}

	public void applyStyle(Graphics2D g2D)
	{
		// Keep track of the settings
		originalColor = g2D.getColor();
		originalfont = g2D.getFont();

		// ---- Perform actions and apply style ----
		Color foregroundColor = this.style.getForegroundColor();
		g2D.setColor(foregroundColor);

		Font font = this.style.getFont();
		g2D.setFont(font);
	}

	public void unapplyStyle(Graphics2D g2D)
	{
		// Put the color and font back to the original settings
		g2D.setColor(originalColor);
		g2D.setFont(originalfont);
	}
}
