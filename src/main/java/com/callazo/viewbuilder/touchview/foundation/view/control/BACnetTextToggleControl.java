/*
 * Binds a text toggle control to one BACnet path through an owned BACnetPathUser, with location
 * and editability kept in TextToggleControlBase. Each path method forwards to that user, and JSON
 * exposes the path as BACP and its index as BACP.index. copy() duplicates the base state before
 * assigning a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetTextToggleControl extends TextToggleControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetTextToggleControl(){
    }

    BACnetTextToggleControl(String controlId, Location location, BACnetPath bacnetPath, boolean editability)
    {
        super(controlId, location, editability);

        bacnetPathUser.setPath(bacnetPath);


    }

    @Override
    public TouchViewControl copy()
    {
        BACnetTextToggleControl thatControl = new BACnetTextToggleControl();
        super.copy(thatControl);
        // Going through setPath rather than the field applies the path user's rules to the copy,
        // so a built path that reports no path becomes null.
        thatControl.setPath(new BACnetPath(this.getPath()));
        return thatControl;
    }

    @Override
    @JsonProperty("BACP")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Path getPath(){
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
        // Yields a fresh list holding the one path, or an empty list when none is stored.
        return bacnetPathUser.collectPaths();
    }

    @Override
    public Path.Type getPathType()
    {
        return bacnetPathUser.getPathType();
    }

    @Override
    public boolean hasErrors(){
        return bacnetPathUser == null || bacnetPathUser.hasErrors();
    }

}
