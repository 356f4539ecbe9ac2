/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.parser;

/**
 * The DXF input cannot be read.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
