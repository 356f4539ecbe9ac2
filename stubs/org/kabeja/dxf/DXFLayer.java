/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here for the
 * common 2D entities (LINE, CIRCLE, ARC, ELLIPSE, LWPOLYLINE, POLYLINE, SOLID, POINT, TEXT, MTEXT
 * and INSERT of blocks), with layer visibility and colours.
 */
package org.kabeja.dxf;

/**
 * A layer of a DXF document: its colour number (negative when the layer is off) and flags
 * (bit 1: frozen).
 */
public class DXFLayer {
    private final String name;
    private final int color;
    private final int flags;

    public DXFLayer(String name, int color, int flags) {
        this.name = name;
        this.color = color;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return color >= 0 && (flags & 1) == 0;
    }
}
