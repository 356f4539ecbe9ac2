/*
 * Maps device-definition vendors onto the three vendor values shown to users, each carrying its
 * display text.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.core.utility.DeviceDefinition;

public enum IdentifiedNodeVendor
    {
        webCtrl ("WebCTRL"),
        ivuPro ("i-Vu Pro"),
        none ("None");

    private String displayName;

    IdentifiedNodeVendor(String displayName){ this.displayName = displayName; }

    public String displayName(){ return displayName; }

    /**
     * carrier maps to ivuPro, alc to webCtrl, and every other vendor to none; a null vendor throws
     * NullPointerException from the equals call.
     */
    public static IdentifiedNodeVendor fromDeviceDefinitionVendor(DeviceDefinition.Vendor vendor)
        {
        if (vendor.equals(DeviceDefinition.Vendor.carrier)){ return ivuPro; }
        if (vendor.equals(DeviceDefinition.Vendor.alc)){ return webCtrl; }
        return none;
        }
    }
