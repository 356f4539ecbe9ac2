/*
 * Builds the immutable addressing node tree from CoreNode data, one factory method per level:
 * root, site, network, device and geographic or equipment nodes. Callers build bottom-up, since
 * each parent takes its finished children as a list. LocalAddressingSupport supplies the
 * driver-dependent facts: network port, local addressing support and ports. Paths are stored
 * relative to the geographic or network tree prefix, and device addresses are derived from the
 * parent network's media type and the device's IP settings.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import com.callazo.green.config.foundation.addressing.common.nodes.port.Port;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AddressingNodeFactory
{
    /**
     * Prefixes removed from long paths by getFullPath; the trailing slash is part of each prefix,
     * so stored paths start with the first segment below the tree.
     */
    public static final String GEO_PREFIX = "/trees/geographic/";
    public static final String NET_PREFIX = "/trees/network/";
    /**
     * Used instead of the device's own subnet mask and gateway when the device has
     * USE_DEFAULT_IP_ADDRESS set.
     */
    public static final String DEFAULT_SUBNET_MASK = "255.255.255.0";
    public static final String DEFAULT_DEFAULT_GATEWAY = "0.0.0.0";

    private final LocalAddressingSupport localAddressingSupport;

    public AddressingNodeFactory()
    {
        this(new LocalAddressingSupport());
    }

    /**
     * Package-private constructor that lets a different LocalAddressingSupport be supplied; the
     * public constructor uses the default one.
     */
    AddressingNodeFactory(LocalAddressingSupport localAddressingSupport)
    {
        this.localAddressingSupport = localAddressingSupport;
    }

    public RootAddressingNode createRoot(String systemName,
                                         Date exportTime,
                                         String exportedBy,
                                         List<SiteAddressingNode> sites,
                                         List<GeoAddressingNode> geoNodes)
    {
        // The added-devices list is always empty for roots built here.
        return new RootAddressingNode(systemName, exportTime, exportedBy, sites, geoNodes, List.of());
    }

    public SiteAddressingNode createSite(CoreNode siteNode, List<NetworkAddressingNode> networks)
    {
        int number = siteNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER);
        return new SiteAddressingNode(
                siteNode.getDisplayName(),
                siteNode.getReferenceName(),
                number,
                networks);
    }

    public NetworkAddressingNode createNetwork(CoreNode networkNode, List<DeviceAddressingNode> devices)
    {
        int number = networkNode.getIntAttribute(CoreNodeConstants.NETWORK_NUMBER);
        String mediaTypeText = networkNode.getAttribute(CoreNodeConstants.MEDIA_TYPE);
        MediaType mediaType = MediaType.fromString(mediaTypeText);
        // A null or empty port reference both become Optional.empty(), so NetworkAddressingNode
        // never holds an empty string as its port.
        Optional<String> port = Optional.ofNullable(localAddressingSupport.getPortReferenceForNetwork(networkNode))
                .filter(Predicate.not(String::isEmpty));

        return new NetworkAddressingNode(
                networkNode.getDisplayName(),
                networkNode.getReferenceName(),
                number,
                mediaType,
                devices,
                port);
    }

    public DeviceAddressingNode createDevice(CoreNode deviceNode,
                                             List<NetworkAddressingNode> networks)
    {
        String fullPath = getFullPath(deviceNode, NET_PREFIX);
        String serialNumber = deviceNode.getAttribute(CoreNodeConstants.SERIAL_NUMBER);
        boolean localNetworkAddressSet = deviceNode.getBooleanAttribute(CoreNodeConstants.LOCAL_NETWORK_ADDRESS_SET);
        Address address = getAddress(deviceNode);
        List<String> attachedEquipmentPaths = getAttachedEquipmentPaths(deviceNode);
        boolean supportsLocalAddressing = localAddressingSupport.supportsLocalAddressing(deviceNode);
        Set<Port> ports = localAddressingSupport.getLocalNetworkAddressingPorts(deviceNode);
        String model = getModel(deviceNode);

        // Devices built here are always marked as not deleted.
        return new DeviceAddressingNode(
                deviceNode.getDisplayName(),
                deviceNode.getReferenceName(),
                fullPath,
                serialNumber,
                supportsLocalAddressing,
                localNetworkAddressSet,
                model,
                false,
                address,
                ports,
                attachedEquipmentPaths,
                networks);
    }

    public SimpleDeviceAddressingNode createSimpleDevice(CoreNode deviceNode)
    {
        String fullPath = getFullPath(deviceNode, NET_PREFIX);
        Address address = getAddress(deviceNode);
        return new SimpleDeviceAddressingNode(
                deviceNode.getDisplayName(),
                fullPath,
                address);
    }

    public GeoAddressingNode createGeoAddressingNode(CoreNode node, List<GeoAddressingNode> children)
    {
        String path = getFullPath(node, GEO_PREFIX);
        return new GeoAddressingNode(
                AddressingNodeType.Area,
                node.getDisplayName(),
                node.getReferenceName(),
                path,
                children);
    }

    public EquipmentAddressingNode createEquipmentAddressingNode(CoreNode nodeInGeoTree, CoreNode nodeInNetTree)
    {
        String path = getFullPath(nodeInGeoTree, GEO_PREFIX);
        // The device path comes from the parent of the network-tree node, not from the node
        // itself.
        String devicePath = getFullPath(nodeInNetTree.getParent(), NET_PREFIX);

        return new EquipmentAddressingNode(
                nodeInGeoTree.getDisplayName(),
                nodeInGeoTree.getReferenceName(),
                path,
                devicePath);
    }

    private Address getAddress(CoreNode deviceNode)
    {
        AddressType addressType = getAddressType(deviceNode);
        String address = deviceNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        int deviceInstance = deviceNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
        // False is given as the default, so a device without this attribute uses its own subnet
        // mask and gateway.
        boolean useDefaultIp = deviceNode.getBooleanAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS, false);
        final String subnetMask, defaultGateway;
        if (useDefaultIp)
        {
            subnetMask = DEFAULT_SUBNET_MASK;
            defaultGateway = DEFAULT_DEFAULT_GATEWAY;
        }
        else
        {
            subnetMask = deviceNode.getAttribute(CoreNodeConstants.SUBNET_MASK);
            defaultGateway = deviceNode.getAttribute(CoreNodeConstants.DEFAULT_GATEWAY);
        }

        return new Address(
                addressType,
                useDefaultIp,
                deviceInstance,
                address,
                subnetMask,
                defaultGateway);
    }

    private AddressType getAddressType(CoreNode deviceNode)
    {
        // The address type depends on the media type of the device's parent network, not on the
        // device itself.
        String mediaTypeText = deviceNode.getParent().getAttribute(CoreNodeConstants.MEDIA_TYPE);
        MediaType mediaType = MediaType.fromString(mediaTypeText);

        // BACNET_IP maps to Ipv4, BACNET_SC and ETHERNET to Ethernet, and every other media type
        // to SimpleNumber.
        if (mediaType == MediaType.BACNET_IP)
        {
            return AddressType.Ipv4;
        }
        else if (mediaType == MediaType.BACNET_SC || mediaType == MediaType.ETHERNET)
        {
            return AddressType.Ethernet;
        }
        else
        {
            return AddressType.SimpleNumber;
        }
    }

    private List<String> getAttachedEquipmentPaths(CoreNode deviceNode)
    {
        // Children keep their sorted order; any child with no matching geographic path yields null
        // and is dropped, so the list may be shorter than the child count.
        return deviceNode.getSortedChildren().stream()
                .filter(c -> c.getNodeType() == 2)
                .map(this::findEquipmentPathInGeoTree)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private String findEquipmentPathInGeoTree(CoreNode equipmentNode)
    {
        try
        {
            // If the lookup throws CoreNotFoundException, or the found node fails the category
            // check, the equipment is left out.
            CoreNode geoTreeNode = equipmentNode.findInTree(1);
            if (!geoTreeNode.isInCategory(8192))
                return null;

            return getFullPath(geoTreeNode, GEO_PREFIX);
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Example: "/trees/network/Site1/Net1/Dev1" with NET_PREFIX gives "Site1/Net1/Dev1"; a path
     * without the prefix is returned unchanged.
     */
    private String getFullPath(CoreNode node, String prefixToRemove)
    {
        String longPath = node.getLongPath();
        if (longPath.startsWith(prefixToRemove))
        {
            return longPath.substring(prefixToRemove.length());
        }
        else
        {
            return longPath;
        }
    }

    private String getModel(CoreNode deviceNode)
    {
        try
        {
            // Any exception along this chain, including a missing definition or model node, gives
            // "[unknown]" instead of failing the device.
            CoreNode definition = deviceNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            CoreNode modelNode = definition.evalToNode("info/model_name");
            return modelNode.getAttribute(CoreNodeConstants.VALUE);
        }
        catch (Exception e)
        {
            return "[unknown]";
        }
    }
}
