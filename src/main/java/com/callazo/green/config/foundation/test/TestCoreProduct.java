/*
 * Test double for the core product, whose device permissions are a comma-separated pattern string
 * that setAllowsCarrierAndALCDevices widens to the carrier vendor, and whose CCN protocol flag is
 * settable.
 */
package com.callazo.green.config.foundation.test;

import com.callazo.green.config.foundation.CoreProductEx;

public class TestCoreProduct implements CoreProductEx.CoreProduct
{
    private boolean doesCcnProtocol;
    private String allowedDevicesVendors = "generic/*,alc/*";

    public boolean doesCcnProtocol()
    {
        return doesCcnProtocol;
    }

    public void setDoesCcnProtocol(boolean value)
    {
        this.doesCcnProtocol = value;
    }

    public void setAllowsCarrierAndALCDevices()
    {
        allowedDevicesVendors = "generic/*,alc/*,carrier/*";
    }

    public boolean allowsDevice(String deviceExpression)
    {
        // This is a plain substring test, so a fragment such as "alc" also matches.
        return allowedDevicesVendors.indexOf(deviceExpression) != -1;
    }

    public boolean allowsDevice(String vendorExpression, String deviceExpression)
    {
        return !allowedDevicesVendors.contains("!" + vendorExpression + "/" + deviceExpression) && allowedDevicesVendors.contains(vendorExpression + "/*") || allowedDevicesVendors.contains(vendorExpression + "/" + deviceExpression);
    }
}
