/*
 * A cell holding a Location, whose text form and link are both the location's relative reference
 * path, computed once at construction, plus an optional color map path.
 */
package com.callazo.green.datatable.engine;

import com.callazo.green.addonsupport.access.Location;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LocationCell extends InternalCell<Location> {
    private String locationToString;
    private String colorMapPath;

    public LocationCell(Location location)
    {
        this(location, CellState.Valid, null);
    }

    public LocationCell(Location location, CellState cellState, String errorReason)
    {
        super(location, cellState, errorReason);
        // The location is dereferenced here, so a null location fails at construction even when
        // the state passed in is not Valid.
        locationToString = location.toNode().getRelativeReferencePath(null);

        setLinkLocation(location);
    }


    @Override
    public String toString() {
        return locationToString;
    }

    public String getColorMapPath()
    {
        return colorMapPath;
    }

    public void setColorMapPath(String newPath)
    {
        colorMapPath = newPath;
    }

    @Override
    public boolean equals(Object that) {
        // Reflection equality includes the color map path, so two cells for the same location with
        // different color maps are not equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

}
