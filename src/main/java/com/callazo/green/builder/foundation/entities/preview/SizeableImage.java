package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.HashMap;

import org.jdom.Element;

/**
 * An image drawn at an explicit width and height, with an optional one-pixel border, and no print
 * offsets.
 */
public class SizeableImage extends Image
{
	boolean use_border = false;

	private static final Color DEFAULT_BORDER_COLOR = new Color(60, 60, 60);

	public SizeableImage(Element partDefinition, HashMap previewValues, ResourceDirector resourceDirector)
	{
		super(partDefinition, previewValues, resourceDirector);
		borderIt();
	}

	private void borderIt()
	{
		String use_border_value = partDefinition.getAttributeValue(Preview.SIZEABLE_IMAGE_BORDER);
		// Boolean parsing treats only "true", ignoring case, as true; a missing attribute gives
		// false.
		this.use_border = new Boolean(use_border_value);
	}

	/**
	 * This method will render this part onto the <code>Graphics2D</code> object passed into it.
	 * @param g2D The <code>Graphics2D</code> object to draw on
	 */
	@Override
	public void renderPreview(Graphics2D g2D)
	{
		if (image != null)
		{
			g2D.drawImage(image, 0, 0, this.actualSize.width, this.actualSize.height, null);
		}

		if(use_border)
		{
			Color priorColor = g2D.getColor();
			g2D.setColor(DEFAULT_BORDER_COLOR);
			// The one-pixel inset keeps the right and bottom edges inside the image bounds.
			g2D.drawRect(0, 0, (this.actualSize.width - 1), (this.actualSize.height - 1));
			g2D.setColor(priorColor);
		}
		// Advances the origin past this part so the next part is drawn to its right.
		g2D.translate((this.actualSize.width), 0);
	}

	/**
	 * This method is used to make sure the part is properly sized and is a standard part of
	 * the preview/part process.
	 */
	@Override
	public void calculateActualSize()
	{
		if (image != null)
		{
			int desiredWidth = 0, desiredHeight = 0;
			Dimension desiredSize = null;
			Integer imageDesiredWidth =
						SegmentHelper.getIntegerValue(partDefinition, previewValues, Preview.KEY_WIDTH, null);
			Integer imageDesiredHeight =
						SegmentHelper.getIntegerValue(partDefinition, previewValues, Preview.KEY_HEIGHT, null);

			desiredWidth = (imageDesiredWidth != null) ? imageDesiredWidth : desiredWidth;
			desiredHeight = (imageDesiredHeight != null) ? imageDesiredHeight : desiredHeight;

			// Both dimensions must be non-zero to override; if only one is given, the image's
			// natural size is used.
			if (desiredHeight != 0 && desiredWidth != 0)
			{
				desiredSize = new Dimension(desiredWidth, desiredHeight);
			}

			if (desiredSize != null)
			{
				this.actualSize.width = desiredSize.width;
				this.actualSize.height = desiredSize.height;
			}
			else
			{
				// Image.getWidth(null) returns -1 while the size is still unknown.
				this.actualSize.width = this.image.getWidth(null);
				this.actualSize.height = this.image.getHeight(null);
			}
		}
	}

	/**
	 * Returns the size of the image.
	 * @return The size for this part to be rendered
	 */
	@Override
	public Dimension getRenderedSize()
	{
		// Overrides the base to leave out offsets, since initOffsets is never called here.
		Dimension renderedSize = new Dimension();
		renderedSize.width = this.actualSize.width;
		renderedSize.height = this.actualSize.height;
		return renderedSize;
	}
}
