/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.xml;

import org.xml.sax.ContentHandler;

import java.io.OutputStream;

/**
 * A SAX content handler that writes the document it receives to a stream.
 */
public interface SAXSerializer extends ContentHandler {
    void setOutput(OutputStream out);
}
