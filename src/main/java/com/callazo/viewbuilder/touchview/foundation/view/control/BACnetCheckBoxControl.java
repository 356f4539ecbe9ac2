/*
 * Binds a check box control to a single BACnet path. CheckBoxControlBase keeps location,
 * editability and checked display, and an owned BACnetPathUser handles every path read and write.
 * The path is written to JSON under BACP, with its index under BACP.index, and copy() builds a new
 * control whose path is a fresh BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetCheckBoxControl extends CheckBoxControlBase
{
    /**
     * Holds the control's only path. Every path method below goes through it, so its rules apply
     * here too: only BACnetPath is accepted, and a path that reports no path is stored as null.
     */
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetCheckBoxControl(){}

    BACnetCheckBoxControl(String controlId,
                          Location location,
                          BACnetPath gqlPath,
                          boolean isEditable,
                          boolean showChecked)
    {
        super(controlId, location, isEditable, showChecked);

        bacnetPathUser.setPath(gqlPath);
    }

    @Override
    public TouchViewControl copy()
    {
        BACnetCheckBoxControl thatControl = new BACnetCheckBoxControl();
        // Base-class state is copied first. The path is set afterwards so it passes through the
        // path user's checks, and a constructed path whose hasPath() is false leaves the copy's
        // path null.
        super.copy(thatControl);
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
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
    public boolean hasErrors(){
        // A check box counts as in error whenever its path is missing, empty or invalid.
        return bacnetPathUser == null  || bacnetPathUser.hasErrors();
    }
}
