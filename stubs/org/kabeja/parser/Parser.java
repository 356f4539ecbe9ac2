/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.parser;

import org.kabeja.dxf.DXFDocument;

import java.io.InputStream;

/**
 * Reads a drawing into a DXFDocument.
 */
public interface Parser {
    void parse(InputStream input, String encoding) throws ParseException;

    DXFDocument getDocument();
}
