/*
 * Column headed "Vendor Name" that reads getVendorName from each object's device and declares
 * String cells. It calls getDevice first, so a device is required.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class DeviceVendorNameColumn implements Column {

    public String getName() {
        return "Vendor Name";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDevice().getVendorName();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
