/*
 * Draws an ellipse that fits the rectangle it is painted into, and hit-tests against ellipses
 * built from the bounding box of its points. paint fills first and then strokes the outline on
 * top, both inset by the offsets from getLineThicknessOffsets. Hit tests widen the bounding box by
 * CONTAINMENT_BUFFER on every side. A filled drawing accepts any point in that widened ellipse. An
 * unfilled one accepts only the ring between it and an ellipse shrunk by the buffer plus the line
 * thickness less one.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class EllipseDrawingControl extends RectangleDrawingControl
{
	public EllipseDrawingControl() 
	{
		super();
		// The image is static and loaded once for the class; each instance wraps it in its own
		// icon.
		icon = new ImageIcon(image);
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
	}
	
		
	public EllipseDrawingControl(DrawingAttributes drawingAttributes) 
	{
		this();
		// A null argument leaves the defaults that the no-argument constructor set up.
		if(drawingAttributes != null)
			setDrawingAttributes(drawingAttributes);
	}
	
	@Override
	public DrawingControl copy() 
	{
		EllipseDrawingControl ellipseDrawingControlCopy = new EllipseDrawingControl();
		// The copy gets its own copies of the attributes and points, so editing it does not change
		// this drawing.
		ellipseDrawingControlCopy.setDrawingAttributes(getDrawingAttributes().copy());
		ellipseDrawingControlCopy.setPoints(copyPoints());
		return ellipseDrawingControlCopy;
	}

	@Override
	public ImageIcon getIconForPalette() 
	{
		return icon;
	}

	@Override
	public String getTitleResourceKey() 
	{
		return "controls.ellipse-drawing";
	}

	@Override
	public String getName() 
	{
		return "ellipse-drawing";
	}

	@Override
	protected void paint(Graphics2D graphics, Rectangle rectangle) 
	{
		Color oldColor = graphics.getColor();
		// The fill goes down first so the outline stroke is drawn over its edge.
		paintFill(graphics, rectangle);
		// line
		if(getDrawingAttributes().getLineThickness() > 0) 
		{ 
			LineThicknessOffsets lineThicknessOffsets = getLineThicknessOffsets();
			int locationOffset = lineThicknessOffsets.locationOffset;
			int widthHeightOffset = lineThicknessOffsets.widthHeightOffset;
			
			Stroke stroke = new BasicStroke(getDrawingAttributes().getLineThickness());
			Stroke oldStroke = graphics.getStroke();
			graphics.setStroke(stroke);
			graphics.setColor(getDrawingAttributes().getLineColor()); 
			// drawOval covers one pixel more than the width and height it is given, hence the
			// extra minus one that fillOval does not use.
			graphics.drawOval(rectangle.x + locationOffset, 
										rectangle.y + locationOffset, 
										rectangle.width - 1 - widthHeightOffset, 
										rectangle.height- 1 - widthHeightOffset);
			graphics.setColor(oldColor); 
			graphics.setStroke(oldStroke);
		}
	}

	@Override
	protected void paintFill(Graphics2D graphics, Rectangle rectangle) 
	{
		LineThicknessOffsets lineThicknessOffsets = getLineThicknessOffsets();
		int locationOffset = lineThicknessOffsets.locationOffset;
		int widthHeightOffset = lineThicknessOffsets.widthHeightOffset;
		
		// background
		if(getDrawingAttributes().getFillPattern() != null) 
		{
			// A fill pattern takes precedence over a plain background colour; the colour branch is
			// only reached when no pattern is set.
			Pattern fillPattern = getDrawingAttributes().getFillPattern();
			fillPattern.setPatternPaint(graphics, getDrawingAttributes().getFillPatternColor(), getDrawingAttributes().getBackgroundColor());
			graphics.fillOval(rectangle.x + locationOffset, 
												rectangle.y + locationOffset, 
												rectangle.width - widthHeightOffset, 
												rectangle.height- widthHeightOffset);
			
		} 
		else if(getDrawingAttributes().getBackgroundColor() != null) 
		{
			graphics.setColor(getDrawingAttributes().getBackgroundColor());
			graphics.fillOval(rectangle.x + locationOffset , 
												rectangle.y + locationOffset, 
												rectangle.width - widthHeightOffset, 
												rectangle.height - widthHeightOffset);
		}
	}
	
	ImageIcon icon ; 
	
	private static BufferedImage image = ControlAbstract.loadImage("drawing/ellipse-drawing-icon.png");

	
	@Override
	protected boolean drawingContains(Point point)
	{
		/// calculate based on bounding rectangle but for now just get rough thing
		Rectangle rectangle = SmallestRectangle.getSmallestRect(points);
		
		// For example, a bounding box at (10,10) sized 100 by 50 becomes (10-B, 10-B) sized 100+2B
		// by 50+2B, where B is CONTAINMENT_BUFFER.
		Rectangle outterRectangle = new Rectangle(rectangle.x - CONTAINMENT_BUFFER, 
																							rectangle.y - CONTAINMENT_BUFFER, 
																							rectangle.width + 2*CONTAINMENT_BUFFER, 
																							rectangle.height + 2*CONTAINMENT_BUFFER);
		
	

		Ellipse2D.Float outerEllipse= new Ellipse2D.Float(outterRectangle.x, 
																							 outterRectangle.y, 
																							 outterRectangle.width,
																							 outterRectangle.height);
	

		if(outerEllipse.contains(point))
		{
			// A filled ellipse is hit anywhere inside; an unfilled one only near its outline,
			// which isPointOnLine decides.
			if(isFilledDrawing())
			{
				return true;
			}
			else
			{
				return isPointOnLine(point);
			}
		}
		return false;
	}

	@Override
	public boolean isPointOnLine(Point point)
	{
		Rectangle rectangle = SmallestRectangle.getSmallestRect(points);

		Rectangle outterRectangle = new Rectangle(rectangle.x - CONTAINMENT_BUFFER, 
																							rectangle.y - CONTAINMENT_BUFFER, 
																							rectangle.width + 2*CONTAINMENT_BUFFER, 
																							rectangle.height + 2*CONTAINMENT_BUFFER);
		
	
		Ellipse2D.Float outerEllipse= new Ellipse2D.Float(outterRectangle.x, 
																							outterRectangle.y, 
																							outterRectangle.width,
																							outterRectangle.height);
	
		if(outerEllipse.contains(point))
		{
			// For a thickness of 1 this is 0, so the inner ellipse is inset by the buffer alone
			// and the accepted band is about two buffers wide around the outline.
			int lineThicknessEffect = getDrawingAttributes().getLineThickness() -1 ;
			
			
			
			// Each side moves in by buffer plus thickness less one. With thickness 3 the inset is
			// B+2, so the width shrinks by 2B+4. When that inset passes half the width or height,
			// the size is zero or negative.
			Rectangle innerRectangle= new Rectangle(rectangle.x + lineThicknessEffect + CONTAINMENT_BUFFER, 
																								 rectangle.y + lineThicknessEffect + CONTAINMENT_BUFFER, 
																								 rectangle.width - 2*(CONTAINMENT_BUFFER + lineThicknessEffect), 
																								 rectangle.height - 2*(CONTAINMENT_BUFFER + lineThicknessEffect));
			
			
			Ellipse2D.Float innerEllipse= new Ellipse2D.Float(innerRectangle.x, 
																												innerRectangle.y, 
																												innerRectangle.width,
																												innerRectangle.height);
			
			// Ellipse2D reports no containment for a zero or negative size, so on a small ellipse
			// any point inside the outer ellipse counts as on the line.
			return !innerEllipse.contains(point);
		}
		return false;
	}

	@Override
	public boolean canBeSelected(Point point)
	{
		return drawingContains(point);
	}
	
	@Override
	public boolean canBeSelected(Rectangle rect)
	{ 
		Rectangle rectangle = SmallestRectangle.getSmallestRect(points);
		Rectangle outterRectangle = new Rectangle(rectangle.x - CONTAINMENT_BUFFER, 
																							rectangle.y - CONTAINMENT_BUFFER, 
																							rectangle.width + 2*CONTAINMENT_BUFFER, 
																							rectangle.height + 2*CONTAINMENT_BUFFER);
		
		Ellipse2D.Float outerEllipse= new Ellipse2D.Float(outterRectangle.x, 
																							outterRectangle.y, 
																							outterRectangle.width,
																							outterRectangle.height);
		// Rectangle selection uses the whole widened ellipse, filled or not, so a rectangle inside
		// an unfilled ellipse still selects it.
		return outerEllipse.intersects(rect);
	}
}
