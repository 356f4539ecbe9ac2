/*
 * Connects a radio button to one BACnet path. RadioButtonControlBase keeps location, the button's
 * value, editability and the display flag, and an owned BACnetPathUser stores the path and answers
 * the path queries. JSON carries the path as BACP and its index as BACP.index, and copy() yields a
 * new control with a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetRadioButtonControl extends RadioButtonControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetRadioButtonControl(){};

    /**
     * Package-private, so only classes in this package create configured buttons. radioButtonValue
     * goes to the base class, while the path goes to the path user.
     */
    BACnetRadioButtonControl(String controlID,
                             Location location,
                             BACnetPath bacnetPath,
                             String radioButtonValue,
                             boolean editable,
                             boolean display)
    {
        super(controlID,location, radioButtonValue, editable, display);

        bacnetPathUser.setPath(bacnetPath);
    }

    @Override
    public TouchViewControl copy()
    {
        BACnetRadioButtonControl thatControl = new BACnetRadioButtonControl();
        super.copy(thatControl);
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
        // Throws a RuntimeException for any path that is not a BACnetPath, after the previous path
        // has already been cleared.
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
        // Flags a missing, empty or invalid path.
        return bacnetPathUser == null || bacnetPathUser.hasErrors();
    }
}
