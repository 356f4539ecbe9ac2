package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads vector glyph set files and vector shapes, and writes shapes, as XML.
 * <p>
 * A shape element carries <code>width</code> and <code>height</code> attributes and one child per
 * path segment: <code>moveto</code>, <code>lineto</code> (x, y), <code>quadto</code> (x1, y1, x, y),
 * <code>cubicto</code> (x1, y1, x2, y2, x, y) and <code>close</code>; its optional
 * <code>winding</code> attribute is <code>even-odd</code> or <code>non-zero</code>.
 * <p>
 * A glyph set file has the root <code>glyphset</code> with the attributes <code>name</code>,
 * <code>style</code> (plain, bold, italic or the Font style number), <code>size</code>,
 * <code>ascent</code> and <code>descent</code>, and one <code>glyph</code> child per character with
 * the attributes <code>char</code> and <code>advance</code> and the segments of its outline, with the
 * origin on the baseline.
 */
public class VectorGlyphReader
{
    /**
     * A shape read from a shape element, with its declared size.
     */
    public static class ShapeInfo
    {
        private final Shape shape;
        private final Dimension size;

        public ShapeInfo(Shape shape, Dimension size)
        {
            this.shape = shape;
            this.size = size;
        }

        public Shape getShape()
        {
            return shape;
        }

        public Dimension getSize()
        {
            return size;
        }
    }

    private VectorGlyphReader()
    {
    }

    /**
     * @return the glyph set of the file, or null if it cannot be read (the reason is printed)
     */
    public static GlyphSet readFile(File file)
    {
        // Any failure, whether XML, I/O, a missing attribute or a number that does not parse, ends
        // here and yields null instead of an exception.
        try
        {
            SAXBuilder parser = new SAXBuilder();
            // With these off, building reads only the file itself: external entities and an
            // external DTD are not fetched.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = parser.build(file);
            return readGlyphSet(document.getRootElement());
        }
        catch (Exception e)
        {
            System.err.println("Cannot read glyph set " + file + ": " + e);
            return null;
        }
    }

    public static GlyphSet readGlyphSet(Element root)
    {
        String name = root.getAttributeValue("name");
        if (name == null)
            throw new IllegalArgumentException("glyph set without a name");
        int style = readStyle(root.getAttributeValue("style"));
        // size and ascent must be present, since a missing one fails to parse and throws; descent
        // defaults to 0.
        int size = Integer.parseInt(root.getAttributeValue("size"));
        double ascent = Double.parseDouble(root.getAttributeValue("ascent"));
        double descent = Double.parseDouble(root.getAttributeValue("descent", "0"));
        Map<Character, GlyphSet.Glyph> glyphs = new HashMap<Character, GlyphSet.Glyph>();
        for (Iterator iterator = root.getChildren("glyph").iterator(); iterator.hasNext(); )
        {
            Element glyphElement = (Element) iterator.next();
            String character = glyphElement.getAttributeValue("char");
            // Exactly one Java char, so a character outside the Basic Multilingual Plane, which
            // needs two, cannot be a glyph.
            if (character == null || character.length() != 1)
                throw new IllegalArgumentException("glyph without a single character in " + name);
            double advance = Double.parseDouble(glyphElement.getAttributeValue("advance"));
            // A repeated character replaces the earlier glyph.
            glyphs.put(character.charAt(0), new GlyphSet.Glyph(readPath(glyphElement), advance));
        }
        return new GlyphSet(name, style, size, ascent, descent, glyphs);
    }

    private static int readStyle(String style)
    {
        // No style means plain. The names match ignoring case, and anything else must be an
        // integer or parsing throws.
        if (style == null || style.equalsIgnoreCase("plain"))
            return Font.PLAIN;
        if (style.equalsIgnoreCase("bold"))
            return Font.BOLD;
        if (style.equalsIgnoreCase("italic"))
            return Font.ITALIC;
        if (style.equalsIgnoreCase("bolditalic"))
            return Font.BOLD | Font.ITALIC;
        return Integer.parseInt(style);
    }

    public static ShapeInfo readShape(Element shapeElement)
    {
        // A missing width or height reads as 0.
        int width = Integer.parseInt(shapeElement.getAttributeValue("width", "0"));
        int height = Integer.parseInt(shapeElement.getAttributeValue("height", "0"));
        return new ShapeInfo(readPath(shapeElement), new Dimension(width, height));
    }

    private static GeneralPath readPath(Element element)
    {
        // Only the exact value non-zero selects that rule; a missing or any other value gives
        // even-odd.
        int winding = "non-zero".equals(element.getAttributeValue("winding")) ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD;
        GeneralPath path = new GeneralPath(winding);
        for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext(); )
        {
            Element segment = (Element) iterator.next();
            // Children with other names are skipped.
            String kind = segment.getName();
            if (kind.equals("moveto"))
                path.moveTo(f(segment, "x"), f(segment, "y"));
            else if (kind.equals("lineto"))
                path.lineTo(f(segment, "x"), f(segment, "y"));
            else if (kind.equals("quadto"))
                path.quadTo(f(segment, "x1"), f(segment, "y1"), f(segment, "x"), f(segment, "y"));
            else if (kind.equals("cubicto"))
                path.curveTo(f(segment, "x1"), f(segment, "y1"), f(segment, "x2"), f(segment, "y2"), f(segment, "x"), f(segment, "y"));
            else if (kind.equals("close"))
                path.closePath();
        }
        return path;
    }

    private static float f(Element element, String attribute)
    {
        // A missing attribute throws, since a coordinate has no default.
        return Float.parseFloat(element.getAttributeValue(attribute));
    }

    /**
     * @return an element of that tag name holding the segments of the path, with its width and
     *         height taken from the bounds of the path
     */
    public static Element writePathIterator(PathIterator pathIterator, String tagName)
    {
        Element element = new Element(tagName);
        element.setAttribute("winding", pathIterator.getWindingRule() == PathIterator.WIND_NON_ZERO ? "non-zero" : "even-odd");
        // Built alongside the output only to measure its bounds.
        GeneralPath bounds = new GeneralPath();
        // Six floats is the most one segment fills: a cubic has two control points and the end
        // point.
        float[] c = new float[6];
        for (; !pathIterator.isDone(); pathIterator.next())
        {
            int type = pathIterator.currentSegment(c);
            switch (type)
            {
                case PathIterator.SEG_MOVETO:
                    element.addContent(point(new Element("moveto"), "", c[0], c[1]));
                    bounds.moveTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    element.addContent(point(new Element("lineto"), "", c[0], c[1]));
                    bounds.lineTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    // Control points take the suffixes 1 and 2 and the end point none, matching
                    // the names readPath expects.
                    element.addContent(point(point(new Element("quadto"), "1", c[0], c[1]), "", c[2], c[3]));
                    bounds.quadTo(c[0], c[1], c[2], c[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    element.addContent(point(point(point(new Element("cubicto"), "1", c[0], c[1]), "2", c[2], c[3]), "", c[4], c[5]));
                    bounds.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    break;
                // Only SEG_CLOSE remains.
                default:
                    element.addContent(new Element("close"));
                    bounds.closePath();
            }
        }
        // Width and height are measured from the origin, not from the path's own corner. A path
        // spanning x 2 to 10 gives bounds x 2 and width 8, and writes width 10. An empty path
        // writes 0 and 0.
        java.awt.Rectangle rectangle = bounds.getBounds();
        element.setAttribute("width", Integer.toString(rectangle.x + rectangle.width));
        element.setAttribute("height", Integer.toString(rectangle.y + rectangle.height));
        return element;
    }

    /**
     * Returns the element so nested calls can put several points on one segment.
     */
    private static Element point(Element element, String suffix, float x, float y)
    {
        element.setAttribute("x" + suffix, Float.toString(x));
        element.setAttribute("y" + suffix, Float.toString(y));
        return element;
    }
}
