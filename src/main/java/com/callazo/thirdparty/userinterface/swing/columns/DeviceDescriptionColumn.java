/*
 * Column headed "Device Description" whose cells show the description of each object's device as a
 * String. Every row needs a non-null device.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class DeviceDescriptionColumn implements Column {

    public String getName() {
        return "Device Description";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDevice().getDescription();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
