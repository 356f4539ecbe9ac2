package com.callazo.salamander.renderer.services.schematic.svg;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.renderer.services.schematic.dxf.DxfParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFStyle;
import org.kabeja.parser.Parser;
import org.kabeja.parser.ParserBuilder;
import org.kabeja.svg.SVGGenerator;
import org.kabeja.xml.SAXGenerator;
import org.kabeja.xml.SAXPrettyOutputter;
import org.kabeja.xml.SAXSerializer;
import org.xml.sax.ContentHandler;

/**
 * SvgGenerator sets up the parser and generator to process a dxf schematic to a svg schematic
 */

public class SvgGenerator {
    /**
     * Returns the svg schematic of the equipment object
     * @param equipment equipment object of interest
     * @return the svg schematic, or null if it cannot be created
     */
    public String getSchematic(SalConnection connection, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) {
        InputStream inputStream;

        try {
            DxfParser parser = new DxfParser();
            String dxfString = parser.getSchematic(connection, equipment, userPoints, isCSB, removeFrame);

            // The DXF text is encoded with the platform default charset, while parseFile decodes
            // it as UTF-8, so non-ASCII text survives only when the platform default is UTF-8.
            inputStream = new ByteArrayInputStream(dxfString.getBytes());
            String svgOutput = parseFile(inputStream);
            return svgOutput;
        }
        catch(Exception ex ) {
            // Any failure, including a null DXF string, is printed and turned into a null return,
            // so callers must check for null rather than catch an exception.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a svg schematic from a dxf schematic
     * @param inputStream dxf schematic data
     * @return the svg schematic, or null if it cannot be created
     */
    public String parseFile( InputStream inputStream ) {
        Parser parser = ParserBuilder.createDefaultParser();
        try {
            parser.parse(inputStream, "UTF-8");
            DXFDocument doc = parser.getDocument();
            // A default style is added before generation, so the SVG output has a style to refer
            // to even when the DXF document defines none.
            doc.addDXStyle( new DXFStyle() );

            SAXGenerator generator = new SVGGenerator();
            SAXSerializer out = new SAXPrettyOutputter();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            out.setOutput( outputStream );
            // An empty property map is passed, so the generator runs with its defaults; the cast
            // holds because the pretty outputter is used as the SAX content handler.
            generator.generate( doc, (ContentHandler) out, new HashMap<Object,Object>() );
            // The bytes are decoded with the platform default charset, so the returned text
            // matches the serializer's encoding only when the two agree.
            return outputStream.toString();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }


}
