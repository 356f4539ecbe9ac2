/*
 * Column headed "Device Location" showing the location of each object's device. getValue reaches
 * through getDevice, so every row needs a device.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class DeviceLocationColumn implements Column {

    public String getName() {
        return "Device Location";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDevice().getLocation();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
