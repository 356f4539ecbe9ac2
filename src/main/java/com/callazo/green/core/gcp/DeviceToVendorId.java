package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.utility.DriverInfo;

public class DeviceToVendorId
{
    /**
     * The driver's vendor id is tried first; any CJException falls back to the vendor from the
     * device definition.
     */
    public SupportedVendors getSupportedVendors(CoreHWDevice dev) throws CJException
    {
        try
        {
            // used if this is a driver.
            String vendorId = DriverInfo.create(dev.getDriver()).getVendorId();
            return new SupportedVendors(vendorId);
        }
        catch(CJException e) // if the used lines above failed then it is not a driver, but might be an embedded device.
        {
            return new SupportedVendors(dev.getDeviceDefinition().getVendor().name());
        }
    }
}
