package com.callazo.green.builder.foundation.entities.preview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.HashMap;

import org.jdom.Element;

/**
 * A part that renders an underline i.e. a line under its content.  The line can
 * be thin as is usual or a greater thickness.  Greater thickness is given by 
 * setting the "thickness" attribute to an integer representing the line width.
 */
public class Underline extends SegmentPartAbstract
	implements SegmentSizeDependantPart
{
	private int thickness = 1;
	
	/**
	 * @return The thickness of the underline
	 */
	public int getThickness()
	{
		return thickness;
	}

	/**
	 * If the line is drawn with two colors or not. The two colors (split
	 * up by thicknes) will the same color but the second color will be sligthly 
	 * lighter.
	 */
	boolean twoTone = false;
		
	/**
	 * The static amount the color of the line will change if it is drawn using 
	 * two colors.
	 */
	private static int TWO_TONE_COLOR_CHANGE = 34;
	
	/** 
	 * If the color attribute of this underline is not set then
	 * this value is null.  The color is retrieved from the preview
	 * at construction time and if it is null the current color of
	 * the GFX context is used.
	 */
	private Color color = null;

	public Underline(Element partDefinition, HashMap previewValues)
	{
		super(partDefinition, previewValues);
		init();
	}

	protected void init()
	{
		this.color = 
			SegmentHelper.getColorValue(partDefinition, this.previewValues, Preview.KEY_FOREGROUND_COLOR_ATTRIBUTE, Preview.FOREGROUND_COLOR_ATTRIBUTE);
		Integer thicknessValue = SegmentHelper.getIntegerValue(partDefinition, this.previewValues, null, Preview.THICKNESS_ATTRIBUTE);
		if(thicknessValue != null)
		{
			this.thickness = thicknessValue.intValue();
		}
		
		this.twoTone = SegmentHelper.getBooleanValue(partDefinition, this.previewValues, null, Preview.TWO_TONE_ATTRIBUTE);	
	}
	
	/**
	 * This method will render this part onto the <code>Graphics2D</code> object passed into it.
	 * @param g2D The <code>Graphics2D</code> object to draw on
	 */
	@Override
	public void renderPreview(Graphics2D g2D)
	{
		Color currentColor = g2D.getColor();
		Stroke currentStroke = g2D.getStroke();
		
		if (this.color != null)
		{
			g2D.setColor(this.color);
		}
				
		// Two-tone mode needs a thickness of at least 2; otherwise a single line is drawn.
		if(this.twoTone && this.thickness > 1)
		{
			int firstColorsLineThickness = this.thickness / 2;
			// The second band takes the odd pixel; for example a thickness of 5 splits into 2 and
			// 3.
			int secondColorsLineThickness = this.thickness / 2 + this.thickness % 2;
			Stroke tempStoke = new BasicStroke(firstColorsLineThickness);
			g2D.setStroke(tempStoke);

			int adjustedHeight = 
				this.actualSize.height - 
				(firstColorsLineThickness / 2 + firstColorsLineThickness % 2 + secondColorsLineThickness);
		
			g2D.drawLine(0, adjustedHeight, this.actualSize.width, adjustedHeight);

			tempStoke = new BasicStroke(secondColorsLineThickness);
			g2D.setStroke(tempStoke);
			Color firstColor = g2D.getColor();

			int red = firstColor.getRed() + TWO_TONE_COLOR_CHANGE;
			// Overflow wraps instead of clamping; for example a red value of 240 becomes 274 - 255
			// = 19.
			if(red > 255){ red -= 255; }

			int green = firstColor.getGreen() + TWO_TONE_COLOR_CHANGE;
			if(green > 255){ green -= 255;}

			int blue = firstColor.getBlue() + TWO_TONE_COLOR_CHANGE;
			if(blue > 255){ blue -= 255;}
			
			Color secondColor = new Color(red, green, blue);
			g2D.setColor(secondColor);
			
			adjustedHeight = 
				this.actualSize.height - 
				(secondColorsLineThickness / 2 + secondColorsLineThickness % 2);
				
			g2D.drawLine(0, adjustedHeight, this.actualSize.width, adjustedHeight);
		}
		else
		{
			if (this.thickness != 1)
			{
				Stroke tempStoke = new BasicStroke(this.thickness);
				g2D.setStroke(tempStoke);
			}
			
			// Raises the line's centre so the stroke stays inside the height; a thickness of 3
			// gives height minus 2.
			int adjustedHeight = this.actualSize.height - (this.thickness / 2 + this.thickness % 2);
			g2D.drawLine(0, adjustedHeight, this.actualSize.width, adjustedHeight);
		}
		
		// Put the color and stroke back to old one
		g2D.setColor(currentColor);
		g2D.setStroke(currentStroke);
	}

	/**
	 * This is the size that is returned but is only concerned with the y-axis. 
	 * The size parameter is altered but not a return value returned but it does 
	 * take into account the size parameter as it is to add it's size on to the 
	 * value y value.
	 */
	@Override
	public void determineRenderedSize(Dimension previewSize)
	{
		// Add the thickness of the line to the preview Size
		previewSize.height += this.thickness;
		// A clone, so later changes to previewSize do not resize this part.
		this.actualSize = (Dimension) previewSize.clone();
	}
}
