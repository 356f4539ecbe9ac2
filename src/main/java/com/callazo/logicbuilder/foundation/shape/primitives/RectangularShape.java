package com.callazo.logicbuilder.foundation.shape.primitives;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

/**
 * Lays receptacles along the left (inputs) and right (outputs) edges of a box, spaced down the
 * side by their index.
 */
public class RectangularShape extends PrimitiveShape {
	public static final int SQUARE_Y_STARTING_OFFSET = 4;
	public static final int FIRST_NIB_Y_OFFSET = 4;
	public static final int NIB_CENTER = 2;

	RectangularShape() {
		super("rectangular");
	}

	public int getReceptacleYOffset(int index) {
		// Each index is 8 pixels below the previous one; index 0 gives 4 + 0 + 2 + 2 = 8, index 2
		// gives 4 + 16 + 2 + 2 = 24.
		return SQUARE_Y_STARTING_OFFSET + (8 * index) + NIB_CENTER + 2;
	}

	public ShapeInformation generate(GeneratorAssistant generatorAssitant, List<ReceptacleDefinition> inputReceptacleDefinitions, List<ReceptacleDefinition> outputReceptacleDefinitions,
			Dimension minimumSize, Dimension shapeOffset, List<DecoratorComponent> dynamicDecoratorComponents,
			ValueSetIdentifier valueSetIdentifier) {
		// figure out the size of the square.
		// do this by placing the input and output receptacles on the corners of
		// the
		// square?

		// one for the size of the actual square
		SmallestRectangle smallestRectangle = new SmallestRectangle();
		int offsetFromLeft = shapeOffset.width;
		int offsetFromRight = 0;

		// save these values, to be calculated in the calculateSize method
		int highestInputY = shapeOffset.height;
		int highestOutputY = 0;

		List<Receptacle> inputReceptacles = new LinkedList<Receptacle>();
		List<Receptacle> outputReceptacles = new LinkedList<Receptacle>();

		int receptacleXLocation = 0;

		// With inputs, the box starts 8 pixels right of the shape offset, snapped to the grid;
		// without inputs, the left offset comes from getNoInputsOffsetFromLeft and replaces
		// shapeOffset.width.
		if (inputReceptacleDefinitions.size() > 0) {
			receptacleXLocation = 0 + 8 + shapeOffset.width;
			receptacleXLocation = Utility.snapToGrid(receptacleXLocation);
			offsetFromLeft = receptacleXLocation;
			receptacleXLocation = Utility.getSuitableXLocationForInputReceptacle(receptacleXLocation);
			highestInputY = generateReceptacles(generatorAssitant, inputReceptacles, inputReceptacleDefinitions, receptacleXLocation, shapeOffset.height, true,
					smallestRectangle, valueSetIdentifier);
		} else {
			offsetFromLeft = getNoInputsOffsetFromLeft();
		}

		if (outputReceptacleDefinitions.size() > 0) {
			// Outputs go at the right edge of the box, which is the left offset plus the minimum
			// width, snapped to the grid.
			receptacleXLocation = 0 + offsetFromLeft + minimumSize.width;
			receptacleXLocation = Utility.snapToGrid(receptacleXLocation);
			offsetFromRight = 8;
			// The input-side placement helper is applied to outputs too, so both sides follow the
			// same X rule.
			receptacleXLocation = Utility.getSuitableXLocationForInputReceptacle(receptacleXLocation);
			highestOutputY = generateReceptacles(generatorAssitant, outputReceptacles, outputReceptacleDefinitions, receptacleXLocation, shapeOffset.height, false,
					smallestRectangle, valueSetIdentifier);
		} else {
			offsetFromRight = getNoOutputsOffsetFromRight();
		}

		// The receptacle pass has to run before this call, because calculateSize reads the
		// rectangle those receptacles grew and the lowest Y values they returned.
		ShapeInformation si = calculateSize(minimumSize, shapeOffset, smallestRectangle, offsetFromLeft, offsetFromRight, highestInputY, highestOutputY);
		// add receptacles to the shape information
		si.setReceptacles(inputReceptacles, outputReceptacles);
		return si;
	}

	/**
	 * Subclasses can override these margins to reserve space on a side that has no receptacles.
	 */
	protected int getNoInputsOffsetFromLeft() {
		return 0;
	}

	protected int getNoOutputsOffsetFromRight() {
		return 0;
	}

	public MicroblockSkin getMicroblockSkin() {
		return skin;
	}

	private int generateReceptacles(GeneratorAssistant generatorAssitant, List<Receptacle> resultsList, List<ReceptacleDefinition> receptacleDefinitions,
			int receptacleXOffset, int receptacleYOffset, boolean isInput, SmallestRectangle smallestRectangle, ValueSetIdentifier valueSetIdentifier) {
		// Returns the largest Y offset among shown receptacles, or 0 when none is shown.
		int highestY = 0;
		// place receptacles
		int index = 0;
		// Index only moves forward: a definition's minimum index can push it ahead, and only shown
		// receptacles advance it, so hidden ones leave no gap.
		for (ReceptacleDefinition receptacleDefinition : receptacleDefinitions) {
			// if the index has skipped forward some values, advance the counter
			// to account for this
			if (index <= receptacleDefinition.getMinimumIndex())
				index = receptacleDefinition.getMinimumIndex();

			// a null path means that the receptacle should always be present
			// a non-null path means that the receptacle is only displayed when
			// the path evaluates
			// to the same value as the conditional value
			boolean isShown = true;
			Path conditionalPath = receptacleDefinition.getConditionalPath();
			// When the condition is not met, any existing receptacle is removed rather than kept
			// hidden.
			if (conditionalPath != null) {
				String value = generatorAssitant.evaluateTextValue(conditionalPath, valueSetIdentifier);
				isShown = receptacleDefinition.getConditionalValue().equals(value);
			}

			// An existing receptacle is reused so it keeps its identity; a new one is made only
			// when it is shown and none exists.
			Receptacle receptacle = generatorAssitant.retrieveReceptacle(receptacleDefinition, receptacleDefinition.isInput());
			if (isShown) {
				// only add new receptacles if they are actually marked to be
				// shown
				if (receptacle == null) {
					receptacle = generatorAssitant.instantiateReceptacle(receptacleDefinition);
				}

				// set index
				receptacle.setIndex(index);

				// set offset and location
				int correctedYOffset = Utility.snapToGrid(receptacleYOffset + getReceptacleYOffset(index));
				receptacle.setOffset(new Point(receptacleXOffset, correctedYOffset));

				resultsList.add(receptacle);
				Rectangle absoluteBounds = receptacle.getBounds();
				Rectangle microblockRelativeBounds = new Rectangle(receptacle.getOffset().x, receptacle.getOffset().y, absoluteBounds.width, absoluteBounds.height);
				// Bounds are taken from the receptacle's size but placed at its offset, so the
				// rectangle grows in shape-relative coordinates.
				smallestRectangle.sizeToAccomodate(microblockRelativeBounds);

				if (receptacle.getOffset().y > highestY)
					highestY = receptacle.getOffset().y;

				index++;
			} else {
				// remove the receptacle
				if (receptacle != null)
					generatorAssitant.removeReceptacle(receptacle);
			}
		}

		return highestY;
	}

	private ShapeInformation calculateSize(Dimension minimumSize, Dimension shapeOffset, SmallestRectangle smallestRectangle, int offsetFromLeft, int offsetFromRight,
			int highestInputY, int highestOutputY) {
		// include the y offset added to the square offset in the total height
		// need to account for the square offset (the ReceptacleDefinition has
		// the offset added to it and the height subtracted off of it
		int highestY = Math.max(highestInputY, highestOutputY);
		// If the lowest receptacle reaches or passes the minimum height, the height grows to 8
		// pixels below it. This changes the caller's minimumSize object in place.
		int trueHeight = highestY - shapeOffset.height;
		if (trueHeight >= minimumSize.height) {
			minimumSize.height = trueHeight + 8;
		}

		// set the size and location of the square
		// the values offsetFromLeft and offsetFromRight are set in generate,
		// while the
		// vertical values are set in this method

		smallestRectangle.sizeToAccomodate(shapeOffset.width, shapeOffset.height);
		// Both corners of the box are added so the rectangle covers at least the minimum box as
		// well as every receptacle.
		smallestRectangle.sizeToAccomodate(shapeOffset.width + minimumSize.width, shapeOffset.height + minimumSize.height);

		Rectangle rectangle = smallestRectangle.getRectangle();
		Point startLocation = new Point(offsetFromLeft, rectangle.y);
		// The total width adds both side margins to the box width, while the height is the grown
		// rectangle's height.
		int boundingWidthOfMicroblock = offsetFromLeft + minimumSize.width + offsetFromRight;
		Dimension shapeSize = new Dimension(minimumSize.width, rectangle.height);
		Dimension entireSize = new Dimension(boundingWidthOfMicroblock, rectangle.height);
		return new ShapeInformation(startLocation, shapeSize, entireSize);

	}
}
