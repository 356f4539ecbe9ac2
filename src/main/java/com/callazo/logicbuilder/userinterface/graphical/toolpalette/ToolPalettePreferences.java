/*
 * Serializable record of a palette's persisted state, which generateJSON writes as pretty-printed
 * JSON through Jackson. Null dialog location and size are left out of the JSON. Dialog geometry is
 * held in the Location and Size wrappers, built by the setters from the given Point and Dimension.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ToolPalettePreferences implements Serializable {
    private boolean isFloating;
    private ToolPalettePlacement placement;
    private boolean isSelected;
    /**
     * Starts at 0, which the Move to handling treats as no saved dock location.
     */
    private int dockLocation;
    private Location dialogLocation;
    private Size dialogSize;
    /**
     * ToolPaletteImpl.loadPreferences compares this value, and saved preferences with another
     * version are not applied.
     */
    private String version = "1.0";

    public boolean isFloating() {
        return isFloating;
    }

    public void setFloating(boolean floating) {
        isFloating = floating;
    }

    public ToolPalettePlacement getPlacement() {
        return placement;
    }

    public void setPlacement(ToolPalettePlacement placement) {
        this.placement = placement;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getDockLocation() {
        return dockLocation;
    }

    public void setDockLocation(int dockLocation) {
        this.dockLocation = dockLocation;
    }

    public Location getDialogLocation() {
        return dialogLocation;
    }

    public void setDialogLocation(Point dialogLocation) {
        // The Point is stored as given, not copied, so later changes to it show through;
        // setDialogSize instead copies its Dimension.
        this.dialogLocation = new Location(dialogLocation);
    }

    public Size getDialogSize() {
        return dialogSize;
    }

    public void setDialogSize(Dimension dialogSize) {
        this.dialogSize = new Size(dialogSize);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String generateJSON() {
        // A new mapper is built on each call. If writing fails, the stack trace is printed and
        // json keeps its initial value.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        String json = "";
        try {
            json = ow.writeValueAsString(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only getX and getY follow bean naming, so the JSON for a location holds x and y, and point()
     * is not a property. An empty location defaults to -1, -1, and the copy constructor keeps that
     * default for a null source.
     */
    public class Location {
        private Point point = new Point(-1, -1);

        public Location() {
        }

        public Location(int x, int y) {
            point = new Point(x, y);
        }

        public Location(Point point) {
            this.point = point;
        }

        public Location(Location location) {
            if (location != null) {
                this.point = new Point(location.getX(), location.getY());
            }
        }

        public int getX() {
            return point.x;
        }

        public void setX(int x) {
            point.x = x;
        }

        public int getY() {
            return point.y;
        }

        public void setY(int y) {
            point.y = y;
        }

        public Point point() {
            return point;
        }
    }

    /**
     * Serialized as width and height through its bean getters; dimension() hands back a copy, so
     * callers cannot change the stored size through it.
     */
    public class Size {
        private Dimension dimension = new Dimension();

        public Size(int width, int height) {
            dimension = new Dimension(width, height);
        }

        public Size() {
        }

        public Size(Size size) {
            this.dimension = new Dimension(size.getWidth(), size.getHeight());
        }

        public Size(Dimension dimension) {
            if (dimension != null) {
                this.dimension = new Dimension(dimension);
            }
        }

        public int getWidth() {
            return dimension.width;
        }

        public void setWidth(int width) {
            dimension.width = width;
        }

        public int getHeight() {
            return dimension.height;
        }

        public void setHeight(int height) {
            dimension.height = height;
        }

        public Dimension dimension() {
            return dimension.getSize();
        }
    }
}
