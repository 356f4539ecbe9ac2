/*
 * Works out which vendor a tree node belongs to by first classifying it into a node family.
 * Devices are checked directly, attached equipment is checked through the device it is attached
 * to, and every other case yields none. A CoreNotFoundException is printed and also yields none,
 * so lookup failures reach the caller as none instead of an exception.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.NodeFamily;

public class NodeVendorInterrogator
    {
    public IdentifiedNodeVendor identifyVendorFor(CoreNode targetNode)
        {
        try
            {
            NodeFamily nodeFamily = NodeFamily.getNodeFamily(targetNode);
            if (nodeFamily.equals(NodeFamily.Area) || nodeFamily.equals(NodeFamily.Unknown))
                {
                return IdentifiedNodeVendor.none;
                }
            if (nodeFamily.equals(NodeFamily.Device))
                {
                // The cast relies on the Device family only being given to CoreHWDevice nodes.
                return identifyDeviceVendor((CoreHWDevice)targetNode);
                }
            if (nodeFamily.equals(NodeFamily.Equipment))
                {
                CoreEquipmentNode equipmentNode = (CoreEquipmentNode) targetNode;
                // Unattached equipment has no device to inspect, so it yields none.
                if (equipmentNode.isAttached())
                    { return identifyDeviceVendor((CoreHWDevice)equipmentNode.findMyDevice()); }
                else
                    { return IdentifiedNodeVendor.none; }
                }
            }
        catch (CoreNotFoundException e) { e.printStackTrace(); }

        // Reached for families not handled above and after a caught CoreNotFoundException.
        return IdentifiedNodeVendor.none;
        }

    private IdentifiedNodeVendor identifyDeviceVendor(CoreHWDevice targetNode) throws CoreNotFoundException
        {
        // A null device yields none instead of failing.
        if (targetNode != null)
            {
            DeviceDefinition deviceDefinition = targetNode.getDeviceDefinition();
            DeviceDefinition.Vendor vendor = deviceDefinition.getVendor();
            return IdentifiedNodeVendor.fromDeviceDefinitionVendor(vendor);
            }

        return IdentifiedNodeVendor.none;
        }
    }
