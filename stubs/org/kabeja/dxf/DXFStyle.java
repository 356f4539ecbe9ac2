/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here for the
 * common 2D entities (LINE, CIRCLE, ARC, ELLIPSE, LWPOLYLINE, POLYLINE, SOLID, POINT, TEXT, MTEXT
 * and INSERT of blocks), with layer visibility and colours.
 */
package org.kabeja.dxf;

/**
 * A text style of a DXF document.
 */
public class DXFStyle {
    private String name = "STANDARD";
    private String fontFile = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFontFile() {
        return fontFile;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }
}
