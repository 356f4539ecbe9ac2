package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Adds two grab handles at mid-height on the left and right so the entity can be resized
 * horizontally.
 */
public class HorizontalSizableSelectionHandleStrategy extends StandardSelectionHandleStrategy
{
	private Rectangle[] horizontalGrabHandles;

	public HorizontalSizableSelectionHandleStrategy(Entity entity)
	{
		super(entity);
		updateHandlePositions();
	}

	/**
	 * paint selection handles on this entity.
	 * 
	 * @param graphics
	 *            the Java 2D Graphics object to be used for doing paint.
	 * @param color
	 *            the color in which the edges should be painted.
	 * 
	 */
	public void paint(Graphics2D graphics, Color color)
	{
		graphics.setColor(color);
		// Hidden controls draw no handles, but the color is set first anyway.
		if (entity instanceof Control && ((Control)entity).isHidden())
		{
			return;
		}
		for (Rectangle handleRectangle : handles)
		{
			graphics.fillRect(handleRectangle.x, handleRectangle.y,
							  handleRectangle.width, handleRectangle.height);

			// The border starts one pixel up and left of the filled square, so it frames the fill.
			Rectangle border = new Rectangle(handleRectangle.x - 1,
											 handleRectangle.y - 1,
											 handleRectangle.width + 1,
											 handleRectangle.height + 1);
			graphics.setColor(Color.BLACK);
			graphics.drawRect(border.x, border.y, border.width, border.height);
			graphics.setColor(color);
		}
		for (Rectangle handleRectangle : horizontalGrabHandles)
		{
			drawResizeHandle(graphics, handleRectangle, color);
		}
	}

	private void drawResizeHandle(Graphics graphics, Rectangle handleRectangle, Color color)
	{
		graphics.drawRect(handleRectangle.x, handleRectangle.y,
						  handleRectangle.width, handleRectangle.height);

		// An outer frame one pixel larger on each side and an inner frame one pixel smaller give
		// the grab handle a three-line look.
		Rectangle border = new Rectangle(handleRectangle.x - 1,
										 handleRectangle.y - 1,
										 handleRectangle.width + 2,
										 handleRectangle.height + 2);
		graphics.setColor(Color.BLACK);
		graphics.drawRect(border.x, border.y, border.width, border.height);

		border = new Rectangle(handleRectangle.x+1, handleRectangle.y+1, handleRectangle.width-2, handleRectangle.height-2);
		graphics.drawRect(border.x, border.y, border.width, border.height);

		graphics.setColor(color);
	}

	/**
	 * turns the points of the bounds of the entity at hand
	 * into paintable (on Swing canvas) handles, plus two grab handles
	 * placed at half the entity's height.
	 * 
	 * @param boundaryPoints
	 *            the boundary points of the entity.
	 */
	protected void setHandlePosition(Point[] boundaryPoints)
	{
		// Corner handles are 3x3 squares centred on each boundary point by moving back 1 pixel.
		this.handles = new Rectangle[boundaryPoints.length];
		int adjustBy = 1;
		Dimension handle = new Dimension(3, 3);

		for (int i = 0; i < boundaryPoints.length; i++)
		{
			this.handles[i] = new Rectangle(boundaryPoints[i].x - adjustBy,
											boundaryPoints[i].y - adjustBy,
											handle.width, handle.height);
		}

		horizontalGrabHandles = new Rectangle[2];
		adjustBy = 2;
		handle = new Dimension(4, 4);

		// Only the first two boundary points are used, so at least two must be given; the grab
		// handles sit beside them.
		for (int i = 0; i < horizontalGrabHandles.length; i++)
		{
			// Rounds half the height up: a height of 7 puts the handle 4 pixels below the boundary
			// point.
			int alternateY = boundaryPoints[i].y
							 + ((entity.getBounds().height / 2) + (entity.getBounds().height % 2));

			horizontalGrabHandles[i] = new Rectangle(boundaryPoints[i].x
															 - adjustBy,
															 alternateY
															 - adjustBy,
															 handle.width,
															 handle.height);
		}
	}

	/**
	 * 
	 * @param inQuestion
	 *            the point in question
	 * @return index of the grab handle containing the point; -1 = none
	 */
	public int contains(Point inQuestion)
	{
		int index = 0;
		for (Rectangle handle : horizontalGrabHandles)
		{
			if (handle.contains(inQuestion))
				return (index);
			++index;
		}
		return (-1);
	}
}
