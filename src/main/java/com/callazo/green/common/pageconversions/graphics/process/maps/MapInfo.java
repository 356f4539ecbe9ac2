package com.callazo.green.common.pageconversions.graphics.process.maps;

/**
 * One colormap item of an expression: the property it colors ("~color" for the whole expression),
 * the id of the image area it applies to, its color, and the link group given to it when its map
 * association is written.
 */
public class MapInfo {
    /**
     * "~color" stands for the whole expression rather than one of its properties.
     */
    private final String property;
    private final String id;
    private final String color;
    /**
     * Null until the map association is written. Property, id and color are fixed at construction.
     */
    private String linkGroup;

    public MapInfo(String property, String id, String color) {
        this.property = property;
        this.id = id;
        this.color = color;
    }

    public String getProperty() {
        return property;
    }

    public String getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    public String getLinkGroup() {
        return linkGroup;
    }

    public void setLinkGroup(String linkGroup) {
        this.linkGroup = linkGroup;
    }
}
