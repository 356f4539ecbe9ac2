package com.callazo.green.common.foundation.permissions;

/**
 * Summary of the markers found on a device (read back from it).
 */
public class FromDeviceSummaryMarker extends SummaryMarker
{
    public FromDeviceSummaryMarker(Marker[] markers, SupportedVendors supportedDriverVendors, boolean derivedFromSourceMarkers)
    {
        // Adds nothing to SummaryMarker; the type alone marks markers read back from a device.
        super(markers, supportedDriverVendors, derivedFromSourceMarkers);
    }
}
