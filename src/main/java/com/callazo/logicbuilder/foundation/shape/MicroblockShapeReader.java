/*
 * Reads the shape section of a microblock definition from a JDOM tree into layout definitions.
 * processShape finds the shape-definition directory and picks a result by how many shape elements
 * it holds. processSingleShape turns one shape element into a SimpleLayoutDefinition in a fixed
 * order: geometry and condition first, then receptacles built from nib elements, then decorators.
 * The decorator reader held in the field is shared by every shape this reader processes. The
 * static attribute helpers turn missing attributes into defaults and leave malformed numbers to
 * throw.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.decorator.readerwriters.DecoratorDOMReaderWriterLord;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Processes the shape section of the microblock definition file
 */
public class MicroblockShapeReader {
    /**
     * Built once in the constructor from the image and choice lords, then reused for the
     * decorators of every shape element read.
     */
    private DecoratorDOMReaderWriterLord decoratorDOMReaderWriterLord;

    public MicroblockShapeReader(ImageLord imageLord, ChoiceLord choiceLord) {
        decoratorDOMReaderWriterLord = new DecoratorDOMReaderWriterLord(imageLord, choiceLord);
    }

    /**
     * Zero shape elements give null, exactly one gives a simple definition, and two or more give a
     * complex definition holding one simple definition per element.
     */
    public LayoutDefinition processShape(Element logicBuilderDirectoryElement, LanguageInfo languageInfo, ImageLord imageLord, GlyphLord glyphLord, boolean isMultiblock) {
        Element shapeDefinitionElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "shape-definition");
        List shapeChildren = shapeDefinitionElement.getChildren("shape");
        if (shapeChildren.size() == 0) {
            return null;
        } else if (shapeChildren.size() == 1) {
            return processSingleShape((Element) shapeChildren.get(0), languageInfo, imageLord, glyphLord, isMultiblock);
        } else {
            return processComplexShape(shapeChildren, languageInfo, imageLord, glyphLord, isMultiblock);
        }
    }

    /**
     * Absent min-width, min-height, x-offset and y-offset default to 0; a present but non-numeric
     * value throws NumberFormatException instead.
     */
    private LayoutDefinition processSingleShape(Element microblockShapeElement, LanguageInfo languageInfo, ImageLord imageLord, GlyphLord glyphLord, boolean isMultiblock) {
        String type = microblockShapeElement.getAttributeValue("type");

        Color color = readColor(microblockShapeElement);

        int minimumWidth = getAttributeAsInteger(microblockShapeElement, "min-width", 0);
        int minimumHieght = getAttributeAsInteger(microblockShapeElement, "min-height", 0);

        int xOffset = getAttributeAsInteger(microblockShapeElement, "x-offset", 0);
        int yOffset = getAttributeAsInteger(microblockShapeElement, "y-offset", 0);

        PrimitiveShape shape = PrimitiveShapeConstants.getShape(type);

        // conditional-value is read only when a non-blank conditional-expression exists, so a
        // value given without an expression stays null.
        String conditionalValue = null;
        Path conditionalPath = readPath(microblockShapeElement);
        if (conditionalPath != null) {
            conditionalValue = microblockShapeElement.getAttributeValue("conditional-value");
        }

        // The definition must exist before receptacles are read, because each receptacle takes its
        // skin and the shape's base color from it.
        SimpleLayoutDefinition shapeDefinition = new SimpleLayoutDefinition(shape, minimumWidth, minimumHieght, color, xOffset, yOffset, conditionalPath, conditionalValue);

        determineReceptacleDefinitions(microblockShapeElement, shapeDefinition, glyphLord, isMultiblock);

        // Decorators are read last, once the definition already holds its receptacles.
        decoratorDOMReaderWriterLord.readDecorators(shapeDefinition, microblockShapeElement);

        return shapeDefinition;
    }

    private LayoutDefinition processComplexShape(List shapeElements, LanguageInfo languageInfo, ImageLord imageLord, GlyphLord glyphLord, boolean isMultiblock) {
        // Shape elements are read in document order, and each one gets the same multiblock flag.
        ComplexLayoutDefinition complexShapeDefinition = new ComplexLayoutDefinition(0, 0);
        for (Iterator iterator = shapeElements.iterator(); iterator.hasNext();) {
            Element shapeElement = (Element) iterator.next();
            LayoutDefinition simpleShapeDefinition = processSingleShape(shapeElement, languageInfo, imageLord, glyphLord, isMultiblock);
            complexShapeDefinition.addMicroblockShapeDefinition(simpleShapeDefinition);
        }
        return complexShapeDefinition;
    }

    /**
     * Returns the color from the current element or null if it had no color
     *
     * @param element
     * @return The color at the current element or null
     */
    public static Color readColor(Element element) {
        // All three components must be present, otherwise the result is null; for example red=255
        // and green=0 with no blue gives null. Non-numeric text throws NumberFormatException, and
        // java.awt.Color rejects components outside 0-255 with IllegalArgumentException.
        String redText = element.getAttributeValue("red");
        String greenText = element.getAttributeValue("green");
        String blueText = element.getAttributeValue("blue");

        if (redText != null && greenText != null && blueText != null) {
            return new Color(Integer.parseInt(redText), Integer.parseInt(greenText), Integer.parseInt(blueText));
        }
        return null;
    }

    /**
     * Reads the input and output nib definitions
     */
    private void determineReceptacleDefinitions(Element microblockShapeElement, SimpleLayoutDefinition shapeDefinition, GlyphLord glyphLord, boolean isMultiblock) {
        // A missing inputs or outputs element yields an empty list, so a shape without nibs still
        // gets two non-null, possibly empty, lists.
        List inputNibDOMElements = getReceptacleDOMElements(microblockShapeElement, "inputs");
        List outputNibDOMElements = getReceptacleDOMElements(microblockShapeElement, "outputs");

        // Fetched once and shared by every input and output receptacle of this shape.
        MicroblockReceptacleSkin microblockReceptacleSkin = shapeDefinition.getMicroblockSkin().getMicroblockReceptacleSkin();

        List<ReceptacleDefinition> inputReceptacleDefinitions = readReceptaclesIntoDefinitions(inputNibDOMElements, shapeDefinition, true, glyphLord, microblockReceptacleSkin, isMultiblock);
        List<ReceptacleDefinition> outputReceptacleDefinitions = readReceptaclesIntoDefinitions(outputNibDOMElements, shapeDefinition, false, glyphLord,  microblockReceptacleSkin, isMultiblock);

        shapeDefinition.setReceptacleDefinitions(inputReceptacleDefinitions, outputReceptacleDefinitions);
    }

    private List<ReceptacleDefinition> readReceptaclesIntoDefinitions(List nibElements, SimpleLayoutDefinition shapeDefinition, boolean isInput, GlyphLord glyphLord, MicroblockReceptacleSkin microblockReceptacleSkin, boolean isMultiblock) {
        List<ReceptacleDefinition> nibDefinitions = new LinkedList<ReceptacleDefinition>();

        // Because this returns before the loop, nib attributes on a multiblock are never parsed,
        // so malformed values there raise no error.
        if (isMultiblock) {
            return nibDefinitions;         //  receptacles not allowed for multiblocks
        }

        for (Iterator iterator = nibElements.iterator(); iterator.hasNext();) {
            Element inputElement = (Element) iterator.next();

            String name = inputElement.getAttributeValue("name");
            String description = inputElement.getAttributeValue("description");
            String typeString = inputElement.getAttributeValue("type");

            // A missing min-index gives -1, and an absent or explicit -1 evaluation-index falls
            // back to min-index. For example min-index=2 alone gives 2 for both; with neither
            // attribute both are -1.
            int minIndex = getAttributeAsInteger(inputElement, "min-index", -1);
            int evaluationIndex = getAttributeAsInteger(inputElement, "evaluation-index", -1);
            if (evaluationIndex == -1) {
                evaluationIndex = minIndex;
            }

            // This is null when any of red, green or blue is missing; the shape's base color is
            // passed to the constructor alongside it.
            Color color = readColor(inputElement);

            boolean showName = getAttributeAsBoolean(inputElement, "show-name", false);

            Type type = Type.getType(typeString);

            GlyphSet glyphSet = readGlyphSet(inputElement, glyphLord);

            String conditionalValue = null;
            // Each nib can carry its own condition, and it is read the same way as the shape's.
            Path conditionalPath = readPath(inputElement);
            if (conditionalPath != null) {
                conditionalValue = inputElement.getAttributeValue("conditional-value");
            }
            String referenceName = inputElement.getAttributeValue("reference-name");

            // Definitions keep the document order of the nib elements.
            nibDefinitions.add(new ReceptacleDefinition(isInput, minIndex, evaluationIndex, name, description, type, color, shapeDefinition.getBaseColor(), showName, glyphSet, microblockReceptacleSkin, conditionalPath, conditionalValue, referenceName));
        }

        return nibDefinitions;
    }

    private Path readPath(Element element) {
        // A missing, empty or whitespace-only conditional-expression means no condition.
        // conditional-attribute is passed on as read and may be null.
        String path = element.getAttributeValue("conditional-expression");
        if (path == null || path.trim().equals("")) {
            return null;
        }

        String attribute = element.getAttributeValue("conditional-attribute");
        return new PathInstance(path, attribute);
    }

    private GlyphSet readGlyphSet(Element inputElement, GlyphLord glyphLord) {
        // An absent font-size and an explicit font-size=0 both become 6, an absent font-name
        // becomes wafer, and the style is always plain.
        int fontSize = getAttributeAsInteger(inputElement, "font-size", 0);
        String fontName = inputElement.getAttributeValue("font-name"); 

        if ( fontName == null ) {
            fontName = "wafer" ;
        }
        if ( fontSize == 0 ) {
            fontSize = 6 ;
        }

        return glyphLord.getGlyphSet(fontName, Font.PLAIN, fontSize) ;
    }

    private List getReceptacleDOMElements(Element microblockShapeElement, String rootType) {
        // getChild returns only the first child with this name, so any further inputs or outputs
        // elements are ignored.
        Element rootTypeElement = microblockShapeElement.getChild(rootType);
        if (rootTypeElement == null) {
            return Collections.EMPTY_LIST;
        }
        return rootTypeElement.getChildren("nib");
    }

    /**
     * An absent attribute gives the default. A present value goes through Integer.parseInt, so
     * empty or non-numeric text throws NumberFormatException rather than falling back to the
     * default.
     */
    public static int getAttributeAsInteger(Element element, String attribute, int defaultValue) {
        String stringValue = element.getAttributeValue(attribute);
        if (stringValue == null) {
            return defaultValue;
        }
        return Integer.parseInt(stringValue);
    }

    /**
     * A missing attribute gives the default. Otherwise only the text true, in any letter case,
     * gives true; a value such as yes or 1 gives false.
     */
    private boolean getAttributeAsBoolean(Element element, String attribute, boolean defaultValue) {
        String stringValue = element.getAttributeValue(attribute);
        if (stringValue == null) {
            return defaultValue;
        }
        return Boolean.valueOf(stringValue);
    }

}
