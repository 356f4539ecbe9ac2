/*
 * Answers driver-related questions about devices and networks through DriverInfo: whether local
 * addressing is supported, which physical ports serve it, and which port a network uses.
 * DriverInfo objects come from an injectable DriverInfoFactory, by default DriverInfo::create. A
 * missing driver never propagates: each method returns false, an empty set or an empty string.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.nodes.port.Port;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DriverInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LocalAddressingSupport
{
    /**
     * Indirection that lets DriverInfo creation be replaced when the class is built through the
     * package-private constructor.
     */
    private final DriverInfoFactory driverInfoFactory;

    public LocalAddressingSupport()
    {
        this(DriverInfo::create);
    }

    LocalAddressingSupport(DriverInfoFactory driverInfoFactory)
    {
        this.driverInfoFactory = driverInfoFactory;
    }

    public boolean supportsLocalAddressingAndIsNotUsingDynamicAddressing(CoreNode deviceNode)
    {
        // An empty string is the default when the device has no MAC address attribute.
        String address = deviceNode.getAttribute(CoreNode.MAC_ADDRESS, "");
        // Both must hold: the driver supports local addressing, and the address is not a
        // dynamic-address marker.
        return supportsLocalAddressing(deviceNode) && !DynamicBindingUtility.isDynamicAddressMarker(address);
    }

    public boolean supportsLocalAddressing(CoreNode deviceNode)
    {
        // A device with no parent network cannot support local addressing.
        CoreNode parent = deviceNode.getParent();
        if (parent == null)
        {
            return false;
        }

        if (!parent.isInCategory(32768))
        {
            return false;
        }

        String mediaTypeString = parent.getAttribute(CoreNodeConstants.MEDIA_TYPE);
        MediaType mediaType = MediaType.fromString(mediaTypeString);
        DriverInfo driverInfo;
        try
        {
            // A CoreNotFoundException from the factory is treated as no support.
            driverInfo = driverInfoFactory.create(deviceNode);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
        // Support means the parent network's media type is in the driver's set of local-addressing
        // media types.
        Set<MediaType> types = driverInfo.getSupportedLocalNetworkAddressing();
        return types.contains(mediaType);
    }

    public Set<Port> getLocalNetworkAddressingPorts(CoreNode deviceNode)
    {
        // LinkedHashSet keeps ports in the order their media types are visited and drops
        // duplicates across media types, going by Port equality.
        Set<Port> ports = new LinkedHashSet<>();

        final DriverInfo driverInfo;
        try
        {
            driverInfo = driverInfoFactory.create(deviceNode);
        }
        catch (CoreNotFoundException e)
        {
            return ports;
        }

        Set<MediaType> localNetworkMediaTypes = driverInfo.getSupportedLocalNetworkAddressing();
        localNetworkMediaTypes.forEach(mediaType -> {
            List<CoreNode> physicalPortsForMediaType = driverInfo.getPhysicalPortsForMediaType(mediaType);
            // Each port node becomes a Port of its value string and display name.
            Set<Port> physicalPorts = physicalPortsForMediaType.stream()
                    .map(portNode -> new Port(portNode.getValueString(), portNode.getDisplayName()))
                    .collect(Collectors.toSet());

            ports.addAll(physicalPorts);
        });

        return ports;
    }

    public String getPortReferenceForNetwork(CoreNode networkNode)
    {
        try
        {
            // Any failure, including a node that is not a CoreNetwork, gives "" instead of an
            // exception.
            CoreNetwork network = (CoreNetwork)networkNode;
            DriverInfo driverInfo = driverInfoFactory.create(network);
            return driverInfo.getPhysicalPortForNetwork(network);
        }
        catch (Exception e)
        {
            // The factory turns this empty string into an empty Optional.
            return "";
        }
    }

    public interface DriverInfoFactory
    {
        DriverInfo create(CoreNode deviceNode)
        throws CoreNotFoundException;
    }
}
