/*
 * Holds a geographic-tree equipment leaf together with the network-tree path of the device it is
 * attached to.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import java.util.List;

public class EquipmentAddressingNode extends GeoAddressingNode
{
    /**
     * Path of the device that owns the equipment in the network tree, relative to the network
     * prefix.
     */
    private final String fullAttachedDevicePath;

    public EquipmentAddressingNode(String displayName,
                                   String referenceName,
                                   String fullEquipmentPath,
                                   String fullAttachedDevicePath)
    {
        super(AddressingNodeType.Equipment, displayName, referenceName, fullEquipmentPath, List.of());
        this.fullAttachedDevicePath = fullAttachedDevicePath;
    }

    public String getFullAttachedDevicePath()
    {
        return fullAttachedDevicePath;
    }
}
