/*
 * Converts variable text decorators, which show a value found at a target path, to and from JDOM
 * elements. It also supplies the static glyph-set helpers that the static text reader-writer
 * reuses. read gathers origin, path, orientation, color, formatter, glyph set, alignment, spacing
 * and width and character limits, then calls the postRead hook. write emits matching attributes,
 * nested elements for a binary formatter, then calls postWrite. Font choice depends on static
 * state shared by all instances: a size-translation table filled by the first constructor call,
 * and a cached check for whether the substitute font exists.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeReader;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeWriter;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.BinaryDecoratorFormatter;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatFactory;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatter;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

import org.jdom.Element;

public class VariableTextDecoratorReaderWriter implements DecoratorDomReaderWriter
{
    /**
     * Fallback glyph-set name, used when no name is given or when the substitute font is absent.
     */
    private static final String DEFAULT_FONT_NAME = "wafer";
    private static final String ARIAL_FONT_NAME = "Arial Unicode MS";
    private static final int DEFAULT_FONT_SIZE = 8;
    /**
     * Null until the first read that requests the wafer equivalent. It then caches the font lookup
     * so the check runs only once.
     */
    private static Boolean doesArialExist = null;
    /**
     * Maps a stored font size to the size used with the substitute font. Sizes without an entry
     * are kept unchanged.
     */
    private static HashMap<Integer, Integer> fontSizeTranslations = new HashMap<Integer, Integer>();

    public VariableTextDecoratorReaderWriter()
    {
        // The table is filled only while empty, so only the first instance fills it. A static
        // readGlyphSet call made before any instance exists sees an empty table and translates no
        // sizes.
        if(fontSizeTranslations.isEmpty())
        {
            // Size 6 becomes 12 when isOsMacOSX() is true, and 8 otherwise.
            if(CJProduct.isOsMacOSX())
                fontSizeTranslations.put(6, 12);
            else
                fontSizeTranslations.put(6, 8);
        }
    }

    public DecoratorComponent read(Element decoratorElement)
    {
        VariableTextDecorator decoratorComponent = createDecorator();
        int x = JDomUtility.getAttributeAsInt(decoratorElement, "origin-x", -1);
        int y = JDomUtility.getAttributeAsInt(decoratorElement, "origin-y", -1);
        decoratorComponent.setOrigin(x, y);
        String expression = decoratorElement.getAttributeValue("target-path");
        String attribute = decoratorElement.getAttributeValue("target-attribute");
        Path path = new PathInstance(expression, attribute);
        String orientationText = decoratorElement.getAttributeValue("orientation");
        int orientation = 0;
        if ("vertical".equals(orientationText))
            orientation = 1;
        Color color = MicroblockShapeReader.readColor(decoratorElement);
        String verticalAlignmentText = decoratorElement.getAttributeValue("vertical-alignment");
        String horizontalAlignmentText = decoratorElement.getAttributeValue("horizontal-alignment");
        // The factory reads the whole element, so it sees the "format" attribute and any
        // "variable" children that write adds for a binary formatter.
        DecoratorFormatter decoratorFormatter = DecoratorFormatFactory.create(decoratorElement);
        decoratorComponent.setFormatter(decoratorFormatter);
        readGlyphSet(decoratorElement, decoratorComponent);
        decoratorComponent.setHorizontalAlignment(DecoratorDOMReaderWriterLord.getAlignment(horizontalAlignmentText));
        decoratorComponent.setVerticalAlignment(DecoratorDOMReaderWriterLord.getAlignment(verticalAlignmentText));
        decoratorComponent.setExpression(path);
        decoratorComponent.setColor(color);
        decoratorComponent.setOrientation(orientation);
        String verticalSpacingText = decoratorElement.getAttributeValue("vertical-spacing");
        if (verticalSpacingText != null && !"".equals(verticalSpacingText))
            decoratorComponent.setVerticalOrientationSpacing(Integer.parseInt(verticalSpacingText));
        // A missing maximum width gives -1, which write treats as unset and leaves out.
        int maximumWidth = JDomUtility.getAttributeAsInt(decoratorElement, "maximum-width", -1);
        decoratorComponent.setMaximumWidth(maximumWidth);
        int maxmimumNumberOfCharacters = JDomUtility.getAttributeAsInt(decoratorElement, "maximum-number-of-characters", -1);
        decoratorComponent.setMaximumNumberOfCharacters(maxmimumNumberOfCharacters);
        // A missing attribute defaults to false here, whereas static text defaults to true.
        boolean isDisplayedOnLogicPageBackground = JDomUtility.getAttributeAsBoolean(decoratorElement, "is-displayed-on-logic-page-background", false);
        decoratorComponent.setDisplayedOnLogicPageBackground(isDisplayedOnLogicPageBackground);
        // The hook runs last, so subclasses see every base field already set.
        postRead(decoratorElement, decoratorComponent);
        return decoratorComponent;
    }

    /**
     * Empty by default. Subclasses read their extra attributes here.
     */
    protected void postRead(Element element, VariableTextDecorator decoratorComponent)
    {
    }

    public void write(DecoratorComponent decoratorComponentOriginal, Element parentElement)
    {
        VariableTextDecorator decoratorComponent = (VariableTextDecorator) decoratorComponentOriginal;
        Element element = new Element(decoratorComponent.getName());
        parentElement.addContent(element);
        element.setAttribute("origin-x", Integer.toString(decoratorComponent.getOrigin().x));
        element.setAttribute("origin-y", Integer.toString(decoratorComponent.getOrigin().y));
        element.setAttribute("origin-x", Integer.toString(decoratorComponent.getOrigin().x));
        element.setAttribute("origin-y", Integer.toString(decoratorComponent.getOrigin().y));
        element.setAttribute("vertical-alignment", DecoratorDOMReaderWriterLord.getAlignmentText(decoratorComponent.getVerticalAlignment()));
        element.setAttribute("horizontal-alignment", DecoratorDOMReaderWriterLord.getAlignmentText(decoratorComponent.getHorizontalAlignment()));
        Path path = decoratorComponent.getExpression();
        element.setAttribute("target-path", path.getPath());
        element.setAttribute("target-attribute", path.getAttribute());
        String orientation = "horizontal";
        if (decoratorComponent.getOrientation() == 1)
            orientation = "vertical";
        element.setAttribute("orientation", orientation);
        MicroblockShapeWriter.writeColor(element, decoratorComponent.getColor());
        writeGlyphSet(element, decoratorComponent);
        element.setAttribute("vertical-spacing", Integer.toString(decoratorComponent.getVerticalOrientationSpacing()));

        DecoratorFormatter formatter = decoratorComponent.getFormatter();
        // The formatter name is always written. Only the "binary" formatter adds child elements
        // carrying its true and false paths.
        element.setAttribute("format", formatter.getName());
        if (formatter.getName().equals("binary"))
            writeOutBinaryDecoratorFormatter(element, (BinaryDecoratorFormatter) formatter);

        // The character limit is always written, even when it is -1. The maximum width below is
        // written only when it is not -1.
        int maximumNumberOfCharacters = decoratorComponent.getMaximumNumberOfCharacters();
        element.setAttribute("maximum-number-of-characters", Integer.toString(maximumNumberOfCharacters));

        int maximumWidth = decoratorComponent.getMaximumWidth();
        if (maximumWidth != -1)
        {
            element.setAttribute("maximum-width", Integer.toString(decoratorComponent.getMaximumWidth()));
        }

        element.setAttribute("is-displayed-on-logic-page-background", Boolean.toString(decoratorComponent.isDisplayedOnLogicPageBackground()));

        postWrite(element, decoratorComponent);
    }

    /**
     * Chooses the glyph set from the "size", "use-wafer-equivalent" and "name" attributes. The
     * original size is stored before any translation. Example: with size 6, the flag set and the
     * substitute font present, the result is that font at size 8 (12 on Mac OS X) with baseline
     * offset -4. With the font absent, the result is the default name at size 6 with offset 0.
     */
    public static void readGlyphSet(Element element, VariableTextDecorator decorator)
    {
        String fontSizeAsText = element.getAttributeValue("size");
        int fontSize;
        if (fontSizeAsText == null)
            fontSize = DEFAULT_FONT_SIZE;
        else
            fontSize = Integer.parseInt(fontSizeAsText);

        String name = null;
        int baselineOffset = 0;

        boolean useWaferEquivalent = JDomUtility.getAttributeAsBoolean(element, "use-wafer-equivalent", false);

        decorator.setShouldUseWaferEquivalent(useWaferEquivalent);
        // writeGlyphSet writes this stored size rather than the translated one, so translation
        // never compounds across save and load.
        decorator.setOriginalFontSize(fontSize);

        if(useWaferEquivalent)
        {
            // Only the first request triggers the font lookup. Later reads reuse the cached
            // Boolean.
            if(doesArialExist == null)
                doesArialExist = Utility.doesFontExist(ARIAL_FONT_NAME);

            if(doesArialExist)
            {
                doesArialExist = true;
                name = ARIAL_FONT_NAME;
                // Records that the substitution actually happened. setShouldUseWaferEquivalent
                // above records only the request.
                decorator.setUsingWaferEquivalent(useWaferEquivalent);
                Integer value = fontSizeTranslations.get(fontSize);
                if (value != null)
                    fontSize = value;

                // The -4 offset is used only with the substitute font. Every other branch leaves
                // the offset at 0.
                baselineOffset = -4;
            }else
            {
                name = DEFAULT_FONT_NAME;
                // Without the substitute font, the size is forced to 6 whatever size was stored.
                fontSize = 6;
            }
        }
        else
        {
            name = element.getAttributeValue("name");
        }

        // Also covers a missing "name" attribute when the flag is off.
        if (name == null)
            name = DEFAULT_FONT_NAME;

        // The style is always plain; only the name and size vary.
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(name, Font.PLAIN, fontSize);
        decorator.setGlyphSet(glyphSet);
        decorator.setBaselineOffset(baselineOffset);
    }

    /**
     * When the flag is set, only use-wafer-equivalent is written and the substituted font name is
     * not. Re-reading therefore repeats the font choice instead of fixing the substitute font in
     * place.
     */
    public static void writeGlyphSet(Element element, VariableTextDecorator decorator)
    {
        if(decorator.shouldUseWaferEquivalent())
            element.setAttribute("use-wafer-equivalent", "true");
        else
            element.setAttribute("name", decorator.getGlyphSet().getName());
        
        // Writes the pre-translation size. Example: a stored 6 read back as 8 is still written as
        // 6.
        int fontSize = decorator.getOriginalFontSize();
        element.setAttribute("size", Integer.toString(fontSize));
    }

    /**
     * Subclasses override this to supply a decorator subtype. read then configures whatever object
     * this returns.
     */
    protected VariableTextDecorator createDecorator()
    {
        return new VariableTextDecorator(GlyphLordPlus.getInstance());
    }

    protected void postWrite(Element element, VariableTextDecorator decorator)
    {
    }

    /**
     * Adds two "variable" children, with value "true" and value "false", each carrying the path
     * and attribute of the matching formatter expression.
     */
    private void writeOutBinaryDecoratorFormatter(Element element, BinaryDecoratorFormatter formatter)
    {
        Path trueValueExpression = formatter.getTrueValueExpression();
        Element trueElement = new Element("variable");
        element.addContent(trueElement);
        trueElement.setAttribute("value", "true");
        trueElement.setAttribute("target-path", trueValueExpression.getPath());
        trueElement.setAttribute("target-attribute", trueValueExpression.getAttribute());

        Path falseValueExpression = formatter.getFalseValueExpression();
        Element falseElement = new Element("variable");
        element.addContent(falseElement);
        falseElement.setAttribute("value", "false");
        falseElement.setAttribute("target-path", falseValueExpression.getPath());
        falseElement.setAttribute("target-attribute", falseValueExpression.getAttribute());


    }
}
