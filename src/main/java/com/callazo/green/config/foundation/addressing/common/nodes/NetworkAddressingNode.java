/*
 * Holds one network of a site: display and reference names, network number, media type, devices
 * and the optional physical port reference.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.commbase.api.MediaType;

import java.util.List;
import java.util.Optional;

public class NetworkAddressingNode
{
    private final String displayName;

    private final String referenceName;

    private final int number;

    private final MediaType mediaType;

    /**
     * Empty when the driver reports no port or the lookup fails; never an empty string when built
     * by AddressingNodeFactory.
     */
    private final Optional<String> port;

    /**
     * Devices are built before the network and passed in.
     */
    private final List<DeviceAddressingNode> devices;

    public NetworkAddressingNode(String displayName,
                                 String referenceName,
                                 int number,
                                 MediaType mediaType,
                                 List<DeviceAddressingNode> devices,
                                 Optional<String> port)
    {
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.number = number;
        this.mediaType = mediaType;
        this.devices = devices;
        this.port = port;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public int getNumber()
    {
        return number;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    public List<DeviceAddressingNode> getDevices()
    {
        return devices;
    }

    public Optional<String> getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
