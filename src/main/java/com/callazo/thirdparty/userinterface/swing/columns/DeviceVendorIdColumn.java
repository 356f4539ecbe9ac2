/*
 * Column headed "Vendor ID" that reads getVendorId from each object's device. The table is told to
 * treat the value as a String.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class DeviceVendorIdColumn implements Column {

    public String getName() {
        return "Vendor ID";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDevice().getVendorId();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
