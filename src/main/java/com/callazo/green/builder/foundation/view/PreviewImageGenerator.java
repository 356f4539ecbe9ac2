/*
 * Renders a view's preview into an RGB image sized to the union of its controls' bounds and filled
 * with the view's background colour. The top-left corner of that area, in view coordinates, is
 * reported back through the Point argument.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public class PreviewImageGenerator
{
	public PreviewImageGenerator()
	{
	}

	/**
	 * Overwrites p with the image origin in view coordinates; the composite is applied only when
	 * non-null.
	 */
	public BufferedImage generatePreviewImage(View view, Point p, Composite c)
	{
		Rectangle rect = getSmallestPossibleRectangle(view, p);
		int width = rect.width;
		int height = rect.height;

		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D	graphics2D = (Graphics2D)result.getGraphics();
        if(c != null)
        {
        	graphics2D.setComposite(c);
        }
        //clear the background to color of view
        graphics2D.translate(-rect.x, -rect.y);
        // After the translation, view coordinates land inside the image. For bounds at (50,20)
        // sized 100x40, filling from (50,20) covers image pixels (0,0) to (99,39).
        graphics2D.setColor(view.getBackgroundColor());
        graphics2D.fillRect(rect.x, rect.y, (int)rect.getWidth(), (int)rect.getHeight());

        view.paintPreviewImage(graphics2D);

		graphics2D.dispose();
		return result;
	}

	public BufferedImage generatePreviewImage(View view, Point p)
	{
		return generatePreviewImage(view, p, null);
	}

	/**
	 * When SmallestRectangle yields null, for example for a view without controls, the result is a
	 * 1x1 rectangle at (0,0) and p becomes (0,0).
	 */
	private Rectangle getSmallestPossibleRectangle(View view, Point p)
	{
		SmallestRectangle smallestRect = new SmallestRectangle();
		sizeRectToFitEntities(view, smallestRect);
		Rectangle finalRectangle = smallestRect.getRectangle();
		// empty view might produce a null rectangle
		// ensure non-null rect for following calculations
		if (finalRectangle == null)
			finalRectangle = new Rectangle(0, 0, 1, 1);

		// report the origin of the preview area back to the caller
		p.setLocation(finalRectangle.getLocation());

		return finalRectangle;
	}

	/**
	 * Grows the rectangle by each control's bounds, cast to Entity; a subclass may override this
	 * to change which bounds count.
	 */
	protected void sizeRectToFitEntities(View view, SmallestRectangle smallestRect)
	{
		List<Control> controls = view.getControls();
		for(Object control: controls)
		{
			Entity entity = (Entity)control;
			smallestRect.sizeToAccomodate(entity.getBounds());
		}
	}
}
