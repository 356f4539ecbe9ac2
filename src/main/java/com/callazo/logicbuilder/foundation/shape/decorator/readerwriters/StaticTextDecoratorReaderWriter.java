/*
 * Converts static text decorators to and from JDOM elements. read builds a StaticTextDecorator
 * from attributes for origin, text, orientation, color, glyph set, alignment, vertical spacing and
 * the background flag, then calls reset, and finally attaches conditional-display info. write
 * emits the same attribute names, so a written element reads back to the same settings. Glyph-set
 * handling is shared with VariableTextDecoratorReaderWriter through its static helpers.
 * Conditional data goes through the single ConditionalReaderWriter held by each instance.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeReader;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeWriter;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.StaticTextDecorator;

import java.awt.Color;

import org.jdom.Element;

public class StaticTextDecoratorReaderWriter implements DecoratorDomReaderWriter
{
    /**
     * Used by both read and write, so conditional data is parsed and emitted in matching form.
     */
    private ConditionalReaderWriter conditionalReaderWriter = new ConditionalReaderWriter();

    public DecoratorComponent read(Element decoratorElement)
    {
        StaticTextDecorator decoratorComponent = new StaticTextDecorator(GlyphLordPlus.getInstance());
        // A missing origin coordinate defaults to -1.
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        decoratorComponent.setOrigin(x, y);
        String value = decoratorElement.getAttributeValue("value");
        String orientationText = decoratorElement.getAttributeValue("orientation");
        // Orientation is coded 0 for horizontal and 1 for vertical. Any text other than exactly
        // "vertical", including a missing attribute, gives 0. write maps 1 back to "vertical" and
        // every other value to "horizontal".
        int orientation = 0;
        if ("vertical".equals(orientationText))
            orientation = 1;
        Color color = MicroblockShapeReader.readColor(decoratorElement);
        // The shared helper takes a VariableTextDecorator, so StaticTextDecorator must be a
        // subtype of it. The helper sets the glyph set, the original font size and the baseline
        // offset.
        VariableTextDecoratorReaderWriter.readGlyphSet(decoratorElement, decoratorComponent);
        // A missing attribute defaults to true here. The variable-text reader defaults it to
        // false, so the same absent attribute gives different results for the two decorator kinds.
        boolean isDisplayedOnLogicPageBackground = JDomUtility.getAttributeAsBoolean(decoratorElement, "is-displayed-on-logic-page-background", true);
        decoratorComponent.setDisplayedOnLogicPageBackground(isDisplayedOnLogicPageBackground);
        String verticalAlignmentText = decoratorElement.getAttributeValue("vertical-alignment");
        String horizontalAlignmentText = decoratorElement.getAttributeValue("horizontal-alignment");
        decoratorComponent.setHorizontalAlignment(DecoratorDOMReaderWriterLord.getAlignment(horizontalAlignmentText));
        decoratorComponent.setVerticalAlignment(DecoratorDOMReaderWriterLord.getAlignment(verticalAlignmentText));
        decoratorComponent.setText(value);
        decoratorComponent.setColor(color);
        decoratorComponent.setOrientation(orientation);
        String verticalSpacingText = decoratorElement.getAttributeValue("vertical-spacing");
        // A missing or empty value leaves the decorator's own spacing untouched. Non-numeric text
        // throws NumberFormatException.
        if (verticalSpacingText != null && !verticalSpacingText.equals(""))
            decoratorComponent.setVerticalOrientationSpacing(Integer.parseInt(verticalSpacingText));
        // reset is called only after every display setting above has been applied. A setter moved
        // below this call would take effect after the reset.
        decoratorComponent.reset();

        // Handle the conditional data
        ConditionallyShownInfo conditionallyShownInfo = conditionalReaderWriter.readConditional(decoratorElement);
        decoratorComponent.setConditionallyShownInfo(conditionallyShownInfo);

        return decoratorComponent;
    }

    public void write(DecoratorComponent decoratorComponentOriginal, Element parentElement)
    {
        // The cast throws ClassCastException if another decorator type is passed, so callers must
        // route by type.
        StaticTextDecorator decoratorComponent = (StaticTextDecorator) decoratorComponentOriginal;

        // The tag name comes from the component's getName, not from a constant.
        Element element = new Element(decoratorComponent.getName());
        parentElement.addContent(element);
        element.setAttribute("origin-x", Integer.toString(decoratorComponent.getOrigin().x));
        element.setAttribute("origin-y", Integer.toString(decoratorComponent.getOrigin().y));
        // getAlignmentText is the counterpart of the getAlignment calls in read, so alignments
        // round-trip.
        element.setAttribute("vertical-alignment", DecoratorDOMReaderWriterLord.getAlignmentText(decoratorComponent.getVerticalAlignment()));
        element.setAttribute("horizontal-alignment", DecoratorDOMReaderWriterLord.getAlignmentText(decoratorComponent.getHorizontalAlignment()));
        element.setAttribute("value", decoratorComponent.getText());
        String orientation = "horizontal";
        if (decoratorComponent.getOrientation() == 1)
            orientation = "vertical";
        element.setAttribute("orientation", orientation);
        MicroblockShapeWriter.writeColor(element, decoratorComponent.getColor());
        VariableTextDecoratorReaderWriter.writeGlyphSet(element, decoratorComponent);
        // Spacing is always written, even if never set, so re-reading it calls
        // setVerticalOrientationSpacing with that number.
        element.setAttribute("vertical-spacing", Integer.toString(decoratorComponent.getVerticalOrientationSpacing()));
        element.setAttribute("is-displayed-on-logic-page-background", Boolean.toString(decoratorComponent.isDisplayedOnLogicPageBackground()));

        // handle conditional
        conditionalReaderWriter.writeConditional(decoratorComponent.getConditionallyShownInfo(), element);
    }
}
