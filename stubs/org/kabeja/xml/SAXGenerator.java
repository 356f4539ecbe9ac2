/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.xml;

import org.kabeja.dxf.DXFDocument;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.util.Map;

/**
 * Turns a DXF document into SAX events.
 */
public interface SAXGenerator {
    void generate(DXFDocument document, ContentHandler handler, Map<?, ?> context) throws SAXException;
}
