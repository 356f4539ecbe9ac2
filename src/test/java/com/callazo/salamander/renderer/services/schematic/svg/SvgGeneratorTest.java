/*
 * Converts a small DXF built in memory to SVG with SvgGenerator, then parses the result with the
 * JDK DOM parser to count the drawn elements.
 */
package com.callazo.salamander.renderer.services.schematic.svg;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A DXF schematic becomes an SVG schematic through the schematic renderer's generator.
 */
class SvgGeneratorTest
{
    /**
     * Alternating group codes and values joined by newlines. A TABLES section defines the DUCT
     * layer and a BLOCKS section defines a FAN block holding one circle. The ENTITIES section has
     * a line, a text and an insert of FAN, and the empty last element ends the file with a newline
     * after EOF.
     */
    private static final String DXF = String.join("\n",
            "0", "SECTION", "2", "TABLES",
            "0", "LAYER", "2", "DUCT", "62", "1",
            "0", "ENDSEC",
            "0", "SECTION", "2", "BLOCKS",
            "0", "BLOCK", "2", "FAN", "10", "0", "20", "0",
            "0", "CIRCLE", "8", "DUCT", "10", "0", "20", "0", "40", "2",
            "0", "ENDBLK",
            "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "DUCT", "10", "0", "20", "0", "11", "40", "21", "10",
            "0", "TEXT", "8", "DUCT", "10", "5", "20", "5", "40", "1.5", "1", "Supply air",
            "0", "INSERT", "8", "DUCT", "2", "FAN", "10", "20", "20", "5",
            "0", "ENDSEC",
            "0", "EOF", "");

    @Test
    void dxfSchematicToSvg() throws Exception
    {
        String svg = new SvgGenerator().parseFile(new ByteArrayInputStream(DXF.getBytes(StandardCharsets.UTF_8)));

        assertNotNull(svg);
        // Parsing the output proves that it is well-formed XML, since a parse error fails the test
        // at this point.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        assertEquals("svg", doc.getDocumentElement().getTagName());
        assertEquals(1, doc.getElementsByTagName("line").getLength());
        assertEquals(1, doc.getElementsByTagName("circle").getLength(), "the block's circle is drawn where it is inserted");
        // The text is trimmed, so whitespace the generator puts around it does not matter.
        assertEquals("Supply air", doc.getElementsByTagName("text").item(0).getTextContent().trim());
    }
}
