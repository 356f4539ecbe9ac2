/*
 * Pairs a driver pattern string with the device definition that supplied it. Node info and device
 * type are read from that definition on each call, and toString yields just the pattern.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.NodeInfo;

public class DriverInfo {

    private final String pattern;
    private final DeviceDefinitionInfo definitionInfo;

    public DriverInfo(String pattern, DeviceDefinitionInfo definitionInfo) {
        this.pattern = pattern;
        this.definitionInfo = definitionInfo;
    }

    public String getPattern() {
        return pattern;
    }

    public NodeInfo getNodeInfo() {
        return definitionInfo.getNodeInfo();
    }

    @Override
    public String toString() {
        return pattern;
    }

    public DeviceType getDeviceType() {
        return definitionInfo.getType();
    }
}
