/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here for the
 * common 2D entities (LINE, CIRCLE, ARC, ELLIPSE, LWPOLYLINE, POLYLINE, SOLID, POINT, TEXT, MTEXT
 * and INSERT of blocks), with layer visibility and colours.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed DXF drawing: header extents, layers, styles, blocks and model-space entities.
 */
public class DXFDocument {
    private final Map<String, DXFLayer> layers = new LinkedHashMap<String, DXFLayer>();
    private final Map<String, DXFBlock> blocks = new LinkedHashMap<String, DXFBlock>();
    private final List<DXFStyle> styles = new ArrayList<DXFStyle>();
    private final List<DXFEntity> entities = new ArrayList<DXFEntity>();
    private double[] extents;

    public void addDXStyle(DXFStyle style) {
        styles.add(style);
    }

    public List<DXFStyle> getStyles() {
        return styles;
    }

    public void addLayer(DXFLayer layer) {
        layers.put(layer.getName(), layer);
    }

    public DXFLayer getLayer(String name) {
        return layers.get(name);
    }

    public void addBlock(DXFBlock block) {
        blocks.put(block.getName(), block);
    }

    public DXFBlock getBlock(String name) {
        return blocks.get(name);
    }

    public void addEntity(DXFEntity entity) {
        entities.add(entity);
    }

    public List<DXFEntity> getEntities() {
        return entities;
    }

    /**
     * @return minX, minY, maxX, maxY from the header, or null when the header gives none
     */
    public double[] getExtents() {
        return extents;
    }

    public void setExtents(double[] extents) {
        this.extents = extents;
    }
}
