/*
 * Adds a lookup of the starting address from a network node to the address field.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.core.data.CoreNetwork;

public class DeviceNonIPAddressFieldEx extends DeviceNonIPAddressField {

    public DeviceNonIPAddressFieldEx(boolean isEnabled, boolean isMSTP) {
        super(isEnabled, isMSTP);
    }

    public String getAddress(CoreNetwork coreNetwork) {
        String macAddress = coreNetwork.getMacAddress();
        // Example: a blank MAC address gives "0" on MS/TP and "1" otherwise, the lowest address
        // valid for each.
        if(macAddress == null || "".equals(macAddress.trim())) {
            int value = isMSTP ? DeviceNonIPAddressField.MINIMUM_MSTP : DeviceNonIPAddressField.MINIMUM_ARCNET;
            macAddress = Integer.toString(value);
        }
        return macAddress;
    }
}
