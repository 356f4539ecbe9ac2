/*
 * Couples a prime value control to one BACnet path. PrimeValueControlBase holds location, whether
 * units are shown and the preview units, while an owned BACnetPathUser holds the path; getPath,
 * setPath, collectPaths and getPathType all forward to it. The path is serialized as BACP and
 * skipped when null, with its index under BACP.index.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BACnetPrimeValueControl extends PrimeValueControlBase
{
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();

    public BACnetPrimeValueControl(){}

    BACnetPrimeValueControl(String controlId,
                            Location location,
                            BACnetPath bacnetPath,
                            boolean showUnits,
                            BACnetEngineeringUnits previewUnits)
    {
        super(controlId, location, showUnits, previewUnits);
        // A null or empty path is accepted here and simply leaves the control without a path,
        // which hasErrors then reports.
        bacnetPathUser.setPath(bacnetPath);
    }
        
    @Override
    public TouchViewControl copy()
    {
        BACnetPrimeValueControl thatControl = new BACnetPrimeValueControl();
        // super.copy must fill the fresh instance before the path is attached. The base class
        // cannot carry the path, because it lives in this class's own path user.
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
        return bacnetPathUser.getPathType();
    }

    @Override
    public boolean hasErrors()
    {
        return bacnetPathUser == null || bacnetPathUser.hasErrors();
    }
}
