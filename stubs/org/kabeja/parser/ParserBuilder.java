/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.parser;

/**
 * Creates parsers.
 */
public class ParserBuilder {
    /**
     * @return a parser of ASCII DXF files
     */
    public static Parser createDefaultParser() {
        return new DXFParser();
    }
}
