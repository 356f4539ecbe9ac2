/*
 * Writes layout definitions back into the JDOM form that MicroblockShapeReader reads, using the
 * same element and attribute names. processShape adds a shape-definition directory element, and
 * processShapeInternal dispatches on the definition's class. Complex definitions are walked
 * recursively, so every simple definition becomes one shape element with its geometry, nibs,
 * condition and then its decorators. The decorator writer held in the field is shared across all
 * shapes written.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.readerwriters.DecoratorDOMReaderWriterLord;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Processes the shape portion of the microblock definition
 */
public class MicroblockShapeWriter {
    /**
     * Built once in the constructor and reused to write the decorators of every shape element.
     */
    private DecoratorDOMReaderWriterLord decoratorDOMReaderWriterLord;

    public MicroblockShapeWriter(ImageLord imageLord, ChoiceLord choiceLord) {
        decoratorDOMReaderWriterLord = new DecoratorDOMReaderWriterLord(imageLord, choiceLord);
    }

    /**
     * The DIR element carries reference-name shape-definition, which is the key the reader looks
     * it up by.
     */
    public void processShape(LayoutDefinition shapeDefinition, Element parent) {
        Element shapeDefinitionElement = new Element("DIR");
        parent.addContent(shapeDefinitionElement);
        shapeDefinitionElement.setAttribute("reference-name", "shape-definition");

        processShapeInternal(shapeDefinition, shapeDefinitionElement);
    }

    private void processShapeInternal(LayoutDefinition shapeDefinition, Element shapeDefinitionElement) {
        // Any definition that is not a SimpleLayoutDefinition is cast to ComplexLayoutDefinition,
        // so another LayoutDefinition subtype would throw ClassCastException here.
        if (shapeDefinition instanceof SimpleLayoutDefinition) {
            processSimpleShape((SimpleLayoutDefinition)shapeDefinition, shapeDefinitionElement);
        } else {
            processComplexShape((ComplexLayoutDefinition)shapeDefinition, shapeDefinitionElement);
        }

    }

    private void processSimpleShape(SimpleLayoutDefinition shapeDefinition, Element root) {
        Element microblockShapeElement = new Element("shape");
        root.addContent(microblockShapeElement);

        // The type text comes from the primitive shape's toString, and the reader passes that same
        // text to PrimitiveShapeConstants.getShape.
        microblockShapeElement.setAttribute("type", shapeDefinition.getShape().toString());

        writeColor(microblockShapeElement, shapeDefinition.getBaseColor());

        // Dimensions and offsets are always written, even when they are 0.
        microblockShapeElement.setAttribute("min-width", Integer.toString(shapeDefinition.getMinimumWidth()));
        microblockShapeElement.setAttribute("min-height", Integer.toString(shapeDefinition.getMinimumHeight()));

        microblockShapeElement.setAttribute("x-offset", Integer.toString(shapeDefinition.getXOffset()));
        microblockShapeElement.setAttribute("y-offset", Integer.toString(shapeDefinition.getYOffset()));

        writeReceptacleDefinitions(microblockShapeElement, shapeDefinition);

        // conditional-value is written only when a path exists and the value is non-null, which
        // matches the reader: it reads conditional-value only when a non-blank expression is
        // present.
        Path conditionalPath = shapeDefinition.getConditionalPath();
        if (conditionalPath != null) {
            microblockShapeElement.setAttribute("conditional-expression", conditionalPath.getPath());
            microblockShapeElement.setAttribute("conditional-attribute", conditionalPath.getAttribute());
            if (shapeDefinition.getConditionalValue() != null) {
                microblockShapeElement.setAttribute("conditional-value", shapeDefinition.getConditionalValue());
            }
        }

        // Decorators are written after the geometry, nibs and condition of this shape element.
        decoratorDOMReaderWriterLord.writeDectorators(shapeDefinition, microblockShapeElement);
    }


    private void processComplexShape(ComplexLayoutDefinition complexLayoutDefinition, Element shapeDefinitionElement) {
        // Nested complex definitions are flattened, because every leaf becomes a sibling shape
        // element under the same DIR. Reading the result back gives a one-level complex
        // definition, or a simple one if there is only one leaf.
        for (Iterator iterator = complexLayoutDefinition.layoutDefinitionIterator(); iterator.hasNext();) {
            LayoutDefinition layoutDefinition = (LayoutDefinition) iterator.next();
            processShapeInternal(layoutDefinition, shapeDefinitionElement);
        }
    }

    /**
     * color must be non-null. Only red, green and blue are written, so a translucent color reads
     * back as opaque.
     */
    public static void writeColor(Element element, Color color) {
        element.setAttribute("red", Integer.toString(color.getRed()));
        element.setAttribute("green", Integer.toString(color.getGreen()));
        element.setAttribute("blue", Integer.toString(color.getBlue()));
    }

    private void writeReceptacleDefinitions(Element microblockShapeElement, SimpleLayoutDefinition shapeDefinition) {
        // An inputs or outputs element is created only for a non-empty list; the reader treats a
        // missing element as an empty list, so both forms read back the same.
        if (shapeDefinition.getInputReceptacleDefinitions().size() > 0) {
            Element inputElement = new Element("inputs");
            microblockShapeElement.addContent(inputElement);
            writeReceptacleDefinitions(inputElement, shapeDefinition.getInputReceptacleDefinitions());
        }
        if (shapeDefinition.getOutputReceptacleDefinitions().size() > 0) {
            Element outputElement = new Element("outputs");
            microblockShapeElement.addContent(outputElement);
            writeReceptacleDefinitions(outputElement, shapeDefinition.getOutputReceptacleDefinitions());
        }
    }

    private void writeReceptacleDefinitions(Element root, List receptalceDefinitions) {
        for (Iterator iterator = receptalceDefinitions.iterator(); iterator.hasNext();) {
            ReceptacleDefinition receptacleDefinition = (ReceptacleDefinition) iterator.next();
            Element receptacleElement = new Element("nib");
            root.addContent(receptacleElement);
            writeSafeAttribute(receptacleElement, "name", receptacleDefinition.getName());
            // The type is written with toString and read back through Type.getType.
            receptacleElement.setAttribute("type", receptacleDefinition.getType().toString());
            receptacleElement.setAttribute("min-index", Integer.toString(receptacleDefinition.getMinimumIndex()));
            // evaluation-index is omitted when it equals min-index because the reader falls back
            // to min-index. For example min 3 and eval 3 writes only min-index, while min 3 and
            // eval 5 writes both.
            if (receptacleDefinition.getMinimumIndex() != receptacleDefinition.getEvaluationIndex()) {
                receptacleElement.setAttribute("evaluation-index", Integer.toString(receptacleDefinition.getEvaluationIndex()));
            }
            writeSafeAttribute(receptacleElement, "description", receptacleDefinition.getDescription());

            // Text color needs no null check: a nib read with no color gets the definition's
            // default text color, never null.
            writeColor(receptacleElement, receptacleDefinition.getTextColor());
            // show-name is always written, as true or false.
            receptacleElement.setAttribute("show-name", Boolean.toString(receptacleDefinition.showName()));
            // A nib's conditional-value is written whenever it has a path, without the null check
            // used for shapes.
            if (receptacleDefinition.getConditionalPath() != null) {
                Path conditionalPath = receptacleDefinition.getConditionalPath();
                receptacleElement.setAttribute("conditional-expression", conditionalPath.getPath());
                receptacleElement.setAttribute("conditional-attribute", conditionalPath.getAttribute());
                receptacleElement.setAttribute("conditional-value", receptacleDefinition.getConditionalValue());
            }
            writeGlyphSet(receptacleElement, receptacleDefinition);
        }
    }

    private void writeGlyphSet(Element receptacleElement, ReceptacleDefinition receptacleDefinition) {
        GlyphSet glyphSet = receptacleDefinition.getGlyphSet();

        // Name and size are always taken from the glyph set, so the reader's wafer default never
        // applies, and its size default of 6 applies only when the stored size is 0.
        receptacleElement.setAttribute("font-name", glyphSet.getName()) ;
        receptacleElement.setAttribute("font-size", Integer.toString(glyphSet.getSize())) ;
    }

    private void writeSafeAttribute(Element element, String attribute, String value) {
        // A null name or description therefore reads back as an empty string rather than null.
        if (value == null) {
            value = "" ;        //  null values are written as empty attributes
        }
        element.setAttribute(attribute, value);
    }
}
