/*
 * Binds a time control to one BACnet path held by an owned BACnetPathUser, with the system-time
 * choice and editability in TimeControlBase. All path access goes through that user, and JSON
 * shows the path as BACP and its index as BACP.index. copy() copies the base state, then attaches
 * a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetTimeControl extends TimeControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();
    
    public BACnetTimeControl(){}

    /**
     * useSystemTime later decides whether the path is needed at all. A null path is accepted here
     * and only matters to hasErrors.
     */
    BACnetTimeControl(String controlId,
                   Location location,
                   BACnetPath bacnetPath,
                   boolean useSystemTime,
                   boolean editable)
    {
        super(controlId, location, useSystemTime, editable);

        bacnetPathUser.setPath(bacnetPath);
    }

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
        BACnetTimeControl thatControl = new BACnetTimeControl();
        super.copy(thatControl);
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
    }

    @Override
    public boolean hasErrors(){
        // With useSystemTime true the control reports no errors, even without a path. Otherwise, a
        // missing, empty or invalid path makes this true.
        return !this.getUseSystemTime() && bacnetPathUser.hasErrors();
    }
    
}
