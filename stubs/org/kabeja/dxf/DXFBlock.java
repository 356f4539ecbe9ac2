/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here for the
 * common 2D entities (LINE, CIRCLE, ARC, ELLIPSE, LWPOLYLINE, POLYLINE, SOLID, POINT, TEXT, MTEXT
 * and INSERT of blocks), with layer visibility and colours.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

/**
 * A block definition: its base point and entities.
 */
public class DXFBlock {
    private final String name;
    private final double baseX;
    private final double baseY;
    private final List<DXFEntity> entities = new ArrayList<DXFEntity>();

    public DXFBlock(String name, double baseX, double baseY) {
        this.name = name;
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public String getName() {
        return name;
    }

    public double getBaseX() {
        return baseX;
    }

    public double getBaseY() {
        return baseY;
    }

    public List<DXFEntity> getEntities() {
        return entities;
    }
}
