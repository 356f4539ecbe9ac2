package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.util.Collections;
import java.util.List;

/**
 * This is the basic implementation of NodeWalkerRule.  It contains some methods that are
 * useful to derived classes.
 */
public abstract class DownloadableNodeWalkerRule implements NodeWalkerRule
{

    /**
     * Descends only into containers in the net, geo or group tree that are not equipment, drivers
     * or excluded by category 134217728.
     */
    public List<CoreNode> getChildren(CoreNode location)
    {
        if (canHaveDownloadableChildren(location) && isValidLocationForDownloads(location))
            return location.getSortedChildren();
        
        return Collections.emptyList();
    }

    protected final boolean isBACnetDriver(CoreNode location)
    {
        return location.getNodeType() == 253;
    }

    /**
     * Does this driver or equipment allow for downloads or not?
     */
    protected boolean isDownloadable(CoreNode eqOrDrvNode)
    {
        // Precondition: the node must be a CoreEquipmentNode; any other node type fails with
        // ClassCastException.
        CoreEquipmentNode eqOrDrv = (CoreEquipmentNode)eqOrDrvNode;

        return eqOrDrv.supportsDownloads();
    }

    protected final boolean isDriver(CoreNode location)
    {
        return location.isInCategory(1048576);
    }

    protected final boolean isEquipment(CoreNode location)
    {
        return location.isInCategory(8192);
    }

    protected final boolean isDevice(CoreNode location)
    {
        return location.isInCategory(4096);
    }

    protected final boolean isEquipmentLink(CoreNode location)
    {
        // Requires a parent; a type 2 node with no parent would fail here.
        return location.getNodeType() == 2 && location.getParent().isInCategory(4096);
    }

    protected final boolean isHSServerLink(CoreNode location)
    {
        return location.getNodeType() == 68;
    }

    protected final boolean isGroup(CoreNode location)
    {
        return ScheduleGroupBase.isGroup(location);
    }

    protected final boolean isGeoTree(CoreNode location)
    {
        return location.isInTree(1);
    }

    protected final boolean isNetTree(CoreNode location)
    {
        return location.isInTree(2);
    }

    protected final boolean isGrpTree(CoreNode location)
    {
        return location.isInTree(4);
    }

    /**
     * Categories that specify something that is explicitly required or implied
     * to be non-downloadable should be added.  Otherwise drivers or equipments
     * downloadability should be determined by the downloads API implementation
     * based on it's implementation of isDownloadable().
     * <p>
     * Locations for which this returns false have no downloadable children.
     */
    protected final boolean canHaveDownloadableChildren(CoreNode location)
    {
        // Equipment and drivers end the descent because their own downloadability is judged by
        // isDownloadable.
        return !isEquipment(location) && !isDriver(location) && !location.isInCategory(134217728);
    }

    /**
     * Whether the location is in the net, geo or group tree and not excluded by category.
     */
    protected final boolean isValidLocationForDownloads(CoreNode location)
    {
        // The category exclusion is repeated here so the check holds even when called without
        // canHaveDownloadableChildren.
        return (isNetTree(location) ||
                isGeoTree(location) ||
                isGrpTree(location)) && !location.isInCategory(134217728);
    }

}
