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
 * One DXF entity: its type and its group codes in file order (repeated codes, e.g. polyline
 * vertices, are kept).
 */
public class DXFEntity {
    private final String type;
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<String> values = new ArrayList<String>();
    private final List<DXFEntity> vertices = new ArrayList<DXFEntity>();

    /**
     * Kabeja itself gives each entity type its own subclass with typed getters; this stub keeps
     * every type in one class as raw group codes.
     */
    public DXFEntity(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void add(int code, String value) {
        codes.add(code);
        values.add(value);
    }

    public String getString(int code) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i) == code)
                return values.get(i);
        }
        return null;
    }

    public double getDouble(int code, double defaultValue) {
        String value = getString(code);
        if (value == null)
            return defaultValue;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(int code, int defaultValue) {
        return (int) Math.round(getDouble(code, defaultValue));
    }

    /**
     * @return every value of a code, in file order
     */
    public List<String> getAll(int code) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i) == code)
                result.add(values.get(i));
        }
        return result;
    }

    public String getLayer() {
        String layer = getString(8);
        return layer == null ? "0" : layer;
    }

    /** Vertices of an old-style POLYLINE. */
    public List<DXFEntity> getVertices() {
        return vertices;
    }
}
