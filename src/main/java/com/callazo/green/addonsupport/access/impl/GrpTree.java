/*
 * Defines the schedule group tree, resolved by CoreNodeTreeBase from its fixed root path, which
 * may hold system, directory and group locations.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.UnresolvableException;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * LocationBase.getChildren recognizes trees of this class and sorts their children by display name
 * when presentation order is requested.
 */
public class GrpTree extends CoreNodeTreeBase {
    /**
     * A fixed-size list from Arrays.asList, shared by all instances; getAllowedLocationTypes hands
     * out this same list object.
     */
    private static final List<LocationType> allowedLocationTypes = Arrays.asList(LocationType.System, LocationType.Directory, LocationType.Group);

    public GrpTree(SystemAccess access) throws UnresolvableException {
        super(access, "/trees/groups/schedulegroups");
    }

    @Override
    public int getTreeCategory() {
        return 2048;
    }

    @NotNull
    @Override
    public SystemTree getType() {
        return SystemTree.Schedule_Group;
    }

    @Override
    @NotNull
    protected List<LocationType> getAllowedLocationTypes() {
        return allowedLocationTypes;
    }
}
