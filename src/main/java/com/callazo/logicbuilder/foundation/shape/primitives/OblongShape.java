/*
 * Lays out an oblong shape with at most one input receptacle on the left and one output receptacle
 * on the right. generate places each side through addReceptacles. That method reads only the first
 * definition of a list, checks its optional condition, reuses or creates the receptacle, and grows
 * a shared SmallestRectangle with its box. calculateSize then merges that rectangle with the
 * offset and minimum size. The result is the shape's location, its own size and its bounding size.
 */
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

public class OblongShape extends PrimitiveShape {

    OblongShape() {
        super("oblong");
    }

    protected OblongShape(String type) {
        super(type);
    }

    /**
     * Oblong shapes ignore the index and always shift a receptacle 8 below the base y.
     */
    public int getReceptacleYOffset(int index) {
        return 8;
    }

    public ShapeInformation generate(GeneratorAssistant generatorAssistant,
            List<ReceptacleDefinition> receptacleDefinitions, List<ReceptacleDefinition> outputReceptacleDefinitions, Dimension minimumSize, Dimension offset,
            List<DecoratorComponent> activeDecorators, ValueSetIdentifier valueSetIdentifier) {
        SmallestRectangle sr = new SmallestRectangle();

        // Stays at offset.width when there is no input, so the body starts flush with the offset.
        int receptacleXOffset = offset.width;

        int shapeCenterOffset = 0;
        List<Receptacle> inputReceptacles = null;
        List<Receptacle> outputReceptacles = null;

        if (receptacleDefinitions.size() > 0) {
            // Input.
            receptacleXOffset = 8 + offset.width;
            receptacleXOffset = Utility.snapToGrid(receptacleXOffset);
            inputReceptacles = addReceptacles(generatorAssistant, receptacleDefinitions, receptacleXOffset, offset.height, true, sr, valueSetIdentifier);
            // If no inputs were added, e.g. the conditional input is hidden.
            if (inputReceptacles.size() == 0) receptacleXOffset = offset.width;
        }

        if (outputReceptacleDefinitions.size() > 0) {
            // Output.
            int outputXOffset = receptacleXOffset + minimumSize.width;
            outputXOffset = Utility.snapToGrid(outputXOffset);
            // Passed to calculateSize as extraPointsY, where it widens the bounding width by 8.
            shapeCenterOffset = 8;
            outputReceptacles = addReceptacles(generatorAssistant, outputReceptacleDefinitions, outputXOffset, offset.height, false, sr, valueSetIdentifier);
        }

        // Either receptacle list stays null when its definition list is empty.
        final ShapeInformation info = calculateSize(minimumSize, offset, sr, receptacleXOffset, shapeCenterOffset);
        info.setReceptacles(inputReceptacles, outputReceptacles);
        return info;
    }

    public MicroblockSkin getMicroblockSkin() {
        return skin;
    }

    /**
     * Only the first definition is used, so the returned list holds zero or one receptacle.
     */
    private List<Receptacle> addReceptacles(GeneratorAssistant generatorAssistant, List receptacleDefinitions, int receptacleXOffset, int receptacleYOffset, boolean input, SmallestRectangle sr, ValueSetIdentifier valueSetIdentifier) {
        String conditionalValue = null;
        List<Receptacle> receptacles = new LinkedList<>();

        if (receptacleDefinitions.size()>0) {
            ReceptacleDefinition rd = (ReceptacleDefinition)receptacleDefinitions.get(0);

            boolean ok = true;
            Path path = rd.getConditionalPath();
            if (null != path) {
                conditionalValue = generatorAssistant.evaluateTextValue(path, valueSetIdentifier);
                // A definition with a conditional path must carry a non-null conditional value; an
                // evaluated null or a different text skips the receptacle.
                ok = rd.getConditionalValue().equals(conditionalValue);
            }


            if (ok) {
                // Reuses a receptacle the assistant already holds for this definition, creating
                // one only when none is found.
                Receptacle r = generatorAssistant.retrieveReceptacle(rd, rd.isInput());
                if (null == r) {
                    r = generatorAssistant.instantiateReceptacle(rd);
                }

                // The receptacle is placed 8 below the base y and snapped, while the box added to
                // sr below keeps the base y.
                int correctedYOffset = receptacleYOffset + getReceptacleYOffset(0);
                correctedYOffset = Utility.snapToGrid(correctedYOffset);

                r.setOffset(new Point(receptacleXOffset, correctedYOffset));
                r.setIndex(0);
                receptacles.add(r);

                // Calculate the receptacle's bounding box relative to the dimensions
                // we're passing in.  Add that to the smallest rectangle
                final Rectangle rectangle = r.getBounds();
                Rectangle relativeRectangle = new Rectangle(receptacleXOffset, receptacleYOffset, rectangle.width, rectangle.height);
                sr.sizeToAccomodate(relativeRectangle);
            }
        }
        return receptacles;
    }

    private ShapeInformation calculateSize(Dimension minimumSize,
            Dimension offset, SmallestRectangle sr, int extraPointsX, int extraPointsY) {

        sr.sizeToAccomodate(offset.width, offset.height);
        // Both corners of the body are added to sr, so the body is covered even when no receptacle
        // was placed.
        sr.sizeToAccomodate(offset.width + minimumSize.width, offset.height + minimumSize.height);
        final Rectangle rectangle = sr.getRectangle();

        // The body starts at the input x, while its top and height come from sr, so a taller
        // receptacle box makes the shape taller.
        final Point location = new Point(extraPointsX, rectangle.y);
        // For example, an input at x 8, a minimum width of 40 and an output (extra 8) give a
        // bounding width of 56; with no receptacles it is offset.width plus the minimum width.
        final int boundingWidth = extraPointsX + minimumSize.width + extraPointsY;
        final Dimension shapeDimension = new Dimension(minimumSize.width, rectangle.height);
        final Dimension boundingDimension = new Dimension(boundingWidth, rectangle.height);
        return new ShapeInformation(location, shapeDimension, boundingDimension);
    }
}
