/*
 * Renders the elements of a logic list into a new RGB image, offset so that the smallest rectangle
 * around them starts near the image's top-left corner. Wires, figures and labels are always
 * painted at zoom 1.0 with the given value set. Microblocks are painted only when their definition
 * flags say they show up on the logic page.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class GenerateImagesService
{
	public BufferedImage generateLogicPageImage(LogicList logicList, final ValueSetIdentifier valueSetIdentifier, Point rectangleGrowWidth, Dimension maxImageSize)
	{
		float zoomFactor = 1.0f;
		
		Rectangle smallestRectangle = logicList.calculateSmallestRectangle(true);
		
		// When there is nothing to bound, no image is made and null is returned.
		if (smallestRectangle == null)
			return (null);
		
		// The caller's Dimension is changed in place: each side loses one pixel but never falls
		// below 648 by 448. A requested 1000x700 becomes 999x699, while 500x300 becomes 648x448.
		maxImageSize.width = Math.max(maxImageSize.width-1, 648);
		maxImageSize.height = Math.max(maxImageSize.height-1, 448);
		
		final BufferedImage image = new BufferedImage(maxImageSize.width, maxImageSize.height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = (Graphics2D)image.getGraphics();
		
		// Moves the drawing origin so the bounding rectangle's corner lands at 0,0.
		graphics.translate(-smallestRectangle.x, -smallestRectangle.y);
		
		// Small padding around the drawn elements.
		graphics.translate(8, 8);
		
		logicList.visitElements(15, new LogicListVisitor() {
			@Override
			public void visitingWire(Wire wire) { wire.paint(graphics, 1.0f, null, valueSetIdentifier); }

			@Override
			public void visitingMicroblock(Microblock microblock)
			{
				// Microblocks whose flags leave them off the logic page are skipped entirely.
				if (microblock.getMicroblockDefinition().getMicroblockDefinitionFlags().showsUpOnLogicPage())
					microblock.paint(graphics, 1.0f, null, valueSetIdentifier, microblock, PaintWhat.PAINT_LOGIC_PAGE_BACKGROUND);
			}

			@Override
			public void visitingFigure(Figure figure) { figure.paint(graphics, 1.0f, null, valueSetIdentifier); }

			@Override
			public void visitingLabel(Label label) { label.paint(graphics, 1.0f, null, valueSetIdentifier); }
		});
		
		// The graphics is released before the image is returned; the image itself stays valid.
		graphics.dispose();
		
		return (image);
	}
}
