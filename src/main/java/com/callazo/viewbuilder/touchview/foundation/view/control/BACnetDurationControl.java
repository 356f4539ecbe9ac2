/*
 * Binds a duration control to one BACnet path kept in an owned BACnetPathUser. DurationControlBase
 * carries editability, the DurationFormat and the ScalingFactor units. The path methods all
 * delegate to that user, the path is serialized as BACP with its index as BACP.index, and copy()
 * clones the base state before attaching a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.DurationFormat;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetDurationControl extends DurationControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetDurationControl(){}

    /**
     * Package-private, so only classes in this package can build a populated instance. The path is
     * set after the base constructor, and a null or empty path leaves the control with no path.
     */
    BACnetDurationControl(String controlId,
                           Location location,
                           BACnetPath bacnetPath,
                           boolean editable,
                           DurationFormat durationFormat,
                           ScalingFactor microblockUnits)
    {
        super(controlId, location, editable, durationFormat, microblockUnits);

        bacnetPathUser.setPath(bacnetPath);
    }

    /**
     * NON_NULL means no BACP property is written while the path is null. That includes the case
     * where a path was set but reported no path.
     */
    @Override
    @JsonProperty("BACP")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Path getPath()
    {
        return bacnetPathUser.getPath();
    }
    
    @JsonProperty("BACP.index")
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    public int getPathIndex(){
        return getPathIndex(bacnetPathUser.getPath());
    }

    @Override
    public void setPath(Path gqlPath)
    {
        bacnetPathUser.setPath(gqlPath);
    }

    @Override
    public List<Path> collectPaths()
    {
        return bacnetPathUser.collectPaths();
    }

    @Override
    public Path.Type getPathType()
    {
        return bacnetPathUser.getPathType();
    }

    @Override
    public TouchViewControl copy()
    {
        BACnetDurationControl thatControl = new BACnetDurationControl();
        super.copy(thatControl);
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
    }
}
