/*
 * Connects a numeric control to a single BACnet path. NumberControlBase keeps location, limits,
 * scaling factor, unit display and editability, while an owned BACnetPathUser keeps the path, and
 * each path method forwards to it. The path appears in JSON as BACP and its index as BACP.index,
 * and copy() pairs a base-state copy with a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.NumberControlLimits;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetNumberControl extends NumberControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetNumberControl(){}

    BACnetNumberControl(String controlId,
                        Location location,
                        BACnetPath bacnetpath,
                        NumberControlLimits numberControlLimits,
                        Float scalingFactor,
                        boolean showUnits,
                        BACnetEngineeringUnits setUnits,
                        boolean editable)
    {
       // Base state is set first, then the path. A path that reports no path is stored as null,
       // and a non-BACnet path cannot arrive here because the parameter is typed BACnetPath.
       super(controlId,location,numberControlLimits, scalingFactor, showUnits, setUnits, editable);
       bacnetPathUser.setPath(bacnetpath);

    }

    @Override
    public TouchViewControl copy()
    {
        BACnetNumberControl thatControl = new BACnetNumberControl();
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
        // Always BACnet, whether or not a path is set.
        return bacnetPathUser.getPathType();
    }

    @Override
    public boolean hasErrors(){
        // Any missing, empty or invalid path flags the control. Unlike the date and time controls,
        // no setting exempts it.
        return bacnetPathUser == null || bacnetPathUser.hasErrors();
    }
}
