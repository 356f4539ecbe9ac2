/*
 * Holds the minimum device data, display name, prefix-relative network path and address, and is
 * the base of DeviceAddressingNode.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;

public class SimpleDeviceAddressingNode
{
    private final String displayName;

    private final String fullPath;

    /**
     * Built by AddressingNodeFactory from the node's MAC address, instance number, IP settings and
     * parent media type.
     */
    private final Address address;

    public SimpleDeviceAddressingNode(String displayName, String fullPath, Address address)
    {
        this.displayName = displayName;
        this.fullPath = fullPath;
        this.address = address;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public Address getAddress()
    {
        return address;
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
