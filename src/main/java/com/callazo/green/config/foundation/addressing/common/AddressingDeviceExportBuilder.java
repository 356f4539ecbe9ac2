package com.callazo.green.config.foundation.addressing.common;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * This class will recursively search through provided {@link CoreNode} objects and add devices found. If an
 * equipment or linked equipment node is provided, it will also search up the tree for a device.
 */
public class AddressingDeviceExportBuilder
{
    /**
     * Devices are kept in the order first found; duplicates are rejected by equals in addDevice,
     * so a device reached by several paths appears once.
     */
    private final List<CoreNode> devices = new ArrayList<>();

    private final Predicate<CoreNode> deviceFilter;

    public AddressingDeviceExportBuilder(Predicate<CoreNode> deviceFilter)
    {
        this.deviceFilter = deviceFilter;
    }

    /**
     * Node type 2 is handled before the category checks, so such a node is never treated as
     * equipment, device or container even if its type is also in one of those categories.
     */
    public void addNode(CoreNode node)
    {
        if(node.getNodeType() == 2)
        {
            addLinkedEquipment(node);
        }
        else if(isEquipment(node))
        {
            addEquipment(node);
        }
        else if(isDevice(node))
        {
            addDevice(node);
            // Only device nodes have their networks walked; a device found via equipment is added
            // without its sub-networks.
            addDeviceNetworks(node);
        }
        else
        {
            // Any other node is treated as a container and each child is handled the same way, so
            // the walk goes down until it meets equipment or a device.
            addChildrenRecursively(node);
        }
    }

    private void addChildrenRecursively(CoreNode node)
    {
        for(CoreNode child: node.getChildren())
        {
            addNode(child);
        }
    }

    private void addEquipment(CoreNode node)
    {
        try
        {
            // Equipment looks up to its owning device; if none is found the equipment adds nothing
            // and no error is raised.
            CoreNode device = node.findMyDevice();
            addDevice(device);
        }
        catch(CoreNotFoundException ignored) {}
    }

    private void addLinkedEquipment(CoreNode node)
    {
        try
        {
            // The matching node in tree 1 is found first and handled as equipment only if it is
            // equipment there; a missing match is skipped.
            CoreNode nodeInGeo = node.findInTree(1);
            if(isEquipment(nodeInGeo))
            {
                addEquipment(nodeInGeo);
            }
        }
        catch(CoreNotFoundException ignored) {}
    }

    /**
     * If the device node passes the filter, add a device entry.
     * @param device The device node to add
     */
    private void addDevice(CoreNode device)
    {
        if(!deviceFilter.test(device))
        {
            return;
        }

        // contains is a linear scan, so building from many devices is quadratic in the number
        // found.
        if(!devices.contains(device))
        {
            devices.add(device);
        }
    }

    /**
     * Add children devices found in each given network for a given device.
     */
    private void addDeviceNetworks(CoreNode device)
    {
        // Recurses through every network under the device and every device under those networks,
        // to any depth; each sub-device still goes through the filter, but its networks are walked
        // even if the filter rejects it.
        List<CoreNode> networks = device.getChildrenByCategory(32768);
        for(CoreNode network : networks)
        {
            List<CoreNode> devices = network.getChildrenByCategory(4096);
            for(CoreNode subDevice : devices)
            {
                addDevice(subDevice);
                addDeviceNetworks(subDevice); // check if the sub-device has sub-networks
            }
        }
    }

    /**
     * Remove a specific node from the builder.
     * <p>
     * Useful for selectively removing devices without having to create a specific predicate.
     * @param node Node to remove.
     */
    public void removeNode(CoreNode node)
    {
        devices.remove(node);
    }

    /**
     * Get the list of devices found.
     */
    public List<CoreNode> getDevices()
    {
        // Returns the live list, so changes by the caller change the builder's result.
        return devices;
    }

    private boolean isDevice(CoreNode node)
    {
        return NodeType.isInCategory(node.getNodeType(),4096);
    }

    private boolean isEquipment(CoreNode node)
    {
        return NodeType.isInCategory(node.getNodeType(),8192);
    }
}
