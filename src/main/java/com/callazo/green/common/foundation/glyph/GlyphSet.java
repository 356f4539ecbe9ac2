package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A font at one name, style and size used to measure and paint text in the logic drawings. It is
 * either a set of vector glyphs read from a glyph set file (drawn as shapes, so the drawing looks
 * the same on every system), or, for fonts loaded from a language pack, a plain AWT font.
 */
public class GlyphSet
{
    /**
     * The outline of one character, in pixels at the native size of its glyph set, with the origin
     * on the baseline at the left edge, and the distance to the next character.
     */
    public static class Glyph
    {
        private final Shape shape;
        private final double advance;

        public Glyph(Shape shape, double advance)
        {
            this.shape = shape;
            this.advance = advance;
        }

        public Shape getShape()
        {
            return shape;
        }

        public double getAdvance()
        {
            return advance;
        }
    }

    private final String name;
    private final int style;
    private final int size;

    private final Font font;

    /**
     * The map is empty for a set drawn with an AWT font.
     */
    private final Map<Character, Glyph> glyphs;
    /**
     * A derived vector set has a size other than this. Its outlines and metrics stay at the native
     * size and are scaled when used.
     */
    private final int nativeSize;
    private final double nativeAscent;
    private final double nativeDescent;

    /**
     * A vector glyph set.
     *
     * @param nativeSize the size the glyph outlines and metrics are given at
     * @param ascent the height above the baseline at the native size
     * @param descent the depth below the baseline at the native size
     */
    public GlyphSet(String name, int style, int nativeSize, double ascent, double descent, Map<Character, Glyph> glyphs)
    {
        this(name, style, nativeSize, nativeSize, ascent, descent, glyphs);
    }

    private GlyphSet(String name, int style, int size, int nativeSize, double ascent, double descent, Map<Character, Glyph> glyphs)
    {
        this.name = name;
        this.style = style;
        this.size = size;
        this.font = null;
        // Copied, so later changes to the caller's map do not reach the glyph set.
        this.glyphs = Collections.unmodifiableMap(new HashMap<Character, Glyph>(glyphs));
        this.nativeSize = nativeSize;
        this.nativeAscent = ascent;
        this.nativeDescent = descent;
    }

    /**
     * A glyph set drawn with an AWT font.
     */
    public GlyphSet(Font font)
    {
        this.name = font.getName();
        this.style = font.getStyle();
        this.size = font.getSize();
        this.font = font;
        this.glyphs = Collections.emptyMap();
        this.nativeSize = font.getSize();
        // Never read, since every measuring method takes the font branch when there is a font.
        this.nativeAscent = 0;
        this.nativeDescent = 0;
    }

    /**
     * @return this glyph set at another size and style: vector glyphs are scaled, fonts derived
     */
    public GlyphSet derive(int newStyle, int newSize)
    {
        // For vector glyphs the style is only recorded; measuring and painting never use it.
        if (newStyle == style && newSize == size)
            return this;
        if (font != null)
            return new GlyphSet(font.deriveFont(newStyle, (float) newSize));
        return new GlyphSet(name, newStyle, newSize, nativeSize, nativeAscent, nativeDescent, glyphs);
    }

    public String getName()
    {
        return name;
    }

    public int getStyle()
    {
        return style;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * @return the size the vector glyphs were drawn at, or the font size
     */
    public int getNativeSize()
    {
        return nativeSize;
    }

    public boolean isVector()
    {
        return font == null;
    }

    /**
     * @return the AWT font of this glyph set, or null for vector glyphs
     */
    public Font getFont()
    {
        return font;
    }

    private double scale()
    {
        // Native size 10 drawn at size 15 gives 1.5.
        return (double) size / nativeSize;
    }

    private double ascent(String text, FontRenderContext frc)
    {
        if (font != null)
            return font.getLineMetrics(text, frc).getAscent();
        // For vector glyphs, the ascent does not depend on the text.
        return nativeAscent * scale();
    }

    private double descent(String text, FontRenderContext frc)
    {
        if (font != null)
        {
            LineMetrics lineMetrics = font.getLineMetrics(text, frc);
            return lineMetrics.getDescent();
        }
        return nativeDescent * scale();
    }

    private double width(String text, FontRenderContext frc)
    {
        if (font != null)
            return font.getStringBounds(text, frc).getWidth();
        // Characters without a glyph add nothing. Advances 6 and 4 at native size 10, drawn at 15,
        // give a width of 15.
        double width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            Glyph glyph = glyphFor(text.charAt(i));
            if (glyph != null)
                width += glyph.getAdvance();
        }
        return width * scale();
    }

    /**
     * Characters without a glyph of their own are drawn with the glyph of their upper or lower
     * case form, and else left out.
     */
    private Glyph glyphFor(char c)
    {
        Glyph glyph = glyphs.get(c);
        // The exact character is tried first, then its upper case and then its lower case. A
        // missing 'a' is drawn as 'A'.
        if (glyph == null)
            glyph = glyphs.get(Character.toUpperCase(c));
        if (glyph == null)
            glyph = glyphs.get(Character.toLowerCase(c));
        return glyph;
    }

    /**
     * @return the distance from the top of the text to its baseline
     */
    public int getBaseline(String text, FontRenderContext frc)
    {
        // Rounded up: an ascent of 11.2 gives 12.
        return (int) Math.ceil(ascent(text, frc));
    }

    /**
     * @return the bounds of the text relative to its origin on the baseline, as Font.getStringBounds
     */
    public Rectangle2D getStringBounds(String text, FontRenderContext frc)
    {
        if (font != null)
            return font.getStringBounds(text, frc);
        double ascent = ascent(text, frc);
        // Y grows downward, so the top is at minus the ascent. Ascent 12 and descent 3 give y -12
        // and height 15.
        return new Rectangle2D.Double(0, -ascent, width(text, frc), ascent + descent(text, frc));
    }

    /**
     * @return the width and the height of the text, rounded up to whole pixels
     */
    public Dimension getDimension(String text, FontRenderContext frc)
    {
        Rectangle2D bounds = getStringBounds(text, frc);
        // Width and height are rounded up separately: 10.1 gives 11.
        return new Dimension((int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()));
    }

    /**
     * @return the width of the widest single character of the text and the height of the text
     */
    public Dimension getLargestSingleCharacterDimension(String text, FontRenderContext frc)
    {
        double widest = 0;
        for (int i = 0; i < text.length(); i++)
            widest = Math.max(widest, width(text.substring(i, i + 1), frc));
        // The height is that of the whole text, not of the widest character.
        int height = (int) Math.ceil(ascent(text, frc) + descent(text, frc));
        return new Dimension((int) Math.ceil(widest), height);
    }

    /**
     * Paints the text in the current colour of the graphics with its baseline at y.
     */
    public void paint(Graphics2D g, String text, int x, int y)
    {
        // Null or empty text paints nothing.
        if (text == null || text.isEmpty())
            return;
        if (font != null)
        {
            // The caller's font is restored, so its later drawing is unchanged.
            Font oldFont = g.getFont();
            g.setFont(font);
            g.drawString(text, x, y);
            g.setFont(oldFont);
            return;
        }
        double scale = scale();
        double position = x;
        for (int i = 0; i < text.length(); i++)
        {
            Glyph glyph = glyphFor(text.charAt(i));
            if (glyph == null)
                continue;
            // The outline is scaled around its baseline origin first and then moved to the pen
            // position; the translation itself is not scaled.
            AffineTransform transform = AffineTransform.getTranslateInstance(position, y);
            transform.scale(scale, scale);
            g.fill(transform.createTransformedShape(glyph.getShape()));
            // The pen position stays fractional, so rounding errors do not add up along the text.
            position += glyph.getAdvance() * scale;
        }
    }

    public String toString()
    {
        return name + " " + size;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof GlyphSet))
            return false;
        GlyphSet that = (GlyphSet) other;
        // The native size and glyphs are not compared. Vector sets of one name derived from
        // different native sizes to the same size are equal.
        return name.equals(that.name) && style == that.style && size == that.size && isVector() == that.isVector();
    }

    public int hashCode()
    {
        // The fields hashed are also compared by equals, so equal glyph sets hash alike.
        return name.hashCode() * 31 + style * 7 + size;
    }
}
