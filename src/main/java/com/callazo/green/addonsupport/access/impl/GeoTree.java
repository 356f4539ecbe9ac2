/*
 * Geographic system tree rooted at the path "/trees/geographic" with tree category 16, permitting
 * only the system, area, equipment, microblock and microblock component location types. The
 * allowed-type list is one static list shared by all instances.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.UnresolvableException;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeoTree extends CoreNodeTreeBase {
    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove types, though set
     * would change it for every instance.
     */
    private static final List<LocationType> allowedLocationTypes =
            Arrays.asList(LocationType.System, LocationType.Area, LocationType.Equipment, LocationType.Microblock, LocationType.MicroblockComponent);

    public GeoTree(SystemAccess access) throws UnresolvableException {
        super(access, "/trees/geographic");
    }

    public GeoTree(Context context) throws UnresolvableException {
        // Builds a new SystemAccessImpl around the context and passes it to the SystemAccess
        // constructor.
        this(new SystemAccessImpl(context));
    }

    @Override
    public int getTreeCategory() {
        return 16;
    }

    @NotNull
    public SystemTree getType() {
        return SystemTree.Geographic;
    }



    @NotNull
    @Override
    protected List<LocationType> getAllowedLocationTypes() {
        return allowedLocationTypes;
    }


}
