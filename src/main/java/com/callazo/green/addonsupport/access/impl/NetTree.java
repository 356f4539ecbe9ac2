/*
 * Location tree rooted at "/trees/network". It allows a fixed list of location types, and among
 * equipment only equipment attached to a device. It extends CoreNodeTreeBase and passes true as
 * the third argument in both base constructors. The Context constructor first wraps the context in
 * a SystemAccessImpl, and the package-private constructor takes an explicit root location and sort
 * processor.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.util.LocationSortProcessor;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NetTree extends CoreNodeTreeBase {

    public NetTree(SystemAccess access) throws UnresolvableException {
        super(access, "/trees/network", true);
    }

    NetTree(SystemAccess access, Location root, LocationSortProcessor locationSortProcessor)
            throws UnresolvableException {
        super(access, root, true, locationSortProcessor);
    }

    public NetTree(Context context) throws UnresolvableException {
        this(new SystemAccessImpl(context));
    }

    @Override
    protected boolean isLocationAllowed(@NotNull Location location) {
        // The base class check runs first. Equipment is then kept only when its core node is
        // attached to a device, and every other allowed type passes.
        if (!super.isLocationAllowed(location)) {
            return false;
        }
        if (location.getType() == LocationType.Equipment) {
            // The cast assumes every Equipment location here is a LocationBase whose node is a
            // CoreEquipmentNode.
            CoreEquipmentNode eqNode = (CoreEquipmentNode) ((LocationBase) location).getNode();
            return eqNode.isAttachedToDevice();
        }
        return true;
    }

    @Override
    public int getTreeCategory() {
        return 32;
    }

    @NotNull
    public SystemTree getType() {
        return SystemTree.Network;
    }

    @Override
    @NotNull
    protected List<LocationType> getAllowedLocationTypes() {
        return allowedLocationTypes;
    }
    /**
     * One shared list is returned to every caller. Arrays.asList gives a fixed-size list, so
     * callers cannot add or remove entries.
     */
    private static final List<LocationType> allowedLocationTypes = Arrays.asList(
            LocationType.System, LocationType.Site, LocationType.Network,
            LocationType.Device, LocationType.Driver, LocationType.Equipment,
            LocationType.Microblock, LocationType.MicroblockComponent
    );
}
