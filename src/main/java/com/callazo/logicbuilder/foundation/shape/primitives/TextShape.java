/*
 * Lays out a text-style primitive shape. generate places at most one input receptacle on the left
 * and one output on the right, using only the first definition in each list, then measures the
 * dynamic decorators. It hands all bounds to calculateSize, which returns the start point, shape
 * size and total size as ShapeInformation. A shared SmallestRectangle grows with each receptacle's
 * bounds before calculateSize adds the body and the origin, so receptacles must be placed first.
 */
package com.callazo.logicbuilder.foundation.shape.primitives;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TextShape extends PrimitiveShape {
	/**
	 * Singleton glyph helper passed to each decorator so that its text-dependent location and size
	 * can be measured.
	 */
	GlyphLordPlus glyphLordPlus = GlyphLordPlus.getInstance();

	public TextShape() {
		super("text");
	}

	/**
	 * Ignores the index: every receptacle sits 8 below the shape offset before grid snapping, and
	 * only index 0 is ever used here.
	 */
	public int getReceptacleYOffset(int index) {
		return 8;
	}

	public ShapeInformation generate(GeneratorAssistant generatorAssitant, List<ReceptacleDefinition> inputReceptacleDefinitions,
			List<ReceptacleDefinition> outputReceptacleDefinitions, Dimension minimumSize, Dimension shapeOffset,
			List<DecoratorComponent> dynamicDecoratorComponents, ValueSetIdentifier valueSetIdentifier) {

		SmallestRectangle smallestRectangle = new SmallestRectangle();

		// this assumes only one input and one output receptacle

		int offsetFromLeft = 0;
		int offsetFromRight = 0;

		// These stay null when the matching definition list is empty, so setReceptacles then
		// receives null rather than an empty list.
		List<Receptacle> inputReceptacles = null;
		List<Receptacle> outputReceptacles = null;

		int receptacleXLocation = 0;

		if (inputReceptacleDefinitions.size() > 0) {
			receptacleXLocation = 0 + 8 + shapeOffset.width;
			receptacleXLocation = Utility.snapToGrid(receptacleXLocation);
			offsetFromLeft = receptacleXLocation;
			inputReceptacles = addReceptacles(generatorAssitant, inputReceptacleDefinitions, receptacleXLocation, shapeOffset.height, true, smallestRectangle);
		}

		if (outputReceptacleDefinitions.size() > 0) {
			// The output x adds the left offset, the shape offset width and the minimum width. For
			// example, shapeOffset 0x0, minimum width 40 and an input at 8 give 8+0+40 = 48 before
			// snapping.
			receptacleXLocation = 0 +  offsetFromLeft + shapeOffset.width + minimumSize.width;
			receptacleXLocation = Utility.snapToGrid(receptacleXLocation);
			offsetFromRight = 8;
			outputReceptacles = addReceptacles(generatorAssitant, outputReceptacleDefinitions, receptacleXLocation, shapeOffset.height, false, smallestRectangle);
		}

		Dimension sizeOfDecorators = calculateSizeOfDecorators(dynamicDecoratorComponents, generatorAssitant, valueSetIdentifier, glyphLordPlus);

		ShapeInformation si = calculateSize(minimumSize, shapeOffset, smallestRectangle, offsetFromLeft, offsetFromRight, sizeOfDecorators);
		//add receptacles to the shape information
		si.setReceptacles(inputReceptacles, outputReceptacles);
		return si;
	}

	private List<Receptacle> addReceptacles(GeneratorAssistant generatorAssitant, List receptacleDefinitions, int receptacleXOffset,
			int receptacleYOffset, boolean isInput, SmallestRectangle smallestRectangle) {
		List<Receptacle> list = new LinkedList<Receptacle>();
		if (receptacleDefinitions.size() > 0) {

			ReceptacleDefinition receptacleDefinition = (ReceptacleDefinition) receptacleDefinitions.get(0);
			receptacleDefinition.getType();
			// An existing receptacle is reused as is, keeping the offset and index it already has;
			// only a newly instantiated one is positioned here.
			Receptacle receptacle = generatorAssitant.retrieveReceptacle(receptacleDefinition, receptacleDefinition.isInput());
			if (receptacle == null) {
				int correctedYOffset = Utility.snapToGrid(receptacleYOffset + getReceptacleYOffset(0));
				receptacle = generatorAssitant.instantiateReceptacle(receptacleDefinition);

				// the placement of the receptacles on a text box are a special
				// case
				receptacle.setOffset(new Point(receptacleXOffset, correctedYOffset));
				receptacle.setIndex(0);
			}

			list.add(receptacle);

			Rectangle actualBounds = receptacle.getBounds();
			// The bounds added to the rectangle use the passed x and the unsnapped base y, not the
			// receptacle's stored offset; only width and height come from getBounds.
			Rectangle relativeBounds = new Rectangle(receptacleXOffset, receptacleYOffset, actualBounds.width, actualBounds.height);
			smallestRectangle.sizeToAccomodate(relativeBounds);
		}
		return list;
	}

	private Dimension calculateSizeOfDecorators(List<DecoratorComponent> dynamicDecoratorComponents, Evaluator evaluator,
			ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord) {
		SmallestRectangle smallestRecangle = new SmallestRectangle();

		for (Iterator<DecoratorComponent> iterator = dynamicDecoratorComponents.iterator(); iterator.hasNext();) {
			DecoratorComponent decoratorComponent = iterator.next();
			// now evaluate what the size and location of the decorator is
			Point location = decoratorComponent.getLocation(evaluator, valueSetIdentifier, glyphLord);
			Dimension size = decoratorComponent.getSize(evaluator, valueSetIdentifier, glyphLord);
			Rectangle bounds = new Rectangle(location, size);
			smallestRecangle.sizeToAccomodate(bounds);
		}

		Rectangle rectangle = smallestRecangle.getRectangle();
		if (rectangle == null)
			return null;
		// Returns the far corner rather than the extent, so space to the left of and above the
		// decorators counts. A decorator at (4,6) of size 30x10 gives 34x16. A null rectangle from
		// getRectangle comes back as null, which calculateSize reads as no decorators.
		return new Dimension(rectangle.x + rectangle.width, rectangle.y + rectangle.height);
	}

	private ShapeInformation calculateSize(Dimension minimumSize, Dimension shapeOffset, SmallestRectangle smallestRectangle, int offsetFromLeft,
			int offsetFromRight, Dimension sizeOfDecorators) {
		// the size of the square, from the top left of the square
		// (no decorators means only the minimum size counts)
		int shapeWidth = sizeOfDecorators == null ? minimumSize.width : Math.max(minimumSize.width, sizeOfDecorators.width);
		int shapeHeight = sizeOfDecorators == null ? minimumSize.height : Math.max(minimumSize.height, sizeOfDecorators.height);

		// The width sums both side offsets, the shape offset and the body. With offsets 8 and 8,
		// shapeOffset 0x0, minimum 40x20 and decorators 34x16, the body is 40x20 and the corner is
		// (56, 20).
		int totalWidth = offsetFromRight + shapeOffset.width + shapeWidth + offsetFromLeft;
		int totalHeight = shapeOffset.height + shapeHeight;
		smallestRectangle.sizeToAccomodate(totalWidth, totalHeight);
		
		// Adding the origin makes the rectangle cover 0,0 as well as the far corner and the
		// receptacles, so its height runs from the top of the microblock.
		smallestRectangle.sizeToAccomodate(0, 0);

		Rectangle rectangle = smallestRectangle.getRectangle();

		// The start point takes x from the left offset and y from the top of the grown rectangle.
		Point startLocation = new Point(offsetFromLeft, rectangle.y);
		Dimension shapeSize = new Dimension(minimumSize.width, rectangle.height);
		Dimension entireSize = new Dimension(rectangle.width, rectangle.height);

		return new ShapeInformation(startLocation, shapeSize, entireSize);
	}

	public MicroblockSkin getMicroblockSkin() {
		return skin;
	}
}
