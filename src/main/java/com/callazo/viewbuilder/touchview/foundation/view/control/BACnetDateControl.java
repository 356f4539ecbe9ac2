/*
 * Binds a date control to one BACnet path held in an owned BACnetPathUser, while DateControlBase
 * holds the date settings. All path reads and writes go through that user, and the path is exposed
 * to JSON as BACP and BACP.index. copy() duplicates the base state, then attaches a new
 * BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetDateControl extends DateControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();
    
    public BACnetDateControl(){};

    public BACnetDateControl(String controlId,
                              Location location,
                              BACnetPath bacnetPath,
                              boolean useSystemDate,
                              boolean editable)
    {
        super(controlId, location, useSystemDate, editable);

        bacnetPathUser.setPath(bacnetPath);
    }

    @Override
    @JsonProperty("BACP")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Path getPath()
    {
        return bacnetPathUser.getPath();
    }
    
    /**
     * Jackson leaves this property out whenever NegativeOneFilter's equals accepts the value
     * returned by the inherited getPathIndex overload for the stored path, which may be null.
     */
    @JsonProperty("BACP.index")
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    public int getPathIndex(){
        return getPathIndex(bacnetPathUser.getPath());
    }

    @Override
    public void setPath(Path path)
    {
        bacnetPathUser.setPath(path);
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
        BACnetDateControl thatControl = new BACnetDateControl();
        super.copy(thatControl);
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
    }

    @Override
    public boolean hasErrors(){
        // The path only matters when the control does not use the system date. With useSystemDate
        // true this returns false even with no path; with it false, any missing, empty or invalid
        // path makes it true.
        return !this.getUseSystemDate() && bacnetPathUser.hasErrors();
    }
}
