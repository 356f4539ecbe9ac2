/*
 * Attaches one BACnet path to a multi-state control. MultiStateControlBase holds location and
 * editability, and an owned BACnetPathUser holds the path and answers collectPaths, getPathType
 * and the error check. JSON output names the path BACP and its index BACP.index, and copy()
 * rebuilds the path as a new BACnetPath on the new control.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetMultiStateControl extends MultiStateControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetMultiStateControl(){}

    BACnetMultiStateControl(String controlId,
                            Location location,
                            BACnetPath bacnetPath,
                            boolean editable)
    {
      super(controlId, location, editable);

      bacnetPathUser.setPath(bacnetPath);

    }

    @Override
    public List<Path> collectPaths()
    {
        // Returns a new list on each call, holding the path as its sole entry, or an empty list
        // when no path is set.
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
        BACnetMultiStateControl thatControl = new BACnetMultiStateControl();
        super.copy(thatControl);
        // The copy receives a separately constructed BACnetPath object, so the two controls never
        // hold the same path object.
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
    }

    @Override
    public void setPath(Path path)
    {
        bacnetPathUser.setPath(path);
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
    public boolean hasErrors()
    {
        // True when the path is missing, empty or fails BACnetPath.isValidPath.
        return bacnetPathUser == null || bacnetPathUser.hasErrors();
    }
}
