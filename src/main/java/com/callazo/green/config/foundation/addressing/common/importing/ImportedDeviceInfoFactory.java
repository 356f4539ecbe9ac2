/*
 * Builds ImportedDeviceInfo rows, either by resolving an addressing row's path in the network tree
 * of a root session or, for devices being added, by wrapping a new row with its parent network and
 * driver. Path problems become BadPath errors on the row instead of exceptions.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.importing.DriverInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;
import java.util.stream.Collectors;

public class ImportedDeviceInfoFactory
{
    private final CoreDataSession rootSession;

    public ImportedDeviceInfoFactory(CoreDataSession rootSession)
    {
        this.rootSession = rootSession;
    }

    public <T extends SimpleDeviceAddressingNode> List<ImportedDeviceInfo<T>> create(List<T> devices)
    {
        return devices.stream().map(this::create)
                .collect(Collectors.toList());
    }

    public <T extends SimpleDeviceAddressingNode> ImportedDeviceInfo<T> create(T device)
    {
        // A blank path fails here before any lookup; getFullPath must not return null, since trim
        // is called on it.
        if(device.getFullPath().trim().equals(""))
        {
            return new ImportedDeviceInfo<>(device, false, "Device path not specified for '" + device.getDisplayName() + "'", ErrorType.BadPath);
        }

        // Paths are relative to the network tree, so a row path of 'Floor1/Ctrl' is evaluated as
        // /trees/network/Floor1/Ctrl.
        String fullPath = "/trees/network/" + device.getFullPath();
        CoreNode deviceNode;

        try
        {
            deviceNode = rootSession.getRoot().evalToNode(fullPath);
        }
        catch (CoreExpressionException e)
        {
            return new ImportedDeviceInfo<>(device, false, "Device not found at '" + device.getFullPath() + "'", ErrorType.BadPath);
        }

        // The device's parent node is kept as its network node.
        CoreNode networkNode = deviceNode.getParent();

        return new ImportedDeviceInfo<>(device, deviceNode, networkNode, false);
    }

    public static ImportedDeviceInfo<DeviceAddressingNode> create(AddedDeviceAddressingNode device, CoreNode parentNetwork, DriverInfo driverInfo)
    {
        // The new addressing row takes its name, serial number, model and address from the added
        // device, with null and empty lists for the fields it has no value for.
        DeviceAddressingNode deviceAddressingNode = new DeviceAddressingNode(device.getDisplayName(), null, null, device.getSerialNumber(),
                true, true, device.getModel(), false, device.getAddress(),
                List.of(), List.of(), List.of()
                );
        // No device node exists yet, so the row is marked new, and the driver is attached here so
        // validateModel can find it.
        var info = new ImportedDeviceInfo<>(deviceAddressingNode, null, parentNetwork, true);
        info.setDriverInfo(driverInfo);
        return info;
    }
}
