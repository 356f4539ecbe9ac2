/*
 * Decides whether an added device may be placed on a destination node by running three checks in
 * order and stopping at the first failure. A failure records a message for that device in the
 * caller's map and returns false. Because the map is keyed by device, a later failure for the same
 * device replaces its earlier message.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.config.foundation.addressing.common.nodes.address.AddressType;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeType;

import java.util.Map;

public class DeviceAssignmentValidator
{
    public boolean validate(AddedDeviceTreeNode deviceToAdd, SiteBuilderNode destination, Map<AddedDeviceTreeNode, String> errorMap)
    {
        if(!NodeType.isInCategory(destination.getCoreNode().getNodeType(), 32768))
        {
            errorMap.put(deviceToAdd, "Can only be added to networks");
            return false;
        }

        if(deviceToAdd.hasError())
        {
            errorMap.put(deviceToAdd, "Has errors");
            return false;
        }

        return validateAddressType(deviceToAdd, destination, errorMap);
    }

    /**
     * The destination's media type attribute is compared with the device's address type; on
     * mismatch the message quotes both the address value and the media type.
     */
    private boolean validateAddressType(AddedDeviceTreeNode deviceToAdd, SiteBuilderNode node, Map<AddedDeviceTreeNode, String> errorMap)
    {
        Address address = deviceToAdd.getDevice().getAddress();
        AddressType type = address.getType();

        String typeString = node.getCoreNode().getAttribute(CoreNodeConstants.MEDIA_TYPE);
        MediaType mediaType = MediaType.fromString(typeString);

        if (doesAddressMatchNetworkTypes(type, mediaType))
            return true;

        errorMap.put(deviceToAdd, "The Address '" + address.getValue() + "' is not compatible with the network type '" + mediaType + "'.");
        return false;
    }

    /**
     * Ipv4 and DeviceInstance addresses need BACNET_IP, SimpleNumber accepts ARCNET or MS_TP, and
     * Ethernet needs ETHERNET, so a SimpleNumber address on a BACNET_IP network fails; any other
     * address type throws.
     */
    private boolean doesAddressMatchNetworkTypes(AddressType type, MediaType mediaType)
    {
        return switch (type)
        {
            case Ipv4, DeviceInstance -> mediaType == MediaType.BACNET_IP;
            case SimpleNumber -> mediaType == MediaType.ARCNET || mediaType == MediaType.MS_TP;
            case Ethernet -> mediaType == MediaType.ETHERNET;
            default -> throw new RuntimeException("Unknown network type: " + type);
        };
    }
}
