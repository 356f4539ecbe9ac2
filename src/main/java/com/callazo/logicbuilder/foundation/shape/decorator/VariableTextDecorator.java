/*
 * Draws a text value that is evaluated from a path expression, formatted by a pluggable formatter,
 * and placed around an anchor point according to alignment settings. getText evaluates the
 * expression through the Evaluator and passes the raw string, together with the character limit,
 * to the formatter. calculateSize measures that text with the glyph set, either as one horizontal
 * run or stacked one character per row, and calculateLocation uses that size to offset the origin.
 * paint, highlight, getLocation and getSize each run this whole chain again, so every call
 * re-evaluates the value for the given value set.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatter;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

public class VariableTextDecorator implements DecoratorComponent 
{
    public static final String NAME = "variable-text-decoration";

    /**
     * Defaults to a path with an empty target and the attribute "value". getText evaluates it on
     * every call, and its string form is what gets drawn when evaluation or formatting throws.
     */
    protected Path expression = new PathInstance("", "value");

    /**
     * CENTER is used on both axes. TOP and BOTTOM only match in the vertical switch of
     * calculateLocation, and LEFT and RIGHT only match in the horizontal one.
     */
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int CENTER = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    public static final int TEXT_FORMAT = 0;
    public static final int INTEGER_FORMAT = 1;
    public static final int DECIMAL_FORMAT = 2;
    public static final int PERCENTAGE_FORMAT = 3;
    public static final int TIME_FORMAT = 4;
    public static final int BINARY_FORMAT = 5;

    /**
     * Anchor that calculateLocation offsets. setOrigin changes this instance in place and
     * getOrigin returns it directly, so a caller holding the returned Point sees later moves.
     */
    private Point origin = new Point();
    private GlyphSet glyphSet;
    // This offset is used to separate the bottom of the glyph from the baseline they are being drawn on.
    private int baselineOffset = 0;

    // Style State
    private Color color;
    /**
     * Zero draws and measures the text as one horizontal string. Any other value stacks the
     * characters vertically, one every verticalOrientationSpacing pixels.
     */
    private int orientation;
    /**
     * Pixels between stacked characters. The stacked height is this value times the text length,
     * so 4 characters at 10 give 40.
     */
    private int verticalOrientationSpacing = 10;
    private int horizontalAlignment = LEFT;
    private int verticalAlignment = TOP;
    private boolean isDisplayedOnLogicPageBackground = false;
    /**
     * -1 means no limit. It is only handed to the formatter, and TextDecoratorFormatter truncates
     * with it.
     */
    protected int maximumNumberOfCharacters = -1;
    /**
     * -1 turns clipping off in paint. With any other value, the clip width equals this value only
     * when the graphics had no clip; otherwise it runs to the right edge of the existing clip.
     */
    protected int maximumWidth = -1;

    // Used by wafer texts
    private boolean isUsingWaferEquivalent;
    private boolean shouldUseWaferEquivalent;
    private int originalFontSize;

    // Strategy pattern for format
    protected DecoratorFormatter formatter;

    // Conditional Display Information
    protected ConditionallyShownInfo conditionallyShownInfo;

    /**
     * Uses an identity transform with no antialiasing and no fractional metrics, so sizes do not
     * depend on the Graphics2D that later paints the text.
     */
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);

    /**
     * Starts black and horizontal, using the plain size-6 "wafer" glyph set from glyphLord until
     * setGlyphSet replaces it.
     */
    public VariableTextDecorator(GlyphLord glyphLord)
    {
        setColor(Color.black);
        setOrientation(0);
        glyphSet = glyphLord.getGlyphSet("wafer", Font.PLAIN, 6);
    }

    public int getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment)
    {
        this.horizontalAlignment = horizontalAlignment;
    }

    public int getVerticalAlignment()
    {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment)
    {
        this.verticalAlignment = verticalAlignment;
    }

    public Path getExpression()
    {
        return expression;
    }

    public void setExpression(Path expression)
    {
        this.expression = expression;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public GlyphSet getGlyphSet()
    {
        return glyphSet;
    }

    public void setGlyphSet(GlyphSet glyphSet)
    {
        this.glyphSet = glyphSet;
    }

    public boolean isUsingWaferEquivalent()
    {
        return isUsingWaferEquivalent;
    }

    public void setUsingWaferEquivalent(boolean usingWaferEquivalent)
    {
        isUsingWaferEquivalent = usingWaferEquivalent;
    }

    public boolean shouldUseWaferEquivalent()
    {
        return shouldUseWaferEquivalent;
    }

    public void setShouldUseWaferEquivalent(boolean shouldUseWaferEquivalent)
    {
        this.shouldUseWaferEquivalent = shouldUseWaferEquivalent;
    }

    public int getOriginalFontSize()
    {
        return originalFontSize;
    }

    public void setOriginalFontSize(int originalFontSize)
    {
        this.originalFontSize = originalFontSize;
    }

    public Point getOrigin()
    {
        return origin;
    }

    public void setOrigin(int x, int y)
    {
        origin.setLocation(x, y);
    }

    public DecoratorFormatter getFormatter()
    {
        return formatter;
    }

    public void setFormatter(DecoratorFormatter formatter)
    {
        this.formatter = formatter;
    }

    public void setBaselineOffset(int baselineOffset)
    {
        this.baselineOffset = baselineOffset;
    }

    public String getName()
    {
        return NAME;
    }

    public Point getLocation(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord)
    {
        String text = getText(evaluator, valueSetIdentifier);
        return calculateLocation(text);
    }

    /**
     * Any exception is printed and the expression's string form is returned instead, so the shape
     * shows the path rather than failing to paint. Causes include evaluation errors, a non-numeric
     * value given to a numeric formatter, or a null formatter. The logged value is null when the
     * evaluation itself threw.
     */
    protected String getText(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        String value = null;
        try
        {
            value = evaluator.evaluateTextValue(expression, valueSetIdentifier);
            return formatter.format(value, evaluator, valueSetIdentifier, maximumNumberOfCharacters);
        }
        catch (Exception e)
        {
            System.out.println("VariableTextDecorator Exception. Value: '" + value + "'. Expression: '" + expression +
                "'. Evaluator: " + evaluator);
            e.printStackTrace();
            return expression.toString();
        }
    }

    /**
     * With origin (100,50) and size 40x12, horizontal CENTER gives x=100-20=80 and vertical BOTTOM
     * gives y=50-12=38. An alignment code with no case on its axis leaves that coordinate at 0.
     */
    protected Point calculateLocation(String text)
    {
        int x = 0;
        int y = 0;

        Dimension size = calculateSize(text);

        switch (getHorizontalAlignment())
        {
            case CENTER:
                x = getOrigin().x - (size.width / 2);
                break;
            case LEFT:
                x = getOrigin().x;
                break;
            case RIGHT:
                x = getOrigin().x - size.width;
                break;
        }

        switch (getVerticalAlignment())
        {
            case TOP:
                y = getOrigin().y;
                break;
            case BOTTOM:
                y = getOrigin().y - size.height;
                break;
            case CENTER:
                y = getOrigin().y - (size.height / 2);
        }

        return new Point(x, y);
    }

    public Dimension getSize(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord)
    {
        String text = getText(evaluator, valueSetIdentifier);
        return calculateSize(text);
    }

    /**
     * Null text measures as 0x0. Stacked text takes its width from the widest single character and
     * its height from spacing times length.
     */
    protected Dimension calculateSize(String text)
    {
        if (text == null)
            return new Dimension(0, 0);

        if (orientation == 0)
            return glyphSet.getDimension(text, DEFAULT_FRC);
        else
        {
            Dimension dimension = glyphSet.getLargestSingleCharacterDimension(text, DEFAULT_FRC);
            return new Dimension(dimension.width, verticalOrientationSpacing * text.length());
        }
    }

    public void paint(Graphics2D graphics, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, GlyphLord glyphLord)
    {
        String text = getText(evaluator, valueSetIdentifier);

        // No text to paint
        if (text == null)
            return;

        Point location = calculateLocation(text);
        Dimension size = calculateSize(text);

        graphics.setColor(color);
        if (orientation == 0)
        {
            // If there is a maximum value for this width, then we want to clip it.
            Rectangle originalClip = graphics.getClipBounds();
            // If the graphics has no clip, the width is maximumWidth. Otherwise it runs from
            // location.x to the clip's right edge: a clip at x=0 with width 200 and location.x=30
            // gives 170.
            if (maximumWidth != -1)
            {
                int width = originalClip == null ?
                    maximumWidth :
                        (int) (originalClip.getX() + originalClip.getWidth() - location.x);

                graphics.setClip(location.x, location.y, width, size.height);
            }
            
            // glyphSet.paint is given a baseline, so the top-left location is moved down by the
            // text height plus baselineOffset.
            glyphSet.paint(graphics, text, location.x, location.y + size.height + baselineOffset);

            // Restores the clip on the horizontal path whether or not it was changed, so the
            // caller's clip is the same afterward.
            graphics.setClip(originalClip);
        }
        else
        {
            paintVertically(graphics, text, glyphSet);
        }
    }

    /**
     * Computes its own location from the current alignment. Each y is a baseline, so the first
     * character is drawn one spacing below location.y and each next one a further spacing down.
     * The buffer holds exactly one character per pass: append, paint, then delete.
     */
    public void paintVertically(Graphics2D graphics, String text, GlyphSet glyphSet)
    {
        Point location = calculateLocation(text);
        int y = location.y + verticalOrientationSpacing;
        StringBuffer buffer = new StringBuffer(1);

        for (int index = 0; index < text.length(); index++)
        {
            buffer.append(text.charAt(index));
            glyphSet.paint(graphics, buffer.toString(), location.x, y);
            y += verticalOrientationSpacing;
            buffer.delete(0, 1);
        }
    }

    public String toString()
    {
        return "Variable Text: " + expression;
    }

    /**
     * Outlines the same bounds that paint uses, with one pixel of margin on every side, in the
     * given color.
     */
    public void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator)
    {
        String text = getText(evaluator, valueSetIdentifier);

        // No text to paint
        if (text == null)
            return;

        Point location = calculateLocation(text);
        Dimension size = calculateSize(text);

        graphics.setColor(color);
        graphics.drawRect(location.x - 1, location.y - 1, size.width + 2, size.height + 2);
    }

    public int getVerticalOrientationSpacing()
    {
        return verticalOrientationSpacing;
    }

    public void setVerticalOrientationSpacing(int verticalOrientationSpacing)
    {
        this.verticalOrientationSpacing = verticalOrientationSpacing;
    }

    /**
     * Always true, because the text comes from evaluating the expression per value set rather than
     * from fixed content.
     */
    public boolean isDynamic()
    {
        return true;
    }

    public void setMaximumNumberOfCharacters(int maximumNumberOfCharacters)
    {
        this.maximumNumberOfCharacters = maximumNumberOfCharacters;
    }

    public int getMaximumNumberOfCharacters()
    {
        return maximumNumberOfCharacters;
    }

    public int getMaximumWidth()
    {
        return maximumWidth;
    }

    public void setMaximumWidth(int maximumWidth)
    {
        this.maximumWidth = maximumWidth;
    }

    public boolean isDisplayedOnLogicPageBackground()
    {
        return isDisplayedOnLogicPageBackground;
    }

    public void setDisplayedOnLogicPageBackground(boolean displayedOnLogicPageBackground)
    {
        isDisplayedOnLogicPageBackground = displayedOnLogicPageBackground;
    }

    public ConditionallyShownInfo getConditionallyShownInfo()
    {
        return conditionallyShownInfo;
    }

    public void setConditionallyShownInfo(ConditionallyShownInfo conditionallyShownInfo)
    {
        this.conditionallyShownInfo = conditionallyShownInfo;
    }
}
