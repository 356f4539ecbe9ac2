/*
 * Holds a fully described network-tree device: it adds reference name, serial number,
 * local-addressing flags, model, deletion flag, ports, attached equipment paths and networks to
 * the display name, path and address of SimpleDeviceAddressingNode. All fields are set once in the
 * constructor; the given collections are stored as passed.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.port.Port;

import java.util.Collection;
import java.util.List;

public class DeviceAddressingNode extends SimpleDeviceAddressingNode
{
    private final String referenceName;

    private final String serialNumber;

    /**
     * Whether the device's driver supports local network addressing on its parent network's media
     * type, as worked out by LocalAddressingSupport.
     */
    private final boolean supportsLocalNetworkAddressing;

    /**
     * Taken straight from the node's LOCAL_NETWORK_ADDRESS_SET attribute.
     */
    private final boolean localNetworkAddressSet;

    /**
     * Not trimmed here, unlike AddedDeviceAddressingNode; the factory passes "[unknown]" when the
     * model cannot be read.
     */
    private final String model;

    /**
     * AddressingNodeFactory always passes false.
     */
    private final boolean isDeleted;

    /**
     * Physical ports for each media type the driver supports for local addressing; empty when no
     * driver info is found.
     */
    private final Collection<Port> ports;

    /**
     * Geographic-tree paths of attached equipment, relative to the geographic prefix.
     */
    private final List<String> attachedEquipmentPaths;

    private final List<NetworkAddressingNode> networks;

    public DeviceAddressingNode(String displayName,
                                String referenceName,
                                String fullPath,
                                String serialNumber,
                                boolean supportsLocalNetworkAddressing,
                                boolean localNetworkAddressSet,
                                String model,
                                boolean isDeleted,
                                Address address,
                                Collection<Port> ports,
                                List<String> attachedEquipmentPaths,
                                List<NetworkAddressingNode> networks)
    {
        super(displayName, fullPath, address);
        this.referenceName = referenceName;
        this.serialNumber = serialNumber;
        this.supportsLocalNetworkAddressing = supportsLocalNetworkAddressing;
        this.localNetworkAddressSet = localNetworkAddressSet;
        this.model = model;
        this.isDeleted = isDeleted;
        this.ports = ports;
        this.attachedEquipmentPaths = attachedEquipmentPaths;
        this.networks = networks;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public boolean supportsLocalNetworkAddressing()
    {
        return supportsLocalNetworkAddressing;
    }

    public boolean isLocalNetworkAddressSet()
    {
        return localNetworkAddressSet;
    }

    public String getModel()
    {
        return model;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public Collection<Port> getPorts()
    {
        return ports;
    }

    public List<String> getAttachedEquipmentPaths()
    {
        return attachedEquipmentPaths;
    }

    public List<NetworkAddressingNode> getNetworks()
    {
        return networks;
    }
}
