/*
 * Finds the default driver pattern for a device model by asking each device definition in list
 * order. The first match is wrapped, together with its definition, in a DriverInfo.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.core.data.CoreNode;

import java.util.List;
import java.util.Optional;

/**
 * Find a specific driver pattern for a device model based on the given device types
 */
public class DriverLocator {

    private final List<DeviceDefinitionInfo> types;

    public DriverLocator(List<DeviceDefinitionInfo> types) {
        this.types = types;
    }

    public Optional<DriverInfo> findDriverPattern(String model) {
        for (DeviceDefinitionInfo type : types) {
            DriverInfo driver = searchDeviceType(type, model);
            if (driver != null) {
                return Optional.of(driver);
            }
        }
        return Optional.empty();
    }

    private DriverInfo searchDeviceType(DeviceDefinitionInfo deviceDefinitionInfo, String model)  {
        // For model "X" the query is "X/info/default_driver_name" relative to this definition; a
        // null node counts as no match, so the search moves on to the next definition.
        CoreNode driverNode = deviceDefinitionInfo.evalToNode(model + "/info/default_driver_name");
        if (driverNode == null) {
            return null;
        }
        return new DriverInfo(driverNode.getValueString(), deviceDefinitionInfo);
    }

}
