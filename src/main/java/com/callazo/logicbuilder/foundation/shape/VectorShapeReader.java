/*
 * Converts vector images to and from XML. Reading parses a file into a JDOM document, reads the
 * root element's red, green and blue attributes and its shape geometry through VectorGlyphReader,
 * and builds a VectorImage named after the file. Writing goes the other way: the image's path
 * becomes a new element, its color is written onto that element, and the element is appended to
 * the given parent.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.VectorGlyphReader;

import java.awt.Color;
import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class VectorShapeReader {
    private static final String RED = "red";
    private static final String GREEN = "green";
    private static final String BLUE = "blue";
    private static final String ID = "id";

    /**
     * Read and return a vector image from file
     * @param file a file containing a vector graphics representation in xml format
     * @return a freshly-minted vector image
     */
    public static VectorImage read(File file) {
        SAXBuilder parser = new SAXBuilder();
        // keep the parser from resolving external entities and DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = null;
        // Any parse failure prints the stack trace and returns null, so callers must check for
        // null.
        try {
            document = parser.build(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The file name, not the file path, becomes the image id.
        return read(file.getName(), document.getRootElement());
    }

    /**
     * Read a vector image from an element
     */
    public static VectorImage read(String id, Element shapeElement) {
        Color color = readColor(shapeElement);
        VectorGlyphReader.ShapeInfo shapeInfo = VectorGlyphReader.readShape(shapeElement);
        return new VectorImage(id, shapeInfo.getShape(), shapeInfo.getSize(), color);
    }

    private static Color readColor(Element shapeElement) {
        String rStr = shapeElement.getAttributeValue(RED);
        String gStr = shapeElement.getAttributeValue(GREEN);
        String bStr = shapeElement.getAttributeValue(BLUE);
        // Each attribute must be present and hold an integer from 0 to 255; a missing one makes
        // parseInt throw NumberFormatException, and an out-of-range value makes Color throw
        // IllegalArgumentException.
        return new Color(Integer.parseInt(rStr), Integer.parseInt(gStr), Integer.parseInt(bStr));
    }

    public static void write(Element element, VectorImage vectorImage, String tagName) {
        // The element is built from the image's path iterator under the caller's tag name and then
        // gets the color before it is attached.
        Element shapeElement = VectorGlyphReader.writePathIterator(vectorImage.getPathIterator(), tagName);
        MicroblockShapeWriter.writeColor(shapeElement, vectorImage.getColor());
        element.addContent(shapeElement);
    }
}
