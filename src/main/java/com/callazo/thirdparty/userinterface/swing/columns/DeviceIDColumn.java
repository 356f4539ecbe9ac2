/*
 * Column headed "Device ID" whose cells hold the id reported by each object's device, declared to
 * the table as String.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class DeviceIDColumn implements Column {

    public String getName() {
        return "Device ID";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDevice().getId();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
